package com.lorsalix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Reads a file as a stream of newline-terminated messages; each read call first rebinds to the
 * file, and once a newline or form feed has been delivered, the next call empties the file.
 */
public class FileSignalStream extends InputStream
{
  public static final String version_string =
    "$Id: FileSignalStream.java,v 1.3 2007/02/08 17:57:33 devuser Exp $";

  private File _file = null;
  private RandomAccessFile _raFile = null;
  /**
   * When false, a bound handle whose length no longer matches the file is closed and not reopened,
   * but an unbound file that exists is still opened.
   */
  private boolean _fDoBind;
  /**
   * Set when the bytes just returned ended at a 10 or 12 byte, and cleared by the next _bindRAFile
   * call, which truncates the file.
   */
  private boolean _fSawNL = false;

  public FileSignalStream( File file ) { this(file,true); }

  public FileSignalStream( File file, boolean fDoBind )
  {
    _file = file;
    _fDoBind = fDoBind;
    _bindRAFile();
  }

  public FileSignalStream( String fileStr ) { this(new File(fileStr),true);}

  public FileSignalStream( String fileStr, boolean fDoBind ) {
    this(new File(fileStr),fDoBind);
  }

  // After a newline has been delivered the file is truncated, then the
  // stream is (re)bound to the file according to its existence and length.
  private boolean _bindRAFile() {
    boolean fCloseRAFile = false;
    boolean fOpenRAFile = false;
    if ( _fSawNL ) {
      _fSawNL = false;
      if ( _raFile != null ) {
        try {
          _raFile.setLength(0L);
          FileChannel fileChannel = _raFile.getChannel();
          // The position goes back to zero so the next write to the emptied file is read from its
          // start; truncation failures are ignored.
          fileChannel.position(0L);
        }
        catch ( IOException e ) {
        }
      }
    }
    if ( _file.exists() ) {
      if ( isBound() )
        try {
          // The length seen through the path is compared with the length seen through the open
          // handle, and a mismatch forces a close and, if binding is enabled, a reopen.
          if ( _file.length() != _raFile.length() ) {
            fCloseRAFile = true;
            fOpenRAFile = _fDoBind;
          }
        }
        catch ( IOException e ) {
        }
      else
        fOpenRAFile = true;
    }
    else
      fCloseRAFile = isBound();
    if ( fCloseRAFile ) {
      try {
        _raFile.close();
      }
      catch ( IOException e ) {
      }
      _raFile = null;
    }
    if ( fOpenRAFile )
      try {
        _raFile = new RandomAccessFile(_file, "rw");
      }
      catch ( FileNotFoundException e ) {
        // file most likely does not exists, ignore
      }
    return isBound();
  }

  public boolean isBound() { return _raFile != null; }

  public int available() throws IOException {
    if ( isBound() ) {
      long len = length();
      // length() rebinds, so the file may have vanished since the first check.
      if ( !isBound() )
        return 0;
      FileChannel fileChannel = _raFile.getChannel();
      return (int)(len - fileChannel.position());
    }
    return 0;
  }

  public long length() {
    if ( _bindRAFile() )
      try { return _raFile.length(); } catch ( IOException e ) { }
    return 0;
  }

  // Cuts the count of read bytes after the first form feed or newline.
  private int _newlineSize(int n, byte[] b, int offset) {
    if ( n > 0 ) {
      for ( int i=0; i<n; i++ ) {
        byte aByte = b[offset+i];
        // For the 5 bytes "ab\ncd" the loop stops at i=2 and 3 is returned.
        if ( aByte == 12 || aByte == 10 ) {
          _fSawNL = true;
          n = i + 1;
          break;
        }
      }
    }
    return n;
  }

  public int read() throws IOException {
    if ( _bindRAFile() ) {
      int retVal = _raFile.read();
      if ( retVal != -1 ) {
        // A single-byte read sets or clears the flag, so only a delimiter as the last delivered
        // byte triggers truncation.
        _fSawNL = (retVal == 12 || retVal == 10);
      }
      return retVal;
    }
    return -1;
  }

  public int read( byte[] b ) throws IOException {
    if ( _bindRAFile() ) {
      int retVal = _raFile.read(b);
      // At end of file, -1 passes through _newlineSize unchanged because it is not positive.
      return _newlineSize(retVal, b, 0);
    }
    else
      return -1;
  }

  public int read( byte[] b, int off, int len ) throws IOException
  {
    if ( _bindRAFile() ) {
      int retVal = _raFile.read(b,off,len);
      return _newlineSize(retVal, b, off);
    }
    return -1;
  }

  public void close() throws IOException {
    // Any later read or length call reopens the file if it still exists.
    if ( isBound() ) {
      _raFile.close();
      _raFile = null;
    }
  }
}
