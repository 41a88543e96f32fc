/*
 * Callback contract for reporting a skipped message, given its raw bytes, the message, its source
 * and the exception involved.
 */
package com.lorsalix.emerald.message;

/** Emerald Skipped Message notifier */
public interface EmeraldSkipNotifier
{
static final String version_string =
	"$Id: EmeraldSkipNotifier.java,v 2.1 2007/02/08 21:53:37 asmith Exp $";

/** Skipped message notification */
public void EmeraldMessageSkipped(
	byte[] bytes,
	EmeraldMessage msg,
	EmeraldMessageSource source,
	EmeraldException exception);

}
