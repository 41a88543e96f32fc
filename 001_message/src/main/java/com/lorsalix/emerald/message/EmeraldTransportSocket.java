/*
 * A transport that carries messages over a socket to one host and port. The constructor checks the
 * port, records host and port, and installs an optional socket factory. activate() enables both
 * directions and starts a SocketMonitor, whose connect hook builds a socket with makeNewSocket()
 * and, if it is connected, hands it to setNewSocket() to be wrapped and to supply the streams.
 * host, port and the wrapped channel are read and written under this object's lock, and shutdown()
 * clears them so that isValid(), and with it the monitor's validity check, turns false.
 */
package com.lorsalix.emerald.message;

import java.net.Socket;

/**
   A transport that uses a socket to send messages and to receive
   messages.

   parameters that this class understands are:
   <pre>
   host       = DNS host name / IP address of host to connect with
   port       = port number
   socket_factory = factory method to create Socket to specified host
   codec      = requested CODEC
   socket_wrapper = factory method to create channel to use for socket
   added_socket_wrappers = additional factory methods for wrapping socket
  
   the socket factory must be a factory method:
   createSocket(String, int)

   the socket wrapper must be a factory method:
   wrapSocket(Socket)
   </pre>
  
   @see EmeraldTransportSocketBase.set_param
*/

public class EmeraldTransportSocket
    extends EmeraldTransportSocketBase
{
    public static final String version_string = "$Id: EmeraldTransportSocket.java,v 2.8 2008/06/18 19:19:29 dev_a Exp $";

    /**
     * Name of the method looked up on a supplied factory object; MakerClassParameters gives its
     * argument types, which match the host and boxed port that makeNewSocket passes.
     */
    public static final String MakerFactoryName = "createSocket";

    public static final Class[] MakerClassParameters
	= new Class[] { String.class, int.class };

    /**
     * When null, makeNewSocket falls back to the plain Socket(host, port) constructor.
     */
    protected EmeraldTransport.ObjectMaker socket_factory;
    protected SocketMonitor monitor;

    protected String host;
    protected int port;

    /**
     * The wrapped connection; null until a connect succeeds, and null again after shutdown.
     */
    protected EmeraldTwoWayChannel socket;
    
    public EmeraldTransportSocket(String host, int port)
	throws EmeraldException
    {
	this(host, port, null, null);
    }

    public EmeraldTransportSocket(String host,
				  int port,
				  String codec_select)
	throws EmeraldException
    {
	this(host, port, codec_select, null);
    }

    public EmeraldTransportSocket(String host,
				  int port,
				  String codec_select,
				  Object factory)
	throws EmeraldException
    {
	super(codec_select);

	// Port 0 passes this check but later makes isValid() false.
	if (port < 0 || port > 65535) {
	    throw new EmeraldExceptionInvalidOperation("Invalid port: " + port);
	}
	
	set_name("EmeraldSocket(" + host + "," + port + ")");
	try {
	    logInformative("Constructor called for ", host,
			   ":" + port
			   + " factory: " + factory);
	    this.host = host;
	    this.port = port;
	    this.monitor = new SocketMonitor();
	    this.socket = null;
	    this.socket_factory = null;
	    
	    set_socket_factory(factory);
	    
	} catch (Throwable t) {
	    throw new EmeraldExceptionThrown("EmeraldTransportSocket("
					     + host + ", " + port + ") failed",
					     t);
	}
    }

    public EmeraldTransportSocket(EmeraldParsing params)
	throws EmeraldException
    {
	// A missing "port" defaults to -1, which the range check rejects, so "port" is required; the
	// remaining entries are applied afterwards through set_params.
	this(params.pullString("host", null),
	     params.pullInt("port", -1),
	     params.pullString("codec", null));
	set_params(params);
    }

    public synchronized boolean activated() {
	return (monitor.monitor_active());
    }

    public synchronized void activate() {
	// Both direction flags are set before the monitor starts.
	can_send = true;
	can_receive = true;
	monitor.start();
    }
	
    public synchronized Object get_socket_factory() {
	if (socket_factory != null) {
	    return socket_factory.maker_ref;
	} else {
	    return null;
	}
    }

    public synchronized void set_socket_factory(Object maker_ref)
	throws EmeraldException
    {
	// Resolves maker_ref to a maker that must build a Socket through createSocket(String, int).
	socket_factory = (get_object_maker(maker_ref,
					   Socket.class,
					   MakerClassParameters,
					   MakerFactoryName,
					   true));
    }
    
    public synchronized void set_param(String key, Object value)
	throws EmeraldException
    {
	// "socket_factory" is handled here; any other key goes to the monitor first, and only keys it
	// rejects by returning false reach the base class.
	if (key.equalsIgnoreCase("socket_factory")) {
	    set_socket_factory(value);
	} else if (monitor.set_param(key, value) == false) {
	    super.set_param(key, value);
	}
    }

    public synchronized boolean matches(String host, int port)
    {
	// Ports must be equal, and hosts match without regard to case, so ("Example.com", 80) matches
	// ("example.COM", 80); two null hosts also match.
	if (this.port != port) {
	    return (false);
	} else if (this.host == null) {
	    return (host == null);
	} else if (host == null) {
	    return (false);
	} else {
	    return (this.host.equalsIgnoreCase(host));
	}
    }

    public void shutdown()
    {
	EmeraldTwoWayChannel to_close;

	// Clearing host and port under the lock makes isValid() false; the channel is taken and nulled
	// here but closed only after the lock is released.
	synchronized (this) {
	    host = null;
	    port = -1;
	    to_close = socket;
	    socket = null;
	}
	super.shutdown();

	if (to_close != null) {
	    to_close.close();
	}
	
	if (socket_factory != null) {
	    socket_factory.shutdown();
	    socket_factory = null;
	}
	monitor.terminate();
    }

    public synchronized boolean isValid()
    {
	// False after shutdown, and for port 0.
	return (host != null && port > 0);
    }
	
    protected Socket makeNewSocket()
	throws Exception
    {
	if (socket_factory != null) {
	    Object[] arg_list = new Object[2];
	    arg_list[0] = host;
	    // The port is boxed to fill the int parameter of the factory's createSocket(String, int).
	    arg_list[1] = new Integer(port);
	    return ((Socket) socket_factory.newInstance(arg_list));
	} else {
	    return (new Socket(host, port));
	}
    }

    protected synchronized void setNewSocket(Socket newSock)
	throws Exception
    {
	EmeraldTwoWayChannel wrapped = wrap_socket(newSock);
	// When the socket cannot be wrapped, the raw socket is closed and the previous channel and
	// streams are left in place.
	if (wrapped == null) {
	    logWarning("new Socket bad: Could not wrap.");
	    newSock.close();
	    return;
	}
	socket = wrapped;
	setOutStream(socket.getOutputStream());
	setInStream(socket.getInputStream());
	logResource("Connected.");
    }

    public synchronized boolean sourceIsOpen()
    {
	// Open only when the wrapped channel reports itself open and at least one stream has been
	// installed.
	return (socket != null && socket.open_channel() && (in_stream != null
							    || out_stream != null));
    }

    public synchronized boolean isSocketNull() {
    	return socket == null;
    }
    
    public synchronized boolean isSocketConnected() {
    	
    	if (isSocketNull()) {
    		return false;
    	}
    	
    	return socket.open_channel();
    }
    
    public synchronized boolean isOutStreamNull() {
    	return this.out_stream == null;
    }
    
    public synchronized EmeraldConnectionMonitor get_monitor() {
    	return monitor;
    }
    
    /**
     * Supplies the hooks of its ConnectionMonitor base from the enclosing transport's state and
     * methods.
     */
    protected class SocketMonitor
	extends ConnectionMonitor
    {
	public boolean monitor_valid() {
	    return (isValid());
	}

	public boolean monitor_is_connected()
	{
	    return (sourceIsOpen());
	}

	public void monitor_connect()
	    throws Exception
	{
	    Socket newSock;

	    newSock = makeNewSocket();
	    // A null socket from the factory is ignored; one that comes back unconnected is only
	    // logged.
	    if (newSock != null) {
		if (newSock.isConnected()) {
		    setNewSocket(newSock);
		} else {
		    logWarning("new Socket bad: Could not connect.");
		}
	    }
	}
    }

}
