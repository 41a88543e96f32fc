/*
 * Interface for a named signal source that can be deactivated, may have a parent source, and
 * returns data either whole or as a begin, content and end sequence.
 */
package com.lorsalix.util;

public interface SignalerSource
{
  public static final String version_string = "$Id: SignalerSource.java,v 1.2 2008/06/02 21:04:09 asmith Exp $";

  public void deactivate();

  public String getName();

  public SignalerSource getParentSource();

  public boolean is_active();

  public boolean supportsReturnData();

  public void returnData(String data);

  public void returnDataBegin();

  public void returnDataContent(String content);

  public void returnDataEnd();
}
