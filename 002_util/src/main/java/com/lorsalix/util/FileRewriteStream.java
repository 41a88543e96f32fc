package com.lorsalix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
*This class extends
*{@link java.io.FileOutputStream FileOutputStream}
*and provides helper functions for rewriting read-only files.
*/
public class FileRewriteStream extends FileOutputStream {
	public static final String version_string = "$Id: FileRewriteStream.java,v 1.2 2008/10/09 21:40:29 jdoe Exp $";

	/**
	*To append to a read-only file, we rename it to a copy,
	*then reopen the original path for writing
	*and copy the old data into it.
	*This copy has this constant code string appended to its name.
	*/
	public static final String PathCopyPostfix = "~~";

	/**
	*If the given path exists and is not writable,
	*delete it so the path can be recreated for writing.
	*Returns <code>true</code> if the path was read-only.
	*/
	public static boolean RemoveReadOnly(File path) {
		// A missing or writable path yields false and is left alone.
		boolean ret_val = (
			(path.exists())
			&& (! path.canWrite())
		);
		// A failed delete is only logged; the method still returns true, and the caller's later
		// open of the path can then fail.
		if ((ret_val) && (! path.delete())) {
			Logger.LogError("Attempt to delete unwritable file failed: " + path.getPath());
		}
		return ret_val;
	}

	/**
	*If the given path exists and is not writable,
	*rename it to a copy with {@link #PathCopyPostfix PathCopyPostfix}
	*appended to its name, and return the copy.
	*If an old copy cannot be removed, the original is deleted
	*and <code>null</code> is returned.
	*This static method is called by
	*{@link #Append(java.lang.String) Append()},
	*to get a File object to copy the original data from.
	*/
	public static File AppendCopy(File path) {
		File to_copy = null;
		if (
			(path != null)
			&& (path.exists())
			&& (! path.canWrite())
		) {
			// The copy sits beside the original, for example data.log becomes data.log~~.
			to_copy = new File(
				path.getParentFile(),
				path.getName() + PathCopyPostfix
			);
			// A leftover copy from an earlier call is removed first so the rename has a free
			// target.
			if (to_copy.exists()) {
				to_copy.delete();
			}
			// If the old copy could not be removed, the original is deleted without a copy, and
			// null means no old data will be carried over.
			if (to_copy.exists()) {
				to_copy = null;
				path.delete();
			} else path.renameTo(to_copy);
		}
		return to_copy;
	}

	/**
	*Return a new FileRewriteStream object
	*pointing at the specified file name
	*that will append to the end of this file.
	*If the file exists and is read-only,
	*it is renamed to a copy whose data is written
	*into the reopened file,
	*and the file is set read-only again when the returned stream is closed.
	*If the file does not exist,
	*it is opened for writing and returned.
	*/
	public static FileRewriteStream Append(String path) throws FileNotFoundException {
		return Append(new File(path));
	}

	/**
	*Return a new FileRewriteStream object
	*that will append to the end of this file.
	*If the file exists and is read-only,
	*it is renamed to a copy whose data is written
	*into the reopened file,
	*and the file is set read-only again when the returned stream is closed.
	*If the file does not exist,
	*it is opened for writing and returned.
	*/
	public static FileRewriteStream Append(File path) throws FileNotFoundException {
		// The file is made read-only again on close only when it was read-only before.
		return Append(path, (
			(path.exists())
			&& (! path.canWrite())
		));
	}

	/**
	*Return a new FileRewriteStream object
	*that will append to the end of this file.
	*If the file exists and is read-only,
	*it is renamed to a copy whose data is written
	*into the reopened file.
	*If read_only_on_close is set,
	*the file is set read-only when the returned stream is closed.
	*If the file does not exist,
	*it is opened for writing and returned.
	*/
	public static FileRewriteStream Append(File path, boolean read_only_on_close) throws FileNotFoundException {
		// The read-only file is moved aside before the stream opens the path; its old data is then
		// written first, so later writes land after it.
		File to_copy = AppendCopy(path);
		FileRewriteStream ret_val = new FileRewriteStream(path, true, read_only_on_close);
		if (to_copy != null) {
			com.lorsalix.util.FileUtils.CopyFile(to_copy, ret_val);
		}
		return ret_val;
	}

	/**
	*The path we opened.
	*/
	private final File path;

	/**
	*If set, we should set the new file read-only on close.
	*/
	private final boolean read_only;

	/**
	*If the user makes a call to {@link #getWriter() getWriter()},
	*then we create a writer object that wraps this stream here.
	*Otherwise, this property remains <code>null</code>.
	*/
	private OutputStreamWriter writer = null;

	/**
	*Constructor taking the path of the file to open.
	*If the file exists and is read-only,
	*it is removed before opening
	*and set read-only again after the file is closed.
	*/
	public FileRewriteStream(String path) throws FileNotFoundException {
		this(new File(path));
	}

	/**
	*Constructor taking the path of the file to open.
	*If the file exists and is read-only,
	*it is removed before opening
	*and set read-only again after the file is closed.
	*/
	public FileRewriteStream(File path) throws FileNotFoundException {
		// RemoveReadOnly() runs before the file is opened because its result is an argument; with
		// append false, the old contents of a read-only file are not kept, unlike with Append().
		this(path, false, RemoveReadOnly(path));
	}

	/**
	*Constructor taking the path of the file to open,
	*the append flag,
	*and a flag telling us to set the path read-only when closed.
	*/
	public FileRewriteStream(File path, boolean append, boolean read_only) throws FileNotFoundException {
		super(path, append);
		this.path = path;
		this.read_only = read_only;
	}

	/**
	*Get an object that lets us write output.
	*/
	public synchronized OutputStreamWriter getWriter() {
		if (writer == null) {
			// Created once and reused on later calls; it uses the platform default charset.
			writer = new OutputStreamWriter(this);
		}
		return writer;
	}

	/**
	*Close this file.
	*If this is a read-only path,
	*then we set it to be read-only after closing it.
	*/
	public void close() throws IOException {
		try {
			if (writer != null) {
				writer.flush();
			}
			super.close();
		} finally {
			// Done in finally, so the read-only flag is restored even when closing throws.
			if (
				(read_only)
				&& (! path.setReadOnly())
			) {
				Logger.LogError("Attempt to set read-only on file failed: " + path.getPath());
			}
		}
	}
}
