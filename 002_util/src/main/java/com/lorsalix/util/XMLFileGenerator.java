package com.lorsalix.util;
import java.util.Hashtable;
import java.util.Random;
import org.w3c.dom.Node;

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
	     * Words that may appear in a "debug" assignment, several at once, separated by
	     * _DEBUG_VAL_SEP_STR_ (","), as in "on,stacktrace". The value has to be a string,
	     * otherwise _BAD_DEBUG_SYM_STR_ applies.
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
	    /**
	     * Every option word is distinct. A new option needs a string that equals none of these,
	     * and it must not contain "," or it would be split into separate words.
	     */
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
	     * Codes for the "gui" attribute: 0x0 stands for none of checkbox, radio or popup. These
	     * are consecutive numbers, not bits: popup 0x3 equals checkbox|radio. A stored value holds
	     * exactly one choice and has to be compared with ==, because a test with & would make
	     * popup match both checkbox and radio. The file-constraint codes above differ: they are
	     * single bits from 0x1 to 0x20 that combine, so exists plus read is 0x2|0x4 = 0x6.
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
	     * Integer forms of the first, last, only and ignore resource-search words. Like the gui
	     * codes, these are counters rather than flags, since only 0x3 equals first|last. One value
	     * is kept at a time and compared with ==. Zero is not one of them.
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
	     * Cached Class objects for the two signature arrays below. They have no initializer, so
	     * they start null. The _METH_INIT_ARGS_ initializer fills them through class$, and
	     * _METH_CONST_ARGS_ then reuses the stored Node reference instead of looking it up again.
	     * Both fields must stay declared above the two arrays, because Java does not compile a
	     * read of a static field by simple name in an initializer that comes before its
	     * declaration.
	     */
	    static Class class$org$w3c$dom$Node;
	    /**
	     * Only the _METH_INIT_ARGS_ initializer assigns this field. Where these Class[] arrays
	     * serve as reflective parameter lists, element order is parameter order. (Node,
	     * XMLFileGenerator) therefore differs from (XMLFileGenerator, Node), and swapping the
	     * entries changes which method or constructor matches.
	     */
	    static Class class$com$sri$util$XMLFileGenerator;
	    /** Method argument types for initializing class. */
	    protected static final Class[] _METH_INIT_ARGS_ =
	    { (class$org$w3c$dom$Node == null) ?
		    (class$org$w3c$dom$Node = class$ ("org.w3c.dom.Node")) : class$org$w3c$dom$Node,
		    (class$com$sri$util$XMLFileGenerator == null) ?
			(class$com$sri$util$XMLFileGenerator = class$ ("com.lorsalix.util.XMLFileGenerator")) :
			    class$com$sri$util$XMLFileGenerator };

	    /** Object constructor method args. */
	    protected static final Class[] _METH_CONST_ARGS_ =
	    { (class$org$w3c$dom$Node == null) ?
		    (class$org$w3c$dom$Node = class$ ("org.w3c.dom.Node")) : class$org$w3c$dom$Node };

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

	    /** Execute tag. */
	    protected String _TagProcExec = _TAG_PROC_EXEC_;
	    /** Prompt tag. */
	    protected String _TagSymPrompt = _TAG_SYM_PROMPT_;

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
}
