/*
 * Records and logs a tree of observed call stacks. While tracing is on, for every thread or for
 * one thread, LogTrace walks the current stack from the outermost frame inward and increments one
 * node per frame. Each node therefore counts the traced calls that passed through that frame by
 * that path. DumpLogTrace walks the tree depth first and logs each node with indentation, count
 * and percentages, skipping nodes below a threshold together with their subtrees.
 */
package com.lorsalix.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CallTrace {

    public final static String version_string =
    "$Id: CallTrace.java,v 1.4 2007/04/27 16:15:50 rroe Exp $";

    private static Hashtable root = new Hashtable();
    private static boolean no_trace = true;
    private static Thread to_trace = null;

    public static synchronized void LogTraceOn() {
	LogTraceOn(null);
    }

    public static synchronized void LogTraceOnCurrent() {
	LogTraceOn(Thread.currentThread());
    }

    public static synchronized void LogTraceOn(Thread which) {
	no_trace = false;
	to_trace = which;
    }

    public static synchronized void LogTraceOff() {
	no_trace = true;
	to_trace = null;
    }

    public static void LogTrace() {
        if (no_trace)
	    return;
	if (to_trace != null)
	    if (to_trace != Thread.currentThread())
		return;

	// Index 0 of the captured stack is LogTrace and the last index is the outermost frame, so
	// nodes under root are outermost frames and the loop stops before LogTrace itself.
	Throwable throwable = new Throwable();

	StackTraceElement[] stack = throwable.getStackTrace();

	int i = stack.length - 1;

	CallTrace ct = GetTraceElement(root, stack[i]);

	i--;

	// Element 0 is this function, so stop before it
	for (; i > 0; i--) {
	    ct = ct.addElement(stack[i]);
	}
	return;
    }

    public static void DumpLogTrace() {
	DumpLogTrace(Logger.Significant);
    }

    public static void DumpLogTrace(int level) {
	DumpLogTrace(level, 0);
    }

    public static void DumpLogTrace(int level, long threshold) {
	DumpLogTrace(level, threshold, root, "CallTrace: ", 0, 0);
    }

    private static void DumpLogTrace(int level, long threshold,
	Hashtable table, String prefix, long parent_count, long root_count) {
	if (table == null)
	    return;

	// Holding the table's lock keeps GetTraceElement from adding entries while the iterator runs.
	synchronized (table) {
	    Iterator iter = table.entrySet().iterator();
	    while (iter.hasNext()) {
		Map.Entry entry = (Map.Entry) iter.next();
		StackTraceElement ste = (StackTraceElement) entry.getKey();
		CallTrace ct = (CallTrace) entry.getValue();
		ct.dump(level, threshold, prefix, ste,
		    parent_count, root_count);
	    }
	}
    }

    private static CallTrace GetTraceElement(Hashtable table,
	StackTraceElement element) {
	synchronized (table) {
	    // Frames are keyed by StackTraceElement equality, which includes the line, so calls made
	    // from different lines of one method become separate nodes.
	    CallTrace ct = (CallTrace) table.get(element);
	    if (ct == null) {
		ct = new CallTrace();
		table.put(element, ct);
	    }
	    ct.observed();
	    return ct;
	}
    }

    private long count;
    private Hashtable kids;

    private CallTrace() {
	count = 0;
	kids = null;
    }

    private synchronized CallTrace addElement(StackTraceElement e) {
	if (kids == null)
	    kids = new Hashtable();
	return GetTraceElement(kids, e);
    }

    private synchronized void observed() {
	count += 1;
    }

    /**
     * Works in integer hundredths of a percent: 1 of 3 gives 3333 and then "33.33". Callers only
     * pass a positive out_of.
     */
    private synchronized String to_percent(long count, long out_of) {
	long percentTimes100 = (10000 * count) / out_of;
	long percent = percentTimes100 / 100;
	long tenths = (percentTimes100 / 10) % 10;
	long hundredths = percentTimes100 % 10;
	return "" + percent + "." + tenths + hundredths;
    }

    private synchronized void dump(int level, long threshold,
	String prefix, StackTraceElement ste,
	long parent_count, long root_count) {
	if (count < threshold)
	    return;

	String percent_str = "";

	if (parent_count > 0 && count > 0) {
	    // For display purposes only
	    percent_str = " %" + to_percent(count, parent_count) +
		" of parent.";
	    // Top-level nodes get no percentages and pass root_count 0 down, so their children become
	    // the reference root. With counts 10, 10 and 4 on three levels, the second logs "%100.00
	    // of parent." and the third logs "%40.00 of parent. %40.00 of root."
	    if (root_count == 0)
		root_count = count; // Must be the root
	    else
		percent_str = percent_str + " %" +
		    to_percent(count, root_count) + " of root.";
	}

	Logger.LogIt(level, prefix + ste + " count=" +
	    count + percent_str);
	if (kids != null)
	    DumpLogTrace(level, threshold, kids,
		prefix + "  ", count, root_count);
    }
}
