package com.lorsalix.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Exception when a zip entry is added to a zip file when there is
 * already a zip entry in progress.
 */

public class ZipEntryInProgress extends ZipException
{
  static final public String version_string =
    "$Id: ZipEntryInProgress.java,v 1.2 2008/09/27 03:54:04 jdoe Exp $";

  private static final long serialVersionUID = 3936948434670628587L;

  /**
   * Both arguments must be non-null, because the message reads both names, for example "ZipEntry
   * in progress, adding: b.txt prior: a.txt".
   */
  public final ZipEntry         prior;
  public final ZipEntry         adding;

  /**
   * A instance of ZipEntryInProgress records the use of a zip file names.
   */

  public ZipEntryInProgress

    ( ZipEntry adding,
      ZipEntry prior)

  { super
     ("ZipEntry in progress, adding: " + adding.getName() +
      " prior: " + prior.getName());

    this.adding = adding;
    this.prior = prior;
  }
}
