/*
 * Turns text arriving from files, outbound TCP connections and accepted TCP connections into
 * signals and routes each one to registered handlers. Each source is a Runnable started on its own
 * daemon thread by addSource; its loop opens input on demand, cuts the bytes at NUL, LF, CR or
 * form feed into strings and hands each to dispatchSignal, which calls every handler entry whose
 * rule (any signal, exact text or whole-string regex) fits. Handler entries live in the handlers
 * Vector and sources in the sources Vector, and each list is also the lock guarding it. Network
 * sources can write framed replies back to the peer. A listening source spawns one client source
 * per accepted socket, enforcing a connection cap and an optional shared token that a client must
 * send as its first signal.
 */
package com.lorsalix.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

//#----------------------------------------------------------------------------
//# public class Signaler
//#----------------------------------------------------------------------------
public class Signaler extends Logger {
    public static final String version_string = "$Id: Signaler.java,v 1.24 2008/07/14 18:03:01 cvsuser Exp $";
    /**
     * Shared instance behind the static wrapper methods; each wrapper checks it for null and then
     * returns false or does nothing.
     */
    private static Signaler DefaultSignaler = new Signaler();

    /**
     * Used in HandlerEntry.call: once a run of identical signals is logged at count n, the next
     * log line for that run comes at n times this value.
     */
    public static final long LogDispatchMult = 4; // log first at 1, then 4, then 16, ...

    /**
     * Applied as SO_TIMEOUT on outbound and accepted sockets, so a blocked read gives up after 60
     * seconds and read_from_stream treats that as zero bytes read.
     */
    public static final int DefaultReadTimeoutMillisecs = 60000;
    /**
     * SO_TIMEOUT for ServerSocket.accept in ListenSource (5 minutes); a timeout is logged as
     * trivial and the listener tries again after its usual pause.
     */
    public static final int DefaultAcceptTimeoutMillisecs = 300000;
    /**
     * Default pause between passes of each source's thread loop, also used as the sleep when a
     * file source reaches end of file; zero or less skips the pause.
     */
    public static final long DefaultSignalWaitMillisecs = 10 * 1000;
    /**
     * Size of the read buffer, so also the longest signal; a run of this many bytes with no
     * terminator is dispatched as one signal.
     */
    public static final int DefaultMaxSignalStringLength = 1024;
    /**
     * Cap on tracked client connections per ListenSource; zero or less turns off tracking and
     * eviction.
     */
    public static final int DefaultMaxListenerConnections = 20;
    /**
     * An authenticated client whose last signal is older than this (5 minutes) becomes a candidate
     * for eviction when the connection cap is hit.
     */
    public static final long OldListenThresholdMillisecs = 300000;
    /**
     * Length of the window in which ListenSource counts evictions before the count is reset and
     * logging is turned back on.
     */
    public static final long FailureExpirationInterval = 30 * 60 * 1000; // 30 minutes
    /**
     * Once more than this many evictions happen inside one window, the listener and the clients it
     * creates stop logging.
     */
    public static final int FailureNologCount = 10;

    /**
     * Lines written around each reply by ResponsiveSource, so a peer can collect everything
     * between them as one response.
     */
    public static final String ResponseBegin = "SIGNALER_RESPONSE_BEGIN";
    public static final String ResponseEnd = "SIGNALER_RESPONSE_END";
    /**
     * Reply the static KillAllSources sends to each source before deactivating it.
     */
    public static final String DefaultKillMessage = "AllSourceShutdown";
    /**
     * Reply sent to a client connection just before it is dropped to make room under the
     * connection cap.
     */
    public static final String ResourceLimitMessage = "ResourceLimitForcedShutdown";

    /**
     * sourceFromSpec compares the text before the first colon against these same words, ignoring
     * case.
     */
    public static final String SpecTypeFile = "file";
    public static final String SpecTypeListen = "listen";
    public static final String SpecTypeSocket = "socket";
    public static final String[] AllowedSpecTypeList = {SpecTypeFile, SpecTypeListen, SpecTypeSocket};
    public static final String AllowedSpecTypes = Utilities.ListToString(AllowedSpecTypeList);

    /**
     * HandlerEntry objects in the order added, which is the order dispatchSignal calls them; the
     * list is also the lock for every handler change.
     */
    protected List handlers = new Vector();
    /**
     * Sources whose threads have been started, used to spot duplicates and by killAllSources; the
     * list is also its own lock.
     */
    protected List sources = new Vector();
    /**
     * Lazily looked-up Class objects: one is passed to the static LogWarning, the other is the
     * expected type of the rendezvous parameter.
     */
    static Class signalerClass, signalerRendezvousClass;

    //#------------------------------------------------------------------------
    //# Static Methods That Use DefaultSignaler, If It Is Set
    //#------------------------------------------------------------------------
    public static boolean AddSource(String source_spec) {
	// Each static wrapper below delegates to DefaultSignaler; the overloads without a host pass
	// null, which GetSocketAddress turns into localhost.
	return (DefaultSignaler != null ? DefaultSignaler.addSource(source_spec) : false);
    }
    public static boolean AddFileSource(String file_name) {
	return (DefaultSignaler != null ? DefaultSignaler.addFileSource(file_name) : false);
    }
    public static boolean AddSocketSource(int port) {
	return (DefaultSignaler != null ? DefaultSignaler.addSocketSource(port, null) : false);
    }
    public static boolean AddSocketSource(int port, String host) {
	return (DefaultSignaler != null ? DefaultSignaler.addSocketSource(port, host) : false);
    }
    public static boolean AddListenSource(int port) {
	return (DefaultSignaler != null ? DefaultSignaler.addListenSource(port, null) : false);
    }
    public static boolean AddListenSource(int port, String host) {
	return (DefaultSignaler != null ? DefaultSignaler.addListenSource(port, host) : false);
    }
    public static void KillAllSources() {
	if (DefaultSignaler != null)
	    DefaultSignaler.killAllSources(DefaultKillMessage);
    }
    public static void KillAllSources(String response_message) {
	if (DefaultSignaler != null)
	    DefaultSignaler.killAllSources(response_message);
    }
    public static boolean AddHandler(SignalHandler handler) {
	return (DefaultSignaler != null ? DefaultSignaler.addHandler(handler, null) : false);
    }
    public static boolean AddHandler(SignalHandler handler, String signal) {
	return (DefaultSignaler != null ? DefaultSignaler.addHandler(handler, signal) : false);
    }
    public static boolean AddRegexHandler(SignalHandler handler, String signal_regex) {
	return (DefaultSignaler != null ? DefaultSignaler.addRegexHandler(handler, signal_regex) : false);
    }
    public static void DeleteHandler(SignalHandler handler) {
	if (DefaultSignaler != null)
	    DefaultSignaler.deleteHandler(handler, null);
    }
    public static void DeleteHandler(SignalHandler handler, String signal) {
	if (DefaultSignaler != null)
	    DefaultSignaler.deleteHandler(handler, signal);
    }
    public static void DeleteRegexHandler(SignalHandler handler, String signal_regex) {
	if (DefaultSignaler != null)
	    DefaultSignaler.deleteRegexHandler(handler, signal_regex);
    }
    /**
     * Lets code outside any source inject a signal; source is passed to handlers unchanged and is
     * not checked here.
     */
    public static void DispatchSignal(Object signal, SignalerSource source) {
	if (DefaultSignaler != null)
	    DefaultSignaler.dispatchSignal(signal, source);
    }

    //#------------------------------------------------------------------------
    //# Static Methods To Get SocketAddress And Host/Port Values
    //#------------------------------------------------------------------------
    public static InetSocketAddress GetSocketAddress(String host, int port) {
	// Returns null for a port outside 0 to 65535 or a host that cannot be resolved. Port 0 is
	// accepted, and a listen source bound to it gets a free port picked by the system.
	InetSocketAddress ret_val = null;
	if (port >= 0 && port <= 65535)
	    try {
		InetAddress host_addr;
		if (host == null) host = "localhost";
		host_addr = InetAddress.getByName(host);
		ret_val = new InetSocketAddress(host_addr, port);
	    } catch (Throwable t) {
		// Resolution errors are logged rather than thrown and leave the result null, which
		// SocketSource and ListenSource constructors turn into an inactive source.
		LogWarning(signalerClass == null
			   ? (signalerClass = classForName("com.lorsalix.util.Signaler"))
			   : signalerClass,
			   t);
	    }
	return ret_val;
    }
    public static String GetHost(SocketAddress sock_address) {
	String ret_val = null;
	// Prefers the numeric address text; an unresolved address has no InetAddress, so its host name
	// is used instead. Non-Inet addresses give null.
	if (sock_address != null && (sock_address instanceof InetSocketAddress)) {
	    InetSocketAddress inet_sock_address = (InetSocketAddress)sock_address;
	    InetAddress inet_address = inet_sock_address.getAddress();
	    if (inet_address != null)
		ret_val = inet_address.getHostAddress();
	    else
		ret_val = inet_sock_address.getHostName();
	}
	return ret_val;
    }
    public static int GetPort(SocketAddress sock_address) {
	int ret_val = 0;
	// Zero when the address is null or not an InetSocketAddress.
	if (sock_address != null && (sock_address instanceof InetSocketAddress)) {
	    InetSocketAddress inet_sock_address = (InetSocketAddress)sock_address;
	    ret_val = inet_sock_address.getPort();
	}
	return ret_val;
    }
    /**
     * Formats as the host text followed by the port in parentheses, such as HOST(5000); falls back
     * to the address's own toString when no host is known, and gives an empty string for null.
     */
    public static String ToString(SocketAddress sock_address) {
	String ret_val = "";
	if (sock_address != null) {
	    String host = GetHost(sock_address);
	    if (host != null)
		ret_val = host + "(" + GetPort(sock_address) + ")";
	    else
		ret_val = sock_address.toString();
	}
	return ret_val;
    }

    //#------------------------------------------------------------------------
    //# Wrapper Methods To Set Sources
    //#------------------------------------------------------------------------
    public boolean addSource(String source_spec) {
	boolean ret_val;
	try {
	    ret_val = addSource(sourceFromSpec(source_spec));
	} catch (Throwable t) {
	    logError(t);
	    ret_val = false;
	}
	return ret_val;
    }
    public boolean addFileSource(String file_name) {
	boolean ret_val;
	try {
	    // A null file name throws inside the try, so the method logs it and returns false.
	    ret_val = addSource(new FileSource(new File(file_name)));
	} catch (Throwable t) {
	    logError(t);
	    ret_val = false;
	}
	return ret_val;
    }
    public boolean addSocketSource(int port) {
	return addSocketSource(port, null);
    }
    public boolean addSocketSource(int port, String host) {
	boolean ret_val;
	try {
	    // An unresolvable address reaches SocketSource as null, which marks it inactive, so
	    // addSource refuses it and this returns false.
	    ret_val = addSource(new SocketSource(GetSocketAddress(host, port)));
	} catch (Throwable t) {
	    logError(t);
	    ret_val = false;
	}
	return ret_val;
    }
    public boolean addListenSource(int port) {
	return addListenSource(port, null);
    }
    public boolean addListenSource(int port, String host) {
	boolean ret_val;
	try {
	    // Same path as addSocketSource: a bad address gives an inactive ListenSource and a false
	    // result.
	    ret_val = addSource(new ListenSource(GetSocketAddress(host, port)));
	} catch (Throwable t) {
	    logError(t);
	    ret_val = false;
	}
	return ret_val;
    }

    //#------------------------------------------------------------------------
    //# Wrapper Method For Deactivating/Removing Sources
    //#------------------------------------------------------------------------
    public void killAllSources(String response_message) {
	SignalSource ss;
	while ((ss = removeFirstSource()) != null) {
	    if (response_message != null)
		ss.returnData(response_message);
	    // deactivate also tries to remove the source from the list, which finds nothing since it
	    // was already popped; it then closes the streams, and the source's thread leaves its loop
	    // at its next is_active check.
	    ss.deactivate();
	}
    }

    //#------------------------------------------------------------------------
    //# Methods To Add And Delete Signal Handlers
    //#------------------------------------------------------------------------
    public boolean addHandler(SignalHandler handler) {
	if (handler == null)
	    return false;
	synchronized (handlers) {
	    HandlerEntry entry = findHandler(handler, null);
	    if (entry != null && entry.signal_match != null)
		// remove any handler that has this handler (including any with particular signal or regex)
		while (entry != null) {
		    remove_entry(entry);
		    entry = findHandler(handler, null);	// next
		}
	    if (entry == null)	// if signal-specific or regex was removed
		entry = new HandlerEntry(handler);
	}
	return true;
    }
    /**
     * A null signal goes to the catch-all form. findHandler also returns an existing catch-all for
     * this handler, in which case no exact entry is added.
     */
    public boolean addHandler(SignalHandler handler, String signal) {
	if (handler == null)
	    return false;
	if (signal == null)
	    return addHandler(handler);
	synchronized (handlers) {
	    HandlerEntry entry = findHandler(handler, signal);
	    if (entry == null)
		entry = new HandlerEntry(handler, signal);
	}
	return true;
    }
    /**
     * Looks only for an entry with a compiled pattern, so an exact entry with the same text does
     * not count and a handler can hold both; an existing catch-all does count.
     */
    public boolean addRegexHandler(SignalHandler handler, String signal_regex) {
	if (handler == null)
	    return false;
	if (signal_regex == null)
	    return addHandler(handler);
	synchronized (handlers) {
	    HandlerEntry entry = findHandler(handler, signal_regex, true);
	    if (entry == null) {
		try {
		    // A bad pattern is logged and makes the method return false with nothing registered.
		    Pattern pattern = Pattern.compile(signal_regex);
		    entry = new HandlerEntry(handler, signal_regex, pattern);
		} catch (PatternSyntaxException exception) {
		    logWarning("Attempt to register signal handler " + handler + " with bad pattern: " + signal_regex);
		    logWarning(exception);
		    return false;
		}
	    }
	}
	return true;
    }
    /**
     * Removes every entry for the handler, catch-all, exact and regex alike, because findHandler
     * with a null signal matches any of them.
     */
    public void deleteHandler(SignalHandler handler) {
	synchronized (handlers) {
	    HandlerEntry entry;
	    while ((entry = findHandler(handler, null)) != null)
		remove_entry(entry);
	}
    }
    /**
     * Removes at most one entry: the first one findHandler reports, which is either the exact
     * entry for this text or, if it comes earlier in the list, the handler's catch-all entry.
     */
    public void deleteHandler(SignalHandler handler, String signal) {
	if (signal == null)
	    deleteHandler(handler);
	else
	    synchronized (handlers) {
		HandlerEntry entry = findHandler(handler, signal);
		if (entry != null) remove_entry(entry);
	    }
    }
    /**
     * Same rule as the exact form, but the entry found is a regex entry with this text or an
     * earlier catch-all.
     */
    public void deleteRegexHandler(SignalHandler handler, String signal_regex) {
	if (signal_regex == null)
	    deleteHandler(handler);
	else
	    synchronized (handlers) {
		HandlerEntry entry = findHandler(handler, signal_regex, true);
		if (entry != null) remove_entry(entry);
	    }
    }

    //#------------------------------------------------------------------------
    //# Method To Dispatch Generic Signal
    //#------------------------------------------------------------------------
    public void dispatchSignal(Object signal, SignalerSource source) {
	if (signal == null) {
	    // A null signal is reported as a warning and dropped rather than thrown.
	    logWarning(new NullPointerException("Dispatch requested on null signal."));
	    return;
	} else {
	    String signal_string = signal.toString();
	    boolean no_dispatch_warning = true;
	    synchronized (handlers) {
		for (Iterator iter = handlers.iterator(); iter.hasNext(); ) {
		    HandlerEntry he = (HandlerEntry)iter.next();
		    if (he.matches(signal_string)) {
			he.call(signal, source, this);
			no_dispatch_warning = false;
		    }
		}
	    }
	    // Fires only when no entry matched; a handler that threw still counts as dispatched
	    // because call catches its exception.
	    if (no_dispatch_warning)
		logWarning("No handlers for received signal: " + signal_string);
	}
    }

    //#------------------------------------------------------------------------
    //# class : HandlerEntry Wraps an Individual Signal Handler Entry
    //#------------------------------------------------------------------------
    protected class HandlerEntry {
	SignalHandler handler;
	long num_calls;
	Pattern pattern;	// if signal_match is regex
	String signal_match;	// if not null, exact string match on signal
	/**
	 * last_dispatch is the signal of the current run of identical dispatches,
	 * last_dispatch_num_calls the run's length so far, and last_dispatch_print the count at which
	 * the run is next logged.
	 */
	Object last_dispatch;	// helps to collapse dispatch log messages
	long last_dispatch_num_calls, last_dispatch_print;
	HandlerEntry(SignalHandler handler) {
	    this(handler, null, null);
	}
	HandlerEntry(SignalHandler handler, String signal) {
	    this(handler, signal, null);
	}
	/**
	 * Appends itself to the outer handlers list; every caller in this class constructs entries
	 * while holding the handlers lock.
	 */
	HandlerEntry(SignalHandler handler, String signal, Pattern pattern) {
	    this.handler = handler;
	    this.num_calls = 0L;
	    this.pattern = pattern;
	    this.signal_match = signal;
	    this.last_dispatch = null;
	    this.last_dispatch_num_calls = 0L;
	    this.last_dispatch_print = 1;
	    Signaler.this.handlers.add(this);
	}
	//
	// return true if supplied string matches signal (pattern if non-null), else false
	//
	synchronized boolean matches(String signal_test) {
	    // Regex rules use Matcher.matches, which needs the whole signal to fit: the pattern stop.*
	    // accepts stop-now but not x-stop.
	    boolean retVal = false;
	    if (signal_match == null)
		retVal = true;		// any signal
	    else if (pattern == null)
		retVal = signal_match.equals(signal_test);
	    else {
		Matcher m = pattern.matcher(signal_test);
		retVal = m.matches();
	    }
	    return retVal;
	}
	//
	// call handler with supplied signal
	//
	synchronized void call(Object signal, SignalerSource source, Signaler signaler) {
	    try {
		num_calls++;
		handler.handleSignal(signal, source, signal_match, signaler);
		// following is to prevent floods of duplicate signal dispatch messages
		if (last_dispatch != null && signal.equals(last_dispatch))
		    // get here if this signal is same as last dispatch
		    if (++last_dispatch_num_calls >= last_dispatch_print) {
			// For a run of one signal the log lines come at counts 1, 4, 16, 64: the first call
			// sets the threshold to 4, the fourth call reaches it and raises it to 16, and so on.
			last_dispatch_print = last_dispatch_num_calls * LogDispatchMult;
			Signaler.this.logInformative("Dispatched signal: " + signal + " to " + this + " " + last_dispatch_num_calls + " times");
		    } else
			;	// get here if this is fall-thru a collapsed set but < print interval
		else {
		    // do not want this signal message counted as multiple dispatches unless successive
		    if (last_dispatch != null && last_dispatch_print < last_dispatch_num_calls * LogDispatchMult)
			// get here only if previous duplicate set is printed but not ended
			Signaler.this.logInformative("Dispatched signal: " + last_dispatch + " to " + this + " " + last_dispatch_num_calls + " times");
		    // Before a new run starts, the old run's final count is logged if it grew past its
		    // last logged count; last_dispatch_print is always four times that logged count, so
		    // after 5 repeats (threshold 16) it logs 5 times, but after exactly 4 it stays silent.
		    last_dispatch = signal;
		    last_dispatch_num_calls = 1;
		    last_dispatch_print = LogDispatchMult;
		    Signaler.this.logInformative("Dispatched signal: " + signal + " to " + this);
		}
	    } catch (Throwable t) {
		// The handler's exception stops here and is not passed to dispatchSignal; num_calls was
		// already incremented, while the run counters are left as they were.
		Signaler.this.logWarning("Dispatched signal: " + signal + " to " + this + "; saw exception:");
		Signaler.this.logWarning(t);
	    }
	}
	//
	// return a string representation
	//
	public String toString() {
	    // Shows regex= or signal= depending on whether a pattern exists, and leaves out num_calls
	    // until the entry has been called.
	    String retVal = "HandlerEntry(handler=" + handler;
	    if (pattern != null)
		retVal += ",regex=" + signal_match;
	    else
		retVal += ",signal=" + signal_match;
	    if (num_calls > 0)
		retVal += ",num_calls=" + num_calls;
	    retVal += ")";
	    return retVal;
	}
    }

    //#------------------------------------------------------------------------
    //# methods to add/find/remove HandlerEntry
    //#------------------------------------------------------------------------
    protected HandlerEntry findHandler(SignalHandler handler, String signal) {
	return findHandler(handler, signal, false);
    }
    /**
     * Matches on handler identity. An entry with a null rule, or a null signal argument, matches
     * at once, so the first entry in list order for that handler wins. Otherwise the text must be
     * equal and the kind must agree: is_regex ^ (pattern == null) holds for exact entries when
     * is_regex is false and for regex entries when it is true.
     */
    protected HandlerEntry findHandler(SignalHandler handler, String signal, boolean is_regex) {
	synchronized (handlers) {
	    for (Iterator iter = handlers.iterator(); iter.hasNext(); ) {
		HandlerEntry he = (HandlerEntry)iter.next();
		if (he.handler == handler)
		    if (he.signal_match == null || signal == null)
			return he;
		    else if (signal.equals(he.signal_match) && is_regex ^ he.pattern == null)
			return he;
	    }
	    return null;
	}
    }
    /**
     * HandlerEntry does not override equals, so this removes that very object.
     */
    protected void remove_entry(HandlerEntry entry) {
	synchronized (handlers) {
	    handlers.remove(entry);
	}
    }

    //#------------------------------------------------------------------------
    //# methods to add/find/remove SignalSources
    //#------------------------------------------------------------------------
    /**
     * Add a SignalSource to this Signaler object.
     * @return true if source successfully added, else false.
     */
    public boolean addSource(SignalSource source) {
	// Inactive sources are refused and logged as errors. A source matching one already present is
	// only warned about: no thread starts, yet the result stays true because ret_val was set
	// before the check.
	boolean ret_val = false;
	if (source != null && !source.is_active()) {
	    logError("Attempt to add inactive Signaler source.");
	    source = null;
	}
	if (source != null) {	// valid source specified
	    ret_val = true;	// initialize to succeed
	    synchronized (sources) {
		if (findSource(source) != null)
		    logWarning("Source already exists: " + source.getName());
		else
		    try {
			sources.add(source);
			logResource("Added signal source: " + source.getName());
			// The thread carries the source's name and runs its loop; the source is in the list
			// before the thread starts, so it can be found and killed from then on.
			Thread t = new Thread(source, source.getName());
			t.setDaemon(true);	// don't cause application to hang on exit
			t.start();
		    } catch (Throwable t) {
			logWarning(t);
			ret_val = false;
		    }
	    }
	}
	return ret_val;
    }
    /**
     * Find and return the given SignalSource, if present, else null.
     */
    protected SignalSource findSource(SignalSource source) {
	// Linear scan using SignalSource.matches, which needs the same concrete class and then
	// compares resources, such as the File of two FileSource objects.
	SignalSource ret_val = null;
	synchronized (sources) {
	    for (Iterator iter = sources.iterator(); iter.hasNext(); )
		if ((ret_val = (SignalSource)iter.next()).matches(source))
		    break;
		else
		    ret_val = null;
	}
	return ret_val;
    }
    /**
     * Remove the given SignalSource from sources if present.
     */
    protected void removeSource(SignalSource source) {
	synchronized (sources) {
	    sources.remove(source);
	}
    }
    /**
     * Remove and return the first SignalSource in sources if present.
     */
    protected SignalSource removeFirstSource() {
	// Gives null once the list is empty, which ends the loop in killAllSources.
	SignalSource ss = null;
	synchronized (sources) {
	    if (!sources.isEmpty())
		ss = (SignalSource)sources.remove(0);
	}
	return ss;
    }
    /**
     * Generate a new SignalSource from the given specification.
     * @return new SignalSource if specification valid, else null.
     */
    protected SignalSource sourceFromSpec(String source_spec) {
	// The spec is split at the first colon; no colon, or one at index 0, leaves no type and is
	// logged as invalid. For "Socket: abc" the type Socket matches socket ignoring case, and "abc"
	// is handed to the source's setParams. A source that comes out inactive, such as one with no
	// resolvable address, is logged and dropped; any exception also gives null.
	SignalSource ret_val = null;
	String source_type = null;
	String source_params = null;
	if (source_spec != null) {
	    int colon = source_spec.indexOf(':');
	    if (colon > 0) {
		source_type = source_spec.substring(0, colon).trim();
		source_params = source_spec.substring(colon + 1).trim();
	    }
	}
	try {
	    if (source_type == null)
		logError("Invalid Signaler source specification: " + source_spec);
	    else if (source_type.equalsIgnoreCase("file"))
		ret_val = new FileSource(source_params);
	    else if (source_type.equalsIgnoreCase("listen"))
		ret_val = new ListenSource(source_params);
	    else if (source_type.equalsIgnoreCase("socket"))
		ret_val = new SocketSource(source_params);
	    else
		logError("Unrecognized Signaler source type: " + source_spec);
	    if (ret_val != null && !ret_val.is_active()) {
		logError("Invalid Signaler source specification: " + source_spec);
		ret_val = null;
	    }
	} catch (Throwable t) {
	    logError(t);
	}
	return ret_val;
    }
    protected InetSocketAddress pullSocketAddress(ObjectParsing params) {
	return pullSocketAddress(params, "host", "port");
    }
    protected InetSocketAddress pullSocketAddress(ObjectParsing params, String host_key, String port_key) {
	// host defaults to localhost and port to 0; the result is null for a port outside range or an
	// unknown host.
	String host = params.pullString(host_key, "localhost");
	int port = params.pullInt(port_key, 0);
	return GetSocketAddress(host, port);
    }
    protected void close_socket(Socket socket) {
	// Close failures are only logged as informative, so callers can close sockets without their
	// own error handling.
	try {
	    socket.close();
	} catch (Throwable t) {
	    logInformative(t);
	}
    }

    /**
     * <p>Abstract class which extends SignalerSource by adding a Thread method called run to
     * monitor signal input, and several methods to specify output (returnData), which
     * by default do nothing.</p>
     */
    protected abstract class SignalSource implements Runnable, SignalerSource {
	boolean active = true;
	boolean do_logging = true;
	InputStream inStream = null;
	int max_signal_length = DefaultMaxSignalStringLength;
	/**
	 * The concrete class name until a constructor or the name parameter replaces it.
	 */
	String name = getClass().getName();
	SignalerSource parent = null;
	/**
	 * Time of the last dispatched signal, 0 until one arrives; ListenSource uses it to pick idle
	 * clients to evict.
	 */
	long sig_last = 0;
	long sig_wait_time = DefaultSignalWaitMillisecs;
	long total_bytes_read = 0, total_signals = 0;

	SignalSource() { }

	//#----------------------------------------------------------------------
	//# Default methods to set/get name and grab input and/or output handles
	//#----------------------------------------------------------------------
	public synchronized void setParams(String params) {
	    setParams(ObjectParsing.ObjectParsingFromString(this, params));
	}
	/**
	 * Subclass overrides pull their own keys first and call this last, so log_unrecognized runs
	 * after all keys have been taken.
	 */
	public synchronized void setParams(ObjectParsing params) {
	    name = params.pullString("name", name);
	    max_signal_length = params.pullInt("max_signal_length", max_signal_length);
	    sig_wait_time = params.pullLong("sig_wait_time", sig_wait_time);
	    params.log_unrecognized(this);
	}
	public synchronized void setName(String name) { this.name = name; }
	public synchronized String getName() { return name; }
	public SignalerSource getParentSource() { return parent; }
	public synchronized boolean is_active() { return active; }
	/**
	 * Goes through haveInputStream, so network and file sources may open their stream here; any
	 * exception gives null, which ends the read loop.
	 */
	public synchronized InputStream getInputStream() {
	    try {
		return (haveInputStream() ? inStream : null);
	    } catch (Exception e) {
		return null;
	    }
	}

	/**
	 * If currently active, terminate this Signaler input source.
	 */
	public void deactivate() {
	    removeSource(this);
	    synchronized (this) {
		if (active) {
		    active = false;
		    if (do_logging)
			logInformative("Terminating signal source: " + name);
		    close_output_stream();
		    close_input_stream();
		}
	    }
	}

	//#----------------------------------------------------------------------
	//# Default methods for data output
	//#----------------------------------------------------------------------
	public boolean supportsReturnData() { return false; }
	public void returnData(String message) { }
	public void returnDataBegin() { }
	public void returnDataContent(String message) { }
	public void returnDataEnd() { }

	//#----------------------------------------------------------------------
	//# Primary Thread Loop
	//#----------------------------------------------------------------------
	public void run() {
	    waitSome();
	    if (do_logging)
		logInformative("Beginning thread for " + name);
	    while (is_active()) {
		try {
		    if (haveInputStream())
			read_from_stream();
		} catch (Throwable t) {
		    if (do_logging)
			logWarning(t);
		    close_output_stream();
		    close_input_stream();
		}
		waitSome();
	    }
	    if (do_logging)
		logInformative("Ending thread for " + name + " signals dispatched: " + total_signals + " bytes read: " + total_bytes_read);
	}

	//#----------------------------------------------------------------------
	//# Methods To Support Search For Sources
	//#----------------------------------------------------------------------
	/**
	 * Compare this source with another; only sources of the same class are
	 * passed on to resource_match.
	 * @return true if this source and another should be considered the same.
	 */
	public boolean matches(SignalSource another) {
	    boolean ret_val = false;
	    if (another != null && getClass() == another.getClass())
		ret_val = resource_match(another);
	    return ret_val;
	}
	/**
	 * Subclasses must implement this method to define equivalence of co-class values.
	 * This method is guaranteed to only be called if the other object is of the same class.
	 * @return true if this source and another should be considered the same.
	 */
	protected abstract boolean resource_match(SignalSource another);

	//#----------------------------------------------------------------------
	//# Convenience Routine to Wait For Only A Certain Amount Of Time
	//#----------------------------------------------------------------------
	protected void waitSome() {
	    // Pauses through Utilities.WaitFor only for a positive sig_wait_time; with 0 the loop runs
	    // with no pause.
	    if (sig_wait_time > 0)
		Utilities.WaitFor(sig_wait_time, 1);
	}

	//#----------------------------------------------------------------------
	//# Routines Used To Perform String Extraction From Input Stream
	//#----------------------------------------------------------------------
	protected void close_output_stream() {
	    // no-op by default
	}
	/**
	 * inStream is nulled even when close fails, so haveInputStream reports no input and a later
	 * pass may open a new stream.
	 */
	protected synchronized void close_input_stream() {
	    if (inStream != null) {
		try {
		    inStream.close();
		} catch (Throwable t) {
		    if (do_logging)
			logWarning(t);
		}
		inStream = null;
	    }
	}
	/**
	 * Input exists only while active with a stream set; subclasses override this to open input on
	 * demand.
	 */
	protected synchronized boolean haveInputStream() throws Exception {
	    return (active && inStream != null);
	}
	/**
	 * A stream offered after deactivation is ignored; the result says whether a stream is now set.
	 */
	protected synchronized boolean setInputStream(InputStream is_new) throws Exception {
	    if (active)
		inStream = is_new;
	    return (inStream != null);
	}
	/**
	 * true means end of stream closes input; FileSource returns false to keep polling.
	 */
	protected boolean close_on_eof() { return true; }
	/**
	 * The buffer keeps any partial signal across reads. Each read asks for what is available,
	 * capped at the free space and at least one byte, so it blocks for one byte when none is
	 * ready; a socket read timeout counts as zero bytes. The loop ends when getInputStream returns
	 * null, for example after end of stream or a failed authentication closed input.
	 */
	protected void read_from_stream() throws Exception {
	    byte[] buffer = new byte[max_signal_length];
	    int num_bytes = 0;
	    InputStream is = getInputStream();
	    while (is != null) {
		// Always at least 1: extract_signal empties a full buffer, so the free space never reaches
		// zero.
		int num_left = buffer.length - num_bytes;
		int num_to_read = is.available(), nread = 0;
		if (num_to_read > num_left)
		    num_to_read = num_left;
		if (num_to_read < 1)
		    num_to_read = 1;
		try {
		    nread = is.read(buffer, num_bytes, num_to_read);
		} catch (SocketTimeoutException e) {
		    if (do_logging)
			logTrivial(e);
		    nread = 0;
		}
		// With close_on_eof false the stream is kept and read again after a pause, so a file
		// source picks up data added later.
		if (nread < 0)			// end of stream
		    if (close_on_eof()) {
			if (do_logging)
			    logInformative("Saw EOF from " + name);
			close_input_stream();
			return;
		    } else {
			waitSome();		// simulate non-blocking
		    }
		if (nread > 0) {
		    // data was read
		    total_bytes_read += nread;
		    if (do_logging)
			logTrivial("Read " + nread + " bytes from " + name);
		    // extract_signal takes one signal per call and returns the bytes kept; calling it
		    // until that count stops shrinking dispatches every complete signal. For abc\ndef\n (8
		    // bytes) the calls return 4, then 0, then 0, and the loop stops.
		    num_bytes += nread;
		    int new_num;
		    // extract any signals, iterating only while data was shifted, ie. a signal was seen
		    while ((new_num = extract_signal(buffer, num_bytes)) < num_bytes)
			num_bytes = new_num;
		}
		is = getInputStream();
	    }
	}
	/**
	 * Runs of terminators count as one break, so CR followed by LF ends a line only once.
	 */
	protected boolean is_terminator(byte b) {
	    return (b == 0 || b == '\n' || b == '\r' || b == '\f');
	}
	/**
	 * Finds at most one signal per call: skips leading terminators, dispatches the bytes up to the
	 * next terminator, skips terminators after it, moves the rest to the front and returns its
	 * length. Bytes are decoded with the platform default charset. For \nabc\nde (7 bytes) it
	 * dispatches abc and returns 2, leaving de at the front.
	 */
	protected int extract_signal(byte[] buffer, int num_bytes) {
	    // stop parsing at buffer.length so can detect when no terminator read and full
	    int offset = 0;
	    // Clamps a count larger than the buffer so the scans never run past it.
	    if (num_bytes > buffer.length)
		num_bytes = buffer.length;
	    for (; offset < num_bytes && is_terminator(buffer[offset]); offset++)
		; // skip leading terminators
	    int i;
	    for (i = offset; i < num_bytes; i++)
		if (!is_terminator(buffer[i]))
		    ;	// skip to next terminator
		else {
		    int num = i - offset;
		    if (num > 0)
			received_signal(new String(buffer, offset, num));
		    offset = i + 1;
		    break;
		}
	    for (; offset < num_bytes && is_terminator(buffer[offset]); offset++)
		; // skip terminators following the signal
	    int num_left = num_bytes - offset;
	    if (offset > 0 && num_left > 0) {
		// shift unused data to front of buffer
		for (int shift = 0; shift < num_left; shift++)
		    buffer[shift] = buffer[offset++];
	    }
	    // Only reached when nothing was skipped and no terminator exists, so the whole buffer,
	    // such as 1024 bytes with no newline at the default size, is dispatched as one signal and
	    // emptied.
	    if (num_left == buffer.length) {
		// buffer is full and no signal found, since full buffer has been shifted, no terminator
		received_signal(new String(buffer));
		num_left = 0;
	    }
	    return num_left;
	}
	protected void received_signal(String the_signal) {
	    // Dispatch runs on this source's own thread, so a slow handler delays further reading from
	    // this source.
	    sig_last = System.currentTimeMillis();
	    total_signals++;
	    dispatchSignal(the_signal, this);
	}
    }

    /**
     * An SignalSource which can support back (out-bound) communication.
     */
    protected abstract class ResponsiveSource extends SignalSource {
	PrintStream outStream = null;
	boolean response_started = false;

	ResponsiveSource() {
	    super();
	}

	/**
	 * True if getOutput is not null, indicating supportsReturnData.
	 */
	public synchronized boolean supportsReturnData() {
	    // getOutput is called for its side effect, since subclasses create the stream there on
	    // first use.
	    getOutput();	// called to prime the pump
	    return (outStream != null);
	}
	protected synchronized void setOutput(OutputStream os) {
	    // Autoflush is on, so each println reaches the peer at once.
	    setOutput(new PrintStream(os, true));
	}
	protected synchronized void setOutput(PrintStream ps) {
	    // Replacing an existing stream clears response_started, so the new stream starts outside
	    // any frame.
	    if (outStream != null)
		response_started = false;
	    outStream = ps;
	}
	/**
	 * Obtain the PrintStream associated with this SignalSource.
	 * Sub-classes should override, implement on-demand creation and return
	 * null if creation is not possible.
	 */
	protected synchronized PrintStream getOutput() {
	    return outStream;
	}
	/**
	 * An open frame gets its end line before the stream is closed; errors are logged and the field
	 * is nulled in every case.
	 */
	protected synchronized void close_output_stream() {
	    if (outStream != null) {
		try {
		    if (response_started)
			returnDataEnd();
		    outStream.close();
		} catch (Throwable t) {
		    if (do_logging)
			logInformative(t);
		}
	    }
	    outStream = null;
	}
	/**
	 * Send the given String to the source as a complete response.
	 */
	public synchronized void returnData(String message) {
	    returnDataBegin();
	    returnDataContent(message);
	    returnDataEnd();
	}
	/**
	 * If getOutput non-null, return a begin message to the source.
	 */
	public synchronized void returnDataBegin() {
	    // A begin while a frame is open first ends that frame, so frames never nest. The flag is
	    // set before the marker is written, so returnDataContent does not add a second begin.
	    if (response_started) {
		if (do_logging)
		    logWarning("Unfinished response message in progress, ending response for " + name);
		returnDataEnd();
	    }
	    response_started = true;
	    returnDataContent(ResponseBegin);
	}
	/**
	 * If getOutput non-null, return and end message to the source.
	 */
	public synchronized void returnDataEnd() {
	    // An end with no open frame writes nothing and only warns; the flag is cleared either way.
	    if (response_started)
		returnDataContent(ResponseEnd);
	    else if (do_logging)
		logWarning("End request with no response message in progress for " + name);
	    response_started = false;
	}
	/**
	 * If getOutput non-null, return given string as part of return data.
	 */
	public synchronized void returnDataContent(String message) {
	    // With no output stream nothing is written and nothing is raised. Content sent outside a
	    // frame gets a begin line first. On any failure the stream reference is dropped.
	    try {
		PrintStream ps = getOutput();
		if (ps != null) {
		    if (!response_started) {
			if (do_logging)
			    logWarning("Response message content with no start, adding start for " + name);
			ps.println(ResponseBegin);
			response_started = true;
		    }
		    ps.println(message);
		}
	    } catch (Throwable t) {
		if (do_logging) {
		    logError("returnData(\"\") failed on " + getName());
		    logError(t);
		}
		outStream = null;	// don't try again
	    }
	}
    }

    /**
     * Reads signals from a connected socket and writes replies to it. When authentication_token is
     * non-null the first signal must equal it exactly; that signal is consumed rather than
     * dispatched, and any other text closes input and the socket.
     */
    protected class NetworkSource extends ResponsiveSource {
	String authentication_token;
	Socket socket;

	NetworkSource() {
	    this(null, null);
	}
	NetworkSource(Socket socket, String authentication_token) {
	    this.authentication_token = authentication_token;
	    this.socket = socket;
	    setNetworkName("NetworkSource: ");
	}
	/**
	 * Names the source remote -> local, such as ClientSource: HOST(41000) -> HOST(5000); with no
	 * socket the name is left as it was.
	 */
	protected void setNetworkName(String prefix) {
	    if (socket != null) {
		SocketAddress local = socket.getLocalSocketAddress();
		SocketAddress remote = socket.getRemoteSocketAddress();
		setName(prefix + Signaler.ToString(remote) + " -> " + Signaler.ToString(local));
	    }
	}
	//
	// Return true if this source represents the same socket
	//
	protected boolean resource_match(SignalSource another) {
	    // Two sources match only when both have sockets with equal local and remote addresses.
	    boolean ret_val = false;
	    NetworkSource another_socket = (NetworkSource)another;
	    if (socket != null && another_socket.socket != null) {
		SocketAddress local = socket.getLocalSocketAddress();
		SocketAddress remote = socket.getRemoteSocketAddress();
		SocketAddress another_local = another_socket.socket.getLocalSocketAddress();
		SocketAddress another_remote = another_socket.socket.getRemoteSocketAddress();
		ret_val = local.equals(another_local) && remote.equals(another_remote);
	    }
	    return ret_val;
	}
	protected void received_signal(String the_signal) {
	    if (authentication_token != null) {
		// not yet authenticated
		if (authentication_token.equals(the_signal)) {
		    // exact authentication token match
		    authentication_token = null;	// auth cleared
		    // Clients created while their listener had logging off start silent; a successful
		    // authentication turns logging back on for this source.
		    do_logging = true;			// allow logging
		} else {
		    // failure to authenticate
		    if (do_logging)
			logError("Failed authentication attempt.");
		    // Closing input also closes the socket; for a ClientSource it deactivates the source,
		    // and the read loop ends when getInputStream then returns null.
		    close_input_stream();
		}
	    } else
		// authentication already successful, handle signal normally
		super.received_signal(the_signal);
	}
	//
	// return this object's socket, which may be null
	//
	protected synchronized Socket getSocket() {
	    return socket;
	}
	//
	// Lazy initialization of output print stream if it is null and the socket non-null
	//
	protected synchronized PrintStream getOutput() {
	    // The reply stream is built from the socket on first use; a failure is logged and leaves
	    // it null.
	    if (outStream == null && socket != null)
		try {
		    setOutput(socket.getOutputStream());
		} catch (Throwable t) {
		    if (do_logging)
			logWarning(t);
		}
	    return outStream;
	}
	/**
	 * With no stream set, fetches the socket, which a SocketSource opens by connecting, and takes
	 * its input stream.
	 */
	protected boolean haveInputStream() throws Exception {
	    boolean retVal = super.haveInputStream();
	    if (!retVal) {
		Socket use_sock = getSocket();
		if (use_sock != null) {
		    if (do_logging)
			logInformative("Socket signal source from " + use_sock.getRemoteSocketAddress());
		    retVal = setInputStream(use_sock.getInputStream());
		}
	    }
	    return retVal;
	}
	protected synchronized void close_input_stream() {
	    // The socket is closed with the input and forgotten, so a later getSocket must open a new
	    // one.
	    super.close_input_stream();
	    if (socket != null) {
		Signaler.this.close_socket(socket);
		socket = null;
	    }
	}
    }

    //#------------------------------------------------------------------------
    //# class : FileSource generates string from each line read from file
    //#------------------------------------------------------------------------
    protected class FileSource extends SignalSource {
	File file = null;
	boolean fIsBound = true;
	FileSource() {
	    super();
	}
	FileSource(File file) { this(file, true); }
	FileSource(File file, boolean fIsBound) {
	    super();
	    this.file = file;
	    this.fIsBound = fIsBound;
	    setName("FileSource: " + file.getPath());
	}
	/**
	 * The file comes from the file parameter; without it file stays null and naming throws, which
	 * sourceFromSpec logs before returning null.
	 */
	FileSource(String params) {
	    this();
	    setParams(params);
	    setName("FileSource: " + file.getPath());
	}
	public synchronized void setParams(ObjectParsing params) {
	    // A missing file key keeps the current file, and isBound keeps its current value, true by
	    // default.
	    String path = params.pullString("file", null);
	    if (path != null)
		file = new File(path);
	    fIsBound = params.pullBoolean("isBound", fIsBound);
	    super.setParams(params);
	}
	//
	// return true if this source and another file are the same
	//
	protected boolean resource_match(SignalSource another) {
	    // Equal File objects count as the same source, so the same path added twice starts only
	    // one reader.
	    boolean ret_val = false;
	    FileSource another_file = (FileSource)another;
	    if (file != null && another_file.file != null)
		ret_val = file.equals(another_file.file);
	    return ret_val;
	}
	protected boolean close_on_eof() {
	    return false; // presumably some one will append to file
	}
	protected synchronized boolean haveInputStream() throws Exception {
	    // A stream that does not report isBound is not kept, so the next pass builds a new one
	    // after the usual pause.
	    if (inStream == null) {
		FileSignalStream fsStream =
		    new FileSignalStream(file, fIsBound);
		if (fsStream.isBound())
		    inStream = fsStream;
	    }
	    return super.haveInputStream();
	}
    }

    //#------------------------------------------------------------------------
    //# class : SocketSource generates strings from input from a socket
    //#------------------------------------------------------------------------
    protected class SocketSource extends NetworkSource {
	InetSocketAddress addr = null;
	int timeout_read = DefaultReadTimeoutMillisecs;	// milliseconds

	SocketSource() {
	    super();
	}
	SocketSource(InetSocketAddress addr) {
	    this();
	    this.addr = addr;
	    // A null address marks the source inactive so addSource refuses it.
	    if (addr != null)
		setName("SocketSource: " + addr);
	    else
		active = false;
	}
	SocketSource(String params) {
	    this();
	    setParams(params);
	    setName("SocketSource: " + addr);
	}
	/**
	 * Connects outside the lock and stores the socket under it. The read timeout is set before
	 * connecting so every later read waits at most timeout_read. A failed connect is logged, the
	 * new socket closed and null returned, so that pass does no reading.
	 */
	protected Socket getSocket() {
	    Socket have_socket = super.getSocket();
	    if (have_socket == null)
		try {
		    have_socket = new Socket();
		    have_socket.setSoTimeout(timeout_read);
		    have_socket.connect(addr);
		    synchronized (this) {
			socket = have_socket;
		    }
		} catch (Throwable t) {
		    if (do_logging)
			logError(t);
		    if (have_socket != null)
			close_socket(have_socket);
		    have_socket = null;
		}
	    return have_socket;
	}
	/**
	 * Equal target addresses count as the same source, whatever the current connection.
	 */
	protected boolean resource_match(SignalSource another) {
	    boolean ret_val = false;
	    SocketSource another_socket = (SocketSource)another;
	    if (addr != null && another_socket.addr != null)
		ret_val = addr.equals(another_socket.addr);
	    return ret_val;
	}
	public synchronized void setParams(ObjectParsing params) {
	    // An address given to the constructor is kept; otherwise host and port come from the
	    // parameters, and a missing or bad address marks the source inactive.
	    timeout_read = params.pullInt("timeout_read", timeout_read);
	    if (addr == null) {
		addr = pullSocketAddress(params);
		if (addr == null) {
		    if (do_logging)
			logError("No remote socket address.");
		    active = false;
		}
	    }
	    super.setParams(params);
	}
    }

    //#------------------------------------------------------------------------
    //# class : ListenSource generates input from sockets connected to
    //#------------------------------------------------------------------------
    protected class ListenSource extends SignalSource {
	InetSocketAddress addr = null;
	String authentication = null;
	/**
	 * Tracked ClientSource objects, created on the first accept when max_connections is positive.
	 */
	List connections = null;
	/**
	 * failure_count is evictions in the current window and failure_expires the window's end;
	 * starting at 0 means the first check always opens a new window.
	 */
	int failure_count = 0;
	long failure_expires = 0L;
	ServerSocket listener = null;
	int max_connections = DefaultMaxListenerConnections;
	SignalerRendezvous rendezvous = null;
	int timeout_accept = DefaultAcceptTimeoutMillisecs;	// milliseconds
	int timeout_read = DefaultReadTimeoutMillisecs;		// milliseconds
	ListenSource() {
	    super();
	}
	ListenSource(InetSocketAddress addr) {
	    this();
	    this.addr = addr;
	    if (addr != null)
		setName("ListenSource: " + addr);
	    else
		active = false;
	}
	ListenSource(String params) {
	    this();
	    setParams(params);
	    setName("ListenSource: " + addr);
	}
	//
	// Set our particular parameters, then pass parsing to SignalSource.
	//
	public synchronized void setParams(ObjectParsing params) {
	    // The token is handed to every client created afterwards, and the rendezvous parameter is
	    // pulled as a SignalerRendezvous.
	    authentication = params.pullString("authentication", authentication);
	    max_connections = params.pullInt("max_connections", max_connections);
	    timeout_accept = params.pullInt("timeout_accept", timeout_accept);
	    timeout_read = params.pullInt("timeout_read", timeout_read);
	    rendezvous = (SignalerRendezvous)params.pullObject("rendezvous", (signalerRendezvousClass == null
									      ? (signalerRendezvousClass = classForName("com.lorsalix.util.SignalerRendezvous"))
									      : signalerRendezvousClass), rendezvous);
	    if (addr == null) {
		addr = pullSocketAddress(params);
		if (addr == null) {
		    if (do_logging)
			logError("No listen socket address.");
		    active = false;
		}
	    }
	    super.setParams(params);
	}
	//
	// Return true if this source is the same ListenSource
	//
	protected boolean resource_match(SignalSource another) {
	    boolean ret_val = false;
	    ListenSource another_listener = (ListenSource)another;
	    if (addr != null && another_listener.addr != null)
		ret_val = addr.equals(another_listener.addr);
	    return ret_val;
	}
	//
	// Return our ServerSocket listen port, setting it if necessary
	//
	protected ServerSocket getServerSocket() throws Exception {
	    // Returns null once inactive. Binds on first use, closing the socket and rethrowing if
	    // bind fails; then publishes the bound host and port to the rendezvous, which for port 0
	    // is the port the system picked, and sets the accept timeout. On every call a rendezvous
	    // that reports not_published is published again.
	    ServerSocket ret_val = null;
	    synchronized (this) {
		if (!active)
		    return ret_val;
		ret_val = listener;
	    }
	    if (ret_val == null) {
		ret_val = new ServerSocket();
		try {
		    ret_val.bind(addr);
		} catch (Exception e) {
		    ret_val.close();
		    throw e;
		}
		synchronized (this) {
		    listener = ret_val;
		    if (rendezvous != null) {
			SocketAddress sock_address = ret_val.getLocalSocketAddress();
			rendezvous.publish_rendezvous(authentication, GetHost(sock_address), GetPort(sock_address));
		    }
		}
		ret_val.setSoTimeout(timeout_accept); // milliseconds
	    }
	    if (ret_val != null) {
		SignalerRendezvous rp = null;
		synchronized (this) { rp = rendezvous; }
		if (rp != null && rp.not_published()) {
		    SocketAddress sock_address = ret_val.getLocalSocketAddress();
		    rp.publish_rendezvous(authentication, GetHost(sock_address), GetPort(sock_address));
		}
	    }
	    return ret_val;
	}
	//
	// Report that failure has occurred
	//
	protected void failure() {
	    failure(System.currentTimeMillis());
	}
	/**
	 * When the current window has passed: reports how many evictions happened while logging was
	 * off, opens a new 30-minute window, resets the count and turns logging back on.
	 */
	protected synchronized void failure_reset_check(long now) {
	    if (failure_expires < now) {
		if (failure_count > FailureNologCount)
		    logResource("Failures seen since logging turned off: " + failure_count);
		failure_expires = now + FailureExpirationInterval;
		failure_count = 0;
		do_logging = true;
	    }
	}
	/**
	 * The eleventh eviction inside one window turns logging off; the first check after the window
	 * ends turns it on again.
	 */
	protected synchronized void failure(long now) {
	    failure_reset_check(now);
	    failure_count++;
	    if (failure_count > FailureNologCount)
		do_logging = false;
	}
	//
	// Add new socket connection to list of sources
	//
	protected synchronized void add_socket(Socket socket) {
	    SignalSource new_source = new ClientSource(socket);
	    // Links the client to this listener, which getParentSource reports.
	    new_source.parent = this;

	    if (max_connections > 0) {
		long time_now = System.currentTimeMillis();
		failure_reset_check(time_now);

		if (connections == null)
		    connections = new Vector();
		int num = connections.size();
		while (num >= max_connections) {
		    // must remove some connection to make room
		    ClientSource discard = null;
		    String what = "oldest";
		    long threshold = time_now - OldListenThresholdMillisecs;
		    // Scans a copy so inactive clients can be dropped from connections mid-scan. The
		    // victim is the first client still awaiting authentication; failing that, the
		    // authenticated client with the oldest sig_last among those silent over five minutes.
		    // An unauthenticated pick is never displaced, since such clients keep sig_last at 0.
		    for (Iterator iter = new Vector(connections).iterator(); iter.hasNext(); ) {
			ClientSource client = (ClientSource)iter.next();
			if (client.is_active()) {
			    if (client.authentication_token != null)
				if (discard == null || discard.authentication_token == null) {
				    // discard unauthenticated if 1st one or previous authenticated
				    discard = client;
				    what = "unathenticated";
				} else
				    ;		// keep previous unauthenticated
			    else if (client.sig_last < threshold
				     && (discard == null || discard.sig_last > client.sig_last)) {
				// seen signal in a while and discard not set or is newer than beyond Thresh
				discard = client;
				what = "oldest signal";
			    }
			} else {
			    connections.remove(client);
			    num = connections.size();
			}
		    }
		    // Still full after dropping inactive clients: evict the chosen client, or the first in
		    // the list when none qualified. The victim's own deactivate removes it from
		    // connections; the remove(0) path has already done so.
		    if (num >= max_connections) {
			if (discard == null)
			    // none with authentication token pending, just pick first in list
			    discard = (ClientSource)connections.remove(0);
			failure(time_now);
			if (do_logging)
			    logResource("Listen connection limit reached, discarding " + what
					+ " source: " + discard.getName());
			// The victim takes the listener's logging flag, so while logging is off its
			// termination is not logged either; it gets the resource-limit reply before being
			// closed.
			discard.do_logging = do_logging;
			discard.returnData(ResourceLimitMessage);
			discard.deactivate();
			num--;
		    }
		}
		// New clients start with the listener's logging flag; a successful authentication turns it
		// back on.
		new_source.do_logging = do_logging;
		connections.add(new_source);
	    }
	    // The outer addSource puts the client in the sources list and starts its thread.
	    addSource(new_source);
	}
	//
	// Make attempt to accept a new connection on the listen socket
	//
	protected boolean haveInputStream() {
	    Socket new_socket = null;
	    try {
		ServerSocket ss = getServerSocket();
		new_socket = ss.accept();
		if (new_socket != null) {
		    new_socket.setSoTimeout(timeout_read); // milliseconds
		    new_socket.setTcpNoDelay(true); // disable Nagle algorithm
		    add_socket(new_socket);
		}
	    } catch (SocketTimeoutException e) {
		if (do_logging)
		    logTrivial(e);
		if (new_socket != null)
		    close_socket(new_socket);
	    } catch (Throwable t) {
		if (do_logging)
		    logWarning(t);
		if (new_socket != null)
		    close_socket(new_socket);
	    }
	    // Always false, so run never calls read_from_stream and just pauses and accepts again.
	    return false;
	}
	//
	// Empty method, input handling is done by sub-sources
	//
	protected void read_from_stream() { }
	//
	// Close the listen socket itself
	//
	protected void close_input_stream() {
	    if (rendezvous != null)
		rendezvous.remove_rendezvous();
	    ServerSocket to_close = null;
	    synchronized (this) {
		to_close = listener;
		listener = null;
	    }
	    if (to_close != null) {
		try {
		    to_close.close();
		} catch (Throwable t) {
		    if (do_logging)
			logWarning(t);
		}
	    }
	}
	//
	// source for monitoring output from inner socket connections
	//
	protected class ClientSource extends NetworkSource {
	    ClientSource(Socket socket) {
		// Takes the listener's token, so with no authentication parameter clients need none; the
		// pause and buffer size are copied once, at creation.
		super(socket, ListenSource.this.authentication);
		sig_wait_time = ListenSource.this.sig_wait_time;
		max_signal_length = ListenSource.this.max_signal_length;
		setNetworkName("ClientSource: ");
	    }
	    /**
	     * Only the first call does work; connections is a Vector, so the removal needs no listener
	     * lock.
	     */
	    public synchronized void deactivate() {
		if (active) {
		    // remove from my connections list
		    if (ListenSource.this.connections != null)
			ListenSource.this.connections.remove(this);
		    super.deactivate();
		}
	    }
	    //
	    // if not already inactive, deactivate while closing
	    //
	    protected synchronized void close_input_stream() {
		// While active, deactivate runs first and calls back into this method with active false,
		// which closes the stream and socket; the later super call then finds both already null.
		if (active)
		    deactivate(); // calls super.close_input_stream
		super.close_input_stream();
	    }
	}
    }

    /**
     * Turns a missing class into NoClassDefFoundError carrying the original exception as its
     * cause, so the lazy Class lookups need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
