package com.lorsalix.util;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
*This class provides a thread interface to
*{@link com.lorsalix.util.FileLineReader FileLineReader}.
*To use this class, create an object of this class,
*then call its {@link java.lang.Thread#start() start()} method
*to run the reader in its own thread.
*You can stop the thread later using the
*{@link #terminate() terminate()} method of this class.
*<p/>
*It is expected that sub-classes will over-ride
*the {@link #new_line(String line, long line_num, String path) new_line()}
*method to do something with each line read.
*/
public class FileLineReaderThread extends LoggerThread {
	/**
	*Display the RCS version.
	*/
	public static final String version_string = "$Id: FileLineReaderThread.java,v 1.1 2009/07/08 22:53:16 jdoe Exp $";

	/**
	*The number of file-line-reader threads created.
	*/
	private static long FileLineReaderThreadCount = 0;

	/**
	*The reader that we use to read files.
	*/
	protected FileLineReader reader;

	/**
	*Constructor taking a String path argument.
	*To support more advanced constructions,
	*you may set other options on the FileReaderLine object
	*(returned by {@link #get_reader() get_reader()})
	*before starting this thread.
	*/
	public FileLineReaderThread(String path) {
		this(new FileLineReader(path, false));
	}

	/**
	*Constructor taking a String path argument and a live_file flag.
	*To support more advanced constructions,
	*you may set other options on the FileReaderLine object
	*(returned by {@link #get_reader() get_reader()})
	*before starting this thread.
	*/
	public FileLineReaderThread(String path, boolean live_file) {
		this(new FileLineReader(path, live_file));
	}

	/**
	*Constructor taking a File path argument.
	*To support more advanced constructions,
	*you may set other options on the FileReaderLine object
	*(returned by {@link #get_reader() get_reader()})
	*before starting this thread.
	*/
	public FileLineReaderThread(File path) {
		this(new FileLineReader(path, false));
	}

	/**
	*Constructor taking a File path argument and a live_file flag.
	*To support more advanced constructions,
	*you may set other options on the FileReaderLine object
	*(returned by {@link #get_reader() get_reader()})
	*before starting this thread.
	*/
	public FileLineReaderThread(File path, boolean live_file) {
		this(new FileLineReader(path, live_file));
	}

	/**
	*Constructor taking a supplied FileLineReader object.
	*To support more advanced constructions,
	*you may set other options on the FileReaderLine object
	*(returned by {@link #get_reader() get_reader()})
	*before starting this thread.
	*/
	public FileLineReaderThread(FileLineReader reader) {
		// The count is incremented before use, so the first thread is named
		// FileLineReaderThread-1, the second FileLineReaderThread-2, and so on.
		super("FileLineReaderThread-" + (++FileLineReaderThreadCount));
		this.reader = reader;
	}

	/**
	*This method is called when
	*{@link #run() run()} reads a line of text.
	*The line argument is <code>null</code> to signal EOF.
	*The line_num argument gives the line number,
	*and the path argument provides access to the
	*path string that this method is reading.
	*<p/>
	*This function is meant to be over-ridden by sub-classes,
	*to do something fancier with each line.
	*The default action is to print a message to stderr.
	*/
	public void new_line(
		String line,
		long line_num,
		String path
	) {
		if (line != null) {
			System.err.println(
				"Read line " + line_num
				+ " from " + path
				+ ": " + line
			);
		} else {
			System.err.println(
				"EOF on line " + line_num
				+ " from " + path
			);
		}
	}

	/**
	*Get the reader we are using.
	*/
	public FileLineReader get_reader() {
		return reader;
	}

	/**
	*Get the path string from the reader we are using.
	*/
	public String get_path_string() {
		return reader.get_path_string();
	}

	/**
	*Extend the terminate method in
	*{@link com.lorsalix.util.LoggerThread LoggerThread},
	*to close the file-line reader,
	*in case we are blocked in the file-line reader.
	*As usual, this method returns immediately,
	*but the thread should terminate shortly after this method returns.
	*/
	public void terminate() {
		// The thread is marked terminated before the reader is closed, so the loop in run() does
		// not start another read after the current one returns.
		super.terminate();
		// Closing the reader is what lets a read blocked inside the reader end; it is skipped when
		// the reader is already closed.
		if (!reader.is_closed()) {
			reader.close();
		}
	}

	/**
	*Read all the lines from this input stream or file,
	*then quit.
	*<p/>
	*If you want to make this thread a daemon,
	*call Thread.setDaemon before starting this thread.
	*<p/>
	*Note that this method can be extended by other classes.
	*To add functionality, use the methods
	*{@link #new_line new_line()},
	*or {@link #terminate() terminate()}.
	*/
	public void run() {
		try {
			while (!terminated()) {
				String line = reader.readLine();
				// The line number and path are taken from the reader after the read, so at EOF the
				// null line carries the count the reader holds at that point.
				new_line(
					line,
					reader.get_lines_read(),
					reader.get_path_string()
				);
				// The null line reaches new_line() before the loop ends; a thread stopped by
				// terminate() from outside may end without ever passing null.
				if (line == null) {
					terminate();
				}
			}
		} catch (Throwable t) {
			// Any Throwable, including one from an overridden new_line(), ends the thread and is
			// only logged.
			logError(t);
		}
	}

	/**
	*Main function reads the files listed on the command line.
	*<p/>
	*It takes the following arguments:
	*	<br/><b><code>-daemon</code></b>
	*	&nbsp; disable daemon mode
	*	<br/><b><code>+daemon</code></b>
	*	&nbsp; enable daemon mode (default)
	*	<br/><b><code>-live</code></b>
	*	&nbsp; disable live file mode (default)
	*	<br/><b><code>+live</code></b>
	*	&nbsp; enable live file mode
	*	<br/><b><code>-ttl</code></b>
	*	&nbsp; disable reading timeout
	*	<br/><b><code>+ttl=N</code></b>
	*	&nbsp; set reading timeout to N milliseconds.
	*		Default is 15 minutes.
	*/
	public static void main(String argv[]) {
		boolean daemon = true;
		Vector list = new Vector();

		boolean live = false;
		// 15 * 60 * 1000 = 900000 milliseconds.
		long ttl = 15 * 60 * 1000; /* wait at most 15 minutes to read the files. */

		for (int i = 0; i < argv.length; i++) {
			String arg = argv[i];

			// Options take effect only for file names after them; in "+live a -live b", a is read
			// live and b is not.
			if (arg.equals("-daemon")) {
				daemon = false;
			} else if (arg.equals("+daemon")) {
				daemon = true;
			} else if (arg.equals("-live")) {
				live = false;
			} else if (arg.equals("+live")) {
				live = true;
			} else if (arg.equals("-ttl")) {
				// A ttl of 0 makes expired equal now, so the wait below is skipped and progress is
				// printed at once.
				ttl = 0;
			} else if (arg.startsWith("+ttl=")) {
				// substring(5) drops the "+ttl=" prefix; a value that does not parse as an int
				// keeps the previous ttl.
				try { ttl = Integer.parseInt(arg.substring(5)); }
				catch (Throwable t) { t.printStackTrace(); }
			} else {
				Thread tnew = new FileLineReaderThread(arg, live);
				// setDaemon() must come before start(), which otherwise makes it throw
				// IllegalThreadStateException.
				tnew.setDaemon(daemon);
				tnew.start();
				list.add(tnew);
			}
		}

		long now = System.currentTimeMillis();
		long expired = now + ttl;
		// Sleep is repeated until the deadline because an interrupt ends it early; interrupts are
		// otherwise ignored.
		while (now < expired) {
			try { Thread.sleep(expired - now); } catch (InterruptedException ie) { }
			now = System.currentTimeMillis();
		}

		// Progress is printed for every thread, finished or not. With daemon threads the program
		// can exit once main returns; with -daemon it waits for the readers.
		for (
			Iterator iter = list.iterator();
			iter.hasNext();
		) {
			FileLineReaderThread flrt = (FileLineReaderThread) iter.next();
			FileLineReader reader = flrt.get_reader();
			System.err.println(
				"FileLineReaderThread for " + reader.get_path_string()
				+ " progress: " + reader.get_progress()
				+ " on line: " + reader.get_lines_read()
				+ " bytes read: " + reader.get_bytes_read()
			);
		}
	}
}
