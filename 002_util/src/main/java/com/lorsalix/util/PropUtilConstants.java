package com.lorsalix.util;

//
// Constants used by property utilities.
//
public interface PropUtilConstants
{
  /**
   * PropUtils and the other implementers declare their own version_string, which hides this one.
   */
  public static final String version_string =
  "$Id: PropUtilConstants.java,v 1.3 2007/04/27 16:15:55 devuser Exp $";

  public static final String PropDescription = "<description>";
} // end of public interface PropUtilConstants
