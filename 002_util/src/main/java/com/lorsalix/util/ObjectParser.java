package com.lorsalix.util;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Processes parseable Java objects of the form:
 * <pre>
 * BigDecimal(1.2)
 * Integer(2)
 * Long(2)
 * SbtRegCodingWrapper(RegType(0.8e0, C1.0e0))
 * Hashmap(x=2 y = 3 y[a b c] z=x)
 * IntrinsicSet(arg=1 IntIntrinsic(arg=2))
 * </pre>
 **/
public class ObjectParser 
{
    public static final String version_string = "$Id: ObjectParser.java,v 1.9 2008/09/10 20:44:19 rroe Exp $";

    /**
     * This is the value stored for a key given without '='. For example, "debug x=2" maps debug to
     * this shared TRUE instance.
     */
    static public final Object DefaultValue = new Boolean(true);

    private ObjectParsingClassMap alias_map;
    private Object logsrc;
    private Class map_class;

    /** 
     * Creates object parser with no class map and no log source.
     **/
    public ObjectParser() {
	this(null, null, null);
    }
	
    /** 
     * Creates object parser with the given class map and log source,
     * using the default Map class.
     **/
    public ObjectParser(ObjectParsingClassMap alias_map, Object logsrc) {
	this(alias_map, logsrc, null);
    }

    /** 
     * Creates the object parser. 
     * @param alias_map maps class names and aliases to classes.
     * @param logsrc used as the first argument in Logger's calls.
     * @param map_class preferred Map implementation for parsed arguments.
     **/
    public ObjectParser(ObjectParsingClassMap alias_map, Object logsrc, Class map_class) {
	this.alias_map = alias_map;
	this.logsrc = logsrc;
	this.map_class = map_class;
    }

    /**
     * @param class_name class name or one of its defined aliases.
     * @param args string to parse and pass as arguments to constructor,
     *  null indicates use a default constructor.
     **/
    public Object makeValue(String class_name, String args)
        throws Exception
    {
	return makeValue(class_name, args, null);
    }

    /**
     * @param class_name class name or one of its defined aliases.
     * @param args string to parse and pass as arguments to constructor,
     *  null indicates use a default constructor.
     * @param defaults default values for objects parsed by this method.
     **/
    public Object makeValue(String class_name, String args, Map defaults)
        throws Exception
    {
        // Requires a non-null alias_map, which the no-argument constructor leaves null.
        // not_supported always throws, so target is non-null past the check.
        Class target = alias_map.classFromMap(class_name);
        if (target == null)
            not_supported("Invalid class name: "+class_name);
        return makeValue(target, args, defaults);
    }

    /**
     * Overloaded to allow for mixed use of Maps and
     * Hashtables.
     **/
    public Object makeValue(Class target, String args, Map defaults)
        throws Exception
    {
        // Only null selects the no-argument constructor. An empty string still goes through the
        // constructor search.
        if (args == null)
            return target.newInstance();

        Constructor[] list = target.getConstructors();
        Constructor c = null; // The most suitable constructor
        // One-argument constructors are scored as follows: String 0, Map 2, Hashtable 3, a
        // supertype of map_class 4, and exactly map_class 5, which ends the search. A Map or
        // Hashtable parameter never reaches the map_class tests, so with map_class set a
        // constructor taking Object (score 4) beats one taking Map (score 2).
        int fit = 0;
        for (int i = 0; i < list.length; i++)
        {
            Class[] cParams = list[i].getParameterTypes();
            if (cParams != null && cParams.length == 1) {
                if (cParams[0] == String.class) {
                    if (fit == 0)
                        c = list[i];
                }
                else if (cParams[0] == Map.class) {
                    if (fit < 2) {
                        fit = 2;
                        c = list[i];
                    }
                }
                else if (cParams[0] == Hashtable.class) {
                    if (fit < 3) {
                        fit = 3;
                        c = list[i];
                    }
                }
                else if (map_class != null) {
                    if (cParams[0] == map_class) {
                        fit = 5;
                        c = list[i];
                        break;
                    }
                    else if (cParams[0].isAssignableFrom(map_class)) {
                        fit = 4;
                        c = list[i];
                    }
                }
            }
        }

        // Reached only when no constructor scored. The target then needs a public no-argument
        // constructor and receives its arguments through set_param.
        if (c == null && 
            ObjectParamCtrl.class.isAssignableFrom(target))
        {
            Object ret_val = target.newInstance();
            Map parsed_args = mapFromString(args, defaults);
            // mapFromString reports its failures as null, which becomes a ParseError here.
            if (parsed_args == null)
                parse_error("Unable to parse args: "+args);
            ObjectParsing.SetParams(parsed_args, (ObjectParamCtrl)ret_val);
            return ret_val;
        }
        
        if (c == null)
            not_supported("Missing class constructor: "+target.getName());

        Object[] arglist = new Object[1];
        // A String constructor receives the raw argument text unparsed, so defaults cannot apply
        // to it.
        if (fit == 0) {
            arglist[0] = args;
            if (defaults != null)
                logInformative("String constructor ignores default arguments: "+c);
        }
        else {
            arglist[0] = mapFromString(args, defaults);
            if (arglist[0] == null)
                parse_error("Unable to pars args: "+args);
        }
        return c.newInstance(arglist);
    }

    /* Creates a map to hold parse token values, which
     * is set with defaults if defaults is not null.
     * This function logs a warning with the
     * exception if it encounters an exception.
     */
    protected Map getMap(Map defaults)
    {
        Map ret_val = null;
        Class mc = getMapClass();
        // With the default Map class any defaults map qualifies and is returned as is, so parsed
        // entries are added to, and overwrite, the caller's map rather than a copy.
        if (defaults != null &&
            mc.isAssignableFrom(defaults.getClass()))
            ret_val = defaults;
        else {
            try {
                int mods = mc.getModifiers();
                if (Modifier.isInterface(mods) ||
                    Modifier.isAbstract(mods)) {
                    // Only types that Hashtable can stand in for, such as Map or Dictionary, get
                    // an instance. Otherwise ret_val stays null and mapFromString ends up
                    // returning null.
                    if (mc.isAssignableFrom(Hashtable.class))
                        ret_val = new Hashtable();
                    else {
                        String message = "Unable to create new Map conformant to ";
                        if (Modifier.isInterface(mods))
                            message += "interface "+mc.getName();
                        else
                            message += "abstract class "+mc.getName();
                        if (defaults != null)
                            message += " to convert defaults from "+defaults;
                        logError(message);
                    }
                }
                else
                    ret_val = (Map)mc.newInstance();

                if (defaults != null)
                    ret_val.putAll(defaults);
            }
            catch (Throwable t) { 
                logWarning("Unable to create new Map: "+mc.getName());
                logWarning(t);
            }
        }
        return ret_val;
    }

    /**
     * Returns map_class if it is a Map implementation, otherwise Map.
     **/
    protected synchronized Class getMapClass()
    {
        Class ret_val = Map.class;
        if (map_class != null &&
            Map.class.isAssignableFrom(map_class)) 
            ret_val = map_class;
        return ret_val;
    }

    /**
     * Parses a string into a Map, expects a set of arguments and
     * assigned values, which are added to the returned Map.
     */
    public Map mapFromString(String parse_string)
    {
        return mapFromString(parse_string, null);
    }

    /**
     * Parses a string into a Map, expects a set of arguments and
     * assigned values, which are added to the returned Map.
     */
    public Map mapFromString(String parse_string, Map defaults)
    {
	Map ret_val = getMap(defaults);
        try
        {
            StreamTokenizer st = streamTokenizer(parse_string);
            // Commas count as spaces here, so "x=2, y=3" parses the same as "x=2 y=3".
            st.whitespaceChars(',',',');
            int ttype = st.nextToken();
            while (ttype != StreamTokenizer.TT_EOF)
            {
                // Keys must be bare words. Digits are word characters, so a key such as 2 stays
                // the string "2", while a quoted key throws.
                if (ttype != st.TT_WORD)
                    throw new Exception("Expected name, found: "+st);
                String key = st.sval;
                Object value = DefaultValue;
                ttype = st.nextToken();
                if (ttype == '=')
                {
                    // parseValue reads the value after '=' and leaves the tokenizer on the
                    // following token, which the loop reuses. For example, "x=2 flag" gives x ->
                    // Double 2.0 and flag -> DefaultValue, and a repeated key keeps its last
                    // value.
                    value = parseValue(st, true, true);
                    ttype = st.ttype;
                }
                ret_val.put(key,value);
            }
        }
        catch (Throwable t)
        {
            logWarning("Unable to parse string to Map: "+parse_string);
            logWarning(t);
            // Any failure discards the map, and callers test for null. A defaults map reused by
            // getMap keeps whatever entries were added before the failure.
            ret_val = null;
        }
        return ret_val;
    }

    /** Vector of parsed values whose string form lists
     * the elements separated by spaces within brackets.
     */
    public static class ValueList extends Vector
    {
	private static final long serialVersionUID = 5585601198339261116L;

        public synchronized String toString()
        {
            String ret_val = "[";
            if (elementCount > 0)
            {
                if (elementData[0] == null)
                    ret_val += "null";
                else
                    ret_val += elementData[0].toString();
                for (int i = 1; i < elementCount; i++)
                    ret_val += " "+elementData[i];
            }
            return ret_val += "]";
        }
    }

    /**
     * Parses a comma or space separated string into a list of objects.
     */
    public Vector argListFromString(String parse_string)
    {
        Vector ret_val = new ValueList();
        try
        {
            StreamTokenizer st = streamTokenizer(parse_string);
            int ttype = st.nextToken();
            while (ttype != st.TT_EOF)
            {
                Object value = null;
                // A comma with no value before it adds null: "a,,b" gives [a, null, b] and ",a"
                // gives [null, a], while a trailing "a," gives just [a].
                if (ttype == ',')
                    ttype = st.nextToken();
                else
                {
                    // Values are parsed with do_throw set, so one token that is not a value makes
                    // the whole result null.
                    value = parseValue(st, true, false);
                    ttype = st.ttype;
                    if (ttype == ',')
                        ttype = st.nextToken();
                }
                ret_val.add(value);
            }
        }
        catch (Throwable t)
        {
            logWarning("Unable to parse string to Vector: "+parse_string);
            logWarning(t);
            ret_val = null;
        }
        return ret_val;
    }

    protected StreamTokenizer streamTokenizer(String parse_string)
        throws Exception
    {
        StringReader reader = new StringReader(parse_string);
        StreamTokenizer st = new StreamTokenizer(reader);
        // resetSyntax turns off the tokenizer's own number parsing and comment characters. Numbers
        // therefore arrive as words for checkForNumber, and characters such as '=', '(', '[' and
        // ',' arrive as single-character tokens.
        st.resetSyntax();
        st.whitespaceChars(0, ' ');
        st.wordChars('a', 'z'); // Allow alpha
        st.wordChars('A', 'Z');
        st.wordChars('0', '9'); // and numeric
        st.wordChars('_', '_'); // and other valid java variable chars.
        st.wordChars('$', '$');
	// '.' also keeps a decimal such as 1.5 in one word, and '/' makes text such as m/s one word.
	st.wordChars('.', '.'); // For class names in the form of String.FIELD
	st.wordChars('/', '/'); // For units
	// Quoted text becomes one token whose sval holds the contents without the quotes.
	st.quoteChar(0x27); // apostrophe
	st.quoteChar('\"'); // quote
	st.quoteChar('`'); // back quote
        return st;
    }

    /** Given a StreamTokenizer pointing to an argument definition,
     * parses value of the argument and sets the pointer to the
     * next argument.
     */
    protected Object parseValue(StreamTokenizer st, boolean do_throw, boolean do_next)
        throws Exception
    {
        Object value = null;
        // With do_next false, the current token is the value's first token. In either case the
        // tokenizer is left on the token after the value.
        int ttype = st.ttype;
        if (do_next)
            ttype = st.nextToken();

        if (ttype == st.TT_WORD
            || ttype == '+'
            || ttype == '-')
            ttype = checkForNumber(st);

	if (ttype == st.TT_WORD)
	{
				/* A word is treated as a class constructor only
				 * when followed by '('; otherwise it is returned
				 * as a string.
				 */
            value = st.sval;
            ttype = st.nextToken();
            // "Foo()" leaves args null and so selects the no-argument constructor. Tokens are
            // rejoined with a space only before words, so "Foo(a=1 b=2)" passes "a= 1 b= 2".
            if (ttype == '(')
            {
                    // treat all tokens till the next
                    // paired paren as the arguments
                String args = null;
                ttype = st.nextToken();
                int depth = 0;
                while (depth > 0 || ttype != ')')
                {
                    if (ttype == st.TT_EOF)
                        throw new Exception("Unbalanced parenthesis, depth: "+depth);
                    else if (ttype == '(')
                        depth++;
                    else if (ttype == ')')
                        depth--;
                    if (args == null)
                        args = "";
                    else if (ttype == st.TT_WORD
                             || ttype == st.TT_NUMBER)
                        args += " "; // Insure white space between tokens
                    args += TokenString(st);
                    ttype = st.nextToken();
                }
                String cname = (String)value;
                try
                {
                    // Any construction failure, including an unknown class name, is logged, and
                    // the value falls back to the literal text, such as the string "Foo(a= 1)".
                    value = makeValue(cname, args);
                }
                catch (Exception e)
                {
                    logInformative(e);
                    if (args != null)
                        value = cname+"("+args+")";
                    else
                        value = cname+"()";
                }
            }
            else
                return value;
        }
        else if (ttype == '[')
        {
                // treat all tokens till the next
                // paired parand as the array values
            ValueList v = new ValueList();
            // Elements are parsed without throwing, and a token that is not a value is kept as its
            // own text. In argListFromString, "[a,b]" therefore yields a, ",", b, and "[]" gives
            // an empty list.
            Object sub_value = parseValue(st, false, true);
            if (sub_value != null)
                v.add(sub_value);
            while (st.ttype != ']')
            {
                if (sub_value == null)
                {
                    logInformative("Unknown value: "+TokenString(st));
                    v.add(TokenString(st));
                    st.nextToken();
                }
                if (st.ttype == st.TT_EOF)
                    throw new Exception("Unbalanced brackets.");
                sub_value = parseValue(st, false, false);
                if (sub_value != null)
                    v.add(sub_value);
            }
            value = v;
        }
        else if (ttype == '\''
                 || ttype == '\"'
                 || ttype == '`')
            value = st.sval;
        else if (ttype == st.TT_NUMBER)
            value = new Double(st.nval);
        else
        {
            if (do_throw)
                throw new Exception("Expected value, found: "+st);
            // Returns with the unread token still current, which the '[' loop then stores as text.
            return null;
        }
        ttype = st.nextToken();
        return value;
    }

    /** Handles tokens of the form </br>
     *   '+'|'-'number</br>
     *   #.#</br>
     *   #.#e#</br>
     *   .#e#</br>
     * @param st pointing to the beginning of the token to test.
     * @return the token type that st points to.
     */
    protected int checkForNumber(StreamTokenizer st)
        throws Exception
    {
        char signed = 0;
        if (st.ttype == '+'
            || st.ttype == '-')
        {
            signed = (char)st.ttype;
            if (st.nextToken() != st.TT_WORD)
                number_error("Token after "+signed+" not a number: "+st);
        }
        if (st.ttype == st.TT_WORD)
        {
            // Only a word starting with a digit or '.' is tried. If parsing fails the token stays
            // a word, so "1.2.3" remains a string.
            char first = st.sval.charAt(0);
            if (first == '.'
                || ('0' <= first && first <= '9'))
                    /* All number strings start with '.' or a digit */
            {
                try
                {
                    double value = 0.0;
                    char second = 0;
                    // "0x" followed by hex digits parses as base 16, so "0x1F" gives 31.0, while a
                    // bare "0x" is too short and stays a word. Every number ends up as a double,
                    // so integers above 2^53 lose precision.
                    if (first == '0'
                        &&  st.sval.length() > 2)
                        second = st.sval.charAt(1);
                    if (second == 'x'
                        || second == 'X')
                        value = Long.parseLong(st.sval.substring(2), 16);
                    else
                        value = Double.parseDouble(st.sval);
                    if (signed == '-' )
                        value = -value;
                    st.ttype = st.TT_NUMBER;
                    st.nval = value;
                }
                catch (Throwable t)
                {
                    Logger.LogTrivial(logsrc, t);
                }
            }
            else if (signed != 0)
                    /* Text after - + */
                number_error("Token after "+signed+" not a number: "+st);
        }
        return st.ttype;
    }

    public static String TokenTypeString(int token_type)
    {
        String ret_val;
        if (token_type == StreamTokenizer.TT_WORD)
            ret_val = "word";
        else if (token_type == StreamTokenizer.TT_EOF)
            ret_val = "EOF";
        else if (token_type == StreamTokenizer.TT_EOL)
            ret_val = "EOL";
        else if (token_type == StreamTokenizer.TT_NUMBER)
            ret_val = "number";
        else if (token_type == 0x27)
            ret_val = "single-quote";
        else if (token_type == '\"')
            ret_val = "double-quote";
        else
            ret_val = Character.toString((char)token_type);
        return ret_val;
    }

    public static String TokenString(StreamTokenizer st)
    {
        String ret_val;
        if (st.ttype == st.TT_WORD)
            ret_val = st.sval;
        else if (st.ttype == st.TT_EOF)
            ret_val = "";
        else if (st.ttype == st.TT_EOL)
            ret_val = Utilities.LineSeparator;
        else if (st.ttype == st.TT_NUMBER)
            ret_val = Double.toString(st.nval);
        else if (st.ttype == 0x27)
            ret_val = "'"+st.sval+"'";
        else if (st.ttype == '\"')
            ret_val = "\""+st.sval+"\"";
        else if (st.ttype == '`')
            ret_val = "`"+st.sval+"`";
        else
            ret_val = Character.toString((char)st.ttype);
        return ret_val;
    }

    /**
     * Convenience function to call
     * Logger.LogError(logsrc, message);
     */
    protected void logError(Object message)
    {
        Logger.LogError(logsrc,message);
    }

    /**
     * Convenience function to call
     * Logger.LogWarning(logsrc, message);
     */
    protected void logWarning(Object message)
    {
        Logger.LogWarning(logsrc,message);
    }

    /**
     * Convenience function to call
     * Logger.LogInformative(logsrc, message);
     */
    protected void logInformative(Object message)
    {
        Logger.LogInformative(logsrc,message);
    }

    public static class ParseError extends Exception
    {
	private static final long serialVersionUID = -3560409367459483549L;

        public ParseError(String message)
        {
            super(message);
        }
    }

    protected void parse_error(String message)
        throws Exception
    {
        throw new ParseError(message);
    }

    /**
     * NumberError is a ParseError, so catching ParseError also covers number failures.
     * NotSupported is separate.
     */
    public static class NumberError extends ParseError
    {
	private static final long serialVersionUID = -4039595870442842914L;

        public NumberError(String message)
        {
            super(message);
        }
    }

    protected void number_error(String message)
        throws Exception
    {
        throw new NumberError(message);
    }

    public static class NotSupported extends Exception
    {
	private static final long serialVersionUID = -2747293907852031330L;

        public NotSupported(String message)
        {
            super(message);
        }
    }

    protected void not_supported(String message)
        throws Exception
    {
        throw new NotSupported(message);
    }
}
