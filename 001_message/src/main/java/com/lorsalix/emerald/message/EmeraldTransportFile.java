package com.lorsalix.emerald.message;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
   A transport that reads messages from a file or writes them to one.
   A path ending in ".gz" is read and written gzip-compressed.

   parameters that this class understands are:
   <pre>
   type  = in | live | out | append  (live: keep reading as the file grows)
   path  = the file
   codec = requested CODEC
   </pre>
   The stream is opened when the transport is built, so can_receive() or
   can_send() is true at once; reading starts when the owner activates it.
*/
public class EmeraldTransportFile extends EmeraldTransport
{
  public static final String[] Types = { "in", "live", "out", "append" };

  protected String path;

  public EmeraldTransportFile(String path, String type, String codec_select)
    throws EmeraldException
  {
    super(codec_select);
    if (path == null)
      throw new EmeraldExceptionInvalidOperation("EmeraldTransportFile: no path");
    this.path = path;
    set_name("EmeraldFile(" + type + "," + path + ")");
    boolean gz = path.endsWith(".gz");
    try
      {
        if (type.equals("in") || type.equals("live"))
          {
            InputStream in = new FileInputStream(path);
            try
              {
                if (gz)
                  in = new GZIPInputStream(in);
              }
            catch (IOException e)
              {
                in.close();
                throw e;
              }
            setInStream(in, type.equals("live"), false);
          }
        else
          {
            OutputStream out = new FileOutputStream(path, type.equals("append"));
            setOutStream(gz ? new GZIPOutputStream(out) : out, false);
          }
      }
    catch (Throwable t)
      {
        throw new EmeraldExceptionThrown("EmeraldTransportFile(" + path + ", " + type + ") failed", t);
      }
  }

  public EmeraldTransportFile(EmeraldParsing params)
    throws EmeraldException
  {
    this(params.pullString("path", null),
         params.pullString("type", "in", Types),
         params.pullString("codec", null));
    set_params(params);
  }

  public static EmeraldTransportFile Input(String path, boolean live, String codec_select)
    throws EmeraldException
  {
    return new EmeraldTransportFile(path, live ? "live" : "in", codec_select);
  }

  public static EmeraldTransportFile Output(String path, boolean append, String codec_select)
    throws EmeraldException
  {
    return new EmeraldTransportFile(path, append ? "append" : "out", codec_select);
  }

  public String getPath()
  {
    return path;
  }

  /**
   * Bytes left when reading ends (a truncated last message, or a failed decode) are reported as
   * skipped.
   */
  protected void read_thread_terminated(ReaderThread rt)
  {
    int left = rt.buffer.num_bytes();
    String text = left + " bytes not decoded from " + path;
    if (left > 0 && skip_notify(rt.buffer, left, null, new EmeraldExceptionInvalidDecode(text)))
      logWarning(text);
    super.read_thread_terminated(rt);
  }
}
