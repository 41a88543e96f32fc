package com.lorsalix.util;

/** An abstract class which creates a single LockManager and myself as the monitored object  */
public abstract class LockObject extends Logger {
    public static final String version_string = "$Id: LockObject.java,v 1.6 2007/04/27 16:15:52 jdoe Exp $" ;

    private LockManager lock_manager ;  // LockManager created in constructor

    /** LockObject constructor */
    public LockObject() { this(false) ; }
    /**
     * The object monitors itself, so it is entered in the LockManager registry and
     * FindManager(this) returns this manager.
     */
    public LockObject(boolean locked) { lock_manager = new LockManager(this, locked) ; }

    /** Lock manager methods */
    public Thread lockedBy() { return lock_manager.lockedBy() ; }
    /**
     * Waits without limit while another thread holds the lock.
     */
    public boolean lock() { return lock_manager.lock(0) ; }
    public boolean lock(long timeout) { return lock_manager.lock(timeout) ; }
    public boolean unlock() { return lock_manager.unlock() ; }
    public boolean unlockAll() { return lock_manager.unlockAll() ; }
    /**
     * Waits without limit for the lock before unregistering.
     */
    public void destroy() { lock_manager.destroy(0) ; }
    public boolean destroy(long timeout) { return lock_manager.destroy(timeout) ; }

}
