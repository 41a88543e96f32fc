package com.lorsalix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;

/** Extension to the LoggerDisplay that appends to or replaces the
 *  underlying log file depending on how recently it was modified. */
public class PeriodicLogger extends LoggerDisplay 
{
    public static final String version_string = 
        "$Id: PeriodicLogger.java,v 1.4 2007/02/08 17:57:33 jdoe Exp $";

    /**
     * Shared by every PeriodicLogger in the process. While it is non-null, get_prefix returns it
     * in place of the superclass prefix.
     */
    private static String _PrefixStr = null;

    // ivars:
    // file name and append interval are kept so that the file can be
    // reopened by reset_file().
    private String _filename;
    private long   _appendWithin;

    /** PeriodicLogger constructor protected.  Use other constructors
     *  that have non-null file name and periodic file stamp rate
     *  values. */
    protected PeriodicLogger() { }

    /** Begin storing log messages in a file with the given name.
     *  Causes output to be written out as logged.
     *  @param filename is the name of the file to append output to, if null or file is inaccessible, no output expected.
     *  @param appendWithin file is appended as long as it was modified with this number of milliseconds ago. */
    public PeriodicLogger(String filename,
                          long   appendWithin)
    {
        this(filename, appendWithin, null);
    }

    /** Begin storing log messages in a file with the given name and a simple flushing policy.
     *  Causes output to be written out as logged.
     *  @param filename is the name of the file to append output to, if null or file is inaccessible, no output expected.
     *  @param appendWithin file is appended as long as it was modified with this number of milliseconds ago. 
     *  @param fmt is the format for the date-time string prefix, will use default format if null. */
    public PeriodicLogger(String     filename,
                          long       appendWithin,
                          DateFormat fmt)
    {
        this(filename, appendWithin, fmt, 0);
    }

    /** Begin storing log messages in a file with the given name and a simple flushing policy.
     *  Causes output to be written out as logged.
     *  @param filename is the name of the file to append output to, if null or file is inaccessible, no output expected.
     *  @param appendWithin file is appended as long as it was modified with this number of milliseconds ago. 
     *  @param fmt is the format for the date-time string prefix, will use default format if null. 
     *  @param trace_level controls trace output by writing stack traces. */
    public PeriodicLogger(String     filename,
                          long       appendWithin,
                          DateFormat fmt,
                          int        trace_level)
    {
        this(filename, appendWithin, fmt, trace_level, false);
    }

    /** Begin storing log messages in a file with the given name and a simple flushing policy.
     *  Causes output to be written out as logged.
     *  @param filename is the name of the file to append output to, if null or file is inaccessible, no output expected.
     *  @param appendWithin file is appended as long as it was modified with this number of milliseconds ago. 
     *  @param fmt is the format for the date-time string prefix, will use default format if null. 
     *  @param trace_level controls trace output by writing stack traces. 
     *  @param show_thread_name is true if thread name is be prefixed.
     */
    public PeriodicLogger(String     filename, 
                          long       appendWithin,
                          DateFormat fmt, 
                          int        trace_level,
                          boolean    show_thread_name)
    {
        // The stream has to be built inside the super(...) call because super must come first. A
        // null filename or an unopenable file passes a null stream up. isGood() reports false for
        // the unopenable case only.
        super(PeriodicPrintStream(filename, appendWithin), fmt, Informative, trace_level, show_thread_name);
        _filename = filename;
        _appendWithin = appendWithin;
    }

    /** Utility method for creating PrintStream for "filename". */
    public static PrintStream PeriodicPrintStream(String filename, long appendWithin)
    {
        if (filename != null) {
            return PeriodicPrintStream(new File(filename), appendWithin);
        } else {
            return null;
        }
    }

    /** Utility method for creating PrintStream for "aFile". */
    public static PrintStream PeriodicPrintStream(File aFile, long appendWithin)
    {
        if (aFile == null) {
            return null;
        } else {
            // Cutoff for appending: a file last modified at or after this time is appended, and an
            // older one is truncated. With appendWithin 3600000, a file touched 30 minutes ago is
            // appended, while one touched 2 hours ago is replaced.
            long appendTime = Utilities.CurrentTime() - appendWithin;

            // A missing file is opened with append false, which creates it.
            boolean fAppend = false;
            if (aFile.exists()) {
                fAppend = (aFile.lastModified() >= appendTime);
            }

            PrintStream ps = null;
            try {
                // An open failure leaves ps null, so callers get null rather than an exception.
                ps = new PrintStream( new FileOutputStream( aFile, fAppend ));
            } catch (FileNotFoundException fnfe) {
            }
            return ps;
        }
    }

    /** Sets a static "global" prefix string that is printed for
     *  each logged item, until reset to null. */
    static public void SetPrefixString(String prefixStr)
    {
        _PrefixStr = prefixStr;
    }

    /** Reset the file string and underlying file stream.  Causes
     *  output to the replaced file to be written out as logged. */
    public void set_file(String filename,
                         long   appendWithin)
    {
        super.set_file(PeriodicPrintStream(filename, appendWithin));
        _filename = filename;
        _appendWithin = appendWithin;
    }

    /** Reset the file string and underlying file stream.  Causes
     *  output to the replaced file to be written out as logged. */
    public void set_file(File aFile, long appendWithin)
    {
        super.set_file(PeriodicPrintStream(aFile, appendWithin));
        try {
            // If the canonical path cannot be obtained, _filename keeps its previous value, and
            // reset_file() would then reopen that earlier file.
            _filename = aFile.getCanonicalPath();
        } catch (IOException ignoreIoe) {
        }
        _appendWithin = appendWithin;
    }

    /** Uses previously set file name and append interval to open
     * logger file and replace "err" with periodic print stream. */
    public void reset_file()
    {
        // The append-or-truncate decision is made again against the current time. A file left
        // untouched for longer than _appendWithin is therefore truncated here.
        super.set_file(PeriodicPrintStream(_filename, _appendWithin));
    }

    // PUBLIC METHODS

    public boolean isGood()
    {
        // if no file was ever specified, then return true even if no output
        // will result.
        return (_filename == null) || (err != null);
    }

    /** Log the given object at level 1. */
    public void log_it(Object anObj)
    {
        super.log_it(Informative, anObj);
    }

    // PROTECTED METHODS

    protected String get_prefix(int level, Object source)
    {
        if (_PrefixStr != null) {
            // With a global prefix set, levels 6 and above get a null prefix. A closed stream or a
            // level below the source's threshold also gets null.
            if (level >= Silent) {
                return null;
            } else {
                // err is only tested under err_lock, and the lock is released before the level
                // lookup.
                synchronized (err_lock) {
                    if (err == null) {
                        return null;
                    }
                } 

                // determine class for test
                Class sourceClass = null;
                if (source != null) {
                    if (source instanceof Class) {
                        sourceClass = (Class) source;
                    } else {
                        sourceClass = source.getClass();
                    }
                }

                // sourceClass is null when source was null; that null is passed to
                // get_source_level as is.
                if (level < get_source_level(sourceClass)) {
                    return null;
                } else {
                    return _PrefixStr;
                }
            }
        } else {
            return super.get_prefix(level, source);
        }
    }

    /**
     * Overridden so that no generated prefix text is produced.
     */
    protected String generate_prefix(int level)
    {
        return "";
    }

}
