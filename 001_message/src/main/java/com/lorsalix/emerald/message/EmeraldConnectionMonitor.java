/*
 * Runs a connection retry loop on its own thread. Subclasses supply connect, disconnect,
 * connection state, queue size and clock. run() asks monitor_need_connect() on each pass whether
 * to connect, optionally connects, sleeps for sleep_interval, and then widens that interval with
 * monitor_next_interval(). Policy, counts, period, lifespan and sleep bounds are set through
 * synchronized setters, one at a time, by key through set_param, or in bulk through
 * set(EmeraldParsing). start() launches a MonitorThread that runs this object, terminate()
 * detaches and stops it, and monitor_end receives the failure that ended the loop, or null.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

abstract public class EmeraldConnectionMonitor
    extends Logger
    implements Runnable
{
    public final static String version_string =
    "$Id: EmeraldConnectionMonitor.java,v 2.12 2008/06/18 19:19:29 devuser Exp $";

    public final static String  CP_normal           = "normal";
    public final static String  CP_onDemand         = "onDemand";
    public final static String  CP_periodic         = "periodic";
    public final static String  CP_periodDemand     = "periodicOnDemand";
    public final static String[] CPList = { CP_normal, CP_onDemand, CP_periodic, CP_periodDemand };

    /**
     * Matches the candidate against CPList ignoring case and returns the list's own constant, not
     * the candidate string; monitor_need_connect compares connect_policy with ==, so only these
     * constants will match there. No match, including a null candidate, returns null.
     */
    public static String GetConnectionPolicy(String candidate)
    {
	for (int i = 0; i < CPList.length; ++i)
	    if (CPList[i].equalsIgnoreCase(candidate)) return CPList[i];
	return null;
    }

    public abstract boolean monitor_valid();          // check if monitor context is valid
    public abstract boolean monitor_is_connected();   // check if currently connected
    public abstract int monitor_num_queued();         // number of messages queued for outgoing
    public abstract long monitor_time();              // get current time (could be simulated)
    public abstract void  monitor_connect() throws Exception;    // attempt to connect
    public abstract void  monitor_disconnect() throws Exception; // disconnect
    protected void monitor_end(Throwable term) {};    // called on monitor thread exit
    /**
     * Called by monitor_need_connect each time notify_interval elapses while the connection stays
     * up; by default it logs the time since connect_time.
     */
    protected void duration_notify(long connect_time, long now) {
        duration_notify_log("Notify", now - connect_time);
    };

    protected String monitor_status() // override to add status to thread
    {
        return "";
    };

    /**
     * Reported for the failure fields by monitor_status when no connection failure is recorded.
     */
    public final static String EmptyMonField = "none";
    public final static String MonFieldAttempts = "attempts";
    public final static String MonFieldConnected = "connected";
    public final static String MonFieldConnections = "connections";
    public final static String MonFieldDuration = "duration";
    public final static String MonFieldFailure = "failure";
    public final static String MonFieldFailureMsg = "failure-message";

    public final static int DefaultDemandCount = 1;
    /**
     * A value of zero or below makes get_connect_expires return 0, so connections never expire.
     */
    public final static long DefaultMaximumLifespan = -1;
    public final static long DefaultMaximumLifespanErr = 3600000 * 12; // 12 hours
    public final static long DefaultOverrideCount = -1; // disabled
    public final static int DefaultPeriod = 30 * 60 * 1000;  // 30 minutes
    public final static String DefaultPolicy = CP_normal;
    public final static int DefaultSleepIncrement = 10 * 1000;
    public final static int DefaultSleepMaximum = 2 * 60 * 1000; // 2 minutes
    public final static int DefaultSleepMinimum = 10 * 1000;

    /**
     * Set by start() or adopted by run(); cleared by terminate() or by run() when the loop exits.
     */
    private LoggerThread active = null;        // active monitor thread
    protected boolean connected = false;       // currently connected
    protected long connections = 0;            // connections
    protected long connect_attempts = 0;
    /**
     * Absolute time at which the current connection is dropped; 0 means no expiry.
     */
    protected long connect_expires = 0;
    protected Throwable connect_failure = null;
    protected String connect_policy = DefaultPolicy;
    protected long connect_time = 0;           // time of last connect
    protected int demand_count = DefaultDemandCount;
    protected long max_lifespan = DefaultMaximumLifespan;
    protected long max_lifespan_err = DefaultMaximumLifespanErr;
    protected String monitor_name;             // name of the monitor
    /**
     * Starts at 0, so the first periodic check finds now >= next_attempt and connects at once.
     */
    protected long next_attempt;               // next allowed connection attempt
    protected int notify_interval;
    protected long notify_time;
    protected int override_count;              // override number for PD pol
    protected int period;                      // period between retries
    protected int priority;                    // thread priority
    protected Random random;
    protected int sleep_increment;             // time intervals among attempts
    /**
     * How long run() sleeps after each pass; set by monitor_need_connect and grown by
     * monitor_next_interval.
     */
    protected long sleep_interval;
    protected int sleep_maximum;
    protected int sleep_minimum;

    /**
     * override_count is left at the int default 0, so the override branch in monitor_need_connect
     * stays off until a positive count is set.
     */
    public EmeraldConnectionMonitor(String monitor_name)
    {
	super(monitor_name + ": ");
	this.monitor_name = monitor_name;
	next_attempt = 0;
	notify_interval = 0;
	notify_time = 0;
	period = DefaultPeriod;
	priority = Thread.NORM_PRIORITY;
	random = null;
	sleep_increment = DefaultSleepIncrement;
	sleep_minimum = DefaultSleepMinimum;
	sleep_maximum = DefaultSleepMaximum;
    }

    public synchronized boolean monitor_active()
    {
	boolean ret_val = false;
	if (active != null)
	    ret_val = !active.terminated();
	return ret_val;
    }

    public synchronized String get_connect_policy()
    {
	return connect_policy;
    }

    /**
     * An unknown candidate leaves the current policy unchanged and returns false.
     */
    public synchronized boolean set_connect_policy(String candidate)
    {
	String policy;
	if ((policy = GetConnectionPolicy(candidate)) != null)
	    connect_policy = policy;
	return policy != null;
    }

    public synchronized int get_demand_count()
    {
	return demand_count;
    }

    /**
     * Values below 1 are raised to 1, so onDemand always needs at least one queued message.
     */
    public synchronized void set_demand_count(int demand_count)
    {
	this.demand_count = demand_count < DefaultDemandCount
		? DefaultDemandCount
		: demand_count;
    }

    public synchronized int get_override_count()
    {
	return override_count;
    }

    public synchronized void set_override_count(int override_count)
    {
	this.override_count = override_count;
    }

    public synchronized String get_name()
    {
	return monitor_name;
    }

    public synchronized long get_max_lifespan()
    {
	return max_lifespan;
    }

    public synchronized void set_max_lifespan(long max_lifespan)
    {
	this.max_lifespan = max_lifespan;
    }

    public synchronized long get_max_lifespan_err()
    {
	return max_lifespan_err;
    }

    public synchronized void set_max_lifespan_err(long max_lifespan_err)
    {
	this.max_lifespan_err = max_lifespan_err;
    }

    public synchronized int get_notify_interval()
    {
    	return notify_interval;
    }

    public synchronized void set_notify_interval(int notify_interval)
    {
	this.notify_interval = notify_interval;
    }

    public synchronized int get_period()
    {
	return period;
    }

    public synchronized void set_period(int period)
    {
	// Zero or negative periods fall back to the 30 minute default.
	this.period = period < 1 ? DefaultPeriod : period;
    }

    public synchronized int get_priority()
    {
	return priority;
    }

    public synchronized void set_priority(int priority)
    {
	if (priority < Thread.MIN_PRIORITY) this.priority = Thread.MIN_PRIORITY;
	else if (priority > Thread.MAX_PRIORITY) this.priority = Thread.MAX_PRIORITY;
	else this.priority = priority;
    }

    public synchronized int get_sleep_increment()
    {
	return sleep_increment;
    }

    public synchronized void set_sleep_increment(int sleep_increment)
    {
	this.sleep_increment = sleep_increment < 1
		? DefaultSleepIncrement
		: sleep_increment;
    }

    public synchronized int get_sleep_maximum()
    {
	return sleep_maximum;
    }

    /**
     * Keeps sleep_minimum <= sleep_maximum by lowering the minimum; for example, with min 10000,
     * setting max 5000 leaves both at 5000.
     */
    public synchronized void set_sleep_maximum(int sleep_maximum)
    {
	this.sleep_maximum = sleep_maximum < 1
		? DefaultSleepMaximum
		: sleep_maximum;
	if (this.sleep_minimum > this.sleep_maximum)
	    this.sleep_minimum = this.sleep_maximum;
    }

    public synchronized int get_sleep_minimum()
    {
	return sleep_minimum;
    }

    /**
     * Keeps the pair ordered by raising the maximum instead; setting min 200000 against max 120000
     * makes both 200000.
     */
    public synchronized void set_sleep_minimum(int sleep_minimum)
    {
	this.sleep_minimum = sleep_minimum < 1
		? DefaultSleepMinimum
		: sleep_minimum;
	if (this.sleep_maximum < this.sleep_minimum)
	    this.sleep_maximum = this.sleep_minimum;
    }

    /**
     * Each key passes the current value as its fallback. Maximum is applied before minimum, so a
     * minimum above the new maximum raises the maximum rather than being cut down.
     */
    public synchronized void set(EmeraldParsing params)
    {
	set_connect_policy(params.pullString("mon_policy", connect_policy));
	set_demand_count(params.pullInt("mon_dem_count", demand_count));
	set_max_lifespan(params.pullLong("mon_max_lifespan", max_lifespan));
        set_max_lifespan_err(params.pullLong("mon_max_lifespan_err", max_lifespan_err));
        set_notify_interval(params.pullInt("mon_notify", notify_interval));
	set_override_count(params.pullInt("mon_ovr_count", override_count));
	set_period(params.pullInt("mon_period", period));
	set_priority(params.pullInt("mon_priority", priority));
	set_sleep_increment(params.pullInt("mon_sleep_inc", sleep_increment));
	set_sleep_maximum(params.pullInt("mon_sleep_max", sleep_maximum));
	set_sleep_minimum(params.pullInt("mon_sleep_min", sleep_minimum));
    }

    /**
     * Returns true when the key is recognised, even if its value is rejected. mon_policy and the
     * sleep keys match ignoring case, while the others must match exactly. A value of the wrong
     * type keeps the old setting and logs an error.
     */
    public synchronized boolean set_param(String key, Object value)
    {
	boolean ret_val = false;
	if (key.equalsIgnoreCase("mon_policy"))
	{
	    ret_val = true;  // key is handled even if the policy is invalid
	    if (!set_connect_policy(value.toString()))
		logError("Invalid mon_policy: " + value);
	}
	else if (key.equals("mon_dem_count"))
	{
	    ret_val = true;
	    set_demand_count(get_int_value(value, demand_count, "mon_dem_count"));
	}
	else if (key.equals("mon_max_lifespan"))
	{
                ret_val = true;
                set_max_lifespan( get_long_value(value, max_lifespan, "mon_max_lifespan"));
        }
	else if (key.equals("mon_max_lifespan_err"))
	{
                ret_val = true;
                set_max_lifespan_err( get_long_value(value, max_lifespan_err, "mon_max_lifespan_err"));
        }
	else if (key.equals("mon_notify"))
	{
            ret_val = true;
            set_notify_interval(get_int_value(value, notify_interval, "mon_notify"));
        }
	else if (key.equals("mon_ovr_count"))
	{
		ret_val = true;
		set_override_count(get_int_value(value, override_count, "mon_ovr_count"));
	}
	else if (key.equals("mon_period"))
	{
		ret_val = true;
		set_period(get_int_value(value, period, "mon_period"));
	}
	else if (key.equals("mon_priority"))
	{
	    ret_val = true;
	    set_priority(get_int_value(value, priority, "mon_priority"));
	}
	else if (key.equalsIgnoreCase("mon_sleep_inc"))
	{
	    ret_val = true;
	    set_sleep_increment(get_int_value(value, sleep_increment, "mon_sleep_inc"));
	}
	else if (key.equalsIgnoreCase("mon_sleep_max"))
	{
	    ret_val = true;
	    set_sleep_maximum(get_int_value(value, sleep_maximum, "mon_sleep_max"));
	}
	else if (key.equalsIgnoreCase("mon_sleep_min"))
	{
	    ret_val = true;
	    set_sleep_minimum(get_int_value(value, sleep_minimum, "mon_sleep_min"));
	}
	return ret_val;
    }

    /**
     * Any Number is narrowed with intValue(), so 3.9 becomes 3 and large longs wrap; anything else
     * logs an error and returns def.
     */
    public int get_int_value(Object value, int def, String what)
    {
	int ret_val = def;
	if (value instanceof Number)
	    ret_val = ((Number) value).intValue();
	else logError(what + " must be an integer value: " + value);
	return ret_val;
    }

    public long get_long_value(Object value, long def, String what)
    {
        long ret_val = def;
        if (value instanceof Number)
            ret_val = ((Number) value).longValue();
        else logError(what + " must be an integer value: " + value);
	return ret_val;
    }

    /**
     * Does nothing while an earlier thread is still alive, so at most one thread is started per
     * live monitor.
     */
    public synchronized void start()
    {
        if (!monitor_active())
	{
	    active = new MonitorThread(this);
	    active.start();
	}
    }

    /**
     * The thread reference is swapped out under the lock, and the thread is terminated after the
     * lock is released.
     */
    public void terminate()
    {
        LoggerThread done_for = null;
        synchronized (this)
        {
            done_for = active;
            active = null;
        }
        if (done_for != null)
        {
            done_for.terminate();
        }
    }

    /**
     * Runs under the monitor's name and priority. Its status merges the monitor's fields with the
     * thread's own.
     */
    public class MonitorThread extends LoggerThread
    {
	public MonitorThread (Runnable target)
	{
	    super(target,EmeraldConnectionMonitor.this.monitor_name);
	    setPriority(EmeraldConnectionMonitor.this.priority);
	}

	public Object thread_status(String field)
	{
	    // monitor_status returns null for unknown fields, and that null is what makes the lookup
	    // fall through to the thread's own status.
	    Object ret_val = EmeraldConnectionMonitor.this.monitor_status(field);
	    if (ret_val == null)
		ret_val = super.thread_status(field);
	    return ret_val;
	}

	public String thread_status()
	{
	    return EmeraldConnectionMonitor.this.monitor_status() + ",attempts="
		+ EmeraldConnectionMonitor.this.connect_attempts + super.thread_status();
	}
    }

    /**
     * Field names are matched ignoring case, and unknown names give null. failure-message reads
     * "ClassName(message)", or just the class name when the message is null.
     */
    public Object monitor_status(String field)
    {
	Object retVal = null;
	if (field.equalsIgnoreCase(MonFieldAttempts))
	    retVal = new Long(connect_attempts);
	else if (field.equalsIgnoreCase(MonFieldConnected))
	    retVal = new Boolean(connected);
	else if (field.equalsIgnoreCase(MonFieldConnections))
	    retVal = new Long(connections);
	else if (field.equalsIgnoreCase(MonFieldDuration))
	    retVal = new Long(connect_duration());
	else if (field.equalsIgnoreCase(MonFieldFailure))
	{
	    retVal = EmptyMonField;
	    if (connect_failure != null)
		retVal = connect_failure;
	}
	else if (field.equalsIgnoreCase(MonFieldFailureMsg))
	{
	    retVal = EmptyMonField;
	    if (connect_failure != null)
	    {
		String class_name = connect_failure.getClass().getName();
		String message = connect_failure.getMessage();
		if (message != null)
		    retVal = class_name + "(" + message + ")";
		else retVal = class_name;
	    }
	}
	return retVal;
    }

    /**
     * Returns 0 while disconnected; otherwise the time elapsed since connect_time on the
     * monitor_time clock.
     */
    public long connect_duration()
    {
        long ret_val = 0;
        if (connected)
        {
            ret_val = monitor_time() - connect_time;
        }
        return ret_val;
    }

    /**
     * Splits delta into days, hours, minutes, seconds and milliseconds. For example, 90061001 ms
     * logs "prefix uptime: 1 days 01:01:01.001"; the days part is omitted when zero and the
     * milliseconds are padded to three digits.
     */
    protected void duration_notify_log(String prefix, long delta)
    {
	String message = prefix + " uptime: ";
	long days = delta / 86400000;
	if (days > 0)
	{
	    delta -= days * 86400000;
	    message += days + " days ";
	}
	long hours = delta / 3600000;
	if (hours > 0)
	{
	    delta -= hours * 3600000;
	}
	long minutes = delta / 60000;
	if (minutes > 0)
	{
	    delta -= minutes * 60000;
	}
	long seconds = delta / 1000;
	if (seconds > 0)
	{
	    delta -= seconds * 1000;
	}
	if (hours < 10) message += "0";
	message += hours + ":";
	if (minutes < 10) message += "0";
	message += minutes + ":";
	if (seconds < 10) message += "0";
	message += seconds + ".";
	if (delta < 10) message += "00";
	else if (delta < 100) message += "0";
	message += delta;
	logResourceCount(message);
    }

    /**
     * Attempts are listed only when they differ from successful connections, so failed attempts
     * show up.
     */
    protected void logResourceCount(String text)
    {
	String logmsg = text;
	if (connections > 0)
	    logmsg += " connections=" + connections;
	if (connect_attempts != connections)
	    logmsg += " attempts=" + connect_attempts;
	logResource(logmsg);
    }

    /**
     * Returns 0, meaning no expiry, unless max_lifespan > 0. Otherwise it returns now +
     * max_lifespan plus a random extra in [0, max_lifespan_err]; for example, a lifespan of
     * 3600000, an err of 600000 and a draw of 0.5 give now + 3900000. The generator is created on
     * first use and seeded with that first expiry time.
     */
    public long get_connect_expires(long now)
    {
	long ret_val = 0;
	if (max_lifespan > 0)
	{
	    ret_val = now + max_lifespan;
	    if (max_lifespan_err > 0)
	    {
		if (random == null)
		{
		    random = new SecureRandom();
		    random.setSeed(ret_val);
		}
		ret_val += Math.round(random.nextDouble() * max_lifespan_err);
	    }
	}
        return ret_val;
    }

    /**
     * Decides whether run() should attempt a connection and sets sleep_interval for the following
     * sleep. While connected it tracks uptime, notifications and lifespan, and it returns false
     * unless the lifespan has run out. Once disconnected, normal always answers true, onDemand
     * depends only on the queue size, and the periodic policies are gated by next_attempt.
     */
    public boolean monitor_need_connect()
    {
	long now = monitor_time();
	if (monitor_is_connected())
        {
	    long do_disconnect = 0;
	    boolean do_notify = false;
	    synchronized (this)
            {
		// While connected, sleep as long as allowed, cut short below to wake for the next
		// notification or the expiry.
		sleep_interval = sleep_maximum;
		// First pass after a connection appeared: record its start, its expiry and the first
		// notify time.
		if (!connected)
		{
		    connected = true;
		    connect_time = now;
		    connect_expires = get_connect_expires(now);
		    if (notify_interval > 0)
			notify_time = now + notify_interval;
		}
                else
                {
                    if (notify_interval > 0)
                    {
                        if (now > notify_time)
                        {
                            do_notify = true;
                            notify_time = now + notify_interval;
                        }
			long test_interval = notify_time - now;
                        if (sleep_interval > test_interval)
			    sleep_interval = test_interval;
                    }
                    if (connect_expires > 0)
                    {
                        long test_interval = connect_expires - now;
                        if (test_interval <= 0)
                        {
                            // Holds the connected duration for the log and doubles as the flag; it
                            // is forced to at least 1 so that a zero duration still triggers the
                            // disconnect.
                            do_disconnect = now - connect_time;
                            if (do_disconnect < 1) do_disconnect = 1;
                        }
                        else
                        {
                            if (sleep_interval > test_interval)
			        sleep_interval = test_interval;
                        }
                    }
                }
	    }
	    // Logging, disconnecting and notifying run outside the lock, where subclass code is
	    // called.
	    if (do_disconnect > 0)
	    {
		try
		{
		    duration_notify_log("Max lifespan exceeded,",do_disconnect);
		    monitor_disconnect();
		}
		catch (Throwable t)
		{
		    // A failed disconnect is only logged; the code still falls through to the disconnected
		    // path below.
		    logWarning(t);
		}
	    }
	    else
	    {
		if (do_notify)
		    duration_notify(connect_time,now);
		return false;
	    }
	}
	synchronized (this)
        {
	    // Reached when not connected or just disconnected for lifespan: clear the connection
	    // timing.
	    notify_time = 0;
	    connect_time = 0;
	    if (connected)
	    {
		connected = false;
		// Only on the connected-to-disconnected transition does the sleep restart at the minimum,
		// so reconnection is tried quickly.
		sleep_interval = sleep_minimum;
	    }
	    if (connect_policy == CP_normal)
		return true;
	}
	// The queue size is read outside the lock because it calls into the subclass.
	int num_queued = monitor_num_queued();
	synchronized(this)
	{
	    // onDemand ignores period and next_attempt entirely.
	    if (connect_policy == CP_onDemand)
		return num_queued >= demand_count;
	    else if (connect_policy == CP_periodDemand
	    	     && num_queued < demand_count)
		return false;
	    else if (now < next_attempt)
	    {
		// Inside the period window. For example, with period 1800000 and next_attempt 1200000
		// ahead, an override_count of 5 with 7 queued connects now and restarts the period. With 2
		// queued, the sleep is capped at sleep_maximum so the queue is checked again sooner.
		sleep_interval = next_attempt - now;
		if (override_count > 0)
		{
        	    if (num_queued >= override_count)
		    {
			next_attempt = now + period;
			return true;
		    }
		    else if (sleep_interval > sleep_maximum)
			sleep_interval = sleep_maximum;
		}
		// The wait is never shorter than sleep_minimum, even when next_attempt is nearly reached.
		if (sleep_interval <= sleep_minimum)
		    sleep_interval = sleep_minimum;
		return false;
	    }
	    // A new attempt is allowed; the next one is pushed a full period ahead.
	    next_attempt = now + period;
	    return true;
	}
    }

    /**
     * Linear back-off between passes. With the defaults the sleep goes 10000, 20000 and so on,
     * reaching 120000 after 11 steps, and then stays there.
     */
    protected synchronized void monitor_next_interval()
    {
    	if (sleep_interval < sleep_maximum)
	{
	    sleep_interval += sleep_increment;
	    if (sleep_interval > sleep_maximum)
		sleep_interval = sleep_maximum;
        }
    }

    /**
     * Walks the cause chain and returns the first IOException, or null when there is none; the
     * check against t stops a self-referencing cause from recursing forever.
     */
    public static IOException getIOcause(Throwable t)
    {
	if (t instanceof IOException)
	    return (IOException) t;
	else
	{
	    Throwable cause = t.getCause();
	    if (cause != null && cause != t)
		return getIOcause(cause);
	    else return null;
	}
    }

    /**
     * Can be run by the MonitorThread from start() or directly on any LoggerThread, which it then
     * adopts as active. The loop continues while monitor_valid() holds. An IOException anywhere in
     * a failure's cause chain is recorded and retried; any other failure ends the loop and is
     * passed to monitor_end.
     */
    public void run()
    {
	synchronized (this)
	{
	    if (active == null)
	    {
		Thread current = Thread.currentThread();
		if (current instanceof LoggerThread)
		    active = (LoggerThread) current;
	    }
	    sleep_interval = sleep_minimum;
	}
	Throwable term = null;
	logInformative("Started connection monitor.");
	while (monitor_valid())
	{
	    logTrivial("Connection monitor still running.");
	    if (monitor_need_connect())
	    {
		try
		{
		    ++connect_attempts;
		    monitor_connect();
		    // Counts a connection only if the subclass reports one after monitor_connect returns.
		    if (monitor_is_connected())
		    {
			++connections;
			connect_failure = null;
		    }
		}
		catch (Throwable t)
		{
		    Throwable cause = getIOcause(t);
		    if (cause == null)
		    {
			logWarning("Failed connection.");
			logWarning(t);
			connect_failure = term = t;
			break;
		    }
		    logWarning("Connection attempt failed.");
		    logWarning(cause);
		    connect_failure = cause;
		}
	    }
	    try
	    {
		// An interrupt only cuts this sleep short; the loop goes on until monitor_valid() is
		// false.
		Thread.sleep(sleep_interval);
	    }
	    catch (InterruptedException ie)
	    {
		logTrivial(ie);
	    }
	    monitor_next_interval();
	}
	logInformative("Exited connection monitor.");
	synchronized (this)
	{
	    // Clears active only if it still refers to this thread, so a thread started after
	    // terminate() stays recorded.
	    if (active == Thread.currentThread())
		active = null;
	}
	// term is null when the loop ended because monitor_valid() turned false.
	monitor_end(term);
    }
}
