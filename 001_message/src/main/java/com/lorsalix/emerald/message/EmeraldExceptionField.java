/*
 * Base for exceptions tied to a named message field; it stores the name and appends it to the text
 * handed to EmeraldException.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionField extends EmeraldException
{
    private static final long serialVersionUID = -7026768644545177890L;
     
    public static final String version_string = 
	"$Id: EmeraldExceptionField.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";

    /**
     * Null when a constructor without a name was used.
     */
    public String fieldName;

    public EmeraldExceptionField()
    {
	this("EMERALD exception: field error.", null);
    }

    public EmeraldExceptionField(String message)
    {
	this(message, null);
    }

    public EmeraldExceptionField(String message, String fieldName)
    {
	// The suffix is always added, so "bad value" with "price" becomes "bad value field=price", and
	// a null name reads "field=null".
	super(message + " field=" + fieldName);
	this.fieldName = fieldName;
    }
}
