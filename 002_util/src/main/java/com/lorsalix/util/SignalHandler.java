/*
 * Callback interface that receives a named signal with its data, the source it came from, and the
 * signaler that delivered it.
 */
package com.lorsalix.util;

public interface SignalHandler
{
  public static final String version_string = "$Id: SignalHandler.java,v 1.6 2008/05/22 00:14:21 asmith Exp $";

  public void handleSignal(Object signalData,
                           SignalerSource signalSource,
                           String signalName,
                           Signaler signaler);
}
