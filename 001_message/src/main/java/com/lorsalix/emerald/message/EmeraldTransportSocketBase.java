/*
 * Keeps a configurable chain of factories that turn a java.net.Socket into an EmeraldTwoWayChannel
 * for EmeraldTransport subclasses. Configuration arrives through set_param or the setters, which
 * resolve each factory reference into an ObjectMaker. The single base factory receives the Socket,
 * and each added factory receives the channel built so far. wrap_socket builds the base channel,
 * falling back to EmeraldSocketChannel, then passes it through the added factories in list order,
 * so the last one added is outermost. All wrapper state is guarded by wrapper_lock, and shutdown
 * releases the added factories in reverse order before the base one.
 */
package com.lorsalix.emerald.message;

import java.io.IOException;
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
    public static final String version_string =
        "$Id: EmeraldTransportSocketBase.java,v 2.6 2007/02/08 22:10:44 jdoe Exp $";

    /**
     * Method name looked up on every factory, base or added; the two parameter lists below decide
     * which signature is expected.
     */
    public static final String WrapperFactoryName = "wrapSocket";

    /**
     * Argument types for the base factory: a single Socket. socketClass has no initialiser, so it
     * is still null here and the ternary resolves the class once and caches it.
     */
    public static final Class[] WrapperClassParameters =
        { 
            EmeraldTransportSocketBase.socketClass

              == null

              ? (EmeraldTransportSocketBase.socketClass = 

                 EmeraldTransportSocketBase.classForName
                 ("java.net.Socket")

                 )

              : EmeraldTransportSocketBase.socketClass
                 
        };

    /**
     * Argument types for each added factory: one EmeraldTwoWayChannel, the channel produced by the
     * layer beneath it, cached in twoWayChannelClass the same way.
     */
    public static final Class[] AddedWrapperClassParameters =
        { 
            EmeraldTransportSocketBase.twoWayChannelClass 

              == null
              
              ? (EmeraldTransportSocketBase.twoWayChannelClass = 

                 EmeraldTransportSocketBase.classForName
                 ("com.lorsalix.emerald.message.EmeraldTwoWayChannel")

                 )

              : EmeraldTransportSocketBase.twoWayChannelClass

                 
        };

    public EmeraldTransportSocketBase
        ()
        throws EmeraldException
    {
        // Delegates with a null codec selection; what null means is decided by the
        // EmeraldTransport constructor.
        this(null);
    }

    public EmeraldTransportSocketBase
        (String codec_select)
        throws EmeraldException
    {
        super(codec_select);
    }



    /** ------------------------------------------
     *  Transport Wrapper Management
     *  ------------------------------------------
     */

    // EmeraldTwoWayChannel
    protected ObjectMaker added_wrappers[] = null;
    /**
     * When null, wrap_socket builds an EmeraldSocketChannel directly from the Socket.
     */
    protected ObjectMaker socket_wrapper = null;
    /**
     * Every read and write of socket_wrapper and added_wrappers holds this monitor. Because
     * monitors are reentrant, set_added_socket_wrappers can call add_socket_wrapper and
     * shutdown_added_wrappers while already holding it.
     */
    protected Object  wrapper_lock = new Object();


    /** ------------------------------------------
     *  Accessor Methods
     *  ------------------------------------------
     */

    // There is one mandatory wrapper factory, which is always
    // issued the actual java.net.socket object.  If it does not exist,
    // a default wrapper will be instantiated.
    public Object get_socket_wrapper ()
    {
        synchronized (wrapper_lock) {
            if (socket_wrapper != null) {
                // Hands back the maker_ref kept by the ObjectMaker rather than the ObjectMaker
                // itself.
                return socket_wrapper.maker_ref;
            } else {
                return null;
            }
        }
    }

    // Stack a new mandatory wrapper factory on the bottom of the
    // wrapper stack.  Failure to set the factory will result in
    // a default wrapper being instantiated.
    public void set_socket_wrapper
        (Object maker_ref)
        throws EmeraldException
    {
        synchronized (wrapper_lock) {
            // The result is stored without a null check; if it is null, wrap_socket uses the
            // default EmeraldSocketChannel.
            socket_wrapper = object_maker_socket_wrapper(maker_ref);
        }
    }

    // A list of stacked wrapper factories.  The option socket_wrapper 
    // is processed before any of these extra wrappers.
    public int num_added_socket_wrappers ()
    {
        synchronized (wrapper_lock) {
            if (added_wrappers != null) {
                return added_wrappers.length;
            } else {
                return 0;
            }
        }
    }

    public Object get_added_socket_wrapper (int index)
    {
        synchronized (wrapper_lock) {
            // Negative or too-large indexes, and an empty list, give null instead of throwing.
            if (added_wrappers != null && 
                index >= 0 && index < added_wrappers.length)
            {
                return added_wrappers[index].maker_ref;
            } else {
                return null;
            }
        }
    }

    public Object[] get_added_socket_wrappers ()
    {
        synchronized (wrapper_lock) {
            if (added_wrappers != null) {
                // A fresh array of maker_ref values, so changes to it do not alter the internal
                // list.
                Object retVal[] = new Object[added_wrappers.length];
                for (int i=0; i<added_wrappers.length; i++) {
                    retVal[i] = added_wrappers[i].maker_ref;
                }
                return retVal;
            } else {
                // No added wrappers gives null, not an empty array.
                return null;
            }
        }
    }

    public void add_socket_wrapper
        (Object maker_ref)
        throws EmeraldException
    {
        ObjectMaker wrapper = null;
        // Ends as the slot the new wrapper occupies; it is logged after the lock is released.
        int         index   = 0;

        synchronized (wrapper_lock) {

            // Appending at the end makes the new factory the outermost layer in add_wrappers.
            wrapper = object_maker_added_wrapper(maker_ref);
            if (wrapper != null) {
                if (added_wrappers == null) {
                    added_wrappers = new ObjectMaker[1];
                } else {
                    // Grows by exactly one each call: with two wrappers present, index is 2, a
                    // three-slot array is made, both are copied and the new one fills slot 2.
                    index = added_wrappers.length;
                    ObjectMaker[] new_list = new ObjectMaker[index+1];
                    for (int i=0; i<index; i++) {
                        new_list[i] = added_wrappers[i];
                    }
                    added_wrappers = new_list;
                }
                added_wrappers[index] = wrapper;
            } else {
                // A null ObjectMaker means maker_ref could not be turned into a factory; the list
                // is left unchanged.
                throw new EmeraldExceptionNotSupported
                    ("Invalid added socket wrapper: "+
                     maker_ref);
            }
        }

        logInformative ("Added wrapper["+index+"]: ", wrapper);
    }

    public void set_added_socket_wrappers (Object wrappers)
        throws EmeraldException
    {
        synchronized (wrapper_lock) {

            // Old factories are shut down and dropped first, so a null argument simply clears the
            // chain.
            shutdown_added_wrappers();

            if (wrappers == null) {
                ; 
            } else if (wrappers instanceof Collection) {
                Collection list = (Collection) wrappers;
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    add_socket_wrapper(iter.next());
                }
            } else if (wrappers instanceof Object[]) {
                Object[] array = (Object[]) wrappers;
                for (int i=0; i<array.length; i++) {
                    add_socket_wrapper(array[i]);
                }
            } else {
                // Any other object is treated as a single factory.
                add_socket_wrapper(wrappers);
            }
        }
    }

    public void set_param
        (String key,
         Object value)
        throws EmeraldException
    {
        // Keys match regardless of case; unrecognised keys go to the superclass.
        if (key.equalsIgnoreCase("socket_wrapper")) {
            set_socket_wrapper(value);
        } else if (key.equalsIgnoreCase("added_socket_wrappers")) {
            set_added_socket_wrappers(value);
        } else {
            super.set_param(key, value);
        }
    }

    /* --------------------------------------------
     * Wrapper List Building and Processing
       --------------------------------------------
     */
    protected ObjectMaker object_maker_socket_wrapper
        (Object maker_ref)
        throws EmeraldException
    {
        synchronized (wrapper_lock) {
            // Resolved through the inherited get_object_maker with the Socket parameter list, so
            // the base factory is looked up as wrapSocket(Socket) and is expected to yield an
            // EmeraldTwoWayChannel.
            return get_object_maker
                (maker_ref,
                 EmeraldTransportSocketBase.twoWayChannelClass

                 == null

                 ? (EmeraldTransportSocketBase.twoWayChannelClass = 

                    EmeraldTransportSocketBase.classForName
                    ("com.lorsalix.emerald.message.EmeraldTwoWayChannel")

                    )

                 : EmeraldTransportSocketBase.twoWayChannelClass
                 , 
                 WrapperClassParameters,
                 WrapperFactoryName,
                 true);
        }
    }

    protected ObjectMaker object_maker_added_wrapper
        (Object maker_ref)
        throws EmeraldException
    {
        synchronized (wrapper_lock) {
            // Same lookup as object_maker_socket_wrapper, but with the EmeraldTwoWayChannel
            // parameter list, matching wrapSocket(EmeraldTwoWayChannel).
            return get_object_maker
                (maker_ref, 
                 EmeraldTransportSocketBase.twoWayChannelClass

                 == null

                 ? (EmeraldTransportSocketBase.twoWayChannelClass = 

                    EmeraldTransportSocketBase.classForName
                    ("com.lorsalix.emerald.message.EmeraldTwoWayChannel")

                    )

                 : EmeraldTransportSocketBase.twoWayChannelClass
                 ,
                 AddedWrapperClassParameters,
                 WrapperFactoryName,
                 true);
        }
    }

    /**
     * Returns the fully wrapped channel for s, or null when any layer fails, so callers must check
     * for null.
     */
    protected EmeraldTwoWayChannel 
        wrap_socket 
        (Socket s)
    {
        EmeraldTwoWayChannel retVal = null;

        synchronized (wrapper_lock) {

            if (socket_wrapper != null) {
                Object[] arg_list = new Object[1];
                arg_list[0] = s;
                // Any Throwable is caught, including a ClassCastException when the factory result
                // is not an EmeraldTwoWayChannel.
                try {
                    retVal = (EmeraldTwoWayChannel) 
                        socket_wrapper.newInstance(arg_list);
                } catch (Throwable t) {
                    logError("wrap_socket(" + s + ") failed.");
                    logError(t);
                    // Closing s here means a socket whose base wrap failed is not left open with
                    // no owner.
                    try {
                        s.close();
                    } catch (IOException e) {
                        logError(e);
                    }
                    // Returning early skips the added wrappers entirely.
                    return null;
                }
            } else {
                retVal = new EmeraldSocketChannel(s);
            }

            // Added wrappers run only after a base channel exists, whether from the factory or the
            // default.
            if (added_wrappers != null) {
                retVal = add_wrappers (retVal);
            }
        }

        return retVal;
    }

    /**
     * Applies the added factories in list order, each receiving the previous result: with wrappers
     * A then B, the returned channel is B(A(ch)).
     */
    protected EmeraldTwoWayChannel add_wrappers (EmeraldTwoWayChannel ch)
    {
        EmeraldTwoWayChannel retVal = ch;

        synchronized (wrapper_lock) {

            if (added_wrappers != null) {
                Object[] arg_list = new Object[1];
                for (int i=0; i<added_wrappers.length; i++) {
                    // One argument array is reused; its slot is refreshed with the current
                    // outermost channel before each call.
                    arg_list[0] = retVal;
                    try {
                        retVal = (EmeraldTwoWayChannel) 
                            added_wrappers[i].newInstance(arg_list);
                    } catch (Throwable t) {
                        logError("wrap_socket(" + retVal + ") failed.");
                        logError(t);
                        // Both the last successfully built layer and the original channel are
                        // closed, and null is returned so no partly wrapped channel reaches the
                        // caller.
                        retVal.close();
                        ch.close();
                        return null;
                    }
                }
            }
        }

        return retVal;
    }


    /* --------------------------------------------
     * Wrapper Shutdown
       --------------------------------------------
     */
    protected void shutdown_added_wrappers()
    {
        synchronized (wrapper_lock) {
            if (added_wrappers != null) {
                // Shuts down from last added to first, the reverse of wrap order, so outer layers
                // go before the ones they wrap.
                for (int i=added_wrappers.length-1; i>=0; i--) {
                    added_wrappers[i].shutdown();
                }
                // Leaves the chain empty, so later wrap_socket calls apply no added layers.
                added_wrappers = null;
            }
        }
    }

    public void shutdown()
    {
        // The transport is shut down first, then its added factories, and the base factory last.
        super.shutdown();

        shutdown_added_wrappers();

        synchronized (wrapper_lock) {
            if (socket_wrapper != null) {
                socket_wrapper.shutdown();
                // Clearing the field makes any later wrap_socket fall back to
                // EmeraldSocketChannel.
                socket_wrapper = null;
            }
        }
    }









    // Lazily resolved class references used by the parameter lists above
    static Class socketClass;

    /**
     * Shared by AddedWrapperClassParameters and both object_maker methods; whichever runs first
     * resolves it.
     */
    static Class twoWayChannelClass;

    static Class classForName
        (String className) 
    {
        try
        {
          return (Class.forName(className));
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
          // A missing class is raised as an unchecked NoClassDefFoundError with the
          // ClassNotFoundException as its cause, so the static array initialisers need no
          // exception handling.
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
