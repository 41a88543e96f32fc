package com.lorsalix.util;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * Provide a thread that monitors a single file for changes.
 */
public class FileWatcher extends Logger {

  public static final String version_string = "$Id: FileWatcher.java,v 1.2 2009/06/04 22:49:56 devuser Exp $";

  public final static boolean DefaultIsDaemon = true;
  public final static long DefultPollInterval = 30000;

  protected final Vector callbacks = new Vector();

  protected final File file;

  protected boolean is_daemon = DefaultIsDaemon;

  /**
   * Baseline for change detection. File.length and lastModified return 0 for a missing file.
   */
  protected boolean saved_exist;
  protected long    saved_size;
  protected long    saved_time;

  protected Monitor monitor = null;
  protected long poll_interval = DefultPollInterval;

  public FileWatcher (String path_to_watch)
  {
    this (new File (path_to_watch));
  }

  public FileWatcher (File file_to_watch)
  {
    file = file_to_watch;

    // The state at construction is the baseline and never triggers a callback.
    save_file_state();
  }

  /**
   * Save the current state of the watched file.
   */
  protected synchronized void save_file_state()
  {
    saved_exist = file.exists();
    saved_size  = file.length();
    saved_time  = file.lastModified();
  }

  /**
   * Check the file state and if different make call backs via file_changed and
   * any registered file watcher notify callbacks.
   */
  public void check_file_state()
  {
    boolean changed = false;

    boolean old_exist;
    long old_size;
    long old_time;

    // Minimize sync lock and still make it possible for
    // callbacks to access our name, etc ...

    synchronized (this) {

      old_exist   = saved_exist;
      old_size    = saved_size;
      old_time    = saved_time;

      // The snapshot and the comparison happen together under the lock. Callbacks run outside it
      // so they can call synchronized methods.
      save_file_state();

      // A rewrite with the same size and the same timestamp goes unnoticed.
      changed = (old_exist != saved_exist) || (old_size != saved_size) || (old_time != saved_time);
    }

    if (changed) {

      // Make the callback to our subclasses.

      try {

        // The subclass hook runs first, then registered notifiers. A throw from one is logged and
        // does not stop the rest.
        file_changed (old_exist, old_size, old_time);

      } catch (Throwable t) {

        logError (t);
      }

      // Make the callbacks to and registered file watch notify handlers.

      Iterator iter = get_notify_list();

      while (iter.hasNext()) {

        FileWatcherNotify notify = (FileWatcherNotify) iter.next();

        try {

          notify.file_changed (file, old_exist, old_size, old_time);

        } catch (Throwable t) {

          logError (t);
        }
      }
    }
  }

  /**
   * File status changed callback. Subclasses which implement should call this to log it :-)
   */
  protected void file_changed (boolean old_exist, long old_size, long old_time)
  {
    logTrivial ("File state changed for " + file
                + " exist: " + file.exists() + " was: " + old_exist
                + " size: " + file.length() + " was: " + old_size
                + " time: " + file.lastModified() + " was: " + old_time );
  }

////////////////////////////////////////////////////////////////////////////////
// Notify list support . . .

  /**
   * Register another object to be notified of file changes.
   */
  public void add_notify (FileWatcherNotify notify)
  {
    synchronized (callbacks) {

      // Duplicates, as judged by equals, are ignored.
      if (!callbacks.contains (notify)) callbacks.add (notify);
    }
  }

  /**
   * Remove a file change notification callback.
   */
  public void remove_notify (FileWatcherNotify notify)
  {
    synchronized (callbacks) {

      callbacks.remove (notify);
    }
  }

  /**
   * Get an iterator over a copy of the callback list, i.e., add and removal of callbacks
   * occurs immediately, but may be called one additional time for a notify added and removed.
   */
  public Iterator get_notify_list()
  {
    Iterator ret_val;

    synchronized (callbacks) {

      // Callbacks iterate a copy, so they can add or remove notifiers during a notification round.
      Vector copy_of_callbacks = new Vector (callbacks);

      ret_val = copy_of_callbacks.iterator();
    }

    return ret_val;
  }

////////////////////////////////////////////////////////////////////////////////
// Setters and getters ...

  public synchronized boolean get_daemon ()
  {
    return is_daemon;
  }

  public synchronized void set_daemon (boolean value)
  {
    is_daemon = value;

    if (monitor != null) monitor.setDaemon (is_daemon);
  }

  public synchronized long get_poll_interval ()
  {
    return poll_interval;
  }

  public synchronized void set_poll_interval (long interval)
  {
    poll_interval = interval;
  }

////////////////////////////////////////////////////////////////////////////////
// Start and stop operations

  public synchronized void start ()
  {
    // Does nothing while a monitor is set. After stop, a new thread starts only once the old run()
    // has cleared monitor.
    if (monitor == null) {

      monitor = new Monitor();

      monitor.start();
    }
  }

  public synchronized void stop ()
  {
    if (monitor != null) monitor.terminate();
  }

////////////////////////////////////////////////////////////////////////////////

  public synchronized String get_path_string ()
  {
    return file.getPath();
  }

////////////////////////////////////////////////////////////////////////////////
// The monitor . . .

  private static long ThreadCounter = 0;

  protected class Monitor extends LoggerThread {

    public Monitor()
    {
      // Gives each monitor thread a distinct name.
      super ("FileWatcherMonitor" + (++ThreadCounter));

      this.setDaemon (is_daemon);
    }

    public void run()
    {
      try {

        while (!terminated()) {

          check_file_state();

          try {

            // poll_interval is reread every loop, so set_poll_interval applies from the next
            // sleep. An interrupt only ends the sleep early.
            sleep (poll_interval);

          } catch (InterruptedException ignored) {

          }
        }

      } catch (Throwable t) {

        logError (t);
      }

      synchronized (FileWatcher.this) {

        // Clears the field only if it still refers to this thread, so a newer monitor is kept.
        if (FileWatcher.this.monitor == this) FileWatcher.this.monitor = null;
      }

      logTrivial ("thread terminated for " + file);
    }
  }

////////////////////////////////////////////////////////////////////////////////
// Example code . . .

  public static void main (String [] args)
  {
    long test_delay = 30 * 60 * 1000; // 30 minutes

    FileWatcher watcher = null;

    long interval = DefultPollInterval;
    boolean daemon = DefaultIsDaemon;

    // Arguments run in order. -daemon and -interval affect only watchers created after them.
    // -start and -stop act on the most recent one.
    for (int i = 0; i < args.length; ++i) {

      String arg = args[i];

      if (arg.startsWith ("-daemon=")) {

        daemon = Utilities.ParseBooleanFromNameValue (arg, daemon);

      } else if (arg.startsWith ("-delay=")) {

        test_delay = Utilities.ParseLongFromNameValue (arg, test_delay);

      } else if (arg.startsWith ("-interval=")) {

        interval = Utilities.ParseLongFromNameValue (arg, interval);

      } else if (arg.equals ("-start")) {

        if (watcher != null) watcher.start();

      } else if (arg.equals ("-stop")) {

        if (watcher != null) watcher.stop();

      } else if (arg.startsWith ("-wait=")) {

        try {

          Thread.sleep (Utilities.ParseLongFromNameValue (arg, test_delay));

        } catch (InterruptedException ignored) {

          LogTrivial (ignored);
        }

      } else {

        watcher = new FileWatcher (arg);

        watcher.set_poll_interval (interval);

        watcher.set_daemon (daemon);

        watcher.start();
      }
    }

    // Keeps the main thread alive so daemon monitor threads get time to run.
    if ((watcher != null) && (test_delay > 0)) {

      try {

        Thread.sleep (test_delay);

      } catch (InterruptedException ignored) {

        LogTrivial (ignored);
      }
    }

    LogResource ("Test code main thread completed.");
  }
}
