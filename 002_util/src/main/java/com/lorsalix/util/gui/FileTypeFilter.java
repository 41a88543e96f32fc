package com.lorsalix.util.gui;

import com.lorsalix.util.FileType;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

/**
*This class is a file filter that we might use
*with classes derived from JFileChooser.
*We use FileType objects to filter files.
*<br/>
*/
public class FileTypeFilter extends FileFilter implements java.io.FileFilter {
	public static final String version_string = "$Id: FileTypeFilter.java,v 1.3 2008/11/20 19:52:04 jdoe Exp $";

	/**
	*The description of the full packet capture filter.
	*/
	public static final String FullPacketCaptureDescription = "tcpdump/libpcap full packet capture.";

	/**
	*Map from attribute key to the check to make at accept() time,
	*or <code>null</code> if there are no checks.
	*/
	private Map attribute_check = null;

	/**
	*The description of our filter.
	*Maybe null.
	*/
	private String description;

	/**
	*The type we expect,
	*or null if we accept all file types.
	*/
	private String file_type;

	/**
	*If we expect a specific
	*{@link #file_type},
	*this optional property gives the expected sub-type.
	*/
	private String file_subtype;

	/**
	*If set,
	*we should not accept gziped files.
	*/
	private boolean no_gzip;

	/**
	*Return a file filter that accepts the <tt>pcap</tt> type
	*for a full packet capture,
	*using an
	*{@link com.lorsalix.util.gui.FileTypeFilter.AttributeCheckLongGT AttributeCheckLongGT}
	*to require a snaplen above 1499.
	*<p/>
	*Never returns <code>null</code>.
	*/
	public static FileTypeFilter FullPacketCaptureFile() {
		// This filter accepts only type "pcap" with a Number snaplen attribute of at least 1500,
		// plus directories.
		FileTypeFilter filter = new FileTypeFilter("pcap", FullPacketCaptureDescription);
		// Greater than 1499: a snaplen of 1500 passes, 1499 fails, and a missing snaplen fails.
		filter.addAttributeCheckLongGT("snaplen", 1499);
		return filter;
	}

	/**
	*Constructor just calls the other constructor
	*with a <code>null</code> sub-type.
	*({@link #FileTypeFilter(String, String, String) FileTypeFilter(String, String, String)}).
	*/
	public FileTypeFilter(String file_type, String description) {
		this(file_type, null, description);
	}

	/**
	*Constructor sets this object's properties
	*given the arguments.
	*
	*@param file_type The file type we expect,
	*	or <code>null</code>
	*	if we should accept all non-directory files.
	*@param file_subtype If not <code>null</code>,
	*	the file must also have this sub-type.
	*@param description The description of our filter.
	*/
	public FileTypeFilter(String file_type, String file_subtype, String description) {
		this.description = description;
		this.file_type = file_type;
		this.file_subtype = file_subtype;
		no_gzip = false;
	}

	/**
	*Accept the file if it is a directory,
	*or if it matches the type and
	*subtype we expect,
	*if any.
	*Calls
	*FileType.get_type(),
	*then
	*FileType.get_subtype()
	*if the main type was accepted,
	*then checks for attributes
	*using the
	*{@link #attribute_check} table.
	*/
	public synchronized boolean accept(File f) {

		// A null file is rejected.
		boolean ret_val = false;

		/* If no path given, we're done. */
		if (f != null) {

			/* Show dirs, to browse for files. */
			if (f.isDirectory()) {
				// Directories pass before any type check so the chooser can browse; used as a
				// java.io.FileFilter, for example with File.listFiles(), every directory is
				// accepted too.
				ret_val = true;
			} else {

				/* Analyze the file. */
				FileType ft = new FileType(f);
				String ft_type = ft.get_type();

				/* If we expect a type, it must match. */
				if (file_type != null) {
					// A null type from FileType simply fails the equals() test.
					ret_val = file_type.equals(ft_type);
				} else {
					// With no expected type, every non-directory file passes this step and still
					// faces the checks below.
					ret_val = true;
				}

				/* If we expect a sub-type, it must match too. */
				if (
					(ret_val)
					&& (file_subtype != null)
				) {
					String ft_subtype = ft.get_subtype();
					// When a sub-type is required, a file without one is rejected.
					ret_val = (
						(ft_subtype != null)
						&& (file_subtype.equals(ft_subtype))
					);
				}

				/* If the user said no to gzip, look further. */
				if (
					(ret_val)
					&& (no_gzip)
					&& (ft.is_gziped())
				) {
					ret_val = false;
				}

				/* If we need to look at the value of an attribute, before accepting the file, look now. */
				if (
					(ret_val)
					&& (attribute_check != null)
				) {
					// accept() and add_attribute_check() share this object's lock, so the table
					// does not change during the loop. Hashtable order is unspecified; since every
					// check must pass, order only changes which check fails first.
					for (
						Iterator iter = attribute_check.values().iterator();
						iter.hasNext();
					) {
						AttributeCheck ac = (AttributeCheck) (iter.next());
						// A missing attribute gives null, which every check here treats as
						// unacceptable.
						Object found = ft.get_attribute(ac.key);
						if (ac.unacceptable(found)) {
							ret_val = false;
							break;
						}
					}
				}
			}
		}
		return ret_val;
	}

	/**
	*Return a human-readable description.
	*<br/>
	*	<br/><b>Called by:</b>
	*		most file choosers using this object.
	*/
	public synchronized String getDescription() {
		// May be null when the constructor was given null.
		return description;
	}

	/**
	*Add an equality attribute check to the list for this type.
	*<br/>
	*	<br/><b>Called by:</b>
	*		Callers wanting to check values in
	*		{@link #accept accept()}.
	*
	*@param key The key we want to find in the attribute map.
	*@param value The value we want to require for this key.
	*/
	public void addAttributeCheckLongEQ(String key, long value) {
		add_attribute_check(new AttributeCheckLongEQ(key, value));
	}

	/**
	*Add a greater-than attribute check to the list for this type.
	*<br/>
	*	<br/><b>Called by:</b>
	*		Callers wanting to check ranges in
	*		{@link #accept accept()}.
	*
	*@param key The key we want to find in the attribute map.
	*@param value The test value we want to be greater than 
	*	in the accepted key found in the attributes map.
	*/
	public void addAttributeCheckLongGT(String key, long value) {
		add_attribute_check(new AttributeCheckLongGT(key, value));
	}

	/**
	*Add a less-than attribute check to the list for this type.
	*<br/>
	*	<br/><b>Called by:</b>
	*		Callers wanting to check ranges in
	*		{@link #accept accept()}.
	*
	*@param key The key we want to find in the attribute map.
	*@param value The test value we want to be less than 
	*	in the accepted key found in the attributes map.
	*/
	public void addAttributeCheckLongLT(String key, long value) {
		add_attribute_check(new AttributeCheckLongLT(key, value));
	}

	/**
	*Shared method for
	*{@link #addAttributeCheckLongEQ addAttributeCheckLongEQ()},
	*{@link #addAttributeCheckLongGT addAttributeCheckLongGT()},
	*and
	*{@link #addAttributeCheckLongLT addAttributeCheckLongLT()},
	*creating the check table if needed
	*and storing the check under its key,
	*replacing any earlier check for that key.
	*/
	protected synchronized void add_attribute_check(AttributeCheck ac) {
		if (attribute_check == null) {
			// Hashtable rejects null keys, so a check with a null key throws NullPointerException
			// here.
			attribute_check = new Hashtable();
		}
		// One check per key: a later check on the same key replaces the earlier one, so a GT and
		// an LT on one key cannot both apply.
		attribute_check.put(ac.key, ac);
	}

	/**
	*A class that we inherit to
	*{@link #accept accept()}
	*files only if their attributes match some values.
	*<br/>
	*	<br/><b>Derived Classes:</b>
	*		{@link com.lorsalix.util.gui.FileTypeFilter.AttributeCheckLongEQ AttributeCheckLongEQ}
	*	<br/>
	*	<br/><b>Called by:</b>
	*		{@link #accept accept()}
	*/
	protected abstract class AttributeCheck {

		/**
		*The key we expect to find in the file's attributes map.
		*/
		protected String key;

		/**
		*Constructor for setting up a value we are checking for.
		*
		*@param key The key we want to make sure exists
		*	in the info attribute map.
		*/
		public AttributeCheck(String key) {
			this.key = key;
		}

		/**
		*This method is how derived types decide if a file is acceptable.
		*Returns <code>true</code>
		*(unacceptable)
		*if the found value fails the test,
		*or <code>false</code>
		*(acceptable)
		*if it passes.
		*<br/>
		*	<br/><b>Called by:</b>
		*		{@link #accept accept()}
		*
		*@param found The attribute value found for our key,
		*	or <code>null</code>.
		*/
		abstract public boolean unacceptable(Object found);
	}

	/**
	*An equals test
	*that extends our base
	*{@link com.lorsalix.util.gui.FileTypeFilter.AttributeCheck AttributeCheck}
	*class;
	*read the base class for more details.
	*Takes a <code>Number</code>
	*object as a long,
	*checking that it equals the value given to our
	*{@link #AttributeCheckLongEQ(java.lang.String, long) constructor}.
	*/
	protected class AttributeCheckLongEQ extends AttributeCheck {

		/**
		*Long value we compare against.
		*/
		protected long value;

		/**
		*Constructor for setting up a key we are searching for,
		*and the value we are checking in the attributes map.
		*
		*@param key The key we want to make sure exists
		*	in the info attribute map.
		*@param number The value we compare against.
		*/
		public AttributeCheckLongEQ(String key, long number) {
			super(key);
			value = number;
		}

		/**
		*Return <code>true</code>
		*(unacceptable)
		*if the found object is not a <code>Number</code>
		*or its long value fails
		*{@link #unacceptable(long) unacceptable(long)}.
		*
		*@param found The attribute value found for our key,
		*	or <code>null</code>.
		*/
		public boolean unacceptable(Object found) {
			/* If we have a value, check its size. */
			boolean ret_val = true;
			if (
				(found != null)
				&& (found instanceof Number)
			) {
				// longValue() truncates, so a Double 1499.9 is compared as 1499; any non-Number,
				// including null, is unacceptable.
				ret_val = unacceptable(((Number) found).longValue());
			}
			return ret_val;
		}

		/**
		*Return <code>true</code>
		*(unacceptable)
		*if the found value is not equal to
		*{@link #value}.
		*
		*@param found_value The value found for our key.
		*/
		public boolean unacceptable(long found_value) {
			// Subclasses override only this method; the inherited unacceptable(Object) calls their
			// version.
			return found_value != value;
		}
	}

	/**
	*A trivial greater-than comparison
	*that extends our
	*{@link com.lorsalix.util.gui.FileTypeFilter.AttributeCheckLongEQ AttributeCheckLongEQ}
	*class;
	*read it for its fundamentals.
	*We just return true
	*(not acceptable)
	*if the value is a number less than or equal to the one we were constructed with.
	*/
	protected class AttributeCheckLongGT extends AttributeCheckLongEQ {

		/**
		*Constructor for setting up a key
		*we are searching for
		*and our lower threshold on the value we are checking in the attributes map.
		*
		*@see com.lorsalix.util.gui.FileTypeFilter.AttributeCheckLongEQ#AttributeCheckLongEQ(java.lang.String, long)
		*/
		public AttributeCheckLongGT(String key, long number) {
			super(key, number);
		}

		/**
		*We return true (not acceptable) if the found value
		*is less than or equal to the value we look for.
		*
		*@param found_value The value found for our key.
		*/
		public boolean unacceptable(long found_value) {
			// Only strictly greater passes: with value 1499, 1500 passes and 1499 fails.
			return found_value <= value;
		}
	}

	/**
	*A trivial less-than comparison
	*that extends our
	*{@link com.lorsalix.util.gui.FileTypeFilter.AttributeCheckLongEQ FileTypeFilter.AttributeCheckLongEQ}
	*class;
	*read it for its fundamentals.
	*We just return true
	*(not acceptable)
	*if the value is a number greater than or equal to the one we were constructed with.
	*/
	protected class AttributeCheckLongLT extends AttributeCheckLongEQ {

		/**
		*Constructor for setting up a key
		*we are searching for
		*and our upper threshold on the value we are checking in the attributes map.
		*
		*@see com.lorsalix.util.gui.FileTypeFilter.AttributeCheckLongEQ#AttributeCheckLongEQ(java.lang.String, long)
		*/
		public AttributeCheckLongLT(String key, long number) {
			super(key, number);
		}

		/**
		*We return true (not acceptable) if the found value
		*is greater than or equal to the value we look for.
		*
		*@param found_value The value found for our key.
		*/
		public boolean unacceptable(long found_value) {
			// Only strictly less passes: with value 100, 99 passes and 100 fails.
			return found_value >= value;
		}
	}
}
