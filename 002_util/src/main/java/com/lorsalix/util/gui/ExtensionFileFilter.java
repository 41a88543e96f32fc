package com.lorsalix.util.gui;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
*Helps a file dialog by sub-classing to return
*whether a file ends with one of a list of extensions.
*/
public class ExtensionFileFilter extends FileFilter {
	public static final String RCS_id = "$Id: ExtensionFileFilter.java,v 1.2 2007/02/08 00:21:48 rroe Exp $";

	/**
	*Default description if none is provided
	*and no extension is added.
	*/
	public static final String EmptyFilterDescription = "Empty extension filter";

	/**
	*Prefix for description if we build it from an extension.
	*/
	public static final String DerivedFilterDescription = "File names ending with ";

	/**
	*Human-readable description of these extensions
	*for viewing in windows.
	*This value is copied in the constructor,
	*but is replaced by the first extension added,
	*if none.
	*/
	protected String description;

	/**
	*Vector of Extension objects we are looking to match.
	*/
	protected Vector extensions;

	/**
	*If set,
	*we allow directory names to pass,
	*even if they do not end with one of the extensions.
	*/
	protected boolean allow_dirs;

	/**
	*Constructor just sets some initial values,
	*then we rely on the add method,
	*and then our own usage method to set ourselves.
	*/
	public ExtensionFileFilter() {
		description = EmptyFilterDescription;
		extensions = new Vector();
		allow_dirs = true;
	}

	/**
	*Constructor just adds the text as an acceptable extension.
	*/
	public ExtensionFileFilter(String extension) {
		// Case is ignored unless the two-argument form says otherwise.
		this(extension, true, DerivedFilterDescription + extension);
	}

	/**
	*Constructor adds the text as an acceptable extension.
	*Instances should call the method
	*{@link #setDescription setDescription()}
	*fairly soon after means to set this,
	*mainly before showing users how the extension is used.
	*
	*@param extension The extension we will filter by.
	*@param ignore_case The flag telling us to ignore upper/lower case.
	*/
	public ExtensionFileFilter(String extension, boolean ignore_case) {
		this(extension, ignore_case, DerivedFilterDescription + extension);
	}

	/**
	*Constructor just adds the text as an acceptable extension,
	*ignoring case,
	*with the given description.
	*/
	public ExtensionFileFilter(String extension, String description) {
		this(extension, true, description);
	}

	/**
	*Constructor adds the text as an acceptable extension,
	*with the given case flag and description.
	*/
	public ExtensionFileFilter(String extension, boolean ignore_case, String description) {
		// This constructor does not run the no-argument one, so it sets allow_dirs true itself,
		// as ExtensionFileFilter() does.
		this.description = description;
		extensions = new Vector();
		allow_dirs = true;
		// A null extension is not added, so the filter starts with no extensions; via the one- and
		// two-argument constructors its description then ends in "null".
		addExtension(extension, ignore_case);
	}

	/**
	*Add an extension to the list of acceptable extensions.
	*The description is only changed if it is still
	*{@link #EmptyFilterDescription EmptyFilterDescription}.
	*Ignores case by default.
	*/
	public synchronized void addExtension(String extension) {
		addExtension(extension, true);
	}

	/**
	*Add an extension to the list of acceptable extensions.
	*The description is only changed if it is still
	*{@link #EmptyFilterDescription EmptyFilterDescription}.
	*/
	public synchronized void addExtension(String extension, boolean ignore_case) {
		if (extension == null) {
			return;
		}
		Extension e = new Extension(extension, ignore_case);
		// Duplicates are found with Extension.equals(); since one case-ignoring side makes the
		// match case-insensitive, adding "TXT" after a case-ignoring "txt" adds nothing.
		if (! extensions.contains(e)) {
			extensions.add(e);
			// Compared by reference: only the constant object itself counts, so a description
			// holding equal text built at run time is kept.
			if (description == EmptyFilterDescription) {
				description = DerivedFilterDescription + extension;
			}
		}
	}

	/**
	*Get the human-readable description of these extensions
	*for viewing in windows.
	*<p/>
	*The description can be <code>null</code>,
	*indicating that the current file filter
	*is not a user-defined type.
	*Examples:
	*	<br/><b><code>"JPEG Image Files (*.jpeg, *.jpg)"</code></b>
	*	<br/><b><code>"Text Files (*.txt)"</code></b>
	*
	*@see javax.swing.JFileChooser#getAcceptAllFileFilter()
	*@see javax.swing.JFileChooser#getFileFilter()
	*/
	public synchronized String getDescription() {
		return description;
	}

	/**
	*Set the human-readable description of these extensions
	*for viewing in windows.
	*
	*@param new_value The description text to set.
	*@see #EmptyFilterDescription
	*@see #DerivedFilterDescription
	*@see #getDescription
	*/
	public synchronized void setDescription(String new_value) {
		description = new_value;
	}

	/**
	*Returns <code>true</code> if directories should be allowed to pass,
	*<code>false</code> if they should be filtered out.
	*
	*@see #setDirVisible
	*/
	public synchronized boolean getDirVisible() {
		return allow_dirs;
	}

	/**
	*Sets whether directories are accepted and shown.
	*
	*@param new_value Desired visibility of directories; either
	*<code>true</code> if we want to see the directories,
	*or <code>false</code> if we don't want to see them.
	*@see #getDirVisible
	*/
	public synchronized void setDirVisible(boolean new_value) {
		allow_dirs = new_value;
	}

	/**
	*Whether the given file is accepted by this filter.
	*Called when the file chooser visits the given file.
	*<br/>
	*	<b>Calls:</b>
	*		Extension.matches()
	*		for each of our filtering extensions.
	*
	*@param file The file we are wondering about.
	*/
	public synchronized boolean accept(File file) {

		/* Let directories pass, if allowed */
		if (allow_dirs) {
			// With allow_dirs off, directories go through the extension test like files.
			if (file.isDirectory()) return true;
		}

		/* If we have extensions, check each one. */
		int len = extensions.size();
		// With no extensions, only directories, when allowed, are accepted.
		if (len > 0) {
			// getName() is the last path element, so parent directory names never affect the
			// match.
			String fname = file.getName();
			int fname_len = fname.length();
			for (int i = 0; i < len; ++i) {
				Extension e = (Extension) (extensions.get(i));
				if (e.matches(fname, fname_len)) {
					return true;
				}
			}
		}

		/* If no match, return failure. */
		return false;
	}

	/**
	*Nested class for testing whether a filter's extension is found.
	*/
	private class Extension {

		/**
		*The text we expect to find at the end of a string.
		*/
		String text;

		/**
		*The number of characters in the text we are finding.
		*/
		int text_len;

		/**
		*If set,
		*we will ignore upper case distinctions.
		*/
		boolean ignore_case;

		/**
		*Object constructor for setting up a piece of text.
		*We basically take in some text and an ignore-case flag,
		*and construct an object
		*for determining that a given string has some ending.
		*
		*@param text The text we think another string may end with.
		*@param ignore_case If set, upper/lower case is ignored.
		*/
		Extension(String text, boolean ignore_case) {
			this.text = text;
			// text must not be null; addExtension() filters out null before constructing.
			text_len = text.length();
			this.ignore_case = ignore_case;
		}

		/**
		*Override the equals() function to check mostly-identical
		*Extension instances.
		*We thus compare length first,
		*then the ignore case value,
		*so we can get the differences calculated as fast as possible
		*(they are simple values),
		*before considering the
		*considerably more work String comparisons.
		*/
		public synchronized boolean equals(Object o) {
			if (o instanceof Extension) {
				Extension test = (Extension) o;
				// Lengths are compared first; when either side ignores case, the text comparison
				// ignores case.
				if (text_len == test.text_len) {
					if ((ignore_case) || (test.ignore_case)) {
						return text.equalsIgnoreCase(test.text);
					} else {
						return text.equals(test.text);
					}
				}
			}
			return false;
		}

		/**
		*Test that the specified file name ends with our extension text string.
		*
		*@param fname The file name we are trying to see ends with something.
		*/
		boolean matches(String fname) {
			return matches(fname, fname.length());
		}

		/**
		*Test that the specified file name ends with our extension text string.
		*Assumes the caller knows the file name's length.
		*If, for example, you had a loop going through all your
		*Extension objects
		*to hit each one with the same String,
		*the caller should announce the String length
		*so none of them have to calculate it.
		*
		*@param fname The file name we are trying to see ends with something.
		*@param fname_len The size of the filename we are looking at.
		*We take this value as an argument so multiple
		*calls don't have to compute it.
		*/
		synchronized boolean matches(String fname, int fname_len) {
			boolean retVal = false;
			if (ignore_case) {
				if (fname_len >= text_len) {
					// For example, text ".txt" (4 characters) and "a.TXT" (5) compare ".TXT"
					// ignoring case and match; no dot is required, so "txt" also matches "atxt".
					String ending = fname.substring(fname_len - text_len);
					retVal = ending.equalsIgnoreCase(text);
				}
			} else {
				// The case-sensitive branch does not use fname_len.
				retVal = fname.endsWith(text);
			}
			return retVal;
		}
	}
}
