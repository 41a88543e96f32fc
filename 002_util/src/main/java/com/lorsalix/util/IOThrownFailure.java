package com.lorsalix.util;

import java.io.IOException;

/**
 *  This class provides functionality to return an arbitrary Throwable or Exception as an IOException.
 */
public class IOThrownFailure extends IOException	{
	private static final long serialVersionUID = -5033899232128560588L;

	public static final String version_string =
		"$Id: IOThrownFailure.java,v 1.4 2007/04/27 16:15:52 jsample Exp $";

	public IOThrownFailure(Throwable t)	{
		this("IOThrownFailure", t);
	}
	/**
	 * The message gets t's string appended, and t is kept as the cause so its stack trace is
	 * preserved.
	 */
	public IOThrownFailure(String message, Throwable t)	{
		super(message + ": " + t);
		this.initCause(t);
	}
}
