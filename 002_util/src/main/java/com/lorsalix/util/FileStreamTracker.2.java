package com.lorsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * a FileStreamTracker is a FileInputStream that keeps
 * track of how many bytes have been read from the stream.  This is
 * hidden in this class and its methods and not accessible through
 * the methods of the FileInputStream base class.
 *
 * Note that reads done through the getChannel() method of
 * FileInputStream are not counted.
 *
 * @see FileInputStream
 */

public class FileStreamTracker
	extends FileInputStream
{

public static final String version_string = "$" + "Id: FileStreamTracker.java,v 1.1 2009/07/08 22:53:16 devuser Exp $";

    // number of bytes read from the stream
    protected long bytes_read = 0L;
    
    // false while a read is in progress, so nested base-class reads are not counted twice
    private boolean external_call = true;
    private Object call_locker = new Object();

/**
 * Construct a file input stream from the provided file.
 */
    public FileStreamTracker(File input_file)
	    throws FileNotFoundException
    { super(input_file); }

/**
 * return the number of bytes read from the underlying file stream.
 */
    public long get_bytes_read()
    { return bytes_read; }

    public int read()
	    throws IOException
    {
	int ret_val;
	synchronized (call_locker)
	{
	    // FileInputStream may serve one read overload by calling another, which lands back in
	    // these overrides. Only the outermost call counts, so bytes are not counted twice. The
	    // lock is reentrant, so a nested call on the same thread gets through.
	    boolean do_increment = external_call;
	    external_call = false;
	    try
	    {
		ret_val = super.read();
		if (do_increment)
		    bytes_read += 1L;
	    }
	    finally
	    {
		// Reset in finally, so a thrown IOException does not leave later reads uncounted.
		external_call = true;
	    }
	}
	return ret_val;
    }

    public int read(byte[] b)
	    throws IOException
    {
	int ret_val;
	synchronized (call_locker)
	{
	    boolean do_increment = external_call;
	    external_call = false;
	    try
	    {
		ret_val = super.read(b);
		// Returns of -1 at end of stream and 0 add nothing.
		if (do_increment && ret_val > 0)
		    bytes_read += ret_val;
	    }
	    finally
	    {
		external_call = true;
	    }
	}
	return ret_val;
    }

    public int read(byte[] b, int off, int len)
	    throws IOException
    {
	int ret_val;
	synchronized (call_locker)
	{
	    boolean do_increment = external_call;
	    external_call = false;
	    try
	    {
		ret_val = super.read(b, off, len);
		if (do_increment && ret_val > 0)
		    bytes_read += ret_val;
	    }
	    finally
	    {
		external_call = true;
	    }
	}
	return ret_val;
    }

}
