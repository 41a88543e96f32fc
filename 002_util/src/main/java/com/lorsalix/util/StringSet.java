package com.lorsalix.util;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * keeps track of string lists.
 */

public class StringSet extends Logger
{
  static final public String version_string =
    "$Id: StringSet.java,v 1.2 2007/11/05 19:27:08 jdoe Exp $";

  /**
   * Null until the first add; get treats a null map as holding no strings.
   */
  protected String name;
  /**
   * Null until the first compiled expression is added; holds RegexEntry items in insertion order.
   */
  protected Vector regex_list;
  protected Map    string_map;

  /**
   * Create a new StringSet with a default name.
   */

  public StringSet()
  {
    this("<unnamed>");
  }

  /**
   * Create a new StringSet with the given name.
   */

  public StringSet(String name)
  {
    this.name = name;
    this.regex_list = null;
    this.string_map = null;
  }

  /**
   * Add a string to this set.  Null arguments are ignored.
   * If the remap argument is non-null, identifiers are mapped
   * before being placed in the set.
   *
   * @param name the string to add to this set.
   * @param remap an optional string to map the name to.
   */

  public synchronized void add(String name, String remap)
  {
    if (name != null) {
      // Without a remap the name maps to itself, so get returns the key unchanged.
      if (remap == null) remap = name;
      if (this.string_map == null) {
	this.string_map = new TreeMap();
      }
      // Adding the same name again replaces its earlier remap.
      this.string_map.put(name,remap);
    }
  }

  /**
   * Add a regular expression to this set.  Null arguments are ignored.
   * If the remap argument is non-null, matching strings are mapped to it.
   *
   * @param exp the regular expression to add to this set.
   * @param remap an optional string to map the expression to.  With a
   *        <tt>null</tt> remap, a matching string maps to itself.
   * @return <tt>true</tt> if the expression has been added.  Returns
   *         <tt>false</tt> if the expression was null, or not added because it
   *         did not compile.
   */

  public synchronized boolean add_regex(String exp, String remap)
  {
    boolean ret_val = false;
    if (exp != null) {
      Pattern pattern = null;
      try {
	// Any failure to compile is logged and add_regex returns false; the set is left unchanged.
	pattern = Pattern.compile(exp);
      } catch (Throwable t) {
	logError("Attempting to compile regular expression: "
		 + "\"" + exp + "\" for set " + name);
	logError(t);
      }
      if (pattern != null) {
	if (this.regex_list == null) {
	  this.regex_list = new Vector();
	}
	this.regex_list.add(new RegexEntry(pattern, remap));
	ret_val = true;
      }
    }
    return ret_val;
  }

  /**
   * Find a string in this set.  If the string is found in the internal
   * map, then it is returned.  Otherwise, regular expressions are
   * checked in the order they were added to the set.  If no match can
   * be found, this method returns <tt>null</tt>.
   *
   * @param str the string to search for in this set.
   * @return the replacement string (as given by the remap argument, which
   *         defaults to a replacement with the same string value) if the
   *         given string matches any key in this string set; and null
   *         otherwise.
   */

  public synchronized String get(String str)
  {
    String ret_val = null;
    if (this.string_map != null) {
      ret_val = (String) this.string_map.get(str);
    }
    // Exact entries win over expressions. Expressions are tried in the order they were added, and
    // the first match ends the search.
    if ((ret_val == null) && (this.regex_list != null)) {
      Iterator iter = this.regex_list.iterator();
      while (iter.hasNext()) {
	RegexEntry re = (RegexEntry) iter.next();
	ret_val = re.match(str);
	if (ret_val != null) break;
      }
    }
    return ret_val;
  }

  /**
   * Container for regular expressions and the mapping associated with them.
   */

  public class RegexEntry
  {
    /**
     * Each entry belongs to the enclosing StringSet instance. A null remap means a matching string
     * maps to itself.
     */
    public String remap;
    public Pattern pattern;

    /**
     * Create a new RegexEntry with the given pattern and re-mapping.
     *
     * @param pattern a compiled regular expression.
     * @param remap optional identifier to replace the key with (if it matches).
     */

    public RegexEntry(Pattern pattern, String remap)
    {
      this.pattern = pattern;
      this.remap = remap;
    }

    /**
     * Match the given test string against the pattern in this entry.  If the
     * pattern matches, then the remap value is returned, or the string itself
     * if no remap string was provided.  Returns <tt>null</tt> if the string
     * does not match.
     *
     * @param test the string to test.
     * @return remap or string if test matches pattern, and <tt>null</tt> otherwise
     *         (no match).
     */

    public String match(String test)
    {
      String ret_val = null;
      Matcher m = this.pattern.matcher(test);
      // matches() must cover the whole string: pattern "ab" matches "ab" but not "xaby".
      if (m.matches()) {
	ret_val = (this.remap != null) ? this.remap : test;
      }
      return ret_val;
    }
  }
}
