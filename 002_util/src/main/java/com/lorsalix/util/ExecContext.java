package com.lorsalix.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**

   ExecContext -- context in which to execute commands, consisting
   primarily of the environment set and the current working directory.

   <P>
   This is just a wrapper around java.lang.Runtime.
   The wrapper provides three basic functions:

   <OL>
   <LI> Uses ExecParse to parse command strings into token sequences.
   Command utilities provided by Runtime expect pre-tokenized commands.
   <LI> Provides error handling: by default errors result in a null return
   value and a thrown exception results in messages logged via Logger.
   <LI> Provides convenience utilities for background processes.
   </OL>

   */
public class ExecContext
{
  public  static final String        version_string 
    = "$Id: ExecContext.java,v 1.1 2009/07/17 00:17:43 jdoe Exp $";

  //
  // Default search paths: UNIX-only
  //

  public static final int	DefaultLogLevel		= Logger.Warning;
  /**
   * Fallback directories searched by findCommand after the PATH-derived list finds nothing. Every
   * entry is absolute, so cwd never changes them.
   */
  public static final File      	DefaultPathList[]	
    = new File[] {
       new File("/bin"),
       new File("/usr/bin"),
       new File("/sbin"),
       new File("/usr/sbin"),
       new File("/usr/local/bin")
      };
  public static final String[]	EchoPathCmd	= new String[] 
    { "echo",  "$PATH" };
  /**
   * Cached as path_list when no PATH value can be found. Later findCommand calls then skip the
   * lookup and go straight to DefaultPathList.
   */
  public static final File	EmptyPathList[]	
    = new File[0];
  public static final String	PathSeparator	 
    = System.getProperty("path.separator");

  /** 
   * Time interval (in milliseconds) at which the 
   * {@link com.lorsalix.util.ExecContext#RunLineOutputCommand}
   * method will check for command completion.
   */
  public static final long 	RLOC_PollInterval
    = 5000L;

  /**
   * Built during static initialization, before RT is assigned. This works only because the
   * constructor reads nothing but the compile-time constant DefaultLogLevel. Its path_list cache
   * is shared by every FindCommand call.
   */
  protected static final ExecContext DefaultEnvironment
    = new ExecContext();

  //
  // Class variables
  //
  
  protected static final Runtime	RT		= Runtime.getRuntime();

  //
  // Instance variables
  //

  protected String[] 	envp;
  /**
   * Null means the JVM's own working directory. findCommand also uses it to resolve relative PATH
   * entries.
   */
  protected File	cwd;
  protected int		log_level;
  /**
   * Null until the first findCommand call, then kept. setEnvironment and setWorkingDir leave it as
   * it is.
   */
  protected volatile File	path_list[];

  //
  // Class methods
  //

  /**
   * Simple form for executing a command string with the 
   * default environment.  The default logging level (2) is used.
   *
   * @see #RunCommand(String[], String[], File)
   * @see com.lorsalix.util.ExecParse#ParseCommand(String)
   */
  public static Process RunCommand(String command)
  {
    // ParseCommand returns null for empty, whitespace-only or badly quoted input, which RunCommand
    // turns into a null Process. A null command string throws here, before any try block is
    // reached.
    return RunCommand(ExecParse.ParseCommand(command),
		      (String[]) null,
		      (File) null,
		      DefaultLogLevel);
  }

  /**
   * Simple form for executing a command string with the
   * default environment.  This is primarily useful for temporarily
   * changing the logging level for the command.
   *
   * @see #RunCommand(String[], String[], File)
   * @see com.lorsalix.util.ExecParse#ParseCommand(String)
   */
  public static Process RunCommand(String command, int log_level)
  {
    return RunCommand(ExecParse.ParseCommand(command),
		      (String[]) null,
		      (File) null,
		      log_level);
  }

  /**
   * Simple form for executing with the default environment.
   * The default logging level (2) is used.
   *
   * @see #RunCommand(String[], String[], File)
   */
  public static Process RunCommand(String[] command_and_args)
  {
    return RunCommand(command_and_args,
		      (String[]) null,
		      (File) null,
		      DefaultLogLevel);
  }

  /**
   * Simple form for executing with the default environment.
   * This is primarily useful for temporarily changing the logging level
   * for the command.
   *
   * @see #RunCommand(String[], String[], File)
   */
  public static Process RunCommand(String[] command_and_args, int log_level)
  {
    return RunCommand(command_and_args, 
		      (String[]) null, 
		      (File) null,
		      log_level);
  }

  /**
   * Simple form for executing with the default logging level (2).
   *
   * @see #RunCommand(String[], String[], File, int)
   */
  public static Process RunCommand(String[] command_and_args,
				   String[] envp, File cwd)
  {
    return RunCommand(command_and_args, envp, cwd, DefaultLogLevel);
  }


  /**
   * Invokes <code>Runtime.exec</code> to execute a command.
   * Returns <code>null</code> if command_and_args is null or empty,
   * or if an exception is thrown.
   *
   * @param	command_and_args	Command, along with any arguments.
   *				<code>command_and_args[0]</code>
   *				should contain an absolute path.
   * @param	envp			Environment to set.
   * @param	cwd			Working directory (null is process' cwd),
   *				specified by an absolute path.
   */
  public static Process RunCommand(String[] command_and_args,
				   String[] envp, File cwd, int log_level)
  {
    // Any Throwable, Errors included, becomes a logged null return instead of propagating.
    try
    {
      // Rejected quietly: nothing is logged for a null or empty array.
      if ((command_and_args == null)
	  || (command_and_args.length <= 0))
      {
	return null;
      }

      // No shell is involved, so wildcards and redirection characters in the tokens reach the
      // program literally. A null envp inherits this process's environment, and a null cwd uses
      // the JVM's working directory.
      Process ret_val	
	= RT.exec(command_and_args, envp, cwd);

      return ret_val;
    }
    catch (Throwable t)
    {
      // Reached only after the length check has passed, so index 0 exists.
      Logger.LogIt(log_level, 
		   "Exception thrown executing " + command_and_args[0]);
      Logger.LogIt(log_level, t);

      return null;
    }
  }


  //

  /**
   * Simple form with default environment and default logging level.
   *
   * @see #RunLineOutputCommand(List, List, String[], String[], File, int)
   */
  public static ExecRunLineResults RunLineOutputCommand(List stdout, 
							List stderr,
							String command)
  {
    return RunLineOutputCommand(stdout,
				stderr,
				ExecParse.ParseCommand(command),
				(String[]) null, 
				(File) null, 
				DefaultLogLevel);
  }


  /**
   * Simple form with only default environment.
   *
   * @see #RunLineOutputCommand(List, List, String)
   */
  public static ExecRunLineResults RunLineOutputCommand(List stdout, 
							List stderr,
							String command,
							int log_level)
  {
    return RunLineOutputCommand(stdout,
				stderr,
				ExecParse.ParseCommand(command),
				(String[]) null, 
				(File) null, 
				log_level);
  }


  /**
   * Simple form with default environment and default logging level.
   *
   * @see #RunLineOutputCommand(List, List, String[])
   */
  public static ExecRunLineResults RunLineOutputCommand(List stdout, 
							List stderr,
							String[] command_and_args)
  {
    return RunLineOutputCommand(stdout,
				stderr,
				command_and_args, 
				(String[]) null, 
				(File) null, 
				DefaultLogLevel);
  }


  /**
   * Simple form with only default environment.
   *
   * @see #RunLineOutputCommand(List, List, String[])
   */
  public static ExecRunLineResults RunLineOutputCommand(List stdout, 
							List stderr,
							String[] command_and_args,
							int log_level)
  {
    return RunLineOutputCommand(stdout,
				stderr,
				command_and_args, 
				(String[]) null, 
				(File) null, 
				log_level);
  }


  /**
   * Simple form with default logging level.
   *
   * @see #RunLineOutputCommand(List, List, String[])
   */
  public static ExecRunLineResults RunLineOutputCommand(List stdout, 
							List stderr,
							String[] command_and_args,
							String[] envp, 
							File cwd)
  {
    return RunLineOutputCommand(stdout,
				stderr,
				command_and_args, 
				envp, 
				cwd, 
				DefaultLogLevel);
  }


  /** 
   * Runs a command, captures the output as an array of Strings with
   * line boundaries obeyed.  Does not spawn a shell, command arguments
   * must already be separated into individual elements of 
   * <code>command_and_args</code>.  This method <em>does</em> handle
   * reading script output, however, not just executable binaries.
   * The method is synchronous.  If the command generates a lot of
   * output, the method might not return very quickly which could cause
   * you to run out of memory.
   *
   * @param	stdout			Container in which to store
   *				lines read from stdout.  This should be
   *				an empty <code>java.util.List</code>.
   *				If the parameter is null the method will
   *				create a container of its own.
   * @param	stderr			Container in which to store
   *				lines read from stderr.  This should be
   *				an empty <code>java.util.List</code>.
   * @param	command_and_args	Command arguments, exactly as
   *				sent to {@link #RunCommand(String[], String[], File)}.
   * @param	envp			Environment to set (null for default).
   * @param	cwd			Working directory (null is process' cwd).
   *
   * @return			Results of the command in a
   *				{@link com.lorsalix.util.ExecRunLineResults} 
   *				container, or <code>null</code> if the
   *				command could not be started.
   */
  public static ExecRunLineResults RunLineOutputCommand(List stdout, 
							List stderr,
							String[] command_and_args,
							String[] envp, 
							File cwd, 
							int log_level)
  {
    // Null comes back only when the process could not be started. Once it has started, a result is
    // returned even if reading failed.
    ExecRunLineResults ret_val
      = null;

    Process p
      = RunCommand(command_and_args, envp, cwd, log_level);

    if (p != null) 
    {
      // Nothing is written to the child, so its stdin is closed and readers of it see end of input.
      try
      {
	p.getOutputStream().close();
      }
      catch (IOException ioe)
      {
	Logger.LogIt(log_level, ioe);
      }

      // A null stdout list is replaced by a new Vector inside ExecRunLineResults. A null stderr is
      // passed on as null.
      ret_val
	= new ExecRunLineResults(p, stdout, stderr);

      // Both pipes are read while the child runs, so a full buffer on one does not hold up the
      // other.
      LineStreamReader lsr_stdout
	= new LineStreamReader(p.getInputStream(),
			       command_and_args[0] + " stdout",
			       ret_val.getStdOut());
      LineStreamReader lsr_stderr
	= new LineStreamReader(p.getErrorStream(),
			       command_and_args[0] + " stderr",
			       ret_val.getStdErr());

      // The stdout reader always gets level 6; log_level only reaches the stderr reader.
      lsr_stdout.spawnReadLinesThread(Logger.Silent);
      lsr_stderr.spawnReadLinesThread(log_level);

      // Check once every RLOC_PollInterval milliseconds to see if the threads
      // are done

      boolean interrupted = false;
      while (lsr_stdout.runningReaderThread() || lsr_stderr.runningReaderThread())
      {
	// Each pass sleeps the full interval before rechecking. A command that finishes in 100 ms can
	// therefore still take about 5000 ms to return.
	try
	{
	  Thread.sleep(RLOC_PollInterval);
	}
	catch (InterruptedException ie)
	{
	  // An interrupt ends the wait. The thread's interrupt status is restored below so callers can
	  // see it.
	  interrupted = true;
	  break;
	}
	catch (Throwable t)
	{
	  Logger.LogIt(log_level, "Unexpected exception thrown while waiting:");
	  Logger.LogIt(log_level, t);
	  continue;
	}
      }

      if (interrupted)
      {
	// The readers are left running, and the result holds the lines read so far.
	Thread.currentThread().interrupt();
      }
      else
      {
	// Both readers have already stopped, so these joins should return at once. Any Throwable a
	// reader hit is stored in the result rather than thrown.
	ret_val.setStdOutException(lsr_stdout.waitForReaderThread(5000L));
	ret_val.setStdErrException(lsr_stderr.waitForReaderThread(5000L));
      }
    }

    return ret_val;
  }

  //

  /**
   * Simple form with default environment and default logging level.
   *
   * @see #LineOutputCommand(String[])
   */
  public static String[] LineOutputCommand(String command)
  {
    return LineOutputCommand(ExecParse.ParseCommand(command), 
			     (String[]) null, (File) null, DefaultLogLevel);
  }


  /**
   * Simple form with only the default environment.
   *
   * @see #LineOutputCommand(String[])
   */
  public static String[] LineOutputCommand(String command,
					   int log_level)
  {
    return LineOutputCommand(ExecParse.ParseCommand(command),
			     (String[]) null,
			     (File) null,
			     log_level);
  }


  /**
   * Simple form with the default environment and default logging level.
   *
   * @see #LineOutputCommand(String[], int)
   */
  public static String[] LineOutputCommand(String[] command_and_args)
  {
    return LineOutputCommand(command_and_args, 
			     (String[]) null, (File) null, DefaultLogLevel);
  }


  /**
   * Simple form with only the default environment.
   *
   * @see #LineOutputCommand(String[], String[], File)
   */
  public static String[] LineOutputCommand(String[] commands,
					   int log_level)
  {
    return LineOutputCommand(commands, 
			     (String[]) null, (File) null, log_level);
  }


  /**
   * Simple form with only the default logging level.
   *
   * @see #LineOutputCommand(String[], int)
   */
  public static String[] LineOutputCommand(String[] command_and_args,
					   String[] envp, File cwd)
  {
    return LineOutputCommand(command_and_args, 
			     envp, cwd, DefaultLogLevel);
  }


  /** 
   * Runs a command, captures the output as a <code>String</code> array
   * of lines.  Line boundaries are obeyed.
   * This method returns <code>null</code> if any exceptions are
   * thrown.
   * Does not spawn a shell, command arguments
   * must already be separated into individual elements of 
   * <code>command_and_args</code>.  This method <em>does</em> handle
   * reading script output, however, not just executable binaries.
   * The method is synchronous and will not return until the
   * command exits.
   * All of the output from the child is read into memory, so
   * output larger than your virtual memory
   * probably won't be handled well.
   *
   * @param	command_and_args	Command arguments, exactly as
   *				sent to {@link #RunCommand(String[], String[], File)}.
   * @param	envp			Environment to set (null for default).
   * @param	cwd			Working directory (null is process' cwd).
   */
  public static String[] LineOutputCommand(String[] command_and_args,
					   String[] envp, File cwd,
					   int log_level)
  {
    return LineOutputCommand(command_and_args,
			     envp, cwd, log_level, true);
  }

  /**
   * If <code>no_errors</code> is set, this method expects the command to
   * return a sensible return code (must be 0 if successful).
   * Otherwise, it returns null.
   */

  @SuppressWarnings("unchecked")
  static public String[] LineOutputCommand(String[] command_and_args,
					   String[] envp, File cwd,
					   int log_level, boolean no_errors)
  {
    String[] ret_val
      = null;

    ExecRunLineResults results
      = RunLineOutputCommand(null, null,
			     command_and_args, 
			     envp, 
			     cwd,
			     log_level);
    // Stays null when the command did not start, which makes the method return null.
    List stdout = null;

    if (results != null)
    {
      stdout = results.getStdOut();

      if (no_errors)
      {
	// Blocks until the child exits, unless the wait was interrupted. Its output has already been
	// fully read, so the child cannot be stuck on a full pipe here.
	int exit_value = results.getExitValue();
	Throwable exception = null;

	exception = results.getStdOutException();

	Logger.LogInformative("LineOutputCommand " + command_and_args[0] + " exit value: " + results.getExitValue());

	if (exception != null) {
	  Logger.LogInformative(exception);
	}

	// Captured lines are discarded if reading failed or the exit code is nonzero. The null alone
	// does not say which of the two happened.
	if (exception != null || exit_value != 0) stdout = null;
      }
    }

    if (stdout != null)
    {
      // A command that printed nothing yields a zero-length array, not null, so empty output stays
      // distinct from failure.
      ret_val 
	= new String[stdout.size()];

      for (int i = 0; i < ret_val.length; i++)
      {
	// List entries are SavedLine records; only their line text is copied out.
	LineStreamReader.SavedLine line = (LineStreamReader.SavedLine) stdout.get(i);
	ret_val[i] = line.line;
      }
    }
    
    return ret_val;
  }


  /**
   * Searches for a given command in on the default environment's
   * path list.  
   *
   * @param	command		Command for which to search.
   *
   * @return		<code>File</code> that directly identifies the
   *		command if it is found, otherwise returns
   *		<code>null</code>.
   */

  public static File FindCommand(String command)
  {
    // Uses the shared DefaultEnvironment, so the path list found on the first call is reused by
    // every later call.
    return DefaultEnvironment.findCommand(command);
  }

  //
  // Instance methods
  //
  

  /**
   * Constructor with null environment, current process working directory.
   */
  public ExecContext()
  {
    this((String[]) null, (File) null, DefaultLogLevel);
  }

  /**
   * Constructor
   *
   * @param	envp		Environment to set.
   * @param	cwd		Working directory (null is process' cwd),
   *				specified by an absolute path.
   */
  public ExecContext(String[] envp, File cwd)
  {
    this(envp, cwd, DefaultLogLevel);
  }

  /**
   * Constructor with null environment, current process working directory.
   */
  public ExecContext(int log_level)
  {
    this((String[]) null, (File) null, log_level);
  }

  /**
   * Constructor
   *
   * @param	envp		Environment to set.
   * @param	cwd		Working directory (null is process' cwd),
   *				specified by an absolute path.
   */
  public ExecContext(String[] envp, File cwd, int log_level)
  {
    this.envp		= envp;
    this.cwd		= cwd;
    this.log_level	= log_level;
    // Null marks the search path as not yet looked up; findCommand fills it on demand.
    this.path_list	= null;
  }

  /**
   * Retrieves the environment store in this object.
   */
  public String[] getEnvironment()
  {
    return envp;
  }

  /**
   * Resets the environment
   */
  public void setEnvironment(String[] new_envp)
  {
    envp = new_envp;
  }

  /**
   * Retrieves working directory
   */
  public File getWorkingDir()
  {
    return cwd;
  }

  /**
   * Returns working dir as a path string, or null if cwd is null
   */
  public String getWorkingDirPath()
  {
    String ret_val = null;

    if (cwd != null)
    {
      ret_val = cwd.getPath();
    }

    return ret_val;
  }

  /**
   * Sets working directory.
   */
  public void setWorkingDir(File new_cwd)
  {
    cwd = new_cwd;
  }

  /**
   * Sets working directory to the given path.
   */
  public void getWorkingDirPath(String new_path)
  {
    File new_cwd = null;

    // A null path clears cwd, so later commands run in the JVM's working directory.
    if (new_path != null)
    {
      new_cwd = new File(new_path);
    }

    setWorkingDir(new_cwd);
  }

  /**
   * Retrieves logging level
   */
  public int getLogLevel()
  {
    return log_level;
  }

  /**
   * Sets logging level
   */
  public void settLogLevel(int new_log_level)
  {
    log_level = new_log_level;
  }

  /**
   * Sets logging level given logging level name.
   */
  public void settLogLevel(String log_level_name)
  {
    settLogLevel(Logger.LogLevelValue(log_level_name));
  }

  //

  /**
   * Simple form to run the command with the environment this class instance.
   *
   * @see #runCommand(String[])
   */
  public Process runCommand(String command)
  {
    return RunCommand(ExecParse.ParseCommand(command),
				envp,
				cwd,
				log_level);
  }


  /**
   * Simple form to run the command given a command and set of arguments.
   */
  public Process runCommand(String[] command_and_args)
  {
    return RunCommand(command_and_args,
		      envp,
		      cwd,
		      log_level);
  }

  //

  /**
   * Simple form to run the command with the environment this class instance.
   *
   * @see #runLineOutputCommand(String[], List, List)
   */
  public ExecRunLineResults runLineOutputCommand(String command,
						 List stdout)
  {
    return RunLineOutputCommand(stdout,
				null,
				ExecParse.ParseCommand(command),
				envp,
				cwd,
				log_level);
  }


  /**
   * Simple form to run the command with the environment this class instance.
   *
   * @see #runLineOutputCommand(String[], List, List)
   */
  public ExecRunLineResults runLineOutputCommand(String command,
						 List stdout, List stderr)
  {
    return RunLineOutputCommand(stdout,
				stderr,
				ExecParse.ParseCommand(command),
				envp,
				cwd,
				log_level);
  }


  /**
   * Simple form to run the command with the environment this class instance.
   *
   * @see #runLineOutputCommand(String[], List, List)
   */
  public ExecRunLineResults runLineOutputCommand(String[] command_and_args,
						 List stdout)
  {
    return RunLineOutputCommand(stdout,
				null,
				command_and_args,
				envp,
				cwd,
				log_level);
  }

  /** 
   * Runs a command, captures the output as an array of Strings with
   * line boundaries obeyed.  Does not spawn a shell, command arguments
   * must already be separated into individual elements of 
   * <code>command_and_args</code>.  This method <em>does</em> handle
   * reading script output, however, not just executable binaries.
   * The method is synchronous.  If the command generates a lot of
   * output, the method might not return very quickly which could cause
   * you to run out of memory.
   *
   * @param	command_and_args	Command arguments
   * @param	stdout			Container in which to store
   *				lines read from stdout.  This should be
   *				an empty <code>java.util.List</code>.
   *				If the parameter is null the method will
   *				create a container of its own.
   * @param	stderr			Container in which to store
   *				lines read from stderr.  This should be
   *				an empty <code>java.util.List</code>.
   *
   * @return			Results of the command in a
   *				{@link com.lorsalix.util.ExecRunLineResults} 
   *				container, or <code>null</code> if the
   *				command could not be started.
   */
  public ExecRunLineResults runLineOutputCommand(String[] command_and_args,
						 List stdout, List stderr)
  {
    return RunLineOutputCommand(stdout,
				stderr,
				command_and_args,
				envp,
				cwd,
				log_level);
  }


  //

  /**
   * Simple form to run the command with the environment this class instance.
   *
   * @see #lineOutputCommand(String[])
   */
  public String[] lineOutputCommand(String command)
  {
    return LineOutputCommand(ExecParse.ParseCommand(command),
					envp,
					cwd,
					log_level);
  }

  /**
   * Simple form to run the command with the environment this class instance.
   *
   * @see #LineOutputCommand(String[], String[], File, int)
   */
  public String[] lineOutputCommand(String[] command_and_args)
  {
    return LineOutputCommand(command_and_args,
					envp,
					cwd,
					log_level);
  }

  //

  /**
   * Searches for a given command.  If <code>command</code> itself names
   * an existing, readable, non-empty file, that file is returned.
   * Otherwise the search path is taken from, in order of preference:
   * <ol>
   * <li> This process' "PATH" system property.
   * <li> The process' "PATH" environment variable.
   * <li> The output of running "echo $PATH" in this context.
   * </ol>
   * The resulting list (split on the path separator) is cached in
   * {@link #path_list}.  Relative entries are resolved against
   * {@link #cwd} if it is set.  If the command is not found there,
   * the default package path list is searched.
   *
   * @param	command		Command for which to search.
   *
   * @return		<code>File</code> identifying
   *		the command if it is found, otherwise returns
   *		<code>null</code>.
   */

  public File findCommand(String command)
  {
    //
    // check to see if command already names an executable file
    //

    File cmd_file
      = new File(command);

    // Checked before any path search. File resolves a relative name against the JVM's working
    // directory, not cwd, so a bare "ls" is returned here if such a file exists there.
    if (exe_check(cmd_file))
    {
      return cmd_file;
    }

    //
    // Get path list
    //

    if (path_list == null)
    {
      // Try this process' PATH property

      String path = System.getProperty("PATH");

      // If that's not available, try getenv().

      if (path == null)
      {
	try
	{
	  // getenv can throw a SecurityException when a security manager denies access. The exception
	  // is logged and path stays null.
	  path = System.getenv("PATH");
	}
	catch (Throwable t)
	{
	  Logger.LogIt(log_level, t);
	}
      }

      // If that doesn't work we have to try the hard way

      if (path == null)
      {
	// Runs with this context's environment and cwd. The output counts only if the command exits
	// with 0 and prints exactly one line.
	String[] lines = lineOutputCommand(new String[] { "/bin/sh", "-c", "echo $PATH" });
	if (lines != null && lines.length==1) path = lines[0];
      }

      if (path != null)
      {
	// split takes a regex, but ":" and ";" have no special meaning in one. For example,
	// "/bin:/usr/bin" gives two entries. Trailing empty fields are dropped, while "/bin::/usr/bin"
	// yields an empty middle entry.
	String[] path_str_list
	  = path.split(File.pathSeparator);

	File[] new_list
	  = new File[path_str_list.length];

	for (int i = 0; i < path_str_list.length; i++)
	{
	  new_list[i]
	    = new File(path_str_list[i]);
	}

	path_list
	  = new_list;
      }
      else
      {
	// Caching the empty list means PATH is never looked up again for this context.
	path_list = EmptyPathList;
      }
    }

    //
    // Look in path list first
    //

    File ret_val
      = findCommand(command,
		    path_list);

    //
    // If that didn't work, try the default path list
    //

    if (ret_val == null)
    {
      // Also reached when path_list is empty. DefaultPathList holds absolute paths, so cwd plays
      // no part.
      ret_val
	= findCommand(command,
		      DefaultPathList);
    }

    return ret_val;
  }

  /**
   * Returns the first match in list order. Returns null when search_list is null or nothing
   * matches.
   */
  protected File findCommand(String command, File[] search_list)
  {
    File ret_val
      = null;

    if (search_list != null)
    {
      for (int i = 0; i < search_list.length; i++)
      {
	Logger.LogTrivial(" Looking for \"" 
			  + command
			  + "\" in " 
			  + search_list[i].getPath());

	File path_dir
	  = search_list[i];

	// Relative entries follow this context's cwd when it is set; an empty entry then names cwd
	// itself. Without cwd, File resolves them on its own.
	if (cwd != null
	    && ! path_dir.isAbsolute())
	{
	  path_dir
	    = new File(cwd, path_dir.getPath());
	}

	File candidate
	  = new File(path_dir, command);

	if (exe_check(candidate))
	{
	  ret_val
	    = candidate;
	  break;
	}
      }
    }

    return ret_val;
  }

  /**
   * Tests only existence, readability, non-zero size and not being a directory. Execute permission
   * is not part of the test, so any readable non-empty file with the right name matches.
   */
  protected boolean exe_check(File exe_file)
  {
    return exe_file.exists()
      && exe_file.canRead()
      && exe_file.length() > 0
      && !exe_file.isDirectory();
  }
}
