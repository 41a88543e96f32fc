package com.lorsalix.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
If the rollover is set to a value greater than 0 then it represents the
milliseconds between rollovers, that is the frequency by which output files
will be created. Each new file name is passed through
Utilities.SystemSubstitution(). If rollover is zero then no rollover will be
used but the output file will be appended to existing files. If rollover is
less than 0 then the output is sent to the logger with the log level being
-rollover.
*/
public class HealthMonitor
extends LoggerThread
implements ObjectParamCtrl
{
    /** Class version string. */
    public static final String version_string = "$Id: HealthMonitor.java,v 1.9 2008/05/22 00:14:21 maintainer Exp $";

    /** Default name prefix. */
    public static final String DefaultName = "HealthMonitor";

    /** Default delimiter string. */
    public static final String DefaultDelimiter = "\t";

    /** New line string. The value of the system property "line.separator". */
    public static final String NewLine = System.getProperty("line.separator");

    /** Default elapsed milliseconds between health checks. */
    public static final long DefaultInterval = 10 * 60 * 1000L;

    /** Default consecutive failure limit. */
    public static final int DefaultConsecutiveFailureLimit = 10;

    /** Default output components. */
    public static final String[] DefaultOutputSpec = new String[] {
        "Timestamp()", "Memory(name=Total)", "Memory(name=Actual)",
        "Threads()"
    };

    /** Class alias list. */
    private static ObjectParsingClassMap MyClassAliasListRef = null;

    /**
    Returns the class alias map, creating it on first use.
    */
    public static ObjectParsingClassMap MyClassAliasList() {
        // Locks on the class's version string so that callers racing on first use build the alias
        // map only once.
        synchronized (version_string) {
            // MyObjectParser's static initializer calls this method, so MyClassAliasListRef must
            // stay declared above it. Declared below, its "= null" initializer would run
            // afterwards and drop the map that was just built.
            if (MyClassAliasListRef == null) {
                MyClassAliasListRef = ObjectParsing.NewAliasMap();
                MyClassAliasListRef.addAlias("Memory", com.lorsalix.util.HealthMonitorOutputSpecMemory.class);
                MyClassAliasListRef.addAlias("Threads", com.lorsalix.util.HealthMonitorOutputSpecThreads.class);
                MyClassAliasListRef.addAlias("Timestamp", com.lorsalix.util.HealthMonitorOutputSpecTimestamp.class);
            }
        }
        return MyClassAliasListRef;
    }

    /**
    Uses MyClassAliasList() to map an alias to a class.
    */
    public static Class ClassFromMap(String class_name) {
        return MyClassAliasList().classFromMap(class_name);
    }

    /** Default parser used for processing parameters. */
    public static final ObjectParser MyObjectParser = new ObjectParser(MyClassAliasList(), com.lorsalix.util.HealthMonitor.class);



    /** Number of calls to get health data. */
    protected long calls = 0L;

    /** Number of consecutive failures which indicates process failure. */
    protected int consecutive_failure_limit = DefaultConsecutiveFailureLimit;

    /** Delimiter for raw data display. */
    protected String delimiter = DefaultDelimiter;

    /** Whether to display a heading before each file. */
    protected boolean heading = true;

    /** Milliseconds between status checks. */
    protected long interval = DefaultInterval;

    /** Name of output file. */
    protected String output_name;

    /** Time for next output file. */
    protected long output_next = 0L;

    /** Health components. */
    protected Vector output_spec = new Vector();

    /** Current output stream. */
    protected PrintStream output_stream = null;

    /** Current output string (if handled specially). */
    protected String output_string = null;

    /** Milliseconds between output files. */
    protected long rollover = 0L;



    /** Default constructor. */
    public HealthMonitor() {
        // The cast picks the Map constructor, since a bare null would match both one-argument
        // constructors. Going through the Map constructor also starts the thread.
        this((Map) null);
    }

    /** Constructor with parameters. */
    public HealthMonitor(String params) {
        this(MyObjectParser.mapFromString(params));
    }

    /** Constructor with parameters. */
    public HealthMonitor(Map params) {
        // Only the one-argument constructors start the thread. The named constructors leave
        // start() to the caller.
        this(DefaultName, params);
        // Called after all parameters are applied, so run() sees the configured interval and
        // output settings.
        start();
    }

    /** Constructor with name and parameters. */
    public HealthMonitor(String name, String params) {
        this(name, MyObjectParser.mapFromString(params));
    }

    /** Constructor with name and parameters. */
    public HealthMonitor(String name, Map params) {
        super(name);
        // The pattern is expanded by Utilities.SystemSubstitution each time a file is opened, so
        // each rollover file can get a different name.
        output_name = name + "_%dt.txt";
        // The defaults are installed before parameters are applied. "output_spec" then replaces
        // them, while "output_spec_add" appends to them.
        set_spec(DefaultOutputSpec);
        // A daemon thread, so the monitor never keeps the JVM alive by itself.
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        // Applied last, so parameters override every default above, including name and priority.
        set_params(params);
    }



    /**
    Extends ObjectParsing.SetParams(params, this)
    */
    public void set_params(Map params) {
        if (params != null) ObjectParsing.SetParams(params, this);
    }

    /**
    Supports parameters "delimiter", "interval" and "output_spec".
    */
    public void set_param(String name, Object value) {
        if (name.equals("delimiter")) {
            delimiter = (value == null) ? DefaultDelimiter : value.toString();
        } else if (name.equals("heading")) {
            heading = ObjectParsing.ParseBoolean(value, true);
        } else if (name.equals("interval")) {
            interval = ObjectParsing.ParseLong(value, DefaultInterval);
        } else if (name.equals("name")) {
            if (value != null) setName(value.toString());
        } else if (name.equals("output_spec")) {
            set_spec(value);
        } else if (name.equals("output_spec_add")) {
            add_to_spec(value);
        } else if (name.equals("output_name")) {
            if (value != null) output_name = value.toString();
        } else if (name.equals("priority")) {
            int priority = ObjectParsing.ParseInt(value, Thread.MIN_PRIORITY);
            setPriority(priority);
        } else if (name.equals("rollover")) {
            // Sign selects the mode. For example, 3600000 opens a new file each hour, 0 appends to
            // a single file, and -3 logs each row at level 3.
            rollover = ObjectParsing.ParseLong(value, 0L);
        } else {
            Logger.LogError(this, "Unrecognized parameter: " + name +
                " value: " + value);
        }
    }

    /**
    Defines the output spec.
    */
    public void set_spec(Object spec) {
        output_spec = new Vector();
        // A null spec restores the defaults. An empty List or array leaves the spec empty.
        if (spec == null) {
            spec = DefaultOutputSpec;
        }
        add_to_spec(spec);
    }

    /**
    Extends the output spec. Processes strings into HealthMonitorOutputSpec
    components.
    */
    public void add_to_spec(Object spec) {
        // Lists and arrays are flattened recursively. Strings are parsed through the alias map,
        // and any other object is stored unchanged.
        if (spec instanceof List) {
            Iterator iter = ((List) spec).iterator();
            while (iter.hasNext()) add_to_spec(iter.next());
        } else if (spec instanceof Object[]) {
            Object[] list = (Object[]) spec;
            for (int i = 0; i < list.length; i++) add_to_spec(list[i]);
        } else if (spec instanceof String) {
            output_spec.add(object_from_string(spec.toString()));
        } else {
            output_spec.add(spec);
        }
    }

    /**
    Displays the health status over time.
    */
    public void run() {
        // The count covers failures in a row only; any success resets it to zero.
        int consecutive_failures = 0;
        while (true) {
            // Waits before the first check, so the first row appears one interval after start.
            // terminate() interrupts the wait and ends the thread.
            Utilities.WaitFor(interval, 1);
            if (terminated()) break;
            calls++;
            if (display_status(false)) {
                // status was successfully displayed
                consecutive_failures = 0;
            } else {
                consecutive_failures++;
                // Uses ">" rather than ">=", so the default limit of 10 ends the thread on the
                // 11th failure in a row.
                if (consecutive_failures > consecutive_failure_limit) {
                    close_output();
                    Logger.LogSignificant(this, getName() +
                        " terminated.");
                    return;
                }
            }
        }
        close_output();
    }

    /**
    Returns the current output as a string. The null value means the raw
    output is being handled in some other fashion.
    */
    public String get_output_string() {
        // Non-null only when output_name is "java.lang.String". In that mode it holds the heading
        // plus the most recent row.
        return output_string;
    }

    /**
    Displays the current health status to the currently configured output.
    @return true if the status can be displayed without error.
    */
    public boolean display_status(boolean do_close) {
        // Catches Throwable so the monitor thread survives errors, and false feeds the failure
        // count. A file that cannot be opened is not a failure here: set_output logs it, and the
        // row goes to the logger instead.
        try {
            set_output();
            Object[] health = get_health();
            display(health);
            // run() passes false so the file stays open between checks.
            if (do_close) close_output();
            return true;
        } catch (Throwable t) {
            Logger.LogWarning(this, t);
            return false;
        }
    }

    /**
    Gets the names to use for the health data elements.
    */
    public String[] get_health_names() {
        // Entries are index-aligned with get_health() and get_health_heading().
        int len = output_spec.size();
        String[] ret_val = new String[len];
        for (int i = 0 ; i < len; i++) {
            Object obj = output_spec.get(i);
            if (obj instanceof HealthMonitorOutputSpec) {
                HealthMonitorOutputSpec entry = (HealthMonitorOutputSpec) obj;
                ret_val[i] = entry.get_health_field_name();
            } else {
                ret_val[i] = obj.getClass().getName();
            }
        }
        return ret_val;
    }

    /**
    Gets the headings to use for the health data elements.
    */
    public String[] get_health_heading() {
        int len = output_spec.size();
        String[] ret_val = new String[len];
        for (int i = 0 ; i < len; i++) {
            Object obj = output_spec.get(i);
            if (obj instanceof HealthMonitorOutputSpec) {
                HealthMonitorOutputSpec entry = (HealthMonitorOutputSpec) obj;
                ret_val[i] = entry.get_health_field_label();
            } else {
                ret_val[i] = obj.getClass().getName();
            }
        }
        return ret_val;
    }

    /**
    Gets the current values for the health data elements.
    */
    public Object[] get_health() {
        int len = output_spec.size();
        Object[] ret_val = new Object[len];
        for (int i = 0 ; i < len; i++) {
            ret_val[i] = output_spec.get(i);
            // A failing element is logged and replaced by its empty_status (or null). The row is
            // still written and does not count as a failed check. Elements that are not specs are
            // emitted as the object itself.
            if (ret_val[i] instanceof HealthMonitorOutputSpec) {
                HealthMonitorOutputSpec entry = (HealthMonitorOutputSpec) ret_val[i];
                try {
                    ret_val[i] = entry.get_health_field();
                } catch (Throwable t) {
                    Logger.LogWarning(this, t);
                    if (entry instanceof HealthMonitorOutputSpecBase) {
                        ret_val[i] = ((HealthMonitorOutputSpecBase) entry).empty_status;
                    } else {
                        ret_val[i] = null;
                    }
                }
            }
        }
        return ret_val;
    }

    /**
    Extends thread_status with calls.
    */
    public String thread_status() {
        // Prepends ",calls=N" to the superclass status.
        return (",calls=" + calls + super.thread_status());
    }

    /**
    Converts health data to a string.
    */
    protected String toString(Object[] health) {
        // Null or empty arrays give "". Nested arrays and lists are flattened with the same
        // delimiter, so {1, {2, 3}} with a tab delimiter becomes "1\t2\t3". A null element leaves
        // an empty field.
        String ret_val = "";
        if (health != null) { if (health.length > 0) {
            ret_val = toString(health[0]);
            for (int i = 1; i < health.length; i++) {
                ret_val = ret_val + delimiter + toString(health[i]);
            }
        }}
        return ret_val;
    }

    /**
    Converts an object element in the health data to a string.
    */
    protected String toString(Object health) {
        String ret_val = "";
        if (health == null) {
        } else if (health instanceof Object[]) {
            ret_val = toString((Object[]) health);
        } else if (health instanceof List) {
            ret_val = toString(((List) health).iterator());
        } else if (health instanceof Iterator) {
            ret_val = toString((Iterator) health);
        } else if (health instanceof byte[]) {
            // Primitive arrays are not Object[], so each type needs its own branch.
            byte[] list = (byte[]) health;
            if (list.length > 0) {
                ret_val = ret_val + list[0];
                for (int i = 1; i < list.length; i++) {
                    ret_val = ret_val + delimiter + list[i];
                }
            }
        } else if (health instanceof short[]) {
            short[] list = (short[]) health;
            if (list.length > 0) {
                ret_val = ret_val + list[0];
                for (int i = 1; i < list.length; i++) {
                    ret_val = ret_val + delimiter + list[i];
                }
            }
        } else if (health instanceof int[]) {
            int[] list = (int[]) health;
            if (list.length > 0) {
                ret_val = ret_val + list[0];
                for (int i = 1; i < list.length; i++) {
                    ret_val = ret_val + delimiter + list[i];
                }
            }
        } else if (health instanceof long[]) {
            long[] list = (long[]) health;
            if (list.length > 0) {
                ret_val = ret_val + list[0];
                for (int i = 1; i < list.length; i++) {
                    ret_val = ret_val + delimiter + list[i];
                }
            }
        } else if (health instanceof float[]) {
            float[] list = (float[]) health;
            if (list.length > 0) {
                ret_val = ret_val + list[0];
                for (int i = 1; i < list.length; i++) {
                    ret_val = ret_val + delimiter + list[i];
                }
            }
        } else if (health instanceof double[]) {
            double[] list = (double[]) health;
            if (list.length > 0) {
                ret_val = ret_val + list[0];
                for (int i = 1; i < list.length; i++) {
                    ret_val = ret_val + delimiter + list[i];
                }
            }
        } else {
            ret_val = LoggerDisplay.ToString(health);
        }
        return ret_val;
    }

    /**
    Converts the elements in the iterator to a string.
    */
    protected String toString(Iterator iter) {
        // Consumes the iterator, so an Iterator element renders its contents only on its first
        // display.
        String ret_val = "";
        if (iter.hasNext()) {
            ret_val = toString(iter.next());
            while (iter.hasNext()) {
                ret_val = ret_val + delimiter + toString(iter.next());
            }
        }
        return ret_val;
    }

    /**
    Responsible for initializing the output stream.
    */
    protected synchronized void set_output() {
        // Any open file is closed. output_next serves as a flag here: 0 means the heading has not
        // yet been logged, 1 means it has.
        if (rollover < 0) {
            // Display directly to the log
            close_output();
            if ((output_next == 0) && heading) display(get_health_heading());
            output_next = 1L;

        } else {
            long now = System.currentTimeMillis();
            // With rollover 0, output_next stays 0 and the file is never closed here. With
            // rollover positive, the switch happens at the first check at or after output_next.
            if ((output_stream != null) && (rollover > 0) &&
                (output_next <= now)) {
                close_output();
            }
            if (output_stream == null) {
                // This special name collects output in memory instead of a file. output_stream
                // stays null, so every call resets the string and re-adds the heading. Rollover
                // has no effect in this mode.
                if (output_name.equals("java.lang.String")) {
                    output_string = "";
                    if (heading) display(get_health_heading());
                } else {
                    String fname = Utilities.SystemSubstitution(output_name);
                    try {
                        // Append mode extends an existing file with the same expanded name. The
                        // heading is written again at each opening.
                        output_stream = new PrintStream(
                            new FileOutputStream(fname, true));
                        // Measured from the opening time. With rollover 3600000 and a 600000
                        // interval, the next file opens at the first check at least an hour later.
                        if (rollover > 0) output_next = now + rollover;
                        Logger.LogSignificant(this, "New system health file: " +
                            fname);
                        if (heading) display(get_health_heading());
                    } catch (Throwable t) {
                        // output_stream stays null, so this row goes to the logger and the open is
                        // retried on the next call.
                        Logger.LogError(this, "Unable to create PrintStream for " +
                            fname);
                        Logger.LogError(this, t);
                    }
                }
            }
        }
    }

    /**
    Closes and removes the current output stream.
    */
    protected synchronized void close_output() {
        // The stream is dropped even if closing fails, so the next set_output opens a fresh one.
        if (output_stream != null) {
            try {
                output_stream.flush();
                output_stream.close();
            } catch (Throwable t) {
                Logger.LogError(this, "Close output PrintStream error.");
                Logger.LogError(this, t);
            }
            output_stream = null;
        }
    }

    /**
    Displays the health data to the output stream.
    @see #set_output()
    */
    protected synchronized void display(Object[] health) {
        String output = toString(health);
        // Precedence is file, then in-memory string, then logger.
        if (output_stream != null) {
            output_stream.println(output);
        } else if (output_string != null) {
            output_string = output_string + output + NewLine;
        } else {
            int log_level = Logger.Significant;
            if (rollover < 0) {
                // For example, rollover -2 logs at level 2. Otherwise level 4 is used, which also
                // covers a file that failed to open.
                log_level = (int) -rollover;
            }
            Logger.Log(this, log_level, output);
        }
    }

    /**
    Creates an instance of a health element from a string.
    */
    protected Object object_from_string(String spec) {
        // For example, "Memory(name=Total)" builds a HealthMonitorOutputSpecMemory with its name
        // parameter set.
        return ObjectParsing.ObjectFromString(this, spec,
            MyClassAliasList());
    }
}
