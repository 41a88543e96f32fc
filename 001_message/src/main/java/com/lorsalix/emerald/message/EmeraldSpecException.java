/*
 * Checked exception type derived from EmeraldException; each of its four constructors passes the
 * message and cause straight to the superclass.
 */
package com.lorsalix.emerald.message;

public class EmeraldSpecException
	extends EmeraldException
	{
  private static final long serialVersionUID = -190482695609955757L;

  static	public final String	version_string =
	"$Id: EmeraldSpecException.java,v 2.1 2007/06/07 19:21:10 jdoe Exp $";

  public EmeraldSpecException()
	{
	super();
	}

  public EmeraldSpecException(String s)
	{
	super(s);
	}

  public EmeraldSpecException(String s, Throwable cause)
	{
	super(s, cause);
	}

  public EmeraldSpecException(Throwable cause)
	{
	super(cause);
	}

  }
