/*
 * Classifies a file by reading at most scan_size bytes from its start, first through a gzip
 * decoder and, if that fails, directly. The bytes are then labelled as ASCII text, a "#!" script
 * with its interpreter as subtype, pcap with its link type, an EmeraldBinary with its format, or
 * Unknown. Classification is lazy: every getter calls determine_type, which does nothing once
 * preamble is set, so a successful scan happens only once. BufferDecoder keeps a cursor over the
 * scanned bytes, and the header checks advance it as they match. The Node constructor takes the
 * path and scan size from an XML interface node, classifies at once and stores the results in
 * symbols named by that node's attributes.
 */
package com.lorsalix.util;

import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.xse.XSEBaseClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Node;

public class FileType extends XSEBaseClass {

  public static final String version_string = "$Id: FileType.java,v 1.2 2008/02/26 22:52:34 devuser Exp $";

  // Try to scan 1k to guess file type.
  public static final int DefaultScanSize = 1024;

  // Possible values for file_type in FileType.
  public final static String Unknown      = "unknown";
  /**
   * Initial file_type. It remains when the path is null, unreadable, not a regular file or of zero
   * length, or when the read yields no bytes.
   */
  public final static String Empty        = "empty";

  // Some possible values of sub_type in FileType.
  public final static String EmptyString  = "";

  // Possible values for file_type in FileType
  public final static String ASCIIText           = "ASCII text";

  // Possible values for file_type in FileType
  public final static String PCAP        = "pcap";
  public final static String EmeraldBinary = "EMERALD binary";
  public final static String UnixScript = "UNIX script";
  /**
   * When the first text line starts with this prefix, the file becomes a UnixScript, and the word
   * after the prefix becomes sub_type.
   */
  public final static String UnixScriptPfx = "#!";
  public static final Pattern Whitespace = Pattern.compile("\\s+");

  // Support for identifying pcap files.
  public final static int PCAPHeaderLen = 24;

  public final static byte[] MagicPCAP_be = new byte[] { -95, -78, -61, -44 };
  /**
   * This sequence is the first one in reverse. check_pcap_header compares by reference against
   * this array to decide whether header fields are read back to front.
   */
  public final static byte[] MagicPCAP_le = new byte[] { -44, -61, -78, -95 };
  public final static byte[][] MagicPCAPs = new byte[][]{ MagicPCAP_be, MagicPCAP_le };

  /**
   * Indexed by the header's link type value: 0 gives "None", 1 gives "EN10MB", and any value of 11
   * or more gives Unknown as sub_type.
   */
  public final static String[] PCAP_DLT_Names = new String [] {

  // values of DLT_xxx that are known.
  "None", "EN10MB", "EN3MB", "AX25",
  "PRONET", "CHAOS", "IEEE802", "ARCNET",
  "SLIP", "PPP", "FDDI"
  };

  // Support for identifying EMERALD binary files.
  public final static int EmeraldHeaderLen = 24;

  public final static byte[] EmeraldV0p0 = new byte[] { 48, 46, 48 };
  public final static byte[] EmeraldV0p1 = new byte[] { 48, 46, 49 };
  public final static byte[] EmeraldV0p2 = new byte[] { 48, 46, 50 };
  /**
   * Each sequence is tested at the cursor. When it is followed by a format byte, it is copied one
   * char per byte into the "version" attribute.
   */
  public final static byte[][] EmeraldVersions = new byte[][]{ EmeraldV0p0, EmeraldV0p1, EmeraldV0p2 };

  public final static String EmeraldFormat_Implicit  = "Implicit";
  public final static String EmeraldFormat_ImplicitSparse  = "ImplicitSparse";
  public final static String EmeraldFormat_Typed     = "Typed";
  public final static String EmeraldFormat_TypedSparse     = "TypedSparse";
  public final static String EmeraldFormat_Full      = "Full";
  public final static String EmeraldFormat_FullSparse      = "FullSparse";

  /**
   * Parallel to EmeraldFormatStrings. The index that matchByte returns for a byte here selects the
   * name at the same index, e.g. 't' at index 3 gives TypedSparse.
   */
  public final static byte[] EmeraldFormats = new byte[]
  { 'I', 'i', 'T', 't', 'F', 'f' };

  public final static String[] EmeraldFormatStrings = new String[]
  { EmeraldFormat_Implicit,
    EmeraldFormat_ImplicitSparse,
    EmeraldFormat_Typed,
    EmeraldFormat_TypedSparse,
    EmeraldFormat_Full,
    EmeraldFormat_FullSparse };

  // Attributes of file/group interface nodes.
  public static final String FGAtt_Path     = "path";
  /**
   * Fallback attribute, used only when path is absent: its value names a symbol whose string value
   * gives the path.
   */
  public static final String FGAtt_PathSym  = "name";

  public static final String FGAtt_ScanSize = "scan_size";

  // Returned attributes/symbol suffixes for identified file attributes.
  public static final String FGAtt_Type     = "type";
  /**
   * These and every key of attributes are looked up as attributes of the interface node; each
   * value found names the symbol that receives that result.
   */
  public static final String FGAtt_Subtype  = "subtype";
  public static final String FGAtt_IsGZIP   = "isGZIP";

  /**
   * Get a file path specified
   */
  public static File XMLGetPath (Node xml_fg_interface)
  {
    // A path attribute takes precedence over the name symbol. Returns null when neither gives a
    // string.
    File ret_val = null;

    String path_string = XMLSupport.GetAttribute (xml_fg_interface, FGAtt_Path);

    if (path_string == null) {

      String symbol_name = XMLSupport.GetAttribute (xml_fg_interface, FGAtt_PathSym);

      if (null != symbol_name) {

        SymbolExpr expr = _util.getSymbol (symbol_name);

        if (null != expr) path_string = expr.valueString();
      }
    }

    if (path_string != null) {

      ret_val = new File (path_string);
    }

    return ret_val;
  }

  /**
   * Get the maximum scan size attribute from the XSE node.
   */
  public static int XMLGetScanSize (Node xml_fg_interface)
  {
    // Passes 10, Integer.MAX_VALUE and DefaultScanSize with the attribute name. The four-argument
    // constructor separately replaces any size under 10 with DefaultScanSize.
    return XMLSupport.GetIntAttribute (xml_fg_interface, FGAtt_ScanSize, 10, Integer.MAX_VALUE, DefaultScanSize);
  }

  /**
   * Upper bound on bytes read; determine_type also caps the read at the file's length.
   */
  private int scan_size;
  private String file_type        = Empty;
  /**
   * Stays EmptyString for plain text, Unknown data and a file with no bytes read.
   */
  private String sub_type;
  private File path;
  /**
   * Holds extra results filled by the pcap and EmeraldBinary checks, with Long and String values
   * only. Hashtable rejects null keys and values.
   */
  private Map attributes   = new Hashtable();
  /**
   * Null until a read returns bytes. Once set, determine_type() skips all file access, so a second
   * getter call reuses the first result.
   */
  private BufferDecoder preamble;
  /**
   * True only when the gzip decoder produced at least one byte.
   */
  private boolean is_gzip = false;

  public FileType ()
  {
    // With no path the getters keep returning Empty and nothing is read.
    this (null, DefaultScanSize);
  }

  public FileType (String path)
  {
    this (new File(path), DefaultScanSize);
  }

  public FileType (File path)
  {
    this (path, DefaultScanSize);
  }

  public FileType (File path, int scan_size)
  {
    this.path = path;
    this.preamble = null;
    // Sizes under 10 fall back to the default, so 5 becomes 1024, while 10 and above are kept.
    this.scan_size = scan_size < 10 ? DefaultScanSize : scan_size;
    this.sub_type = EmptyString;
  }

  public FileType (Node xml_fg_interface)
  {
    this (XMLGetPath (xml_fg_interface), XMLGetScanSize (xml_fg_interface));

    if (path == null) {

      // Status -2 is saved and no symbols are set when neither attribute yields a path.
      saveStatus (-2, "path or name required.");

    } else {

      // Classifies eagerly so the symbols set below hold results.
      determine_type();

      // Status 0 is saved before the symbols are set; set_fg_symbol may save -6 afterwards.
      saveStatus (0);

      set_fg_symbol (xml_fg_interface, FGAtt_Type, file_type);
      set_fg_symbol (xml_fg_interface, FGAtt_Subtype, sub_type);

      // Wrapped as Boolean so set_fg_symbol creates a logical symbol.
      set_fg_symbol (xml_fg_interface, FGAtt_IsGZIP, new Boolean (is_gzip));

      // Each attribute key, e.g. "snaplen" for a pcap file, is published only if the node carries
      // an attribute of that name naming the target symbol.
      Iterator iter = attributes.keySet().iterator();

      while (iter.hasNext()) {

        String key = iter.next().toString();

        Object value = attributes.get (key);

        set_fg_symbol (xml_fg_interface, key, value);
      }
    }
  }

  /**
   * Try to set a symbol defined by an interface node's attribute. If the attribute is missing
   * it's ignored. If the attribute symbol name is not a valid non-reserved symbol name then
   * it's logged as an error.
   */
  protected void set_fg_symbol (Node xml_fg_interface, String attribute_name, Object value)
  {
    // Does nothing for a null value or an absent attribute. Any existing symbol of that name is
    // removed first. A value of a type other than the five handled, or a failed creation, saves
    // status -6.
    if (null == value) return;

    String symbol_name = XMLSupport.GetAttribute (xml_fg_interface, attribute_name);

    if (null == symbol_name) return;

    if (!isGoodSymbol (symbol_name)) {

      badSymbol (symbol_name);

    } else {

      removeSymbol (symbol_name);

      SymbolExpr expr = null;

      if (value instanceof String) {

        expr = newStringSymbol (symbol_name, (String) value);

      } else if (value instanceof Boolean) {

        expr = newLogicalSymbol (symbol_name, (Boolean) value);

      } else if (value instanceof Integer) {

        expr = newIntegerSymbol (symbol_name, (Integer) value);

      } else if (value instanceof Long) {

        expr = newLongSymbol (symbol_name, (Long) value);

      } else if (value instanceof Date) {

        expr = newDateSymbol (symbol_name, (Date) value);
      }

      if (null == expr) saveStatus (-6);
    }
  }

  /**
   * Each getter runs determine_type first, so the first call may read the file; synchronization
   * keeps two getters from scanning at once.
   */
  public synchronized String get_type()
  {
    determine_type();

    return file_type;
  }

  public synchronized String get_subtype()
  {
    determine_type();

    return sub_type;
  }

  public synchronized boolean is_gziped()
  {
    determine_type();

    return is_gzip;
  }

  public synchronized Object get_attribute (String key)
  {
    determine_type();

    return attributes.get (key);
  }

  /**
   * Reads into a buffer of min(scan_size, file length) bytes, e.g. 1024 for a 5000-byte file or
   * 300 for a 300-byte one, and passes the bytes read to the classifier. Skipped once classified
   * or when the path is null, unreadable, not a regular file or empty.
   */
  protected void determine_type()
  {
    if ((preamble == null) && (path != null) && path.canRead() && path.isFile() && (path.length() > 0)) {

      int buffer_size = scan_size;
      long file_length = path.length();

      // For a gzip file the cap is the compressed length, so a 200-byte gzip file yields at most
      // 200 decompressed bytes.
      if (buffer_size > file_length) buffer_size = (int) file_length;

      byte[] buffer = new byte[buffer_size];

      // First see if we can read it as a gzip. Don't even bother to look at
      // the file name.

      int num_scan = -1;

      InputStream in = null;

      try {

        in = new FileInputStream (path);
        in = new GZIPInputStream (in);

        // GZIPInputStream's constructor reads the gzip header and throws for non-gzip data; the
        // catch then forces the direct read below.
        num_scan = read_buffer (in, buffer);

        // A gzip stream yielding zero bytes leaves num_scan at 0, so the file is neither read
        // directly nor classified.
        if (num_scan > 0) is_gzip = true;

      } catch (Throwable t) {

        Logger.LogTrivial (t);

        num_scan = -1;
      }

      // If gzip failed then try reading directly.

      if (num_scan < 0) {

        try
        {
          // Closes the gzip chain, or the bare FileInputStream if the gzip constructor threw,
          // before reopening, so the first handle is not left open.
          if (in != null) in.close();

        } catch (Throwable ignored) {

          Logger.LogTrivial (ignored);
        }

        try {

          in = new FileInputStream (path);

          // Overwrites whatever the failed gzip attempt left in buffer.
          num_scan = read_buffer (in, buffer);

        } catch (Throwable t) {

          Logger.LogTrivial (t);

          num_scan = -1;
        }
      }

      // Close our file, but just in case a problem closing don't let anything
      // propagate out.

      try
      {
        if (in != null) in.close();

      } catch (Throwable ignored) {

        Logger.LogTrivial (ignored);
      }

      if (num_scan > 0) determine_type (buffer, num_scan);
    }
  }

  /**
   * Scans until the first byte that is not printable, tab, LF, FF or CR. Java bytes are signed, so
   * every value of 127 or above also counts as binary. Characters before the first line break form
   * first_line, and later bytes are still checked for binary content.
   */
  protected void determine_type(byte[] buffer, int num_scan)
  {
    preamble = new BufferDecoder(buffer, num_scan);

    // Unknown replaces Empty and remains for binary data that matches no header.
    file_type = Unknown;

    boolean binary = false;
    boolean first_line_copy = true;
    String first_line = "";

    for( int i = 0; i < num_scan; ++i) {

      if( (buffer[i] > 31 && buffer[i] < 127) || buffer[i] == 9 ) {

        if (first_line_copy) first_line += toString(buffer[i]);

      } else if ((buffer[i] == 10) || (buffer[i] == 12) || (buffer[i] == 13))  {

        // Hey we're on the first line are we; no more first_line_copy.

        first_line_copy = false;

      } else {

        // Woah a non-ascii character! Well isn't this file binary ...

        binary = true;
        break;
      }
    }

    if( binary == true ) {

      // Requires at least 24 scanned bytes. On a match the cursor sits just past the 4 magic
      // bytes, where check_pcap_header continues.
      int index = preamble.testHeader( PCAPHeaderLen, MagicPCAPs );

      if (index >= 0) check_pcap_header( MagicPCAPs[index] );

      // Reference comparison works because file_type is only ever assigned the shared constants.
      // It is still Unknown here unless the pcap check succeeded.
      if ( file_type == Unknown ) {

        // Starts at offset 0 when the pcap test failed, since a failed match does not move the
        // cursor.
        index = preamble.testHeader( EmeraldHeaderLen, EmeraldVersions);

        if (index >= 0) check_EMERALD_header( EmeraldVersions[index] );
      }

    } else {

      // Only printable characters and line breaks were seen, so treat it as text.

      file_type = ASCIIText;

      if (first_line.startsWith (UnixScriptPfx)) {

        file_type = UnixScript;

        String remainder = first_line.substring (UnixScriptPfx.length());

        Matcher m = Whitespace.matcher (remainder);

        // Example: "#!/bin/sh -x" gives remainder "/bin/sh -x" with whitespace at 7, so sub_type
        // is "/bin/sh".
        if (m.find()) {

          int start = m.start();
          int end   = m.end();

          if (start > 0) {

            sub_type = remainder.substring (0, start);

          } else if (m.find()) { // found at the beginning

            start = end;
            end = m.start();

            sub_type = remainder.substring (start, end);

          } else {

            // Only leading whitespace, e.g. "#! /bin/sh", so sub_type is everything after it.
            sub_type = remainder.substring (end);

          }

        } else {

          // No whitespace, e.g. "#!/bin/sh", so the whole remainder is sub_type; "#!" alone gives
          // an empty one.
          sub_type = remainder;
        }
      }
    }
  }

  /**
   * Maps a byte to the char with the same numeric value. Callers pass printable text bytes or the
   * constant version bytes.
   */
  protected String toString (byte b)
  {
    return Character.toString ((char) b);
  }

//
// pcap [global_header][packet]*
//
// typedef struct pcap_hdr_s {
//         guint32 magic_number;   /* magic number */
//         guint16 version_major;  /* major version number */
//         guint16 version_minor;  /* minor version number */
//         gint32 thiszone;       /* GMT to local correction */
//         guint32 sigfigs;        /* accuracy of timestamps */
//         guint32 snaplen;        /* max length of captured packets, in octets */
//         guint32 network;        /* data link type */
// } pcap_hdr_t;


  /**
   * Check the pcap header components.
   */
  protected void check_pcap_header( byte[] magic_sequence )
  {
    // Called with the cursor just past the magic. The next 20 bytes are read as two 16-bit and
    // four 32-bit unsigned fields, byte-reversed when MagicPCAP_le matched. testHeader already
    // ensured 24 bytes, so these reads stay in range.
    preamble.swap_bytes = (magic_sequence == MagicPCAP_le );

    try {

      int pcap_version_major = preamble.decodeUnsInt16();
      int pcap_version_minor = preamble.decodeUnsInt16();
      long zone_off         = preamble.decodeUnsInt32();
      long sigfigs          = preamble.decodeUnsInt32();
      long snaplen          = preamble.decodeUnsInt32();
      long linktype         = preamble.decodeUnsInt32();

      // Major 2 and minor 4 give "2.4".
      String version = pcap_version_major + "." + pcap_version_minor;

      file_type = PCAP;

      if ((linktype < 0) || (linktype >= PCAP_DLT_Names.length)) {

        sub_type = Unknown;

      } else {

        sub_type = PCAP_DLT_Names[(int) linktype];
      }

      // Stored as Long so set_fg_symbol creates long symbols.
      attributes.put ("linktype", new Long(linktype));

      attributes.put ("snaplen", new Long(snaplen));
      attributes.put ("version", version);
      attributes.put ("zone", new Long(zone_off));
      attributes.put ("sigfigs", new Long(sigfigs));

    } catch (Throwable t) {

      Logger.LogError (t);
    }
  }

  /**
   * Determine if the data has an EMERALD signature and, if so, try to infer more.
   */
  protected void check_EMERALD_header( byte[] version )
  {
    // Called with the cursor just past the version bytes. The next byte must be one of
    // EmeraldFormats; otherwise the cursor and byte order are reset and file_type stays Unknown.
    try {

      int format_index = preamble.matchByte( EmeraldFormats );

      if (format_index < 0) {

        preamble.reset();

      } else {

        file_type = EmeraldBinary;

        sub_type = EmeraldFormatStrings[format_index];

        String version_string = "";

        for( int i = 0; i < version.length; ++i) {

          version_string += toString(version[i]);
        }

        attributes.put ("version", version_string);
      }

    } catch (Throwable t) {

      Logger.LogError (t);
    }
  }

  /**
   * Fill a buffer with data from an input stream.
   */
  protected int read_buffer (InputStream in, byte[] buffer) throws IOException
  {
    // A single read may return fewer bytes than asked, so reads repeat until the buffer is full or
    // the stream ends. Returns the count read, which is 0 for a stream already at its end.
    int num_left = buffer.length, offset = 0, num_read;

    while( num_left > 0 ) {

      num_read = in.read( buffer, offset, num_left );

      if( num_read < 0 ) break;

      offset += num_read;
      num_left -= num_read;
    }

    return offset; // On eof return all previous reads.
  }

  /**
   * A simple class for decoding bytes, etc., out of a byte array.
   */
  protected class BufferDecoder
  {
    /**
     * buffer may be longer than length. Only the first length bytes, the count actually read, are
     * valid, and offset is the cursor that matching and the index-free decode methods advance.
     */
    public byte[] buffer;
    public int length;
    public int offset;
    /**
     * When true, multi-byte values are assembled from the last byte first.
     */
    public boolean swap_bytes;

    public BufferDecoder( byte[] buffer, int size )
    {
      this.buffer = buffer;
      this.offset = 0;
      this.length = size;
      this.swap_bytes = false;
    }

    public void  reset()
    {
      this.offset = 0;
      this.swap_bytes = false;
    }

    /**
     * Returns the index of the first sequence in list that matches at the cursor and advances past
     * it. Otherwise returns -1 with the cursor unchanged. header_length bytes must be available
     * from the cursor, though only the sequence itself is compared.
     */
    public int testHeader( int header_length, byte[][] list )
    {
      int ret_val = -1;

      if ( hasBytes ( header_length ) ) {

        for( int i = 0; i < list.length; ++i) {

          byte[] test_bytes = list[i];

          if( matchBytes( test_bytes ) ) {

            ret_val = i;
            break;
          }
        }
      }

      return ret_val;
    }

    /**
     * Advances the cursor only on a full match.
     */
    public boolean matchBytes( byte[] compare )
    {
      boolean ret_val = hasBytes ( compare.length );

      if ( ret_val ) {

        for( int i = 0; i < compare.length; ++ i ) {

          if( compare[i] != buffer[ offset + i ] ) {

            ret_val = false;
            break;
          }
        }

        if ( ret_val ) offset += compare.length;
      }

      return ret_val;
    }

    /**
     * On a hit, advances by one and returns the candidate's index; otherwise returns -1.
     */
    public int matchByte( byte[] from_list )
    {
      int ret_val = -1;

      if ( hasBytes ( 1 ) ) {

        for( int i = 0; i < from_list.length; ++i) {

          if( from_list[i] == buffer[ offset ] ) {

            offset += 1;
            ret_val = i;
            break;
          }
        }
      }

      return ret_val;
    }

    public boolean hasBytes( int size )
    {
      return ((offset + size) <= length);
    }

    public long decodeUnsInt32()
    {
      return decodeUnsInt( 4 );
    }

    /**
     * Indexed variants read at a given position and leave the cursor alone.
     */
    public long decodeUnsInt32( int index )
    {
      return decodeUnsInt( index, 4, swap_bytes );
    }

    public int decodeUnsInt16()
    {
      return (int) decodeUnsInt( 2 );
    }

    public int decodeUnsInt16( int index )
    {
      return (int) decodeUnsInt( index, 2, swap_bytes );
    }

    public short decodeUnsInt8()
    {
      return decodeUnsInt8( offset++ );
    }

    public short decodeUnsInt8( int index )
    {
      length_check (index, 1);

      return getUnsignedByte (index);
    }

    public short decodeByte()
    {
      return decodeByte( offset++ );
    }

    /**
     * Returns the signed value, so a byte stored as -1 stays -1, whereas decodeUnsInt8 gives 255.
     */
    public short decodeByte( int index )
    {
      length_check( index, 1 );
      return buffer[ index ];
    }

    public void skipBytes( int size )
    {
      length_check (offset, size);

      offset += size;
    }

    public byte[] decodeBytes( int size )
    {
      byte[] ret_val = decodeBytes( offset, size );

      offset += size;

      return ret_val;
    }

    public byte[] decodeBytes( int index, int size )
    {
      length_check( index, size );

      byte[] ret_val = new byte[size];

      for( int i = 0; i < size; ++i ) {

        ret_val[i] = buffer[index + i];
      }

      return ret_val;
    }

    public long decodeUnsInt( int size )
    {
      return decodeUnsInt( size, swap_bytes );
    }

    /**
     * The cursor moves only after a successful read; an out-of-range read throws and leaves it
     * where it was.
     */
    public long decodeUnsInt( int size, boolean do_swap )
    {
      long ret_val = decodeUnsInt( offset, size, do_swap );

      offset += size;

      return ret_val;
    }

    /**
     * Builds the value 8 bits at a time: bytes 00 00 00 01 give 1 in order and 16777216 when
     * do_swap reads them from the last byte back.
     */
    public long decodeUnsInt( int index, int size, boolean do_swap )
    {
      length_check( index, size );

      long ret_val = 0;

      if( do_swap ) {

        // Starts one past the last byte so that index - i walks from the last byte down to the
        // first.
        index += size;

        for( int i = 1; i <= size; ++i ) {

          ret_val = (ret_val << 8) | getUnsignedByte( index - i );
        }

      } else {

        for( int i = 0; i < size; ++i ) {

          ret_val = (ret_val << 8) | getUnsignedByte( index + i );
        }
      }

      return ret_val;
    }

    private short getUnsignedByte( int index )
    {
      short ret_val = buffer[ index ];

      // Undoes sign extension, so -1 becomes 255.
      if ( ret_val < 0 ) ret_val += 256;

      return ret_val;
    }

    private void length_check( int index, int num )
    {
      // Checks against length, not buffer.length, so bytes past the scanned count are rejected.
      if ( (index + num) > this.length ) {

        throw new IndexOutOfBoundsException ("Attempting to read " + num + " bytes from buffer offset " + index + " length " + this.length);
      }
    }
  }

  // -- Test Code -- . . .

  private static String right_fill (String what, int width)
  {
    // Pads with spaces up to width; a longer string is returned unchanged.
    String ret_val = what;

    while (ret_val.length() < width) ret_val += " ";

    return ret_val;
  }

  /**
   * Main function for simple testing.
   */
  public static void main (String [] args)
  {
    if (args.length < 1) {

      System.err.println ("Expected file name arguments to test.");
      return;
    }

    // Widens the file name column in steps of 10 until the longest argument fits, e.g. a
    // 23-character name gives 30.
    int fn_width = 10;

    for (int i = 0; i < args.length; ++i) {

      int width = args[i].length();

      while (fn_width < width) fn_width += 10;
    }

    System.err.println (right_fill("File:",fn_width) + " " + right_fill("Type:",15) + " " + right_fill("Subtype:",15) + " Attributes:");

    for (int i = 0; i < args.length; ++i) {

      FileType ft = new FileType (args[i]);

      // The String constructor does not classify, so the scan is started explicitly before the
      // fields are read directly.
      ft.determine_type();

      String out_line = right_fill(args[i],fn_width) + " " + right_fill(ft.file_type,15) + " " + right_fill(ft.sub_type,15);

      Iterator iter = ft.attributes.keySet().iterator();

      while (iter.hasNext()) {

        Object key = iter.next();

        Object value = ft.attributes.get (key);

        out_line += " " + key + ": " + value;
      }

      if ( ft.is_gzip ) out_line += " is gzip";

      System.err.println (out_line);
    }
  }
}
