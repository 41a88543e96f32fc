package com.lorsalix.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This is a small set of static utility methods.  This class is abstract to
 * prevent instances from being created.
 * <P>
 * The methods of interest are:
 * <P>
 * <UL>
 * <LI> GetUserHome to locate the user's home directory,
 * <LI> GetHomeRelative to find user's home relative file and directory names,
 * <LI> NormalizeFileSeparator to normalize path separator characters,
 * <LI> GetPathStream to obtain an InputStream to a file path or a resource,
 * <LI> GetBaseName to obtain the basename of a file path,
 * <LI> NoThrowClose to close any object of java.io Input/Output stream/reader,
 *      it will handle closing the object in a safe way (you are NOT allowed to
 *      pass other types of objects, though),
 * <LI> CopyFile to copy one file to another,
 * <LI> CopyStreams to copy from one stream to another,
 * <LI> CopyDirectory to copy all files in one directory to another,
 * <LI> GetParentDirectory to locate a file's parent directory,
 * <LI> MatchFiles to match files using {@link java.util.regex.Pattern},
 * <LI> RemoveFile and RemovePath to do many forms of removal.
 * <LI> ZipDirectory to archive the contents of a directory tree,
 * <LI> ZipOutputFile to generate a zip file for multiple
 *      ZipCopyFile/ZipCopyDirectory calls,
 * <LI> ZipCopyFile to zip/copy an individual file to a zip file,
 * <LI> ZipCopyDirectory to zip/copy a directory tree to a zip file,
 * <LI> ZipPutDirEntry to add an zip entry directory to a zip file,
 * <LI> CreateTempDirectory to obtain a temporary directory for use
 *      (you are expected to call the RemovePath method to remove it when
 *      it is no longer needed).
 * <LI> RenameToNewFile to give a file a new name guaranteed not be in conflict
 *      with any others in a given directory.
 * </UL>
 */
public abstract class FileUtils extends Logger {

    //////////////////
    // Constants
    //////////////////

    /**
     * This is the version control identification string.
     */
    static public final String version_string = "$Id: FileUtils.java,v 1.14 2009/12/03 19:37:50 devuser Exp $";


    /**
     * This is the name of the current working directory system property,
     * {@value}.
     */
    static public final String CurrentWorkingDirectorySysProp = "user.dir";


    /**
     * This is the name of the user's home directory system property,
     * {@value}.
     */
    static public final String UserHomeDirectorySysProp = "user.home";


    /**
     * This is the default copy buffer size used by some of the static methods
     * to transfer bytes between two streams, {@value}.  See CopyStreams.
     */
    static public final int DefaultCopyBufferSize = 4 * 1024;


    /**
     * This is the minimal copy buffer size tried if the the default fails
     * in by some of the static methods to transfer bytes between two streams,
     * {@value}.  See CopyStreams.
     */
    static public final int MinimalCopyBufferSize = 1024;


    /**
     * This is the character used to separate fields in a (relative) path,
     * {@value}.
     */
    static public final char UnixSeparatorChar = '/';


    //////////////////
    // Instance Variables
    //////////////////

    /** This caches the user's home directory value. */
    static public File UserHomeDirectory = null;


    // Command arguments.
    private static final String ArgSw_allow  = "-allow=";
    /**
     * -append is matched exactly; the other switches are prefixes with the value after the "=".
     */
    private static final String ArgSw_append = "-append";
    private static final String ArgSw_deny   = "-deny=";
    private static final String ArgSw_level  = "-level=";
    private static final String ArgSw_name   = "-name=";
    private static final String ArgSw_zip    = "-zip=";


    //////////////////
    // Methods
    //////////////////

    /**
     * Returns the user's home directory.  This method exists to help with
     * filing/output that users do NOT want to put in their current working
     * directory (default tools installation is a bad example).
     * <P>
     * If no home directory is currently set, then this method will attempt
     * to recalculate it from the system property
     * {@link #UserHomeDirectorySysProp} ({@value #UserHomeDirectorySysProp}).
     * <P>
     * Note that, once a home directory is set, that value will be used
     * whenever this method is called.
     *
     * @return The user's home directory or null if it could not be found.
     *
     * @see #UserHomeDirectory
     * @see #UserHomeDirectorySysProp
     **/
    public static File GetUserHome () {
      File ret_val;
      // The check and the assignment share one lock, so concurrent first calls read the property
      // only once. Once set, later changes to user.home are not seen until UserHomeDirectory is
      // set back to null.
      synchronized(version_string) {
        if(UserHomeDirectory == null) {
          String home_dir = System.getProperty(UserHomeDirectorySysProp);
          // A missing property leaves the cache null, so the next call tries again.
          if(home_dir != null) {
            UserHomeDirectory = new File(home_dir);
          }
        }
        ret_val = UserHomeDirectory;
      }
      return ret_val;
    }


    /**
     * Gets the user's home relative <u>file path</u> given a relative path,
     * {@code rel_path}.
     * <P>
     * If the user's home directory is not available, then {@code rel_path}
     * is used as is.
     *
     * @param rel_path The relative path to evaluate.
     *
     * @return The resulting user's home relative <u>file path</u>.
     *
     * @see #FindHomeRelative
     **/
    public static File GetHomeRelative (String rel_path) {
      // With no home directory, the File(File,String) constructor takes rel_path as is. On Unix an
      // absolute rel_path is still joined under home, e.g. "/tmp/x" becomes "<home>/tmp/x".
      return new File(GetUserHome(),rel_path);
    }



    /**
     * This method attempts to find the user's home relative <u>file
     * path</u> given a relative <u>file path</u>, {@code rel_path}. Unlike
     * {@link #GetHomeRelative}, this method will return the <u>file path</u>
     * unchanged if it is absolute, if a file by that path exists relative to
     * the current working directory or if a user's home directory is not
     * available.
     * <P>
     * This method is for use by methods attempting to find initial
     * information files that may be in either the user's home directory or
     * the current working directory.
     *
     * @param rel_path The partial path to evaluate.
     *
     * @see #GetHomeRelative
     **/
    public static File FindHomeRelative (String rel_path) {

      // Handle the simple cases.
      File ret_val = new File(rel_path);
      // A relative path that exists under the current working directory wins over one in the home
      // directory.
      if(!ret_val.isAbsolute() && !ret_val.exists()) {

        // Try user's home directory
        File home = GetUserHome();
        // If home is absent or not a directory, the path comes back unchanged even though nothing
        // exists there.
        if((home != null) && home.isDirectory()) {
          ret_val = new File(home,rel_path);
        }
      }

      return ret_val;
    }


    /**
     * Given a path, this method normalizes internal path separators to the
     * slash ({@code /}) character, which is used by resources.
     *
     * @param filePath This is the path to normalize.
     *
     * @return The resulting path.
     **/
    static public String NormalizeFileSeparator (String filePath) {
      // Only the platform separator is replaced; on Unix the string is returned unchanged,
      // backslashes included, and on Windows "conf\a.txt" becomes "conf/a.txt".
      return (File.separatorChar == UnixSeparatorChar) ?
        filePath : filePath.replace(File.separatorChar,UnixSeparatorChar);
    }



    /**
     * Obtains an {@link java.io.InputStream} for reading data for a file path
     * or a resource associated with it.
     * <P>
     * This method first tries to obtain an
     * {@link java.io.InputStream} for reading from a file given its path,
     * {@code file_name}.
     * <P>
     * If that fails, it tries to get to get an {@link java.io.InputStream}
     * from a resource by name {@code file_name} (with normalized path
     * separator character). The later fallback allows the method to work
     * for applications that do bundle the specified file names in their
     * deployment.
     *
     * @param file_name This is the file name which may be either a file path
     *                  to an accessible file or a resource name.
     *
     * @return The resulting input stream or null if none could be obtained.
     *
     * @see #GetPathStream(File)
     * @see #GetBaseName
     * @see #NoThrowClose
     **/
    public static InputStream GetPathStream (String file_name) {
      return GetPathStream(new File(file_name));
    }


    /**
     * This is like {@link #GetPathStream(String)} except that it handles a
     * {@link java.io.File} instead of a path name string.
     *
     * @param path This is the {@link java.io.File} for the input file or the
     *             resource name.
     *
     * @return The resulting input stream or null if none could be obtained.
     *
     * @see #GetPathStream(String)
     * @see #GetBaseName
     * @see #NoThrowClose
     **/
    public static InputStream GetPathStream (File path) {
      // Determine if the file can be openned for reading.
      InputStream ret_val = null;
      try {
        // canRead is false for a missing file, so that case goes on to the resource lookup without
        // an exception.
        if (path.canRead()) {
          ret_val = new FileInputStream(path);
        } /*if (path.canRead())*/
      } catch (Throwable t) {
        LogWarning("Failed to create file input stream for " + path);
        LogInformative(t);
      }

      // Try to get the path name as a resource stream.
      if (ret_val == null) {
        // The resource name is the given path with normalized separators, looked up from the class
        // path root, e.g. "conf/a.txt".
        String normalizedPath = NormalizeFileSeparator(path.getPath());
        try {
          // getClassLoader returns null for classes loaded by the bootstrap loader; the resulting
          // NullPointerException is caught below and null is returned.
          ClassLoader classLoader = FileUtils.class.getClassLoader();
          ret_val = classLoader.getResourceAsStream(normalizedPath);
        } catch (Throwable t) {
          LogWarning("Failed to create resource input stream for " +
            normalizedPath);
          LogInformative(t);
        }
      } /*if (ret_val == null)*/

      return ret_val;
    } /*GetPathStream*/


    /**
     * This gets the base name (need they call it the root?)
     * of a file path.  The base name is a string containing all the
     * leading dots are removed and all the characters after the next dot are
     * removed.
     * <P>
     * For example, the base name of:
     * <P>
     * <UL>
     *   <LI>A        = A,
     *   <LI>A.aaa    = A,
     *   <LI>.A       = A,
     *   <LI>.A.aaa   = A,
     *   <LI>..A.aaaa = A.
     * </UL>
     *
     * @param file_name This is the file name to evaluate.
     *
     * @return The resulting base name.
     *
     * @see #GetBaseName(File)
     **/
    public static String GetBaseName (String file_name) {
      return GetBaseName(new File(file_name));
    }


    /**
     * This is just like GetBaseName except that it operates on a
     * String-converted version of the passed in File path.
     *
     * @see #GetBaseName(String)
     **/
    public static String GetBaseName (File path) {
      String ret_val = path.getName();
      int ix_dot;

      // Leading dots are stripped one at a time until the first dot is no longer at index 0:
      // "..A.aaaa" becomes ".A.aaaa", then "A.aaaa", leaving ix_dot at 1. A name made only of dots
      // ends as "" with ix_dot -1.
      for(
          ix_dot = ret_val.indexOf('.');
          ix_dot == 0;
          ix_dot = ret_val.indexOf('.')
         ) {
        ret_val = ret_val.substring(1);
      }
      // A name with no dot left (ix_dot -1) is returned whole.
      if(ix_dot > 0) {
        ret_val = ret_val.substring(0,ix_dot);
      }

      return ret_val;
    }


    /**
     * This gets the extension of a file name.  This is a string containing all
     * characters after the last single dot (.) in the final component of the
     * file path.  If a file name does not have a suffix, then null is
     * returned.
     * <P>
     * For example, the file name extension of:
     * <P>
     * <UL>
     *   <LI>A        = null,
     *   <LI>A.aaa    = aaa,
     *   <LI>.A       = null,
     *   <LI>.A.aaa   = aaa,
     *   <LI>..A.aaaa = aaaa.
     * </UL>
     *
     * @param file_name This is the file name to evaluate.
     *
     * @return The resulting extension.
     *
     * @see #GetFileExtension(File)
     **/
    public static String GetFileExtension (String file_name) {
      return GetFileExtension(new File(file_name));
    }


    /**
     * This is just like GetFileExtension except that it operates on a
     * String-converted version of the passed in File path.
     *
     * @see #GetFileExtension(String)
     **/
    public static String GetFileExtension (File path) {
      String ret_val = path.getName();
      int ix_dot;

      // Leading dots are removed first, so a hidden name such as ".A" has no extension.
      for(
          ;
          ((ret_val.length() > 0) && (ret_val.charAt(0) == '.'));
          ret_val = ret_val.substring(1)
         );
      ix_dot = ret_val.lastIndexOf('.');
      // Step past the dot. ix_dot cannot be 0 here because leading dots are gone, so the test only
      // excludes -1.
      if(ix_dot > 0) { ix_dot++; };
      // ix_dot equal to the length means a trailing dot: "A." gives 2 == 2 and returns null, while
      // "A.b.c" gives "c".
      if((ix_dot > 0) && (ix_dot < ret_val.length())) {
        ret_val = ret_val.substring(ix_dot);
      } else {
        ret_val = null;
      }
      return ret_val;
    }


    /**
     * This closes an input stream/reader or output stream/writer.
     * This static method handles closing the object in a safe way.  No
     * checking is required to determine if the object is open or needs to be
     * closed.  This method will do nothing if given a null reference.
     * <p>
     * <b>
     * Be warned that an error is logged and nothing is closed if you attempt
     * to pass in something else (like a RandomAccessFile).
     * </b>
     *
     * @param io_object This is an object of java.io.Input/Output stream/reader
     *                  ONLY.
     *
     * @see java.io.InputStream#close
     * @see java.io.OutputStream#close
     * @see java.io.Reader#close
     * @see java.io.Writer#close
     **/
    public static void NoThrowClose (Object io_object) {
      if(io_object != null) {
        try {
          if(io_object instanceof InputStream) {
            ((InputStream) io_object).close();
          } else if(io_object instanceof OutputStream) {
            ((OutputStream) io_object).close();
          } else if(io_object instanceof Reader) {
            ((Reader) io_object).close();
          } else if(io_object instanceof Writer) {
            ((Writer) io_object).close();
          } else {
            // Objects of any other type are logged and left open.
            LogError("Attempt to close non input/output stream/reader: " +
                     io_object);
          } /*io_object type check for close*/
        } catch(Throwable t) {
          // Close failures are logged at informative level only and never reach the caller.
          LogInformative("Exception thrown closing " + io_object);
          LogInformative(t);
        } /*try close*/
      } /*if(io_object != null)*/
      return;
    } /*NoThrowClose*/


    /**
     * Calls {@link #CopyFile(File,File,boolean,int)} with a default buffer
     * size
     * {@value #DefaultCopyBufferSize}.
     **/
    public static boolean CopyFile (String source, String dest,
                                    boolean append) {
      return CopyFile(new File(source),new File(dest),append,
                      DefaultCopyBufferSize);
    }


    /**
     * Calls {@link #CopyFile(File,File,boolean,int)} with a default buffer
     * size
     * {@value #DefaultCopyBufferSize}.
     **/
    public static boolean CopyFile (File source, File dest, boolean append) {
      return CopyFile(source,dest,append,DefaultCopyBufferSize);
    }


    /**
     * Copies a file from the source to the destination.  The original is first
     * opened to avoid destroying the original file before it can be copied if
     * the source and destination files are the same or an error occurs when
     * trying to open the source file for reading.
     *
     * @param source      This is the source file (the one to copy).
     * @param dest        This is the destination file (the copy).
     * @param append      If true, then the bytes of the source file are
     *                    appended to the destination file.
     * @param buffer_size This is the buffer size to use.  If this value
     *                    is non-positive, then a buffer size of
     *                    {@value #DefaultCopyBufferSize} is used.
     *
     * @see #CopyStreams(InputStream,OutputStream)
     * @see #CopyStreams(InputStream,OutputStream,int,boolean)
     **/
    public static boolean CopyFile (File source, File dest, boolean append,
                                    int buffer_size) {

      // Open the original file for reading.  In this way, if an error occurs
      // when trying to create the file the original is un-touched.
      boolean ret_val = false;
      FileInputStream source_stream = null;
      FileOutputStream dest_stream = null;
      try {
        // Opening source first means a missing or unreadable source throws before dest is opened,
        // so an existing dest is not truncated.
        source_stream = new FileInputStream(source);
        dest_stream = new FileOutputStream(dest,append);
        // CopyStreams closes both streams whether it succeeds or fails, so a false result needs no
        // cleanup here; the catch covers only failures while opening.
        ret_val = CopyStreams(source_stream,dest_stream,buffer_size,true);
        /* Clear them out for NoThrowClose in error handler.                  */
        source_stream = null;
        dest_stream = null;
      } catch(Throwable err) {
        LogError(err);
        NoThrowClose(source_stream);
        NoThrowClose(dest_stream);
      }

      return ret_val;
    } /*CopyFile*/


    /**
     * Calls {@link #CopyFile(File,OutputStream,int)} with a default buffer
     * size
     * {@value #DefaultCopyBufferSize}.
     **/
    public static boolean CopyFile (String source, OutputStream dest) {
      return CopyFile(new File(source),dest,DefaultCopyBufferSize);
    }


    /**
     * Calls {@link #CopyFile(File,OutputStream,int)} with a default buffer
     * size
     * {@value #DefaultCopyBufferSize}.
     **/
    public static boolean CopyFile (File source, OutputStream dest) {
      return CopyFile(source,dest,DefaultCopyBufferSize);
    }


    /**
     * Copies a file to an {@link java.io.OutputStream}.  The destination
     * stream is not closed.
     *
     * @param source      This is the source file (the one to copy).
     * @param dest        This is the destination stream (the copy).
     * @param buffer_size This is the buffer size to use.  If this value
     *                    is non-positive, then a buffer size of
     *                    {@value #DefaultCopyBufferSize} is used.
     *
     * @see #CopyStreams(InputStream,OutputStream)
     * @see #CopyStreams(InputStream,OutputStream,int,boolean)
     **/
    public static boolean CopyFile (File source, OutputStream dest,
                                    int buffer_size) {

      boolean ret_val = false;
      FileInputStream source_stream = null;
      try {
        source_stream = new FileInputStream(source);
        // dest is left open for the caller when the copy succeeds, but if it fails CopyStreams
        // closes dest as well.
        ret_val = CopyStreams(source_stream,dest,buffer_size,false);
        /* Clear it out for NoThrowClose in error handler.                    */
        source_stream = null;
      } catch(Throwable err) {
        LogError(err);
        NoThrowClose(source_stream);
      }

      return ret_val;
    } /*CopyFite w/ OutputStream*/


    /**
     * Calls {@link #CopyStreams(InputStream,OutputStream,int,boolean)} with a
     * default buffer size
     * {@value #DefaultCopyBufferSize} and
     * also closes both streams once finished.
     *
     * @see #CopyStreams(InputStream,OutputStream,int,boolean)
     **/
    public static boolean CopyStreams (InputStream source, OutputStream dest) {
      return CopyStreams(source,dest,DefaultCopyBufferSize,true);
    }


    /**
     * Copies all of the data from the source stream to the destination
     * stream.  If a problem occurs then the streams are guaranteed to be
     * closed.
     *
     * @param source      This is the source stream which is thoroughly read.
     * @param dest        This is the destination stream which is completely
     *                    written.
     * @param buffer_size This is the buffer size to use.  If this value
     *                    is non-positive, then a buffer size of
     *                    {@value #DefaultCopyBufferSize} is used.
     * @param close_dest  If true then {@code dest} is closed once any
     *                    {@link java.io.InterruptedIOException} and
     *                    subsequent retries have finished and the stream
     *                    contents are copied into the {@code dest}.
     *
     * @see #NoThrowClose
     **/
    public static boolean CopyStreams (InputStream source, OutputStream dest,
                                       int buffer_size,boolean close_dest) {
      boolean ret_val = false;

      try {
        // If no buffer can be had, the exception lands in the catch below and both streams are
        // still closed.
        byte[] buf = GetTransferBuffer(buffer_size);
        for(;;) {
          int len = 0;
          try {
            len = source.read(buf);
          } catch(InterruptedIOException iioe) {
            // On an interupt, check if any bytes were read and continue.
            LogInformative(iioe);
            // A read that timed out may still have filled part of the buffer; bytesTransferred
            // holds that count, and a count of zero just goes round the loop to read again.
            len = iioe.bytesTransferred;
          }
          // Only a negative count ends the copy; a read of zero bytes loops again.
          if(len < 0) { break; }
          int offset = 0;
          // The write is retried until every byte read has gone out; each partial write moves
          // offset forward and shrinks len, e.g. len 4096 with 1000 written retries at offset 1000
          // with len 3096.
          while(len > 0) {
            try {
              dest.write(buf,offset,len);
              len = 0;
            } catch(InterruptedIOException iioe) {
              // On interupt, check if any bytes were written and continue.
              LogInformative(iioe);
              offset += iioe.bytesTransferred;
              len -= iioe.bytesTransferred;
            }
          }
        } /*for(;;) read loop*/
        // Closing source and nulling both references before setting ret_val keeps the finally
        // block from closing them twice; if anything throws earlier, the finally block closes both
        // streams, dest included even when close_dest is false.
        source.close();
        source = null;
        if(close_dest) { dest.close(); }
        // When close_dest is false, dest is nulled without being closed, so it stays open only
        // when the copy succeeds.
        dest = null;
        ret_val = true;
      } catch(Throwable t) {
        LogError(t);
      } finally {
        NoThrowClose(source);
        NoThrowClose(dest);
      } /*try-finally*/
      return ret_val;
    } /*CopyStreams*/


    /**
     * Get a buffer for use in streaming a data transfer.
     *
     * @param buffer_size This is the buffer size to use.  If this value
     *                    is non-positive, then a buffer size of
     *                    {@value #DefaultCopyBufferSize} is used.
     **/
    public static byte[] GetTransferBuffer (int buffer_size) {
      byte[] ret_val = null;

      // Allocating the buffer can fail for very large buffer sizes and low
      // resource situations.  So, if this fails, we try the minimal size
      // before giving up.
      try {
        // A non-positive size gives the default of 4096 bytes.
        ret_val = new byte[buffer_size > 0 ?
          buffer_size : DefaultCopyBufferSize];
      } catch(RuntimeException t) {
        LogInformative(t);
        // The 1024-byte retry happens only when the request exceeded 1024; a smaller or
        // non-positive request rethrows.
        if(buffer_size > MinimalCopyBufferSize) {
          ret_val = new byte[MinimalCopyBufferSize];
        } else {
          throw t;
        }
      }

      return ret_val;
    } /*GetTransferBuffer*/


    /**
     * Attempts to copy file information (read-only/writable status and last
     * change date).
     * <P>
     * This method does not fail if an attempt to set a piece of information
     * fails.
     *
     * @param source The source file.
     * @param dest   The destination file.
     *
     * @return True if all information is copied and false if not.
     **/
    public static boolean CopyFileInfo (File source,File dest) {
      boolean ret_val = true;

      try {
        // Only the read-only state is carried over; a writable source leaves dest as it is. The
        // boolean results of setReadOnly and setLastModified are not checked, so ret_val turns
        // false only when one of them throws.
        if(!source.canWrite()) { dest.setReadOnly(); };
      } catch(Throwable t) {
        LogWarning(t);
        ret_val = false;
      }

      try {
        dest.setLastModified(source.lastModified());
      } catch(Throwable t) {
        LogWarning(t);
        ret_val = false;
      }

      return ret_val;
    } /*CopyFileInfo*/


    /**
     * Calls {@link #CopyDirectory(File,File,FileFilter,boolean)} with
     * {@code copy_info} set false to indicate that file
     * information (read-only/writable status and last change date) is not to
     * be copied.
     **/
    public static boolean CopyDirectory(
        File source, File dest, FileFilter filter
                                       ) {
      return CopyDirectory(source,dest,filter,false);
    }


    /**
     * Copies all the files in a directory to another directory, recursing
     * into sub-directories.
     *
     * @param source    The originating directory.
     * @param dest      The destination directory.
     * @param filter    This is an optional {@link java.io.FileFilter} used to
     *                  control what sub-files and sub-directories are copied.
     * @param copy_info If true, then file information
     *                  (read-only/writable status and last change date) is
     *                  copied.
     *
     * @return True if all files are copied and false if not.
     *
     * @see #CopyFileInfo(File,File)
     **/
    public static boolean CopyDirectory(
        File source, File dest, FileFilter filter, boolean copy_info
      ) {
      // Create the destination directory if necessary.
      boolean ret_val = false;
      // Info is copied to dest only when this call creates it, after its contents are copied; an
      // existing dest keeps its own. The result of mkdirs is not checked; the isDirectory test
      // below catches a failed creation.
      boolean created = false;
      if(!dest.exists()) {
        dest.mkdirs();
        created = true;
      }
      // A source that is not a directory returns false, although dest may just have been created.
      if(!source.isDirectory() || !dest.isDirectory()) return(false);

      // Start processing the directory files.
      ret_val = true;
      // The filter applies to sub-directories too, so a rejected directory is not descended into.
      // A null listing from an I/O error counts as empty and returns true.
      File[] list = source.listFiles(filter);
      if(list != null) {
        for(int i = 0 ; i < list.length ; i++ ) {
          File list_dest = new File(dest,list[i].getName());
          if(list[i].isDirectory()) {
            // A failing child marks the result false, but the remaining entries are still copied.
            if(!CopyDirectory(list[i], list_dest,filter,copy_info)) {
              ret_val = false;
            }
          } else {
            // Existing destination files are overwritten, not appended to.
            if(CopyFile(list[i], list_dest, false)) {
              if(copy_info) { CopyFileInfo(list[i],list_dest); };
            } else {
              ret_val = false;
            }
          }
        } /*for[i]*/
      } /*(list != null)*/

      if(created && copy_info) { CopyFileInfo(source,dest); };

      return ret_val;
    } /*CopyDirectory*/


    /**
     * Gets the parent directory of a relative <u>file path</u>.
     * <P>
     * If the parent directory of the specified {@code path} does not exist,
     * then null is returned.
     *
     * @param path The partial path to the file to evaluate.
     *
     * @return The resulting parent directory.
     **/
    public static File GetParentDirectory (String path) {
      File ret_val = null;
      if(path != null) {
        File f = new File(path);
        File parent = f.getParentFile();
        // A bare name such as "a.txt" has no parent in the path, so the current working directory
        // stands in, or "." if user.dir is unset.
        if(parent == null) {
          String cwd = System.getProperty(CurrentWorkingDirectorySysProp);
          if(cwd == null) {
            cwd = ".";
          }
          parent = new File(cwd);
        }
        // A parent that does not exist or is a plain file gives null.
        if(parent.isDirectory()) {
          ret_val = parent;
        } /* if(parent.isDirectory()) */
      } /* if(path != null) */

      return ret_val;
    } /*GetParentDirectory*/


    /**
     * This method matches an {@link java.util.regex.Pattern} against the
     * files in a directory and returns a list of matching files.
     *
     * @param matcher   The pattern used for matching.
     * @param directory The directory to search.
     *
     * @return The list of matching files (may be empty) or null is returned if
     *         {@code matcher} or {@code directory} is null or {@code
     *         director} is not really a directory.
     **/
    public static File[] MatchFiles (Pattern        matcher,
                                     File           directory) {
      File[] ret_val = null;

      if(
          (matcher != null)          &&
          (directory != null)        &&
          (directory.isDirectory())
        ) {
        FileFilter filter = new FilenamePatternFilter(matcher);
        // listFiles can still return null on an I/O error even though the directory check passed.
        ret_val = directory.listFiles(filter);
      }

      return ret_val;
    } /*MatchFiles*/


    /**
     * Removes a file only (don't recurse into directories).  The status of
     * whether or not the file was actually removed is returned in relation to
     * whether or not a file existed and it no longer remains.
     * <P>
     * Note that true is returned if the file does not exist or is a directory
     * (directories are not removed).
     *
     * @param filename The file to remove.
     *
     * @return True if the file did not exist or if it was successfully
     *         removed.
     *
     * @see #RemoveFile(File)
     * @see #RemovePath
     **/
    public static boolean RemoveFile (String filename) {
      return RemoveFile(new File(filename));
    }

    public static boolean RemoveFile (File file) {
      // Directories are left in place and still count as success.
      boolean ret_val = true;

      // Remove the file if it exists.
      if(file.exists() && !file.isDirectory()) {
        // The result of delete is ignored; success is judged by whether the file still exists
        // afterwards.
        file.delete();
        // Verify the file does not exist post a removal attempt.
        if(file.exists()) {
          LogError("Unable to remove existing file: " + file);
          ret_val = false;
        }
      } /*if(file.exists())*/

      return ret_val;
    } /* RemoveFile*/


    /**
     * Calls {@link #RemovePath(File,boolean)} with the {@code recurse} flag
     * set to false (only empty directories are removed).
     *
     * @see #RemoveFile
     * @see #RemovePath(File,boolean)
     **/
    public static boolean RemovePath (String filename) {
      return RemovePath(new File(filename),false);
    }


    /**
     * Calls {@link #RemovePath(File,boolean)}.
     *
     * @see #RemoveFile
     * @see #RemovePath(File,boolean)
     **/
    public static boolean RemovePath (String filename,boolean recurse) {
      return RemovePath(new File(filename),recurse);
    }


    /**
     * Calls {@link #RemovePath(File,boolean)} with the {@code recurse} flag
     * set to false (only empty directories are removed).
     *
     * @see #RemoveFile
     * @see #RemovePath(File,boolean)
     **/
    public static boolean RemovePath (File file) {
      return RemovePath(file,false);
    }


    /**
     * Removes a file or the entire contents of the specified directory.
     * Status is indicated in terms of a file not existing after a removal
     * operation has been attempted.  Note that true is returned if the file
     * does not exist in the first place.
     * <P>
     * This method can remove directories that have content depending on the
     * setting of the {@code recurse} flag.
     *
     * @param file    The file or directory to remove.
     * @param recurse If true then an attempt is made to remove all sub-files
     *                and sub-directories.  If false, then an attempt will be
     *                made to remove only the non-directory file or directory
     *                specified.
     *
     * @return True if the file or directory and all its sub-files and
     *         sub-directories have been removed or if the file did not exist
     *         to begin with.  False if not all sub-files and sub-directories
     *         were removed and if recurse is false and a directory with sub-
     *         files or sub-directories was specified for removal.
     *
     * @see #RemoveFile(File)
     **/
    public static boolean RemovePath (File file,boolean recurse) {
      boolean ret_val = true;

      // Remove the file if it exists.
      if(file.exists()) {
        String what = "file";

        // Recursively delete all sub-files and sub-directories first, as a
        // directory must be empty before its removal can really happen.
        if(file.isDirectory()) {
          what = "directory";
          // A null listing from an I/O error is treated as empty, so delete is tried on the
          // directory directly.
          File[] dir_list = file.listFiles();
          if(
              (dir_list != null) &&
              (dir_list.length > 0)
            ) {
            // Without recurse, a non-empty directory returns false at once, before anything is
            // deleted.
            if(!recurse) {
              LogWarning(
                "Attempt to remove non-empty directory: " + file);
              return(false);
            }
            // A child that cannot be removed marks failure, but the remaining children are still
            // tried.
            for(int i = 0 ; i < dir_list.length ; i++ ) {
              if(!RemovePath(dir_list[i],recurse)) {
                ret_val = false;
              }
            } /*for[i]*/
          } /*if(dir_list != null)*/
        } /*if(file.isDirectory())*/
        // Runs for files and directories alike; a directory that still holds content stays, and
        // the exists check below reports it.
        file.delete();

        // Verify the file does not exist post a removal attempt.  If it
        // still does exist then failure is declared.
        if(file.exists()) {
          LogWarning("Unable to remove existing "+what+": " + file);
          ret_val = false;
        } /*if(file.exists())*/
      } /*if(file.exists())*/

      return ret_val;
    } /* RemovePath*/


    /**
     * This method attempts to create a directory that is likely to be unique.
     * The intent here is to provide a directory for writing temporary files.
     * <P>
     * The method creates a temporary file, removes it and creates a directory
     * by the same name in its place.  A client is expected to call RemovePath
     * on it when it is finished using it.
     *
     * @return An existing temporary directory or null if an error prevented
     *         one from being created.
     *
     * @see #RemovePath(File,boolean)
     **/
    public static File CreateTempDirectory () {
      return CreateTempDirectory(".temp_",".dir");
    }

    /**
     * @param prefix  This is used to name the directory.
     * @param postfix This is used to name the directory.
     *
     * @see #CreateTempDirectory()
     **/
    public static File CreateTempDirectory (String prefix,String postfix) {
      File ret_val = null;

      try {
        // createTempFile makes an empty file with a unique name in java.io.tmpdir; a prefix
        // shorter than three characters makes it throw IllegalArgumentException, which is logged
        // and null returned.
        File temp_dir = File.createTempFile(prefix,postfix);
        // The file is deleted and a directory created under the same name; if mkdir fails, the
        // file is already gone and null is returned.
        if(RemoveFile(temp_dir) && temp_dir.mkdir()) {
          ret_val = temp_dir;
        }
      } catch(Throwable t) {
        LogError(t);
      }

      return ret_val;
    } /*CreateTempDirectory*/


    /**
     * Calls {@link #ZipCopyFile(File,String,String,ZipOutputStream,int)} with
     * the {@code name} and {@code comment} set to null and a
     * {@code buffer_size} of {@value #DefaultCopyBufferSize}.
     *
     * @return True if the file is successfully copied.
     **/
    public static boolean ZipCopyFile (File source, ZipOutputStream dest) {
      return ZipCopyFile(source,null,null,dest,DefaultCopyBufferSize);
    }


    /**
     * Calls {@link #ZipCopyFile(File,String,String,ZipOutputStream,int)} with
     * the {@code comment} set to null and a {@code buffer_size} of
     * {@value #DefaultCopyBufferSize}.
     *
     * @return True if the file is successfully copied.
     **/
    public static boolean ZipCopyFile (
        File source, String name, ZipOutputStream dest
      ) {
      return ZipCopyFile(source,name,null,dest,DefaultCopyBufferSize);
    }

    /**
     * Calls {@link #ZipCopyFile(File,String,String,ZipOutputStream,int)} with
     * a {@code buffer_size} of {@value #DefaultCopyBufferSize}.
     *
     * @return True if the file is successfully copied.
     **/
    public static boolean ZipCopyFile (
        File source, String name, String comment, ZipOutputStream dest
      ) {
      return ZipCopyFile(source,name,comment,dest,DefaultCopyBufferSize);
    }


    /**
     * Copies a file to a {@link java.util.zip.ZipOutputStream}.
     * <P>
     * If {@code dest} is a {@link ZipInProgress} that already holds an entry
     * by the same name, then the duplicate is either ignored or reported as
     * an error depending on the duplicate handling of {@code dest}.
     *
     * @param source      This is the source file (the one to copy).
     * @param name        This is the entry name to use in the zip file or
     *                    null.
     * @param comment     This is the entry comment that can, optionally, be
     *                    associated with the entry in the zip file.  If null,
     *                    then no comment is associated.
     * @param dest        This is the destination stream (the copy).
     * @param buffer_size This is the buffer size to use.  If this value
     *                    is non-positive, then a buffer size of
     *                    {@value #DefaultCopyBufferSize} is used.
     *
     * @return True if the file is successfully copied.
     *
     * @see #CopyStreams(InputStream,OutputStream,int,boolean)
     * @see #ZipCopyFile(File,String,ZipOutputStream)
     **/
    public static boolean ZipCopyFile (
      File source, String name, String comment,
      ZipOutputStream dest, int buffer_size
      ) {

      boolean ret_val = false;
      FileInputStream source_stream = null;
      try {
        boolean process = true;
        ZipEntry entry = new FileBasedZipEntry(source,name);
        if(comment != null) {
          entry.setComment(comment);
        }
        LogTrivial(
          "Zipping file:      " + LoggerDisplay.LeftFill(source.getPath()) +
            " as " + FileBasedZipEntry.ToString(entry,true)
          );

        // Duplicate names are checked only when dest is a ZipInProgress; a plain ZipOutputStream
        // rejects a duplicate in putNextEntry with a ZipException, which is logged below.
        if(dest instanceof ZipInProgress) {
          ZipInProgress precheck = (ZipInProgress) dest;
          ZipEntry prior = precheck.contains(entry.getName());
          if(prior != null) {
            if(precheck.invalid_duplicate(entry,prior)) {
              // The duplicate exception is caught below, logged, and the method returns false.
              throw new ZipDuplicateEntry(entry,prior);
            } else {
              LogInformative(
                "ZipInProgress: Duplicate entry ignored: " +
                FileBasedZipEntry.ToString(entry)
                );
              process = false;
              // An ignored duplicate still counts as success, so a caller walking a tree keeps
              // going.
              ret_val = true;
            }
          }
        }

        if(process) {
          // The source is opened before putNextEntry, so a file that cannot be read throws before
          // any entry is started in the archive.
          source_stream = new FileInputStream(source);
          dest.putNextEntry(entry);
          // close_dest is false so the zip stream stays open for further
          // entries.
          ret_val = CopyStreams(source_stream,dest,buffer_size,false);
          // If the copy failed, CopyStreams has already closed dest, so closeEntry throws here and
          // the error is logged; the zip stream takes no further entries after that.
          dest.closeEntry();
          /* Clear it out for NoThrowClose in error handler.                  */
          source_stream = null;
        } /*if(process)*/
      } catch(Throwable err) {
        LogError(err);
        NoThrowClose(source_stream);
      }
      return ret_val;
    } /*ZipCopyFile*/


    /**
     * Calls {@link #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)}
     * with the {@code dest_name} set to ".", no entry comments and a
     * {@code buffer_size} of {@value #DefaultCopyBufferSize}, and no file
     * filter.
     *
     * @return True if the directory is successfully copied.
     **/
    public static boolean ZipCopyDirectory (File source, ZipOutputStream dest) {
      return ZipCopyDirectory(source,new File("."),null,null,dest,DefaultCopyBufferSize);
    }


    /**
     * Calls {@link #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)}
     * with no entry comments and a {@code buffer_size} of
     * {@value #DefaultCopyBufferSize}, and no file filter.
     *
     * @return True if the directory is successfully copied.
     **/
    public static boolean ZipCopyDirectory (
      File source, File dest_name, ZipOutputStream dest
      ) {
      return ZipCopyDirectory(source,dest_name,null,null,dest,DefaultCopyBufferSize);
    }

    /**
     * Calls {@link #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)}
     * with a {@code buffer_size} of {@value #DefaultCopyBufferSize}, and no
     * file filter.
     *
     * @return True if the directory is successfully copied.
     *
     * @see #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)
     **/
    public static boolean ZipCopyDirectory (
      File source, File dest_name, String comment, ZipOutputStream dest
      ) {
      return ZipCopyDirectory(source,dest_name,comment,null,dest,DefaultCopyBufferSize);
    }


    /**
     * Calls {@link #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)}
     * with no entry comments and a {@code buffer_size} of
     * {@value #DefaultCopyBufferSize}.
     *
     * @return True if the directory is successfully copied.
     *
     * @see #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)
     **/
    public static boolean ZipCopyDirectory (
      final File source, final File dest_name,
      FileFilter filter, ZipOutputStream dest
      ) {
        return ZipCopyDirectory(
        source, dest_name, null, filter, dest, DefaultCopyBufferSize
      );
    }


    /**
     * Calls {@link #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)}
     * with a {@code buffer_size} of {@value #DefaultCopyBufferSize}.
     *
     * @return True if the directory is successfully copied.
     *
     * @see #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)
     **/
    public static boolean ZipCopyDirectory (
      final File source, final File dest_name, String comment,
      FileFilter filter, ZipOutputStream dest
      ) {
        return ZipCopyDirectory(
        source, dest_name, comment, filter, dest, DefaultCopyBufferSize
      );
    }



    /**
     * Recursively copies a directory and its files and sub-directories
     * to an {@link java.util.zip.ZipOutputStream} using zip entry file paths
     * that are relative to a source directory {@code source} with an optional
     * destination directory {@code dest_name}.
     *
     * @param source      This is the source directory to copy.
     * @param dest_name   This is the name used for the destination or zip
     *                    entry at the top level.
     * @param comment     This is an optional comment for all entries.
     * @param filter      This is an optional {@link java.io.FileFilter} used
     *                    to control what sub-files and sub-directories make it
     *                    into the zip file.
     * @param dest        This is the destination stream (the copy).
     * @param buffer_size This is the buffer size to use.  If this value
     *                    is non-positive, then a buffer size of
     *                    {@value #DefaultCopyBufferSize} is used.
     *
     * @return True if the directory is successfully copied.
     *
     * @see #ZipCopyFile(File,String,ZipOutputStream)
     * @see #ZipCopyFile(File,String,String,ZipOutputStream,int)
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int) a convenience
     *      method that generates the necessary
     *      {@link java.util.zip.ZipOutputStream}.
     **/
    public static boolean ZipCopyDirectory (
      File source, File dest_name, String comment,
      FileFilter filter, ZipOutputStream dest, int buffer_size
      ) {

      // Add the directory entry.
      boolean ret_val = false;
      // A source that is not a directory adds nothing and returns false.
      if(source.isDirectory()) {
          FileBasedZipEntry entry = new FileBasedZipEntry(source,dest_name.getPath());
          if(comment != null) {
            entry.setComment(comment);
          }
          LogTrivial(
            "Zipping directory: " + LoggerDisplay.LeftFill(source.getPath()) +
              " as " + FileBasedZipEntry.ToString(entry,true)
            );
          ret_val = ZipPutDirEntry(dest,entry);
      }

      // Process files and sub-directories if we have a directory.
      if(ret_val) {
        // Reached only after the directory entry was written. A null listing from an I/O error
        // counts as an empty directory and still returns true.
        File[] list = source.listFiles(filter);
        if(list != null) {
          for(int i = 0 ; i < list.length ; i++ ) {
            // Child entry names are built with File, so they use the platform separator; with
            // dest_name "top" and a child "a.txt" the name on Unix is "top/a.txt".
            File list_dest = new File(dest_name,list[i].getName());
            if(list[i].isDirectory()) {
              // The same comment and filter apply at every level of the tree.
              if(!ZipCopyDirectory(list[i],list_dest,comment,filter,dest,buffer_size)) {
                ret_val = false;
                // Unlike CopyDirectory, the walk stops at the first failed entry, because a failed
                // copy may have left dest closed.
                break;
              }
            } else if(!ZipCopyFile(list[i],list_dest.getPath(),comment,dest,buffer_size)) {
              ret_val = false;
              break;
            }
          } /*for[i]*/
        } /*(list != null)*/
      } /*if(ret_val)*/

      return ret_val;
    } /*ZipCopyDirectory*/


    /**
     * Creates a new entry for a zip entry directory just as
     * {@link #ZipCopyDirectory(File,File,String,FileFilter,ZipOutputStream,int)}
     * with the difference that no file system directory need exist for the
     * entry. Thus, it can be used to generate arbitrary directories.  If any
     * exist in the file system, then they will not be added to the zip file
     * automatically.
     *
     * @param dest This is the destination stream (the copy).
     * @param name This is the name used for the zip entry.
     *
     * @return True if the directory entry is successfully added.
     **/
    public static boolean ZipPutDirEntry (ZipOutputStream dest, String name) {
      return ZipPutDirEntry(dest,new FileBasedZipEntry(name,true));
    }


    /**
     * @see #ZipPutDirEntry(ZipOutputStream,String)
     **/
    public static boolean ZipPutDirEntry (
      ZipOutputStream dest, String name, String comment
      ) {
      FileBasedZipEntry entry = new FileBasedZipEntry(name,true);
      if(comment != null) {
        entry.setComment(comment);
      }
      return ZipPutDirEntry(dest,entry);
    }


    /**
     * @see #ZipPutDirEntry(ZipOutputStream,String)
     **/
    public static boolean ZipPutDirEntry (ZipOutputStream dest, ZipEntry entry) {

      // Add the new entry.
      boolean ret_val = false;
      try {
        // The entry is opened and closed at once, so it carries no data.
        dest.putNextEntry(entry);
        dest.closeEntry();
        ret_val = true;
      } catch(Throwable err) {
        LogError(err);
      }
      return ret_val;
    } /*ZipPutDirEntry*/


    /**
     * Calls {@link #ZipDirectory(File,File,FileFilter,File,boolean,int,String)}
     * with the default top level name "." used in the archive, an empty
     * file filter, no appending, and the default compression level.
     *
     * @return True if the full directory tree is successfully archived.
     **/
    public static boolean ZipDirectory (File source, File dest) {
        return ZipDirectory(source,new File("."), new FilenamePatternFilter(), dest, false,-1,"ignore duplicate directory and matching file entries");
    }


    /**
     * Calls {@link #ZipDirectory(File,File,FileFilter,File,boolean,int,String)}
     * with the default top level name "." used in the archive, an empty
     * file filter and no appending.
     *
     * @return True if the full directory tree is successfully archived.
     **/
    public static boolean ZipDirectory (File source, File dest,int level) {
        return ZipDirectory(source,new File("."), new FilenamePatternFilter(), dest, false,level,"ignore duplicate directory and matching file entries");
    }


    /**
     * Calls {@link #ZipDirectory(File,File,FileFilter,File,boolean,int,String)}
     * with the default top level name "." used in the archive, a file filter
     * built from the specified pattern and no appending.
     *
     * @return True if the full directory tree is successfully archived.
     *
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int)
     **/
    public static boolean ZipDirectory (File source, File dest,String filter, int level) {
        return ZipDirectory(source,new File("."), new FilenamePatternFilter(filter), dest, false,level,"ignore duplicate directory and matching file entries");
    }


    /**
     * Calls {@link #ZipDirectory(File,File,FileFilter,File,boolean,int,String)}
     * with the default top level name "." used in the archive and no
     * appending.
     *
     * @return True if the full directory tree is successfully archived.
     *
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int)
     **/
    public static boolean ZipDirectory (
      File source, File dest, FileFilter filter, int level
      ) {
        return ZipDirectory(source,new File("."), filter, dest, false,level,"ignore duplicate directory and matching file entries");
    }


    /**
     * Creates a new zip file or appends to an existing one {@code dest} by
     * recursively copying all the {@code source} directory files and
     * sub-directories to the zip file.
     *
     * @param source    This is the directory to archive.
     * @param dest_name This is the name used for the top level directory in
     *                  the archive.
     * @param filter    This is an optional {@link java.io.FileFilter} used
     *                  to control what sub-files and sub-directories make it
     *                  into the destination zip file.
     * @param dest      This is the zip file to create or append to.
     * @param append    If true, then the zip output is appended to an
     *                  existing {@code dest} file.
     * @param level     This is the java compression level to use:
     *                 <ul>
     *                  <li>-1 means default compression level (the same as
     *                      {@link java.util.zip.Deflater#DEFAULT_COMPRESSION}.
     *                  <li>0 means just store (no compression).
     *                  <li>1-9 mean least (1) to best (9) compression.
     *                 </ul>
     *
     * @return True if the full directory tree is successfully archived.
     *
     * @see #ZipOutputFile(File)
     * @see #ZipCopyDirectory(File,ZipOutputStream)
     **/
    public static boolean ZipDirectory (
      File source, File dest_name, FileFilter filter,
      File dest, boolean append, int level
      ) {
        return ZipDirectory(source,dest_name, filter, dest, append,level,"ignore duplicate directory and matching file entries");
    }

    public static boolean ZipDirectory (
      File source, File dest_name, FileFilter filter,
      File dest, boolean append, int level,String duplicate_handling
      ) {

      // Update the destination zip file.
      boolean ret_val = false;
      ZipOutputStream dest_stream = null;
      try {
        // ZipOutputFile returns null instead of throwing, which leaves ret_val false with nothing
        // to close.
        dest_stream = ZipOutputFile(dest,append,level,duplicate_handling);
        if(dest_stream != null) {
          ret_val =
            ZipCopyDirectory(source,dest_name,null,filter,dest_stream,
                             DefaultCopyBufferSize);
          // Closing writes the archive's central directory; it runs even when the copy reported a
          // failure, so entries written so far still form the archive.
          dest_stream.close();
          dest_stream = null;
        } /*if(dest_stream != null)*/
      } catch(Throwable err) {
        LogError(err);
        NoThrowClose(dest_stream);
        ret_val = false;
      }
      return ret_val;
    } /*ZipDirectory*/


    /**
     * Get a stream into which a zip file can be initialized.  Note
     * that the returned stream needs to be closed.
     *
     * @param file This is the zip file to create.
     *
     * @return An open stream to use for methods that generate zip file
     *         entries or null if an error occurred.
     *
     * @see #ZipCopyFile(File,String,ZipOutputStream)
     * @see #ZipCopyDirectory(File,ZipOutputStream)
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int)
     * @see java.util.zip.ZipOutputStream#close
     **/
    public static ZipInProgress ZipOutputFile (File file) {
      return ZipOutputFile(file, false, -1,
                           "ignore duplicate directory and matching file entries");
    }


    /**
     * Get a stream into which a zip file can be initialized.  Note
     * that the returned stream needs to be closed.
     *
     * @param file  This is the zip file to create.
     * @param level This is the java compression level to use:
     *                 <ul>
     *                  <li>-1 means default compression level (the same as
     *                      {@link java.util.zip.Deflater#DEFAULT_COMPRESSION}.
     *                  <li>0 means just store (no compression).
     *                  <li>1-9 mean least (1) to best (9) compression.
     *                 </ul>
     *
     * @return An open stream to use for methods that generate zip file
     *         entries or null if an error occurred.
     *
     * @see #ZipCopyFile(File,String,ZipOutputStream)
     * @see #ZipCopyDirectory(File,ZipOutputStream)
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int)
     * @see java.util.zip.ZipOutputStream#close
     **/
    public static ZipInProgress ZipOutputFile (File file,int level) {
      return ZipOutputFile(file, false, level,
                           "ignore duplicate directory and matching file entries");
    }


    /**
     * Get a stream into which a zip file can be initialized.  Note
     * that the returned stream needs to be closed.
     *
     * @param file               This is the zip file to create.
     * @param level              This is the java compression level to use.
     *                           See {@link #ZipOutputFile(File,int)}.
     * @param duplicate_handling This is the specification to use for handling
     *                           duplicate zip entries.  See
     *                           {@link ZipInProgress}.
     *
     * @return An open stream to use for methods that generate zip file
     *         entries or null if an error occurred.
     *
     * @see #ZipCopyFile(File,String,ZipOutputStream)
     * @see #ZipCopyDirectory(File,ZipOutputStream)
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int)
     * @see java.util.zip.ZipOutputStream#close
     **/
    public static ZipInProgress ZipOutputFile (
      File file, int level, String duplicate_handling
      ) {
      return ZipOutputFile(file, false, level, duplicate_handling);
    } /*ZipOutputFile*/


    /**
     * Opens a zip file for writing or appending.  Note that the returned
     * stream needs to be closed.
     *
     * @param file   This is the zip file to create or append to.
     * @param append If true, then the zip output is appended to an existing
     *               {@code file}.
     * @param level  This is the java compression level to use.  See
     *               {@link #ZipOutputFile(File,int)}.
     *
     * @return An open stream to use for methods that generate zip file
     *         entries or null if an error occurred.
     *
     * @see #ZipCopyFile(File,String,ZipOutputStream)
     * @see #ZipCopyDirectory(File,ZipOutputStream)
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int)
     * @see java.util.zip.ZipOutputStream#close
     **/
    public static ZipInProgress ZipOutputFile (
      File file, boolean append, int level
      ) {
      return ZipOutputFile(file,append,level,"ignore duplicate directory and matching file entries");
    }


    /**
     * Opens a zip file for writing or appending.  Note that the returned
     * stream needs to be closed.
     *
     * @param file   This is the zip file to create or append to.
     * @param append If true, then the zip output is appended to an existing
     *               {@code file}.
     * @param level  This is the java compression level to use.  See
     *               {@link #ZipOutputFile(File,int)}.
     * @param duplicate_handling This is the specification to use for handling
     *                           duplicate zip entries.  See
     *                           {@link ZipInProgress}.
     *
     * @return An open stream to use for methods that generate zip file
     *         entries or null if an error occurred.
     *
     * @see #ZipCopyFile(File,String,ZipOutputStream)
     * @see #ZipCopyDirectory(File,ZipOutputStream)
     * @see #ZipDirectory(File,File,FileFilter,File,boolean,int)
     * @see java.util.zip.ZipOutputStream#close
     **/
    public static ZipInProgress ZipOutputFile (
      File file, boolean append, int level, String duplicate_handling
      ) {
        FileOutputStream fout_stream = null;
      ZipInProgress dest_stream = null;
      try {
          // Create the output file and the zip output stream.
          // Avoid a resource leak in case of an exception.
          fout_stream = new FileOutputStream(file,append);
          dest_stream = new ZipInProgress(fout_stream,duplicate_handling);
        // Any negative level keeps the default. Deflater accepts 0 to 9 and throws for larger
        // values, which makes this method return null; with append false the file has already been
        // created or emptied by then.
        if(level >= 0) {
          dest_stream.setLevel(level);
        }
          // The local reference is cleared only once the zip stream is fully set up, so the catch
          // closes the file stream if setting the level fails.
          fout_stream = null;
      } catch(Throwable err) {
        LogError(err);
        NoThrowClose(fout_stream);
        dest_stream = null;
      }
      return dest_stream;
    } /*ZipOutputFile*/



   /**
    * Find a new unique name (prefix_$i.suffix) in its directory and then
    * rename the old file.
    *
    * @param file The file to rename.
    *
    * @return The newly renamed file or null if an error prevented it from
    *         being renamed.
    **/
    public static File RenameToNewFile(File file) {
      return RenameToNewFile(file, null, null, null);
    }

    /**
     * @see #RenameToNewFile(File)
     **/
    public static File RenameToNewFile(File file, String prefix, String suffix,File dir) {

      // Construct a unique name.
      if(prefix == null) { prefix = file.getName(); }
      if(suffix == null) { suffix = ".new";         }
      // A bare name such as "log.txt" is resolved against the current working directory, so the
      // new name is placed beside the file; java.io.tmpdir is used only when no parent exists.
      if(dir == null)    { dir    = file.getAbsoluteFile().getParentFile(); }
      if(dir == null)    { dir    = new File(System.getProperty("java.io.tmpdir")); }
      File newFile = null;
      // Numbers count up from 1 until a free name is found; with the defaults, "log.txt" tries
      // "log.txt_1.new", then "log.txt_2.new".
      for(int i = 1 ; i < Integer.MAX_VALUE ; i++) {
        String newName = prefix + "_" + i + suffix;
        newFile = new File(dir,newName);
        if(!newFile.exists()) { break; }
      }

      // Rename the old file if we found a new name.
      if(!file.renameTo(newFile)) {
        LogWarning(
          "failed to rename " + file.getPath() + " to " +
          newFile.getPath()
        );
        return null;
      }

      return newFile;
      } /*RenameToNewFile*/


    /**
     * This method calls upon the direct functions defined in this class (as
     * opposed to inherited functions) from the command line.
     * <P>
     * This method recognizes a single function argument {@code function} that
     * may be:
     * <P>
     * <UL>
     *   <LI>"help" = no function is called and information on how to use the
     *       method is printed.
     *   <LI>"zip" = {@link #ZipDirectory(File,File,FileFilter,File,boolean,int)}
     *       is invoked.
     * </UL>
     * <P>
     * For functions that require directories and/or files, these must be given
     * as argument strings.
     *
     * @param argv This is a regular arguments array.
     **/
    public static void main (String[] argv) {
      boolean arg_failure = false;

      // Try an appropriate function call and trap errors.
      try {
        // A null or empty argument list prints the usage text.
        if((argv != null) && (argv.length > 0)) {
          if(argv[0].equals("zip")) {

            // Obtain zip command arguments.
            boolean append = false;
            Vector dirs = new Vector();
            String zip = null;
            String name = ".";
            int level = -1;
            FilenamePatternFilter filter = new FilenamePatternFilter();
            for(int i = 1 ; i < argv.length ; i ++ ) {
              if(argv[i].startsWith(ArgSw_allow)) {
                filter.add_allow_pattern(argv[i].substring(ArgSw_allow.length()), FilenamePatternFilter.FileTypeFile);
              } else if(argv[i].equals(ArgSw_append)) {
                append = true;
              } else if(argv[i].startsWith(ArgSw_deny)) {
                filter.add_deny_pattern(argv[i].substring(ArgSw_deny.length()));
              } else if(argv[i].startsWith(ArgSw_level)) {
                // A non-numeric level throws NumberFormatException, caught at the end, which
                // prints the stack trace and the usage text.
                level = Integer.parseInt(argv[i].substring(ArgSw_level.length()));
              } else if(argv[i].startsWith(ArgSw_name)) {
                name = argv[i].substring(ArgSw_name.length());
              } else if(argv[i].startsWith(ArgSw_zip)) {
                zip = argv[i].substring(ArgSw_zip.length());
              } else {
                File dir = new File(argv[i]);
                if(dir.isDirectory()) {
                  dirs.add(dir);
                } else {
                  System.err.println("Unrecognized argument: "+argv[i]);
                  arg_failure = true;
                  // Parsing stops at the first argument that is neither a switch nor a directory;
                  // directories collected before it are still zipped, and the usage text is
                  // printed afterwards.
                  break;
                } /*if(dir.isDirectory())*/
              } /*if(argv[i].startsWith(...))*/
            } /*for[i]*/

            // Call ZipDirectory.
            int num = dirs.size();
            if(num > 0) {
              // name is the top-level entry name inside the archive, not the output file.
              File dest = new File(name);
              File first_dir = (File) dirs.get(0);
              String first_dir_str = first_dir.getPath();
              // File already drops trailing separators except on a root such as "/", which this
              // loop reduces to "", so the zip is named ".zip".
              while(first_dir_str.endsWith(File.separator)) {
                first_dir_str =
                  first_dir_str.substring(0,first_dir_str.length()-1);
              }
              if(zip == null) {
                zip = first_dir_str + ".zip";
              }
              File zip_file = new File(zip);

              // Generate the zip file contents.
              if(num == 1) {
                if(!ZipDirectory(
                     first_dir, dest, filter, zip_file, append, level
                     )) {
                  System.err.println("ZipDirectory call failed.");
                  System.err.flush();
                }
              } else {
                // With several directories every tree goes under the same top-level name, so files
                // with the same relative path meet the duplicate handling of the ZipInProgress.
                ZipOutputStream zip_out =
                  ZipOutputFile(zip_file,append,level);
                if(zip_out != null) {
                  for(int i = 0 ; i < num ; i++ ) {
                    File source = (File) dirs.get(i);
                    // A failed directory is reported and the loop moves on; a failed copy may have
                    // closed zip_out, in which case later directories fail as well.
                    if(!ZipCopyDirectory(source,dest,filter,zip_out)) {
                      System.err.println(
                        "ZipCopyDirectory call failed on "+source
                      );
                      System.err.flush();
                    }
                  } /*for[i]*/
                  zip_out.close();
                }
              } /*if num==1*/
            } else {
              System.err.println(
                "Missing argument: need a source directory name."
              );
              arg_failure = true;
            } /*if num > 0*/
          } else {    /*first function argument check*/
             // "help" skips the error line but still sets arg_failure, so the usage text is
             // printed.
             if(!argv[0].equalsIgnoreCase("help")) {
               System.err.println(
                 "Unrecognized function argument: "+argv[0]
               );
            }
            arg_failure = true;
          } /*check function argument*/
        } else {
          System.err.println(
            "Missing argument list: we are not happy without having an argument!"
          );
          arg_failure = true;
        } /*if function argument was supplied*/
      } catch(Throwable t) {
        t.printStackTrace();
        arg_failure = true;
      }

      // Print out arguments message if an argument was omitted or erroneous.
      if(arg_failure) {
        System.err.println("");
        System.err.println("Usage:");
        System.err.println(
          "  <jvm-invocation> zip [ -allow=<regex> -append -deny=<regex>"
          );
        System.err.println(
          "                         -level=<level> -name=<name> -zip=<zip-file> ] { <dir> }"
          );
        System.err.println("  <jvm-invocation> help");
        System.err.println("");
        System.err.println("Where:");
        System.err.println("  <jvm-invocation>");
        System.err.println("    The same invocation that got you this message.");
        System.err.println("");
        System.err.println("  <regex>");
        System.err.println("    A regiular expression file filter.");
        System.err.println("");
        System.err.println("  <level>");
        System.err.println("    The Zip compression level.");
        System.err.println("");
        System.err.println("  <name>");
        System.err.println("    The name of the base directory to use (default is \".\").");
        System.err.println("");
        System.err.println("  <dir>");
        System.err.println("    The source directory.");
        System.err.println("");
        System.err.println("  <zip-file>");
        System.err.println("    The zip file.");
        System.err.println("");
        System.err.flush();
      } /*if errors in arguments*/

      return;
    } /*main*/
} /*class FileUtils*/
