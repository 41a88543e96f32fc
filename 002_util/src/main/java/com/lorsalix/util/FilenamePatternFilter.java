/*
 * Decides which entries a directory listing keeps by testing each entry's last name component
 * against lists of allowed and denied regular expressions, each limited to files, directories or
 * both. All the add overloads feed into the two synchronized Pattern-and-type methods, which check
 * the type and store a PatternEntry. accept checks deny entries first, so a deny match always
 * rejects. Allow entries then reject a name only when at least one of them applies to that kind of
 * entry and none matches. With no patterns, every entry passes.
 */
package com.lorsalix.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenamePatternFilter implements FileFilter
{
    public static final String version_string = "$Id: FilenamePatternFilter.java,v 1.2 2008/09/23 20:05:11 jsmith Exp $";

    /**
     * Files of all types pass.
     */
    public static final String FileTypeAny = "any";

    /**
     * Only Directories pass the match.
     */
    public static final String FileTypeDirectory = "directory";

    /**
     * Only Files pass the match.
     */
    public static final String FileTypeFile = "file";

    /**
     * Array of the file type strings.
     */
    public static final String[] FileTypes = {
	FileTypeAny,
	FileTypeDirectory,
	FileTypeFile,
    };
    
    /**
     * Check if the passed string is a valid file type.
     * The test is if it equals one of the elements of FileTypes[].
     *
     * @param	param	The string to test for validity.
     *
     * @return	null	If param is not a valid file type.
     * @return	param	If param is a valid file type.
     */
    public static final String ValidateFileType(String param) {
	String ret_val = null;
	if (param != null) {
	    for (int i = 0 ; i < FileTypes.length ; i++) {
		if (param.equals(FileTypes[i])) {
		    // Returns the element of FileTypes rather than param itself, so an equal but distinct
		    // string is swapped for the shared constant. PatternEntry.applicable depends on this
		    // because it compares types with ==.
		    ret_val = FileTypes[i];
		    break;
		}
	    }
	}
	return ret_val;
    }
    
    
    /**
     * Hold PatternEntry objects in the order they were added. Only the synchronized add methods
     * write to them, and accept reads them under the same lock.
     */
    protected final Vector allow;
    protected final Vector deny;


    public FilenamePatternFilter()
    {
	allow = new Vector();
	deny  = new Vector();
    }
    
    public FilenamePatternFilter(String allow)
    {
	this();
	add_allow_pattern(allow, FileTypeAny);
    }
    
    public FilenamePatternFilter(Pattern allow)
    {
	this();
	add_allow_pattern(allow, FileTypeAny);
    }
    
    /**
     * Pattern.compile throws PatternSyntaxException for a bad regex, so the String overloads and
     * the String constructor fail rather than skip it.
     */
    public void add_allow_pattern(String regex)
    {
	add_allow_pattern(Pattern.compile(regex), FileTypeAny);
    }    
    public void add_allow_pattern(String regex, String file_type)
    {
	add_allow_pattern(Pattern.compile(regex), file_type);
    }    
    public void add_allow_pattern(Pattern regex)
    {
	add_allow_pattern(regex, FileTypeAny);
    }    
    public synchronized void add_allow_pattern(Pattern regex, String file_type)
    {
	String validated_file_type = ValidateFileType(file_type);
	// A null pattern or a type not in FileTypes is dropped without notice, so a type string such
	// as "dir" adds nothing and leaves the filter unchanged.
	if (regex != null && validated_file_type != null) {
	    allow.add(new PatternEntry(validated_file_type, regex));
	}
    }

    public void add_deny_pattern(String regex)
    {
	add_deny_pattern(Pattern.compile(regex), FileTypeAny);
    }    
    public void add_deny_pattern(String regex, String file_type)
    {
	add_deny_pattern(Pattern.compile(regex), file_type);
    }    
    public void add_deny_pattern(Pattern regex)
    {
	add_deny_pattern(regex, FileTypeAny);
    }    
    public synchronized void add_deny_pattern(Pattern regex, String file_type)
    {
	String validated_file_type = ValidateFileType(file_type);
	if (regex != null && validated_file_type != null) {
	    deny.add(new PatternEntry(validated_file_type, regex));
	}
    }

    public synchronized boolean accept(File pathname)
    {
	boolean ret_val = true;
	// isDirectory is false for a path that does not exist, so such a path is tested as a file.
	// Only the last component from getName is matched, never the full path.
	boolean is_directory = pathname.isDirectory();
	String name = pathname.getName();

	// Take one allow entry ".*\\.txt" of type file. Directory "src" passes because no allow entry
	// applies to directories, "a.txt" passes, and file "a.java" is rejected.
	if (matches_pattern_in_list(name, is_directory, deny)) {
	    ret_val = false;
	} else if (applicable(allow, is_directory) &&
		   ! matches_pattern_in_list(name, is_directory, allow)) {
	    ret_val = false;
	}

	return ret_val;
    }

    protected synchronized boolean applicable(Vector list, boolean is_directory)
    {
	boolean ret_val = false;
	int len = list.size();
	for (int i = 0 ; i < len ; i++) {
	    PatternEntry pat = (PatternEntry) list.get(i);
	    if (pat.applicable(is_directory)) {
		ret_val = true;
		break;
	    }
	}
	return ret_val;
    }

    protected synchronized boolean matches_pattern_in_list(String name,
							   boolean is_directory,
							   Vector list)
    {
	boolean ret_val = false;
	int len = list.size();
	for (int i = 0 ; i < len ; i++) {
	    PatternEntry pat = (PatternEntry) list.get(i);
	    if (pat.matches(name, is_directory)) {
		ret_val = true;
		break;
	    }
	}
	return ret_val;
    }

	    

    
    protected static final class PatternEntry
    {
	public final String file_type;
	public final Pattern pattern;

	public PatternEntry(String file_type, Pattern pattern)
	{
	    this.file_type = file_type;
	    this.pattern = pattern;
	}

	public boolean applicable(boolean is_directory)
	{
	    // FileTypeAny covers both kinds of entry; the other two types split on is_directory.
	    return (file_type == FileTypeAny ||
		    (file_type == FileTypeDirectory && is_directory) ||
		    (file_type == FileTypeFile && ! is_directory));
	}

	public boolean matches(String name, boolean is_directory)
	{
	    boolean ret_val = false;
	    if (applicable(is_directory)) {
		Matcher mat = pattern.matcher(name);
		if (mat != null) {
		    // matches() needs the whole name to fit the pattern, so "txt" does not accept "a.txt"
		    // while ".*txt" does.
		    ret_val = mat.matches();
		}
	    }
	    return ret_val;
	}
    }
}
