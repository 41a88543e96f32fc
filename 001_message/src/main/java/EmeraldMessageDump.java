/*
 * Reads messages from one or more input transports, prints each one as indented text, and can pass
 * each message on to forwarding transports. main turns the command line into static display
 * settings and lists of transport spec strings; DumpData then builds the forwarding interface,
 * registers templates and spec resources, adds the inputs, picks an output file and activates the
 * transports. Each decoded message reaches dispatch_message, which forwards it first and then
 * prints its header and fields through printFieldVector and printField. Array values go through
 * printElements, which sets element_buffer, last_element and hex_digits, then one printElement
 * call per element, which fills and flushes lines. The verbosity, display and width settings are
 * static, so all instances share them.
 */
import com.lorsalix.emerald.message.EmeraldCharArray;
import com.lorsalix.emerald.message.EmeraldEtherAddr;
import com.lorsalix.emerald.message.EmeraldException;
import com.lorsalix.emerald.message.EmeraldIPAddr;
import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageDispatch;
import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldNetEvent;
import com.lorsalix.emerald.message.EmeraldReport;
import com.lorsalix.emerald.message.EmeraldSkipNotifier;
import com.lorsalix.emerald.message.EmeraldTimeStamp;
import com.lorsalix.emerald.message.EmeraldTransport;
import com.lorsalix.emerald.message.EmeraldTransportFile;
import com.lorsalix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Acts as both the message handler and the skip notifier of one EmeraldInterface, so decoded and
 * undecodable messages are written to the same stream.
 */
public class EmeraldMessageDump
    implements EmeraldMessageDispatch, EmeraldMessageFieldTypes, EmeraldSkipNotifier
{
//
// Constants:
//
public static final String version_string =  "$Id: EmeraldMessageDump.java,v 2.6 2007/06/14 16:26:32 devuser Exp $";

/**
 * The three verbosity levels are tested both with == and with "verbose > verbose_min", so their
 * numeric order matters.
 */
public static final int		verbose_min = 0;
public static final int		verbose_med = 1;
public static final int		verbose_max = 2;
public static int			verbose = verbose_min;

/**
 * Appended to every generated output file name, whether it comes from the input file or from the
 * timestamp.
 */
public static String		gen_extension = ".ascii";

/**
 * Number of polls used when waiting for forwarding transports. The poll interval is the total wait
 * divided by this count, so the default 300000 ms gives 2500 ms per poll.
 */
public static         int	forward_wait_count = 120;

/**
 * Minimum width that labels are space-padded to before the value, so values line up in a column.
 * Longer labels are not cut.
 */
public static int                     field_width = 30;
/**
 * Maximum length in characters of a printed array line. Zero or less turns wrapping off, so each
 * array prints on one line.
 */
public static int                     line_width = 0;

/**
 * printElements tests "display_as >= display_as_hex", so hex and both must stay the two highest
 * codes.
 */
public static final int  display_as_type_preference = 0;
public static final int  display_as_decimal = 1;
public static final int  display_as_hex = 2;
public static final int  display_as_both = 3;

public static int                     display_as = display_as_type_preference;

/**
 * Name of the no-argument method looked up by reflection on each class given with -templates.
 */
protected static final String _METHOD_REG_TMPL_STR_ = "register_templates";
/**
 * Used both as the parameter-type list for lookups and as the argument list for newInstance and
 * invoke.
 */
protected static final Class[] _EMPTY_ARGS_ = new Class[0];

private PrintStream out;

/**
 * Null means no forwarding; set by set_forward before the inputs are activated.
 */
private EmeraldInterface forward;

/**
 * Creating instance directs output to stdout.
**/

public EmeraldMessageDump() 
{
	this(System.out);
}

public EmeraldMessageDump(PrintStream out) 
{
	this.out = out;
	this.forward = null;
}

/**
 * Synchronized with the dispatch methods, so the stream cannot be swapped while a message is half
 * printed.
 */
public synchronized void set_output(PrintStream out)
{
	this.out = out;
}

/**
 * Processes EmeraldMessages received on an interface.
**/

public synchronized void dispatch_message(EmeraldMessage msg, EmeraldMessageSource source)
{
	// Forwarding happens before printing. A forwarding failure is only logged, and the message is
	// still printed.
	if (forward != null) {
		try {
			forward.sendMessage(msg);
		} catch (Throwable t) {
			Logger.LogError(forward, "Error forwarding: " + msg);
			Logger.LogError(forward, t);
		}
	  }

	String header = "EmeraldMessage ";

	// min shows only the ID and sequence number. med shows the full header info. max also names
	// the source the message came from.
	if (verbose == verbose_min)
		header += "ID=" + msg.messageID + ",seq#" + msg.sequenceNumber;
	else if (verbose == verbose_med)
		header += msg.headerInfo();
	else
		header += msg.headerInfo() + " from " + source.get_name();
	// The blank line separates messages. The flush makes each message visible at once, even on a
	// stream without autoflush.
	out.println(" ");
	out.println(header);
	printFieldVector(msg.fields, "  ");
	out.flush();
}

/**
 * Processes EmeraldMessages skipped on an interface.
**/

public synchronized void EmeraldMessageSkipped(byte[] buffer, EmeraldMessage header,
					EmeraldMessageSource source, EmeraldException failure)
{
	String headerText = "EmeraldMessage ";
	String message = "  Skipped due to decode failure";

	// A null header means decoding failed before any header was read, so only the source name can
	// be given, and only at max.
	if (header == null) {
		headerText += "(no header)";
		if (verbose == verbose_max)
			headerText += " from " + source.get_name();
	} else if (verbose == verbose_min)
		headerText += "ID=" + header.messageID + ",seq#" + header.sequenceNumber;
	else if (verbose == verbose_med)
		headerText += header.headerInfo(-1);
	else
		headerText += header.headerInfo() + " from " + source.get_name();
	// min, or a missing exception, ends with a period. med appends the exception message. max ends
	// with a colon, and the stack trace printed below follows it.
	if (verbose == verbose_min || failure == null)
		message += ".";
	else
		message += (verbose == verbose_med) ? ": " + failure.getMessage() : ":";
	out.println(" ");
	out.println(headerText);
	out.println(message);
	if (verbose == verbose_max && failure != null)
		failure.printStackTrace(out);
	out.flush();
}

/**
 * Passing null turns forwarding off for later messages.
 */
public synchronized void set_forward(EmeraldInterface eif)
{
	this.forward = eif;
}

/**
 * A null array prints nothing. A null entry is shown as <null>, and a field that is not present is
 * shown at all, only at max verbosity. Each entry's bracketed index goes to printField, which
 * drops it at min.
 */
private void printFieldVector(EmeraldMessageField[] fields, String prefix)
{
	if (fields == null)
		return;

	for (int i = 0; i < fields.length; i++) 
	{
	    if (fields[i] == null) {
			if (verbose == verbose_max)
				out.println(prefix + "[" + i + "]: <null>");
		} else if (verbose == verbose_max || fields[i].isPresent) 
	      {
			printField(fields[i], prefix, "[" + i + "]: ");
		  }
	  }
}

/**
 * Pads to the shared field_width. For example, with width 30 the label "  ID:" gains 25 spaces.
 */
private String pad(String what)
{
	return pad(what, field_width, " ");
}

/**
 * Appends whole copies of padding until the length reaches width, so "ab" with width 5 and " "
 * gives "ab   ". A string already at or past width comes back unchanged.
 */
private String pad(String what, int width, String padding)
{
	String retVal = what;
	while (retVal.length() < width) 
		retVal += padding;
	return retVal;
}

/**
 * Builds the label (index, name, presence, type) according to verbosity, then picks the output
 * form from the runtime class of the value. The label is tested against array classes in order
 * before falling back to a single value.
 */
private void printField(EmeraldMessageField field, String prefix, String element)
{
	String fieldString = verbose > verbose_min ? element : "";
	if (field.name == null)
		fieldString += "<no-name>";
	else
		fieldString += field.name;
	if (verbose == verbose_max) 
		fieldString += ", " + (field.isPresent ? "is" : "not") +
						"Present";
	if (verbose > verbose_min)
		fieldString += ", type=" + field.typeString();
	// An absent field or a null value prints "no values." except for fields of type eTypeNone,
	// which print nothing.
	if ((field.value == null) ||
			(!field.isPresent)) 
	{
		if (field.fType != eTypeNone) {
			out.println(pad(prefix + fieldString + ":") +
						" no values.");
		}
	} else if (field.fType == eTypeFieldArray) 
	{
		EmeraldMessageField[] subField = (EmeraldMessageField[])field.value;
		if (verbose > verbose_min)
			fieldString += ", values[" + subField.length + "]:";
		out.println(prefix + fieldString);
		printFieldVector(subField, prefix + "  ");
	} else if (field.value instanceof byte[])
	{
		// Byte arrays are printed as one quoted string, decoded with the platform default charset,
		// never element by element.
		byte[] byteVec = (byte[])field.value;
		String byteString = new String(byteVec);
		if (verbose > verbose_min)
			fieldString += ", values[" + byteVec.length + "]";
		out.println(pad(prefix + fieldString + ":") +
					" \"" + byteString + "\"");
    } else if (field.value instanceof short[]) {
		short[] shortVec = (short[])field.value;
		printElements(prefix, fieldString, field.fType, shortVec.length);
		for (int ii = 0; ii < shortVec.length; ii++) {
			printElement(prefix, ii, shortVec[ii]);
		  }
    } else if (field.value instanceof int[]) {
		int[] intVec = (int[])field.value;
		printElements(prefix, fieldString, field.fType, intVec.length);
		for (int ii = 0; ii < intVec.length; ii++) {
			printElement(prefix, ii, intVec[ii]);
		  }
    } else if (field.value instanceof long[]) {
		long[] longVec = (long[])field.value;
		printElements(prefix, fieldString, field.fType, longVec.length);
		for (int ii = 0; ii < longVec.length; ii++) {
			printElement(prefix, ii, longVec[ii]);
		  }
    } else if (field.value instanceof float[]) {
		float[] floatVec = (float[])field.value;
		printElements(prefix, fieldString, field.fType, floatVec.length);
		for (int ii = 0; ii < floatVec.length; ii++) {
			printElement(prefix, ii, Float.toString(floatVec[ii]));
		  }
    } else if (field.value instanceof double[]) {
		double[] doubleVec = (double[])field.value;
		printElements(prefix, fieldString, field.fType, doubleVec.length);
		for (int ii = 0; ii < doubleVec.length; ii++) {
			printElement(prefix, ii, Double.toString(doubleVec[ii]));
		  }
    } else if (field.value instanceof String[]) {
		String[] strVec = (String[])field.value;
		printElements(prefix, fieldString, field.fType, strVec.length);
		for (int ii = 0; ii < strVec.length; ii++) {
			printElement(prefix, ii, strVec[ii]);
		  }
    } else if (field.value instanceof EmeraldCharArray[]) {
		EmeraldCharArray[] strVec = (EmeraldCharArray[])field.value;
		printElements(prefix, fieldString, field.fType, strVec.length);
		for (int ii = 0; ii < strVec.length; ii++) {
			printElement(prefix, ii, strVec[ii].toString());
		  }
    } else if (field.value instanceof Date[]) {
		Date[] dateVec = (Date[])field.value;
		printElements(prefix, fieldString, field.fType, dateVec.length);
		for (int ii = 0; ii < dateVec.length; ii++) {
			printElement(prefix, ii, dateVec[ii].toString());
		  }
    } else if (field.value instanceof EmeraldIPAddr[]) {
		EmeraldIPAddr[] ipVec = (EmeraldIPAddr[])field.value;
		printElements(prefix, fieldString, field.fType, ipVec.length);
		for (int ii = 0; ii < ipVec.length; ii++) {
			printElement(prefix, ii, ipVec[ii].toString());
		  }
    } else if (field.value instanceof EmeraldEtherAddr[]) {
		EmeraldEtherAddr[] ethVec = (EmeraldEtherAddr[])field.value;
		printElements(prefix, fieldString, field.fType, ethVec.length);
		for (int ii = 0; ii < ethVec.length; ii++) {
			printElement(prefix, ii, ethVec[ii].toString());
		  }
    } else if (field.value instanceof EmeraldMessageField)
	{
		// A single nested field as the value is reported as an error:
		out.println(prefix + fieldString +
					", (ERROR) value=" + field.value);
    } else
	{
		// Else it is a single object:
		String addOn = "";
		// Numbers whose field type falls between eTypeUchar and eTypeUlong get a lowercase hex
		// suffix once they exceed 15. For example, 255 prints "255 (0xff)", while 9 and every
		// negative value print with no suffix.
		if (field.value instanceof Number) 
		{
			Number num = (Number)field.value;
			if ((field.fType >= eTypeUchar) && (field.fType <= eTypeUlong))
			{
				long lvalue = num.longValue();
				if (lvalue > 15)
					addOn = " (0x" + Long.toHexString(lvalue) + ")";
			}
		}
		// At min the label is padded into a column. Above min the value follows ", value=" without
		// padding.
		if (verbose == verbose_min)
			fieldString = pad(prefix + fieldString + ":") + " ";
		else
			fieldString = prefix + fieldString + ", value=";
		out.println(fieldString + field.value + addOn);
	  }
}

/**
 * Line-building state shared between printElements and the printElement calls that follow it. It
 * holds the line still being built, the index that forces the final flush, and the hex width (0
 * means decimal). This only works because one array is printed at a time under the synchronized
 * dispatch methods.
 */
private String element_buffer = null;
private int    last_element = 0;
private int    hex_digits = 0;

private void printElements(String prefix, String fieldString, byte fType, int length)
{
	if (length == 0) 
	{
		if (verbose == verbose_min)
			out.println(pad(prefix + fieldString + ":") + " <none>");
		else
			out.println(prefix + fieldString + ", empty array.");
		return;
	  }

	// The padded label becomes the start of the first output line, so the first elements print on
	// the same line as the field name.
	last_element = length - 1;
	element_buffer = prefix + fieldString;
	hex_digits = 0;
	if (verbose > verbose_min)
		element_buffer = element_buffer + ", values[" + length + "]";
	element_buffer = pad(element_buffer + ":");

	// Hex is used for the integer arrays (fType 12 to 18) under display hex or both, or under type
	// preference for field types 16 to 18. The table has seven entries indexed by fType - 12. For
	// example, fType 17 gives index 5, which means 4 digits.
	if ((fType <= eTypeUlongArray) && ((display_as >= display_as_hex) ||
		((display_as == display_as_type_preference) &&
	      (fType >= eTypeUcharArray))))
		hex_digits = HexDigitsMap[fType - eTypeFirstArray];
}

// Hex digit counts, indexed by (fType - 12):
public static final int[] HexDigitsMap = {
	0,
	2, 4, 8,
	2, 4, 8};

/**
 * In hex mode the value is uppercased and left-padded with zeros to hex_digits. For example, 26
 * with 4 digits gives "001A", and under display_as_both "26 (0x001A)". A negative value gives the
 * full 16-digit two's-complement form, since it is widened to long first, so -1 prints as sixteen
 * F's.
 */
private void printElement(String prefix, int index, long element)
{
	String element_string;

	if (hex_digits > 0) 
	{
		element_string = Long.toHexString(element).toUpperCase();
		while (element_string.length() < hex_digits)
			element_string = "0" + element_string;
		if (display_as == display_as_both)
			element_string = Long.toString(element) + " (0x" + element_string + ")";
	} else
		element_string = Long.toString(element);

	printElement(prefix, index, element_string);

}

/**
 * A null buffer means the previous line was flushed by wrapping, so a continuation line starts
 * with this element's index as a padded label. The line is printed and cleared at the last
 * element, or once its character length reaches line_width. For example, with line_width 40, a
 * line is flushed by the first element that takes it to 40 characters or more.
 */
private void printElement(String prefix, int index, String element)
{
	if (element_buffer == null)
		element_buffer = pad(prefix + "  [" + index + "]:");
	element_buffer = element_buffer + " " + element;

	if ((index == last_element) ||
	    ((line_width > 0) && (element_buffer.length() >= line_width)))
	{
		out.println(element_buffer);
		element_buffer = null;
	}
}

/**
 * Prints the usage text to stderr, logs system information and exits with status 0. It serves both
 * for -help and for every fatal argument or setup error, so no caller continues after it.
 */
public static void bail()
{
	System.err.println();
    System.err.println("Usage:");
    System.err.println(" java EmeraldMessageDump");
    System.err.println("   [ -h[elp] ]");
	System.err.println("   { ( -input=<tspec> | <fileName> ) }");
	System.err.println("   { -forward=<tspec> }");
	System.err.println("   [ -forwardWait=<millisec> ]");
    System.err.println("   [ -out=<fileName> [ -outAppend ] ]");
    System.err.println("   [ -outGen[=(true|false)] ]");
    System.err.println("   [ -fieldWidth=<col> ]");
    System.err.println("   [ -timeZone=<timeZoneName> ]");
	System.err.println("   [ -diagLevel=<level> ]");
    System.err.println("   [ -display=(decimal|hex|type|both) ]");
	System.err.println("   [ -specs=<resource>{:<resource>} ]");
	System.err.println("   [ -templates=<class>{:<class>} ]");
    System.err.println("   [ -verbose[=(min|med|max)] ]");
    System.err.println("   [ -width=<line-width> ]");
    System.err.println();
    System.err.println("Where:");
    System.err.println("   -h");
    System.err.println("   -help");
    System.err.println("     Prints this help text and exits.");
    System.err.println();
    System.err.println("   <fileName>");
    System.err.println("   -input=<tspec>");
    System.err.println("     Adds the specified input transport spec to the list.");
    System.err.println("     May be repeated for multiple transports.");
    System.err.println();
    System.err.println("   -forward=<tspec>");
    System.err.println("     Adds the specified input transport spec to the list.");
    System.err.println("     May be repeated for multiple transports.");
    System.err.println();
	System.err.println("   -forwardWait=<millisec>");
	System.err.println("     Indicates maximum wait time, in milliseconds, for all");
	System.err.println("     of the forwarding transports to be ready for output.");
	System.err.println();
    System.err.println("   <tspec> is of the form '<medium>:<args>', usually one of:");
    System.err.println("     File:type=<type>,path='< file>'");
    System.err.println("       where <type> is one of: in, live, out, append.");
    System.err.println("     Socket:host=<host>,port=<port>,...");
    System.err.println("     Server:port=<port>,...");
    System.err.println("     See the classes EmeraldTransport<medium> for more details.");
    System.err.println();
    System.err.println("   -out=<fileName>");
    System.err.println("     Output file path: default is stdout");
    System.err.println();
    System.err.println("   -outAppend");
    System.err.println("     Append to output file, rather than overwrite.");
    System.err.println();
    System.err.println("   -outGen[=(true|false)]");
    System.err.println("     If true, generate an output file name based on the inputs.");
    System.err.println();
    System.err.println("   -fieldWidth=<col>");
    System.err.println("     The minimum field width for the name (and other field info");
    System.err.println("     before the value) -- creates blank padding before the value");
    System.err.println("     in order to visually line up the values in a column.");
    System.err.println();
    System.err.println("   -timeZone=<timeZoneName>");
    System.err.println("     Set the time zone for timestamp printing.");
    System.err.println();
    System.err.println("   -diagLevel=<level>");
    System.err.println("     Set the error log diagnostic level.");
    System.err.println();
    System.err.println("   -display=(decimal|hex|type|both)");
    System.err.println("     Integer display format. The \"type\" format chooses hex for");
    System.err.println("     unsigned and decimal for signed integer elements.");
    System.err.println();
	System.err.println("   -specs=<resource>{:<resource>}");
	System.err.println("     Loads message specifications from the specified resources.");
	System.err.println();
	System.err.println("   -templates=<class>{:<class>}");
	System.err.println("     Uses the specified classes to register templates.");
	System.err.println();
    System.err.println("   -verbose");
    System.err.println("     Sets the verbosity level to max.");
    System.err.println();
    System.err.println("   -verbose=(min|med|max)");
    System.err.println("     Verbose setting prints various degrees of information:");
    System.err.println("       min: prints present field names and values.");
    System.err.println("       med: prints above plus index, types and lengths.");
    System.err.println("       max: prints fields even if they are \"notPresent\".");
    System.err.println("     The default is min.");
    System.err.println();
    System.err.println("   -width=<line-width>");
    System.err.println("     The maximum number of elements to print per line.");
    System.err.println();
    System.err.println("***DEPRECATED ARGUMENTS***");
    System.err.println();
    System.err.println("The following command line arguments are deprecated and may");
    System.err.println("not be supported in a future release.");
    System.err.println();
    System.err.println("   -connectHost=<host>");
    System.err.println("   -connectPort=<portNum>");
    System.err.println("   -connectClass=<class>");
    System.err.println("     Connect to the specified host/port to receive EMERALD");
    System.err.println("     messages.  The connectClass is used to define an");
    System.err.println("     alternate Socket class or factory.");
    System.err.println();
    System.err.println("   -in <fileName> ");
    System.err.println("   -in=<fileName> ");
    System.err.println("     Read from the specified file of EMERALD messages.");
    System.err.println("     At most one file may be specified this way.  The last");
    System.err.println("     file specified on the command line is used.");
    System.err.println();
    System.err.println("   -inLive");
    System.err.println("     Input file is live: do not terminate on EOF.");
    System.err.println();
    System.err.println("   -listenPort=<portNum>");
    System.err.println("   -listenLimit=<num>");
    System.err.println("   -listenSSClass=<class>");
    System.err.println("     Listen on the specified port for up to <num> connections to ");
    System.err.println("     receive EMERALD messages.  The listenSSClass is used to define");
    System.err.println("     an alternate ServerSocket class or factory.");
    System.err.println();
    System.err.println("Terminating.");
    System.err.flush();
    Logger.LogSystemInfo();
    System.err.flush();
    System.exit(0);
}

/**
 * Any parse failure prints the bad text and its stack trace, then exits through bail. So the -1
 * initial value is never handed back to a caller.
 */
private static int parseInt(String intString)
{
    int retVal = -1;
    try {
        retVal = Integer.parseInt(intString);
    } catch (Throwable t) {
        System.err.println("Parse integer failed: " + intString);
        t.printStackTrace();
        bail();
    }
    return retVal;
}

/**
 * Keys ending in "=" take the rest of the argument as their value. Keys without "=" must match the
 * whole argument.
 */
public static final String ArgKey_connectHost = "-connectHost=";
public static final String ArgKey_connectPort = "-connectPort=";
public static final String ArgKey_connectClass = "-connectClass=";
public static final String ArgKey_diagLevel = "-diagLevel=";
public static final String ArgKey_display   = "-display=";
public static final String ArgKey_fieldWidth = "-fieldWidth=";
public static final String ArgKey_forward   = "-forward=";
public static final String ArgKey_forwardWait = "-forwardWait=";
public static final String ArgKey_h = "-h";
public static final String ArgKey_help = "-help";
public static final String ArgKey_in = "-in";
public static final String ArgKey_in_eq = "-in=";
public static final String ArgKey_input = "-input=";
public static final String ArgKey_inLive = "-inLive";
public static final String ArgKey_listenPort = "-listenPort=";
public static final String ArgKey_listenLimit = "-listenLimit=";
public static final String ArgKey_listenSSClass = "-listenSSClass=";
public static final String ArgKey_out   = "-out=";
public static final String ArgKey_outAppend = "-outAppend";
public static final String ArgKey_outGen = "-outGen";
public static final String ArgKey_outGen_eq = "-outGen=";
public static final String ArgKey_timeZone = "-timeZone=";
public static final String ArgKey_verbose = "-verbose";
public static final String ArgKey_verbose_eq = "-verbose=";
public static final String ArgKey_width = "-width=";

public static final String ArgKey_specs = "-specs=";
public static final String ArgKey_templates = "-templates=";

/**
 * ParseArg returns the first "=" key that is a prefix of the argument. A new "=" key must
 * therefore not be a prefix of another "=" key listed after it. Keys without "=" need an exact
 * match, so their order does not matter.
 */
public static final String[] ArgKeys = {
        ArgKey_connectHost,
        ArgKey_connectPort,
        ArgKey_connectClass,
        ArgKey_diagLevel,
        ArgKey_display,
        ArgKey_forward,
        ArgKey_forwardWait,
        ArgKey_fieldWidth,
        ArgKey_h,
        ArgKey_help,
        ArgKey_in,
        ArgKey_in_eq,
        ArgKey_inLive,
        ArgKey_input,
        ArgKey_listenPort,
        ArgKey_listenLimit,
        ArgKey_listenSSClass,
        ArgKey_out,
        ArgKey_outAppend,
        ArgKey_outGen,
        ArgKey_outGen_eq,
        ArgKey_timeZone,
        ArgKey_verbose,
        ArgKey_verbose_eq,
        ArgKey_width,
		ArgKey_specs,
		ArgKey_templates };

/**
 * Only warns; the caller still applies the deprecated argument.
 */
public static void Deprecated(String arg)
{
    System.err.println("Deprecated argument used: " + arg);
    System.err.flush();
}

// Returns true if arg (String) was recognized.  The parsed array will contain
// the parsed EmeraldMessageDump arguments.  parsed[0] is the recognized
// key, which will be the exact reference to one of the coding defined keys.
// For example, parsed[0] can be tested with == against the key.  If parsed[1]
// is not null, it will contain any trailing string of arg (after key).

public static boolean ParseArg(String arg, String[] parsed)
{
    // For example, "-in=x" passes "-in" (prefix match but different length, so the search
    // continues) and then matches "-in=" with value "x". "-input=y" fails "-in", "-in=" and
    // "-inLive" before matching "-input=".
    for (int i = 0; i < ArgKeys.length; i++) {
        if (arg.startsWith(ArgKeys[i])) {
            parsed[0] = ArgKeys[i];
            parsed[1] = null;
            if (parsed[0].endsWith("="))
            {
                parsed[1] = arg.substring(parsed[0].length());
                return true;
            }
            if (arg.length() == parsed[0].length())
                return true;
        }
    }
    return false;
}

/**
 * Pattern of year, month, day, an underscore, then hour and minute, in the default time zone, so
 * generated names sort by creation time.
 */
public static final DateFormat ts_fmt = new SimpleDateFormat("yyyyMMdd_HHmm");

public static String timestamp()
{
	return ts_fmt.format(new Date());
}

/**
 * Strips the extension only when the name ends with it, and only once. For example,
 * basename("run.ebin.gz", ".gz") gives "run.ebin".
 */
public    static String basename(String file_name, String extension)
{
	String retVal = file_name;
	if (retVal.endsWith(extension))
		retVal = retVal.substring(0, retVal.length() - extension.length());
	return retVal;
}

/**
 * Collects settings and transport spec strings in one pass over the arguments, turns the
 * deprecated connect, listen and file options into specs, and hands everything to DumpData. Any
 * exception thrown there is printed, and the process still exits with status 0.
 */
public static void main(String[] args)
{
    String connHost = null;
    int connPort = -1;
    String connMaker = null;
	Vector forward = new Vector();
	// 5 * 60 * 1000 = 300000 ms.
	int    forwardWait = 5 * 60 * 1000;  // 5 Minutes
	Vector input = new Vector();
	String inputFile = null;
	String inputType = "in";
    int listenPort = -1;
    int listenLimit = 1;
    String listenSSmaker = null;
    String outputFile = null;
    boolean outputFileAppend = false;
    // Defaults to true, so output goes to a generated file name unless -out or -outGen=false is
    // given. "-out=stdout" keeps printing on the console.
    boolean outGen = true;
    boolean sawIn = false;
    String mspecs = null;
	String templates = null;

    // Reused for every argument; ParseArg overwrites both slots on each match.
    String[] parsed = new String[2];

    // Set default/initial error logging level:
    Logger.LogSetLevel(Logger.Significant);

    for (int i = 0; i < args.length; i++) 
	  {
		if (sawIn) {
			inputFile = args[i];
			sawIn = false;
		} else if (ParseArg(args[i], parsed)) {
			sawIn = false;
			// Comparing with == works because ParseArg stores the exact constant reference from
			// ArgKeys.
			if (parsed[0] == ArgKey_connectHost) {
				Deprecated(args[i]);
				connHost = parsed[1];
			} else if (parsed[0] == ArgKey_connectPort) {
				Deprecated(args[i]);
				connPort = parseInt(parsed[1]);
			} else if (parsed[0] == ArgKey_connectClass) {
				Deprecated(args[i]);
				connMaker = parsed[1];
			} else if (parsed[0] == ArgKey_listenPort) {
				Deprecated(args[i]);
				listenPort = parseInt(parsed[1]);
			} else if (parsed[0] == ArgKey_listenLimit) {
				Deprecated(args[i]);
				listenLimit = parseInt(parsed[1]);
			} else if (parsed[0] == ArgKey_listenSSClass) {
				Deprecated(args[i]);
				listenSSmaker = parsed[1];
			} else if (parsed[0] == ArgKey_diagLevel) {
				Logger.LogSetLevel(parsed[1]);
			} else if (parsed[0] == ArgKey_display) {
				if (parsed[1].equalsIgnoreCase("decimal"))
					display_as = display_as_decimal;
				else if (parsed[1].equalsIgnoreCase("hex"))
					display_as = display_as_hex;
				else if (parsed[1].equalsIgnoreCase("type"))
					display_as = display_as_type_preference;
				else if (parsed[1].equalsIgnoreCase("both"))
					display_as = display_as_both;
				else {
					System.err.println("Error: unrecognized -display value: " +
										parsed[1]);
					bail();
				  }
			} else if (parsed[0] == ArgKey_fieldWidth) {
				field_width = parseInt(parsed[1]);
			} else if (parsed[0] == ArgKey_forward) {
				forward.add(parsed[1]);
			} else if (parsed[0] == ArgKey_forwardWait) {
				forwardWait = parseInt(parsed[1]);
		    } else if ((parsed[0] == ArgKey_h) ||
		          (parsed[0] == ArgKey_help)) {
				bail();
			} else if (parsed[0] == ArgKey_in) {
				Deprecated(args[i]);
				sawIn = true;
			} else if (parsed[0] == ArgKey_in_eq) {
				Deprecated(args[i]);
				inputFile = parsed[1];
			} else if (parsed[0] == ArgKey_inLive) {
				Deprecated(args[i]);
				inputType = "live";
			} else if (parsed[0] == ArgKey_input) {
				input.add(parsed[1]);
			} else if (parsed[0] == ArgKey_out) {
				outputFile = parsed[1];
			} else if (parsed[0] == ArgKey_outAppend) {
				outputFileAppend = true;
			} else if (parsed[0] == ArgKey_outGen) {
				outGen = true;
			} else if (parsed[0] == ArgKey_outGen_eq) {
				if (parsed[1].equalsIgnoreCase("true"))
					outGen = true;
				else if (parsed[1].equalsIgnoreCase("false"))
					outGen = false;
				else {
					System.err.println("Error: unrecognized -outGen value: " +
										parsed[1]);
					bail();
				  }
			} else if (parsed[0] == ArgKey_timeZone) {
				EmeraldTimeStamp.SetDefaultTimeZone(parsed[1]);
			} else if (parsed[0] == ArgKey_verbose) {
				verbose = verbose_max;
			} else if (parsed[0] == ArgKey_verbose_eq) {
				if (parsed[1].equalsIgnoreCase("min"))
					verbose = verbose_min;
				else if (parsed[1].equalsIgnoreCase("med"))
					verbose = verbose_med;
				else if (parsed[1].equalsIgnoreCase("max"))
					verbose = verbose_max;
				else {
					System.err.println("Error: unrecognized -verbose value: " +
										parsed[1]);
					bail();
				  }
			} else if (parsed[0] == ArgKey_width) {
				line_width = parseInt(parsed[1]);
			} else if (parsed[0] == ArgKey_specs) {
				mspecs = parsed[1];
			} else if (parsed[0] == ArgKey_templates) {
				templates = parsed[1];
			} else {
				System.err.println("Error: unsupported argv[" + i + "]: " +
									args[i]);
			    bail();
			  }
		} else {
			// No argument recognized.  Check for valid input file:
			File f = new File(args[i]);
			if (f.exists())
				inputFile = args[i];
			else {
				System.err.println("Error: unrecognized argv[" + i + "]: " +
									args[i]);
				bail();
			  }
		  }
	  }

    // The deprecated connect options become a Socket spec only when a host is given and the port
    // is 1 to 65535. Otherwise they are dropped without a message.
    if ((connHost != null) &&
        (connPort > 0) && (connPort <= 65535))
    {
		String spec = "Socket:host=" + connHost + ",port=" + connPort;
		if (connMaker != null)
			spec = spec + ",socket_factory=" + connMaker;
		input.add(spec);
    }

    // The deprecated listen options become a Server spec only for ports 1 to 65534.
    if ((listenPort > 0) && (listenPort < 65535))
    {
		String spec = "Server:port=" + listenPort +
						",quit_after=" + listenLimit;
		if (listenSSmaker != null)
			spec = spec + ",socket_maker=" + listenSSmaker;
		input.add(spec);
    }

	// The path is wrapped in single quotes inside the spec.
	if (inputFile != null) {
		input.add("File:type=" + inputType + ",path='" + inputFile + "'");
	}

	// With no input spec at all there is nothing to read, so this exits with the usage text.
	if (input.size() == 0) {
		System.err.println();
		System.err.println("Error: No input transports specified.");
		bail();
	}
	
	try {
	    DumpData(input, forward, forwardWait,
				outputFile, outputFileAppend, outGen, mspecs, templates);
	  } catch (Throwable t) {
		System.err.println("Error: " + t);
		t.printStackTrace();
	  }
	// System.exit ends the JVM even if transport threads are still running.
	System.exit(0);
}

/**
 * Sets up in a fixed order: forwarding first, then handler and skip notifier, templates, spec
 * resources, inputs (added but not yet active), output file, and only then activation. So the
 * printing settings and the forwarding are in place before the first message arrives.
 */
private static void DumpData(Vector input,
							Vector forward,
							int    forwardWait,
							String outputFile,
							boolean outputFileAppend,
							boolean outGen,
							String mspecs,
							String templates)
	throws Exception
{
	EmeraldMessageDump consumer;
	EmeraldInterface eif = null;
	// Prints to stdout until set_output replaces the stream further down.
	consumer = new EmeraldMessageDump();

	int nf = forward.size();
	if (nf > 0) {
		eif = new EmeraldInterface("EmeraldMessageForward");
		consumer.set_forward(eif);
		for (int i = 0; i < nf; i++) {
			eif.addTransport(forward.get(i).toString());
		}
		// For example, forwardWait 500 gives 500 / 120 = 4 ms, raised to the 10 ms floor, so the
		// wait can run up to 120 * 10 = 1200 ms. A failed wait is only reported, and the dump goes
		// on.
		if (forwardWait > 0) {
			int interval = forwardWait / forward_wait_count;
			if (interval < 10) interval = 10;
			if (! eif.waitForConnectedOutput(interval, forward_wait_count))
				System.err.println("Error: wait for forwarding transports failed.");
		}
	}

	// The same consumer is both handler and skip notifier, so skipped messages print into the same
	// output as decoded ones.
	EmeraldInterface ei = new EmeraldInterface("EmeraldMessageDump");
	ei.addHandler(consumer);
	ei.setSkipNotifier(consumer);

	// Register report templates:
	EmeraldReport.register_templates();
	(new EmeraldNetEvent()).register_templates();

	// Colon-separated class names. A class that cannot be loaded is logged and skipped, and the
	// remaining classes are still processed.
	if (templates != null) {
		String[] classList = templates.split(":");
		for (int i = 0; i < classList.length; i++) {
			Class      aClass;
			Constructor constructor;
			Method      aMethod;
			Object      anInstance;
			String classStr = classList[i];
			try {
				aClass = EmeraldMessageDump.class.getClassLoader().loadClass(classStr);
			} catch (Throwable t) {
				Logger.LogWarning("Failed to find class: " + classStr);
				Logger.LogWarning(t);
				continue;
			  }
			try {
				// Need public constructor and class:
                int    modifiers;
                // Only a public no-argument constructor is accepted. A non-public one skips the
                // class without a warning.
                constructor = aClass.getConstructor(_EMPTY_ARGS_); // Throws
                modifiers = constructor.getModifiers();
                if (! Modifier.isPublic(modifiers))
				    continue;
			} catch (Throwable t) {
                Logger.LogWarning("Failed to find class constructor: " + classStr);
				Logger.LogWarning(t);
				continue;
              }
			// Try to find and invoke _METHOD_REG_TMPL_STR_:
			int    modifiers;
			aMethod = null;
			// Looks for a public, non-abstract register_templates with no parameters. When the
			// current class does not have it, the search moves to the superclass. The search stops
			// at a non-public class or an interface, leaving aMethod null.
			Class currClass = aClass;
        _PROPERTY_SEARCH_:
			while (currClass != null) {
				modifiers = currClass.getModifiers();
				if ((! Modifier.isPublic(modifiers)) ||
						Modifier.isInterface(modifiers))
					break _PROPERTY_SEARCH_;
				try {
					aMethod = currClass.getMethod(_METHOD_REG_TMPL_STR_, _EMPTY_ARGS_);
					modifiers = aMethod.getModifiers();
					if ((! Modifier.isPublic(modifiers)) || Modifier.isAbstract(modifiers))
						aMethod = null;
				} catch (NoSuchMethodException nsme1) {
					currClass = currClass.getSuperclass();
					continue;
				} catch (Throwable t) {
					Logger.LogWarning("Failed to find register_templates method: " + classStr);
					Logger.LogWarning(t);
				  }
				// Any other outcome, whether found, rejected or failed, ends the search; only
				// NoSuchMethodException moves it on.
				break _PROPERTY_SEARCH_;
			  } // _PROPERTY_SEARCH_
			// Invoke the method if found. No arguments (enforced in search):
			if (aMethod != null) {
				try {
					// A new instance is built for each class just to make this call; failures are
					// logged and the next class is tried.
					anInstance = constructor.newInstance(_EMPTY_ARGS_);
					aMethod.invoke(anInstance, _EMPTY_ARGS_);
				} catch (Throwable t) {
					Logger.LogWarning("Failed to invoke register_templates method: " + classStr);
					Logger.LogWarning(t);
				  }
			  } // End -- (aMethod != null)
		  } // For -- classList
	  } // -- (templates != null)

	// Colon-separated resource names. A count of zero or less only produces a warning.
	if (mspecs != null) {
		String[] resources = mspecs.split(":");
		for (int i = 0; i < resources.length; i++) {
			int num = ei.load_spec_set(resources[i]);
			if (num <= 0)
			  Logger.LogWarning("No specifications loaded from resource: " + resources[i]);
		  }
	  }

	int n = input.size();
	String inputFile = null;
	boolean files = false;
	// Tracks whether exactly one receiving file transport exists. The first one records its path;
	// a second one clears it and sets files, which stops any further tracking. So a name is
	// derived from an input only when a single file is read.
	for (int i = 0; i < n; i++) {
		EmeraldTransport et = ei.addTransport(input.get(i).toString(), false);
		if (et.can_receive() && (et instanceof EmeraldTransportFile) && (! files)) {
			if (inputFile != null) {
				files = true;
				inputFile = null;
			} else {
				EmeraldTransportFile etf = (EmeraldTransportFile)et;
				inputFile = etf.getPath();
				System.err.println("Input file: " + inputFile);
			  }
		  }
	  }

	// For example, input "capture.ebin.gz" among 3 specs gives "capture" after both strips, then
	// "capture_and_2_transports.ascii". Any directory in the path is kept, so the output lands
	// beside the input.
	if ((outputFile == null) && outGen) {
		// Generate an output file name using the input (if any):
		if (inputFile != null) {
			outputFile = basename(inputFile, ".gz");
			outputFile = basename(outputFile, ".ebin");
			if (input.size() > 1)
				outputFile += "_and_" + (input.size() - 1) + "_transports";
		  }
		// With no single input file, the name comes from the current time, for example "emsgdump_"
		// plus the timestamp plus ".ascii".
		if (outputFile == null)
			// Generate an output file name based on the timestamp:
			outputFile = "emsgdump_" + timestamp();
		if (outputFile != null)
			outputFile += gen_extension;
	  }
	
	// Set the output to the specified file, if any and if requested:
	if ((outputFile != null) && (! outputFile.equals("stdout"))) {
		System.err.println("Output file: " + outputFile);
		try {
			// The append flag decides whether an existing file is extended or overwritten.
			// Autoflush on the new PrintStream keeps the file current as messages arrive.
			OutputStream out_stream =
				new FileOutputStream(outputFile, outputFileAppend);
			// Create auto-flush stream:
			consumer.set_output(new PrintStream(out_stream, true));
		  } catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error: output file failed: " + outputFile);
			// Failing to open the output file exits through bail before any transport is
			// activated.
			bail();
		  }
	  }

	// The transports start delivering only here, after the output stream and templates are set.
	// The forwarding shutdown below runs only once this wait on the inputs has returned.
	ei.activateTransports();
	ei.waitForNoInputs(1000L);

	if (eif != null) {
		// Allow 10 seconds for the shutdown to complete:
		eif.shutdown(10000L);
	}

}

}
