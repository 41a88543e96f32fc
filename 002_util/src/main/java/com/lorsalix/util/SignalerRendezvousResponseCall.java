/*
 * Callback that receives a signaler response along with the rendezvous passed with it.
 */
package com.lorsalix.util;

public interface SignalerRendezvousResponseCall
{
  public static final String version_string = "$Id: SignalerRendezvousResponseCall.java,v 1.1 2008/06/06 22:52:02 asmith Exp $";

  public void signaler_response(SignalerRendezvousResponse response,
                                SignalerRendezvous rendezvous);
}
