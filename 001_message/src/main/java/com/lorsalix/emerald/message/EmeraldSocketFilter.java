/*
 * Holds an ordered list of socket rules and decides whether a socket is denied by asking each rule
 * in turn until one gives a verdict. Rules are added directly, through the allowRemote and
 * denyRemote helpers, or by parsing text in addFilter(String), which also backs the "filter" key
 * in set_param. Each InetAddressFilter matches on a port range and an optional address prefix via
 * match, and returns Deny, Allow or Ignore. When no rule gives a verdict, deny returns on_empty.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;

/**
 * A simple InetAddress/port allow/deny implementation
 * of EmeraldSocketFilterInterface.
 * <p>
 * Sockets that match no filter get the on_empty result.
 * By default (on_empty=true) they are denied, so the
 * filters act as an allow list; use on_empty=false to
 * allow sockets that match no filter.
 */
public class EmeraldSocketFilter
	extends Vector
	implements EmeraldParamCtrl,EmeraldSocketFilterInterface
{
private static final long serialVersionUID = -6592215040947508181L;
/**
 * Rule verdicts: deny treats any negative result as a denial, zero as no opinion, and positive as
 * an allow.
 */
public static final int Deny	= -1;
public static final int Ignore	= 0;
public static final int Allow	= 1;
public static final int port_min = 1;
public static final int port_max = 65535;
/**
 * Besides being the fallback result of deny, this also sets the default of a parsed filter's
 * "deny" key.
 */
protected boolean on_empty;
public EmeraldSocketFilter() {
	this(true);
}
public EmeraldSocketFilter(boolean on_empty) {
	this.on_empty = on_empty;
}
/**
 * on_empty is already true before the given parameters are applied.
 */
public EmeraldSocketFilter(EmeraldParsing params) {
	this();
	params.set_params(this);
}
/**
 * The deny implementation of EmeraldSocketFilterInterface;
 * returns the decision of the first filter in this Vector
 * that matches the specified socket.
 */
public synchronized boolean deny(Socket s) {
	for (int i=0; i<elementCount; i++) {
		int checkVal = Ignore;
		if (elementData[i] instanceof SingleFilter) {
			SingleFilter sf = (SingleFilter)elementData[i];
			checkVal = sf.check(s);
		} else {
			checkVal = unknown_check(elementData[i]);
		}
		// The first rule that gives a verdict wins, so the order in which filters were added
		// matters: an allow added before a matching deny hides it.
		if (checkVal != Ignore)
			return (checkVal < Ignore);
	}

	/* No filter matched, so fall back to the on_empty default */
	return on_empty;
}

/**
 * Elements that are not SingleFilter instances get this verdict; returning Ignore makes deny skip
 * them.
 */
protected int unknown_check(Object o) {
	return Ignore;
}

public void set_param(String key, Object value)
	throws EmeraldException
{
	if (key.equals("on_empty")) {
		on_empty = EmeraldParsing.ParseBoolean(value,on_empty);
	} else if (key.equals("filter")) {
		if (value instanceof String) {
			addFilter((String)value);
		} else if (value instanceof Vector) {
			Vector v = (Vector)value;
			int len = v.size();
			for (int i=0; i<len; i++) {
				Object o = v.get(i);
				// A Vector is processed in order, so strings before a bad element are already
				// added when the parse error is thrown.
				if (o instanceof String)
					addFilter((String)o);
				else
					throw new EmeraldExceptionParseError("Unexpected filter value: "+value);
			}
		} else {
			throw new EmeraldExceptionParseError("Unexpected filter value: "+value);
		}
	} else {
		throw new EmeraldExceptionParseError("Unrecognized key: "+key);
	}
}


/* Simple InetAddress allow/deny */

public synchronized void denyRemote(InetAddress addr) {
	// A prefix of 0 bits means an exact address match, across the full port range.
	addFilter(true,true,addr,0,port_min,port_max);
}
public synchronized void denyRemote(InetAddress addr, int bits) {
	addFilter(true,true,addr,bits,port_min,port_max);
}
public synchronized void denyRemote(InetAddress addr, int bits, int port) {
	addFilter(true,true,addr,bits,port,port);
}
public synchronized void denyRemote(InetAddress addr, int bits, int port_low, int port_high) {
	addFilter(true,true,addr,bits,port_low,port_high);
}

public synchronized void allowRemote(InetAddress addr) {
	addFilter(false,true,addr,0,port_min,port_max);
}
public synchronized void allowRemote(InetAddress addr, int bits) {
	addFilter(false,true,addr,bits,port_min,port_max);
}
public synchronized void allowRemote(InetAddress addr, int bits, int port) {
	addFilter(false,true,addr,bits,port,port);
}
public synchronized void allowRemote(InetAddress addr, int bits, int port_low, int port_high) {
	addFilter(false,true,addr,bits,port_low,port_high);
}

public synchronized void addFilter(String value) {
	EmeraldParsing params =
		EmeraldParsing.EmeraldParsingFromString(this,value);
	if (params == null)
		return;
	// The default reads on_empty as it stands at this moment, so an "on_empty" key applied later
	// does not change filters that were already added.
	boolean deny = params.pullBoolean(
		"deny",!on_empty);
	boolean remote = params.pullBoolean(
		"remote",true);
	// The raw value is taken first so that a host_addr that fails to parse can be reported and the
	// filter dropped.
	Object host_given       = params.get("host_addr");
	InetAddress host_addr   = params.pullInetAddress("host_addr",null);
	int host_bits           = params.pullInt(          "host_bits",0);
	if ((host_given != null)&&(host_addr == null)) {
		logWarning("Unparsable filter address: "+host_given);
		return;
	}
	if ((host_addr == null)&&(host_bits == 0)) {
		String addr_bits = params.pullString("addr",null);
		int ixs = -1;
		if (addr_bits != null)
			ixs = addr_bits.indexOf('/');
		// ixs must be above 0, so a string that starts with '/' is parsed whole as an address.
		if (ixs > 0) {
			String addr = addr_bits.substring(0,ixs);
			String bits = addr_bits.substring(ixs+1);
			host_addr = EmeraldParsing.ParseInetAddress(addr,null);
			host_bits  = EmeraldParsing.ParseInt      (bits,0);
		} else if (addr_bits != null) {
			host_addr = EmeraldParsing.ParseInetAddress(addr_bits,null);
		}
		if ((addr_bits != null)&&(host_addr == null)) {
			logWarning("Unparsable filter address: "+addr_bits);
			return;
		}
	}
	int port_low = port_min;
	int port_high = port_max;
	int port = params.pullInt(
		"port",-1);
	// A "port" value between 1 and 65535 narrows the range to that one port; port_low and
	// port_high, if present, then override either end.
	if (port_min <= port && port <= port_max) {
		port_low  = port;
		port_high = port;
	}
	port_low  = params.pullInt("port_low",  port_low);
	port_high = params.pullInt("port_high",port_high);
	params.log_unrecognized(this);
	addFilter(deny,remote,host_addr,host_bits,port_low,port_high);
}
public synchronized void addFilter(
	boolean deny,
	boolean remote,
	InetAddress host_addr,
	int host_bits,
	int port_low,
	int port_high)
{
	add(new InetAddressFilter(deny,remote,host_addr,host_bits,port_low,port_high));
}
public boolean match(InetAddress ia1,InetAddress ia2,int bits) {
	byte[] ia1_vec = ia1.getAddress();
	byte[] ia2_vec = ia2.getAddress();
	// An IPv4 address never matches an IPv6 one, because their byte arrays differ in length.
	if (ia1_vec.length != ia2_vec.length)
		return false;
	else if (bits <= 0)
		return ia2.equals(ia1);
	// For example, bits=20 compares 2 whole bytes, then shifts the third byte of each address
	// right by 4 so that only its top 4 bits are compared; bits beyond the address length compare
	// every byte.
	int nbytes = bits / 8;
	if (nbytes > ia1_vec.length)
		nbytes = ia1_vec.length;
	for (int i=0; i<nbytes; i++) {
		if (ia1_vec[i] != ia2_vec[i])
			return false;
	}
	if (nbytes < ia1_vec.length) {
		int nbits = bits % 8;
		if (nbits > 0) {
			nbits = 8 - nbits;
			return (ia1_vec[nbytes] >> nbits) == (ia2_vec[nbytes] >> nbits);
		}
	}
	return true;
}
protected void logWarning(Object o) {
	Logger.LogWarning(this,o);
}
protected abstract class SingleFilter {
	public abstract int check(Socket s);
}
protected class InetAddressFilter
	extends SingleFilter
{
	protected boolean deny;
	protected boolean remote;
	protected InetAddress host_addr;
	protected int host_bits;
	protected int port_low;
	protected int port_high;
	public InetAddressFilter(
		boolean deny,
		boolean remote,
		InetAddress host_addr,
		int host_bits,
		int port_low,
		int port_high)
	{
		super();
		this.deny = deny;
		this.remote = remote;
		this.host_addr = host_addr;
		this.host_bits = host_bits;
		this.port_low = port_low;
		this.port_high = port_high;
	}
	public synchronized int check(Socket s) {
		// remote chooses between the peer's address and the local end; a null or non-Inet address
		// gives no verdict.
		SocketAddress sa = remote ?
			s.getRemoteSocketAddress() :
			s.getLocalSocketAddress();
		if ((sa != null)&&(sa instanceof InetSocketAddress))
			return check((InetSocketAddress)sa);
		return Ignore;
	}
	public synchronized int check(InetSocketAddress isa) {
		/* check port range */
		int port = isa.getPort();
		// Either a port outside the inclusive range or a host mismatch gives Ignore, so later
		// rules are still consulted.
		if ((port < port_low)||(port_high < port))
			return Ignore;

		/* check address & bits match */
		if (host_addr != null) {
			// A null host_addr matches any address, so such a rule filters only by port.
			if (!match(isa.getAddress(),host_addr,host_bits))
				return Ignore;
		}

		/* if both the port and the address match, return the decision */
		return deny ? Deny : Allow;
	}
}
}
