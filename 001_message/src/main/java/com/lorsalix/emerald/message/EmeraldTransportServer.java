/*
 * Listens on a TCP port and turns each accepted socket into a Connection transport, so one server
 * object stands for a whole set of peer links. activate starts a ListenMonitor thread. That thread
 * loops on getSocket, which lazily builds the ServerSocket (directly or through a configured
 * maker) with retries. It then accepts sockets and passes each to add_connection, which applies
 * the limit, the filter and the wrapper and registers the result. Outgoing messages fan out to
 * every registered Connection, or go to the base class queue while none exist. Incoming messages
 * from connections are forwarded to the owner, tagged with either the connection or the server as
 * source. The connections vector, connect_count and quit_after are shared by the listener thread
 * and callers under the server's lock, and quit_after ends listening and finally shuts the server
 * down.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.LoggerThread;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public 
class	EmeraldTransportServer 
extends	EmeraldTransportSocketBase
implements	EmeraldTransportOwner
{
	public static final	String	version_string			=
	    "$Id: EmeraldTransportServer.java,v 2.10 2008/04/18 23:28:46 jdoe Exp $";

	/**
	 * Fallback used by the constructor and by set_backlog whenever a non-positive backlog is
	 * given.
	 */
	public static final	int	DefaultBacklog			= 50;
	/**
	 * Milliseconds applied as the accept timeout, so the listener wakes periodically to recheck
	 * status and quit limits instead of blocking forever.
	 */
	public static final	int	DefaultConnectTimeout		= 5000;
	public static final	boolean	DefaultConnectionsVisible	= true;
	public static final	boolean	DefaultCloseOnReadTerm		= true;
	/**
	 * Failed socket creations tolerated by getSocket before it gives up; the wait between tries
	 * grows as attempt number times DefaultRetryInterval.
	 */
	public static final	int	DefaultRetryCount		= 50;
	public static final	int	DefaultRetryInterval		= 5000;

	/**
	 * Name and parameter types of the reflective factory; the types match the port, backlog and
	 * address array built in getSocket.
	 */
	public static final	String	MakerFactoryName 		= 
	    "createServerSocket";
	public static final	Class[]	MakerClassParameters 		= {
	    Integer.TYPE, Integer.TYPE, InetAddress.class };
	public static final	String	WrapperFactoryName 		= 
	    "wrapSocket";
	public static final	Class[]	WrapperClassParameters 		= {
	    Socket.class };

	/**
	 * Field names answered directly by transport_status: the current connection count and the
	 * cumulative accepted count.
	 */
	public static final	String	ThStFieldConnections		=
	    "connections";
	public static final	String	ThStFieldTotalConnections	=
	    "connections_total";

// DATA:

	protected	int	backlog;
	protected	boolean	close_on_read_term;
	protected	String	codec_select;
	protected	long	connect_count;
	/**
	 * A negative value means no limit; 0 rejects every incoming socket.
	 */
	protected	int	connect_limit;
	protected	EmeraldTransportNotifier	connect_notifier;
	protected	int	connect_timeout;
	/**
	 * Holds Connection objects in accept order; getTransport indexes into it and shutdown
	 * temporarily leaves null slots in it.
	 */
	protected	Vector	connections;
	/**
	 * When true, owners see the individual Connection as the message source; when false, they see
	 * this server.
	 */
	protected	boolean	connections_visible;
	protected	EmeraldSocketFilterInterface 	filter;
	protected	String	host;
	protected	InetAddress	host_addr;
	protected	ListenMonitor	monitor;
	protected	int	port;
	/**
	 * 0 disables the limit; otherwise compared with connect_count, the total ever accepted, not
	 * with the number currently open.
	 */
	protected	long	quit_after;
	protected	int	retry_count;
	protected	int	retry_interval;
	protected	ServerSocket	socket;
	protected	EmeraldTransport.ObjectMaker	socket_maker;

	/**
	 * Either the port alone or port and host joined by a comma, used to build the server's name.
	 */
	protected	String	my_end;

// CODE:

	public 
	EmeraldTransportServer(
		int			port
	)
	throws	EmeraldException
	{
		// With no host, host_addr stays null and the ServerSocket binds to all local addresses.
		this(port, null, null);
	}

	public synchronized boolean 
	is_output_connected() 
	{
	// An empty server reports false; otherwise every connection must report an open output side.
	int	num = connections.size();
		if (num < 1) return false;

	EmeraldTransport	et;
		for (int i = 0; i < num; i++)
			{
			et	= (EmeraldTransport)connections.get(i);
			if (!et.is_output_connected()) return false;
			}
		return true;
	}

	public synchronized boolean 
	is_input_connected() 
	{
	// Same rule as the output check: false with no connections, true only if every connection's
	// input is open.
	int	num = connections.size();
		if (num < 1) return false;

	EmeraldTransport	et;
		for (int i = 0; i < num; i++)
			{
			et	= (EmeraldTransport)connections.get(i);
			if (!et.is_input_connected()) return false;
			}
		return true;
	}

	public 
	EmeraldTransportServer(
		int			port,
		String			host
	)
	throws	EmeraldException
	{
		this(port, host, null);
	}

	public 
	EmeraldTransportServer(
		int			port,
		String			host,
		String			codec_select
	)
	throws	EmeraldException
	{
		super(codec_select);
		// Port 0 passes this check; ServerSocket then binds an ephemeral port chosen by the
		// system.
		if (port < 0 || port > 65535)
			{
			throw (new
			    EmeraldExceptionInvalidOperation("Invalid port: " +
			    port));
			}
		if (host != null)
			{
			// For example port 8000 and host localhost give "8000,localhost".
			my_end			= port + "," + host;
			}
		else
			{
			my_end			= port + "";
			}
		set_name("EmeraldServer(" + my_end + ")");
		logTrivial("Constructor for " + name);
		// set defaults
		backlog			= DefaultBacklog;
		close_on_read_term	= DefaultCloseOnReadTerm;
		this.codec_select	= codec_select;
		connections		= new Vector();
		connections_visible	= DefaultConnectionsVisible;
		connect_count		= 0;
		connect_limit		= -1;
		connect_notifier	= null;
		connect_timeout		= DefaultConnectTimeout;
		filter			= null;
		this.host		= host;
		host_addr		= null;
		monitor			= null;
		this.port		= port;
		quit_after		= 0;
		retry_count		= DefaultRetryCount;
		retry_interval		= DefaultRetryInterval;
		socket			= null;
		socket_maker		= null;
		// record initial status
		can_send		= true;
		can_receive		= true;
		// attempt to resolve hostname
		try {
			if (host != null)
				{
				// A host that cannot be resolved marks the object Shutdown and surfaces as an
				// EmeraldExceptionThrown wrapping the cause.
				host_addr	= InetAddress.getByName(host);
				}
		    }
		catch (Throwable t)
			{
			status			= "Shutdown";
			throw (new 
			    EmeraldExceptionThrown(
			    "Constructor for " + name + " failed", t));
			}
	}

	public
	EmeraldTransportServer(
		EmeraldParsing		params
	)
	throws	EmeraldException
	{
		// A missing "port" yields -1, which the delegated constructor rejects; set_params runs
		// after construction so parsed parameters override the defaults.
		this(
		    params.pullInt("port", -1),
		    params.pullString("host", null),
		    params.pullString("codec", null));
		set_params(params);
	}

	public synchronized boolean
	matches(
		int			port,
		String			host
	)
	{
		// Ports must be equal; hosts match case-insensitively, and a null host only matches
		// another null host.
		if (this.port != port)
			{
			return false;
			}
		if (this.host == null)
			{
			return (host == null);
			}
		if (host == null)
			{
			return false;
			}
		return this.host.equalsIgnoreCase(host);
	}

	public Object
	transport_status(
		String	field
	)
	{
	Object	ret_val	= null;
		// Expects a non-null field name; unrecognised names are answered by the base class.
		if (field.equalsIgnoreCase(ThStFieldConnections))
			{
			ret_val		= new Integer(numTransports());
			}
		else if (field.equalsIgnoreCase(ThStFieldTotalConnections))
			{
			ret_val		= new Long(connect_count);
			}
		else
			{
			ret_val		= super.transport_status(field);
			}
		return ret_val;
	}

	public synchronized long
	get_connect_count()
	{
		return connect_count;
	}

	public synchronized int
	numTransports()
	{
		return connections.size();
	}
	
	public synchronized EmeraldTransport
	getTransport(
		int			index
	)
	{
	EmeraldTransport	et	= null;
		// An out-of-range index returns null rather than throwing.
		if (index >= 0 && index < connections.size())
			{
			et		= (EmeraldTransport)connections.get(index);
			}
		return et;
	}

	public synchronized boolean
	owns(
		Object			o
	)
	{
		return connections.contains(o);
	}

// PER-REGISTRATION PARAMETER GET & SET:

	public synchronized int
	get_backlog()
	{
		return backlog;
	}

	public synchronized void
	set_backlog(
		int			backlog
	)
	{
		// Zero or negative requests fall back to DefaultBacklog; the value only matters for a
		// ServerSocket not yet created.
		this.backlog		= (backlog > 0) ? backlog : DefaultBacklog;
	}

	public synchronized boolean
	get_close_on_read_term()
	{
		return close_on_read_term;
	}

	public synchronized void
	set_close_on_read_term(
		boolean			close_on_read_term
	)
	{
		this.close_on_read_term	= close_on_read_term;
	}

	public synchronized int
	get_connect_limit()
	{
		return connect_limit;
	}

	public synchronized void
	set_connect_limit(
		int			connect_limit
	)
	{
		this.connect_limit	= connect_limit;
	}

	public synchronized EmeraldTransportNotifier
	get_connect_notifier()
	{
		return connect_notifier;
	}

	public synchronized void
	set_connect_notifier(
		EmeraldTransportNotifier		connect_notifier
	)
	{
		this.connect_notifier	= connect_notifier;
	}

	public synchronized int
	get_connect_timeout()
	{
		return connect_timeout;
	}

	public synchronized void
	set_connect_timeout(
		int			connect_timeout
	)
	{
		// Only takes effect when the socket is next created; a negative value leaves the socket's
		// timeout unset and 0 makes accept wait indefinitely.
		this.connect_timeout	= connect_timeout;
	}

	public synchronized boolean
	get_connections_visible()
	{
		return connections_visible;
	}

	public synchronized void
	set_connections_visible(
		boolean			connections_visible
	)
	{
		this.connections_visible	= connections_visible;
	}

	public synchronized EmeraldSocketFilterInterface
	get_filter()
	{
		return filter;
	}

	public synchronized void
	set_filter(
		EmeraldSocketFilterInterface		filter
	)
	{
		this.filter		= filter;
	}

	public synchronized long
	get_quit_after()
	{
		return quit_after;
	}

	public synchronized void
	set_quit_after(
		long			quit_after
	)
	{
		this.quit_after		= quit_after;
	}

	public synchronized int
	get_retry_count()
	{
		return retry_count;
	}

	public synchronized void
	set_retry_count(
		int			retry_count
	)
	{
		// Negative values fall back to the default; 0 is kept and makes getSocket give up after
		// the first failure, since count 1 already exceeds 0.
		this.retry_count	= 
		    (retry_count < 0) ? DefaultRetryCount : retry_count;
	}

	public synchronized int
	get_retry_interval()
	{
		return retry_interval;
	}

	public synchronized void
	set_retry_interval(
		int			retry_interval
	)
	{
		// Zero or negative intervals fall back to DefaultRetryInterval, so the retry sleep is
		// never zero.
		this.retry_interval	= 
		    (retry_interval <= 0) ? DefaultRetryInterval : retry_interval;
	}

	public synchronized Object
	get_socket_maker()
	{
		// Returns the object originally supplied, not the maker wrapper built around it.
		if (socket_maker != null) return socket_maker.maker_ref;
		return null;
	}

	public synchronized void
	set_socket_maker(
		Object			maker_ref
	)
	throws	EmeraldException
	{
		socket_maker		= 
		    get_object_maker(maker_ref,
		    ServerSocket.class,
		    MakerClassParameters, MakerFactoryName, true);
		// set socket_wrapper from socket_maker as well
		if (socket_maker != null)
			{
			// Also tries to derive the socket wrapper from the same object; any failure is ignored
			// and the existing wrapper stays in place.
			try {
			EmeraldTransport.ObjectMaker new_wrapper =
			    object_maker_socket_wrapper(socket_maker.maker_ref);
			    if (new_wrapper != null)
				{
				socket_wrapper	= new_wrapper;
				}
			    } 
			catch (Throwable t) { }	
			}
	}

	// generic parameter value setting
	public synchronized void
	set_param(
		String			key,
		Object			value
	)
	throws	EmeraldException
	{
		// Keys compare case-insensitively; numeric values are parsed with the current setting as
		// the fallback, and unknown keys go to the base class.
		if (key.equalsIgnoreCase("backlog"))
			{
			set_backlog(get_int_value(value, backlog, "backlog"));
			}
		else if (key.equalsIgnoreCase("close_on_read_term"))
			{
			set_close_on_read_term(
			    EmeraldParsing.ParseBoolean(value, close_on_read_term));
			}
		else if (key.equalsIgnoreCase("connect_limit"))
			{
			set_connect_limit(get_int_value(value, connect_limit, "connect_limit"));
			}
		else if (key.equalsIgnoreCase("connect_notifier"))
			{
			// A value of the wrong type is logged and otherwise ignored, leaving the old notifier
			// in place.
			if (value instanceof EmeraldTransportNotifier)
				{
				set_connect_notifier(
				    (EmeraldTransportNotifier)value);
				}
			else
				{
				logError(
				    "connect_notifier must be an " +
				    "EmeraldTransportNotifier value: " + value);
				}
			}
		else if (key.equalsIgnoreCase("connect_timeout"))
			{
			set_connect_timeout(
			    get_int_value(value, connect_timeout, "connect_timeout"));
			}
		else if (key.equalsIgnoreCase("connections_visible"))
			{
			set_connections_visible(
			    EmeraldParsing.ParseBoolean(value, connections_visible));
			}
		else if (key.equalsIgnoreCase("filter"))
			{
			if (value instanceof EmeraldSocketFilterInterface)
				{
				set_filter(
				    (EmeraldSocketFilterInterface)value);
				}
			else
				{
				logError(
				    "filter must be an " +
				    "EmeraldSocketFilterInterface value: " + value);
				}
			}
		else if (key.equalsIgnoreCase("quit_after"))
			{
			set_quit_after(get_long_value(value, quit_after, "quit_after"));
			}
		else if (key.equalsIgnoreCase("retry_count"))
			{
			set_retry_count(get_int_value(value, retry_count, "retry_count"));
			}
		else if (key.equalsIgnoreCase("retry_interval"))
			{
			set_retry_interval(get_int_value(value, retry_interval, "retry_interval"));
			}
		else if (key.equalsIgnoreCase("socket_maker"))
			{
			set_socket_maker(value);
			}
		else
			{
			super.set_param(key, value);	
			}
	}


// CLASS SPECIFIC CODE:

	public synchronized void
	activate()
	throws	EmeraldException
	{
		// Only an Active server may start listening; a second call while a monitor exists starts
		// nothing new, and monitor_end clears the reference so a later call can start a fresh
		// listener.
		if (status != "Active")
			{
			throw (new 
			    EmeraldExceptionInvalidOperation(
			    "activate on status " + status));
			}
		if (monitor == null)
			{
			monitor			= new ListenMonitor();
			monitor.start();
			}
	}

	public void
	shutdown() 
	{

		synchronized (this)
		{
		int			nc = connections.size();

		for (int i = 0; i < nc; i++) 
			{
			// Each slot is nulled before shutdown because Connection.shutdown calls
			// remove_connection; with c gone from the vector that removal finds nothing, so
			// elements do not shift under the loop.
			Connection c = (Connection) connections.set(i, null);
			c.shutdown();
			}

		// Drops the null slots left by the loop above.
		connections.clear();
		}

		if (socket_maker != null)
			{
			socket_maker.shutdown();
			// When the wrapper was derived from the same object as the maker, it is released along
			// with the maker.
			if (socket_maker.maker_ref == socket_wrapper.maker_ref)
				{
				socket_wrapper	= null;
				}
			socket_maker	= null;
			}
		super.shutdown();
	}

	public synchronized boolean 
	queueMessage(
		EmeraldMessage		message 
	) 
	{
	boolean	retVal		= false;

		int nc = connections.size();
		
		if (nc > 0) 
			{	
			for (int i = 0; i < nc; i++) 
				{
				Connection c = (Connection) connections.get(i);
				if (c != null) 
					{
					// The call is placed before || so every connection is offered the message even
					// after one has accepted it; the result is true if any accepted.
					retVal	= c.queueMessage(message) ||
					    retVal;
					}
				}

			} 
		else 
			{
			// With no connections the message goes to the base queue, which add_connection drains
			// into the next connection that can send.
			retVal		= super.queueMessage(message);
			}

		return retVal;
	}

	public synchronized int
	sendableMessageCount()
	{
	// Counts the server's own pending queue plus every connection's pending messages.
	int	retVal		= super.sendableMessageCount();

	int	nc		= connections.size();

		for (int i = 0; i < nc; i++) 
			{
			Connection c = (Connection) connections.get(i);
			if (c != null) retVal += c.sendableMessageCount();
			}

		return retVal;
	}

	public void
	dispatch_message(
		EmeraldMessage		message,
		EmeraldMessageSource	conn_source
	)
	{
	EmeraldTransportOwner	the_owner	= get_owner();
	// The owner is called outside the server's lock; only the dispatched counter is updated under
	// it.
	EmeraldMessageSource	source		= (connections_visible) ? 
	    conn_source : this;
		if (the_owner != null)
			{
			logTrivial("Received message: ", message);
			synchronized (this) { dispatched++; }
			the_owner.dispatch_message(message, source);
			}
		else
			{
			logWarning("Received message, no handler: ", 
			    message);
			}
	}

// UTILITY FUNCTIONS:

	protected ServerSocket
	getSocket()
	{
	// Loops until it can return a socket, or returns null to stop the listener once status leaves
	// Active or connect_count reaches a positive quit_after.
	int	count	= 0;
		for (;;)
		{
		count++;
		try {
			synchronized (this)
			{

			// is this server still active? has it hit quit limits?
			if (status != "Active" || (quit_after > 0 && connect_count >= quit_after))
			{
			return null;
			}

			// do we have a socket already?
			if (socket != null) return socket;
		
			if (socket_maker == null)
				{
				// Creation happens under the lock so the listener and other callers never build
				// two sockets.
				socket	= new ServerSocket(port, backlog, host_addr);
				}
			else
				{
				Object[]	arg_list	=
				    new Object[3];
				arg_list[0]		= new Integer(port);
				arg_list[1]		= new Integer(backlog);
				arg_list[2]		= host_addr;
				socket	= (ServerSocket)
				    socket_maker.newInstance(arg_list);
				}
			if (connect_timeout >= 0)
				{
				socket.setSoTimeout(connect_timeout);
				}
			return socket;

			}
		    }
		catch (Throwable t) 
			{
			logWarning(t);
			// tried too many times?
			if (count > get_retry_count())
				{
				return null;
				}
			}
		try {
			// Runs outside the lock; with a 5000 ms interval the waits are 5 s, 10 s, 15 s and so
			// on, and an interrupt only cuts one wait short.
			Thread.sleep(count * get_retry_interval());
		    }
		catch (InterruptedException ie) { }
		catch (Throwable t) 
			{
			logWarning(t);
			}
		}
	}

	/**
	 * The server does no direct I/O, so base class thread spawning is suppressed; each Connection
	 * starts its own reader in add_connection.
	 */
	protected synchronized void 
	spawnWriterThread() 
	{
		// intentionally empty
	}

	protected synchronized void 
	spawnReaderThread(
		boolean			liveFile
	) 
	{
		// intentionally empty
	}

	protected String
	get_status(
		long		total
	)
	{
	// For example 2 open, 7 accepted and 130 accept attempts give ",active=2,total=7,accepts=130";
	// attempts include accepts that timed out.
	String	retVal	= 
	    ",active=" + connections.size() +
	    ",total=" + connect_count +
	    ",accepts=" + total;
		if (dispatched > 0)
			{
			retVal	= 
			    retVal + ",dispatched=" + dispatched;
			}
		return retVal;
	}

	protected synchronized EmeraldTransport
	add_connection(
		Socket			s
	)
	{
	// check connect_limit
		if (connect_limit >= 0 && connections.size() >= connect_limit)
			{
			reject_connection(s, "limit");
			return null;
			}
	// filter the socket (if filter != null)
		if (filter != null && filter.deny(s))
			{
			reject_connection(s, "denied");
			return null;
			}
	// wrap the socket 
		EmeraldTwoWayChannel channel	= wrap_socket(s);
		if (channel == null)
			{
			reject_connection(s, "failed");
			return null;
			}
		
		// create connection
		Connection c = null;
		try {
			c = new Connection(channel, codec_select);
		    } 
		catch (Throwable t) 
			{
			logError("new Connection(" +
			    channel.get_name() + "," + codec_select + ") failed.");
			logError(t);
			reject_connection(s, "exception");
			return null;
			}

		// Only successful connections are counted, so rejected sockets never advance toward
		// quit_after.
		connect_count++;		
		connections.add(c);
		logResource(
		    "new Connection(" + channel.get_name() + ") #" + connect_count);
		// The owner is set before the reader thread starts so the first incoming message already
		// reaches this server.
		c.set_owner(this);
		c.spawnReaderThread(false);

		c.setQueueLimiter(out_queue_limit);
		// Messages queued while no peer existed move to this connection, but only if it can send.
		if (c.can_send() && out_queue != null) 
			{
			while (out_queue.size() > 0) 
				{
				c.queueMessage(popOne());
				}
			}

		// connect_count just changed, so whether more input can arrive is recomputed.
		read_check();

		return c;
	}

	protected synchronized void
	reject_connection(
		Socket			s,
		String			reason
	)
	{
		logResource("Connection " + reason + ": " + s);
		try {
			// A failure to close is only logged, so a rejection never raises an error to the
			// listener.
			s.close();
		    }
		catch (Throwable t) 
			{
			logInformative(t);
			}
	}

	protected synchronized void
	remove_connection(
		Connection		c
	)
	{
		logResource(
		    "Connection lost: " + c.get_name());
		// Reached from Connection.shutdown; once the quit limit is reached and the last connection
		// is gone, the whole server shuts down.
		connections.remove(c);
		read_check();

		if (quit_after > 0 && connect_count >= quit_after &&
		    connections.size() <= 0)
			{
			shutdown();
			}
	}

	protected synchronized void 
	read_check()
	{
		// Receiving stays possible while more connections may be accepted; after that, only while
		// some connection can still receive. For example, with quit_after 2, two accepted, and
		// both readers ended, the result is false.
		can_receive	= (quit_after == 0 || connect_count < quit_after);
		if (!can_receive)
			{
			int	nc = connections.size();
			for (int i = 0; i < nc; i++) 
				{
				Connection c = (Connection) connections.get(i);
				if (c != null && c.can_receive()) 
					{
					can_receive = true;
					break;
					}
				}
			}
	}

	protected synchronized void 
	monitor_end()
	{
		logInformative("monitor_end()");
		// Closing the socket and clearing monitor lets a later activate start a new listener and
		// socket.
		if (socket != null) 
			{
			try {
				socket.close();	
			    }
			catch (Throwable t) 
				{
				logWarning(t);
				}
			socket = null;
			}
		monitor	= null;
	}

	// inner classes for connections and the listener thread:
	protected
	class	Connection
	extends	EmeraldTransportConnection
	{
		Connection(
			EmeraldTwoWayChannel	channel,
			String			codec_select
		)
		throws	EmeraldException
		{
			super(channel, codec_select);
			// Makes the channel report this connection as its source.
			channel.set_source(this);
		}

 		protected void
		read_thread_terminated(
			ReaderThread	rt
		)
		{
			super.read_thread_terminated(rt);
			// When enabled, a peer ending its input closes the whole connection, which also
			// removes it from the server.
			if (EmeraldTransportServer.this.close_on_read_term)
				{
				shutdown();
				}
			EmeraldTransportServer.this.read_check();
		}

		protected void
		increment_messages_in()
		{
			// Counts each message both on the connection and on the server's totals.
			super.increment_messages_in();
			EmeraldTransportServer.this.increment_messages_in();
		}

		protected void
		dispatch_message(
			EmeraldMessage		message
		)
		{
			dispatch_message(message, false);
		}

		public void 
		shutdown() 
		{
			// The server's lock is taken without holding this one: the server counts its
			// connections' messages under its own lock, so holding both the other way deadlocks.
			synchronized (this)
				{
				super.shutdown();
				}
			EmeraldTransportServer.this.remove_connection(this);
		}

	}

	protected 
	class	ListenMonitor
	extends	LoggerThread
	{

	// data:
		protected	String	thread_name;
		/**
		 * Counts accept attempts, including ones that time out, and is reported by thread_status.
		 */
		protected	long	total		= 0;

	// functions:

		public 
		ListenMonitor() 
		{
			thread_name	= EmeraldTransportServer.this.next_thread("Listener");
			total		= 0;
			setName(thread_name);
		}

		public String
		thread_status()
		{
			return EmeraldTransportServer.this.get_status(total) + super.thread_status();
		}

		public void
		run()	
		{
			for (;;) 
				{
				// getSocket is called on every pass, so a status change or quit limit ends the
				// thread within one accept timeout.
				ServerSocket ss	= EmeraldTransportServer.this.getSocket();
				if (ss == null) 
					{
					EmeraldTransportServer.this.monitor_end();
					return;
					}
				try {
					// Incremented before accept, so timed-out waits are counted too.
					total++;
					Socket	s_new 	= ss.accept();
					EmeraldTransport	et = 
					    EmeraldTransportServer.this.add_connection(s_new);
					    try {
						// The notifier runs on the listener thread after add_connection has
						// released the lock; its exceptions are logged so they cannot stop
						// listening.
						if (et != null && EmeraldTransportServer.this.connect_notifier != null) 
							{
							EmeraldTransportServer.this.connect_notifier.new_transport(et);
							}
					    } catch (Throwable t) 
						{
						logError(t);
						}
				    } 
				catch (SocketTimeoutException ste) 
				    {
				    } 
				catch (Throwable t) 
				    {
				    logWarning(t);
				    }

				}
		}
	}
}
