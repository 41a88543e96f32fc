package com.lorsalix.emerald.message;

/**
 * A transport over one accepted connection: named by its channel, reading and writing the
 * channel's streams, and closing the channel on shutdown.
 */
public class EmeraldTransportConnection extends EmeraldTransport
{
  protected EmeraldTwoWayChannel channel;

  public EmeraldTransportConnection(EmeraldTwoWayChannel channel, String codec_select)
    throws EmeraldException
  {
    super(codec_select);
    this.channel = channel;
    set_name(channel.get_name());
    try
      {
        setInStream(channel.getInputStream(), false, false);
        setOutStream(channel.getOutputStream(), false);
      }
    catch (Throwable t)
      {
        throw new EmeraldExceptionThrown("EmeraldTransportConnection(" + channel.get_name() + ") failed", t);
      }
  }

  public void shutdown()
  {
    super.shutdown();
    channel.close();
  }
}
