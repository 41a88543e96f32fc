/*
 * Seven ordered logging levels from Trivial (0) to Silent (6), plus their names.
 */
package com.lorsalix.util;

/**
  Pre-defined constants for use in specifying logging levels.
*/
public interface LoggerConstants {
  /*------------Version-String------------*/
  static public final String version_string =
  "$Id: LoggerConstants.java,v 1.4 2008/06/30 23:07:04 devuser Exp $";

  // logging level-definitions
  static public final int Trivial	= 0;
  static public final int Informative	= 1;
  static public final int Warning	= 2;
  static public final int Resource	= 3;
  static public final int Significant	= 4;
  static public final int Error		= 5;
  static public final int Silent	= 6;

  /**
   * The position of each name equals its level value; Logger.LogLevelValue depends on this, so the
   * two must stay in step.
   */
  static public final String[] LogLevelNames = {
    "Trivial",
    "Informative",
    "Warning",
    "Resource",
    "Significant",
    "Error",
    "Silent"
  };
}
