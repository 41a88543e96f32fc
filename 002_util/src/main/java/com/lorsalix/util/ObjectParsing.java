/*
 * Turns text into typed Java values and reads typed settings out of maps. Static entry points
 * build an ObjectParser over a shared, static class-alias table (or a caller's table) and hand it
 * the conversion. ObjectFromString splits "Name(args)" itself and resolves Name through the alias
 * table. The Get* helpers read a key and the Pull* helpers remove it, then pass the raw value to a
 * Parse* method. A Parse* method accepts an already-typed value, returns the default on null, and
 * logs a warning and keeps the default when text won't parse. Instances are Hashtables of
 * parameters whose synchronized wrappers apply these helpers to themselves, so pulling the
 * recognized keys first leaves only unrecognized ones for log_unrecognized.
 */
package com.lorsalix.util;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
* A collection of utility methods for handling a common object transfer
* representation which is a string representation of constructor parameters:
* 
* [class] '(' [[param_name '='] param_value  ',']* ')'
* 
* e.g. [java.util.Hashtable](abc=123,xyz='123') evaluates to a Map with two elements:
* {[abc="123"],xyz="123"}
* 
* MakeValue(...) handles the conversion from a String to an Object.
* 
* Primitive data fields, including arrays of primitives and strings, are 
* handled without the requirement of specifying a class name.
* 
* Strings may optionally be enclosed in single quotes.
* 
* 1, 1.0, 1e0, true, false, 'True', 'true', 'False', 'false', 
* 'abc123', 'abc =123 (=abc)'
* 
* The primitive arrays can specify arrays in the same manner as C/C++, Java, 
* etc.
* 
* {1,2,3}, {true,"true"'tRue',1}, {{1,2},{3,4,5}}, {1,2,true,'five'}
* 
* A Hashtable with a method "put(Object obj1, Object obj2)" may also be 
* specified:
* 
* [java.util.Hashtable](abc=123,xyz='123')
*/
public class ObjectParsing extends Hashtable implements LoggerConstants
{
  private static final long serialVersionUID = 7395033260902684960L;
  public static final String version_string = "$Id: ObjectParsing.java,v 1.9 2008/06/02 21:04:08 jdoe Exp $";

  /**
  * Strings that parse to boolean true.
  */
  public static final String BooleanTrueStrings[] = { "true", "1", "yes", "on" };
  
  /**
  * Strings that parse to boolean false.
  */
  public static final String BooleanFalseStrings[] = { "false", "0", "no", "off" };
  
  /**
   * Taken from the class's runtime package, so it follows the package declaration above rather
   * than a literal.
   */
  public static final String PackageName = ObjectParsing.class.getPackage().getName();
  
  /**
   * Process-wide alias table shared by every static entry point except the ObjectFromString
   * overloads that take their own map; maps from NewAliasMap fall back to it.
   */
  private static ObjectParsingClassMap ClassNameAliasMap = new ObjectParsingClassMap();
  
  /**
  * Load into the ClassNameAliasMap a classname used in strings for which
  * functional equivalence to the corresponding Java class can be guaranteed.
  */
  public static void AddClassNameAlias(String alias_name, Class map_class)
  {
    // Registering a name that already points to another class only logs a warning; the earlier
    // entry is still found first on lookup.
    ClassNameAliasMap.addAlias(alias_name, map_class);
  }

  /**
  * Load into the ClassNameAliasMap a classname used in strings for which
  * functional equivalence to the corresponding Java class can be guaranteed: 
  * short form.
  */
  public static void AddClassNameAlias(String alias_name, String class_name)
  {
    // The class is loaded with Class.forName; if loading fails the error is logged and no alias is
    // added.
    ClassNameAliasMap.addAlias(alias_name, class_name);
  }

  /**
   * An alias entry wins over a real class name; a name with no alias falls back to
   * Utilities.ClassFromName.
   */
  public static Class ClassFromMap(String class_name)
  {
    return ClassNameAliasMap.classFromMap(class_name);
  }
  
  /**
   * The new table starts empty and falls through to the shared one on each lookup, so aliases
   * added to it stay local while aliases added globally later are still seen.
   */
  public static ObjectParsingClassMap NewAliasMap()
  {
    return new ObjectParsingClassMap(ClassNameAliasMap);
  }
  
  /**
   * Same as the three-argument form with no defaults.
   */
  public static Map MapFromString(Object logsrc, String parse_string)
  {
    return MapFromString(logsrc, parse_string, null);
  }
  
  public static Map MapFromString(Object logsrc, String parse_string, Map defaults)
  {
    Map ret_val = null;
    
    // A fresh ObjectParser is built on every call over the shared alias table, so the static
    // methods keep no parser between calls.
    ObjectParser parser = new ObjectParser(ClassNameAliasMap, logsrc);
    ret_val = parser.mapFromString(parse_string, defaults);
    
    return ret_val;
  }
  
  /**
   * Returns whatever vector the parser builds for the string, with no further handling here.
   */
  public static Vector ArgListFromString(Object logsrc, String parse_string)
  {
    Vector ret_val = null;
    
    ObjectParser parser = new ObjectParser(ClassNameAliasMap, logsrc);
    ret_val = parser.argListFromString(parse_string);
    
    return ret_val;
  }
  
  public static ObjectParsing ObjectParsingFromString(Object logsrc, String parse_string)
  {
    return ObjectParsingFromString(logsrc, parse_string, null);
  }
  
  public static ObjectParsing ObjectParsingFromString(Object logsrc, String parse_string, ObjectParsing defaults)
  {
    ObjectParsing ret_val = null;
    
    ObjectParser parser = new ObjectParser(ClassNameAliasMap, logsrc, ObjectParsing.class);
    // The cast requires the parser to return an ObjectParsing or null; any other map type raises
    // ClassCastException.
    ret_val = (ObjectParsing)parser.mapFromString(parse_string, defaults);
    
    return ret_val;
  }
  
  public static Object MakeValue(Object logsrc, String class_name, String args) throws Exception
  {
    return MakeValue(logsrc, class_name, args, null);
  }
  
  public static Object MakeValue(Object logsrc, String class_name, String args, ObjectParsing defaults) throws Exception
  {
    Object ret_val = null;
    
    ObjectParser parser = new ObjectParser(ClassNameAliasMap, logsrc);
    ret_val = parser.makeValue(class_name, args, defaults);
    
    return ret_val;
  }
  
  /**
   * The target class is given directly, so the outer type needs no alias lookup.
   */
  public static Object MakeValue(Object logsrc, Class target, String args, ObjectParsing defaults) throws Exception
  {
    Object ret_val = null;
    
    ObjectParser parser = new ObjectParser(ClassNameAliasMap, logsrc);
    ret_val = parser.makeValue(target, args, defaults);
    
    return ret_val;
  }
  
  /**
   * Uses the shared alias table and accepts whatever class the name resolves to.
   */
  public static Object ObjectFromString(Object logsrc, String spec)
  {
    return ObjectFromString(logsrc, spec, ClassNameAliasMap, null);
  }
  
  /**
   * The target class also serves as the log source.
   */
  public static Object ObjectFromString(String spec, Class target)
  {
    return ObjectFromString(target, spec, ClassNameAliasMap, target);
  }
  
  public static Object ObjectFromString(Object logsrc, String spec, Class target)
  {
    return ObjectFromString(logsrc, spec, ClassNameAliasMap, target);
  }
  
  public static Object ObjectFromString(Object logsrc, String spec, ObjectParsingClassMap classMap)
  {
    return ObjectFromString(logsrc, spec, classMap, null);
  }
  
  public static Object ObjectFromString(Object logsrc, String spec, ObjectParsingClassMap classMap, Class target)
  {
    // Starts as the spec itself, so when no class is found or construction fails the caller gets
    // the original string back, not null.
    Object ret_val = spec;
    
    // Without parentheses, actual stays the caller's target and the whole spec becomes the
    // argument text; with a null target that path ends in an error.
    Class  actual     = target;
    String params     = spec;
    // lastIndexOf keeps nested parentheses inside the argument text: for "A(b(1),2)" the name is
    // "A" and params is "b(1),2".
    int    paren_open = spec.indexOf('(');
    int    paren_close = spec.lastIndexOf(')');
    ObjectParser parser = new ObjectParser(classMap, logsrc);
    
    // 0 < paren_open requires a non-empty name before '(', so "(x)" is not split, and the closing
    // parenthesis must come after the opening one.
    if(0 < paren_open && paren_open < paren_close)
    {
      String name = spec.substring(0, paren_open).trim();
      params = spec.substring(paren_open+1, paren_close).trim();
      actual = classMap.classFromMap(name);
      // A resolved class that isn't target or a subtype is rejected, e.g. target Number with a
      // name resolving to String.
      if(actual != null && target != null && !target.isAssignableFrom(actual))
      {
        Logger.LogError(logsrc, "Class "+actual.getName()+" not superclass of "+target.getName());
        actual = null;
      }
    }

    // Reached with null when there were no parentheses and no target, the name did not resolve, or
    // the class was rejected above.
    if(actual == null)
    {
      Logger.LogError(logsrc, "Unable to determine class for \""+spec+"\"");
    }
    else
    {
      try
      {
        // An empty argument list such as "Name()" is passed on as null rather than an empty
        // string.
        if(params.equals("")) params = null;
        ret_val = parser.makeValue(actual, params, null);
      }
      catch(Throwable t)
      {
        // Every Throwable from construction is logged and swallowed; ret_val still holds the spec.
        Logger.LogError(logsrc, "Unable to make "+actual.getName()+"("+params+")");
        Logger.LogError(logsrc, t);
      }
    }
    
    return ret_val;
  }
  
  /**
  * Get a boolean.
  * 
  * @param map         The Map to query for the value.
  * @param key         The key for the desired value in the Map.
  * @param def               The value to return if there is a problem.
  * 
  * @return                Boolean value corresponding to the identified map element,
  *                        or default if there is a problem.
  */
  public static boolean GetBoolean(Map map, String key, boolean def)
  {
    // A missing key yields null, which ParseBoolean turns into def.
    return ObjectParsing.ParseBoolean(map.get(key), def);
  }
  
  /**
   * Each Get* helper leaves the map unchanged, so a missing key and an unparseable value both
   * yield def and the entry stays for later readers.
   */
  public static int GetInt(Map map, String key, int def)
  {
    return ObjectParsing.ParseInt(map.get(key), def);
  }
  
  public static long GetLong(Map map, String key, long def)
  {
    return ObjectParsing.ParseLong(map.get(key), def);
  }
  
  public static double GetDouble(Map map, String key, double def)
  {
    return ObjectParsing.ParseDouble(map.get(key), def);
  }
  
  public static InetAddress GetInetAddress(Map map, String key, InetAddress def)
  {
    return ObjectParsing.ParseInetAddress(map.get(key), def);
  }

  /**
   * With a set, the value is matched case-insensitively and the set's own spelling is returned,
   * e.g. "YES" against {"yes","no"} gives "yes"; a value outside the set gives def with no
   * warning.
   */
  public static String GetString(Map map, String key, String def, String[] set)
  {
    String ret_val = def;
    
    Object value = map.get(key);
    if(value != null)
    {
      // Any object is accepted and compared through its string form.
      String value_string = value.toString();
      if(set == null)
      {
        ret_val = value_string;
      }
      else
      {
        // The first case-insensitive match wins if the set has entries differing only in case.
        for(int i = 0; i < set.length; i++)
        {
          if(value_string.equalsIgnoreCase(set[i]))
          {
            ret_val = set[i];
            break;
          }
        }
      }
    }
    
    return ret_val;
  }
  
  /**
   * Each Pull* helper removes the key even when its value fails to parse, so a bad value is gone
   * afterwards and log_unrecognized won't report it.
   */
  public static boolean PullBoolean(Map map, String key, boolean def)
  {
    return ObjectParsing.ParseBoolean(map.remove(key), def);
  }
  
  public static int PullInt(Map map, String key, int def)
  {
    return ObjectParsing.ParseInt(map.remove(key), def);
  }
  
  public static long PullLong(Map map, String key, long def)
  {
    return ObjectParsing.ParseLong(map.remove(key), def);
  }
  
  public static double PullDouble(Map map, String key, double def)
  {
    return ObjectParsing.ParseDouble(map.remove(key), def);
  }
  
  public static InetAddress PullInetAddress(Map map, String key, InetAddress def)
  {
    return ObjectParsing.ParseInetAddress(map.remove(key), def);
  }
  
  /**
   * No default, so a missing or unconvertible value gives null.
   */
  public static Object PullObject(Map map, String key, Class target)
  {
    return ObjectParsing.ParseObject(map.remove(key), target, null);
  }
  
  public static Object PullObject(Map map, String key, Class target, Object def)
  {
    return ObjectParsing.ParseObject(map.remove(key), target, def);
  }

  /**
   * Like GetString, but the entry is removed and a value outside the set logs a warning before def
   * is returned.
   */
  public static String PullString(Map map, String key, String def, String[] set)
  {
    String ret_val = def;
    
    Object value = map.remove(key);
    if(value != null)
    {
      String value_string = value.toString();
      if(set == null)
      {
        ret_val = value_string;
      }
      else
      {
        int i;
        for(i = 0; i < set.length; i++)
        {
          if(value_string.equalsIgnoreCase(set[i]))
          {
            ret_val = set[i];
            break;
          }
        }
        // i reaching set.length means the loop ended without a match.
        if(i >= set.length) Logger.LogWarning("Value not member of set: "+value_string);
      }
    }
    
    return ret_val;
  }
  
  /**
   * Only creating the iterator is synchronized; the iterator then walks the live entry set of this
   * table.
   */
  public synchronized Iterator getIterator()
  {
    return entrySet().iterator();
  }
  
  /**
   * Holds this table's lock while every entry is handed to obj.
   */
  public synchronized void set_params(ObjectParamCtrl obj)
  {
    SetParams(this, obj);
  }
  
  /**
   * Passes each entry to obj.set_param with the key's string form; a failure on one entry is
   * logged with obj as source and the remaining entries are still applied. The map is not changed.
   */
  public static void SetParams(Map map, ObjectParamCtrl obj)
  {
    Iterator iter = map.entrySet().iterator();
    Map.Entry entry;
    while(iter.hasNext())
    {
      entry = (Map.Entry)iter.next();
      try
      {
        obj.set_param(entry.getKey().toString(), entry.getValue());
      }
      catch(Throwable t)
      {
        Logger.LogError(obj, t);
      }
    }
  }
  
  /**
   * Logs one warning per remaining entry; run after the recognized keys have been pulled, whatever
   * is left is reported as unrecognized.
   */
  public synchronized void log_unrecognized(Object logsrc)
  {
    Iterator iter = entrySet().iterator();
    Map.Entry entry;
    String message;
    while(iter.hasNext())
    {
      entry = (Map.Entry)iter.next();
      message = "Unrecognized parameter: "+entry.getKey()+"="+entry.getValue();
      Logger.LogWarning(logsrc, message);
    }
  }
  
  /**
   * A missing or unparseable value reads as false.
   */
  public synchronized boolean getBoolean(String key)
  {
    return GetBoolean(this, key, false);
  }
  
  public synchronized boolean getBoolean(String key, boolean def)
  {
    return GetBoolean(this, key, def);
  }
  
  public synchronized int getInt(String key, int def)
  {
    return GetInt(this, key, def);
  }
  
  public synchronized long getLong(String key, long def)
  {
    return GetLong(this, key, def);
  }
  
  public synchronized double getDouble(String key, double def)
  {
    return GetDouble(this, key, def);
  }
  
  public synchronized InetAddress getInetAddress(String key, InetAddress def)
  {
    return GetInetAddress(this, key, def);
  }

  public synchronized String getString(String key, String def)
  {
    return GetString(this, key, def, null);
  }

  public synchronized String getString(String key, String def, String[] set)
  {
    return GetString(this, key, def, set);
  }

  /**
   * Removes and returns the raw value with no conversion; null when the key is absent.
   */
  public synchronized Object pull(String key)
  {
    return remove(key);
  }
  
  /**
   * A missing or unparseable value reads as false, and the key is removed either way.
   */
  public synchronized boolean pullBoolean(String key)
  {
    return PullBoolean(this, key, false);
  }
  
  public synchronized boolean pullBoolean(String key, boolean def)
  {
    return PullBoolean(this, key, def);
  }
  
  public synchronized int pullInt(String key, int def)
  {
    return PullInt(this, key, def);
  }
  
  public synchronized long pullLong(String key, long def)
  {
    return PullLong(this, key, def);
  }
  
  public synchronized double pullDouble(String key, double def)
  {
    return PullDouble(this, key, def);
  }
  
  public synchronized InetAddress pullInetAddress(String key, InetAddress def)
  {
    return PullInetAddress(this, key, def);
  }
  
  public synchronized Object pullObject(String key, Class target)
  {
    return PullObject(this, key, target, null);
  }
  
  public synchronized Object pullObject(String key, Class target, Object def)
  {
    return PullObject(this, key, target, def);
  }

  /**
   * No default and no set, so a missing key gives null.
   */
  public synchronized String pullString(String key)
  {
    return PullString(this, key, null, null);
  }

  public synchronized String pullString(String key, String def)
  {
    return PullString(this, key, def, null);
  }

  public synchronized String pullString(String key, String def, String[] set)
  {
    return PullString(this, key, def, set);
  }

  /**
  * Parse a boolean value from an Object.
  * 
  * @param value       The Object to parse.
  * 
  * @return                Boolean value corresponding to the Object, or the default
  *                        if there is a problem.
  */
  public static boolean ParseBoolean(Object value, boolean def)
  {
    boolean ret_val = def;

    // Null keeps def without a warning, unlike values that fail to parse.
    if(value == null)
    {
    }
    else if(value instanceof Boolean)
    {
      ret_val = ((Boolean)value).booleanValue();
    }
    else if(value instanceof Number)
    {
      // Any Number is compared as a double: 0 and 0.0 give false, 1 gives true, and anything else
      // such as 2 or 0.5 logs a warning and keeps def.
      double dv = ((Number)value).doubleValue();
      if(dv == 0)
      {
        ret_val = false;
      }
      else if(dv == 1)
      {
        ret_val = true;
      }
      else
      {
        Logger.LogWarning("Invalid boolean value: "+value);
      }
    }
    else
    {
      // Other objects are matched by string form, case-insensitively, against the true list and
      // then the false list: "ON" gives true, "Off" gives false, and "maybe" keeps def with a
      // warning.
      String s = value.toString();
      int     i;
      for(i = 0; i < BooleanTrueStrings.length; i++)
      {
        if(s.equalsIgnoreCase(BooleanTrueStrings[i]))
        {
          ret_val = true;
          break;
        }
      }
      // i reaching the array length means no true string matched, so the false strings are tried.
      if(i >= BooleanTrueStrings.length)
      {
        for(i = 0; i < BooleanFalseStrings.length; i++)
        {
          if(s.equalsIgnoreCase(BooleanFalseStrings[i]))
          {
            ret_val = false;
            break;
          }
        }
        if(i >= BooleanFalseStrings.length)
        {
          Logger.LogWarning("Invalid boolean value: "+value);
        }
      }
    }

    return ret_val;
  }
  
  public static int ParseInt(Object value, int def)
  {
    int ret_val = def;
    if(value == null)
    {
    }
    else if(value instanceof Number)
    {
      // Numbers are narrowed with intValue and no warning, so 3.9 gives 3 and a long outside int
      // range wraps.
      ret_val =((Number)value).intValue();
    }
    else
    {
      String tok = value.toString();
      int radix = 10;
      // A 0x prefix switches to base 16: "0x1F" gives 31, and "-0x10" is rewritten to "-10" and
      // parsed in base 16 as -16. A plus sign before 0x or surrounding spaces make the parse fail
      // and keep def.
      if(tok.startsWith("0x") || tok.startsWith("0X"))
      {
        tok = tok.substring("0x".length());
        radix = 16;
      }
      else if(tok.startsWith("-0x") || tok.startsWith("-0X"))
      {
        tok = "-"+tok.substring("-0x".length());
        radix = 16;
      }
      try
      {
        // Text out of int range, such as "0xFFFFFFFF", throws here and keeps def rather than
        // wrapping.
        ret_val = Integer.parseInt(tok, radix);
      }
      catch(Throwable t)
      {
        Logger.LogWarning("Invalid int value: "+tok);
      }
    }

    return ret_val;
  }
  
  /**
   * Same rules as ParseInt, with long range and longValue narrowing.
   */
  public static long ParseLong(Object value, long def)
  {
    long ret_val = def;
    if(value == null)
    {
    }
    else if(value instanceof Number)
    {
      ret_val =((Number)value).longValue();
    }
    else
    {
      String tok = value.toString();
      int radix = 10;
      if(tok.startsWith("0x") || tok.startsWith("0X"))
      {
        tok = tok.substring("0x".length());
        radix = 16;
      }
      else if(tok.startsWith("-0x") || tok.startsWith("-0X"))
      {
        tok = "-"+tok.substring("-0x".length());
        radix = 16;
      }
      try
      {
        ret_val = Long.parseLong(tok, radix);
      }
      catch(Throwable t)
      {
        Logger.LogWarning("Invalid long value: "+tok);
      }
    }

    return ret_val;
  }
  
  public static double ParseDouble(Object value, double def)
  {
    double ret_val = def;
    if(value == null)
    {
    }
    else if(value instanceof Number)
    {
      ret_val =((Number)value).doubleValue();
    }
    else
    {
      String tok = value.toString();
      try
      {
        // Double.parseDouble trims surrounding whitespace and accepts exponent forms such as
        // "1e3".
        ret_val = Double.parseDouble(tok);
      }
      catch(Throwable t)
      {
        Logger.LogWarning("Invalid double value: "+tok);
      }
    }

    return ret_val;
  }
  
  /**
   * Anything that isn't already an InetAddress goes through InetAddress.getByName, which may do a
   * name lookup and so can block; a failure logs the exception and a warning and keeps def.
   */
  public static InetAddress ParseInetAddress(Object value, InetAddress def)
  {
    InetAddress ret_val = def;
    if(value == null)
    {
    }
    else if(value instanceof InetAddress)
    {
      ret_val = (InetAddress)value;
    }
    else
    {
      String tok = value.toString();
      try
      {
        ret_val = InetAddress.getByName(tok);
      }
      catch(Throwable t)
      {
        Logger.LogWarning(t);
        Logger.LogWarning("Invalid InetAddress value: "+tok);
      }
    }

    return ret_val;
  }

  public static Object ParseObject(Object value, Class target)
  {
    // Errors are logged with the ObjectParsing class as source.
    return ParseObject(ObjectParsing.class, value, target, null);
  }

  public static Object ParseObject(Object value, Class target, Object def)
  {
    return ParseObject(ObjectParsing.class, value, target, def);
  }

  /**
   * A value already an instance of target is returned as is. Otherwise its string form goes to
   * MakeValue with the shared alias table, and any failure is logged and yields def. target must
   * be non-null whenever value is.
   */
  public static Object ParseObject(Object logsrc, Object value, Class target, Object def)
  {
    Object ret_val = def;

    if(value != null)
    {
      if(target.isInstance(value))
      {
        ret_val = value;
      }
      else
      {
        try
        {
          ret_val = MakeValue(logsrc, target, value.toString(), null);
        }
        catch(Throwable t)
        {
          Logger.LogError(logsrc, t);
        }
      }
    }

    return ret_val;
  }

}
