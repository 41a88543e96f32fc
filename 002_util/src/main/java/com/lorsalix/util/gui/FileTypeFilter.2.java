package com.lorsalix.util.gui;

import com.lorsalix.util.FileType;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

/**
 * Extends the Swing filter and implements java.io.FileFilter, so one instance serves both
 * JFileChooser and File.listFiles.
 */
public class FileTypeFilter extends FileFilter
implements java.io.FileFilter
{
	//////////////////////////////////////////////////////////////////////
	///////////////////////////////  STAFF  //////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public static final String version_string =
		"$Id: FileTypeFilter.java,v 1.3 2008/11/20 19:52:04 skinner Exp $";

	/**
	 * Return a file filter for tcpdump/libpcap files.
	**/
	public static FileTypeFilter FullPacketCaptureFile()
	{
		FileTypeFilter ret_val =
			new FileTypeFilter("pcap",
							   FullPacketCaptureDescription);
		// snaplen must be greater than 1499, i.e. 1500 or more; a missing or non-numeric snaplen
		// rejects the file.
		ret_val.addAttributeCheckLongGT("snaplen", 1499);
		return ret_val;
	}
	public static final String FullPacketCaptureDescription =
		"tcpdump/libpcap full packet capture.";

	//////////////////////////////////////////////////////////////////////
	//////////////////////  ATTRIBUTE CHECK CLASSES  //////////////////////
	//////////////////////////////////////////////////////////////////////

	protected abstract class AttributeCheck
	{
		/**
		 * key is the attribute name passed to FileType.get_attribute and also the map key in
		 * add_attribute_check.
		 */
		public AttributeCheck(String key)
		{
			this.key = key;
		}
		/**
		 * Return true iff the specified value is unacceptable.
		**/
		public abstract boolean unacceptable(Object value);
		protected String key;
	}

	/**
	 * Verifies that the attribute is equal to value.
	**/
	protected class AttributeCheckLongEQ
	extends AttributeCheck
	{
		public AttributeCheckLongEQ(String key, long value)
		{
			super(key);
			this.value = value;
		}
		public boolean unacceptable(Object value)
		{
			boolean ret_val = true;
			// A missing attribute (null) or a non-Number value is always unacceptable.
			if ((value != null) && (value instanceof Number)) {
				// longValue truncates fractions: a Double 1499.9 is checked as 1499. The call
				// dispatches to the subclass's long overload.
				ret_val = unacceptable(((Number)value).longValue());
			}
			return ret_val;
		}
		public boolean unacceptable(long found_value)
		{
			return (found_value != this.value);
		}
		protected long value;
	}

	/**
	 * Verifies that the attribute is greater than value.
	**/
	protected class AttributeCheckLongGT
	extends AttributeCheckLongEQ
	{
		public AttributeCheckLongGT(String key, long value)
		{
			super(key, value);
		}
		public boolean unacceptable(long found_value)
		{
			// With value 1499, 1499 is rejected and 1500 accepted.
			return (found_value <= this.value);
		}
	}

	/**
	 * Verifies that the attribute is less than value.
	**/
	protected class AttributeCheckLongLT
	extends AttributeCheckLongEQ
	{
		public AttributeCheckLongLT(String key, long value)
		{
			super(key, value);
		}
		public boolean unacceptable(long found_value)
		{
			// With value 100, 100 is rejected and 99 accepted.
			return (found_value >= this.value);
		}
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////  INSTANCE METHODS  //////////////////////////
	//////////////////////////////////////////////////////////////////////

	public FileTypeFilter(String file_type, String description)
	{
		this(file_type, null, description);
	}

	public FileTypeFilter(String file_type,
						  String file_subtype,
						  String description)
	{
		this.description = description;
		this.file_type = file_type;
		this.file_subtype = file_subtype;
		this.no_gzip = false;
	}

	public synchronized boolean accept(File f)
	{
		boolean ret_val = false;
		if (f != null) {
			if (f.isDirectory()) {
				// Directories are always accepted so a file chooser can still navigate into them.
				ret_val = true;
			}
			else {
				FileType ft = new FileType(f);
				String ft_type = ft.get_type();
				/*
				 * First check: File type check:
				 */
				if (file_type != null) {
					// A null file_type accepts any type.
					ret_val = file_type.equals(ft_type);
				}
				else {
					ret_val = true;
				}
				/*
				 * Second check: Subtype check:
				 */
				if (ret_val && (file_subtype != null)) {
					String ft_subtype = ft.get_subtype();
					// Once a subtype is required, a file whose subtype is unknown (null) fails.
					ret_val = ((ft_subtype != null) &&
							   file_subtype.equals(ft_subtype));
				}
				/*
				 * Third check: Check for unacceptable compression:
				 */
				if (ret_val && no_gzip) {
					if (ft.is_gziped()) {
						ret_val = false;
					}
				}
				/*
				 * Fourth check: Attribute checks:
				 */
				if (ret_val && (attribute_check != null)) {
					// Every check must pass; the iteration order only decides which failing check
					// ends the loop.
					Iterator iter = attribute_check.values().iterator();
					while (iter.hasNext()) {
						AttributeCheck ac = (AttributeCheck)iter.next();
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

	public synchronized String getDescription()
	{
		return description;
	}

	//////////////////////////////////////////////////////////////////////
	/////////////////////////  ATTRIBUTE CHECKS  /////////////////////////
	//////////////////////////////////////////////////////////////////////

	public void addAttributeCheckLongEQ(String key, long value)
	{
		add_attribute_check(new AttributeCheckLongEQ(key, value));
	}

	public void addAttributeCheckLongGT(String key, long value)
	{
		add_attribute_check(new AttributeCheckLongGT(key, value));
	}

	public void addAttributeCheckLongLT(String key, long value)
	{
		add_attribute_check(new AttributeCheckLongLT(key, value));
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////  INNARDS  ////////////////////////////
	//////////////////////////////////////////////////////////////////////

	protected synchronized
	void add_attribute_check(AttributeCheck ac)
	{
		if (attribute_check == null) {
			attribute_check = new Hashtable();
		}
		// Checks are keyed by attribute name, so a second check on the same key replaces the
		// first; GT and LT cannot both apply to one key.
		attribute_check.put(ac.key, ac);
	}

	private String description;
	private String file_type;
	private String file_subtype;
	private boolean no_gzip;
	private Map attribute_check = null;
}
