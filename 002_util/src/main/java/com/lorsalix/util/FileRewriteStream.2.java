package com.lorsalix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * File is a FileOutputSteam, like java.io.FileOutoutStream, only it turns
 * off the write bits for the file at close time,
 * and can deal with files marked readonly at construction time.
 * This turns off all the write bits for the file being written.
 *
 * Constructing with a null argument might not work as
 * expected.
 *
 * @see FileOutputStream
 */

public class FileRewriteStream extends FileOutputStream
{

public static final String version_string = "$" + "Id: FileRewriteStream.java,v 1.2 2008/10/09 21:40:29 devuser Exp $";

/**
 * Delete the file if it exists and is not writable.
 * @return true iff this file exists and was not writable.
 */
    public static boolean RemoveReadOnly(File path)
    {
	// True means the file was read-only. The one-argument constructor passes this on as read_only,
	// so close makes the new file read-only again. True is returned even when the delete fails.
	boolean ret_val = path.exists() && (! path.canWrite());
	if (ret_val && (! path.delete()))
	    Logger.LogError("Attempt to delete unwritable file failed: " + path.getPath());
	return ret_val;
    }

/**
 * If the file exists and it is not writable, move the file to a write+able
 * name, so note that this may remove the original file.
 */
    public static final String PathCopyPostfix = "~~";
    /**
     * Renames an unwritable foo to foo~~ and returns that. It returns null when no copy is needed,
     * or when a stale copy can't be removed. In that case the original is deleted and its contents
     * are not carried over.
     */
    public static File AppendCopy(File path)
    {
	File to_copy = null;
	if (path != null && path.exists() && (! path.canWrite()))
	{
	    to_copy = new File(path.getParentFile(),
			       path.getName() + PathCopyPostfix);
	    // Clears an earlier copy so the rename has a free target.
	    if (to_copy.exists())
		to_copy.delete();
	    if (to_copy.exists())
	    {
		to_copy = null;
		// last ditch effort to make a file to write
		path.delete();
	    }
	    else
		path.renameTo(to_copy);
	}
	return to_copy;
    }

    /**
     * open the file for writing,
     * When the file is newly open it will
     * start out as a copy of the existing file.
     * Return the OuputStream.
     */
    public static FileRewriteStream Append(String path) throws FileNotFoundException
    { return Append(new File(path)); }

    public static FileRewriteStream Append(File path) throws FileNotFoundException
    {
	return Append(path,
	    path.exists() && (! path.canWrite()));
    }

/**
 * read_only_on_close determines if the final file will be set to read only.
 */
    public static FileRewriteStream Append(File path, boolean read_only_on_close) throws FileNotFoundException
    {
	// Moves the unwritable file aside before opening. The stream then creates a writable file at
	// path, and the old bytes are copied into it.
	File to_copy = AppendCopy(path);
	FileRewriteStream ret_val = new FileRewriteStream(path, true, read_only_on_close);
	if (to_copy != null)
	    FileUtils.CopyFile(to_copy, ret_val);
	return ret_val;
    }

    private final File path;
    private final boolean read_only;

    private OutputStreamWriter writer = null;

    public FileRewriteStream(String path) throws FileNotFoundException
    { this(new File(path)); }

/**
 * Construct a stream based on the indicated path, trying to remove
 * previous read-only permissions if necessary.
 */
    public FileRewriteStream(File path)
	throws FileNotFoundException
    { this(path, false, RemoveReadOnly(path)); }

/**
 * construct a FileRewriteStream whcih will not do RemoveReadOnly,
 * since this is is for use by the other constructor with that
 * job done.
 */
    public FileRewriteStream(File path,
			      boolean append,
			      boolean read_only)
	throws FileNotFoundException
    {
	super(path, append);
	this.path = path;
	this.read_only = read_only;
    }

/**
 * return an OuputStreamWriter for this.
 */
    public synchronized OutputStreamWriter getWriter()
    {
	// One writer is shared by all callers. It uses the platform default charset and buffers, so
	// its output reaches the file only when flushed or closed.
	if (writer == null)
	    writer = new OutputStreamWriter(this);
	return writer;
    }

/**
 * Close the underlying stream to free the file, and try to set the file read-only.
 */
    public void close()
	throws IOException
    {
	try
	 { super.close(); }
	finally
	 {
	 // Runs in finally, so read-only is still attempted when closing throws.
	 if (read_only && (! path.setReadOnly()))
	    Logger.LogError("Attempt to set read-only on file failed: " + path.getPath());
	 }
    }

}
