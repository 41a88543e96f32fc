/*
 * Wraps a connected Socket as a channel: opening needs a live connection, the streams come
 * straight from the socket, and close shuts the channel before the socket. Once closed, the socket
 * field is null, so the stream getters return null and open_channel returns false.
 */
package com.lorsalix.emerald.message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class EmeraldSocketChannel
	extends EmeraldChannel
{
public static final String version_string =
	"$Id: EmeraldSocketChannel.java,v 2.6 2007/02/08 22:10:44 jdoe Exp $";

protected Socket socket;

public EmeraldSocketChannel(Socket socket) {
	this.socket = socket;
}
public synchronized Socket getSocket() {
	return socket;
}
/**
 * The short-circuit means super.open_channel runs only when the socket exists and reports
 * connected.
 */
public boolean open_channel() {
	if (socket != null)
		return socket.isConnected() && super.open_channel();
	else
		return false;
}
public synchronized InputStream getInputStream() throws Exception {
	InputStream is = null;
	if (socket != null)
		is = socket.getInputStream();
	return is;
}
public synchronized OutputStream getOutputStream() throws Exception {
	OutputStream os = null;
	if (socket != null)
		os = socket.getOutputStream();
	return os;
}
public String channel_string() {
	return RemoteString(socket);
}
public synchronized void close() {
	super.close();
	if (socket != null) {
		try {
			// A failure while closing is logged as a warning rather than thrown, so the field is
			// still cleared below.
			socket.close();
		} catch (Throwable t) {
			logWarning(t);
		}
		socket = null;
	}
}
/**
 * Returns the 'remote' IP:port address string for
 * the specified Socket
 */
public static String RemoteString(Socket socket) {
	// Gives the peer address as text followed by a colon and the port, for example an address text
	// then ":8080".
	return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
}
/**
 * Returns the 'local' IP:port address string for
 * the specified Socket
 */
public static String LocalString(Socket socket) {
	return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
}
}
