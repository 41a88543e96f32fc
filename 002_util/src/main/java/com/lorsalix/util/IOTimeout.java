/*
 * An InterruptedIOException for timeouts that stores how many bytes moved before the timeout in
 * the inherited bytesTransferred field, with a fixed message and zero bytes by default.
 */
package com.lorsalix.util;

import java.io.InterruptedIOException;

public class IOTimeout extends InterruptedIOException	{
	private static final long serialVersionUID = 5168204777929794122L;

	public static final String version_string =
		"$Id: IOTimeout.java,v 1.4 2007/04/27 16:15:52 jsample Exp $";

	public static final String DefaultMessage = "I/O operation timed-out";

	public IOTimeout()	{
		this(DefaultMessage, 0);
	}
	public IOTimeout(int num_bytes)	{
		this(DefaultMessage, num_bytes);
	}
	public IOTimeout(String message, int num_bytes)	{
		super(message);
		this.bytesTransferred = num_bytes;
	}
}
