/*
 * Builds a command as a list of string arguments, launches it once through Runtime.exec, and hands
 * out lazily created streams for the child's stdin, stdout and stderr. Every setter refuses
 * changes once process is non-null, so all configuration must come before the first call to
 * run_process, stdin, stdout, stderr or waitForCompletion, since each of these starts the process
 * if needed. Output can be drained by daemon ReaderThreads that either log each line or append it
 * to the shared retained_lines vector. Each thread registers in thread_list and removes itself
 * with notifyAll when its stream ends, and waitForCompletion waits on that list.
 */
package com.lorsalix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalProcess extends Logger {

    public static final String
	version_string =
	"$Id: ExternalProcess.java,v 1.1 2009/04/23 22:12:07 devuser Exp $";

    public static final String
	StdErrWhat = "stderr",
	StdOutWhat = "stdout";

    /**
     * Empty array passed to toArray so the copy comes back typed as String[].
     */
    private static final String[] CmdType = new String[0];

    protected final ArrayList command = new ArrayList();
    protected String[] environment = null;
    /**
     * Defaults to true, so unless set_no_input(false) is called before launch, the child's stdin
     * is closed at start and stdin() returns null.
     */
    protected boolean no_input = true;
    protected Process process = null;
    protected Vector retained_lines = null;
    protected PrintWriter stdin_writer = null;
    protected BufferedReader stdout_reader = null, stderr_reader = null;
    protected File working_dir = null;

    protected final Vector thread_list = new Vector();

    public ExternalProcess() {}

    public ExternalProcess(Object command_args) {
	set_command(command_args);
    }

    public ExternalProcess(Object command_args,
			   File working_dir) {
	this.working_dir = working_dir;
	set_command(command_args);
    }

    public ExternalProcess(Object command_args,
			   String[] environment,
			   File working_dir) {
	this.environment = environment;
	this.working_dir = working_dir;
	set_command(command_args);
    }

    /**
     * After launch this returns false and leaves the existing command untouched.
     */
    public synchronized boolean set_command(Object command_args) {
	boolean ret_val = false;
	if (process == null) {
	    command.clear();
	    ret_val = add_arguments(command_args);
	}
	return ret_val;
    }

    /**
     * Lists and arrays add one argument per element, while any other object is turned into a
     * string and split by ExecParse.ParseCommand; a null argument adds nothing and returns false.
     */
    public synchronized boolean add_arguments(Object command_args) {
	boolean ret_val = false;
	if (command_args != null) {
	    if (command_args instanceof List) {
		ret_val = add_arguments(((List) command_args));
	    } else if (command_args instanceof Object[]) {
		ret_val = add_arguments(((Object[]) command_args));
	    } else {
		ret_val = add_arguments(command_args.toString());
	    }
	}
	return ret_val;
    }

    public synchronized boolean add_arguments(List command_args) {
	// Each element is added through toString, so non-string items such as numbers are accepted.
	boolean ret_val = (process == null && command_args != null);
	if (ret_val) {
	    Iterator iter = command_args.iterator();
	    while (iter.hasNext()) {
		command.add(iter.next().toString());
	    }
	}
	return ret_val;
    }

    public synchronized boolean add_arguments(Object[] command_args) {
	boolean ret_val = (process == null && command_args != null);
	if (ret_val) {
	    for (int i = 0; i < command_args.length; i++) {
		command.add(command_args[i].toString());
	    }
	}
	return ret_val;
    }

    public synchronized boolean add_arguments(String args_to_parse) {
	return add_arguments(ExecParse.ParseCommand(args_to_parse));
    }

    public synchronized boolean add_argument(String arg) {
	boolean ret_val = (process == null);
	if (ret_val) {
	    command.add(arg);
	}
	return ret_val;
    }


    public synchronized boolean set_environment(String[] environment) {
	boolean ret_val = (process == null);
	if (ret_val) {
	    this.environment = environment;
	}
	return ret_val;
    }

    public synchronized boolean set_working_dir(String dir_name) {
	return set_working_dir(new File(dir_name));
    }

    /**
     * A null dir is allowed and makes exec use the current process's directory; a path naming a
     * plain file or nothing at all returns false and keeps the old value.
     */
    public synchronized boolean set_working_dir(File dir) {
	boolean ret_val = (process == null);
	if (ret_val && dir != null) {
	    ret_val = dir.isDirectory();
	}
	if (ret_val) {
	    working_dir = dir;
	}
	return ret_val;
    }

    public synchronized void set_no_input(boolean value) {
	if (process == null) {
	    no_input = value;
	}
    }

    public synchronized boolean get_no_input() {
	return no_input;
    }

    public synchronized String get_program_name() {
	String ret_val = null;
	if (!command.isEmpty()) {
	    ret_val = command.get(0).toString();
	}
	return ret_val;
    }

    public synchronized boolean was_started() {
	return process != null;
    }

    public boolean has_threads() {
	synchronized (thread_list) {
	    return !thread_list.isEmpty();
	}
    }

    /**
     * Runs the command at most once; later calls return the same Process, and the result is null
     * if the command is empty or exec threw (the exception is only logged). Closing the output
     * stream right away gives the child end-of-file on its stdin.
     */
    public synchronized Process run_process() {
	if (process == null &&
	    !command.isEmpty()) {
	    try {
		String[] array = (String[]) command.toArray(CmdType);
		Runtime rt = Runtime.getRuntime();
		process =
		    rt.exec(array,
			    environment,
			    working_dir);
		if (process == null) {
		    logError("Unable to execute program: " + get_program_name());
		} else if (no_input) {
		    process.getOutputStream().close();
		}
	    } catch (Throwable t) {
		logWarning(t);
	    }
	}
	return process;
    }

    /**
     * Returns null while no_input is true, and otherwise starts the process on first use and
     * caches the writer.
     */
    public synchronized PrintWriter stdin() {
	if (stdin_writer == null && !no_input) {
	    Process proc = run_process();
	    if (proc != null) {
		try {
		    stdin_writer =
			new PrintWriter(proc.getOutputStream());
		} catch (Throwable t) {
		    logWarning(t);
		}
	    }
	}
	return stdin_writer;
    }

    /**
     * Cached, so every call returns the same reader; null if the process could not start.
     */
    public synchronized BufferedReader stderr() {
	if (stderr_reader == null) {
	    Process proc = run_process();
	    if (proc != null) {
		try {
		    stderr_reader =
			new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		} catch (Throwable t) {
		    logWarning(t);
		}
	    }
	}
	return stderr_reader;
    }

    public synchronized BufferedReader stdout() {
	if (stdout_reader == null) {
	    Process proc = run_process();
	    if (proc != null) {
		try {
		    stdout_reader = new
			BufferedReader(new InputStreamReader(proc.getInputStream()));
		} catch (Throwable t) {
		    logWarning(t);
		}
	    }
	}
	return stdout_reader;
    }

    public int waitForCompletion() {
	return waitForCompletion(0);
    }

    /**
     * Returns the exit code, -1 if the process never started, or -2 if waitFor threw. It is not
     * synchronized on this, so other callers can reach the synchronized methods while the child
     * runs. thread_wait 0 waits for reader threads without limit, a positive value is a deadline
     * in milliseconds, and a negative value skips the wait; for example, 500 sets terminal to
     * now+500, and a wake after 300 ms leaves remaining at 200.
     */
    public int waitForCompletion(long thread_wait) {
	int ret_val = -1;
	Process proc = run_process();
	if (proc != null) {
	    try {
		ret_val = proc.waitFor();
	    } catch (Throwable t) {
		logError(t);
		ret_val = -2;
	    }
	}
	synchronized (thread_list) {
	    if (thread_wait >= 0 && !thread_list.isEmpty()) {
		long remaining = thread_wait;
		long terminal = 0;
		if (thread_wait > 0) {
		    terminal = System.currentTimeMillis() + thread_wait;
		}
		while (!thread_list.isEmpty()) {
		    try {
			// wait releases the thread_list lock so finishing readers can remove themselves; with
			// remaining 0 it waits until notified.
			thread_list.wait(remaining);
		    } catch (Throwable t) {
			logInformative(t);
		    }
		    if (thread_wait > 0) {
			remaining = terminal - System.currentTimeMillis();
			if (remaining <= 0) break;
		    }
		}
	    }
	}
	return ret_val;
    }

    public void dispose_stderr() {
	// The constructor starts the thread itself, and a null list makes it log each line instead of
	// keeping it.
	new ReaderThread(stderr(), StdErrWhat, null);
    }

    public void dispose_stdout() {
	new ReaderThread(stdout(), StdOutWhat, null);
    }

    public void dispose_output() {
	dispose_stdout();
	dispose_stderr();
    }

    public void retain_stderr() {
	retain_lines(stderr(), StdErrWhat);
    }

    public void retain_stdout() {
	retain_lines(stdout(), StdOutWhat);
    }

    public void retain_output() {
	retain_stdout();
	retain_stderr();
    }

    /**
     * Both streams share one vector, so stdout and stderr lines interleave in arrival order.
     */
    public synchronized void retain_lines(BufferedReader reader,
					  String what) {
	if (retained_lines == null) {
	    retained_lines = new Vector();
	}
	new ReaderThread(reader, what, retained_lines);
    }

    /** Returns the matching retained lines; prefixed with their source when what is null. */
    public List retained_line_search(String pattern, String what) {
	return retained_line_search(Pattern.compile(pattern), what);
    }

    /** Returns the matching retained lines; prefixed with their source when what is null. */
    public synchronized List retained_line_search(Pattern pattern, String what) {
	// Uses matches(), so the pattern must cover the whole line: "err" does not match "an error"
	// but ".*err.*" does; a null pattern keeps every line of the chosen source.
	Vector found = new Vector();
	if (retained_lines != null) {
	    synchronized (retained_lines) {
		Iterator iter = retained_lines.iterator();
		while (iter.hasNext()) {
		    RetainedLine rl = (RetainedLine) iter.next();
		    if (what != null && !what.equals(rl.what)) continue;
		    boolean matched = true;
		    if (pattern != null) {
			Matcher m = pattern.matcher(rl.line);
			matched = m.matches();
		    }
		    if (matched) {
			if (what == null) {
			    found.add(rl.toString());
			} else {
			    found.add(rl.line);
			}
                    }
		}
	    }
	}
	return found;
    }

    /** Iterates over all retained lines, each prefixed with its source. */
    public Iterator retained_line_iterator() {
	return retained_line_iterator(null, null);
    }

    /** Iterates over the retained lines of the given source. */
    public Iterator retained_line_iterator(String what) {
	return retained_line_iterator(null, what);
    }

    /** Iterates over the result of retained_line_search. */
    public Iterator retained_line_iterator(Pattern pattern, String what) {
	return retained_line_search(pattern, what).iterator();
    }

    /** DO NOT UPDATE THE VECTOR! */
    protected synchronized Vector get_retained_lines() {
	return retained_lines;
    }

    /**
     * Drains one reader line by line until end of stream.
     */
    protected class ReaderThread extends LoggerThread {
	Vector list;
	BufferedReader reader;
	String what;
	public ReaderThread(BufferedReader reader,
			    String what,
			    Vector list) {
	    // Thread name combines source and reader hash, e.g. "stdout_reader_" followed by the
	    // number, or 0 for a null reader.
	    super(what + "_reader_" + (reader == null ? 0 : reader.hashCode()));
	    this.list = list;
	    this.reader = reader;
	    this.what = what;
	    // Registering before start means waitForCompletion sees the thread even if it has not run
	    // yet.
	    synchronized (thread_list) {
		thread_list.add(this);
	    }
	    // Daemon threads do not keep the JVM alive if output never ends.
	    setDaemon(true);
	    start();
	}
	public void run() {
	    if (reader != null) {
		String prefix = "";
		if (what != null) {
		    // Prefix marks each logged line with its source, e.g. " stderr: ".
		    prefix = (" " + what + ": ");
		}
		try {
		    while (true) {
			String line = reader.readLine();
			if (line == null) break;
			if (list != null) {
			    synchronized (list) {
				list.add(new RetainedLine(what, line));
			    }
			} else {
			    logInformative(prefix + line);
			}
		    }
		} catch (Throwable t) {
		    logError("Error reading " + prefix, t);
		}
		try {
		    reader.close();
		} catch (Throwable t) {
		    logWarning("Error closing " + prefix, t);
		}
	    }
	    logTrivial("terminated " + this);
	    // Reached even after read or close errors because both are caught, so waiters are always
	    // notified.
	    synchronized (thread_list) {
		thread_list.remove(this);
		thread_list.notifyAll();
	    }
	}
    }

    protected class RetainedLine {
	String what, line;
	public RetainedLine(String what, String line) {
	    this.what = what;
	    this.line = line;
	}
	/**
	 * Lines with a source print as "stderr: text", otherwise the bare line.
	 */
	public String toString() {
	    String ret_val = line;
	    if (what != null) {
		ret_val = (what + ": " + line);
	    }
	    return ret_val;
	}
    }

    /**
     * Arguments build commands, and each -waitfor runs and waits for the command gathered so far;
     * an argument after a started process begins a new command. For "ls -l -waitfor echo hi", ls
     * runs first, then echo runs with its output retained and printed.
     */
    public static void main(String[] args) {
	ExternalProcess ep = null;
	for (int i = 0; i < args.length; i++) {
	    String arg = args[i];
	    if (arg.equals("-waitfor")) {
		if (ep == null) {
		    System.err.println("ERROR: Can not wait for non-existent command.");
		} else {
		    int exit_code = ep.waitForCompletion();
		    System.err.println("Return code from " + ep.get_program_name() + ": " + exit_code);
		}
	    } else {
		if (ep == null || ep.was_started()) {
		    ep = new ExternalProcess();
		}
		ep.add_argument(arg);
	    }
	}
	if (ep != null && !ep.was_started()) {
	    ep.retain_output();
	    int exit_code = ep.waitForCompletion();
	    System.err.println("Return code from " + ep.get_program_name() + ": " + exit_code);
	    Iterator iter = ep.retained_line_iterator();
	    while (iter.hasNext()) {
		System.err.println(iter.next().toString());
	    }
	}
	System.err.println("Test code terminated.");
    }
}
