package com.lorsalix.util;

import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.ArrayExpr;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import org.w3c.dom.Node;

/**
 * Runs process and Java-main operations built from DOM nodes. Referenced processes are kept by ref
 * in _processList, main threads in _threadList.
 */
public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants
{
// Variables *******************************************************************

  protected Hashtable                 _processList      = new Hashtable();
  protected Hashtable                 _threadList       = new Hashtable();
  /**
   * Default target for the set, unset and get environment operations when no other
   * _ExecProcessOperation is given.
   */
  protected _ExecProcessOperation     _execProc         = new _ExecProcessOperation();

// Classes *********************************************************************

// NOTE: Elements of the following fall into two categories, those with an "ref"
// attribute and those without (hereafter called REFERENCED and NON_REFERENCED,
// respectively).  Generally (with one exception) REFERENCED elements (which
// return a reference Id to reference that element as a return value) have
// asynchronous behavior while NON_REFERENCED elements (which do not return a
// reference id) are synchronous.  For NON_REFERENCED elements, the timeout
// attribute has the following semantics:
//   >=  0  means block until usurped (via "notify/interrupt/etc.) or running
//          process terminates.
//   < 0  means block until running process terminates (equivalent to omitted).

/**
 * Adapter to allow uniform treatment of process objects
 *
 */
private abstract class _BaseRunnableObject {

  String refStr;
  boolean fIsRunning;

  /**
   * Parse the attributes that many of the operations use.
   */
  int parseAttributes (Node aNode)
  {
    refStr = _GetAttribute (aNode,"ref");
    // Trimmed so that " p1 " and "p1" select the same table entry.
    if (refStr != null) refStr = refStr.trim();
    return saveStatus(0);
  }

}

/**
 * Adapter to allow uniform treatment of process objects
 *
 */
private abstract class _BaseProcessObject extends _BaseRunnableObject {

	/**
	 * This process object
	 */
	_ExecProcessOperation execProc;
	/**
	 * The underlying Java process object
	 */
	Process process;
	/**
	 * The exit code
	 */
	int exitCode;

	/**
	 * Parse the attributes that many of the operations use.
	 */
	int parseAttributes (Node aNode)
	{
		super.parseAttributes(aNode);
		// Get the process object.
		if (refStr != null) {
			// An unknown ref leaves execProc and process null; subclasses that need the process
			// report -8.
			execProc = (_ExecProcessOperation) _processList.get(refStr);
			if (execProc != null) {
				process = execProc.process;
				checkProcessStatus();
			}
		}
		return saveStatus(0);
	}

	/**
	 * Interrogate the status of the running process (if any).
	 */
	void checkProcessStatus()
	{
		if (process != null) {
				fIsRunning = true;
				exitCode = -1;
				try {
					// exitValue throws while the process is alive, which leaves exitCode at -1 and
					// fIsRunning true.
					exitCode = process.exitValue();
					fIsRunning = false;
				}
				catch (Throwable t) {
					// (Silently) ignore, and assume the process is still running
				}
		}
	}

}

/**
 * This abstract class is a shared superclass for executing an extenal process synchronously
 *
 */

private abstract class _BaseTimeoutProcessOperation extends _BaseProcessObject {

  /**
   * Number of milliseconds to wait for the process to complete
   */
  long timeout = -1;

  /**
   * Parse the attributes that execution operations use.
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

    String timeoutStr = _GetAttribute(aNode,"timeout");
    if (timeoutStr != null) {
      // Milliseconds as a whole number, e.g. "5000"; "5s" is a bad attribute.
      try { timeout = Long.parseLong(timeoutStr); }
      catch (Throwable t) { return badAttribute("timeout",timeoutStr); }
    }

    return 0;
  }

}

/**
 * Forcefully kill a process
 *
 */
private class _KillOperation extends _BaseProcessObject {
  /**
   * Class constructor
   */
  public _KillOperation (Node aNode) { super(); parseAttributes(aNode); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

    // Get the process object.
    if (refStr == null) {
      return missingAttribute("ref");
    } else if (execProc == null) {
		return saveStatus(-8,
			"ref \""+refStr+"\" not found");
    }
    // Execute the request.
    execProc.terminate(0L); // Forcibly terminate the process
    // Once removed, later operations on this ref report it as not found.
    _processList.remove(refStr); // Remove process from the reference table
    return 0;

  }

}

/**
 * Wait for a child process ot complete using <tt>Runtime.exec()</tt>
 *
 */
private class _WaitOperation extends _BaseTimeoutProcessOperation {
  /**
   * Class constructor
   */
  public _WaitOperation (Node aNode) { super(); parseAttributes(aNode); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

      // Handle "non-referenced" cases (process should be running).
      if (process != null) {
          if (!fIsRunning) return saveStatus(0);
          synchronized (process) {
	      // A negative timeout blocks in waitFor until the process exits. Otherwise this waits on
	      // the Process object's monitor and returns after timeout ms or a notify, whichever is
	      // first; a timeout of 0 waits until notified.
	      try { if (timeout < 0) process.waitFor(); else process.wait(timeout); }
              catch (Throwable t) { }
          }
      } else if (timeout > 0) synchronized (this) {
        try { this.wait(timeout); }
        catch (Throwable t) { }
      }

      return 0;
  }

}

/**
 * Interrogate the status (exit code) of an external process
 *
 */
private class _ProcessInfoOperation extends _BaseProcessObject {
  /**
   * Class constructor
   */
  public _ProcessInfoOperation (Node aNode) { super(); parseAttributes(aNode); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

    // Get the process object.
    if (refStr == null) {
      return missingAttribute("ref");
    } else if (execProc == null) {
		return saveStatus(-8,
			"ref \""+refStr+"\" not found");
    }

    String exitCodeStr = _GetAttribute(aNode,"exitcode");
    String isAliveStr = _GetAttribute(aNode,"is_running");

    // At least one of the two result symbols is required, otherwise -2.
    if (exitCodeStr == null && isAliveStr == null) {
		return saveStatus(-2,
			"Either exitcode or is_running must be specified");
    }

    // Process request, assigning results if required.
    if (exitCodeStr != null) {
      if (!isGoodSymbol(exitCodeStr)) return badSymbol(exitCodeStr);
      // While the process runs, this stores -1 (see checkProcessStatus).
      newLongSymbol(exitCodeStr,exitCode);
    }
    if (isAliveStr != null) {
      if (!isGoodSymbol(isAliveStr)) return badSymbol(isAliveStr);
      newLogicalSymbol(isAliveStr,fIsRunning);
    }

    return 0;

  }

}

private class _GetEnvpOperation extends AbsNameObject
{

public _GetEnvpOperation (Node aNode)
{
  super();

  initialize(aNode);

}

public int initialize (Node aNode)
{
  int status = super.initialize(aNode);
  if (status != 0) return status;

  // Parse parameters.
  String valueStr = _GetAttribute(aNode,"value");
  if (valueStr == null) missingAttribute("value");
  if (valueStr != null && !isGoodSymbol(valueStr)) return badSymbol(valueStr);

  // Optional symbols.
  String existsStr = _GetAttribute(aNode,"exists");
  if (existsStr != null && !isGoodSymbol(existsStr)) return badSymbol(existsStr);

  // Get property value (if any).
  String propStr = (String) _execProc.envGet(symStr);
  // An unset variable still assigns the value symbol, as an empty string, and sets exists to
  // false.
  boolean fExists = (propStr != null);
  newStringSymbol(valueStr,(fExists ? propStr : ""));
  if (existsStr != null) newLogicalSymbol(existsStr,fExists);

  return 0;

}

}

private class _UnsetEnvpOperation
{

public _UnsetEnvpOperation (Node aNode)
{
  super();

  _initialize(aNode,_execProc);

}

_UnsetEnvpOperation (Node aNode, _ExecProcessOperation execProc)
{
  super();

  _initialize(aNode,execProc);

}

private int _initialize (Node aNode, _ExecProcessOperation execProc)
{

  String listStr = _GetAttribute(aNode,"list");
  if (listStr == null) { return missingAttribute("list"); }

  // Splits on bare commas with no trimming: "A, B" removes "A" and " B".
  String[] keyList = listStr.split(",");
  for (int i = 0; i < keyList.length; i++) {
    execProc.envRemove(keyList[i]);
  }

  return 0;

}

}

private class _SetEnvpOperation
{

public _SetEnvpOperation (Node aNode)
{
  super();

  _initialize(aNode,_execProc);

}

_SetEnvpOperation (Node aNode, _ExecProcessOperation execProc)
{
  super();

  _initialize(aNode,execProc);

}

private int _initialize (Node aNode, _ExecProcessOperation execProc)
{

  String nameStr = _GetAttribute(aNode,"name");
  if (nameStr == null) return missingAttribute("name");
  String valueStr = _GetAttribute(aNode, "value");
  if (valueStr == null) return missingAttribute("value");

  execProc.envAdd(nameStr, valueStr);

  return 0;

}

}

public abstract class AbsNameObject extends AbsOptNameObject {

  public AbsNameObject ()
  {
    super();
  }

  public int initialize (Node aNode, boolean fSaveStatus)
  {
    int status = super.initialize(aNode);
    if (status != 0) return status;
    // fSaveStatus false gives a silent -2 so callers can treat the name as optional.
    if (symStr == null)
      return (fSaveStatus ? missingAttribute("name") : -2);
    return status;
  }

  public int initialize (Node aNode)
  {
    return initialize (aNode,true);
  }

}

/**
 * Adapter to allow uniform treatment of file path attributes
 *
 */
private abstract class _BasePathObject {

  String attrStr;
  File fileSpec;

  abstract int parseAttributes (Node aNode);

  int parseAttributes (Node aNode, String attribStr)
  {
    return parseAttributes(aNode, attribStr, true);
  }

  /**
   * Read the path from the attribute, or else evaluate it from the
   * attribute with the "Expr" suffix.
   */
  int parseAttributes (Node aNode, String attribStr, boolean fAttribIsRequired)
  {
    // The plain attribute wins; otherwise attribStr+"Expr" is evaluated, e.g. "file" then
    // "fileExpr".
    if ((attrStr = _GetAttribute(aNode,attribStr)) == null) {
      if ((attrStr = _GetAttribute(aNode,attribStr+"Expr")) == null)
        return (fAttribIsRequired ? missingAttribute(attribStr) : -2);
      if (_symbolFactory.parseExpression(attrStr) == 0 ||
          _symbolFactory.evaluate() != 0)
        return badAttribute(attribStr+"Expr", attrStr);
      AbstractExpr anExpr = _symbolFactory.getExpression();
      // The conversion must come before rString is read.
      anExpr.convertToType((byte) 5);
      attrStr = anExpr.rString;
    }
    fileSpec = new File(attrStr);
    return saveStatus(0);
  }

}

private class _ExecJMainOperation extends _BaseTimeoutJMainOperation
{

  private String _exitCodeStr;
  private Class _jMainClass;
  private Method _mainMethod;
  private String[] _mainArgs;

class _ExecJMainRunnable implements Runnable
{

private Object _killSemaphore = new Object();
private Exception _exception;
private Thread _thread;
private ThreadGroup _group;

public void run ()
{

  try {

    Runnable killRunnable = new _KillRunnable();
    Thread killThread = new Thread (killRunnable);
    // Daemon, so a kill thread still blocked on the semaphore never keeps the VM alive after the
    // other threads finish.
    killThread.setDaemon (true);
    killThread.start();

    // Wrapping the String[] in an Object[] passes it as main's single argument instead of
    // spreading its elements as separate arguments.
    Object[] args = {_mainArgs};
    try {
      // main is static, so the receiver passed here is ignored.
      _mainMethod.invoke (_jMainClass, args);
    }
    catch (Exception e) {
      Throwable cause = e.getCause();
      // Method.invoke wraps what main throws. A ThreadDeath cause counts as a normal end and is
      // not stored; any other failure is kept for exception().
      if (cause == null || !(cause instanceof ThreadDeath))
        _exception = e;
    }

  }
  catch (Exception e)
  {
    _exception = e;
  }

}

/** ************************************************************************
 * Thread that exits the VM if the main thread is still running when killed.
 *
 */
private class _KillRunnable implements Runnable
{

public void run ()
{

  synchronized (_killSemaphore) {

    try { _killSemaphore.wait(); }
    catch (InterruptedException e) { }

    // This fIsRunning belongs to the enclosing _ExecJMainOperation, as last set by its
    // checkThreadStatus. If it is still true when kill() wakes this thread, System.exit(0) ends
    // the whole VM, not just the main thread.
    if (fIsRunning)
      System.exit(0);

  }

}

}

_ExecJMainRunnable ()
{
  super();
  // The thread comes from the managed-thread factory, and its group is kept for exitStatus().
  _thread = WrappedSecurityMgr.GetManager().newManagedThread(this);
  _group = _thread.getThreadGroup();
}

void kill ()
{
  synchronized (_killSemaphore) {
    _killSemaphore.notify();
  }
}

Thread thread ()
{
  return _thread;
}

Exception exception ()
{
  return _exception;
}

int exitStatus ()
{
  // The exit status is looked up by the thread's group; when none is recorded it reports 0.
  Integer exitStatus = WrappedSecurityMgr.GetManager().getExitStatus(_group);
  if (exitStatus != null)
    return exitStatus.intValue();
  return 0;
}

}

public _ExecJMainOperation (Node aNode)
{
  super();

  if (parseAttributes(aNode) == 0) execute();
  
}

int parseArgExprAttributes (String varExprStr, Node aNode)
{
  if (_symbolFactory.parseExpression(varExprStr) == 0 ||
    _symbolFactory.evaluate() != 0) {
    return badAttribute("argExpr", varExprStr);
  }

  AbstractExpr varExpr = _symbolFactory.getExpression();
  if (varExpr == null)
    return badAttribute("argExpr", varExprStr);
  
  // An array-typed result becomes the arguments element by element; anything else is split as text
  // by parseArgAttributes.
  if (varExpr.isType(8)) {
    _mainArgs = ArrayExpr.ToStringArray (varExpr);
    return 0;
  }

  return parseArgAttributes(varExpr.valueString(), aNode);
}

int parseArgAttributes (String varLine, Node aNode)
{
  boolean fKeepNL = false;
  String keepNLStr = _GetAttribute(aNode,"keepNewlines");
  if (keepNLStr != null) {
    // Only recognised true/false words are accepted; any other value fails rather than defaulting.
    if (_IsLogicallyFalse(keepNLStr)) fKeepNL = false;
    else if (_IsLogicallyTrue(keepNLStr)) fKeepNL = true;
    else return badAttribute("keepNewlines",keepNLStr);
  }
  if (fKeepNL) {
    _mainArgs = varLine.split(Utilities.LineSeparator);
  }
  else {
    // Splits on whitespace runs: "a  b\tc" gives ["a","b","c"]. Leading whitespace yields an empty
    // first element, and trailing empty elements are dropped.
    _mainArgs = varLine.split("\\s+");
  }

  return 0;
}

int _precondition (Node aNode)
{
  _JarLoadOperation jload = new _JarLoadOperation ();
  // Passing false lets the jar load report a missing attribute as -2 without saving it, so the jar
  // is optional here; any other nonzero status is saved and aborts.
  int status = jload.initialize(aNode,false);
  switch (status) {
  case -2:
  case 0:
    return 0;
  default:
    return saveStatus(status);
  }
}

int parseAttributes (Node aNode)
{
  int status = super.parseAttributes (aNode);
  if (status != 0) return status;

  // Verify that the reference ID has not already been used.
  if (runnable != null) {
      return saveStatus(-13,
                  "ref \""+refStr+"\" has a previous java main");
  }

  String classStr = _GetAttribute(aNode,"class");
  if (classStr == null)
    return missingAttribute("class");

  status = _precondition (aNode);
  if (status != 0) return status;

  try
  {
    _jMainClass = XMLFileGenerator.class.getClassLoader().loadClass (classStr);
    Class[] argsClasses = {String[].class};
    _mainMethod = _jMainClass.getMethod ("main", argsClasses);
    int modifiers = _mainMethod.getModifiers();
    // Only a public static main(String[]) is accepted; anything else is a bad class attribute.
    if (!Modifier.isPublic (modifiers) || !Modifier.isStatic (modifiers))
      return badAttribute("class",classStr);
  }
  catch (Throwable t)
  {
    return saveStatus(-4,t);
  }

  // Argument sources in priority order: argExpr, then argString, then the node's text children,
  // else an empty array.
  String argExprStr = _GetAttribute(aNode, "argExpr");
  if (argExprStr != null) {
    status = parseArgExprAttributes(argExprStr, aNode);
    if (status != 0) return status;
  }
  if (_mainArgs == null) {
    String mainArgsStr = _GetAttribute(aNode,"argString");
    if (mainArgsStr != null) {
      status = parseArgAttributes(mainArgsStr, aNode);
      if (status != 0) return status;
    }
  }
  if (_mainArgs == null) {
    String mainArgsStr = XMLSupport.GetTextChildren(aNode,true);
    if (mainArgsStr != null) {
      status = parseArgAttributes(mainArgsStr, aNode);
      if (status != 0) return status;
    }
  }
  if (_mainArgs == null)
    _mainArgs = new String[0];

  // Optional symbol to receive the exit status
  _exitCodeStr = _GetAttribute(aNode,"exitcode");
  if (_exitCodeStr != null && !isGoodSymbol(_exitCodeStr))
    return badAttribute(-5,"exitcode",_exitCodeStr);

  return saveStatus(0);
}

int execute ()
{
  Thread thread = null;

  try
  {
    runnable = new _ExecJMainRunnable ();
    thread = runnable.thread();
    thread.start();
  }
  catch (Throwable t)
  {
    return saveStatus(-6, t);
  }

  // Without a ref the call is synchronous; with one, the runnable is stored in _threadList and
  // control returns at once, leaving waiting to a later operation.
  if (refStr == null) try // Must wait for thread to complete if no reference ID
  {
    checkThreadStatus();
    if (fIsRunning)
    {
      // Thread.join(0) waits without limit, so a timeout of 0 behaves like a negative one, e.g.
      // timeout="0" blocks until main returns.
      if (timeout < 0)
        thread.join(0);
      else
        thread.join(timeout);
      checkThreadStatus();
    }

    // Runs after the join, so a thread that outlived the timeout (fIsRunning still true) takes the
    // System.exit path in _KillRunnable; a finished thread just releases its kill thread.
    runnable.kill();

    if (_exitCodeStr != null)
      newLongSymbol(_exitCodeStr, runnable.exitStatus());

    Exception e = runnable.exception();
    // The exit symbol is assigned before this check, so it is set even when main failed.
    if (e != null) return saveStatus(-6,e);
  }
  catch (Throwable t)
  {
    return saveStatus(-6,t);
  }
  else _threadList.put(refStr, runnable);

  return saveStatus(0);
}

}

private abstract class _BaseTimeoutJMainOperation extends _BaseJMainObject {

  /**
   * Number of milliseconds to wait for the thread to complete
   */
  long timeout = -1;

  /**
   * Parse the attributes that execution operations use.
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

    String timeoutStr = _GetAttribute(aNode,"timeout");
    if (timeoutStr != null) {
      try { timeout = Long.parseLong(timeoutStr); }
      catch (Throwable t) { return badAttribute("timeout",timeoutStr); }
    }

    return 0;
  }

}

/**
 * Adapter to allow uniform treatment of Java main thread objects
 *
 */
private abstract class _BaseJMainObject extends _BaseRunnableObject {

	_ExecJMainOperation._ExecJMainRunnable runnable;

	/**
	 * Parse the attributes that many of the operations use.
	 */
	int parseAttributes (Node aNode)
	{
		super.parseAttributes(aNode);
		// Get the thread object.
		if (refStr != null) {
			runnable = (_ExecJMainOperation._ExecJMainRunnable) _threadList.get(refStr);
			checkThreadStatus();
		}
		return saveStatus(0);
	}

	/**
	 * Interrogate the status of the running thread (if any).
	 */
	void checkThreadStatus() {
		if (runnable != null) {
			fIsRunning = runnable.thread().isAlive();
		}
	}

}

/**
 * Wait for a Java main thread to complete
 *
 */
private class _WaitJMainOperation extends _BaseTimeoutJMainOperation {
  /**
   * Class constructor
   */
  public _WaitJMainOperation (Node aNode) { super(); int status = parseAttributes(aNode); if (status == 0) execute(); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int status = super.parseAttributes(aNode);
    if (status == 0 && refStr == null) {
      	return missingAttribute("ref");
    }
    return status;
  }

  /**
   * Wait for the referenced thread, then kill it
   */
  int execute ()
  {
    try
    {
      checkThreadStatus();
      if (fIsRunning)
      {
        Thread thread = runnable.thread();
        if (timeout < 0)
          thread.join();
        else
          thread.join(timeout);
        checkThreadStatus();
      }

      runnable.kill();
    }
    catch (Throwable t) {
      return saveStatus(-6, t);
    }

    return 0;
  }

}

/**
 * Interrogate the status (exit code) of a Java main thread
 *
 */
private class _JMainInfoOperation extends _BaseJMainObject {

	/**
	 * Class constructor
	 */
	public _JMainInfoOperation (Node aNode) { super(); parseAttributes(aNode); }

	/**
	 * Parse and execute the operation
	 */
	int parseAttributes (Node aNode)
	{
		int retVal = super.parseAttributes(aNode);
		if (retVal != 0) return retVal;

		// Get the thread object.
		if (refStr == null) {
		  return missingAttribute("ref");
		} else if (runnable == null) {
			return saveStatus(-8,
				"ref \""+refStr+"\" not found");
		}

		String exitCodeStr = _GetAttribute(aNode,"exitcode");
		String isAliveStr = _GetAttribute(aNode,"is_running");

		if (exitCodeStr == null && isAliveStr == null) {
			return saveStatus(-2,
				"Either exitcode or is_running must be specified");
		}

		// Process request.
		if (exitCodeStr != null) {
			if (!isGoodSymbol(exitCodeStr))
				return badSymbol(exitCodeStr);
			newLongSymbol(exitCodeStr,runnable.exitStatus());
		}
		if (isAliveStr != null) {
			if (!isGoodSymbol(isAliveStr))
				return badSymbol(isAliveStr);
			newLogicalSymbol(isAliveStr,fIsRunning);
		}

		return 0;

	}

}

/**
 * Forcefully kill a procedural (Java) thread
 *
 */
private class _KillJMainOperation extends _BaseJMainObject {

	/**
	 * Class constructor
	 */
	public _KillJMainOperation (Node aNode) {
		super();
		int status = parseAttributes(aNode);
		if (status == 0)
			execute();
	}

	/**
	 * Parse and execute the operation
	 */
	int parseAttributes (Node aNode) {
		int retVal = super.parseAttributes(aNode);
		if (retVal != 0)
			return retVal;
		// Get the thread object.
		if (refStr == null) {
			return missingAttribute("ref");
		} else if (runnable == null) {
			return saveStatus(-8,
					"ref \""+refStr+"\" not found");
		}
		return 0;

	}

	void execute () {
		runnable.kill(); // Forcibly terminate the thread
		// Once removed, later operations on this ref report it as not found.
		_threadList.remove(refStr); // Remove thread from the reference table
	}

}

} /* XMLFileGenerator */
