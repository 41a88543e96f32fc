/*
 * Checked exception for a bad field name whose text always starts with GenericMessage; it holds no
 * extra state, so callers must put the name into the message.
 */
package com.lorsalix.emerald.message;

/** EmeraldException that indicates an error in a field name. */
public class EmeraldExceptionNameError extends EmeraldException
{
    private static final long serialVersionUID = 8849610263497432298L;

    public static final String version_string = 
	"$Id: EmeraldExceptionNameError.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: Error in field name";

    public EmeraldExceptionNameError()
    {
	super(GenericMessage + ".");
    }
    
    public EmeraldExceptionNameError(String message)
    {
	// For example "foo" yields "EMERALD exception: Error in field name: foo".
	super(GenericMessage + ": " + message);
    }
}
