package com.lorsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

//
// Utilities for handling Java properties.
//

public class PropUtils
extends Logger
implements PropUtilConstants

{
  public static final String version_string =
  "$Id: PropUtils.java,v 1.9 2009/06/04 22:48:59 devuser Exp $";
//
// Get java.util.Properties stored in a file.
//
  public static Properties GetProperties( final File fileSpec )

  {
    // Returns null instead of throwing when the file is unreadable, null or fails to parse,
    // because every Throwable is caught.
    Properties retVal = null;
    InputStream is = null;
    try {
      if (fileSpec.canRead()){ 
        is = new FileInputStream(fileSpec);
        if (is != null)
        {
          retVal = new Properties();
          retVal.load(is);
        } // end of block where file could be opened
      } // end of block where file was accessible
    } // end of try block
    catch (Throwable t) 
    {
      LogError("Failed to load properties from "+fileSpec);
      LogError(t);
      // A half-loaded table is dropped, so callers see either a full load or null.
      retVal = null;
    } // end of catch block
    // Close runs after both success and failure; a close error only warns and keeps the loaded
    // result.
    if (is != null)
    {
      try { is.close(); }
      catch (Throwable t)
      {
        LogWarning("On close of load properties from "+fileSpec);
        LogWarning(t);
      }
    }
    return retVal;
  } // end of GetProperties( file_spec )
   
//
// Get java.util.Properties first by checking filesystem path,
// and if that fails, check the classpath.
//
  public static Properties GetProperties( final String path )

  {
    // A readable file at this path shadows a classpath resource with the same name. The classpath
    // is searched only when the file load gives null.
    Properties retVal = GetProperties(new File(path));
    if (retVal == null)
    { // Seach the classpath
      InputStream is = null;
      try {
        // The class is looked up once and cached in propUtilsClass. A lookup failure becomes an
        // Error, which the catch below also absorbs.
        ClassLoader classLoader 
=            (propUtilsClass != null) 
             ? propUtilsClass.getClassLoader()
             : (propUtilsClass = classForName("com.lorsalix.util.PropUtils"))
                 .getClassLoader();
        is = classLoader.getResourceAsStream(path);
        // A missing resource gives a null stream, so the method returns null without logging
        // anything.
        if (is != null)
        {
          retVal = new Properties();
          retVal.load(is); 
        } // end of block where file could be opened
      } // end of try block
      catch (Throwable t) 
      {
        LogError("Failed to load properties from "+path);
        LogError(t);
        retVal = null;
      } // end of catch block
      if (is != null)
      {
        try { is.close(); }
        catch (Throwable t)
        {
          LogWarning("On close of load properties from "+path);
          LogWarning(t);
        }
      }
    } // end of block where filesystem path was not successful for property load
    return retVal;
  } // end of GetProperties( path )
   
//
// Save java.util.Properties to a file.
//
  public static boolean StoreProperties( final Properties props,
                                         final String path)
  {
    // With no comments and no append, an existing file is backed up and then replaced.
    return StoreProperties(props, path, null, false);
  } // end of StoreProperties( props, path )

  public static boolean StoreProperties( final Properties props,
                                         final String path,
                                         final String comments )
  {
    return StoreProperties(props, path, comments, false);
  } // end of StoreProperties( props, path, comments )

  public static boolean StoreProperties( final Properties props,
                                         final String path,
                                         final String comments,
																				 final boolean append)

  {
    boolean retVal = false;
    try { 
      File file = new File(path);
			// Only one backup generation is kept: an older path.save file is deleted before the
			// current file is renamed onto it.
			if (file.exists() && !append)
			{ File backup = new File(path + ".save");
				if (backup.exists()) backup.delete();
				file.renameTo(backup);
        file = new File(path);
      }
      // In append mode a whole new block, with its own date comment, is added to the end. Loading
      // takes the last value of a repeated key.
      FileOutputStream os = new FileOutputStream(file,append);
      // The stream is closed even if store throws. True is returned only when both store and close
      // succeed.
      try { props.store(os, comments); }
      finally { os.close(); }
      retVal = true;
    } // end of try() block
    catch (Throwable t) 
    {
      LogError("Failed to save properties to "+path);
      LogError(t);
    } // end of catch block
    return retVal;
  } // end of StoreProperties( props, path, comments, append )

//
// Sets p_dest property values from p_source
//
	public static Properties MergeProperties(final Properties p_dest,
																					 final Properties p_source,
																					 final boolean do_override)

	{ Properties p = p_dest;
		// With a null p_dest, p_source itself is returned rather than a copy, so later edits
		// change it. Two nulls give null.
		if (p_dest == null)
			p = p_source;
		else
		if (p_source != null)
		{
			// entrySet covers only p_source's own entries, not its defaults. getProperty below
			// also consults p_dest's defaults, so a key set only there is not overwritten unless
			// do_override is true.
			for (Iterator iter = p_source.entrySet().iterator(); iter.hasNext();)
			{ Map.Entry entry = (Map.Entry)iter.next();
				// Non-String keys and values are copied as their toString forms.
				String key = entry.getKey().toString();
				String value = entry.getValue().toString();
				if (do_override || (p.getProperty(key) == null))
					p.setProperty(key, value);
			}
		}
		return p;
	}
	public static Properties MergeProperties(final Properties p_dest,
																					 final Properties p_source)

	{
		return MergeProperties(p_dest, p_source, false);
	}
//
// Merges properties onto p_init from stored properties file.
//

	public static boolean MergeProperties(final Properties p_init,
																				final String path,
																				final boolean do_override)

	{ if (p_init == null) return false;
		// p_init is changed in place. False means p_init was null or nothing could be loaded from
		// path.
		Properties p_file = GetProperties(path);
		if (p_file == null) return false;
		MergeProperties(p_init, p_file, do_override);
		return true;
	}
	public static boolean MergeProperties(final Properties p_init,
																				final String path)

	{
		return MergeProperties(p_init, path, false);
	}
//
// Always returns false.
//

  public static boolean GetRequired( final Properties props,
                                     final Properties def_props,
                                     final UserQuery uq )

  {
        return false;
  } // end of GetRequired( props, def_props, uq )

  /**
   * Filled lazily by GetProperties(String) without locking, so concurrent first calls may each
   * look it up.
   */
  private static Class propUtilsClass;
  static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          // Turns the checked exception into an Error so callers need not declare it; the cause is
          // kept.
          throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
      }
  }
}
