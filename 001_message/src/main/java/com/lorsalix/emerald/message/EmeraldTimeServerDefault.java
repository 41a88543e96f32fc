/*
 * Supplies message time from System.currentTimeMillis, and getCurrentTime wraps that same reading
 * in an EmeraldTimeStamp.
 */
package com.lorsalix.emerald.message;

/**
 * The time server on the system clock.
 */
public class EmeraldTimeServerDefault implements EmeraldTimeServer {
  public static final EmeraldTimeServerDefault Instance = new EmeraldTimeServerDefault();

  public EmeraldTimeStamp getCurrentTime() {
    return new EmeraldTimeStamp(currentTimeMillis());
  }

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
