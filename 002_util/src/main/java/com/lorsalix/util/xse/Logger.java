package com.lorsalix.util.xse;

import com.lorsalix.util.LoggerConstants;
import com.lorsalix.util.XMLSupport;

import org.w3c.dom.Node;

/**
 * This is a very simple class to take an XML simple element
 * and issue it to the system logger
 */
public class
	Logger
  extends
	XSEBaseClass
  implements
    LoggerConstants
{
  public static final String version_string =
    "$Id: Logger.java,v 1.1 2008/07/01 00:02:30 mwfong Exp $";

  /**
	 * Attribute holding the log level
	 */
	private static final String _ATTRIB_LEVEL_STR_ = "level";

  /**
   * Simple constructor.
   * @see #initialize
   */
  public
  Logger(Node aNode) {
    initialize(aNode);
  }

  /**
   * Fetch the indicated attribute from a <code>Node</code>.
	 * @param aNode is the node to be queried for the indicated attribute.
	 * @param attribStr is the string to use as the query to the element
   * to resolve an attribute.
   */
  private String
  _getAttribute(Node aNode, String attribStr) {
    return XMLSupport.GetAttribute(aNode, attribStr);
  }

  /**
   * Initialize the XSE.
   */
  public void
  initialize(Node aNode) {
    String levelString = _getAttribute(aNode, _ATTRIB_LEVEL_STR_);
    int level;

    if (levelString != null)
    {
      // level is given by a name from LogLevelNames or as an integer
      level = -1;
      // A case-insensitive name match takes precedence, and its index becomes the level.
      for(int i = 0; i < LogLevelNames.length; i++)
      {
          if(LogLevelNames[i].compareToIgnoreCase(levelString) == 0)
          {
              level = i;
              break;
          }
      }
      if(level == -1)
      {
          try
          {
              // Falls back to a number only when no name matched.
              level = Integer.parseInt(levelString);
          }
          catch(Exception e)
          {
              // The error is reported but logging still happens, with level still -1 and so reset
              // to 0 below.
              badAttribute(_ATTRIB_LEVEL_STR_, levelString);
          }
      }
      // Anything outside 0 to 6 becomes 0; for example "9" logs at level 0.
      if(level < 0 || level > Silent)
          level = Trivial;
    }
    else
      level = Trivial;

    //
    // Log the element's text
    //
    com.lorsalix.util.Logger.LogIt(level, XMLSupport.GetTextChildren(aNode));
    // Reports 0 even when the level attribute was bad.
    saveStatus(saxs_ok);
  }
}
