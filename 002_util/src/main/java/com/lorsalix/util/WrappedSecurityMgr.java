package com.lorsalix.util;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

/**
 * A wrapped java.lang.SecurityManager.  It delegates to the SecurityManager
 * previously in place, except that it checks "exit" requests coming from
 * Threads it manages.  When such a Thread exits, it invokes the Thread.stop
 * method to stop the other active Threads in the calling ThreadGroup before letting
 * the previous SecurityManager check the exit, and then stops the calling Thread.
 */
public class WrappedSecurityMgr extends SecurityManager {

    /** ---------- constructor ---------- **/
    /**
     * Constructor.  Creates a WrappedSecurityMgr.
     * Not public, to ensure only one such instance exists.
     */
    private WrappedSecurityMgr()
    {
        // Spawn a ThreadFactory
        Thread _thread = new Thread(_Group, _threadFactory);
        // Daemon, so the factory thread, which waits forever for requests, never keeps the JVM
        // alive. It runs in _Group, so every ThreadGroup it creates is a direct child of _Group.
        _thread.setDaemon(true);
        _thread.start();
        
        // Save previous SecurityManager.
        _oldSecMgr = System.getSecurityManager();
        
        // Setup our WrappedSecurityMgr as the "official" securityManager.
        _fIsChkPerm.set(Boolean.TRUE);
        // While this thread's flag is set, checkPermission on this object consults only the
        // previous manager. Checks raised during installation therefore skip the managed-group
        // rules.
        System.setSecurityManager(this);
        _fIsChkPerm.set(Boolean.FALSE);
        
        // Now that this WrappedSecurityMgr object has been constructed,
        // store the global pointer. 
        if (_WrappedSecMgr == null) {
            // Keeps the first constructed instance as the registered singleton; GetManager also
            // assigns it after construction returns.
            _WrappedSecMgr = this;
        }
    }

    /** ---------- public methods ---------- **/
    /**
     * Return a pointer to the (singleton) WrappedSecurityMgr.
     * <p>
     * This is a factory method.  It's called to get the one (and only one)
     * WrappedSecurityMgr.
     */
    public static WrappedSecurityMgr GetManager()
    {
        // The first call builds the manager, starts its factory thread and installs it as the
        // system SecurityManager.
        if (_WrappedSecMgr == null) {
            // First call: construct and register the WrappedSecurityMgr object.
            _WrappedSecMgr = new WrappedSecurityMgr();
        }
        return _WrappedSecMgr;
    }
    
    
    /**
	 * Returns the exit status of this ThreadGroup, if it exists.
	 * <p>
	 * This method looks for the ThreadGroup in the master Map.  If found,
	 * the associated object (Integer) is returned.  Return null otherwise.
	 * 
	 * @param group The calling ThreadGroup
	 * @return an Integer indicating the exit code of the calling ThreadGroup.
	 * 	Return null if the ThreadGroup is null, or exit status object is not found.
	 */
	public Integer getExitStatus(ThreadGroup group)
	{
		// A null group has no recorded status.
		if (group == null)
		{
			return null;
		}
		
		Integer integer = null;
		
		synchronized(_ExitStatus)
		{
			// A group appears here only after one of its threads has called checkExit.
			if (null != _ExitStatus.get(group))
			{
				integer = (Integer) _ExitStatus.get(group);
			}
		}
		
		return integer;
	}
	

    /**
     * Inner class: _ThreadFactory.
     * <p>
	 * This is the ThreadFactory in the _Group ThreadGroup.
	 * <p>
	 * It pops Runnable requests from a stack and creates a Thread for each
	 * one, in a ThreadGroup of its own.
     */
    private class _ThreadFactory implements Runnable
    {
	    /**
	     * LIFO: when several requests are queued, the most recent one gets its Thread first. Each
	     * caller finds its answer in _newThreadMap, keyed by its own Runnable.
	     */
	    Stack _runnableStack = new Stack(); // Thread request stack
	    Map _newThreadMap = new Hashtable(); // Runnable -> Thread
	
	    /**
		 * run():
		 * 
		 * <p>
		 * This method repeatedly waits for the stack to have new Runnable objects.  It pops one
		 * off the top of the stack, and creates a Thread.  It adds the Thread to the Map for
		 * retrieval.  
		 * 
		 * <p>This method continues until it is interrupted.
		 */
		public void run()
	    {
			// Numbers the groups created, giving names such as
			// "com.lorsalix.util.WrappedSecurityMgr.group-1", then "-group-2", and so on.
			int numThreads = 0;
			
	        // The stack lock is held for the whole loop. wait() releases it, so _newManagedThread
	        // can push while the factory sleeps.
	        synchronized (_runnableStack)
	        {
	            try
	            {
	                while (true)
	                {
	                	// Emptiness is re-checked after every wake, so spurious or surplus
	                	// notifies are harmless.
	                	if (_runnableStack.isEmpty())
	                	{
	                		_runnableStack.wait();
	                		continue;
	                	}
	                	
	                    // Creating a ThreadGroup and Thread triggers security checks. With this
	                    // thread's flag set, those checks go only to the previous manager instead
	                    // of the managed-group rules.
	                    _fIsChkPerm.set(Boolean.TRUE);
	                	
	                    // Pop the next runnable from the stack
	                    Runnable runnable = (Runnable)_runnableStack.pop();
	                    // Create a new ThreadGroup for this new Thread
	                    ThreadGroup newGroup = new ThreadGroup(_GroupStr + ".group-" + ++numThreads);
	                    // Create a new Thread in the new ThreadGroup
	                    Thread newThread = new Thread(newGroup, runnable);
	                    // Managed threads are non-daemon, so a started one keeps the JVM running
	                    // until it ends or checkExit stops it.
	                    newThread.setDaemon(false);
	
	                    // Add this Thread to the retrieval Map
	                    synchronized (_newThreadMap)
	                    {
	                        _newThreadMap.put(runnable, newThread);
	                        // Every requester wakes and re-checks for its own key; one whose
	                        // Thread is not there yet goes back to waiting.
	                        _newThreadMap.notifyAll();
	                    }
	                    
	                    _fIsChkPerm.set(Boolean.FALSE);
	                }
	            }
	            catch (InterruptedException e) { }
	        }
	    }
	
		/**
	     * _newManagedThread():
	     * 
		 * <p>
	     * This method must be called by WrappedSecurityMgr.newManagedThread(Runnable).  
	     * The parameter, Runnable, is pushed onto the stack to indicate to _ThreadFactory that a new
	     * Thread is needed for Runnable.  This method waits until the Thread is ready, then
	     * returns the Thread.
	     * 
		 * @param runnable A Runnable object.   
		 * @return A Thread for this Runnable.  
	     */
	    private Thread _newManagedThread(Runnable runnable)
	    {
			// Inform the _ThreadFactory that we have a request
	        synchronized (_runnableStack)
	        {
	            // Push and notify happen under the same lock the factory waits on, so the request
	            // cannot be missed.
	            _runnableStack.push(runnable);
	            _runnableStack.notify();
	        }
	
	        // Retrieve the new Thread
	        Thread thread;
	        synchronized (_newThreadMap)
	        {
	            while (true)
	            {
	                // Taken out of the map, so a later request with the same Runnable gets a new Thread.
	                thread = (Thread)_newThreadMap.remove(runnable);
	                if (thread != null)
	                {
	                    break;
	                }
	                try
	                {
	                    // Interrupts are swallowed. The caller keeps waiting until its Thread
	                    // appears in the map.
	                    _newThreadMap.wait();
	                }
	                catch (InterruptedException e) { }
	            }
	        }
	        return thread;
	    }
	}

	/**
     * newManagedThread():
     *
     * <p>
     * Creates a new, not yet started Thread for the given Runnable.  This Thread will
     * <b>not</b> be daemon, and will run in a ThreadGroup of its own.
     * 
     * @param runnable
     * @return a Thread.
     */
    public Thread newManagedThread(Runnable runnable)
    {
        // The returned Thread is not started; the caller must call start().
        return _threadFactory._newManagedThread(runnable);
    }

    /**
     * Return the parent ThreadGroup of the given ThreadGroup.
     * 
     * @param group a ThreadGroup.
     * @return the parent of the given ThreadGroup, or null if it has none.
     */
    private ThreadGroup _getParent(ThreadGroup group)
    {
        // Setting this thread's flag stops any checkPermission call made while reading the parent
        // from recursing into _managedThreadGroup.
        _fIsChkPerm.set(Boolean.TRUE);
        group = group.getParent();
        _fIsChkPerm.set(Boolean.FALSE);
        return group;
    }

    /**
     * _managedThreadGroup().
     * <p>
     * This method checks if the current (calling) Thread is running in a ThreadGroup that runs
     * within this particular SecurityManager.  This method returns the calling ThreadGroup if
     * its parent is <b>this</b> _Group.
     * 
     * @return The calling ThreadGroup if it is managed by <b>this</b> SecurityManager.  Return
     * 		<b>null</b> otherwise. 
     */
    private ThreadGroup _managedThreadGroup()
    {
        // Walks upward and returns the ancestor that is a direct child of _Group. For example,
        // _Group > group-3 > sub yields group-3, so subgroups made by managed threads count as
        // managed.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group != null)
        {
            if (_getParent(group) == _Group)
            {
                return group;
            }
            group = _getParent(group);
        }
        return null;
    }
    
    /**
     * @overrides checkPermission(Permission)
     * <p>
     * This method overrides java.lang.SecurityManager.checkPermission(Permission).
     * If the calling thread's flag "_fIsChkPerm" is set to true, the accessing code is within
     * this SecurityManager, and only the previous SecurityManager, if any, is consulted.
     * If the code is from a ThreadGroup managed by <b>this</b> SecurityManager, this method
     * passes "setSecurityManager" and "setIO" requests to
     * java.lang.SecurityManager.checkPermission(Permission).  The previous SecurityManager,
     * if any, is then consulted for every request.
     * 
     * @param perm A Permission object indicating the type of permissions of the caller.
     */
    public void checkPermission(Permission perm)
    {
        // Internal calls: no managed-group rules, only the previous manager, if any.
        if (Boolean.TRUE.equals(_fIsChkPerm.get()))
        {
            if (_oldSecMgr != null)
            {
                _oldSecMgr.checkPermission(perm);
            }
            return;
        }
        
    	// Callers outside managed groups skip the managed-group rules; the previous manager is
    	// still consulted for them below.
    	if (_managedThreadGroup() != null)
        {
            // Allow only a sub-set of check permissions by this class.
            String nameStr = perm.getName();
            boolean fIsBad = false;
            
            if (nameStr.equals("setSecurityManager"))
            {
                // Setting up a new SecurityManager is BAD.
                fIsBad = true;
            }
            else if (nameStr.equals("setIO"))
            {
                // Setting up new I/O streams is BAD.
                fIsBad = true;
            }
            
            if (fIsBad)
            {
                // The base SecurityManager check throws SecurityException unless the current
                // access control context grants the permission.
                super.checkPermission(perm);
            }
        }
            
        // Allow the original manager his chance to comment.
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkPermission(perm);
        }
    }

    /**
	 * @overrides checkCreateClassLoader()
     * <p>
     * This method overrides java.lang.SecurityManager.checkCreateClassLoader().
     * It delegates the call to the previous SecurityManager, if available.
     */
    public void checkCreateClassLoader()
    {
        // This and the remaining check methods only delegate. With no previous manager they return
        // normally, so the action is allowed.
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkCreateClassLoader();
        }
    }

    /**
	 * @overrides checkAccess(Thread)
     * <p>
     * This method overrides java.lang.SecurityManager.checkAccess(Thread).
     * It delegates the call to the previous SecurityManager, if available.
     *  
     * @param t - A Thread requesting access.
     */
    public void checkAccess(Thread t)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkAccess(t);
        }
    }

    /**
	 * @overrides checkAccess(ThreadGroup)
     * <p>
     * This method overrides java.lang.SecurityManager.checkAccess(ThreadGroup).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param g A ThreadGroup requesting access.
     */
    public void checkAccess(ThreadGroup g)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkAccess(g);
        }
    }

    /**
	 * @overrides checkExit(int)
     * <p>
     * This method overrides java.lang.SecurityManager.checkExit(int).
     * If the calling Thread runs in a ThreadGroup managed by this SecurityManager,
     * the exit status is recorded and all other Threads of that ThreadGroup are stopped.
     * The call is then delegated to the previous SecurityManager, if available, and
     * the calling Thread is stopped last.
     * 
     * @param status An integer indicating the exit status of the Thread.
     */
	public void checkExit(int status)
	{
		// Non-null only when the exiting thread descends from _Group.
		ThreadGroup group = _managedThreadGroup();
		if (group != null)
		{
			// Save the status of the caller just in case.
			synchronized (_ExitStatus) {
				// Recorded first; getExitStatus reads this value.
				_ExitStatus.put(group, new Integer(status));
				_ExitStatus.notify();
			}
			Thread self = Thread.currentThread();
			int nThreads, nOthers;
			// Stop all other active Threads in this ThreadGroup.
			do
			{
				// Allocate an oversized array of Thread.
				nThreads = group.activeCount() * 2;
				Thread threads[] = new Thread[nThreads];
				// Enumerate and record all Threads in the ThreadGroup.
				nThreads = group.enumerate(threads);
				nOthers = 0;
				// Stop these Threads, except the caller.
				for (int i = 0; i < nThreads; i++)
				{
					if (threads[i] != self)
					{
						threads[i].stop();
						nOthers++;
					}
				}
			// Continue until there are no more Threads left to "stop."
			} while (nOthers > 0); 
		}
		
		// Allow the original manager his chance to comment.
		if (_oldSecMgr != null)
		{
			_oldSecMgr.checkExit(status);
		}
		// The calling managed Thread is stopped last, so its exit never reaches the VM.
		if (group != null)
		{
			Thread.currentThread().stop();
		}
	}

    /**
	 * @overrides checkExec(String)
     * <p>
     * This method overrides java.lang.SecurityManager.checkExec(String).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param cmd An arbitrary String.
     */
    public void checkExec(String cmd)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkExec(cmd);
        }
    }

    /**
	 * @overrides checkLink(String)
     * <p>
     * This method overrides java.lang.SecurityManager.checkLink(String).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param lib An arbitrary String.
     */
    public void checkLink(String lib)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkLink(lib);
        }
    }

    /**
	 * @overrides checkRead(FileDescriptor)
     * <p>
     * This method overrides java.lang.SecurityManager.checkRead(FileDescriptor).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param fd A FileDescriptor.
     */
    public void checkRead(FileDescriptor fd)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkRead(fd);
        }
    }

    /**
	 * @overrides checkRead(String)
     * <p>
     * This method overrides java.lang.SecurityManager.checkRead(String).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param file An arbitrary String.
     */
    public void checkRead(String file)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkRead(file);
        }
    }

    /**
	 * @overrides checkRead(String, Object)
     * <p>
     * This method overrides java.lang.SecurityManager.checkRead(String, Object).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param file An arbitrary String.
     * @param context An arbitrary Object.
     */
    public void checkRead(String file, Object context)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkRead(file, context);
        }
    }

    /**
	 * @overrides checkWrite(FileDescriptor)
     * <p>
     * This method overrides java.lang.SecurityManager.checkWrite(FileDescriptor).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param fd A FileDescriptor.
     */
    public void checkWrite(FileDescriptor fd)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkWrite(fd);
        }
    }

    /**
	 * @overrides checkWrite(String)
     * <p>
     * This method overrides java.lang.SecurityManager.checkWrite(String).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param file An arbitrary String.
     */
    public void checkWrite(String file)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkWrite(file);
        }
    }

    /**
	 * @overrides checkDelete(String)
     * <p>
     * This method overrides java.lang.SecurityManager.checkDelete(String).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param file An arbitrary String.
     */
    public void checkDelete(String file)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkDelete(file);
        }
    }

    /**
	 * @overrides checkConnect(String, int)
     * <p>
     * This method overrides java.lang.SecurityManager.checkConnect(String, int).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param host An arbitrary String.
     * @param port An arbitrary integer.
     */
    public void checkConnect(String host, int port)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkConnect(host, port);
        }
    }

    /**
	 * @overrides checkConnect(String, int, Object)
     * <p>
     * This method overrides java.lang.SecurityManager.checkConnect(String, int, Object).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param host An arbitrary String.
     * @param port An arbitrary integer.
     * @param context An arbitrary Object.
     */
    public void checkConnect(String host, int port, Object context)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkConnect(host, port, context);
        }
    }

    /**
	 * @overrides checkListen(int)
     * <p>
     * This method overrides java.lang.SecurityManager.checkListen(int).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param port An arbitrary integer.
     */
    public void checkListen(int port)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkListen(port);
        }
    }

    /**
	 * @overrides checkAccept(String, int)
     * <p>
     * This method overrides java.lang.SecurityManager.checkAccept(String, int).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param host An arbitrary String.
     * @param port An arbitrary integer.
     */
    public void checkAccept(String host, int port)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkAccept(host, port);
        }
    }

    /**
	 * @overrides checkMulticast(InetAddress)
     * <p>
     * This method overrides java.lang.SecurityManager.checkMulticast(InetAddress).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param maddr An arbitrary InetAddress.  See javadoc API for more.
     */
    public void checkMulticast(InetAddress maddr)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkMulticast(maddr);
        }
    }

    /**
	 * @overrides checkMulticast(InetAddress, byte)
     * <p>
     * This method overrides java.lang.SecurityManager.checkMulticast(InetAddress, byte).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param maddr An arbitrary InetAddress.  See javadoc API for more.
     * @param ttl An arbitrary integer.
     */
    public void checkMulticast(InetAddress maddr, byte ttl)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkMulticast(maddr, ttl);
        }
    }

    /**
	 * @overrides checkPropertiesAccess()
     * <p>
     * This method overrides java.lang.SecurityManager.checkPropertiesAccess().
     * It delegates the call to the previous SecurityManager, if available.
     */
    public void checkPropertiesAccess()
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkPropertiesAccess();
        }
    }

    /**
	 * @overrides checkPropertyAccess(String)
     * <p>
     * This method overrides java.lang.SecurityManager.checkPropertyAccess(String).
     * It delegates the call to the previous SecurityManager, if available.
     * 
     * @param key An arbitrary String.
     */
    public void checkPropertyAccess(String key)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkPropertyAccess(key);
        }
    }

    /**
	 * @overrides checkTopLevelWindow(Object)
     * <p>
     * This method overrides java.lang.SecurityManager.checkTopLevelWindow(Object).
     * It delegates the call to the previous SecurityManager, if available,
     * and returns <b>true</b> otherwise.
     * 
     * @param window A Top Level Window
     */
    public boolean checkTopLevelWindow(Object window)
    {
        // With no previous manager, every top-level window is allowed.
        if (_oldSecMgr != null)
        {
            return _oldSecMgr.checkTopLevelWindow(window);
        }
        return true;
    }

    public void checkPrintJobAccess()
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkPrintJobAccess();
        }
    }

    public void checkSystemClipboardAccess()
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkSystemClipboardAccess();
        }
    }

    public void checkAwtEventQueueAccess()
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkAwtEventQueueAccess();
        }
    }

    public void checkPackageAccess(String pkg)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkPackageAccess(pkg);
        }
    }

    public void checkPackageDefinition(String pkg)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkPackageDefinition(pkg);
        }
    }

    public void checkSetFactory()
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkSetFactory();
        }
    }

    public void checkMemberAccess(Class clz, int which)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkMemberAccess(clz, which);
        }
    }

    public void checkSecurityAccess(String pkg)
    {
        if (_oldSecMgr != null)
        {
            _oldSecMgr.checkSecurityAccess(pkg);
        }
    }

    /** ---------- class variables ---------- **/
    // Pointer to the single instance of the WrappedSecurityMgr
    private static WrappedSecurityMgr _WrappedSecMgr = null;
    
    // Name of this ThreadGroup
    private static String _GroupStr = "com.lorsalix.util.WrappedSecurityMgr";
    // Master ThreadGroup, parent of the managed ThreadGroups
    private static ThreadGroup _Group = new ThreadGroup(_GroupStr);
    // Master Map.  It maps a ThreadGroup to an Integer
    // object, which indicates the exit code of the calling ThreadGroup.
    private static Map _ExitStatus = new Hashtable();
	
    /** ---------- instance variables ---------- **/
    private SecurityManager _oldSecMgr = null;
    /**
     * Field initializers run before the constructor body, so the factory exists when the
     * constructor hands it to the new thread.
     */
    private WrappedSecurityMgr._ThreadFactory _threadFactory = new _ThreadFactory();
    /**
     * Set, for the calling thread alone, around internal calls that trigger security checks; while
     * true, checkPermission consults only the previous manager.
     */
    private ThreadLocal _fIsChkPerm = new ThreadLocal();
}
