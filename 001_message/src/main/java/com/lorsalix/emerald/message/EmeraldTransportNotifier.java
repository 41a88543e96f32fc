package com.lorsalix.emerald.message;

/**
 * Told of each transport a server creates for an accepted connection.
 */
public interface EmeraldTransportNotifier {
  public void new_transport(EmeraldTransport transport);
}
