/*
 * Reports an index problem in a field, keeping the index and the offending value as public fields
 * next to the field name. Every constructor goes through the four-argument form, so the text
 * always starts with GenericMessage.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionIndexError extends EmeraldExceptionField
{
    private static final long serialVersionUID = -2021535036640353793L;

    public static final String version_string = 
	"$Id: EmeraldExceptionIndexError.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: index error";

    /**
     * Position involved in the failure; 0 when the caller gave none.
     */
    public int index;

    public Object value;

    public EmeraldExceptionIndexError()
    {
	// Defaults index to 0 and value to null; the full text is "EMERALD exception: index error:
	// generic failure. field=null".
	this("generic failure.", null, 0, null);
    }
    
    public EmeraldExceptionIndexError(String message)
    {
	this(message, null, 0, null);
    }
    
    public EmeraldExceptionIndexError(String message, String fieldNameIn,
				      int index, Object value)
    {
	super(GenericMessage + ": " + message, fieldNameIn);
	this.index = index;
	this.value = value;
    }
}
