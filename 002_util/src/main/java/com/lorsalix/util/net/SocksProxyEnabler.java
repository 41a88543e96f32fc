/*
 * Sets the JVM-wide SOCKS proxy system properties around outgoing socket connects and serializes
 * that across threads with a static lock held on the monitor of the RCS_id string. enable() waits
 * until no other instance holds the lock, records this instance as holder with a per-instance hold
 * count, and on its first entry saves the previous socksProxyHost/socksProxyPort values before
 * installing its own; disable() restores them on the matching last call and wakes a waiter.
 * createSocket brackets a plain Socket construction with that enable/disable pair. Instances come
 * from direct construction, from ObjectParsing key=value specs, or from coercion in GetProxy. main
 * is a command-line check that connects through the proxy back to a local echo listener and falls
 * back to a direct connect to the proxy itself.
 */
package com.lorsalix.util.net;

import com.lorsalix.util.Logger;
import com.lorsalix.util.ObjectParsing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Properties;

public class SocksProxyEnabler
       extends     Logger
    {
    public static final     String  RCS_id = "$Id: SocksProxyEnabler.java,v 1.5 2007/02/27 18:49:52 devuser Exp $";
    /**
     * Caps each single wait() inside enable, in milliseconds; the overall deadline still comes
     * from the full timeout passed in.
     */
    public static final     long    MaximumWaitFor    = 600000L;   // ten minutes
    public static final     String  ProxyPropertyHost = "socksProxyHost";
    public static final     String  ProxyPropertyPort = "socksProxyPort";
    /**
     * Zero means enable waits for the lock without a deadline.
     */
    public static final     long    DefaultTimeout    = 0L;


    public static SocksProxyEnabler GetProxy(Object value) {
        return GetProxy(value, null);
        }

    /**
     * An enabler is returned as is; any other non-null value is turned to a string and parsed by
     * ObjectParsing.ObjectFromString for this class, with on_error returned when value is null or
     * the parse does not yield an enabler.
     */
    public static SocksProxyEnabler GetProxy(Object value, SocksProxyEnabler on_error) {
        SocksProxyEnabler ret_val = on_error;
        if (value != null) {
            if (value instanceof SocksProxyEnabler) {
                ret_val = (SocksProxyEnabler)value;
                }
            else {
                String spec = value.toString();
                // The Class object is looked up once and cached in socksProxyEnablerClass.
                Object o = ObjectParsing.ObjectFromString(spec,
                                                          socksProxyEnablerClass == null ? (socksProxyEnablerClass = classForName("com.lorsalix.util.net.SocksProxyEnabler")) : socksProxyEnablerClass);
                if ((o == null) || !(o instanceof SocksProxyEnabler)) {
                    Logger.LogWarning("Unable to translate into SocksProxyEnabler: " + spec);
                    }
                else {
                    ret_val = (SocksProxyEnabler)o;
                    }
                }
            }
        return ret_val;
        }

    /**
     * Turns "host=..,port=..[,timeout=..]" into an enabler; logsrc (the caller) gets the log
     * messages. Returns null for a bad spec.
     */
    public static SocksProxyEnabler ParseProxyParams(String spec, Object logsrc) {
        try {
            SocksProxyEnabler ret_val = new SocksProxyEnabler(ObjectParsing.ObjectParsingFromString(logsrc, spec));
            if ((ret_val.host != null) && (ret_val.port != null)) return ret_val;
            }
        catch (Throwable t) {
            }
        Logger.LogWarning(logsrc, "Unable to translate into SocksProxyEnabler: " + spec);
        return null;
        }

    /**
     * Numbers become their int value, so 1080L gives "1080" and 9050.7 gives "9050"; other objects
     * use toString and null stays null.
     */
    public static String PortString(Object port) {
        String ret_val = null;
        if (port != null) {
            if (port instanceof Number) {
                ret_val = Integer.toString(((Number)port).intValue());
                }
            else {
                ret_val = port.toString();
                }
            }
        return ret_val;
        }



    /**
     *  These should NOT be modified.
     */
    protected long   default_timeout;
    /**
     * Values this instance installs into the proxy properties.
     */
    protected String host;
    protected String port;
    /**
     * Property values found on the first enable and put back on the last disable; null means the
     * property was absent and will be removed.
     */
    protected String save_host;
    protected String save_port;


    /**
     *  Creates an un-initialized SocksProxyEnabler.  enable() should not be called
     *  until host and port are set.
     */
    public SocksProxyEnabler() {
        this(null, null, DefaultTimeout);
        }

    /**
     *  Creates an SocksProxyEnabler with the given proxy host IP address and port.
     */
    public SocksProxyEnabler(String host, Object port) {
        this(host, port, DefaultTimeout);
        }

    /**
     *  Creates an SocksProxyEnabler with the given proxy host IP address and port.
     *  Timeout is the default number of milliseconds to wait for this proxy.
     *  If timeout <= 0 then the thread waits forever (not recommended).
     */
    public SocksProxyEnabler(String host, Object port, long default_timeout) {
        this.default_timeout = default_timeout;
        this.host            = host;
        // Kept as a string so it can be written directly as a system property value.
        this.port            = PortString(port);
        save_host            = null;
        save_port            = null;
        }

    /**
     *  Convenience method for portable construction.
     */
    public SocksProxyEnabler(ObjectParsing params)
        throws Exception {
        // Arguments are evaluated left to right, so host, port and timeout are all consumed before
        // log_unrecognized reports whatever keys remain.
        this( params.pullString("host", null),
              params.remove("port"),
              params.pullLong("timeout", DefaultTimeout) );
        params.log_unrecognized(this);
        }




    ////////  ACTIONS  //////////////////////////////////////////////////////////


    /**
     *  Call this before any Socket or URL connect call.
     */
    public void enable()
        throws IOException {
        enable(default_timeout);
        }

    /**
     *  Call this before any Socket or URL connect call.
     *
     *  WARNING: This is a single-owner resource with or without a
     *      timeout.  Enable() obtains an exclusive lock, which
     *      is not released until each enable() has had its disable().  Each single
     *      wait for the lock is capped at MaximumWaitFor when a
     *      longer timeout is given.
     */
    public void enable(long timeout)
        throws IOException {
        synchronized (RCS_id) {
            // A wait of 0 makes Object.wait block until notified; expires is the absolute deadline
            // used to recompute the remaining time.
            long wait_for = (timeout > 0) ? timeout                             : 0;
            long expires  = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
            // Re-entrant per instance: an enabler that already holds the lock passes straight
            // through without waiting; its nested enable is only counted.
            while ((LockHolder != null) && (LockHolder != this)) {
                logInformative("Waiting for SOCKS proxy enable.");
                // A 30-minute timeout therefore waits in 10-minute slices, rechecking the lock and
                // the deadline after each.
                if (wait_for > MaximumWaitFor) {
                    wait_for = MaximumWaitFor;
                    }
                try {
                    // wait releases the RCS_id monitor, letting the current holder enter disable
                    // and notify.
                    RCS_id.wait(wait_for);
                    }
                catch (Throwable t) {
                    // An interrupt is only logged and the loop goes on; with a timeout the
                    // deadline check below still ends it.
                    logInformative(t);
                    }
                if (timeout > 0) {
                    wait_for = expires - System.currentTimeMillis();
                    if (wait_for <= 0L) {
                        // The lock is not taken on this path, so no disable is owed.
                        throw new SocketTimeoutException("Timeout waiting for SOCKS proxy enable.");
                        }
                    }
                }
            LockHolder = this;
            // Post-increment: the first acquisition sees 0 and goes on to set properties, a nested
            // one returns; two enables leave hold_count at 2 with the properties set once.
            if (hold_count++ > 0) {
                return;
                }
            }
        // Property writes happen outside the monitor, but other instances are held in the wait
        // loop until this holder disables.
        logInformative("SOCKS proxy lock acquired: " + this);
        save_host = set_prop(ProxyPropertyHost, host);
        save_port = set_prop(ProxyPropertyPort, port);
        }

    /**
     *  Call this when done with any Socket or URL connect calls,
     *  including all I/O from the connection.
     *
     *  WARNING: This is a single-owner resource with or without a
     *      timeout.  Enable() obtains an exclusive lock, which
     *      is not released until each enable() has had its disable().
     */
    public void disable() {
        // Kept when nobody holds the lock.
        String message = "SOCKS proxy lock release: not locked: ";
        synchronized (RCS_id) {
            // Only the holder's last disable restores the properties and frees the lock. A call
            // from any other instance just logs who holds it.
            if (LockHolder == this) {
                // With hold_count 2 the first disable only drops it to 1 and leaves the properties
                // in place.
                if (--hold_count == 0) {
                    // A null saved value makes set_prop remove the property.
                    set_prop(ProxyPropertyHost, save_host);
                    set_prop(ProxyPropertyPort, save_port);
                    LockHolder = null;
                    // notify wakes one waiter, which rechecks LockHolder in its loop before taking
                    // the lock.
                    RCS_id.notify();
                    }
                message = "SOCKS proxy lock released: ";
                }
            else if (LockHolder != null) {
                message = "SOCKS proxy lock release: locked by " + LockHolder + " not: ";
                }
            }
        logInformative(message + this);
        }


    /**
     *  Convenience function.  Enables, connects a socket to the given to_address and port,
     *  disables and returns the connected socket.
     */
    public Socket  createSocket(InetAddress to_address, int to_port)
        throws IOException {
        return createSocket(to_address, to_port, default_timeout);
        }

    /**
     *  Convenience function.  Enables, connects a socket to the given to_address and port,
     *  disables and returns the connected socket.
     */
    public Socket  createSocket(InetAddress to_address, int to_port, long timeout)
        throws IOException {
        Socket ret_val = null;
        // Called outside the try, so an enable that times out without taking the lock is not
        // followed by a disable.
        enable(timeout);
        try {
            // The connection is made while the proxy properties are set; the finally restores them
            // even if the connect throws.
            ret_val = new Socket(to_address, to_port);
            }
        finally {
            disable();
            }
        return ret_val;
        }

    /**
     *  Convenience function.  Enables, connects a socket to the given to_address and port,
     *  disables and returns the connected socket.
     */
    public Socket  createSocket(String to_address, int to_port)
        throws IOException {
        return createSocket(to_address, to_port, default_timeout);
        }

    /**
     *  Convenience function.  Enables, connects a socket to the given to_address and port,
     *  disables and returns the connected socket.
     */
    public Socket  createSocket(String to_address, int to_port, long timeout)
        throws IOException {
        Socket ret_val = null;
        enable(timeout);
        try {
            // Same bracketing as the InetAddress form, with the host name passed to the Socket
            // constructor.
            ret_val = new Socket(to_address, to_port);
            }
        finally {
            disable();
            }
        return ret_val;
        }




    ////////  SUPPORT  //////////////////////////////////////////////////////////

    public String toString() {
        // Used in the lock log messages; null fields and a zero timeout are left out.
        String ret_val = getClass().getName() + "(";

        if (host != null) {
            ret_val += " host=\"" + host + "\"";
            }

        if (port != null) {
            ret_val += " port=" + port;
            }

        if (default_timeout != 0) {
            ret_val += " timeout=" + default_timeout;
            }

        return ret_val + " )";
        }


    /**
     * Returns the value present before the change so enable can save it; a null new_value removes
     * the property only when one exists, and a failed write is logged while the old value is still
     * returned.
     */
    protected String set_prop(String name, String new_value) {
        String ret_val = System.getProperty(name, null);
        try {
            if (new_value != null) {
                System.setProperty(name, new_value);
                }
            else if (ret_val != null) {
                Properties props = System.getProperties();
                props.remove(name);
                System.setProperties(props);
                }
            }
        catch (Throwable t) {
            logError("Unable to set system property: " + name + " to " + new_value);
            logError(t);
            }
        return ret_val;
        }


    /**
     * Static, so one holder covers all instances; read and written only inside the RCS_id monitor.
     */
    private static SocksProxyEnabler LockHolder = null;

    /**
     * How many enables of the holder are not yet disabled. Guarded by the RCS_id monitor.
     */
    private int hold_count = 0;



    /////////    MAIN MAIN MAIN    /////////////////////////////////////////////
    public static final String CmdLineArg_level  = "-level=";
    public static final String CmdLineArg_listen = "-listen=";
    public static final String CmdLineArg_num    = "-num=";
    public static final String CmdLineArg_params = "-params=";

    /**
     * Prefixes tried in order by ParseCmdLineArg.
     */
    public static final String[] CmdLineArgs = {
        CmdLineArg_level,
        CmdLineArg_listen,
        CmdLineArg_num,
        CmdLineArg_params
      };

    /**
     * Returns {prefix, rest}, so "-num=16" gives {"-num=", "16"}; the prefix is the shared
     * constant itself, which lets main compare with ==. An unknown argument exits with code 8.
     */
    public static final String[] ParseCmdLineArg(String str_value) {
        String[] ret_val = null;
        for (int i = 0; i < CmdLineArgs.length; i++) {
            if (str_value.startsWith(CmdLineArgs[i])) {
                ret_val = new String[2];
                ret_val[0] = CmdLineArgs[i];
                ret_val[1] = str_value.substring(CmdLineArgs[i].length());
                return ret_val;
                }
            }
        LogError("Invalid command-line argument: " + str_value);
        Exit(8);
        return ret_val;
        }


    public static void main (String[] argv) {
        int exit_code = 0;
        try {
            // Logging starts silent; a LogLevel system property and then any -level= argument can
            // raise it.
            Logger.LogSetLevel(Silent);
            int           len              = 4;
            int           listen           = -1;
            String        level            = System.getProperty("LogLevel");
            if (level != null)                   Logger.LogSetLevel(level);
            ObjectParsing op = ObjectParsing.ObjectParsingFromString(socksProxyEnablerClass == null ? (socksProxyEnablerClass = classForName("com.lorsalix.util.net.SocksProxyEnabler")) : socksProxyEnablerClass, "host=127.0.0.1,port=9050");
            String[]      args = argv;

            for (int i = 0; i < args.length; i++) {
                String[] arg = ParseCmdLineArg(args[i]);
                if      (arg[0] == CmdLineArg_level)   Logger.LogSetLevel(arg[1]);
                else if (arg[0] == CmdLineArg_listen)  listen = Integer.parseInt(arg[1]);
                else if (arg[0] == CmdLineArg_num)     len    = Integer.parseInt(arg[1]);
                else if (arg[0] == CmdLineArg_params)  op     = ObjectParsing.ObjectParsingFromString( socksProxyEnablerClass == null ? (socksProxyEnablerClass = classForName("com.lorsalix.util.net.SocksProxyEnabler")) : socksProxyEnablerClass, arg[1], op);
                }

            // Construct from passed or default parameters.
            SocksProxyEnabler spe = new SocksProxyEnabler(op);

            // The default listen of -1 skips the through-proxy test and sets code 1, which leads
            // straight to the direct-connect test; 0 lets ServerSocket pick a free port.
            if ((listen < 0) || (listen > 65536)) {
                exit_code = 1;
                }
            else {
                exit_code = ConnectThroughProxy(spe, listen, len);
                }
            // Any through-proxy failure is followed by the direct test, whose result becomes the
            // exit code.
            if (exit_code != 0) {
                exit_code = ConnectToProxy(spe);
                }
            }
        catch (Throwable t) {
            LogError(t);
            exit_code = 7;
            }
        Exit(exit_code);
        }


    /**
     * Daemon thread that echoes every byte of each accepted connection back to the sender, one
     * connection at a time, and publishes the current client's address.
     */
    private static class ServerReflector
            extends Thread {
        byte[]        buffer;
        ServerSocket  ss;
        SocketAddress remote;

        ServerReflector(ServerSocket ss, int len) {
            super ("ServerReflector");
            buffer = new byte[len];
            remote = null;
            this.ss = ss;
            setDaemon(true);
            start();
            }

        /**
         * Polls up to 120 times a second apart for an accepted address, then compares the first
         * one found with sa; false when sa is null or nothing is accepted in time.
         */
        public boolean matches(SocketAddress sa) {
            boolean ret_val = false;
            if (sa != null) {
                for (int i = 0; i < 120; i++) {
                    SocketAddress test = getAddress();
                    if (test != null) {
                        ret_val = test.equals(sa);
                        break;
                        }
                    else {
                        try {
                            sleep(1000);
                            }
                        catch (Throwable t) {}
                        }
                    }
                }
            return ret_val;
            }

        public synchronized SocketAddress getAddress() {
            return remote;
            }

        public void run() {
            while (!ss.isClosed()) {
                try {
                    // Cleared before each accept so matches waits for the current connection, not
                    // an earlier one.
                    synchronized (this) { remote = null; }
                    Socket s  = ss.accept();
                    SocketAddress sa = s.getRemoteSocketAddress();
                    if (sa == null)  continue;
                    synchronized (this) { remote = sa; }
                    LogInformative("Accepted connection from " + sa);
                    InputStream  is = s.getInputStream();
                    OutputStream os = s.getOutputStream();
                    int          n;
                    do {
                        // read returns -1 at end of stream, ending the loop; a 4-byte buffer fed
                        // 10 bytes echoes chunks of 4, 4 and 2.
                        n = is.read(buffer);
                        LogInformative("Reflecting " + n + " bytes from " + sa);
                        if (n > 0) os.write(buffer, 0, n);
                        }
                    while (n >= 0);
                    close_socket(s, is, os);
                    }
                catch (Throwable t) {
                    // Errors are logged and accept is retried while the server socket is open;
                    // closing it ends the loop.
                    LogError(t);
                    }
                }
            }
        }


    /**
     * Exit codes: 0 verified, 6 no listener, 5 no socket, 4 no proxy seen, 1 socket exception, 2
     * any other failure.
     */
    private static int ConnectThroughProxy(SocksProxyEnabler spe, int listen, int len) {
        int  exit_code = 0;
        try {
            // Create proxy test connection
            InetAddress me = InetAddress.getLocalHost();
            LogInformative("My address " + me);

            ServerReflector sr = GetServerSocket(me, listen, len);
            if ((sr == null) || (sr.ss == null)) {
                LogInformative("Unable to create listener port.");
                return 6;
                }

            int ss_port = sr.ss.getLocalPort();
            LogInformative("Now listening on " + ss_port);
            // Connects to this host's own listener with the proxy properties set.
            Socket  s = spe.createSocket(me, ss_port);
            if (s == null) {
                LogError("Unable to connect through proxy to " + me + ":" + ss_port);
                return 5;
                }
            Thread.yield();
            SocketAddress  sa = s.getLocalSocketAddress();
            SocketAddress rsa = s.getRemoteSocketAddress();
            InputStream    is = s.getInputStream();
            OutputStream   os = s.getOutputStream();
            LogInformative("Connected via " + sa + " to " + rsa);
            // If the listener saw this socket's own local address as its client, the connection
            // reached it directly and not through the proxy.
            if (sr.matches(sa)) {
                LogInformative("No proxy detected.");
                return 4;
                }
            // Fills 0, 1, 2, ...; the byte cast wraps after 255.
            byte[]   data = new byte[len];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)i;
                }
            os.write(data);
            int n = is.read(data);
            // Data is checked only when one read returns the whole block; a shorter read skips the
            // comparison.
            if (n == data.length) {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != (byte)i) LogError("data["+i+"] error: "+data[i]);
                    }
                }
            close_socket(s, is, os);
            sr.ss.close();
            LogSignificant("Able to connect through proxy to " + me + ":" + ss_port + " and send " + data.length + " verified bytes.");
            }
        catch (SocketException se) {
            LogWarning(se);
            exit_code = 1;
            }
        catch (Throwable t) {
            LogError(t);
            exit_code = 2;
            }
        return exit_code;
        }


    /**
     * Plain connect to the proxy's host and port with no properties set; a null or non-numeric
     * port makes parseInt throw, giving code 2.
     */
    private static int ConnectToProxy(SocksProxyEnabler spe) {
        int  exit_code = 0;
        try {
            int to_port = Integer.parseInt(spe.port);
            LogInformative("Attempting direct connection to " + spe.host + " port " + to_port);
            Socket  s = new Socket(spe.host, to_port);
            if (s == null) {
                LogError("Unable to connect to proxy at " + spe.host + " port " + to_port);
                Exit(3);
                }
            s.close();
            LogSignificant("Able to connect to proxy at " + spe.host + " port " + to_port);
            }
        catch (SocketException se) {
            LogWarning(se);
            exit_code = 1;
            }
        catch (Throwable t) {
            LogError(t);
            exit_code = 2;
            }
        return exit_code;
        }


    /**
     * Flushes both streams so buffered log output is written before the JVM exits.
     */
    private static void Exit(int code) {
        System.err.flush();
        System.out.flush();
        System.exit(code);
        }


    private static ServerReflector  GetServerSocket(InetAddress me, int listen, int len) {
        try {
            // Backlog of 1, bound to the given local address.
            ServerSocket ss = new ServerSocket(listen, 1, me);
            return new ServerReflector(ss, len);
            }
        catch (Throwable t) {
            LogWarning(t);
            return null;
            }
        }


    /**
     * Closes input, output and socket in that order; the first failure stops the rest and is
     * logged.
     */
    public static void  close_socket(Socket s, InputStream is, OutputStream os) {
        try {
            is.close();
            os.close();
            s.close();
            }
        catch (Throwable t) {
            LogInformative(t);
            }
        }

    // Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
    static Class classForName(String className) {
        try {
            return Class.forName( className );
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage( ) );
        }
    }

    /**
     * Cache filled on first use by the classForName calls above.
     */
    static Class socksProxyEnablerClass;

}  // END_OF_CLASS
