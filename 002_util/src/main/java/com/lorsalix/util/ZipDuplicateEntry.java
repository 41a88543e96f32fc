package com.lorsalix.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Exception when a zip entry is added to a zip file when there
 * is already a zip entry with the same name.
 */

public class ZipDuplicateEntry extends ZipException
{
  static final public String version_string =
    "$Id: ZipDuplicateEntry.java,v 1.2 2008/09/27 03:54:04 jdoe Exp $";

  private static final long serialVersionUID = 4812358904837408438L;

  /**
   * prior is the entry that already holds the name; adding is the one refused. Only adding must be
   * non-null, because the message reads its name.
   */
  public final ZipEntry         prior;
  public final ZipEntry         adding;

  /**
   * A instance of ZipDuplicateEntry records the use of a zip file name.
   */

  public ZipDuplicateEntry

    ( ZipEntry adding,
      ZipEntry prior)

  { super("duplicate entry: " + adding.getName());

    this.adding = adding;
    this.prior = prior;
  }
}
