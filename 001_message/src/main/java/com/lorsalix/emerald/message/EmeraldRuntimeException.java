/*
 * Unchecked exception whose getMessage never returns null: with no message it falls back to the
 * class name.
 */
package com.lorsalix.emerald.message;

public class EmeraldRuntimeException
	extends RuntimeException
{
private static final long serialVersionUID = -6513734172442771675L;
public static final String version_string =
	"$Id: EmeraldRuntimeException.java,v 2.2 2007/02/08 21:53:37 asmith Exp $";
public EmeraldRuntimeException() {
	super();
}
public EmeraldRuntimeException(String message) {
	super(message);
}
public EmeraldRuntimeException(String message, Throwable cause) {
	super(message, cause);
}
public EmeraldRuntimeException(Throwable cause) {
	super(cause);
}
/**
 * The cause-only constructor usually gets the cause's toString as its message, so the class-name
 * fallback mostly applies to the no-argument constructor.
 */
public String getMessage() {
	String retVal = super.getMessage();
	if (retVal == null)
		retVal = this.getClass().getName();
	return retVal;
}
}
