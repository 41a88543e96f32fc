package com.lorsalix.util;

import java.util.List;
import java.util.Vector;

/**

   ExecRunLineResults contains results from
   {@link com.lorsalix.util.ExecContext#RunLineOutputCommand} calls.

   */

public class ExecRunLineResults
{
  public  static final String        version_string 
    = "$Id: ExecRunLineResults.java,v 1.1 2009/07/17 00:17:43 jdoe Exp $";

  //
  // Member variables
  //

  /**
   * Process returned from RT.exec in a RunCommand*() method.
   */
  protected Process process;

  /**
   * stdout from the process.
   */
  protected List 		stdout;
  /**
   * Holds the stdout reader's Throwable. Null means the reader finished without one, or nothing
   * was set yet.
   */
  protected Throwable 		stdout_exception;

  /**
   * stderr from the process.
   */
  protected List		stderr;
  protected Throwable		stderr_exception;

  //
  // Constructors
  //

  public ExecRunLineResults()
  {
    this((Process) null, (List) null, (List) null);
  }


  public ExecRunLineResults(Process process)
  {
    this(process, (List) null, (List) null);
  }


  public ExecRunLineResults(Process process, List stdout)
  {
    this(process, stdout, (List) null);
  }


  public ExecRunLineResults(Process process, List stdout, List stderr)
  {
    this.process 		= process;
    // stdout is never null after construction unless setStdOut later passes null. stderr keeps
    // whatever was given, null included.
    this.stdout 		= (stdout != null) ? stdout: new Vector();
    this.stderr 		= stderr;

    this.stdout_exception	= null;
    this.stderr_exception	= null;
  }

  //
  // Accessors
  //
  
  /**
   * Retrieves the process object for the command.
   */
  public Process getProcess()
  {
    return process;
  }


  /**
   * Attempts to retrieve the process's exit value, blocking
   * until the process has terminated.  Returns -1 if there is no process
   * or the wait is interrupted.
   *
   * @see java.lang.Process#waitFor
   */

  @SuppressWarnings("unchecked")
  public int getExitValue()
  {
    // -1 comes back when there is no process or the wait is interrupted.
    if (process != null)
    {
      try
      {
	return process.waitFor();
      }
      catch (InterruptedException t)
      {
	// The interrupt ends the wait, and the thread's interrupt status is restored.
	Logger.LogInformative(t);
	Thread.currentThread().interrupt();
      }
    }

    return -1;
  }


  /**
   * Returns the value of the stdout field.
   */
  public List getStdOut()
  {
    return stdout;
  }


  /**
   * Returns the value of the stdout_exception field
   */
  public Throwable getStdOutException()
  {
    return stdout_exception;
  }


  /**
   * Returns the value of the stderr field.
   */
  public List getStdErr()
  {
    return stderr;
  }

  /**
   * Retrieve a stderr_exception
   */
  public Throwable getStdErrException()
  {
    return stderr_exception;
  }

  /**
   * Sets the stdout list.
   */
  public void setStdOut(List list)
  {
    stdout = list;
  }


  /**
   * Sets the stdout_exception
   */
  public void setStdOutException(Throwable exception)
  {
    stdout_exception = exception;
  }


  /**
   * Sets the stderr list.
   */
  public void setStdErr(List list)
  {
    stderr = list;
  }


  public void setStdErrException(Throwable exception)
  {
    stderr_exception = exception;
  }

}
