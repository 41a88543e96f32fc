/*
 * Wraps an open socket as a StreamVerify over its input and output streams and copies the socket's
 * SO_TIMEOUT as the read timeout. When the real I/O is closed, the socket itself is closed after
 * the streams.
 */
package com.lorsalix.util;

import java.io.IOException;
import java.net.Socket;

public class StreamVerifySocket extends StreamVerify
{
  public static final String version_string = "$Id: StreamVerifySocket.java,v 1.5 2007/08/29 23:34:40 jdoe Exp $";

  protected Socket socket;

  public static String DefaultName(Socket s)
  {
    // The default name is built from the remote address and port.
    return "Socket("+
      s.getInetAddress().getHostAddress()+":"+
      s.getPort()+
      ")";
  }

  public StreamVerifySocket(Socket s)
    throws IOException
  {
    this(s,DefaultName(s));
  }

  public StreamVerifySocket(Socket s, // open socket
                            String name)
    throws IOException
  {
    super(s.getInputStream(),s.getOutputStream(),name);
    socket = s;
    setReadTimeout(s.getSoTimeout());
  }

  public Socket getSocket()
  {
    return socket;
  }

  protected void close_real_IO()
  {
    super.close_real_IO();
    try {
      // A failure to close the socket is logged as a warning only.
      socket.close();
    }
    catch( Throwable t ) {
      logWarning(t);
    }
  }
}
