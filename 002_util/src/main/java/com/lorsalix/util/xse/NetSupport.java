/*
 * Reads attributes from a DOM node, picks one network operation by the function attribute, runs it
 * and stores the results as named symbols, recording failures through saveStatus. Each lookup runs
 * in its own daemon worker thread derived from NetOpWithTimeout. The calling thread waits on a
 * lock until that worker finishes or, when timeout is positive, until that many milliseconds pass.
 * The workers are inner classes that read the parsed att_ fields directly, so hasNodeAttribute
 * must fill those fields before any fetch. Interface queries go through NetInterfaceSupport, whose
 * update thread is requested at most once, by the first caller of CheckUpdateThread.
 */
package com.lorsalix.util.xse;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.net.NetInterfaceSupport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * XSE class used to perform various network related operations.
 *
 */
public class NetSupport
    extends XSEBaseClass
{

    public static final String version_string =
	"$Id: NetSupport.java,v 1.6 2009/12/02 23:51:28 jdoe Exp $";


    /**
     * Attribute names recognised by hasNodeAttribute; the error messages reuse these constants, so
     * they always match the attribute spelling the node uses.
     */
    private static final String _ATTRIB_FUNCTION_ = "function";
    private static final String _ATTRIB_ADDRESS_ = "address";
    private static final String _ATTRIB_ADDRESS_LIST_ = "address_list";
    private static final String _ATTRIB_ADDRESS_NAME_ = "address_name";
    private static final String _ATTRIB_ADDRESS_TYPE_ = "address_type";
    private static final String _ATTRIB_CANONICAL_NAME_ = "canonical_name";
    private static final String _ATTRIB_DISPLAY_NAME_ = "display_name";
    private static final String _ATTRIB_LIST_ = "list";
    private static final String _ATTRIB_NAME_ = "name";
    private static final String _ATTRIB_SPAN_LIKELY_ = "span_likely";
    private static final String _ATTRIB_TIMEOUT_ = "timeout";
    private static final String _ATTRIB_WHAT_ = "what";


    /**
     * Values written to the address_type symbol by store_address_symbols.
     */
    private static final String _ADDRTYPE_ANY_ = "any";
    private static final String _ADDRTYPE_LOOPBACK_ = "loopback";
    private static final String _ADDRTYPE_MULTICAST_ = "multicast";
    private static final String _ADDRTYPE_IPV4_ = "IPv4";
    private static final String _ADDRTYPE_IPV6_ = "IPv6";

	//
	//	node attributes
	//

    private String		att_function = null;
    /**
     * Each att_ field holds the raw value of the attribute of the same name; null means the
     * attribute was absent, which _initialize reports as missing wherever the chosen function
     * needs it.
     */
    private String		att_address = null;
    private String		att_address_list = null;
    private String		att_address_name = null;
    private String		att_address_type = null;
    private String		att_canonical_name = null;
    private String		att_display_name = null;
    private String		att_list = null;
    private String		att_name = null;
    /**
     * Defaults to true, the same value the no-argument GetNetworkInterfaceCandidates passes.
     */
    private boolean		att_span_likely = true;
    /**
     * Timeout in milliseconds; 0, the default, makes wait_for_operation wait with no deadline.
     */
    private long		att_timeout = 0;
    private String		att_what = null;

    /**
     * All work happens in the constructor; any throwable escaping _initialize becomes a failed
     * status instead of propagating, so construction itself does not throw.
     */
    public NetSupport(Node a_node) {
	try {
	    _initialize(a_node);
	}
	catch ( Throwable th ) {
	    saveStatus (STATUS_FAILED_OP,
			("Unexpected NetSupport failure: " + th));
	}
    }

    private void _initialize(Node a_node) {
	// A nonzero return means an attribute was rejected and its status is already saved.
	if (traverseNodeAttributes(a_node) != 0) return;

	if (att_function == null) {
	    missingAttribute (_ATTRIB_FUNCTION_);
	    return;
	}

	// Each branch checks the attributes its operation needs first and returns after
	// missingAttribute, so no lookup runs with a null input.
	if (att_function.equals("localhost")) {
	    FetchLocalAddr op = new FetchLocalAddr();
	    store_address_symbols(op.fetch(), "InetAddress.getLocalHost()");
	}
	else if (att_function.equals("lookup")) {
	    if (att_what == null) {
		missingAttribute (_ATTRIB_WHAT_);
		return;
	    }
	    FetchAddrByName op = new FetchAddrByName(att_what);
	    store_address_symbols(op.fetch(), att_what);
	}
	else if (att_function.equals("name_lookup")) {
	    if (att_what == null) {
		missingAttribute (_ATTRIB_WHAT_);
		return;
	    }

	    if (att_address_list == null) {
		missingAttribute (_ATTRIB_ADDRESS_LIST_);
		return;
	    }

	    // FetchAllByName resolves att_what itself, so nothing is passed in; every address returned
	    // for the name, possibly several, goes into the array symbol.
	    FetchAllByName op = new FetchAllByName();
	    InetAddress[] list = op.fetch();
	    if (list != null) {
		newArraySymbol(att_address_list, list);
	    }
	    else {
		saveStatus(STATUS_FAILED_OP,
			   ("Failed to obtain InetAddress list from \""
			    + att_what + "\""));
	    }
	}
	else if (att_function.equals("interface_list")) {
	    if (att_list == null) {
		missingAttribute (_ATTRIB_LIST_);
		return;
	    }

	    FetchNetInterfaceNames fnin =
		new FetchNetInterfaceNames();
	    String[] names = fnin.fetch();
	    if (names != null) {
		newArraySymbol(att_list, names);
	    }
	    else {
		saveStatus(STATUS_FAILED_OP,
			   "Failed to obtain list of network interface names");
	    }
	}
	else if (att_function.equals("interface_candidates")) {
	    if (att_list == null) {
		missingAttribute (_ATTRIB_LIST_);
		return;
	    }

	    FetchCandidateNetInterfaceNames fcnin =
		new FetchCandidateNetInterfaceNames();
	    String[] names = fcnin.fetch();
	    if (names != null) {
		newArraySymbol(att_list, names);
	    }
	    else {
		saveStatus(STATUS_FAILED_OP,
			   ("Failed to obtain list of candidate" +
			    " network interface names"));
	    }
	}
	else if (att_function.equals("interface_info")) {
	    if (att_what == null) {
		missingAttribute (_ATTRIB_WHAT_);
		return;
	    }

	    // interface_info has no single required output, so it fails here only when it would store
	    // nothing at all.
	    if ((att_display_name == null) &&
		(att_address_list == null)) {
		saveStatus (STATUS_FAILED_OP,
			    ("Missing attribute, must have one or more of: " +
			     _ATTRIB_ADDRESS_LIST_ + " or " +
			     _ATTRIB_DISPLAY_NAME_ + "."));
		return;
	    }

	    FetchNetInterfaceInfo fnii = new FetchNetInterfaceInfo();
	    // fetch returns true on failure: the worker threw, or it timed out before clearing its
	    // flag.
	    if (fnii.fetch()) {
		saveStatus(STATUS_FAILED_OP,
			   ("Failed to obtain network interface info for \""
			    + att_what + "\""));
	    }
	}
	else {
	    badAttribute(_ATTRIB_FUNCTION_, att_function);
	}
    }

    protected void store_address_symbols(InetAddress an_addr,
					 String what) {
	// A null address means the worker threw or timed out, since it leaves its result null in both
	// cases.
	if (an_addr == null) {
	    saveStatus(STATUS_FAILED_OP,
		       ("Failed to obtain InetAddress from " + what));
	    return;
	}

	// did_none records whether any output attribute was given; the lookup has already run by this
	// point either way.
	boolean did_none = true;
	    
	if (att_address != null) {
	    did_none = false;
	    newInetAddressSymbol(att_address, an_addr);
	}

	if (att_address_name != null) {
	    did_none = false;
	    newStringSymbol(att_address_name, an_addr.getHostAddress());
	}

	if (att_address_type != null) {
	    did_none = false;

	    //
	    //	Order here is very important.
	    //

	    if (an_addr.isAnyLocalAddress()) {
		newStringSymbol(att_address_type, _ADDRTYPE_ANY_);
	    }
	    else if (an_addr.isLoopbackAddress()) {
		newStringSymbol(att_address_type, _ADDRTYPE_LOOPBACK_);
	    }
	    else if (an_addr.isMulticastAddress()) {
		newStringSymbol(att_address_type, _ADDRTYPE_MULTICAST_);
	    }
	    else if (an_addr instanceof Inet4Address) {
		newStringSymbol(att_address_type, _ADDRTYPE_IPV4_);
	    }
	    else if (an_addr instanceof Inet6Address) {
		newStringSymbol(att_address_type, _ADDRTYPE_IPV6_);
	    }
	}

	if (att_canonical_name != null) {
	    did_none = false;
	    newStringSymbol(att_canonical_name,
			    an_addr.getCanonicalHostName());
	}

	if (att_name != null) {
	    did_none = false;
	    newStringSymbol(att_name, an_addr.getHostName());
	}

	if (did_none) {
	    saveStatus (STATUS_FAILED_OP,
			("Missing attribute, must have one or more of: " +
			 _ATTRIB_ADDRESS_ + ", " +
			 _ATTRIB_CANONICAL_NAME_ + ", " +
			 _ATTRIB_NAME_ + ", or " +
			 _ATTRIB_ADDRESS_TYPE_));
	    return;
	}
    }


    /**
     * Stores each recognised attribute and returns 0, or returns the nonzero result of
     * badAttribute when span_likely or timeout cannot be parsed. Names not handled here go to the
     * superclass so its shared attributes still work.
     */
    protected int hasNodeAttribute (Node node, String attr_name,
				    String attr_value) {
	int ret_val = 0;

	if (attr_name.equals (_ATTRIB_FUNCTION_)) {
	    att_function = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_ADDRESS_)) {
	    att_address = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_ADDRESS_LIST_)) {
	    att_address_list = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_ADDRESS_NAME_)) {
	    att_address_name = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_ADDRESS_TYPE_)) {
	    att_address_type = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_CANONICAL_NAME_)) {
	    att_canonical_name = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_DISPLAY_NAME_)) {
	    att_display_name = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_LIST_)) {
	    att_list = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_NAME_)) {
	    att_name = attr_value;
	}
	else if (attr_name.equals (_ATTRIB_SPAN_LIKELY_)) {
	    try {
		// A parse failure is logged and reported as a bad attribute; the field keeps its default.
		att_span_likely = Utilities.parseBoolean (attr_value);
	    } catch (Throwable th) {
		Logger.LogInformative (th);
		ret_val = badAttribute (attr_name, attr_value);
	    }
	}
	else if (attr_name.equals (_ATTRIB_TIMEOUT_)) {
	    try {
		att_timeout = Utilities.ParseLong (attr_value);
	    } catch (Throwable th) {
		Logger.LogInformative (th);
		ret_val = badAttribute (attr_name, attr_value);
	    }
	}
	else if (attr_name.equals (_ATTRIB_WHAT_)) {
	    att_what = attr_value;
	}
	else {
	    ret_val = super.hasNodeAttribute (node, attr_name, attr_value);
	}

	return (ret_val);
    }

    //=========================================================================
    //	static section
    //=========================================================================

    private static boolean	StartUpdateThread = true;
    /**
     * Ensures NetInterfaceSupport has an update thread before interface data is read. The
     * test-and-clear under the lock on version_string lets only the first caller request the
     * thread. Every caller then polls the thread count, sleeping i*200 ms for i from 1 to 15, so
     * it waits at most 200*(1+2+...+15) = 24,000 ms before going on regardless.
     */
    private static void CheckUpdateThread () {
	boolean start_thread = false;

	synchronized (version_string) {
	    start_thread = StartUpdateThread;
	    if (StartUpdateThread) {
		StartUpdateThread = false;
	    }
	}

	if (start_thread) {
	    //
	    //	Tell NetInterfaceSupport to explicitly start an update thread.
	    //
	    NetInterfaceSupport.SetUpdateThread (false);
	    Thread.yield();		//	...and we should give it a chance.
	}

	for (int i=1; i<16; i++) {
	    if (NetInterfaceSupport.GetUpdateThreadCount() > 0) break;

	    try { Thread.sleep (i * 200); }
	    catch (Throwable th) { Logger.LogTrivial (th); }
	}
    }

    public static Vector GetNetworkInterfaceCandidates ()
    {
	// Same as passing span_likely true.
	return (GetNetworkInterfaceCandidates (true));
    }

    public static Vector GetNetworkInterfaceCandidates (boolean span_likely)
    {
	CheckUpdateThread();

	Vector ret_val =
	    NetInterfaceSupport.GetCandidateIfaceList (span_likely);
	// A null from NetInterfaceSupport becomes an empty Vector, so callers such as the fetch
	// workers can size arrays from it without a null check.
	if (ret_val == null) {
	    ret_val = new Vector();
	}

	return (ret_val);
    }

    public static Vector GetNetworkInterfaceList ()
    {
	CheckUpdateThread();

	Vector ret_val = NetInterfaceSupport.GetIfaceVector();
	if (ret_val == null) {
	    ret_val = new Vector();
	}

	return (ret_val);
    }
    
    //=========================================================================
    //	utility section
    //=========================================================================

    /**
     *	Fetch a new/updated NetworkInterface based on att_what.
     **/
    protected NetInterfaceSupport getNetworkInterfaceByName () {
	// A null result always records a failed status, with the exception text appended when the
	// lookup threw, so callers only need to test for null.
	NetInterfaceSupport ret_val = null;
	String message = ("Unable to get NetworkInterface by name " +
			  "\"" + att_what + "\"");

	try {
	    CheckUpdateThread();
	    ret_val = NetInterfaceSupport.GetIfaceByName(att_what);
	}
	catch (Throwable t) {
	    message = message + ": " + t;
	}

	if (ret_val == null) {
	    saveStatus(STATUS_FAILED_OP, message);
	}

	return (ret_val);
    }

    /**
     *	Utility method used to obtain a collection of InetAddresses
     *	associated with a specified NetworkInterface.  The order of the
     *	the returned list is not significant.
     *
     *	@param	iface	NetInterfaceSupport whose addresses are to
     *			be returned.
     *	@return an array of InetAddress.  This method
     *		guarantees to return a non-null array.
     **/
    protected InetAddress[] GetNetworkInterfaceAddressList
	(NetInterfaceSupport iface) {

	// The interface's IPv4 address goes first. Each enumerated address is then added only if not
	// already present, by InetAddress equality, so the IPv4 address is not repeated.
	Vector vec = new Vector();
	InetAddress addr = iface.getIPv4Addr();
	if (addr != null) vec.add(addr);
	
	NetworkInterface net_iface = iface.getNetInterface();
	if (net_iface != null) {
	    try {
		for (Enumeration list = net_iface.getInetAddresses();
		     list.hasMoreElements(); ) {

		    Object o = list.nextElement();
		    // An element that is not an InetAddress is resolved from its string form through a
		    // timed FetchAddrByName, and that result is added without the duplicate check.
		    if (! (o instanceof InetAddress)) {
			Logger.LogWarning ("Not an InetAddress: " +
					   o.getClass().getName() + " -> " + o);
			FetchAddrByName op =
			    new FetchAddrByName (o.toString());
			vec.add(op.fetch());
			continue;
		    }

		    if (! vec.contains (o)) vec.add (o);
		}
	    }
	    catch (Throwable t) {
		Logger.LogWarning (t);
	    }
	}

	InetAddress[] ret_val = new InetAddress[vec.size()];
	for (int i=0; i<ret_val.length; i++) {
	    ret_val[i]	= (InetAddress) vec.get(i);
	}

	return (ret_val);
    }

    /**
     * Counter shared by all instances that gives each worker thread a distinct name.
     */
    public static long	Serial = 0;

    /**
     * Base for the timed workers: the caller runs wait_for_operation, the new thread runs perform,
     * and wait_lock links the two. Being an inner class, each worker reads the enclosing object's
     * att_ fields.
     */
    protected abstract class NetOpWithTimeout
	extends LoggerThread
    {
	private Object	wait_lock = new Object();
	protected long	done = 0L;

	public NetOpWithTimeout() {
	    super ("NetOpWithTimeout-" + (Serial++)
		   + "-" + att_function);
	    // Daemon, so a lookup still running after a timeout does not keep the JVM alive.
	    setDaemon (true);
	}

	/**
	 * Starts the worker and blocks until it terminates or until the deadline passes. With
	 * att_timeout 5000, for example, the deadline is started plus 5000 ms. The remaining time is
	 * recomputed after each wake-up, and once it reaches 0 or less the worker is marked terminated
	 * and the caller returns with the result still null. With att_timeout 0, wait(0) waits until
	 * notified.
	 */
	protected void wait_for_operation() {
	    start();

	    long remaining = att_timeout;
	    if (att_timeout > 0) {
		done = started.getTime() + att_timeout;
	    }

	    while (! terminated()) {
		try {
		    synchronized (wait_lock) {
			// Checking terminated() inside the lock avoids waiting after run has already sent its
			// notifyAll.
			if (! terminated()) wait_lock.wait (remaining);
		    }
		}
		catch (InterruptedException ie) {
		    // An interrupt ends the wait only if the worker has finished; otherwise the loop waits
		    // again.
		    if (terminated()) return;
		}

		if (att_timeout > 0) {	//	done is the deadline
		    remaining = done - System.currentTimeMillis();
		    if (remaining <= 0) {
			terminate();
			break;
		    }
		}
	    }
	}

	public void run() {
	    try {
		perform();
	    }
	    catch (Throwable th) {
		// After a timeout the worker is already terminated, so its late failures are not logged.
		if (! terminated()) {
		    logWarning (th);
		}
	    }

	    // terminate comes before notifyAll so the woken caller sees terminated() as true and
	    // leaves its loop.
	    terminate();

	    synchronized (wait_lock) {
		wait_lock.notifyAll();
	    }	    
	}

	abstract public void perform() throws Exception;
    }

    protected class FetchLocalAddr
	extends NetOpWithTimeout
    {
	private InetAddress	ret_val = null;

	protected FetchLocalAddr() { super(); }

	public InetAddress fetch() {
	    wait_for_operation();
	    return (ret_val);
	}

	/**
	 * The reverse lookup is attempted inside the timed thread, and ret_val is set only after both
	 * calls succeed, so a host whose reverse lookup hangs counts as a timeout.
	 */
	public void perform() throws Exception {
	    InetAddress addr = InetAddress.getLocalHost();
	    addr.getCanonicalHostName();
	    ret_val = addr;
	}
    }

    protected class FetchAddrByName
	extends NetOpWithTimeout
    {
	private InetAddress	ret_val = null;
	private String		what;

	/**
	 * The no-argument form captures att_what at construction time.
	 */
	public FetchAddrByName() {
	    super();
	    what = att_what;
	}

	public FetchAddrByName(String s) {
	    super();
	    what = s;
	}

	public InetAddress fetch() {
	    wait_for_operation();
	    return (ret_val);
	}

	public void perform() throws Exception {
	    InetAddress addr = InetAddress.getByName (what);
	    addr.getCanonicalHostName();
	    ret_val = addr;
	}
    }

    protected class FetchAllByName
	extends NetOpWithTimeout
    {
	private InetAddress[]	ret_val = null;

	protected FetchAllByName() { super(); }

	public InetAddress[] fetch() {
	    wait_for_operation();
	    return (ret_val);
	}

	public void perform() throws Exception {
	    // Reads att_what directly; an unknown host throws, leaving ret_val null.
	    InetAddress[] addrs = InetAddress.getAllByName (att_what);
	    if (addrs != null) {
		for (int i=0; i<addrs.length; i++) {
		    addrs[i].getCanonicalHostName();
		}
	    }
	    ret_val = addrs;
	}
    }

    protected class FetchNetInterfaceNames
	extends NetOpWithTimeout
    {
	private String[] ret_val = null;

	protected FetchNetInterfaceNames() { super(); }

	public String[] fetch() {
	    wait_for_operation();
	    return (ret_val);
	}

	public void perform() throws Exception {
	    // GetNetworkInterfaceList may block in CheckUpdateThread, and running it here puts that
	    // wait under the timeout.
	    Vector list = GetNetworkInterfaceList();
	    String[] names = new String[list.size()];
	    for (int i=0; i<names.length; i++) {
		NetInterfaceSupport iface =
		    (NetInterfaceSupport) list.get(i);
		names[i] = iface.getName();
	    }
	    ret_val = names;
	}
    }

    protected class FetchCandidateNetInterfaceNames
	extends NetOpWithTimeout
    {
	private String[] ret_val = null;

	protected FetchCandidateNetInterfaceNames() { super(); }

	public String[] fetch() {
	    wait_for_operation();
	    return (ret_val);
	}

	public void perform() throws Exception {
	    // Uses the parsed span_likely attribute, which defaults to true.
	    Vector list = GetNetworkInterfaceCandidates (att_span_likely);
	    String[] names = new String[list.size()];
	    for (int i=0; i<names.length; i++) {
		NetInterfaceSupport iface =
		    (NetInterfaceSupport) list.get(i);
		names[i] = iface.getName();
	    }
	    ret_val = names;
	}
    }

    protected class FetchNetInterfaceInfo
	extends NetOpWithTimeout
    {
	/**
	 * Starts true and is cleared only when perform returns normally, so a throw or a timeout
	 * reports failure.
	 */
	private boolean failed = true;

	protected FetchNetInterfaceInfo() { super(); }

	public boolean fetch() {
	    wait_for_operation();
	    return (failed);
	}

	public void perform() throws Exception {
	    NetInterfaceSupport iface = getNetworkInterfaceByName();

	    // A null interface still clears failed, but getNetworkInterfaceByName has already saved a
	    // failed status.
	    if (iface != null) {
		if (att_display_name != null) {
		    String dname = iface.getDisplayName();
		    // Falls back to the short interface name when no display name is available.
		    if (dname == null) dname = iface.getName();
		    newStringSymbol (att_display_name, dname);
		}
		if (att_address_list != null) {
		    newArraySymbol
			(att_address_list, 
			 GetNetworkInterfaceAddressList(iface));
		}
	    }

	    failed = false;
	}
    }
}
