package com.lorsalix.emerald.message;

import java.net.Socket;

/** Decides whether a Socket is denied */
public interface EmeraldSocketFilterInterface
{
/**
 * Interface fields are implicitly public, static and final.
 */
static final String version_string =
	"$Id: EmeraldSocketFilterInterface.java,v 2.2 2007/02/08 22:10:43 jdoe Exp $";

/**
 * Returns 'true' if the Socket should be denied.
 */
public boolean deny(Socket s);

}
