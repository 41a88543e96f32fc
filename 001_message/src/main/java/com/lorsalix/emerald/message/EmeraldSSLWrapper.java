/*
 * Puts sockets under TLS and tracks each socket from registration until its handshake completes or
 * a deadline passes. wrapSocket and condition_socket add pending sockets to the shared connections
 * list and register this object as the handshake listener. handshakeCompleted removes the entry,
 * stores the session, the peer certificates and the session id as app data on the message source,
 * and then passes the event to the registered observers. A daemon HandshakeMonitor starts on the
 * first registration when the timeout is positive. It wakes every handshake_timeout ms, closes
 * expired sockets and stops once the list is found empty.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.net.SSLSupport;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class EmeraldSSLWrapper extends SSLSupport
	implements HandshakeCompletedListener
	{
  public static final String	version_string =
	"$Id: EmeraldSSLWrapper.java,v 2.7 2008/07/08 20:24:40 jdoe Exp $";

  public static final int DefaultHandshakeTimeout = 300000; // 5 minutes

  public static final String ClassName = EmeraldSSLWrapper.class.getName();
  public static final String SSLSessionKey =
	ClassName + ".SSLSession";
  public static final String SSLSessionIDKey =
	ClassName + ".SSLSessionID";
  public static final String PeerCertificateKey =
	ClassName + ".PeerCertificate";

  /**
   * Pending sockets, guarded by their own lock; monitor is also set and cleared only while holding
   * this lock.
   */
  protected Vector connections = new Vector();
  protected int handshake_timeout = DefaultHandshakeTimeout;
  protected HandshakeMonitor monitor = null;
  protected int monitor_thread_count = 0;

  protected Vector observers = new Vector();

  protected EmeraldTransport transport = null;

  public EmeraldSSLWrapper()
	{
	}

  public EmeraldSSLWrapper(
	EmeraldParsing params)
	throws EmeraldException
	{
	this();
	handle_params(params);
	}

  /**
   * Any failure here, including one from the superclass, is rethrown wrapped as
   * EmeraldExceptionThrown; "observer" may hold one listener or a Collection of them.
   */
  protected void handle_params(
	EmeraldParsing params)
	throws EmeraldException
	{
	try	{
		handshake_timeout = params.pullInt("handshake_timeout",
			DefaultHandshakeTimeout);
		Object listener = params.pull("observer");
		if	(listener != null)
			{
			if	(listener instanceof HandshakeCompletedListener)
				add_observer(
					(HandshakeCompletedListener)listener);
			else	if (listener instanceof Collection)
				add_observers((Collection)listener);
			else
				logError("Invalid listener: " + listener);
			}
		super.handle_params(params);
		}
	catch (Throwable t)
		{
		throw new EmeraldExceptionThrown(
			"Initialization failed", t);
		}
	}

  public synchronized EmeraldTwoWayChannel wrapSocket(
	Socket sock)
	{
	// A null from getSSLSocket makes this method return null without registering anything.
	SSLSocket ssl_sock = getSSLSocket(sock);
	if	(ssl_sock == null)
		return null;
	EmeraldSocketChannel	retVal =
		new EmeraldSocketChannel(sock);
	// Registration happens before the listener is attached, so a completion event always finds its
	// entry.
	add_connection(ssl_sock, retVal);
	ssl_sock.setNeedClientAuth(client_auth);
	ssl_sock.addHandshakeCompletedListener(this);
	logInformative("Accepted connection: ",
		new SSLSupport.PrintWrapper(sock));
	return retVal;
	}


  public void addTransportRef(EmeraldTransport new_ref)
	{
	transport = new_ref;
	}

  // override to store socket so we will know when it is good
  protected void condition_socket(SSLSocket sock)
	throws IOException
	{
	// A null channel makes the connection report the transport as its message source.
	add_connection(sock, null);
	sock.addHandshakeCompletedListener(this);
	super.condition_socket(sock);
	}

  public void handshakeCompleted(
	HandshakeCompletedEvent event)
	{
	logInformative("handshake completed: ",
		new SSLSupport.PrintWrapper(event));
	SSLSocket sock = event.getSocket();
	// connection_good removes the entry, so a later completion event for the same socket finds
	// nothing and takes the warning branch.
	SSLConnection conn = connection_good(sock);
	if	(conn != null)
		{
		EmeraldMessageSource	source =
			conn.get_source();
		SSLSession session = sock.getSession();
		if	(source != null && session != null)
			{
			source.set_app_data(SSLSessionKey,
				session);
			Object value = null;
			// Without a verified peer this call throws; the error is logged and no certificate key
			// is set.
			try {
				value = session.getPeerCertificates();
				}
			catch (SSLPeerUnverifiedException e)
				{
				logError(e);
				}
			if	(value != null)
				source.set_app_data(PeerCertificateKey,
					value);
			value = session.getId();
			if	(value != null)
				source.set_app_data(SSLSessionIDKey,
					value);
			}
		}
	else
		logWarning("no entry for socket: ",
			new SSLSupport.PrintWrapper(event));

	// Observers are told even when no entry was found; each failure is logged so the remaining
	// observers still run.
	synchronized (observers)
		{
		int len = observers.size();
		for (int i = 0; i < len; i++)
			{
			HandshakeCompletedListener listener =
				(HandshakeCompletedListener)
				observers.get(i);
			try {
				listener.handshakeCompleted(event);
				}
			catch (Throwable t)
				{
				logError(t);
				}
			}
		}
	}

  public void add_observer(
	HandshakeCompletedListener listener)
	{
	if	(listener != null)
		{
		synchronized (observers)
			{
			if	(!observers.contains(listener))
				observers.add(listener);
			}
		}
	}

  public void add_observers(
	Collection c)
	{
	for (Iterator i = c.iterator(); i.hasNext(); )
		{
		Object listener = i.next();
		if	(listener == null)
			;
		else	if (listener instanceof HandshakeCompletedListener)
			add_observer((HandshakeCompletedListener)listener);
		else
			logError("Invalid listener: " + listener);
		}
	}

  protected void add_connection(
	SSLSocket s,
	EmeraldSocketChannel channel)
	{
	synchronized (connections)
		{
		connections.add(new SSLConnection(channel, s));
		// A timeout of zero or less disables monitoring, and entries then stay until their
		// handshake completes.
		if	(handshake_timeout <= 0)
			;
		else	if (monitor == null)
			monitor = new HandshakeMonitor(++monitor_thread_count);
		}
	}

  protected SSLConnection connection_good(
	SSLSocket s)
	{
	synchronized (connections)
		{
		for (Iterator i = connections.iterator(); i.hasNext(); )
			{
			SSLConnection	con =
				(SSLConnection)i.next();
			// Sockets are matched by identity, not by equals.
			if	(con.socket == s)
				{
				i.remove();
				return con;
				}
			}
		}
	return null;
	}

  protected int num_connections()
	{
	synchronized (connections)
		{
		return connections.size();
		}
	}

  // Called by handshake monitor.
  // Returns true if there are connections left.
  // If there are none left, self-terminate.
  protected boolean check_connections()
	{
	long now = EmeraldTimeServerDefault.Instance.currentTimeMillis();
	boolean retVal = false;
	HandshakeMonitor to_kill = null;
	synchronized (connections)
		{
		for (Iterator i = connections.iterator();
		     i.hasNext(); )
			{
			// The result is true if any entry was present before pruning, so with one expired
			// entry the entry is removed and true is returned; the next pass finds the list empty
			// and returns false.
			retVal = true;
			SSLConnection con =
				(SSLConnection)i.next();
			if	(con.expired(now))
				i.remove();
			}
		if	(!retVal)
			{
			to_kill = monitor;
			monitor = null;
			}
		}
	// terminate is called after the lock is released.
	if	(to_kill != null)
		to_kill.terminate();
	return retVal;
	}

  public class HandshakeMonitor
	extends LoggerThread
	{
	public HandshakeMonitor(int count)
		{
		setName("SSLHandshakeMonitor-" + count);
		setDaemon(true);
		start();
		}

  	public String thread_status()
		{
		String retVal = super.thread_status();
		int num = num_connections();
		// With 3 pending sockets the status becomes ",pending=3" followed by the base status.
		if	(num > 0)
			retVal = ",pending=" + num + retVal;
		return retVal;
		}

	// wake up every handshake_timeout millis and look for dead connections
	public void run()
		{
		Thread.yield();
		while (check_connections())
			{
			try {
				Thread.sleep(handshake_timeout);
				}
			catch (Throwable t)
				{
				// ignore
				}
			// A terminated monitor leaves the loop even while connections remain.
			if	(terminated())
				break;
			}
		// no chance of deadlock, should be hierarchical
		synchronized (connections)
			{
			// The field is cleared only if no newer monitor has replaced this one.
			if	(monitor == this)
				monitor = null;
			}
		}
	}

  public class SSLConnection
	{
	protected EmeraldSocketChannel channel;
	protected SSLSocket socket;
	protected long timeout; // millis

 	public SSLConnection(EmeraldSocketChannel channel, SSLSocket socket)
		{
		this.channel = channel;
		this.socket = socket;
		// Deadline is the registration time plus the timeout; with the default of 300000 that is
		// five minutes later.
		timeout = System.currentTimeMillis() + handshake_timeout;
		}

	public EmeraldMessageSource get_source()
		{
		if	(channel != null)
			return channel.get_source();
		else
			return transport;
		}

	// Returns true if the handshake deadline has passed,
	// closing the socket if it is still open
	public boolean expired(long now)
		{
		// An expired entry closes its socket once and then nulls it, so a repeated call returns
		// true without closing again.
		if	(now > timeout)
			{
			if	(socket != null)
				{
				logInformative(
					"Handshake timed out: ",
					new SSLSupport.PrintWrapper(socket));
				try {
					socket.close();
					}
				catch (Throwable t)
					{
					logWarning(t);
					}
				socket = null;
				}
			return true;
			}
		else
			return false;
		}
	}

  }
