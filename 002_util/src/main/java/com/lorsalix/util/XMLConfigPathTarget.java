package com.lorsalix.util;

import org.w3c.dom.Node;

/**
 * Classes implement this interface to use the XMLConfigPathMonitor for reload.
 * <p>
 * The path monitor, well, monitors a Path for changes.
 * It will monitor the given path, and issue a callback on the target
 * object in case changes in the path are noticed.
 */

public interface XMLConfigPathTarget
{
  /**
   * Returning null from getConfigPath stops the monitor thread. Wait times below
   * XMLConfigPathMonitor.MinimumWaitTime are raised to it. processInitNode runs on the monitor's
   * own thread.
   */
  static final public String version_string =
    "$Id: XMLConfigPathTarget.java,v 1.1 2007/10/23 19:59:19 rroe Exp $";

  /** Returns the configuration path associated with this object. */

  public String getConfigPath

    ();

  /**
   * Returns the amount of time to wait before polling.
   *
   * @return the wait time, in milliseconds, for the polling loop.
   */

  public long getConfigPathWait

    ();

  /**
   * Process a new init node to reload the data in the target
   * class.
   *
   * @param node is the new node used to re-initialize the target.
   */

  public void processInitNode

    ( Node node);
}
