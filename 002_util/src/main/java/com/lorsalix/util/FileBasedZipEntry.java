/*
 * Creates ZipEntry objects from a File or from an explicit name, directory flag, size and time,
 * appending a trailing slash to directory names and forcing their size to zero. A static ToString
 * renders any ZipEntry either as one compact line or in padded columns.
 */
package com.lorsalix.util;

import java.io.File;
import java.util.Date;
import java.util.zip.ZipEntry;

public class FileBasedZipEntry extends ZipEntry {
    
    public static final String version_string =
	"$Id: FileBasedZipEntry.java,v 1.5 2008/10/17 21:07:52 devuser Exp $";
    
    /**
     * For example ("docs", true) gives "docs/"; names that are not directories are returned
     * unchanged.
     */
    public static String ConditionName(String name, boolean is_directory) {
	String ret_val = name;
	if (is_directory) {
	    if (!name.endsWith("/")) {
		ret_val = name + "/";
	    }
	}
	return ret_val;
    }
    
    public FileBasedZipEntry(File file) {
	// The entry name is the path exactly as the File holds it, relative or absolute.
	this(file, file.getPath());
    }
    
    public FileBasedZipEntry(File file, String name) {
	this(name, file.isDirectory(), file.length(), file.lastModified());
    }
    
    public FileBasedZipEntry(String name, boolean is_directory) {
	// Without a given time, the entry is stamped with the current time.
	this(name, is_directory, 0L, System.currentTimeMillis());
    }
    
    public FileBasedZipEntry(String name,
			     boolean is_directory,
			     long size) {
	this(name, is_directory, size, System.currentTimeMillis());
    }
    
    public FileBasedZipEntry(String name,
			     boolean is_directory,
			     long size,
			     long time) {
	super(ConditionName(name, is_directory));
	setSize(is_directory ? 0 : size);
	setTime(time);
    }
    
    /**
     * Shared and mutable: a name at least this long widens it to the name length plus 5, e.g. 42
     * characters gives 47, and every later column row uses the new width.
     */
    public static int TS_NameWidth = 40;
    
    public static String ToString(ZipEntry entry) {
	return ToString(entry, false);
    }
    
    public static String ToString(ZipEntry entry, boolean in_columns) {
	
	String ret_val = entry.getName();
	
	if (in_columns) {
	    int size = ret_val.length();
	    if (TS_NameWidth <= size) {
		TS_NameWidth = (size + 5);
	    }
	    ret_val = LoggerDisplay.LeftFill(ret_val, TS_NameWidth);
	}
	
	String e_type = entry.isDirectory() ? " directory" : " file";
	if (in_columns) {
	    e_type = LoggerDisplay.LeftFill(e_type, 10);
	}
	ret_val = (ret_val + e_type);
	
	// ZipEntry reports -1 for an unknown size; columns always show the value, while the compact
	// form drops sizes of zero or less.
	long size = entry.getSize();
	if (in_columns) {
	    ret_val = (ret_val + " size: " +
		       LoggerDisplay.RightFill(("" + size), 10));
	} else if (size > 0) {
	    ret_val = (ret_val + " size: " + size);
	}
	
	long time = entry.getTime();
	String entry_date = "none";
	// An unset time (-1) or zero shows as "none" in columns and is omitted in the compact form.
	if (time > 0) {
	    entry_date = new Date(time).toString();
	}
	if (in_columns) {
	    ret_val = (ret_val + " time: " +
		       LoggerDisplay.LeftFill(entry_date, 30));
	} else if (time > 0) {
	    ret_val = (ret_val + " time: " + entry_date);
	}
	
	String comment = entry.getComment();
	if (comment != null) {
	    ret_val = (ret_val + " comment: " + comment);
	}
	
	return ret_val;
    }
}
