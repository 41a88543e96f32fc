package com.lorsalix.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*	This class should only contain static methods.
*/
//TODO: should pull out the JVM memory stuff?
//TODO: should I put in a delayed exception mechanism where the arguments must be parsed, but the error is only reported when "get" is called (and yes, normal state is to always call get)?
public abstract class Utilities extends FileUtils
{
    /**
    *	RCS version string
    */
    public static final String version_string = "$Id: Utilities.java,v 1.88 2009/11/18 22:26:14 devuser Exp $";

    /**
    *	String representing a line break
    */
    public static final String LineSeparator = System.getProperty("line.separator");

    /**
    *	String representing a hex prefix
    */
    public static final String HexPrefix = "0x";

    /**
    *	String of numeric digits
    */
    public static final String DecimalDigits = "0123456789";

    /**
    *	String of alpha-numeric digits
    */
    public static final String AlphaDigits = "abcdefghijklmnopqrstuvwxyz";

    /**
    *	Smallest wait time that warrants storing start time and re-checking it (default)
    */
    public static final int TrackWaitTimeThreshold = 30000;

    /**
    *	Default maximum number of time WaitFor will retry
    */
    public static final int DefaultWaitForMaxInterrupts = 5;

    /**
    *	long value representing milliseconds in one second
    */
    public static final long MillisecondsPerSecond = 1000;

    /**
    *	long value representing milliseconds in one minute
    */
    public static final long MillisecondsPerMinute = MillisecondsPerSecond * 60;

    /**
    *	long value representing milliseconds in one hour
    */
    public static final long MillisecondsPerHour = MillisecondsPerMinute * 60;

    /**
    *	long value representing milliseconds in one day
    */
    public static final long MillisecondsPerDay = MillisecondsPerHour * 24;

    /**
    *	long value representing milliseconds in one week
    */
    public static final long MillisecondsPerWeek = MillisecondsPerDay * 7;

    /**
    *	Maximum number of significant units of time reported by DeltaTimeString
    */
    private static final int MaxDeltaTimeStringUnits = 2;

    /**
    *	Expiration time calendar defaults to the system time
    */
    private static final GregorianCalendar ExpirationTimeCalendar = new GregorianCalendar();

    /**
    *	Default date format function for time strings
    */
    public static final java.text.DateFormat DefaultDateFormat = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
    *	Regex representing the result of Utilities.DefaultDateFormat
    */  
    public static final String DefaultDateFormatRegex = "\\d{8}_\\d{6}";

    /**
    *	Default time zone used by Utilities
    */
    public static final java.util.TimeZone DefaultTimeZone = java.util.TimeZone.getDefault();

    /**
    *	UTC time zone used by Utilities
    */
    public static final java.util.TimeZone UTCTimeZone = java.util.TimeZone.getTimeZone("GMT");

    /**
    *	Threads ThreadGroup may "grow" after initial read, so share some space.
    */
    private static int fudge = 5;

    /**
    *	Prefix to use valid _values_ for the "pathsafe." property
    */
    public static final String PathSafePropPrefix = "pathsafe.";

    /**
    *	A String with a zero value
    */
    public static final String ZeroString = "0";

    /**
    *	Sequence variable map  (within system substitution)
    */
    private static final java.util.Map SequenceVariables = new Hashtable();


    /**
    *	Map of primitive array class names to their component classes.  Used by BaseClassOfArray.
    */
    static final java.util.Hashtable PrimitiveClassNameMap = new java.util.Hashtable();

    /**
    *	Map of "commonly" used class names.  Used by ClassFromName.
    */
    static final java.util.Hashtable CommonClassNameMap = new java.util.Hashtable();

    /**
    *	Fills the primitive and common class name maps.
    */
    static
    {
        PrimitiveClassNameMap.put("[B", byte.class);
        PrimitiveClassNameMap.put("[C", char.class);
        PrimitiveClassNameMap.put("[D", double.class);
        PrimitiveClassNameMap.put("[F", float.class);
        PrimitiveClassNameMap.put("[I", int.class);
        PrimitiveClassNameMap.put("[J", long.class);
        PrimitiveClassNameMap.put("[S", short.class);
        PrimitiveClassNameMap.put("[Z", boolean.class);

	CommonClassNameMap.put("Object", "java.lang.Object");
	CommonClassNameMap.put("String", "java.lang.String");
	CommonClassNameMap.put("Boolean", "java.lang.Boolean");
	CommonClassNameMap.put("Byte", "java.lang.Byte");
	CommonClassNameMap.put("Character", "java.lang.Character");
	CommonClassNameMap.put("Double", "java.lang.Double");
	CommonClassNameMap.put("Float", "java.lang.Float");
	CommonClassNameMap.put("Integer", "java.lang.Integer");
	CommonClassNameMap.put("Long", "java.lang.Long");
	CommonClassNameMap.put("Math", "java.lang.Math");
	CommonClassNameMap.put("Number", "java.lang.Number");
	CommonClassNameMap.put("Hashtable", "java.util.Hashtable");
	CommonClassNameMap.put("Vector", "java.util.Vector");
	// Primitive names map to one-level array names because MakeClassName treats a leading "[" as
	// one array level already. So "int[]" resolves to int[].class, while a bare "int" gives null
	// from ClassFromName.
	CommonClassNameMap.put("byte", "[B");
	CommonClassNameMap.put("char", "[C");
	CommonClassNameMap.put("double", "[D");
	CommonClassNameMap.put("float", "[F");
	CommonClassNameMap.put("int", "[I");
	CommonClassNameMap.put("long", "[J");
	CommonClassNameMap.put("short", "[S");
	CommonClassNameMap.put("boolean", "[Z");
	CommonClassNameMap.put("void", "[V");
    }

    /**
    *	List of prefices for "common" java packages.
    */
    static final String[] CommonPackageList = {
        "java.lang.",
	"java.util.",
	"java.io.",
	"java.net.",
	"java.math.",
	"org.w3c.dom.",
    };

    /**
    *	global length ZERO arg list to  class constructors.
    */
    public static final Class[] DefaultConstructorArgs = new Class[0];

    /**
    *	well known method name for objects that support deep cloning
    */
    public static final String DeepCloneMethod = "deep_clone";

    /**
    *	Cached class objects, looked up through classForName
    */
    static Class utilitiesClass;
    static Class treeMapClass;
    static Class mapClass;

    /**
    *	List of arguments for deepClone, reflection interface
    */
    public static final Class[] DeepCloneMethodArgs = new Class[] {
        (mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass)
    };

    /**
    *	Command line options understood by main
    */
    private static final String test_arg_hash = "-hash=";
    private static final String test_arg_match = "-match=";
    private static final String test_arg_parent = "-parent=";
    private static final String test_arg_pattern = "-pattern=";
    private static final String test_method_invoke = "-method=";

    /**
     * @return the number of bytes of memory allocated and in use by the JVM
     */
    public static long JVMActualMemory()
    {
        java.lang.Runtime rt = Runtime.getRuntime();
        long  ret_val;

        synchronized (version_string)
        {
            ret_val = rt.totalMemory() - rt.freeMemory();
        } //synchronized (version_string)

        return ret_val;
    } // JVMActualMemory()

    /**
     * @return the number of bytes of memory the JVM has allocated and has available for allocation (without increasing it's memory pool)
     */
    public static long JVMFreeMemory()
    {
        return JVMFreeMemory(false, true);
    } // JVMFreeMemory()

    /**
     * @return the number of bytes of memory the JVM has allocated and has available for allocation (without increasing it's memory pool)
     */
    public static long JVMFreeMemory(boolean run_gc)
    {
        return JVMFreeMemory(run_gc, true);
    } // JVMFreeMemory(boolean)

    /**
     * @return the number of bytes of memory the JVM has available; with and_unallocated, the larger of the free and the not yet allocated memory
     */
    public static long JVMFreeMemory(boolean run_gc, boolean and_unallocated)
    {
        java.lang.Runtime rt = Runtime.getRuntime();
        long  ret_val;

        synchronized (version_string)
        {
            // Collecting first lets freeMemory include space just reclaimed.
            if (run_gc)
                rt.gc();
            long free = rt.freeMemory();
            // unallocated is how far the heap may still grow. With and_unallocated the larger of
            // the two is returned, not their sum: max 1024 MB, total 256 MB and free 50 MB give
            // 768 MB.
            long unallocated = rt.maxMemory() - rt.totalMemory();
	    if (and_unallocated && (free < unallocated))
	        free = unallocated;

            ret_val = free;
        } //synchronized (version_string)

        return ret_val;
    } // JVMFreeMemory(boolean,boolean)

    /**
     * @return the JVM's current maximum memory allocation pool
     */
    public static long JVMMaxMemory()
    {
        java.lang.Runtime rt = Runtime.getRuntime();
        long  ret_val;

        synchronized (version_string)
        {
            ret_val = rt.maxMemory();
        } //synchronized (version_string)

        return ret_val;
    } // JVMMaxMemory()

    /**
     * @return the JVM's current memory allocation pool
     * Compare JVMMaxMemory(), which returns how much the memory pool may grow to, whereas this represents how much has been allocated.
     */
    public static long JVMTotalMemory()
    {
        java.lang.Runtime rt = Runtime.getRuntime();
        long  ret_val;

        synchronized (version_string)
        {
            ret_val = rt.totalMemory();
        } //synchronized (version_string)

        return ret_val;
    } // JVMTotalMemory()

    /**
     * @return long representing the given percentage of JVMMaxMemory()
     * @param percent is a percentage, between 0 and 100.
     */
    public static long JVMPercentMaxMemory(double percent)
    {
        return JVMPercentMaxMemory(percent, 0, Long.MAX_VALUE);
    } // JVMPercentMaxMemory(double)

    /**
     * @return long representing the given percentage of JVMMaxMemory()
     * @param percent is a percentage, between 0 and 100.
     * @param min is minimum desired memory
     */
    public static long JVMPercentMaxMemory(double percent, long min)
    {
        return JVMPercentMaxMemory(percent, min, Long.MAX_VALUE);
    } // JVMPercentMaxMemory(double,long)

    /**
     * @return long representing the given percentage of JVMMaxMemory()
     * @param percent is a percentage, between 0 and 100.
     * @param min is minimum desired memory
     * @param max is maximum desired memory
     */
    public static long JVMPercentMaxMemory(double percent, long min, long max)
    {
        // percent is divided by 100, so 25 of a 2,000,000,000-byte maximum gives 500,000,000. Only
        // one bound applies, so if min exceeds max a value below min returns min.
        long  percent_max = Math.round((percent/100)*JVMMaxMemory());

	if (percent_max < min)
	    percent_max = min;
	else if (percent_max > max)
	    percent_max = max;

	return percent_max;
    } // JVMPercentMaxMemory(double,long,long)

    /**
     * @return long representing the given percentage of JVMFreeMemory()
     * @param percent is a percentage, between 0 and 100.
     */
    public static long JVMPercentFreeMemory(double percent)
    {
        return JVMPercentFreeMemory(percent, 0, Long.MAX_VALUE);
    } // JVMPercentFreeMemory(double)

    /**
     * @return long representing the given percentage of JVMFreeMemory()
     * @param percent is a percentage, between 0 and 100.
     * @param min is minimum desired memory
     */
    public static long JVMPercentFreeMemory(double percent, long min)
    {
        return JVMPercentFreeMemory(percent, min, Long.MAX_VALUE);
    } // JVMPercentFreeMemory(double,long)

    /**
     * @return long representing the given percentage of JVMFreeMemory()
     * @param percent is a percentage, between 0 and 100.
     * @param min is minimum desired memory
     * @param max is maximum desired memory
     */
    public static long JVMPercentFreeMemory(double percent, long min, long max)
    {
        // Same rule as JVMPercentMaxMemory, applied to JVMFreeMemory(), which counts unallocated
        // heap when that is larger.
        long  percent_free = Math.round((percent/100)*JVMFreeMemory());

	if (percent_free < min)
	    percent_free = min;
	else if (percent_free > max)
	    percent_free = max;

	return percent_free;
    } // JVMPercentFreeMemory(double,long,long)

    /**
     *	Make exception stack traces better: the caller's stack is put in front of the given throwable's stack trace.
     */
    public static Throwable AugmentStackTrace(Throwable t)
    {
        // Frame 0 of this new Throwable is this method, so both loops start at 1 to leave it out.
        // The caller's frames come first, then t's own. t is changed in place and returned.
        Throwable cur = new Throwable();
	StackTraceElement[]  cur_st = cur.getStackTrace();
	StackTraceElement[]  t_st = t.getStackTrace();

	int  len = 0;
	if ((cur_st == null) || (t_st == null))
	    len = 0;
	else {
	    for (int i = 1; i < cur_st.length; i++)
	    	if (cur_st[i] != null)
		    len++;
	    for (int i = 0; i < t_st.length; i++)
	    	if (t_st[i] != null)
		    len++;
	}

	// Null entries were skipped in the count above and are skipped in the copy below, so the new
	// array is filled exactly.
	if (len > 0)
	{
	    StackTraceElement[]  new_st = new StackTraceElement[len];

	    int  new_i = 0;
            for (int i = 1; i < cur_st.length; i++)
            	if (cur_st[i] != null)
                    new_st[new_i++] = cur_st[i];
            for (int i = 0; i < t_st.length; i++)
            	if (t_st[i] != null)
                    new_st[new_i++] = t_st[i];

	    t.setStackTrace(new_st);
	} //if (len > 0)

	return t;
    } // AugmentStackTrace(Throwable)

    /**
     * @return a long representing the (quick) hash of the given string
     * @param value is the String used for producing the hash
     */
    public static long StringHash(String value)
    {
        return StringHash(value, 0L);
    } //StringHash(String)

    /**
     * @return a long representing the (quick) hash of the given string, based on the given initial value
     * @param value is the String used for producing the hash
     * @param initial is the long containing the initial value
     */
    public static long StringHash(String value, long initial)
    {
        long ret_val = initial;

        if (value != null)
        {
	    byte[] array = value.getBytes();

            if (array != null)
            {
	        int  i = 0;

	        while (i < array.length)
	        {
	            long  next = 0;
                    // Packs up to eight bytes big-endian into one long. The first byte of a chunk
                    // lands in bits 63..56, so a 3-byte tail fills only the top 24 bits and leaves
                    // the rest zero.
                    for (int ii = 56; (ii >= 0) && (i < array.length); ii -= 8)
	            {
	                long j = array[i++]&0xff;
	                j <<= ii;
	                next |= j;
		    } //while bytes left and next less than 8 bytes.
		    // Java masks long shift counts to six bits, so the next line rotates left by i mod 64.
		    // The rotation happens only once at least eight bytes have been read. A 10-byte string
		    // XORs its first chunk rotated by 8 and its 2-byte tail rotated by 10. A string under
		    // 8 bytes is XORed in unrotated.
		    int shift = (i>>3)&0x3f;
		    if (shift != 0)
		        next = (next >>> 64-i) | (next << i);
                    ret_val = ret_val ^ next;
                } //while bytes left.
            } //if bytes found
        } //if value found

        return ret_val;
    } //StringHash(String,long)

    /**
     * @return the current time in milliseconds since 1970.
     */
    public static long CurrentTime()
    {
        return System.currentTimeMillis();
    } //CurrentTime()

    /**
     *	Produces an English representation of the given delta time.
     */
    public static String DeltaTimeString(long delta_time)
    {
        String ret_val = "";

        int max_use = MaxDeltaTimeStringUnits;

        // A negative delta gets a leading "-" and is then formatted as its absolute value. Zero
        // gives an empty string.
        if (delta_time < 0)
        {
            delta_time = -delta_time;
            ret_val = "-";
        } //if negative

        // At most MaxDeltaTimeStringUnits (2) units are emitted, largest first, and the rest is
        // dropped without rounding. 90,061,000 ms (1 day, 1 hour, 1 minute, 1 second) prints "1
        // day 1 hour".
        if (delta_time > MillisecondsPerWeek)
        {
            long weeks = delta_time/MillisecondsPerWeek;
            delta_time -= (weeks*MillisecondsPerWeek);
            max_use--;

	    if (weeks > 1)
                ret_val += weeks + " weeks";
            else
                ret_val += "1 week";
        } //if we have more than a week

        if (max_use > 0)
        {
            if (delta_time > MillisecondsPerDay)
            {
                long days = delta_time/MillisecondsPerDay;
                delta_time -= (days*MillisecondsPerDay);
                // A space is added only once max_use has dropped below its start, i.e. after an
                // earlier unit was printed. The week branch decrements max_use for the same
                // reason.
                if (max_use-- != MaxDeltaTimeStringUnits)
                    ret_val += " ";

	        if (days > 1)
                    ret_val += days + " days";
                else
                    ret_val += "1 day";
            } //if we have more than a day
        } //if we need more units

        if (max_use > 0)
        {
            if (delta_time > MillisecondsPerHour)
            {
                long hours = delta_time/MillisecondsPerHour;
                delta_time -= (hours*MillisecondsPerHour);
                if (max_use-- != MaxDeltaTimeStringUnits)
                    ret_val += " ";

                if (hours > 1)
                    ret_val += hours + " hours";
                else
                    ret_val += "1 hour";
            } //if we have more than an hour
        } //if we need more units

        if (max_use > 0)
        {
            if (delta_time > MillisecondsPerMinute)
            {
                long minutes = delta_time/MillisecondsPerMinute;
                delta_time -= (minutes*MillisecondsPerMinute);
                if (max_use-- != MaxDeltaTimeStringUnits)
                    ret_val += " ";

                if (minutes > 1)
                    ret_val += minutes + " minutes";
                else
                    ret_val += "1 minute";
            } //if we have more than a minute
        } //if we need more units

        if (max_use > 0)
        {
            if (delta_time > MillisecondsPerSecond)
            {
                long seconds = delta_time/MillisecondsPerSecond;
                delta_time -= (seconds*MillisecondsPerSecond);
                if (max_use-- != MaxDeltaTimeStringUnits)
                    ret_val += " ";

                if (seconds > 1)
                    ret_val += seconds + " seconds";
                else
                    ret_val += "1 second";
            } //if we have more than a second
        } //if we need more units

        // Milliseconds are printed only as the last unit and only when nonzero.
        if ((max_use > 0) && (delta_time > 0))
        {
            long milliseconds = delta_time;
            if (max_use != MaxDeltaTimeStringUnits)
                ret_val += " ";
            ret_val += milliseconds + " millisec";
        } //if we need more units

	return ret_val;
    } //DeltaTimeString(long)

    /**
     * @return the current time in given units.
     * @param units is expected to be 'd'ays (since 1970), 'h'ours (since 1970), 's'ec (since 1970), 'm'sec (since 1970), 'w'eek (since 1970).  All others throw UnsupportedOperationException
     */
    public static long CurrentTime(char units)
    {
        long  ret_val = System.currentTimeMillis();

	// Integer division truncates, so 'd' gives whole days since the epoch, with days counted from
	// GMT midnight.
	if (units == 'd')
	    ret_val /= MillisecondsPerDay;
	else if (units == 'h')
	    ret_val /= MillisecondsPerHour;
	else if (units == 's')
	    ret_val /= MillisecondsPerSecond;
	else if (units == 'w')
	    ret_val /= MillisecondsPerWeek;
	else if (units == 'm')
	    ; //that's fine, we're already there.
	else throw new UnsupportedOperationException("Unknown units code: " + units);

	return ret_val;
    } //CurrentTime(char)

    /**
     * @return the next expiration time, given an interval
     * @param interval is the next interval desired (system time must be stored in milliseconds, so pass MillisecondsPerHour or somesuch for every hour on the hour.
     */
    public static long ExpirationTime(long interval)
    {
        // With bias 0, boundaries are aligned to GMT, so a daily interval expires at GMT midnight.
        // Use the overload taking an alignment for local boundaries.
        return ExpirationTime(CurrentTime(), interval, 0L);
    } //ExpirationTime(long)

    /**
     * @return the next expiration time, given an interval from now
     * @param now is the time now, in whatever units the caller is using
     * @param interval is the next interval desired (system time must be stored in milliseconds, so pass MillisecondsPerHour or somesuch for every hour on the hour.
     */
    public static long ExpirationTime(long now, long interval)
    {
        return ExpirationTime(now, interval, 0L);
    } //ExpirationTime(long,long)

    /**
     * @return the milliseconds offset from GMT for the given alignment at the current time
     */
    public static long ExpirationTimeBias(String alignment)
    {
	return ExpirationTimeBias(CurrentTime(), alignment);
    } //ExpirationTimeBias(String)

    /**
     * @return the milliseconds offset from GMT for the given time in the specified time zone
     */
    public static long ExpirationTimeBias(long now, String alignment)
    {
        long  bias = 0;

	if (alignment != null)
	{
            String trimmed = alignment.trim();
	    java.util.TimeZone tz = null;
	    // A blank alignment means bias 0 (GMT boundaries) and "localtime" means the default zone.
	    // A string ParseLong accepts is a millisecond bias, and anything else is tried as a zone
	    // ID. TimeZone.getTimeZone falls back to GMT for an unknown ID, so a misspelled zone gives
	    // bias 0 rather than an error.
	    if (trimmed.equals(""))
	        bias = 0;
	    else if (trimmed.equalsIgnoreCase("localtime"))
	        tz = java.util.TimeZone.getDefault();
	    else {
		try {
		    bias = ParseLong(trimmed);
		}
		catch (Throwable t)
		{
		    Logger.LogTrivial("Attempted to translate " + trimmed + " into a long for ExpirationTimeBias");
		    Logger.LogTrivial(t);
		    tz = java.util.TimeZone.getTimeZone(trimmed);
		}
	    } //if given a time zone string

	    if (tz != null)
	    {
		// The instant is set before the zone so that ZONE_OFFSET plus DST_OFFSET reflect daylight
		// saving in force at now. A zone one hour ahead of GMT, in a one-hour summer time, gives
		// 7,200,000.
		synchronized (ExpirationTimeCalendar)
		{
		    ExpirationTimeCalendar.setTimeInMillis(now);
		    ExpirationTimeCalendar.setTimeZone(tz);
		    bias = ExpirationTimeCalendar.get(GregorianCalendar.ZONE_OFFSET) + ExpirationTimeCalendar.get(GregorianCalendar.DST_OFFSET);
		}
	    } //if got a timezone
	}

	return bias;
    } //ExpirationTimeBias(long,String)

    /**
     * @return the next expiration time, given an interval from now
     * @param now is the time now, in whatever units the caller is using
     * @param interval is the next interval desired (system time must be stored in milliseconds, so pass MillisecondsPerHour or somesuch for every hour on the hour.
     * @param alignment is the time alignment `localtime' or a time zone name or the millisecond bias to s tweek to
     */
    public static long ExpirationTime(long now, long interval, String alignment)
    {
        return ExpirationTime(now, interval, ExpirationTimeBias(now, alignment));
    } //ExpirationTime(long,long,String)

    /**
     * @return the next expiration time, given an interval from now
     * @param now is the time now, in whatever units the caller is using
     * @param interval is the next interval desired (system time must be stored in milliseconds, so pass MillisecondsPerHour or somesuch for every hour on the hour.
     * @param bias is the milliseconds to tweak to
     */
    public static long ExpirationTime(long now, long interval, long bias)
    {
        long  ret_val = 0;

	if (interval > 0)
	{
	    // Example: interval one hour (3,600,000) and now+bias at 59 minutes past the hour gives
	    // remainder 3,540,000 and adjust 60,000. That is under interval>>4 (225,000), so the next
	    // boundary is skipped and the result is 61 minutes ahead. A time exactly on a boundary
	    // gives a full interval, never now itself.
	    long  adjust = interval-((now+bias)%interval);
	    if (adjust < (interval>>4))
	        adjust += interval;
	    ret_val = now + adjust;
	} //if we have an interval

        return ret_val;
    } //ExpirationTime(long,long,long)

    /**
     * @return the number of digits needed to hold the current time in the given units
     * @param units is expected to be 'd'ays (since 1970), 'h'ours (since 1970), 's'ec (since 1970), 'w'eek (since 1970), 'm'illisecond (since 1970). All others throw UnsupportedOperationException
     */
    public static int CurrentTimeDigits(char units)
    {
        // These widths bound the "\d{1,n}" pattern used for %de; 19 is the number of digits in
        // Long.MAX_VALUE.
        int ret_val = 19;

	if (units == 'd')
	    ret_val = 12;
	else if (units == 'h')
	    ret_val = 13;
	else if (units == 's')
	    ret_val = 16;
	else if (units == 'w')
	    ret_val = 12;
	else if (units == 'm')
	    ; //this is already the number of digits
	else throw new UnsupportedOperationException("Unknown units code: " + units);

	return ret_val;
    } //CurrentTimeDigits(char)

    /**
     * @return the current time as a String.  Format is "yyyymmdd_hhmmss"
     */
    public static String CurrentTimeString()
    {
	return CurrentTimeString(DefaultDateFormat, DefaultTimeZone);
    } //CurrentTimeString()

    /**
     * @return the current time as a String.  Format is "yyyymmdd_hhmmss"
     */
    public static String CurrentTimeString(java.util.TimeZone tz)
    {
	return CurrentTimeString(DefaultDateFormat, tz);
    } //CurrentTimeString(TimeZone)

    /**
     * @return the current time as a String, with the locally defined format
     */
    public static String CurrentTimeString(String format)
    {
	return CurrentTimeString(format, DefaultTimeZone);
    } //CurrentTimeString(String)

    /**
     * @return the current time as a String, with the default format, converted to UTC time zone
     */
    public static String CurrentUTCTimeString()
    {
	return CurrentTimeString(DefaultDateFormat, UTCTimeZone);
    } //CurrentUTCTimeString()

    /**
     * @return the current time as a String, with the locally defined format, converted to UTC time zone
     */
    public static String CurrentUTCTimeString(String format)
    {
	return CurrentTimeString(format, UTCTimeZone);
    } //CurrentUTCTimeString(String)

    /**
     * @return the current time as a String, with the locally defined format and the given time zone
     */
    public static String CurrentTimeString(String format, java.util.TimeZone tz)
    {
	return CurrentTimeString(new java.text.SimpleDateFormat(format), tz);
    } //CurrentTimeString(String,TimeZone)

    /**
     * @return the current time as a String, with the locally defined format and the given time zone
     */
    public static String CurrentTimeString(java.text.DateFormat formater, java.util.TimeZone tz)
    {
        String str = null;

        //Note: DateFormat not synchronized.
        synchronized (formater)
        {
	    // setTimeZone changes the formatter itself, so a shared formatter such as
	    // DefaultDateFormat keeps the last zone it was given. The lock keeps each set-then-format
	    // pair together.
	    formater.setTimeZone(tz);
	    str = formater.format(new java.util.Date());
        } //synchronized (formater)

	return str;
    } //CurrentTimeString(DateFormat,TimeZone)

    /**
     * @return a long integer representing the given time unit string, or 0 if not found
     */
    public static long ConvertTimeUnit(String unitStr)
    {
        long  retVal = 0;

	// One trailing lowercase 's' is stripped before the case-insensitive compare. "hours" and
	// "HOUR" give 3,600,000, while "HOURS" keeps its 'S' and gives 0. Unknown units give 0, and
	// null throws.
	if (unitStr.endsWith("s"))
	    unitStr = unitStr.substring(0, (unitStr.length() - 1));

	if (unitStr.equalsIgnoreCase("millisecond"))
	    retVal = 1;
	else if (unitStr.equalsIgnoreCase("second"))
	    retVal = MillisecondsPerSecond;
	else if (unitStr.equalsIgnoreCase("minute"))
	    retVal = MillisecondsPerMinute;
	else if (unitStr.equalsIgnoreCase("hour"))
	    retVal = MillisecondsPerHour;
	else if (unitStr.equalsIgnoreCase("day"))
	    retVal = MillisecondsPerDay;
	else if (unitStr.equalsIgnoreCase("week"))
	    retVal = MillisecondsPerWeek;
	else if (unitStr.equalsIgnoreCase("fortnight"))
	    retVal = MillisecondsPerWeek * 2;
	else if (unitStr.equalsIgnoreCase("month"))
	    retVal = MillisecondsPerDay * 30;			//Note, this is just an estimate.

	return retVal;
    } //ConvertTimeUnit(String)

    /**
     * @return the thread group the named group whose parent is the root of the current thread's thread group ancestry
     * @param group_name is the name of the thread group desired.  If it is null, just the root is desired.
     * First, make sure we are looking at the root
     */
    public static ThreadGroup FindThreadGroup(String group_name)
    {
	//find the root grp
	ThreadGroup grp = Thread.currentThread().getThreadGroup();
	// Walks up from the current thread's group. The current group or an ancestor with a matching
	// name is returned before the root is reached; the root itself is checked only by the downward
	// search. A null name returns the root.
	ThreadGroup parent = grp.getParent();
	while (parent != null)
	{
	    if ((group_name != null) && (group_name.equals(grp.getName())))
		return grp;
	    grp = parent;
	    parent = grp.getParent();
	} //while we haven't found the root.

	if (group_name != null)
	    grp = FindThreadGroup(group_name, grp);

	return grp;
    } //FindThreadGroup(String)

    /**
     * @return the thread group within the given, parent group, having the given name.
     * @param group_name is the name of the thread group desired.
     * @param parent is the thread group to search.  If parent is the desired group, it is returned.
     */
    public static ThreadGroup FindThreadGroup(String group_name, ThreadGroup parent)
    {
        ThreadGroup  ret_val = null;

        // group_name must not be null here; the one-argument overload checks that before calling.
        if (!group_name.equals(parent.getName()))
	{
	    // enumerate drops entries that do not fit, so fudge leaves room for groups created after
	    // activeGroupCount. Passing false and recursing by hand visits each group once; the search
	    // is depth-first and the first match wins.
	    java.lang.ThreadGroup[] subs = new java.lang.ThreadGroup[parent.activeGroupCount() + fudge];
	    int num = parent.enumerate(subs, false);
	    for (int i = 0; i < num; i++)
	    {
	        ret_val = FindThreadGroup(group_name, subs[i]);
		if (ret_val != null)
		    return ret_val;
	    } //for each sub group
	} //if not correct group
	else ret_val = parent;

	return ret_val;
    } //FindThreadGroup(String,ThreadGroup)

    /**
     *	Helper function for working with system properties.
     */
    public static final String GetPathSafeProp(String prop)
    {
	return GetPathSafeProp(prop, null);
    } //GetPathSafeProp(String)

    /**
     *	Helper function for working with system properties.
     */
    public static final String GetPathSafeProp(String prop, String default_value)
    {
	String  ret_val = System.getProperty(prop);

	if (prop.startsWith(PathSafePropPrefix))
	{
	    // A value found under the "pathsafe." name itself is returned as is, with no trim,
	    // filtering or underscore replacement. Only the fallback to the name without the prefix is
	    // sanitised.
	    if (ret_val != null)
	        return ret_val;

	    //if the way they use pathsafe. does not work, try the property with pathsafe removed.
	    prop = prop.substring(PathSafePropPrefix.length());

	    ret_val = System.getProperty(prop);
	} //if pathsafe. used.

	if (ret_val != null)
	{
	    ret_val = ret_val.trim();
			    //since we want a path, and path strings are what we want...
	    if (ret_val.equals(""))
		ret_val = null;
	}

	if (ret_val != null)
	{
	    //allow only things that are (: a "word" or '_' or '-' :) or (whitespace or '.' or '/' or \' :)+
	    //between those things, substitute underscores for any whitespace or '.' or '/' or '\'
	    ret_val = ret_val.replaceAll("[^\\w_\\-\\s\\./\\\\]", "");
	    if (ret_val.equals(""))
		ret_val = null;
	}

	if (ret_val != null)
	{
	    ret_val = ret_val.replaceAll("[\\s\\./\\\\]+", "_");
	}
	else ret_val = default_value;

	return ret_val;
    } //GetPathSafeProp(String,String)

    /**
     *	Helper function to make pad-left string functions
     */
    private static final String PadLeft(String value, String pad, int width)
    {
	// Whole copies of pad are prepended until the length reaches width; a value already that long
	// comes back unchanged. ZeroPad(42, 5) is "00042", ZeroPad(255, 4, 16) is "00ff", and
	// ZeroPad(123456, 3) stays "123456".
	String ret_val = value;

	while (ret_val.length() < width)
	    ret_val = pad + ret_val;

	return ret_val;
    } //PadLeft(String,String,int)

    /**
     * @return a string representing the given number, with leading zeros to make it the given width.
     */
    public static final String ZeroPad(int value, int width)
    {
	return PadLeft(Integer.toString(value), ZeroString, width);
    } //ZeroPad(int,int)

    /**
     * @return a string representing the given number, with leading zeros to make it the given width.
     */
    public static final String ZeroPad(int value, int width, int base)
    {
	return PadLeft(Integer.toString(value, base), ZeroString, width);
    } //ZeroPad(int,int,int)

    /**
     * @return a string representing the given number, with leading zeros to make it the given width.
     */
    public static final String ZeroPad(long value, int width)
    {
	return PadLeft(Long.toString(value), ZeroString, width);
    } //ZeroPad(long,int)

    /**
     * @return a string representing the given number, with leading zeros to make it the given width.
     */
    public static final String ZeroPad(long value, int width, int base)
    {
	return PadLeft(Long.toString(value, base), ZeroString, width);
    } //ZeroPad(long,int,int)

    /**
     *	Performs system substitution on the given string:
     *<br>%% -> % (so you can escape)
     *<br>%nc -> canonical name
     *<br>%nn -> name
     *<br>%na -> address
     *<br>%tcc -> current thread's class
     *<br>%tcn -> current thread name
     *<br>%tcp -> current thread priority
     *<br>%de? -> current time in the given units (d, h, s, w, m)
     *<br>%df(format), %dfu(format) -> formatted current time (local, UTC)
     *<br>%dt, %du -> current time in the default format (local, UTC)
     *<br>%m(key) -> value from the given map
     *<br>%p(property) -> system property
     *<br>%s(name:params) -> sequence variable
     */
    public static String SystemSubstitution(String value, java.util.Map aMap)
    {
	// On any error the input is returned unchanged, so a failure shows only in the log.
	String  ret_val = SystemSubstitution(value, aMap, false);

	if (ret_val == null)
	    ret_val = value;

	return ret_val;
    } //SystemSubstitution(String,Map)

    /**
     *	Performs system substitution on the given string.
     */
    public static String SystemSubstitution(String value)
    {
        return SystemSubstitution(value, null);
    } //SystemSubstitution(String)

    /**
     * Always returns null, so callers abort with "return SysSubsError(...)"; the null is what
     * marks failure.
     */
    private static final String SysSubsError(Object message, String value)
    {
        String ret_val = "Error while processing \"" + value + "\"";
        Logger.LogError(ret_val);
	Logger.LogError(message);
	return null;
    } //SysSubsError(Object,String)

    private static String SystemSubstitutionLiteralText(String value, boolean regex_subs)
    {
	return (regex_subs ? ("\\Q" + value + "\\E") : value);
    } //SystemSubstitutionLiteralText(String,boolean)

    /**
     *	System substitution worker function.
     * @return the system substitution string for the given text, or null on error.
     * @param value is the text to substitute.
     * @param aMap is a map of substitution values
     * @param regex_subs is whether to produce a regular expression matching any result instead of the result itself
     */
    private static String SystemSubstitution(String value, java.util.Map aMap, boolean regex_subs)
    {
        // In regex mode each literal piece is wrapped in \Q...\E and each substitution becomes a
        // pattern, so the result matches any expansion rather than being one. Text without '%'
        // comes back as the input, quoted in regex mode.
        String  ret_val = SystemSubstitutionLiteralText(value, regex_subs);

	try {
	    int index = value.indexOf('%');
	    if (index >= 0)
	    {
	        String remainder = value;
		ret_val = "";

		while (index >= 0)
		{
		    if (index > 0)
		    {
			String sub = remainder.substring(0, index);
			ret_val += SystemSubstitutionLiteralText(sub, regex_subs);
		    } //if the % doesn't appear first

		    index++;
		    // A code character read past the end of the string throws
		    // StringIndexOutOfBoundsException. The outer catch turns that into a logged error and
		    // a null result, as for "log%" or "%t".
		    char category = remainder.charAt(index++);
		    String piece = null;
		    if (category == '%') //we are escaping a percent.
			ret_val += SystemSubstitutionLiteralText("%", regex_subs);
		    else if (category == 'n') //network info substitution
		    {
			char net_code = remainder.charAt(index++);
			if (net_code == 'a') //address
			{
			    piece = InetAddress.getLocalHost().getHostAddress();
			}
			else if (net_code == 'c') //canonical name
			{
			    piece = InetAddress.getLocalHost().getCanonicalHostName();
			}
			else if (net_code == 'n') //name
			{
			    piece = InetAddress.getLocalHost().getHostName();
			}
			else return SysSubsError("Unknown net code: " + net_code, value);

			if (regex_subs)
			    ret_val += ".*";
			else if (piece != null)
			    ret_val += piece;
		    } //else if net substitution
		    else if (category == 't') //thread substitution
		    {
			char thread_code = remainder.charAt(index++);
			if (thread_code == 'c') //thread substitution on current thread
			{
			    Thread thread = Thread.currentThread();
			    thread_code = remainder.charAt(index++);
			    if (thread_code == 'c') //class
			    {
				piece = thread.getClass().getName();
			    }
			    else if (thread_code == 'n') //name
			    {
				piece = thread.getName();
			    }
			    else if (thread_code == 'p') //priority
			    {
				piece = Integer.toString(thread.getPriority());
			    }
			    else return SysSubsError("Unknown thread sub code: " + thread_code, value);

			    if (regex_subs)
				ret_val += ".*";
			    else if (piece != null)
				ret_val += piece;
			} //if thread substitution on current thread
			else return SysSubsError("Unknown thread code: " + thread_code, value);
		    } //else if thread substitution
		    else if (category == 'm') //local map substitution
		    {
			char open_paren = remainder.charAt(index++);
			if (open_paren != '(')
			    return SysSubsError("Expected open paren, found: " + open_paren, value);

			int index2 = remainder.indexOf(')', index);
			if (index2 < 0)
			    return SysSubsError("No close paren: " + remainder, value);
			String keyName = remainder.substring(index, index2);
			index = index2 + 1;
			if (aMap == null)
			{
			    if (regex_subs)
				ret_val += ".*";
			}
			else {
			    // A missing key only logs a warning and adds nothing. A Double is printed
			    // fixed-point with at most five decimals and trailing zeros trimmed to one, so 2.0
			    // gives "2.0" and 1.25 gives "1.25".
			    Object mapVal = aMap.get(keyName);

			    if (regex_subs)
			    {
				ret_val += ".*";
			    }
			    else if (mapVal != null)
			    {
		                String  valStr;
		                if (mapVal instanceof Double)
		                    valStr = _DoubleString((Double)mapVal);
		                else
			            valStr = mapVal.toString();
				ret_val += valStr;
			    }
			    else Logger.LogWarning("Unable to locate key: " + keyName);
			} //if map exists
		    } //else if local map substitution
		    else if (category == 'p') //property substitution
		    {
			char open_paren = remainder.charAt(index++);
		        if (open_paren != '(')
		            return SysSubsError("Expected open paren, found: " + open_paren, value);

		        int index2 = remainder.indexOf(')', index);
		        if (index2 < 0)
		            return SysSubsError("No close paren: " + remainder, value);
		        String prop = remainder.substring(index, index2);
			index = index2 + 1;
			// The exact property name is tried first. Only for an unset "pathsafe." name is
			// GetPathSafeProp asked, which sanitises the value of the name without the prefix.
			// "%p(pathsafe.user.dir)" with user.dir "/tmp/a b" gives "_tmp_a_b".
			piece = System.getProperty(prop);
			if (piece == null)
			{
			    if (prop.startsWith(PathSafePropPrefix))
				piece = GetPathSafeProp(prop);
			}

			if (regex_subs)
			    ret_val += ".*";
			else if (piece != null)
		            ret_val += piece;
			else Logger.LogWarning("Unable to locate system property: " + prop);
		    } //else if property substitution
		    else if (category == 'd') //date substitution
		    {
			char date_code = remainder.charAt(index++);
			if (date_code == 'e') //elapsed time since 1970
			{
			    // An unknown units letter makes CurrentTime or CurrentTimeDigits throw, which ends
			    // the whole substitution with null.
			    char units = remainder.charAt(index++);
			    if (regex_subs)
			    {
				ret_val += ("\\d{1," + CurrentTimeDigits(units) + "}");
			    }
			    else ret_val += CurrentTime(units);
			}
			else if (date_code == 'f') //formatted date
			{
			    java.util.TimeZone tz = DefaultTimeZone;
			    // An optional 'u' after %df selects UTC. The format runs to the first ')', so a
			    // format cannot itself contain ')'; the same holds for %m, %p and %s keys.
			    char next = remainder.charAt(index++);
			    if (next == 'u') 
			    {
				tz = UTCTimeZone;
				next = remainder.charAt(index++);
			    }
			    if (next != '(')
				return SysSubsError("Expected open paren, found: " + next, value);

			    int index2 = remainder.indexOf(')', index);
			    if (index2 < 0)
				return SysSubsError("No close paren: " + remainder, value);

			    if (regex_subs)
			    {
				ret_val += ".*";
			    }
			    else {
			        String format = remainder.substring(index, index2);
			        ret_val += CurrentTimeString(format, tz);
			    }
			    index = index2+1;
			} //else
			else if (date_code == 't') //basic format (current time)
			{
			    if (regex_subs)
			        ret_val += DefaultDateFormatRegex;
			    else ret_val += CurrentTimeString();
			}
			else if (date_code == 'u') //basic format (current time) w/ UTC time
			{
			    if (regex_subs)
			        ret_val += DefaultDateFormatRegex;
			    else ret_val += CurrentUTCTimeString();
			}
			else return SysSubsError("Unknown date code: " + date_code, value);
		    } //else if date substitution
		    else if (category == 's') //sequence variable substitution
		    {
			char open_paren = remainder.charAt(index++);
		        if (open_paren != '(')
		            return SysSubsError("Expected open paren, found: " + open_paren, value);

		        int index2 = remainder.indexOf(')', index);
		        if (index2 < 0)
		            return SysSubsError("No close paren: " + remainder, value);
		        String seq = remainder.substring(index, index2);
			index = index2 + 1;

			String[]  args = seq.split(":");
			if ((args == null) || (args.length < 1))
			    return SysSubsError("Expected variable parameters, found: " + seq, value);

			// A sequence variable is created on first use and registers itself in
			// SequenceVariables. Later uses of the same name reuse it and ignore any parameters
			// given there. "%s(n:i5:w3)" yields "005", then "006" on the next substitution.
			SequenceVariableClass svc = (SequenceVariableClass)SequenceVariables.get(args[0]);
			if (svc == null)
			    svc = new SequenceVariableClass(args);

			// Regex mode never advances the sequence; only getValue does.
			if (regex_subs)
	                    ret_val += svc.getRegex();
	                else ret_val += svc.getValue();
		    } //if sequence variable
		    else {
			return SysSubsError("Unknown category: " + category, value);
		    } //unknown substitution category

		    // remainder is cut after each token, so index is always relative to it. Literal text
		    // up to the next '%' is copied on the next pass, and text after the last token is
		    // appended after the loop.
		    remainder = remainder.substring(index);
		    index = remainder.indexOf('%');
		} //while index

		ret_val += SystemSubstitutionLiteralText(remainder, regex_subs);
	    } //if a substitution was found

	    return ret_val;
	} //try {
	catch (Throwable t) {
	    ret_val = SysSubsError(t, value);
	}
	return ret_val;
    } //SystemSubstitution(String,Map,boolean)

    /**
     * @return A Pattern representing the regular expression that would match any text resulting from the given system substitution string.
     */
    public static Pattern SystemSubstitutionPattern(String value)
    {
	String pattern_string = SystemSubstitution(value, null, true);
	if (pattern_string != null)
	{
		// The leading ".*" lets the pattern match text with any prefix; runs of ".*.*" are then
		// collapsed to one. "%nn.log" ends as ".*\Q.log\E" rather than ".*.*\Q.log\E".
		pattern_string = ".*" + pattern_string;
		int index = pattern_string.indexOf(".*.*"); //simplify
		while (index >= 0)
		{
		    // At the start, the pair is collapsed by dropping the first two characters; elsewhere
		    // the second ".*" of the pair is cut out.
		    if (index == 0)
			pattern_string = pattern_string.substring(2);
		    else {
			pattern_string = pattern_string.substring(0, index+2) + pattern_string.substring(index+4);
		    }

		    index = pattern_string.indexOf(".*.*");
		} //while find simplification

		try {
		    return Pattern.compile(pattern_string);
		}
		catch (Throwable t) {
		    Logger.LogError("Error attempting to compile match string: " + pattern_string);
		    Logger.LogError(t);
		}
	}
	return null;
    } //SystemSubstitutionPattern(String)

    private static String _TrimDecimal(Double aDouble, int numDecimal)
    {
        String  result = null;
        // "%7.<n>f" gives fixed-point output with n decimals in a field at least seven wide.
        com.horstmann.format.Format  fmt = new com.horstmann.format.Format("%7." + numDecimal + "f");

        result = fmt.format(aDouble.doubleValue());

        return result;
    } //_TrimDecimal(Double,int)

    private static String _TrimTrailingZeds(String aString)
    {
	return _TrimTrailingZeds(aString, 1);
    } //_TrimTrailingZeds(String)

    /*
     *	Trim off trailing zeds after the decimal point, keeping at least minDecimal decimal places.
     */
    private static String _TrimTrailingZeds(String aString, int minDecimal)
    {
        int     lenStr;
        int     dotIndex;
        int     decimalEnd;

        dotIndex = aString.indexOf(".");
        if (dotIndex != -1)
        {
            // The scan stops at dotIndex + minDecimal, so at least that many decimals stay:
            // "2.50000" gives "2.5" and "2.00000" gives "2.0". A string without a dot is returned
            // as is.
            lenStr = aString.length() - 1;
            //finds the end of the decimal places, dropping all trailing zeds.
            for (decimalEnd = lenStr; (decimalEnd > dotIndex + minDecimal); decimalEnd --)
            {
                if (aString.charAt(decimalEnd) != '0')
                    break;
            }
            aString = aString.substring(0, decimalEnd + 1);
        } //if(aDouble has decimal place)

        return aString;
    } //TrimTrailingZeds(String,int)

    /*
     *	Make neat String representation of a double.
     */
    private static String _DoubleString(Double aDouble, int numDecimal)
    {
        return _TrimTrailingZeds(_TrimDecimal(aDouble, numDecimal));
    } //_DoubleString(Double,int)

    /*
     *	Make neat String representation of a double.
     */
    private static String _DoubleString(Double aDouble)
    {
	return _DoubleString(aDouble, 5);
    } //_DoubleString(Double)

    /**
     * @return a list of files matching the given substitution pattern.
     * @param value is the system substitution pattern.
     */
    public static File[]  MatchSystemSubstitutionPattern(String value)
    {
	File[] ret_val = null;

	File  parent = GetParentDirectory(value);
	if (parent != null)
	{
            Pattern  matcher = SystemSubstitutionPattern(new File(value).getName());
	    if (matcher != null)
		ret_val = MatchFiles(matcher, parent);
	}

	return ret_val;
    } //MatchSystemSubstitutionPattern(String)

    /**
     * @return a boolean representing whether or not the given string matches the given pattern.
     * @param value is the string to test.
     * @param rpat is the pattern to match against.
     * Note: if no pattern, it is assumed all thing match.
     */
    public static boolean PatternMatch(String value, Pattern rpat)
    {
        boolean  ret_val = (rpat == null);

	if (rpat != null)
	{
            // matches() requires the whole string to match, not a substring.
            Matcher  m = rpat.matcher(value);
            if (m != null)
                ret_val = m.matches();
	} //if we have a matcher

	return ret_val;
    } //PatternMatch(String,Pattern)

    /**
     * @return a boolean representing whether or not the given Class is assignable from the actual class
     * @param actual is the class to test.
     * @param selector is the class to match against.
     * Note: if no selector, it is assumed all thing match.
     */
    public static boolean ClassMatch(Class actual, Class selector)
    {
        boolean  ret_val = (selector == null);

	if (selector != null)
	    ret_val = selector.isAssignableFrom(actual);

	return ret_val;
    } //ClassMatch(Class,Class)

    /**
     * @return the number of threads matching the given pattern.
     * @param grp is the group to search.  This or any sub groups are recursive.
     * @param rpat is the pattern to match against.
     * Note: if no pattern, it is count the number of threads
     */
    public static int ThreadCount(ThreadGroup grp, Pattern rpat)
    {
        int  ret_val = 0;

	if (grp != null)
	{
	    Thread[] kids = new Thread[grp.activeCount() + fudge];

	    // A non-recursive enumerate plus explicit recursion counts each thread once. A null rpat
	    // counts every thread.
	    int num = grp.enumerate(kids, false);
	    if (rpat == null)
	        ret_val += num;
	    else {
		for (int i = 0; i < num; i++)
	        	if (PatternMatch(kids[i].getName(), rpat))
	            	    ret_val++;
	    } //else count matching threads

	    java.lang.ThreadGroup[] subs = new java.lang.ThreadGroup[grp.activeGroupCount() + fudge];
	    num = grp.enumerate(subs, false);
	    for (int i = 0; i < num; i++)
		ret_val += ThreadCount(subs[i], rpat);
	} //if we have a group

	return ret_val;
    } //ThreadCount(ThreadGroup,Pattern)

    /**
     * @return the number of threads matching the given name and regular expression
     * @param group_name is the group to search.  This or any sub groups are recursive.
     * @param regexp is the regular expression to match against.
     * Note: if no pattern, it is counted the number of threads
     */
    public static int ThreadCount(String group_name, String regexp)
    {
	Pattern rpat = null;
	if (regexp != null) rpat = Pattern.compile(regexp);

	return ThreadCount(FindThreadGroup(group_name), rpat);
    } //ThreadCount(String,String)

    /**
     * @return a list of threads matching the given group, name and type
     * @param grp is the group to search.  This or any sub groups are recursive.
     * @param rpat is the pattern to match against.
     * @param of_class is the class to match against.
     * @param list is the current list of matches.  This may be null, but a new vector is created in this case.
     * Note: if no rpat, assumed all thing match.
     */
    public static List GetMatchingThreads(ThreadGroup grp, Pattern rpat, Class of_class, List list)
    {
        List  ret_val = list;

	if (grp != null)
	{
	    Thread[] kids = new Thread[grp.activeCount() + fudge];

	    int num = grp.enumerate(kids, false);
	    for (int i = 0; i < num; i++)
	    	if (ClassMatch(kids[i].getClass(), of_class))
		    if (PatternMatch(kids[i].getName(), rpat))
		    {
		        // The list is created only on the first match, so with no match the result is
		        // whatever list was passed in, possibly null.
		        if (ret_val == null)
			    ret_val = new Vector();
		        ret_val.add(kids[i]);
		    }

	    java.lang.ThreadGroup[] subs = new java.lang.ThreadGroup[grp.activeGroupCount() + fudge];
	    num = grp.enumerate(subs, false);
	    for (int i = 0; i < num; i++)
		ret_val = GetMatchingThreads(subs[i], rpat, of_class, ret_val);
	} //if we have a group

	return ret_val;
    } //GetMatchingThreads(ThreadGroup,Pattern,Class,List)

    /**
     * @return a list of threads matching the given name, group and type
     * @param group_name is the name of the group to search.
     * @param regexp is the regular expression that the thread's names must match against.
     * @param of_class is the class to match against.
     */
    public static List GetMatchingThreads(String group_name, String regexp, Class of_class)
    {
	Pattern rpat = null;
	if (regexp != null)
	    rpat = Pattern.compile(regexp);

	return GetMatchingThreads(FindThreadGroup(group_name), rpat, of_class, null);
    } //GetMatchingThreads(String,String,Class)

    /**
     * Waits for the given number of milliseconds (see DefaultWaitForMaxInterrupts for max retry).
     * @param wait_millisecs is the number of milliseconds to wait for.
     */
    public static void WaitFor(long wait_millisecs)
    {
	WaitFor(wait_millisecs, DefaultWaitForMaxInterrupts);
    }

    /**
     * Waits for the given number of milliseconds, retrying up to max_interrupts times when interrupted.
     * @param wait_millisecs is the number of milliseconds to wait for.
     */
    public static void WaitFor(long wait_millisecs, int max_interrupts)
    {
	long  start_time = 0;
	long  remaining_delay = wait_millisecs;
	// The start time is recorded only for waits over TrackWaitTimeThreshold (30,000 ms). A shorter
	// wait restarts its full delay after each interrupt.
	if (wait_millisecs > TrackWaitTimeThreshold)
	    start_time = CurrentTime();

	// At most max_interrupts sleeps are tried, and an InterruptedException never reaches the
	// caller. After the last retry the remaining delay is logged and the method returns early;
	// max_interrupts of 0 or less returns without sleeping.
	for (int i = 0; i < max_interrupts; i++)
	{
	    try {
		if (remaining_delay > 0)
	            Thread.sleep(remaining_delay);
		return;
	    } //try { sleep }

	    catch (InterruptedException ie) {
		if (start_time > 0)
		{
		    long delta_time = CurrentTime() - start_time;
		    if (wait_millisecs <= delta_time)
		        return;
		    remaining_delay = wait_millisecs - delta_time;
		} //if tracking wait time.
	    }

	} //for retry

	LogInformative("WaitFor(" + wait_millisecs + "," + max_interrupts + ") terminated, remaining delay=" + remaining_delay);
    } //WaitFor(long,int)

    /**
     *	    This gives us a manual description of the given list.
     */
    public static String ListToString(Object[] list)
    {
        if (list == null)
            return("<null list>");

        if (list.length < 1)
            return("<empty list>");

        String  retVal = list[0].toString();

        // Elements 1 to length-2 are joined with ", " and the last with " and ". {"a","b","c"}
        // gives "a, b and c" and {"a","b"} gives "a and b". Element 0 must not be null; later
        // nulls print as "null".
        for (int i = 2; i < list.length; i++)
        {
            retVal += ", " + list[i - 1];
        }
        if (list.length > 1)
        {
            retVal += " and " + list[list.length - 1];
        }
        return(retVal);
    }

    /**
     *	Converts the following escaped character to it's normal character
     */
    public static String ConvertSpecialChars(String aString)
    {
        char Char;
        String retStr;
        int     i;
        boolean fSawBSlash;

        if (aString == null)
            return null;
        retStr = "";

        fSawBSlash = false;
        for (i=0; i < aString.length(); i++)
        {
            Char = aString.charAt(i);

            if (fSawBSlash)
            {
                fSawBSlash = false;
                switch (Char)
                {
                    case 'n':
                        Char = '\n';
                        break;
                    case 't':
                        Char = '\t';
                        break;
                    // Only \n and \t are translated. For any other escaped character the backslash
                    // is kept, so "a\q" stays "a\q", and a trailing lone backslash is kept too.
                    default:
                        retStr += '\\';
                        break;
                }
            }
            else
            {
                if (Char == '\\')
                {
                    fSawBSlash = true;
                    continue;
                }
            }
            retStr += Char;
        }
        if (fSawBSlash)
            retStr += '\\';

        return retStr;
    }

    /**
     *	Converts from escaped characters to the literal characters.
    *	@param aString is the incoming string, before conversion
     */
    public static String ConvertEscapeChars(String aString)
    {
        char    Char;
        String retStr;
        int     i;
        boolean fSawBSlash;
        boolean fIsUnicode;
        boolean fIsOctal;
        boolean fSaw0to3;
        int     octalCount;
        int     hexCount;
        char    uniChar;

        if (aString == null)
            return null;

	fSawBSlash = false;
	fIsUnicode = false;
	fIsOctal = false;
	fSaw0to3 = false;
	octalCount = 0;
	hexCount = 0;
	uniChar = '\000';

        retStr = "";
        for (i=0; i < aString.length(); i++)
        {
            Char = aString.charAt(i);


            if (fSawBSlash)
            {
                fSawBSlash = false;
                switch (Char)
                {
                    case 'b':
                        Char = ((char)8);   //ASCII backspace
                        break;
                    case 't':
                        Char = '\t';        //ASCII Horizontal tab
                        break;
                    case 'n':
                        Char = '\n';        //ASCII newline
                        break;
                    case 'f':
                        Char = ((char)12);   //ASCII new form feed
                        break;
                    case 'r':
                        Char = '\r';        //ASCII Carriage return
                        break;
                    case 'u':
                        fIsUnicode = true;
			uniChar = 0;
			hexCount = 0;
                        continue;
                    case '\'':
                    case '\"':
                        break;  //For these, use the escaped character.
		    default:
			// The first octal digit stays in Char and is handled by the octal block below in this
			// same pass. The escape takes three digits when it starts with 0 to 3 and two
			// otherwise, so it never exceeds 0377. "\101" gives code 65, and "\477" gives code 39
			// followed by a literal '7'.
			if (('0' <= Char) && (Char <= '7'))
			{
			    fIsOctal = true;
			    octalCount = 0;
			    uniChar = 0;
			}
			else {
                            // Any other escaped character, a backslash included, is copied as is
                            // and does not start a new escape. So "\\" yields one backslash and
                            // "\q" yields "q".
                            retStr += Char;     // For all the rest, use the escaped character
                            continue;
			}
		    break;
                }
            } // if (fSawBSlash)
            else
            {
                if (fIsUnicode)
                {
		    Char = Character.toLowerCase(Char);
		    if (('0' <= Char) && (Char <= '9'))
			Char -= '0';
		    else if (('a' <= Char) && (Char <= 'f'))
		    {
			Char -= 'a';
			Char += 10;
		    }
		    else {
			fIsUnicode = false;
			continue;
		    }

		    uniChar <<= 4;
		    uniChar |= (Char&0xf);
		    hexCount++;
                    if (hexCount == 4) 
		    {
                    	fIsUnicode = false;
			Char = uniChar;
		    }
		    else continue;
		} //if (fIsUnicode)

            }
            if (fIsOctal)
            {
		if (octalCount++ == 0)
		{
		    fSaw0to3 = (('0' <= Char) && (Char <= '3'));
		}
		boolean fDoEmit = false;
		// A non-octal character ends the escape early: the value so far is emitted, then that
		// character is processed normally. "\7a" gives code 7 followed by 'a'.
		if (('0' <= Char) && (Char <= '7'))
		{
		    Char -= '0';
		    uniChar <<= 3;
		    uniChar |= (Char&0x7);
		    fDoEmit = (octalCount == (fSaw0to3 ? 3 : 2));
		    if (!fDoEmit)
			continue;
		}
		retStr += uniChar;		//emit the octal character
		fIsOctal = false;
		if (fDoEmit)
		    continue;
	    } //if (fIsOctal)

            if (Char == '\\')
            {
                fSawBSlash = true;
            }
            else
            {
                retStr += Char;
            }
        } // for
        if (fIsOctal)
            retStr += uniChar;		//emit the pending octal character

        return retStr;
    } //ConvertEscapeChars(String)

    /**
     *	Escapes the xml markup characters '&', '<' and '>' in the given string.
     */
    public static String ConvertXMLString(String aString)
    {
        char    Char;
        String retStr;
        int     i;

        if (aString != null)
        {
            retStr = "";
            for (i=0; i < aString.length(); i++)
            {
                Char = aString.charAt(i);
                
                // Only &, < and > are replaced; quotes pass through unchanged.
                switch (Char)
                {
                    case '<':
                        retStr += "&lt;";
                        break;
                    case '>':
                        retStr += "&gt;";
                        break;
                    case '&':
                        retStr += "&amp;";
                        break;
                    default:
                        retStr += Char;
                        break;
                }
            }
            aString = retStr;
        }

        return aString;
    } //ConvertXMLString

    /**
     *	@return the index of the string that matches the given string, or -1
     */
    public static int FindInList(String[] list, String s)
    {
	return FindInList(list, s, false);
    } //FindInList(String[],String)

    /**
     *	@return the index of the string that matches the given string, or -1
     */
    public static int FindInList(String[] list, String s, boolean ignore_case)
    {
        if (list != null)
        {
            // The identity pass lets a null s find the first null entry. The equality passes run
            // only for a non-null s.
            for (int i = 0; i < list.length; i++)
            	if (list[i] == s)
                    return(i);

	    if (s != null)
	    {
		if (ignore_case)
		{
		    for (int i = 0; i < list.length; i++)
			if (s.equalsIgnoreCase(list[i]))
			    return(i);
		} //if ignoring case
		else {
		    for (int i = 0; i < list.length; i++)
			if (s.equals(list[i]))
			    return(i);
		}
	    } //if s != null
        }

        return -1;
    } //FindInList(String[],String,boolean)

    /**
     *	@return the index of the object that matches the given object, or -1
     */
    public static int FindInList(Object[] list, Object s)
    {
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            	if (list[i] == s)
                    return(i);

            for (int i = 0; i < list.length; i++)
            	if (list[i].equals(s))
                    return(i);
        }

        return -1;
    }

    /**
     *	@return a byte represented by the given string
     *<br> parses the byte base on the first letters.
     *<br> 0x -> hex
     *<br> else -> base 10
     * @param string is the String representing the byte
     */
    public static byte ParseByte(String string) throws Exception
    {
	// A "0x" or "0X" prefix selects base 16 for the rest, but the digits must still fit the signed
	// type. ParseByte("0x7f") is 127, while "0xff" throws NumberFormatException.
	if (!string.startsWith(HexPrefix) && !string.startsWith(HexPrefix.toUpperCase()))
	    return Byte.parseByte(string);
	else return Byte.parseByte(string.substring(HexPrefix.length()), 16);
    } //ParseByte(String)

    /**
     *	@return a short represented by the given string
     *<br> parses the short base on the first letters.
     *<br> 0x -> hex
     *<br> else -> base 10
     */
    public static short ParseShort(String string) throws Exception
    {
	if (!string.startsWith(HexPrefix) && !string.startsWith(HexPrefix.toUpperCase()))
	    return Short.parseShort(string);
	else return Short.parseShort(string.substring(HexPrefix.length()), 16);
    } //ParseShort(String)

    /**
     *	@return a int represented by the given string
     *<br> parses the int base on the first letters.
     *<br> 0x -> hex
     *<br> else -> base 10
     * @param string is the String representing the int
     */
    public static int ParseInteger(String string) throws Exception
    {
	if (!string.startsWith(HexPrefix) && !string.startsWith(HexPrefix.toUpperCase()))
	    return Integer.parseInt(string);
	else return Integer.parseInt(string.substring(HexPrefix.length()), 16);
    } //ParseInteger(String)

    /**
     *	@return a int represented by the given string
     *<br> parses the int base on the first letters.
     *<br> 0x -> hex
     *<br> else -> base 10
     */
    public static int ParseInteger(String string, int min, int max) throws Exception
    {
	return ParseInteger(string, min, max, "");
    } //ParseInteger(String,int,int)

    /**
     *	@return a int represented by the given string
     */
    public static int ParseInteger(String string, int min, int max, String prefix) throws Exception
    {
	// The keywords return the bounds directly. Other values must lie within min..max inclusive,
	// otherwise the thrown message starts with prefix.
	if (string.equalsIgnoreCase("min") || string.equalsIgnoreCase("minimum"))
	    return min;
	else if (string.equalsIgnoreCase("max") || string.equalsIgnoreCase("maximum"))
	    return max;
	else {
	    int retVal = ParseInteger(string);
	    if (retVal < min)
	        throw new Exception(prefix + "Integer " + retVal + " too small, minimum is " + min);
	    else if (retVal > max)
	        throw new Exception(prefix + "Integer " + retVal + " too large, maximum is " + max);
	    else return retVal;
	} //if not string keyword
    } //ParseInteger(String,int,int,String)

    /**
     *	@return a long integer represented by the given string
     *<br> parses the long base on the first letters.
     *<br> 0x -> hex
     *<br> else -> base 10
     * @param string is the String representing the long integer
     */
    public static long ParseLong(String string) throws Exception
    {
	if (!string.startsWith(HexPrefix) && !string.startsWith(HexPrefix.toUpperCase()))
	{
	    // A leading '+' is removed only on the decimal path, so "+3600000" is accepted, for
	    // example as an ExpirationTime bias.
	    if (string.startsWith("+"))
	        string = string.substring(1);
	    return Long.parseLong(string);
	}
	else return Long.parseLong(string.substring(HexPrefix.length()), 16);
    } //ParseLong(String)

    /**
     *	@return an int represented by the given name value string
     * @param name_value is the String representing the integer
     * @param on_error is the value to return in the case of errors
     */
    public static int ParseIntegerFromNameValue(String name_value, int on_error)
    {
	int ret_val = on_error;

	try {
	    // Only the text after the first '=' is parsed. Without '=', on_error comes back silently;
	    // a parse error, or a null name_value, is logged and also gives on_error.
	    int index_eq = name_value.indexOf('=');
	    if (index_eq >= 0)
		ret_val = ParseInteger(name_value.substring(index_eq+1));
	} catch (Throwable t) {
	    LogError(t);
	}
	return ret_val;
    } //ParseIntegerFromNameValue(String,int)

    /**
     *	@return a long represented by the given name value string
     * @param name_value is the String representing the long integer
     * @param on_error is the value to return in the case of errors
     */
    public static long ParseLongFromNameValue(String name_value, long on_error)
    {
	long ret_val = on_error;

	try {
	    int index_eq = name_value.indexOf('=');
	    if (index_eq >= 0)
		ret_val = ParseLong(name_value.substring(index_eq+1));
	} catch (Throwable t) {
	    LogError(t);
	}
	return ret_val;
    } //ParseLongFromNameValue(String,long)

    /**
     *	@return a boolean value represented by the given name value string
     * @param name_value is the String representing the boolean
     * @param on_error is the value to return in the case of errors
     */
    public static boolean ParseBooleanFromNameValue(String name_value, boolean on_error)
    {
	boolean ret_val = on_error;

	try {
	    int index_eq = name_value.indexOf('=');
	    if (index_eq >= 0)
		ret_val = parseBoolean(name_value.substring(index_eq+1));
	} catch (Throwable t) {
	    LogError(t);
	}
	return ret_val;
    } //ParseBooleanFromNameValue(String,boolean)

    /**
     *	@return the given numeric string incremented by one, or null in the case of errors.
     * @param string is the String representing the long integer
     */
    public static String IncrementString(String string)
    {
	return IncrementString(string, 1, 1, null);
    } //IncrementString(String)

    /**
     *	@return the given numeric string incremented, or null in the case of errors.
     * @param string is the String representing the long integer to increment
     * @param increment is the amount to increment string
     */
    public static String IncrementString(String string, long increment)
    {
	return IncrementString(string, increment, 1, null);
    } //IncrementString(String,long)

    /**
     *	@return the given numeric string incremented.
     * @param string is the String representing the long integer to increment
     * @param increment is the amount to increment string
     * @param on_error is the value to return in the case of errors
     */
    public static String IncrementString(String string, long increment, String on_error)
    {
	return IncrementString(string, increment, 1, on_error);
    } //IncrementString(String,long,String)

    /**
     *	@return the given numeric string incremented.
     * @param string is the String representing the long integer to increment
     * @param increment is the amount to increment string
     * @param min_width is the minimum width of the returned string (it is zero padded).
     * @param on_error is the value to return in the case of errors
     */
    public static String IncrementString(String string, long increment, int min_width, String on_error)
    {
	String ret_val = on_error;

        try {
            // The input may be hex, but the output is always decimal, zero-padded to min_width.
            // ("0x0f", 1) gives "16" and ("007", 1) gives "8". On failure on_error is returned,
            // null for the shorter overloads.
            long value = ParseLong(string);
            value += increment;
	    ret_val = ZeroPad(value, min_width);
        } catch (Throwable t) {
            Logger.LogInformative("Attempted to translate " + string + " into a long for increment by " + increment);
            Logger.LogInformative(t);
	}

	return ret_val;
    } //IncrementString(String,long,int,String)

    /**
     *	@return A String representing the given Host/Address and port
     *<br> Host: <host ip address>
     *<br> Port: <portnum>
     * @param aHost is the InetAddress to convert to a string.
     * @param aPort is the port number to convert
     */
    public static String SockAddrString(InetAddress aHost, int aPort)
    {
        String retVal;

        if (aHost == null)
            retVal = "Host: <unspecified>";
        else
        {
            retVal = "Host: " + aHost.getHostAddress();
        }

        // Ports outside 0..65535 are shown as unspecified.
        if ((aPort < 0) || (aPort > 65535))
            retVal += ", Port: <unspecified>";

        else
        {
            retVal += ", Port: " + aPort;
        }

        return retVal;
    } //SockAddrString(InetAddress,int)

    /**
     *	@return A String representing the given socket
     *<br> Host: <host ip address>
     *<br> Port: <portnum>
     * @param sock is the socket to convert to a string.
     */
    public static String SockAddrString(Socket sock)
    {
        return SockAddrString(sock.getInetAddress(), sock.getPort());
    } //SockAddrString(Socket)

    /**
     *	Closes the given socket, logging any errors
     */
    public static void CloseSocket(Socket sock)
    {
        if (sock != null)
        {
            try
            {
                sock.close();
            }
            catch (Throwable t)
            {
                LogWarning(t);
            }
        }
    }

    /**
     *	@return the local address
     */
    public static InetAddress GetLocalAddr()
    {
	try {
	    return InetAddress.getLocalHost();
	}
	catch (Throwable t) {
	    LogError(t);
	}
	return null;
    } //GetLocalAddr()

    /**
     *	@return boolean value corresponding to the given string.
     * @param value is the String representing the boolean.
     */
    public static boolean parseBoolean(String value) throws Exception
    {
	// Matching is case-insensitive. Any other text throws, and null throws NullPointerException.
	if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("1"))
	    return true;
	else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("0"))
	    return false;
	else throw new Exception("Unrecognized boolean string: " + value);
    } //parseBoolean(String)

    /**
     * @return boolean value corresponding to the given string.
     * @param value is the String representing the boolean.
     * @param if_null is the value to return if value is null
     */
    public static boolean parseBoolean(String value, boolean if_null) throws Exception
    {
	if (value == null)
	    return if_null;
	return parseBoolean(value);
    } //parseBoolean(String,boolean)

    /**
     * @return the short class name of the given object.
     */
    public static String GetShortClassName(Object obj)
    {
	String ret_val = "Null Object";
	if (obj != null) {
	    ret_val = GetShortClassName(obj.getClass());
	}
	return ret_val;
    } //GetShortClassName(Object)

    /**
     * @return the short class name of the given class.
     */
    public static String GetShortClassName(Class some_class)
    {
	String ret_val = "Unknown class";
	if (some_class != null) {
	    String class_name = some_class.getName();
	    if (class_name != null) {
		ret_val = class_name;
		final int last_dot = class_name.lastIndexOf('.');
		// Only the package part is cut, so a nested class keeps the form "Outer$Inner".
		if (last_dot > 0) {
		    ret_val = class_name.substring(last_dot+1);
		} //if qualified, take everything after the last dot.
	    } //if we have a non-null name
	}
	return ret_val;
    } //GetShortClassName(Class)

    /**
     * @return the maximum number of ancestor levels from the 'from' class to the 'to' class
     * returns -1 if ancestor is not a super class or super interface (of a super class or super interface).
     */
    public static int GetClassDepth(Class from, Class to)
    {
	int ret_val = 0;

	while (from != to) {
	    if (from == null) {
		ret_val = -1;
		break;
	    }
	    // At each level interfaces are tried before the superclass, and the first interface path
	    // reaching 'to' returns at once. from == to gives 0. An interface has no superclass, so
	    // (Runnable.class, Object.class) gives -1.
	    Class[] if_list = from.getInterfaces();
	    if (if_list != null) {
		for (int i = 0; i < if_list.length; i++) {
		    int ix = GetClassDepth(if_list[i], to);
		    if (ix >= 0) {
			ret_val += (1 + ix);
			return ret_val;
		    }
		} //for each interface
	    } //if the from class has interfaces
	    from = from.getSuperclass();
	    ret_val++;
	} //while we haven't found the 'to' class

	return ret_val;
    }

    /**
     * @return the fields in the given object
     * @param instance is the object to find fields for
     * @param regex is the regular expression for fields or null if all are desired
     * @param type_name (if not null) is another name match
     */
    public static Vector GetMemberFields(Object instance, String regex, String type_name)
    {
	return GetMemberFields(instance, regex, type_name, 0);
    } //GetMemberFields(Object,String,String)

    /**
     * @return the fields in the given object
     * @param instance is the object to find fields for
     * @param regex is the regular expression for fields or null if all are desired
     * @param type_name (if not null) is another name match
     * @param modifiers (if not zero) is the required modifiers
     */
    public static Vector GetMemberFields(Object instance, String regex, String type_name, int modifiers)
    {
	Vector retVal = new Vector();

        // getFields returns only public fields, inherited ones included.
        Field[] fields = instance.getClass().getFields();
	java.util.regex.Pattern pattern = null;
	if (regex != null)
	{
	    try {
                pattern = java.util.regex.Pattern.compile(regex);
	    }
	    catch (Throwable t) {
		// An invalid regex is dropped, and every field then passes the name test.
		pattern = null;
	    }
	}
	for (int i = 0; i < fields.length; i++)
	{
	    Field f = fields[i];
	    java.util.regex.Matcher matcher = null;

	    if (pattern == null) ; //default is to match.
	    else {
	    	matcher = pattern.matcher(f.getName());
		if (!matcher.matches())
		    continue;
	    }

	    if (modifiers != 0) {
		int f_mod = f.getModifiers();
		// Every requested modifier bit must be present, not just one of them.
		if ((f_mod & modifiers) != modifiers)
		    continue;
	    } //if modifiers don't match

	    if (type_name != null) {
		// Compared with Class.getName, so an int[] field matches "[I", not "int[]".
		String f_type = f.getType().getName();
		if (!f_type.equals(type_name)) {
		    continue;
		} //if type names don't match
	    } //if type name requested

	    retVal.add(f);
        } //for each field

	return retVal;
    } //GetMemberFields(Object,String,String,int)

    /**
     * @return the class of the base class an array.  i.e. for 'String[]' come 'String'
     * <br>if it's not an array (or if it's an array but I don't know the base type), return null
     */
    public static Class BaseClassOfArray(Class array_class)
    {
	if (array_class == null)
	    return null;

	if (!array_class.isArray())
	    return null;

	String array_class_name = array_class.getName();
	// Only one array level is unwrapped, and only for names of the form "[X" or "[Lname;". int[][]
	// and String[][] give null.
	Class primitive = (Class)PrimitiveClassNameMap.get(array_class_name);
	if (primitive != null)
	    return primitive;

	if (array_class_name.startsWith("[L") && array_class_name.endsWith(";"))
	{
	    String base_class_name = array_class_name.substring(2,array_class_name.length()-1);
	    try {
		return Class.forName(base_class_name);
	    }
	    catch (Throwable t) {
		return null;
	    }
	} //if first element is L and last element is ;
	
	return null;
    } //BaseClassOfArray(Class)

    /**
     * @return the actual name of the class, given the base name and the level of array nesting
     * @param base_name is either the complete class name, or the array name
     * @param array_depth is the number of times the base_name depth needs to be nested.  Ideally, this will always be zero.  For example, "[I" cannot be nested (for clarity, this is equivalent to "[[I")
     */
    private static final String MakeClassName(String base_name, int array_depth)
    {
	String retVal = base_name;

	// Examples: ("java.lang.String", 2) gives "[[Ljava.lang.String;", ("[I", 1) gives "[I", and
	// ("[I", 0) gives null, since an array name cannot stand for a depth-0 class.
	if (retVal.startsWith("["))
	{
	    if (array_depth <= 0) {
		return null;
	    }
	    array_depth--;
	} //if it's an array already
	else if (array_depth > 0) {
	    retVal = "[L" + retVal + ";";
	    array_depth--;
	} //user desired nesting

	//if they want any more nesting, do it by adding in '['.
	while (array_depth > 0) {
	    retVal = "[" + retVal;
	    array_depth--;
	}

	return retVal;
    } //MakeClassName(String,int)

    /**
     * @return the instance method
     * @param object is the object whose class is searched for the method
     * @param name is the name of the desired method
     * @param arg_list is the argument types of the desired method
     */
    public static Method GetInstanceMethod(Object object, String name, Class[] arg_list)
    {
        MethodCache entry = MethodCache.GetMethodCache(object.getClass());
	return entry.getInstanceMethod(name, arg_list);
    } //GetInstanceMethod(Object,String,Class[])

    /**
     * @return the argument list applied to the given object
     * @param arg_list is the list of arguments
     * @param message_add is text error text explaining what the arg_list is for
     */
    public static Class[] GetArgTypes(Object[] arg_list, String message_add)
    {
        Class[] ret_val = null;

        if (arg_list == null)
            ret_val = new Class[0];
        else {
	    ret_val = new Class[arg_list.length];
	    // Types are the runtime classes of the arguments, so an Integer argument yields
	    // Integer.class, never int.class. A null element cannot be typed and throws with its
	    // index.
	    for (int i = 0; i < arg_list.length; i++)
	    {
	        if (arg_list[i] == null)
		    throw new NullPointerException("Null argument, index=" + i + message_add);
	        ret_val[i] = arg_list[i].getClass();
	    }
	} //else have arg_list

	return ret_val;
    } //GetArgTypes(Object[],String)

    /**
     * @return a boolean representing whether the string is null or empty
     */
    public static boolean IsEmptyString(String value)
    {
	return ((value == null) || value.equals(""));
    } //IsEmptyString(String)

    /**
     * @return a boolean representing whether the types and objects technically match.
     * @param arg_types is the list of argument types 
     * @param args is the list of mathcing arguments
     */
    public static boolean ArgumentsMatch(Class[] arg_types, Object[] args)
    {
	boolean ret_val = false;

	// A null arg_types with non-null args counts as a match, and a null element of args matches
	// any parameter type. A primitive parameter never matches, because
	// int.class.isAssignableFrom(Integer.class) is false; such calls are left to
	// TranslateArguments.
	if (arg_types == null)
	{
	    if (args == null)
		ret_val = false;
	    else ret_val = true;
	}
	else if (args == null)
	    ret_val = false;
	else if (args.length != arg_types.length)
	    ret_val = false;
	else {
	    ret_val = true;
	    for (int i = 0; i < args.length; i++)
	    {
		if (arg_types[i] == null)
		{
		    ret_val = false;
		    break;
		} //if null argument type

		if (args[i] == null)
		    continue;

		java.lang.Class c = args[i].getClass();
		if (!arg_types[i].isAssignableFrom(c))
		{
		    ret_val = false;
		    break;
		} //if no match
	    } //for each arg type.
	} //if have arguments

	return ret_val;
    } //ArgumentsMatch(Class[],Object[])

    /**
     * @return a boolean representing whether the types and objects have been translated into each other.
     * @param arg_types is the list of argument types.
     * @param args is the list of mathcing arguments
     */
    public static boolean TranslateArguments(Class[] arg_types, Object[] args)
    {
	// args is rewritten in place, and elements converted before a failing one keep their new
	// values. Callers must pass a fresh copy for each attempt.
	boolean ret_val = false;

	if (arg_types == null)
	{
	    if (args == null)
		ret_val = false;
	    else ret_val = true;
	}
	else if (args == null)
	    ret_val = false;
	else if (args.length != arg_types.length)
	    ret_val = false;
        else {
            ret_val = true;
            for (int i = 0; i < args.length; i++)
            {
                if (arg_types[i] == null)
                {
                    ret_val = false;
                    break;
                } //if null argument type

                if (args[i] == null)
                    continue;

                java.lang.Class c = args[i].getClass();
                if (!arg_types[i].isAssignableFrom(c))
                {
		    if (arg_types[i].isArray())
		    {
			Class element_type = arg_types[i].getComponentType();
			if (element_type == null)
			{
			    ret_val = false;
			    break;
			} //if not an array type

			// An array parameter accepts a Collection, converting each element from a Number or by
			// parsing its text. Number narrowing truncates, so an Integer 300 becomes the byte 44.
			if (!(args[i] instanceof java.util.Collection))
			{
			    ret_val = false;
			    break;
			} //if not a collection

			java.util.Iterator iter = ((java.util.Collection)args[i]).iterator();
			int array_size = ((java.util.Collection)args[i]).size();
			
			if (element_type == boolean.class)
			{
			    try {
				boolean[]  vec = new boolean[array_size];
				int ixv = 0;

				while (iter.hasNext()) {
				    Object obj = iter.next();
				    vec[ixv++] = parseBoolean(obj.toString());
				} //while we have more elements

				args[i] = vec;
				continue;
			    } //try to translate to boolean array
			    catch (Throwable t) {
				Logger.LogInformative("Attempting to convert " + args[i] + " to boolean array.");
				Logger.LogInformative(t);
			    }
			} //if array type is boolean

			if (element_type == byte.class)
			{
			    try {
				byte[]  vec = new byte[array_size];
				int ixv = 0;

				while (iter.hasNext()) {
				    Object obj = iter.next();
				    if (obj instanceof java.lang.Number)
					vec[ixv++] = ((java.lang.Number)obj).byteValue();
				    else vec[ixv++] = ParseByte(obj.toString());
				} //while we have more elements

				args[i] = vec;
				continue;
			    } //try to translate to byte array
			    catch (Throwable t) {
				Logger.LogInformative("Attempting to convert " + args[i] + " to byte array.");
				Logger.LogInformative(t);
			    }
			} //if array type is byte

			if (element_type == short.class)
			{
			    try {
				short[]  vec = new short[array_size];
				int ixv = 0;

				while (iter.hasNext()) {
				    Object obj = iter.next();
				    if (obj instanceof java.lang.Number)
					vec[ixv++] = ((java.lang.Number)obj).shortValue();
				    else vec[ixv++] = ParseShort(obj.toString());
				} //while we have more elements

				args[i] = vec;
				continue;
			    } //try to translate to short array
			    catch (Throwable t) {
				Logger.LogInformative("Attempting to convert " + args[i] + " to short array.");
				Logger.LogInformative(t);
			    }
			} //if array type is short

			if (element_type == int.class)
			{
			    try {
				int[]  vec = new int[array_size];
				int ixv = 0;

				while (iter.hasNext()) {
				    Object obj = iter.next();
				    if (obj instanceof java.lang.Number)
					vec[ixv++] = ((java.lang.Number)obj).intValue();
				    else vec[ixv++] = ParseInteger(obj.toString());
				} //while we have more elements

				args[i] = vec;
				continue;
			    } //try to translate to int array
			    catch (Throwable t) {
				Logger.LogInformative("Attempting to convert " + args[i] + " to int array.");
				Logger.LogInformative(t);
			    }
			} //if array type is int

			if (element_type == long.class)
			{
			    try {
				long[]  vec = new long[array_size];
				int ixv = 0;

				while (iter.hasNext()) {
				    Object obj = iter.next();
				    if (obj instanceof java.lang.Number)
					vec[ixv++] = ((java.lang.Number)obj).longValue();
				    else vec[ixv++] = ParseLong(obj.toString());
				} //while we have more elements

				args[i] = vec;
				continue;
			    } //try to translate to long array
			    catch (Throwable t) {
				Logger.LogInformative("Attempting to convert " + args[i] + " to long array.");
				Logger.LogInformative(t);
			    }
			} //if array type is long

			if (element_type == float.class)
			{
			    try {
				float[]  vec = new float[array_size];
				int ixv = 0;

				while (iter.hasNext()) {
				    Object obj = iter.next();
				    if (obj instanceof java.lang.Number)
					vec[ixv++] = ((java.lang.Number)obj).floatValue();
				    else vec[ixv++] = Float.parseFloat(obj.toString());
				} //while we have more elements

				args[i] = vec;
				continue;
			    } //try to translate to float array
			    catch (Throwable t) {
				Logger.LogInformative("Attempting to convert " + args[i] + " to float array.");
				Logger.LogInformative(t);
			    }
			} //if array type is float

			if (element_type == double.class)
			{
			    try {
				double[]  vec = new double[array_size];
				int ixv = 0;

				while (iter.hasNext()) {
				    Object obj = iter.next();
				    if (obj instanceof java.lang.Number)
					vec[ixv++] = ((java.lang.Number)obj).doubleValue();
				    else vec[ixv++] = Double.parseDouble(obj.toString());
				} //while we have more elements

				args[i] = vec;
				continue;
			    } //try to translate to double array
			    catch (Throwable t) {
				Logger.LogInformative("Attempting to convert " + args[i] + " to double array.");
				Logger.LogInformative(t);
			    }
			} //if array type is double

			// No primitive element type matched or the conversion failed, so this parameter list
			// is rejected.
			ret_val = false;
			break;
                    } //if is array
		    else if (arg_types[i] == boolean.class)
		    {
		        try {
		    	    // A boolean parameter accepts the same tokens as parseBoolean, so "yes"
		    	    // becomes Boolean.TRUE.
		    	    args[i] = new Boolean(parseBoolean(args[i].toString()));
			    continue;
		        } //try to translate to boolean
		        catch (Throwable t) {
			    Logger.LogInformative("Attempting to convert " + args[i] + " to boolean.");
			    Logger.LogInformative(t);
		        }
		    } //if is boolean
                    else if (arg_types[i] == byte.class)
                    {
                        try {
			    byte value = (byte)-1;
			    if (args[i] instanceof java.lang.Number)
				value = ((java.lang.Number)args[i]).byteValue();
			    else value = ParseByte(args[i].toString());
                            args[i] = new java.lang.Byte(value);
                            continue;
                        } //try to translate to byte
                        catch (Throwable t) {
                            Logger.LogInformative("Attempting to convert " + args[i] + " to byte.");
			    Logger.LogInformative(t);
                        }
                    } //if is byte
                    else if (arg_types[i] == short.class)
                    {
                        try {
			    short value = (short)-1;
			    if (args[i] instanceof java.lang.Number)
				value = ((java.lang.Number)args[i]).shortValue();
			    else value = ParseShort(args[i].toString());
                            args[i] = new java.lang.Short(value);
                            continue;
                        } //try to translate to short
                        catch (Throwable t) {
                            Logger.LogInformative("Attempting to convert " + args[i] + " to short.");
			    Logger.LogInformative(t);
                        }
                    } //if is short
                    else if (arg_types[i] == int.class)
                    {
                        try {
			    int value = -1;
			    if (args[i] instanceof java.lang.Number)
				value = ((java.lang.Number)args[i]).intValue();
			    else value = ParseInteger(args[i].toString());
                            args[i] = new java.lang.Integer(value);
                            continue;
                        } //try to translate to int
                        catch (Throwable t) {
                            Logger.LogInformative("Attempting to convert " + args[i] + " to int.");
			    Logger.LogInformative(t);
                        }
                    } //if is int
                    else if (arg_types[i] == long.class)
                    {
                        try {
			    long value = -1;
			    if (args[i] instanceof java.lang.Number)
				value = ((java.lang.Number)args[i]).longValue();
			    else value = ParseLong(args[i].toString());
                            args[i] = new java.lang.Long(value);
                            continue;
                        } //try to translate to long
                        catch (Throwable t) {
                            Logger.LogInformative("Attempting to convert " + args[i] + " to long.");
			    Logger.LogInformative(t);
                        }
                    } //if is long
                    else if (arg_types[i] == float.class)
                    {
                        try {
			    float value = -1;
			    if (args[i] instanceof java.lang.Number)
				value = ((java.lang.Number)args[i]).floatValue();
			    else value = Float.parseFloat(args[i].toString());
                            args[i] = new java.lang.Float(value);
                            continue;
                        } //try to translate to float
                        catch (Throwable t) {
                            Logger.LogInformative("Attempting to convert " + args[i] + " to float.");
			    Logger.LogInformative(t);
                        }
                    } //if is float
                    else if (arg_types[i] == double.class)
                    {
                        try {
			    double value = -1.0;
			    if (args[i] instanceof java.lang.Number)
				value = ((java.lang.Number)args[i]).doubleValue();
			    else value = Double.parseDouble(args[i].toString());
                            args[i] = new java.lang.Double(value);
                            continue;
                        } //try to translate to double
                        catch (Throwable t) {
                            Logger.LogInformative("Attempting to convert " + args[i] + " to double.");
			    Logger.LogInformative(t);
                        }
                    } //if is double
                    ret_val = false;
                    break;
                }
            } //for each arg type.
        } //if have arguments

	return ret_val;
    } //TranslateArguments(Class[],Object[])

    /**
     * @return the return value of calling the method described by the given string on the given object.
     * @param object is the object to invoke the method on.
     * @param method_str is the string representation of the method to invoke.
     * It is expected to be in the form of:   "name(arg1,arg2,arg3)"
     */
    public static Object GetMethodValue(Object object, String method_str)
    {
        String name = method_str;
        Object[] args = null;
	// lastIndexOf lets the argument list contain parentheses of its own, and pareno > 0 requires a
	// name before '('. Without a well-formed pair, the whole string is taken as the name of a
	// no-argument method.
	int pareno = method_str.indexOf('(');
	int parenc = method_str.lastIndexOf(')');
	if ((pareno > 0) && (pareno < parenc))
	{
	    name = method_str.substring(0, pareno).trim();
	    String argListStr = method_str.substring(pareno+1, parenc).trim();
	    String remainder = method_str.substring(parenc+1).trim();
	    if (IsEmptyString(name))
	    {
		Logger.LogError("Missing method name in \"" + method_str + "\".");
		return null;
	    } //if no method name given.

	    if (!IsEmptyString(remainder))
	    {
		Logger.LogError("Extraneous characters (\"" + remainder + "\") after close paren in \"" + method_str + "\".");
		return null;
	    } //if there remains garbage

	    if (IsEmptyString(argListStr))
		return GetMethodValue(object, name, args);

	    Vector parsed_args = com.lorsalix.util.ObjectParsing.ArgListFromString(object, argListStr);
	    if (parsed_args == null)
		return null;
	    int arg_len = parsed_args.size();
	    java.util.Vector methods = null;
	    if (object instanceof java.lang.Class)	methods = com.lorsalix.util.MethodCache.GetClassMethods((java.lang.Class)object, name, arg_len);
	    else methods = com.lorsalix.util.MethodCache.GetMethods(object.getClass(), name, arg_len);

	    if (methods.size() < 1) {
		Logger.LogError("No methods for " + object + " by name " + name + " and " + arg_len + " arguments.");
		return null;
	    }

	    java.util.Iterator iter = methods.iterator();

	    args = parsed_args.toArray();

	    // The first pass calls only methods that accept the parsed arguments as they are; the
	    // second converts the arguments for each candidate. A candidate that throws is logged and
	    // the next one is tried, so side effects of a failed call remain. A null result cannot be
	    // told apart from failure.
	    while (iter.hasNext()) {
		Method method = (Method)iter.next();
		if (ArgumentsMatch(method.getParameterTypes(), args))
		{
		    try {
		    	return method.invoke(object, args);
		    }
		    catch (Throwable t)
		    {
		    	Logger.LogInformative("Thrown from " + method + " on " + object);
		    	Logger.LogInformative(t);
		    }
		} //try if technically match
	    } //for ech possible method

	    iter = methods.iterator();
	    while (iter.hasNext()) {
		Method method = (Method)iter.next();
		// A fresh copy for each candidate, because TranslateArguments rewrites the array it is
		// given.
		args = parsed_args.toArray();
		if (TranslateArguments(method.getParameterTypes(), args))
		{
		    try {
		    	return method.invoke(object, args);
		    }
		    catch (Throwable t)
		    {
		    	Logger.LogInformative("Thrown from " + method + " on " + object);
		    	Logger.LogInformative(t);
		    }
		} //try if arguments can be translated
	    } //for ech possible method

	    Logger.LogError("No methods match arguments for " + object + " by name " + name + " length " + arg_len);
	    return null;
        } //if name is more complex than just a name

        return GetMethodValue(object, name, args);
    } //GetMethodValue(Object,String)

    /**
     * @return the return value of calling the named method on the given object.
     * @param object is the object to invoke the method on.
     * @param name is the name of the method to invoke.
     * @param args is the list of arguments to pass.  Note: this can be null if no method is expected to be found or if the method takes no parameters.
     */
    public static Object GetMethodValue(Object object, String name, Object[] args)
    {
	Class[] arg_types = GetArgTypes(args, " for method " + name + " invoke on " + object);
	Method method = null;
	Object ret_val = null;
	if (object instanceof java.lang.Class)	method = com.lorsalix.util.MethodCache.GetClassMethod((java.lang.Class)object, name, arg_types);
        else method = com.lorsalix.util.MethodCache.GetMethod(object.getClass(), name, arg_types);

        if (method != null)
        {
            try
            {
		// A missing method, a thrown exception and a void or null result all return null; only the
		// log tells them apart.
		ret_val = method.invoke(object, args);
            }
            catch (Throwable t)
            {
                Logger.LogInformative("Thrown from " + method + " on " + object);
                Logger.LogInformative(t);
            }
        } //if found method
        else
        {
            Logger.LogInformative("No such method: " + name + " on " + object);
        }
	return ret_val;
    } //GetMethodValue(Object,String,Object[])

    /**
     * @return the Method for the given Class of the specified name.
     * @param forClass is the class to find the method from
     * @param name is the name of the desired method
     */
    static public Method GetClassMethod(Class forClass, String name)
    {
        MethodCache entry = MethodCache.GetMethodCache(forClass);
	return entry.getClassMethod(name, null);
    } //GetClassMethod(Class,String)

    /**
     * @return the Method for the given Class of the specified name.
     * @param forClass is the class to find the method from
     * @param name is the name of the desired method
     * @param single_arg is the type of a single argument desired
     */
    static public Method GetClassMethod(Class forClass, String name, Class single_arg)
    {
	Class[] arg_list = new Class[1];
	arg_list[0] = single_arg;

	return GetClassMethod(forClass, name, arg_list);
    } //GetClassMethod(Class,String,Class)

    /**
     * @return the Method for the given Class of the specified name.
     * @param forClass is the class to find the method from
     * @param name is the name of the desired method
     * @param arg_list is the argument types desired.
     */
    static public Method GetClassMethod(Class forClass, String name, Class[] arg_list)
    {
        MethodCache entry = MethodCache.GetMethodCache(forClass);
	return entry.getClassMethod(name, arg_list);
    } //GetClassMethod(Class,String,Class[])

    /**
     * @return the Class of the given name, or null if not found
     * @param class_name is the name of the desired class
     */
    public static Class ClassFromName(String class_name)
    {
        try {
	    return Class.forName(class_name);
	}
	catch (Throwable t) {
	    //not readily resolved, try harder below
	}

	//Figure out the depth of the nested arrays and the base name of the class
	int array_depth = 0;
	String base_name = class_name;

	int len = base_name.length();
	// Each "[]" suffix, extra leading "[", or "[L...;" wrapper peeled off adds one array level.
	// "String[][]" gives base "String" at depth 2, later built as "[[Ljava.lang.String;".
	while (len > 0) {
	    if (base_name.endsWith("[]")) {
		base_name = base_name.substring(0, len-2);
	    } else if (base_name.startsWith("[[")) {
		base_name = base_name.substring(1);
	    } else if (base_name.startsWith("[L") && base_name.endsWith(";")) {
		base_name = base_name.substring(2, len-1);
	    } else break;
	    array_depth++;
	    len = base_name.length();
	} //while there are qualifying array nestings

	// Short names such as "String" or "Vector" become fully qualified here before any package
	// search.
	String map_name = (String)CommonClassNameMap.get(base_name);
	if (map_name == null)
	    map_name = base_name;

	//first generate from the name, taking the array depth to the full effect.
	String try_name = MakeClassName(map_name, array_depth);

	//essentially means the given class name was invalid.
	if (try_name == null) {
	    return null;
	}

        try {
	    return Class.forName(try_name);
	}
	catch (Throwable t) {
	    //keep looking
	}

	//we are done now, if it contains a '.', or it starts with an array reference
	if ((map_name.charAt(0) == '[') || (map_name.indexOf('.') >= 0))
	{
	    // A qualified or array-form name that failed above is not searched in other packages.
	    return null;
	}

        //now look from common packages (and common arrays, as well as the objects and primitives).
	for (int i = 0; i < CommonPackageList.length; i++)
	{
	    try_name = MakeClassName(CommonPackageList[i] + map_name, array_depth);
	    try {
		return Class.forName(try_name);
	    }
	    catch (Throwable t) {
		//not in this package
	    }
	} //for each common package

        // Last resort: each package Package.getPackages reports is tried in turn, and the first
        // one holding a class of that simple name wins.
        Package[] package_list = Package.getPackages();
	for (int i = 0; i < package_list.length; i++)
	{
	    try_name = MakeClassName(package_list[i].getName() + "." + map_name, array_depth);
	    try {
		return Class.forName(try_name);
	    }
	    catch (Throwable t) {
		//not in this package
	    }
	} //for each known package

	return null;
    } //ClassFromName(String)

    /**
     * @return the Field for the given field.
     * @param instance to search for the field on
     * @param field_name is the name of the desired field
     */
    public static Field GetMemberField(Object instance, String field_name)
    {
        Field retVal = null;

	try {
	    retVal = instance.getClass().getField(field_name);
	} catch (Exception e) {
	    retVal = null;
	}

        return retVal;
    } //GetMemberField(Object,String)

    /**
     * @return the value of the field for the given field.
     * @param instance to search for the field on
     * @param field is the desired field
     */
    public static Object GetMemberValue(Object instance, Field field)
    {
        Object retVal = null;

	try {
	    retVal = field.get(instance);
	} catch (Exception e) {
	    retVal = null;
	}

        return retVal;
    } //GetMemberValue(Object,Field)

    /**
     * @return the value of the field for the given field.
     * @param instance to search for the field on
     * @param field_name is the name of the desired field
     */
    public static Object GetMemberValue(Object instance, String field_name)
    {
	try {
	    Field field = instance.getClass().getField(field_name);
	    if (field == null)
		return null;

	    return field.get(instance);
	} catch (Throwable t) {
	    return null;
	}

    } //GetMemberValue(Object,String)

    /**
     * @return value indicating whether or not value was succesfully set.
     * @param instance to set the field in
     * @param field_name is the name of the desired field
     * @param value (i.e. object of the appropriate type)
     */
    public static boolean SetMemberValue(Object instance, String field_name, Object value)
    {
        try {
            Field f = instance.getClass().getField(field_name);
            // isInstance is false for every primitive type and for null. So only reference-typed
            // fields can be set here, and a null value is never stored.
            if ((f == null) || !f.getType().isInstance(value))
                return false;

            f.set(instance, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    } //SetMemberValue(Object,String,Object)

    /**
     * @return the byte value of the field, on_error
     * @param instance to read the field from
     * @param field_name is the name of the desired field
     * @param on_error is returned if the field is not correct
     */
    public static byte GetByteMemberValue(Object instance, String field_name, byte on_error)
    {
	try {
            Field f = instance.getClass().getField(field_name);
            // isAssignableFrom between primitive classes holds only for the same type, so only a
            // field declared exactly byte is read. The other primitive getters below follow the
            // same rule. A missing or non-public field gives on_error.
            if ((f == null) || !byte.class.isAssignableFrom(f.getType()))
                return on_error;
	    return  f.getByte(instance);
	} catch (Throwable t) {
	}
	return on_error;
    } //GetByteMemberValue(Object,String,byte)

    /**
     * @return the short value of the field, on_error
     * @param instance to read the field from
     * @param field_name is the name of the desired field
     * @param on_error is returned if the field is not correct
     */
    public static short GetShortMemberValue(Object instance, String field_name, short on_error)
    {
	try {
            Field f = instance.getClass().getField(field_name);
            if ((f == null) || !short.class.isAssignableFrom(f.getType()))
                return on_error;
	    return  f.getShort(instance);
	} catch (Throwable t) {
	}
	return on_error;
    } //GetShortMemberValue(Object,String,short)

    /**
     * @return the int value of the field, on_error
     * @param instance to read the field from
     * @param field_name is the name of the desired field
     * @param on_error is returned if the field is not correct
     */
    public static int GetIntMemberValue(Object instance, String field_name, int on_error)
    {
	try {
            Field f = instance.getClass().getField(field_name);
            if ((f == null) || !int.class.isAssignableFrom(f.getType()))
                return on_error;
	    return  f.getInt(instance);
	} catch (Throwable t) {
	}
	return on_error;
    } //GetIntMemberValue(Object,String,int)

    /**
     * @return the long value of the field, on_error
     * @param instance to read the field from
     * @param field_name is the name of the desired field
     * @param on_error is returned if the field is not correct
     */
    public static long GetLongMemberValue(Object instance, String field_name, long on_error)
    {
	try {
            Field f = instance.getClass().getField(field_name);
            if ((f == null) || !long.class.isAssignableFrom(f.getType()))
                return on_error;
	    return  f.getLong(instance);
	} catch (Throwable t) {
	}
	return on_error;
    } //GetLongMemberValue(Object,String,long)

    /**
     * @return the constructor, or null if not found
     * @param from_class is the class to find the constructor for.
     * @param arg_list are the argument types of the constructor desired.
     */
    public static Constructor GetConstructor(Class from_class, Class[] arg_list)
    {
        try {
	    return from_class.getConstructor(arg_list);
	}
	catch (Exception e) {
	    return null;
	}
    } //GetConstructor

    /**
     * @return An instance of the given class, or null if not able to find the constructor
     * @param from_class is the class to get the instance from.
     */
    public static Object GetInstance(Class from_class)
    {
	return GetInstance(from_class, (Object[])null, DefaultConstructorArgs);
    } //GetInstance(Class)

    /**
     * @return An instance of the given class
     * @param from_class is the class to get the instance from.
     * @param arg1 are the arguments to pass to the constructor
     */
    public static Object GetInstanceArgs(Class from_class, Object arg1)
    {
	Object[] arg_list = new Object[1];
	arg_list[0] = arg1;
	return GetInstance(from_class, arg_list);
    } //GetInstanceArgs(Class,Object)

    /**
     * @return An instance of the given class
     * @param from_class is the class to get the instance from.
     * @param arg1 are the arguments to pass to the constructor
     * @param arg2 are the arguments to pass to the constructor
     */
    public static Object GetInstanceArgs(Class from_class, Object arg1, Object arg2)
    {
	Object[] arg_list = new Object[2];
	arg_list[0] = arg1;
	arg_list[1] = arg2;
	return GetInstance(from_class, arg_list);
    } //GetInstanceArgs(Class,Object,Object)

    /**
     * @return An instance of the given class, or null if not able to find the constructor
     * @param from_class is the class to get the instance from.
     * @param arg_list are the arguments to pass to the constructor
     */
    public static Object GetInstance(Class from_class, Object[] arg_list)
    {
	Class[] arg_types = GetArgTypes(arg_list, " for class constructor: " + from_class.getName());

	return GetInstance(from_class, arg_list, arg_types);
    } //GetInstance(Class,Object[])

    /**
     * @return An instance of the given class, or null if not able to find the constructor
     * @param from_class is the class to get the instance from.
     * @param arg_list are the arguments to pass to the constructor
     * @param arg_types are the classes expected for the argument list.
     */
    public static Object GetInstance(Class from_class, Object[] arg_list, Class[] arg_types)
    {
        // Only public constructors with exactly these parameter types are found. A constructor
        // that throws also yields null.
        try {
            Constructor c = GetConstructor(from_class, arg_types);
            if (c == null)
                return null;
            return c.newInstance(arg_list);
        } catch (Throwable t) {
            //construction failed, fall through to null
        }

        return null;
    } //GetInstance(Class,Object[],Class[])

    /**
     * @return the name of the first class on the call stack, outside of Utilities, that differs from the given class name.
     * @param my_class_name is the class name to skip over.
     */
    public static String GetCallingClass(String my_class_name)
    {
	String  util_class_name = (utilitiesClass == null ? (utilitiesClass = classForName("com.lorsalix.util.Utilities")) : utilitiesClass).getName();
	Throwable  t = new Throwable();
	StackTraceElement[] backtrace = t.getStackTrace();

	if (backtrace == null) {
	    return null;
	}

	// Frame 0 is this method, so the first loop skips every leading Utilities frame. Frames of
	// subclasses carry their own names and are not skipped. The second loop then skips frames of
	// my_class_name and returns the next class.
	int i = 0;
	for (; i < backtrace.length; i++) {
	    String cname = backtrace[i].getClassName();
	    if (cname != null) {
		if (!cname.equals(util_class_name)) {
		    break;
		}
	    }
	} //find outermost caller
	for (; i < backtrace.length; i++) {
	    String cname = backtrace[i].getClassName();
	    if (cname != null) {
		if (!cname.equals(my_class_name)) {
		    return cname;
		}
	    }
	} //find first different caller
	return null;
    } //GetCallingClass(String)

    /**
     * @return a deep clone of the given collection.
     * @param collection is the Collection to deep clone.
     */
    public static Collection DeepClone(Collection collection)
    {
        return DeepClone(collection, new java.util.IdentityHashMap());
    } //DeepClone(Collection)

    /**
     * @return a deep clone of the given collection.
     * @param collection is the Collection to deep clone.
     * @param ref_map is the map tracking copies already deep cloned
     */
    public static Collection DeepClone(Collection collection, java.util.Map ref_map)
    {
        Collection retVal = (Collection)ref_map.get(collection);

        // containsKey keeps an original whose recorded copy is null from being tried again.
        if ((retVal == null) && !ref_map.containsKey(collection))
        {
            // The copy needs a public no-argument constructor of the same class. It is recorded in
            // ref_map before its elements are copied, so reaching the same original again during
            // the copy returns this partly filled copy instead of recursing.
            retVal = (Collection)GetInstance(collection.getClass());

            if (retVal != null)
            {
                ref_map.put(collection, retVal);
                Iterator iter = collection.iterator();
                while (iter.hasNext())
                {
                    retVal.add(DeepClone(iter.next(), ref_map));
                } //while more in the list
            } //if have a clone
        } //if we haven't done this yet

        return retVal;
    } //DeepClone(Collection,Map)

    /**
     * @return a deep clone of the given map.
     * @param map is the Map to deep clone.
     */
    public static java.util.Map DeepClone(java.util.Map map)
    {
        return DeepClone(map, new java.util.IdentityHashMap());
    } //DeepClone(Map)

    /**
     * @return a deep clone of the given map.
     * @param map is the Map to deep clone.
     * @param ref_map is the map tracking copies already deep cloned
     */
    public static java.util.Map DeepClone(java.util.Map map, java.util.Map ref_map)
    {
        java.util.Map retVal = (java.util.Map)ref_map.get(map);
	if ((retVal == null) && !ref_map.containsKey(map))
        {
	    Class map_class = map.getClass();

	    // Only the exact TreeMap class is special-cased, so its ordering survives the copy. Its
	    // comparator is replaced by a fresh instance of the same class when one can be built, and
	    // shared otherwise. Other maps, TreeMap subclasses included, need a public no-argument
	    // constructor.
	    if (map_class.equals(treeMapClass == null ? (treeMapClass = classForName("java.util.TreeMap")) : treeMapClass))
	    {
		//handle sorted trees different, they really need their comparator.
		java.util.TreeMap tm = (java.util.TreeMap)map;
		java.util.Comparator tm_c = tm.comparator();
		java.util.Comparator c = tm_c;
		if (tm_c != null) try {
		    c = (java.util.Comparator)GetInstance(tm_c.getClass());
		    if (c == null)
			c = tm_c;
		}
		catch (Throwable t) {
		    c = tm_c;
		}
	        retVal = new java.util.TreeMap(c);
	    }
	    else retVal = (java.util.Map)GetInstance(map.getClass());

            if (retVal != null)
            {
                ref_map.put(map, retVal);
                java.util.Iterator iter = map.entrySet().iterator();
                while (iter.hasNext())
                {
                    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();

                    // Keys are deep-copied as well as values, so lookups in the copy rest on the
                    // copied keys' equals and hashCode.
                    Object copied_key = DeepClone(key, ref_map);
                    Object copied_value = DeepClone(value, ref_map);
                    retVal.put(copied_key, copied_value);
                } //while more in the map
            } //if have a clone
        } //if we haven't done this yet

        return retVal;
    } //DeepClone(Map,Map)

    /**
     * @return a deep clone of the given array.
     * @param list is the Object[] to deep clone.
     */
    public static Object[] DeepClone(Object[] list)
    {
        return DeepClone(list, new java.util.IdentityHashMap());
    } //DeepClone(Object[])

    /**
     * @return a deep clone of the given array.
     * @param list is the Object[] to deep clone.
     * @param ref_map is the map tracking copies already deep cloned
     */
    public static Object[] DeepClone(Object[] list, java.util.Map ref_map)
    {
        Object[] retVal = (Object[])ref_map.get(list);

        if ((retVal == null) && !ref_map.containsKey(list))
        {
            if (list == null)
                retVal = null;
            else {
                // The copy is always an Object[], whatever the component type of the source array.
                retVal = new Object[list.length];

                ref_map.put(list, retVal);
                for (int i = 0; i < list.length; i++)
                {
                    retVal[i] = DeepClone(list[i], ref_map);
                } //for each entry in the list
            } //if found list
        } //if haven't already done this one.

        return retVal;
    } //DeepClone(Object[],Map)

    /**
     * @return a deep clone of the given Object.
     * @param to_copy is the Object to deep clone.
     */
    public static Object DeepClone(Object to_copy)
    {
        // Each top-level call starts a new ref_map, so shared references are preserved only within
        // a single call.
        return DeepClone(to_copy, new java.util.IdentityHashMap());
    } //DeepClone(Object)

    /**
     * @return a deep clone of the given Object.
     * @param to_copy is the Object to deep clone.
     * @param ref_map is the map tracking copies already deep cloned
     */
    public static Object DeepClone(Object to_copy, java.util.Map ref_map)
    {
	if (to_copy == null)
	    return null;

        Object retVal = ref_map.get(to_copy);

        if ((retVal == null) && !ref_map.containsKey(to_copy))
        {
            try
            {
		// Order of preference: DeepCloneable, then a public deep_clone(Map) method, then the Map,
		// Collection and Object[] overloads, then clone(). If none applies, the original itself is
		// recorded and shared.
		retVal = to_copy;

                /* make life easier and delegate all of the work to objects as possible.
                 */
                if (to_copy instanceof com.lorsalix.util.DeepCloneable) {
                    DeepCloneable dc = (DeepCloneable)to_copy;
                    retVal = dc.deep_clone(ref_map);
                    ref_map.put(to_copy, retVal);
                    return retVal;
		} //if implements DeepCloneable

		Method copy = GetInstanceMethod(to_copy, DeepCloneMethod, DeepCloneMethodArgs);
                if (copy != null)
		{
		    Object[] arg_list = new Object[1];
		    arg_list[0] = ref_map;
                    retVal = copy.invoke(to_copy, arg_list);
		}
		else if (to_copy instanceof java.util.Map)
		    retVal = DeepClone((java.util.Map)to_copy, ref_map);
		else if (to_copy instanceof java.util.Collection)
		    retVal = DeepClone((java.util.Collection)to_copy, ref_map);
		else if (to_copy instanceof Object[])
		    retVal = DeepClone((Object[])to_copy, ref_map);
                else {
                    copy = GetInstanceMethod(to_copy, "clone", null);
                    if (copy != null)
                        retVal = copy.invoke(to_copy, null);
                    ref_map.put(to_copy, retVal);
                    /* now, does it make sense to include the other builtin types?
                     * Before them, you have things like Date, Color and Paint.
                     * All of which, you don't want deep cloned anyhow.
                     * Really, only map and collection (and these are covered above)
                     */
                }
                if (retVal == null) // a map or collection that has no copy is shared
                    retVal = to_copy;

            } catch (Throwable t) {
                // Any failure logs and records the original, so later references to it share it
                // rather than retry.
                LogError(t);
		retVal = to_copy;
                if (retVal == null) // Doesn't look like it could be, it sure shouldn't be, anyhow.
                    retVal = to_copy;
                ref_map.put(to_copy, retVal);
            }
        } //if haven't already done tihs one

        return retVal;
    } //DeepClone(Object,Map)

    /**
     *	Low level test of utilities
     */
    public static void main(String[] argv)
    {
        boolean verbose = false;

	// Arguments run in order, so -verbose affects only those after it. An argument without a known
	// prefix is run through SystemSubstitution.
	for (int i = 0; i < argv.length; i++)
	{
	    if (argv[i].equals("-verbose")) {
		verbose = true;
	    } else if (argv[i].startsWith(test_arg_hash)) {
	        String value = argv[i].substring(test_arg_hash.length());
		long hash = StringHash(value);
		System.out.println("StringHash(\"" + value + "\") is: " + hash + " == 0x" + Long.toHexString(hash));
	    } else if (argv[i].startsWith(test_arg_match)) {
	        String pattern = argv[i].substring(test_arg_match.length());

		if (verbose) System.out.println("MatchSystemSubstitutionPattern(\"" + pattern + "\") is:");
		File[] list = MatchSystemSubstitutionPattern(pattern);
		if (list != null)
		{
		    for (int ii = 0; ii < list.length; ii++)
		    {
			String outline = "  " + list[ii].getPath();
			if (verbose)
			{
			   if (list[ii].isDirectory())
			       outline += "/";
			   if (list[ii].canRead())
			       outline += " r";
			   else outline += " -";
			   if (list[ii].canWrite())
			       outline += "w";
			   else outline += "-";
			   outline += (" " + list[ii].length());
			   outline += (" " + (new Date(list[ii].lastModified())));
			   if (list[ii].isHidden())
			       outline += " hidden";
		    	} //if should be verbose
			System.out.println(outline);
		    } //for ech match
		} //if found matches
		if (verbose) System.out.println("MatchSystemSubstitutionPattern(\"" + pattern + "\") done.");
	    } else if (argv[i].startsWith(test_arg_parent)) {
	        String pattern = argv[i].substring(test_arg_parent.length());

		java.io.File result = GetParentDirectory(pattern);
		System.out.println("GetParentDirectory(\"" + pattern + "\") is: " + result.getPath());
	    } else if (argv[i].startsWith(test_arg_pattern)) {
	        String pattern = argv[i].substring(test_arg_pattern.length());

		java.util.regex.Pattern result = SystemSubstitutionPattern(pattern);
		System.out.println("SystemSubstitutionPattern(\"" + pattern + "\") is: " + result.pattern());
	    } else if (argv[i].startsWith(test_method_invoke)) {
	        String method_call = argv[i].substring(test_method_invoke.length());

		Object obj = GetMethodValue((utilitiesClass == null ? (utilitiesClass = classForName("com.lorsalix.util.Utilities")) : utilitiesClass), method_call);
		System.out.println("GetMethodValue on \"" + method_call + "\") is: " + obj);
	    } else {
		String subs = SystemSubstitution(argv[i]);
		if (verbose)
		    System.out.println("SystemSubstitution(\"" + argv[i] + "\") is \"" + subs + "\"");
		else System.out.println(subs);
	    }
	} //for each entry
    } //main(String[])

	/**
	 * Looks up a class by name, converting ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class classForName(final String className)
	{
		// The checked ClassNotFoundException is wrapped in an Error so this can be called from
		// static field initializers such as DeepCloneMethodArgs.
		try
		{
			return Class.forName(className);
		}
		catch (final ClassNotFoundException ex)
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
		}
	}

	/**
	*	Class defining sequence variables within system substitution
	*	It is expected that there is a 1:1 relationship between sequence variables
	*	and sequence variable objects.
	*/
	static class SequenceVariableClass {
		/**
		*	Number base
		*/
		int base = 10;
		/**
		*	Current value to return
		*/
		long current = 0;
		/**
		*	Increment value after using current value
		*/
		long increment = 1;
		/**
		*	Modulo value: current = current % modulo
		*/
		long modulo = 0;
		/**
		*	String containing the full regular expression to handle this item.
		*/
		String regex = null;
		/**
		*	Minimum number of digits of a value
		*/
		int width = 1;

		public SequenceVariableClass(String[] params)
		{
			// params[0] is the name. Each later item is a one-letter code and its value, such as
			// "b16", "i100", "+2", "-1", "%60" or "w4". Base must lie in 2..36 and width in
			// 1..100; a bad or empty item is logged and ignored.
			for (int i = 1; i < params.length; i++)
			{
				try {
					char ptype = params[i].charAt(0);
					switch (ptype)
					{
						case 'b':	//radix
							base = Utilities.ParseInteger(params[i].substring(1), 2, 36);
						break;
						case 'i':	//initial value
							current = Utilities.ParseLong(params[i].substring(1));
						break;
						case '+':	//increment
							increment = Utilities.ParseLong(params[i].substring(1));
						break;
						case '-':	//decrement
							increment = 0 - Utilities.ParseLong(params[i].substring(1));
						break;
						case '%':	//modulo
							modulo = Utilities.ParseLong(params[i].substring(1));
						break;
						case 'w':	//width
							width = Utilities.ParseInteger(params[i].substring(1), 1, 100);
						break;
						default:
							Logger.LogError("Invalid sequence variable \"" + params[0] + "\" parameter ignored: " + params[i]);
						break;
					} //switch type of parameter
				} //try to parse the parameter;
				catch (Throwable t) {
					Logger.LogError("Invalid sequence variable \"" + params[0] + "\" parameter ignored: " + params[i]);
					Logger.LogError(t);
				}
			} //for each remaining parameter.
			// Registers under its name, replacing any earlier entry of that name.
			SequenceVariables.put(params[0], this);
		} //SequenceVariableClass(String[])

		/**
		* @return the regular expression matching values of this sequence.
		*/
		synchronized String getRegex()
		{
			// Built once and cached. Base 8 with width 1 gives "[01234567]{1,}", and base 16 with
			// width 4 gives "[0-9a-fA-F]{4,}".
			if (regex == null)
			{
				if (base < 10)
					regex = "[" + DecimalDigits.substring(0, base) + "]";
				else if (base == 10)
					regex = "\\d";
				else if (base == 11)
					regex = "[0-9aA]";
				else if (base == 12)
					regex = "[0-9abAB]";
				else if (base == 36)
					regex = "\\w";
				else {
					//the last letter digit of the base, e.g. base 13 is [0-9a-cA-C]
					String end_digit = AlphaDigits.substring(base-11, base-10);
					regex = "[0-9a-" + end_digit.toLowerCase() + "A-" + end_digit.toUpperCase() + "]";
				}
				regex += "{" + width + ",}";
			}
			return regex;
		} //getRegex() [sequence substitution]

		/**
		* @return the value of this sequence.
		*/
		synchronized String getValue()
		{
			// The modulo is applied before formatting, and only when it is greater than 2. With i9
			// and %10 the values run 9, 0, 1, and so on.
			if (modulo > 2)
				current = current % modulo;

			// The value is formatted before it advances: b16 w4 i255 first yields "00ff".
			String ret_val = ZeroPad(current, width, base);
			current += increment;

			return ret_val;
		} //getValue() [sequence substitution]
	};

} //Utilities
