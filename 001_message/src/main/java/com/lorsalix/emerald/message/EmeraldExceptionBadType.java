/*
 * Signals a field with an invalid type code, keeping that code in fType next to the field name
 * stored by EmeraldExceptionField. The shorter constructors prefix GenericMessage and record the
 * unknown-type constant.
 */
package com.lorsalix.emerald.message;

public class EmeraldExceptionBadType extends EmeraldExceptionField
{
    private static final long serialVersionUID = -410126438245726115L;

    public static final String version_string = 
	"$Id: EmeraldExceptionBadType.java,v 2.1 2007/02/08 21:53:33 jdoe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: invalid type";

    /**
     * Type code that was rejected; the one- and no-argument constructors set it to eTypeUnknown.
     */
    public byte fType;

    public EmeraldExceptionBadType()
    {
	// Yields "EMERALD exception: invalid type. field=null" because the parent appends the null
	// field name.
	this(GenericMessage + ".", null, EmeraldMessageFieldTypes.eTypeUnknown);
    }
    
    public EmeraldExceptionBadType(String message)
    {
	this(GenericMessage + ": " + message, null, EmeraldMessageFieldTypes.eTypeUnknown);
    }
    
    /**
     * The message is passed on as given, without the GenericMessage prefix the shorter forms add.
     */
    public EmeraldExceptionBadType(String message, String fieldNameIn, byte fType)
    {
	super(message, fieldNameIn);
	this.fType = fType;
    }
}
