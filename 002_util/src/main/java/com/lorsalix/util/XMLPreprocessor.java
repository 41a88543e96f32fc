/*
 * Expands an XML document by treating certain element names as directives. parse reads the file
 * into a DOM and walks it depth first through processNode and _processChildren. Each directive
 * either updates shared state and is then deleted, or is replaced in its parent by the nodes it
 * generates. Symbol values live in _symbolFactory, type and format overrides in _argTypes and
 * _argFmts, macro bodies in _macroDefs with their parameter maps on _macParamStack, and
 * if/for/foreach/switch nesting on the stack inside _conditionalNode, while _resolvedString
 * replaces $name references in text and attributes. parse_setup should run before parse, because
 * it loads the property symbols and installs the handler that lets expressions call functiondef
 * macros and the two inline functions registered in the constructor.
 */
package com.lorsalix.util;

import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.ArrayExpr;
import com.lorsalix.util.expression.AssignExpr;
import com.lorsalix.util.expression.CompareExpr;
import com.lorsalix.util.expression.ExprConstants;
import com.lorsalix.util.expression.FunctionExpr;
import com.lorsalix.util.expression.FunctionExprImpl;
import com.lorsalix.util.expression.IPAddrExpr;
import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.expression.SymbolExprFactory;
import com.lorsalix.util.expression.ValueExpr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class XMLPreprocessor implements ExprConstants
{
	public static final String version_string = "$Id: XMLPreprocessor.java,v 1.147 2010/01/13 21:50:38 devuser Exp $";

	// Top level (CLI) string definitions	
	private static final String _PROP_FILE_STR_ = "xmlScriptEngine.properties";
	/**
	 * Prefix of the command line switches that runMain consumes, such as +xml=file, +props=file,
	 * +out=file, or a bare +out for standard output.
	 */
	private static final String _ARG_PREFIX_STR_ = "+";
	/**
	 * runMain stops scanning at this argument, so any later arguments reach processArgs unchanged.
	 */
	protected static final String _ARG_TWO_DASH_STR_ = "--";
	/**
	 * Keys read from the engine properties file in runMain; each fills in only a value the command
	 * line did not already supply.
	 */
	private static final String _PROP_XML_STR_ = "xml";		// property file xml file spec
	private static final String _PROP_PROPS_STR_ = "props";	// property file properties file
	private static final String _PROP_OPTS_STR_ = "options";
	/**
	 * A word in the whitespace-separated "options" property; it sets _fPrecheck, which makes if
	 * and elseif evaluate their expressions even inside branches that are being discarded.
	 */
	protected static final String _OPTS_PRECHECK_STR_ = "precheck"; 
	protected static final String _ARG_OUT_STR_ = "out";		// command line switch for output

	// Top level (non-symbol part) string definitions
	protected static final String _NON_SYM_SEP_STR_ = "[^a-zA-Z0-9_]";

	// Top level (symbol part) string definitions
	// Declaration string definitions
	protected static final String _TAG_DECLARE_STR_ = "declare";
	/**
	 * "define" is handled exactly like "declare"; both go to _processDeclare.
	 */
	protected static final String _TAG_DEFINE_STR_ = "define";
	/**
	 * Words in the text content of a declare element: "evaluate" parses string values as
	 * expressions, "conditional" skips names that already have a symbol, and "push" stacks the new
	 * value over the old one.
	 */
	protected static final String _EVALUATE_STR_ = "evaluate";
	protected static final String _CONDITIONAL_STR_ = "conditional";
	protected static final String _PUSH_STR_ = "push";
	protected static final String _DECLARE_SEP_STR_ = "[^a-zA-Z0-9_]";
	/**
	 * Suffixes on attribute or property names that attach metadata to the base name; for example
	 * "count_TYPE_" gives the type of symbol "count" and "when_FORMAT_" gives the format of
	 * "when".
	 */
	protected static final String _TYPE_SUFFIX_STR_ = "_TYPE_";
	protected static final String _FORMAT_SUFFIX_STR_ = "_FORMAT_";
	protected static final String _TMZONE_SUFFIX_STR_ = "_TIMEZONE_";
	/**
	 * Regex for the '|' that separates alternative date patterns in a _FORMAT_ value; setValue
	 * tries every piece when parsing, but setFormat outputs with the first piece only.
	 */
	protected static final String _D_FMT_SEP_STR_ = "\\|";

	// Undeclare string definitions
	protected static final String _TAG_UNDECLARE_STR_ = "undeclare";
	/**
	 * "undefine" is handled exactly like "undeclare"; the names come from the list attribute or,
	 * if that is empty, from the text content.
	 */
	protected static final String _TAG_UNDEFINE_STR_ = "undefine";
	protected static final String _LIST_STR_ = "list";
	protected static final String _LIST_SEP_STR_ = "[^a-zA-Z0-9_]";

	// typedef string definitions
	protected static final String _TAG_TYPEDEF_STR_ = "typedef";
	protected static final String _TAG_FORMATDEF_STR_ = "formatdef";
	protected static final String _TAG_TMZONEDEF_STR_ = "timezonedef";
	protected static final String _TAG_FUNCTNDEF_STR_ = "functiondef";
	protected static final String _ATTRIB_TYPE_STR_ = "type";

	// macrodef string definitions
	protected static final String _TAG_MACRODEF_STR_ = "macrodef";
	/**
	 * Names the macro in macrodef and functiondef; _processMacroDef removes it so that it is not
	 * stored as a default parameter.
	 */
	protected static final String _ATTRIB_NAME_STR_ = "name";
	/**
	 * A call attribute such as "inner.p" sets parameter p of the macro named inner; the name is
	 * split on a literal period.
	 */
	protected static final String _M_ATTR_SEP_STR_ = "\\.";
	/**
	 * Key under which the composite map also stores the called macro's own parameter map, so
	 * _substToken finds it without knowing the macro name.
	 */
	protected static final String _M_KEY_NAME_STR_ = "==macro==";
	/**
	 * Children of <pre> and <post> elements inside a macro call are expanded before and after the
	 * macro body.
	 */
	protected static final String _TAG_MACRO_PRE_STR_ = "pre";
	protected static final String _TAG_MACRO_POST_STR_ = "post";

	// Macro end marker and evaluate string definitions
	protected static final String _TAG_MACROPOP_STR_ = ":::m.a.c.r.o.p.o.p:::";
	/**
	 * The same word serves as an element directive and as a declare option.
	 */
	protected static final String _TAG_EVAL_STR_ = "evaluate";

	// foreach string definitions
	protected static final String _TAG_FOREACH_STR_ = "foreach";
	/**
	 * Optional label attribute on loops and switches; break or continue with a matching label
	 * targets that construct instead of the innermost one.
	 */
	protected static final String _ATTRIB_LABEL_STR_ = "label";
	protected static final String _VARIABLE_STR_ = "variable";
	protected static final String _SEPARATOR_STR_ = "separator";
	/**
	 * Provision words for foreach: "expression" parses items even for string variables, "notrim"
	 * keeps surrounding whitespace, and "varsubs" treats each item as a symbol name whose value is
	 * split again.
	 */
	protected static final String _PROVISIONS_STR_ = "provisions";
	protected static final String _NOTRIM_STR_ = "notrim";
	protected static final String _VARSUBS_STR_ = "varsubs";
	protected static final String _PROVIS_SEP_STR_ = "[^a-zA-Z0-9_]";

	// for string definitions
	protected static final String _TAG_FOR_STR_ = "for";
	/**
	 * Attributes of a for directive. start is evaluated once, while is tested before each pass,
	 * until is tested after each pass, and update runs at the end of each pass.
	 */
	protected static final String _START_STR_ = "start";
	protected static final String _WHILE_STR_ = "while";
	protected static final String _UNTIL_STR_ = "until";
	protected static final String _UPDATE_STR_ = "update";

	// switch string definitions
	protected static final String _TAG_SWITCH_STR_ = "switch";
	protected static final String _TAG_CASE_STR_ = "case";
	protected static final String _TAG_DEFAULT_STR_ = "default";

	// break/continue string definitions
	protected static final String _TAG_BREAK_STR_ = "break";
	protected static final String _TAG_CONTINUE_STR_ = "continue";

	// if string definitions
	protected static final String _TAG_IF_STR_ = "if";
	protected static final String _STR_EXPRESSION_ = "expression";
	protected static final String _TAG_ELSEIF_STR_ = "elseif";
	protected static final String _TAG_ELSE_STR_ = "else";
	protected static final String _TAG_ENDIF_STR_ = "endif";

	// include string definitions
	protected static final String _TAG_INCLUDE_STR_ = "include";
	protected static final String _ATTRIB_XML__ = "xml";

	// isdefined string definitions
	protected static final String _ISDEF_FUNC_STR_ = "isdefined";
	protected static final String _ISDEF_SYM_STR_ = "symbol";
	protected static final String _ISDEF_MACRO_STR_ = "macro";
	protected static final String _ISDEF_OP_STR_ = "operation";
	protected static final String _ISDEF_OP_AND_STR_ = "and";
	protected static final String _ISDEF_OP_OR_STR_ = "or";

	// conditional string definitions
	protected static final String _COND_FUNC_STR_ = "conditional";
	protected static final String _COND_EXPR_STR_ = "expression";
	protected static final String _COND_TYPE_STR_ = "type";
	protected static final String _COND_IF_T_STR_ = "iftrue";
	protected static final String _COND_IF_F_STR_ = "iffalse";

	// Conditional code definitions
	protected static final int _COND_IS_INIT_ = 0;
	protected static final int _COND_SAW_IF_ = 1;
	protected static final int _COND_SAW_ELSEIF_ = 2;
	protected static final int _COND_SAW_ELSE_ = 3;
	protected static final int _COND_SAW_ENDIF_ = 4;
	protected static final int _COND_IS_FORLOOP_ = 5;
	protected static final int _COND_IS_SWITCH_ = 6;
	protected static final int _COND_IS_CASE_ = 7;
	protected static final int _COND_IS_DEFAULT_ = 8;
	protected static final int _COND_IS_BREAK_ = 9;
	protected static final int _COND_IS_CONTINUE_ = 10;
	protected static final int _COND_IS_MACROPOP_ = 11;
	protected static final int _COND_UNKNOWN_ = -1;

	// Symbol string value definitions
	protected static final char _SYMBOL_ESCAPE_CHAR_ = '\\';		// escapes a symbol prefix
	protected static final String _SYMBOL_PREFIX_STR_ = "$";		// symbol prefix
	protected static final String _SYMBOL_LITERL_STR_ = "#";		// literal value follows
	protected static final String _PERIOD_STR_ = ".";
	protected static final String _MODULE_SUFFIX_STR_ = ":";		// module symbol string
	protected static final String _LEFT_PAREN_STR_ = "(";			// group symbol string
	protected static final char _RIGHT_PAREN_CHAR_ = ')';			// group symbol string
	protected static final char _LEFT_BRACKET_CHAR_ = '[';			// default value delimiter
	protected static final char _RIGHT_BRACKET_CHAR_ = ']';			// default value delimiter
	protected static final char _LEFT_BRACE_CHAR_ = '{';			// expression delimiter
	protected static final char _RIGHT_BRACE_CHAR_ = '}';			// expression delimiter

	// Delta time format names and their enumerations.  A delta time value is an integer
	// (or long) number of units that gets converted to milliseconds.
	protected static final String _DT_MSECONDS_STR_ = "DT_MILLSECONDS";
	protected static final String _DT_SECONDS_STR_ = "DT_SECONDS";
	protected static final String _DT_MINUTES_STR_ = "DT_MINUTES";
	protected static final String _DT_HOURS_STR_ = "DT_HOURS";
	protected static final String _DT_DAYS_STR_ = "DT_DAYS";
	protected static final String _DT_WEEKS_STR_ = "DT_WEEKS";
	protected static final String _DT_FORTNIGHTS_STR_ = "DT_FORTNIGHTS";
	protected static final String _DT_MONTHS_STR_ = "DT_MONTHS";
	protected static final String _DT_YEARS_STR_ = "DT_YEARS";
	protected static final String _DT_DECADES_STR_ = "DT_DECADES";

	/**
	 * Zero means the format is not a delta-time name; the other values select the multiplier in
	 * _XMLSymbolExpr.setValue.
	 */
	protected static final byte _DT_BAD_ENUM_ = 0;
	protected static final byte _DT_MSECONDS_ENUM_ = 1;
	protected static final byte _DT_SECONDS_ENUM_ = 2;
	protected static final byte _DT_MINUTES_ENUM_ = 3;
	protected static final byte _DT_HOURS_ENUM_ = 4;
	protected static final byte _DT_DAYS_ENUM_ = 5;
	protected static final byte _DT_WEEKS_ENUM_ = 6;
	protected static final byte _DT_FORTNIGHTS_ENUM_ = 7;
	protected static final byte _DT_MONTHS_ENUM_ = 8;
	protected static final byte _DT_YEARS_ENUM_ = 9;
	protected static final byte _DT_DECADES_ENUM_ = 10;

	/**
	 * Matches a single character that cannot be part of a symbol name; it marks where a name ends
	 * in _resolvedString and splits tokens in _substString.
	 */
	protected static final Pattern _NON_SYMBOL_PATTERN_ = Pattern.compile(_DECLARE_SEP_STR_);
	protected static final String _REGEX_WHITESPC_STR_ = "\\s+";

	/**
	 * Merged property arguments. In parse_setup, values already here override the properties file,
	 * and values passed in cliProps override both.
	 */
	protected Properties _cliArgs = new Properties();
	/**
	 * Maps "name_TYPE_" to a type name string; _cliArgStrToType and _cliArgStrToCode read it
	 * whenever a symbol is created or retyped.
	 */
	protected Map _argTypes = new Hashtable();
	/**
	 * Maps "name_FORMAT_" and "name_TIMEZONE_" to a String, or to a Stack of Strings once a value
	 * has been pushed; read it through _GetNamedStackObject.
	 */
	protected Properties _argFmts = new Properties();
	/**
	 * Macro name to the macrodef or functiondef element, which has been detached from the
	 * document; a later definition with the same name replaces the earlier one.
	 */
	protected Map _macroDefs = new Hashtable();
	/**
	 * Macro name to its default parameter maps, keyed in turn by the macro they apply to, as built
	 * by _getMacroAttribDefs.
	 */
	protected Map _macDefaultMap = new Hashtable();
	/**
	 * One composite parameter map per active macro expansion. It is pushed by _processMacro or
	 * function evaluation and popped when the expansion's end marker is processed.
	 */
	protected _MacroParamStack _macParamStack = new _MacroParamStack();
	protected Node _rootNode;
	/**
	 * Incremented only by _resolvedString, once for each reference that resolves to nothing and
	 * has no default.
	 */
	protected int _errorCount = 0;
	/**
	 * Partial message built by _errPrint; _errPrintln appends to it, sends the whole text to the
	 * factory's yyerror and clears it.
	 */
	protected String _errPrintStr = "";
	/**
	 * When true, processNode also debug-prints the values of text and comment nodes.
	 */
	protected boolean _fNoSkip = false;
	protected boolean _fDebug = false;
	protected boolean _fPrecheck = false;
	protected _XMLSymbolExprFactory _symbolFactory = new _XMLSymbolExprFactory();
	private _XMLConditionalNode _conditionalNode = new _XMLConditionalNode();
	/**
	 * Set while a declare with the "evaluate" option runs; _XMLSymbolExpr.setValue then parses
	 * string values as expressions instead of storing the raw text.
	 */
	private boolean _fEvalStrings;
	/**
	 * Inline function name to the constructor that RegisterInlineFunction picked; _validateInlines
	 * makes one instance per call expression.
	 */
	private Map _inlineFuncs = new Hashtable();

	/**
	 * Patterns tried in order for date values that have no _FORMAT_ of their own. These instances
	 * are static and shared by every preprocessor, and setValue turns off their leniency before
	 * each parse.
	 */
	protected static final SimpleDateFormat _DateFormats[] =
		{
		new SimpleDateFormat("yyyyMM/dd-HH:mm:ss.SSS"),
		new SimpleDateFormat("yyyyMMM dd-HH:mm:ss"),
		new SimpleDateFormat("yyyyMM/dd"),
		new SimpleDateFormat("yyyyMMM"),
		new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy")
		};

	// Cache of preprocessing results per node
	private Map _prepCache;

	// Cached subordinate class definitions
	static Class classIsDefinedFunction;
	static Class classConditionalFunction;
	static Class classFunctionExpr;
	static Class classXMLPreprocessor;
	static Class classSAXParseException;

	public XMLPreprocessor()
	{
		// Inline definitions array
		final Object[][] inlines = {
			{ _ISDEF_FUNC_STR_, classIsDefinedFunction == null ?
				(classIsDefinedFunction = classForName("com.lorsalix.util.XMLPreprocessor$_IsDefinedFunction")) :
				classIsDefinedFunction },
			{ _COND_FUNC_STR_, classConditionalFunction == null ?
				(classConditionalFunction = classForName("com.lorsalix.util.XMLPreprocessor$_ConditionalFunction")) :
				classConditionalFunction }
			};

		// Register built-in inline functions.
		for (int i = 0; i < inlines.length; ++i)
			{
			final Object[] anInline = inlines[i];
			final String funcStr = (String) anInline[0];
			final Class aClass = (Class) anInline[1];
			RegisterInlineFunction(funcStr, aClass);
		}

		_prepCache = new Hashtable();	
	}

	// Register an InlineFunction Class
	protected boolean RegisterInlineFunction(final String funcStr, final Class aClass)
	{
		final Constructor[] constructors = aClass.getConstructors();
		for (int i = 0; i < constructors.length; ++i)
			{
			final Constructor constructor = constructors[i];
			final Class[] paramTypes = constructor.getParameterTypes();

			// Constructor takes two arguments, namely, XMLPreprocessor and FunctionExpr classes.
			// The constructor first arguments takes an XMLPreprocessor type.
			if ((paramTypes.length == 2) && 
				(paramTypes[1] == (classFunctionExpr == null ?
					(classFunctionExpr = classForName("com.lorsalix.util.expression.FunctionExpr")) :
					classFunctionExpr)) &&
				(classXMLPreprocessor == null ?
					(classXMLPreprocessor = classForName("com.lorsalix.util.XMLPreprocessor")) :
					classXMLPreprocessor).
					isAssignableFrom(paramTypes[0]))
				{
				_inlineFuncs.put(funcStr, constructor);
				return true;
			}
		}
		return false;
	}

	protected byte _deltaTimeArgFormat(final String keyString)
	{
		// Reads the current format of keyString (the top value if formats were pushed) and maps it
		// to a delta-time enum, or 0.
		return _deltaTimeFormatFor((String)_GetNamedStackObject(_argFmts, keyString + _FORMAT_SUFFIX_STR_));
	}

	protected byte _deltaTimeFormatFor(final String fmtStr)
	{
		// Only exact, case-sensitive names match; for example "DT_MINUTES" gives 3, while null,
		// "dt_minutes" or a date pattern give 0.
		byte retVal = _DT_BAD_ENUM_;
		if (fmtStr != null && fmtStr.startsWith("DT_"))
			{
			if (fmtStr.equals(_DT_MSECONDS_STR_))
				{
				retVal = _DT_MSECONDS_ENUM_;
				}
			else if (fmtStr.equals(_DT_SECONDS_STR_))
				{
				retVal = _DT_SECONDS_ENUM_;
				}
			else if (fmtStr.equals(_DT_MINUTES_STR_))
				{
				retVal = _DT_MINUTES_ENUM_;
				}
			else if (fmtStr.equals(_DT_HOURS_STR_))
				{
				retVal = _DT_HOURS_ENUM_;
				}
			else if (fmtStr.equals(_DT_DAYS_STR_))
				{
				retVal = _DT_DAYS_ENUM_;
				}
			else if (fmtStr.equals(_DT_WEEKS_STR_))
				{
				retVal = _DT_WEEKS_ENUM_;
				}
			else if (fmtStr.equals(_DT_FORTNIGHTS_STR_))
				{
				retVal = _DT_FORTNIGHTS_ENUM_;
				}
			else if (fmtStr.equals(_DT_MONTHS_STR_))
				{
				retVal = _DT_MONTHS_ENUM_;
				}
			else if (fmtStr.equals(_DT_YEARS_STR_))
				{
				retVal = _DT_YEARS_ENUM_;
				}
			else if (fmtStr.equals(_DT_DECADES_STR_))
				{
				retVal = _DT_DECADES_ENUM_;
				}
			}
		return retVal;
	}

	// Convert a command line argument to a symbol type
	protected byte _cliArgStrToType(final String argStr)
	{
		if (argStr != null)
			{
			if (_deltaTimeArgFormat(argStr) != _DT_BAD_ENUM_)
				{
				return ETypeLong;
				}
			byte typeCode = ETypeString;
			final String typeStr = (String)_argTypes.get(argStr + _TYPE_SUFFIX_STR_);
			if (typeStr != null)
				{
				final byte newCode = _XMLSymbolExpr.TypeNameToType(typeStr);
				if (newCode != 0)
					{
					typeCode = newCode;
				}
			}
			return typeCode;
		}
		return 0;
	}	// End of _cliArgStrToType

	// Convert a command line argument to a symbol code
	private byte _cliArgStrToCode(final String argStr)
	{
		if (argStr != null)
			{
			if (_deltaTimeArgFormat(argStr) != _DT_BAD_ENUM_)
				{
				return ECodeLong;
				}
			byte exprCode = ECodeString;
			final String typeStr = (String)_argTypes.get(argStr + _TYPE_SUFFIX_STR_);
			if (typeStr != null)
				{
				final byte newCode = _XMLSymbolExpr.TypeNameToCode(typeStr);
				if (newCode != 0)
					{
					exprCode = newCode;
				}
			}
			return exprCode;
		}
		return 0;
	}	// End of _cliArgStrToCode

	// Append a string to the internal error message String buffer.
	protected void _errPrint(final String aStr)
	{
		_errPrintStr += aStr;		
	}

	// Append a message to the internal error message String buffer and output the results
	protected void _errPrintln(final String aStr)
	{
		_errPrintStr += aStr;
		_symbolFactory.yyerror(_errPrintStr);
		_errPrintStr = "";
	}

	// Obtain the root document element
	private Document _parse(final Reader src) throws Exception
	{
		// Builds a non-validating parser and, where the parser supports it, turns off loading of
		// external entities; unsupported features are ignored.
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Don't validate against a DTD
		dbf.setValidating(false);

		// Don't resolve external entities
		try
			{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
			{
			// The parser doesn't support these features
		}

		// Create a Parser object
		final DocumentBuilder xmlParser = dbf.newDocumentBuilder();

		final InputSource is = new InputSource(src);
		try
			{
			return xmlParser.parse(is);
		}
		catch (Exception e)
			{
			// Only an exception whose exact class is SAXParseException is rewrapped with line,
			// column and IDs; subclasses and other exceptions are rethrown unchanged.
			if (e.getClass() == (classSAXParseException == null ?
				(classSAXParseException = classForName("org.xml.sax.SAXParseException")) :
				classSAXParseException))
				{
				final SAXParseException except = (SAXParseException)e;
				String message = e.getMessage();
				message += "; line: " + except.getLineNumber() + " column: " + except.getColumnNumber() +
					" public ID: " +  except.getPublicId() + " system ID: " + except.getSystemId();
				e = new Exception(message);
			}
			throw e;
		}
	}

	protected void _debugPrintln(final String str, final int level)
	{
		if (!_fDebug)
			{
			return;
		}

		for (int i = 0; i < level; ++i)
			{
			System.out.print("    ");
		}
		System.out.println(str);
		System.out.flush();
	}

	/**
	 * Declares or sets symbols from the element's attributes. Options come from its first text
	 * child. Attributes are handled in two passes, so a _TYPE_ attribute applies whatever its
	 * position: for <declare count="5" count_TYPE_="long"/>, the first pass queues count and
	 * records its type, and the second pass creates count as a long.
	 */
	private void _processDeclare(final Node node, final Object appObj)
	{
		_fEvalStrings = false;
		boolean fIsConditional = false;
		boolean fIsPush = false;

		NodeList children = node.getChildNodes();
		String valStr = null;
		if (children != null)
			{
			final int nChildren = children.getLength();
			for (int i = 0; i < nChildren; ++i)
				{
				final Node aChild = children.item(i);
				if (aChild.getNodeType() == Node.TEXT_NODE)
					{
					valStr = aChild.getNodeValue().trim();
					break;
				}
			}
		}

		if (valStr != null)
			{
			valStr = valStr.trim();
			// Options are split at single non-symbol characters, so "push,conditional" and "push
			// conditional" give the same two words; empty pieces match nothing.
			final String[] options = valStr.split(_DECLARE_SEP_STR_);
			for (int i = 0; i < options.length; ++i)
				{
				final String option = options[i].trim();
				if (option.equals(_CONDITIONAL_STR_))
					{
					fIsConditional = true;
					}
				else if (option.equals(_PUSH_STR_))
					{
					fIsPush = true;
					}
				else if (option.equals(_EVALUATE_STR_))
					{
					_fEvalStrings = true;
				}
			}
		}

		NamedNodeMap nnmap = node.getAttributes();
		if ((nnmap != null) && (nnmap.getLength() > 0))
			{
			// Retrieve the value strings first
			final Properties argProps = new Properties();
			final Vector argSet = new Vector();
			for (int i = 0; i < nnmap.getLength(); ++i)
				{
				final Node aNode = nnmap.item(i);
				String nameStr = aNode.getNodeName();

				// If the variable is already defined, don't redeclare it
				if ((fIsConditional) && (_symbolFactory.getSymbol(nameStr) != null))
					{
					continue;
					}

				// Attribute values are resolved for $ references before they are used.
				String valueStr = _resolvedString(aNode.getNodeValue(), appObj);
				if (nameStr.endsWith(_TYPE_SUFFIX_STR_))
					{
					_argTypes.put(nameStr, valueStr);
					nameStr = nameStr.substring(0, nameStr.length() - _TYPE_SUFFIX_STR_.length());
					final SymbolExpr oldExpr = _symbolFactory.getSymbol(nameStr);
					// An existing string symbol that gets a new type is queued to be re-parsed
					// from its old text, unless a plain attribute for the same name was already
					// queued with a new value.
					if (oldExpr != null && oldExpr.isType(ETypeString) && (!argSet.contains(nameStr)))
						{
						// We need to convert the old value to the new type
						argProps.put(nameStr, oldExpr.rString);
						argSet.add(nameStr);
					}
				}
				else if (nameStr.endsWith(_TMZONE_SUFFIX_STR_))
					{
					// With push, the timezone is stacked; a later undeclare of the same name pops
					// it again.
					_PutNamedStackObject(_argFmts, nameStr, valueStr, fIsPush);
					}
				else if (nameStr.endsWith(_FORMAT_SUFFIX_STR_))
					{
					_PutNamedStackObject(_argFmts, nameStr, valueStr, fIsPush);
					final String keyStr = nameStr.substring(0, nameStr.lastIndexOf(_FORMAT_SUFFIX_STR_));
					// Applies the new format to any symbol with that base name right away, not
					// only to symbols created later.
					_symbolFactory.setFormat(keyStr, valueStr);
					}
				else
					{
					argProps.put(nameStr, valueStr);
					argSet.add(nameStr);
				}
			}

			// Next we need to evaluate the value strings as type strings
			for (Iterator iter = argSet.iterator(); iter.hasNext(); )
				{
				final String nameString = (String)iter.next();
				final String valueStr = argProps.getProperty(nameString);
				_symbolFactory.processKeyValue(nameString, valueStr, fIsPush);
			}
			_fEvalStrings = false;
		}
	}	// End of _processDeclare

	private void _processTypeDef(final Node node, final Object appObj)
	{
		// Each attribute maps a symbol name to a type name. An invalid type is reported and
		// skipped. A valid one is recorded in _argTypes, and an existing string symbol is
		// re-parsed into it.
		NamedNodeMap nnmap = node.getAttributes();
		if ((nnmap == null) || (nnmap.getLength() <= 0))
			{
			return;
		}

		for (int i = 0; i < nnmap.getLength(); ++i)
			{
			final Node aNode = nnmap.item(i);
			final String nameStr = aNode.getNodeName();
			final String valueStr = _resolvedString(aNode.getNodeValue().trim(), appObj);
			if (AbstractExpr.TypeNameToType(valueStr) == 0)
				{
				_errPrintln(_TAG_TYPEDEF_STR_ + ": \"" + nameStr + "\" bad type: \"" + valueStr + "\"");
				continue;
				}

			// Add the type string override to our type name map
			_argTypes.put(nameStr + _TYPE_SUFFIX_STR_, valueStr);

			// If the variable in the symbol table is already defined, change its type
			SymbolExpr oldExpr = _symbolFactory.getSymbol(nameStr);
			// Only symbols that are still strings are converted; a symbol that already has another
			// type keeps it.
			if (oldExpr != null && oldExpr.isType(ETypeString))
				{
				// We need to convert the old value to the new type
				_symbolFactory.processKeyValue(nameStr, oldExpr.rString, false);
			}
		}
	}	// End of _processTypeDef

	// Define a "format" definition
	private void _processFormatDef(final Node node, final Object appObj)
	{
		// Sets a format per attribute. It does not ask for a push, but _PutNamedStackObject still
		// pushes when the key already holds a stack from an earlier push.
		NamedNodeMap nnmap = node.getAttributes();
		if ((nnmap == null) || (nnmap.getLength() <= 0))
			{
			return;
		}

		for (int i = 0; i < nnmap.getLength(); ++i)
			{
			final Node aNode = nnmap.item(i);
			final String nameStr = aNode.getNodeName();
			final String valueStr = _resolvedString(aNode.getNodeValue().trim(), appObj);

			// Save the format for the key
			_PutNamedStackObject(_argFmts, nameStr + _FORMAT_SUFFIX_STR_, valueStr, false);
			_symbolFactory.setFormat(nameStr, valueStr);
		}
	}	// End of _processFormatDef

	// Define a "timezone" definition
	private void _processTimezoneDef(final Node node, final Object appObj)
	{
		// Records timezones only; an existing date symbol picks up the new zone the next time its
		// format is set or its value is parsed.
		NamedNodeMap nnmap = node.getAttributes();
		if ((nnmap == null) || (nnmap.getLength() <= 0))
			{
			return;
		}

		for (int i = 0; i < nnmap.getLength(); ++i)
			{
			final Node aNode = nnmap.item(i);
			final String nameStr = aNode.getNodeName();
			final String valueStr = _resolvedString(aNode.getNodeValue().trim(), appObj);

			// Save the timezone for the key
			_PutNamedStackObject(_argFmts, nameStr + _TMZONE_SUFFIX_STR_, valueStr, false);
		}
	}	// End of _processTimezoneDef

	// Process undeclare/undefine directives
	private void _processUndeclare(final Node node)
	{
		// Removes each listed symbol. For a name ending in _FORMAT_ it also pops one format level
		// and applies the format now on top to the base symbol, or null once none is left. A name
		// ending in _TIMEZONE_ pops its timezone level.
		final Element element = (Element) node;
		String listStr = element.getAttribute(_LIST_STR_).trim();
		if (listStr.length() == 0)
			{
			listStr = XMLSupport.GetTextChildren(node, true);
			if (listStr == null)
				{
				return;
			}
		}

		if (listStr.length() > 0)
			{
			// The trailing "+" makes a run of separators count as one, so "a, b" gives two names.
			final String[] varNames = listStr.split(_LIST_SEP_STR_ + "+");

			for (int i = 0; i < varNames.length; ++i)
				{
				final String varName = varNames[i].trim();
				_symbolFactory.removeSymbol(varName);
				if (varName.endsWith(_FORMAT_SUFFIX_STR_))
					{
					_RemoveNamedStackObject(_argFmts, varName);

					// Restore the previous format for this key
					final String keyStr = varName.substring(0, varName.lastIndexOf(_FORMAT_SUFFIX_STR_));
					_symbolFactory.setFormat(keyStr, (String)_GetNamedStackObject(_argFmts, varName));
					}
				else if (varName.endsWith(_TMZONE_SUFFIX_STR_))
					{
					_RemoveNamedStackObject(_argFmts, varName);
				}
			}
		}

	}	// End of _processUndeclare

	// Private method for loading macro parameter definitions into a Map
	private Map _getMacroAttribs(final Map macroAttribs, final String macroName)
	{
		// Returns the parameter map for macroName, creating and storing an empty one the first
		// time.
		Map attribMap = (Map)macroAttribs.get(macroName);
		if (attribMap == null)
			{
			attribMap = new Hashtable();
			macroAttribs.put(macroName, attribMap);
		}
		return attribMap;
	}

	// Merge the macro's default parameters with the parameters given at the call
	private Map _getMacroCompositeDefs(final String nameStr, final Node node)
	{
		// Builds the parameter set for one call. Each stored default map is copied so that call
		// values never change the defaults. Call attributes are then laid over the copies. For
		// example, defaults {m:{a:1,b:2}} and a call a="9" give {m:{a:9,b:2}}. The caller has
		// already found nameStr in _macroDefs, and _macDefaultMap is filled at the same time.
		final Map defMMap = (Map)_macDefaultMap.get(nameStr);
		Set entrySet = defMMap.entrySet();
		Iterator iter = entrySet.iterator();
		Map compMap = new Hashtable();
		while (iter.hasNext())
			{
			final Map.Entry entry = (Map.Entry) iter.next();
			compMap.put(entry.getKey(), new Hashtable((Map) entry.getValue()));
		}

		Map dynMMap = _getMacroAttribDefs(nameStr, node);
		entrySet = dynMMap.entrySet();
		iter = entrySet.iterator();
		while (iter.hasNext())
			{
			final Map.Entry entry = (Map.Entry) iter.next();
			final Object key = entry.getKey();
			final Map dynMap = (Map)entry.getValue();
			final Map defMap = (Map)compMap.get(key);
			if (defMap != null)
				{
				defMap.putAll(dynMap);
				}
			else
				{
				// A macro that has no defaults gets the call-site map itself; nothing else holds
				// that map.
				compMap.put(key, dynMap);
			}
		}

		Object anObj = compMap.get(nameStr);
		if (anObj != null)
			{
			// The alias is the same map object, so an update through either key is seen through
			// both.
			compMap.put(_M_KEY_NAME_STR_, anObj);
		}
		return compMap;
	}

	// Private method for loading macro parameter definitions into a Map
	private Map _getMacroAttribDefs(final String nameStr, final Node node)
	{
		// An attribute "x.p" sets parameter p of macro x; any other name, including one with more
		// than one period, is a parameter of nameStr. Values are resolved for $ references with a
		// null application object.
		final Map macroAttribs = new Hashtable();
		final NamedNodeMap nnMap = node.getAttributes();
		for (int i = 0; i < nnMap.getLength(); ++i)
			{
			final Node attNode = nnMap.item(i);
			final String attName = attNode.getNodeName();
			String[] names = attName.split(_M_ATTR_SEP_STR_);
			final String macroName;
			final String paramName;
			if (names.length == 2)
				{
				macroName = names[0];
				paramName = names[1];
				}
			else
				{
				macroName = nameStr;
				paramName = attName;
			}
			final Map attribMap = _getMacroAttribs(macroAttribs, macroName);
			attribMap.put(paramName, _resolvedString(attNode.getNodeValue(), null));
		}
		return macroAttribs;
	}

	private int _processMacroDef(final Node node)
	{
		// Stores the element, detached from its parent, under its name and records its remaining
		// attributes as defaults. Returning 0 tells _processChildren that the node is gone, so the
		// same index is read again and the next sibling, which has moved into it, is processed
		// next. A missing name returns -1 and the caller deletes the element.
		final Element element = (Element) node;
		final Attr nameAttr = element.getAttributeNode(_ATTRIB_NAME_STR_);
		if (nameAttr != null)
			{
			final String nameStr = nameAttr.getValue();
			final Node parentNode = node.getParentNode();
			_macroDefs.put(nameStr, parentNode.removeChild(node));
			element.removeAttribute(_ATTRIB_NAME_STR_);

			// Build the attribute default list
			_macDefaultMap.put(nameStr, _getMacroAttribDefs(nameStr, node));
			return 0;
		}
		_errPrintln(_TAG_MACRODEF_STR_ + ": missing \"name\" attribute");
		return -1;
	}

	// Process a function definition
	private int _processFunctionDef(final Node node)
	{
		// Requires a valid type attribute and removes it before delegating to _processMacroDef, so
		// that it does not become a default parameter. On success, nameStr_TYPE_ records the
		// function's result type for _validateMacro. On failure the element stays in place and -1
		// makes the caller delete it.
		final Element element = (Element)node;
		final String nameStr = element.getAttribute(_ATTRIB_NAME_STR_);

		// Get the type attribute
		final Attr typeAttr = element.getAttributeNode(_ATTRIB_TYPE_STR_);
		if (typeAttr != null)
			{
			final String typeStr = typeAttr.getValue();
			element.removeAttribute(_ATTRIB_TYPE_STR_);
			if (AbstractExpr.TypeNameToType(typeStr) == 0)
				{
					_errPrintln(_TAG_FUNCTNDEF_STR_ + ": \"" + nameStr + "\" bad type: \"" + typeStr + "\"");
					return -1;
				}
			int status = _processMacroDef(node);
			if (status == 0)
				{
				_argTypes.put(nameStr + _TYPE_SUFFIX_STR_, typeStr);
			}
			return status;
		}
		_errPrintln(_TAG_FUNCTNDEF_STR_ + ": \"" + nameStr + "\" missing \"" + _ATTRIB_TYPE_STR_ + "\" attribute");
		return -1;		// Bail out
	}	// _processFunctionDef

	// Process a macro pop definition
	private int _processMacroPop(final Node node)
	{
		// Handles the marker appended by _processMacro by popping the expansion's parameter map.
		// It returns -1 in every case, so the marker itself is always deleted.
		final Element element = (Element)node;
		final Attr nameAttr = element.getAttributeNode(_ATTRIB_NAME_STR_);
		if (nameAttr != null)
			{
			if (_macParamStack.isEmpty())
				{
				_errPrintln(_TAG_MACROPOP_STR_ + ": internal error; bad \"" + nameAttr.getValue() + "\" macro context");
				}
			else
				{
				_macParamStack.pop();
			}
		}
		else
			{
			_errPrintln(_TAG_MACROPOP_STR_ + ": missing \"name\" attribute");
		}
		return -1;
	}

	private Map _macroParams()
	{
		return _macroParams(_M_KEY_NAME_STR_);
	}

	private Map _macroParams(final String macroName)
	{
		// Precondition: an expansion is active; peek on an empty stack throws EmptyStackException.
		final Map macroMap = (Map)_macParamStack.peek();
		return (Map)macroMap.get(macroName);
	}

	private String _substToken(final String tokStr)
	{
		// Only a whole token equal to a parameter name is replaced; any other token is returned
		// unchanged.
		final Map macroParams = _macroParams();
		if (macroParams != null)
			{
			final String replaceStr = (String)macroParams.get(tokStr);
			if (replaceStr != null)
				{
				return replaceStr;
			}
		}
		return tokStr;
	}

	private String _substString(final String aString)
	{
		// Splits the text at each non-symbol character, substitutes each token and keeps the
		// separators. With params {n:"7"}, "a-n.n2" gives "a-7.n2": the tokens are a, n and n2,
		// and only n matches.
		final int lenStr = aString.length();
		final Matcher matcher = _NON_SYMBOL_PATTERN_.matcher(aString);

		int start = 0;
		String resultStr = "";
		while (matcher.find())
			{
			final int mStart = matcher.start();
			final int mEnd = matcher.end();
			if (start < mStart)
				{
				final String tokStr = aString.substring(start, mStart);
				final String valStr = _substToken(tokStr);
				resultStr += valStr;
			}
			resultStr += aString.substring(mStart, mEnd);
			start = mEnd;
		}

		if (start < lenStr)
			{
			final String tokStr = aString.substring(start, lenStr);
			final String valStr = _substToken(tokStr);
			resultStr += valStr;
		}
		return resultStr;
	}

	private Node _substNode(final Node node, final Element callCtxt) throws Exception
	{
		final Node newNode;
		// Copies one node of a macro body into the calling document with parameters substituted in
		// text, element names, attribute values and, except on nested macro calls, attribute
		// names. A nested call keeps names such as "inner.p" and is given any missing attributes
		// from the current map for that macro. Comments are cloned unchanged.
		switch (node.getNodeType())
			{
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				newNode = node.cloneNode(false);
				final String valStr = Utilities.ConvertSpecialChars(node.getNodeValue());
				newNode.setNodeValue(_substString(valStr));
				break;
			case Node.COMMENT_NODE:
				newNode = node.cloneNode(false);
				break;
			default:
				final String nodeName = node.getNodeName();
				newNode = callCtxt.getOwnerDocument().createElement(_substString(nodeName));
				// Checked against the original name, before substitution.
				final boolean fNodeIsMacro = (_macroDefs.get(nodeName) != null);
				final Element element = (Element)newNode;
				final NamedNodeMap nodeMap = node.getAttributes();
				if (nodeMap != null)
					{
					for (int i = 0; i < nodeMap.getLength(); ++i)
						{
						final Node attrNode = nodeMap.item(i);
						final String attrName = fNodeIsMacro ? attrNode.getNodeName() : _substString(attrNode.getNodeName());
						final String attrVal = _substString(attrNode.getNodeValue());
						// A substituted attribute name may not be a legal XML name; the DOM error
						// is rethrown with the element, name and value.
						try
							{
							element.setAttribute(attrName, attrVal);
							}
						catch (DOMException e)
							{
							throw new Exception(nodeName + ": Illegal attribute name \"" + attrName + 
								"\" with value \"" + attrVal + "\"; " + e);
						}
					}
				}

				if (fNodeIsMacro)
					{
					final Map macroParams = _macroParams(nodeName);
					if (macroParams != null)
						{
						final Set entrySet = macroParams.entrySet();
						final Iterator iter = entrySet.iterator();
						while (iter.hasNext())
							{
							final Map.Entry anEntry = (Map.Entry) iter.next();
							final String keyStr = (String)anEntry.getKey();
							if (!element.hasAttribute(keyStr))
								{
								element.setAttribute(keyStr, (String)anEntry.getValue());
							}
						}
					}
				}

				final NodeList children = node.getChildNodes();
				for (int i = 0 ; i < children.getLength(); ++i)
					{
					newNode.appendChild(_substNode(children.item(i), callCtxt));
				}
				break;
		}
		return newNode;
	}	// End of _substNode

	private int _processMacro(final Node node, final String nameStr) throws Exception
	{
		// Called for every element from preprocessNode; -1 means the name is not a macro, which is
		// the usual case. Otherwise it pushes the composite parameters and builds a fragment of
		// <pre> contents, the body, <post> contents and an end marker, then puts the fragment in
		// place of the call element. Other children of the call are dropped. Returning 0 makes
		// _processChildren process the first expanded node next, so bodies can hold directives and
		// nested calls.
		final Element element = (Element)node;
		final Element defNode = (Element)_macroDefs.get(nameStr);
		if (defNode != null)
			{
			_macParamStack.push(_getMacroCompositeDefs(nameStr, node));
			Node substNode = _ChildlessNode(defNode);

			// getElementsByTagName finds pre and post elements at any depth below the call
			// element, not only direct children.
			NodeList children = element.getElementsByTagName(_TAG_MACRO_PRE_STR_);
			for (int i = 0; i < children.getLength(); ++i)
				{
				final NodeList subChildren = children.item(i).getChildNodes();
				for (int j = 0; j < subChildren.getLength(); ++j)
					{
					substNode.appendChild(_substNode(subChildren.item(j), element));
				}
			}

			children = defNode.getChildNodes();
			for (int i = 0; i < children.getLength(); ++i)
				{
				substNode.appendChild(_substNode(children.item(i), element));
			}

			children = element.getElementsByTagName(_TAG_MACRO_POST_STR_);
			for (int i = 0; i < children.getLength(); ++i)
				{
				final NodeList subChildren = children.item(i).getChildNodes();
				for (int j = 0; j < subChildren.getLength(); ++j)
					{
					substNode.appendChild(_substNode(subChildren.item(j), element));
				}
			}

			// The marker is always appended, so the fragment never arrives empty at
			// _replaceWithChildren. The map pushed above stays on the stack until processNode
			// reaches this marker.
			final Element macEndNode = defNode.getOwnerDocument().createElement(_TAG_MACROPOP_STR_);
			macEndNode.setAttribute(_ATTRIB_NAME_STR_, nameStr);
			substNode.appendChild(macEndNode);

			if (_replaceWithChildren(element, substNode) == -1)
				{
				return -1;
				}
			return 0;
		}
		return -1;
	}

	private boolean _processEvaluate(final Node node)
	{
		// The expression attribute was already $-resolved by doProcess, but text content is used
		// as is. The expression is evaluated only for its side effects, and failures are reported;
		// processNode ignores the returned flag.
		final Element element = (Element) node;

		String exprStr = element.getAttribute(_STR_EXPRESSION_).trim();
		if (exprStr.length() == 0)
			{
			exprStr = XMLSupport.GetTextChildren(node, true);
			if ((exprStr == null) || (exprStr.trim().length() == 0))
				{
				_errPrintln("Invalid: " + node.getNodeName() + " missing or empty \"" + _STR_EXPRESSION_ + "\" attribute");
				return false;
				}
			exprStr = exprStr.replaceAll(Utilities.LineSeparator, " ");
		}

		boolean retVal = (_symbolFactory.parseExpression(exprStr) != 0);
		if (retVal)
			{
			try
				{
				_symbolFactory.evaluate("evaluate expression");
				_symbolFactory.getExpression();
				}
			catch (Exception e)
				{
				_errPrintln(exprStr.toString());
				retVal = false;
			}
		}
		return retVal;
	}

	private int _processInclude(final Node node, final int level, final Object appObj)
	{
		// The xml attribute was already $-resolved. The named file or resource is parsed, and the
		// children of its root element replace the include element, without the root itself. The
		// returned count tells _processChildren how many inserted nodes to step past. An empty
		// root or any failure returns -1, and the include element is deleted.
		final Element element = (Element) node;
		final String xmlStr = element.getAttribute(_ATTRIB_XML__);
		if (xmlStr.length() == 0)
			{
			_errPrintln("include: missing " + _ATTRIB_XML__ + " attribute");
			return -1;
		}

		try
			{
			final InputStream is = _getInputStream(xmlStr);
			if (is == null)
				{
				_errPrintln("include: \"" + xmlStr + "\" does not exist or cannot be read");
				return -1;
			}
			final Document xmlDoc;
			try
				{
				xmlDoc = _parse(new InputStreamReader(is));
			}
			finally
				{
				is.close();
			}
			final Element rootNode = xmlDoc.getDocumentElement();

			// Replace node with the resulting Node constructed
			final Document nodeDoc = node.getOwnerDocument();
			// importNode copies the parsed tree into this document; nodes from another document
			// cannot be inserted directly.
			final Node inclNode = nodeDoc.importNode(rootNode, true);
			if (_replaceWithChildren(node, inclNode) == -1)
				{
				return -1;
			}
			return 0;
		}
		catch (Exception e)
			{
			_errPrintln("include: " + e.toString());
			return -1;
		}
	}	// End of _processInclude

	// Utility method to create a Node with no children.
	private static Node _ChildlessNode(final Node node)
	{
		// An empty fragment in the same document serves as a buffer for generated nodes;
		// _replaceWithChildren moves them out one at a time.
		return node.getOwnerDocument().createDocumentFragment();
	}

	// Obtain an existing "variable" symbol or creating one based on the element arguments
	private SymbolExpr _getVariable(final Element element, final String nodeName, final String[] excludes)
	{
		// With a variable attribute, the symbol must already exist under a legal name. Without
		// one, the first attribute not in excludes declares it: its name is the symbol and its
		// value the type, as in <for i="long" ...>. A type that clashes with an earlier
		// declaration is an error. The result is null on error or when no attribute qualifies.
		final String varStr = element.getAttribute(_VARIABLE_STR_);
		SymbolExpr varExpr = null;
		if (varStr.length() > 0)
			{
			if (!isGoodSymbol(varStr))
				{
				_errPrintln("Error: " + nodeName + " illegal " + _VARIABLE_STR_ + " \"" + varStr + "\"");
				return null;
			}
			varExpr = _symbolFactory.getSymbol(varStr);
			if (varExpr == null)
				{
				_errPrintln("Error: " + nodeName + " undefined " + _VARIABLE_STR_ + " \"" + varStr + "\"");
				return null;
			}
		}
		else
			{
			// The first non-excluded attribute declares the variable and its type
			final NamedNodeMap nnmap = element.getAttributes();
			if ((nnmap != null) && (nnmap.getLength() > 0))
				{
// The label lets a match in the inner exclusion loop move straight on to the next attribute.
attrs:			for (int i = 0; i < nnmap.getLength(); ++i)
					{
					final Node anode = nnmap.item(i);
					final String nameStr = anode.getNodeName();
					for (int j = 0; j < excludes.length; ++j)
						{
						if (nameStr.equals(excludes[j]))
							{
							continue attrs;
						}
					}

					final String typeStr = anode.getNodeValue().trim();
					varExpr = _symbolFactory.getSymbol(nameStr, typeStr);
					if (!varExpr.isType(typeStr))
						{
						_errPrintln("Error: " + nodeName + " " + _VARIABLE_STR_ + " \"" + nameStr +
							"\" was previously declared a " + varExpr.typeString() +
							" but is now being declared a " + typeStr);
						return null;
					}
					break;
				}
			}
		}

		return varExpr;
	}	// _getVariable

	private InputStream _getInputStream(final String inputStr)
	{
		// A readable file path comes first; otherwise the name is looked up as a class-path
		// resource through this class's loader. The result is null when neither exists.
		InputStream is = null;
		final File fileSpec = new File(inputStr);
		if (fileSpec.canRead())
			{
			try
				{
				is = new FileInputStream(fileSpec);
			}
			catch (FileNotFoundException e)
			{
			};
		}
		else
			{
			// Try loading the file as a resource
			final ClassLoader classLoader = (classXMLPreprocessor == null ?
				(classXMLPreprocessor = classForName("com.lorsalix.util.XMLPreprocessor")) :
				classXMLPreprocessor).getClassLoader();
			is = classLoader.getResourceAsStream(inputStr);
		}
		return is;
	}	// _getInputStream

	// Serialize a node (and its descendants) as XML text
	public String _nodeToString(final Node node)
	{
		return _nodeToString(node, true);
	}

	public String _nodeToString(final Node node, final boolean fDoDeep)
	{
		// Attribute values are single-quoted, and any apostrophe in a value gets a backslash in
		// front of it. Comment and other node types produce an empty string, so they are left out
		// of the output.
		String retStr = "";
		if (node == null)
		{
			return retStr;
		}

		switch (node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				final Element element = (Element)node;
				final String tagStr = element.getTagName();
				retStr += ("<" + tagStr);
				final NamedNodeMap nnmap = node.getAttributes();
				if ((nnmap != null) && (nnmap.getLength() > 0))
					{
					for (int i = 0; i < nnmap.getLength(); ++i)
						{
						final Node aNode = nnmap.item(i);
						retStr += (" " + aNode.getNodeName() + "='");
						
						final String valueStr = 
							Utilities.ConvertXMLString(aNode.getNodeValue());
						for (int j = 0; j < valueStr.length(); ++j)
							{
							final char aChar = valueStr.charAt(j);
							if (aChar == '\'')
								{
								retStr += '\\';
							}
							retStr += aChar;
						}
						retStr += ("'");
					}
				}
				// Without fDoDeep, or with no children, an element is written as a self-closing
				// tag.
				if (fDoDeep)
					{
					final NodeList children = node.getChildNodes();
					final int numChild = children.getLength();
					if (numChild > 0)
						{
						retStr += ">";
						for (int i = 0; i < numChild; ++i)
							{
							retStr += _nodeToString(children.item(i), true);
						}
						retStr += ("</" + tagStr + ">");
						}
					else
						{
						retStr += " />";
					}
				}
				else
					{
					retStr += " />";
				}
				break;
			case Node.TEXT_NODE:
				retStr = Utilities.ConvertXMLString(node.getNodeValue());
				break;
			case Node.CDATA_SECTION_NODE:
				retStr = "<![CDATA[" + node.getNodeValue() + "]]>";
				break;
		}
		return retStr;
	}	// End of _nodeToString
	
	/**
	 * Each loop pass works on a fresh deep copy, so directives that rewrite or delete nodes leave
	 * the template untouched for the next pass.
	 */
	protected Node _deepClone(final Node node)
	{
		return node.cloneNode(true);
	}

	protected void _preprocessChildren(final Node node, final Node resultsNode, final int level, final Object appObj) throws Exception
	{
		// Processes the copy's children as if they stood in the construct, then moves the results
		// into resultsNode.
		final Node dupNode = _deepClone(node);
		_processChildren(dupNode, level, appObj);
		final NodeList children = dupNode.getChildNodes();
		if (children != null)
			{
			// item(0) is taken each time because appendChild moves the node out of this live list,
			// which shrinks it.
			while (children.getLength() > 0)
				{
				resultsNode.appendChild(children.item(0));
			}
		}
	}

	// Replace node with the children of resultsNode
	protected int _replaceWithChildren(final Node node, final Node resultsNode)
	{
		// The nodes are inserted before the original next sibling, so order is kept. For example,
		// parent [A, node, B] with results [x, y] becomes [A, x, y, B] and 2 is returned. With no
		// results the node is left in place and -1 tells the caller to delete it.
		final Node parentNode = node.getParentNode();
		final Node nextNode = node.getNextSibling();
		int nChildren = 0;
		final NodeList children = resultsNode.getChildNodes();
		if (children != null)
			{
			while (children.getLength() > 0)
				{
				final Node aChild = children.item(0);
				if (nextNode != null)
					{
					parentNode.insertBefore(aChild, nextNode);
					}
				else
					{
					parentNode.appendChild(aChild);
				}
				++nChildren;
			}
		}	// End of if children != null
		
		// No replacement nodes: leave the node for the caller to remove
		if (nChildren == 0)
			{
			return -1;
		}

		// Remove the node
		parentNode.removeChild(node);
		return nChildren;
	}

	// Process a for loop
	private int _processFor(final Node node, final int level, final Object appObj) throws Exception
	{
		// All four attributes are parsed once, before the loop. The order inside each pass is:
		// while test, body, break/continue check, until test, update. The variable is optional
		// here, and start is then evaluated alone for its side effects. With neither while nor
		// until, only a break in the body ends the loop.
		final Element element = (Element) node;
		final String[] excludes = { _START_STR_, _WHILE_STR_, _UNTIL_STR_, _UPDATE_STR_, _ATTRIB_LABEL_STR_ };
		final SymbolExpr varExpr = _getVariable(element, _TAG_FOR_STR_, excludes);
		AbstractExpr startExpr;

		// Evaluate the start expression
		String startStr = element.getAttribute(_START_STR_);
		if (startStr.length() > 0)
			{
			if (_symbolFactory.parseExpression(startStr) == 0)
				{
				return -1;
				}

			startExpr = _symbolFactory.getExpression();
			if (varExpr != null)
				{
				// The start value is assigned to the loop variable through an assignment
				// expression, so it is converted to the variable's type.
				startExpr = new AssignExpr(ECodePAssign, varExpr, startExpr);
				startExpr.validate();
				startExpr.simplify();
				}
			_symbolFactory.evaluate(startExpr, _TAG_FOR_STR_ + " " + _START_STR_);
		}

		// Process the while conditional
		AbstractExpr whileExpr = null;
		final String whileStr = element.getAttribute(_WHILE_STR_);
		if (whileStr.length() > 0)
			{
			if (!_symbolFactory.parseLogicalExpression(whileStr))
				{
				return -1;
				}

			whileExpr = _symbolFactory.getExpression();
		}

		// Process the until conditional
		AbstractExpr untilExpr = null;
		final String untilStr = element.getAttribute(_UNTIL_STR_);
		if (untilStr.length() > 0)
			{
			if (!_symbolFactory.parseLogicalExpression(untilStr))
				{
				return -1;
				}

			untilExpr = _symbolFactory.getExpression();
		}

		// Process the update expression
		AbstractExpr updateExpr = null;
		final String updateStr = element.getAttribute(_UPDATE_STR_);
		if (updateStr.length() > 0)
			{
			if (_symbolFactory.parseExpression(updateStr) == 0)
				{
				return -1;
				}
			updateExpr = _symbolFactory.getExpression();
		}

		// Initialize loop
		final Node resultsNode = _ChildlessNode(node);
		final Object stackCell = _conditionalNode.pushForLoop(node);
		do
			{
			if (whileExpr != null)
				{
				if (!whileExpr.isValid())		// Expression most likely freed already
					{
					// Re-parsing the stored text gives a fresh expression tree with the same
					// meaning.
					_symbolFactory.parseLogicalExpression(whileStr);
					whileExpr = _symbolFactory.getExpression();
				}
				_symbolFactory.evaluate(whileExpr, _TAG_FOR_STR_ + " " + _WHILE_STR_);
				if (!whileExpr.rBoolean)
					{
					break;
				}
			}

			_preprocessChildren(node, resultsNode, level, appObj);

			// true only for a break aimed at this loop; a continue just ends this pass's output,
			// and the until test and update still run.
			if (_conditionalNode.stopConstruct(stackCell))
				{
				break;
			}

			if (untilExpr != null)
				{
				if (!untilExpr.isValid())		// Expression most likely freed already
					{
					_symbolFactory.parseLogicalExpression(untilStr);
					untilExpr = _symbolFactory.getExpression();
				}

				_symbolFactory.evaluate(untilExpr, _TAG_FOR_STR_ + " " + _UNTIL_STR_);
				if (untilExpr.rBoolean)
					{
					break;
				}
			}

			if (updateExpr != null)
				{
				_symbolFactory.evaluate(updateExpr, _TAG_FOR_STR_ + " " + _UPDATE_STR_);
			}
		} while (true);

		_conditionalNode.popConstruct(stackCell);
		// Returns how many nodes were generated, so _processChildren steps past them; they were
		// already processed in _preprocessChildren.
		return _replaceWithChildren(node, resultsNode);
	}	// End of _processFor

	// Process a foreach loop
	private int _processForeach(final Node node, final int level, final Object appObj) throws Exception
	{
		// An array symbol named in list takes a separate path. Otherwise the list text, already
		// $-resolved, is split by separator, a regex that defaults to whitespace. Each item is
		// assigned to the variable and the body is processed. String variables receive the raw
		// text, while other types, or the "expression" provision, parse the item as an expression.
		final Element element = (Element) node;
		final String listStr = element.getAttribute(_LIST_STR_);
		if (listStr.length() == 0)
			{
			_errPrintln("Error: " + _TAG_FOREACH_STR_ + " missing required \"" + _LIST_STR_ + "\" attribute");
			return -1;
		}

		// Check to see if the listStr is an array
		AbstractExpr listExpr = _getArrayExpr(listStr);
		if (listExpr != null)
			{
			return _processForeachArrayElement(node, level, appObj, listExpr);
		}
		
		final String[] excludes = { _LIST_STR_, _SEPARATOR_STR_, _PROVISIONS_STR_, _ATTRIB_LABEL_STR_ };
		final SymbolExpr varExpr = _getVariable(element, _TAG_FOREACH_STR_, excludes);
		if (varExpr == null)
			{
			return -1;		// Bail out
		}

		// sepStr is a regular expression
		String sepStr = element.getAttribute(_SEPARATOR_STR_);
		if (sepStr.length() == 0)
			{
			sepStr = _REGEX_WHITESPC_STR_;
		}

		// Initialize the provision defaults
		boolean fIsLiteral = varExpr.isType(ETypeString);
		boolean fDoVarSubs = false;
		boolean fDoTrim = true;

		// Process the provisions list
		final String provStr = element.getAttribute(_PROVISIONS_STR_);
		if (provStr != null)
			{
			final String[] provList = provStr.split(_PROVIS_SEP_STR_);
			for (int i = 0; i < provList.length; ++i)
				{
				final String provisStr = provList[i].trim();
				if (provisStr.equalsIgnoreCase(_STR_EXPRESSION_))
					{
					fIsLiteral = false;
					}
				else if (provisStr.equalsIgnoreCase(_NOTRIM_STR_))
					{
					fDoTrim = false;
					}
				else if (provisStr.equalsIgnoreCase(_VARSUBS_STR_))
					{
					fDoVarSubs = true;
				}
			}
		}

		// Initialize loop
		final Node resultsNode = _ChildlessNode(node);
		final Object stackCell = _conditionalNode.pushForLoop(node);
		// A list that starts with a separator yields an empty first item, for example " a b" gives
		// "", "a" and "b", and the empty item is still iterated.
		final String[] valueList = listStr.split(sepStr);
values:	for (int i = 0; i < valueList.length; ++i)
			{
			String aValue = valueList[i];
			if (fDoTrim)
				{
				aValue = aValue.trim();
			}

			String[] subvalueList = { aValue };
			// With varsubs, an item naming a symbol is replaced by that symbol's value and split
			// again. With a="1 2", the list "a b" iterates 1, 2, b, because an undefined b stays
			// literal.
			if (fDoVarSubs)
				{
				final String newValue = getValue(aValue);
				if (newValue != null)
					{
					aValue = newValue;
					}
				subvalueList = aValue.split(sepStr);
			}

			for (int j = 0; j < subvalueList.length; ++j)
				{
				aValue = subvalueList[j];
				if (fDoTrim)
					{
					aValue = aValue.trim();
				}

				if (fIsLiteral)
					{
					varExpr.rString =  aValue;
					}
				else
					{
					// Evaluate the aValue string to assign the variable
					if (_symbolFactory.parseExpression(aValue) == 0)
						{
						_errPrintln("Error: " + _TAG_FOREACH_STR_ + " bad or incompatible value \"" + aValue + "\"");
						// The loop cell must be popped before leaving early, or later constructs
						// would find it still on top of the stack.
						_conditionalNode.popConstruct(stackCell);
						return -1;
					}
					AbstractExpr anExpr = new AssignExpr(ECodePAssign, varExpr, _symbolFactory.getExpression());
					anExpr.validate();
					anExpr.simplify();
					_symbolFactory.evaluate(anExpr, _TAG_FOREACH_STR_);
				}

				_preprocessChildren(node, resultsNode, level, appObj);
				if (_conditionalNode.stopConstruct(stackCell))
					{
					break values;
				}
			}
		}

		// Now construct a new list of nodes to be inserted into the current document
		_conditionalNode.popConstruct(stackCell);
		return _replaceWithChildren(node, resultsNode);
	}

	// Process a foreach loop iteratively through an array of elements
	private int _processForeachArrayElement(final Node node, final int level, final Object appObj, final AbstractExpr listExpr) throws Exception
	{
		// Requires a variable attribute holding a legal name. The symbol is removed and recreated,
		// then set to the polymorphic type before each assignment, so consecutive elements may
		// have different types. Null elements and elements that are themselves polymorphic are
		// skipped. The array length is read again on every pass.
		final Element element = (Element) node;
		final String symName = element.getAttribute(_VARIABLE_STR_);
		if (symName.length() == 0)
			{
			_errPrintln("Error: " + _TAG_FOREACH_STR_ + " missing \"" + _VARIABLE_STR_ + "\" attribute");
			return -1;
		}

		if (!isGoodSymbol(symName))
			{
			_errPrintln("Error: " + _TAG_FOREACH_STR_ + " illegal " + _VARIABLE_STR_ + " \"" + symName + "\"");
			return -1;
		}

		// Remove any existing symbol first so it is recreated with fresh type information
		_symbolFactory.removeSymbol(symName);
		final AbstractExpr symExpr = _symbolFactory.newSymbol(symName);

		// Initialize loop
		final Node resultsNode = _ChildlessNode(node);
		final Object stackCell = _conditionalNode.pushForLoop(node);
		for (int i = 0; i < ArrayExpr.Length(listExpr); ++i)
			{
			final AbstractExpr elementExpr = ArrayExpr.Get(listExpr, i);
			if (elementExpr == null)
				{
				continue;
				}

			if (elementExpr.isType(ETypePMorph))
				{
				continue;
				}

			symExpr.setTypeAndCode(ETypePMorph, ECodePMorph);

			// Perform an assignment
			AbstractExpr anExpr = new AssignExpr(ECodePAssign, symExpr, elementExpr);
			anExpr.validate();
			anExpr.simplify();
			_symbolFactory.evaluate(anExpr, _TAG_FOREACH_STR_);

			_preprocessChildren(node, resultsNode, level, appObj);
			if (_conditionalNode.stopConstruct(stackCell))
				{
				break;
			}
		}

		// Now construct a new list of nodes to be inserted into the current document
		_conditionalNode.popConstruct(stackCell);
		return _replaceWithChildren(node, resultsNode);
	}	// End of _processForeachArrayElement

	private int _processSwitch(final Node node, final int level, final Object appObj) throws Exception
	{
		// The children are processed once. The case and default directives switch the switch
		// cell's discard flag, so only the selected sections survive into resultsNode.
		final Node resultsNode = _ChildlessNode(node);
		final Object stackCell = _conditionalNode.pushSwitch(node, appObj);
		_preprocessChildren(node, resultsNode, level, appObj);
		_conditionalNode.popConstruct(stackCell);
		return _replaceWithChildren(node, resultsNode);
	}

	/**
	 * Hook for symbol lookup during $ resolution; this version ignores appObj and asks the factory
	 * directly.
	 */
	protected String resolveString(final String keyStr, final boolean fDoAltString, final Object appObj)
	{
		return _symbolFactory.getValue(keyStr, fDoAltString);
	}

	protected String resolveString(final String keyStr, final Object appObj)
	{
		return resolveString(keyStr, false, appObj);
	}

	protected void resolutionError(final String keyStr, final Object appObj)
	{
		_errPrint("Failed to resolve \"" + _SYMBOL_PREFIX_STR_);
		_errPrintln(keyStr + "\"");
	}

	// Check whether the string contains only symbol characters
	public boolean isGoodSymbol(final String nameStr)
	{
		return _symbolFactory.isGoodSymbol(nameStr);
	}

	/**
	 * These public symbol methods each delegate to _symbolFactory, so symbols made through them
	 * are _XMLSymbolExpr instances governed by the same type and format maps.
	 */
	public SymbolExpr newSymbol(final String symStr)
	{
		return _symbolFactory.newSymbol(symStr);
	}

	public SymbolExpr newIntegerSymbol(final String symStr)
	{
		return _symbolFactory.newIntegerSymbol(symStr);
	}

	public SymbolExpr newIntegerSymbol(final String symStr, final int anInt)
	{
		return _symbolFactory.newIntegerSymbol(symStr, anInt);
	}

	public SymbolExpr newLogicalSymbol(final String symStr)
	{
		return _symbolFactory.newLogicalSymbol(symStr);
	}

	public SymbolExpr newLogicalSymbol(final String symStr, final boolean aBoolean)
	{
		return _symbolFactory.newLogicalSymbol(symStr, aBoolean);
	}

	public SymbolExpr newLongSymbol(final String symStr)
	{
		return _symbolFactory.newLongSymbol(symStr);
	}

	public SymbolExpr newLongSymbol(final String symStr, final long aLong)
	{
		return _symbolFactory.newLongSymbol(symStr, aLong);
	}

	public SymbolExpr newDoubleSymbol(final String symStr)
	{
		return _symbolFactory.newDoubleSymbol(symStr);
	}

	public SymbolExpr newDoubleSymbol(final String symStr, final double aDouble)
	{
		return _symbolFactory.newDoubleSymbol(symStr, aDouble);
	}

	public SymbolExpr newDateSymbol(final String symStr)
	{
		return _symbolFactory.newDateSymbol(symStr);
	}

	public SymbolExpr newDateSymbol(final String symStr, final Date aDate)
	{
		return _symbolFactory.newDateSymbol(symStr, aDate);
	}

	public SymbolExpr newInetAddressSymbol(final String symStr)
	{
		return _symbolFactory.newInetAddressSymbol(symStr);
	}

	public SymbolExpr newInetAddressSymbol(final String symStr, final InetAddress anInetAddress)
	{
		return _symbolFactory.newInetAddressSymbol(symStr, anInetAddress);
	}

	public SymbolExpr newStringSymbol(final String symStr)
	{
		return _symbolFactory.newStringSymbol(symStr);
	}

	public SymbolExpr newStringSymbol(final String symStr, final String aString)
	{
		return _symbolFactory.newStringSymbol(symStr, aString);
	}

	public SymbolExpr newArraySymbol(final String symStr)
	{
		return _symbolFactory.newArraySymbol(symStr);
	}

	public SymbolExpr getSymbol(final String symName)
	{
		return _symbolFactory.getSymbol(symName);
	}

	public void removeSymbol(final String symStr)
	{
		_symbolFactory.removeSymbol(symStr);
	}

	public String getValue(final String symName)
	{
		return _symbolFactory.getValue(symName);
	}

	/**
	 * True for every directive handled in processNode and for the names _XMLConditionalNode
	 * recognises.
	 */
	protected boolean isReservedNode(final String nodeNameStr)
	{
		// The node name is a reserved name (return true)
		if (nodeNameStr.equals(_TAG_DECLARE_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_DEFINE_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_UNDECLARE_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_UNDEFINE_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_TYPEDEF_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_FORMATDEF_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_TMZONEDEF_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_FUNCTNDEF_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_MACRODEF_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_MACROPOP_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_EVAL_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_FOR_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_FOREACH_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_SWITCH_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_CASE_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_DEFAULT_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_BREAK_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_CONTINUE_STR_))
			{
			return true;
			}
		if (nodeNameStr.equals(_TAG_INCLUDE_STR_))
			{
			return true;
			}
		return _conditionalNode.isReservedNode(nodeNameStr);
	}

	// Replace the symbol references ('$' prefixed) in a string with their values
	protected String _resolvedString(final String strIn, final Object appObj)
	{
		// Check if string is literal
		if (strIn.indexOf(_SYMBOL_PREFIX_STR_) == -1)
			{
			return strIn;
		}

		String strOut = "";
		final String strTok = strIn;
		String keyStr = null;
		String append = "";
		boolean fHaveLParen = false;

		// Find the next '$' that is not escaped by a preceding '\', copying the
		// text before it; the rest of the string is resolved recursively.
		int iStart = 0;
		int iSymPrefix;
		do
			{
			iSymPrefix = strTok.indexOf(_SYMBOL_PREFIX_STR_, iStart);
			// A result of -1 means no reference is left. A "$" at index 0 cannot be escaped, so it
			// always starts a reference.
			if (iSymPrefix <= 0)
				{
				if (iSymPrefix == -1)
					{
					// No more symbols: output the remainder of the string
					strOut += strTok.substring(iStart);
					return strOut;
				}
				break;
			}

			if (strTok.charAt(iSymPrefix - 1) != _SYMBOL_ESCAPE_CHAR_)
				{
				break;
			}

			// Escaped '$': drop the escape character and output the '$' literally
			strOut += strTok.substring(iStart, iSymPrefix - 1);
			iStart = iSymPrefix;
			strOut += strTok.substring(iStart, iStart + 1);
			++iStart;
		} while (true);

		strOut += strTok.substring(iStart, iSymPrefix);
		String shortStr = strTok.substring(iSymPrefix + _SYMBOL_PREFIX_STR_.length());
		boolean fDoAltString = false;
		if (shortStr.startsWith(_SYMBOL_LITERL_STR_))
			{
			fDoAltString = true;
			shortStr = shortStr.substring(1);
		}
		else if (shortStr.startsWith(_LEFT_PAREN_STR_))
			{
			fHaveLParen = true;
			shortStr = shortStr.substring(1);
		}

		int iNonSymChar = -1;

		// The symbol name ends at the next non-symbol character
		final Matcher sepMatcher = _NON_SYMBOL_PATTERN_.matcher(shortStr);
		int iLeftBracket = -1;
		int iLeftBrace = -1;
		int iRightParen = -1;
		// The name ends at the first non-symbol character; that character decides whether a
		// default, an expression or a closing parenthesis follows.
		if (sepMatcher.find())
			{
			iNonSymChar = sepMatcher.start();
			if (shortStr.charAt(iNonSymChar) == _LEFT_BRACKET_CHAR_)
				{
				iLeftBracket = iNonSymChar;
			}
			else if (shortStr.charAt(iNonSymChar) == _LEFT_BRACE_CHAR_)
				{
				iLeftBrace = iNonSymChar;
			}
			else if (shortStr.charAt(iNonSymChar) == _RIGHT_PAREN_CHAR_)
				{
				if (fHaveLParen)
					{
					iRightParen = iNonSymChar;
				}
			}
		}

		// The test is > 0, so a brace or bracket right after "$", with an empty name, is not
		// treated as an expression or a default.
		if (iLeftBrace > 0)
			{
			int nLeftBrace = 1;
			int nRightBrace = 0;
			int iRightBrace = 0;
			// Counts nested braces until they balance. The key then runs to the next non-symbol
			// character after the closing brace, so a key such as "f{...}" goes whole to getValue,
			// which evaluates it. If the braces never balance, the name stops at "{" and the rest
			// is appended as text.
			for (int j = iLeftBrace + 1; j < shortStr.length(); ++j)
				{
				if (shortStr.charAt(j) == _LEFT_BRACE_CHAR_)
					{
					++nLeftBrace;
					}
				else if (shortStr.charAt(j) == _RIGHT_BRACE_CHAR_)
					{
					++nRightBrace;
				}
				if (nLeftBrace == nRightBrace)
					{
					iRightBrace = j;
					break;
				}
			}
			if (iRightBrace > iLeftBrace)
				{
				if (sepMatcher.find(iRightBrace + 1))
					{
					iNonSymChar = sepMatcher.start();
					if (shortStr.charAt(iNonSymChar) == _LEFT_BRACKET_CHAR_)
						{
						iLeftBracket = iNonSymChar;
					}
				}
				else
					{
					iNonSymChar = iRightBrace + 1;
				}
			}
		}

		// Parse any existing default string
		String defaultStr = null;
		if (iLeftBracket > 0)
			{
			int nLeftBracket = 1;
			int nRightBracket = 0;
			int iRightBracket = 0;
			for (int j = iLeftBracket + 1; j < shortStr.length(); ++j)
				{
				if (shortStr.charAt(j) == _LEFT_BRACKET_CHAR_)
					{
					++nLeftBracket;
					}
				else if (shortStr.charAt(j) == _RIGHT_BRACKET_CHAR_)
					{
					++nRightBracket;
				}
				if (nLeftBracket == nRightBracket)
					{
					iRightBracket = j;
					break;
				}
			}
			// A balanced default is resolved for its own references and used only when the symbol
			// has no value. A ")" right after "]" closes the "$(" form and is dropped.
			if (iRightBracket > iLeftBracket)
				{
				// Handle the default string
				defaultStr = shortStr.substring(iLeftBracket + 1, iRightBracket);

				// In case the default string also has variable substitutions
				defaultStr = _resolvedString(defaultStr, appObj);

				// Handle any string append
				int iOffset = iRightBracket + 1;
				if (fHaveLParen && (shortStr.charAt(iOffset) == _RIGHT_PAREN_CHAR_))
					{
					++iOffset;
				}
				String restStr = shortStr.substring(iOffset);
				if (restStr.length() > 0)
					{
					restStr = _resolvedString(restStr, appObj);
					append = restStr + append;
				}
			}
			keyStr = shortStr.substring(0, iLeftBracket);
		}
		else if (iNonSymChar != -1)
			{
			// Handle any string append
			keyStr = shortStr.substring(0, iNonSymChar);
			// For "$(x)y" with x="1", the key is x, the ")" is skipped and the output is "1y".
			if (fHaveLParen && (iRightParen != -1))
				{
				++iNonSymChar;
			}
			String restStr = shortStr.substring(iNonSymChar);
			restStr = _resolvedString(restStr, appObj);
			append = restStr + append;
		}
		else
			{
			keyStr = shortStr;
		}

		// Obtain the embedded XML symbol
		String symStr = resolveString(keyStr, fDoAltString, appObj);
		if ((symStr == null) && (defaultStr != null))
			{
			symStr = defaultStr;
		}
		if (symStr != null)
			{
			strOut += symStr;
		}
		else
			{
			// An unresolved reference is reported and counted, and stays in the output as "$" plus
			// its key.
			resolutionError(keyStr, appObj);
			++_errorCount;
			strOut += (_SYMBOL_PREFIX_STR_ + keyStr);
		}
		strOut += append;
		return strOut;
	}

	protected AbstractExpr _getArrayExpr(final String arrayStr)
	{
		// Returns the symbol only when it exists and has array type; otherwise null.
		AbstractExpr listExpr = _symbolFactory.getSymbol(arrayStr);
		if (listExpr != null && !listExpr.isType(ETypeArray))
			{
			listExpr = null;
		}
		return listExpr;
	}

	// Utility methods for handling declarations in combination with pushes
	private static void _PutNamedStackObject(final Map aMap, final String keyStr, final Object valObj, boolean fIsPush)
	{
		// Once a key holds a Stack, every later put pushes, even without fIsPush. A first push
		// turns the plain value into the bottom of a new stack. Example: put a, push b and put c
		// give [a, b, c]; get returns c, and a remove leaves [a, b] so get returns b.
		final Object value = aMap.get(keyStr);
		Stack valStack = null;
		if (value != null && value instanceof Stack)
			{
			fIsPush = true;
			valStack = (Stack) value;
		}

		if (fIsPush)
			{
			if (valStack == null)
				{
				valStack = new Stack();
				aMap.put(keyStr, valStack);
				if (value != null)
					{
					valStack.push(value);
				}
			}
			valStack.push(valObj);
		}
		else
			{
			aMap.put(keyStr, valObj);
		}	// End of else
	}

	private static Object _GetNamedStackObject(final Map aMap, final String symName)
	{
		// A key holding an emptied stack gives null, just like a missing key.
		final Object value = aMap.get(symName);
		final Object retVal;
		if (value != null)
			{
			if (value instanceof Stack)
				{
				final Stack valStack = (Stack) value;
				if (valStack.isEmpty())
					{
					retVal = null;
					}
				else
					{
					retVal = valStack.peek();
				}
			}
			else
				{
				retVal = value;
			}
		}
		else
			{
			retVal = null;
		}
		return retVal;
	}

	private static void _RemoveNamedStackObject(final Map aMap, final String symName)
	{
		// A stacked key loses only its top value and keeps the (possibly empty) stack; a plain
		// value is removed outright.
		final Object value = aMap.get(symName);
		if (value != null)
			{
			if (value instanceof Stack)
				{
				final Stack valStack = (Stack) value;
				if (!valStack.isEmpty())
					{
					valStack.pop();
				}
			}
			else
				{
				aMap.remove(symName);
			}
		}
	}

	// Resolve the symbol references in all attribute values of a node
	protected void resolveAttributes(final Node node, final int level, final Object appObj)
	{
		// Rewrites each attribute value in the DOM with references resolved and special characters
		// converted, printing them when debugging is on.
		final NamedNodeMap nnmap = node.getAttributes();
		if ((nnmap != null) && (nnmap.getLength() > 0))
			{
			_debugPrintln("<attribs> (" + nnmap.getClass() + "):", level + 1);
			for (int i = 0; i < nnmap.getLength(); ++i)
				{
				final Node anode = nnmap.item(i);
				String nameStr = anode.getNodeName();
				final String valueStr = Utilities.ConvertSpecialChars(_resolvedString(anode.getNodeValue(), appObj));
				anode.setNodeValue(valueStr);
				if (valueStr.length() > 0) nameStr += (" = " + valueStr);
				_debugPrintln(nameStr, level + 2);
			}
		}
	}

	private int _cachePrepValue(final Node node, final int anInt)
	{
		_prepCache.put(node, new Integer(anInt));
		return anInt;
	}

	private void _freeCacheValue(final Node node)
	{
		_prepCache.remove(node);
	}

	/**
	 * The result is 0 when the node was a macro call and has been replaced, -1 when the
	 * conditional state discards it or it is an if-family directive, and 1 when processNode should
	 * handle it. Macro calls are expanded before the discard test, so a call in a discarded branch
	 * still expands and its nodes are then discarded one by one. Its end marker still pops the
	 * map, because doProcess lets markers through.
	 */
	protected int preprocessNode(final Node node, final int level, final Object appObj) throws Exception
	{
		// Check if the node has been cached yet.
		final Integer anInt = (Integer)_prepCache.get(node);
		if (anInt != null)
			{
			return anInt.intValue();
		}

		// Preprocess this node and cache the data
		switch (node.getNodeType())
			{
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.COMMENT_NODE:
				break;
			default:
				if (_processMacro(node, node.getNodeName()) == 0)
					{
					return _cachePrepValue(node, 0);
				}
				break;
		}

		// We still have to check for a conditional construct
		if (!_conditionalNode.doProcess(node, level, appObj))
			{
			return _cachePrepValue(node, -1);
		}
		return _cachePrepValue(node, 1);
	}

	protected int processNode(final Node node, final int level, final Object appObj) throws Exception
	{
		// A result below 1 is passed straight back, so a node that was replaced or discarded is
		// not handled further.
		int status = preprocessNode(node, level, appObj);
		_freeCacheValue(node);
		if (status < 1)
			{
			return status;
		}

		final short nodeType = node.getNodeType();
		boolean fKeepNode = false;
		switch (nodeType)
			{
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				fKeepNode = true;
				final String str = node.getNodeValue();
				final String valStr = Utilities.ConvertSpecialChars(_resolvedString(str, appObj));
				node.setNodeValue(valStr);
				if (_fNoSkip)
					{
					_debugPrintln(valStr, level);
				}
				break;
			case Node.COMMENT_NODE:
				if (_fNoSkip)
					{
					_debugPrintln(node.getNodeValue(), level);
				}
				break;
			default:
				final String nodeNameStr = node.getNodeName();
				fKeepNode = true;

				// Handle the reserved directives
				if (nodeNameStr.equals(_TAG_DECLARE_STR_))
					{
					_processDeclare(node, appObj);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_DEFINE_STR_))
					{
					_processDeclare(node, appObj);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_UNDECLARE_STR_))
					{
					_processUndeclare(node);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_UNDEFINE_STR_))
					{
					_processUndeclare(node);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_TYPEDEF_STR_))
					{
					_processTypeDef(node, appObj);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_FORMATDEF_STR_))
					{
					_processFormatDef(node, appObj);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_TMZONEDEF_STR_))
					{
					_processTimezoneDef(node, appObj);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_MACRODEF_STR_))
					{
					return _processMacroDef(node);
				}
				if (nodeNameStr.equals(_TAG_MACROPOP_STR_))
					{
					return _processMacroPop(node);
				}
				if (nodeNameStr.equals(_TAG_FUNCTNDEF_STR_))
					{
					return _processFunctionDef(node);
				}
				if (nodeNameStr.equals(_TAG_EVAL_STR_))
					{
					_processEvaluate(node);
					return -1;
				}
				if (nodeNameStr.equals(_TAG_FOR_STR_))
					{
					return _processFor(node, level + 1, appObj);
				}
				if (nodeNameStr.equals(_TAG_FOREACH_STR_))
					{
					return _processForeach(node, level + 1, appObj);
				}
				if (nodeNameStr.equals(_TAG_SWITCH_STR_))
					{
					return _processSwitch(node, level + 1, appObj);
				}
				if (nodeNameStr.equals(_TAG_INCLUDE_STR_))
					{
					return _processInclude(node, level + 1, appObj);
				}

				_debugPrintln(nodeNameStr + " (" + node.getClass() + "):", level);
				// Ordinary elements stay, and their children are processed one level deeper.
				_processChildren(node, level, appObj);
				break;
		}
		return (fKeepNode ? 1 : -1);
	}

	// Recoverable delete child method
	protected void _deleteChild(final Node parent, final Node child)
	{
		// A DOMException here is ignored, so a failed removal does not stop the rest of the
		// deletions.
		try
			{
			parent.removeChild(child);
		}
		catch (DOMException e)
		{
			// Ignore (recoverable)
		}
	}

protected void _processChildren(final Node node, final int level, final Object appObj) throws Exception
	{
		// Walks the live child list by index. A negative status marks the node for deletion after
		// the loop, so indices do not shift while walking, and steps one place. A status of 0
		// means the node was replaced, so the same index is read again. A positive status steps
		// past that many nodes: one for a kept node, or the number a construct inserted.
		final NodeList children = node.getChildNodes();
		if (children != null)
			{
			// Collect nodes that should be deleted
			final Vector deleteNodes = new Vector();

			// Process the children in order; a processed node may be replaced by new nodes
			int nChildren = children.getLength();
			for (int i = 0;  i < nChildren; )
				{
				final Node child = children.item(i);
				int nSkip = processNode(child, level + 1, appObj);
				if (nSkip < 0)
					{
					deleteNodes.add(child);
					nSkip = 1;
				}
				else
					{
					// Expansions and constructs change the number of children, so the count is
					// read again.
					nChildren = children.getLength();
				}
				i += nSkip;
			}

			// Delete dead nodes
			for (int i = 0; i < deleteNodes.size(); ++i)
				{
				_deleteChild(node, (Node) deleteNodes.get(i));
			}
		}
	}	// End of _processChildren

	public boolean parse(final String xmlFileStr, final String xmlProperties, final Properties cliProps)
	{
		// Returns false for a null file without running any setup.
		if (xmlFileStr == null)
			{
			return false;
		}
		parse_setup(xmlProperties, cliProps);
		return parse(xmlFileStr);
	}

	public void parse_setup(final String xmlProperties, final Properties cliProps)
	{
		// Loads the properties file and lets existing arguments override it, then applies cliProps
		// on top. A missing or unreadable file is reported through the catch, and setup continues
		// with the current arguments.
		if (xmlProperties != null)
			{
			try
				{
				final InputStream is = _getInputStream(xmlProperties);
				final Properties fileProps = new Properties();
				try
					{
					fileProps.load(is);
				}
				finally
					{
					if (is != null)
						{
						is.close();
					}
				}
				// Names already given on the command line (-D) keep their values.
				fileProps.putAll(_cliArgs);
				_cliArgs = fileProps;
		}
			catch (Exception e)
				{
				_errPrintln(xmlProperties + ": " + e.toString());
			}
		}

		// Process any overriding properties
		if (cliProps != null)
			{
			for (final Enumeration anEnum = cliProps.propertyNames(); anEnum.hasMoreElements(); )
				{
				final String argStr = (String) anEnum.nextElement();
				_cliArgs.put(argStr, cliProps.getProperty(argStr));
			}
		}
		// Runs after all sources are merged, so _TYPE_, _FORMAT_ and _TIMEZONE_ entries apply to
		// every symbol whatever the order of the keys.
		_symbolFactory.processPropertyArgs(_cliArgs);

		// Instantiate local function implementation
		FunctionExpr.SetFunctionExprImpl(new _FunctionExprImpl());
	}

	// Parse and preprocess an XML file
	public boolean parse(final String xmlFileStr)
	{
		// Returns false only when the file cannot be opened or an exception escapes. Errors
		// reported by directives through _errPrintln do not change the result.
		if (xmlFileStr == null)
			{
			return false;
		}

		boolean retVal = true;
		try
			{
			final InputStream is = _getInputStream(xmlFileStr);
			if (is == null)
				{
				_errPrintln("\"" + xmlFileStr + "\" does not exist or cannot be read");
				return false;
			}
			final InputStreamReader rd = new InputStreamReader(is);
			final Document xmlDoc;
			try
				{
				xmlDoc = _parse(rd);
			}
			finally
				{
				rd.close();
			}
			_rootNode = xmlDoc.getDocumentElement();
			processNode(_rootNode, 0, null);
		}
		catch (Exception e)
			{
			_errPrintln("Exception: " + e.toString());
			retVal = false;
		}
		return retVal;

	}	// End of parse

	public Node getRootNode()
	{
		return _rootNode;
	}

	// The main body of the function
	public int runMain(final String[] args)
	{
		// Each argument is split on "=", so a value that itself contains "=" gives more than two
		// parts and is ignored. Recognised arguments are set to null so that processArgs sees them
		// as already used. The engine properties file fills only the xml and props values still
		// missing, and is the only source of the precheck option.
		String xmlFileStr = null;
		String xmlProperties = null;
		PrintStream rootStream = null;
		for (int i = 0; i < args.length; ++i)
			{
			final String argStr = args[i];
			final String[] nameVal = argStr.split("=");
			if (nameVal.length == 2)
				{
				final String nameStr = nameVal[0];
				if (nameStr.equals(_ARG_PREFIX_STR_ + _PROP_XML_STR_))
					{
					xmlFileStr = nameVal[1];
					args[i] = null;
					}
				else if (nameStr.equals(_ARG_PREFIX_STR_ + _PROP_PROPS_STR_))
					{
					xmlProperties = nameVal[1];
					args[i] = null;
					}
				else if (nameStr.equals(_ARG_PREFIX_STR_ + _ARG_OUT_STR_))
					{
					try
						{
						final FileOutputStream fOut = new FileOutputStream(nameVal[1]);
						rootStream = new PrintStream(fOut);
					}
					catch (Exception e)
					{
						_errPrintln(nameVal[1] + ": " + e.toString());
						return -1;
					}
					args[i] = null;
				}
			}
			else if (nameVal.length == 1)
				{
				if (argStr.equals(_ARG_PREFIX_STR_ + _ARG_OUT_STR_))
					{
					rootStream = System.out;
					args[i] = null;
				}
				else if (argStr.equals(_ARG_TWO_DASH_STR_))
					{
					break;
				}
			}
		}

		// Gather defaults from the property file if it exists (command line arguments take priority)
		final InputStream propStream = _getInputStream(_PROP_FILE_STR_);
		if (propStream != null)
			{
			final Properties engineProperties = new Properties();
			try
				{
				// Load the property file
				engineProperties.load(propStream);
				if (xmlFileStr == null) xmlFileStr = engineProperties.getProperty(_PROP_XML_STR_);
				if (xmlProperties == null) xmlProperties = engineProperties.getProperty(_PROP_PROPS_STR_);

				// Process the options
				final String optionStr = engineProperties.getProperty(_PROP_OPTS_STR_);
				if (optionStr != null)
					{
					final String[] options = optionStr.split(_REGEX_WHITESPC_STR_);
					for (int i = 0; i < options.length; ++i)
						{
						final String option = options[i];
						if (option.equals(_OPTS_PRECHECK_STR_))
							{
							_fPrecheck = true;
						}
					}
				}
			}
			catch (IOException e)
				{
					;	// ignore
				}
			finally
				{
				try
					{
					propStream.close();
				}
				catch (IOException e)
					{
					;	// ignore
				}
			}
		}

		processArgs(args);
		if (parse(xmlFileStr, xmlProperties, null))
			{
			final Node rootNode = getRootNode();
			if (rootNode != null)
				{
				if (rootStream != null)
					{
					// The expanded tree is printed only when an +out switch was given; the result
					// is 0 whenever parsing produced a root node.
					rootStream.println(_nodeToString(rootNode));
					rootStream.flush();
				}
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Empty hook that receives the arguments, with the consumed ones already set to null.
	 */
	protected void processArgs(final String[] args)
	{
		;
	}

	// Command line entry point
	public static void main(final String[] args)
	{
		final XMLPreprocessor xmlProcessor = new XMLPreprocessor();
		// The status returned by runMain is discarded.
		xmlProcessor.runMain(args);
	}

	// Load a class by name; a missing class is reported as an error
	static Class classForName(final String className)
	{
		// A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as
		// its cause.
		try
			{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
			{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	protected class _MacroParamStack extends Stack
	{
		private static final long serialVersionUID = 8103060881591971499L;

		/**
		 * Before pushing, copies each per-macro map from the current top into the new map, except
		 * the self alias. Values from the enclosing level overwrite same-named ones. For example,
		 * top {inner:{p:"1"}} and new {inner:{p:"2",q:"3"}} give {inner:{p:"1",q:"3"}}. Because
		 * the new map's self alias is the same object as its own entry, merged values show through
		 * that alias too.
		 */
		public Object push(final Object anObj)
		{
			// Copy the macro parameters down the stack
			if (!empty())
				{
				final Map argMap = (Map)anObj;
				final Map lastMap = (Map)peek();

				final Set entrySet = lastMap.entrySet();
				final Iterator iter = entrySet.iterator();
				while (iter.hasNext())
					{
					final Map.Entry entry = (Map.Entry)iter.next();
					final Object key = entry.getKey();
					if (key instanceof String) 
						{
						final String macName = (String)key;
						if (macName.equals(_M_KEY_NAME_STR_)) continue;

						Map macMap = (Map)argMap.get(macName);
						if (macMap == null)
							{
							macMap = new Hashtable();
							argMap.put(macName, macMap);
						}
						final Map outerMap = (Map)entry.getValue();
						macMap.putAll(outerMap);
					}
				}
			}
			return super.push(anObj);
		}
	}

	// Conditional construct (if, for, foreach, switch) processing
	protected class _XMLConditionalNode
	{
		// Instantiate the conditional stack
		private Stack _condStack = _newCondStack();
		/**
		 * Stack index of the construct a break or continue targets; 0 means none. While that cell
		 * is still on the stack, _doDiscard discards every node, which drops the rest of the body.
		 */
		private int _preemptCell;
		private boolean _fIsBreak;

		private class _ConditionalCell
		{
			/**
			 * fDiscard drops nodes in this branch, fTopDiscard records that an enclosing level
			 * discards, and fDidKeep records that some branch of this if chain has been kept.
			 */
			int state;
			boolean fTopDiscard;
			boolean fDiscard;
			boolean fDidKeep;

			_ConditionalCell(final int aState)
			{
				state = aState;
			}

			void preemptSubsequent(final int iCell, final boolean fIsBreak)
			{
				_XMLConditionalNode.this._preemptSubsequent(iCell, fIsBreak);
			}

			boolean doDiscard()
			{
				return fDiscard || fTopDiscard || _XMLConditionalNode.this._doDiscard();
			}
		}

		private class _LabelledCCell extends _ConditionalCell
		{
			String labelStr;

			_LabelledCCell(final int aState, final Node aNode)
			{
				super(aState);

				final Element element = (Element) aNode;
				labelStr = element.getAttribute(_ATTRIB_LABEL_STR_);
				if (labelStr.length() == 0)
					{
					labelStr = null;
				}
			}
		}

		/**
		 * A switch starts out discarding, so nodes before the first case are dropped. After one
		 * case matches, later cases are not tested and their sections are kept too, until a break.
		 * For x=2, "case 1, A, case 2, B, case 3, C, break, D" keeps B and C.
		 */
		private class _SwitchCCell extends _LabelledCCell
		{
			AbstractExpr switchExpr;
			boolean fSawDefault;
			boolean fMatchedCase;

			_SwitchCCell(final Node aNode, final AbstractExpr anExpr)
			{
				super(_COND_IS_SWITCH_, aNode);
				switchExpr = anExpr;
				fDiscard = true;
			}

			/**
			 * Compares the case expression with the switch expression for equality. A case that
			 * cannot be evaluated throws. A case that follows a default when nothing had matched
			 * is rejected.
			 */
			void doCase(final Node aNode, final Object appObj) throws Exception
			{
				final String exprStr = _getExpression(aNode, appObj);
				if (_symbolFactory.parseExpression(exprStr) != 0)
					{
					AbstractExpr compExpr = new CompareExpr(ECodeEQ, _symbolFactory.getExpression(), switchExpr);
					_symbolFactory.setExpression(compExpr, false);
					if (!_canEvaluate())
						{
						throw new Exception(aNode.getNodeName() + ": bad expression (" + _symbolFactory.toString() + ")");
					}

					if (!fMatchedCase)
						{
						if (fSawDefault)
							{
							throw new Exception("Misplaced " + aNode.getNodeName() + " (" + exprStr + ")");
							}
						_evaluateExpression(null);
						fMatchedCase = _symbolFactory.booleanValue();
						fDiscard = !fMatchedCase;
					}
				}
			}

			void doDefault() throws Exception
			{
				// A second default throws. A default after a matched case changes nothing, so the
				// matched sections keep running into it.
				if (fSawDefault)
					{
					throw new Exception("Duplicate default directive");
				}

				if (!fMatchedCase)
					{
					fSawDefault = true;
					fDiscard = false;
				}
			}

			void preemptSubsequent(final int iCell, final boolean fIsBreak)
			{
				// A break that reaches a switch with no matched case and no default does not start
				// preemption.
				if (fMatchedCase || fSawDefault)
					{
					super.preemptSubsequent(iCell, fIsBreak);
				}
			}	
		}	// End of SwitchCCell class

		_XMLConditionalNode()
		{
			;
		}

		private Stack _newCondStack()
		{
			final Stack aStack = new Stack();
			aStack.push(new _ConditionalCell(_COND_IS_INIT_));
			return aStack;
		}

		private _ConditionalCell _peekState()
		{
			return (_ConditionalCell)_condStack.peek();
		}

		private _ConditionalCell _pushState(final _ConditionalCell newState)
		{
			return _pushState(newState, null);
		}

		private _ConditionalCell _pushState(final _ConditionalCell newState, _ConditionalCell oldState)
		{
			// For a new if, oldState is the enclosing cell, whose discarding passes into
			// fTopDiscard. For elseif or else, oldState is the previous branch, whose fDidKeep
			// carries forward. A branch is forced to discard when an enclosing level discards, and
			// fDidKeep is set once any branch is kept.
			if (oldState == null)
				{
				oldState = _peekState();
				newState.fTopDiscard |= oldState.fDiscard;
			}
			else
				{
				newState.fDidKeep |= oldState.fDidKeep;
			}

			newState.fTopDiscard |= oldState.fTopDiscard;
			newState.fDiscard |= newState.fTopDiscard;
			newState.fDidKeep |= !newState.fDiscard;
			_condStack.push(newState);
			return newState;
		}

		private _ConditionalCell _popState()
		{
			return (_ConditionalCell)_condStack.pop();
		}

		private _ConditionalCell _replaceState(final _ConditionalCell newState)
		{
			// Once an earlier branch of the chain was kept, the new branch is forced to discard.
			// For "if false, elseif true, else", only the elseif content is kept.
			final _ConditionalCell oldState = _popState();
			if (oldState.fDidKeep)
				{
				newState.fDiscard = true;
			}
			 _pushState(newState, oldState);
			return newState;
		}

		private String _getExpression(final Node aNode, final Object appObj) throws Exception
		{
			// An attribute value was already resolved by resolveAttributes. Text content is
			// joined, newlines become spaces and references are resolved here.
			String exprStr = ((Element)aNode).getAttribute(_STR_EXPRESSION_).trim();
			if (exprStr.length() == 0)
				{
				exprStr = XMLSupport.GetTextChildren(aNode, true);
				if ((exprStr == null) || (exprStr.trim().length() == 0))
					{
					throw new Exception(aNode.getNodeName() + " missing or empty \"" + _STR_EXPRESSION_ + "\" attribute");
				}
				exprStr = exprStr.replaceAll(Utilities.LineSeparator, " ");
				exprStr = _resolvedString(exprStr, appObj);
			}
			return exprStr;
		}

		private boolean _parseLogicalExpression(final String exprStr)
		{
			// Parsing and evaluation run against a fresh stack because evaluation can call
			// macro-backed functions, which run processNode. Their if and endif nodes must not see
			// or change the caller's conditional state.
			final Stack oldCondStack = _condStack;
			_condStack = _newCondStack();
			final boolean retVal = _symbolFactory.parseLogicalExpression(exprStr);
			_condStack = oldCondStack;
			return retVal;
		}

		private boolean _canEvaluate()
		{
			boolean retVal;	
			final Stack oldCondStack = _condStack;
			try
				{
				_condStack = _newCondStack();
				retVal = _symbolFactory.canEvaluate();
			}
			finally
				{
				_condStack = oldCondStack;
			}
			return retVal;
		}

		private void _evaluateExpression(final String labelStr) throws Exception
		{
			final Stack oldCondStack = _condStack;
			try
				{
				_condStack = _newCondStack();
				if (labelStr != null)
					{
					_symbolFactory.evaluate(labelStr);
					}
				else
					{
					_symbolFactory.evaluate();
				}
			}
			finally
				{
				_condStack = oldCondStack;
			}
		}

		private boolean _isGoodExpression(final Node aNode, final Object appObj) throws Exception
		{
			// A text that is not a logical expression throws. One that cannot be evaluated yet,
			// for example because a symbol is undefined, counts as false and its branch is
			// discarded.
			final String exprStr = _getExpression(aNode, appObj);
			if (!_parseLogicalExpression(exprStr))
				{
				throw new Exception(aNode.getNodeName() + " \"" + _STR_EXPRESSION_ + "\" (" + exprStr + ") isn't a logical expression.");
			}

			// Check if the expression can be evaluated at this point in time
			if (!_canEvaluate())
				{
				return false;
			}

			_evaluateExpression(aNode.getNodeName() + " \"" + _STR_EXPRESSION_ + "\"");
			return _symbolFactory.booleanValue();
		}

		private void _mismatchedNode(final Node aNode) throws Exception
		{
			throw new Exception("Inappropriate " + aNode.getNodeName() + " node: " + aNode);
		}

		boolean doProcess(final Node aNode, final int level, final Object appObj) throws Exception
		{
			// Returns true when processNode should go on with the node. Conditional directives act
			// on the stack and return false so they are deleted. Other nodes are kept only when no
			// level discards them, and only kept nodes have their attributes resolved.
			_ConditionalCell newState;
			_ConditionalCell oldState;
			_ConditionalCell currState;
			final String nodeName = aNode.getNodeName();
			final int nodeType = nodeType(nodeName);
			if (nodeType == _COND_IS_MACROPOP_)
				{
				return true;
			}

			if (nodeType != _COND_UNKNOWN_)
				{
				resolveAttributes(aNode, level, appObj);
			}

			switch (nodeType)
				{
				case _COND_SAW_IF_:
					newState = new _ConditionalCell(_COND_SAW_ELSEIF_);
					oldState = _peekState();
					// Inside a discarded region the expression is skipped unless precheck is on;
					// the pushed cell then discards anyway through fTopDiscard.
					if (!oldState.doDiscard() || _fPrecheck)
						{
						newState.fDiscard = !_isGoodExpression(aNode, appObj);
					}
					_pushState(newState);
					return false;
				case _COND_SAW_ELSEIF_:
					oldState = _peekState();
					switch (oldState.state)
						{
						case _COND_SAW_IF_:
						case _COND_SAW_ELSEIF_:
							newState = new _ConditionalCell(_COND_SAW_ELSEIF_);
							if (oldState.fDidKeep && (!_fPrecheck))
								{
								newState.fDiscard = true;
								}
							else
								{
								newState.fDiscard = !_isGoodExpression(aNode, appObj);
							}
							_replaceState(newState);
							return false;
					}
					_mismatchedNode(aNode);
					return false;
				case _COND_SAW_ELSE_:
					oldState = _peekState();
					switch (oldState.state)
						{
						case _COND_SAW_IF_:
						case _COND_SAW_ELSEIF_:
							newState = new _ConditionalCell(_COND_SAW_ELSE_);
							newState.fDiscard = oldState.fDidKeep;
							_replaceState(newState);
							return false;
					}
					_mismatchedNode(aNode);
					return false;
				case _COND_SAW_ENDIF_:
					oldState = _peekState();
					if (oldState.state == _COND_IS_INIT_)
						{
						_mismatchedNode(aNode);
					}
					_popState();
					return false;
				case _COND_IS_CASE_:
				case _COND_IS_DEFAULT_:
					currState = _peekState();
					// Case and default must sit directly under their switch; an open if between
					// them makes the top cell something else, which is an error.
					if (currState.state != _COND_IS_SWITCH_)
						{
						_mismatchedNode(aNode);
					}
					_SwitchCCell switchCCell = (_SwitchCCell)currState;
					if (nodeType == _COND_IS_CASE_)
						{
						switchCCell.doCase(aNode, appObj);
						}
					else
						{
						switchCCell.doDefault();
					}
					return false;
				case _COND_IS_BREAK_:
				case _COND_IS_CONTINUE_:
					oldState = _peekState();
					// A break or continue inside discarded content is ignored.
					if (!oldState.doDiscard())
						{
						_preemptConstruct(aNode, nodeType == _COND_IS_BREAK_);
					}
					return false;
				default:
					currState = _peekState();
					final boolean retVal = !currState.doDiscard();
					if (retVal)
						{
						resolveAttributes(aNode, level, appObj);
					}
					return retVal;
			}	// End of switch
		}	// End of doProcess

		int nodeType(final String nodeNameStr)
		{
			if (nodeNameStr.equals(_TAG_IF_STR_))
				{
				return _COND_SAW_IF_;
				}
			if (nodeNameStr.equals(_TAG_ELSEIF_STR_))
				{
				return _COND_SAW_ELSEIF_;
				}
			if (nodeNameStr.equals(_TAG_ELSE_STR_))
				{
				return _COND_SAW_ELSE_;
				}
			if (nodeNameStr.equals(_TAG_ENDIF_STR_))
				{
				return _COND_SAW_ENDIF_;
				}
			if (nodeNameStr.equals(_TAG_CASE_STR_))
				{
				return _COND_IS_CASE_;
				}
			if (nodeNameStr.equals(_TAG_DEFAULT_STR_))
				{
				return _COND_IS_DEFAULT_;
				}
			if (nodeNameStr.equals(_TAG_BREAK_STR_))
				{
				return _COND_IS_BREAK_;
				}
			if (nodeNameStr.equals(_TAG_CONTINUE_STR_))
				{
				return _COND_IS_CONTINUE_;
				}
			if (nodeNameStr.equals(_TAG_MACROPOP_STR_))
				{
				return _COND_IS_MACROPOP_;
				}
				return _COND_UNKNOWN_;
		}

		boolean isReservedNode(final String nodeNameStr)
		{
			return nodeType(nodeNameStr) != _COND_UNKNOWN_;
		}

		private void _pushConstruct(final _LabelledCCell labelledStackCell, final Node aNode) throws Exception
		{
			// Check to see if a label has already been defined
			if (labelledStackCell.labelStr != null)
				{
				// Labels must be unique among open constructs; index 0 holds the INIT cell and is
				// skipped.
				for (int i = 1; i < _condStack.size(); ++i)
					{
					final _ConditionalCell stackCell = (_ConditionalCell)_condStack.elementAt(i);
					if (stackCell instanceof _LabelledCCell)
						{
						final _LabelledCCell lStackCell = (_LabelledCCell)stackCell;
						if (lStackCell.labelStr != null && lStackCell.labelStr.equals(labelledStackCell.labelStr))
							{
							throw new Exception("A " + aNode.getNodeName() + " node already exists with label \"" + labelledStackCell.labelStr + "\"");
						}
					}
				}
			}
			_condStack.push(labelledStackCell);
		}

		Object pushForLoop(final Node aNode) throws Exception
		{
			// Push a labelled loop construct
			final _LabelledCCell stackCell = new _LabelledCCell(_COND_IS_FORLOOP_, aNode);
			_pushConstruct(stackCell, aNode);
			return stackCell;
		}

		Object pushSwitch(final Node aNode, final Object appObj) throws Exception
		{
			// Push a switch construct if its expression parses
			_LabelledCCell lsCell = null;
			final String exprStr = _getExpression(aNode, appObj);
			if (_symbolFactory.parseExpression(exprStr) != 0)
				{
				lsCell = new _SwitchCCell(aNode, _symbolFactory.getExpression());
				_pushConstruct(lsCell, aNode);
			}
			return lsCell;
		}

		private boolean _isPreemptNode()
		{
			// True when the targeted construct is the top cell, that is, control is back at that
			// construct's own level.
			return (_preemptCell > 0) && (_preemptCell + 1 == _condStack.size());
		}

		void popConstruct(final Object stackCell) throws Exception
		{
			// The construct's cell must be on top. If it is not, an if opened in the body was
			// never closed, which is what the message reports. Preemption aimed at this construct
			// is cleared.
			final _ConditionalCell currState = _peekState();

			// Check to see if we've stacked any nested constructs that haven't popped yet
			if (currState == stackCell)
				{
				if (_isPreemptNode())
					{
					_preemptCell = 0;
					_fIsBreak = false;
				}
				_popState();
				return;
				}
			throw new Exception("Unterminated \"if\" directive");
		}

		private void _preemptConstruct(final Node  aNode, final boolean fIsBreak) throws Exception
		{
			// Searches from the top down, so the innermost match wins. A continue skips switches,
			// and a label, when given, must match. For break label="outer" inside an inner loop,
			// the inner loop runs its remaining passes with all output discarded, and then the
			// outer loop stops.
			String labelStr;
			final Element element = (Element) aNode;
			labelStr = element.getAttribute(_ATTRIB_LABEL_STR_);
			if (labelStr.length() == 0)
				{
				labelStr = null;
			}

			// Check for matching constructs on the stack
			final int stackSize = _condStack.size();
			_LabelledCCell lcCell = null;
			int iCell;
			for (iCell = stackSize - 1; iCell > 0; --iCell)
				{
				_ConditionalCell cCell = (_ConditionalCell)_condStack.elementAt(iCell);
				if (cCell instanceof _LabelledCCell)
					{
					final _LabelledCCell lcsCell = (_LabelledCCell)cCell;
					if (fIsBreak || (lcsCell.state != _COND_IS_SWITCH_))
						{
						if (labelStr == null)
							{
							lcCell = lcsCell;
							break;
							}
						else if (lcsCell.labelStr != null && lcsCell.labelStr.equals(labelStr))
							{
							lcCell = lcsCell;
							break;
						}
					}
				}
			}

			if (lcCell == null)
				{
				String errMsg = aNode.getNodeName() + ": No matching " + _TAG_FOR_STR_;
				if (fIsBreak)
					{
					errMsg += ", foreach, or switch";
					}
				else
					{
					errMsg += " or foreach";
				}
				if (labelStr != null)
					{
					errMsg += (" with label \"" + labelStr + "\"");
				}
				errMsg += " found";
				throw new Exception(errMsg);
			}

			// Start construct preemption
			lcCell.preemptSubsequent(iCell, fIsBreak);
		}

		private void _preemptSubsequent(final int iCell, final boolean fIsBreak)
		{
			_preemptCell = iCell;
			_fIsBreak = fIsBreak;
		}

		private boolean _doDiscard()
		{
			if (_preemptCell > 0)
				{
				return (_preemptCell + 1 <= _condStack.size());
			}
			return false;
		}

		boolean stopConstruct(final Object stackCell) throws Exception
		{
			// Returns true only for a break aimed at this construct. A continue aimed here is
			// cleared and gives false, and preemption aimed further out is left set for the outer
			// construct.
			final _ConditionalCell currState = _peekState();
			boolean retVal = false;

			// Check to see if we've stacked any nested constructs that haven't popped yet
			if (currState != stackCell)
				{
				throw new Exception("Unterminated \"if\" directive");
			}

			if (_isPreemptNode())
				{
				_preemptCell = 0;
				retVal = _fIsBreak;
			}
			return retVal;
		}
	}	// End of _XMLConditionalNode

	// Class used to refer to the evaluate method of an XML function
	protected class _FunctionExprImpl implements FunctionExprImpl
	{
		/**
		 * validate binds a call expression either to a macro-backed pair (root element and
		 * parameter map) or to an inline function object, and evaluate runs what was bound. Each
		 * validation stores one pair, and evaluate consumes it. The inline map is a WeakHashMap,
		 * so its entries go once a call expression is no longer referenced.
		 */
		private Map _xmlFunctionMap = new Hashtable();
		private Map _inlineFunctionMap = new WeakHashMap();

		public _FunctionExprImpl()
		{
			;
		}

		/**
		 * A macro-backed function runs its expanded body as an ordinary tree walk. Its result is
		 * whatever value the body leaves in the symbol named like the function; if there is no
		 * such symbol, or the body throws, the result is 0 as type 2. Exceptions from the body are
		 * reported and end here, and messages already sent through _errPrintln remain.
		 */
		public void evaluate(final FunctionExpr anExpr)
		{
			final Object[] aPair = (Object[])_xmlFunctionMap.get(anExpr);
			if (aPair != null)
				{
				_xmlFunctionMap.remove(anExpr);
				// The depth is recorded so that a failure can truncate the stack, dropping maps
				// pushed by nested expansions that never reached their end markers.
				final int stackDepth = _macParamStack.size();
				try
					{
					// Pushing goes through _MacroParamStack.push, so parameters of the surrounding
					// expansion are merged in again. The end marker inside the body pops this map
					// on a normal run.
					_macParamStack.push(aPair[1]);
					processNode((Element)aPair[0], 0, null);
				}
				catch (Exception e)
				{
					_errPrintln(anExpr.nameStr + ": " + e.toString());
					_macParamStack.setSize(stackDepth);
					anExpr.setType(ETypeLong);
					anExpr.rLong = 0L;
					return;
				}
				final SymbolExpr symExpr = getSymbol(anExpr.nameStr);
				if (symExpr != null)
					{
					anExpr.setValue(symExpr);
					}
				else
					{
					anExpr.setType(ETypeLong);
					anExpr.rLong = 0L;
				}
			}
			else
				{
				final AbsInlineFunction inlineFunc = (AbsInlineFunction)_inlineFunctionMap.get(anExpr);
				inlineFunc.evaluate();
			}
		}	// End of evaluate

		private Element _validateMacro(final FunctionExpr anExpr) throws Exception
		{
			// Builds a call element whose attributes are the named arguments and expands it at
			// once under a temporary root. An argument that can be evaluated passes its value
			// string, a symbol that cannot be evaluated passes its name, and anything else passes
			// "". The map pushed by the expansion is popped and stored with the root for evaluate.
			// The result type comes from name_TYPE_ (set by functiondef) and is long otherwise.
			final Element defNode = (Element)_macroDefs.get(anExpr.nameStr);
			if (defNode != null)
				{
				// Create a new document root to contain the trailer and the macro definition
				final Element tmpRoot = defNode.getOwnerDocument().createElement("TEMP_ROOT");

				// Add the macro definition to the temp root
				final Element element = defNode.getOwnerDocument().createElement(anExpr.nameStr);
				tmpRoot.appendChild(element);

				// Add all the attribute elements (assume arguments are named parameters)
				if (anExpr.argsList.size() > 0)
					{
					for (Iterator iter = anExpr.argsList.iterator(); iter.hasNext(); )
						{
						final Object[] nameValPair = (Object[])iter.next();
						final AbstractExpr valExpr = (AbstractExpr)nameValPair[1];
						String valStr = "";
						if (_symbolFactory.canEvaluate(valExpr))
							{
							_symbolFactory.evaluate(valExpr, anExpr.toString());
							valStr = valExpr.valueString();
							}
						else if (valExpr instanceof SymbolExpr)
							{
							final SymbolExpr symExpr = (SymbolExpr)valExpr;
							valStr = symExpr.symName;
							}
						element.setAttribute((String)nameValPair[0], valStr);
					}
				}

				// Construct the node (with arguments)
				if (_processMacro(element, anExpr.nameStr) != 0)
					{
					throw new Exception("Failed to bind function: \"" + anExpr.nameStr + "\"");
				}

				// The recursive expansion has occurred pop off the last parameter Map and associate it with
				// the original macro definition element.
				final Object[] aPair = { tmpRoot, _macParamStack.pop() };
				_xmlFunctionMap.put(anExpr, aPair);

				// Set the function's result type
				final byte eType = _cliArgStrToType(anExpr.nameStr);
				if (eType != 0)
					{
					anExpr.setType(eType);
					}
				else
					{
					anExpr.setType(ETypeLong);
				}
			}
			return defNode;
		}

		private Constructor _validateInlines(final FunctionExpr anExpr) throws Exception
		{
			// Each call expression gets its own instance, built with this preprocessor and the
			// call. The constructor is made accessible only around newInstance, and the earlier
			// flag is restored. Arguments are evaluated before validate runs.
			final Constructor constructor = (Constructor)_inlineFuncs.get(anExpr.nameStr);
			if (constructor != null)
				{
				// Inline function exists: instantiate a new instance of this class
				final boolean oldAccessible = constructor.isAccessible();
				constructor.setAccessible(true);
				final Object[] argList = { XMLPreprocessor.this, anExpr }; 
				final AbsInlineFunction inlineFunc = (AbsInlineFunction)constructor.newInstance(argList);

				// Validation occurs after constructor call
				constructor.setAccessible(oldAccessible);
				inlineFunc.evaluateArgs();
				inlineFunc.validate();
				_inlineFunctionMap.put(anExpr, inlineFunc);
			}
			return constructor;
		}

		public void validate(final FunctionExpr anExpr) throws Exception
		{
			// A macro definition is tried first, so a macro named like an inline function shadows
			// it.
			if ((_validateMacro(anExpr) == null) && (_validateInlines(anExpr) == null))
				{
				throw new Exception("No such function: \"" + anExpr.nameStr + "\"");
			}
		}
	}	// End of _FunctionExprImpl

	/**
	 * Base class for inline functions. funcExpr is the call being served, and argsList holds name
	 * and value-string pairs built by evaluateArgs.
	 */
	protected abstract class AbsInlineFunction
		{
		protected FunctionExpr funcExpr;
		protected List argsList;

		protected AbsInlineFunction()
			{
			;
			}

		protected AbsInlineFunction(final FunctionExpr anExpr, final byte exprType)
			{
			funcExpr = anExpr;
			setFuncType(exprType);
			}

		protected byte getFuncType()
			{
			return (byte) funcExpr.getType();
			}

		protected void setFuncType(final byte exprType)
			{
			funcExpr.setType(exprType);
			}

		public void validate() throws Exception
			{
			;	// Do nothing
			}

		protected AbstractExpr _getArg(final String argStr) throws Exception
			{
			// Returns the first argument with the given name, or null.
			AbstractExpr valExpr = null;
			if (funcExpr.argsList.size() > 0)
				{
				for (Iterator iter = funcExpr.argsList.iterator(); iter.hasNext(); )
					{
					final Object[] nameValPair = (Object[]) iter.next();
					final String nameStr = (String) nameValPair[0];
					if (nameStr.equals(argStr))
						{
						valExpr = (AbstractExpr)nameValPair[1];
						break;
					}
				}
			}
			return valExpr;
			}

		protected AbstractExpr _evaluateExpr(final AbstractExpr anExpr) throws Exception
		{
				// A symbol is returned as it is, unevaluated. Any other expression is evaluated in
				// place when possible and replaced by null when not.
				AbstractExpr valExpr = anExpr;
				if ((valExpr != null) && (!(valExpr instanceof SymbolExpr)))
					{
					if (_symbolFactory.canEvaluate(valExpr))
						{
						_symbolFactory.evaluate(valExpr, funcExpr.toString());
						}
					else
						{
						valExpr = null;
				}
			}
			return valExpr;
		}

		protected String _getExprString(final AbstractExpr anExpr) throws Exception
			{
			// A symbol gives its name, not its value; other expressions give their evaluated value
			// string, or null.
			AbstractExpr valExpr = _evaluateExpr(anExpr);
			String retStr = null;
			if (valExpr != null)
				{
				if (valExpr instanceof SymbolExpr)
					{
					final SymbolExpr symExpr = (SymbolExpr)valExpr;
					retStr = symExpr.symName;
					}
				else
					{
					retStr = valExpr.valueString();
					}
				}
			return retStr;
			}

		public void evaluateArgs() throws Exception
			{
			// Runs only once per instance, converting each argument to a string. A symbol becomes
			// its name, an expression that can be evaluated becomes its value, and anything else
			// becomes "". The call's text is built once and only when needed.
			if ((argsList == null) && (funcExpr.argsList.size() > 0))
				{
				String funcExprStr = null;
				for (Iterator iter = funcExpr.argsList.iterator(); iter.hasNext(); )
					{
					final Object[] nameValPair = (Object[]) iter.next();
					final AbstractExpr valExpr = (AbstractExpr) nameValPair[1];
					String valStr = "";
					if (valExpr instanceof SymbolExpr)
						{
						final SymbolExpr symExpr = (SymbolExpr) valExpr;
						valStr = symExpr.symName;
						}
					else if (_symbolFactory.canEvaluate(valExpr))
						{
						if (funcExprStr == null)
							{
							funcExprStr = funcExpr.toString();
							}
						_symbolFactory.evaluate(valExpr, funcExprStr);
						valStr = valExpr.valueString();
					}
					if (argsList == null)
						{
						argsList = new Vector();
					}
					final Object[] newNVPair = { nameValPair[0], valStr };
					argsList.add(newNVPair);
				}
			}
		}

		public abstract void evaluate();
		};

	/**
	 * Keeps its argument expressions, rather than strings, and evaluates them at each call; for
	 * that reason evaluateArgs is overridden to do nothing.
	 */
	private class _ConditionalFunction extends AbsInlineFunction
		{
		private AbstractExpr _logicalExpr;
		private AbstractExpr _typeExpr;
		private byte _funcExprType = 0;
		private AbstractExpr _ifTrueExpr;
		private AbstractExpr _ifFalseExpr;

		public _ConditionalFunction(final FunctionExpr anExpr)
			{
			super(anExpr, (byte) 0);
			}

		private void _checkExprType(final AbstractExpr anExpr) throws Exception
			{
			if ((anExpr != null) && (!anExpr.canConvertTo(_funcExprType)))
				{
				throw new Exception(funcExpr + ": '" + anExpr + "' cannot be converted to type " +
					AbstractExpr.TypeString(_funcExprType));
			}
		}

		private AbstractExpr _validateExpr(final AbstractExpr anExpr) throws Exception
			{
			// A missing branch is replaced by an empty string, or by a zero value of the result
			// type, so evaluate always has a branch to pick.
			AbstractExpr valExpr = anExpr;
			if (valExpr == null)
				{
				if (_funcExprType == ETypeString)
					{
					valExpr = new ValueExpr("");
					}
				else
					{
					valExpr = new ValueExpr(0L);
					valExpr.setType(_funcExprType);
					valExpr.rString = "";
					}
				}
			else if (!valExpr.canEvaluate())
				{
				throw new Exception(funcExpr + ": '" + anExpr + "' cannot be evaluated");
				}
			return valExpr;
			}

		public void validate() throws Exception
			{
			boolean fHaveFuncType = false;

			// Check for a logical expression
			_logicalExpr = _getArg(_COND_EXPR_STR_);
			if (_logicalExpr == null)
				{
				throw new Exception(funcExpr + ": missing " + _COND_EXPR_STR_);
				}

			// Check if the expression is indeed a logical expression
			if (!_logicalExpr.canConvertTo(ETypeLogical))
				{
				throw new Exception(funcExpr + ": '" + _logicalExpr + "' is not a logical expression");
				}

			// Check if the logical expression can be evaluated
			if (!_logicalExpr.canEvaluate())
				{
				throw new Exception(funcExpr + ": '" + _logicalExpr + "' cannot be evaluated");
				}

			// Check if there is type information provided
			_typeExpr = _getArg(_COND_TYPE_STR_);
			// An explicit type must evaluate to a known type name, or validation fails.
			if (_typeExpr != null)
				{
				// Evaluate the type expression
				final AbstractExpr retExpr = _evaluateExpr(_typeExpr);

				// Check to see if the new type is a valid type
				boolean fIsGood = (retExpr != null);
				if (fIsGood)
					{
					_funcExprType = AbstractExpr.TypeNameToType(_typeExpr.valueString());
					fIsGood = _funcExprType != 0;
					if (fIsGood)
						{
						// Define the default return conversion type
						setFuncType(_funcExprType);
						fHaveFuncType = true;
					}
				}
				if (!fIsGood)
					{
					throw new Exception(funcExpr + ": bad " + _COND_TYPE_STR_ + "'" + _typeExpr.valueString() + "'");
					}
			}

			// Next check for an ifTrue and ifFalse expressions
			_ifTrueExpr = _getArg(_COND_IF_T_STR_);
			_ifFalseExpr = _getArg(_COND_IF_F_STR_);

			// If the type is not defined, pull it from one of the provided expressions
			if (!fHaveFuncType)
				{
				// Without a type argument, the result type is whatever the two branch types
				// convert to, tried in both orders, and string when neither order works.
				if ((_ifTrueExpr != null) && (_ifFalseExpr != null))
					{
					_funcExprType = AbstractExpr.TypeConvert((byte)_ifTrueExpr.getType(), (byte)_ifFalseExpr.getType());
					if (_funcExprType == 0)
						{
						_funcExprType = AbstractExpr.TypeConvert((byte)_ifFalseExpr.getType(), (byte)_ifTrueExpr.getType());
						}
					// If we can't find a type that applies to both, try string
					if (_funcExprType == 0)
						{
						_funcExprType = ETypeString;
					}
				}
				else if (_ifTrueExpr != null)
					{
					_funcExprType = (byte)_ifTrueExpr.getType();
				}
				else
					{
					_funcExprType = (byte)_ifFalseExpr.getType();
				}

			// Set the default return type
			setFuncType(_funcExprType);
			}
			else
				{
				// Check to see if the types are convertible
				_checkExprType(_ifTrueExpr);
				_checkExprType(_ifFalseExpr);
			}

			// Fill in whatever might be null
			_ifTrueExpr = _validateExpr(_ifTrueExpr);
			_ifFalseExpr = _validateExpr(_ifFalseExpr);
		}

		public void evaluateArgs() throws Exception
			{
			// Do nothing for now
			}

		public void evaluate()
			{
			// The condition is converted to logical, one branch is evaluated, its value is
			// converted to the result type and copied into the call.
			_logicalExpr.evaluate();
			_logicalExpr.convertToType(ETypeLogical);
			final AbstractExpr resExpr;
			if (_logicalExpr.rBoolean)
				{
				_ifTrueExpr.evaluate();
				resExpr = _ifTrueExpr;
				}
			else
				{
				_ifFalseExpr.evaluate();
				resExpr = _ifFalseExpr;
			}
			resExpr.convertToType(_funcExprType);
			funcExpr.copyValue(resExpr);
		}
		}	// End of _ConditionalFunction

	private class _IsDefinedFunction extends AbsInlineFunction
		{
		public _IsDefinedFunction(final FunctionExpr anExpr)
			{
			super(anExpr, ETypeLogical);
			}

		public void evaluate()
			{
			// Arguments are applied in order. An and operation starts from true and an or from
			// false, but only when it comes first. A later operation changes how the following
			// tests combine. For example, isdefined(operation=or, symbol=a, macro=m) is true when
			// a can be evaluated or macro m exists. A symbol counts only if it can be evaluated,
			// and arguments with other names are ignored.
			boolean fDidInit = false;
			boolean fOpIsAnd = true;
			boolean funcVal = fOpIsAnd;
			if (argsList != null)
				{
				for (Iterator iter = argsList.iterator(); iter.hasNext(); )
					{
					final Object[] nameValPair = (Object[])iter.next();
					final String nameStr = (String)nameValPair[0];
					final String valueStr = (String)nameValPair[1];
					boolean fDoOp = true;

					// Check to see if the operator is and or or.
					boolean fFlag = false;
					if (nameStr.equals(_ISDEF_OP_STR_))
						{
						if (valueStr.equals(_ISDEF_OP_AND_STR_))
							{
							fOpIsAnd = true;
							}
						else if (valueStr.equals(_ISDEF_OP_OR_STR_))
							{
							fOpIsAnd = false;
							}

						// Initialize the funcVal variable
						if (!fDidInit)
							{
							funcVal = fOpIsAnd;
							}
						fDoOp = false;	// nothing more to do
						}

					// Check to see if the symbol is defined
					else if (nameStr.equals(_ISDEF_SYM_STR_))
						{
						final SymbolExpr symExpr = _symbolFactory.getSymbol(valueStr);
						fFlag = (symExpr != null && symExpr.canEvaluate());
						}

					// Check to see if the macro is defined
					else if (nameStr.equals(_ISDEF_MACRO_STR_))
						{
						fFlag = (_macroDefs.get(valueStr) != null);
						}
					else
						{
						fDoOp = false;
					}

					// Do the operation on the current value of funcVal
					if (fDoOp)
						{
						if (fOpIsAnd)
							{
							funcVal &= fFlag;
						}
						else
							{
							funcVal |= fFlag;
						}
					}
					fDidInit = true;
				}
			}
			funcExpr.rBoolean = funcVal;
		}	// End of evaluate
	}	// End of _IsDefinedFunction

	public class _XMLSymbolExprFactory extends SymbolExprFactory implements ExprConstants
	{
		_XMLSymbolExprFactory()
		{
			;
		}

		// Augmented print symbol table function
		public void printSymbolTable()
		{
			// Writes each symbol to standard error as name, type and value, with strings in quotes
			// and values that cannot be evaluated shown as <undefined>.
			final Set entrySet = _varMap.entrySet();
			final Iterator iter = entrySet.iterator();
			while (iter.hasNext())
				{
				final Map.Entry anEntry = (Map.Entry) iter.next();
				// A name declared with push holds a Stack; its top is the current value.
				final SymbolExpr valSym = getSymbol((String) anEntry.getKey());
				if (valSym == null) continue;
				String valStr = valSym.canEvaluate() ? valSym.valueString() : "<undefined>";
				if (valSym.isType(ETypeString))
					{
					valStr = "\"" + valStr + "\"";
				}
				System.err.println(anEntry.getKey() + " (" + valSym.typeString() + ")\t" + valStr);
			}
		}

		public int parseExpression (final String exprStr)
		{
			// Parses against a shallow copy of the symbol map. On failure the old map is restored,
			// so symbols created during the failed parse disappear; on success the copy, with any
			// new symbols, is kept.
			final Map oldVarMap = _varMap;
			_varMap = new Hashtable(_varMap);
			int retVal = super.parseExpression(exprStr);
			if (retVal == 0)
				{
				_varMap = oldVarMap;
			}
			return retVal;
		}

		public boolean processKeyValue(final String keyStr, final String valStr)
		{
			return processKeyValue(keyStr, valStr, false);
		}

		public boolean processKeyValue(final String keyStr, final String valStr, boolean fIsPush)
		{
			// A push gets its own symbol, so the one stacked below it keeps its value.
			_XMLSymbolExpr symExpr = fIsPush ? null : (_XMLSymbolExpr)getSymbol(keyStr);
			if (symExpr != null)
				{
				symExpr.conditionType(keyStr);
				symExpr.setValue(valStr);
				}
			else
				{
				symExpr = new _XMLSymbolExpr(keyStr, valStr);
			}

			if (symExpr.fIsValid)
				{
				_PutNamedStackObject(_varMap, keyStr, symExpr, fIsPush);
				}
			else
				{
				_errPrintln("Unable to parse " + keyStr + " (\"" + valStr + "\") as " + SymbolExpr.TypeString(symExpr.exprType));
			}
			return symExpr.fIsValid;
		}

		public void processPropertyArgs(final Properties properties)
		{
			// First stuff the type and format information into the appropriate Maps.
			final Enumeration anEnum = properties.propertyNames();
			final Vector varArgs = new Vector();
			while (anEnum.hasMoreElements())
				{
				final String argStr = (String)anEnum.nextElement();
				final String valStr = properties.getProperty(argStr);
				if (argStr.endsWith(_TYPE_SUFFIX_STR_))
					{
					// Cache the type names
					_argTypes.put(argStr, valStr);
					}
				else if (argStr.endsWith(_FORMAT_SUFFIX_STR_))
					{
					// Cache the format strings
					_argFmts.put(argStr, valStr);
					}
				else if (argStr.endsWith(_TMZONE_SUFFIX_STR_))
					{
					_argFmts.put(argStr, valStr);
					}
				else
					{
					varArgs.add(argStr);
				}
			}

			// Now go through the list and process all keys
			for (final Enumeration iter = varArgs.elements(); iter.hasMoreElements(); )
				{
				final String argStr = (String)iter.nextElement();
				final String valStr = properties.getProperty(argStr);
				processKeyValue(argStr, valStr, false);
			}
		}

		public Set symbolsMatching(final Set inSet, final Pattern aPattern)
		{
			// Adds every symbol name the pattern matches in full, or every name when the pattern
			// is null; a null set is returned as it is.
			if (inSet != null)
				{
				final Set keySet = _varMap.keySet();
				for (Iterator iterator = keySet.iterator(); iterator.hasNext(); )
					{
					final String keyStr = (String)iterator.next();
					boolean fDoAdd = true;
					if (aPattern != null)
						{
						final Matcher matcher = aPattern.matcher(keyStr);
						fDoAdd = matcher.matches();
					}
					if (fDoAdd)
						{
						inSet.add(keyStr);
					}
				}
			}
			return inSet;
		}

		private void _addSymbolToProperties(final Properties props, final SymbolExpr symExpr)
			{
			// Writes the value, plus name_TYPE_ for non-string symbols, the current format, and
			// for dates the timezone. These are the same suffixes processPropertyArgs reads.
			if (symExpr != null)
				{
				props.put(symExpr.symName, symExpr.valueString());
				if (!symExpr.isType(ETypeString))
					{
					props.put(symExpr.symName + _TYPE_SUFFIX_STR_, symExpr.typeString());
				}

				final String keyFmtStr = symExpr.symName + _FORMAT_SUFFIX_STR_;
				final String fmtStr;
				fmtStr = (String)_GetNamedStackObject(_argFmts, keyFmtStr);
				if (fmtStr != null)
					{
					props.put(keyFmtStr, fmtStr);
				}
				if (symExpr.isType(ETypeDateTime))
					{
					final String keyTZStr = symExpr.symName + _TMZONE_SUFFIX_STR_;
					final String tzStr;
					tzStr = (String)_GetNamedStackObject(_argFmts, keyTZStr);
					if (tzStr != null)
						{
						props.put(keyTZStr, tzStr);
					}
				}
			}
		}	// End of _addSymbolToProperties

		// Populate and return properties object with symbols
		public Properties symbolsAsProperties(Properties props, Set aSet)
		{
			// A null props gives a new Properties object, and a null set means every symbol name.
			if (props == null)
				{
				props = new Properties();
			}
			if (aSet == null)
				{
				aSet = _varMap.keySet();
			}
			for (Iterator iterator = aSet.iterator(); iterator.hasNext(); )
				{
				final String keyStr = (String)iterator.next();
				_addSymbolToProperties(props, getSymbol(keyStr));
			}
			return props;
		}	// End of symbolsAsProperties

		/**
		 * Factory hooks, so symbols created by the base factory are _XMLSymbolExpr instances with
		 * this class's type and format handling.
		 */
		protected SymbolExpr _newSymbol(final String keyStr, final String valStr)
			{
				return new _XMLSymbolExpr(keyStr, valStr);
			}

			protected SymbolExpr _newSymbol(final byte exprType, final byte exprCode, final String symName)
			{
				return new _XMLSymbolExpr(exprType, exprCode, symName);
			}

		public String getValue(final String keyStr)
		{
			return getValue(keyStr, false);
		}

		public String getValue(final String keyStr, final boolean fDoAltString)
		{
			// Keys containing '{' are evaluated as expressions rather than looked up
			final int lBraceIndex = keyStr.indexOf('{');
			if (lBraceIndex > 0)
				{
				AbstractExpr absExpr = null;
				if (parseExpression(keyStr) != 0)
					{
					absExpr = getExpression();
					if (absExpr.canEvaluate())
						{
						final AbstractExpr symExpr = absExpr.evaluate();
						return ((symExpr != null) && (symExpr.canEvaluate())) ? symExpr.valueString() : null;
					}
				}
				return null;
			}

			final _XMLSymbolExpr symExpr = (_XMLSymbolExpr)getSymbol(keyStr);
			return ((symExpr != null) && (symExpr.canEvaluate())) ? symExpr.valueString(fDoAltString) : null;
		}

		protected void _errPrintln(final String msgStr)
		{
			XMLPreprocessor.this._errPrintln(msgStr);
			return;
		}
	}

	// Augmented methods for the symbol table implementation
	protected class _XMLSymbolExpr extends SymbolExpr
	{
		/**
		 * The delta-time enum of this symbol's format; anything other than 0 makes setValue scale
		 * long values to milliseconds.
		 */
		byte deltaTimeFormat;

		private _XMLSymbolExpr(final byte exprType, final byte exprCode, final String keyString)
			{
				super(exprType, exprCode, keyString);
				setFormatString(keyString);
			}

		protected _XMLSymbolExpr(final String keyString, final String  valString)
			{
				// Type and code come from the _TYPE_ and _FORMAT_ entries present at creation
				// time, so metadata declared later only applies through conditionType.
				this(_cliArgStrToType(keyString), _cliArgStrToCode(keyString), keyString);
				setValue(valString);
			}

			protected void setFormatString(final String keyString)
			{
				// A delta-time name is kept in deltaTimeFormat; any other format, including null,
				// goes to setFormat.
				final String fmtStr = (String)_GetNamedStackObject(_argFmts, keyString + _FORMAT_SUFFIX_STR_);
				deltaTimeFormat = _deltaTimeFormatFor(fmtStr);
				if (deltaTimeFormat == _DT_BAD_ENUM_)
					{
					setFormat(fmtStr);
				}
			}

		// Evaluate the string as an expression assigned to this symbol
		boolean evaluateValue(final String valString)
		{
			// Parses the text, assigns it to this symbol through an assignment expression and
			// evaluates it. It returns false when the text does not parse, the assignment fails
			// validation, or the result cannot be evaluated yet.
			if (_symbolFactory.parseExpression(valString) == 0)
				{
				return false;
			}

			final AbstractExpr absExpr = new AssignExpr(ECodePAssign, this, _symbolFactory.getExpression());
			try
				{
				absExpr.validate();
			}
			catch (Exception e)
				{
				return false;
				}

			// We need to reset all the validation information here
			SymbolExpr.ClearIsGuarded(absExpr);

			final boolean retVal = absExpr.canEvaluate();
			if (retVal)
				{
				SymbolExpr.ClearIsGuarded(absExpr);
				absExpr.evaluate();
			}
			return retVal;
		}

		// Augmented method for resetting the type of a symbol using
		// the type and format information.
		void conditionType(final String keyString)
		{
			setTypeAndCode(_cliArgStrToType(keyString), _cliArgStrToCode(keyString));
			setFormatString(keyString);
		}

		void setValue(String valString)
		{
			// A null value marks the symbol as not evaluable and leaves its validity unchanged.
			// Otherwise both flags start true and are cleared on failure. Logical, long, double,
			// array and type values are evaluated as expressions. Strings are stored raw unless
			// _fEvalStrings is set. IP values take the form "address/subnet". Dates have their own
			// parsing, and any other type is invalid.
			if (valString == null)
				{
				fCanEvaluate = false;
				return;
			}

			// Assume evaluation will be successful and reset the valid bit upon an exception
			fCanEvaluate = true;
			fIsValid = true;

			try
				{
				switch(exprType)
					{
					case ETypeLogical:
					case ETypeLong:
					case ETypeDouble:
					case ETypeArray:
					case ETypeType:
						break;
					case ETypeDateTime:
						// A date is first tried as an expression, so a value that refers to other
						// symbols works; the patterns are tried only if that fails.
						if (evaluateValue(valString))
							{
							return;
						}

						final Calendar calendar = Calendar.getInstance();

						// Truncate the fractional seconds part of the string
						int dotIndex = valString.indexOf(".");
						if (dotIndex != -1)
							{
							int mSecEnd = dotIndex + 4;
							int timeLen = valString.length();
							if (mSecEnd > timeLen)
								{
								mSecEnd = timeLen;
							}
							valString = valString.substring(0, mSecEnd);
						}

						// Retrieve the timezone used for parsing the date
						final String timezoneStr = (String)_GetNamedStackObject(_argFmts, symName + _TMZONE_SUFFIX_STR_);
						final TimeZone tz = (timezoneStr != null) ? TimeZone.getTimeZone(timezoneStr) : null;

						SimpleDateFormat[] dateFormats = _DateFormats;
						final String dateFmtStr = (String)_GetNamedStackObject(_argFmts, symName + _FORMAT_SUFFIX_STR_);
						// A _FORMAT_ value replaces the default patterns with its '|'-separated
						// pieces, each given the symbol's timezone. A piece that is not a valid
						// pattern is reported, and the defaults are used instead. The timezone is
						// not applied to the default patterns.
						if (dateFmtStr != null)
							{
							// Split the date string and process multiple date formats
							final String[] dateFmtStrs = dateFmtStr.split(_D_FMT_SEP_STR_);
							dateFormats = new SimpleDateFormat[dateFmtStrs.length];
							for (int i = 0; i < dateFmtStrs.length; ++i)
								{
								final String dString = dateFmtStrs[i];
								if (dString.length() == 0)
									{
									continue;
								}
								try
									{
									dateFormats[i] = new SimpleDateFormat(dString);
									if (tz != null)
										{
										dateFormats[i].setTimeZone(tz);
									}
								}
								catch (Exception e)
									{
									XMLPreprocessor.this._errPrintln(symName + _FORMAT_SUFFIX_STR_ +
										" has a bad date format (\"" + dString + "\")");
									dateFormats = _DateFormats;
									break;
								}
							}
						}

						// Try each date format; if none matches, prepend the current
						// year to the date string and try again.
						for (int j = 0; j < 2; ++j)
							{
formats:					for (int i = 0; i < dateFormats.length; ++i)
								{
								final SimpleDateFormat dateFormat = dateFormats[i];
								dateFormat.setLenient(false);
								Date aDate;
								try
									{
									aDate = dateFormat.parse(valString);
								}
								catch (Exception e)
									{
									continue formats;	// ignore
								}
								rDate = aDate;
								break;
							}	// End of for
							if (rDate != null)
								{
								rLong = rDate.getTime();
								break;
							}

							// The conversion failed ... prepend the current year to the old string
							valString = calendar.get(Calendar.YEAR) + valString;
						}	// End of for attempts
						fIsValid = (rDate != null);
						return;
					case ETypeString:
						if (!_fEvalStrings)
							{
							rString = Utilities.ConvertSpecialChars(valString);
							return;
						}
						break;
					case ETypeIPAddr:
						final String[] ipParts = valString.split("/");
						IPAddrExpr ipAddrExpr = new IPAddrExpr(ipParts[0]);
						if (ipParts.length == 2)
							{
							ipAddrExpr.subnet(ipParts[1]);
						}
						rIPAddr = ipAddrExpr.rIPAddr;
						return;
					default:
						fCanEvaluate = false;	// This will optimize the rest of the code
						fIsValid = false;
						return;
				}

				// Check to see if the string has symbols
				if (evaluateValue(valString))
					{
					// Timing code conversion takes place here
					fCanEvaluate = true;
					// The evaluated count is scaled to milliseconds. For example, 5 with
					// DT_MINUTES gives 5*60*1000 = 300000, and 2 with DT_WEEKS gives 2*7*86400000
					// = 1209600000. Months count 30 days, years 365 and decades 3650. The long
					// multiplication wraps on overflow without an error.
					switch (exprType)
						{
						case ETypeLong:
							switch (deltaTimeFormat)
								{
								case _DT_MSECONDS_ENUM_:
								case _DT_BAD_ENUM_:
									// No conversion required
									break;
								case _DT_SECONDS_ENUM_:
									rLong *= 1000L;
									break;
								case _DT_MINUTES_ENUM_:
									rLong *= 60L;
									rLong *= 1000L;
									break;
								case _DT_HOURS_ENUM_:
									rLong *= 60L;
									rLong *= 60L;
									rLong *= 1000L;
									break;
								default:
									// Convert the units to days
									switch (deltaTimeFormat)
										{
										case _DT_WEEKS_ENUM_:
											rLong *= 7L;
											break;
										case _DT_FORTNIGHTS_ENUM_:
											rLong *= 2L;
											rLong *= 7L;
											break;
										case _DT_MONTHS_ENUM_:
											rLong *= 30L;
											break;
										case _DT_DECADES_ENUM_:
											rLong *= 10L;
											// Drop through (multiply by 365)
										case _DT_YEARS_ENUM_:
											rLong *= 365L;
											break;
										default:
											// Days need no unit conversion
											break;
									}
									// Convert days to milliseconds
									rLong *= 24L;
									rLong *= 60L;
									rLong *= 60L;
									rLong *= 1000L;
									break;
							}
							break;
						case ETypeString:
							convertToType(ETypeString);
							break;
						default:
							// Do nothing here
							;
					}
				}
				else
					{
					fCanEvaluate = false;
					fIsValid = false;
				}
			}
			catch (Exception e)
				{
				fCanEvaluate = false;
				fIsValid = false;
			}
		}	// End of setValue

		// Set the date output format from the first of the '|' separated formats
		public void setFormat(final String fmtStr)
		{
			// Date symbols format with the first '|' piece, in the symbol's timezone when it has
			// one. Empty formats and other types go to the base class.
			if (fmtStr == null || fmtStr.length() <= 0 || exprType != ETypeDateTime)
				{
				super.setFormat(fmtStr);
				return;
			}

			final String[] dateStrs = fmtStr.split("\\|");
			final SimpleDateFormat sdFormat = new SimpleDateFormat(dateStrs[0]);
			this._fmtObj = sdFormat;

			// Retrieve the timezone used for formatting the date
			final String timezoneStr = (String)_GetNamedStackObject(_argFmts, symName + _TMZONE_SUFFIX_STR_);
			if (timezoneStr != null)
				{
				final TimeZone tz = TimeZone.getTimeZone(timezoneStr);
				sdFormat.setTimeZone(tz);
			}
		}

		public String valueString()
		{
			return valueString(false);
		}

		/**
		 * For a "$#name" reference, a symbol whose result is not a string returns its rString when
		 * that is set; otherwise the normal value string is returned.
		 */
		public String valueString(final boolean fDoAltString)
		{
			// When requested, prefer the raw string value of a non-string result
			if (!fDoAltString || (rString == null) || (exprResType == ETypeString))
				{
				return super.valueString();
			}
			return rString;
		}
	}
}	// End of XMLPreprocessor class
