/*
 * Wraps another Throwable by keeping it in the caught field rather than as the standard cause,
 * since the constructors pass only text to the parent. The message is built from the wrapped
 * object's text, and the printStackTrace overrides and getStackTrace place its trace after this
 * exception's own. Every method touching caught dereferences it, so it is expected to be non-null.
 */
package com.lorsalix.emerald.message;

import java.io.PrintStream;
import java.io.PrintWriter;

/** EmeraldException that wraps a Throwable */
public class EmeraldExceptionThrown extends EmeraldException
{
    private static final long serialVersionUID = 4730162314645009446L;

    public static final String version_string = "$Id: EmeraldExceptionThrown.java,v 2.2 2007/02/08 22:10:45 rroe Exp $";
    
    public static final String GenericMessage = 
	"EMERALD exception: ";
    
    public Throwable caught;

    public EmeraldExceptionThrown(Throwable t)
    {
	// Takes t.getMessage() as it is; the two-argument constructor goes through GetMessage and its
	// class-name fallback instead.
	super(GenericMessage + "caught throwable: " + t.getMessage());
	this.caught = t;
    }
    
    public EmeraldExceptionThrown(String message, Throwable t)
    {
	// For example "read" with an IOException lacking a message gives "EMERALD exception: read:
	// java.io.IOException".
	super(GenericMessage + message + ": " + GetMessage(t));
	this.caught = t;
    }

    /**
     * Applies the same fallback as EmeraldException.getMessage to any throwable: its message, or
     * its class name when that is null.
     */
    public static String GetMessage(Throwable t)
    {
	String retVal = t.getMessage();
	if (retVal == null)
	    retVal = t.getClass().getName();
	return retVal;
    }
    
    /**
     * Prints this exception's trace first, then the wrapped one's, to the same destination.
     */
    public synchronized void printStackTrace()
    {
	super.printStackTrace();
	caught.printStackTrace();
    }
    
    public synchronized void printStackTrace(PrintStream s)
    {
	super.printStackTrace(s);
	caught.printStackTrace(s);
    }
    
    public synchronized void printStackTrace(PrintWriter s)
    {
	super.printStackTrace(s);
	caught.printStackTrace(s);
    }

    /**
     * Builds one array of this exception's frames, one null slot as a separator, then the wrapped
     * frames; for example 3 and 2 frames give length 6 with null at index 3.
     */
    public synchronized StackTraceElement[] getStackTrace()
    {
	StackTraceElement[] my_trace = super.getStackTrace();
	StackTraceElement[] caught_trace = caught.getStackTrace();
	StackTraceElement[] retVal = 
	    new StackTraceElement[my_trace.length + caught_trace.length + 1];
	int i;
	for (i=0; i<my_trace.length; i++)
	    retVal[i] = my_trace[i];
	int rvi = i;
	retVal[rvi++] = null;
	for (i=0; i<caught_trace.length; i++)
	    retVal[rvi++] = caught_trace[i];
	return retVal;
    }
}
