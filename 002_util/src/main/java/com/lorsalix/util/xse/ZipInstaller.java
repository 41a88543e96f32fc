package com.lorsalix.util.xse;

import com.simontuffs.onejar.JarClassLoader;
import com.lorsalix.util.FileRewriteStream;
import com.lorsalix.util.FileUtils;
import com.lorsalix.util.Logger;
import com.lorsalix.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;

/**
 * Installs the contents of a zip file into one or more directories.
 */

public class ZipInstaller extends XSEBaseClass
{
	public static final String version_string = "$Id: ZipInstaller.java,v 1.10 2008/10/24 21:35:09 devuser2 Exp $";

	// Attributes:

	private static final String ATTR_PATH = "path";

	private static final String ATTR_RESOURCE = "resource";

	private static final String ATTR_INSTALL_PATH = "install_path";

	private static final String ATTR_INSTALL_PATTERN = "install_pattern";

	private static final String ATTR_CONTINUE_ON_FAIL = "continue_on_fail";

	// Working internal variables.

	private static final int FILE_BUF_SIZE = 4096;

	private String zipPath = null;

	private String zipResource = null;

	private ZipFile zipFile = null;

	private String installPath = null;

	private String installPattern = null;

	private boolean continue_on_fail = false;

	/**
	 * Create a new zip installer for the given existing ZipFile
	 *
	 * @param zipfile the zip file to unzip
	 */
	public ZipInstaller(ZipFile zipfile)
	{
		this(zipfile, false);
	}

	/**
	 * Create a new zip installer for the given existing ZipFile
	 *
	 * @param zipfile the zip file to unzip
	 * @param continue_on_fail if true, installer will continue in presence of
	 * errors
	 */
	public ZipInstaller(ZipFile zipfile, boolean continue_on_fail)
	{
		this.zipFile = zipfile;
		this.continue_on_fail = continue_on_fail;
	}

	/**
	 * Create a zip installer from an XML node.
	 *
	 * @param xml_descriptor the zip installer XML descriptor
	 */
	public ZipInstaller(Node xml_descriptor)
	{
		try
		{
			// The constructor runs the whole install; the outcome is known only through the cached
			// status, and any Throwable, errors included, becomes status -6 instead of escaping.
			setupAndGo(xml_descriptor);
		}
		catch (Throwable th)
		{
			saveStatus(STATUS_FAILED_OP, "unexpected failure in "
				+ getClass().getName() + ": " + th.toString());
		}
	}

	/**
	 * Perform the installation for the zip file specified by the given XML
	 * configuration.
	 *
	 * @param xml_descriptor the zip installer XML descriptor
	 *
	 * @returns the constructor return code
	 */
	private int setupAndGo(Node xml_descriptor)
	{
		int status;

		// The mutual exclusions are enforced during this traversal; the first failure aborts setup
		// before any zip file is opened.
		if ((status = this.traverseNodeAttributes(xml_descriptor)) != 0)
		{
			return status;
		}

		// Traversal only rejects both members of a pair; these checks catch neither being given.
		if (zipPath == null && zipResource == null)
		{
			return saveStatus(STATUS_MISSING_ATTRB,
				"one of 'path' and 'resource' must be specified");
		}

		if (installPath == null && installPattern == null)
		{
			return saveStatus(STATUS_MISSING_ATTRB,
				"one of 'install_path' and 'install_pattern' must be specified");
		}

		if (zipPath != null)
		{
			try
			{
				zipFile = new ZipFile(zipPath);
			}
			catch (Exception ex)
			{
				return saveStatus(ex);
			}
		}
		else
		{
			ClassLoader cl = this.getClass().getClassLoader();

			// A resource name can be resolved only through One-JAR's JarClassLoader; under any
			// other loader the request fails.
			if (!(cl instanceof JarClassLoader))
			{
				return saveStatus(STATUS_FAILED_OP,
					"use of zip file resource valid only in a oneJar distribution");
			}

			JarClassLoader jcl = (JarClassLoader) cl;

			// Attempt to see if the requested resource exists.

			zipFile = jcl.zipfileFor(zipResource);

			if (zipFile == null)
			{
				return saveStatus(STATUS_NOT_FOUND, "zip file resource '"
					+ zipResource + "' not found");
			}
		}

		boolean unzipped =
			installPath != null ? unzip(new File(installPath))
				: unzip(installPattern);

		if (!unzipped)
		{
			return saveStatus(STATUS_FAILED_OP, "unzip failed");
		}

		return saveStatus(saxs_ok);
	}

	private int mutexAttribute(String name, String[] mutualExclusives)
	{
		// For "path" and {"resource"} the message reads "'path' is mutually exclusive with
		// 'resource'".
		String msg = "'" + name + "' is mutually exclusive with";

		for (int i = 0; i < mutualExclusives.length; ++i)
		{
			msg += (" '" + mutualExclusives[i] + "'");
		}

		return saveStatus(STATUS_BAD_ATTRB, msg);
	}

	/**
	 * Customize the default attribute processing.
	 *
	 * @param base_node the XML descriptor for the zip file
	 * @param name the attribute name
	 * @param value the attribute value
	 *
	 * @return the invocation status code
	 */

	protected int hasNodeAttribute(Node base_node, String name, String value)
	{
		if (name.equals(ATTR_PATH))
		{
			// Whichever of a pair comes later in the attribute map reports the conflict, so the
			// error names that later attribute.
			if (zipResource != null)
			{
				return mutexAttribute(name, new String[] { ATTR_RESOURCE });
			}

			zipPath = value;
		}
		else if (name.equals(ATTR_RESOURCE))
		{
			if (zipPath != null)
			{
				return mutexAttribute(name, new String[] { ATTR_PATH });
			}

			zipResource = value;
		}
		else if (name.equals(ATTR_INSTALL_PATH))
		{
			if (installPattern != null)
			{
				return mutexAttribute(name,
					new String[] { ATTR_INSTALL_PATTERN });
			}

			installPath = value;
		}
		else if (name.equals(ATTR_INSTALL_PATTERN))
		{
			if (installPath != null)
			{
				return mutexAttribute(name, new String[] { ATTR_INSTALL_PATH });
			}

			installPattern = value;
		}
		else if (name.equals(ATTR_CONTINUE_ON_FAIL))
		{
			try
			{
				continue_on_fail = Utilities.parseBoolean(value);
			}
			catch (Throwable th)
			{
				Logger.LogError("Invalid boolean value: " + value);

				return this.badAttribute(name, value);
			}
		}
		else
		{
			return badAttribute(name, value);
		}

		return 0;
	}

	/**
	 * Helper method to unzip a zip file entry into the given directory. Note
	 * that if the zip file entry is a directory, this method will create the
	 * directory.
	 * 
	 * @param entry the entry to unzip
	 * @param destDir the destination directory, relative to which the entry
	 * will be located
	 *
	 * @return true if successful
	 */
	private boolean unzipEntry(ZipEntry entry, File destDir)
	{
		File newFile = new File(destDir, entry.getName());
		boolean ret_val = true;

		try
		{
			// Entry names come from the archive and may contain ".." or absolute parts; this check
			// refuses any entry that resolves outside destDir before anything is created or
			// written.
			if (!isInsideDir(newFile, destDir))
			{
				Logger.LogError("zip file entry " + entry.getName()
					+ " lies outside " + destDir.getPath());

				return false;
			}
		}
		catch (IOException e)
		{
			Logger.LogError("caught exception resolving zip file entry "
				+ newFile.getPath() + ": " + e.getMessage());

			return false;
		}

		Logger.LogInformative("unpacking " + entry.getName() + " to "
				+ newFile.getPath());

		if (!entry.isDirectory())
		{
			// Must be a regular file. Create all directories leading up to it.

			newFile.getParentFile().mkdirs();

			OutputStream os = null;
			InputStream is = null;

			try
			{
				is = zipFile.getInputStream(entry);
				os = new FileRewriteStream(newFile);

				ret_val =
					FileUtils.CopyStreams(is, os, FILE_BUF_SIZE, true);

				newFile.setLastModified(entry.getTime());
			}
			catch (Throwable e)
			{
				// With the input stream already open, a FileNotFoundException is taken to come
				// from creating the output file.
				if (is != null && e instanceof FileNotFoundException)
				{
					Logger.LogError("caught exception opening output file "
						+ newFile.getPath() + ": " + e.getMessage());
				}
				else
				{
					Logger.LogError("caught exception processing zip file entry "
						+ newFile.getPath() + ": " + e.getMessage());
				}

				Logger.LogWarning(e);

				// In this case, the entry bombed while processing.

				ret_val = false;
			}
			finally
			{
				FileUtils.NoThrowClose(os);
				FileUtils.NoThrowClose(is);
			}
		}
		else
		{
			newFile.mkdir();
		}

		return ret_val;
	}

	/**
	 * Determine whether a file resolves to a location within a directory.
	 *
	 * @param file the file to test
	 * @param dir the directory that should contain the file
	 *
	 * @return true if the file is the directory or lies beneath it
	 */
	private boolean isInsideDir(File file, File dir) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links; an IOException here is treated by the
		// caller as a rejection.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as /opt/app2 from passing as inside
		// /opt/app; a root like "/" already ends with one and is not doubled.
		String prefix =
			dirPath.endsWith(File.separator) ? dirPath
				: dirPath + File.separator;

		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	/**
	 * Make sure the ZipFile is valid
	 *
	 * @return true if the zip file is valid
	 */
	private boolean checkZipFile()
	{
		if (zipFile == null)
		{
			Logger.LogError("no zip file to unzip");

			return false;
		}

		return true;
	}

	/**
	 * Determine whether we're running on Windows
	 *
	 * @return true if we're running on Windows
	 */
	private boolean isWindows()
	{
		return File.separatorChar == '\\';
	}

	/**
	 * Unzip the file represented by the ZipFile object into the given
	 * directory, then close the zip file.
	 * 
	 * @param destDir the destination directory into which to unzip the zip
	 * file.
	 *
	 * @returns true if successful
	 */
	public boolean unzip(File destDir)
	{
		// This form closes the zip file, so the installer has no open archive for a later unzip.
		return unzip(destDir, true);
	}

	/**
	 * Unzip the file represented by the ZipFile object into the given
	 * directory.
	 *
	 * @param destDir the destination directory into which to unzip the zip
	 * file.
	 * @param closeWhenDone whether to close the zip file afterwards
	 *
	 * @returns true if successful
	 */
	private boolean unzip(File destDir, boolean closeWhenDone)
	{
		boolean ret_val = true;

		if (checkZipFile())
		{
			Enumeration en = zipFile.entries();

			while (en.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) en.nextElement();

				if (!unzipEntry(entry, destDir))
				{
					ret_val = false;

					// One failed entry makes the whole result false; unless continue_on_fail is
					// set, the remaining entries are skipped.
					if (!continue_on_fail)
					{
						break;
					}
				}
			}

			if (closeWhenDone)
			{
				closeZipFile();
			}
		}
		else
		{
			ret_val = false;
		}

		return ret_val;
	}

	private void closeZipFile()
	{
		try
		{
			zipFile.close();
		}
		catch (Throwable th)
		{
			Logger.LogError("caught exception closing zip file: "
				+ th.toString());
		}
	}

	/**
	 * Perform the named installation.
	 *
	 * @param destPattern a regex pattern for the destination directories
	 *
	 * @returns true if successful.
	 */
	public boolean unzip(String destPattern)
	{
		if (!checkZipFile())
		{
			return false;
		}

		boolean result = false;

		// We are going to build a pattern that we can match against file names
		// to determine if it matches the desired search path.

		String startPath = ".";
		String regexPath = destPattern;

		// The fixed root of the pattern becomes the search start and the rest is matched one level
		// at a time; a relative pattern starts from the current directory.
		if (isWindows())
		{
			if (destPattern.length() >= 2
				&& destPattern.substring(0, 2).matches("[A-Za-z]:")) // C:
			{
				// No good way to substitute File.separatorChar for "/" into a
				// regex...

				startPath = destPattern.substring(0, 2) + "/"; // C:/
				// For example, "C:/data/v[0-9]+" starts at "C:/" and leaves "/data/v[0-9]+" to
				// match.
				regexPath = destPattern.substring(2, destPattern.length());
			}
			else if (destPattern.startsWith("//"))
			{
				// UNC path //hostname/path.
				// Find root.
				int rootIdx = destPattern.indexOf('/', 2);

				// With no slash after the host, indexOf gives -1 and the whole pattern is the
				// start path; "//host/share/d" instead starts at "//host/" and matches "/share/d".
				if (rootIdx < 2)
				{
					startPath = destPattern;
					regexPath = "";
				}
				else
				{
					// No good way to substitute File.separatorChar for "/"
					// into a regex...

					startPath = destPattern.substring(0, rootIdx) + "/"; // //host/
					regexPath =
						destPattern.substring(rootIdx, destPattern.length());
				}
			}
			else if (destPattern.startsWith("/"))
			{
				// No good way to substitute File.separatorChar for "/" into a
				// regex...

				startPath = "/";
			}
		}
		else
		{
			// Not Windows.

			if (destPattern.startsWith("/"))
			{
				startPath = "/";
			}
		}

		LinkedList matchList = new LinkedList();

		matchList.addLast(new File(startPath));

		// Split into regexs for each path element, ignoring duplicated slashes.

		String[] regexes = regexPath.split("/+");

		// Each segment is one regex matched against a whole directory name, so a regex cannot
		// contain "/"; "/opt/app[0-9]+/lib" searches / for "opt", then for names like app1, then
		// for "lib".
		for (int i = 0; i < regexes.length; ++i)
		{
			String regex = regexes[i];

			if (regex.length() == 0)
			{
				continue;
			}

			Pattern p;

			try
			{
				p = Pattern.compile(regex);
			}
			catch (PatternSyntaxException e)
			{
				closeZipFile();

				throw e;
			}

			// Find files matching the regex in each directory in matches.

			LinkedList searchList = matchList;

			matchList = new LinkedList();

			while (!searchList.isEmpty())
			{
				File searchDir = (File) searchList.removeFirst();
				File[] files = searchDir.listFiles();

				// listFiles gives null for paths that cannot be listed; such a directory is logged
				// and dropped, not treated as fatal.
				if (files == null)
				{
					Logger.LogWarning("unable to search " + searchDir.getPath());

					continue;
				}

				for (int j = 0; j < files.length; ++j)
				{
					File file = files[j];

					if (file.isDirectory()
						&& p.matcher(file.getName()).matches())
					{
						matchList.addLast(file);
					}
				}
			}
		}

		// Extract to all found directories.

		while (!matchList.isEmpty())
		{
			File destDir = (File) matchList.removeFirst();

			// Every matched directory gets the full archive with the zip kept open; the result is
			// true if any one succeeds and false when nothing matched.
			result |= unzip(destDir, false);
		}

		closeZipFile();

		return result;
	}
}
