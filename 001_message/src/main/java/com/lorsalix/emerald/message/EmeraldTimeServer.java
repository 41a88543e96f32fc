package com.lorsalix.emerald.message;

/**
 * The clock that interfaces and transports read message timestamps from.
 */
public interface EmeraldTimeServer {
  public EmeraldTimeStamp getCurrentTime();

  public long currentTimeMillis();
}
