package com.lorsalix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

// ------------------------------------------------------------------------
/**
 *  A class to support reporting the metrics of a thread through the logger.
**/

public class
LoggerThread

    extends Thread

{
  public static final String
  version_string	= "$Id: LoggerThread.java,v 1.18 2009/10/28 00:49:34 jdoe Exp $";

  // --------------------------------------------------------------------------
  /**  Default format for status-reporting date/time fields:
   *   yyyy/MM/dd for the date,
   *   HH:mm:ss for the time,
   *   followed by the time zone.
  **/

  public static final DateFormat DefaultDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

  public static final String ThStFieldStarted = "started";

  public static final String ThStFieldName = "name";

  protected DateFormat fmt = DefaultDateFormat;

  protected boolean	is_terminated = false;

  protected final Object is_terminated_lock = new Object();

  protected final String short_class_name;

  protected Date started = null;

  public LoggerThread() {
    super();
    // Computed once here so that getShortClassName() does not recompute it.
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  public LoggerThread(Runnable target) {
    super(target);
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  public LoggerThread(Runnable target, String name) {
    super(target, name);
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  public LoggerThread(String name) {
    super(name);
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  public LoggerThread(ThreadGroup group, Runnable target) {
    super(group, target);
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  public LoggerThread(ThreadGroup group, Runnable target, String name) {
    super(group, target, name);
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  public LoggerThread(ThreadGroup group, Runnable target, String name,
		      int stackSize) {
    super(group, target, name, stackSize);
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  public LoggerThread(ThreadGroup group, String name) {
    super(group, name);
    this.short_class_name = Utilities.GetShortClassName(this);
  }

  /**
   * Returns the class name with the package name truncated.
   *
   * @return the short class name.
  **/

  public String
  getShortClassName()
  {
    return (short_class_name);
  }

  public void
  terminate()

  {
    // The flag is read and set under is_terminated_lock. A thread is interrupted only if it is
    // alive, is not the caller itself, and was not already marked, so repeated calls interrupt it
    // at most once. The flag is set even when no interrupt is sent, for example before start().
    synchronized(is_terminated_lock) {
      /*
       **  Interrupt the thread only if it was running.
       */
      boolean do_interrupt = isAlive()
			     && (LoggerThread.currentThread() != this)
			     && (! is_terminated);

      is_terminated = true;

      if (do_interrupt) {
	/*
	 *  Make sure that we signal the thread if we're supposed to.
	 */

	this.interrupt();
	// Thread.yield() is only a hint to the scheduler that the interrupted thread may run now. It
	// does not wait for that thread to stop.
	Thread.yield();
      }
    }
  }

  public synchronized boolean
  terminated()

  {
    synchronized(is_terminated_lock) {
      // A thread that is no longer alive is reported as terminated even if terminate() was never
      // called, and the flag stays set. An unstarted thread is not alive either, so asking before
      // start() also latches true.
      if (! isAlive() )
      {
        is_terminated = true;
      }
      return (is_terminated);
    }
  }

  public synchronized void set_date_format(DateFormat fmt) {
    // Passing null restores DefaultDateFormat.
    this.fmt = (fmt != null) ? fmt : DefaultDateFormat;
  }

  /**
   * Start the thread and note the time it was started.
  **/

  public void
  start()

  {
    // Set the start time before the Java runtime has a chance
    // to actually run the thread.
    synchronized(this) {
      // The start time is recorded only on the first call. A second start() still reaches
      // super.start(), which throws IllegalThreadStateException and leaves the first time in
      // place.
      if (started == null) {
	started = new Date();
      }
    }
    super.start();
  }

  /**
   * Returns whether this thread was started
  **/

  public synchronized boolean
  started()

  {
    return (started != null);
  }

  /**
   * Returns whether this thread was started before another logger thread
  **/

  public boolean
  started_before(LoggerThread another)

  {
    boolean ret_val = false;
    // An unstarted thread counts as earlier than any started one. Two unstarted threads, or a
    // started one compared with an unstarted one, give false.
    if (started == null) {
      ret_val = another.started != null;
    }
    else if (another.started != null) {
      ret_val = started.before(another.started);
    }
    return (ret_val);
  }

  /**
   * Return the value for a thread-status field
   *
   * @param field the field name.
   * @return the value for the field or null if the field is
   * not valid.
  **/

  public Object
  thread_status(String field)

  {
    Object retVal = null;
    // Field names match case-insensitively. A null field throws NullPointerException. An unknown
    // name logs a warning and yields null.
    if (field.equalsIgnoreCase(ThStFieldStarted))
    {
      // The stored Date object itself is returned, not a formatted string.
      retVal = started;
    }
    else if (field.equalsIgnoreCase(ThStFieldName))
    {
      retVal = this.getName();
    }
    else
    {
      logWarning(this, "Unknown thread status field: " + field);
    }
    return( retVal );
  }

  /**
   * Wait for the specified time, don't throw any exceptions.
   *
   * @param milliseconds the number of milliseconds to wait
   * @return the exception thrown while waiting, or null if none was
  **/

  protected synchronized Throwable
  nothrow_wait(long milliseconds)

  {
    Throwable ret_val = null;
    try {
      // wait() needs the monitor of this, which the synchronized method already holds. A notify on
      // this thread object ends the wait early. When InterruptedException is thrown the interrupt
      // status is cleared, so callers must check the returned value instead.
      this.wait(milliseconds);
    }
    catch (Throwable t)
    {
      // Don't log interruption.
      if (! (t instanceof InterruptedException)) {
	logWarning(this, "Unexpected exception thrown while waiting:");
	logWarning(this, t);
      }
      ret_val = t;
    }
    return (ret_val);
  }

  /**
   * Return the values for a set of thread-status fields
   *
   * @param field the field names.
   * @return the values for the fields or nulls for invalid fields
  **/

  public Object[]
  thread_status(String[] field)

  {
    Object[] ret_val = new Object[field.length];
    for (int i = 0; i<field.length; ++i)
    {
      ret_val[i] = thread_status(field[i]);
    }
    return (ret_val);
  }

  /**
   * Return the values for a list of thread-status fields
   *
   * @param fields the field names.
   * @return the values for the fields or null for invalid fields.
  **/

  public Object[]
  thread_status(List fields)

  {
    int len = fields.size();
    Object[] ret_val = new Object[len];
    for (int i = 0; i<len; ++i)
    {
      // Elements are matched by toString(), so a null element throws NullPointerException.
      ret_val[i] = thread_status(fields.get(i).toString());
    }
    return (ret_val);
  }

  /**
   * Return the values for a set of thread-status fields.
   *
   * @param field A single field, a String array or a List of fields.
   * @return the values for the fields
  **/

  public Object
  thread_status(Object field)

  {
    Object ret_val = null;
    if (field != null)
    {
      // String[] and List give an Object[] with one entry per field. Any other object is matched
      // by its toString(). A null field gives null with no warning.
      if (field instanceof String[])
      {
	ret_val = thread_status((String[]) field);
      }
      else if (field instanceof List)
      {
	ret_val = thread_status((List) field);
      }
      else
      {
	ret_val = thread_status(field.toString());
      }
    }
    return (ret_val);
  }

  /**
   * Return a string representing the status of the
   * thread in comma separated key=value format.
  **/

  public String
  thread_status()

  {
    // Every part starts with a comma so it can be appended straight after super.toString(). The
    // result is empty, ",started=<date>", ",terminated" or both.
    String retVal = "";
    if (started != null)
    {
      retVal += (",started=" + date_string(started));
    }
    if (is_terminated)
    {
      retVal += (",terminated");
    }
    return(retVal);
  }

  /**
   * Return a string representing a date.
   * @param what_time the date in milliseconds
  **/

  public String
  date_string(long what_time)

  {
    String ret_val = "";
    // Zero and negative times give an empty string, so the epoch itself is never formatted.
    if (what_time > 0) {
      ret_val = date_string(new Date(what_time));
    }
    return (ret_val);
  }

  /**
   * Return a string representing a date.
   * @param what_time the date
  **/

  public String
  date_string(Date what_time)

  {
    String ret_val = "";
    if (what_time != null) {
      // set_date_format never stores null, but a subclass can assign fmt directly. Date.toString()
      // is used in that case.
      DateFormat f = fmt;
      if (f != null) {
	// DateFormat is not thread-safe and DefaultDateFormat is shared, so format under its lock.
	synchronized (f) {
	  ret_val = f.format(what_time);
	}
      }
      else {
	ret_val = what_time.toString();
      }
    }
    return (ret_val);
  }
  /**
   * Produces a string representation of this LoggerThread.
   *
   * @return this Thread converted to String
  **/

  public String
  toString()

  {
    return(super.toString() + thread_status());
  }

  // ------------------------------------------------------------------------
  /*
   * Logger methods that report this thread as the source.
   */

  protected void logSignificant(Object o) {
    // Each wrapper passes this thread as the source of the log entry.
    Logger.LogSignificant(this, o);
  }

  protected void logSignificant(Object o1, Object o2) {
    Logger.LogSignificant(this, o1, o2);
  }

  protected void logSignificant(Object o1, Object o2, Object o3) {
    Logger.LogSignificant(this, o1, o2, o3);
  }

  protected void logSignificant(Object o1, Object o2,
				 Object o3, Object o4) {
    Logger.LogSignificant(this, o1, o2, o3, o4);
  }

  protected void logError(Object o) {
    Logger.LogError(this, o);
  }

  protected void logError(Object o1, Object o2) {
    Logger.LogError(this, o1, o2);
  }

  protected void logError(Object o1, Object o2, Object o3) {
    Logger.LogError(this, o1, o2, o3);
  }

  protected void logError(Object o1, Object o2,
			   Object o3, Object o4) {
    Logger.LogError(this, o1, o2, o3, o4);
  }

  protected void logResource(Object o) {
    Logger.LogResource(this, o);
  }

  protected void logResource(Object o1, Object o2) {
    Logger.LogResource(this, o1, o2);
  }

  protected void logResource(Object o1, Object o2, Object o3) {
    Logger.LogResource(this, o1, o2, o3);
  }

  protected void logResource(Object o1, Object o2,
			      Object o3, Object o4) {
    Logger.LogResource(this, o1, o2, o3, o4);
  }

  protected void logWarning(Object o) {
    Logger.LogWarning(this, o);
  }

  protected void logWarning(Object o1, Object o2) {
    Logger.LogWarning(this, o1, o2);
  }

  protected void logWarning(Object o1, Object o2, Object o3) {
    Logger.LogWarning(this, o1, o2, o3);
  }

  protected void logWarning(Object o1, Object o2,
			     Object o3, Object o4) {
    Logger.LogWarning(this, o1, o2, o3, o4);
  }

  protected void logInformative(Object o) {
    Logger.LogInformative(this, o);
  }

  protected void logInformative(Object o1, Object o2) {
    Logger.LogInformative(this, o1, o2);
  }

  protected void logInformative(Object o1, Object o2, Object o3) {
    Logger.LogInformative(this, o1, o2, o3);
  }

  protected void logInformative(Object o1, Object o2,
				 Object o3, Object o4) {
    Logger.LogInformative(this, o1, o2, o3, o4);
  }

  protected void logTrivial(Object o) {
    Logger.LogTrivial(this, o);
  }

  protected void logTrivial(Object o1, Object o2) {
    Logger.LogTrivial(this, o1, o2);
  }

  protected void logTrivial(Object o1, Object o2, Object o3) {
    Logger.LogTrivial(this, o1, o2, o3);
  }

  protected void logTrivial(Object o1, Object o2,
			     Object o3, Object o4) {
    Logger.LogTrivial(this, o1, o2, o3, o4);
  }

  protected void log(int level, Object o) {
    Logger.Log(this, level, o);
  }

  protected void log(int level, Object o1, Object o2) {
    Logger.Log(this, level, o1, o2);
  }

  protected void log(int level, Object o1, Object o2, Object o3) {
    Logger.Log(this, level, o1, o2, o3);
  }

  protected void
  log(int level, Object o1, Object o2,
      Object o3, Object o4) {
    Logger.Log(this, level, o1, o2, o3, o4);
  }

  // ------------------------------------------------------------------------

  /**
   * Methods for acquiring a thread reference for searching
   */

  /**
   * Return a thread that has properties matching the arguments.
   * 
   * @param regexp search for the threads whose full names matches
   * this regular expression pattern.  If a null pattern is
   * provided, then every thread in the group matches.
   * @return the thread if found, null otherwise.  If multiple
   * matching threads are found, then the latest started one is <br>
   * returned.
  **/

  public static LoggerThread
  GetThread(String regexp)

  {
    return( GetThread( null, regexp ) );
  }

  /**
   * Return a thread that has properties matching the arguments.
   * 
   * @param group_name the thread group.  If name is null, then the
   * latest matching thread is returned.
   * @param regexp search for the threads whose full names matches
   * this regular expression pattern.  If a null pattern is
   * provided, then every thread in the group matches.
   * @return the thread if found, null otherwise.  If multiple
   * matching threads are found, then the latest started one is <br>
   * returned.
  **/


  public static LoggerThread
  GetThread(String group_name, String regexp)

  {
    return( GetThread( group_name, regexp, LoggerThread.class ) );
  }

  /**
   * Return a thread that has properties matching the arguments.
   * 
   * @param group_name search for the threads within this group.
   * If name is null, then the latest matching thread is returned.
   * @param regexp search for the threads whose full names matches
   * this regular expression pattern.  If a null pattern is
   * provided, then every thread in the group matches.
   * @param logger_class the class of the threads to be found
   * @return the thread if found, null otherwise.  If multiple
   * matching threads are found, the latest started one is returned.
  **/

  public static LoggerThread
  GetThread(String group_name, String regexp,
	    Class logger_class)

  {
    LoggerThread ret_val = null;
    List list = Utilities.GetMatchingThreads( group_name,
					      regexp,
					      logger_class );

    // Only a null list is reported as "no match". An empty list returns null without a warning.
    if (list != null)
    {
      Object obj;
      int count = 0;
      Iterator iter = list.iterator();
      while (iter.hasNext())
      {
	obj = iter.next();
	// Entries that are not LoggerThread instances are skipped and not counted.
	if (obj instanceof LoggerThread)
	{
	  ++ count;
	  LoggerThread lt = (LoggerThread) obj;
	  if (ret_val == null)
	  {
	    ret_val = lt;
	  }
	  else if (ret_val.started_before(lt))
	  {
	    ret_val = lt;
	  }
	}
      }
      // The most recently started thread is still returned. The warning only records the
      // ambiguity.
      if (count > 1)
      {
	LogSearchWarning("Multiple matching threads found: " + count,
			 group_name, regexp, logger_class);
      }
    }
    else
    {
      LogSearchWarning("No matching threads found",
		       group_name, regexp, logger_class);
    }
    return (ret_val);
  }

  protected static void
  LogSearchWarning(String message, String group_name,
		   String regexp, Class logger_class)

  {
    // Only the search criteria that were given are appended to the message.
    if (group_name != null)
    {
      message += (" group=" + group_name);
    }
    if (regexp != null)
    {
      message += (" regexp=" + regexp);
    }
    if (logger_class != null)
    {
      message += (" class=" + logger_class.getName());
    }
    Logger.LogWarning( message );
  }

  // ------------------------------------------------------------------------

  /**
   * Return one of the values of the specified fields of a thread
   * searched by one of the other methods.
   *
   * @param group_name  the thread group.  If name is null, then the
   * latest matching thread is returned.
   * @param regexp  search for the threads whose full names matches
   * this regular expression pattern.  If a null pattern is
   * provided, then every thread in the group matches.
   * @param fields  one or more fields contained within a thread, as
   * specified by thread_status object.
   * @return  the value of the specified field, or null if the thread
   * is not found, or a thread or field of that name is not found.
  **/

  public static Object
  GetField(String group_name, String regexp,
	   Class logger_class, Object fields)

  {
    Object ret_val = null;
    LoggerThread lt = GetThread( group_name, regexp,
				 logger_class );

    if (lt != null)
    {
      // Dispatches through thread_status(Object), so fields may be a single name, a String[] or a
      // List.
      ret_val = lt.thread_status( fields );
    }
    return( ret_val );
  }
  
} // End Class LoggerThread
