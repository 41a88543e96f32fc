/*
 * Reports a value that could not be converted for a field, keeping the offending value and,
 * through EmeraldExceptionField, the field name. The shorter constructors pass null for both.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionValueCast extends EmeraldExceptionField
{
    private static final long serialVersionUID = -6193859281547190767L;

    public static final String version_string = 
	"$Id: EmeraldExceptionValueCast.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: value cast error";

    /**
     * The value that failed the cast; null when not supplied.
     */
    public Object value;

    public EmeraldExceptionValueCast()
    {
	// The full text is "EMERALD exception: value cast error: generic failure. field=null".
	this("generic failure.", null, null);
    }
    
    public EmeraldExceptionValueCast(String message)
    {
	this(message, null, null);
    }
    
    public EmeraldExceptionValueCast(String message, String fieldNameIn, 
				     Object value)
    {
	super(GenericMessage + ": " + message, fieldNameIn);
	this.value = value;
    }
}
