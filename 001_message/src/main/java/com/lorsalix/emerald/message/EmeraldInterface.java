package com.lorsalix.emerald.message;

import java.util.Iterator;
import java.util.Vector;

//============================================================================
/**
 * Interface to one or more emerald transports.
 */
public class EmeraldInterface extends EmeraldResource implements
    EmeraldTransportOwner, EmeraldMessageFieldTypes, EmeraldTimeServer {

    public static final String version_string = 
        "$Id: EmeraldInterface.java,v 2.17 2008/09/19 17:06:20 jdoe Exp $";

    /**
     * Template store filled by load_spec_set and addTemplate; getMessage copies from it and
     * decodeMessage decodes against it. get_registry hands it out without any lock.
     */
    protected EmeraldTemplateRegistry registry;
    /**
     * Transports owned by this interface, mostly guarded by this object's monitor; sendMessage
     * locks the Vector itself instead.
     */
    protected Vector transports;
    /**
     * Created on first use by get_specs, so it can stay null if only set_specs(null) or
     * getMessageSpec touch it.
     */
    protected EmeraldMessageSpecifierCollection spec_set;
    /**
     * When true, validate_message rejects any message for which no specification can be found.
     */
    protected boolean spec_only;
    /**
     * Copied onto each transport by addTransport at the moment it is added; setQueueLimiterAll
     * also pushes it to existing ones.
     */
    protected EmeraldQueueLimiter queueLimiter;
    protected boolean keepBuffer;
    /**
     * Records whether setKeepBuffer was ever called, so addTransport can leave a transport's own
     * default alone instead of forcing false.
     */
    protected boolean keepBufferSet;
    protected EmeraldSkipNotifier skipNotifier;
    protected String defaultCodec;
    /**
     * Default wait used by flush(); plain field, written without a lock.
     */
    protected long flush_timeout;
    protected long shutdown_timeout;
    /**
     * When true, shutdown() empties the transport list after shutting each transport down.
     */
    protected boolean shutdown_clear;
    /**
     * Next automatic sequence number, kept within 0..0xffff by sendMessage and guarded by
     * autoSeqNumLock.
     */
    protected int autoSeqNum;
    private Object autoSeqNumLock;
    /**
     * Null until the first addHandler call; dispatch_message treats null and empty alike as no
     * recipients.
     */
    protected Vector handlers;
    private String name;
    private EmeraldTimeServer timeServer;
    private Object timeServerLock;
    private Object parameterLock;
    
    /**
     * Null until the first addReference; holds each distinct reference object once.
     */
    private Vector references;
    
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes. It is public and not final, and it is read by the
     * constructor, so changing it only affects interfaces constructed afterwards.
     */
    public static long DefaultWaitMillisec = 5 * 60 * 1000;
    
    /**
     * Every interface constructed and not yet shut down, in construction order; searched by
     * FindInterface.
     */
    private static final Vector InterfaceList = new Vector();
    
    /**
     * Linear search under the list lock that returns the first registered interface with that
     * name, or null. Names are not unique, so with duplicates the earliest still registered wins.
     * The name field is read directly here, not through parameterLock.
     */
    public static EmeraldInterface FindInterface(String name) {
        EmeraldInterface ret_val = null;
        synchronized(InterfaceList) {
            Iterator iter = InterfaceList.iterator();
            while(iter.hasNext()) {
                EmeraldInterface iface = (EmeraldInterface)iter.next();
                // Reference equality catches the case where both names are null, which equals()
                // alone could not handle.
                if (iface.name == name) {
                    ret_val = iface;
                    break;
                } else if (iface.name != null && name != null &&
                           iface.name.equals(name)) {
                    ret_val = iface;
                    break;
                }
            }
        }
        return ret_val;
    }
    
    //------------------------------------------------------------------------
    public EmeraldInterface() {
        this("EmeraldInterface", null);
    }
    
    //------------------------------------------------------------------------
    public EmeraldInterface(String name) {
        this(name, null);
    }
    
    //------------------------------------------------------------------------
    public EmeraldInterface(String name, EmeraldTimeServer timeServer) {
        // All fields are set before the instance is published to InterfaceList, so FindInterface
        // never returns a half-built object from this constructor.
        this.name = name;
        this.parameterLock = new Object();
        this.queueLimiter = null;
        this.references = null;
        this.autoSeqNum = 0;
        this.autoSeqNumLock = new Object();
        this.defaultCodec = null;
        this.registry = new EmeraldTemplateRegistry();
        this.shutdown_clear = true;
        this.shutdown_timeout = DefaultWaitMillisec;
        this.skipNotifier = null;
        this.flush_timeout = DefaultWaitMillisec;
        this.handlers = null;
        this.keepBuffer = false;
        this.keepBufferSet = false;
        this.spec_set = null;
        this.spec_only = false;
        this.timeServer = EmeraldTimeServerDefault.Instance;
        this.timeServerLock = new Object();
        this.transports = new Vector();
        // A null time server keeps the shared default set above.
        if(timeServer != null) {
            this.timeServer = timeServer;
        }
        // Registration is unconditional; the instance stays findable until shutdown removes it.
        synchronized(InterfaceList) {
            InterfaceList.add(this);
        }
    }
    
    public String get_name() {
        synchronized(parameterLock) {
            return name;
        }
    }
    
    public void set_name(String new_name) {
        synchronized(parameterLock) {
            name = new_name;
        }
    }
    
    public EmeraldTemplateRegistry get_registry() {
        return registry;
    }
    
    /**
     * Creates an empty collection on first call under parameterLock, so callers always receive a
     * non-null collection they can fill.
     */
    public EmeraldMessageSpecifierCollection get_specs() {
        synchronized(parameterLock) {
            if(spec_set == null) {
                spec_set = new EmeraldMessageSpecifierCollection();
            }
            return spec_set;
        }
    }
    
    /**
     * Swaps in a new collection, which may be null, and returns the previous one; a later
     * get_specs after a null swap creates a fresh empty collection.
     */
    public EmeraldMessageSpecifierCollection set_specs(
            EmeraldMessageSpecifierCollection specs) {
        synchronized(parameterLock) {
            EmeraldMessageSpecifierCollection ret_val = spec_set;
            spec_set = specs;
            return ret_val;
        }
    }
    
    /**
     * Parses the resource into the current spec collection and registers the resulting templates
     * into this interface's registry, returning the parse count. Example: parse_resource returns 5
     * and register_templates returns 3, so "Only 3 of 5" is logged and 5 is returned. Any
     * throwable is logged rather than thrown; if parsing itself throws, 0 is returned.
     */
    public int load_spec_set(String resource) {
        EmeraldMessageSpecifierCollection my_spec = get_specs();
        int ret_val = 0;
        try {
            ret_val = my_spec.parse_resource(resource);
            // A count of zero or less skips registration entirely.
            if(ret_val > 0) {
                int num_reg = my_spec.register_templates(registry);
                if(num_reg != ret_val) {
                    logError("Only " + num_reg + " of " + ret_val +
                             " templates registered.");
                }
            }
        } catch(Throwable t) {
            logError("Failed to load specifications from resource: " + resource);
            logError(t);
        }
        return ret_val;
    }
    
    public boolean get_spec_only() {
        synchronized(parameterLock) {
            return spec_only;
        }
    }
    
    public boolean set_spec_only(boolean new_value) {
        synchronized(parameterLock) {
            boolean ret_val = spec_only;
            spec_only = new_value;
            return ret_val;
        }
    }
    
    public EmeraldQueueLimiter getQueueLimiter() {
        synchronized(parameterLock) {
            return queueLimiter;
        }
    }
    
    /**
     * Only transports added later pick this up; existing transports keep their current limiter.
     */
    public void setQueueLimiter(EmeraldQueueLimiter queue_limiter) {
        synchronized(parameterLock) {
            queueLimiter = queue_limiter;
        }
    }
    
    /**
     * Stores the limiter and also pushes it to every transport present now. The loop runs on a
     * snapshot, outside parameterLock and this monitor.
     */
    public void setQueueLimiterAll(EmeraldQueueLimiter queue_limiter) {
        synchronized(parameterLock) {
            queueLimiter = queue_limiter;
        }
        Iterator iter = transportIterator();
        while(iter.hasNext()) {
            EmeraldTransport et = (EmeraldTransport)iter.next();
            et.setQueueLimiter(queue_limiter);
        }
    }
    
    public boolean getKeepBufferSet() {
        synchronized(parameterLock) {
            return keepBufferSet;
        }
    }
    
    public boolean getKeepBuffer() {
        synchronized(parameterLock) {
            return keepBuffer;
        }
    }
    
    /**
     * Also marks the flag as explicitly set, so from now on addTransport forces this value onto
     * each new transport.
     */
    public void setKeepBuffer(boolean keepBuffer) {
        synchronized(parameterLock) {
            keepBufferSet = true;
            this.keepBuffer = keepBuffer;
        }
    }
    
    public EmeraldSkipNotifier getSkipNotifier() {
        synchronized(parameterLock) {
            return skipNotifier;
        }
    }
    
    public void setSkipNotifier(EmeraldSkipNotifier skipNotifier) {
        synchronized(parameterLock) {
            this.skipNotifier = skipNotifier;
        }
    }

    public String getDefaultCodec() {
        synchronized(parameterLock) {
            return defaultCodec;
        }
    }
    
    /**
     * Adds the object only if an equal one is not already held, so repeated calls with the same
     * reference count once.
     */
    public void addReference(Object ref) {
        synchronized(parameterLock) {
            if(this.references == null) {
                this.references = new Vector();
                this.references.add(ref);
            } else if (!this.references.contains(ref)) {
                this.references.add(ref);
            }
        }
    }
    
    /**
     * remove the reference, if it exists; return true if no other references.
     */
    public boolean delReference(Object ref) {
        // Starts true so that an interface that was never referenced reports no remaining
        // references.
        boolean ret_val = true;
        synchronized(parameterLock) {
            if(this.references != null) {
                if(this.references.contains(ref)) {
                    this.references.remove(ref);
                }
                // Checked even when ref was not present, so removing an unknown ref still reports
                // whether others remain.
                ret_val = this.references.isEmpty();
            }
        }
        return ret_val;
    }
    
    /**
     * Stores the normalized name returned by GetCodecName; if that throws, the previous default is
     * kept. Only affects transports and decodes made afterwards.
     */
    public void setDefaultCodec(String codec_select) 
        throws EmeraldException {
        synchronized(parameterLock) {
            defaultCodec = EmeraldCodecs.GetCodecName(codec_select);
        }
    }
    
    /**
     * Uses the current default codec, which stays null until setDefaultCodec is called.
     */
    public EmeraldMessage decodeMessage(byte[] buffer) {
        return decodeMessage(buffer, getDefaultCodec());
    }
    
    public EmeraldMessage decodeMessage(byte[] buffer, 
                                        String codec_select) {
        return EmeraldCodecs.DecodeMessage( buffer, registry, codec_select );
    }
    
    //------------------------------------------------------------------------
    public void addConnection(String host, int port)
        throws EmeraldException {
        // The three- and four-argument overloads read defaultCodec without parameterLock and
        // always activate the resulting transport.
        addConnection(host, port, defaultCodec, true);
    }
    
    //------------------------------------------------------------------------
    public void addConnection(String host, int port, String codec_select)
        throws EmeraldException {
        addConnection(host, port, codec_select, true);
    }
    
    //------------------------------------------------------------------------
    public void addConnection(String host, int port, boolean check)
        throws EmeraldException {
        addConnection(host, port, defaultCodec, check);
    }
    
    //------------------------------------------------------------------------
    public void addConnection(String host, int port, 
            String codec_select, boolean check)
        throws EmeraldException {
        // With check true an existing matching connection may be returned, and it is then
        // activated again.
        EmeraldTransportSocket et = addConnection(host, port, codec_select, check, null);
        et.activate();
    }
    
    /**
     * Add a socket connection using a custom socket factory.
     * @param host host name or 'null'
     * @param port number
     * @param factory socket factory
     * @throws EmeraldException on errors
     */
    public EmeraldTransportSocket addConnectionFactory(String host, int port, 
            Object factory) throws EmeraldException  {
        // Unlike addConnection(host, port), the returned transport is not activated; the caller
        // must call activate() on it.
        return addConnection(host, port, defaultCodec, true, factory);
    }
    
    /**
     * Add a socket connection using a custom socket factory.
     * @param host host name or null
     * @param port number
     * @param codec_select the codec, if not using the default
     * @param check if true, check for existing connection
     * @param factory socket factory, if not null
     * @throws EmeraldException on errors
     */
    public synchronized EmeraldTransportSocket addConnection(String host, 
        int port, String codec_select, boolean check, Object factory) 
        throws EmeraldException {
        
        // Synchronized on this object so that the find and the add happen as one step; two threads
        // adding the same host and port with check true get the same transport.
        EmeraldTransportSocket et = null;
        // A null codec falls back to the default codec, which may itself be null.
        if(codec_select == null) {
            codec_select = defaultCodec;
        }
        if(check) {
            et = findConnection(host, port);
        }
        if(et == null) {
            // The factory is passed through as is; null presumably selects the transport's
            // ordinary socket creation.
            et = new EmeraldTransportSocket(host, port, codec_select, factory);
            addTransport(et);
        }
        return et;
    }
    
    //------------------------------------------------------------------------
    public synchronized EmeraldTransportSocket findConnection(String host, 
                                                              int port) 
        throws EmeraldException {
        
        // Returns the first socket transport whose matches(host, port) is true, skipping every
        // other transport type; null if none.
        Iterator iter = transports.iterator();
        while(iter.hasNext()) {
            Object o = iter.next();
            if(o instanceof EmeraldTransportSocket) {
                EmeraldTransportSocket ets = (EmeraldTransportSocket)o;
                if(ets.matches(host, port)) {
                    return ets;
                }
            }
        }
        return null;
    }
    
    //------------------------------------------------------------------------
    public EmeraldTransportServer addListener(int port) 
        throws EmeraldException {
        // None of the addListener overloads activate the listener they return, unlike
        // addConnection(host, port).
        return addListener(port, null, defaultCodec, true);
    }
    
    //------------------------------------------------------------------------
    public EmeraldTransportServer addListener(int port, String host) throws
        EmeraldException { 
        return addListener(port, host, defaultCodec, true);
    }
    
    //------------------------------------------------------------------------
    public EmeraldTransportServer addListener(int port, String host, 
                                        String codec_select) 
        throws EmeraldException { 
        return addListener(port, host, codec_select, true);
    }
    
    //------------------------------------------------------------------------
    public synchronized EmeraldTransportServer addListener(int port, String host, String codec_select, 
        boolean check)
        throws EmeraldException { 
        
        // Same find-or-create pattern as the five-argument addConnection, done under this object's
        // monitor.
        EmeraldTransportServer et = null;
        if(codec_select == null) {
            codec_select = defaultCodec;
        }
        if(check) {
            et = findListener(port, host);
        }
        if(et == null) {
            et = new EmeraldTransportServer(port, host, codec_select);
            addTransport(et);
        }
        return et;
    }
    
    //------------------------------------------------------------------------
    public EmeraldTransportServer findListener(int port)
        throws EmeraldException {
        return findListener(port, null);
    }
    
    //------------------------------------------------------------------------
    public synchronized EmeraldTransportServer findListener(int port, String host)
        throws EmeraldException {
        
        // Returns the first server transport that matches the port and host; a null host is handed
        // to matches as is.
        Iterator iter = transports.iterator();
        while(iter.hasNext()) {
            Object o = iter.next();
            if(o instanceof EmeraldTransportServer) {
                EmeraldTransportServer ets = (EmeraldTransportServer)o;
                if(ets.matches(port, host)) {
                    return ets;
                }
            }
        }
        return null;
    }
    
    //------------------------------------------------------------------------
    public void addOutputFile(String name) throws EmeraldException {
        addOutputFile(name, false, defaultCodec);
    }
    
    //------------------------------------------------------------------------
    public void addOutputFile(String name, boolean append) throws EmeraldException {
        addOutputFile(name, append, defaultCodec);
    }
    
    //------------------------------------------------------------------------
    public void addOutputFile(String name, boolean append, String codec)
        throws EmeraldException {
        // No duplicate check by file name: each call builds a new file transport, adds it and
        // activates it.
        EmeraldTransport et = EmeraldTransportFile.Output(name, append, codec);
        addTransport(et);
        et.activate();
    }
    
    //------------------------------------------------------------------------
    public void addInputFile(String name) throws EmeraldException {
        addInputFile(name, false, defaultCodec);
    }
    
    //------------------------------------------------------------------------
    public void addInputFile(String name, boolean liveFile) throws EmeraldException {
        addInputFile(name, liveFile, defaultCodec);
    }
    
    //------------------------------------------------------------------------
    public void addInputFile(String name, boolean liveFile, String codec)
        throws EmeraldException {
        // liveFile is passed straight to the file transport; each call adds and activates a new
        // input.
        EmeraldTransport et = EmeraldTransportFile.Input(name, liveFile, codec);
        addTransport(et);
        et.activate();
    }
    
    //------------------------------------------------------------------------
    public EmeraldTransport addTransport(String spec) 
        throws EmeraldException {
        return addTransport(spec, true);
    }
    
    //------------------------------------------------------------------------
    public synchronized EmeraldTransport addTransport(String spec, boolean activate)
        throws EmeraldException {
        // The spec is split at the first colon. Example: "abc:def:ghi" gives transport "abc" and
        // params "def:ghi". The name is trimmed but the parameter text is not.
        int i = spec.indexOf(':');
        if(i < 0)
            throw new EmeraldExceptionParseError("Expected colon in spec: " + spec);
        String transport = spec.substring(0,i).trim();
        String param_str = spec.substring(i+1);
        // The default codec is offered as a "codec" default only when one is set, so the maker's
        // own default applies otherwise.
        EmeraldParsing defaults = new EmeraldParsing();
        if(defaultCodec != null) {
            defaults.put("codec", defaultCodec);
        }
        EmeraldTransport et = null;
        try {
            // This interface is passed to the maker together with the transport name, the
            // parameter text and the defaults; the result must be an EmeraldTransport or the cast
            // fails.
            et = (EmeraldTransport)EmeraldParsing.MakeValue(this, transport, param_str, defaults);
        } catch(EmeraldException t) {
            throw t;
        } catch(Throwable t) {
            throw new EmeraldExceptionThrown("Invalid spec: " + spec, t);
        }
        if(et == null) {
            throw new EmeraldExceptionParseError("Invalid spec: " + spec);
        }
        // The nested addTransport takes this object's monitor again, which is allowed because Java
        // monitors are reentrant.
        addTransport(et);
        if(activate) {
            et.activate();
        }
        return et;
    }

    //------------------------------------------------------------------------
    public void addTransport(EmeraldTransport et) {
        // The limiter is fetched under parameterLock before this object's monitor is taken, so the
        // two locks are not held together here.
        EmeraldQueueLimiter limiter = getQueueLimiter();
        synchronized(this) {
            // A transport already in the list is ignored completely, so its owner, limiter,
            // keep-buffer flag and notifier are not applied a second time.
            if(!(transports.contains(et))) {
                transports.add(et);
                et.set_owner(this);
                et.setQueueLimiter(limiter);
                // keepBufferSet, keepBuffer and skipNotifier are read here under this monitor
                // rather than parameterLock.
                if(this.keepBufferSet) {
                    et.set_keep_buffer(this.keepBuffer);
                }
                if(skipNotifier != null) {
                    et.add_skip_notifier(skipNotifier);
                }
            }
        }
    }
    
    /**
     * Counts transports that report can_send; one transport may be counted both here and in
     * numInputTransports.
     */
    public synchronized int numOutputTransports() {
        int retVal = 0;
        Iterator iter = transports.iterator();
        while(iter.hasNext()) {
            EmeraldTransport et = (EmeraldTransport)iter.next();
            if(et.can_send()) {
                ++retVal;
            }
        }
        return retVal;
    }
    
    public synchronized int numInputTransports() {
        int retVal = 0;
        Iterator iter = transports.iterator();
        while(iter.hasNext()) {
            EmeraldTransport et = (EmeraldTransport)iter.next();
            if(et.can_receive()) {
                ++retVal;
            }
        }
        return retVal;
    }
    
    /**
     * Activates each transport in a snapshot, counting successes. A failure is logged as a warning
     * and the loop continues, so the result can be lower than numTransports.
     */
    public int activateTransports() {
        int retVal = 0;
        Iterator iter = transportIterator();
        while(iter.hasNext()) {
            EmeraldTransport et = (EmeraldTransport)iter.next();
            try {
                et.activate();
                retVal++;
            } catch(Throwable t) {
                this.logWarning(t);
            }
        }
        return retVal;
    }
    
    /**
     * Drops every transport that can neither send nor receive and returns how many remain.
     */
    public synchronized int removeDeadTransports() {
        Iterator iter = transports.iterator();
        while(iter.hasNext()) {
            EmeraldTransport et = (EmeraldTransport)iter.next();
            if( ! (et.can_send() || et.can_receive())) { 
                iter.remove();
            }
        }
        return transports.size();
    }
    
    public synchronized int numTransports() {
        return transports.size();
    }
    
    /**
     * Any index outside 0..size-1 returns null instead of throwing.
     */
    public synchronized EmeraldTransport getTransport(int i) {
        if(i >= 0 && i < transports.size()) {
            return (EmeraldTransport)transports.get(i);
        }
        return null;
    }

    /**
     * Iterates a copy made under this monitor, so the list can change while the caller iterates,
     * and remove() on this iterator leaves the real list untouched.
     */
    public synchronized Iterator transportIterator() {
        Vector tlist_copy = new Vector(transports);
        return tlist_copy.iterator();
    }
    
    /**
     * Polls until no transport can receive; if an input never finishes, this never returns.
     */
    public void waitForNoInputs(long check_interval_millisec) {
        while(numInputTransports() > 0) {
            EmeraldTransport.wait_for(check_interval_millisec);
        }
    }
    
    /**
     * Wait for all the inputs to complete; return number remaining.
     */
    public int waitForNoInputs(long check_interval_millisec, 
            int max_check_intervals) {
        // Waits at most max_check_intervals times and stops early once no inputs are left.
        // Example: max 3 with inputs that never end gives 3 waits, then the remaining count. Zero
        // or a negative max returns at once.
        for(int i = 0; i < max_check_intervals && numInputTransports() >= 1;
            i++) {
            EmeraldTransport.wait_for(check_interval_millisec);
        }
        return numInputTransports();
    }
    
    public void waitForConnectedInput(long check_interval_millisec) {
        waitForConnectedInput(check_interval_millisec, 0);
    }
    
    /**
     * Return true if all inputs are connected; after waiting.
     * @param count If 0, wait forever, otherwise number to wait.
     */
    public boolean waitForConnectedInput(long check_interval_millisec, 
        int count) {
        // Example with count 2 and inputs never connected: check fails, n becomes 1, wait; fails,
        // n becomes 2, wait; fails, n becomes 3 which is over 2, so false. A count of 0 or less
        // never gives up.
        int n = 0;
        while( ! allConnectedInput()) {
            if(count > 0 && ++n > count) {
                return false;
            }
            EmeraldTransport.wait_for(check_interval_millisec);
        }
        return true;
    }
    
    /**
     * Only transports that can receive are checked; with no transports, or none that receive, the
     * result is true.
     */
    public synchronized boolean allConnectedInput() {
        int num = transports.size();
        for(int i = 0; i < num; i++) {
            EmeraldTransport et = (EmeraldTransport)(transports.get(i));
            if(et.can_receive() && ! et.is_input_connected()) {
                return false;
            }
        }
        return true;
    }
    
    public void waitForConnectedOutput(long check_interval_millisec) {
        waitForConnectedOutput(check_interval_millisec, 0);
    }
    
    /**
     * Return true if all outputs are connected; after waiting.
     * @param count If 0, wait forever, otherwise number to wait.
     */
    public boolean waitForConnectedOutput(long check_interval_millisec, 
        int count) {
        // Same polling scheme as waitForConnectedInput, applied to sending transports.
        int n = 0;
        while( ! allConnectedOutput()) {
            if(count > 0 && ++n > count) {
                return false;
            }
            EmeraldTransport.wait_for(check_interval_millisec);
        }
        return true;
    }
    
    /**
     * Transports that cannot send are ignored, so an empty list counts as all connected.
     */
    public synchronized boolean allConnectedOutput() {
        int num = transports.size();
        for(int i = 0; i < num; i++) {
            EmeraldTransport et = (EmeraldTransport)(transports.get(i));
            if(et.can_send() && ! et.is_output_connected()) {
                return false;
            }
        }
        return true;
    }

    public void set_flush_timeout(long timeout) {
        flush_timeout = timeout;
    }

    //------------------------------------------------------------------------
    public void flush() {
        flush(flush_timeout);
    }
    
    //------------------------------------------------------------------------
    public void flush(long flush_wait_millisecs) {
        Iterator iter = transportIterator();
        while(iter.hasNext()) {
            EmeraldTransport et = (EmeraldTransport)(iter.next());
            et.flush(flush_wait_millisecs);
        }
    }
    
    public long get_shutdown_timeout() { return shutdown_timeout; }
    
    public boolean get_shutdown_clear() { return shutdown_clear; }
    
    /**
     * Logs only when the value actually changes; the field is written without a lock.
     */
    public void set_shutdown_timeout(long timeout) {
        if(shutdown_timeout != timeout) {
            logInformative("Interface " + name + " new shutdown timeout: " + 
                           timeout);
        }
        shutdown_timeout = timeout;
    }
    
    public void set_shutdown_clear(boolean do_clear) {
        if(shutdown_clear != do_clear) {
            logInformative("Interface " + name + " new shutdown clear: " + 
                           do_clear);
        }
        shutdown_clear = do_clear;
    }
    
    //------------------------------------------------------------------------
    public void shutdown() {
        shutdown(shutdown_timeout, shutdown_clear);
    }
    
    //------------------------------------------------------------------------
    public void shutdown(long flush_wait_millisecs) {
        shutdown(flush_wait_millisecs, shutdown_clear);
    }
    
    //------------------------------------------------------------------------
    public void shutdown(long flush_wait_millisecs, boolean do_clear) {
        Iterator iter = transportIterator();
        while(iter.hasNext()) {
            EmeraldTransport et = (EmeraldTransport)(iter.next());
            et.shutdown(flush_wait_millisecs);
        }
        // Without clearing, the shut-down transports stay in the list, so owns() and sendMessage
        // still see them.
        if(do_clear) {
            synchronized(this) {
                transports.clear();
            }
        }
        // Removal from the global list happens whether or not the transports were cleared, so
        // FindInterface stops returning this interface.
        synchronized(InterfaceList) {
            InterfaceList.remove(this);
        }
    }
    
    //------------------------------------------------------------------------
    public EmeraldMessage getMessage(long messageID)
        throws EmeraldException {
        // -1 is passed as the field count; how the registry treats it is up to findTemplate.
        return getMessage(messageID, -1);
    }
    
    //------------------------------------------------------------------------
    public EmeraldMessage getMessage(long messageID, int numFields)
        throws EmeraldException {
        EmeraldMessage message = null;
        // Returns template.deepCopy() rather than the registered template itself, or null when no
        // template matches.
        EmeraldMessage template = findTemplate(messageID, numFields);
        if(template != null)
            message = template.deepCopy();
        return message;
    }
    
    /**
     * Prefers the message's own specification and only then searches spec_set. spec_set is read
     * without parameterLock and is not created here, so a null set just gives null.
     */
    public EmeraldMessageSpecifier getMessageSpec(EmeraldMessage message) {
        EmeraldMessageSpecifier ret_val = null;
        if(message != null) {
            ret_val = message.specification();
            if(ret_val == null && spec_set != null) {
                ret_val = spec_set.find(message);
            }
        }
        return ret_val;
    }
    
    //------------------------------------------------------------------------
    public int sendMessage(EmeraldMessage message) throws EmeraldException {
        // Returns the number of transports that accepted the message; a null message returns 0 and
        // sends nothing.
        int retVal = 0;
        if(message != null) {
            synchronized(autoSeqNumLock) {
                // Only a missing timestamp and a negative sequence number are filled in; values
                // the caller set are kept.
                if(message.timestamp == null) {
                    message.timestamp = getCurrentTime();
                }
                if(message.sequenceNumber < 0) {
                    // Example: with autoSeqNum 65535 the message gets 65535 and the counter
                    // becomes 65536, which is over 0xffff, so it resets to 0. Numbers therefore
                    // run 0..65535.
                    message.sequenceNumber = autoSeqNum++;
                    if(autoSeqNum > 0xffff) {
                        autoSeqNum = 0;
                    }
                }
            }
            
            // Runs after numbering, so a message that fails validation has already used a sequence
            // number and gets no queueing.
            validate_message(message);
            
            // Don't allow the transport list to change while we're using it.
            synchronized(transports) {
                for(int i=0; i<transports.size(); i++) {
                    EmeraldTransport et = (EmeraldTransport)transports.get(i);
                    if(et.queueMessage(message)) {
                        retVal++;
                    }
                }
            }
        }
        return retVal;
    }
    
    // EmeraldTimeServer methods.
    //------------------------------------------------------------------------
    public EmeraldTimeServer setTimeServer(EmeraldTimeServer tServer) {
        EmeraldTimeServer retVal;
        synchronized(timeServerLock) {
            retVal = timeServer;
            if(tServer == null) {
                timeServer = EmeraldTimeServerDefault.Instance;
            } else {
                timeServer = tServer;
            }
        }
        return retVal;
    }
    
    //------------------------------------------------------------------------
    public EmeraldTimeServer getTimeServer() {
        synchronized(timeServerLock) {
            return timeServer;
        }
    }
    
    //------------------------------------------------------------------------
    public EmeraldTimeStamp getCurrentTime() {
        // The call to the server is made while holding timeServerLock, so a setTimeServer call
        // waits until it returns.
        synchronized(timeServerLock) {
            return timeServer.getCurrentTime();
        }
    }
    
    //------------------------------------------------------------------------
    public long currentTimeMillis() {
        synchronized(timeServerLock) {
            return timeServer.currentTimeMillis();
        }
    }
    
    //------------------------------------------------------------------------
    public synchronized boolean setTemplateField(long messageID, 
                                                 String fieldName, 
                                                 Object fieldValue) {
        return registry.setTemplateField(messageID, fieldName, fieldValue);
    }
    
    //------------------------------------------------------------------------
    public synchronized boolean setTemplateField(long messageID, 
                                                 int numFields, 
                                                 String fieldName, 
                                                 byte fieldType, 
                                                 Object fieldValue) {
        return registry.setTemplateField(messageID, 
                                         numFields, 
                                         fieldName, 
                                         fieldType, 
                                         fieldValue);
    }
    
    //------------------------------------------------------------------------
    public synchronized EmeraldMessage findTemplate(long messageID, 
                                                    int numFields) {
        return registry.findTemplate(messageID, numFields);
    }
    
    //------------------------------------------------------------------------
    public synchronized void addTemplate(EmeraldMessage template) {
        registry.addTemplate(template);
    }
    
    //------------------------------------------------------------------------
    public synchronized String interfaceName() {
        return name;
    }
    
    
    /**
     * The list is created on first add; later adds of a handler already present are ignored.
     */
    public synchronized void addHandler(EmeraldMessageDispatch emd) {
        if(handlers == null) {
            handlers = new Vector();
        } else if(handlers.contains(emd)) {
            return;
        }
        handlers.add(emd);
    }
    
    public synchronized void removeHandler(EmeraldMessageDispatch emd) {
        if(handlers != null) {
            handlers.remove(emd);
        }
    }
    
    /**
     * Implement EmeraldTransportOwner - this is a top level node.
     */
    public EmeraldTransportOwner get_owner() { return null; }
    
    /**
     * Implement EmeraldTransportOwner.
     */
    public synchronized boolean owns(Object o) {
        return transports.contains(o);
    }
    
    /**
     * Validate message using message spec. This is called after the
     * message timestamp and sequence number are set.
     */
    public void validate_message(EmeraldMessage message) 
        throws EmeraldException {
        // Three outcomes: a found specification checks the message; with no specification and
        // spec_only set, it throws; otherwise only the message's own validity check runs.
        EmeraldMessageSpecifier spec = getMessageSpec(message);
        if(spec != null) {
            spec.checkSpecification(message);
        } else if(spec_only) {
            throw new EmeraldSpecException("No specification for message: " +
                                           message);
        } else {
            // No specification to check, just insure the message is a valid
            // object and structure.
            message.checkValidity();
        }
    }
    
    /**
     * Called by source to deliver a message to this interface.
     */
    public void dispatch_message(EmeraldMessage message, 
                                 EmeraldMessageSource source) {
        // Failures here are logged and the message is dropped; nothing is thrown back to the
        // source.
        if(message == null) {
            this.logWarning("Dispatch null message");
            return;
        }
        
        try {
            validate_message(message);
        } catch(Throwable t) {
            this.logWarning("Message failed specification check: "
                + message);
            this.logWarning(t);
            return;
        }
        
        // Walks up the owners until reaching this interface, each step confirming that the owner
        // really owns the previous object. Example: source S owned by transport T owned by this
        // interface gives source_check T. A null owner or a failed owns check drops the message.
        EmeraldTransportOwner eto = source.get_owner();
        Object source_check = source;
        while(eto != this) {
            if(eto != null && eto.owns(source_check)) {
                source_check = eto;
                eto = eto.get_owner();
                continue;
            }
            logWarning("Dispatch message " +
                message.headerInfo() + " invalid source: " + source +
                " to interface " + name);
            return;
        }
        
        Object [] hlist = null;
        synchronized(this) {
            // The top object found in the walk must still be in the transport list, so messages
            // from removed or cleared transports are dropped.
            if(!(transports.contains(source_check))) {
                logWarning("Dispatch message " +
                    message.headerInfo() + " invalid source: " + source +
                    " to interface " + name);
                return;
            }
            if(handlers != null) {
                // Handlers are copied to an array under the monitor, so they can be added or
                // removed while delivery runs without affecting this message.
                hlist = handlers.toArray();
                if(hlist != null && hlist.length == 0) {
                    hlist = null;
                }
            }
        }
        
        if(hlist == null) {
            logWarning("No recipients for message " +
                message.headerInfo() + " source " + source +
                " to interface " + name);
            return;
        }
        
        for(int i = 0; i < hlist.length; i++) {
            EmeraldMessageDispatch emd = (EmeraldMessageDispatch)hlist[i];
            try {
                // Each handler is called while holding that handler's own monitor, so concurrent
                // dispatches to one handler run one after another. A failure is logged and
                // delivery continues with the next handler.
                synchronized(emd) {
                    emd.dispatch_message(message, source);
                }
            } catch(Throwable t) {
                this.logError("Message dispatch failed: ", message);
                this.logError(t);
            }
        }
    }
}
