package com.lorsalix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
*This class is a hook we use to track progress through file streams during reads.
*Its method get_bytes_read returns the number of bytes
*read so far from the stream by the data handlers.
*/
public class FileStreamTracker extends java.io.FileInputStream {
	public static final String version_string = "$Id: FileStreamTracker.java,v 1.1 2009/07/08 22:53:16 jdoe Exp $";

	/**
	*The number of bytes we have read.
	*This value is incremented by the read() methods below,
	*while holding the call_locker lock.
	*See the get_bytes_read() method to read this number out.
	*/
	protected volatile long bytes_read = 0;

	/**
	*Cleared while a read is in progress,
	*so that a read method called from within another
	*read method of this object does not count the same bytes twice.
	*/
	private boolean external_call = true;

	/**
	*An object just used as a synchronization lock,
	*held for the whole of each read call.
	*/
	private Object call_locker = new Object();

	/**
	*The constructor just calls the parent constructor.
	*/
	public FileStreamTracker(
		File input_file
	) throws FileNotFoundException {
		super(input_file);
	}

	/**
	*Get the number of bytes read,
	*as maintained by the
	*read()
	*methods below.
	*/
	public long get_bytes_read() {
		return bytes_read;
	}

	/**
	*This read method,
	*reads a single byte,
	*returning it as an integer.
	*<br/>
	*	<b>Calls:</b>
	*		super.read()
	*/
	public int read() throws IOException {
		int ret_val;
		// The lock is held for the whole read, so reads from several threads run one at a time and
		// each sees a consistent external_call flag.
		synchronized (call_locker) {
			/* Count only the outermost read call. */
			boolean do_increment = external_call;

			// If a superclass read calls another overridden read method of this object, the inner
			// call finds external_call false and adds nothing, so bytes are counted once.
			external_call = false;
			try {
				ret_val = super.read();
				/* No increment at EOF. */
				if ((do_increment) && (ret_val >= 0)) {
					++bytes_read;
				}
			} finally {
				// Reset in finally, so a read that throws does not stop later calls from counting.
				external_call = true;
			}
		}
		return ret_val;
	}

	/**
	*Read up to "b.length" bytes from this input stream,
	*and increment the byte counter before returning.
	*<br/>
	*	<b>Calls:</b>
	*		super.read()
	*/
	public int read(byte [] b) throws IOException {
		int ret_val;
		synchronized (call_locker) {
			/* Count only the outermost read call. */
			boolean do_increment = external_call;

			external_call = false;
			try {
				ret_val = super.read(b);
				/* No increment if wrong or zero. */
				if ((do_increment) && (ret_val > 0)) {
					bytes_read += ret_val;
				}
			} finally {
				external_call = true;
			}
		}
		return ret_val;
	}

	/**
	*Read up to the specified len of bytes from this input stream
	*into the specified array b
	*starting at the specified offset off,
	*and increment the byte counter before returning.
	*<br/>
	*	<b>Calls:</b>
	*		super.read()
	*/
	public int read(byte [] b, int off, int len) throws IOException {
		int ret_val;
		synchronized (call_locker) {
			/* Count only the outermost read call. */
			boolean do_increment = external_call;

			external_call = false;
			try {
				ret_val = super.read(b, off, len);
				/* No increment if wrong or zero. */
				if ((do_increment) && (ret_val > 0)) {
					bytes_read += ret_val;
				}
			} finally {
				external_call = true;
			}
		}
		return ret_val;
	}
}
