package com.lorsalix.emerald.message;

/**
 * The constructors mirror the four Throwable forms: none, message, message with cause, and cause
 * alone.
 */
public class EmeraldSpecException
	extends EmeraldException
{
private static final long serialVersionUID = -190482695609955757L;
public static final String version_string =
	"$Id: EmeraldSpecException.java,v 2.1 2007/06/07 19:21:10 asmith Exp $";
public EmeraldSpecException() {
	super();
}
public EmeraldSpecException(String message) {
	super(message);
}
public EmeraldSpecException(String message, Throwable cause) {
	super(message,cause);
}
public EmeraldSpecException(Throwable cause) {
	super(cause);
}
}
