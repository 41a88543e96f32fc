package com.lorsalix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.List;

/** A class to match readLine output with names from given streams */
public class LineStreamReader extends BufferedReader {
    public static final String version_string = "$Id: LineStreamReader.java,v 1.2 2009/07/17 00:17:43 jdoe Exp $" ;

    /** A data structure to record read lines with time stamps */
    static public class SavedLine {
	/**
	 * Text of the line as returned by readLine, so it never holds the line terminator.
	 */
	String line ;		// Line text, trailing \n removed
	int  line_number ;	// Line number from source
	String source ;		// Source text
	Date timestamp ;	// Time line was saved
	public SavedLine(String line, int line_number, String source) {
	    this.line = line ;
	    this.line_number = line_number ;
	    this.source = source ;
	    // Timestamp records when the line was saved, not when it arrived on the stream.
	    timestamp = new Date() ;
	}
	public String toString() {
            return new StringBuffer().append(this.timestamp).append(": ").append(this.source).append("[").append(this.line_number).append("]").append(this.line).toString();
	}
    }

    public static final String DefaultWhat  = "" ;

    protected InputStream stream ;
    protected int line_count = 0 ;
    protected List saved_lines ;
    protected int  saved_lines_max ;
    protected ReaderThread thread ;
    protected String what ;

    public LineStreamReader(InputStream stream) {
        this(stream, DefaultWhat, null) ;
    }
    public LineStreamReader(InputStream stream, String what) {
        this(stream, what, null) ;
    }
    /**
     * InputStreamReader here uses the platform default charset, since none is given.
     */
    public LineStreamReader(InputStream stream, String what, List saved_lines) {
        super(new InputStreamReader(stream)) ;
        this.saved_lines = saved_lines ;
        this.saved_lines_max = 0 ;
        this.stream = stream ;
        this.thread = null ;
        this.what = what ;
    }

    public LineStreamReader(Reader reader) {
        this(reader, DefaultWhat, null) ;
    }
    public LineStreamReader(Reader reader, String what) {
        this(reader, what, null) ;
    }
    public LineStreamReader(Reader reader, String what, List saved_lines) {
        super(reader) ;
        this.saved_lines = saved_lines ;
        this.saved_lines_max = 0 ;
        this.stream = null ;
        this.thread = null ;
        this.what = what ;
    }

    /**
     * Returns -1 when built from a Reader, because no byte stream is then known.
     */
    public int available() throws IOException {
        int ret_val = -1 ;
        if (stream != null) ret_val = stream.available() ;
        return ret_val ;
    }
    
    /** Override readLine to increase line count */
    public String readLine() throws IOException {
        // The count rises only for real lines, so the end-of-stream null is not counted and
        // line_count equals lines returned so far.
        String ret_val = super.readLine() ;
        if (ret_val != null) this.line_count++ ;
        return ret_val ;
    }

    /** Access method to get current line count */
    public int linesRead() { return this.line_count ; }

    /** Method to get "what" string */
    public String getWhat() { return this.what ; }

    /** Method to set "what" string */
    public String setWhat(String new_what) {
	// Returns the previous label so a caller can restore it later.
	String ret_val = this.what ;
	this.what = new_what ;
	return ret_val ;
    }

    /** Method to get list of saved lines */
    public List getSavedLines() { return this.saved_lines ; }

    /** Method to get max number of lines to save */
    public int getSavedLinesMax() { return this.saved_lines_max ; }

    /** Method to set list of saved lines */
    public void setSavedLines(List new_list) { setSavedLines(new_list,  0) ; }
    public void setSavedLines(List new_list, int new_max) {
	// A max of 0 or less keeps every line; the list itself is used as given and is not copied.
	this.saved_lines = new_list ;
	this.saved_lines_max = new_max ;
    }

    /** readLine loop method */
    public Throwable readLines() {
        return readLines(Logger.Informative, Logger.Warning) ;
    }
    public Throwable readLines(int log_level_line) {
        return readLines(log_level_line, Logger.Warning) ;
    }
    public Throwable readLines(int log_level_line, int log_level_error) {
        Throwable ret_val = null ;
        try {
            String line ;
            // The final null is also passed to newLine, which ignores it; the loop ends only at
            // end of stream or on an exception.
            do {
                line = readLine() ;
                newLine(line, log_level_line) ;
            } while (line != null) ;
        } catch (Throwable t) {
            Logger.LogIt(log_level_error, t) ;
            ret_val = t ;
        }
        // Close runs after both normal end and failure; close errors are logged but never
        // returned.
        try { close() ; } catch (Throwable t) {
            Logger.LogIt(log_level_error, t) ;
        }

        return ret_val ;
    }

    /** Spawn a thread to do readLines */
    public boolean spawnReadLinesThread() {
        return spawnReadLinesThread(Logger.Informative, Logger.Warning) ;
    }
    public boolean spawnReadLinesThread(int log_level_line) {
        return spawnReadLinesThread(log_level_line, Logger.Warning) ;
    }
    public synchronized boolean spawnReadLinesThread(int log_level_line, int log_level_error) {
        boolean ret_val = false ;
        // Only the first call creates a thread; later calls return false even after it has
        // finished, because the field is never cleared.
        if (this.thread == null) {
            this.thread = new ReaderThread(log_level_line, log_level_error) ;
            ret_val = true ;
        }
        return ret_val ;
    }

    /** Method to determine whether a reader thread is active, or has been active */
    public synchronized boolean hasReaderThread() { return (this.thread != null) ; }

    /** Method to determine if reader thread exists and is running */
    public synchronized boolean runningReaderThread() {
        boolean ret_val = false ;
        if (this.thread != null && !thread.terminated()) ret_val = true ;
        return ret_val ;
    }

    /** Method to wait for reader thread to complete */
    public Throwable waitForReaderThread(long poll_ival_msec) {
        // Polls instead of joining; interrupts are swallowed, so waiting goes on until the thread
        // has terminated.
        while (runningReaderThread()) {
            try { Thread.sleep(poll_ival_msec) ; }
            catch (InterruptedException ie) { }
            catch (Throwable t) {
                Logger.LogWarning("Unexpected exception thrown while waiting:") ;
                Logger.LogWarning(t) ;
            }
        }
        return readerThreadReturn() ;
    }
    
    /** Method to return exception gathered by thread */
    public synchronized Throwable readerThreadReturn() {
        // Null is returned only by a finished thread that met no error; without a thread an
        // IOException reports that none was started.
        return this.thread != null ? this.thread.getReturn() :
            new IOException(new StringBuffer().append(this.what).append("ReaderThread not started.").toString()) ;
    }
    
    /** Method to terminate reader thread if running */
    public synchronized void terminateReaderThread() {
        if (this.thread != null) this.thread.terminate() ;
    }

    /** Default method to process a read line */
    protected void newLine(String line, int log_level) {
        if (line != null) {
            if (this.saved_lines != null) {
                // readLine has already counted this line, so line_count is its 1-based number.
                this.saved_lines.add(new SavedLine(line, this.line_count, this.what)) ;
                // Oldest entries are dropped from the front; with max 3, after 5 lines the list
                // holds lines 3 to 5.
                if (this.saved_lines_max > 0) {
                    while (this.saved_lines.size() > this.saved_lines_max)
                        this.saved_lines.remove(0) ;
                }
            }
            // A log level of 6 skips per-line logging; lines are still saved.
            if (log_level != Logger.Silent)
                Logger.LogIt(log_level,
                    new StringBuffer().append(this.what).append("[").append(this.line_count).append("]: ").append(line).toString()) ;
        }
    }

    /**
     * Shared by all instances so every reader thread gets a distinct name.
     */
    private static long ThreadNumber = 0 ;

    private static synchronized long nextThreadNumber() {
        return ++ThreadNumber ;
    }

    public class ReaderThread extends LoggerThread {
        protected Throwable ret_val ;
        protected int log_level_line ;
        protected int log_level_error ;

    /** ReaderThread constructor */
    public ReaderThread(int log_level_line, int log_level_error) {
        // Name is the thread class name, the label and a sequence number, so an empty label yields
        // a name ending in just the number.
        super(new StringBuffer().append(ReaderThread.class.getName()).append(LineStreamReader.this.what).append(nextThreadNumber()).toString()) ;
        this.log_level_line = log_level_line ;
        this.log_level_error = log_level_error ;
        this.ret_val = null ;
        // Daemon, so an unfinished reader never keeps the JVM alive.
        setDaemon(true) ;

        // Starts from the constructor, so spawning begins reading at once.
        start() ;
    }

    public void run() {
        try {
            String line ;
            do {
                line = LineStreamReader.this.readLine() ;
                LineStreamReader.this.newLine(line, this.log_level_line) ;
            } while (!terminated() && line != null) ;
        } catch (Throwable t) {
            log(this.log_level_error, t) ;
            this.ret_val = t ;
        }
        try { LineStreamReader.this.close() ; } catch (Throwable t) {
            log(this.log_level_error, t) ;
        }
    }

    /** Method to add additional information to thread status line */
    public String thread_status() {
        return new StringBuffer().append(",what=\"").append(LineStreamReader.this.what).append("\",line=").append(LineStreamReader.this.line_count).append(super.thread_status()).toString();
    }

    /** Method to return exception gathered by thread, or an error if still running */
    public Throwable getReturn() {
        // While running this returns an IOException, so null here always means completion without
        // error.
        return (terminated() ? this.ret_val :
            new IOException(new StringBuffer().append(LineStreamReader.this.what).append("ReaderThread incomplete.").toString())) ;
    }

    }       // End of ReaderThread subclass

}       // End of LineStreamReader class
