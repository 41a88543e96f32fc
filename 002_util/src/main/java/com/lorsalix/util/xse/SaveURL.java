/*
 * Downloads each URL given on a command line or in an XML node and writes its content to a file or
 * to standard output. The abstract _AbsSaveURL holds the shared argument parsing and writing and
 * leaves error handling to two subclasses. _XMLSaveURL turns node attributes and text into
 * arguments and saves a status on the enclosing SaveURL, while _CLISaveURL prints errors and
 * exits. In both, all work runs inside the inner constructor started by a SaveURL constructor.
 * Arguments are read in order, so options affect only the URLs that follow them.
 */
package com.lorsalix.util.xse;

import com.lorsalix.util.AbsURLProcessor;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
 * This class is callable from both the xse and a standalone Java VM.
 */
public class SaveURL extends XSEBaseClass
{
	public static final String version_string = "$Id: SaveURL.java,v 1.8 2009/09/04 00:25:36 devuser Exp $";

	protected static final String _CLI_DASH_STR_ = "-";
	protected static final String _CLI_NO_DIR_STR_ = "nd";
	protected static final String _CLI_NO_DIR_EXT_STR_ = _CLI_DASH_STR_+"no-directories";
	protected static final String _CLI_FRC_DIR_STR_ = "x";

	protected static final String _CLI_FRC_DIR_EX_STR_ = _CLI_DASH_STR_+"force-directories";

	protected static final String _CLI_OUTPUT_STR_ = "O";
	protected static final String _CLI_OUT_STDOUT_STR_ = _CLI_DASH_STR_;

	private static final String _ATTRIB_OPTION_STR_		= "options";
	private static final String _OPT_DELIMITER_STR_		= "[^a-zA-Z0-9]+";
	private static final String _OPT_NO_DIR_STR_		= "nodir";
	private static final String _OPT_FORCE_DIR_STR_		= "forcedir";
	private static final String _ATTRIB_OUTPUT_STR_		= "output";
	private static final String _OUTPUT_OUT_STR_		= "out";

	protected SaveURL(){}

	protected abstract class
	_AbsSaveURL
	extends	AbsURLProcessor
	{
		/**
		 * anObj is cast to OutputStream, so any object that reaches this method or flush must be
		 * one; flush does nothing for null.
		 */
		protected void
		processBuffer(Object anObj, byte buf[], int nBytes)
		throws Exception
		{
			((OutputStream )anObj).write(buf, 0, nBytes);
		}

		protected void
		flush(Object anObj)
		throws Exception
		{
			if (anObj != null)
				((OutputStream )anObj).flush();
		}

		public void
		main(String args[])
		{
			String argStr;
			String outName = null;
			String outOption = null;
			int numURLs = 0;
			boolean fDoDirectories = false;

			for (int i = 0; i < args.length; i++)
			{
				argStr = args[i];

				if (argStr.startsWith(_CLI_DASH_STR_))
				{
					// One dash is stripped before matching, so "-nd" and "--no-directories" both
					// match, as do "-x" and "--force-directories"; unknown options are ignored.
					argStr = argStr.substring(1);
					if (argStr.equals(_CLI_OUTPUT_STR_))
					{
						try
						{
							// "-O" as the last argument is ignored, and outOption keeps its earlier
							// value.
							outOption = args[++i];
						}

						catch (Throwable t)
						{
						}
					}
					else if (argStr.equals(_CLI_NO_DIR_STR_) || argStr.equals(_CLI_NO_DIR_EXT_STR_))
						fDoDirectories = false;

					else if (argStr.equals(_CLI_FRC_DIR_STR_) || argStr.equals(_CLI_FRC_DIR_EX_STR_))
						fDoDirectories = true;
				}
				else
				{
					try
					{
						// Reset before the URL is parsed so that a malformed URL does not lead the
						// catch to delete the previous URL's file.
						outName = null;
						String dirStr = null;
						String urlRef = argStr;
						URL url = new URL(urlRef);
						OutputStream fOut = null;

						outName = outOption;
						if (outName != null)
						{
							if (outName.equals(_CLI_OUT_STDOUT_STR_))
								fOut = System.out;

							else
							{
								// A file or directory output turns on fDoDirectories for this URL
								// and every later one. Examples: "-O out/" gives directory "out"
								// and a name taken from the URL, while "-O a/b/c.html" gives "a/b"
								// and "c.html".
								fDoDirectories = true;

								if (outName.endsWith("/"))
								{
									dirStr = outName.substring(0, outName.length()-1);
									outName = null;
								}
								else
								{
									int lastSlash = outName.lastIndexOf('/');
									// A bare file name such as "c.html" goes to the current directory.
									dirStr = (lastSlash >= 0) ? outName.substring(0, lastSlash) : ".";
									outName = outName.substring(lastSlash+1);
								}
							}
						}

						if (outName == null)
						{
							// The file name is the last segment of the URL path. Example:
							// "/x/y/z.html" gives "z.html", and "./x/y" when directories are used.
							outName = url.getPath();
							int lastSlash = outName.lastIndexOf('/');
							if (fDoDirectories)
							{
								if (dirStr == null)
									dirStr = "." + outName.substring(0, Math.max(lastSlash, 0));
							}
							outName = outName.substring(lastSlash+1);
						}

						// Standard output skips path building; an empty dirStr, as from "-O /",
						// skips mkdirs and gives "/z.html".
						if (fDoDirectories && fOut == null)
						{
							if (dirStr.length() > 0)
							{
								File aFile = new File(dirStr);
								aFile.mkdirs();
							}

							outName = dirStr+"/"+outName;
						}

						if (fOut == null)
						{
							fOut = new FileOutputStream(outName);
						}

						// A URL is counted only after its stream is open, so one that fails
						// earlier, such as a malformed URL, does not count; if none count,
						// _errorExit also runs.
						numURLs++;
						_saveURL(url, fOut);
					}

					catch (Exception e)
					{
						//	Remove a partially written output file.
						if (outName != null && !outName.equals(_CLI_OUT_STDOUT_STR_))
							new File(outName).delete();

						_processException(e);
					}
				}
			}

			if (numURLs < 1)
			{
				_errorExit("Please provide one or more URLs.");
			}
		}

		abstract void
		_processException(Exception e);

		abstract void
		_errorExit(String msgStr);

		protected void
		_saveURL(URL url, OutputStream out)
		throws Exception
		{
			try
			{
				processURLRef(url, out);
			}

			catch (Exception e)
			{
				throw e;
			}

			finally
			{
				// The stream is closed after each URL, on success or failure, except standard
				// output, which stays open for later URLs.
				if (out != System.out)
					out.close();
			}
		}
	}

	/******************************************************************************
	 * Called from an XML node.
	 ******************************************************************************/
	public
	SaveURL(org.w3c.dom.Node aNode)
	{
		new _XMLSaveURL(aNode);
	}

	private class
	_XMLSaveURL
	extends	SaveURL._AbsSaveURL
	{
		/**
		 * Stays 0 unless a URL failed or no URL was given; a zero status is saved only once, after
		 * all URLs.
		 */
		int status = 0;

		private String
		_getAttribute(org.w3c.dom.Node aNode, String attribStr)
		{
			return XMLSupport.GetAttribute(aNode, attribStr);
		}

		/******************************************************************************
		 * Translates the node's attributes and text into command-line arguments.
		 ******************************************************************************/
		_XMLSaveURL(org.w3c.dom.Node aNode)
		{
			Vector aList = new Vector();

			String optionsStr = _getAttribute(aNode, _ATTRIB_OPTION_STR_);
			if (optionsStr != null)
			{
				// Options are split on runs of non-alphanumeric characters, so "nodir, forcedir"
				// becomes "-nd" then "-x", and the later one wins.
				String options[] = optionsStr.split(_OPT_DELIMITER_STR_);
				for (int i = 0; i < options.length; i++)
				{
					String option = options[i];
					if (option.equals(_OPT_NO_DIR_STR_))
						aList.add(_CLI_DASH_STR_+_CLI_NO_DIR_STR_);

					else if (option.equals(_OPT_FORCE_DIR_STR_))
						aList.add(_CLI_DASH_STR_+_CLI_FRC_DIR_STR_);
				}
			}

			String outputStr = _getAttribute(aNode, _ATTRIB_OUTPUT_STR_);
			if (outputStr != null)
			{
				if (outputStr.equals(_OUTPUT_OUT_STR_))
					outputStr = _CLI_OUT_STDOUT_STR_;

				aList.add(_CLI_DASH_STR_+_CLI_OUTPUT_STR_);
				aList.add(outputStr);
			}

			String urlStrings = XMLSupport.GetTextChildren(aNode, true);
			if (urlStrings != null)
			{
				// Each line of the node text is trimmed and blank lines are dropped; every
				// remaining line is one URL.
				String urls[] = urlStrings.split(Utilities.LineSeparator);
				for (int i = 0; i < urls.length; i++)
				{
					String aURL = urls[i].trim();
					if (aURL.length() > 0)
						aList.add(aURL);
				}
			}

			String args[] = (String[] )aList.toArray(new String[0]);
			super.main(args);

			if (status == 0)
				SaveURL.this.saveStatus(status);
		}

		void
		_processException(Exception e)
		{
			status = -7;
			SaveURL.this.saveStatus(status, e);
		}

		void
		_errorExit(String msgStr)
		{
			status = -7;
			SaveURL.this.saveStatus(-7, "Please provide one or more URLs.");
		}
	}

	/******************************************************************************
	 * Called from a standalone Java VM.
	 ******************************************************************************/
	private
	SaveURL(String args[])
	{
		new _CLISaveURL(args);
	}

	private class
	_CLISaveURL
	extends	SaveURL._AbsSaveURL
	{
		_CLISaveURL(String args[])
		{
			super.main(args);
		}

		void
		_processException(Exception e)
		{
			// Prints the trace and lets main go on with the next argument.
			e.printStackTrace();
		}

		void
		_errorExit(String msgStr)
		{
			System.err.println(msgStr);
			// Ends the VM with exit code 0.
			System.exit(0);
		}
	}

	public static void
	main(String args[])
	{
		new SaveURL(args);
	}
}
