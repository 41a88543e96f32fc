/*
 * Watches transports for a lack of message traffic and shuts down any that stay idle past a
 * deadline. new_transport wraps each active transport in a MonitorEntry, and add_entry puts it on
 * monitored_list, starting a daemon MonitorThread when none is running. That thread calls
 * check_entries repeatedly, sleeping polling_interval between passes; check_entries runs
 * check_status on each entry, which pushes the entry's deadline forward whenever its sent or
 * received counter grows and shuts the transport down once the deadline passes. When the list is
 * empty, the thread clears the shared thread field under monitored_list's lock and exits, so a
 * later add starts a fresh thread.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class can be added as a notifier to transports to monitor
 * activity and automatically initiate a shutdown on transports after
 * inactivity for some span of time.
 */
public class EmeraldInactivityMonitor extends Logger
				      implements EmeraldTransportNotifier,
						 EmeraldParamCtrl
{
    public static final String version_string
	= "$Id: EmeraldInactivityMonitor.java,v 2.6 2008/12/09 21:13:15 devuser Exp $";

    //--------------------------------------------------
    //	Convenience
    //--------------------------------------------------
    /**
     * Default timeout is 2 hours.
     */
    static public final long DefaultTimeout
	= 2*60*60*1000;

    //--------------------------------------------------
    //	Internal objects
    //--------------------------------------------------
    /**
     * List of active monitored entries.
     */
    protected Vector monitored_list
	= new Vector();

    /**
     * Number of monitor threads created so far.
     */
    protected long num_threads
	= 0;

    /**
     * Used only while scanning entries.
     */
    protected Vector temporary_list;

    /**
     * The current monitor thread, if any.
     */
    protected MonitorThread thread;

    //--------------------------------------------------
    //	Internal settings
    //--------------------------------------------------
    protected int thread_priority;

    /**
     * Idle time in ms allowed after each observed change in traffic.
     */
    protected long timeout_active;
    /**
     * Deadline for a new entry before any traffic is seen; a non-positive value makes
     * get_timeout_initial fall back to timeout_active.
     */
    protected long timeout_initial;
    /**
     * Polling period in ms, 45 minutes by default; poll_adjust only ever lowers it.
     */
    protected long polling_interval
	= 45*60*1000;

    //--------------------------------------------------
    //	Internal statistics
    //--------------------------------------------------
    protected long shutdown_count
	= 0;

    /**
     * When true, each idle transport is shut down on its own thread, so a slow shutdown does not
     * stall the monitor loop.
     */
    protected boolean shutdown_threaded
	= true;

    //--------------------------------------------------
    //	Constructors
    //--------------------------------------------------
    public EmeraldInactivityMonitor()
    {
	this.temporary_list = new Vector();
	this.thread = null;
	this.thread_priority = Thread.NORM_PRIORITY;
	this.timeout_active = DefaultTimeout;
	// -1 means "unset", so new entries use timeout_active.
	this.timeout_initial = -1;
    }

    public EmeraldInactivityMonitor(Map settings)
    {
	// Defaults are set first so the settings map can override them.
	this();
	EmeraldParsing.SetParams(settings, this);
    }

    //-------------------------------------------------------
    //	Utiliy methods.
    //-------------------------------------------------------
    public long get_polling_interval()
    {
	return(this.polling_interval);
    }

    public void set_polling_interval(long interval)
    {
	this.polling_interval = interval;
    }

    public boolean get_shutdown_threaded()
    {
	return(this.shutdown_threaded);
    }

    public void set_shutdown_threaded(boolean yes)
    {
	this.shutdown_threaded = yes;
    }

    public int get_thread_priority()
    {
        return(this.thread_priority);
    }

    public void set_thread_priority(int p)
    {
        // Out-of-range values fall back to NORM_PRIORITY. The priority is read only when a
        // MonitorThread is constructed, so a change affects only the next thread.
        if ((p < Thread.MIN_PRIORITY) || (p > Thread.MAX_PRIORITY))
            this.thread_priority = Thread.NORM_PRIORITY;
        else this.thread_priority = p;
    }

    public long get_timeout_active()
    {
	return(this.timeout_active);
    }

    public void set_timeout_active(long timeout)
    {
	// Non-positive values become the 2 hour default. The polling interval is then shrunk to fit
	// the new timeout.
	if (timeout <= 0) timeout = DefaultTimeout;
	this.timeout_active = timeout;
	poll_adjust(timeout);
    }

    public long get_timeout_initial()
    {
	return((this.timeout_initial <= 0)
		? this.timeout_active : this.timeout_initial);
    }

    public void set_timeout_initial(long timeout)
    {
	this.timeout_initial = timeout;
	// Non-positive values are stored as they are but leave polling alone, since they mean "use
	// timeout_active".
	if (timeout > 0) poll_adjust(timeout);
    }

    /** {@inheritDoc} */
    public void set_param(String key, Object val)
	    throws EmeraldException
    {
	// Keys match case-insensitively. A value of the wrong type is logged and the current setting
	// is kept. An unknown key only draws a warning.
	if	(key.equalsIgnoreCase("polling_interval"))
	    set_polling_interval(
		get_long_value(val, polling_interval, "polling_interval"));
	else if (key.equalsIgnoreCase("shutdown_threaded"))
	    set_shutdown_threaded(
		get_bool_value(val, shutdown_threaded,
				"shutdown_threaded"));
	else if (key.equalsIgnoreCase("thread_priority"))
	    set_thread_priority(
		get_int_value(val, thread_priority, "thread_priority"));
	else if (key.equalsIgnoreCase("timeout_active"))
	    set_timeout_active(
		get_long_value(val, timeout_active, "timeout_active"));
	else if (key.equalsIgnoreCase("timeout_initial"))
	    set_timeout_initial(
		get_long_value(val, timeout_initial, "timeout_initial"));
	else logWarning("set_param("+key+","+val+")"
			+ " on unknown key.");
    }

    public boolean get_bool_value(Object val,
			boolean default_val, String message)
    {
	// Any other value is parsed from its string form. A null val throws on toString, which the
	// catch absorbs, so null also yields default_val.
	if (val instanceof Boolean) return((Boolean)val);
	try {return Utilities.parseBoolean(val.toString());}
	catch (Throwable e) {}
	logError(message+" must be an boolean value: "+val);
	return(default_val);
    }

    public int get_int_value(Object val,
			int default_val, String message)
    {
	// Only Number instances are accepted, so a numeric string is rejected. intValue drops any
	// fraction.
	if (val instanceof Number) return(((Number)val).intValue());
	logError(message+" must be an integer value: "+val);
	return(default_val);
    }

    public long get_long_value(Object val,
			long default_val, String message)
    {
	if (val instanceof Number) return(((Number)val).longValue());
	logError(message+" must be a long integer value: "+val);
	return(default_val);
    }

    protected void poll_adjust(long timeout)
    {
	// Takes 3/8 of the timeout: the default 7,200,000 ms gives 2,700,000 ms, the 45 minute default
	// poll. A timeout of 2 gives 6>>3 = 0, so the timeout itself is used.
	long temp = 3*timeout >> 3;
	if (temp <= 0) temp = timeout;
	if (this.polling_interval > temp) this.polling_interval = temp;
    }

    public long get_now()
    {
	return(System.currentTimeMillis());
    }

    //-------------------------------------------------------
    //	監視されるEntryを，監視list上に追加する．
    //
    //  Note: only active transports are added.
    //-------------------------------------------------------
    /** {@inheritDoc} */
    public void new_transport(EmeraldTransport transport)
    {
	// Transports that are not active are never monitored.
	if(transport.is_active())
	    add_entry(new MonitorEntry(transport));
    }

    //-------------------------------------------------------
    //	監視entry追加．スレッド起動
    //
    //	Note: synced on monitored_list to avoid add->check->remove.
    //-------------------------------------------------------
    protected void add_entry(MonitorEntry entry)
    {
	synchronized(monitored_list)
	{
	    monitored_list.add(entry);

	    // This test shares a lock with the exit decision in MonitorThread.run. An entry added
	    // while the thread is finishing is either seen by that thread or starts a new one.
	    if (thread == null)
	    {
		thread = new MonitorThread(++num_threads);
		thread.start();
	    }
	}
    }

    //-------------------------------------------------------
    //	 登録されている全退避状態のtransportについて調べ，無くなったら捨てる．
    //
    //	Note: racing on add, so after done with list, must sync remove/add
    //-------------------------------------------------------
    protected boolean check_entries()
    {
      //only do the check in here once.
	boolean retVal = false;
	// Serializes concurrent scans. Copying into temporary_list lets check_status, which may shut
	// down transports, run without holding monitored_list, so add_entry is not blocked meanwhile.
	synchronized(temporary_list)
	{
	  //initialize the list.
	    temporary_list.clear();

	    synchronized(monitored_list)
	    {
		temporary_list.addAll(monitored_list);
	    }

	  //notice the struct is !same as monitored_list!
	    for(Iterator iter = temporary_list.iterator(); iter.hasNext(); )
	    {
		MonitorEntry entry = (MonitorEntry)(iter.next());
		// The time is read per entry, since a non-threaded shutdown of an earlier entry can take a
		// while.
		long now = get_now();

		// Removal is locked per entry because add_entry may be adding at the same moment.
		if(check_status(entry, now))
		    synchronized(monitored_list)
		    {monitored_list.remove(entry);}
	    }

	    // Tells the thread whether anything is left to watch, including entries added during this
	    // pass.
	    synchronized(monitored_list)
	    {retVal = !(monitored_list.isEmpty());}

	  //empty temporary list.
	    temporary_list.clear();
	}
	return(retVal);
    }

    //-------------------------------------------------------
    //	 チェックして，もし必要ならshutdown()する．
    //	(return true to remove from the list.)
    //-------------------------------------------------------
    protected boolean check_status(MonitorEntry entry, long now)
    {
	// A transport already shut down elsewhere is dropped without further checks.
	if(entry.transport.is_shutdown())
	    return(true);

	long temp = entry.transport.get_sent_messages();
	// Sent activity is checked first, and both baselines are refreshed so the same interval's
	// receives do not reset it again. Example: last_sent 10 and 12 sent now gives baseline 12 and
	// deadline now + timeout_active.
	if(temp > entry.last_sent)
	{
		entry.last_sent = temp;
		entry.last_received
		     = entry.transport.get_received_messages();
		entry.timeout = now + this.timeout_active;
		return(false);
	}

	temp = entry.transport.get_received_messages();
	if(temp > entry.last_received)
	{
		entry.last_received = temp;
		entry.timeout = now + this.timeout_active;
		return(false);
	}

	// Strict comparison, and checks happen only once per polling_interval. Shutdown can therefore
	// come up to one interval after the deadline.
	if(now > entry.timeout)
	{
		logWarning("Connection inactive timeout: ", entry.transport);
		++shutdown_count;
		entry.shutdown();
		// Returning true drops the entry, so it is not shut down a second time.
		return(true);
	}
	return(false);
    }

    //-------------------------------------------------------
    //
    //	エントリになるクラス
    //-------------------------------------------------------
    protected class MonitorEntry extends LoggerThread
    {
	/** The transport which will be shutdown if inactive. */
	public EmeraldTransport transport;

	/** If received messages changes, we are too active. */
	public long last_received
			= 0;

	/** If sent messages changes, we are too active. */
	public long last_sent
		    = 0;

	/**
	 * When this timer has expired, it is time to close this transport.
	 */
	public long timeout;

	/**
	 * The entry is itself a thread, used only when shutdown runs in the background.
	 */
	public MonitorEntry(EmeraldTransport transport)
	{
	    super("InactivityShutdownThread-" + transport.get_name());
	    // Uses the initial timeout, since no traffic has been observed yet.
	    this.timeout = get_now() + get_timeout_initial();
	    this.transport = transport;
	}

	public void shutdown()
	{
	    // In threaded mode the transport's shutdown runs on this entry's own thread. Otherwise it
	    // runs inline on the monitor thread.
	    if (shutdown_threaded)
	    {
		this.start();
	    }
	    else
	    {
		this.run();
	    }
	}

	public void run()
	{
	    logTrivial("Started Emerald inactivity shutdown thread.");
	    transport.shutdown();
	    logTrivial("Ended Emerald inactivity monitor thread.");
	}
    }

    //-------------------------------------------------------
    //	Monitor thread.
    //-------------------------------------------------------
    protected class MonitorThread extends LoggerThread
    {
	public MonitorThread(long tnum)
	{
	    // A daemon thread does not keep the JVM alive.
	    this.setDaemon(true);
	    this.setName("EmeraldInactivityMonitor-" + tnum);
            setPriority(thread_priority);
	}

	public String thread_status()
	{
	    String retVal = super.thread_status();

	    // The shutdown count is prefixed last, so a result reads like ",shutdown=3,monitored=5"
	    // followed by the base status.
	    int num = monitored_list.size();
	    if(num > 0)
		retVal = "," + "monitored=" + num + retVal;

	    if(shutdown_count > 0)
		retVal = "," + "shutdown=" + shutdown_count + retVal;

	    return(retVal);
	}

	public void run()
	{
	    logInformative("Started Emerald inactivity monitor thread.");

	    boolean more = true;
	    while(more)
	    {
		// There is no wait before the first check, and the loop ends as soon as a pass leaves the
		// list empty.
		while(check_entries())
		    Utilities.WaitFor(polling_interval);

		synchronized(monitored_list)
		{
		    // Cleared only if nothing is left to monitor and still the current thread, under the
		    // same lock add_entry uses to decide whether to start one.
		    more = !monitored_list.isEmpty();
		    // Clears the field only if it still refers to this thread. If an entry slipped in, the
		    // outer loop runs again instead of exiting.
		    if(!more && thread == this)
			thread = null;
		}
	    }

	    logInformative("Ended Emerald inactivity monitor thread.");
	}
    }
}
