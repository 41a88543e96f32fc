/*
 * Runs XML scripts as a small command language. The inherited preprocessor walks the DOM, and
 * processNode hands each element whose name is registered in _inlines to an inner operation class;
 * that class's constructor reads the attributes and does the work at once. Operations share one
 * expression factory and write their results into named symbols. Each one ends with saveStatus,
 * which records a code and message in the "status" symbol. Tags given a ref keep live processes,
 * Java main threads, readers, writers and matchers in Hashtables, so later tags can continue, wait
 * on, query or close them. Prompts read the console or, while XFGGUI collection is on, are
 * gathered into one Swing dialog.
 */
package com.lorsalix.util;
import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.ArrayExpr;
import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.expression.ValueExpr;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFrame;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

	public class XMLFileGenerator
	    extends XMLPreprocessor
	    implements XMLConstants 
	{

	    /** Prompt factory interface. */
	    public interface AbsPromptFactory 
	    {
		/** Returns a new prompt object for the node. */
		public AbsPromptObject newPromptObject(Node node);
	    } // interface AbsPromptFactory

	    /** Version information. */
	    public static final String version_string =
		"$Id: XMLFileGenerator.java,v 1.200 2009/09/04 20:30:20 devuser Exp $";

	    /** External command execution tag. */
	    protected static final String _TAG_PROC_EXEC_ = "exec";
	    /** Streamlined interface to set default environment. */
	    protected static final String _TAG_PROC_SETGENVP_ = "setgenvp";
	    /** Set default environment tag. */
	    protected static final String _TAG_PROC_GENVP_ = "genvp";
	    /** Unset environment var in default environment. */
	    protected static final String _TAG_PROC_UNSGENVP_ = "unsetgenvp";
	    /** Get default environment tag. */
	    protected static final String _TAG_PROC_GETGENVP_ = "getgenvp";
	    /** Initialize multiple environment variables for execution. */
	    protected static final String _TAG_PROC_SETENVP_ = "setenvp";
	    /** Option to add normal environment variables to environment. */
	    protected static final String _TAG_PROC_ENVP_ = "envp";
	    /** Unset environment var before execution. */
	    protected static final String _TAG_PROC_USETENVP_ = "unsetenvp";
	    /** Displays and handles errors from asynchronous external commands. */
	    protected static final String _TAG_PROC_PROCESS_ = "process";
	    /** Terminate external command execution. */
	    protected static final String _TAG_PROC_KILL_ = "kill";
	    /** Wait for asynchronous external command to finish. */
	    protected static final String _TAG_PROC_WAIT_ = "wait";

	    /** Java execution tag. */
	    protected static final String _TAG_JMAIN_EXEC_ = "jexec";
	    /** Displays and handles errors from asynchronous external commands. */
	    protected static final String _TAG_JMAIN_PROCESS_ = "jprocess";
	    /** Terminate external command execution. */
	    protected static final String _TAG_JMAIN_KILL_ = "jkill";
	    /** Wait for asynchronous external command to finish. */
	    protected static final String _TAG_JMAIN_WAIT_ = "jwait";


	    /** Diagnostic to stderr tag. */
	    protected static final String _TAG_DIAG_ERR_ = "err";
	    /** Output debug information. */
	    protected static final String _TAG_DIAG_DEBUG_ = "debug";
	    /** Diagnostic to stdout tag. */
	    protected static final String _TAG_DIAG_OUT_ = "out";


	    /** File read tag. */
	    protected static final String _TAG_FILE_READ_ = "read";
	    /** File write tag. */
	    protected static final String _TAG_FILE_WRITE_ = "write";
	    /** File close tag. */
	    protected static final String _TAG_FILE_CLOSE_ = "close";
	    /** Truncate file tag. */
	    protected static final String _TAG_FILE_TRUNCATE_ = "truncate";

	    /** Extracts basename tag. */
	    protected static final String _TAG_PATH_BASENAME_ = "basename";
	    /** Extracts file information tag. */
	    protected static final String _TAG_PATH_FILEINFO_ = "fileinfo";
	    /** Copy a file tag. */
	    protected static final String _TAG_PATH_COPYFILE_ = "copyfile";
	    /** Copy a resource to a file tag. */
	    protected static final String _TAG_PATH_COPYRSRC_ = "copyresource";
	    /** Make a directory tag. */
	    protected static final String _TAG_PATH_MKDIR_ = "mkdir";
	    /** Remove a file or directory tag. */
	    protected static final String _TAG_PATH_REMOVE_ = "remove";
	    /** Rename a file or directory tag. */
	    protected static final String _TAG_PATH_RENAME_ = "rename";

	    /** Loads symbol table from specified location tag. */
	    protected static final String _TAG_SYM_LOAD_ = "load";
	    /** Prompts for symbols values and does load tag. */
	    protected static final String _TAG_SYM_PROMPT_ = "prompt";
	    /** Forces usage of default value for symbols to prompt tag. */
	    protected static final String _TAG_SYM_FORC_PRMPT_ = "forceprompt";
	    /** Save symbol tag. */
	    protected static final String _TAG_SYM_STORE_ = "store";
	    /** Translate a string tag. */
	    protected static final String _TAG_SYM_TRANSLATE_ = "translate";
	    /** Index of a substring. */
	    protected static final String _TAG_SYM_INDEXOF_ = "indexof";
	    /** Length of string tag. */
	    protected static final String _TAG_SYM_LENGTH_ = "length";
	    /** Cuts fields from a string tag. */
	    protected static final String _TAG_SYM_CUT_ = "cut";
	    /** Search and replace substring tag. */
	    protected static final String _TAG_SYM_SUBSTITUTE_ = "substitute";
	    /** Search for substring in string tag. */
	    protected static final String _TAG_SYM_FINDSTRING_ = "findstring";
	    /** Use regular expressions to parse a string. */
	    protected static final String _TAG_SYM_REGEXPARSE_ = "regexparse";
	    /** Split a string according to a regular expression. */
	    protected static final String _TAG_SYM_REGEXSPLIT_ = "regexsplit";
	    /** Set status output tag. */
	    protected static final String _TAG_SYM_SETSTATUS_ = "setstatus";

	    /** Initializes symbols from command line tag. */
	    protected static final String _TAG_UTIL_CLI_ARGS_ = "cliargs";
	    /** Generate random symbol tag. */
	    protected static final String _TAG_UTIL_RANDOM_ = "random";
	    /** Current system date tag. */
	    protected static final String _TAG_UTIL_DATE_ = "date";
	    /** Load JAR files tag. */
	    protected static final String _TAG_UTIL_JAR_LOAD_ = "jarload";
	    /** Load system property tag. */
	    protected static final String _TAG_UTIL_SYSPROP_ = "sysproperty";
	    /** Set system property tag. */
	    protected static final String _TAG_UTIL_SSYSPROP_ = "setsysproperty";
	    /** Remove system property tag. */
	    protected static final String _TAG_UTIL_RSYSPROP_ = "removesysproperty";
	    /** Register DTD extension tag. */
	    protected static final String _TAG_UTIL_REG_EXT_ = "registerExtension";
	    /** Invoke System.exit(). */
	    protected static final String _TAG_UTIL_SYS_EXIT_ = "systemexit";

	    /** XFG diagnostic tag. */
	    protected static final String _TAG_XFG_DEBUG_ = "XFGDebug";
	    /** Swap a specified tag tag. */
	    protected static final String _TAG_XFG_SWAP_TAG_ = "XFGSwapTag";
	    /** XFG graphical user interface tag. */
	    protected static final String _TAG_XFG_GUI_ = "XFGGUI";

	    /** Symbol name for status output attribute. */
	    protected static final String _SYM_STATUS_STR_ = "status";
	    /** Default XFG status message. */
	    protected static final String _STATUS_NULL_MSG_STR_ = "";

	    /** Prepend shell input prompt to echoed inline input attribute. */
	    protected static final String _CLI_OPT_ECHO_STR_ = "+echo";

	    /** "debug" assignment options. */
	    protected static final String _DEBUG_ON_STR_ = "on";
	    /**
	     * Words recognised in the debug attribute of XFGDebug. _XFGDebugOperation._initialize
	     * matches the same literal words, and also "precheck", which has no constant here.
	     */
	    protected static final String _DEBUG_OFF_STR_ = "off";
	    protected static final String _DEBUG_NODE_STR_ = "node";
	    protected static final String _DEBUG_HEX_STR_ = "hex";
	    protected static final String _DEBUG_BOTH_STR_ = "both";
	    protected static final String _DEBUG_INLINE_STR_ = "inline";
	    protected static final String _DEBUG_ERROR_STR_ = "error";
	    protected static final String _DEBUG_CHILDREN_STR_ = "children";
	    protected static final String _DEBUG_REPLACE_STR_ = "replace";
	    protected static final String _DEBUG_DELETE_STR_ = "delete";
	    protected static final String _DEBUG_DEEP_STR_ = "deep";
	    protected static final String _DEBUG_ROOT_STR_ = "root";
	    protected static final String _DEBUG_SYMTABLE_STR_ = "symtable";
	    protected static final String _DEBUG_SYSPROPS_STR_ = "sysprops";
	    protected static final String _DEBUG_STK_TRACE_STR_ = "stacktrace";
	    /** Separates debug option values. */
	    protected static final String _DEBUG_VAL_SEP_STR_ = ",";

	    /** Error message for missing execution. */
	    protected static final String _MISSING_CMD_STR_ =
		"Missing execution commands";

	    /** Input tag. */
	    protected static final String _TAG_INPUT_STR_ = "input";

	    /** Reference attribute. */
	    protected static final String _ATTRIB_REF_STR_ = "ref";
	    /** Exit status attribute. */
	    protected static final String _ATTRIB_EXITCODE_STR_ = "exitcode";
	    /** Execution working directory attribute. */
	    protected static final String _ATTRIB_WORKDIR_STR_ = "workdir";
	    /** Newline attribute for eliminating trailing newlines. */
	    protected static final String _ATTRIB_KEEP_NL_STR_ = "keepNewlines";
	    /** Input file name attribute. */
	    protected static final String _ATTRIB_IN_FILE_STR_ = "in_file";
	    /** Reserved std in file name. */
	    protected static final String _EXEC_STDIN_STR_ = "stdin";
	    /** Output file name attribute. */
	    protected static final String _ATTRIB_OUT_FILE_STR_ = "out_file";
	    /** Reserved /dev/null file name. */
	    protected static final String _EXEC_DEV_NULL_ = "/dev/null";
	    /** Error file name attribute. */
	    protected static final String _ATTRIB_ERR_FILE_STR_ = "err_file";
	    /** Long name for input file. */
	    protected static final String _ATTRIB_IN_NAME_STR_ = "in_name";
	    /** Long name for output file. */
	    protected static final String _ATTRIB_OUT_NAME_STR_ = "out_name";
	    /** Long name for error file. */
	    protected static final String _ATTRIB_ERR_NAME_STR_ = "err_name";
	    /** Timeout attribute. */
	    protected static final String _ATTRIB_TIMEOUT_STR_ = "timeout";

	    /** Value attribute. */
	    protected static final String _ATTRIB_VALUE_STR_ = "value";
	    /** Separates key-value pairs in environment. */
	    protected static final String _ENVP_EQUAL_STR_ = "=";

	    /** Command string initialization command. */
	    protected static final String _ATTRIB_PARSE_STR_STR_ =
		"parseString";
	    /** Command expression string initialization command. */
	    protected static final String _ATTRIB_PRSE_EXPR_STR_ =
		"parseExpr";
	    /** Elements to process initialization command. */
	    protected static final String _ATTRIB_TO_ARRAY_STR_ =
		"toArray";
	    /** Compose expression initialization command. */
	    protected static final String _ATTRIB_COMP_ARRY_STR_ =
		"composeArray";
	    /** Symbol name to store string initialization command. */
	    protected static final String _ATTRIB_TO_STRNG_STR_ =
		"toString";
	    /** Symbol name for storing command string on input. */
	    protected static final String _ATTRIB_CMD_STR_STR_ =
		"commandString";
	    /** Command expression initialization command. */
	    protected static final String _ATTRIB_CMD_EXPR_STR_ =
		"commandExpr";
	    /** Separates environment entries. */
	    protected static final String _ENVP_SEP_STR_ = ",";

	    /** Is_running attribute. */
	    protected static final String _ATTRIB_IS_RUN_STR_ =
		"is_running";

	    /** Argument string attribute. */
	    protected static final String _ATTRIB_ARG_STR_STR_ =
		"argString";
	    /** Argument expression attribute. */
	    protected static final String _ATTRIB_ARG_EXPR_STR_ =
		"argExpr";

	    /** Debug symbol for turning debugging on and off. */
	    protected static final String _SYM_DEBUG_STR_ = "debug";
	    /** Debug symbol incorrect error message. */
	    protected static final String _BAD_DEBUG_SYM_STR_ =
		"\"" + _SYM_DEBUG_STR_ + "\" symbol is not a string";

	    /** Tag attribute. */
	    protected static final String _ATTRIB_TAG_STR_ = "tag";
	    /** Name attribute. */
	    protected static final String _ATTRIB_NAME_STR_ = "name";
	    /** Case attribute. */
	    protected static final String _ATTRIB_CASE_STR_ = "case";
	    /** Upper case attribute. */
	    protected static final String _CASE_UPPER_STR_ = "uppercase";
	    /** Lower case attribute. */
	    protected static final String _CASE_LOWER_STR_ = "lowercase";
	    /** Escape case attribute. */
	    protected static final String _CASE_ESCAPE_STR_ = "escape";
	    /** Delete interval attribute. */
	    protected static final String _ATTRIB_REMOVE_STR_ = "remove";
	    /** From offset attribute. */
	    protected static final String _ATTRIB_FROM_STR_ = "from";
	    /** To offset attribute. */
	    protected static final String _ATTRIB_TO_STR_ = "to";
	    /** Bad "from" or "to" error message. */
	    protected static final String _BAD_FROM_TO_STR_ =
		"Bad \"from\" or \"to\" attribute";
	    /** Tag Type attribute. */
	    protected static final String _ATTRIB_TYPE_STR_ = "type";

	    /** Default attribute constraint. */
	    protected static final String _ATTRIB_DEFAULT_STR_ = "default";
	    /** Default expression attribute constraint. */
	    protected static final String _ATTRIB_DEF_EXPR_STR_ =
		"default_expr";
	    /** Alternative defaults provisions. */
	    protected static final String _ATTRIB_PROVISNS_STR_ =
		"provisions";
	    /** Provide a default even if value is provided but empty. */
	    protected static final String _PROVIS_HV_EMPTY_STR_ =
		"haveEmptyDefault";

	    /** Constraint attribute constraint. */
	    protected static final String _ATTRIB_CNSTRNT_STR_ = "constraint";
	    /** Enumeration attribute constraint. */
	    protected static final String _CNSTRNT_ENUM_STR_ = "enum";
	    /** File attribute constraint. */
	    protected static final String _CNSTRNT_FILE_STR_ = "file";
	    /** Not (!) file attribute modifier. */
	    protected static final String _CNSTFILE_NOT_STR_ = "!";
	    /** Empty file attribute constraint. */
	    protected static final String _CNSTFILE_EMPTY_STR_ = "empty";
	    /** Exists file attribute constraint. */
	    protected static final String _CNSTFILE_EXISTS_STR_ = "exists";
	    /** Read file attribute constraint. */
	    protected static final String _CNSTFILE_READ_STR_ = "read";
	    /** Write file attribute constraint. */
	    protected static final String _CNSTFILE_WRITE_STR_ = "write";
	    /** File file attribute constraint. */
	    protected static final String _CNSTFILE_FILE_STR_ = "file";
	    /** Directory file attribute constraint. */
	    protected static final String _CNSTFILE_DIR_STR_ = "directory";
	    /** Integer empty file attribute constraint. */
	    protected static final int _CNSTFILE_EMPTY_INT_ = 0x1;
	    /** Integer exists file attribute constraint. */
	    protected static final int _CNSTFILE_EXISTS_INT_ = 0x2;
	    /** Integer read file attribute constraint. */
	    protected static final int _CNSTFILE_READ_INT_ = 0x4;
	    /** Integer write file attribute constraint. */
	    protected static final int _CNSTFILE_WRITE_INT_ = 0x8;
	    /** Integer file file attribute constraint. */
	    protected static final int _CNSTFILE_FILE_INT_ = 0x10;
	    /** Integer directory file attribute constraint. */
	    protected static final int _CNSTFILE_DIR_INT_ = 0x20;
	    /** Length attribute constraint. */
	    protected static final String _CNSTRNT_LENGTH_STR_ = "length";
	    /** Length of constraint operator. */
	    protected static final String _LENGTHOF_OP_STR_ = "lengthOf";
	    /** Range attribute constraint. */
	    protected static final String _CNSTRNT_RANGE_STR_ = "range";
	    /** Range separator. */
	    protected static final String _CNSTRNT_SEP_STR_ = ":";
	    /** Enumeration value separator. */
	    protected static final String _CNSTRNT_VAL_SEP_STR_ = ",";

	    /** Constraint expression. */
	    protected static final String _ATTRIB_CON_EXPR_STR_ =
		"constraint_expr";

	    /** Condition attribute. */
	    protected static final String _ATTRIB_IF_STR_ = "if";
	    /** Enable translation attribute. */
	    protected static final String _ATTRIB_TRNSLATE_STR_ = "translate";
	    /** GUI use attribute. */
	    protected static final String _ATTRIB_GUI_STR_ = "gui";
	    /** GUI checkbox use attribute. */
	    protected static final String _GUI_CHKBOX_STR_ = "checkbox";
	    /** GUI radio button use attribute. */
	    protected static final String _GUI_RADIO_STR_ = "radio";
	    /** GUI popup menu use attribute. */
	    protected static final String _GUI_POPUP_STR_ = "popup";
	    /**
	     * Values for AbsPromptObject.guiHint. 0 keeps a text field, and the gui attribute words
	     * checkbox, radio and popup set 1, 2 and 3. _Dialog picks the input widget from this
	     * value, and initialize checks that the prompt's type or enum constraint fits it.
	     */
	    protected static final byte _GUI_DEFAULT_INT_ = 0x0;
	    protected static final byte _GUI_CHKBOX_INT_ = 0x1;
	    protected static final byte _GUI_RADIO_INT_ = 0x2;
	    protected static final byte _GUI_POPUP_INT_ = 0x3;

	    /** Sub-tag for prompt HTML. */
	    protected static final String _TAG_PROMPT_HTML_ = "html";
	    /** Sub-tag for input description. */
	    protected static final String _TAG_PROMPT_DESCRIP_ =
		"description";

	    /** Input request string. */
	    protected static final String _INPUT_HELP_STR_ = "?";
	    /** Prompt variable. */
	    protected static final String _TMP_VAR_STR_ = "<tmpVar>";
	    /** Prompt min variable. */
	    protected static final String _TMP_VAR_MIN_STR_ = "<tmpMin>";
	    /** Prompt max variable. */
	    protected static final String _TMP_VAR_MAX_STR_ = "<tmpMax>";
	    /** Prefix for generic prompt name to make queries consistent. */
	    protected static final String _PROMPT_DEFAULT_STR_ =
		"_prompt_default_";
	    /** Default prompt description for common prompt. */
	    protected static final String _PROMPT_NO_DEF_STR_ =
		"Sorry, there is no description.";

	    /**
	     * Prefix for loading symbols from system properties only during
	     * silent load.
	     */
	    protected static final String _QUAL_SYSPROP_STR_ = "sysproperty";

	    /** File to read from attribute. */
	    protected static final String _ATTRIB_FILE_STR_ = "file";
	    /** Append to file attribute. */
	    protected static final String _ATTRIB_APPEND_STR_ = "append";
	    /** List of values attribute. */
	    protected static final String _ATTRIB_LIST_STR_ = "list";
	    /** Attribute to specify delimiting regular expression. */
	    protected static final String _DELIM_LIST_STR_ =
		"[^a-zA-Z0-9_]";
	    /** Regular expression. */
	    protected static final String _ATTRIB_REGEX_STR_ = "regex";
	    /** Name for output from head command. */
	    protected static final String _ATTRIB_HEADER_STR_ = "header";
	    /** Expression to generate. */
	    protected static final String _ATTRIB_EXPR_STR_ = "expression";
	    /** Number of lines in file. */
	    protected static final String _ATTRIB_NUMLINES_STR_ = "numLines";
	    /** File contents from last lines of file. */
	    protected static final String _ATTRIB_LSTLINES_STR_ = "lastLines";
	    /** End of file reached attribute. */
	    protected static final String _ATTRIB_HAVE_EOF_STR_ = "haveEOF";
	    /** Number of lines read. */
	    protected static final String _ATTRIB_NUM_READ_STR_ = "numRead";
	    /** Processing options. */
	    protected static final String _ATTRIB_OPTIONS_STR_ = "options";
	    /** Add new lines options. */
	    protected static final String _OPT_ADD_NEWLINE_STR_ = "newline";
	    /** Attribute to specify delimiting regular expression. */
	    protected static final String _DELIM_OPT_STR_ =
		"[^a-zA-Z0-9_]";

	    /** Size attribute. */
	    protected static final String _ATTRIB_SIZE_STR_ = "size";

	    /** Directory attribute. */
	    protected static final String _ATTRIB_DIR_STR_ = "directory";
	    /** Absolute path attribute. */
	    protected static final String _ATTRIB_ABS_PATH_ = "absolute_path";
	    /** Extension attribute. */
	    protected static final String _ATTRIB_EXT_STR_ = "ext";
	    /** Extension set attribute. */
	    protected static final String _ATTRIB_EXT_SET_STR_ = "ext_set";
	    /** Separates resource extensions. */
	    protected static final String _EXT_SET_SEP_STR_ = ",";

	    /** Can read attribute for file. */
	    protected static final String _ATTRIB_CAN_READ_STR_ = "canRead";
	    /** Can write attribute for file. */
	    protected static final String _ATTRIB_CAN_WRITE_STR_ = "canWrite";
	    /** Date modified attribute for file. */
	    protected static final String _ATTRIB_DATE_STR_ = "date";
	    /** exists attribute for file. */
	    protected static final String _ATTRIB_EXISTS_STR_ = "exists";
	    /** isDirectory attribute for file. */
	    protected static final String _ATTRIB_IS_DIR_STR_ = "isDirectory";
	    /** isFile attribute for file. */
	    protected static final String _ATTRIB_IS_FILE_STR_ = "isFile";
	    /** absolutePath attribute for file. */
	    protected static final String _ATTRIB_ABS_PATH_STR_ = "absolutePath";
	    /** canonicalPath attribute for file. */
	    protected static final String _ATTRIB_CN_PATH_STR_ = "canonicalPath";
	    /** URL attribute for file. */
	    protected static final String _ATTRIB_URL_STR_ = "URL";

	    /** isResource attribute. */
	    protected static final String _ATTRIB_IS_RSRC_STR_ = "isResource";
	    /** Resource identifier. */
	    protected static final String _ATTRIB_RESOURCE_STR_ = "resource";

	    /** Search first for resources. */
	    protected static final String _RSRC_FIRST_STR_ = "first";
	    /** Search last for resources. */
	    protected static final String _RSRC_LAST_STR_ = "last";
	    /** Search only for resources. */
	    protected static final String _RSRC_ONLY_STR_ = "only";
	    /** Ignore resources. */
	    protected static final String _RSRC_IGNORE_STR_ = "ignore";
	    /**
	     * Codes for the resource attribute of fileinfo and read. They are separate values rather
	     * than bit flags, so they are compared with == and in switch statements. Both tags start
	     * from _RSRC_LAST_INT_, which prefers a real file and falls back to a class path resource.
	     */
	    protected static final int _RSRC_FIRST_INT_ = 0x1;
	    protected static final int _RSRC_LAST_INT_ = 0x2;
	    protected static final int _RSRC_ONLY_INT_ = 0x3;
	    protected static final int _RSRC_IGNORE_INT_ = 0x4;

	    /** JAVA_CLASS_PATH. */
	    public static final String JAVA_CLASS_PATH = "java.class.path";

	    /** Root directory attribute. */
	    protected static final String _ATTRIB_ROOT_DIR_STR_ = "rootDir";
	    /** Regular expression for paths. */
	    protected static final String _ATTRIB_P_REGEX_STR_ = "pathRegex";
	    /** Depth limit. */
	    protected static final String _ATTRIB_MAX_DPTH_STR_ = "maxDepth";

	    /** File attribute specifies overriding default behavior. */
	    protected static final String _ATTRIB_OVERRIDE_STR_ = "override";
	    /** Create New attribute. */
	    protected static final String _ATTRIB_NEW_STR_ = "new";


	    /** Seed attribute. */
	    protected static final String _ATTRIB_SEED_STR_ = "seed";
	    /** Seed symbol name. */
	    protected static final String _ATTRIB_SEED_SYM_STR_ = "seedName";
	    /** Logical value attribute. */
	    protected static final String _ATTRIB_LOGICAL_STR_ = "logical";
	    /** Integer with range attribute. */
	    protected static final String _ATTRIB_INTEGER_STR_ = "integer";
	    /** Number range delimiter. */
	    protected static final String _ATTRIB_N_DELIM_STR_ = ":";
	    /** Long range attribute. */
	    protected static final String _ATTRIB_LONG_STR_ = "long";
	    /** Double range attribute. */
	    protected static final String _ATTRIB_DOUBLE_STR_ = "double";
	    /** Gaussian distribution attribute. */
	    protected static final String _ATTRIB_GAUSSIAN_STR_ = "gaussian";

	    /** Format attribute. */
	    protected static final String _ATTRIB_FORMAT_STR_ = "format";
	    /** Timezone attribute. */
	    protected static final String _ATTRIB_TMZONE_STR_ = "timezone";

	    /** Jar files to load attribute. */
	    protected static final String _ATTRIB_JAR_STR_ = "jar";
	    /** Separates jar files. */
	    protected static final String _EXT_JAR_SEP_STR_ = ",";

	    /** Property attribute. */
	    protected static final String _ATTRIB_PROPERTY_STR_ = "property";
	    /** Pseudo property to get host name. */
	    protected static final String _PSEUDO_PROP_HOSTNAME_STR_ =
		"net.localhost.name";
	    /** Pseudo property to get fully qualified host name. */
	    protected static final String _PSEUDO_PROP_FULLHOST_STR_ =
		"net.localhost.fullname";
	    /** Pseudo property to get fully qualified host address. */
	    protected static final String _PSEUDO_PROP_HOSTADDR_STR_ =
		"net.localhost.address";
	    /** Pseudo property to get ClassLoader name. */
	    protected static final String _PSEUDO_PROP_CLASSLDR_STR_ =
		"java.lang.ClassLoader";
	    /** Pseudo property to get actual memory used. */
	    protected static final String _PSEUDO_PROP_RT_MEM_ACT_STR_ =
		"java.lang.Runtime.actualMemory";
	    /** Pseudo property to get free memory. */
	    protected static final String _PSEUDO_PROP_RT_MEM_FREE_STR_ =
		"java.lang.Runtime.freeMemory";
	    /** Pseudo property to get max memory. */
	    protected static final String _PSEUDO_PROP_RT_MEM_MAX_STR_ =
		"java.lang.Runtime.maxMemory";
	    /** Pseudo property to get total memory. */
	    protected static final String _PSEUDO_PROP_RT_MEM_TOT_STR_ =
		"java.lang.Runtime.totalMemory";
	    /** Pseudo property that checks for graphics environment. */
	    protected static final String _PSEUDO_PROP_HAS_GUI_STR_ =
		"gui.localhost.hasGraphics";

	    /** Load old symbol. */
	    protected static final String _ATTRIB_HAVE_OLD_STR_ = "haveOld";

	    /** String to load into symbol. */
	    protected static final String _ATTRIB_STRING_STR_ = "string";
	    /** Array to load into symbol. */
	    protected static final String _ATTRIB_ARRAY_STR_ = "array";
	    /** String to find. */
	    protected static final String _ATTRIB_FIND_STR_ = "find";
	    /** Substring offset. */
	    protected static final String _ATTRIB_OFFSET_STR_ = "offset";

	    /** Symbol for holding result. */
	    protected static final String _ATTRIB_RESULT_STR_ = "result";

	    /** String to split. */
	    protected static final String _ATTRIB_FIELDS_STR_ = "fields";

	    /** Delimiter attribute. */
	    protected static final String _ATTRIB_DELIMIT_STR_ = "delimiter";
	    /**
	     * Containerizes the delimited fields by a specified number of
	     * characters.
	     */
	    protected static final String _ATTRIB_CHARS_STR_ = "chars";

	    /** Regular expression for replace. */
	    protected static final String _ATTRIB_REPLACE_STR_ = "replace";

	    /** Absolute count. */
	    protected static final String _ATTRIB_COUNT_STR_ = "count";
	    /** Count string that indicates all. */
	    protected static final String _COUNT_ASTERISK_STR_ = "*";


	    /** Multiline attribute. */
	    protected static final String _ATTRIB_MULTILINE_STR_ = "multiline";
	    /** Starting offset of substring. */
	    protected static final String _ATTRIB_START_STR_ = "start";
	    /** Ending offset of substring. */
	    protected static final String _ATTRIB_END_STR_ = "end";

	    /** Prefix regex. */
	    protected static final String _ATTRIB_PREFIX_STR_ = "prefix";
	    /** Suffix regex. */
	    protected static final String _ATTRIB_SUFFIX_STR_ = "suffix";
	    /** Pattern of matching characters. */
	    protected static final String _ATTRIB_MATCH_STR_ = "match";
	    /** Length of pattern. */
	    protected static final String _ATTRIB_LENGTH_STR_ = "length";

	    /** Path attribute. */
	    protected static final String _ATTRIB_PATH_STR_ = "path";

	    /** Expression extension. */
	    protected static final String _ATTRIB_EXPR_EXT_STR_ = "Expr";

	    /** Class file to load as foreign instruction set. */
	    protected static final String _ATTRIB_CLASS_STR_ = "class";

	    /** Method name to initialize class. */
	    protected static final String _METHOD_INIT_STR_ = "Initialize";
	    /**
	     * Static Class references filled on first use. Each expression that needs one tests it for
	     * null, loads it through classForName and stores it, so later uses skip the lookup, and
	     * one value is shared by every instance. The two array initialisers below fill these
	     * during class initialisation.
	     */
	    static Class class$org$w3c$dom$Node;
	    static Class class$com$sri$util$XMLFileGenerator;
	    /** Method argument types for initializing class. */
	    protected static final Class[] _METH_INIT_ARGS_ =
	    { (class$org$w3c$dom$Node == null) ?
		    (class$org$w3c$dom$Node = classForName("org.w3c.dom.Node")) : class$org$w3c$dom$Node,
		    (class$com$sri$util$XMLFileGenerator == null) ?
			(class$com$sri$util$XMLFileGenerator = classForName("com.lorsalix.util.XMLFileGenerator")) :
			    class$com$sri$util$XMLFileGenerator };

	    /** Object constructor method args. */
	    protected static final Class[] _METH_CONST_ARGS_ =
	    { (class$org$w3c$dom$Node == null) ?
		    (class$org$w3c$dom$Node = classForName("org.w3c.dom.Node")) : class$org$w3c$dom$Node };

	    /** Status output attribute. */
	    protected static final String _ATTRIB_STATUS_STR_ = "status";

	    /** Message attribute. */
	    protected static final String _ATTRIB_MESSAGE_STR_ = "message";

	    /** Collect attribute. */
	    protected static final String _ATTRIB_COLLECT_STR_ = "collect";

	    /** Display attribute. */
	    protected static final String _ATTRIB_DISPLAY_STR_ = "display";

	    /** Display options for modeless GUI. */
	    protected static final String _DISP_MODELESS_STR_ = "modeless";
	    /** Intermediate display option. */
	    protected static final String _DISP_OKAY_STR_ = "okay";
	    /** Prompts display option for next prompt. */
	    protected static final String _DISP_NEXT_STR_ = "next";
	    /** Delimits GUI(sub-)prompt display options. */
	    protected static final String _DISP_SEP_STR_ = "[^a-zA-Z0-9_]";

	    /** Cancel attribute. */
	    protected static final String _ATTRIB_CANCEL_STR_ = "cancel";
	    /** Separates cancel name from cancel callback. */
	    protected static final char _CANCEL_SEP_CHAR_ = ':';

	    /** Not yet implemented indicator. */
	    protected static final String _NOT_IMPLEMENTED_STR_ =
		"*** Not implemented ***";

	    /** True if graphics are available. */
	    protected static boolean _HasGraphics = false;

	    /** Command line arguments string. */
	    protected String _cliArgsStr;
	    /** Debug operation on finding. */
	    protected _XFGDebugOperation _xfgDebug = new _XFGDebugOperation ();
	    /** Process operation on finding process tag. */
	    protected Hashtable _processList = new Hashtable ();
	    /** Thread operation on finding thread tag. */
	    protected Hashtable _threadList = new Hashtable ();
	    /** Read operation on finding read tag. */
	    protected Hashtable _readFileList = new Hashtable ();
	    /** Write operation on finding write tag. */
	    protected Hashtable _writeFileList = new Hashtable ();
	    /** Findstring operation on finding findstring tag. */
	    protected Hashtable _findStrList = new Hashtable ();
	    /** Substitution operation on finding substitute string tag. */
	    protected Hashtable _substList = new Hashtable ();
	    /** Parse operation on finding regexparse string tag. */
	    protected Hashtable _regexprseList = new Hashtable ();
	    /** Prompt factory interface. */
	    protected AbsPromptFactory _promptFactory;
	    /** Collects inlines in DOM. */
	    protected Hashtable _inlines = new Hashtable ();
	    /** Extension name to catalog entry hash table. */
	    protected Hashtable _extensions = new Hashtable ();
	    /** List of current CLASSPATH files. */
	    protected String[] _cpFiles;
	    /** Hashtable that map zip files in CLASSPATH to expander instance. */
	    protected Hashtable _cpZipFiles = new Hashtable ();
	    /** GUI manager. */
	    protected _XFGGUIOperation _guiManager = new _XFGGUIOperation ();
	    /** Random number generator. */
	    protected Random _random = new Random ();
	    /** Execute process specifications. */
	    protected _ExecProcessOperation _execProc =
		new _ExecProcessOperation ();
	    /** Force defaults to be used on prompt tags. */
	    protected boolean _fForcePrompt;
	    /** If true, then XFG prepends prompts to echoed input lines. */
	    protected boolean _fInlineEcho;
	    /** Standard input, shared by every prompt so that lines one reader buffered are not lost. */
	    protected BufferedReader _stdinReader;

	    /** Execute tag. */
	    protected String _TagProcExec = _TAG_PROC_EXEC_;
	    /** Prompt tag. */
	    protected String _TagSymPrompt = _TAG_SYM_PROMPT_;
	    /** Diagnostic tags. */
	    protected String _TagDiagErr = _TAG_DIAG_ERR_;
	    /**
	     * Current names of the debug and out tags. _FileOutOperations compares the element name
	     * with these diagnostic fields to choose System.err or System.out, and XFGSwapTag rewrites
	     * them so a renamed tag still picks the right stream.
	     */
	    protected String _TagDiagDebug = _TAG_DIAG_DEBUG_;
	    protected String _TagDiagOut = _TAG_DIAG_OUT_;

	    /** Cached class references. */
	    static Class class$com$sri$util$XMLFileGenerator$_ExecProcessOperation;
	    /**
	     * Like the field above, each of these cached references is static, non-final and has no
	     * initializer. It is null until assigned, and one value is shared by all instances.
	     * Package visibility lets any class in com.lorsalix.util read or replace it.
	     */
	    static Class class$com$sri$util$XMLFileGenerator$_GetEnvpOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_SetEnvpOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_KillOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_WaitOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_ExecJMainOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_JMainInfoOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_KillJMainOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_WaitJMainOperation;
	    static Class class$com$sri$util$XMLFileGenerator$_FileOutOperations;

	
	
	// Constructing a frame probes whether graphics are available;
	// this is only tried when gui.localhost.hasGraphics is not set
	//
	public class _TestGUI extends JFrame {
		private static final long serialVersionUID = -2999267583123547413L;

		/**
		 * Building a JFrame throws in a JVM without a display, so reaching the end of this
		 * constructor shows that graphics work. The frame is disposed at once and never shown.
		 */
		private _TestGUI() { super(""); this.dispose(); }	    
	}

	static Class class$com$sri$util$XMLFileGenerator$_ReadOperation;
	static Class class$com$sri$util$XMLFileGenerator$_WriteOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CloseOperation;
	static Class class$com$sri$util$XMLFileGenerator$_TruncateOperation;
	static Class class$com$sri$util$XMLFileGenerator$_BasenameOperation;
	static Class class$com$sri$util$XMLFileGenerator$_FileInfoOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CopyFileOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CopyResourceOperation;
	static Class class$com$sri$util$XMLFileGenerator$_PathOperations;
	static Class class$com$sri$util$XMLFileGenerator$_LoadOperation;
	static Class class$com$sri$util$XMLFileGenerator$_StoreOperation;
	static Class class$com$sri$util$XMLFileGenerator$_PromptProxyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_ForcePromptObject;
	static Class class$com$sri$util$XMLFileGenerator$_TranslateOperation;
	static Class class$com$sri$util$XMLFileGenerator$_IndexOfOperation;
	static Class class$com$sri$util$XMLFileGenerator$_LengthOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CutOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SubstituteOperation;
	static Class class$com$sri$util$XMLFileGenerator$_FindStringOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RegexParseOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RegexSplitOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SetStatusOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CLIArgsOperation;
	static Class class$com$sri$util$XMLFileGenerator$_DateOperation;
	static Class class$com$sri$util$XMLFileGenerator$_JarLoadOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RandomOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SysPropertyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SystemExitOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation;
	static Class class$com$sri$util$XMLFileGenerator$_XFGDebugOperation;
	static Class class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation;
	static Class class$com$sri$util$XMLFileGenerator$_XFGGUIOperation;
	static Class class$java$lang$System;
	static Class array$Ljava$lang$String;

	
	/**
	 * Sets up the class path entries, the expression factory, the prompt factory, the tag table
	 * and the graphics flag. Nothing here reads a script.
	 */
	public XMLFileGenerator() {
		// java.class.path is read once and split on the platform path separator, so
		// "a.jar:lib/b.jar" on Unix gives two entries. _FileInfoOperation later opens these as zip
		// archives when ClassLoaderExtension finds no resource.
		String classPathStr= System.getProperty("java.class.path"); //$NON-NLS-1$
		
		_cpFiles= classPathStr.split(System.getProperty("path.separator")); //$NON-NLS-1$
		
		// The subclassed factory's yyerror stores parser messages as STATUS_BAD_EXPR, so a bad
		// expression shows up in the status symbol like any other failed operation.
		_symbolFactory= new _XMLFGExprFactory();
		// Starts the status symbol at OK. Error reporting is still off, so nothing is printed.
		saveStatus(STATUS_OKAY);
		
		// The factory object is itself a PromptObject. Its newPromptObject builds a fresh
		// PromptObject for each prompt tag, so the factory's own prompt fields stay unused.
		_promptFactory= new PromptObject();
		// Pairs of tag name and handler class. Some classes serve several names: setgenvp and
		// genvp both use _SetEnvpOperation; err, debug and out share _FileOutOperations, which
		// chooses its stream from the element name; mkdir, remove and rename share
		// _PathOperations, which also branches on the name.
		Object[][] inlines= {
			{
				"exec",
				class$com$sri$util$XMLFileGenerator$_ExecProcessOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_ExecProcessOperation= classForName("com.lorsalix.util.XMLFileGenerator$_ExecProcessOperation")) :
					class$com$sri$util$XMLFileGenerator$_ExecProcessOperation
			},
			{
				"getgenvp",
				class$com$sri$util$XMLFileGenerator$_GetEnvpOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_GetEnvpOperation= classForName("com.lorsalix.util.XMLFileGenerator$_GetEnvpOperation")) :
					class$com$sri$util$XMLFileGenerator$_GetEnvpOperation
			},
			{
				"setgenvp",
				class$com$sri$util$XMLFileGenerator$_SetEnvpOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_SetEnvpOperation= classForName("com.lorsalix.util.XMLFileGenerator$_SetEnvpOperation")) :
					class$com$sri$util$XMLFileGenerator$_SetEnvpOperation
			},
			{
				"genvp",
				class$com$sri$util$XMLFileGenerator$_SetEnvpOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_SetEnvpOperation= classForName("com.lorsalix.util.XMLFileGenerator$_SetEnvpOperation")) :
					class$com$sri$util$XMLFileGenerator$_SetEnvpOperation
			},
			{
				"unsetgenvp",
				class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation= classForName("com.lorsalix.util.XMLFileGenerator$_UnsetEnvpOperation")) :
						class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation
			},
			{
				"process",
				class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation= classForName("com.lorsalix.util.XMLFileGenerator$_ProcessInfoOperation")) :
						class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation
			},
			{
				"kill",
				class$com$sri$util$XMLFileGenerator$_KillOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_KillOperation= classForName("com.lorsalix.util.XMLFileGenerator$_KillOperation")) :
						class$com$sri$util$XMLFileGenerator$_KillOperation
			},

			{
				"wait",
				class$com$sri$util$XMLFileGenerator$_WaitOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_WaitOperation= classForName("com.lorsalix.util.XMLFileGenerator$_WaitOperation")) :
						class$com$sri$util$XMLFileGenerator$_WaitOperation
			},

			{
				"jexec",
				class$com$sri$util$XMLFileGenerator$_ExecJMainOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_ExecJMainOperation= classForName("com.lorsalix.util.XMLFileGenerator$_ExecJMainOperation")) :
						class$com$sri$util$XMLFileGenerator$_ExecJMainOperation
			},

			{
				"jprocess",
				class$com$sri$util$XMLFileGenerator$_JMainInfoOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_JMainInfoOperation= classForName("com.lorsalix.util.XMLFileGenerator$_JMainInfoOperation")) :
						class$com$sri$util$XMLFileGenerator$_JMainInfoOperation
			},
			{
				"jkill",
				class$com$sri$util$XMLFileGenerator$_KillJMainOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_KillJMainOperation= classForName("com.lorsalix.util.XMLFileGenerator$_KillJMainOperation")) :
						class$com$sri$util$XMLFileGenerator$_KillJMainOperation
			},

			{
				"jwait",
				class$com$sri$util$XMLFileGenerator$_WaitJMainOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_WaitJMainOperation= classForName("com.lorsalix.util.XMLFileGenerator$_WaitJMainOperation")) :
						class$com$sri$util$XMLFileGenerator$_WaitJMainOperation
			},

			{
				"err",
				class$com$sri$util$XMLFileGenerator$_FileOutOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_FileOutOperations= classForName("com.lorsalix.util.XMLFileGenerator$_FileOutOperations")) :
						class$com$sri$util$XMLFileGenerator$_FileOutOperations
			},
			{
				"debug",
				class$com$sri$util$XMLFileGenerator$_FileOutOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_FileOutOperations= classForName("com.lorsalix.util.XMLFileGenerator$_FileOutOperations")) :
						class$com$sri$util$XMLFileGenerator$_FileOutOperations
			},
			{
				"out",
				class$com$sri$util$XMLFileGenerator$_FileOutOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_FileOutOperations= classForName("com.lorsalix.util.XMLFileGenerator$_FileOutOperations")) :
						class$com$sri$util$XMLFileGenerator$_FileOutOperations
			},
			{
				"read",
				class$com$sri$util$XMLFileGenerator$_ReadOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_ReadOperation= classForName("com.lorsalix.util.XMLFileGenerator$_ReadOperation")) :
						class$com$sri$util$XMLFileGenerator$_ReadOperation
			},
			{
				"write",
				class$com$sri$util$XMLFileGenerator$_WriteOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_WriteOperation= classForName("com.lorsalix.util.XMLFileGenerator$_WriteOperation")) :
						class$com$sri$util$XMLFileGenerator$_WriteOperation
			},
			{
				"close",
				class$com$sri$util$XMLFileGenerator$_CloseOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CloseOperation= classForName("com.lorsalix.util.XMLFileGenerator$_CloseOperation")) :
						class$com$sri$util$XMLFileGenerator$_CloseOperation
			},
			{
				"truncate",
				class$com$sri$util$XMLFileGenerator$_TruncateOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_TruncateOperation= classForName("com.lorsalix.util.XMLFileGenerator$_TruncateOperation")) :
						class$com$sri$util$XMLFileGenerator$_TruncateOperation
			},
			{
				"basename",
				class$com$sri$util$XMLFileGenerator$_BasenameOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_BasenameOperation= classForName("com.lorsalix.util.XMLFileGenerator$_BasenameOperation")) :
					class$com$sri$util$XMLFileGenerator$_BasenameOperation
			},
			{
				"fileinfo",
				class$com$sri$util$XMLFileGenerator$_FileInfoOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_FileInfoOperation= classForName("com.lorsalix.util.XMLFileGenerator$_FileInfoOperation")) :
						class$com$sri$util$XMLFileGenerator$_FileInfoOperation
			},
			{
				"copyfile",
				class$com$sri$util$XMLFileGenerator$_CopyFileOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CopyFileOperation= classForName("com.lorsalix.util.XMLFileGenerator$_CopyFileOperation")) :
						class$com$sri$util$XMLFileGenerator$_CopyFileOperation
			},
			{
				"copyresource",
				class$com$sri$util$XMLFileGenerator$_CopyResourceOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CopyResourceOperation= classForName("com.lorsalix.util.XMLFileGenerator$_CopyResourceOperation")) :
						class$com$sri$util$XMLFileGenerator$_CopyResourceOperation
			},

			{
				"mkdir",
				class$com$sri$util$XMLFileGenerator$_PathOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_PathOperations= classForName("com.lorsalix.util.XMLFileGenerator$_PathOperations")) :
						class$com$sri$util$XMLFileGenerator$_PathOperations
			},
			{
				"remove",
				class$com$sri$util$XMLFileGenerator$_PathOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_PathOperations= classForName("com.lorsalix.util.XMLFileGenerator$_PathOperations")) :
						class$com$sri$util$XMLFileGenerator$_PathOperations
			},
			{
				"rename",
				class$com$sri$util$XMLFileGenerator$_PathOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_PathOperations= classForName("com.lorsalix.util.XMLFileGenerator$_PathOperations")) :
						class$com$sri$util$XMLFileGenerator$_PathOperations
			},
			{
				"load",
				class$com$sri$util$XMLFileGenerator$_LoadOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_LoadOperation= classForName("com.lorsalix.util.XMLFileGenerator$_LoadOperation")) :
					class$com$sri$util$XMLFileGenerator$_LoadOperation
			},
			{
				"store",
				class$com$sri$util$XMLFileGenerator$_StoreOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_StoreOperation= classForName("com.lorsalix.util.XMLFileGenerator$_StoreOperation")) :
					class$com$sri$util$XMLFileGenerator$_StoreOperation
			},
			{
				"prompt",
				class$com$sri$util$XMLFileGenerator$_PromptProxyOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_PromptProxyOperation= classForName("com.lorsalix.util.XMLFileGenerator$_PromptProxyOperation")) :
					class$com$sri$util$XMLFileGenerator$_PromptProxyOperation
			},
			{
				"forceprompt",
				class$com$sri$util$XMLFileGenerator$_ForcePromptObject == null ?
						(class$com$sri$util$XMLFileGenerator$_ForcePromptObject= classForName("com.lorsalix.util.XMLFileGenerator$_ForcePromptObject")) :
						class$com$sri$util$XMLFileGenerator$_ForcePromptObject
			},
			{
				"translate",
				class$com$sri$util$XMLFileGenerator$_TranslateOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_TranslateOperation= classForName("com.lorsalix.util.XMLFileGenerator$_TranslateOperation")) :
					class$com$sri$util$XMLFileGenerator$_TranslateOperation
			},
			{
				"indexof",
				class$com$sri$util$XMLFileGenerator$_IndexOfOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_IndexOfOperation= classForName("com.lorsalix.util.XMLFileGenerator$_IndexOfOperation")) :
						class$com$sri$util$XMLFileGenerator$_IndexOfOperation
			},
			{
				"length",
				class$com$sri$util$XMLFileGenerator$_LengthOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_LengthOperation= classForName("com.lorsalix.util.XMLFileGenerator$_LengthOperation")) :
						class$com$sri$util$XMLFileGenerator$_LengthOperation
			},
			{
				"cut",
				class$com$sri$util$XMLFileGenerator$_CutOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CutOperation= classForName("com.lorsalix.util.XMLFileGenerator$_CutOperation")) :
						class$com$sri$util$XMLFileGenerator$_CutOperation
			},
			{
				"substitute",
				class$com$sri$util$XMLFileGenerator$_SubstituteOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SubstituteOperation= classForName("com.lorsalix.util.XMLFileGenerator$_SubstituteOperation")) :
						class$com$sri$util$XMLFileGenerator$_SubstituteOperation
			},
			{
				"findstring",
				class$com$sri$util$XMLFileGenerator$_FindStringOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_FindStringOperation= classForName("com.lorsalix.util.XMLFileGenerator$_FindStringOperation")) :
						class$com$sri$util$XMLFileGenerator$_FindStringOperation
			},
			{
				"regexparse",
				class$com$sri$util$XMLFileGenerator$_RegexParseOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RegexParseOperation= classForName("com.lorsalix.util.XMLFileGenerator$_RegexParseOperation")) :
						class$com$sri$util$XMLFileGenerator$_RegexParseOperation
			},
			{
				"regexsplit",
				class$com$sri$util$XMLFileGenerator$_RegexSplitOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RegexSplitOperation= classForName("com.lorsalix.util.XMLFileGenerator$_RegexSplitOperation")) :
						class$com$sri$util$XMLFileGenerator$_RegexSplitOperation
			},
			{
				"setstatus",
				class$com$sri$util$XMLFileGenerator$_SetStatusOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SetStatusOperation= classForName("com.lorsalix.util.XMLFileGenerator$_SetStatusOperation")) :
						class$com$sri$util$XMLFileGenerator$_SetStatusOperation
			},
			{
				"cliargs",
				class$com$sri$util$XMLFileGenerator$_CLIArgsOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CLIArgsOperation= classForName("com.lorsalix.util.XMLFileGenerator$_CLIArgsOperation")) :
						class$com$sri$util$XMLFileGenerator$_CLIArgsOperation
			},
			{
				"date",
				class$com$sri$util$XMLFileGenerator$_DateOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_DateOperation= classForName("com.lorsalix.util.XMLFileGenerator$_DateOperation")) :
						class$com$sri$util$XMLFileGenerator$_DateOperation
			},
			{
				"jarload",
				class$com$sri$util$XMLFileGenerator$_JarLoadOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_JarLoadOperation= classForName("com.lorsalix.util.XMLFileGenerator$_JarLoadOperation")) :
					class$com$sri$util$XMLFileGenerator$_JarLoadOperation
			},
			{
				"random",
				class$com$sri$util$XMLFileGenerator$_RandomOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RandomOperation= classForName("com.lorsalix.util.XMLFileGenerator$_RandomOperation")) :
						class$com$sri$util$XMLFileGenerator$_RandomOperation
			},
			{
				"sysproperty",
				class$com$sri$util$XMLFileGenerator$_SysPropertyOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SysPropertyOperation= classForName("com.lorsalix.util.XMLFileGenerator$_SysPropertyOperation")) :
						class$com$sri$util$XMLFileGenerator$_SysPropertyOperation
			},
			{
				"setsysproperty",
				class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation= classForName("com.lorsalix.util.XMLFileGenerator$_SetSysPropertyOperation")) :
						class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation
			},
			{
				"removesysproperty",
				class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation= classForName("com.lorsalix.util.XMLFileGenerator$_RemoveSysPropertyOperation")) :
						class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation
			},
			{
				"systemexit",
				class$com$sri$util$XMLFileGenerator$_SystemExitOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_SystemExitOperation= classForName("com.lorsalix.util.XMLFileGenerator$_SystemExitOperation")) :
					class$com$sri$util$XMLFileGenerator$_SystemExitOperation
			},
			{
				"registerExtension",
				class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation= classForName("com.lorsalix.util.XMLFileGenerator$_RegisterExtensionOperation")) :
					class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation
			},
			{
				"XFGDebug",
				class$com$sri$util$XMLFileGenerator$_XFGDebugOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_XFGDebugOperation= classForName("com.lorsalix.util.XMLFileGenerator$_XFGDebugOperation")) :
					class$com$sri$util$XMLFileGenerator$_XFGDebugOperation
			},
			{
				"XFGSwapTag",
				class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation= classForName("com.lorsalix.util.XMLFileGenerator$_XFGSwapTagOperation")) :
					class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation
			},
			{
				"XFGGUI",
				class$com$sri$util$XMLFileGenerator$_XFGGUIOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_XFGGUIOperation= classForName("com.lorsalix.util.XMLFileGenerator$_XFGGUIOperation")) :
					class$com$sri$util$XMLFileGenerator$_XFGGUIOperation
			},
		};
		// Parameter types looked up on every handler. A constructor of an inner class takes the
		// enclosing instance as a hidden first parameter, so (XMLFileGenerator, Node) finds the
		// handlers' public Node constructors, and processNode passes this before the element.
		Class[] args= new Class[2];
		args[0]= class$com$sri$util$XMLFileGenerator == null ?
				(class$com$sri$util$XMLFileGenerator= classForName("com.lorsalix.util.XMLFileGenerator")) :
				class$com$sri$util$XMLFileGenerator;
		args[1]= class$org$w3c$dom$Node == null ?
				(class$org$w3c$dom$Node= classForName("org.w3c.dom.Node")) : //$NON-NLS-1$
				class$org$w3c$dom$Node;
		for(int i= 0; i < inlines.length; i++) {
			Object[] anInline= inlines[i];
			String dirStr= (String)anInline[0];
			Class aClass= (Class)anInline[1];
			try {
				// getConstructor returns only public constructors. A handler without a matching
				// one is skipped silently, so its tag later falls through processNode to the
				// not-implemented status.
				Constructor constructor= aClass.getConstructor(args);
				
				_inlines.put(dirStr, constructor);
			}
			catch (Throwable t) {
			}
		}
		// The probe runs only when gui.localhost.hasGraphics is unset. With the property set to
		// any value, _HasGraphics stays false and XFGGUI tags do nothing. The sysproperty tag then
		// reports the property's own text, because real properties are looked up first.
		try {
			String has_gr_sysprop= System.getProperty("gui.localhost.hasGraphics");
			if (has_gr_sysprop == null) {
				new _TestGUI();
				// Reached only when constructing the frame succeeded. Any Throwable, such as
				// HeadlessException, leaves the flag false.
				_HasGraphics= true;
			}
		}
		catch (Throwable t) {
		}
		
	}

  /**
   * Console prompt used for prompt tags. initialize, inherited from AbsPromptObject, reads the
   * tag; prompt then loops on System.in until the answer parses as the symbol's type and meets its
   * constraint.
   */
  protected class PromptObject
    extends AbsPromptObject
    implements AbsPromptFactory {
    protected PromptObject() { super(); }

    /* A 'factory' for interface AbsPromptFactory
     */
    public AbsPromptObject newPromptObject(Node aNode) {
      PromptObject promptObj = new PromptObject();
      // initialize also returns 0 when no prompt is needed, so doPrompt is checked as well.
      // collect then either returns the object for console use, or keeps it for the XFGGUI dialog
      // and returns null.
      if (promptObj.initialize(aNode) == 0 && promptObj.doPrompt()) {
        return _guiManager.collect(promptObj);
      }
      // Null means _PromptProxyOperation does nothing: the tag failed, needed no prompt, or was
      // queued for the dialog.
      return null;
    }

    public int prompt() {
      // Shown when the user answers "?". The stock sentence is used when the tag has no
      // description child.
      String descStr
                = (descripStr != null) ? descripStr
                  : "Sorry, there is no description.";
      if (_stdinReader == null) _stdinReader = new BufferedReader(new InputStreamReader(System.in));
      BufferedReader rd = _stdinReader;
      while (true) {
        // promptStr is never null here, since initialize falls back to "Enter <name>: " or "Enter
        // <name> (default: <value>): ".
        System.out.print(promptStr);
        valStr = null;
        try {
          boolean fUsedDefault = false;
          // End of input closes System.in and returns STATUS_HAVE_EOF without setting the symbol.
          if ((valStr = rd.readLine()) == null) {
            System.in.close();
            return saveStatus(
              STATUS_HAVE_EOF,
              ">>> EOF encountered <<<"
            );
          }
          // A blank line takes the default. With no default, valStr becomes null and the test
          // below asks again, so a prompt without a default insists on an answer.
          if (valStr.trim().length() == 0) {
            useDefault();
            fUsedDefault = true;
          } else if (valStr.trim().equals("?")) {
            // A lone "?" prints the description and repeats the prompt without touching any value.
            System.out.println(descStr);
            continue;
          } else {
            // Typed text is only case-converted here, and only when translate is set; parsing
            // happens in processKeyValue.
            conditionValue();
          }
          // processKeyValue is false when the text doesn't parse as the prompt's type, for example
          // "abc" for a long. The loop then repeats the prompt without a message.
          if ((valStr == null)
            || !fUsedDefault && (valStr.trim().length() == 0)
            || !processKeyValue()
          ) { continue; }
        } catch (Throwable t) {
          // Any exception while reading or parsing ends the prompt with STATUS_FAILED_OP and the
          // exception text.
          return saveStatus(STATUS_FAILED_OP, t);
        }
        String constraintErrStr;
        // processKeyValue has already stored the answer. A value that fails its constraint
        // therefore stays in the symbol until a later answer replaces it.
        if ((constraintErrStr = constraintError()) == null) {
          return saveStatus(STATUS_OKAY);
        } else {
          System.out.println("..." + constraintErrStr);
          System.out.println("...Try again.");
        }
      }
    }
  }

  /**
   * Base for tags that need input text. AbsOptNameStringObject takes the text from the name
   * attribute's string symbol or from the string attribute; this class reports "name" missing when
   * neither gives one.
   */
  public abstract class AbsNameStringObject
    extends AbsOptNameStringObject {
    public AbsNameStringObject() { super(); }

    public int initialize(Node aNode) {
      int status;
      if ((status = super.initialize(aNode)) != 0) { return status; }
      if (strStr == null) { return missingAttribute("name"); }
      return status;
    }
  }

  /**
   * Handles forceprompt. Its if expression is evaluated once and the result is stored in
   * _fForcePrompt. While that is true, doPrompt is true for every prompt, including those whose
   * symbol already has a value and would otherwise be skipped.
   */
  protected class _ForcePromptObject {
    public _ForcePromptObject(Node aNode) { initialize(aNode); }

    public int initialize(Node aNode) {
      String ifExprStr = _GetAttribute(aNode, "if");
      if (ifExprStr != null) {
        // parseLogicalExpression leaves the parsed tree in the shared factory. evaluate and
        // booleanValue work on that tree, so no other parse may come between them.
        if (!_symbolFactory.parseLogicalExpression(ifExprStr)) {
          return badAttribute("if", ifExprStr);
        }
        try {
          _symbolFactory.evaluate();
          _fForcePrompt = _symbolFactory.booleanValue();
        } catch (Throwable t) {
          return saveStatus(STATUS_BAD_EXPR, t);
        }
        return saveStatus(STATUS_OKAY);
      }
      // The if attribute is required. Without it, _fForcePrompt keeps its previous value.
      return missingAttribute("if");
    }
  }

  /**
   * Expression factory used by every operation through _symbolFactory. Its only change is where
   * parse errors go.
   */
  public class _XMLFGExprFactory
    extends _XMLSymbolExprFactory
  {
    public _XMLFGExprFactory() { super(); }

    public void yyerror(String message) {
      saveStatus(STATUS_BAD_EXPR, message);
    }
  }

   /**
    * Single point through which operations read attributes. Callers here treat a null result as an
    * absent attribute.
    */
   private static String _GetAttribute(Node aNode, String attribStr)
   {
      return( XMLSupport.GetAttribute(aNode, attribStr) );
   }

   /**
    * State behind XFGGUI. While _fDoCollect is on, prompt objects and err/out text are queued in
    * _guiComponents instead of being used on the console. An XFGGUI tag with display turns the
    * queue into one dialog.
    */
   private class _XFGGUIOperation
   {

      /**
       * Options from one XFGGUI display tag, plus the dialog built from them.
       */
      private class _Display
      {
         private boolean _fDoModeless;
         private boolean _fDoOkay;
         private boolean _fDoCancel;
         private int _cancelStatus;
         private String _cancelMsg;
         int status;

         /**
          * Defaults: modal, an OK button, no Cancel, and a cancel status of 0.
          */
         _Display(Node aNode)
         {
            _fDoModeless = false;
            _fDoOkay = true;
            _fDoCancel = false;
            _cancelMsg = null;
            _cancelStatus = 0;

            // The result is kept for _processDirective, which shows no dialog when it is non-zero.
            status = initialize(aNode);
         }

         int initialize(Node aNode)
         {
            // Called only when the element has a display attribute, so displayStr is not null.
            // Words are split on any character other than letters, digits and underscore, and
            // later words win: display="modeless,next" gives a modeless dialog with a Next button.
            String displayStr = _GetAttribute(aNode, "display");
            String[] parts = displayStr.split("[^a-zA-Z0-9_]");
            for (int i = 0; i < parts.length; i++)
            {
               String part = parts[i].trim();
               if ("modeless".equals(part))
               {
                  _fDoModeless = true;
               }
               else if ("okay".equals(part))
               {
                  _fDoOkay = true;
               }
               else if ("next".equals(part))
               {
                  _fDoOkay = false;
               }
            }

            // "cancel" is "<status>[:<message>]"
            String cancelStr = _GetAttribute(aNode, "cancel");
            if (cancelStr != null)
            {
               // cancel="3:Aborted" gives status 3 and message "Aborted". Both "3:" and "3" give
               // status 3 with no message. The message part is trimmed.
               int colonIndex = cancelStr.indexOf(':');
               if (colonIndex != -1)
               {
                  _cancelMsg = cancelStr.substring(colonIndex + 1).trim();
                  if (_cancelMsg.length() == 0)
                  {
                     _cancelMsg = null;
                  }
                  cancelStr = cancelStr.substring(0, colonIndex);
               }

               // Any cancel attribute adds a Cancel button. A status that isn't an integer, such
               // as "x:msg", rejects the tag.
               _fDoCancel = true;
               try
               {
                  _cancelStatus = Integer.parseInt(cancelStr);
               }
               catch (Exception e)
               {
                  return(badAttribute("cancel", cancelStr));
               }
            }
            return(0);
         }

         /**
          * Shows the queued items. Returns OK after a successful OK or Next, and otherwise the
          * cancel status and message; closing the window counts as the latter.
          */
         int constructAndRunDialog()
         {
            boolean fNeedsDialog = (_fDoCancel || _fDoModeless || _fDoOkay);
            if (!fNeedsDialog && (_cancelStatus == 0) )
            {
               // no display...
            }
            // The dialog gets a copy of the queue, which is then cleared, so the next collection
            // starts empty whatever the user chooses.
            _Dialog dlg = new _Dialog(new Vector(_guiComponents));
            _guiComponents.clear();
            // For a modal dialog this blocks until pop_down. fOkay is set only after every answer
            // was stored cleanly.
            dlg.pop_up_and_wait();
            dlg.dispose();
            // Cancel, or closing the window, leaves the prompts' symbols as they were.
            return(dlg.fOkay ? saveStatus(STATUS_OKAY)
                   : saveStatus(_cancelStatus, (_cancelMsg == null) ? "" : _cancelMsg));
         }

         /**
          * One dialog of the collected texts and prompts, a row each in their order, with OK (or
          * Next) and, if cancel= is given, Cancel. OK stores each answer as the console prompt does.
          */
         private class _Dialog extends com.lorsalix.util.gui.TextDialog
         {
            private static final long serialVersionUID = 1L;
            /**
             * _prompts and _fields are parallel lists: entry i of _fields is the widget for prompt
             * i, or the ButtonGroup of its radio buttons.
             */
            private Vector _prompts = new Vector();
            private Vector _fields = new Vector();
            private javax.swing.JLabel _errLabel;
            private javax.swing.JButton _okButton;
            private javax.swing.JButton _cancelButton;
            boolean fOkay;

            _Dialog(Vector items)
            {
               super("XFGGUI", null, null);
               // Rows start at 1, and every item, text or prompt, takes one row in queue order.
               int row = 1;
               for (int i = 0; i < items.size(); i++, row++)
               {
                  Object item = items.get(i);
                  if (item instanceof String)
                  {
                     // Queued text is wrapped in html so the <br> tags added by collect(String,
                     // true) break lines in the label.
                     addLabelWest("Text", 1, row, 0, 1).setText("<html>"+item+"</html>");
                     continue;
                  }
                  AbsPromptObject p = (AbsPromptObject)item;
                  javax.swing.JLabel label = addLabelEast("Prompt", 1, row);
                  // The HTML prompt and description win over the plain ones, and the description
                  // becomes the label's tool tip.
                  label.setText((p.promptHMTLStr != null) ? "<html>"+p.promptHMTLStr+"</html>" : p.promptStr);
                  label.setToolTipText((p.descripHTMLStr != null) ? "<html>"+p.descripHTMLStr+"</html>" : p.descripStr);
                  Object field;
                  if (p.guiHint == _GUI_CHKBOX_INT_)
                  {
                     // A checkbox starts checked when the default reads as logically true, for
                     // example "yes", "Ja" or "1". The checkbox text is cleared because the label
                     // to its left carries the prompt.
                     field = addCheckBox("Value", (p.defaultStr != null) && _IsLogicallyTrue(p.defaultStr), 2, row);
                     ((javax.swing.JCheckBox)field).setText("");
                  }
                  else if (p.guiHint == _GUI_RADIO_INT_)
                  {
                     // A new group per radio prompt keeps the choices of different prompts from
                     // excluding each other. The group itself is stored as the field.
                     setNewButtonGroup();
                     field = radioButtonGroup;
                     for (int k = 0; k < p.enumValues.length; k++)
                     {
                        // One button per enum value, in columns 2, 3, and so on of the row, each
                        // with the value as text and action command. The button equal to the
                        // default starts selected.
                        javax.swing.JRadioButton button = addRadioButton("Value", 2+k, row);
                        button.setText(p.enumValues[k]);
                        button.setActionCommand(p.enumValues[k]);
                        button.setSelected(p.enumValues[k].equals(p.defaultStr));
                     }
                  }
                  else if (p.guiHint == _GUI_POPUP_INT_)
                  {
                     // indexOf gives -1 when the default is null or not an enum value, and
                     // Math.max then selects the first entry.
                     field = addComboBox("Value", p.enumValues,
                        Math.max(0, java.util.Arrays.asList(p.enumValues).indexOf(p.defaultStr)), 2, row, 0, 1);
                  }
                  else
                  {
                     // Plain text field, 20 columns wide, prefilled with the default, which may be
                     // null.
                     field = addTextField("Value", p.defaultStr, 20, 2, row, 0, 1);
                  }
                  _prompts.add(p);
                  _fields.add(field);
               }
               // The error label takes the row after the last item, and the buttons take the row
               // after that.
               _errLabel = addLabelWest("Error", 1, row++, 0, 1);
               _errLabel.setText("");
               // The button says Next when display included next; both labels behave the same
               // here.
               _okButton = addButton(_fDoOkay ? "OK" : "Next", 1, row);
               if (_fDoCancel)
               {
                  _cancelButton = addButton("Cancel", 2, row);
               }
               // Modal unless display included modeless.
               create_dialog(null, "XMLFileGenerator", !_fDoModeless);
               // With a Cancel button, the close box hides the dialog and leaves fOkay false, so
               // closing counts as cancel. Without one, the close box does nothing and only OK or
               // Next ends the dialog.
               dialog.setDefaultCloseOperation(_fDoCancel ? javax.swing.WindowConstants.HIDE_ON_CLOSE
                                               : javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            }

            /**
             * Overrides the base layout with nothing; the constructor places all rows.
             */
            protected void layout_dialog(String heading, String text)
            {
               // rows are laid out by the constructor
            }

            public void pop_up()
            {
               // not synchronized: a modal dialog blocks here while its buttons call pop_down
               dialog.setVisible(true);
            }

            public void dispose()
            {
               // not synchronized: disposing waits for the event thread, which may lock this panel
               dialog.dispose();
            }

            public void actionPerformed(java.awt.event.ActionEvent e)
            {
               // Pressing Enter in a text field counts as OK.
               Object source = e.getSource();
               if (source == _cancelButton)
               {
                  pop_down();
               }
               else if ( (source == _okButton) || (source instanceof javax.swing.JTextField) )
               {
                  String errStr = store();
                  if (errStr == null)
                  {
                     fOkay = true;
                     pop_down();
                  }
                  // After a failure the message shows in the error label, the dialog is re-packed
                  // to fit it, and it stays open for corrections.
                  _errLabel.setText(errStr);
                  dialog.pack();
               }
            }

            /** Stores every answer; returns null, or the error of the first answer that fails. */
            String store()
            {
               for (int i = 0; i < _prompts.size(); i++)
               {
                  AbsPromptObject p = (AbsPromptObject)_prompts.get(i);
                  Object f = _fields.get(i);
                  javax.swing.ButtonModel sel = (f instanceof javax.swing.ButtonGroup)
                     ? ((javax.swing.ButtonGroup)f).getSelection() : null;
                  // Each widget is read as text: a checkbox gives "true" or "false", a combo box
                  // its selected item, a radio group the chosen button's command (or an empty
                  // string when none is chosen), and a text field its text.
                  p.valStr = (f instanceof javax.swing.JCheckBox) ? String.valueOf(((javax.swing.JCheckBox)f).isSelected())
                     : (f instanceof javax.swing.JComboBox) ? String.valueOf(((javax.swing.JComboBox)f).getSelectedItem())
                     : (f instanceof javax.swing.ButtonGroup) ? ((sel == null) ? "" : sel.getActionCommand())
                     : ((javax.swing.JTextField)f).getText();
                  // A blank answer takes the default, as on the console; conditionValue only
                  // case-converts.
                  if (p.valStr.trim().length() == 0)
                  {
                     p.useDefault();
                  }
                  else
                  {
                     p.conditionValue();
                  }
                  String errStr;
                  try
                  {
                     // A null value (blank with no default) or one that doesn't parse gives "no
                     // valid value". Otherwise the constraint decides.
                     errStr = ( (p.valStr == null) || !p.processKeyValue() )
                        ? "no valid value" : p.constraintError();
                  }
                  catch (Throwable t)
                  {
                     errStr = t.toString();
                  }
                  if (errStr != null)
                  {
                     // Stops at the first failing answer and prefixes its prompt text. Answers
                     // before it are already stored in their symbols, even if the dialog is then
                     // cancelled.
                     return(p.promptStr+" "+errStr);
                  }
               }
               return(null);
            }
         }
      }

      /**
       * True while prompts and diagnostic text are being queued for a dialog.
       */
      private boolean _fDoCollect;

      private Vector _guiComponents = new Vector();

      /**
       * Used for _guiManager. Collection starts off, so everything goes to the console until an
       * XFGGUI tag turns it on.
       */
      _XFGGUIOperation()
      {
         _fDoCollect = false;
      }

      /**
       * processNode's instance for an XFGGUI tag. The work goes to the shared _guiManager and this
       * object is discarded. Without graphics the tag is ignored and the status symbol is left as
       * it was.
       */
      public _XFGGUIOperation(Node aNode)
      {
         this();
         if (_HasGraphics)
         {
            _guiManager._processDirective(aNode);
         }
      }

      private int _processDirective(Node aNode)
      {
         // display wins over collect: it shows the queue and leaves collection as it was.
         // Otherwise collect sets the mode, and an XFGGUI tag with neither attribute turns
         // collection on.
         String collectStr = _GetAttribute(aNode, "collect");
         Element element = (Element)aNode;
         if (element.hasAttribute("display"))
         {
            _Display display = new _Display(aNode);
            if (display.status != 0)
            {
               return(display.status);
            }
            return(display.constructAndRunDialog());
         }
         else if (collectStr != null)
         {
            collectStr = collectStr.trim();
            // Logical words match by prefix: collect="y" or "Oui" turns collection on, and "n" or
            // "0" turns it off. Anything else is a bad attribute.
            if (_IsLogicallyTrue(collectStr))
            {
               _fDoCollect = true;
            }
            else if (_IsLogicallyFalse(collectStr))
            {
               _fDoCollect = false;
            }
            else
            {
               return(badAttribute("collect", collectStr));
            }
         }
         else
         {
            _fDoCollect = true;
         }

         return(saveStatus(STATUS_OKAY));
      }

      AbsPromptObject collect(AbsPromptObject anObj)
      {
         // While collecting, the prompt is queued and null is returned, so nothing is asked on the
         // console now. Its symbol is set when the dialog's OK stores it.
         AbsPromptObject retVal = anObj;
         if (_fDoCollect)
         {
            _guiComponents.add(anObj);
            retVal = null;
         }
         return(retVal);
      }

      boolean collect(String aStr, boolean fTranslateNL)
      {
         if (_fDoCollect)
         {
            if (fTranslateNL)
            {
               // Line separators become <br> so plain text keeps its line breaks inside the HTML
               // label.
               aStr = aStr.replaceAll(Utilities.LineSeparator, "<br>");
            }
            _guiComponents.add(aStr);
         }
         // The return value tells the caller whether the text was taken, and so whether it should
         // still be printed.
         return(_fDoCollect);
      }

      boolean collect(Node aNode)
      {
         if (_fDoCollect)
         {
            String outStr = null;
            // html children are joined in order and used as they are. Only when there are none is
            // the element's own text taken, with line breaks translated.
            NodeList children = aNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
               Node child = children.item(i);
               String childName = child.getNodeName();
               if (childName.equals("html"))
               {
                  String textStr = XMLSupport.GetTextChildren(child);
                  if (textStr != null)
                  {
                     if (outStr == null)
                     {
                        outStr = textStr;
                     }
                     else
                     {
                        outStr += textStr;
                     }
                  }
               }
            }
            boolean fTranslateNL = false;
            if (outStr == null)
            {
               outStr = XMLSupport.GetTextChildren(aNode);
               fTranslateNL = true;
            }
            if (outStr != null)
            {
               collect(outStr, fTranslateNL);
            }
         }
         return(_fDoCollect);
      }
   }

   private class _PromptProxyOperation
      extends AbsNameObject
   {
      public _PromptProxyOperation(Node aNode)
      {
         super();

         // The factory reads the tag, decides whether to prompt and may queue it for the GUI.
         // prompt records its own result through saveStatus, so its return value is not needed.
         AbsPromptObject promptObj = _promptFactory.newPromptObject(aNode);
         if (promptObj != null)
         {
            promptObj.prompt();
         }
      }
   }

   /**
    * Splits the command-line arguments. Example: "-Dx=1 +echo foo -- -Dy=2" sets symbol x to "1",
    * turns inline echo on, and leaves _cliArgsStr as foo, --, -Dy=2 joined by line separators.
    */
   protected void processArgs(String[] args)
   {
      Vector appArgs = new Vector();
      boolean fSawTwoDashes = false;
      for (int i = 0; i < args.length; i++)
      {
         String arg = args[i];
         if (arg == null)
         {
            continue;
         }

         if (fSawTwoDashes)
         {
            appArgs.add(arg);
            continue;
         }

         // split("=") must give exactly two parts. "-Dk=v" becomes symbol k, while "-Dk=a=b" or
         // "-Dk=" remain application arguments.
         String[] parts = arg.split("=");
         String part = parts[0];
         
         if ( (parts.length == 2) && part.startsWith("-D") )
         {
            String key = part.substring(2);
            String value = parts[1];
            _symbolFactory.processKeyValue(key, value, false);
            // The pair is also recorded in _cliArgs.
            _cliArgs.put(key, value);
         }
         else
         {
            // After "--", every argument, the "--" included, is taken literally, so "+echo" or
            // "-D..." there reach _cliArgsStr unchanged.
            if (arg.equals("--"))
            {
               fSawTwoDashes = true;
            }
            if (!fSawTwoDashes && arg.equals("+echo"))
            {
               _fInlineEcho = true;
            }
            else
            {
               appArgs.add(arg);
            }
         }
         // Every non-null entry of the caller's array is cleared, application arguments included;
         // those survive only in _cliArgsStr.
         args[i] = null;
      }

      // With no application arguments, _cliArgsStr stays null, and cliargs then removes its
      // symbol.
      _cliArgsStr = null;
      for (int i = 0; i < appArgs.size(); i++)
      {
         String arg = (String)appArgs.get(i);
         if (_cliArgsStr == null)
         {
            _cliArgsStr = arg;
         }
         else
         {
            _cliArgsStr += Utilities.LineSeparator+arg;
         }
      }
   }   

   /**
    * Matches when the list entry starts with aString, so abbreviations work: "ye" matches "yes"
    * and "N" (case folded) matches "no", but "yess" matches nothing. A null string never matches.
    */
   private static boolean _IsMatchOf(String aString, String[] strList, boolean fKeepCase)
   {
      if (aString == null)
      {
         return(false);
      }
      if (!fKeepCase)
      {
         aString = aString.toLowerCase();
      }
      for (int i = 0; i < strList.length; i++)
      {
         String compStr = strList[i]; 
         if (!fKeepCase)
         {
            compStr = strList[i].toLowerCase();
         }
         if (compStr.startsWith(aString))
         {
            return(true);
         }
      }
      return(false);
   }

   private static boolean _IsLogicallyTrue(String aString)
   {
      String[] _TrueList = new String[] { "true", "yes", "oui", "ja", "si", "da", "1" };
      return(_IsMatchOf(aString, _TrueList, false));
   }

   private static boolean _IsLogicallyFalse(String aString)
   {
      String[] _FalseList = new String[] { "false", "no", "non", "nein", "no", "nyet", "0" };
      return(_IsMatchOf(aString, _FalseList, false));
   }

   /**
    * Escapes backslash and dollar in a group so the group can be used literally as a replaceAll
    * replacement: a group "a$b" becomes "a\$b". A group that took part in no match gives an empty
    * string.
    */
   private static String _EscapeMatcherGroup(Matcher matcher, int index)
   {
      String groupStr = matcher.group(index);
      int lenStr = (groupStr != null) ? groupStr.length() : 0;
      String retStr = "";
      for (int i = 0; i < lenStr; i++)
      {
         char aChar = groupStr.charAt(i);
         switch (aChar)
         {
            case '\\':
            case '$':
               retStr += '\\';
         }
         retStr += aChar;
      }
      return(retStr);
   }

   protected int processNode(Node node, int level, Object appObj)
      throws Exception
   {
      // Pushed before anything else and popped on every return path, so the debug indent and the
      // node named by reportError stay in step with the recursion.
      _xfgDebug.pushNode(node);

      int status = preprocessNode(node, level, appObj);
      // A preprocess result below 1 ends work on this node and is passed up unchanged.
      if (status < 1)
      {
         return _xfgDebug.popNode(status);
      }
      // Only a base result of 1 leads to tag dispatch; other values are returned as they are.
      int nSkip = super.processNode(node, level, appObj);
      if (nSkip == 1)
      {
         switch (node.getNodeType())
         {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
               break;

            default:
               String nodeNameStr = node.getNodeName();

               // Built-in tags are looked up first, so an extension registered under a built-in
               // name never runs.
               Constructor constructor = (Constructor)_inlines.get(nodeNameStr);
               if (constructor == null)
               {
                  // With no handler, the root element (level 0) and names that isReservedNode
                  // accepts, such as input under exec, are passed over with an OK status.
                  if ( (level == 0) || isReservedNode(nodeNameStr, node) )
                  {
                     saveStatus(STATUS_OKAY);
                     break;
                  }
                  // Extension constructors take only the element. The ones registered by
                  // registerExtension live in _extensions.
                  constructor = (Constructor)_extensions.get(nodeNameStr);
                  if (constructor != null)
                  {
                     _xfgDebug.printInline(node);
                     Object argList[] = new Object[] {node};
                     try
                     {
                        constructor.newInstance(argList);
                        // After a handler runs, -1 is returned instead of 1, unless +echo was
                        // given on the command line.
                        if (!_fInlineEcho)
                        {
                           nSkip = -1;
                        }
                     }
                     catch (Throwable t)
                     {
                        // With stacktrace debugging, the full trace replaces this short message.
                        String msgStr = 
                           _xfgDebug.throwString("Failed to create a(n) \""+nodeNameStr+"\" instance", t);
                        saveStatus(STATUS_FAILED_OP, msgStr);
                     }
                  }
                  else
                  {
                     saveStatus(STATUS_NOT_IMPL, "*** Not implemented ***");
                  }
                  break;
               }
               try
               {
                  _xfgDebug.printInline(node);
                  // The handler does its whole job in its constructor and is then dropped. State
                  // that must outlast the tag lives in outer tables such as _processList.
                  constructor.newInstance(new Object[] { this, node });
                  if (!_fInlineEcho)
                  {
                     nSkip = -1;
                  }
               }
               catch (Exception e)
               {
                  // Reflection wraps a handler's exception in InvocationTargetException;
                  // saveStatus(e) records it as STATUS_EXCEPTION with its text.
                  saveStatus(e);
               }
         }
      }
      return _xfgDebug.popNode(nSkip);
   }

   protected boolean isReservedNode(String nodeNameStr, Node aNode)
   {
      boolean retVal = _extensions.contains(nodeNameStr) || super.isReservedNode(nodeNameStr);
      if (!retVal && (aNode != null) )
      {
         Node parent = aNode.getParentNode();
         if (parent != null)
         {
            String parentStr = parent.getNodeName();
            // Compared with the current tag names, so children stay reserved after XFGSwapTag
            // renames prompt or exec.
            if (_TagSymPrompt.equals(parentStr))
            {
               retVal = nodeNameStr.equals("description") ||
                        nodeNameStr.equals("html");
            }
            else if (_TagProcExec.equals(parentStr))
            {
               retVal = nodeNameStr.equals("input") ||
                        nodeNameStr.equals("envp") ||
                        nodeNameStr.equals("setenvp") ||
                        nodeNameStr.equals("unsetenvp");
            }
            else if ("description".equals(parentStr))
            {
               // html is reserved under description only when that description is itself reserved,
               // which means it sits inside a prompt.
               retVal = nodeNameStr.equals("html") &&
                        isReservedNode(parentStr, parent);
            }
         }
         if (!retVal)
         {
            // Last, any name that is a tag in its own right counts as reserved wherever it
            // appears.
            retVal = (_inlines.get(nodeNameStr) != null);
         }
      }
      return(retVal);
   }

   /**
    * Besides setting the symbol, remembers its type under key + "_TYPE_".
    * AbsPromptObject.initialize reads that entry when a later prompt for the key has no type
    * attribute.
    */
   protected boolean _processKeyValue(String keyStr, String valStr, String typeStr)
   {
      if (typeStr != null)
      {
         _argTypes.put(keyStr+"_TYPE_", typeStr);
      }
      return(_symbolFactory.processKeyValue(keyStr, valStr));
   }

   public int saveStatus(int status, Throwable t)
   {
      // The message is the exception text, or the full stack trace when stacktrace debugging is
      // on.
      status = saveStatus(status, _xfgDebug.throwString(t));
      return(status);
   }

   public int saveStatus(Throwable t)
   {
      return saveStatus(STATUS_EXCEPTION, t);
   }

   public int saveStatus(int status)
   {
      // Uses an empty message, so a stale message from an earlier failure is cleared together with
      // the code.
      return(saveStatus(status, ""));
   }

   public int saveStatus(int status, String msgStr)
   {
      // Every operation ends here. The status symbol holds the code in rLong and the message in
      // rString, and the code is returned unchanged so callers can write return saveStatus(...).
      SymbolExpr statusSym = newIntegerSymbol("status");
      statusSym.rLong = status;
      statusSym.rString = msgStr;
      // reportError prints only non-zero codes, and only while error reporting is on.
      _xfgDebug.reportError(status, msgStr);
      return(status);
   }

   public int badAttribute(int status, String attribStr, String valStr)
   {
      // For example, badAttribute("count", "x") stores STATUS_BAD_ATTRB with the message Bad
      // count: "x".
      return(saveStatus(status, "Bad "+attribStr+": \""+valStr+"\""));
   }

   public int badAttribute(String attribStr, String valStr)
   {
      return(badAttribute(STATUS_BAD_ATTRB, attribStr, valStr));
   }

   public int badSymbol(String attribStr)
   {
      return(saveStatus(STATUS_BAD_SYM_NAME, "Bad symbol: \""+attribStr+"\""));
   }

   public int missingAttribute(String attribStr)
   {
      return( saveStatus(STATUS_MISSING_ATTRB,
                         "Missing \""+attribStr+"\" attribute"));
   }

   private void _printTextChildren(Node aNode, PrintStream sOut, boolean fDoNewLine)
   {
      // An element without text prints as an empty string, so a requested newline is still
      // written.
      String textStr = XMLSupport.GetTextChildren(aNode);
      if (textStr == null)
      {
         textStr = "";
      }
      _printText(textStr, sOut, fDoNewLine);
   }

   private void _printText(String textStr, PrintStream sOut, boolean fDoNewLine)
   {
      // Flushes after every write so the text appears at once, including in streams kept open
      // under a ref.
      if (textStr != null)
      {
         sOut.print(textStr);
         if (fDoNewLine)
         {
            sOut.println();
         }
         sOut.flush();
      }
   }

   protected void _preprocessChildren(Node node, Node resultsNode, int level, Object appObj)
      throws Exception
   {
      // These overrides leave the DOM work to XMLPreprocessor and only let _xfgDebug print it.
      // Here the children are listed before and after the inherited pass.
      _xfgDebug.printChildren(node, resultsNode, true);

      super._preprocessChildren(node, resultsNode, level, appObj);

      _xfgDebug.printChildren(node, resultsNode, false);

      return;
   }

   protected int _replaceWithChildren(Node node, Node resultsNode)
   {
      int status = super._replaceWithChildren(node, resultsNode);
      _xfgDebug.printReplace(node, resultsNode);
      return(status);
   }

   protected void _deleteChild(Node parent, Node child)
   {
      super._deleteChild(parent, child);
      _xfgDebug.printDelete(parent, child);
   }

   protected Node _deepClone(Node node)
   {
      Node dupClone = super._deepClone(node);
      _xfgDebug.printDeepClone(node, dupClone);
      return(dupClone);
   }

   public boolean parse(String xmlFileStr, String xmlProperties, Properties cliProps)
   {
      boolean retVal = super.parse(xmlFileStr, xmlProperties, cliProps);
      if (!retVal)
      {
         // On failure, the status symbol holds the last operation's code and message, and these
         // are printed to stderr. A status symbol of another type prints nothing.
         SymbolExpr statusSym = _symbolFactory.getSymbol("status");
         if ( (statusSym != null) && statusSym.isType(ETypeLong) )
         {
            System.err.println("Error ("+statusSym.rLong+"): \""+
               statusSym.rString+"\"");
            System.err.flush();
         }
      }
      else
      {
         // Prints the final DOM, but only when root debugging is on.
         _xfgDebug.printRootNode();
      }
      return(retVal);
   }

   public static void main(String[] args)
   {
      // Entry point: the inherited runMain drives a fresh generator with the command-line
      // arguments.
      XMLPreprocessor xmlProcessor = new XMLFileGenerator();
      xmlProcessor.runMain(args);
   }

	private class _XFGDebugOperation {
		/**
		 * Elements currently being processed, innermost on top. Its size sets the "..." indent,
		 * and its top is the node named in error reports.
		 */
		private Stack   _nodeStack;
		private boolean _fPrintNode;
		private boolean _fPrintHex;
		private boolean _fPrintBoth;
		private boolean _fPrintInline;
		private boolean _fReportError;
		private boolean _fPrintChildren;
		private boolean _fPrintReplace;
		private boolean _fPrintDelete;
		private boolean _fPrintDeep;
		private boolean _fPrintRoot;
		private boolean _fPrintStackTrace;

		/**
		 * Used only for the shared _xfgDebug field. Every flag starts false, so nothing is printed
		 * until an XFGDebug tag changes them.
		 */
		_XFGDebugOperation() {
			_nodeStack = new Stack();
		}

		/**
		 * processNode's instance for an XFGDebug tag. It configures the shared _xfgDebug and is
		 * then discarded, and its own stack is never made.
		 */
		public _XFGDebugOperation(Node aNode) {
			_xfgDebug._initialize(aNode);
		}

		private void _initialize(Node aNode) {
			String debugStr = _GetAttribute(aNode, "debug");
			if (debugStr != null) {
				boolean fIsOn     = true;
				int     numSeen   = 0;
				// Example: debug="node,off,error,stacktrace" turns node tracing on and turns error
				// reports and stack traces off, because on and off apply to the options after
				// them. symtable and sysprops print at once, whatever the mode.
				String  options[] = debugStr.split(",");

				for (int i = 0; i < options.length; i++) {
					String option = options[i].trim();
					if (option.equals("on"))          fIsOn = true;
					else if (option.equals("off")   ) fIsOn = false;
					else {
						if      (option.equals("node")      ) _fPrintNode     = fIsOn;
						else if (option.equals("hex")       ) _fPrintHex      = fIsOn;
						else if (option.equals("both")      ) _fPrintBoth     = fIsOn;
						else if (option.equals("inline")    ) _fPrintInline   = fIsOn;
						else if (option.equals("error")     ) _fReportError   = fIsOn;
						else if (option.equals("children")  ) _fPrintChildren = fIsOn;
						else if (option.equals("replace")   ) _fPrintReplace  = fIsOn;
						else if (option.equals("delete")    ) _fPrintDelete   = fIsOn;
						else if (option.equals("deep")      ) _fPrintDeep     = fIsOn;
						else if (option.equals("root")      ) _fPrintRoot     = fIsOn;
						else if (option.equals("precheck")  ) _fPrecheck      = fIsOn;
						else if (option.equals("symtable")  ) _printSymbolTable();
						else if (option.equals("sysprops")  ) _printSysProperties();
						else if (option.equals("stacktrace")) { _fPrintStackTrace = fIsOn; }
						else continue;

						// Only recognised words count; unknown ones are skipped by the continue
						// above and leave numSeen unchanged.
						++numSeen;
					}
				}

				// Only "on"/"off" given: use the defaults or turn everything off
				if (numSeen == 0) {
					if (fIsOn) _setDefaults();
					else       _allOff();
				}
			} else {
				// No debug attribute also means defaults. Flags set by earlier XFGDebug tags stay,
				// since _setDefaults sets only two flags.
				_setDefaults();
			}
		}

		private void _printSymbolTable() {
			// Both dumps go to System.err.
			System.err.println("*** Symbol table:");
			_symbolFactory.printSymbolTable();
			System.err.println();
		}

		private void _printSysProperties() {
			System.err.println("*** System properties:");
			Properties sysProps = System.getProperties();
			Set        entrySet = sysProps.entrySet();
			Iterator   iter     = entrySet.iterator();
			while (iter.hasNext()) {
				Map.Entry anEntry = (Map.Entry)iter.next();
				System.err.println(anEntry.getKey() + "\t" + anEntry.getValue());
			}
			System.err.println();
		}

		void pushNode(Node aNode) {
			// Prints one line per element entered, indented by "..." per enclosing element being
			// processed: the root gets no prefix, its children one "...", their children two.
			if (_fPrintNode) {
				switch (aNode.getNodeType()) {
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.COMMENT_NODE:
						break;

					default:
						for (int i = 0; i < _nodeStack.size(); ++i) System.err.print("...");
						// hex shows the object identity, both adds the node text after it, and
						// neither shows the text alone.
						System.err.println(nodeString(aNode, (_fPrintHex || _fPrintBoth), !_fPrintHex || _fPrintBoth));
				}
			}
			_nodeStack.push(aNode);
		}

		int popNode(int status) {
			// Guarded pop, so an unbalanced pop can't throw. The status passes through so
			// processNode can return popNode(status).
			if (!_nodeStack.empty()) _nodeStack.pop();
			return status;
		}

		String nodeString(Node aNode) {
			return nodeString(aNode, false, true);
		}

		String nodeString(Node aNode, boolean fDoHex, boolean fDoNode) {
			// Asking for neither form falls back to the node text, so nodeString(n, false, false)
			// equals nodeString(n).
			if (!fDoHex && !fDoNode) fDoNode = true;
			boolean fDoBoth = fDoHex && fDoNode;
			String  retStr  = "";
			if (fDoHex ) retStr += objectToString(aNode);
			if (fDoBoth) retStr += " ";
			if (fDoNode) retStr += _nodeToString(aNode, false).trim();
			return retStr;
		}

		// Strip package
		String objectToString(Object anObject) {
			String nameStr   = anObject.getClass().getName();
			int    lastDot   = nameStr.lastIndexOf('.');
			if (lastDot != -1) nameStr = nameStr.substring(lastDot + 1);
			// For a class com.lorsalix.util.Foo this gives "Foo@" followed by the hash code in hex.
			return nameStr + '@' + Integer.toHexString(anObject.hashCode());
		}

		void reportError(int status, String msgStr) {
			// Called from saveStatus, so the node named is the innermost element being processed
			// when the failure was recorded.
			if (status != 0 && _fReportError) {
				Node aNode = (Node)_nodeStack.peek();
				System.err.println("!" + nodeString(aNode) + ", status = " + status + " (\"" + msgStr + "\")");
				System.err.flush();
			}
		}

		void printInline(Node node) {
			if (_fPrintInline) {
				// Marks each element handed to a tag handler or an extension.
				System.err.println("___" + nodeString(node));
			}
		}

		void printChildren(Node node, Node resultsNode, boolean fIsBefore) {
			if (_fPrintChildren) {
				// Only element children are listed; text, CDATA and comments are left out.
				System.err.println("Children (" + ((fIsBefore) ? "before" : "after") + ") " + objectToString(node) + ": " + objectToString(resultsNode));
				NodeList children = resultsNode.getChildNodes();
				if (children != null) {
					for (int i = 0; i < children.getLength(); ++i) {
						Node child = children.item(i);
						switch (child.getNodeType()) {
							case Node.TEXT_NODE:
							case Node.CDATA_SECTION_NODE:
							case Node.COMMENT_NODE:
								break;

							default:
								System.err.println("   " + nodeString(child, true, true));
						}
					}
				}
			}
		}

		void printReplace(Node node, Node resultsNode) {
			if (_fPrintReplace) {
				System.err.println("Replacing " + objectToString(node) + " with children of " + objectToString(resultsNode));
			}
		}

		void printDelete(Node node, Node child) {
			if (_fPrintDelete) {
				switch (child.getNodeType()) {
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.COMMENT_NODE:
						break;

					default:
						System.err.println("Deleting " + objectToString(node) + ": " + nodeString(child, true, true));
				}
			}
		}

		void printDeepClone(Node node, Node child) {
			if (_fPrintDeep) {
				System.err.println("Deep clone " + objectToString(node) + ": " + objectToString(child));
			}
		}

		void printRootNode() {
			if (_fPrintRoot) {
				// _rootNode, the root of the processed document, is printed once after a
				// successful parse.
				System.err.println(Utilities.LineSeparator + "Root node:" + Utilities.LineSeparator + _rootNode);
			}
		}

		String throwString(Throwable t) {
			if (_fPrintStackTrace) {
				StringWriter strWriter = new StringWriter();
				t.printStackTrace(new PrintWriter(strWriter));
				return strWriter.toString();
			} else {
				return t.toString();
			}
		}

		String throwString(String msgStr, Throwable t) {
			if (_fPrintStackTrace) {
				return throwString(t);
			} else {
				// Without stack tracing, the caller's short message is used and the exception text
				// is dropped.
				return msgStr;
			}
		}

		private void _setDefaults() {
			// Sets node tracing and error reports only; all other flags keep their current values.
			_fPrintNode   = true;
			_fReportError = true;
		}

		private void _allOff() {
			// Clears every flag, _fPrecheck included.
			_fPrintNode       = false;
			_fPrintHex        = false;
			_fPrintBoth       = false;
			_fPrintInline     = false;
			_fReportError     = false;
			_fPrintChildren   = false;
			_fPrintReplace    = false;
			_fPrintDelete     = false;
			_fPrintDeep       = false;
			_fPrintRoot       = false;
			_fPrintStackTrace = false;
			_fPrecheck        = false;
		}
	}

	/**
	 * Swap out some default tags with ones specified in the XML file
	 */
	private class _XFGSwapTagOperation {
		/**
		 * Renames tags: each attribute names a current tag and gives its new name. <XFGSwapTag
		 * exec="run" out="print"/> makes <run> launch commands and <print> write to stdout, while
		 * <exec> and <out> become unknown tags.
		 */
		public _XFGSwapTagOperation(Node aNode) {
			_initialize(aNode);
		}

		private void _initialize(Node aNode) {
			NamedNodeMap nnmap = aNode.getAttributes();
			if (nnmap != null && nnmap.getLength() > 0) {
				for (int i = 0; i < nnmap.getLength(); ++i) {
					Node    attribNode = nnmap.item(i);
					String  nameStr    = attribNode.getNodeName();
					// The new name is trimmed; the old name must match a tag exactly.
					String  valueStr   = attribNode.getNodeValue().trim();

					// Attributes that don't name a current tag are ignored, so renaming a tag a
					// second time needs its current name.
					Object opObj = _inlines.get(nameStr);
					if (opObj != null) {
						// If the new name already belongs to another tag, that tag's handler is
						// overwritten.
						_inlines.remove(nameStr);
						_inlines.put(valueStr, opObj);

						// Keep track of the ones we use internally
						if (nameStr.equals(_TagProcExec)) {
							// The five names used outside _inlines are tracked, so isReservedNode
							// and _FileOutOperations follow the new names.
							_TagProcExec = valueStr;
						} else {
							if (nameStr.equals(_TagSymPrompt)) {
								_TagSymPrompt = valueStr;
							} else if (nameStr.equals(_TagDiagErr)) {
								_TagDiagErr = valueStr;
							} else if (nameStr.equals(_TagDiagDebug)) {
								_TagDiagDebug = valueStr;
							} else if (nameStr.equals(_TagDiagOut)) {
								_TagDiagOut = valueStr;
							}
						}
					}
				}
			}
		}
	}

	private class _SystemExitOperation {
		public _SystemExitOperation(Node aNode) { initialize(aNode); }

		public int initialize(Node aNode) {
			String messageStr = _GetAttribute(aNode, "message");
			if (messageStr != null) {
				// The message is shown on stderr, after ConvertSpecialChars, before the JVM ends.
				System.err.println(Utilities.ConvertSpecialChars(messageStr));
				System.err.flush();
			}

			int    status    = 0;
			String statusStr = _GetAttribute(aNode, "status");
			if (statusStr != null) {
				try {
					// An absent status exits with 0; a status that isn't an integer exits with -1.
					status = Integer.parseInt(statusStr);
				} catch (Throwable t) {
					status = -1;   // Default error
				}
			}
			// Ends the JVM, so no later tag runs.
			System.exit(status);
			// We'll never get here, but sanity here anyway
			return saveStatus(STATUS_OKAY);
		}
	}

	private class _RegisterExtensionOperation extends AbsNameObject {
		/**
		 * Registers an extension tag. <registerExtension name="mytag" class="pkg.MyTag"
		 * jar="my.jar"/> loads the jar, runs the class's static Initialize and makes <mytag> call
		 * the class's public Node constructor.
		 */
		public _RegisterExtensionOperation(Node aNode) {
			super();
			initialize(aNode);
		}

		public int initialize(Node aNode) {
			// The name attribute, which AbsNameObject requires, is the new tag name, not a symbol.
			int status = super.initialize(aNode);
			if (status != 0) return status;

			String classStr = _GetAttribute(aNode, "class");
			if (classStr == null) return XMLFileGenerator.this.missingAttribute("class");

			// If they are going to be loading it, why not implicitly let them
			new _JarLoadOperation(aNode, false);

			// The jar attribute is optional here. The call above loads it when present, and its
			// result, even a failure, is ignored.
			Class aClass      = null;
			try {
				// Loaded through XMLFileGenerator's own class loader. A failure stores the
				// exception as STATUS_BAD_ATTRB.
				aClass = XMLFileGenerator.class.getClassLoader().loadClass(classStr);
			} catch (Throwable t) {
				return XMLFileGenerator.this.saveStatus(STATUS_BAD_ATTRB, t);
			}

			// Look for a public static "Initialize" method up the class chain.  If there, call it and move along
			boolean fDidInitialize = false;
			Class   initClass      = aClass;
			// Walks up the class chain looking for a public static Initialize(Node,
			// XMLFileGenerator) and calls it with this tag and generator, stopping after the first
			// call that returns normally. Errors are swallowed, so a class without the method is
			// still registered.
			while (!fDidInitialize && (initClass != null)) {
				try {
					Method aMethod  = initClass.getMethod("Initialize", _METH_INIT_ARGS_);
					int    modifiers = aMethod.getModifiers();
					if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
						Object argList[] = { aNode, XMLFileGenerator.this };
						// invoke ignores its first argument for a static method, so the string
						// passed there has no effect.
						aMethod.invoke("Initialize", argList);
						fDidInitialize   = true;
					}
				} catch (Throwable t) { }  // Ignore
				initClass = initClass.getSuperclass();
			}

			try {
				// Requires a public constructor taking only a Node; processNode later calls it
				// with the element alone.
				Constructor constructor = aClass.getConstructor(_METH_CONST_ARGS_);
				int modifiers = constructor.getModifiers();
				if (!Modifier.isPublic(modifiers)) {
					return XMLFileGenerator.this.badAttribute("class", classStr);
				}
				// Stored under the tag name from the name attribute, replacing any earlier
				// extension of that name.
				_extensions.put(symStr, constructor);
			} catch (Throwable t) {
				return XMLFileGenerator.this.badAttribute("class", classStr);
			}

			return XMLFileGenerator.this.saveStatus(STATUS_OKAY);
		}
	}

	/**
	 * Removes a property from the system property list
	 */
	private class _RemoveSysPropertyOperation {
		public _RemoveSysPropertyOperation(Node aNode) { initialize(aNode); }

		/**
		 * Removes a system property and can report what was there: haveOld names a logical symbol
		 * for whether it existed, and property names a string symbol for its old value.
		 */
		public int initialize(Node aNode) {
			String nameStr    = _GetAttribute(aNode, "name");
			if (nameStr == null) return missingAttribute("name");

			// Capture current value
			String  oldPropValue = System.getProperty(nameStr);
			boolean fHaveOldProp = (oldPropValue != null);

			// Remove the property 
			Properties sysProps = System.getProperties();
			// Removed from the live property table, so later sysproperty tags, and any code
			// reading system properties, see it gone.
			sysProps.remove(nameStr);

			// Set any "user" output symbols
			String haveOldStr = _GetAttribute(aNode, "haveOld");
			if (haveOldStr != null) newLogicalSymbol(haveOldStr, fHaveOldProp);

			String propStr = _GetAttribute(aNode, "property");
			// The old value, or an empty string when there was none.
			if (propStr != null) newStringSymbol(propStr, (fHaveOldProp) ? oldPropValue : "");

			return saveStatus(STATUS_OKAY);
		}
	}

	/**
	 * Utility to allow setting of a property in the global system property list
	 */
	private class _SetSysPropertyOperation {
		public _SetSysPropertyOperation(Node aNode) { initialize(aNode); }

		/**
		 * Sets a system property; value defaults to an empty string.
		 */
		public int initialize(Node aNode) {
			String nameStr = _GetAttribute(aNode, "name");
			if (nameStr == null) return missingAttribute("name");
			String valStr = _GetAttribute(aNode, "value");
			if (valStr == null) valStr = "";

			// setProperty returns the previous value, or null when there was none.
			String oldPropValue = System.setProperty(nameStr, valStr);
			boolean fHaveOldProp = (oldPropValue != null);

			// Set any "user" output symbols
			String haveOldStr = _GetAttribute(aNode, "haveOld");
			if (haveOldStr != null)
				newLogicalSymbol(haveOldStr, fHaveOldProp);

			String propStr = _GetAttribute(aNode, "property");
			// property receives the old value when there was one, otherwise the new value. Setting
			// a=2 where a was 1 gives "1"; setting it on an unset a gives "2".
			if (propStr != null)
				newStringSymbol(propStr, (fHaveOldProp) ? oldPropValue : valStr);

			return saveStatus(STATUS_OKAY);
		}
	}

	private class _SysPropertyOperation extends AbsNameObject {
		/**
		 * Reads a property into the symbol named by name. The symbol is always created, holding an
		 * empty string when nothing is found.
		 */
		public _SysPropertyOperation(Node aNode) {
			super();
			initialize(aNode);
		}

		public int initialize(Node aNode) {
			int status = super.initialize(aNode);
			if (status != 0) return status;

			String propStr = _GetAttribute(aNode, "property");
			if (propStr == null) {
				// Without a property attribute, the target symbol is removed before the error is
				// stored.
				XMLFileGenerator.this.removeSymbol(symStr);
				return XMLFileGenerator.this.missingAttribute("property");
			}
			propStr = propStr.trim();

			// First try the system properties
			String propValue = System.getProperty(propStr, null);

			// If not found, then try path-safe properties
			if ((propValue == null) && propStr.startsWith("pathsafe.")) {
				// Names starting with "pathsafe." are resolved by Utilities.GetPathSafeProp when
				// no such system property exists.
				propValue = Utilities.GetPathSafeProp(propStr);
			}

			if (propValue == null) {
				// These require special functions
				try {
					// Pseudo properties: the host name, the canonical host name, the host address,
					// the class loader's class name, four memory figures from Utilities, and the
					// graphics flag found by the constructor's probe.
					if ("net.localhost.name".equals(propStr)) {
						InetAddress addr = InetAddress.getLocalHost();
						propValue = addr.getHostName();
					} else {
						if ("net.localhost.fullname".equals(propStr)) {
							InetAddress addr = InetAddress.getLocalHost();
							propValue = addr.getCanonicalHostName();
						} else {
							if ("net.localhost.address".equals(propStr)) {
								InetAddress addr = InetAddress.getLocalHost();
								propValue = addr.getHostAddress();
							} else {
								if ("java.lang.ClassLoader".equals(propStr)) {
									Class loaderClass = XMLFileGenerator.class.getClassLoader().getClass();
									propValue = loaderClass.getName();
								} else {
									if ("java.lang.Runtime.actualMemory".equals(propStr)) {
										propValue = Long.toString(Utilities.JVMActualMemory());
									} else {
										if ("java.lang.Runtime.freeMemory".equals(propStr)) {
											propValue = Long.toString(Utilities.JVMFreeMemory());
										} else {
											if ("java.lang.Runtime.maxMemory".equals(propStr)) {
												propValue = Long.toString(Utilities.JVMMaxMemory());
											} else {
												if ("java.lang.Runtime.totalMemory".equals(propStr)) {
													propValue = Long.toString(Utilities.JVMTotalMemory());
												} else {
													if ("gui.localhost.hasGraphics".equals(propStr)) {
														propValue = _HasGraphics ? "true" : "false";
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (Throwable t) { }
			}
			// A failed lookup, such as an unresolvable local host, leaves the value null. Every
			// unknown name likewise ends as an empty string.
			if (propValue == null) propValue = "";
			XMLFileGenerator.this.newStringSymbol(symStr, propValue);  // Always create the symbol
			return XMLFileGenerator.this.saveStatus(STATUS_OKAY);
		}
	}

	/**
	 * Loads the listed jars through the class loader extension
	 */
	private class _JarLoadOperation {
		/**
		 * The tag form: a missing jar attribute is an error, and the result is stored as the
		 * status.
		 */
		public _JarLoadOperation(Node aNode) { this(aNode, true); }

		_JarLoadOperation(Node aNode, boolean fSaveStatus) {
			initialize(aNode, fSaveStatus);
		}

		/**
		 * Used by _CopyResourceOperation and _ExecJMainOperation. They call initialize with
		 * fSaveStatus false and treat a missing jar as nothing to do.
		 */
		_JarLoadOperation() { }

		int initialize(Node aNode, boolean fSaveStatus) {
			// Without a jar there is nothing to load, so the callers that make it optional
			// (jexec, copyresource) run on any class loader.
			String jarStr = _GetAttribute(aNode, "jar");
			// With fSaveStatus false, nothing is written to the status symbol and the caller gets
			// the bare code.
			if (jarStr == null) return (fSaveStatus) ? missingAttribute("jar") : STATUS_MISSING_ATTRB;

			// Loading needs ClassLoaderExtension support; without it, the tag reports
			// STATUS_NOT_IMPL.
			if (!ClassLoaderExtension.SupportsLoadJar()) {
				return (fSaveStatus) ? saveStatus(STATUS_NOT_IMPL) : STATUS_NOT_IMPL;
			}

			// Entries are split on commas and not trimmed, so "a.jar, b.jar" passes " b.jar" with
			// its leading space.
			String jarPaths[] = jarStr.split(",");
			int    status     = 0;
			for (int i = 0; i < jarPaths.length; ++i) {
				// A failed jar sets STATUS_FAILED_OP, but the remaining jars are still loaded.
				if (!ClassLoaderExtension.LoadJar(jarPaths[i])) status = STATUS_FAILED_OP;
			}

			return (fSaveStatus) ? saveStatus(status) : status;
		}
	}

	private class _DateOperation extends AbsNameObject {
		public _DateOperation(Node aNode) {
			super();
			initialize(aNode);
		}

		public int initialize(Node aNode) {	
			int status = super.initialize(aNode);
			if (status != 0) return status;

			// format is only validated here, by building a SimpleDateFormat, which throws
			// IllegalArgumentException for a bad pattern.
			String fmtStr = _GetAttribute(aNode, "format");
			if (fmtStr != null) {
				try {
					// See if format string is OK
					new SimpleDateFormat(fmtStr);
				} catch (Throwable t) {
					return XMLFileGenerator.this.saveStatus(STATUS_BAD_ATTRB, t);
				}
				// Save format in object-specific map
                _argFmts.put(symStr + "_FORMAT_", fmtStr);
			}

			String tzStr = _GetAttribute(aNode, "timezone");
			if (tzStr != null) {
                _argFmts.put(symStr + "_TIMEZONE_", tzStr);
			}
			// The symbol holds the current time. format and timezone sit in _argFmts under the
			// symbol name plus _FORMAT_ and _TIMEZONE_, for example now_FORMAT_ for name="now".
			XMLFileGenerator.this.newDateSymbol(symStr, new Date());

			return XMLFileGenerator.this.saveStatus(STATUS_OKAY);
		}
	}

  /**
   * Fills any of the symbols named by logical, integer, long, double and gaussian from the shared
   * _random, in that order. With a fixed seed, a given tag yields the same values on each run.
   */
  private class _RandomOperation
  {
    /**
     * The first error seen. Later checks keep going but don't overwrite it.
     */
    protected int _status;

    public _RandomOperation(Node aNode)
    {
      initialize(aNode);
    }

    private String _symbolAttribute(Node aNode, String attribStr)
    {
      String retStr = XMLFileGenerator._GetAttribute(aNode, attribStr);
      // A bad name is reported and then treated as absent, so the other attributes are still
      // handled.
      if ((retStr != null) && (isGoodSymbol(retStr) == false)) {
        if (_status == 0)
          _status = badSymbol(attribStr);

        retStr = null;
      }

      return (retStr);
    }

    private void _processIntAttribute(Node aNode)
    {
      // integer takes "name" or "name:bound".
      String symStr = XMLFileGenerator._GetAttribute(aNode, "integer");
      if (symStr != null) {
        // Check if nStr exists with a bound n
        String[] parts = symStr.split(":");
        String nStr = null;
        int n = 0;
        // Two tokens must be there if the delimiter exists
        if (parts.length == 2) {
          // Exactly one colon splits the name from the bound. With more colons, the whole text is
          // checked as a name and rejected if it isn't a good symbol.
          symStr = parts[0];
          nStr = parts[1];
          try {
            n = Integer.parseInt(nStr);
          }
          catch (Exception e) {
            // A bound that isn't an integer is reported as a bad integer attribute, and no symbol
            // is set.
            if (_status == 0)
              _status = badSymbol("integer");
            return;
          }
        }

        if (isGoodSymbol(symStr)) {

          int intRand;

          // nextInt(n) gives 0 to n-1, so integer="die:6" yields 0 to 5. Without a bound, any int
          // is possible.
          if (nStr != null)
            intRand = _random.nextInt(n);
          else
            intRand = _random.nextInt();

          // Stored as a long symbol.
          newLongSymbol(symStr, intRand);
        }
        else {
          if (_status == 0)
            _status = badSymbol("integer");
        }
      }

    }

    public int initialize(Node aNode)
    {
      // Initialize
      _status = 0;

      // Set the seed?
      String seedStr = XMLFileGenerator._GetAttribute(aNode, "seed");
      // seed reseeds the generator shared by all random tags, so later tags continue the seeded
      // sequence.
      if (seedStr != null) {

        try {
          long seed = Long.parseLong(seedStr);
          _random.setSeed(seed);
        }
        catch (Exception e) {
          _status = badAttribute("seed", seedStr);
        }
      }

      // Seed from a symbol?
      String seedNameStr = _symbolAttribute(aNode, "seedName");
      // seedName is applied after seed, so when both are given the symbol's value wins.
      if (seedNameStr != null) {

        // Get the symbol by name
        SymbolExpr symExpr = getSymbol(seedNameStr);
        if (symExpr != null) {

          // A long symbol seeds directly. Other types are hashed with LongHash.HashCode starting
          // from 0, and an unlisted type leaves the seed at 0.
          long lSeed = 0;
          // Derive the seed from the symbol's result type
          switch (symExpr.exprResType) {
            case ETypeLogical :
              lSeed = LongHash.HashCode(0L, (symExpr.rBoolean ? Boolean.TRUE : Boolean.FALSE));
              break;
            case ETypeLong :
              lSeed = symExpr.rLong;
              break;
            case ETypeDouble :
              lSeed = LongHash.HashCode(0L, symExpr.rDouble);
              break;
            case ETypeDateTime :
              lSeed = LongHash.HashCode(0L, symExpr.rDate);
              break;
            case ETypeString :
              lSeed = LongHash.HashCode(0L, symExpr.rString);
              break;
            case ETypeIPAddr :
              lSeed = LongHash.HashCode(0L, symExpr.rIPAddr);
              break;
            case ETypeArray :
              lSeed = LongHash.HashCode(0L, symExpr.rArray);
              break;
          }

          _random.setSeed(lSeed);
        }
        else {
          // An unknown seed symbol is an error but leaves the generator as it was.
          if (_status == 0)
            _status = badSymbol(seedNameStr);
        }
      }

      // Set a random logical symbol
      String logicalStr = _symbolAttribute(aNode, "logical");
      if (logicalStr != null)
        newLogicalSymbol(logicalStr, _random.nextBoolean());

      // Set a random integer symbol
      _processIntAttribute(aNode);

      // Set a random long symbol
      String longStr = _symbolAttribute(aNode, "long");
      if (longStr != null)
        newLongSymbol(longStr, _random.nextLong());

      // Set a random double symbol
      String doubleStr = _symbolAttribute(aNode, "double");
      if (doubleStr != null)
        newDoubleSymbol(doubleStr, _random.nextDouble());

      // Set a gaussian double symbol
      String gaussianStr = _symbolAttribute(aNode, "gaussian");
      if (gaussianStr != null)
        newDoubleSymbol(gaussianStr, _random.nextGaussian());

      // Did we have a bad symbol name in the chain above
      if (_status == 0)
        return (saveStatus(STATUS_OKAY));

      // The first bad name's status, which was already stored when it was found.
      return (_status);
    }
  }

  // ---------------------------------------------------------------------------
  // Processing for tag container <argv>
  private class _CLIArgsOperation extends AbsNameObject
  {
    // Constructors
    public _CLIArgsOperation(Node aNode)
    {
      super();
      initialize(aNode);
    }

    /**
     * Copies the application arguments gathered by processArgs into the named string symbol.
     */
    public int initialize(Node aNode)
    {
      int status;

      if ((status = super.initialize(aNode)) != 0)
        return (status);

      // The arguments are joined by line separators. With none, the symbol is removed, which a
      // script can test for.
      if (_cliArgsStr != null)
        newStringSymbol(symStr, _cliArgsStr);
      else
        removeSymbol(symStr);

      return (saveStatus(STATUS_OKAY)); // Successful
    }
  }

  // ---------------------------------------------------------------------------
  // For tag <status>
  private class _SetStatusOperation
  {
    public _SetStatusOperation(Node aNode)
    {
      initialize(aNode);
    }

    /**
     * Sets the status symbol directly: <setstatus status="2" message="x"/> stores 2 and "x". A
     * missing status gives 0, a non-integer -1, and a missing message an empty one.
     */
    public int initialize(Node aNode)
    {
      String messageStr = XMLFileGenerator._GetAttribute(aNode, "message");

      String statusStr;
      int status = 0;
      if ((statusStr = XMLFileGenerator._GetAttribute(aNode, "status")) != null) {
        try {
          status = Integer.parseInt(statusStr);
        }
        catch (Throwable t) {
          status = -1; // Any old bad number
        }
      }

      if (messageStr == null)
        messageStr = "";

      return (saveStatus(status, messageStr));
    }
  }

  // ---------------------------------------------------------------------------
  // For tag <split>
  private class _RegexSplitOperation extends AbsNameStringObject
  {

    // Constructors
    public _RegexSplitOperation(Node aNode)
    {
      super();
      initialize(aNode);
    }

    /**
     * Splits the input (the name's string symbol or the string attribute) into the array symbol
     * named by result, and stores the token count in the symbol named by length.
     */
    public int initialize(Node aNode)
    {
      int status;
      String resultStr;
      String lengthStr;
      String delimStr;
      String multilineStr;
      boolean fDoMultiline = false;

      if ((status = super.initialize(aNode)) != 0)
        return (status);

      // Get the return symbol
      if ((resultStr = XMLFileGenerator._GetAttribute(aNode, "result")) == null)
        return (missingAttribute("result"));

      if (isGoodSymbol(resultStr) == false)
        return (badSymbol(resultStr));

      // Get the delimiter string
      if ((delimStr = XMLFileGenerator._GetAttribute(aNode, "delimiter")) == null)
        delimStr = "\\s+";

      // Check a bad compile of delimStr
      try {
        // Compiled here only to report a bad pattern; String.split compiles it again for each
        // line.
        Pattern.compile(delimStr);
      }
      catch (Exception e) {
        return (badAttribute("delimiter", delimStr));
      }

      // Get the return length
      if ((lengthStr = XMLFileGenerator._GetAttribute(aNode, "length")) == null)
        return (missingAttribute("length"));

      // Get the boolean multi-line?
      if ((multilineStr = XMLFileGenerator._GetAttribute(aNode, "multiline")) != null) {
        if (XMLFileGenerator._IsLogicallyTrue(multilineStr))
          fDoMultiline = true;
        else if (!XMLFileGenerator._IsLogicallyFalse(multilineStr))
          return (badAttribute("multiline", multilineStr));
      }

      // The result array is created before splitting, so it exists even when no tokens are added.
      SymbolExpr anArrayExpr = newArraySymbol(resultStr);

      // Lines are split on \n only, so a \r before it stays on that line's last token.
      String[] strArray = strStr.split("\\n");
      int numTokens = 0;

      for (int i = 0; i < strArray.length; i++) {
        // String.split drops trailing empty tokens but keeps a leading one: " a b" with \s+ gives
        // "", "a", "b".
        String[] theStrArray = strArray[i].split(delimStr);
        for (int j = 0; j < theStrArray.length; j++) {
          ArrayExpr.Add(anArrayExpr, new ValueExpr(theStrArray[j]));
          numTokens++;
        }
        // Without multiline, only the first line is split: "a b\nc" gives a and b with length 2.
        // With multiline it gives a, b and c with length 3.
        if (!fDoMultiline) {
          break;
        }
      }

      newLongSymbol(lengthStr, numTokens);

      return (saveStatus(STATUS_OKAY)); // Successful
    }
  }

  // ---------------------------------------------------------------------------
  // For tag <parse>
  private class _RegexParseOperation extends AbsNameStringObject
  {
    /**
     * Set in initialize. When ref reuses an earlier operation, only that operation's regexStr,
     * matcher and input matter, while the return symbol names are copied into it.
     */
    private String   regexStr;
    private boolean  fDoMultiline;
    private boolean  fDoFind;
    private Matcher  matcher;
    private String   resultStr;
    private String   lengthStr;
    private String   prefixStr;
    private String   suffixStr;

    // Constructors
    public _RegexParseOperation(Node aNode)
    {
      super();
      initialize(aNode);
    }

    /**
     * Overloads rather than overrides Object.equals, so Hashtable lookups never call it; it does
     * not compare find versus match mode.
     */
    protected boolean equals(_RegexParseOperation regexOp)
    {
      boolean retVal;

      retVal = ((regexOp.regexStr.equals(regexStr)) && (regexOp.strStr != null)
          && (strStr != null) && regexOp.strStr.equals(strStr) && (regexOp.fDoMultiline == fDoMultiline));

      return (retVal);
    }

    /**
     * Called on the stored operation with the new tag's operation as argument, so the stored
     * matcher continues but its results go to the symbols named on the current tag.
     */
    protected void copyReturnSymbols(_RegexParseOperation regexOp)
    {
      resultStr = regexOp.resultStr;
      lengthStr = regexOp.lengthStr;
      prefixStr = regexOp.prefixStr;
      suffixStr = regexOp.suffixStr;
    }

    /**
     * Example: string "k=v" with match="(\w+)=(\w+)" fills result with "k" and "v" and sets length
     * to 2. In find mode, prefix and suffix get the text before and after the match.
     */
    public int initialize(Node aNode)
    {
      int status;
      String multilineStr;

      if ((status = super.initialize(aNode)) != 0)
        return (status);

      // Get the return symbol
      if ((resultStr = XMLFileGenerator._GetAttribute(aNode, "result")) == null)
        return (missingAttribute("result"));

      if (isGoodSymbol(resultStr) == false)
        return (badSymbol(resultStr));

      // find looks for the next occurrence anywhere. match, read only when find is absent, must
      // cover the whole input. If neither is given, find is reported missing.
      regexStr = XMLFileGenerator._GetAttribute(aNode, "find");
      fDoFind = true;
      if (regexStr == null) {
        if ((regexStr = XMLFileGenerator._GetAttribute(aNode, "match")) == null)
          return (missingAttribute("find"));
        fDoFind = false;
      }

      // Get the return length
      if ((lengthStr = XMLFileGenerator._GetAttribute(aNode, "length")) == null)
        return (missingAttribute("length"));

      // Get the boolean multi-line?
      if ((multilineStr = XMLFileGenerator._GetAttribute(aNode, "multiline")) != null) {
        if (XMLFileGenerator._IsLogicallyTrue(multilineStr))
          fDoMultiline = true;
        else if (!XMLFileGenerator._IsLogicallyFalse(multilineStr))
          return (badAttribute("multiline", multilineStr));
      }

      // Get the prefix symbol
      if ((prefixStr = XMLFileGenerator._GetAttribute(aNode, "prefix")) != null) {
        if (isGoodSymbol(prefixStr) == false)
          return (badSymbol(prefixStr));
      }

      // Get the suffix symbol
      if ((suffixStr = XMLFileGenerator._GetAttribute(aNode, "suffix")) != null) {
        if (isGoodSymbol(suffixStr) == false)
          return (badSymbol(suffixStr));
      }

      // Find object reference?
      _RegexParseOperation regexparseOp = this;
      String refStr = null;
      // Only find mode uses ref, since a whole-string match has no next position.
      if (fDoFind == true) {
        refStr = XMLFileGenerator._GetAttribute(aNode, "ref");
        if (refStr != null) {
          refStr = refStr.trim();
          _RegexParseOperation refRegexparseOp = (_RegexParseOperation) _regexprseList.get(refStr);
          // A stored find operation with the same regex, input and multiline setting is reused, so its
          // matcher keeps its position and each tag with that ref yields the next match.
          if ((refRegexparseOp != null) && (equals(refRegexparseOp))) {
            refRegexparseOp.copyReturnSymbols(this);
            regexparseOp = refRegexparseOp;
          }
          else
            _regexprseList.put(refStr, this);
        }
      }

      // Only a new operation compiles its pattern; a reused one keeps its matcher and position.
      if (regexparseOp == this) {
        // Try to compile the the new expresion
        Pattern aPattern = null;
        try {
          if (fDoMultiline)
            aPattern = Pattern.compile(regexStr, Pattern.MULTILINE);
          else
            aPattern = Pattern.compile(regexStr);
        }
        catch (Exception e) {
          return (badAttribute((fDoFind ? "find" : "match"), regexStr));
        }

        // Save the matcher
        matcher = aPattern.matcher(strStr);
      }

      // Find the string
      if ((regexparseOp._findString() == false) && (refStr != null))
        _regexprseList.remove(refStr);

      // A failed match drops the ref entry, so the next tag with that ref starts from the
      // beginning. The status is OK either way; a length of 0 shows there was no match.
      return (saveStatus(STATUS_OKAY)); // Successful
    }

    private boolean _findString()
    {

      // The array is created fresh even when nothing matches, so the previous result does not
      // linger.
      SymbolExpr anArrayExpr = newArraySymbol(resultStr);

      int numGroups = 0;
      // matches() tests the whole input each time; find() continues after the previous match.
      boolean fResult = (fDoFind ? matcher.find() : matcher.matches());
      if (fResult) {
        numGroups = matcher.groupCount();

        for (int i = 1; i <= numGroups; i++) {
          String groupStr = matcher.group(i);
          // Groups that matched nothing become empty strings, which keeps the array as long as the
          // group count.
          ArrayExpr.Add(anArrayExpr, new ValueExpr(groupStr != null ? groupStr : ""));
        }
      }
      // The length is the pattern's group count on success and 0 on failure; a match with no
      // groups also gives 0.
      newLongSymbol(lengthStr, numGroups);

      // Prefix and suffix are measured on the whole input, not on the remainder after earlier
      // finds.
      if (prefixStr != null)
        newStringSymbol(prefixStr, (fResult ? strStr.substring(0, matcher.start()) : ""));

      if (suffixStr != null)
        newStringSymbol(suffixStr, (fResult ? strStr.substring(matcher.end()) : ""));

      return (fResult);
    }
  }

  // For tag "substitute"
  private class _SubstituteOperation extends AbsNameObject
  {
    /**
     * Find pattern text, multiline flag and compiled pattern. A stored operation is looked up by
     * ref in _substList.
     */
    String   findStr;

    boolean  fDoMultiline;

    Pattern  aPattern;

    public _SubstituteOperation(Node aNode)
    {
      super();

      initialize(aNode);
    }

    /**
     * Compares this tag's pattern text and multiline flag with those of a stored operation.
     */
    protected boolean equals(_SubstituteOperation substOp)
    {
      return ((substOp.findStr.equals(findStr)) && (substOp.fDoMultiline == fDoMultiline));
    }

    public int initialize(Node aNode)
    {
      int status;
      // The false argument makes a missing name return STATUS_MISSING_ATTRB without storing it,
      // and that code has a meaning below.
      status = super.initialize(aNode, false);

      // -2 means the name attribute is missing
      if ((status != 0) && (status != STATUS_MISSING_ATTRB))
        return (status);

      String replaceStr;

      _SubstituteOperation substOp = this;
      String refStr = XMLFileGenerator._GetAttribute(aNode, "ref");
      if (refStr != null) {
        refStr = refStr.trim();
        // ref without name deletes the stored operation for that ref and does nothing else.
        if (status == STATUS_MISSING_ATTRB) {
          _substList.remove(refStr);
          return (saveStatus(STATUS_OKAY));
        }

        _SubstituteOperation refSubstOp = (_SubstituteOperation) _substList.get(refStr);
        // The stored operation replaces this one only when equals holds; otherwise this tag's
        // operation is stored under the ref.
        if ((refSubstOp != null) && (equals(refSubstOp)))
          substOp = refSubstOp;
        else
          _substList.put(refStr, this);
      }
      else if (status == STATUS_MISSING_ATTRB) {
        // Without ref, the name is required.
        return (missingAttribute("name"));
      }

      // Must have symbol
      SymbolExpr exprSym = XMLFileGenerator.this.getSymbol(symStr);
      if (exprSym != null) {
        // Only an evaluable string symbol can be substituted
        if ((exprSym.isType(ETypeString) == false)
            || (exprSym.canEvaluate() == false))
          return (badSymbol(symStr));

        // Substitution ref object?
        if (substOp == this) {

          // Get the find pattern string
          if ((findStr = XMLFileGenerator._GetAttribute(aNode, "find")) == null)
            return (missingAttribute("find"));

          // Get the boolean multi-line?
          String multilineStr;
          // multiline makes ^ and $ match at line breaks.
          if ((multilineStr = XMLFileGenerator._GetAttribute(aNode, "multiline")) != null) {
            if (XMLFileGenerator._IsLogicallyTrue(multilineStr))
              fDoMultiline = true;
            else if (!XMLFileGenerator._IsLogicallyFalse(multilineStr))
              return (badAttribute("multiline", multilineStr));
          }

          // Compile our real pattern
          try {
            if (fDoMultiline)
              aPattern = Pattern.compile(findStr, Pattern.MULTILINE);
            else
              aPattern = Pattern.compile(findStr);
          }
          catch (Exception e) {
            return (badAttribute("find", findStr));
          }
        }

        // Get the replace pattern string
        if ((replaceStr = XMLFileGenerator._GetAttribute(aNode, "replace")) == null)
          return (missingAttribute("replace"));

        // Get the optional count substitute-all or maximum
        int count = 1; // default
        String countStr;
        // count defaults to one replacement. "*" becomes 0, and any count of 0 or less replaces
        // every match.
        if ((countStr = XMLFileGenerator._GetAttribute(aNode, "count")) != null) {
          if (countStr.equals("*"))
            count = 0;
          else
            try {
              count = Integer.parseInt(countStr);
            }
            catch (Exception e) {
              return (badAttribute("count", countStr));
            }
        }

        // Perform the substitution(s)
        String inputStr = exprSym.rString; // Has been checked or computed

        // Use this one for compare
        int lenStr = inputStr.length();

        // Lets see if it finds something
        Matcher matcher = substOp.aPattern.matcher(inputStr);

        // iEnd is where the previous match ended; the text between matches is copied unchanged.
        int iEnd = 0;
        String resStr = "";

        // Look for matches for count
        for (int i = 0; ((count <= 0) || (i < count)) && matcher.find(); i++) {
          // Anything leading up the match
          int iStart;
          if ((iStart = matcher.start()) > iEnd)
            resStr += inputStr.substring(iEnd, iStart);

          // End of this match
          iEnd = matcher.end();

          // Get the replace string for this match
          int numGroups = matcher.groupCount();
          String repStr = replaceStr; // Start fresh for this match

          // Group references are replaced from the highest number down, so \12 is handled as group
          // 12 before \1 could take its first two characters; \& then stands for the whole match.
          // Example: find="(\w+)@(\w+)" with replace="\2 at \1" on "me@host" gives "host at me".
          for (int j = numGroups; j > 0; j--)
            repStr = repStr.replaceAll("\\\\" + j, XMLFileGenerator._EscapeMatcherGroup(matcher, j));

          // Now patch pick up any entire matching
          repStr = repStr.replaceAll("\\\\&", XMLFileGenerator._EscapeMatcherGroup(matcher, 0));

          // Append this substitution
          resStr += repStr;
        }

        // Anything trailing?
        if (iEnd < lenStr)
          resStr += inputStr.substring(iEnd);

        // Written straight into the existing symbol's string. count="*" on "a.b.c" with find="\."
        // and replace="-" gives "a-b-c".
        exprSym.rString = resStr; // Resave symbol with computed string

        return (saveStatus(STATUS_OKAY)); // Successful
      }

      // Handle bad symbol!
      return (badSymbol(symStr));
    }
  }

    /**
     * Finds a substring within a symbol's string.
     * If the symbol to be searched is an array symbol, the input value will be
     * further checked with .matches (ie, it must match the entire input value.
     */
    private class _FindStringOperation extends AbsNameStringArrayObject {
        /**
         * State kept across tags that share a ref: the compiled pattern, the 0-based offset, a
         * matcher over a string or arrayOffset over an array, and callCount to tell the first
         * search from later ones.
         */
        private String findStr;

        private boolean fDoMultiline;
        private Pattern aPattern;
        private int offset;
        private Matcher matcher;

        private int arrayOffset;	// for array symbols
        
        private int callCount;

        private String resultStr, startStr, endStr, prefixStr, suffixStr;

        public _FindStringOperation(Node aNode) {
            super();
            initialize(aNode);
        }

        /**
         * Requires the same pattern text, offset, multiline flag and input. An array input is
         * compared with equals and a string by content; a mix of the two never matches.
         */
        protected boolean equals(_FindStringOperation findOp) {
            boolean retVal = (findOp.findStr.equals(findStr) &&
                findOp.offset == offset && findOp.fDoMultiline == fDoMultiline);
            
        	if (findOp.arrayExpr != null && arrayExpr != null)
            	retVal &= findOp.arrayExpr.equals(arrayExpr);
            else if (findOp.strStr != null && strStr != null)
            	retVal &= findOp.strStr.equals(strStr);
            else
            	retVal = false;
            
            return retVal;
        }

        protected void copyReturnSymbols(_FindStringOperation findOp) {
            resultStr = findOp.resultStr;
            startStr = findOp.startStr;
            endStr = findOp.endStr;
            prefixStr = findOp.prefixStr;
            suffixStr = findOp.suffixStr;
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;

            resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null)
                return missingAttribute("result");
            if (!isGoodSymbol(resultStr))
                return badSymbol(resultStr);

            findStr = _GetAttribute(aNode, "find");
            if (findStr == null)
                return missingAttribute("find");

            String multilineStr = _GetAttribute(aNode, "multiline");
            if (multilineStr != null) {
                if (_IsLogicallyTrue(multilineStr)) {
                    fDoMultiline = true;
                } else {
                    if (!_IsLogicallyFalse(multilineStr))
                        return badAttribute("multiline", multilineStr);
                }
            }

            String offsetStr = _GetAttribute(aNode, "offset");
            if (offsetStr != null) {
                try {
                    offset = Integer.parseInt(offsetStr);
                    offset--;	// input offset is 1 biased
                    if (offset < 0)
                        return badAttribute("count", offsetStr);

                    int length = (arrayExpr != null) ? ArrayExpr.Length(arrayExpr) : strStr.length();
                    
                    if (offset >= length)
                        return badAttribute("count", offsetStr);
                } catch (Exception e) {
                    return badAttribute("count", offsetStr);
                }
            }

            startStr = _GetAttribute(aNode, "start");
            if (startStr != null) {
                if (!isGoodSymbol(startStr))
                    return badSymbol(startStr);
            }
            endStr = _GetAttribute(aNode, "end");
            if (endStr != null) {
                if (!isGoodSymbol(endStr))
                    return badSymbol(endStr);
            }
            prefixStr = _GetAttribute(aNode, "prefix");
            if (prefixStr != null) {
                if (!isGoodSymbol(prefixStr))
                    return badSymbol(prefixStr);
            }
            suffixStr = _GetAttribute(aNode, "suffix");
            if (suffixStr != null) {
                if (!isGoodSymbol(suffixStr))
                    return badSymbol(suffixStr);
            }
            
            _FindStringOperation findStrOp = this;
            String refStr = _GetAttribute(aNode, "ref");
            if (refStr != null) {
            	refStr = refStr.trim();
            	_FindStringOperation refFindStrOp = (_FindStringOperation)_findStrList.get(refStr);
                if (refFindStrOp != null && equals(refFindStrOp)) {
                    refFindStrOp.copyReturnSymbols(this);
                    findStrOp = refFindStrOp;
                } else {
                	_findStrList.put(refStr, this);
                }
            }
            
            if (findStrOp == this) {
                try {
                    if (fDoMultiline) {
                        aPattern = Pattern.compile(findStr, Pattern.MULTILINE);
                    } else {
                        aPattern = Pattern.compile(findStr);
                    }
                } catch (Exception e){
                	return badAttribute("find", findStr);
                }

                if (arrayExpr != null) {
                	arrayOffset = offset;
                } else {
                	matcher = aPattern.matcher(strStr);
                }
            }

            if (!findStrOp._findString()) {
            	if (refStr != null) {
                	_findStrList.remove(refStr);
            	}
            }

            return saveStatus(STATUS_OKAY);
        }

        private boolean _findString() {
            String foundStr = null;
            int iStart = 0, iEnd = 0;
            boolean fFound = false;

            if (arrayExpr != null) {
            	int lenArray = ArrayExpr.Length(arrayExpr);
            	for (int i = arrayOffset; i < lenArray; i++) {
            		AbstractExpr elementExpr = ArrayExpr.Get(arrayExpr, i);
            		arrayOffset++;
            		
                    if (elementExpr != null && elementExpr.isType(ETypeString)) {
                    	strStr = elementExpr.rString;
                        matcher = aPattern.matcher(strStr);
                        if (matcher.matches()) {
                        	foundStr = matcher.group();
                    		iStart = i + 1;
                    		iEnd = iStart;
                    		fFound = true;
                    		break;
                        }
                    }
            	}
            } else {
                fFound = (callCount == 0) ? matcher.find(offset) : matcher.find();
                if (fFound) {
                    foundStr = matcher.group();
                    iStart = matcher.start();
                    iEnd = matcher.end();
                    if (iStart != iEnd)
                        iStart++;
                }
            }

            newStringSymbol(resultStr, (foundStr != null) ? foundStr : "");

            if (startStr != null)
                newIntegerSymbol(startStr, iStart);

            if (endStr != null)
                newIntegerSymbol(endStr, iEnd);

            if (prefixStr != null)
                newStringSymbol(prefixStr, (foundStr != null) ? strStr.substring(0, matcher.start()) : "");

            if (suffixStr != null)
                newStringSymbol(suffixStr, (foundStr != null) ? strStr.substring(matcher.end()) : "");

            callCount++;
            
            return fFound;
        }
    }

    /**
     * Determines the length of a symbol and saves it as a GeneratedSymbol.
     * The string can be either a generated symbol or an array and it can be
     * broken into fields by the use of the "delimiter" attribute.
     */
    private class _LengthOperation extends AbsNameStringArrayObject {
        public _LengthOperation(Node aNode) {
            super();

            if (super.initialize(aNode) != 0)
                return;

            String resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null) {
                missingAttribute("result");
                return;
            }

            if (!isGoodSymbol(resultStr)) {
                badSymbol(resultStr);
                return;
            }

            int length;
            
            if (arrayExpr != null) {
            	length = ArrayExpr.Length(arrayExpr);
            } else {
            String delimitStr = _GetAttribute(aNode, "delimiter");
            if (delimitStr != null) {
                String fields[] = strStr.split(delimitStr);
                length = fields.length;
                if (strStr.endsWith(delimitStr))
                    length++;
                } else
                    length = strStr.length();
            }
            
            newLongSymbol(resultStr, length);

            saveStatus(STATUS_OKAY);
        }

    }

    /**
     * Extracts one or more characters or delimited fields from a symbol's string and saves it as a GeneratedString.
     *
     */
    private class _CutOperation extends AbsNameStringObject {
        int autostart, autostop, maxval;
        BitSet charList, fieldList;

        public _CutOperation(Node aNode) {
            super();

            if (super.initialize(aNode) != 0)
                return;

            String resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null) {
                missingAttribute("result");
                return;
            }

            if (!isGoodSymbol(resultStr)) {
                badSymbol(resultStr);
                return;
            }
            newStringSymbol(resultStr);

            String fieldsStr = _GetAttribute(aNode, "fields");
            String delimitStr = null;
            boolean fDoTrim = true; 
            
            if (fieldsStr != null) {
                if ((fieldList = _getCutList(fieldsStr, "fields")) == null)
                    return;

                delimitStr = _GetAttribute(aNode, "delimiter");
                
                if (delimitStr == null)
                	delimitStr = "\\s+";
                
                String provStr = _GetAttribute(aNode, "provisions");
            	if (provStr != null) {             
                	String [] provList = provStr.split("[^a-zA-Z0-9_]");
                	for (int i = 0; i < provList.length; i++) {
                		String provisStr = provList[i].trim();
                		if (provisStr.equalsIgnoreCase("notrim")) {
                			fDoTrim = false;
                		}
                	}
            	}
            }

            String charsStr = _GetAttribute(aNode, "chars");
            if (charsStr != null) {
                if ((charList = _getCutList(charsStr, "chars")) == null)
                    return;
            }

            if (fieldList != null && charList != null) {
                saveStatus(STATUS_BAD_ATTRB, "Only one of fields or chars may be specified");
                return;
            }

            String escDelimitStr = Utilities.ConvertEscapeChars(delimitStr);
            
            if (fieldList == null && charList == null) {
                newStringSymbol(resultStr, strStr);
            } else if (fieldList != null) {
                String fields[] = strStr.split(delimitStr);
                String resStr = null;

                for (int i = 0; i < fields.length; i++) {

                    if (i < maxval) {
                        if (fieldList.get(i + 1)) {
                            if (resStr != null) {
                                resStr += escDelimitStr + fields[i];
                            } else {
                                resStr = fields[i];
                            }
                        }
                    } else {
                        if (autostop > 0) {
                            if (resStr == null) {
                                resStr = fields[i];
                            } else {
                                resStr += escDelimitStr + fields[i];
                            }
                        }
                    }
                }
                if (resStr != null) {
                	if (fDoTrim) {
                		resStr = resStr.trim();
                	}
                } else {
                	resStr = "";
                }
                newStringSymbol(resultStr, resStr);
            } else if (charList != null) {
                StringBuffer strBuff = new StringBuffer();
                
                for (int i = 0; i < strStr.length(); i++) {
                    if (i < maxval) {
                        if (charList.get(i + 1)) {
                            strBuff.append(strStr.charAt(i));
                        }
                    } else {
                        if (autostop > 0) {
                            strBuff.append(strStr.substring(i));
                            break;
                        }
                    }
                }
                newStringSymbol(resultStr, strBuff.toString());
            }

            saveStatus(STATUS_OKAY);
        }

        private class __IntParse {
            int anInt;
            String restStr = "";

            __IntParse(String aString) {
                for (int i = 0; i < aString.length(); i++) {
                    char aChar = aString.charAt(i);

                    if (!Character.isDigit(aChar)) {
                        restStr = aString.substring(i);
                        break;
                    } else {
                        anInt = anInt * 10 + Character.digit(aChar, 10);
                    }
                }
            }
        }

        private BitSet _getCutList(String listStr, String listKeyStr) {
            BitSet bitSet = new BitSet();
            String ranges[] = listStr.split("[,\\s]");

            for (int i = 0; i < ranges.length; i++) {
                String range = ranges[i].trim();
                boolean fSetAutoStart = false;
                int start = 0, stop = 0;

                if (range.startsWith("-")) {
                    range = range.substring(1);
                    fSetAutoStart = true;
                }

                if (range.length() > 0) {
                    char aChar = range.charAt(0);

                    if (Character.isDigit(aChar)) {
                        __IntParse intParse = new __IntParse(range);
                        start = intParse.anInt;
                        stop = start;
                        range = intParse.restStr;
                        if (fSetAutoStart && start > autostart)
                            autostart = start;
                    }

                    if (range.startsWith("-")) {
                        if (range.length() > 1) {
                            char aChar1 = range.charAt(1);
                            if (Character.isDigit(aChar1)) {
                                __IntParse intParse = new __IntParse(range.substring(1));
                                stop = intParse.anInt;
                                range = intParse.restStr;
                            }
                        }
                        if (range.startsWith("-")) {
                            range = range.substring(1);
                            if (autostop == 0 || autostop > stop)
                                autostop = stop;
                        }
                    }

                    if (range.length() > 0) {
                        badAttribute(listKeyStr, listStr);
                        return null;
                    }
                    if (start == 0 || stop == 0) {
                        saveStatus(STATUS_BAD_ATTRB, "Bad " + listKeyStr
                            + ": values may not include zero \"" + listStr + "\"");
                        return null;
                    }
                    if (maxval < stop)
                        maxval = stop;

                    bitSet.set(start, stop + 1);

                    if (autostart > 0)
                        bitSet.set(1, autostart + 1);
                }
            }
            return bitSet;
        }

    }

    /**
     * Looks for string symbol in another symbol and returns the index at which
     * it's located.
     * The input may be either a generated symbol or an array symbol.
     */
    private class _IndexOfOperation extends AbsNameStringArrayObject {
        public _IndexOfOperation(Node aNode) {
            super();
            initialize(aNode);
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return (status);

            String resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null)
                return missingAttribute("result");

            if (!isGoodSymbol(resultStr))
                return badSymbol(resultStr);

            newIntegerSymbol(resultStr);

            String findStr = _GetAttribute(aNode, "find");
            if (findStr == null)
                return missingAttribute("find");

            String offsetStr = _GetAttribute(aNode, "offset");
            int offset = 0;
            if (offsetStr != null) {
                try {
                    offset = Integer.parseInt(offsetStr);
                } catch (Throwable t) {
                    offset = -1;
                }
                if (offset < 0)
                    return badAttribute("offset", offsetStr);
            }

            int index = 0;
            
            if (arrayExpr != null) {
            	int lenArray = ArrayExpr.Length(arrayExpr);
            	if (offset < lenArray) {
            		for (int i = offset; i < lenArray; i++) {
                		AbstractExpr elementExpr = ArrayExpr.Get(arrayExpr, i);
                        if (elementExpr != null && elementExpr.isType(ETypeString)) {
                        	String aStr = elementExpr.rString;
                        	if (aStr.equals(findStr)) {
                        		index = i+1;
                        		break;
                        	}
            			}
            		}
            	}
            } else {
            String delimitStr = _GetAttribute(aNode, "delimiter");
            if (delimitStr != null) {
                String fields[] = strStr.split(delimitStr);
                if (offset < fields.length) {
                        for (int i = offset; i < fields.length; i++) {
                            if (fields[i].equals(findStr)) {
                                index = i+1;
                                break;
                            }
                        }
                    }
                } else {
                	index = strStr.indexOf(findStr, offset) + 1;
                }
            }

            newIntegerSymbol(resultStr, index);

            return saveStatus(STATUS_OKAY);
        }
    }
    
    /**
     * Case manipulates, removes and translates character strings.
     *
     */
    private class _TranslateOperation extends AbsNameObject {
        public _TranslateOperation(Node aNode) {
            super();
            initialize(aNode);
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);

            if (status != 0)
                return status;

            SymbolExpr symExpr = getSymbol(symStr); 

            if (symExpr == null) {
                return saveStatus(STATUS_BAD_SYM_NAME, "Unknown symbol: \"" + symStr + "\"");
            }
            
            if (!symExpr.isType(ETypeString)) {
                return saveStatus(STATUS_NOT_STRING, "\"" + symStr + "\" isn't a string");
            }
            
            String caseStr = _GetAttribute(aNode, "case");
            if (caseStr != null) {
                if (caseStr.equals("lowercase")) {
                    symExpr.rString = symExpr.rString.toLowerCase();
                } else {
                    if (caseStr.equals("uppercase")) {
                        symExpr.rString = symExpr.rString.toUpperCase();
                    } else {
                        if (caseStr.equals("escape")) {
                            symExpr.rString = Utilities.ConvertEscapeChars(symExpr.rString);
                        } else {
                            return badAttribute("case", caseStr);
                        }
                    }
                }
            }

            StringBuffer strBuffer = new StringBuffer(symExpr.rString);

            String removeStr = _GetAttribute(aNode, "remove");
            if (removeStr != null) {
                for (int i = 0; i < removeStr.length(); i++) {
                    char repChar = removeStr.charAt(i);
                    for (int j = 0; j < strBuffer.length();) {
                        if (strBuffer.charAt(j) == repChar) {
                            strBuffer.deleteCharAt(j);
                        } else {
                            j++;
                        }
                    }
                }
            }

            symExpr.rString = strBuffer.toString();

            Element element = (Element)aNode;
            String fromStr = element.getAttribute("from");
            String toStr = element.getAttribute("to");

            if (fromStr.length() != toStr.length()) {
                return saveStatus(STATUS_BAD_ATTRB, "Bad \"from\" or \"to\" attribute");
            }

            for (int j = 0; j < strBuffer.length(); j++) {
                for (int i = 0; i < fromStr.length(); i++) {
                    if (strBuffer.charAt(j) == fromStr.charAt(i)) {
                        strBuffer.setCharAt(j, toStr.charAt(i));
                        break;
                    }
                }
            }
            symExpr.rString = strBuffer.toString();

            return saveStatus(STATUS_OKAY);
        }
    }
    
    /**
     * Copies a file from one place to another.
     */
    private class _CopyFileOperation extends _AbsCopyOperation {
         public _CopyFileOperation(Node aNode) {
             super(aNode, true);
         }

        /*
         * Lists the input files; a directory's entries are filtered by pathPattern.
         */
        protected Vector _getInputList(String pathStr, String regexStr) {
			File aFile = new File(pathStr);
			
			if (!aFile.exists())
				return null;
			
			Pattern aPattern = Pattern.compile(regexStr);
			
			Vector fileList = null;
			
			fileList = new Vector();
			if (aFile.isFile()) {
				Matcher aMatcher = aPattern.matcher(pathStr);
				if (aMatcher.matches()) {
					fileList.add(aFile);
				}
			} else {
				File[] fileArray = aFile.listFiles(new FileFilter(){
					public boolean accept(File aFile) {
						try {
							Matcher aMatcher = pathPattern.matcher(aFile.getCanonicalPath());
							return aMatcher.matches();
						} catch (IOException e) {
							return false;
						}
					}
				});
				if (fileArray == null)
					return null;
				for (int i=0; i < fileArray.length; i++) {
					fileList.add(fileArray[i]);
				}
				
			}
			return fileList;
       }

        protected File _getInputSpec(String pathStr) {
            return new File(pathStr);
        }

        protected InputStream _getInputStream(File aFile) {
            InputStream is = null;

            try {
                is = new FileInputStream(aFile);
            } catch (FileNotFoundException ex) {
            }
            return is;
        }
    }

  private class _PathOperations extends _BasePathOperation {
    public _PathOperations(Node aNode) {
      String nodeNameStr = aNode.getNodeName();

      if (parseAttributes(aNode) != 0)
        return;

      if (nodeNameStr.equals("remove")) {
        if (!fileSpec.exists()) {
          saveStatus(STATUS_BAD_ATTRB, new StringBuffer().append("\"").append(attrStr)
              .append("\" does not exist").toString());
          return;
        }
        if (!fileSpec.delete()) {
          saveStatus(STATUS_FAILED_OP, new StringBuffer().append("Failed to remove \"")
              .append(attrStr).append("\"").toString());
          return;
        }
      } else if (nodeNameStr.equals("mkdir")) {
        if (fileSpec.exists() && !fileSpec.isDirectory()) {
          saveStatus(STATUS_BAD_ATTRB, new StringBuffer()
              .append("\"").append(attrStr).append("\" exists and is not a directory").toString());
          return;
        }
        if (!fileSpec.mkdirs()) {
          saveStatus(STATUS_FAILED_OP, new StringBuffer().append("Failed to mkdir \"")
              .append(attrStr).append("\"").toString());
          return;
        }
      } else if (nodeNameStr.equals("rename")) {
        if (!fileSpec.exists()) {
          saveStatus(STATUS_NO_SUCH_PATH, new StringBuffer().append("\"").append(attrStr).append(
          "\" does not exist").toString());
          return;
        }
        String newPathStr = _GetAttribute(aNode, "new");
        if (newPathStr == null) {
          missingAttribute("new");
          return;
        }
        File newPath = new File(newPathStr);
        if (newPath.exists()) {
          saveStatus(STATUS_BAD_ATTRB, new StringBuffer().append("\"").append(newPathStr)
                      .append("\" already exists").toString());
          return;
        }
        if (!fileSpec.renameTo(newPath)) {
          saveStatus(STATUS_FAILED_OP, new StringBuffer().append("Failed to rename \"")
                      .append(attrStr).append("\" to \"").append(newPathStr)
                      .append("\"").toString());
          return;
        }
      }
      saveStatus(STATUS_OKAY);
    }
  }

  private class _CopyResourceOperation extends _AbsCopyOperation {
    // may be either a zip file or a jar file
    ZipFileResource zipFile;

    public _CopyResourceOperation(Node aNode) {
      super(aNode, false);
    }

    protected int _precondition(Node aNode) {
      _JarLoadOperation jload = new _JarLoadOperation();
      // force preload
      int status = jload.initialize(aNode, false);
      switch (status) {
        case STATUS_OKAY:
        case STATUS_MISSING_ATTRB: break;
        default:
          return saveStatus(status);
      }
      return 0;
    }

    protected Vector _getInputList(String pathStr, String regexStr) {
      // first check for Jars
      Vector rsrcList = ClassLoaderExtension.FilesFor(regexStr);
      if (rsrcList == null || rsrcList.isEmpty()) {
        // next check for zip in classpath
        try {
          zipFile
              = new ZipFileResource(System.getProperty("java.class.path"));
          rsrcList = zipFile.filesFor(regexStr);
        } catch (Throwable t) {
          // Ignore error here
        }
      }
      return rsrcList;
    }

    protected File _getInputSpec(String pathStr) {
      // first check for Jars
      File rsrcFile = ClassLoaderExtension.FileFor(pathStr, true);
      if (rsrcFile == null) {
        // next check for zip in classpath
        try {
          zipFile
              = new ZipFileResource(System.getProperty("java.class.path"));
          rsrcFile = zipFile.fileFor(pathStr);
        } catch (Throwable t) {
          // Ignore error here
        }
      }
      return rsrcFile;
    }

    protected InputStream _getInputStream(File aSpec) {
      InputStream is = null;

      if (zipFile != null) {
        try {
          // from zip file
          is = zipFile.getInputStream(aSpec);
        } catch (IOException e) {
        }
      } else {
        // from jar
        is = XMLFileGenerator.class.getClassLoader().getResourceAsStream(aSpec.getPath());
      }
      return is;
    }
  }

  private class _FileInfoOperation extends _BasePathOperation {
    public _FileInfoOperation(Node aNode) {
      if (parseAttributes(aNode) != 0)
        return;

      File aFile = null;
      int rsrcInt = _RSRC_LAST_INT_;

      String rsrcStr = _GetAttribute(aNode, "resource");
      if (rsrcStr != null) {
        if (rsrcStr.equals("first")) {
          rsrcInt = _RSRC_FIRST_INT_;
        } else if (rsrcStr.equals("last")) {
          rsrcInt = _RSRC_LAST_INT_;
        } else if (rsrcStr.equals("ignore")) {
          rsrcInt = _RSRC_IGNORE_INT_;
        } else if (rsrcStr.equals("only")) {
          rsrcInt = _RSRC_ONLY_INT_;
        } else {
          badAttribute("resource", rsrcStr);
          return;
        }
      }

      aFile = fileSpec; // default
      if (rsrcInt != _RSRC_IGNORE_INT_) {
        File rsrcFile = ClassLoaderExtension.FileFor(attrStr, true);
        if (rsrcFile == null) {
          for (int i = 0; i < _cpFiles.length; i++) {
            try {
              String jarStr = _cpFiles[i];
              ZipFileResource zipFile = (ZipFileResource)_cpZipFiles.get(jarStr);
              if (zipFile == null) {
                _cpZipFiles.put(jarStr, zipFile = new ZipFileResource(jarStr));
              }
              rsrcFile = zipFile.fileFor(attrStr);
              if (rsrcFile != null) break;
            } catch (Throwable t) {
            }
          }
        }
        if (rsrcFile != null) {
          switch(rsrcInt) {
            case _RSRC_FIRST_INT_: if (rsrcFile.exists()) aFile = rsrcFile; break;
            case _RSRC_LAST_INT_: if (!aFile.exists()) aFile = rsrcFile; break;
            case _RSRC_ONLY_INT_: aFile = rsrcFile; break;
            default:
              break;
          }
        } else if (rsrcInt == _RSRC_ONLY_INT_) {
          if (ClassLoaderExtension.SupportsNullJarResource()) {
            aFile = ClassLoaderExtension.NullJarResource(attrStr);
          } else {
            aFile = new File(attrStr) {
              private static final long serialVersionUID = -2919184161432766062L;

              public boolean canRead() { return false; }
              public boolean canWrite() { return false; }
              public boolean exists() { return false; }
              public boolean isDirectory() { return false; }
              public boolean isFile() { return false; }
              public long lastModified() { return 0; }
              public long length() { return 0; }
              public File[] listFiles() { return null; }
              public String[] list() { return null; }
            };
          }
        }
      }

      NamedNodeMap nnMap = aNode.getAttributes();
      int status = 0;
      for (int i = 0; i < nnMap.getLength(); i++) {
        Node attribNode = nnMap.item(i);
        String nameStr = attribNode.getNodeName();
        String valueStr = attribNode.getNodeValue();

        if (nameStr.equals("path") || nameStr.equals("pathExpr")) continue;

        if (!isGoodSymbol(valueStr))
          return;
        if (nameStr.equals("date")) {
          newDateSymbol(valueStr, new Date(aFile.lastModified()));
        } else if (nameStr.equals("isDirectory")) {
          newLogicalSymbol(valueStr, aFile.isDirectory());
        } else if (nameStr.equals("exists")) {
          newLogicalSymbol(valueStr, aFile.exists());
        } else if (nameStr.equals("list")) {
          SymbolExpr xmlSym = newStringSymbol(valueStr);
          String aList[] = aFile.list();
          xmlSym.rString = "";
          if (aList != null) {
            for (int j = 0; j < aList.length; j++) {
              if (j > 0)
                xmlSym.rString
                    = new StringBuffer().append(xmlSym.rString).append(Utilities.LineSeparator).toString();
              xmlSym.rString = new StringBuffer().append(xmlSym.rString).append(aList[j]).toString();
            }
          }
        } else if (nameStr.equals("isFile")) {
          newLogicalSymbol(valueStr, aFile.isFile());
        } else if (nameStr.equals("canRead")) {
          newLogicalSymbol(valueStr, aFile.canRead());
        } else if (nameStr.equals("size")) {
          newLongSymbol(valueStr, aFile.length());
        } else if (nameStr.equals("canWrite")) {
          newLogicalSymbol(valueStr, aFile.canWrite());
        } else if (nameStr.equals("absolutePath")) {
          newStringSymbol(valueStr, aFile.getAbsolutePath());
        } else if (nameStr.equals("canonicalPath")) {
          try {
            newStringSymbol(valueStr, aFile.getCanonicalPath());
          } catch (Exception e) {
            newStringSymbol(valueStr, e.toString());
            status = saveStatus(e);
          }
        } else if (nameStr.equals("URL")) {
          try {
            URI uri = aFile.toURI();
            URL url = uri.toURL();
            newStringSymbol(valueStr, url.toString());
          } catch (Exception e) {
            newStringSymbol(valueStr, e.toString());
            status = saveStatus(e);
          }
        } else if (nameStr.equals("isResource")) {
          newLogicalSymbol(valueStr, aFile != fileSpec);
        }
      }
      saveStatus(status);
    }
  }

  private class _FileOutOperations extends AbsOptNameStringObject {
    public _FileOutOperations(Node aNode) {
      initialize(aNode);
    }

    private void _printText(String textStr, PrintStream sOut, boolean fDoNewLine) {
      if (_guiManager.collect(textStr, true))
        return;
      XMLFileGenerator.this._printText(textStr, sOut, fDoNewLine);
    }

    private void _printTextChildren(Node aNode, PrintStream sOut, boolean fDoNewLine) {
      if (_guiManager.collect(aNode))
        return;
      XMLFileGenerator.this._printTextChildren(aNode, sOut, fDoNewLine);
    }

    public int initialize(Node aNode) {
      super.initialize(aNode);
      PrintStream sOut = null;
      String nodeNameStr = aNode.getNodeName();
      if (nodeNameStr.equals(_TagDiagDebug)) {
        sOut = System.err;
        SymbolExpr debugSym = getSymbol("debug");
        if (debugSym == null)
          return saveStatus(STATUS_OKAY); // no debugging requested
        if (!debugSym.isType(ETypeString))
          return saveStatus(STATUS_NOT_STRING, "\"debug\" symbol is not a string");
        Element element = (Element)aNode;
        String tagStr = element.getAttribute("tag");
        Pattern pattern = Pattern.compile(debugSym.rString);
        Matcher matcher = pattern.matcher(tagStr);
        if (!matcher.matches())
          return saveStatus(STATUS_OKAY); // no debugging requested for this tag
      } else if (nodeNameStr.equals(_TagDiagErr)) {
        sOut = System.err;
      } else if (nodeNameStr.equals(_TagDiagOut)) {
        sOut = System.out;
      }

      if (strStr == null) {
        String exprStr = _GetAttribute(aNode, "expression");
        if (exprStr != null) {
          if (_symbolFactory.parseExpression(exprStr) == 0
              || _symbolFactory.evaluate() != 0)
            return badAttribute("expression", exprStr);
          AbstractExpr anExpr = _symbolFactory.getExpression();
          anExpr.convertToType(ETypeString);
          strStr = anExpr.rString;
        }
      }

      if (strStr != null)
        _printText(strStr, sOut, true);
      else
        _printTextChildren(aNode, sOut, true);
      return saveStatus(STATUS_OKAY);
    }
  }

  private abstract class _AbsCopyOperation extends _BasePathOperation {
    // user specified
    String rootDirStr;
    // may be null
    String pathRegexStr;
    Pattern pathPattern;
    // may be null
    String toStr;
    boolean fOverride;
    // -1 means default (Infinity)
    int maxDepth;

    protected abstract Vector _getInputList(String pathStr, String regexStr);
    protected abstract File _getInputSpec(String pathStr);
    protected abstract InputStream _getInputStream(File aSpec);
    protected int _precondition(Node aNode) {return 0;}

    public _AbsCopyOperation(Node aNode, boolean fPathIsRequired) {
      initialize(aNode, fPathIsRequired);
    }

    public int initialize(Node aNode, boolean fPathIsRequired) {
      int status = super.parseAttributes(aNode, "path", fPathIsRequired);
      if (status == STATUS_MISSING_ATTRB && fPathIsRequired)
        return status;
      switch(status) {
        case STATUS_OKAY:
        case STATUS_MISSING_ATTRB: break;
        default:
          return status;
      }

      pathRegexStr = _GetAttribute(aNode, "pathRegex");
      if (pathRegexStr != null) {
        try {
          pathPattern = Pattern.compile(pathRegexStr);
          saveStatus(STATUS_OKAY);
        } catch (Throwable t) {
          return saveStatus(t);
        }
      } else if (attrStr == null && !fPathIsRequired) {
        return missingAttribute("path");
      }

      // not too handy but is present for the sake of methods that override
      status = _precondition(aNode);
      if (status != 0)
        return status;

      Vector rsrcList = null;
      File rsrcFile = null;
      if (pathRegexStr != null) {
        rsrcList = _getInputList(attrStr, pathRegexStr);
        if (rsrcList == null || rsrcList.isEmpty()) {
          return saveStatus(STATUS_NO_SUCH_PATH, new StringBuffer().append("Failed to match \"")
                      .append(pathRegexStr).append("\"").toString());
        }
      } else {
        rsrcFile = _getInputSpec(attrStr);
        if (rsrcFile == null || !rsrcFile.exists()) {
          return saveStatus(STATUS_NO_SUCH_PATH, new StringBuffer().append("Bad path: \"")
                      .append(attrStr).append("\"").toString());
        }
      }

      toStr = _GetAttribute(aNode, "to");

      String overrideStr = _GetAttribute(aNode, "override");
      if (overrideStr != null) {
        if (_IsLogicallyFalse(overrideStr)) {
          fOverride = false;
        } else if (!_IsLogicallyTrue(overrideStr)) {
          return badAttribute("override", overrideStr);
        } else {
          fOverride = true;
        }
      }
      rootDirStr = _GetAttribute(aNode, "rootDir");
      if (rootDirStr != null) {
        File rootFile = new File(rootDirStr);
        if (rootFile.exists()) {
          if (!rootFile.isDirectory())
            return badAttribute("rootDir", rootDirStr);
        } else if (!rootFile.mkdirs())
          return saveStatus(STATUS_FAILED_OP, new StringBuffer().append("Failed to mkdir \"")
                      .append(rootDirStr).append("\"").toString());
        if (rootDirStr.length() > 0 && !rootDirStr.endsWith("/"))
          rootDirStr = new StringBuffer().append(rootDirStr).append("/").toString();

      } else
        rootDirStr = "";
      String maxDepthStr = _GetAttribute(aNode, "maxDepth");
      if (maxDepthStr != null) {
        try {
          maxDepth = Integer.parseInt(maxDepthStr);
        } catch (Exception e) {
          return badAttribute("maxDepth", maxDepthStr);
        }
      } else
        maxDepth = -1;

      if (rsrcList != null) {
        Iterator iter = rsrcList.iterator();
        while (iter.hasNext()) {
          rsrcFile = (File)iter.next();
          status = _recursiveCopy(0, rsrcFile);
          // file copies may fail even though regex match succeeds so short-circuit
          if (status != 0)
            return status;
        }
      } else {
        status = _recursiveCopy(0, rsrcFile);
        // file copies may fail even though regex match succeeds so short-circuit
        if (status != 0)
          return status;
      }

      return saveStatus(STATUS_OKAY);
    }

    private int _recursiveCopy(int depth, File rsrcSpec) {
      int status = 0;

      if (maxDepth > -1 && depth >= maxDepth)
        return status;
      // children are copied before this entry
      File[] files = rsrcSpec.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          status = _recursiveCopy(depth + 1, files[i]);
          if (status != 0)
            return status;
        }
      }
      boolean fIsFile = rsrcSpec.isFile();
      String pathStr = rsrcSpec.getPath();
      if (toStr != null) {
        if (pathPattern != null) {
          Matcher matcher = pathPattern.matcher(pathStr);
          pathStr = toStr;
          if (matcher.matches()) {
            int numGroups = matcher.groupCount();
            for (int j = numGroups; j > 0; j--) {
              pathStr = pathStr.replaceAll(new StringBuffer().append("\\\\")
                  .append(j).toString(), _EscapeMatcherGroup(matcher, j));
            }
            // the following must come after since
            // it might match the \\j above
            pathStr = pathStr.replaceAll("\\\\&", _EscapeMatcherGroup(matcher, 0));
          }
        } else {
          pathStr = toStr;
        }
      }
      File aPath = new File(new StringBuffer().append(rootDirStr)
          .append(pathStr).toString());
      File dirPath = fIsFile ? aPath.getParentFile() : aPath;
      if (dirPath != null) {
        if (dirPath.exists()) {
          if (!dirPath.isDirectory())
            return badPath(dirPath);
        } else if (!dirPath.mkdirs())
          return badPath(dirPath);
      }
      if (fIsFile && (!aPath.exists() || fOverride)) {
        InputStream is = _getInputStream(rsrcSpec);
        if (is == null)
          return badPath(rsrcSpec);
        OutputStream os;
        try {
          os = new FileOutputStream(aPath);
        } catch (FileNotFoundException e) {
          try { is.close(); } catch (IOException ioe) {}
          return badPath(aPath);
        }
        byte[] buf = new byte[1024];
        int len;
        try {
          while (true) {
            len = is.read(buf);
            if (len < 0)
              break;
            os.write(buf, 0, len);
          }
          is.close();
          os.close();
        } catch (IOException e) {
          try { is.close(); } catch (IOException ioe) {}
          try { os.close(); } catch (IOException ioe) {}
          return saveStatus(e);
        }
      }
      return 0;
    }

    protected int badPath(File aPath) {
      return saveStatus(STATUS_NO_SUCH_PATH, new StringBuffer().append("Bad path: \"")
                        .append(aPath.getPath()).append("\"").toString());
    }
  }

  private class _TruncateOperation extends _BaseFileOperation {
    public _TruncateOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      if (fileSpec.exists() && fileSpec.canWrite()) {
        String lenStr;
        long  size = 0l;
        if ((lenStr = _GetAttribute(aNode, "size")) != null) {
          try {
            size = Long.parseLong(lenStr);
            if (size < 0l) {
              badAttribute("size", lenStr);
              return;
            }
          } catch (Throwable t) {
            badAttribute("size", lenStr);
            return;
          }
        }
        try {
          if (size < fileSpec.length()) {
            RandomAccessFile randFile =
              new RandomAccessFile(fileSpec, "rw");
            randFile.setLength(size);
            randFile.close();
          }
          saveStatus(STATUS_OKAY);
        } catch (Throwable t) {
          saveStatus(STATUS_FAILED_OP, t);
        }
      } else {
        saveStatus(
          STATUS_NOT_FOUND,
          "\""+attrStr+"\" does not exist or is not writable"
        );
      }
    }
  }

  private class _BasenameOperation extends _BasePathOperation {
    public _BasenameOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      String fileSepStr = System.getProperty("file.separator");
      boolean fDoAbsPath = attrStr.indexOf(fileSepStr) == -1;
      {
        String absPathStr;
        if ((absPathStr = _GetAttribute(aNode, "absolute_path")) !=null) {
          if (_IsLogicallyFalse(absPathStr))
            fDoAbsPath = false;
          else if (_IsLogicallyTrue(absPathStr))
            fDoAbsPath = true;
          else {
            badAttribute("absolute_path", absPathStr);
            return;
          }
        }
      }
      String pathStr = fDoAbsPath ? fileSpec.getAbsolutePath() : attrStr;
      String dirStr = "";
      int lastDirSep = pathStr.lastIndexOf(fileSepStr);
      if (lastDirSep != -1) {
        dirStr = pathStr.substring(0, lastDirSep);
        pathStr = pathStr.substring(lastDirSep+1);
      }
      String extSetStr = _GetAttribute(aNode, "ext_set");
      String extStr = "";
      if (extSetStr != null) {
        String[] extSet = extSetStr.split(",");
        boolean fSawExt;
        do {
          fSawExt = false;
          for (int i = 0; i < extSet.length; i++) {
            String aString = extSet[i].trim();
            if (pathStr.endsWith(aString)) {
              extStr = aString + extStr;
              pathStr = pathStr.substring(0, pathStr.length() - aString.length());
              fSawExt = true;
            }
          }
        } while (fSawExt);
      }
      if (_optionalStringSymbol(aNode, "name", pathStr))
        return;
      if (_optionalStringSymbol(aNode, "directory", dirStr))
        return;
      if (_optionalStringSymbol(aNode, "ext", extStr))
        return;
      saveStatus(STATUS_OKAY);
    }

    private boolean _optionalStringSymbol(Node aNode, String attribStr, String valStr) {
      String nameSymStr;
      if ((nameSymStr = _GetAttribute(aNode, attribStr)) != null) {
        if (!isGoodSymbol(nameSymStr)) {
          badSymbol(nameSymStr);
          return true;
        } else {
          newStringSymbol(nameSymStr, valStr);
        }
      }
      return false;
    }
  }

  private class _StoreOperation extends _BaseFileAppendOperation {
    private boolean _fUseSysProps;

    private Set _propertiesMatching(
      Set inSet, Pattern aPattern
    ) {
      if (inSet != null) {
        for (Enumeration anEnum =
          System.getProperties().propertyNames();anEnum.hasMoreElements();) {
          String keyStr = (String)anEnum.nextElement();
          boolean fDoAdd = true;
          if (aPattern != null) {
            Matcher matcher = aPattern.matcher(keyStr);
            fDoAdd = matcher.matches();
          }
          if (fDoAdd) inSet.add(keyStr);
        }
      }
      return inSet;
    }

    private Set _symbolsMatching(Set aSet, Pattern pattern) {
      return _fUseSysProps ?
             _propertiesMatching(aSet, pattern) :
             _symbolFactory.symbolsMatching(aSet, pattern);
    }

    private Properties _propertiesAsProperties(
      Properties props, Set aSet
    ) {
      if (props == null) {
        props = new Properties();
      }
      Properties sysProps = System.getProperties();
      if (aSet == null) {
        return sysProps;
      }
      String keyStr, valStr;
      for (Iterator iterator = aSet.iterator();iterator.hasNext();) {
        keyStr = (String)iterator.next();
        if ((valStr = sysProps.getProperty(keyStr)) != null) {
          props.setProperty(keyStr, valStr);
        }
      }
      return props;
    }

    private Properties _symbolsAsProperties(Set aSet) {
      return _fUseSysProps ?
             _propertiesAsProperties(null, aSet) :
             _symbolFactory.symbolsAsProperties(null, aSet);
    }

    public _StoreOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      String qualStr = XMLSupport.GetTextChildren(aNode);
      _fUseSysProps = qualStr != null && qualStr.trim().equals("sysproperty");
      String hdrStr = _GetAttribute(aNode, "header");
      try {
        TreeSet aSet = new TreeSet();
        boolean fHaveQual = false;
        String listStr = _GetAttribute(aNode, "list");
        if (listStr != null) {
          fHaveQual = true;
          String[] lists = listStr.split("[^a-zA-Z0-9_]");
          for (int i = 0; i < lists.length; i++) {
            aSet.add(lists[i].trim());
          }
        }
        String regexStr = _GetAttribute(aNode, "regex");
        if (regexStr != null) {
          fHaveQual = true;
          Pattern pattern = Pattern.compile(regexStr);
          _symbolsMatching(aSet, pattern);
        }
        if (!fHaveQual) {
          aSet = null;
        }
        FileOutputStream fileOut = new FileOutputStream(fileSpec, fDoAppend);
        Properties outProps = _symbolsAsProperties(aSet);
        outProps.store(fileOut, hdrStr);
        fileOut.flush();
        fileOut.close();
      } catch (Throwable t) {
        saveStatus(STATUS_FAILED_OP, t);
      }
    }
  }

  private class _LoadOperation extends _BaseFileOperation {
    public _LoadOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      String qualStr = XMLSupport.GetTextChildren(aNode);
      boolean fUseSysProps = qualStr != null &&
                             qualStr.trim().equals("sysproperty");
      try {
        InputStream is = null;
        if (fileSpec.canRead()) {
          is = new FileInputStream(fileSpec);
        } else {
          is = XMLFileGenerator.class
                 .getClassLoader()
                   .getResourceAsStream(attrStr);
          if (is == null) {
            saveStatus(
              STATUS_NOT_FOUND,
              "\""+attrStr+"\" does not exist or cannot be read"
            );
            return;
          }
        }
        Properties inProps = new Properties();
        try {
          inProps.load(is);
        } finally {
          is.close();
        }
        if (fUseSysProps) {
          System.getProperties().putAll(inProps);
        } else {
          _symbolFactory.processPropertyArgs(inProps);
        }
      } catch (Throwable t) {
        saveStatus(STATUS_FAILED_OP, t);
      }
    }
  }

  private class _CloseOperation extends _BaseFileAppendOperation {
    public _CloseOperation(Node aNode) {
      super();
      _initialize(aNode);
    }

    private int _initialize(Node aNode) {
      String refStr = _GetAttribute(aNode, "ref");
      if (refStr != null) {
        BufferedReader buffReader = (BufferedReader)_readFileList.get(refStr);
        if (buffReader != null) {
          try { buffReader.close(); } catch (IOException ioe) {}
          _readFileList.remove(refStr);
          return saveStatus(STATUS_OKAY);
        }
        PrintStream sOut = (PrintStream)_writeFileList.get(refStr);
        if (sOut != null) {
          sOut.close();
          _writeFileList.remove(refStr);
          return saveStatus(STATUS_OKAY);
        }
        return saveStatus(STATUS_NO_SUCH_REF, "ref \""+refStr+"\" not found");
      }
      return 0;
    }
  }

  private class _WriteOperation extends _BaseFileAppendOperation {
    public _WriteOperation(Node aNode) {
      super();
      fDoAppend = true;
      if (parseAttributes(aNode) != 0) return;
      String strStr;
      PrintStream sOut = null;
      String refStr = _GetAttribute(aNode, "ref");
      if (refStr != null) {
        sOut = (PrintStream)_writeFileList.get(refStr);
      }
      if (sOut == null) {
        try {
          FileOutputStream fileOut = new FileOutputStream(fileSpec, fDoAppend);
          sOut = new PrintStream(fileOut);
          if (refStr != null) {
            _writeFileList.put(refStr, sOut);
          }
        } catch (Throwable t) {
          saveStatus(STATUS_FAILED_OP, t);
          return;
        }
      }
      String optStr = _GetAttribute(aNode, "options");
      boolean fAddNewLine = false;
      if (optStr != null) {
        String[] options = optStr.split("[^a-zA-Z0-9_]");
        for (int i = 0; i < options.length; i++) {
          String option = options[i].trim().toLowerCase();
          if (option.equals("newline")) {
            fAddNewLine = true;
          }
        }
      }
      try {
        strStr = _GetAttribute(aNode, "string");
        if (strStr == null) {
          String symStr = _GetAttribute(aNode, "name");
          if (symStr != null) {
            SymbolExpr exprSym = getSymbol(symStr);
            if (exprSym != null) {
              if (!exprSym.isType(ETypeString) ||
                  !exprSym.canEvaluate()) {
                badSymbol(symStr);
                if (refStr == null) {
                  sOut.close();
                }
                return;
              }
              strStr = exprSym.rString;
            }
          }
        }
        if (strStr != null) {
          _printText(strStr, sOut, fAddNewLine);
        } else {
          _printTextChildren(aNode, sOut, fAddNewLine);
        }
        saveStatus(STATUS_OKAY);
        if (refStr == null) {
          sOut.close();
        }
      } catch (Throwable t) {
        saveStatus(STATUS_FAILED_OP, t);
        if (refStr == null) {
          sOut.close();
        }
      }
    }
  }

  private class _ReadOperation extends AbsNameObject {
    public _ReadOperation(Node aNode) {
      super();
      _initialize(aNode);
    }

    private void _initialize(Node aNode) {
      if (super.initialize(aNode) != 0) return;
      String numLinesStr;
      long numLines = 1;
      {
        if ((numLinesStr = _GetAttribute(aNode, "numLines")) != null) {
          try {
            numLines = Long.parseLong(numLinesStr);
          } catch (Exception ex) {
            badAttribute("numLines", numLinesStr);
            return;
          }
        }
        long lastLines = 0;
        String lastLinesStr = null;
        if (numLinesStr == null) {
          if ((lastLinesStr = _GetAttribute(aNode, "lastLines")) != null) {
            try {
              lastLines = Long.parseLong(lastLinesStr);
            } catch (Exception ex) {
              badAttribute("lastLines", lastLinesStr);
              return;
            }
          }
        }
        {
          String haveEOFStr;
          if ((haveEOFStr = _GetAttribute(aNode, "haveEOF")) != null &&
              !isGoodSymbol(haveEOFStr)) {
            badAttribute("haveEOF", haveEOFStr);
            return;
          }
          String numReadStr;
          if ((numReadStr = _GetAttribute(aNode, "numRead")) != null &&
              !isGoodSymbol(numReadStr)) {
            badAttribute("numRead", numReadStr);
            return;
          }
          String pathStr;
          BufferedReader buffReader = null;
          boolean fOldReader = false;
          String refStr = _GetAttribute(aNode, "ref");
          if (refStr != null) {
            buffReader = (BufferedReader)_readFileList.get(refStr);
            fOldReader = buffReader != null;
          }
          if (buffReader == null) {
            if ((pathStr = _GetAttribute(aNode, "path")) == null) {
              missingAttribute("path");
              return;
            }
            // resource indicates whether to prefer a file or resource.
            //   Default is 'last' which means: 'get file if it exists, if not
            // get resource, if there is no resource, we lose!'
            int rsrcInt = _RSRC_LAST_INT_;
            {
              String rsrcStr;
              if ((rsrcStr = _GetAttribute(aNode, "resource")) != null) {
                if (rsrcStr.equals("first")) {
                  rsrcInt = _RSRC_FIRST_INT_;
                } else if (rsrcStr.equals("last")) {
                  rsrcInt = _RSRC_LAST_INT_;
                } else if (rsrcStr.equals("ignore")) {
                  rsrcInt = _RSRC_IGNORE_INT_;
                } else if (rsrcStr.equals("only")) {
                  rsrcInt = _RSRC_ONLY_INT_;
                } else {
                  badAttribute("resource", rsrcStr);
                  return;
                }
              }
            }
            File aFile = new File(pathStr);
            boolean fNeedFStrm = false;
            InputStream iStream = null;
            if (rsrcInt != _RSRC_IGNORE_INT_) {
              InputStream iRsrcStream = null;
              // try for file first
              File rsrcFile =
                ClassLoaderExtension.FileFor(pathStr, true);
              if (rsrcFile != null && rsrcFile.isFile()) {
                try {
                  iRsrcStream =
                    ClassLoaderExtension.GetInputStream(rsrcFile);
                } catch (Throwable t) {}
              }
              // try from zip resource
              if (iRsrcStream == null) {
                try {
                  ZipFileResource zipFile =
                    new ZipFileResource(System.getProperty("java.class.path"));
                  rsrcFile = zipFile.fileFor(pathStr);
                  if (rsrcFile != null && rsrcFile.isFile()) {
                    iRsrcStream =
                      zipFile.getInputStream(rsrcFile);
                  }
                } catch (Throwable t) {}
              }
              if (rsrcFile != null) {
                switch (rsrcInt) {
                case _RSRC_FIRST_INT_:
                  if (iRsrcStream != null) {
                    iStream = iRsrcStream;
                  } else {
                    // no resource stream, fall back to the file
                    fNeedFStrm = true;
                  }
                  break;
                case _RSRC_LAST_INT_:
                  if (aFile.isFile()) {
                    // use local file first
                    fNeedFStrm = true;
                    if (iRsrcStream != null) {
                      try { iRsrcStream.close(); } catch (IOException ioe) {}
                    }
                  } else {
                    iStream = iRsrcStream;
                  }
                  break;
                case _RSRC_ONLY_INT_:
                  iStream = iRsrcStream;
                  break;
                default:
                  // case IGNORE
                  // this won't happen
                  break;
                }
              } else {
                switch (rsrcInt) {
                case _RSRC_FIRST_INT_:
                  // no resource found, use the file
                  fNeedFStrm = true;
                  break;
                case _RSRC_LAST_INT_:
                  // no resource found, use the file
                  fNeedFStrm = true;
                  break;
                default:
                  // case ONLY fails below, as no stream was acquired
                  break;
                }
              }
            } else {
              // resources are being ignored, use the file
              fNeedFStrm = true;
            }

            if (fNeedFStrm && aFile.isFile()) {
              try {
                iStream = new FileInputStream(aFile);
              } catch (FileNotFoundException fnfe) {}
            }

            if (iStream == null) {
              saveStatus(
                STATUS_NO_SUCH_PATH,
                "\""+pathStr+"\" does not exist or cannot be read"
              );
              return;
            }
            buffReader = new BufferedReader(new InputStreamReader(iStream));
          }
          boolean fCacheReader = (refStr != null &&
                                  numLinesStr == null &&
                                  lastLinesStr == null);
          if (fCacheReader && !fOldReader) {
            _readFileList.put(refStr, buffReader);
          }

          String readStr = null;
          boolean fHaveEOF;
          long    numRead = 0;
          {
            if (lastLines <= 0l) {
              boolean fDoForever = numLines < 1l;
              fHaveEOF = false;
              while (fDoForever || numLines > 0l) {
                try {
                  String aString = buffReader.readLine();
                  if (aString != null) {
                    if (readStr == null) {
                      readStr = aString;
                    } else {
                      readStr += Utilities.LineSeparator + aString;
                    }
                  } else {
                    fHaveEOF = true;
                    break;
                  }
                } catch (IOException ioe) {
                  break;
                }
                numLines--;
                numRead++;
              }
            } else {
              fHaveEOF = true;
              Vector stringList = new Vector();
              try {
                String aString;
                while ((aString = buffReader.readLine()) != null) {
                  if (stringList.size() == lastLines)
                    stringList.remove(0);
                  stringList.add(aString);
                }
              } catch (IOException ioe) {}
              int listSize = stringList.size();
              numRead = listSize;
              for (int i = 0;i < listSize;i++) {
                String aString = (String)stringList.get(i);
                if (readStr == null) {
                  readStr = aString;
                } else {
                  readStr += Utilities.LineSeparator + aString;
                }
              }
            }
          }
          // On end of file, or when a new reader is not cached, the reader is closed; a cached
          // reader is dropped at end of file. A later read with the same ref then reopens from path.
          if (fHaveEOF || !(fCacheReader || fOldReader)) {
            try { buffReader.close(); } catch (IOException ioe) {}
            if (fCacheReader) {
              _readFileList.remove(refStr);
            }
          }
          newStringSymbol(symStr, (readStr != null) ? readStr : "");
          if (numReadStr != null) {
            newLongSymbol(numReadStr, numRead);
          }
          if (haveEOFStr != null) {
            newLogicalSymbol(haveEOFStr, fHaveEOF);
          }
        }
      }
      saveStatus(STATUS_OKAY);
    }
  }

  // Base Object for nodes that specify a path
  private abstract class _BasePathOperation extends _BasePathObject {
    private _BasePathOperation() {
      super();
    }

    int parseAttributes(Node aNode) {
      int retVal;
      if ((retVal =
             parseAttributes(aNode, "path")
          ) != 0) {
        return retVal;
      }
      return 0;
    }

    int parseAttributes(Node aNode, boolean fAttribIsRequired) {
      int retVal;
      if ((retVal =
             parseAttributes(aNode, "path", fAttribIsRequired)
          ) != 0) {
        return retVal;
      }
      return 0;
    }
  }

  // Base Object for object which write to a file
  private abstract class _BaseFileAppendOperation extends _BaseFileOperation {
    boolean fDoAppend;

    private _BaseFileAppendOperation() {
      super();
    }

    int parseAttributes(Node aNode) {
      // "append" is a logical attribute on _BaseFileAppendOperation objects.
      // It indicates that text should be appended to the file instead of
      // the default of overwriting the file. Default is "false"
      int retVal;
      if ((retVal =
             super.parseAttributes(aNode)
          ) != 0) {
        return retVal;
      }
      String appendStr;
      if ((appendStr = _GetAttribute(aNode, "append")) != null) {
        if (_IsLogicallyFalse(appendStr)) {
          fDoAppend = false;
        } else if (_IsLogicallyTrue(appendStr)) {
          fDoAppend = true;
        } else {
          return badAttribute("append", appendStr);
        }
      }
      return 0;
    }
  }

  // Base Object for nodes that specify a file
  private abstract class _BaseFileOperation extends _BasePathObject {
    private _BaseFileOperation() {
      super();
    }

    int parseAttributes(Node aNode) {
      // the path comes from the "file" attribute
      int retVal;
      if ((retVal =
             parseAttributes(aNode, "file")
          ) != 0) {
        return retVal;
      }
      if (fileSpec.exists() && !fileSpec.isFile()) {
        return saveStatus(
          STATUS_NOT_FILE,
          "\""+attrStr+"\" is not a file"
        );
      }
      return 0;
    }
  }

// Classes *********************************************************************

// NOTE: Elements of the following fall into two categories, those with an "ref"
// attribute and those without (hereafter called REFERENCED and NON_REFERENCED,
// respectively).  Generally (with one exception) REFERENCED elements (which
// return a reference Id to reference that element as a return value) have
// asynchronous behavior while NON_REFERENCED elements (which do not return a
// reference id) are synchronous.  For NON_REFERENCED elements, the timeout
// attribute has the following semantics:
//   >=  0  means block until usurped (via "notify/interrupt/etc.) or running
//          process terminates.
//   < 0  means block until running process terminates (equivalent to omitted).

/**
 * Adapter to allow uniform treatment of process objects
 *
 */
private abstract class _BaseRunnableObject {

  String refStr;
  boolean fIsRunning;

  /**
   * Parse the attributes that many of the operations use.
   */
  int parseAttributes (Node aNode)
  {
    refStr = _GetAttribute (aNode,"ref");
    if (refStr != null) refStr = refStr.trim();
    return saveStatus(STATUS_OKAY);
  }

}

/**
 * Adapter to allow uniform treatment of process objects
 *
 */
private abstract class _BaseProcessObject extends _BaseRunnableObject {

	/**
	 * This process object
	 */
	_ExecProcessOperation execProc;
	/**
	 * The underlying Java process object
	 */
	Process process;
	/**
	 * The exit code
	 */
	int exitCode;

	/**
	 * Parse the attributes that many of the operations use.
	 */
	int parseAttributes (Node aNode)
	{
		super.parseAttributes(aNode);
		// Get the process object.
		if (refStr != null) {
			execProc = (_ExecProcessOperation) _processList.get(refStr);
			if (execProc != null) {
				process = execProc.process;
				checkProcessStatus();
			}
		}
		return saveStatus(STATUS_OKAY);
	}

	/**
	 * Interrogate the status of the running process (if any).
	 */
	void checkProcessStatus()
	{
		if (process != null) {
				fIsRunning = true;
				exitCode = -1;
				try {
					exitCode = process.exitValue();
					fIsRunning = false;
				}
				catch (Throwable t) {
					// (Silently) ignore, and assume the process is still running
				}
		}
	}

}

/**
 * Forcefully kill a process
 *
 */
private class _KillOperation extends _BaseProcessObject {
  /**
   * Class constructor
   */
  public _KillOperation (Node aNode) { super(); parseAttributes(aNode); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

    // Get the process object.
    if (refStr == null) {
      return missingAttribute("ref");
    } else if (execProc == null) {
		return saveStatus(STATUS_NO_SUCH_REF,
			"ref \""+refStr+"\" not found");
    }
    // Execute the request.
    execProc.terminate(0L); // Forcibly terminate the process
    _processList.remove(refStr); // Remove process from the reference table
    return 0;

  }

}

/**
 * Wait for a child process ot complete using <tt>Runtime.exec()</tt>
 *
 */
private class _WaitOperation extends _BaseTimeoutProcessOperation {
  /**
   * Class constructor
   */
  public _WaitOperation (Node aNode) { super(); parseAttributes(aNode); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

      // Handle "non-referenced" cases (process should be running).
      if (process != null) {
          if (fIsRunning) synchronized (process) {
	      try { if (timeout < 0) process.waitFor(); else process.wait(timeout); }
              catch (Throwable t) { }
          }
          // An ended process has its copiers joined, so its captured output is complete.
          execProc.checkProcessStatus();
          if (!execProc.fIsRunning) execProc.terminate(0);
      } else if (timeout > 0) synchronized (this) {
        try { this.wait(timeout); }
        catch (Throwable t) { }
      }

      return 0;
  }

}

/**
 * Interrogate the status (exit code) of an external process
 *
 */
private class _ProcessInfoOperation extends _BaseProcessObject {
  /**
   * Class constructor
   */
  public _ProcessInfoOperation (Node aNode) { super(); parseAttributes(aNode); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

    // Get the process object.
    if (refStr == null) {
      return missingAttribute("ref");
    } else if (execProc == null) {
		return saveStatus(STATUS_NO_SUCH_REF,
			"ref \""+refStr+"\" not found");
    }

    String exitCodeStr = _GetAttribute(aNode,"exitcode");
    String isAliveStr = _GetAttribute(aNode,"is_running");

    if (exitCodeStr == null && isAliveStr == null) {
		return saveStatus(STATUS_MISSING_ATTRB,
			"Either exitcode or is_running must be specified");
    }

    // Process request, assigning results if required.
    if (exitCodeStr != null) {
      if (!isGoodSymbol(exitCodeStr)) return badSymbol(exitCodeStr);
      newLongSymbol(exitCodeStr,exitCode);
    }
    if (isAliveStr != null) {
      if (!isGoodSymbol(isAliveStr)) return badSymbol(isAliveStr);
      newLogicalSymbol(isAliveStr,fIsRunning);
    }

    return 0;

  }

}

private class _GetEnvpOperation extends AbsNameObject
{

public _GetEnvpOperation (Node aNode)
{
  super();

  initialize(aNode);

}

public int initialize (Node aNode)
{
  int status = super.initialize(aNode);
  if (status != 0) return status;

  // Parse parameters.
  String valueStr = _GetAttribute(aNode,"value");
  if (valueStr == null) return missingAttribute("value");
  if (valueStr != null && !isGoodSymbol(valueStr)) return badSymbol(valueStr);

  // Optional symbols.
  String existsStr = _GetAttribute(aNode,"exists");
  if (existsStr != null && !isGoodSymbol(existsStr)) return badSymbol(existsStr);

  // Get property value (if any).
  String propStr = (String) _execProc.envGet(symStr);
  boolean fExists = (propStr != null);
  newStringSymbol(valueStr,(fExists ? propStr : ""));
  if (existsStr != null) newLogicalSymbol(existsStr,fExists);

  return 0;

}

}

/**
 * Adapter to allow uniform treatment of file path attributes
 *
 */
private abstract class _BasePathObject {

  String attrStr;
  File fileSpec;

  abstract int parseAttributes (Node aNode);

  int parseAttributes (Node aNode, String attribStr)
  {
    return parseAttributes(aNode, attribStr, true);
  }

  /**
   * Read the path from the attribute, or else evaluate it from the
   * attribute with the "Expr" suffix.
   */
  int parseAttributes (Node aNode, String attribStr, boolean fAttribIsRequired)
  {
    if ((attrStr = _GetAttribute(aNode,attribStr)) == null) {
      if ((attrStr = _GetAttribute(aNode,attribStr+"Expr")) == null)
        return (fAttribIsRequired ? missingAttribute(attribStr) : STATUS_MISSING_ATTRB);
      if (_symbolFactory.parseExpression(attrStr) == 0 ||
          _symbolFactory.evaluate() != 0)
        return badAttribute(attribStr+"Expr", attrStr);
      AbstractExpr anExpr = _symbolFactory.getExpression();
      anExpr.convertToType(ETypeString);
      attrStr = anExpr.rString;
    }
    fileSpec = new File(attrStr);
    return saveStatus(STATUS_OKAY);
  }

}

private class _ExecJMainOperation extends _BaseTimeoutJMainOperation
{

  private String _exitCodeStr;
  private Class _jMainClass;
  private Method _mainMethod;
  private String[] _mainArgs;

class _ExecJMainRunnable implements Runnable
{

private Object _killSemaphore = new Object();
private Exception _exception;
private Thread _thread;
private ThreadGroup _group;

public void run ()
{

  try {

    Runnable killRunnable = new _KillRunnable();
    Thread killThread = new Thread (killRunnable);
    killThread.setDaemon (true);
    killThread.start();

    Object[] args = {_mainArgs};
    try {
      _mainMethod.invoke (_jMainClass, args);
    }
    catch (Exception e) {
      Throwable cause = e.getCause();
      if (cause == null || !(cause instanceof ThreadDeath))
        _exception = e;
    }

  }
  catch (Exception e)
  {
    _exception = e;
  }

}

/** ************************************************************************
 * Thread that exits the VM if the main thread is still running when killed.
 *
 */
private class _KillRunnable implements Runnable
{

public void run ()
{

  synchronized (_killSemaphore) {

    try { _killSemaphore.wait(); }
    catch (InterruptedException e) { }

    // If main still runs when kill() wakes this thread, System.exit(0) from this managed thread
    // group makes WrappedSecurityMgr.checkExit stop the group's threads (the engine goes on).
    if (_thread.isAlive())
      System.exit(0);

  }

}

}

_ExecJMainRunnable ()
{
  super();
  _thread = WrappedSecurityMgr.GetManager().newManagedThread(this);
  _group = _thread.getThreadGroup();
}

void kill ()
{
  synchronized (_killSemaphore) {
    _killSemaphore.notify();
  }
}

Thread thread ()
{
  return _thread;
}

Exception exception ()
{
  return _exception;
}

int exitStatus ()
{
  Integer exitStatus = WrappedSecurityMgr.GetManager().getExitStatus(_group);
  if (exitStatus != null)
    return exitStatus.intValue();
  return 0;
}

}

public _ExecJMainOperation (Node aNode)
{
  super();

  if (parseAttributes(aNode) == 0) execute();
  
}

int parseArgExprAttributes (String varExprStr, Node aNode)
{
  if (_symbolFactory.parseExpression(varExprStr) == 0 ||
    _symbolFactory.evaluate() != 0) {
    return badAttribute("argExpr", varExprStr);
  }

  AbstractExpr varExpr = _symbolFactory.getExpression();
  if (varExpr == null)
    return badAttribute("argExpr", varExprStr);
  
  if (varExpr.isType(ETypeArray)) {
    _mainArgs = ArrayExpr.ToStringArray (varExpr);
    return 0;
  }

  return parseArgAttributes(varExpr.valueString(), aNode);
}

int parseArgAttributes (String varLine, Node aNode)
{
  boolean fKeepNL = false;
  String keepNLStr = _GetAttribute(aNode,"keepNewlines");
  if (keepNLStr != null) {
    if (_IsLogicallyFalse(keepNLStr)) fKeepNL = false;
    else if (_IsLogicallyTrue(keepNLStr)) fKeepNL = true;
    else return badAttribute("keepNewlines",keepNLStr);
  }
  if (fKeepNL) {
    _mainArgs = varLine.split(Utilities.LineSeparator);
  }
  else {
    // Splits on whitespace runs, ends trimmed: "  a  b\tc " gives ["a","b","c"]; blank gives none.
    _mainArgs = (varLine.trim().length() == 0) ? new String[0] : varLine.trim().split("\\s+");
  }

  return 0;
}

int _precondition (Node aNode)
{
  _JarLoadOperation jload = new _JarLoadOperation ();
  int status = jload.initialize(aNode,false);
  switch (status) {
  case STATUS_MISSING_ATTRB:
  case STATUS_OKAY:
    return 0;
  default:
    return saveStatus(status);
  }
}

int parseAttributes (Node aNode)
{
  int status = super.parseAttributes (aNode);
  if (status != 0) return status;

  // Verify that the reference ID has not already been used.
  if (runnable != null) {
      return saveStatus(STATUS_REF_EXISTS,
                  "ref \""+refStr+"\" has a previous java main");
  }

  String classStr = _GetAttribute(aNode,"class");
  if (classStr == null)
    return missingAttribute("class");

  status = _precondition (aNode);
  if (status != 0) return status;

  try
  {
    _jMainClass = XMLFileGenerator.class.getClassLoader().loadClass (classStr);
    Class[] argsClasses = {String[].class};
    _mainMethod = _jMainClass.getMethod ("main", argsClasses);
    int modifiers = _mainMethod.getModifiers();
    if (!Modifier.isPublic (modifiers) || !Modifier.isStatic (modifiers))
      return badAttribute("class",classStr);
  }
  catch (Throwable t)
  {
    return saveStatus(STATUS_BAD_ATTRB,t);
  }

  String argExprStr = _GetAttribute(aNode, "argExpr");
  if (argExprStr != null) {
    status = parseArgExprAttributes(argExprStr, aNode);
    if (status != 0) return status;
  }
  if (_mainArgs == null) {
    String mainArgsStr = _GetAttribute(aNode,"argString");
    if (mainArgsStr != null) {
      status = parseArgAttributes(mainArgsStr, aNode);
      if (status != 0) return status;
    }
  }
  if (_mainArgs == null) {
    String mainArgsStr = XMLSupport.GetTextChildren(aNode,true);
    if (mainArgsStr != null) {
      status = parseArgAttributes(mainArgsStr, aNode);
      if (status != 0) return status;
    }
  }
  if (_mainArgs == null)
    _mainArgs = new String[0];

  // Optional symbol to receive the exit status
  _exitCodeStr = _GetAttribute(aNode,"exitcode");
  if (_exitCodeStr != null && !isGoodSymbol(_exitCodeStr))
    return badAttribute(STATUS_BAD_SYM_NAME,"exitcode",_exitCodeStr);

  return saveStatus(STATUS_OKAY);
}

int execute ()
{
  Thread thread = null;

  try
  {
    runnable = new _ExecJMainRunnable ();
    thread = runnable.thread();
    thread.start();
  }
  catch (Throwable t)
  {
    return saveStatus(STATUS_FAILED_OP, t);
  }

  if (refStr == null) try // Must wait for thread to complete if no reference ID
  {
    checkThreadStatus();
    if (fIsRunning)
    {
      if (timeout < 0)
        thread.join(0);
      else
        thread.join(timeout);
      checkThreadStatus();
    }

    // Runs after the join, so a thread that outlived the timeout is stopped through the
    // System.exit path in _KillRunnable; a finished thread just releases its kill thread.
    runnable.kill();

    if (_exitCodeStr != null)
      newLongSymbol(_exitCodeStr, runnable.exitStatus());

    Exception e = runnable.exception();
    if (e != null) return saveStatus(STATUS_FAILED_OP,e);
  }
  catch (Throwable t)
  {
    return saveStatus(STATUS_FAILED_OP,t);
  }
  else _threadList.put(refStr, runnable);

  return saveStatus(STATUS_OKAY);
}

}

private abstract class _BaseTimeoutJMainOperation extends _BaseJMainObject {

  /**
   * Number of milliseconds to wait for the thread to complete
   */
  long timeout = -1;

  /**
   * Parse the attributes that execution operations use.
   */
  int parseAttributes (Node aNode)
  {
    int retVal = super.parseAttributes(aNode);
    if (retVal != 0) return retVal;

    String timeoutStr = _GetAttribute(aNode,"timeout");
    if (timeoutStr != null) {
      try { timeout = Long.parseLong(timeoutStr); }
      catch (Throwable t) { return badAttribute("timeout",timeoutStr); }
    }

    return 0;
  }

}

/**
 * Adapter to allow uniform treatment of Java main thread objects
 *
 */
private abstract class _BaseJMainObject extends _BaseRunnableObject {

	_ExecJMainOperation._ExecJMainRunnable runnable;

	/**
	 * Parse the attributes that many of the operations use.
	 */
	int parseAttributes (Node aNode)
	{
		super.parseAttributes(aNode);
		// Get the thread object.
		if (refStr != null) {
			runnable = (_ExecJMainOperation._ExecJMainRunnable) _threadList.get(refStr);
			checkThreadStatus();
		}
		return saveStatus(STATUS_OKAY);
	}

	/**
	 * Interrogate the status of the running thread (if any).
	 */
	void checkThreadStatus() {
		if (runnable != null) {
			fIsRunning = runnable.thread().isAlive();
		}
	}

}

/**
 * Wait for a Java main thread to complete
 *
 */
private class _WaitJMainOperation extends _BaseTimeoutJMainOperation {
  /**
   * Class constructor
   */
  public _WaitJMainOperation (Node aNode) { super(); int status = parseAttributes(aNode); if (status == 0) execute(); }

  /**
   * Parse and execute the operation
   */
  int parseAttributes (Node aNode)
  {
    int status = super.parseAttributes(aNode);
    if (status == 0 && refStr == null) {
      	return missingAttribute("ref");
    }
    return status;
  }

  /**
   * Wait for the referenced thread, then kill it
   */
  int execute ()
  {
    try
    {
      checkThreadStatus();
      if (fIsRunning)
      {
        Thread thread = runnable.thread();
        if (timeout < 0)
          thread.join();
        else
          thread.join(timeout);
        checkThreadStatus();
      }

      runnable.kill();
    }
    catch (Throwable t) {
      return saveStatus(STATUS_FAILED_OP, t);
    }

    return 0;
  }

}

/**
 * Interrogate the status (exit code) of a Java main thread
 *
 */
private class _JMainInfoOperation extends _BaseJMainObject {

	/**
	 * Class constructor
	 */
	public _JMainInfoOperation (Node aNode) { super(); parseAttributes(aNode); }

	/**
	 * Parse and execute the operation
	 */
	int parseAttributes (Node aNode)
	{
		int retVal = super.parseAttributes(aNode);
		if (retVal != 0) return retVal;

		// Get the thread object.
		if (refStr == null) {
		  return missingAttribute("ref");
		} else if (runnable == null) {
			return saveStatus(STATUS_NO_SUCH_REF,
				"ref \""+refStr+"\" not found");
		}

		String exitCodeStr = _GetAttribute(aNode,"exitcode");
		String isAliveStr = _GetAttribute(aNode,"is_running");

		if (exitCodeStr == null && isAliveStr == null) {
			return saveStatus(STATUS_MISSING_ATTRB,
				"Either exitcode or is_running must be specified");
		}

		// Process request.
		if (exitCodeStr != null) {
			if (!isGoodSymbol(exitCodeStr))
				return badSymbol(exitCodeStr);
			newLongSymbol(exitCodeStr,runnable.exitStatus());
		}
		if (isAliveStr != null) {
			if (!isGoodSymbol(isAliveStr))
				return badSymbol(isAliveStr);
			newLogicalSymbol(isAliveStr,fIsRunning);
		}

		return 0;

	}

}

/**
 * Forcefully kill a procedural (Java) thread
 *
 */
private class _KillJMainOperation extends _BaseJMainObject {

	/**
	 * Class constructor
	 */
	public _KillJMainOperation (Node aNode) {
		super();
		int status = parseAttributes(aNode);
		if (status == 0)
			execute();
	}

	/**
	 * Parse and execute the operation
	 */
	int parseAttributes (Node aNode) {
		int retVal = super.parseAttributes(aNode);
		if (retVal != 0)
			return retVal;
		// Get the thread object.
		if (refStr == null) {
			return missingAttribute("ref");
		} else if (runnable == null) {
			return saveStatus(STATUS_NO_SUCH_REF,
					"ref \""+refStr+"\" not found");
		}
		return 0;

	}

	void execute () {
		runnable.kill(); // Forcibly terminate the thread
		_threadList.remove(refStr); // Remove thread from the reference table
	}

}

private class _UnsetEnvpOperation
{
	public _UnsetEnvpOperation(Node aNode)
	{
		_initialize(aNode,_execProc);
	}

	_UnsetEnvpOperation(Node aNode, _ExecProcessOperation execProc)
	{
		_initialize(aNode,execProc);
	}

	private int _initialize(Node aNode, _ExecProcessOperation execProc)
	{
		String listStr = _GetAttribute(aNode,"list");

		if (listStr == null)
			return missingAttribute("list");

		String[] keyList = listStr.split(",");
		for (int i = 0; i < keyList.length; i++)
			execProc.envRemove(keyList[i]);

		return 0;
	}

}

private class _SetEnvpOperation
{
	public _SetEnvpOperation(Node aNode)
	{
		_initialize(aNode,_execProc);
	}

	_SetEnvpOperation(Node aNode, _ExecProcessOperation execProc)
	{
		_initialize(aNode,execProc);
	}

	private int _initialize(Node aNode, _ExecProcessOperation execProc)
	{
	String nameStr = _GetAttribute(aNode,"name");

		if (nameStr == null)
			return missingAttribute("name");

	String valueStr = _GetAttribute(aNode,"value");

		if (valueStr == null)
			return missingAttribute("value");

		execProc.envAdd(nameStr,valueStr);

		return 0;
	}

}

private class _WriteThread extends _IOThread
{
	OutputStream oStream;
	Writer outWriter;
	SymbolExpr outNameSym;

	_WriteThread(InputStream iStream, Writer outWriter, SymbolExpr outNameSym)
	{
		super();
		buffReader = new BufferedReader(new InputStreamReader(iStream));
		buffWriter = new BufferedWriter(outWriter);
		this.outWriter = outWriter;
		this.outNameSym = outNameSym;
	}

	_WriteThread(InputStream iStream, OutputStream oStream)
	{
		this(iStream,new OutputStreamWriter(oStream),null);
		this.oStream = oStream;
	}

	void readProc()
	{
		if (outNameSym != null)
		{
		StringWriter strWriter = (StringWriter)outWriter;

			outNameSym.rString = strWriter.toString();
		}
	}

	void cleanUp()
	{
		try
		{
			buffReader.close();
			// standard streams are left open
			if (oStream == null)
				buffWriter.close();
		}
		catch (Throwable t)
		{}
	}

}

private class _ReadThread extends _IOThread
{
	InputStream iStream;

	_ReadThread(OutputStream oStream, Reader inReader)
	{
		super();
		buffReader = new BufferedReader(inReader);
		buffWriter = new BufferedWriter(new OutputStreamWriter(oStream));
	}

	_ReadThread(OutputStream oStream, InputStream iStream)
	{
		this(oStream,new InputStreamReader(iStream));
		this.iStream = iStream;
	}

	void cleanUp()
	{
		try
		{
			if (iStream == null)
				buffReader.close();
			buffWriter.close();
		}
		catch (Throwable t)
		{}
	}

}

private abstract class _IOThread extends Thread
{
	BufferedReader buffReader;
	BufferedWriter buffWriter;
	boolean fDoRun = true;

	_IOThread()
	{
		setDaemon(true);
	}

	synchronized void stopThread()
	{
		fDoRun = false;
	}

	public void joinThread() throws Exception
	{
		if (isAlive())
			super.join();
	}

	public void run()
	{
		try
		{
			String line = null;

			while ((line = buffReader.readLine()) != null)
			{
				buffWriter.write(line + Utilities.LineSeparator);
				buffWriter.flush();
				readProc();

				if (!fDoRun)
					break;
			}

			cleanUp();
		}
		catch (Throwable t)
		{}
	}

	void readProc() {}

	abstract void cleanUp();

}

private abstract class _BaseTimeoutProcessOperation extends
	_BaseProcessObject
{
	long timeout = -1;

	private _BaseTimeoutProcessOperation()
	{
		super();
	}

	int parseAttributes(Node aNode)
	{
	int retVal = super.parseAttributes(aNode);

		if (retVal != 0)
			return retVal;

	String timeoutStr = _GetAttribute(aNode,"timeout");

		if (timeoutStr != null)
		{
			try
			{
				timeout = Long.parseLong(timeoutStr);
			}
			catch (Throwable t)
			{
				return badAttribute("timeout",timeoutStr);
			}
		}

		return 0;
	}

}

private class _ExecProcessOperation extends _BaseTimeoutProcessOperation
{
	_IOThread _inThread;
	_IOThread _outThread;
	_IOThread _errThread;
	Map envMap;

	_ExecProcessOperation()
	{
		try
		{
		// looked up reflectively so no compile-time dependency on getenv()
		Method aMethod = (Class.forName
			("java.lang.System")).getMethod("getenv");

			envMap = new Hashtable((Map)
				aMethod.invoke(null,(Object[])null));
		}
		catch (Exception e)
		{}
	}

/*
 * Starts with a copy of the global environment, which is then customized
 * as needed.
 */
	public _ExecProcessOperation(Node aNode)
	{
		super();

	Map globalEnvMap = _execProc.envMap;

		if (globalEnvMap != null)
			envMap = new Hashtable(globalEnvMap);
		else
			envMap = new Hashtable();

		parseAttributes(aNode);
	}

	void envAdd(Object key, Object value)
	{
		if (envMap == null)
			envMap = new Hashtable();

		envMap.put(key,value);
	}

	void envRemove(Object key)
	{
		if (envMap != null)
			envMap.remove(key);
	}

	Object envGet(Object key)
	{
		if (envMap != null)
			return envMap.get(key);

		return null;
	}

	String[] envToStringArray()
	{
	Vector anArray = new Vector();

		if (envMap != null)
		{
		Set entrySet = envMap.entrySet();
		Iterator iter = entrySet.iterator();

			while (iter.hasNext())
			{
			Map.Entry anEntry = (Map.Entry)iter.next();
			String keyStr = (String)anEntry.getKey();
			String valStr = (String)anEntry.getValue();

				anArray.add(keyStr + "=" + valStr);
			}
		}

		if (anArray.size() != 0)
			return (String[])
				anArray.toArray(new String[0]);

		return null;
	}

	protected String[] getEnvParams(Node aNode)
	{
		if (aNode != null)
		{
		NodeList children = aNode.getChildNodes();

			for (int i = 0; i < children.getLength(); i++)
			{
			Node aChild = children.item(i);

				switch (aChild.getNodeType())
				{
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.COMMENT_NODE:
						break;

					default:
						if (aChild.getNodeName().equals("envp") ||
							aChild.getNodeName().equals("setenvp"))
							new _SetEnvpOperation(aChild,this);
						else if (aChild.getNodeName().equals
							("unsetenvp"))
							new _UnsetEnvpOperation(aChild,this);
				}
			}
		}

		return envToStringArray();
	}

	int parseParseAttributes(String parseStr, boolean fIsExpr, Node aNode)
	{
		if (fIsExpr)
		{
			if (_symbolFactory.parseExpression(parseStr) == 0 ||
				_symbolFactory.evaluate() != 0)
				return badAttribute("parseExpr",parseStr);

		AbstractExpr parseExpr = _symbolFactory.getExpression();

			if (parseExpr == null)
				return badAttribute("parseExpr",parseStr);

			parseStr = parseExpr.valueString();
		}

	String toArrayStr = _GetAttribute(aNode,"toArray");

		if (toArrayStr == null)
			return missingAttribute("toArray");

		if (!isGoodSymbol(toArrayStr))
			return badSymbol("toArray");

	SymbolExpr arrayExpr = newArraySymbol(toArrayStr);
	String delimStr = _GetAttribute(aNode,"delimiter");

		if (delimStr == null)
			delimStr = "\\s+";

	Pattern aPattern;

		try
		{
			aPattern = Pattern.compile(delimStr);
		}
		catch (Exception e)
		{
			return badAttribute("delimiter",delimStr);
		}

	int lenStr = parseStr.length();
	boolean fSawQuote = false;
	boolean fSawEscape = false;
	char quoteChar = '\000';
	String aString = "";

		// split on single delimiter characters, honouring quotes and escapes
		for (int i = 0; i < lenStr; i++)
		{
		char aChar = parseStr.charAt(i);

			if (fSawQuote)
			{
				if (fSawEscape)
				{
					if (aChar != quoteChar)
						aString += "\\";
					fSawEscape = false;
				}
				else if (aChar == quoteChar)
				{
					fSawQuote = false;
					continue;
				}

				fSawEscape = aChar == '\\';
				if (!fSawEscape)
					aString += aChar;
			}
			else if (fSawEscape)
			{
				aString += aChar;
				fSawEscape = false;
			}
			else
			{
				switch (aChar)
				{
					case '\\':
						fSawEscape = true;
						break;

					case '"':
					case '\'':
						fSawQuote = true;
						quoteChar = aChar;
						break;

					default:
						{
						Matcher aMatcher = aPattern.matcher
							((new Character(aChar)).toString());

							if (aMatcher.matches())
							{
								if (fSawEscape)
								{
									aString += "\\";
									fSawEscape = false;
								}
								ArrayExpr.Add(arrayExpr,
									new ValueExpr(aString));
								aString = "";
							}
							else
							{
								aString += aChar;
								fSawEscape = false;
							}
						}
				}
			}
		}

		if (fSawEscape)
		{
			aString += "\\";
			fSawEscape = false;
		}

		if (aString.length() > 0)
			ArrayExpr.Add(arrayExpr,new ValueExpr(aString));

		return 0;
	}

	int parseComposeAttributes(String composeStr, Node aNode)
	{
	SymbolExpr arrayExpr = getSymbol(composeStr);
			
		if (arrayExpr == null)
			return badSymbol(composeStr);

		if (!arrayExpr.isType(ETypeArray))
			return badAttribute("composeArray",composeStr);

	String toStrStr = _GetAttribute(aNode,"toString");

		if (toStrStr == null)
			return missingAttribute("toString");

		if (!isGoodSymbol(toStrStr))
			return badSymbol("toString");

	String delimStr = _GetAttribute(aNode,"delimiter");

		if (delimStr == null)
			delimStr = " ";

	String[] arrayStrs =  ArrayExpr.ToStringArray(arrayExpr);
	String compStr = "";

		for (int i = 0; i < arrayStrs.length; i++)
		{
		String aStr = arrayStrs[i];

			if (i > 0)
				compStr += delimStr;

			for (int j = 0; j < aStr.length(); j++)
			{
			char aChar = aStr.charAt(j);

				// escape characters that would otherwise split or quote
				switch (aChar)
				{
					case ' ':
					case '"':
					case '\'':
					case '\\':
						compStr += '\\';
				}

				compStr += aChar;
			}
		}

		newStringSymbol(toStrStr,compStr);

		return 0;
	}

	int parseCmdExprAttributes(String cmdExprStr, Node aNode)
	{
		if (_symbolFactory.parseExpression(cmdExprStr) == 0 ||
			_symbolFactory.evaluate() != 0)
				return badAttribute("commandExpr",cmdExprStr);

	AbstractExpr cmdExpr = _symbolFactory.getExpression();

		if (cmdExpr == null)
			return badAttribute("commandExpr",cmdExprStr);

		if (cmdExpr.isType(ETypeArray))
			return parseExecAttributes(ArrayExpr.ToStringArray(cmdExpr),aNode);

		return parseExecAttributes(cmdExpr.valueString(),aNode);
	}

	int parseExecAttributes(String cmdLine, Node aNode)
	{
	String keepNLStr = _GetAttribute(aNode,"keepNewlines");
	boolean fKeepNL = false;

		if (keepNLStr != null)
		{
			if (_IsLogicallyFalse(keepNLStr))
				fKeepNL = false;
			else if (_IsLogicallyTrue(keepNLStr))
				fKeepNL = true;
			else
				return badAttribute("keepNewlines",keepNLStr);
		}

	String[] cmdarray;

		// Whitespace splitting trims the ends first, so indented element text works. keepNewlines
		// gives one argument per line instead, so arguments may contain spaces.
		if (fKeepNL)
			cmdarray = cmdLine.split(Utilities.LineSeparator);
		else
			cmdarray = cmdLine.trim().split("\\s+");

		return parseExecAttributes(cmdarray,aNode);
	}

	int parseExecAttributes(String[] cmdarray, Node aNode)
	{
	String inFileStr = _GetAttribute(aNode,"in_file");
	String inNameStr = _GetAttribute(aNode,"in_name");

		Reader inReader = null;
		boolean fIsStdin = false;

		if (inFileStr != null)
		{
			if (inFileStr.equals("stdin"))
				fIsStdin = true;
			else if (!inFileStr.equals("/dev/null"))
			{
			File inFile = new File(inFileStr);

				if (!inFile.exists() || !inFile.isFile() ||
					!inFile.canRead())
					return badAttribute("in_file",inFileStr);

				try
				{
					inReader = new FileReader(inFile);
				}
				catch (Throwable t)
				{
					return saveStatus(STATUS_BAD_ATTRB,t);
				}
			}
		}
		else if (inNameStr != null)
		{
		SymbolExpr inNameSym = _symbolFactory.getSymbol(inNameStr);

			if ((inNameSym == null) ||
				!inNameSym.isType(ETypeString))
				return badAttribute
					(STATUS_BAD_SYM_NAME,
					"in_name",inNameStr);

			inReader = new StringReader(inNameSym.rString);
		}
		else
		{
		NodeList children = aNode.getChildNodes();
		String inString = null;

			for (int i = 0; i < children.getLength(); i++)
			{
			Node aChild = children.item(i);

				if (aChild.getNodeName().equals("input"))
				{
				String childStr = XMLSupport.GetTextChildren(aChild,true);

					if (childStr != null)
					{
						if (inString != null)
						{
							if (!inString.endsWith
								(Utilities.LineSeparator))
								inString += Utilities.LineSeparator;
							inString += childStr;
						}
						else
							inString = childStr;
					}
				}
			}

			if (inString != null)
				inReader = new StringReader(inString);
		}

	String outFileStr = _GetAttribute(aNode,"out_file");
	String outNameStr = _GetAttribute(aNode,"out_name");

		boolean fODevNull = false;
		Writer outWriter = null;
		SymbolExpr outNameSym = null;

		if (outFileStr != null)
		{
			fODevNull = outFileStr.equals("/dev/null");
			if (!fODevNull)
			{
			File outFile = new File(outFileStr);

				if (outFile.exists() && (!outFile.isFile() ||
					!outFile.canWrite()))
					return badAttribute("out_file",outFileStr);

				try
				{
					outWriter = new FileWriter(outFile);
				}
				catch (Throwable t)
				{
					return saveStatus(STATUS_BAD_ATTRB,t);
				}
			}
		}
		else if (outNameStr != null)
		{
			if (!isGoodSymbol(outNameStr))
				return badAttribute(STATUS_BAD_SYM_NAME,
					"out_name",outNameStr);
			outNameSym = newStringSymbol(outNameStr,"");
			outWriter = new StringWriter();
		}

	String errNameStr = _GetAttribute(aNode,"err_name");
	String errFileStr = _GetAttribute(aNode,"err_file");

		boolean fEDevNull = false;
		Writer errWriter = null;
		SymbolExpr errNameSym = null;

		if (errFileStr != null)
		{
			fEDevNull = errFileStr.equals("/dev/null");
			if (!fEDevNull)
			{
			File errFile = new File(errFileStr);

				if (errFile.exists() && (!errFile.isFile() ||
					!errFile.canWrite()))
					return badAttribute("err_file",errFileStr);

				try
				{
					errWriter = new FileWriter(errFile);
				}
				catch (Throwable t)
				{
					return saveStatus(STATUS_BAD_ATTRB,t);
				}
			}
		}
		else if (errNameStr != null)
		{
			if (!isGoodSymbol(errNameStr))
				return badAttribute(STATUS_BAD_SYM_NAME,
					"err_name",errNameStr);

			errNameSym = newStringSymbol(errNameStr,"");
			errWriter = new StringWriter();
		}

	String workDirStr = _GetAttribute(aNode,"workdir");
	File workDir = null;

		if (workDirStr != null)
		{
			workDir = new File(workDirStr);
			if (!workDir.exists() || !workDir.isDirectory() ||
				!workDir.canRead())
				return badAttribute("workdir",workDirStr);
		}

	String exitCodeStr = _GetAttribute(aNode,"exitcode");

		if ((exitCodeStr != null) && !isGoodSymbol(exitCodeStr))
			return badAttribute(STATUS_BAD_SYM_NAME,
				"exitcode",exitCodeStr);

		try
		{
			process = Runtime.getRuntime().exec
				(cmdarray,getEnvParams(aNode),workDir);
		}
		catch (Throwable t)
		{
			return saveStatus(STATUS_FAILED_OP,t);
		}

	OutputStream process_stdin = process.getOutputStream();

		if (inReader != null)
		{
			_inThread = new _ReadThread(process_stdin,inReader);
			_inThread.start();
		}
		else if (fIsStdin)
		{
			_inThread = new _ReadThread(process_stdin,System.in);
			_inThread.start();
		}
		else
		{
			try
			{
				process_stdin.close();
			}
			catch (Throwable t)
			{
				return saveStatus(STATUS_FAILED_OP,t);
			}
		}

		if (outWriter != null)
			_outThread = new _WriteThread(process.getInputStream(),
				outWriter,outNameSym);
		else if (!fODevNull)
			_outThread = new _WriteThread
				(process.getInputStream(),System.out);
		if (_outThread != null)
			_outThread.start();

		if (errWriter != null)
			_errThread = new _WriteThread(process.getErrorStream(),
				errWriter,errNameSym);
		else if (!fEDevNull)
			_errThread = new _WriteThread
				(process.getErrorStream(),System.err);
		if (_errThread != null)
			_errThread.start();

		// a referenced process keeps running; otherwise wait for it here
		if (refStr != null)
			_processList.put(refStr,this);
		else
		{
			try
			{
				if (timeout == -1)
					exitCode = process.waitFor();

				terminate(timeout);

				if (exitCodeStr != null)
					newLongSymbol(exitCodeStr,exitCode);
			}
			catch (Throwable t)
			{
				return saveStatus
					(STATUS_FAILED_OP,t);
			}
		}

		return 0;
	}

	int parseAttributes(Node aNode)
	{
	int retVal = super.parseAttributes(aNode);

		if (retVal != 0)
			return retVal;

		if (process != null)
			return saveStatus
				(STATUS_REF_EXISTS,
				"ref \"" + refStr + "\" has a previous process");

	String parseStr = _GetAttribute(aNode,"parseString");

		if (parseStr != null)
			return parseParseAttributes(parseStr,false,aNode);

	String parseExprStr = _GetAttribute(aNode,"parseExpr");

		if (parseExprStr != null)
			return parseParseAttributes(parseExprStr,true,aNode);

	String composeStr = _GetAttribute(aNode,"composeArray");

		if (composeStr != null)
			return parseComposeAttributes(composeStr,aNode);

	String cmdExprStr = _GetAttribute(aNode,"commandExpr");

		if (cmdExprStr != null)
			return parseCmdExprAttributes(cmdExprStr,aNode);

	String cmdLine = _GetAttribute(aNode,"commandString");

		if (cmdLine != null)
			return parseExecAttributes(cmdLine,aNode);

		cmdLine = XMLSupport.GetTextChildren(aNode,true);

		if (cmdLine != null)
			return parseExecAttributes(cmdLine,aNode);

		return saveStatus
			(STATUS_MISSING_ATTRB,"Missing execution commands");
	}

	void stopThread(_IOThread thread)
	{
		if (thread != null)
			thread.stopThread();
	}

	void joinThread(_IOThread thread)
	{
		try
		{
			if (thread != null)
				thread.joinThread();
		}
		catch (Throwable t)
		{}
	}

	void terminate(long aTimeOut)
	{
		checkProcessStatus();

		if (fIsRunning)
		{
			if (aTimeOut > 0)
			{
				synchronized(process)
				{
					try
					{
						process.wait(aTimeOut);
					}
					catch (Throwable t)
					{}
				}
				checkProcessStatus();
			}

			if (fIsRunning)
			{
				process.destroy();
				stopThread(_inThread);
				stopThread(_outThread);
				stopThread(_errThread);
				checkProcessStatus();
			}
		}
		else
		{
			joinThread(_inThread);
			joinThread(_outThread);
			joinThread(_errThread);
		}
	}

}

    public abstract class AbsOptNameObject {
        public int initialize(Node aNode) {
            symStr = _GetAttribute(aNode, "name");
            if (symStr != null && !isGoodSymbol(symStr))
                return badSymbol(symStr);
            return saveStatus(STATUS_OKAY);
        }
        protected String symStr;
    }

    public abstract class AbsNameObject extends AbsOptNameObject {
        public int initialize(Node aNode, boolean fSaveStatus) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;
            if (symStr == null)
                return (fSaveStatus) ? missingAttribute("name") : STATUS_MISSING_ATTRB;
            return status;
        }
        public int initialize(Node aNode) {
            return initialize(aNode, true);
        }
        public AbsNameObject() { }
    }

    public abstract class AbsPromptObject extends AbsNameObject {
        public AbsPromptObject() { }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;

            typeStr = _GetAttribute(aNode, "type");
            if (typeStr == null)
                typeStr = (String) _argTypes.get(symStr+"_TYPE_");
            if (typeStr == null)
                typeStr = "string";

            exprType = SymbolExpr.TypeNameToType(typeStr);
            if (exprType == ETypeBad)
                return badAttribute("type",typeStr);

            SymbolExpr symExpr = getSymbol(symStr);
            if (symExpr != null && !symExpr.isType(exprType)) {
                removeSymbol(symStr);
                symExpr = null;
            }

            if (symExpr != null && !symExpr.canEvaluate())
                symExpr = null;
            if (symExpr != null) {
                String ifExprStr = _GetAttribute(aNode,"if");
                if (ifExprStr != null) {
                    if (!_symbolFactory.parseLogicalExpression(ifExprStr))
                        return badAttribute("if",ifExprStr);
                    try {
                        _symbolFactory.evaluate();
                        fDoPrompt = _symbolFactory.booleanValue();
                    } catch (Throwable t) {
                        saveStatus(STATUS_BAD_EXPR,t);
                    }
                } else {
                    fDoPrompt = false;
                }
            }
            if (!doPrompt())
                return saveStatus(STATUS_OKAY);

            // type 5 is the string type
            if (exprType == ETypeString) {
                String translateStr = _GetAttribute(aNode,"translate");
                if (translateStr != null) {
                    fDoStringTranslate = true;
                    if (translateStr.equals("lowercase"))
                        fDoStringLowercase = true;
                    else
                        if (translateStr.equals("uppercase"))
                            fDoStringLowercase = false;
                        else
                            return badAttribute("translate",translateStr);
                }
            }
            boolean fHaveEmptyStrings = false;
            String provStr = _GetAttribute(aNode,"provisions");
            if (provStr != null) {
                String[] provList = provStr.split("[^a-zA-Z0-9_]");
                for (int i=0; i<provList.length; ++i) {
                    String provisStr = provList[i].trim();
                    if (provisStr.equalsIgnoreCase("haveEmptyDefault"))
                        fHaveEmptyStrings = true;
                }
            }
            defaultStr = (symExpr == null)
                ? _GetAttribute(aNode,"default")
                : symExpr.valueString();

            if (defaultStr != null) {
                if (!fHaveEmptyStrings && defaultStr.length() == 0)
                    defaultStr = null;
                else {
                    if (fDoStringTranslate)
                        defaultStr = (fDoStringLowercase)
                            ? defaultStr.toLowerCase()
                            : defaultStr.toUpperCase();
                    if (!_processKeyValue("<tmpVar>",defaultStr,typeStr))
                        return badAttribute("default",defaultStr);
                    removeSymbol("<tmpVar>");
                }
            } else {
                String defExprStr = _GetAttribute(aNode,"default_expr");
                if (defExprStr != null) {
                    if (_symbolFactory.parseExpression(defExprStr)
                        == 0)
                    {
                        return badAttribute("default_expr",defExprStr);
                    } else {
                        try {
                            _symbolFactory.evaluate();
                            defaultStr = _symbolFactory.valueString();
                        } catch (Throwable t) {
                            return saveStatus(STATUS_BAD_EXPR,t);
                        }
                    }
                }
            }
            NodeList children = aNode.getChildNodes();
            promptStr = XMLSupport.GetTextChildren(aNode);
            for (int i=0; i<children.getLength(); ++i) {
                Node child = children.item(i);
                String childName = child.getNodeName();
                if (childName.equals("html")) {
                    String textStr = XMLSupport.GetTextChildren(child);
                    if (textStr != null) {
                        if (promptHMTLStr == null)
                            promptHMTLStr = textStr;
                        else
                            promptHMTLStr += textStr;
                    }
                } else {
                    if (childName.equals("description")) {
                        String textStr = XMLSupport.GetTextChildren(child);
                        if (textStr != null) {
                            if (descripStr == null)
                                descripStr = textStr;
                            else
                                descripStr += textStr;
                        }
                        NodeList descChildren = child.getChildNodes();
                        for (int j=0; j<descChildren.getLength(); ++j) {
                            Node descChild = descChildren.item(j);
                            if (descChild.getNodeName().equals("html")) {
                                textStr = XMLSupport.GetTextChildren(descChild);
                                if (textStr != null) {
                                    if (descripHTMLStr == null)
                                        descripHTMLStr = textStr;
                                    else
                                        descripHTMLStr += textStr;
                                }
                            }
                        }
                    }
                }
            }
            promptStr = replacePromptDefault(promptStr);
            promptHMTLStr = replacePromptDefault(promptHMTLStr);
            descripStr = replacePromptDefault(descripStr);
            descripHTMLStr = replacePromptDefault(descripHTMLStr);

            if (promptStr == null) {
                promptStr = "Enter "+symStr;
                if (defaultStr != null)
                    promptStr += " (default: "+defaultStr+")";
                promptStr += ": ";
            }
            constraintStr = _GetAttribute(aNode,"constraint");
            if (constraintStr != null) {
                int iSep = constraintStr.indexOf(":");
                if (iSep == -1)
                    return badAttribute("constraint",constraintStr);
                String cnstrntType = constraintStr.substring(0,iSep).trim();
                String cnstrntParts = constraintStr.substring(iSep+1);
                String cnstrntValSepStr = _GetAttribute(aNode,"delimiter");
                if (cnstrntValSepStr == null)
                    cnstrntValSepStr = ",";
                if (cnstrntType.startsWith("enum")) {
                    String enumStrs = cnstrntParts.trim();
                    if (fDoStringTranslate)
                        enumStrs = (fDoStringLowercase)
                            ? enumStrs.toLowerCase()
                            : enumStrs.toUpperCase();
                    String[] valParts = enumStrs.split(cnstrntValSepStr);
                    if (valParts.length < 2)
                        return saveStatus(STATUS_BAD_ATTRB,
                            "Insufficient constraint: \""+constraintStr+"\"");
                    enumValues = new String[valParts.length];
                    String quoteStr = (exprType == ETypeString)
                        ? "\""
                        : "";
                    for (int k=0; k<valParts.length; ++k) {
                        String enumValStr = valParts[k].trim();
                        if (!_processKeyValue("<tmpVar>",enumValStr,typeStr)) {
                            removeSymbol("<tmpVar>");
                            return saveStatus(STATUS_BAD_ATTRB,
                                "Incompatible constraint: enum \""+enumValStr+"\"");
                        }
                        enumValues[k] = enumValStr;
                        if (constraintExprStr != null)
                            constraintExprStr += " || ";
                        else
                            constraintExprStr = "";
                        constraintExprStr += symStr+" == "
                                          +quoteStr+enumValStr+quoteStr;
                    }
                    removeSymbol("<tmpVar>");
                } else {
                    if (cnstrntType.startsWith("file")) {
                        if (exprType != ETypeString)
                            return saveStatus(STATUS_BAD_ATTRB,
                                "Incompatible constraint: \""+constraintStr+"\"");
                        String[] valParts = cnstrntParts.split(cnstrntValSepStr);
                        for (int k=0; k<valParts.length; ++k) {
                            String valPart = valParts[k].trim();
                            int intFlag = 0;
                            boolean fHaveNot = false;
                            if (valPart.startsWith("!")) {
                                fHaveNot = true;
                                valPart = valPart.substring(1);
                            }
                            if (valPart.equals("directory"))
                                intFlag = _CNSTFILE_DIR_INT_;
                            else if (valPart.equals("empty"))
                                intFlag = _CNSTFILE_EMPTY_INT_;
                            else if (valPart.equals("exists"))
                                intFlag = _CNSTFILE_EXISTS_INT_;
                            else if (valPart.equals("file"))
                                intFlag = _CNSTFILE_FILE_INT_;
                            else if (valPart.equals("read"))
                                intFlag = _CNSTFILE_READ_INT_;
                            else if (valPart.equals("write"))
                                intFlag = _CNSTFILE_WRITE_INT_;
                            else
                                return saveStatus(STATUS_BAD_ATTRB,
                                    "Unknown constraint file: \""+valPart+"\"");
                            if (fHaveNot)
                                constraintNotFileFlags |= intFlag;
                            else
                                constraintFileFlags |= intFlag;
                        }
                        fHaveFileConstraints = (constraintNotFileFlags != 0)
                            || (constraintFileFlags != 0);
                    } else
                        if (cnstrntType.startsWith("range")) {
                            String[] valParts = cnstrntParts.split(cnstrntValSepStr);
                            if (valParts.length != 2)
                                return badAttribute("constraint",constraintStr);
                            String minStr = valParts[0].trim();
                            String maxStr = valParts[1].trim();
                            boolean fGoodRange = _processKeyValue("<tmpMin>",minStr,typeStr)
                                              && _processKeyValue("<tmpMax>",maxStr,typeStr);
                            removeSymbol("<tmpMin>");
                            removeSymbol("<tmpMax>");
                            if (!fGoodRange)
                                return badAttribute("constraint",constraintStr);
                            String rangeCheckStr = minStr+" <= "+maxStr;
                            if (_symbolFactory.parseExpression(rangeCheckStr)
                                == 0)
                            {
                                return saveStatus(STATUS_BAD_ATTRB,
                                    "Impossible constraint: \""+rangeCheckStr+"\"");
                            }
                            if (!_symbolFactory.coerceToLogical())
                                return badAttribute("constraint_expr",constraintExprStr);
                            _symbolFactory.evaluate();
                            if (!_symbolFactory.booleanValue())
                                return saveStatus(STATUS_BAD_ATTRB,
                                    "Unrealizable constraint: \""+rangeCheckStr+"\"");
                            constraintExprStr = minStr+" <= "+symStr+" && "
                                              +symStr+" <= "+maxStr;
                        } else
                            if (cnstrntType.startsWith("length")) {
                                String[] valParts = cnstrntParts.split(cnstrntValSepStr);
                                if (valParts.length != 1 && valParts.length != 2)
                                    return badAttribute("constraint",constraintStr);
                                String minStr = valParts[0].trim();
                                String maxStr = (valParts.length == 2)
                                    ? valParts[1].trim()
                                    : Integer.toString(Integer.MAX_VALUE);
                                boolean fGoodRange = _processKeyValue("<tmpMin>",minStr,typeStr)
                                                  && _processKeyValue("<tmpMax>",maxStr,typeStr);
                                removeSymbol("<tmpMin>");
                                removeSymbol("<tmpMax>");
                                if (!fGoodRange)
                                    return badAttribute("constraint",constraintStr);
                                String rangeCheckStr = "0 <= "+minStr+" && "+minStr+" <= "+maxStr;
                                if (_symbolFactory.parseExpression(rangeCheckStr)
                                    == 0)
                                {
                                    return saveStatus(STATUS_BAD_ATTRB,
                                        "Impossible constraint: \""+rangeCheckStr+"\"");
                                }
                                if (!_symbolFactory.coerceToLogical())
                                    return badAttribute("constraint_expr",constraintExprStr);
                                _symbolFactory.evaluate();
                                if (!_symbolFactory.booleanValue())
                                    return saveStatus(STATUS_BAD_ATTRB,
                                        "Unrealizable constraint: \""+rangeCheckStr+"\"");
                                constraintExprStr = minStr+" <= "+"lengthOf"+" "+symStr
                                                  +" && "+"lengthOf"+" "+symStr+" <= "+maxStr;
                            } else
                                    return badAttribute("constraint",constraintStr);
                }
                _argTypes.put(symStr+"_TYPE_",typeStr);
                if (constraintExprStr != null) {
                    _symbolFactory.newSymbol(symStr);
                    if (_symbolFactory.parseExpression(constraintExprStr)
                        == 0)
                    {
                        return saveStatus(STATUS_BAD_ATTRB,
                            "Incompatible constraint type: \""+constraintStr+"\"");
                    }
                    _symbolFactory.getExpression();
                }
            } else {
                constraintExprStr = _GetAttribute(aNode,"constraint_expr");
                if (constraintExprStr != null) {
                    if (!_symbolFactory.parseLogicalExpression(constraintExprStr))
                        return badAttribute("constraint_expr",constraintExprStr);
                    _symbolFactory.getExpression();
                }
            }
            String guiStr = _GetAttribute(aNode,"gui");
            if (guiStr != null) {
                boolean fIsError = false;
                if (guiStr.equals("checkbox"))
                    guiHint = _GUI_CHKBOX_INT_;
                else
                    if (guiStr.equals("radio"))
                        guiHint = _GUI_RADIO_INT_;
                    else
                        if (guiStr.equals("popup"))
                            guiHint = _GUI_POPUP_INT_;
                        else
                            fIsError = true;
                switch (guiHint) {
                    case _GUI_CHKBOX_INT_:
                        // a checkbox needs a logical value
                        fIsError = exprType != ETypeLogical;
                        break;
                    case _GUI_RADIO_INT_:
                    case _GUI_POPUP_INT_:
                        fIsError = enumValues == null;
                        break;
                    default: break;
                }
                if (fIsError)
                    return badAttribute("gui",guiStr);
            }
            fIsGood = true;
            return 0;
        }

        public abstract int prompt();

        protected boolean           fDoPrompt = true;
        protected boolean           fIsGood;
        protected byte              guiHint;
        protected byte              exprType;
        protected boolean           fDoStringTranslate; // convert strings to one case
        protected boolean           fDoStringLowercase; //   lowercase rather than uppercase?
        protected String            promptStr;          // for console entry
        protected String            promptHMTLStr;      // for HTML entry
        protected String            descripStr;         // description string for console entry
        protected String            descripHTMLStr;     // description string for HTML entry
        protected String            typeStr;            // type name of the value
        protected String            defaultStr;         // the string to use as the default (or null)
        protected String            valStr;             // if not defaulted, typed entry
        protected String[]          enumValues;         // list valid values for GUI interface
        protected String            constraintStr;      // key-value type:value list type constraint
        protected String            constraintExprStr;  // key-value logical expression constraint
        protected int               constraintFileFlags;
        protected int               constraintNotFileFlags;
        protected boolean           fHaveFileConstraints;

        public boolean isGood() {
            return fIsGood;
        }

        public boolean doPrompt() {
            return fDoPrompt || _fForcePrompt;
        }

        private String _replacePromptDefault(String aString) {
            if (aString.equals("_prompt_default_")) {
                if (defaultStr != null)
                    return defaultStr;
                else
                    return "";
            }
            return aString;
        }

        protected String replacePromptDefault(String aString) {
            if (aString != null) {
                int lenStr = aString.length();
                Matcher matcher = _NON_SYMBOL_PATTERN_.matcher(aString);
                int start = 0;
                String resultStr = "";
                while (matcher.find()) {
                    int mStart = matcher.start();
                    int mEnd = matcher.end();
                    if (start < mStart) {
                        String tokStr = aString.substring(start,mStart);
                        resultStr += _replacePromptDefault(tokStr);
                    }
                    resultStr += aString.substring(mStart,mEnd);
                    start = mEnd;
                }
                if (start < lenStr) {
                    String tokStr = aString.substring(start,lenStr);
                    resultStr += _replacePromptDefault(tokStr);
                }
                return resultStr;
            }
            return aString;
        }

        protected void useDefault() {
            valStr = defaultStr;
        }

        protected void conditionValue() {
            if (valStr != null) {
                if (fDoStringTranslate)
                    valStr = (fDoStringLowercase)
                        ? valStr.toLowerCase()
                        : valStr.toUpperCase();
            }
        }

        protected boolean processKeyValue() {
            return _processKeyValue(symStr,valStr,typeStr);
        }

        protected String constraintError() {
            if (constraintExprStr != null) {
                try {
                    _symbolFactory.parseExpression(constraintExprStr);
                    constraintExprStr = String.valueOf(_symbolFactory);
                    _symbolFactory.evaluate();
                    if (_symbolFactory.booleanValue())
                        return null;
                    int oldSetting = SymbolExpr.SetStringAs(SymbolExpr.EStringAsType);
                    String retStr = "("+valStr+") does not satisfy "+constraintExprStr;
                    SymbolExpr.SetStringAs(oldSetting);
                    return retStr;
                } catch (Throwable t) {
                    saveStatus(STATUS_BAD_EXPR,t);
                    SymbolExpr statusSym = getSymbol("status");
                    return statusSym.rString;
                }
            } else
                if (fHaveFileConstraints) {
                    // same bit flags as used by the file constraint
                    File fileSpec = new File(valStr);
                    int fileStatus = 0;
                    if (fileSpec.isDirectory())
                        fileStatus |= _CNSTFILE_DIR_INT_;
                    if (fileSpec.length() == 0)
                        fileStatus |= _CNSTFILE_EMPTY_INT_;
                    if (fileSpec.exists())
                        fileStatus |= _CNSTFILE_EXISTS_INT_;
                    if (fileSpec.isFile())
                        fileStatus |= _CNSTFILE_FILE_INT_;
                    if (fileSpec.canRead())
                        fileStatus |= _CNSTFILE_READ_INT_;
                    if (fileSpec.canWrite())
                        fileStatus |= _CNSTFILE_WRITE_INT_;
                    boolean fIsBad = ((~fileStatus)&constraintNotFileFlags) != constraintNotFileFlags
                        || (fileStatus&constraintFileFlags) != constraintFileFlags;
                    if (fIsBad)
                        return "File \""+valStr+"\" does not satisfy "+constraintStr;
                }
            return null;
        }
    }

    public abstract class AbsNameStringArrayObject
        extends AbsOptNameStringObject
    {
        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;
            if (strStr == null) {
                String attribSymStr = _GetAttribute(aNode,"array");
                if (attribSymStr == null)
                    return missingAttribute("name");
                if (!isGoodSymbol(attribSymStr))
                    return badSymbol(attribSymStr);
                arrayExpr = _getArrayExpr(attribSymStr);
                if (arrayExpr == null)
                    return badSymbol(attribSymStr);
            }
            return status;
        }

        public AbsNameStringArrayObject() { }
        AbstractExpr arrayExpr;
    }

    public abstract class AbsOptNameStringObject extends AbsOptNameObject {
        public int initialize(Node aNode) {
            super.initialize(aNode);
            if (symStr != null) {
                SymbolExpr exprSym = getSymbol(symStr);
                if (exprSym==null)
                    return badSymbol(symStr);
                if (!exprSym.isType(ETypeString)
                    || !exprSym.canEvaluate())
                {
                    return badSymbol(symStr);
                }
                strStr = exprSym.rString;
            } else {
                strStr = _GetAttribute(aNode,"string");
            }
            return saveStatus(STATUS_OKAY);
        }

        public AbsOptNameStringObject() { }
        protected String strStr;
    }
}
