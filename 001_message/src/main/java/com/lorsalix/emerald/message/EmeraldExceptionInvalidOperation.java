/*
 * Signals an invalid operation. Every constructor prefixes GenericMessage, and one variant passes
 * an underlying cause up so it appears in chained stack traces.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionInvalidOperation extends EmeraldException
{
    private static final long serialVersionUID = -6157664679610630180L;

    public static final String version_string = 
	"$Id: EmeraldExceptionInvalidOperation.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: Invalid Operation";

    public EmeraldExceptionInvalidOperation()
    {
	// The no-argument text ends in a period, while the other forms join the detail with ": ".
	super(GenericMessage + ".");
    }

    public EmeraldExceptionInvalidOperation(String message)
    {
	super(GenericMessage + ": " + message);
    }

    public EmeraldExceptionInvalidOperation(String message, Throwable cause)
    {
	super(GenericMessage + ": " + message, cause);
    }
}
