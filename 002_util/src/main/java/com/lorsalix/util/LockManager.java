/*
 * Reentrant per-thread locks on arbitrary objects, each LockManager owning one monitored object
 * and registering it in a shared static map so FindManager can look the manager up by that object.
 * A thread acquires with lock (optionally bounded by a timeout), may re-acquire any number of
 * times, and releases with unlock once per lock or with unlockAll at once. Waiters block on the
 * manager's own monitor, and one of them is recorded as pending so that unlock and destroy know a
 * notifyAll is needed. destroy needs the lock first, then unregisters the object and wakes
 * waiters, which then fail because nothing is monitored.
 */
package com.lorsalix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A class to handle synchronized object locks with more complex wait operations */
public class LockManager {
    public static final String version_string = "$Id: LockManager.java,v 1.11 2007/04/27 16:15:52 jdoe Exp $" ;

    /**
     * Passed to Logger.Log with every lockLog message, so lock tracing can be filtered by level.
     */
    public static int LockLogLevel = Logger.Trivial ;	// Log level for lock operations

    // Maximum time in milliseconds for a single wait before rechecking the lock
    public static final long MaximumWaitTime = 300000 ;		// 5 minutes

    /**
     * Registry shared by all managers, guarded by its own monitor; HashMap keys compare by
     * equals/hashCode of the monitored objects, and a later set on an equal object replaces the
     * entry.
     */
    private static final Map List = new HashMap() ;	// Managed object list; keys are objects, values are lock managers

    private Thread locked_by ;		// Thread currently owning this lock
    /**
     * Number of unreleased lock calls by locked_by; 0 whenever locked_by is null.
     */
    private int    locked_count ;
    private Object monitored ;		// Monitored object
    private Thread pending ;		// Thread currently waiting on this object

    /** LockManager constructor */
    public LockManager() { this(null, false) ; }
    public LockManager(Object toMonitor) { this(toMonitor, false) ; }
    /**
     * With locked true the constructing thread owns the lock once before the constructor returns.
     */
    public LockManager(Object toMonitor, boolean locked) { reset() ; if (toMonitor != null) set(toMonitor, locked) ; }

    /** Method to set monitored object */
    public void set(Object toMonitor) throws UnsupportedOperationException, IllegalArgumentException { set(toMonitor, false) ; }
    public void set(Object toMonitor, boolean locked) throws UnsupportedOperationException, IllegalArgumentException {
        if (toMonitor == null) throw new IllegalArgumentException("Object to manage is null.") ;
        synchronized (this) {
            // Setting the same object again is a no-op; a different object needs destroy first,
            // otherwise the exception below is thrown.
            if (this.monitored == toMonitor) return ;		// Nothing to update
            if (this.monitored != null) throw new UnsupportedOperationException(
                new StringBuffer().append("Lock manager not empty: ").append(this).toString()) ;
            this.monitored = toMonitor ;
            lockLog("Lock manager to monitor: ", this.monitored) ;
            if (locked) lock() ;
        }
        // Registered after leaving this manager's monitor, so a lock requested via locked has
        // already been taken before FindManager can return this manager.
        synchronized (List) { List.put(this.monitored, this) ; }
    }

    /** Method to get monitored object */
    public synchronized Object get_monitored() { return this.monitored ; }

    /** Method to destroy an existing lock manager */
    public void destroy() { destroy(0) ; }
    public synchronized boolean destroy(long timeout) {
        if (this.monitored != null) {
            // Reentrant, so a caller already holding the lock passes at once; if another thread
            // keeps it past the timeout, nothing is changed and false is returned.
            if (!lock(timeout)) return false ;
            lockLog("Lock manager destroy monitor: ", this.monitored) ;
            synchronized (List) { List.remove(this.monitored) ; }
            // Read before reset clears pending; woken waiters then see monitored as null and
            // return false.
            boolean notify = (this.pending != null) ;
            reset() ;
            if (notify) notifyAll() ;
        }
        return true ;
    }

    /** Method to test lock */
    public synchronized Thread lockedBy() { return this.locked_by ; }

    /** Methods to lock a thread on an object */
    public boolean lock() { return lock(0) ; }
    public synchronized boolean lock(long timeout) {
        boolean retVal = false ;
        if (this.monitored != null) {
            Thread current = Thread.currentThread() ;
            // Repeat acquisition by the owner only raises the count; each one needs its own
            // unlock.
            if (this.locked_by == current) { this.locked_count++ ; retVal = true ; }
            else if (this.locked_by == null) {
                lockLog("Locked ", this.monitored, " by ", current) ;
                this.locked_by = current ;
                this.locked_count = 1 ;
                retVal = true ;
            } else {
                // A timeout of 0 or less means wait without limit, in slices of at most
                // MaximumWaitTime.
                long wait_for = MaximumWaitTime ;
                long expires = 0 ;
                if (timeout > 0) {
                    // For a timeout of 12000 the first wait is 12000; for 900000 it is capped at
                    // 300000.
                    if (wait_for > timeout) wait_for = timeout ;
                    expires = System.currentTimeMillis() + timeout ;
                }
                do {
                    // Only the first waiter records itself; when it wakes, the finally block
                    // clears the slot and calls notifyAll so another waiter can take it on its
                    // next pass.
                    if (this.pending == null) this.pending = current ;
                    // Interrupts are swallowed and the loop simply rechecks the state.
                    try { wait(wait_for) ; }
                    catch (InterruptedException ie) { }
                    finally { if (this.pending == current) { this.pending = null ; notifyAll() ; } }
                    // destroy ran while this thread waited, so the lock attempt fails.
                    if (this.monitored == null) {
                        lockLog("Lock attempt now unmonitored from ", current) ;
                        break ;
                    }
                    if (this.locked_by == null) {
                        lockLog("Locked ", this.monitored, " by ", current) ;
                        this.locked_by = current ;
                        this.locked_count = 1 ;
                        retVal = true ;
                        break ;
                    }
                    if (timeout > 0) {
                        long now = System.currentTimeMillis() ;
                        if (now >= expires) break ;
                        // Example: with expires at 12000 ms after the start, waking at 5000 ms
                        // with the lock still held gives a next wait of 7000.
                        wait_for = expires - now ;
                        if (wait_for > MaximumWaitTime) wait_for = MaximumWaitTime ;
                    }
                } while (true) ;
            }
        }
        return retVal ;
    }

    /** Method to unlock previously locked lock */
    public synchronized boolean unlock() {
        Thread current = Thread.currentThread() ;
        if (this.monitored != null) {
            if (this.locked_by == current) {
                // A positive count is decremented; the owner gets true whether or not the lock is
                // fully released.
                if (this.locked_count > 0) this.locked_count -- ;
                if (this.locked_count == 0) {
                    this.locked_by = null ;
                    lockLog("Unlocked ", this.monitored, " from ", current) ;
                    // Waking waiters is only needed if one has recorded itself as pending.
                    if (this.pending != null) notifyAll() ;
                }
                return true ;
            }
            // Calls from a thread that does not own the lock change nothing and return false.
            lockLog("Unlock attempt ", this.monitored, " from ", current) ;
            lockLog("Unlock locked by ", this.locked_by) ;
        } else lockLog("Unlock attempt unmonitored from ", current) ;
        return false ;
    }

    /** Force unlock */
    public synchronized boolean unlockAll() {
        if (this.monitored != null) {
            Thread current = Thread.currentThread() ;
            if (this.locked_by == current) {
                // Drops every nested acquisition at once, unlike unlock which releases one level.
                if (this.locked_count > 0) {
                    this.locked_count = 0 ;
                    this.locked_by = null ;
                    lockLog("Unlocked ", this.monitored, " from ", current) ;
                    if (this.pending != null) notifyAll() ;
                }
                return true ;
            }
        }
        return false ;
    }

    /** Method to return status of the object */
    public String toString() {
        String retVal = new StringBuffer().append(getClass().getName()).append("(").toString() ;
        Thread lb ;
        int lc ;
        Object mon ;
        Thread pdg ;
        // Fields are copied under the monitor so the text reflects one consistent state, then
        // built outside it.
        synchronized (this) {
            lb = this.locked_by ;
            lc = this.locked_count ;
            mon = this.monitored ;
            pdg = this.pending ;
        }
        if (mon == null) retVal = new StringBuffer().append(retVal).append("empty").toString() ;
        else {
            retVal = new StringBuffer().append(retVal).append("monitored=").append(mon).toString() ;
            if (lb != null) {
                retVal = new StringBuffer().append(retVal).append(",locked_by=").append(lb).toString() ;
                // A count above 1 is shown as a suffix, as in "locked_by=T*3" for three nested
                // locks.
                if (lc > 1) retVal = new StringBuffer().append(retVal).append("*").append(lc).toString() ;
            }
            if (pdg != null) retVal = new StringBuffer().append(retVal).append(",pending=").append(pdg).toString() ;
        }
        return new StringBuffer().append(retVal).append(")").toString() ;
    }

    /** Static method to find the lock manager for a given object */
    public static LockManager FindManager(Object o) {
        LockManager lm = null ;
        // Returns null for any object not registered through set or already removed by destroy.
        synchronized (List) { lm = (LockManager)List.get(o) ; }
        return lm ;
    }

    /** Method to log objects currently under management */
    public static void LogManagedObjects(int level) {
        synchronized(List) {
            // The registry stays locked while every manager is logged, so no set or destroy can
            // change it meanwhile.
            Logger.LogIt(level, new StringBuffer().append("LockManager mamaging ").append(List.size()).append(" objects.").toString()) ;
            Iterator iter = List.values().iterator() ;
            while (iter.hasNext()) {
                LockManager lm = (LockManager)iter.next() ;
                Logger.LogIt(level, lm) ;
            }
        }
    }

    /** Internal method to reset state */
    protected void reset() {
        // Clears ownership, count, monitored object and pending waiter, leaving the manager empty
        // and reusable through set.
        this.locked_by = null ;
        this.locked_count = 0 ;
        this.monitored = null ;
        this.pending = null ;
    }

    /** Internal methods to log messages */
    protected void lockLog(Object o1) { Logger.Log(this.monitored, LockLogLevel, o1) ; }
    /**
     * Every overload hands the current monitored object to Logger.Log along with LockLogLevel and
     * the message parts.
     */
    protected void lockLog(Object o1, Object o2) { Logger.Log(this.monitored, LockLogLevel, o1, o2) ; }
    protected void lockLog(Object o1, Object o2, Object o3) { Logger.Log(this.monitored, LockLogLevel, o1, o2, o3) ; }
    protected void lockLog(Object o1, Object o2, Object o3, Object o4) {
	Logger.Log(this.monitored, LockLogLevel, o1, o2, o3, o4) ;
    }

}
