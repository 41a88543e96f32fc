package com.lorsalix.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//--------------------------------------------------------------------------
//------------------------- LoggerDisplay Class ----------------------------
/**
 *    Provides default implementation of display support methods for the
 *    Logger class.  If a Logger is instantiated whithout an explicit
 *    LoggerDisplay object, this is the default display used.  If you need
 *    to create your own logging implementation, you need to override the
 *    display_text() and display_flush() methods.  This provided implementation
 *    uses the configured PrintStream object, err.  You may want to use
 *    an approach of your own like opening a TCP/IP socket, sending packets,
 *    etc.
 *
 * @see  com.lorsalix.util.Logger
 */
//--------------------------------------------------------------------------
public class LoggerDisplay
	implements LoggerConstants
    {
	
	////////////////////////////////////////////////////////////////////////
	//--                            STATIC                              --//
	////////////////////////////////////////////////////////////////////////

	public static final String version_string =
	    "$Id: LoggerDisplay.java,v 1.23 2009/09/04 20:19:32 jdoe Exp $";  ///< revision ctrl
	

    //----------------------------------------------------------------------
    //------------------------   DefaultLogger Stuff   ---------------------
	

    public static final PrintStream DefaultErrorStream =   ///< where to display log info if no LoggerDisplay object defined
      System.err;
    
    /**
     * With 0, log_trace prints no caller frames.
     */
    public static final int DefaultLogTrace = 0;           ///< default trace size when log_it-ing

	/** Default Date format: shared, so each use locks on it while formatting. */
	public static final DateFormat DefaultLogDateFormat =
		new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss z");

	/** Date format used when no Logger available */
	public static DateFormat ToStringDateFormat =
		DefaultLogDateFormat;

	/** Default thread naming state */
	public static final boolean DefaultThreadName =
        false;
    
	/** Fully qualified name of the Logger class in this package */
    public static final String LoggerClassName =
		LoggerDisplay.class.getPackage().getName()+ ".Logger";

	/**
	 * Compute the default log level from the LogLevel property set.
	 * See Logger for the specification of LogLevel settings.
	 *
	 * @return the default level
	 *
	 * @throws SecurityException when property read is not allowed
	 */

	public static final int DefaultLogLevel ()
	    { int ret_val = Significant;
		 
		  String prop_value =
		      System.getProperty ("LogLevel");

		  if (prop_value != null)
			 { ret_val = Logger.LogLevelValue (prop_value);
				
				 // 4 is used both when LogLevel is unset and when LogLevelValue returns a negative
				 // result for its text.
				 if (ret_val < 0)
					{ ret_val = Significant; }
			}

		  return (ret_val);
		}


	/**
	 * Sets the default format parameter for the ToString() methods.  Bitwise OR
	 * the values to set appropriate behaviour.
	 */
	 
	public static final int LDF_Decimal =
	    0x01;
	
	/**
	 * The LDF_ values are bit flags combined with |.
	 */
	public static final int LDF_HexPrefix =
	    0x02;

	/**
	 * Zero selects hex with no "0x" prefix.
	 */
	public static final int DefaultFormat =
	    0;

	//----------------------------------------------------------------------
	//---------------------------  Some Utility Stuff   --------------------
	//----------------------------------------------------------------------

	/* Use the line separator property on this system, falling back to
	   Utilities.LineSeparator when the property is not set. */

	private static String GetLineSeparator ()
	    { String ret_val =
	      System.getProperty ("line.separator");

		 if (ret_val == null)
			 { ret_val = Utilities.LineSeparator; }

		 return (ret_val);
		}

	/** Line separator for this system */
	
	public static final String LineSeparator =
	    GetLineSeparator();

	/** Subset of properties that may be nice to know more about runtime environment */

	public static final String[] LogSysPropList =
		{ "java.version",                    "java.vendor",
		  "java.vm.specification.version",   "java.vm.specification.vendor",   "java.vm.specification.name",
		  "java.vm.version",                 "java.vm.vendor",                 "java.vm.name",
		  "java.specification.version",      "java.specification.vendor",      "java.specification.name",
		  "java.class.version",              "java.compiler",
		  "os.name",                         "os.arch",                        "os.version"
		};

  /**
   * Extra room added to the arrays filled by ThreadGroup.enumerate(),
   * since the active counts are only estimates.
   */
  
  private static int fudge =
      5;

	/** Blank text used for padding */

	public static final String Blanks =
	    "                            ";

	public static final int BlanksLen =
	    Blanks.length();

	/** The default width displays are formatted to if none is specified */
	
	public static final int DefaultFillWidth =
	    32;

	/**
	 * Pad a string on the right with blanks for displays.  A typical length
	 * for justified display is used if no width is specified.
	 * Width values of zero or less are interpreted as a request for no
	 * padding.
	 *
	 * @param text to justify
	 * @param width field size to which string will be padded
	 *
	 * @return the result string
	 */

	public static String LeftFill (String text, int width)
	    { String ret_val = text;
		 
		  // Blanks go on the right, so the text ends up left-justified. Text already at width or
		  // wider is returned unchanged, never truncated. For example, ("ab", 5) gives "ab   ". A
		  // null text with a positive width throws.
		  if (width > 0)
			 { int nfill = width - text.length();

				 // Whole Blanks chunks are appended while the gap is at least BlanksLen, then one
				 // substring covers the remainder.
				 while (nfill > 0)
					{ if (nfill >= BlanksLen)
						{ ret_val += Blanks;
							nfill -= BlanksLen;
						}
					else { ret_val += Blanks.substring (0, nfill);
						 nfill = 0;
					 }
				}
			}

		  return (ret_val);
		}

	public static String LeftFill (String text)
	    { return (LeftFill (text, DefaultFillWidth)); }


	public static String RightFill (String text, int width)
	    { String ret_val = text;
		 
		  // Same as LeftFill, but the blanks go in front: ("ab", 5) gives "   ab".
		  if (width > 0)
			 { int nfill = width - text.length();

				 while (nfill > 0)
					{ if (nfill >= BlanksLen)
						{ ret_val = Blanks + ret_val;
							nfill -= BlanksLen;
						}
					else { ret_val = Blanks.substring (0, nfill) +
							ret_val;
						 nfill = 0;
					 }
				}
			}

		  return (ret_val);
		}

	public static String RightFill (String text)
	    { return (RightFill (text, DefaultFillWidth)); }

	//======================================================================
	//===============  Methods for translating to hex  =====================

	
	/**
	 * Returns a hexidecimal string representation of the passed value.
	 * Single byte values (e.g. type byte) are the only cases for which
	 * you might want to force an extra level of extension.  All other data
	 * sizes have a minimum size necessary to hold them.
	 *
	 * @param value byte to translate to hex
	 *
	 * @return the transletion
	 */

	public static String HexString (byte value)
	    { return (HexString (value, 2, false)); }

	public static String HexString (byte value, int min_width)
	    { return (HexString (value, min_width, false)); }

	public static String HexString (byte value, int min_width, boolean hex_prefix)
	    { int int_val = value & 0xFF;
		 
		  // A negative width selects two digits. Zero means no padding, so (byte)5 gives "5".
		  // Longer values are never truncated.
		  if (min_width < 0)
			 { min_width = 2; }

		  String ret_val = Integer.toHexString (int_val);

		  while (ret_val.length() < min_width)
			 { ret_val = "0" + ret_val; }

		  // The prefix is added after padding, so min_width counts digits only: (byte)10 with
		  // width 2 and a prefix gives "0x0a".
		  if (hex_prefix)
			 { ret_val = "0x" + ret_val; }

		  return (ret_val);
		}


	public static String HexString (short value)
	    { return (HexString (value, 4, false)); }

	public static String HexString (short value, int min_width)
	    { return (HexString (value, min_width, false)); }

	public static String HexString (short value, int min_width, boolean hex_prefix)
	    { int int_val = value & 0xFFFF;
		 
		  if (min_width < 0)
			 { min_width = 4; }

		  String ret_val = Integer.toHexString (int_val);

		  while (ret_val.length() < min_width)
			 { ret_val = "0" + ret_val; }

		  if (hex_prefix)
			 { ret_val = "0x" + ret_val; }

		  return (ret_val);
		}


	public static String HexString (int value)
	    { return (HexString (value, 8, false)); }
	
	public static String HexString (int value, int min_width)
	    { return (HexString (value, min_width, false)); }

	public static String HexString (int value, int min_width, boolean hex_prefix)
	    { if (min_width < 0)
			 { min_width = 8; }

		  // Integer.toHexString already treats negatives as unsigned: -1 gives "ffffffff".
		  String ret_val = Integer.toHexString (value);

		  while (ret_val.length() < min_width)
			 { ret_val = "0" + ret_val; }

		  if (hex_prefix)
			 { ret_val = "0x" + ret_val; }

		  return (ret_val);
		}


	public static String HexString (long value)
	    { return (HexString (value, 16, false)); }

	public static String HexString (long value, int min_width)
	    { return (HexString (value, min_width, false)); }

	public static String HexString (long value, int min_width, boolean hex_prefix)
	    { if (min_width < 0)
			 { min_width = 16; }

		  // Long.toHexString treats negatives as unsigned, so -1L gives sixteen "f" digits.
		  String ret_val = Long.toHexString (value);

		  while (ret_val.length() < min_width)
			 { ret_val = "0" + ret_val; }

		  if (hex_prefix)
			 { ret_val = "0x" + ret_val; }

		  return (ret_val);
		}


	//======================================================================
	//=================  Methods for ToString (primitives)   ===============

	public static boolean FormatFlag (int format, int flag)
	    { return ((format & flag) == flag); }
  
	public static String ToString (byte value, int min_width, int format)
      { String ret_val;
        
        // Decimal output is signed and wins over LDF_HexPrefix: (byte)-1 gives "-1" here but "ff"
        // in hex.
        if (FormatFlag (format, LDF_Decimal))
          { ret_val = RightFill (Integer.toString (value), min_width); }
        else { ret_val =
            HexString (value, min_width, FormatFlag (format, LDF_HexPrefix)); }
        
        return (ret_val);
      }
    
	
  public static String ToString (short value, int min_width, int format)
      { String ret_val;
        
        if (FormatFlag (format, LDF_Decimal))
          { ret_val = RightFill (Integer.toString (value), min_width); }
        else { ret_val =
            HexString (value, min_width, FormatFlag (format, LDF_HexPrefix)); }
        
        return (ret_val);
      }
    
	
  public static String ToString (int value, int min_width, int format)
      { String ret_val;
        
        if (FormatFlag (format, LDF_Decimal))
          { ret_val = RightFill (Integer.toString (value), min_width); }
        else { ret_val =
            HexString (value, min_width, FormatFlag (format, LDF_HexPrefix)); }
        
        return (ret_val);
      }
    
	
  public static String ToString (long value, int min_width, int format)
      { String ret_val;
        
        if (FormatFlag (format, LDF_Decimal))
          { ret_val = RightFill (Long.toString (value), min_width); }
        else { ret_val =
            HexString (value, min_width, FormatFlag (format, LDF_HexPrefix)); }
        
        return (ret_val);
      }
    

	/**
	 * A width of -1 gives each type its natural hex width, or no padding in decimal mode.
	 */
	public static String ToString (Object o)
	    { return (ToString (o, -1)); }

	public static String ToString (Object o, int min_width)
	    { return (ToString (o, min_width, DefaultFormat)); }

	
	public static String ToString (Object o, int min_width, int format)
      { String ret_val = "";
        
        // A null object is shown as a new NullPointerException: its name, its message and the
        // stack frames of this call.
        if (o == null)
          { o = new NullPointerException ("LoggerDisplay.ToString(null)"); }
        
        if (o instanceof Throwable)
          { ret_val = ThrowableToString ((Throwable) o); }
        else if (o instanceof Thread)
          { ret_val = ThreadToString ((Thread) o, null); }
        else if ((o instanceof Date) &&
            (ToStringDateFormat != null))
          { DateFormat df = ToStringDateFormat;
            synchronized (df)
              { ret_val = df.format ((Date) o); } }
        else if (o instanceof byte[])
          { byte[] o_list =
                (byte[]) o;
            // With the default width and format, a byte array {1, -1} gives "{ 01 ff }". An empty
            // array gives "{ }".
            ret_val = "{"; 
            for (int i = 0; i < o_list.length; i++)
            { ret_val += (" " + ToString (o_list[i], min_width, format)); }
            ret_val += (" }");
          }
        else if (o instanceof short[])
          { short[] o_list =
                (short[]) o;
            ret_val = "{"; 
            for (int i = 0; i < o_list.length; i++)
              { ret_val += (" " + ToString (o_list[i], min_width, format)); }
            ret_val += (" }");
          }
        else if (o instanceof int[])
          { int[] o_list =
                (int[]) o;
            ret_val = "{"; 
            for (int i = 0; i < o_list.length; i++)
              { ret_val += (" " + ToString (o_list[i], min_width, format)); }
            ret_val += (" }");
          }
        else if (o instanceof long[])
          { long[] o_list =
                (long[]) o;
            ret_val = "{"; 
            for (int i = 0; i < o_list.length; i++)
              { ret_val += (" " + ToString (o_list[i], min_width, format)); }
            ret_val += (" }");
          }
        else if (o instanceof float[])
          { float[] o_list =
                (float[]) o;
            ret_val = "{"; 
            // float and double elements ignore min_width and format.
            for (int i = 0; i < o_list.length; i++)
              { ret_val += (" " + o_list[i]); }
            ret_val += (" }");
          }
        else if (o instanceof double[])
          { double[] o_list =
                (double[]) o;
            ret_val = "{"; 
            for (int i = 0; i < o_list.length; i++)
              { ret_val += (" " + o_list[i]); }
            ret_val += (" }");
          }
        else if (o instanceof Object[])
          { Object[] o_list =
              (Object[]) o;
            
            // Object[] elements are joined with no separator or braces, and null elements are
            // skipped. Each element goes through ToString(Object), so the caller's min_width and
            // format do not reach nested arrays.
            for (int i = 0; i < o_list.length; i++)
              { if (o_list[i] != null)
                  { ret_val += ToString (o_list[i]); }
              }
          }
        else { ret_val = o.toString(); }
        
        return (ret_val);
      }
	
	/**
	 * Returns a string of information about the passed throwable.  First line
	 * is a string of the form:
	 * <pre>|-- class-by-name: getMessage() --|</pre>
	 *
	 * following lines list each frame of the stack trace with one frame per
	 * line.  If there are nested throwables, they follow after a "---" line
	 * and this method is called to produce the next levels of Throwable display.
	 *
	 * @param thrown Throwable to display
	 *
	 * @return the string of formatted text
	 */

	public static String ThrowableToString (Throwable thrown)
	    { String cname = thrown.getClass().getName();
		 
		  // Only the simple class name is kept: java.io.IOException becomes IOException.
		  int last_dot = cname.lastIndexOf ('.');

		  if (last_dot >= 0)
			 { cname = cname.substring (last_dot+1); }

		  String ret_val = thrown.getMessage();

		  if (ret_val == null)
			 { ret_val = cname; }
		 else { ret_val = cname + ": " + ret_val; }

		  StackTraceElement[] ste_vec = thrown.getStackTrace();

		  // Null frames are shown as "---".
		  if (ste_vec != null)
			  { for (int i = 0; i < ste_vec.length; i++)
				   { if (ste_vec[i] != null)
					 { ret_val += (LineSeparator + ste_vec[i]); }
					else { ret_val += (LineSeparator + "---"); }
				}
			}

		  /* If this is one of these InvocationTargetExceptions, it may provide
			  pretty important information. */

		  if (thrown instanceof InvocationTargetException)
			 { Throwable inv_tgt_ex = ((InvocationTargetException)
					thrown).getTargetException();

				 // Skipping a target that is the exception itself stops recursion on that
				 // self-reference. The cause check below does the same.
				 if ((inv_tgt_ex != null) && (inv_tgt_ex != thrown))
					{ ret_val += (LineSeparator + "---" + LineSeparator +
							 "Throwable InvocationTargetException: " +
							 ThrowableToString (inv_tgt_ex));
					}
			}

		  Throwable cause = thrown.getCause();

		  if ((cause != null) && (cause != thrown) &&
			  ! ((thrown instanceof InvocationTargetException) &&
				 (cause == ((InvocationTargetException) thrown).getTargetException())))
			  { ret_val += (LineSeparator + "---" + LineSeparator +
				   "Throwable cause: " +
					ThrowableToString (cause)); }

		  return (ret_val);
		}


	/**
	 * Returns a string to log for the passed thread.  If the thread
	 * is the current thread, the string has an annotation to indicate
	 * this.
	 *
	 * @param thread Thread object to format for display
	 * @param cur current thread for annotation
	 *
	 * @return the string to log
	 */

	public static String ThreadToString (Thread thread, Thread cur)
	    { Class tclass = thread.getClass();

		 /* Thread subclasses other than LoggerThread may define an
			"update_name" method; it is looked up by reflection so that
			such classes need not derive from a specific class. */

          boolean isLoggerThread = thread instanceof LoggerThread;
	      // Plain Thread and LoggerThread are not searched for update_name. The call runs before
	      // getName, so a name changed by update_name shows up in this line.
	      if (  (  tclass != Thread.class ) 
		 	     && ! isLoggerThread )
	      {
              CheckForNameUpdate (thread, tclass);
          }
		  String ret_val =
		      thread.getName() + "[" +
		      "priority=" + thread.getPriority();
		 
		  if (isLoggerThread)
		      { ret_val += ((LoggerThread)thread).thread_status(); }

		  if (thread.isInterrupted())
			 { ret_val += ",interrupted"; }

		  if (thread.isDaemon())
			 { ret_val += ",daemon"; }

		  if (! thread.isAlive())
			 { ret_val += ",dead"; }

		  if (tclass != Thread.class)
			 { ret_val += ( ",class=" + tclass.getName()); }
		  
		  ret_val += "]";

		  // ToString passes a null cur, so that path never adds the current-thread marker.
		  if (thread == cur)
			 { ret_val += "  <<< current"; }

		  return (ret_val);
		}


	/** Thread class -> "update_name" Method, or the map itself when the class has none */
	private static final Map UpdateThreadMap =
		new HashMap();

	private static void CheckForNameUpdate(Object instance, Class thread_class)
	    { Object obj;
		synchronized (UpdateThreadMap)
			{ obj = UpdateThreadMap.get (thread_class); }

		if (obj == null) {
		// The map itself is stored as a marker for "this class has no usable update_name". That
		// way the reflection lookup runs once per class, not on every call.
		obj = UpdateThreadMap;
		try {
		// A null parameter-type array asks for the no-argument method. If there is none, getMethod
		// throws, the throw is swallowed, and obj keeps the marker.
		obj = thread_class.getMethod( "update_name", null );
		}
		catch(Throwable t){}

		if (obj == null) {
	    	
	    	obj = UpdateThreadMap;
	    	
	     }
		
		synchronized (UpdateThreadMap)
			{ UpdateThreadMap.put( thread_class, obj ); }
		}
		
	    if (obj != UpdateThreadMap)
		{ try {
			      /* Try to call this method. */
                Method m = (Method) obj;
	            // Any failure inside update_name is swallowed, so formatting a thread never throws
	            // from here.
	            m.invoke (instance, null);
               }
		 catch (Throwable t)
		          { /* don't much care really */ }
		
		}
	  }
    
	//======================================================================
	//============================================  LoggerDisplay  =========
	//======================================================================
	//===============================  Data  ===============================

	protected PrintStream err;          ///< output for logging data
	private PrintStream opened_file;    ///< stream opened by set_file (String), if any
	/**
	 * Guards err; reads, writes and replacement of err take this lock.
	 */
	protected Object  err_lock;         ///< prevent tangled output

	/**
	 * Guarded by this object's monitor, not by err_lock.
	 */
	protected DateFormat  fmt;           ///< format or null if no date/time needed
	protected boolean  thread_name;     ///< should thread name be added to the logs
	protected int  verbose;             ///< verbosity for logging
	protected int  logtrace;            ///< stack trace depth for log_it-ing
	/** class name of this class */
	protected String  my_class_name;    
 
	/**
	 * Both maps stay null until the first set_level for a class or package, and readers treat null
	 * as empty.
	 */
	protected Map  class_map = null;   ///< class->level entries
	protected Map  package_map;        ///< package->level entries


	/**
	 * Level override for one Class or Package, stored as the map value. level is changed in place
	 * by set_level, and target repeats the map key.
	 */
	private class LevelEntry
	    { public Object target;
		 public int level;

       public LevelEntry (Object obj, int level)
           { this.target = obj;
            this.level = level;
          }

        public String toString() {
          return "LevelEntry(target=" + target + ",level=" + level + ")";
        }
		 
	 }

	//======================================================================
	//===============================  Methods =============================


	public LoggerDisplay ()
	    { this (DefaultErrorStream, DefaultLogDateFormat, DefaultLogLevel(), DefaultLogTrace, DefaultThreadName); }

	public LoggerDisplay (int verbose)
	    { this (DefaultErrorStream, DefaultLogDateFormat, verbose, DefaultLogTrace, DefaultThreadName); }

	public LoggerDisplay (PrintStream err, DateFormat fmt, int verbose)
	    { this (err, fmt, verbose, DefaultLogTrace, DefaultThreadName); }

	public LoggerDisplay (PrintStream err, DateFormat fmt, int verbose, int logtrace)
	    { this (err, fmt, verbose, logtrace, DefaultThreadName); }

	public LoggerDisplay (PrintStream err, DateFormat fmt, int verbose, int logtrace, boolean thread_name)
	    { this.err = err;
		 this.err_lock = new Object();
		 this.fmt = fmt;
		 this.logtrace = logtrace;
		 this.my_class_name = getClass().getName();
		 this.package_map = null;
		 this.thread_name = thread_name;

		 // verbose is stored as given; only set_level checks its range.
		 this.verbose = verbose;
		}


	public void set_file (String name)
	    { synchronized (err_lock)
			  { PrintStream ps = null;

			    String path = Utilities.SystemSubstitution (name);
			    // The "/dev/null" test is on the raw name, in any letter case. It leaves ps null,
			    // which stops all output until another stream is set.
			    if (! name.equalsIgnoreCase ("/dev/null"))
				 { // Open this stream.

			       try
					 {
					   FileOutputStream fos = new FileOutputStream (path);
					   ps = new PrintStream (fos);
					 }
				   catch (Throwable t)
					 { log_it (  Warning,
							 "Unable to open new error stream: " + path );
					   log_it (Warning, t);
					   // A file that cannot be opened leaves the current stream in place, and the
					   // failure is reported through it.
					   return;
					 }
				 }

			    // This is also true when switching to no output, so the notice is written then
			    // too.
			    if (ps != err)
				 { // This is noteworthy.
			       
				   // Logged before err is replaced, so this notice goes to the old stream, not the
				   // new file.
				   log_it ( Significant,
					   "Diagnostic log is now " + path );
				 }

			    this.err = ps;

			    if (opened_file != null)
				 { opened_file.close(); }
			    opened_file = ps;
			  }
		}

	/**
	 * A null stream stops all output, because get_prefix then returns null.
	 */
	public void set_file (PrintStream ps)
	    { synchronized (err_lock)
			 { this.err = ps; }
		}


	/*
	  set_date_format (String format_text)

	  Calls method using DateFormat class.  See info for set_date_format (DateFormat)
	  below for more info.
	*/

	public void set_date_format (String format_text)
	    { // Format is a string specifying the DateFormat (SimpleDateFormat).

		 DateFormat format = null;


		  // A null text, or "none" in any case, clears the format so lines carry no date. Any
		  // other text must be a valid SimpleDateFormat pattern, or the constructor throws
		  // IllegalArgumentException.
		  if (   (format_text != null) 
		      && ! format_text.equalsIgnoreCase( "none" ) )
			 { format = new SimpleDateFormat (format_text); }

		  set_date_format (format);
		}

	/*
	  set_date_format (DateFormat format)

	  Sets the format to use for Dates in display lines.  If null,
	  no date/time prefix is hung on the log line.
	*/

	public synchronized void set_date_format (DateFormat format)
	    { this.fmt = format; }


	/*
	  set_level (int level)

	  Sets the minimum importance of messages for the passed Logger object.
	  Logger calls with importance lower than this minimum will be ignored.
	*/

	public synchronized void set_level (int level)
	    { if ((level >= 0) && (level < LogLevelNames.length))
			 { this.verbose = level; }
		}



	/*
	  get_level ()

	  Returns the default level for the passed logger object
	*/

	public synchronized int get_level()
	    { return (this.verbose); }


	/*
	  get_level (Class c)

	  Returns the level for the passed logger object in the context of the
	  specified class.  This returns the default level of the logger if the
	  passed class has not been accounted for.
	*/

	public synchronized int get_level (Class c)
	    { if (c != null)
			 { if (class_map != null)
				  { LevelEntry entry = (LevelEntry) class_map.get (c);

					  if (entry != null)
							{ return (entry.level); }
					}
			}

		  return (this.verbose);
		}


	/*
	  set_level (Class c, int level)

	  Sets the minimum importance of messages for the passed Logger object
	  when logging with respect to the specified class.  This is useful for
	  limiting the granularity of logging in areas of interest.
	*/

	public synchronized void set_level (Class c, int level)
	    { if ((c != null) && (level >= 0) && (level < LogLevelNames.length))
			 { LevelEntry entry = null;

		    // A null class or an out-of-range level is ignored silently. The map is created on
		    // first use, and an existing entry is updated in place.
		    if (class_map != null)
				 { entry = (LevelEntry) class_map.get (c); }

			  if (class_map == null)
				  { class_map = new HashMap(); }

			  if (entry == null)
					{ entry = new LevelEntry (c, level);
					 class_map.put (c, entry);
				}
			else { entry.level = level; }
		}
       }


	/*
	  get_level (Package p)

	  Returns the level for the passed logger object in the context of the
	  specified package.  This returns the default level of the logger when
	  the passed package has not been accounted for.
	*/

	public synchronized int get_level (Package p)
	    { if (p != null)
			 { if (package_map != null)
					{ LevelEntry entry = (LevelEntry) package_map.get (p);

					 if (entry != null)
						 { return (entry.level); }
					}

			}

		  return (this.verbose);
		}


	/*
	  set_level (Package c, int level)

	  Sets the minimum importance of messages for the passed Logger object
	  when logging with respect to the specified package.  This is useful for
	  limiting the granularity of logging in areas of interest.
	*/

	public synchronized void set_level (Package c, int level)
	    { if ((c != null) && (level >= 0) && (level < LogLevelNames.length))
			 { LevelEntry entry = null;

		    // Same rules as the class form: bad input is ignored and an existing entry is updated
		    // in place.
		    if (package_map != null)
				 { entry = (LevelEntry) package_map.get (c); }

			  if (package_map == null)
				  { package_map = new HashMap(); }

			  if (entry == null)
					{ entry = new LevelEntry (c, level);
					 package_map.put (c, entry);
				}
			else { entry.level = level; }
		}
       }


	/*
	  get_logtrace ()

	  Returns the trace level for this logger.  This is the number
	  of Java stack frames to annotate displays with.
	*/

	public synchronized int get_logtrace ()
	    { return (this.logtrace); }


	/*
	  set_logtrace ()

	  Sets the trace level for this logger.
	*/

	public synchronized void set_logtrace (int logtrace)
	    { this.logtrace = logtrace; }


	/*
	  get_thread_name ()

	  Returns boolean status of whether the Logger is annotating its display
	  lines with the dispatching thread name.
	*/

	public synchronized boolean get_thread_name ()
	    { return (this.thread_name); }


	/*
	  set_thread_name ()

	  Sets whether display lines are annotated with the dispatching thread name.
	*/

	public synchronized void set_thread_name (boolean thread_name)
	    { this.thread_name = thread_name; }


	/*
	  get_source_level (Class source)

	  Returns the level specified for the passed class.  The following
	  order is used in determining the level:

	  1. Check class_map
	  2. Check package_map
	  3. Return verbose ivar
	*/

	public synchronized int get_source_level (Class source)
	    { if (source != null)
			 { if (class_map != null)
					{ LevelEntry entry = (LevelEntry) class_map.get (source);

						if (entry != null)
							{ return (entry.level); }
					}

			  // Package entries apply only when the class has no entry of its own.
			  // get_level(Class) never consults package_map.
			  if (package_map != null)
					{ Package pkg = source.getPackage();

						if (pkg != null)
						  { LevelEntry entry = (LevelEntry) package_map.get (pkg);

						if (entry != null)
							{ return (entry.level); }
					}
				}
		}

		return (verbose);
		}


	public void log_memory_info (int level, String prefix)
	    { Runtime rt = Runtime.getRuntime();

		synchronized (rt) {
			log_it( level, prefix + "maxMemory:   " + rt.maxMemory() );
			log_it( level, prefix + "totalMemory: " + rt.totalMemory() );
			log_it( level, prefix + "freeMemory:  " + rt.freeMemory() );
		 }
		}

	public void log_system_info (int level, String prefix)
	    { Runtime rt = Runtime.getRuntime();
		 
		  synchronized (rt)
			 { // Log subset of interesting properties.

				  // Each property name is padded to DefaultFillWidth so the values line up.
				  for (int i = 0; i < LogSysPropList.length; i++)
					 {        log_it (level, prefix +
									 LeftFill (LogSysPropList[i] + ": ") +
									 System.getProperty (LogSysPropList[i]));
					}

				  log_it (level, prefix + LeftFill ("maxMemory: ") +
						  rt.maxMemory());
				  log_it (level, prefix + LeftFill ("totalMemory: ") +
						  rt.totalMemory());
				  log_it (level, prefix + LeftFill ("freeMemory: ") +
						  rt.freeMemory());
				  log_it (level, prefix + LeftFill ("processors: ") +
						  rt.availableProcessors());

				  // Log the threads for kicks.

				  log_threads (level, prefix);
			}
		}

	//==================================================================
	//========================================  Thread Status  =========
	//==================================================================


	public void log_threads (int level, String prefix)
	    { // Find the root thread group.

		  ThreadGroup group = Thread.currentThread().getThreadGroup();

         // Climbs to the root group so that every thread is listed, not only those in the caller's
         // group.
         ThreadGroup parent = group.getParent();
		  while (parent != null)
			 { group = parent;
				parent = group.getParent();
			}

		  // Fire up the thread display process.

		  log_threads (level, group, prefix);
		}


	/** Logs the passed thread group, its threads and its child groups. */
	
	public void log_threads (int level, ThreadGroup group, String prefix)
	    { String gstring = prefix + "ThreadGroup[" +
			 group.getName() + ",maxPriority=" +
			 group.getMaxPriority();
		 
		  if (group.isDaemon())
			 { gstring += ",daemon"; }

		  if (group.isDestroyed())
			 { gstring += ",dead"; }

		  log_it (level, gstring + "]");

        // Each nesting level adds two spaces of indent.
        String sub_prefix = prefix + "  ";
		  
		  // Log the "normal" (non-group) threads in this group.

		  Thread cur = Thread.currentThread();
		  // activeCount is an estimate. enumerate fills at most the array length and drops the
		  // rest, hence the fudge slack.
		  Thread[] kids = new Thread[group.activeCount() + fudge];
		  
		  // Non-recursive enumeration. Threads of child groups are listed by the recursive call
		  // below, under their own group line.
		  int num = group.enumerate( kids, false );
		  for (int i = 0; i < num; i++)
			 { log_it (level, sub_prefix + ThreadToString (kids[i], cur)); }

		  // Handle child groups recursively.

		  ThreadGroup[] subs = new ThreadGroup[group.activeGroupCount() +
											   fudge];
		  num = group.enumerate( subs, false );
		  for (int i = 0; i < num; i++)
			 { log_threads (level, subs[i], sub_prefix); }
		}


	/**
	 * get_prefix calls this only for levels below 6 that passed the level check. LogLevelNames
	 * must hold an entry for each such level.
	 */
	protected String generate_prefix (int level)
	    { return (LogLevelNames[level] + ": ");
		}

	//======================================================================
	//=======================================  Engine  =====================
	//======================================================================

	/**
	 * Returns the prefix used for logging at the passed level and
	 * with respect to the passed object's class.
	 *
	 * @param level to prefix for
	 * @param source object for context
	 *
	 * @return the prefix or null if no logging is to occur
	 */

	protected String get_prefix (int level, Object source)
	    { String ret_val = null;

		 // Levels 6 and above are never displayed.
		 if (level >= Silent)
			 { return (null); }

		 // A null err, as left by set_file("/dev/null") or set_file(null), makes every log_it a
		 // no-op, because no prefix is produced.
		 synchronized (err_lock)
			  { if (err == null)
								  { return (null); }
			}

		  Class source_class;
		 if (source == null)
				{ source_class = null; }				
		 else if (source instanceof Class)
			 { source_class = (Class)source; }
		 else { source_class = source.getClass(); }

		  // A message is written only when its level is at least the threshold from
		  // get_source_level. A null source uses the verbose default.
		  if (level < get_source_level (source_class))
			 { return (null); }

		  // Pieces are prepended outward, so the line starts with date, thread name, then class
		  // name and "-", then LogLevelNames[level] and ": ". For example: "<date> main Foo-"
		  // followed by the level name.
		  ret_val = generate_prefix(level);

		  if (source_class != null)
			 { ret_val = source_class.getName() + "-" + ret_val; }

		  if (thread_name)
			 { ret_val = Thread.currentThread().getName() + " " +
				  ret_val; }

		  // fmt is read under this object's monitor because set_date_format writes it while
		  // synchronized on this.
		  synchronized (this)
			 { if (fmt != null)
					 { synchronized (fmt)
						 { ret_val = fmt.format (new Date()) + " " +
						 ret_val; } }
			}

		  return (ret_val);
		}


	/**
	 * Returns false for Logger, LoggerDisplay and this object's runtime class name; log_trace skips the
	 * leading frames of those classes.
	 */
	protected boolean not_log_class (String class_name)
	    { if (LoggerClassName.equals (class_name))
			 { return (false); }

		  if (my_class_name.equals (class_name))
			 { return (false); }

		  if (LoggerDisplay.class.getName().equals (class_name))
			 { return (false); }

		  return (true);
		}


	/**
	 * Logs the stack trace for the passed Throwable to our configured stream.
     * Each line of the trace is prefixed with the passed string.
	 *
	 * @param text string to prepend to each line
	 * @param thrown thrown object
 	 */
	 
	public void print_stack_trace (String text, Throwable thrown)
	    { StackTraceElement[] ste_vec = thrown.getStackTrace();

		  if (ste_vec == null)
              { return; }

		  for (int i = 0; i < ste_vec.length; i++)
			{ if (ste_vec[i] != null) 
              { display_text (text + ste_vec[i]); }
			 else { display_text (text + "---"); }
		  }
		}


	protected void log_trace()
	    { int num_trace = get_logtrace();

		 if (num_trace < 1)
			 { return; }

		  // A fresh Throwable captures the current call stack. Its first frames are log_trace, the
		  // log_it that called it and possibly Logger itself.
		  Throwable thrown = new Throwable();
		  
		  StackTraceElement[] ste_vec = thrown.getStackTrace();
		  if (ste_vec == null)
			 { return; }

		  // We want to skip over stack frames in this class and Logger.

		  boolean skipping = true;

		  for (int i = 0; i < ste_vec.length; i++)
			 { if (ste_vec[i] == null)
							 { continue; }

				 // Only the leading frames of Logger, LoggerDisplay or this display's runtime class
				 // are skipped. Once one caller frame is printed, later frames are printed whatever
				 // their class.
				 if (skipping &&
					  (! not_log_class (ste_vec[i].getClassName())))
							{ continue; }

		    				 skipping = false;

				  display_text ("\t" + ste_vec[i]);

				  // Stops after logtrace caller frames have been printed.
				  if (--num_trace <= 0)
							  { break; }
		  }

		  // Try wrong side if nothing left.
		  
		  if (skipping)
			  { int start = 0;

				  // Reached only when every frame belonged to Logger or this class. num_trace is
				  // then still the full logtrace, so the last logtrace frames are shown. With 10
				  // frames and logtrace 3, indices 7 to 9 are printed.
				  if (ste_vec.length > num_trace)
									  { start = ste_vec.length - num_trace; }

						  for (int i = start; i < ste_vec.length; i++)
				   { if (ste_vec[i] != null)
					     { display_text ("\t" +
						           ste_vec[i].toString()); }
			      }
			}
	}


	/**
	 * Provides the concrete implementation for writing configured text
     * to the desired stream (or code that does other stuff).  Developers
     * of customized LoggerDisplay objects should override this method.  This
     * implementation holds err_lock while writing.
	 *
	 * @param text to display.
	 */

	protected void display_text (String text)
	    { synchronized (err_lock)
			 { if (err != null)
				 { err.println (text); } }
		}


	/**
	 * Called to do what you will with data appended to the "text" stream
     * following display_text ().  This should perform a flush () or any
     * required transaction processing.  This implementation holds err_lock
     * while flushing.
     */

	protected void display_flush ()
	    { synchronized (err_lock)
			 { if (err != null)
				 { err.flush(); } }
		}


	/** Called internally to format and output an object. */
	
	public void display_object (String prefix, Object o)
      { if (o == null)
          { display_text (prefix +
                "Asked to log a null object?");
            // A null object gets a stack trace of the call site, so the caller that passed it can
            // be found.
            print_stack_trace (prefix + "   ",
                new Throwable());
          }
        else if (o instanceof Throwable)
          { Throwable t =
                (Throwable) o;
            display_text (prefix + t);
            
            /* Each cause in the chain is shown with a deeper indent. */
            
            String indent = prefix + "  ";
            print_stack_trace (indent, t);
            
            // Each cause is indented two more spaces than the one before.
            for (Throwable cause = t.getCause(); cause != null;
            cause = cause.getCause())
          { display_text (prefix + cause);
            indent = indent + "  ";
            print_stack_trace (indent, cause);
          }
        }
      else { display_text (prefix + ToString (o)); }
    }
    
    
	//======================================================================
	//===========================================  log_it  =================
	//======================================================================

	/**
	 * Logs the passed object.
	 *
	 * @param level importance
	 * @param o object to log
	 */

	public void log_it (int level, Object o)
	    { String prefix = get_prefix (level, null);

                  // No source is given, so only the verbose default decides.
                  if (prefix == null)
				 { return; }

		  display_object (prefix, o);

		  // The trace is written before the flush, so a record and its caller frames go out
		  // together.
		  log_trace();
		  display_flush();
		}


	/**
	 * Logs the passed object in the context of the passed Object.
	 *
	 * @param source object for context
	 * @param level importance
	 * @param o object to log
	 */

	public void log_it (Object source, int level, Object o)
	    { String prefix = get_prefix (level, source);

                  if (prefix == null)
				 { return; }

		  display_object (prefix, o);

		  log_trace();
		  display_flush();
		}


	/**
	 * Logs the passed objects in the context of the passed Object.
	 *
	 * @param source object for context
	 * @param level importance
	 * @param o1 first object to log
	 * @param o2 second object to log
	 */

	public void log_it (Object source,
			int level, Object o1, Object o2)
	    { String prefix = get_prefix (level, source);

		 if (prefix == null)
			 { return; }

          // If any argument is a Throwable, every argument gets its own display_object lines, and
          // a null argument then prints the null-object notice. Otherwise all arguments are joined
          // on one line with no separator.
          if ((o1 instanceof Throwable) ||
                (o2 instanceof Throwable))
            { display_object (prefix, o1);
              display_object (prefix, o2);
            }
          else { display_text (prefix + ToString (o1) + ToString (o2)); }

		  log_trace();
		  display_flush();
		}


	/**
	 * Logs the passed objects in the context of the passed Object.
	 *
	 * @param source object for context
	 * @param level importance
	 * @param o1 first object to log
	 * @param o2 second object to log
	 * @param o3 third object to log
	 */

	public void log_it (Object source,
			int level, Object o1, Object o2,
			Object o3)
	    { String prefix = get_prefix (level, source);

		 if (prefix == null)
			 { return; }

          if ((o1 instanceof Throwable) ||
                (o2 instanceof Throwable) ||
                (o3 instanceof Throwable))
            { display_object (prefix, o1);
              display_object (prefix, o2);
              display_object (prefix, o3);
            }
          else { display_text (prefix + ToString (o1) +
                    ToString (o2) + ToString (o3)); }

		  log_trace();
		  display_flush();
		}

	/**
	 * Logs the passed objects in the context of the passed Object.
	 *
	 * @param source object for context
	 * @param level importance
	 * @param o1 first object to log
	 * @param o2 second object to log
	 * @param o3 third object to log
	 * @param o4 fourth object to log
	 */

	public void log_it (Object source,
			int level, Object o1, Object o2,
			Object o3, Object o4)
	    { String prefix = get_prefix (level, source);

		 if (prefix == null)
			 { return; }

          if ((o1 instanceof Throwable) ||
                (o2 instanceof Throwable) ||
                (o3 instanceof Throwable) ||
                (o4 instanceof Throwable))
            { display_object (prefix, o1);
              display_object (prefix, o2);
              display_object (prefix, o3);
              display_object (prefix, o4);
            }
          else { display_text (prefix + ToString (o1) + ToString (o2) +
                    ToString (o3) + ToString (o4)); }

		  log_trace();
		  display_flush();
		}


	public void log_it (Object source,
			int level, Object o1, Object o2,
			Object o3, Object o4, Object o5)
	    { String prefix = get_prefix (level, source);

		 if (prefix == null)
			 { return; }

          if ((o1 instanceof Throwable) ||
                (o2 instanceof Throwable) ||
                (o3 instanceof Throwable) ||
                (o4 instanceof Throwable) ||
                (o5 instanceof Throwable))
            { display_object (prefix, o1);
              display_object (prefix, o2);
              display_object (prefix, o3);
              display_object (prefix, o4);
              display_object (prefix, o5);
            }
          else { display_text (prefix + ToString (o1) + ToString (o2) +
                    ToString (o3) + ToString (o4) + ToString (o5)); }

		  log_trace();
		  display_flush();
       }
    
    } // end LoggerDisplay
