/*
 * A boolean guarded by the object's monitor that threads can set, toggle and wait on. Every change
 * wakes all waiters, and get_lock treats false as free: it waits for false, then sets true while
 * still holding the monitor.
 */
package com.lorsalix.util;

public class BooleanStateLock
	extends Logger {

    private boolean state;

    public BooleanStateLock() {
	this(false);
    }

    public BooleanStateLock(boolean state) {
	this.state = state;
    }

    public synchronized boolean get_state() {
	return state;
    }

    public synchronized boolean set_state(boolean state) {
	boolean ret_val = this.state;
	this.state = state;
	notifyAll();
	return ret_val;
    }

    public synchronized boolean toggle_state() {
	state = !state;
	notifyAll();
	return state;
    }

    public synchronized void wait_for(boolean condition) {
	while (state != condition) {
	    try {
		// An interrupt is only logged; the loop then waits again until the state matches.
		wait();
	    } catch (InterruptedException ie) {
		logInformative(ie);
	    } catch (RuntimeException re) {
		logError(re);
		throw re;
	    }
	}
    }

    public synchronized void get_lock() {
	wait_for(false);
	set_state(true);
    }
}
