/*
 * Raised when a field is used as a vector but is not one; it goes through EmeraldExceptionField,
 * so the field name is both stored and appended to the text.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionNotVector extends EmeraldExceptionField
{
    private static final long serialVersionUID = 5787482001863284281L;

    public static final String version_string = 
	"$Id: EmeraldExceptionNotVector.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: field is not a vector type";

    public EmeraldExceptionNotVector()
    {
	// Skips the ": " separator and yields "EMERALD exception: field is not a vector type.
	// field=null".
	super(GenericMessage + ".", null);
    }
    
    public EmeraldExceptionNotVector(String message)
    {
	this(message, null);
    }
    
    public EmeraldExceptionNotVector(String message, String fieldNameIn)
    {
	super(GenericMessage + ": " + message, fieldNameIn);
    }
}
