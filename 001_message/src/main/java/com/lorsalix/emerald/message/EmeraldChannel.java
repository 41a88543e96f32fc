package com.lorsalix.emerald.message;

/**
 * Base of the two-way channels that socket wrappers make: keeps the message source, the open
 * state and the name, which channel_string() gives and which stays after close.
 */
public abstract class EmeraldChannel extends EmeraldResource
  implements EmeraldTwoWayChannel, EmeraldParamCtrl {

  protected String name = null;
  protected boolean closed = false;
  protected EmeraldMessageSource source = null;

  /** Text naming the other end, such as "127.0.0.1:4242". */
  public abstract String channel_string();

  public synchronized String get_name() {
    if (name == null)
      name = channel_string();
    return name;
  }

  public synchronized boolean open_channel() {
    return !closed;
  }

  public synchronized void close() {
    get_name();
    closed = true;
  }

  public synchronized EmeraldMessageSource get_source() {
    return source;
  }

  public synchronized EmeraldMessageSource set_source(EmeraldMessageSource new_source) {
    EmeraldMessageSource old = source;
    source = new_source;
    return old;
  }

  public void set_param(String key, Object value) throws EmeraldException {
    logWarning("set_param(" + key + "," + value + ") on unknown key.");
  }

  public String toString() {
    return getClass().getName() + "(" + get_name() + ")";
  }
}
