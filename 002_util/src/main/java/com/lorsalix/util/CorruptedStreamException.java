/*
 * An IOException for corrupted stream data. The no-argument constructor passes DefaultMessage to
 * the message constructor.
 */
package com.lorsalix.util;

import java.io.IOException;

public class CorruptedStreamException
  extends IOException
{
  private static final long serialVersionUID = -2260870478579031645L ;

  public static final String version_string =
    "$Id: CorruptedStreamException.java,v 1.3 2007/04/27 16:15:50 devuser Exp $" ;

  public static final String DefaultMessage = "Corrupted I/O stream" ;

  public CorruptedStreamException()
  {
    this(DefaultMessage) ;
  }

  public CorruptedStreamException(String message)
  {
    super(message) ;
  }
}
