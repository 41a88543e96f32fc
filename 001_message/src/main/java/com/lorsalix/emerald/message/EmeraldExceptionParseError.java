/*
 * Each constructor prefixes GenericMessage, and the two-argument form chains the underlying cause
 * so getCause and printed stack traces show it.
 */
package com.lorsalix.emerald.message;

/** EmeraldException that indicates an error during parsing. */
public class EmeraldExceptionParseError extends EmeraldException
{
    private static final long serialVersionUID = 8849610263497432298L;

    public static final String version_string = "$Id: EmeraldExceptionParseError.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage =
	"EMERALD exception: Error in parse";

    public EmeraldExceptionParseError()
    {
	// The no-argument text ends in a period: "EMERALD exception: Error in parse."
	super(GenericMessage + ".");
    }
    
    public EmeraldExceptionParseError(String message)
    {
	super(GenericMessage + ": " + message);
    }

    public EmeraldExceptionParseError(String message, Throwable cause)
    {
	super(GenericMessage + ": " + message, cause);
    }
}
