/*
 * Unchecked exception for an invalid field; it is built only from a cause, with an optional
 * message, and inherits the class-name message fallback.
 */
package com.lorsalix.emerald.message;

public class EmeraldRuntimeExceptionInvalidField
	extends EmeraldRuntimeException
{
private static final long serialVersionUID = -6513734172442771675L;
public static final String version_string =
	"$Id: EmeraldRuntimeExceptionInvalidField.java,v 2.2 2007/02/08 21:53:37 asmith Exp $";
public EmeraldRuntimeExceptionInvalidField(String message, Throwable cause) {
	super(message, cause);
}
public EmeraldRuntimeExceptionInvalidField(Throwable cause) {
	super(cause);
}
}
