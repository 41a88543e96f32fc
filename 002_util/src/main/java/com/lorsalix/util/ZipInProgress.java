/*
 * Writes a zip stream while deciding, by a policy fixed at construction, whether a repeated entry
 * name is an error or is silently skipped. Callers must alternate putNextEntry and closeEntry;
 * current holds the open entry and process says whether its bytes go to the underlying stream.
 * Each entry closed while being written is kept in content for duplicate checks and folded into
 * content_hash by XOR. finish clears that state.
 */
package com.lorsalix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * ZipInProgress - A incomplete or 'in-progress' ZipFile.
 */
public class ZipInProgress
 extends ZipOutputStream {
  static final public String version_string =
        "$Id: ZipInProgress.java,v 1.4 2008/09/26 16:16:05 skinner Exp $" ;
  // Public 'enumerated types' of duplicate ZipEntry handling...

  static final public String DupHand_FailAll =
   "fail on all duplicate entries" ;
  static final public String DupHand_Dirs =
   "ignore duplicate directory entries" ;
  static final public String DupHand_Same =
   "ignore duplicate directory and matching file entries" ;
  static final public String DupHand_Any =
   "ignore any duplicate entries" ;

  static final public String DupHandDefault = DupHand_Same ;
  static final public String DupHandList[] =
    {
      DupHand_FailAll,
      DupHand_Dirs,
      DupHand_Same,
      DupHand_Any
    } ;

  /**
   * Returns the matching constant from DupHandList itself, not the caller's string, so later ==
   * tests work; null or unknown text gives the default.
   */
  static final public String ValidateDuplicateHandling( String policy ) {
    String ret_val = DupHandDefault ;
    if ( policy != null ) {
      for ( int ii=0; ii<DupHandList.length; ii++ ) {
        if (
             policy == DupHandList[ ii ]
          || policy.equals( DupHandList[ ii ] )
        ) {
          ret_val = DupHandList[ ii ] ;
          break ;
        }
      }
    }
    return ret_val ;
  }

  // Instance variables
  protected final List content = new Vector() ;
  /**
   * Always one of the DupHandList instances, which invalid_duplicate compares by reference.
   */
  protected final String duplicate_handling ;
  /**
   * XOR of one hash per entry written, so the same set of entries yields the same value in any
   * order.
   */
  protected long content_hash = 0 ;
  protected ZipEntry current = null ;
  /**
   * False while an ignored duplicate is open; write and closeEntry then leave the underlying
   * stream alone.
   */
  protected boolean process = true ;

  // Constructors
  public ZipInProgress(
    OutputStream out
  ) {
    this( out, DupHandDefault ) ;
  }
  public ZipInProgress(
    OutputStream out,
    String policy
  ) {
    super( out ) ;
    duplicate_handling = ValidateDuplicateHandling( policy ) ;
  }

  // Accessors
  public synchronized long get_content_hash() {
    return content_hash ;
  }

  // Overrides...
  synchronized public void putNextEntry(
    ZipEntry entry
  ) throws java.io.IOException {
    // A second putNextEntry before closeEntry is rejected.
    if ( current != null ) {
      // Ensure that the input provided to this class is aligned
      // with ZipOuputStream's requirement.
      throw new ZipEntryInProgress(
        current,
        entry
      ) ;
    }

    // ZipFiles do not allow duplicate entries.
    process = true ;
    // Only entries already closed are in content, so the check compares against finished entries.
    ZipEntry prior = contains( entry.getName() ) ;
    if ( prior != null ) {
      // Process the conflict, either ignore throw exception; this is
      // a policy determined at construction time.
      if ( invalid_duplicate( entry, prior ) ) {
        // Throw Exception...
        throw new ZipDuplicateEntry(
          entry,
          prior
        ) ;
      }
      // Otherwise okay to ignore
      Logger.LogInformative(
        "ZipInProgress: Duplicate entry ignored: "
       + FileBasedZipEntry.ToString( entry )
      );
      // The entry still becomes current, so the caller must call closeEntry for it as for any
      // other.
      process = false ;
    } else {
      super.putNextEntry( entry ) ;
    }
    // Note the entry started... for closeEntry().
    current = entry ;
  }

  /**
   * Requires an open entry, whether written or ignored.
   */
  synchronized public void closeEntry()
  throws java.io.IOException {
    if ( current == null ) {
      throw new ZipException( "No ZipEntry in progress." ) ;
    }
    try {
      if ( process ) {
        // The entry is closed before its CRC and size are read, since ZipOutputStream fills them
        // in for deflated entries on close.
        super.closeEntry() ;
        content.add( current ) ;
        // Fold this entry's CRC into the content hash.
        long crc_hash = current.getCrc() ;
        // The CRC is rotated left by size mod 64 bits: a 70-byte entry rotates by 6, a 64-byte
        // entry by none.
        int hash_shift = (int)( current.getSize() & 0x3FL ) ;
        if ( hash_shift != 0 ) {
          crc_hash = (
               crc_hash >>> ( 64 - hash_shift )
                         | ( crc_hash << hash_shift )
               ) ;
        }
        // XOR keeps the total independent of entry order.
        content_hash ^= Utilities.StringHash(
          current.getName(),
          current.getSize() ^ crc_hash
        ) ;
      }
    } finally {
      // Runs even when the close fails, so a new entry can always be started.
      current = null ;
      process = true ;
    }
  }

  synchronized public void write(
    byte[] b,
    int off,
    int len
  ) throws java.io.IOException {
    // Bytes for an ignored duplicate are discarded.
    if ( process ) {
      super.write( b, off, len ) ;
    }
  }

  synchronized public void finish()
  throws java.io.IOException {
    try {
      super.finish() ;
    } finally {
      // After finish, contains finds nothing and no entry is open.
      content.clear() ;
      current = null ;
      process = true ;
    }
  }

  // Utilities...
  public boolean invalid_duplicate(
    ZipEntry entry,
    ZipEntry prior
  ) {
    boolean ret_val = false ;
    // Policies are compared by reference, relying on ValidateDuplicateHandling.
    if ( duplicate_handling == DupHand_FailAll ) {
      ret_val = true ;
    } else if ( duplicate_handling == DupHand_Any ) {
      ret_val = false ;
    } else {
      if ( entry.isDirectory() ) {
        // Invalid unless prior is a directory.
        ret_val = !prior.isDirectory() ;
      } else if ( prior.isDirectory() ) {
        ret_val = true ; // always invalid.
      } else if ( duplicate_handling == DupHand_Dirs ) {
        ret_val = true ; // both files.
      } else {
        // May match if identical...
        long prior_size = prior.getSize() ;
        long entry_size = entry.getSize() ;
        long prior_time = prior.getTime() ;
        long entry_time = entry.getTime() ;

        // Under DupHand_Same two files conflict only when both sizes are known (non-negative) and
        // differ, or both times are known and differ; sizes 100 and -1 with equal times are
        // treated as the same file and ignored.
        ret_val = (
          ( prior_size != entry_size && prior_size >= 0 && entry_size >= 0 )
          || ( prior_time != entry_time && prior_time >= 0 && entry_time >= 0 )
        ) ;
      }
    }
    return ret_val ;
  }

  synchronized public ZipEntry contains( String name ) {
    // Note: 'name' wanted entry's name.
    ZipEntry ret_val = null ;
    // Linear scan; returns the first match, with two null names counted as equal.
    for ( Iterator iter = content.iterator(); iter.hasNext() ; ) {
      ZipEntry entry = (ZipEntry) iter.next() ;
      String test_name = entry.getName() ;
      if ( test_name != null && name != null && name.equals( test_name ) ) {
        ret_val = entry ;
        break ;
      } else if ( test_name == null && name == null ) {
        ret_val = entry ;
        break ;
      }
    }
    return ret_val ;
  } // end of contains().

} // end of class ZipInProgress


// end of file
