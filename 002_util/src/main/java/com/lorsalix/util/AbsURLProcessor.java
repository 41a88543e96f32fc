/*
 * Reads the content behind a URL in fixed-size chunks and hands each chunk to a subclass.
 * processURLRef opens the connection and, when proxy credentials are set as system properties for
 * the URL's protocol, adds a Basic Proxy-Authorization header. It then passes every read to
 * processBuffer and calls flush once at end of stream. One buffer per instance is reused for every
 * chunk and every call.
 */
package com.lorsalix.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;

public abstract class AbsURLProcessor
{
	
	private static final int _BUFFER_SIZE_ = 4096;

	private byte[] _data = new byte[_BUFFER_SIZE_];

	/**
	 * numbytes counts the valid leading bytes of aBuff; the next read overwrites the array, so
	 * keep what is needed before returning.
	 */
	protected abstract void processBuffer(Object anObj, byte[] aBuff, int numbytes) throws Exception;

	protected void flush(Object anObj) throws Exception
	{
	}

	protected void processURLRef(String urlRef, Object anObj) throws Exception
	{
		processURLRef(new URL(urlRef), anObj);
	}

	protected void processURLRef(URL url, Object anObj) throws Exception
	{
		InputStream in = null;
		try
		{
			URLConnection connection = url.openConnection();

			String protocol = url.getProtocol();

			if (System.getProperty(protocol + ".proxyHost") != null)
			{
				String proxyUser = System.getProperty(protocol + ".proxyUser");
				String proxyPasswd = System.getProperty(protocol + ".proxyPasswd");

				if ((proxyUser != null) && (proxyPasswd != null))
				{
					String b64Encoded = new String(Base64.encodeBase64((proxyUser + ":" + proxyPasswd).getBytes()));
					connection.setRequestProperty("Proxy-Authorization", "Basic " + b64Encoded);
				}
			}

			connection.setAllowUserInteraction(false);

			in = connection.getInputStream();
			int len = 0;
			// Read in the datafile in chunks.
			while ((len = in.read(_data, 0, _BUFFER_SIZE_)) >= 0)
			{
				processBuffer(anObj, _data, len);
			}
			flush(anObj);
		} catch (IOException e)
		{
			throw e;
		} finally
		{
			if (in != null)
				in.close();
		}
	}
}
