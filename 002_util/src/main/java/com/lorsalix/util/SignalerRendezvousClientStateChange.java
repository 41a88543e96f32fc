/*
 * Callback told the new and previous state names of a rendezvous client together with the
 * rendezvous concerned; the CRPS constants define four state name strings.
 */
package com.lorsalix.util;

public interface SignalerRendezvousClientStateChange
{
  public static final String version_string = "$Id: SignalerRendezvousClientStateChange.java,v 1.1 2008/06/25 14:30:01 asmith Exp $";

  public static final String CRPS_NotPublished = "NotPublished";
  public static final String CRPS_Reserved = "Reserved";
  public static final String CRPS_Published = "Published";
  public static final String CRPS_Connected = "Connected";

  public void rendezvous_client_state_change(String newState,
                                             String oldState,
                                             SignalerRendezvous rendezvous);
}
