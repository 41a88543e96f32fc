package com.lorsalix.util.xse;

import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.w3c.dom.Node;

public
class
CheckConnection
  extends XSEBaseClass
{
  public static final String version_string =
    "$Id: CheckConnection.java,v 1.2 2008/05/17 20:00:33 dev2 Exp $";
  
  /* Names of attributes recognized by CheckConnection */

  private static final String _ATTRIB_STATUS_STR_ = "status";
  private static final String _ATTRIB_ISCONN_STR_ = "isConnected";
  
  /* CheckConnection constructor (disabled) */
  
  protected
  CheckConnection()
  { }
  
  /* URL check abstraction */
  
  protected
  abstract
  class
  _AbsCheckURL
  {
    /**
     * Checks each URL in order and returns at the first failure: -102 for a malformed URL, -101
     * for any throwable while connecting, -103 when no URLs are given, 0 when all connect. URLs
     * after a failure are not tried.
     */
    public
    int
    main(String[] args)
    { /* Each string must contain a valid URL that we can connect to */
      int numURLs = 0;
      for (int i = 0; i < args.length; i++)
      { String urlRef = args[i];
        numURLs ++;
        /* Check that it is a valid URL and that a client connection
         * can be made
         */
        try
        { URL url = new URL(urlRef);
          try
          { URLConnection c = url.openConnection();
            try
            { c.connect(); }
            finally
            { if (c instanceof HttpURLConnection)
                ((HttpURLConnection) c).disconnect(); }
          }
          catch (Throwable t)
          { return -101; /* Exception raised during connection attempt */ }
        }
        catch (MalformedURLException e)
        { return -102; /* Badly formed URL string */ }
      }
      // numURLs always equals args.length, so this only catches an empty list.
      if (numURLs < 1) return -103; /* No URLs specified */
      return 0; /* Success */ }
  }
  
  /* XML-space support */
  
  public
  CheckConnection(Node aNode)
  { new _XMLCheckURL(aNode); }
  
  private
  class
  _XMLCheckURL
    extends _AbsCheckURL
  { int status = 0;
    /**
     * status and isConnected name optional symbols; a bad symbol is reported and no connection is
     * tried.
     */
    _XMLCheckURL(Node aNode)
    { /* Collect attribute symbol strings specifying where to
       * save the return status symbols
       */
      String statusStr = XMLSupport.GetAttribute(aNode, _ATTRIB_STATUS_STR_);
      if ((statusStr != null) && !isGoodSymbol(statusStr))
      { badSymbol(statusStr);
        return; }
      String isConnStr = XMLSupport.GetAttribute(aNode, _ATTRIB_ISCONN_STR_);
      if ((isConnStr != null) && !isGoodSymbol(isConnStr))
      { badSymbol(isConnStr);
        return; }
      /* Collect URLs specified in node contents */
      Vector aList = new Vector();
      String urlStrings = XMLSupport.GetTextChildren(aNode, true);
      if (urlStrings != null)
      { String[] urls = urlStrings.split(Utilities.LineSeparator);
        for (int i = 0; i < urls.length; i++)
        { String aURL = urls[i].trim();
          if (aURL.length() > 0)
            aList.add(aURL.replaceAll(" ", "%20")); } }
      String[] args = (String[]) aList.toArray(new String[0]);
      /* Invoke abstract with converted node contents */
      int status = super.main(args);
      // The status is saved before the symbols are set; isConnected is true only for status 0.
      saveStatus(status);
      /* Assign our symbols */
      if (statusStr != null)
        newIntegerSymbol(statusStr, status);
      if (isConnStr != null)
      { boolean isConnected = (status == 0) ? true : false;
    	  newLogicalSymbol(isConnStr, isConnected); }
    }
  }
  
  /* Command-line support */
  
  private
  CheckConnection(String[] args)
  { new _CLICheckURL(args); }
  
  /**
   * The process exits with the check's return code; where exit status keeps only the low 8 bits,
   * -101 is seen as 155.
   */
  private
  class
  _CLICheckURL
    extends _AbsCheckURL
  { _CLICheckURL(String[] args)
    { System.exit(super.main(args)); }
  }

  public
  static
  void
  main(String[] args)
  { new CheckConnection(args); }
}
