/*
 * Logger funnels all logging through one shared static LoggerDisplay, ErrorLog, and every call
 * into ErrorLog is guarded by a null check, so a null ErrorLog turns the setters and log methods
 * into no-ops. Text settings such as level names, numeric levels and "class=level;..." lists are
 * parsed and checked here before they reach ErrorLog's set_level methods. CommandLineArgument maps
 * "-name=value" or "+name=value" switches onto those setters. Static methods log at a level fixed
 * by the method name or given by the caller. Instances carry an optional prefix that the protected
 * instance methods put in front of the message parts, passing the instance itself as the source.
 */
package com.lorsalix.util;

/**
 Static-class shortcuts for using a statically-defined LoggerDisplay instance
 to manage externalized logging and exception handling.
 <p> See constant definitions in the LoggerConstants base-interface.  Also see
 LoggerDisplay.
 <h3> File Management </h3> The logging of messages and stack traces is
 handled by the static-instance of LoggerDisplay.  Use the LogSetFile() method
 to tell LoggerDisplay where to log to.
 <h3> Log-Level Management </h3> Each logging method is supplied with a level
 (see LoggerConstants).  Levels can be set for:
 <ol>
   <li> The _global_ log-target (set with LogSetLevel(int)).
   <li> Individual classes (set with LogSetLevel(Class, int)).
   <li> Individual packages (set with LogSetLevel(Package, int)).
 </ol>

 <h3> Stack-Trace/Exception-Handling Management </h3> The depth of
 stack-tracing is passed on to LoggerDisplay with LogSetTrace().

@see	    LoggerDisplay
@see	    com.lorsalix.util.LoggerConstants
*/
public class Logger implements LoggerConstants {
    /*------------Version-String------------*/
    public static final String version_string =
	"$Id: Logger.java,v 1.27 2008/06/30 23:43:49 devuser Exp $";

    // static variables
    static public LoggerDisplay ErrorLog = new LoggerDisplay();	// general errors
    /*------------Static-Methods-------------------*/

    static public int LogLevelValue (String name) {
	// Resolves a level from text: a case-insensitive match against LogLevelNames gives that index,
	// so "warning" gives 2. Otherwise a decimal number inside the table's range is accepted, so
	// "4" gives 4, while "7", "-1" or "abc" all give -1, the invalid marker every caller checks
	// for. A null name matches no entry, and parseInt(null) throws, which the catch turns into -1.
	int ret_val = -1;
	// The ret_val test in the condition stops the scan at the first matching name.
	for (int i=0 ; (ret_val==-1) && (i < LogLevelNames.length) ; i++) {
	    if (LogLevelNames[i].equalsIgnoreCase (name)) {
		ret_val = i;
	    }
	}
	if (ret_val == -1) {
	    // parseInt throws NumberFormatException on non-numeric text; catching Throwable maps that,
	    // and any other failure, to -1 instead of reaching the caller.
	    try {
		ret_val = Integer.parseInt (name);
		if ((ret_val < 0) || (ret_val >= LogLevelNames.length)) {
		    ret_val = -1;
		}
	    } catch (Throwable t) {
		ret_val = -1;
	    }
	}
	return (ret_val);
    }

    /**
     * With no ErrorLog, Silent is reported as the level.
     */
    static public int LogGetLevel () {
	if (ErrorLog != null) {
	    return (ErrorLog.get_level ());
	}
	return (Silent);
    }

    /**
     * c may be null when it comes from LogClassForName with an unknown name; it is handed to
     * get_level unchanged.
     */
    static public int LogGetLevel (Class c) {
	if (ErrorLog != null) {
	    return (ErrorLog.get_level (c));
	}
	return (Silent);
    }

    static public int LogGetLevel (Package p) {
	if (ErrorLog != null) {
	    return (ErrorLog.get_level (p));
	}
	return (Silent);
    }

    /**
     * Only ClassNotFoundException becomes null; Class.forName also initialises the class, and
     * other errors such as a null name or a failing static initialiser propagate to the caller.
     */
    static public Class LogClassForName (String name) {
	Class ret_val = null;
	try {
	    ret_val = Class.forName (name);
	} catch (java.lang.ClassNotFoundException cnfe) {
	    ret_val = null;
	}
	return (ret_val);
    }

    /**
     * An unknown class name yields null, which LogGetLevel(Class) passes on to ErrorLog.
     */
    static public int LogGetClassLevel (String name) {
	Class c = LogClassForName (name);
	return (LogGetLevel (c));
    }

    static public int LogGetPackageLevel (String name) {
	// Package.getPackage returns null when the class loader knows no such package, for example
	// before any class from it has been loaded.
	Package p = Package.getPackage (name);
	return (LogGetLevel (p));
    }

    /**
     * Accepts a name or a number; an invalid value (LogLevelValue gives -1) is dropped silently
     * and the global level stays as it was.
     */
    static public void LogSetLevel (String name) {
	int level = LogLevelValue (name);
	if (level >= 0) {
	    LogSetLevel (level);
	}
    }

    static public void LogSetLevel (int level) {
	if (ErrorLog != null) {
	    ErrorLog.set_level (level);
	}
    }

    /**
     * Prepares a list argument for splitting: trims it, removes one pair of matching outer quotes,
     * then splits on separator. String.split treats separator as a regular expression and drops
     * trailing empty strings, so "'a=1;b=2;'" with ";" gives ["a=1", "b=2"]. A null arg throws at
     * trim.
     */
    static public String[] SplitArg (String arg, String separator) {
	String[] ret_val = null;
	String arg_trimmed = arg.trim ();
	// Only a pair of the same quote character at both ends is removed; a mixed pair such as "x' is
	// kept as it is.
	if (((arg_trimmed.startsWith ("\"")) && (arg_trimmed.endsWith ("\""))) ||
	    ((arg_trimmed.startsWith ("'")) && (arg_trimmed.endsWith ("'")))) {
	    int tlen = arg_trimmed.length () - 1;		// strip quotes
	    arg_trimmed = arg_trimmed.substring (1, tlen);
	}
	ret_val = arg_trimmed.split (separator);
	return (ret_val);
    }

    /**
     * Parses "class=level;class=level", for example
     * "com.lorsalix.util.Logger=Warning;com.lorsalix.util.Utilities=1". Elements without '=' are skipped
     * without a warning. A bad class or level logs a warning, and the remaining elements still
     * apply.
     */
    static public void LogSetClassLevels (String class_list) {
	// A null list throws inside SplitArg; from CommandLineArgument that exception is caught and
	// reported there.
	String elements[] = SplitArg (class_list, ";");
	for (int i=0 ; i < elements.length ; i++) {
	    // Trimming lets entries be written with spaces around the ';' separators.
	    String element = elements[i].trim ();
	    int ix_eq = element.indexOf ('=');
	    // The first '=' splits name from level, so entries with no '=' at all are ignored.
	    if (ix_eq >= 0) {
		String class_name = element.substring (0,ix_eq).trim ();
		String level_name = element.substring (ix_eq+1).trim ();
		int level = LogLevelValue (level_name);
		Class c = LogClassForName (class_name);
		// Both halves must be valid before anything is set; the warning quotes the untrimmed
		// entry, e.g. "Invalid source-class log-level: Foo=Warning" for an unknown class Foo.
		if ((c == null) || (level == -1)) {
		    String message = "Invalid source-class log-level: "
			+ elements[i];
		    LogWarning (message);
		} else {
		    LogSetLevel (c, level);
		}
	    }
	}
    }

    /**
     * Unlike LogSetClassLevels there is no validation here: an unknown class reaches set_level as
     * null and an unknown level as -1.
     */
    static public void LogSetClassLevel (String class_name, String level_name) {
	Class c = LogClassForName (class_name);
	LogSetLevel (c, LogLevelValue (level_name));
    }

    /**
     * Same as above with a numeric level, which is also passed on unchecked.
     */
    static public void LogSetClassLevel (String class_name, int level) {
	Class c = LogClassForName (class_name);
	LogSetLevel (c, level);
    }

    static public void LogSetLevel (Class c, int level) {
	if (ErrorLog != null) {
	    ErrorLog.set_level (c, level);
	}
    }

    /**
     * Same parsing as LogSetClassLevels; the element itself is not trimmed, but both halves are,
     * so spacing around names and levels is tolerated.
     */
    static public void LogSetPackageLevels (String package_list) {
	String elements[] = SplitArg (package_list, ";");
	for (int i=0 ; i < elements.length ; i++) {
	    String element = elements[i];
	    int ix_eq = element.indexOf ('=');
	    if (ix_eq >= 0) {
		String package_name = element.substring (0,ix_eq).trim ();
		String level_name = element.substring (ix_eq+1).trim ();
		int level = LogLevelValue (level_name);
		// A package name resolves only if the class loader already knows the package; otherwise
		// the entry is reported as invalid.
		Package p = Package.getPackage (package_name);
		if ((p == null) || (level == -1)) {
		    String message = "Invalid source-package log-level: "
			+ elements[i];
		    LogWarning (message);
		} else {
		    LogSetLevel (p, level);
		}
	    }
	}
    }

    /**
     * No validation here: a null package or a -1 level goes straight to set_level.
     */
    static public void LogSetPackageLevel (String package_name, String level_name) {
	Package p = Package.getPackage (package_name);
	LogSetLevel (p, LogLevelValue (level_name));
    }

    static public void LogSetPackageLevel (String package_name, int level) {
	Package p = Package.getPackage (package_name);
	LogSetLevel (p, level);
    }

    static public void LogSetLevel (Package p, int level) {
	if (ErrorLog != null) {
	    ErrorLog.set_level (p, level);
	}
    }

    /**
       LogSetFile - tell the logger which file to log to.
     */
    static public void LogSetFile (String name) {
	if (ErrorLog != null) {
	    ErrorLog.set_file (name);
	}
    }

    /**
       LogSetDateFormat - Controls the formatting of date-times used when messages
       are logged.
     */
    static public void LogSetDateFormat (String format_text) {
	if (ErrorLog != null) {
	    ErrorLog.set_date_format (format_text);
	}
    }

    /**
       LogSetThreadName - controls whether or not the name of the current thread is displayed
     */
    static public void LogSetThreadName (boolean thread_name) {
	if (ErrorLog != null) {
	    ErrorLog.set_thread_name (thread_name);
	}
    }

    /**
       CommandLineArgument - Given a command-line argument, handle any needed logger-level requests.
       <ul>
       <li> err=filename - Sets the log file.
       <li> errClassLevel=class=level;... - Sets log-levels of individual classes.
       <li> errDateFmt=format - Sets the date format.
       <li> errLevel=level - Sets the global logging level.
       <li> errPackageLevel=package=level;... - Sets log-levels of individual packages.
       <li> errThread=boolean - Controls display of the current thread's name.
       <li> errTrace=integer - Controls depth of stack-traces.
       </ul>
     */
    static public final String Error_switch               = "err";
    /**
     * The switch names are compared with equals, so they are case-sensitive and must match exactly
     * the text between the leading sign and the first '='.
     */
    static public final String ErrorLevel_switch          = "errLevel";
    static public final String ErrorTrace_switch          = "errTrace";
    static public final String ErrorDateFmt_switch        = "errDateFmt";
    static public final String ErrorClassLevel_switch     = "errClassLevel";
    static public final String ErrorPackageLevel_switch   = "errPackageLevel";
    static public final String ErrorThread_switch         = "errThread";

    /**
     * Returns true only when arg is one of the logger switches and its handler ran without
     * throwing; an invalid level that LogSetLevel ignores still counts as handled. For
     * "-errLevel=Warning", name is "errLevel", value is "Warning", and the global level becomes 2;
     * "+errTrace=5" sets the trace depth to 5. Text without a leading sign, or with an unknown
     * name, returns false so the caller can treat it as its own argument.
     */
    static public boolean CommandLineArgument (String arg) {
	boolean ret_val = true;
	try {
	    String name  = null;
	    String value = null;
	    // '-' and '+' are treated alike; the sign is only stripped.
	    if (arg.startsWith ("-") || arg.startsWith ("+")) {
		int eq_ix = arg.indexOf ('=');
		// Without '=' the value stays null, e.g. "-errTrace" calls parseInt(null), which throws
		// and ends up in the catch below.
		if (eq_ix < 0) {
		    name = arg.substring (1);
		} else {
		    name  = arg.substring (1,eq_ix);
		    value = arg.substring (eq_ix+1);
		}
	    }

	    // A null name means arg was not a switch at all.
	    if (name == null) {
		ret_val = false;
	    } else if (name.equals (Error_switch)) {
		LogSetFile (value);
	    } else if (name.equals (ErrorClassLevel_switch)) {
		LogSetClassLevels (value);
	    } else if (name.equals (ErrorDateFmt_switch)) {
		LogSetDateFormat (value);
	    } else if (name.equals (ErrorLevel_switch)) {
		LogSetLevel (value);
	    } else if (name.equals (ErrorPackageLevel_switch)) {
		LogSetPackageLevels (value);
	    } else if (name.equals (ErrorThread_switch)) {
		LogSetThreadName (Utilities.parseBoolean (value));
	    } else if (name.equals (ErrorTrace_switch)) {
		// Non-numeric trace text throws NumberFormatException here; it is caught below.
		LogSetTrace (Integer.parseInt (value));
	    } else {
		ret_val = false;
	    }
	} catch (Throwable t) {
	    LogError ("Failed to handle command-line argument: " + arg);
	    LogError (t);
	    ret_val = false;
	}
	return (ret_val);
    }

    /**
     * The level is fixed by the method name and source is handed to log_it with it; the one- to
     * five-part overloads differ only in how many message objects reach log_it.
     */
    static public void LogTrivial (Object source, Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Trivial, msg1);
	}
    }

    static public void LogInformative (Object source, Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Informative, msg1);
	}
    }

    static public void LogWarning (Object source, Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Warning, msg1);
	}
    }

    static public void LogResource (Object source, Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Resource, msg1);
	}
    }

    static public void LogSignificant (Object source, Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Significant, msg1);
	}
    }

    static public void LogError (Object source, Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Error, msg1);
	}
    }

    /**
     * Two-part form; the parts are passed on separately, in order.
     */
    static public void LogTrivial (Object source, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Trivial, msg1, msg2);
	}
    }

    static public void LogInformative (Object source, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Informative, msg1, msg2);
	}
    }

    static public void LogWarning (Object source, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Warning, msg1, msg2);
	}
    }

    static public void LogResource (Object source, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Resource, msg1, msg2);
	}
    }

    static public void LogSignificant (Object source, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Significant, msg1, msg2);
	}
    }

    static public void LogError (Object source, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Error, msg1, msg2);
	}
    }

    static public void LogTrivial (Object source, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Trivial, msg1, msg2, msg3);
	}
    }

    static public void LogInformative (Object source, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Informative, msg1, msg2, msg3);
	}
    }

    static public void LogWarning (Object source, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Warning, msg1, msg2, msg3);
	}
    }

    static public void LogResource (Object source, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Resource, msg1, msg2, msg3);
	}
    }

    static public void LogSignificant (Object source, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Significant, msg1, msg2, msg3);
	}
    }

    static public void LogError (Object source, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Error, msg1, msg2, msg3);
	}
    }

    static public void LogTrivial (Object source, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Trivial, msg1, msg2, msg3, msg4);
	}
    }

    static public void LogInformative (Object source, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Informative, msg1, msg2, msg3, msg4);
	}
    }

    static public void LogWarning (Object source, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Warning, msg1, msg2, msg3, msg4);
	}
    }

    static public void LogResource (Object source, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Resource, msg1, msg2, msg3, msg4);
	}
    }

    static public void LogSignificant (Object source, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Significant, msg1, msg2, msg3, msg4);
	}
    }

    static public void LogError (Object source, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Error, msg1, msg2, msg3, msg4);
	}
    }

    static public void LogTrivial (Object source, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Trivial, msg1, msg2, msg3, msg4, msg5);
	}
    }

    static public void LogInformative (Object source, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Informative, msg1, msg2, msg3, msg4, msg5);
	}
    }

    static public void LogWarning (Object source, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Warning, msg1, msg2, msg3, msg4, msg5);
	}
    }

    static public void LogResource (Object source, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Resource, msg1, msg2, msg3, msg4, msg5);
	}
    }

    static public void LogSignificant (Object source, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Significant, msg1, msg2, msg3, msg4, msg5);
	}
    }

    static public void LogError (Object source, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, Error, msg1, msg2, msg3, msg4, msg5);
	}
    }

    /**
     * The caller supplies the level; it is not range-checked here before being passed to log_it.
     */
    static public void Log (Object source, int level, Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, level, msg1);
	}
    }

    static public void Log (Object source, int level, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, level, msg1, msg2);
	}
    }

    static public void Log (Object source, int level, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, level, msg1, msg2, msg3);
	}
    }

    static public void Log (Object source, int level, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, level, msg1, msg2, msg3, msg4);
	}
    }

    static public void Log (Object source, int level, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (source, level, msg1, msg2, msg3, msg4, msg5);
	}
    }

    /**
       LogSetTrace - controls the depth of stack-traces.
     */
    static public void LogSetTrace (int logtrace) {
	if (ErrorLog != null) {
	    ErrorLog.set_logtrace (logtrace);
	}
    }
    /**
     * Source-less variants call the two-argument log_it, so no source object accompanies the
     * message.
     */
    static public void LogTrivial (Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (Trivial, msg1);
	}
    }

    static public void LogInformative (Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (Informative, msg1);
	}
    }

    static public void LogWarning (Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (Warning, msg1);
	}
    }

    static public void LogResource (Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (Resource, msg1);
	}
    }

    static public void LogSignificant (Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (Significant, msg1);
	}
    }

    static public void LogError (Object msg1) {
	if (ErrorLog != null) {
	    ErrorLog.log_it (Error, msg1);
	}
    }

    /**
     * Log a message with a specified level.
     */
    static public void LogIt (int level, Object msg1) {
	// The level comes from the caller and goes to log_it without a source and without a range
	// check.
	if (ErrorLog != null) {
	    ErrorLog.log_it (level, msg1);
	}
    }

    /**
       LogMemoryInfo - log memory-usage information, at level Significant unless
       a level is given.  Prefix argument can be used to provide some idea of
       what's being displayed.
     */
    static public void LogMemoryInfo (String prefix) {
	// Defaults to Significant; the prefix is passed on for display.
	LogMemoryInfo (Significant, prefix);
    }

    static public void LogMemoryInfo (int level, String prefix) {
	if (ErrorLog != null) {
	    ErrorLog.log_memory_info (level, prefix);
	}
    }

    static public void LogSystemInfo () {
	// Defaults to level Significant with an empty prefix; the other overloads fill whichever of
	// the two is missing.
	LogSystemInfo (Significant, "");
    }

    static public void LogSystemInfo (int level) {
	LogSystemInfo (level, "");
    }

    static public void LogSystemInfo (String prefix) {
	LogSystemInfo (Significant, prefix);
    }

    static public void LogSystemInfo (int level, String prefix) {
	if (ErrorLog != null) {
	    ErrorLog.log_system_info (level, prefix);
	}
    }

    static public void LogThreads () {
	// Defaults to level Significant with an empty prefix.
	LogThreads (Significant, "");
    }

    static public void LogThreads (int level) {
	LogThreads (level, "");
    }

    static public void LogThreads (String prefix) {
	LogThreads (Significant, prefix);
    }

    static public void LogThreads (int level, String prefix) {
	if (ErrorLog != null) {
	    ErrorLog.log_threads (level, prefix);
	}
    }

    static public void LogThreads (int level, ThreadGroup group, String prefix) {
	// This form names the ThreadGroup to report; the other overloads pass no group.
	if (ErrorLog != null) {
	    ErrorLog.log_threads (level, group, prefix);
	}
    }

    /**
     * When non-null, the prefix becomes the first message part and shifts the caller's parts one
     * place along, so each four-part instance method needs the five-part log_it. For example, a
     * Logger built with "db: " turns logError("x") into log_it(this, Error, "db: ", "x").
     */
    protected Object log_prefix = null;

    /**
     * No prefix: instance messages pass through to log_it unchanged.
     */
    public Logger () {
	log_prefix = null;
    }

    public Logger (String log_prefix) {
	this. log_prefix = log_prefix;
    }

    /**
     * Each instance method passes this as the source and picks the log_it overload with one more
     * part when a prefix is set.
     */
    protected void logSignificant (Object msg1) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Significant, log_prefix, msg1);
	    } else {
		ErrorLog.log_it (this, Significant, msg1);
	    }
	}
    }
    protected void logSignificant (Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Significant, log_prefix, msg1, msg2);
	    } else {
		ErrorLog.log_it (this, Significant, msg1, msg2);
	    }
	}
    }
    protected void logSignificant (Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Significant, log_prefix, msg1, msg2, msg3);
	    } else {
		ErrorLog.log_it (this, Significant, msg1, msg2, msg3);
	    }
	}
    }
    protected void logSignificant (Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Significant, log_prefix, msg1, msg2, msg3, msg4);
	    } else {
		ErrorLog.log_it (this, Significant, msg1, msg2, msg3, msg4);
	    }
	}
    }

    /**
     * Error-level counterpart of the Significant methods above, with the same prefix handling.
     */
    protected void logError (Object msg1) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Error, log_prefix, msg1);
	    } else {
		ErrorLog.log_it (this, Error, msg1);
	    }
	}
    }
    protected void logError (Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Error, log_prefix, msg1, msg2);
	    } else {
		ErrorLog.log_it (this, Error, msg1, msg2);
	    }
	}
    }
    protected void logError (Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Error, log_prefix, msg1, msg2, msg3);
	    } else {
		ErrorLog.log_it (this, Error, msg1, msg2, msg3);
	    }
	}
    }
    protected void logError (Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Error, log_prefix, msg1, msg2, msg3, msg4);
	    } else {
		ErrorLog.log_it (this, Error, msg1, msg2, msg3, msg4);
	    }
	}
    }

    protected void logResource (Object msg1) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Resource, log_prefix, msg1);
	    } else {
		ErrorLog.log_it (this, Resource, msg1);
	    }
	}
    }
    protected void logResource (Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Resource, log_prefix, msg1, msg2);
	    } else {
		ErrorLog.log_it (this, Resource, msg1, msg2);
	    }
	}
    }
    protected void logResource (Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Resource, log_prefix, msg1, msg2, msg3);
	    } else {
		ErrorLog.log_it (this, Resource, msg1, msg2, msg3);
	    }
	}
    }
    protected void logResource (Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Resource, log_prefix, msg1, msg2, msg3, msg4);
	    } else {
		ErrorLog.log_it (this, Resource, msg1, msg2, msg3, msg4);
	    }
	}
    }

    protected void logWarning (Object msg1) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Warning, log_prefix, msg1);
	    } else {
		ErrorLog.log_it (this, Warning, msg1);
	    }
	}
    }
    protected void logWarning (Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Warning, log_prefix, msg1, msg2);
	    } else {
		ErrorLog.log_it (this, Warning, msg1, msg2);
	    }
	}
    }
    protected void logWarning (Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Warning, log_prefix, msg1, msg2, msg3);
	    } else {
		ErrorLog.log_it (this, Warning, msg1, msg2, msg3);
	    }
	}
    }
    protected void logWarning (Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Warning, log_prefix, msg1, msg2, msg3, msg4);
	    } else {
		ErrorLog.log_it (this, Warning, msg1, msg2, msg3, msg4);
	    }
	}
    }

    protected void logInformative (Object msg1) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Informative, log_prefix, msg1);
	    } else {
		ErrorLog.log_it (this, Informative, msg1);
	    }
	}
    }
    protected void logInformative (Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Informative, log_prefix, msg1, msg2);
	    } else {
		ErrorLog.log_it (this, Informative, msg1, msg2);
	    }
	}
    }
    protected void logInformative (Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Informative, log_prefix, msg1, msg2, msg3);
	    } else {
		ErrorLog.log_it (this, Informative, msg1, msg2, msg3);
	    }
	}
    }
    protected void logInformative (Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Informative, log_prefix, msg1, msg2, msg3, msg4);
	    } else {
		ErrorLog.log_it (this, Informative, msg1, msg2, msg3, msg4);
	    }
	}
    }

    protected void logTrivial (Object msg1) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Trivial, log_prefix, msg1);
	    } else {
		ErrorLog.log_it (this, Trivial, msg1);
	    }
	}
    }
    protected void logTrivial (Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Trivial, log_prefix, msg1, msg2);
	    } else {
		ErrorLog.log_it (this, Trivial, msg1, msg2);
	    }
	}
    }
    protected void logTrivial (Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Trivial, log_prefix, msg1, msg2, msg3);
	    } else {
		ErrorLog.log_it (this, Trivial, msg1, msg2, msg3);
	    }
	}
    }
    protected void logTrivial (Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, Trivial, log_prefix, msg1, msg2, msg3, msg4);
	    } else {
		ErrorLog.log_it (this, Trivial, msg1, msg2, msg3, msg4);
	    }
	}
    }

    /**
     * Caller-chosen level with the same prefix handling; the level is passed on unchecked.
     */
    protected void log (int level, Object msg1) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, level, log_prefix, msg1);
	    } else {
		ErrorLog.log_it (this, level, msg1);
	    }
	}
    }
    protected void log (int level, Object msg1, Object msg2) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, level, log_prefix, msg1, msg2);
	    } else {
		ErrorLog.log_it (this, level, msg1, msg2);
	    }
	}
    }
    protected void log (int level, Object msg1, Object msg2, Object msg3) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, level, log_prefix, msg1, msg2, msg3);
	    } else {
		ErrorLog.log_it (this, level, msg1, msg2, msg3);
	    }
	}
    }
    protected void log (int level, Object msg1, Object msg2, Object msg3, Object msg4) {
	if (ErrorLog != null) {
	    if (log_prefix != null) {
		ErrorLog.log_it (this, level, log_prefix, msg1, msg2, msg3, msg4);
	    } else {
		ErrorLog.log_it (this, level, msg1, msg2, msg3, msg4);
	    }
	}
    }
};
