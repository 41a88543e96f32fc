/*
 * Base checked exception for the message package; the other exceptions here extend it, and its
 * getMessage override gives a non-null message to any subclass that does not override it.
 */
package com.lorsalix.emerald.message;

public class EmeraldException extends Exception
{
    private static final long serialVersionUID = -6513734172442771675L;

    public static final String version_string = 
	"$Id: EmeraldException.java,v 2.2 2007/02/08 21:53:33 jdoe Exp $";

    public EmeraldException()
    {
	super();
    }

    public EmeraldException(String message)
    {
	super(message);
    }

    public EmeraldException(String message, Throwable cause)
    {
	super(message, cause);
    }

    public EmeraldException(Throwable cause)
    {
	super(cause);
    }

    /**
     * Falls back to the runtime class name when no detail message was set, so a subclass built
     * without text reports its own class name instead of null.
     */
    public String getMessage()
    {
	String retVal = super.getMessage();
	if (retVal == null)
	    retVal = getClass().getName();
	return retVal;
    }
}
