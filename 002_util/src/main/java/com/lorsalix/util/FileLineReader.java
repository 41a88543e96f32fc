package com.lorsalix.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.zip.GZIPInputStream;

/** This class provides a robust file reader that can read from files that are
 *  actively changing. As a consequence of the need for robustness, it does not
 *  provide the flexibility of Java 1.1 Reader classes, or the type of solid data
 *  integrity provided by direct framing between a writer and an associated reader.
 *  It's applications have more to do with exploring dynamic trends in the contents
 *  of files, then with controlled interactions between an application and the 
 *  contents of a file.
 */
public class FileLineReader extends FileWatcher {
  public static final String version_string = "$Id: FileLineReader.java,v 1.1 2009/07/08 22:53:16 devuser Exp $";

  /** Interval in milliseconds between file polls to check for an existing file that is 
   *  not currently readable.
   */
  static public final long PollIntervalFile   = 2 * 60 * 1000;
  /** Minimum buffer size defined for a file reader.
   */
  static public final int DefaultBufferSize   = 2 * 1024;

  /** 4 seconds: minimum amount of time between reads on a 'live' file
   */
  static public final long EOFIntervalMin     = 4 * 1000;

  /** 4 minutes: maximum amount of time between reads on a 'live' file,
   */
  static public final long EOFIntervalMax     = 4 * 60 * 1000; 

  //  Buffer used to store read from file. Data within the buffer starts at
  //  offset and continues for (num_bytes - offset) bytes.
  //
  protected byte[] buffer;
  //  Indicates that the reader has been closed and should no longer be used.
  //
  protected boolean closed;
  //  Tracker of the bytes read from the underlying file.
  //
  protected FileStreamTracker fstream;
  //  Number of lines read by this reader.
  //
  protected long lines_read;
  //  Indicates whether we should treat the input file as if it is still generating data.
  //
  protected boolean live_file;
  //  Number of bytes contained within buffer.
  //
  protected int num_bytes;
  //  Offset of start of the current, not yet returned line within buffer.
  //
  protected int offset;
  //  Thread currently reading from the file. May be used to terminate a potential long wait.
  //
  protected Thread read_in_progress;
  //  Lock used to notifications among read thread, file change monitors, and close requests.
  //
  protected final Object read_lock;
  //  Indicates that the current stream needs to be re-opened. This is set if the
  //  current file becomes non-readable or does not grow beyond its previous size.
  //
  protected boolean reopen_indicated;
  //  Position within buffer up to which data has been scanned for a terminator.
  //
  protected int scan_byte;
  //  InputStream used to read data.
  //
  protected InputStream stream;
  //  Wait time (in milliseconds) to apply between every read of a 'live' file.
  //
  protected long wait_time;

  /** Conveneince constructore for reading a file specified by a pathname.
   */
  public FileLineReader(String path) {
    this(new File(path));
  }

  /** Convenience constructor for reading a file specified by a pathname and which may or may
   *  not be producing data.
   */
  public FileLineReader(String path, boolean live_file) {
    this(new File(path), live_file);
  }

  /** Constructor for reading a file referenced by a File object.
   */
  public FileLineReader(File to_read) {
    this(to_read, false);
  }

  /** Constructor for reading a file originally specified by a file reference that may or may
   *  not be producing data.
   */
  public FileLineReader(File to_read, boolean live_file) {
    this(to_read, live_file, DefaultBufferSize);
  }

  /** Other constructors may not accept a buffer size specification.
   */
  public FileLineReader(File to_read, boolean live_file, int buffer_size) {
    super(to_read);

    read_lock = new Object();
    buffer = new byte[buffer_size];
    closed = false;
    fstream = null;
    lines_read = 0;
    this.live_file = live_file;
    num_bytes = 0;
    offset = 0;
    read_in_progress = null;
    reopen_indicated = false;
    scan_byte = 0;
     stream = null;
    wait_time = EOFIntervalMin;
  }

  /** Obtain the number of bytes processed by this reader.
   *  @return Number of bytes that have been read from the file.
   */
  public long get_bytes_read() {
    long bytes_read = 0;
    if (fstream != null)
      bytes_read = fstream.get_bytes_read();

    return bytes_read;
  }

  /** Obtain and estimate of the reader's progress through the file. 
   *  @return Estimate of the percentage of the file's bytes that have been read by the reader.
   */
  public float get_progress() {
    long bytes_read = get_bytes_read();
    long file_size  = file.length();
    // This is float division, so an empty file gives NaN (0/0) instead of an exception. Example:
    // 512 bytes read of 2048 gives 25.0.
    return 100.0F * bytes_read / file_size;
  }

  /** Close the reader. For 'live' files this will typically produce a shutdown of
   *  waits and delivery of an EOF. Note that close() must be used if the 'live' nature of
   *  the file has been indicated. This method also closes a currently active input stream.
   */
  public void close() {
    // The flag is set and the current stream released under this object's lock. fstream is kept,
    // so progress still counts the bytes read. Waking a waiting reader uses read_lock separately,
    // and in this class the two locks are never held at the same time.
    InputStream is;
    synchronized (this) {
      closed = true;
      is = stream;
      stream = null;
    }
    if (is != null) {
      try {
        is.close();
      } catch (Throwable t) {
        logWarning(t);
      }
    }
    notify_read_in_progress();
  }

  /** Determine if the reader has been closed.
   */
  synchronized public boolean is_closed() {
    // Reports closed only once the stream has also been released.
    return closed && (stream == null);
  }

  /** Obtains the number of lines read by this reader. Note that this
   *  is not reset by a close/reopen operation.
   */
  synchronized public long get_lines_read() {
    return lines_read;
  }

  /** Read the next line from the file. A line is defined by any of the following terminators:
   *  the presence of a line feed or carriage return character, the detection of an end of file
   *  condition. Note that trailing line termination characters are not included in the line
   *  that is returned.
   */
   
  public String readLine() {
    //  This operation is broken up into two parts. The first ensures that sufficient data has been
    //  read from the file to satisfy the read request. The second determines the point in the buffer
    //  to use as end of line, and processes returning that data.
    //

    String ret_val = null;
    // Becomes true at end of data on a file that is not live, or when the stream is closed. The
    // next pass then lets extract_line return any unterminated tail.
    boolean at_eof = false;

    try { 
      synchronized (this) {
        read_in_progress = Thread.currentThread();
      }
      
      while (true) {
        // Buffered but unscanned bytes are tried first, so a complete line is returned without
        // reading further.
        if (scan_byte < num_bytes) {
          ret_val = extract_line(at_eof);
          if (ret_val != null)
          return ret_val;
        }
        
        if (at_eof)
        return (ret_val = extract_line(true));
        
        //  Obtain a (potential) input stream. This is left here as a layer violation to allow
        //  for later break out into a fused stream implementation for multiple input files.
        //
        InputStream is = get_input_stream();
        if (is != null) {
          //  If there is not sufficient room in the buffer to expand.
          //
          int num_left = buffer.length - num_bytes;
          // available() may report 0 even when more data follows. At least one byte is requested
          // so that read either blocks or reports end of file.
          int num_to_read = 1;
          try {
            num_to_read = is.available();
          } catch (Throwable t) {
            logTrivial(t);
          }
          if (num_to_read < 1)
          num_to_read = 1;
          if (num_to_read > num_left)
          num_to_read = num_left;
          // The buffer is full and holds no terminator, so it is grown. num_to_read stays 0, so
          // the read below transfers nothing and the next pass uses the larger buffer.
          if (num_to_read < 1) {
            increase_buffer_size();
          }
          
          int num_read = 0;
          try {
            num_read = is.read(buffer, num_bytes, num_to_read);
          } catch (InterruptedIOException iioe) {
            logInformative(iioe);
            // Keeps any bytes that an interrupted read did transfer.
            num_read = iioe.bytesTransferred;
          } catch (EOFException eof) {
            logInformative(eof);
            at_eof = close_input_stream(is);
            continue;
          } catch (IOException ioe) {
            logWarning(ioe);
            at_eof = close_input_stream(is);
            continue;
          }
          
          // For a live file, end of data means more may still be appended, so the reader backs off
          // and then reads the same stream again.
          if (num_read < 0) {
            if (live_file) {
              boolean reopen;
              synchronized (this) {
                reopen = reopen_indicated;
                reopen_indicated = false;
              }
              if (reopen) {
                at_eof = close_input_stream(is);
                continue;
              }
              wait_a_while();
            } else {
              at_eof = true;
            }
          } else {
            // Any data, even a single byte, resets the back-off to its minimum.
            num_bytes += num_read;
            reset_wait_time();
          }
          
        } else at_eof = true; // missing file (not live) or closed reader
      }
    } finally {
      // lines_read counts only calls that returned a line.
      synchronized (this) {
        read_in_progress = null;
        if (ret_val != null)
        lines_read++;
      }
    }
  }
   
  //  Increases the size of the buffer. Note that this is designed to work
  //  for situations where we are trying to increase by at least one character.
  //
  /** Increase the size of the buffer to permit the read of additional characters. */    
  protected void increase_buffer_size() {
    // Grows by DefaultBufferSize each time, for example from 2048 to 4096 bytes.
    byte[] new_buffer = new byte[buffer.length + DefaultBufferSize];
    for (int i = offset; i < num_bytes; i++) {
      new_buffer[i] = buffer[i];
    }
    buffer = new_buffer;
  }

  /** Extract a line contained within the buffer. Extraction proceed from the current position (scan_byte)
   *  within the buffer until a terminator is detected. If an end-of-file condition has been detected, 
   *  and the buffer contains data (with no terminator) the indicated data is returned. Updates position 
   *  and offset for next read operation. If a valid line has not been detected, returns null and indicates that
   *  we are waiting for more data.
   */   
  protected String extract_line(boolean at_end) {
    String ret_val = null;
    
    //  Now search for a terminator of one of the supported types. 0, 12 = [NUL, 0xc].
    //  10, 13 = ['\n', '\r'].
    //
    while (scan_byte < num_bytes) {
      // A value of -1 means a CR or LF is the last buffered byte. Whether it pairs with a
      // following byte is unknown until more data arrives, so scanning stops without returning a
      // line.
      int term = is_terminator(scan_byte, at_end);
      
      if (term == 0) {
        scan_byte++;
        
      } else {
        //  If a terminator or EOF was found, the returned line is formed
        //  from buffer[offset] through buffer[scan_byte - 1] inclusive.
        //
        if (term > 0) {
          // Example: with buffer "ab\r\ncd", offset 0 and scan_byte 2, term is 2, "ab" is
          // returned, and scan_byte and offset both move to 4. Consecutive terminators, as in
          // "a\n\nb", yield an empty line.
          ret_val = new String(buffer, offset, scan_byte - offset);
          scan_byte += term;
          
          // Once every buffered byte is consumed, the buffer restarts at position 0.
          if (scan_byte >= num_bytes) {
            scan_byte = 0;
            num_bytes = 0;
          }
          offset = scan_byte;
        }
        break;
      }
    }
    
    // If no complete line was found: at end of file the remaining bytes form the last line.
    // Otherwise the partial line is moved to the front to make room for the next read.
    if (ret_val == null && offset < num_bytes) {
      //  The entire file has been read, but some text left over.
      //
      if (at_end) {
        ret_val = new String(buffer, offset, num_bytes - offset);
        scan_byte = 0;
        num_bytes = 0;
        offset = 0;
 
      } else  if (offset > 0) {
        //  Shift contents to beginning of buffer.
        //
        num_bytes -= offset;
        scan_byte -= offset;
        for (int i = 0; i < num_bytes; i++) {
          buffer[i] = buffer[i + offset];
        }
        offset = 0;
      }
    }
    
    return ret_val;
  }
  
  //  Determines whether a specified offset is a terminator or not.
  //  1 indicates terminator consumes one character, 2 that it consumes
  //  2 characters, -1 indicates end-of-file needs to be determined,
  //  0 indicates that the specified byte isn't a terminator.
  //
  
  /** Determine the existence of a terminator.
   */
  protected int is_terminator(int pos, boolean at_end) {
     int ret_val = 0;
     
     // NUL and form feed end a line on their own. CR LF and LF CR each count as a single two-byte
     // terminator, so "\n\r" does not produce two lines.
     if (buffer[pos] == 0 || buffer[pos] == 0xc) {
       ret_val = 1;
     } else if (buffer[pos] == '\n') {
       if (pos + 1 >= num_bytes) {
         ret_val = (at_end) ? 1 : -1;
       } else {
         ret_val = (buffer[pos + 1] == '\r') ? 2 : 1;
       }
     } else if (buffer[pos] == '\r') {
       if (pos + 1 >= num_bytes) {
         ret_val = (at_end) ? 1 : -1;
       } else {
         ret_val = (buffer[pos + 1] == '\n') ? 2 : 1;
       }
     }
     
     return ret_val;
  }

  /** Notify a thread waiting on the reader.
   */
  protected void notify_read_in_progress() {
    // The reading thread is fetched under this object's lock but notified under read_lock, which
    // every wait in this class uses. With no read in progress there is no waiter to wake.
    Thread in_progress = null;
    
    synchronized (this) {
      in_progress = read_in_progress;
    }
    
    if (in_progress != null) {
      synchronized (read_lock) {
        read_lock.notifyAll();
      }
    }
  }
  
  /** If we have an active file stream, flag it for re-opening. Note that the
   *  interpretation of old_size and old_time depend on the polling strategy being used.
   */
  protected synchronized void file_changed(boolean old_exist, long old_size, long old_time) {
    //  if the file is now unreadable or has not grown beyond its old size then flag us for re-open
    //
    if (stream != null) {
      if (!file.canRead() || (old_size >= saved_size))
        reopen_indicated = true;
    }
  }

  //  Get an input stream associated with our input. This stream may be
  //  unavailable until a readable file becomes present; for 'live' files we
  //  wait until a readable file appears.
  //

  /** Obtain input stream from which to perform buffered reads.
   */
  protected InputStream get_input_stream() {
    InputStream ret_val = null;

    while (true) {
      synchronized (this) {
        if (closed) {
          //  Reader has been closed.
          //
          break;
        }
        // A new stream is opened only when none is current. An open stream is kept even if the
        // file changes.
        if (file.canRead() && (stream == null)) {
          String fname = file.getName();
          InputStream is = null;
          FileStreamTracker tracker = null;
          
          try {
            is = tracker = new FileStreamTracker(file);
            
            // Files ending in ".gz" are decompressed. fstream still wraps the file directly, so
            // get_bytes_read counts bytes before decompression.
            if (fname.endsWith(".gz")) {
              //  Wrap with a GZIP decompressing filter.
              //
              is = new GZIPInputStream(tracker);
            }

            //  Commit only if we have a full file opened.
            //
            fstream = tracker;
            // Both fields are set only after the GZIPInputStream constructor, which reads the gzip
            // header, has succeeded. On failure stream stays null and the open is retried on the
            // next pass.
            stream = is;
            
            } catch (Throwable t) {
            logInformative(t);
            if (tracker != null) {
              try {
                tracker.close();
              } catch (Throwable t2) {
                logTrivial(t2);
              }
            }
          }
        }
        ret_val = stream;
      }

      //  If we have a stream to use, then great. Otherwise, block for an
      //  appropriate interval
      //
      if ((ret_val != null) || !live_file)
        break;
        
      // Live files are polled for a readable file every PollIntervalFile (2 minutes). A notify on
      // read_lock, as sent by close(), ends the wait early.
      synchronized (read_lock) {
        try {
          read_lock.wait(PollIntervalFile);
        } catch (InterruptedException ie) { };
      }
    }

    return ret_val;
  }

  //  This method is called when we are waiting for more bytes to show up on the
  //  file. It uses an increasing wait period.
  //
  
  /** Wait for more data, doubling the wait time after each wait up to EOFIntervalMax.
   */
  protected void wait_a_while() {
    System.err.println("wait_a_while: " + wait_time);
    synchronized (read_lock) {
      try {
        read_lock.wait(wait_time);
      } catch (InterruptedException ie) { };
    }
    // Successive waits are 4, 8, 16, 32, 64 and 128 seconds, then stay at the 240-second cap.
    // reset_wait_time restores the 4-second minimum.
    if (wait_time < EOFIntervalMax) {
      wait_time *= 2;
      if (wait_time > EOFIntervalMax)
        wait_time = EOFIntervalMax;
    }
  }
  
  /** Reset the wait time to the minimum set for the interface. */
  protected void reset_wait_time() {
    wait_time = EOFIntervalMin;
  }

  /** Close the input stream if it is the current stream.
   *  @return true if the reader should treat this as end of file, false otherwise.
   */
  protected boolean close_input_stream(InputStream is) {
    //  Close stream associated with the file. This doesn't implement
    //  rotate VS reopen choices.
    //
    boolean close_it = false;
    synchronized (this) {
      // Only the current stream is closed and cleared, and a stale stream passed in leaves the
      // fields alone. Clearing stream lets get_input_stream open the file again on the next read.
      if ((is != null) && (stream == is)) {
        close_it = true;
        stream = null;
        fstream = null;
      }
    }
    
    if (close_it) {
      try {
        is.close();
      } catch (Throwable t) {
        logWarning(t);
      }
    }

    //  If the file is not live, end of file is reached. If the file is live,
    //  end of file is only reported while unscanned bytes remain, so that they
    //  are returned as a final line.
    //
    return !live_file || (scan_byte < num_bytes);
  }

};
