package com.lorsalix.emerald.message;

/**
 * Describes common protocol for MessageAgent and derivations,
 * MessageBuffer and derivations, MessageSource, etc.
 *
 */
public interface EmeraldMessageDispatch
{
  /**
   * Each incoming message is handed over with the source it arrived from, so handlers can tell
   * originators apart.
   */
  public final static String version_string =
    "$Id: EmeraldMessageDispatch.java,v 2.1 2007/02/08 21:53:36 devuser Exp $";
/**
 * Upon an incoming message, describe how to process or record the arrival,
 * while providing access to the originator.
 * @param msg
 * @param source
 */
public void dispatch_message(EmeraldMessage msg, EmeraldMessageSource source);

}
