/*
 * Fetches a URL's content once, at construction, and keeps the content, the connection and an
 * HTTP-style status code for later synchronized reads. The constructor sets defaults and calls
 * fetch, which opens the connection, records the server's response code for HTTP connections and
 * stores the content object; any failure is passed to logError and mapped to a code.
 * getContentString turns the content into text and caches it, reading and closing the content when
 * it is a stream. fetchSuccessful reports whether the stored code is in the 2xx range.
 */
package com.lorsalix.util.net;

import com.lorsalix.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class ExtendedURL extends Logger {
    public static final String version_string = "$Id: ExtendedURL.java,v 1.3 2008/01/02 21:19:10 devuser Exp $";

    public static final String NewLine = System.getProperty("line.separator");

    private String spec;
    private URL url;
    private URLConnection connection;
    private Object content;
    private String content_string;
    private int http_response_code;

    public ExtendedURL(String url_spec) {
	spec = url_spec;
	url = null;
	connection = null;
	content = null;
	content_string = null;
	http_response_code = HttpURLConnection.HTTP_NOT_FOUND;
	fetch();
    }

    private synchronized void fetch() {
	if (content==null)
	    try {
		// Starting at 200 lets the catch block tell whether a server code was received. A non-HTTP
		// URL keeps 200 unless its content comes back null.
		http_response_code = HttpURLConnection.HTTP_OK;
		url = new URL(spec);
		connection = url.openConnection();
		if (connection instanceof HttpURLConnection) {
		    HttpURLConnection http_conn = (HttpURLConnection)connection;
		    http_response_code = http_conn.getResponseCode();
		}
		content = connection.getContent();
	    }
	    catch(java.lang.Throwable t) {
		String message = "URL access failure for " + spec;
		// A non-200 code from the server is added to the message. Otherwise a malformed spec
		// becomes 400 and an unknown host becomes 503. Any other failure keeps 200 and, with
		// content still null, ends as 404 below.
		if (http_response_code != HttpURLConnection.HTTP_OK)
		    message += " code " + http_response_code;
		else
		    if (t instanceof MalformedURLException)
			http_response_code = HttpURLConnection.HTTP_BAD_REQUEST;
		    else if (t instanceof UnknownHostException)
			http_response_code = HttpURLConnection.HTTP_UNAVAILABLE;
		logError(message);
		logError(t);
	    }
	// A fetch that raised nothing but produced no content counts as 404, so fetchSuccessful
	// returns false for it.
	if (content==null && http_response_code==HttpURLConnection.HTTP_OK)
	    http_response_code = HttpURLConnection.HTTP_NOT_FOUND;
    }

    public synchronized String getString() {
	return spec;
    }

    public synchronized Object getContent() {
	return content;
    }

    public synchronized InputStream getContentStream() {
	InputStream ret_val = null;
	// The same stream object is returned on every call, so once getContentString has read it,
	// callers get a closed stream.
	if (content instanceof InputStream) {
            ret_val = (InputStream)content;
	}
	return ret_val;
    }

    public synchronized String getContentString() {
        if (content_string==null) {
            if (content instanceof String) {
                content_string = (String)content;
            }
            else if (content instanceof InputStream) {
                // Reading consumes and closes the content stream, so getContentStream afterward
                // returns a closed stream. Lines are rejoined with the platform separator and the final
                // line ending is dropped: "a\r\nb\n" becomes "a", separator, "b".
                int line_number = 0;
                try {
                    InputStreamReader is_reader = new InputStreamReader((InputStream)content);
                    BufferedReader reader = new BufferedReader(is_reader);
                    String line = reader.readLine();
                    // An empty stream leaves content_string null, so each later call tries reading
                    // the closed stream again and logs a read failure.
                    if (line != null) {
                        content_string = line;
                        line_number++;
                        line = reader.readLine();
                        while (line!=null) {
                            line_number++;
                            content_string += NewLine + line;
                            line = reader.readLine();
                        }
                    }
                }
                catch(java.lang.Throwable t) {
                    logError("URL content read failure, line " + line_number + " for " + spec);
                    logError(t);
                }
                finally {
                    try { ((InputStream)content).close(); } catch (java.io.IOException e) { }
                }
            }
            else if (content != null) {
                content_string = content.toString();
            }
        }
	return content_string;
    }

    /**
     * This is null when URL construction or openConnection failed, because connection was never
     * set.
     */
    public synchronized String getContentType() {
	String ret_val = null;
	if (connection != null)
	    ret_val = connection.getContentType();
	return ret_val;
    }

    public synchronized int getHTTPcode() {
	return http_response_code;
    }

    public synchronized boolean fetchSuccessful() {
	// Accepts 200 through 299, since HTTP_MULT_CHOICE is 300: 204 passes, while 300 and the 404
	// default fail.
	return (HttpURLConnection.HTTP_OK<=http_response_code &&
		http_response_code<HttpURLConnection.HTTP_MULT_CHOICE);
    }

}
