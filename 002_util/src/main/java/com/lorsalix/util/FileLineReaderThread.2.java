package com.lorsalix.util;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * A FileLineReaderThread is a thread that will call its
 * new_line(String) method when another line is read from
 * its FileLineReader.
 * At the moment this merely logs the line.
 *
 * @see FileLineReader
 */

public class FileLineReaderThread extends LoggerThread
{

public static final String version_string = "$" + "Id: FileLineReaderThread.java,v 1.1 2009/07/08 22:53:16 devuser Exp $";

    private static long FileLineReaderThreadCount = 0L;

    // The reader
    protected FileLineReader reader;

/**
 * COnstruct a thread to read lines from the specified file.
 */
    public FileLineReaderThread(String path)
    { this(new FileLineReader(path, false)); }

    public FileLineReaderThread(String path, boolean live_file)
    { this(new FileLineReader(path, live_file)); }

/**
 * COnstruct a thread to read lines from the specified file.
 */
    public FileLineReaderThread(File path)
    { this(new FileLineReader(path, false)); }

    public FileLineReaderThread(File path, boolean live_file)
    { this(new FileLineReader(path, live_file)); }

/**
 * Construct a thread to read lines from the specified reader.
 */
    public FileLineReaderThread(FileLineReader reader)
    {
	// Pre-increment, so the first thread is named FileLineReaderThread-1, the next -2, and so on.
	super("FileLineReaderThread-" + (++FileLineReaderThreadCount));
	this.reader = reader;
    }

/**
 * This method will be called every time another line is successfully
 * read from the reader.  It merely logs it.
 * Derived classes should override this.
 */
    public void new_line(String line, long line_num, String path)
    {
	if (line != null)
	    System.err.println("Read line " + line_num +
				    " from " + path +
				    ": " + line);
	else
	    System.err.println("EOF on line " + line_num +
				    " from " + path);
    }

/**
 * return the underlying FileLineReader.
 */
    public FileLineReader get_reader()
    { return reader; }

/**
 * Pass on the path the files.
 */
    public String get_path_string()
    { return reader.get_path_string(); }

/**
 * Terminate this thread, close the reader.
 */
    public void terminate()
    {
	super.terminate();
	// Skips closing a reader that is already closed.
	if (! reader.is_closed())
	    reader.close();
    }

/**
 * If running as a thread read from the reader until EOF.
 *
 * @see Thread#run
 */
    public void run()
    {
	try
	{
	    while (! terminated())
	    {
		String line = reader.readLine();
		// Also called for the null end-of-file line, so overriders see a null line once before the
		// thread stops. line_num is the reader's count after this read.
		new_line(line,
			 reader.get_lines_read(), 
			 reader.get_path_string());
		if (line == null)
		    terminate();
	    }
	}
	catch (Throwable t)
	{
	    // Any Throwable ends the loop, including one thrown by new_line. It is logged and not
	    // rethrown.
	    logError(t);
	}
    }

/**
 * For test: construct a bunch of threads from the argument array, supported args one per line:
 *   -daemon : turn off daemon mode for the following files, on by default
 *   +daemon : turn on daemon mode for the following files
 *   -live / +live : turn live file mode off / on for the following files, off by default
 *   -ttl : do not wait at all
 *   +ttl=nnnn : run for nnnn milliseconds, default is 15 minutes -- 900,000
 *   otherwise: a file reader thread on the indicated file.
 * After the timeout expires inform the operator.
 * The big idea is to see what is left in the reader objects, see what
 * is really left.
 */
    public static void main(String argv[])
    {
	boolean daemon = true;
	Vector list = new Vector();
	boolean live = false;
	// 15 * 60 * 1000 = 900,000 ms, kept unless a ttl argument changes it.
	long ttl = 15 * 60 * 1000L;
	for (int i = 0; i < argv.length; i++)
	{
	    String arg = argv[i];
	    if (arg.equals("-daemon")) daemon = false;
	    else if (arg.equals("+daemon")) daemon = true;
	    else if (arg.equals("-live")) live = false;
	    else if (arg.equals("+live")) live = true;
	    else if (arg.equals("-ttl")) ttl = 0L;
	    else if (arg.startsWith("+ttl="))
	    {
		try
		    { ttl = Integer.parseInt(arg.substring(5)); }
		catch (Throwable t)
		    { t.printStackTrace(); }
	    }
	    else
	    {
		// The daemon and live flags apply only to files named after them in argv.
		Thread tnew = new FileLineReaderThread(arg, live);
		tnew.setDaemon(daemon);
		tnew.start();
		list.add(tnew);
	    }
	}
	long now = System.currentTimeMillis();
	long expired = now + ttl;
	while (now < expired)
	{
	 // Interrupts are ignored, and the loop sleeps out the rest of the time. With -ttl the loop is
	 // skipped.
	 try{ Thread.sleep(expired - now); }
	 catch (InterruptedException ie)
	    {  }
	 now = System.currentTimeMillis();
	}
	// After reporting, main returns. Daemon readers end with the JVM, but non-daemon ones keep it
	// running.
	Iterator iter = list.iterator();
	while (iter.hasNext())
	{
	 FileLineReaderThread flrt = (FileLineReaderThread)iter.next();
	 FileLineReader reeder = flrt.get_reader();
	 System.err.println("FileLineReaderThread for " +
			    reeder.get_path_string() +
			    " progress: " +
			    reeder.get_progress() +
			    " on line: " +
			    reeder.get_lines_read() +
			    " bytes read: " +
			    reeder.get_bytes_read());
	}
    }

}
