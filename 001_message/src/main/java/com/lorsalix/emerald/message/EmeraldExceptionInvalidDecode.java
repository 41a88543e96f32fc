/*
 * Raised when decoding a message fails; when an EmeraldMessage is supplied, its headerInfo summary
 * is appended in parentheses so the text shows which message was being decoded.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionInvalidDecode extends EmeraldException
{
    private static final long serialVersionUID = 4512626483862748297L;

    public static final String version_string = 
	"$Id: EmeraldExceptionInvalidDecode.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: Invalid decode";

    public EmeraldExceptionInvalidDecode()
    {
	super(GenericMessage + ".");
    }

    public EmeraldExceptionInvalidDecode(String message)
    {
	super(GenericMessage + ": " + message);
    }

    public EmeraldExceptionInvalidDecode(String message, EmeraldMessage m)
    {
	// Takes the field count from the message itself, so m must be non-null here even though
	// MessageInfo accepts null.
	this(message, m, m.numFields());
    }

    public EmeraldExceptionInvalidDecode(String message, EmeraldMessage m,
					 int numFields)
    {
	super(GenericMessage + ": " + message + MessageInfo(m,numFields));
    }

    /**
     * Returns an empty string for a null message, otherwise " (" plus the header summary for
     * numFields plus ")".
     */
    public static String MessageInfo(EmeraldMessage m, int numFields)
    {
	if (m==null)
	    return "";
	return " (" + m.headerInfo(numFields) + ")";
    }
}
