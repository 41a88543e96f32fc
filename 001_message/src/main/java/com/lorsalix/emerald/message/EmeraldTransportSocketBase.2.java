package com.lorsalix.emerald.message;

import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;

/**
   A transport that uses a socket to send messages and to receive
   messages.

   parameters that this class understands are:
   <pre>
   codec      = requested CODEC
   socket_wrapper = factory method to create channel to use for socket
   added_socket_wrappers = additional factory methods for wrapping socket
  
   the socket wrapper must be a factory method:
   wrapSocket(Socket)
  
   added socket wrappers must be a factory method:
   wrapSocket(EmeraldTwoWayChannel)
   </pre>
*/

public abstract class EmeraldTransportSocketBase
    extends EmeraldTransport
{
    public static final String version_string = "$Id: EmeraldTransportSocketBase.java,v 2.6 2007/02/08 22:10:44 dev_b Exp $";

    public static final String WrapperFactoryName = "wrapSocket";

    public static final Class[] WrapperClassParameters
	= new Class[] { Socket.class };

    public static final Class[] AddedWrapperClassParameters
	= new Class[] { EmeraldTwoWayChannel.class };

    protected EmeraldTransport.ObjectMaker[] added_wrappers;
    protected EmeraldTransport.ObjectMaker socket_wrapper;

    /**
     * Guards socket_wrapper and added_wrappers. It is separate from the object's own monitor,
     * which the subclass uses for socket state.
     */
    protected Object wrapper_lock;
    
    public EmeraldTransportSocketBase()
	throws EmeraldException
    {
	this(null);
    }

    public EmeraldTransportSocketBase(String codec_select)
	throws EmeraldException
    {
	super(codec_select);
	this.added_wrappers = null;
	this.socket_wrapper = null;
	this.wrapper_lock = new Object();
    }

    public Object get_socket_wrapper() {
	synchronized (wrapper_lock) {
	    if (socket_wrapper != null) {
		return socket_wrapper.maker_ref;
	    } else {
		return null;
	    }
	}
    }

    public void set_socket_wrapper(Object maker_ref)
	throws EmeraldException
    {
	synchronized (wrapper_lock) {
	    socket_wrapper = object_maker_socket_wrapper(maker_ref);
	}
    }

    public int num_added_socket_wrappers() {
	synchronized (wrapper_lock) {
	    if (added_wrappers != null) {
		return added_wrappers.length;
	    } else {
		return 0;
	    }
	}
    }

    public Object get_added_socket_wrapper(int index) {
	synchronized (wrapper_lock) {
	    if (added_wrappers != null
		&& index >= 0
		&& index < added_wrappers.length)
	    {
		return added_wrappers[index].maker_ref;
	    } else {
		return null;
	    }
	}
    }

    public Object[] get_added_socket_wrappers() {
	synchronized (wrapper_lock) {
	    if (added_wrappers != null) {
		Object[] retVal = new Object[added_wrappers.length];
		for (int i = 0; i < added_wrappers.length; i++) {
		    retVal[i] = added_wrappers[i].maker_ref;
		}
		return retVal;
	    } else {
		return null;
	    }
	}
    }

    /**
     * Appends one wrapper at the end, copying the array to a length one greater each time. The
     * logged index is the slot just filled, for example 2 when two wrappers already exist.
     */
    public void add_socket_wrapper(Object maker_ref)
	throws EmeraldException
    {
	EmeraldTransport.ObjectMaker wrapper = null;
	int index = 0;

	synchronized (wrapper_lock) {
	    wrapper = object_maker_added_wrapper(maker_ref);
	    if (wrapper == null) {
		throw new EmeraldExceptionNotSupported("Invalid added socket wrapper: "
						       + maker_ref);
	    } else {
		if (added_wrappers == null) {
		    added_wrappers = new EmeraldTransport.ObjectMaker[1];
		} else {
		    int i;
		    EmeraldTransport.ObjectMaker[] new_list;

		    index = added_wrappers.length;
		    new_list = new EmeraldTransport.ObjectMaker[index + 1];
		    for (i = 0; i < index; i++) {
			new_list[i] = added_wrappers[i];
		    }
		    added_wrappers = new_list;
		}
		added_wrappers[index] = wrapper;
	    }
	}
	logInformative("Added wrapper[" + index + "]: ", wrapper);
    }

    /**
     * Replaces the whole list. Existing added wrappers are shut down first, and null just clears
     * them. Collection and array elements are added in order. If one element fails, the elements
     * before it stay added.
     */
    public void set_added_socket_wrappers(Object stuff)
	throws EmeraldException
    {
	synchronized (wrapper_lock) {
	    shutdown_added_wrappers();
	    if (stuff == null) {
		// no-op
	    } else if (stuff instanceof Collection) {
		Collection list = (Collection) stuff;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
		    add_socket_wrapper(iter.next());
		}
	    } else if (stuff instanceof java.lang.Object[]) {
		java.lang.Object[] array = (java.lang.Object[]) stuff;
		for (int i = 0; i < array.length; i++) {
		    add_socket_wrapper(array[i]);
		}
	    } else {
		// single method wrapper
		add_socket_wrapper(stuff);
	    }
	}
    }
    
    public void set_param(String key, Object value)
	throws EmeraldException
    {
	if (key.equalsIgnoreCase("socket_wrapper")) {
	    set_socket_wrapper(value);
	} else if (key.equalsIgnoreCase("added_socket_wrappers")) {
	    set_added_socket_wrappers(value);
	} else {
	    super.set_param(key, value);
	}
    }

    /**
     * The primary wrapper takes the raw Socket, while added wrappers take an EmeraldTwoWayChannel.
     * Both use the factory name wrapSocket and must yield an EmeraldTwoWayChannel.
     */
    protected EmeraldTransport.ObjectMaker object_maker_socket_wrapper(Object maker_ref)
	throws EmeraldException
    {
	synchronized (wrapper_lock) {
	    return (get_object_maker(maker_ref,
				     EmeraldTwoWayChannel.class,
				     WrapperClassParameters,
				     WrapperFactoryName,
				     true));
	}
    }

    protected EmeraldTransport.ObjectMaker object_maker_added_wrapper(Object maker_ref)
	throws EmeraldException
    {
	synchronized (wrapper_lock) {
	    return (get_object_maker(maker_ref,
				     EmeraldTwoWayChannel.class,
				     AddedWrapperClassParameters,
				     WrapperFactoryName,
				     true));
	}
    }

    /**
     * Wraps with the configured wrapper, or with EmeraldSocketChannel when none is set, then
     * layers the added wrappers on top. Returns null if any step fails, after logging.
     */
    protected EmeraldTwoWayChannel wrap_socket(Socket s)
    {
	EmeraldTwoWayChannel retVal = null;

	synchronized (wrapper_lock) {
	    if (socket_wrapper != null) {
		Object[] arg_list;

		arg_list = new Object[1];
		arg_list[0] = s;
		try {
		    retVal = (EmeraldTwoWayChannel) socket_wrapper.newInstance(arg_list);
		} catch (Throwable t) {
		    logError("wrap_socket(" + s + ") failed.");
		    logError(t);
		    return (null);
		}
	    } else {
		retVal = (new EmeraldSocketChannel(s));
	    }
    
	    if (added_wrappers != null) {
		retVal = add_wrappers(retVal);
	    }
    
	    return (retVal);
	}
    }

    /**
     * Each wrapper receives the result of the one before it, so wrappers [A, B] give B(A(ch)). On
     * a failure both the partly wrapped channel and the original are closed, and null is returned.
     */
    protected EmeraldTwoWayChannel add_wrappers(EmeraldTwoWayChannel ch)
    {
	EmeraldTwoWayChannel retVal;
	
	retVal = ch;
	
	synchronized (wrapper_lock) {
	    if (added_wrappers != null) {
		int i;
		Object[] arg_list = new Object[1];
		for (i = 0; i < added_wrappers.length; i++) {
		    arg_list[0] = retVal;
		    try {
			retVal = (EmeraldTwoWayChannel) added_wrappers[i].newInstance(arg_list);
		    } catch (Throwable t) {
			logError("wrap_socket(" + retVal + ") failed.");
			logError(t);
			retVal.close();
			ch.close();
			return (null);
		    }
		}
	    }
    
	    return (retVal);
	}
    }

    protected void shutdown_added_wrappers()
    {
	synchronized (wrapper_lock) {
	    if (added_wrappers != null) {
		// Shut down in reverse order of addition, outermost wrapper first.
		for (int i = added_wrappers.length - 1; i >= 0; i--) {
		    added_wrappers[i].shutdown();
		}
		added_wrappers = null;
	    }
	}
    }
    
    /**
     * The base transport shuts down first, then the added wrappers, then the primary wrapper.
     */
    public void shutdown()
    {
	super.shutdown();

	shutdown_added_wrappers();
    
	synchronized (wrapper_lock) {
	    if (socket_wrapper != null) {
		socket_wrapper.shutdown();
		socket_wrapper = null;
	    }
	}
    }

}
