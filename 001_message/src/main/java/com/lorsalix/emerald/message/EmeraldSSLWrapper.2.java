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

/**
 * SSL support that tracks sockets with pending handshakes,
 * closes those whose handshake times out, and stores the
 * SSL session information of completed handshakes in the
 * application data of the associated message source.
 */
public class EmeraldSSLWrapper
	extends SSLSupport
	implements HandshakeCompletedListener
{
public static final String version_string =
	"$Id: EmeraldSSLWrapper.java,v 2.7 2008/07/08 20:24:40 asmith Exp $";

/**
 * Milliseconds: 300000 ms is five minutes. Zero or less disables timeout monitoring entirely.
 */
public static final int DefaultHandshakeTimeout = 300000;

public static final String ClassName = EmeraldSSLWrapper.class.getName();
/** Application data keys used to store the SSL session information */
public static final String SSLSessionKey = ClassName + ".SSLSession";
public static final String SSLSessionIDKey = ClassName + ".SSLSessionID";
public static final String PeerCertificateKey = ClassName + ".PeerCertificate";

/**
 * Handshakes still pending, oldest first. Locking this Vector also guards the monitor field.
 */
protected Vector connections = new Vector();
protected int handshake_timeout = DefaultHandshakeTimeout;
protected HandshakeMonitor monitor = null;
protected int monitor_thread_count = 0;

protected Vector observers = new Vector();

protected EmeraldTransport transport = null;

public EmeraldSSLWrapper() {
}
public EmeraldSSLWrapper(EmeraldParsing params)
	throws EmeraldException
{
	this();
	handle_params(params);
}

protected void handle_params(EmeraldParsing params)
	throws EmeraldException
{
	try {
		// Observers are taken before the superclass sees the remaining params.
		this.handshake_timeout = params.pullInt("handshake_timeout",DefaultHandshakeTimeout);

		/* handle observer listeners */
		Object listener = params.pull("observer");
		if (listener != null) {
			if (listener instanceof HandshakeCompletedListener)
				add_observer((HandshakeCompletedListener)listener);
			else if (listener instanceof Collection)
				add_observers((Collection)listener);
			else
				logError("Invalid listener: " + listener);
		}

		/* now finish with super class's params */
		super.handle_params(params);
	} catch (Throwable t) {
		// Any failure, unchecked ones included, surfaces as this single exception type.
		throw new EmeraldExceptionThrown("Initialization failed", t);
	}
}

/**
 * Wraps the specified socket in a channel and tracks
 * its SSL handshake.  Returns null if no SSL socket
 * can be obtained for it.
 */
public synchronized EmeraldTwoWayChannel wrapSocket(Socket sock) {
	SSLSocket ssl_sock = getSSLSocket(sock);
	if (ssl_sock == null)
		return null;
	EmeraldSocketChannel retVal = new EmeraldSocketChannel(sock);
	// Tracked before the listener is registered, so handshakeCompleted can find the entry.
	add_connection(ssl_sock,retVal);
	ssl_sock.setNeedClientAuth(this.client_auth);
	ssl_sock.addHandshakeCompletedListener(this);
	logInformative("Accepted connection: ", new PrintWrapper(sock));
	return retVal;
}

/**
 * Sets the EmeraldTransport used as the message source
 * for connections that have no channel.
 */
public void addTransportRef(EmeraldTransport new_ref) {
	transport = new_ref;
}

protected void condition_socket(SSLSocket sock)
	throws IOException
{
	// No channel, so get_source falls back to the transport set by addTransportRef.
	add_connection(sock,null);
	sock.addHandshakeCompletedListener(this);
	super.condition_socket(sock);
}

public void handshakeCompleted(HandshakeCompletedEvent event) {
	logInformative("handshake completed: ",new PrintWrapper(event));

	/* store SSLSession and certificate info */
	SSLSocket sock = event.getSocket();
	// The lookup also removes the entry, so the monitor no longer times this socket out. A later
	// completion event for the same socket only logs a warning.
	SSLConnection conn = connection_good(sock);
	if (conn != null) {
		EmeraldMessageSource source = conn.get_source();
		SSLSession session = sock.getSession();
		if ((source != null)&&(session != null)) {
			source.set_app_data(SSLSessionKey,session);
			Object value = null;
			try {
				// An unverified peer only logs an error. The session and its ID are still stored.
				value = session.getPeerCertificates();
			} catch (SSLPeerUnverifiedException e) {
				logError(e);
			}
			if (value != null)
				source.set_app_data(PeerCertificateKey,value);
			value = session.getId();
			if (value != null)
				source.set_app_data(SSLSessionIDKey,value);
		}
	} else {
		logWarning("no entry for socket: ",new PrintWrapper(event));
	}

	/* send notification */
	synchronized (observers) {
		int len = observers.size();
		for (int i=0; i<len; i++) {
			HandshakeCompletedListener listener;
			listener = (HandshakeCompletedListener)observers.get(i);
			try {
				listener.handshakeCompleted(event);
			} catch (Throwable t) {
				logError(t);
			}
		}
	}
}

public void add_observer(HandshakeCompletedListener listener) {
	if (listener != null) {
		synchronized (observers) {
			// Duplicate listeners are ignored.
			if (!observers.contains(listener))
				observers.add(listener);
		}
	}
}

public void add_observers(Collection c) {
	Iterator i = c.iterator();
	while (i.hasNext()) {
		Object listener = i.next();
		if (listener == null)
			continue;
		else if (listener instanceof HandshakeCompletedListener)
			add_observer((HandshakeCompletedListener)listener);
		else
			logError("Invalid listener: " + listener);
	}
}

public class SSLConnection {
	protected EmeraldSocketChannel channel;
	protected SSLSocket socket;
	protected long timeout;
	public SSLConnection(EmeraldSocketChannel channel,SSLSocket socket) {
		this.channel = channel;
		this.socket = socket;
		// The deadline is the creation time plus the timeout. For example, 1000 + 300000 gives
		// 301000.
		timeout = System.currentTimeMillis() + handshake_timeout;
	}
	public EmeraldMessageSource get_source() {
		if (channel != null)
			return channel.get_source();
		else
			return transport;
	}
	/**
	 * Once past the deadline the socket is closed at most once, because it is nulled afterwards.
	 * Always true from then on.
	 */
	public boolean expired(long now) {
		if (now > timeout) {
			if (socket != null) {
				logInformative("Handshake timed out: ",
					new PrintWrapper(socket));
				try {
					socket.close();
				} catch (Throwable t) {
					logWarning(t);
				}
				socket = null;
			}
			return true;
		} else {
			return false;
		}
	}
}

/**
 * The monitor thread is started lazily, only when a timeout applies and none is running. The
 * counter gives each new thread a distinct name: SSLHandshakeMonitor-1, -2, and so on.
 */
protected void add_connection(SSLSocket s,EmeraldSocketChannel channel) {
	synchronized (connections) {
		/* Add this entry to the end of the list */
		connections.add(new SSLConnection(channel,s));

		/* If there's no handshake timeout, be done! */
		if (handshake_timeout <= 0)
			return;

		/* If the monitor is NULL, then start a new one */
		if (monitor == null)
			monitor = new HandshakeMonitor(++monitor_thread_count);
	}
}

protected SSLConnection connection_good(SSLSocket s) {
	synchronized (connections) {
		Iterator i = connections.iterator();
		while (i.hasNext()) {
			SSLConnection con = (SSLConnection)i.next();
			if (con.socket == s) {
				i.remove();
				return con;
			}
		}
	}
	return null;
}

protected int num_connections() {
	synchronized (connections) {
		return connections.size();
	}
}

/**
 * Returns false only if the list was already empty. The monitor is then cleared under the lock, so
 * the next add_connection starts a fresh one. terminate is called outside the lock.
 */
protected boolean check_connections() {
	long now = EmeraldTimeServerDefault.Instance.currentTimeMillis();
	boolean retVal = false;
	HandshakeMonitor to_kill = null;
	synchronized (connections) {
		Iterator i = connections.iterator();
		while (i.hasNext()) {
			// True whenever any entry existed at the start of the scan, even if all expired now.
			// The monitor then runs one more pass.
			retVal = true;
			SSLConnection con = (SSLConnection)i.next();
			if (con.expired(now))
				i.remove();
		}
		if (retVal == false) {
			to_kill = monitor;
			monitor = null;
		}
	}
	if (to_kill != null)
		to_kill.terminate();
	return retVal;
}
public class HandshakeMonitor
	extends LoggerThread
{
	public HandshakeMonitor(int count) {
		setName("SSLHandshakeMonitor-"+count);
		setDaemon(true);
		start();
	}
	public String thread_status() {
		String retVal = super.thread_status();
		int num = num_connections();
		// The pending count is prefixed only when it is nonzero.
		if (num > 0)
			retVal = ",pending=" + num + retVal;
		return retVal;
	}
	public void run() {
		Thread.yield();

		// Scans are a full timeout apart, so a socket may stay open up to about twice the timeout.
		// With the default that is about ten minutes. Interrupted sleeps are ignored.
		while (check_connections()) {
			try {
				sleep(handshake_timeout);
			} catch (Throwable t) {
			}
			if (terminated())
				break;
		}

		/* remove ourselves from the monitor entry (before we end) */
		synchronized (connections) {
			// Cleared only if still ours, because check_connections may already have installed a
			// replacement.
			if (monitor == this)
				monitor = null;
		}
	}
}
}
