/*
 * Holds the lines of a signaler response with a serial number. toString renders the serial and a
 * line count, then each line numbered from zero on its own line.
 */
package com.lorsalix.util;

public class SignalerRendezvousResponse
{
  public static final String version_string = "$Id: SignalerRendezvousResponse.java,v 1.1 2008/06/06 22:52:01 asmith Exp $";

  protected String[] content;
  protected long serial;

  public SignalerRendezvousResponse(String[] content,
                                    long serial)
  {
    this.content = content;
    this.serial = serial;
  }

  public String[] getContent()
  {
    return content;
  }

  public long getSerial()
  {
    return serial;
  }

  /**
   * Null content and empty content give different texts: ", is null." versus ", 0 lines.".
   */
  public String toString()
  {
    String ret_val = "Signaler response #"+serial;
    if( content == null ) {
      ret_val += ", is null.";
    }
    else {
      ret_val += ", "+content.length+" lines";
      if( content.length > 0 ) {
        ret_val += ":";
        for( int i = 0; i < content.length; i++ ) {
          ret_val += Utilities.LineSeparator+"  "+i+": "+content[i];
        }
      }
      else {
        ret_val += ".";
      }
    }
    return ret_val;
  }
}
