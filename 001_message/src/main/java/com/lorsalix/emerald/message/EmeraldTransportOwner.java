package com.lorsalix.emerald.message;

/**
 * What owns transports: receives their messages, lends them its template registry and clock, and
 * answers for the chain of ownership a message is checked against.
 */
public interface EmeraldTransportOwner {
  public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source);

  public EmeraldTemplateRegistry get_registry();

  public EmeraldTimeStamp getCurrentTime();

  public long currentTimeMillis();

  public boolean owns(Object o);

  public EmeraldTransportOwner get_owner();
}
