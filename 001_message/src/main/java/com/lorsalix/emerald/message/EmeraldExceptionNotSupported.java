/*
 * Signals an unsupported operation, building its text from GenericMessage plus an optional detail
 * and adding no fields to EmeraldException.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionNotSupported extends EmeraldException
{
    private static final long serialVersionUID = 8849610263497432298L;

    public static final String version_string = "$Id: EmeraldExceptionNotSupported.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: Operation not supported";

    public EmeraldExceptionNotSupported()
    {
	super(GenericMessage + ".");
    }
    
    public EmeraldExceptionNotSupported(String message)
    {
	// For example "x" gives "EMERALD exception: Operation not supported: x".
	super(GenericMessage + ": " + message);
    }
}
