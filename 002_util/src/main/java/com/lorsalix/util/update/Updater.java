/*
 * Front end that wraps one UpdateTarget built from a target string. update and updateCheck
 * delegate to it, treat a negative count as failure and otherwise log the count; main runs one
 * update and turns the result into an exit code.
 */
package com.lorsalix.util.update;

import com.lorsalix.util.Logger;

import java.io.FileNotFoundException;

public
class
Updater
  implements UpdateConstants
{
  private UpdateTarget target;

  public
  Updater(String target)
    throws UpdateTargetException, FileNotFoundException
  { if (target == null)
      throw new IllegalArgumentException("update target is null");
    this.target = new UpdateTarget(target); }

  public
  boolean
  update(boolean waitForLock)
  { int applied = target.checkAndApplyUpdates(waitForLock);
    // A count of zero still returns true, because no updates applied is not a failure.
    if (applied < 0)
    { Logger.LogError("update failed" );
      return false; }
    Logger.LogInformative(applied+" update(s) applied" );
    return true; }

  public
  boolean
  updateCheck(boolean waitForLock)
  { int available = target.checkForUpdates(waitForLock);
    if (available < 0)
    { Logger.LogError("update check failed" );
      return false; }
    Logger.LogInformative(available+" update(s) available" );
    // Here true means at least one update is available; zero and errors both give false and differ
    // only in what is logged.
    return available > 0; }

  public
  static
  void
  main(String[] args)
  { try
    { Logger.LogSetLevel(Logger.Trivial);
      // Without arguments args[0] throws ArrayIndexOutOfBoundsException, which the catch below
      // turns into a stack trace and exit status 1.
      Updater updater = new Updater(args[0]);
      if (!updater.update(false)) System.exit( 1 );
      System.exit( 0 );
    }
    catch(Exception e)
    { e.printStackTrace();
      System.exit( 1 ); } }
}
