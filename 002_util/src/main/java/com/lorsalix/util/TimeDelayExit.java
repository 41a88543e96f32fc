package com.lorsalix.util;

public class TimeDelayExit extends Thread 
{
    public static final String version_string = 
	"$Id: TimeDelayExit.java,v 1.2 2007/02/22 20:56:58 rroe Exp $";

    public static final boolean DefaultDaemon   = true;
    public static final long    DefaultDelay    = 300000L;  // 5 min
    public static final int     DefaultExit     = -1;

    private long delay;
    private int  exit_code;

    /** Starts a thread that exits the process after the default delay. */
    public TimeDelayExit()
    {
        this(DefaultDelay, DefaultExit, DefaultDaemon);
    }

    /** Starts a thread that exits the process after the given delay. */
    public TimeDelayExit(long delay)
    {
        this(delay, DefaultExit, DefaultDaemon);
    }

    /** Starts a thread that exits the process after the given delay. */
    public TimeDelayExit(long delay, int exit_code)
    {
        this(delay, exit_code, DefaultDaemon);
    }

    /** Starts a thread that exits the process after the given delay. */
    public TimeDelayExit(long delay, int exit_code, boolean daemon)
    {
        this.delay    = delay;
        this.exit_code = exit_code;

        // setDaemon must precede start(), which would otherwise throw IllegalThreadStateException.
        // As a daemon, this thread alone does not keep the JVM alive.
        setDaemon(daemon);
        setName("TimeDelayExit(" + delay + ")");
        setPriority(MAX_PRIORITY); 

        // The thread starts inside the constructor, so any subclass constructor body runs after
        // the countdown has begun.
        start();
    }

    public void run() 
    {
        Utilities.WaitFor(delay);
        exit();
    }

    public void exit()
    {
        // Terminates the whole JVM with exit_code, -1 by default.
        System.exit(exit_code);
    }

    public static void main(String[] argv)
    {
        // Self-test: the process should end after the 5 minute default. The message prints only if
        // no exit happened within 10 minutes.
        new TimeDelayExit();
        yield();
        Logger.LogThreads();
        Utilities.WaitFor(600000L);
        System.err.println("Did not exit as expected!");
    }
}
