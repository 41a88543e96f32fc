/*
 * Copies lines from a LineStreamReader to a PrintStream on its own thread, polling the reader once
 * a second while no input is available. Static helpers pipe a stream to standard output or
 * standard input to a stream, and ConnectSocket joins a socket to both. Each constructor starts
 * the thread as its last step. The loop ends on end of input, a writer error, termination or a
 * thrown error, and then closes each side whose close flag is set.
 */
package com.lorsalix.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

public class StandardIOThreads extends LoggerThread
{
  public static final String version_string = "$Id: StandardIOThreads.java,v 1.2 2008/06/09 16:32:11 jdoe Exp $";

  protected LineStreamReader reader;
  protected boolean reader_close;
  protected PrintStream writer;
  protected boolean writer_close;

  /**
   * Socket output is fed from standard input and socket input is copied to standard output. Errors
   * are only logged, and if the first hookup throws, the second is not attempted; no thread handle
   * is returned.
   */
  public static void ConnectSocket(Socket sock)
  {
    try {
      ConnectToStdin(sock.getOutputStream());
      ConnectToStdout(sock.getInputStream());
    }
    catch( Throwable t ) {
      Logger.LogError(StandardIOThreads.class,t);
    }
    // NO TEMPORARIES TO CLOSE.
  }

  /**
   * Returns null after logging if the reader or the thread cannot be created.
   */
  public static StandardIOThreads ConnectToStdout(InputStream in_stream)
  {
    StandardIOThreads ret_val = null;
    try {
      ret_val = ConnectToStdout(new LineStreamReader(in_stream));
    }
    catch( Throwable t ) {
      Logger.LogError(StandardIOThreads.class,t);
    }
    return ret_val;
  }

  public static StandardIOThreads ConnectToStdout(LineStreamReader in_stream)
  {
    StandardIOThreads ret_val = null;
    try {
      // The reader is closed when the thread ends, but System.out is left open.
      ret_val = new StandardIOThreads(in_stream,true,System.out,false,in_stream+" -> stdout");
    }
    catch( Throwable t ) {
      Logger.LogError(StandardIOThreads.class,t);
    }
    return ret_val;
  }

  public static StandardIOThreads ConnectToStdin(OutputStream out_stream)
  {
    StandardIOThreads ret_val = null;
    try {
      // Auto-flush is on, so each copied line reaches the stream at once.
      ret_val = ConnectToStdin(new PrintStream(out_stream,true));
    }
    catch( Throwable t ) {
      Logger.LogError(StandardIOThreads.class,t);
      // NO TEMPORARIES TO CLOSE.
    }
    return ret_val;
  }

  public static StandardIOThreads ConnectToStdin(PrintStream out_stream)
  {
    StandardIOThreads ret_val = null;
    try {
      LineStreamReader reader = new LineStreamReader(System.in);
      // System.in is not closed when the thread ends, but the target stream is.
      ret_val = new StandardIOThreads(reader,false,out_stream,true,"stdin -> "+out_stream);
    }
    catch( Throwable t ) {
      Logger.LogError(StandardIOThreads.class,t);
      // NO TEMPORARIES TO CLOSE.
    }
    return ret_val;
  }

  public StandardIOThreads(LineStreamReader reader,
                           PrintStream writer)
  {
    this(reader,true,writer,true);
  }

  public StandardIOThreads(LineStreamReader reader, // input
                           boolean reader_close,
                           PrintStream writer, // output
                           boolean writer_close)
  {
    this(reader,reader_close,writer,writer_close,reader+" -> "+writer);
  }

  public StandardIOThreads(LineStreamReader reader, // input
                           boolean reader_close,
                           PrintStream writer, // output
                           boolean writer_close,
                           String name)
  {
    this.reader = reader;
    this.reader_close = reader_close;
    this.writer = writer;
    this.writer_close = writer_close;
    setName(name);
    // Started only after every field is set, because run reads them immediately.
    start();
  }

  public void run()
  {
    logInformative("Beginning Standard I/O thread.");
    try {
      String line;
      int available;
      while( !is_terminated ) {
        available = reader.available();
        // When nothing is waiting, the thread sleeps one second and then checks the writer for
        // errors, so a closed output ends the thread even while input is idle.
        if( available == 0 ) {
          try {
            sleep(1000);
          }
          catch( InterruptedException e ) {
            logInformative(e);
            // An interrupt is only logged; the loop goes back to checking the inherited
            // is_terminated flag.
            continue;
          }
          if( writer.checkError() ) {
            break;
          }
        }
        else { // at least one line
          line = reader.readLine();
          // A null line means the input has ended.
          if( line == null ) {
            break;
          }
          writer.println(line);
          if( writer.checkError() ) {
            break;
          }
        }
      }
    }
    catch( Throwable t ) {
      logError(t);
    }
    // Closing happens after the loop however it exited, including after a logged error.
    if( reader_close ) {
      try {
        reader.close();
      }
      catch( Throwable t ) {
        logWarning(t);
      }
    }
    if( writer_close ) {
      try {
        writer.close();
      }
      catch( Throwable t ) {
        logWarning(t);
      }
    }
    logInformative("Ending Standard I/O thread.");
  }
}
