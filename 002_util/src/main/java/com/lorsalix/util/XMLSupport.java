package com.lorsalix.util;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XMLSupport is a class for supporting XML parsing.  A number of
 * minimal methods are provided for extraction of leaf values from
 * text nodes and attributes.  Additionally, an XMLSupport object is
 * provided to manage the parsing of complex nodes associated with
 * the member fields of an object containing the XMLSupport
 * instance.
 */

public class XMLSupport extends Utilities
{
  /** Version information. */
  public static final String version_string = "$Id: XMLSupport.java,v 1.36 2009/10/28 00:45:36 devuser Exp $";

  /** The XMLParamTable collects and contains all field names
      following the <tt>XMLParamConstant_Regex</tt> pattern which
      have string values. */

  public static final String
    XMLParamConstant_Postfix = "_XMLTag",
                       // Suffix used to mark static members which
                       // define the internal name of parameters which
                       // are set from XML.
    XMLParamConstant_Regex   = ".*" + XMLParamConstant_Postfix + "$",
                       // Regular expression describing the names of
                       // fields which are associated with XML
                       // parameters.  These static fields appear in
                       // the source code in the following format:
                       // <pre>public static final String
                       // alice_couldnt_see_cat_XMLTag =
                       // "alice_couldnt_see_cat";</pre>.
    XMLParamConstant_Type    = "java.lang.String";
                       // Type of fields which are associated with XML
                       // parameters.  This parameter (currently
                       // String) controlles the identification of
                       // parameter fields (those fields whose names
                       // match XMLParamConstant_Regex AND whose type
                       // matches XMLParamConstant_Type).

  /** The XMLParamTable enumerates all static fields whose names match
      XMLParamConstant_Regex, whose type matches that given by
      XMLParamConstant_Type, and whose value field (of type String) non
      Null. */

  public static final int
    XMLParamConstant_PostfixLen = XMLParamConstant_Postfix.length(),
                          // Length of postfix added to name of every
                          // array; used to lop off String values
                          // appended to generate static Strings
                          // associated with XML tags.
    XMLParamConstant_Modifiers = 0;
                       // These modifiers must be present in a public
                       // static field to consider it as a member of
                       // the XMLParamTable.

  // Lazily resolved class lookups.
  static Class nodeClass, stringClass, inetAddressClass, classClass,
    objectClass, booleanClass, simpleDateFormatClass, vectorClass;

  /**
   * nodeClass and stringClass are still null when these arrays are built, so the lookups run here
   * and fill those cache fields as well.
   */
  public static final Class
    XMLParamConstructor_Node[] =
    // Common array used to create default parameter constructors.
    { nodeClass == null
        ? (nodeClass = classForName("org.w3c.dom.Node")) : nodeClass},
    XMLParamConstructor_String[] =
    // Second option array used to create default parameter
    // constructors.
    { stringClass == null
        ? (stringClass = classForName("java.lang.String")) : stringClass};

  

  /** Get an integer from a given XML node. */

  public static int GetIntNodeValue(Node node)
    throws Exception
  {
    return GetIntNodeValue(node, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }
  /** Get an integer from a given XML node and verify that it meets a
   * minimum value.  If the given value of <tt>min</tt> is greater
   * than the given integer, an error is generated. */
  public static int GetIntNodeValue(Node node, int min)
    throws Exception
  {
    return GetIntNodeValue(node, min, Integer.MAX_VALUE);
  }
  /** Get an integer from a given XML node and verify that it meets
      minimum and maximum values. This method is used in preference to
      parsing the resulting integer, as it provides more consistant
      error messages and diagnostic output for incorrectly formatted
      integers.
      @param node XML related object being parsed.
      @param min Minimum value for parsed integer.
      @param max Maximum value for parsed integer. */
  public static int GetIntNodeValue(Node node, int min, int max)
    throws Exception
  {
    return ParseInteger(GetStringNodeValue(node), min, max, "XML ");
  }

  /** Get diagnostic level value from a given node. */

  public static int GetDiagLevelNodeValue(Node node)
    throws Exception
  {
    String sval = GetStringNodeValue(node);
    // A level name from LogLevelNames is tried first. Otherwise the text must be a number that
    // indexes that list, for example 0 to 5 when it holds six names.
    int retVal = FindInList(LogLevelNames, sval, true);
    if (retVal < 0)
      retVal = ParseInteger(sval, 0, LogLevelNames.length - 1,
                            "XML diagnostic level ");
    return retVal;
  }

  /** Get an array of integers from a given XML node. */

  public static int[] GetIntNodeArray(Node node)
    throws Exception
  {
    return GetIntNodeArray(node, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  /** Get the value of a named attribute.  Returns null if the
   * attribute is not present. */
  public static String GetAttribute(Node node, String name)
  {
    NamedNodeMap map = node.getAttributes();
    if (map != null)
    {
      Node attNode = map.getNamedItem(name);
      if (attNode != null) {
        return GetStringNodeValue(attNode);
      }
    }
    return null;
  }
  /** Get the value of a named attribute with a default string if not
   * present. */
  public static String GetAttribute(Node node, String name, String def_str)
  {
    String retVal = GetAttribute(node, name);
    return retVal == null ? def_str : retVal;
  }
  /** Get the value of a named attribute, with an alternate default
   * string if none is found.  If the value of the option is found, it
   * must match one of the list elements, or <tt>on_failure</tt> is
   * returned. */

  public static String GetAttribute(Node node, String name, String[] list,
                                    String on_failure)
  {
    String retVal = GetAttribute(node, name);
    // A null or empty list disables the check, and any present value is returned as given.
    if (retVal != null && list != null && list.length > 0) {
      int index = FindInList(list, retVal);
      if (index >= 0) {
        // The list's own element is returned rather than the attribute text.
        retVal = list[index];
      } else {
        retVal = on_failure;
      }
    }
    // A missing attribute also yields on_failure.
    if (retVal == null) {
      retVal = on_failure;
    }
    return retVal;
  }

  /** Get a required attribute from a node as a string.  Throws an
   * exception if the attribute is missing. */
  public static String RequiredAttribute(Node node, String name)
    throws XMLSupportInvalidAttribute
  {
    String attribute = GetAttribute(node, name);
    if (attribute == null) {
      throw new XMLSupportInvalidAttribute(node, name);
    }
    return attribute;
  }
  /** Get a boolean value from a given XML attribute.  Non boolean
   * values cause an error message to be printed. */
  public static boolean GetBoolAttribute(Node node, String name)
  {
    return GetBoolAttribute(node, name, false);
  }

  /** Get a boolean value from a given XML attribute, with an explicit
      default value provided when none a value is provided. */
  public static boolean GetBoolAttribute(Node node, String name,
                                         boolean on_error)
  {
    // A missing value and a malformed value both return on_error; only the malformed one is
    // logged.
    String attribute = GetAttribute(node, name);
    if (attribute != null) {
      try {
        return parseBoolean(attribute);
      }
      catch (Throwable t) {
        LogError("Expected boolean value for attribute " + name +
                 " of node " + node.getNodeName() + ": " + attribute);
        LogError(t);
      }
    }
    return on_error;
  }
  /** Get a boolean value from an XML attribute which must
   throws an exception if a valid value is not found. */
  public static boolean RequiredBoolAttribute(Node node, String name)
    throws XMLSupportInvalidAttribute
  {
    String attribute = RequiredAttribute(node, name);
    try {
      return parseBoolean(attribute);
    }
    catch (Throwable t) {
      throw new XMLSupportInvalidAttribute
        (node, name, attribute, "boolean ", t);
    }
  }


  /** Get an integer from a given XML attribute. */
  public static int GetIntAttribute(Node node, String name)
  {
    // -1 comes back for a missing attribute and for a malformed one alike, so it cannot be told
    // apart from a real -1.
    return GetIntAttribute(node, name, -1);
  }
  /** Get an integer value from a given XML attribute, with an explicit
      default value provided when none a value is provided. */
  public static int GetIntAttribute(Node node, String name, int on_error)
  {
    String attribute = GetAttribute(node, name);
    if (attribute != null) {
      try {
        return ParseInteger(attribute);
      }
      catch (Throwable t) {
        LogError("Expected integer value for attribute " + name +
                 " of node " + node.getNodeName() + ": " + attribute);
        LogError(t);
      }
    }
    return on_error;
  }

  /** Get a string-typed integer value from an XML attribute node with
      a given domain range.  The value from a node must be within the
      minimum to maximum bounds of <em>min:max</em>, inclusive.
      @param node       XML node which must contain the attribute of
                        interest.
      @param name       Name of the attribute to parse for an integer.
      @param min        Minimum value allowed for the attribute if
                        present.
      @param max        Maximum value allowed for the attribute if
                        present.
      @param on_error   Value to return when the attribute is missing,
                        invalid or out of bounds. */
  public static int GetIntAttribute(Node node, String name, int min, int max,
                                    int on_error)
  {
    String attribute = GetAttribute(node, name);
    if (attribute != null) {
      try {
        return ParseInteger(attribute, min, max);
      }
      catch (Throwable t) {
        LogError("Expected integer value from " + min + " to " + max +
                 " for attribute " + name +
                 " of node " + node.getNodeName() + ": " + attribute);
        LogError(t);
      }
    }
    return on_error;
  }

  /** Get an integer value from an XML attribute which must be present
      to for the resulting parameter setup to make sense; no default
      is allowed when the attribute is missing. */
  public static int RequiredIntAttribute(Node node, String name)
    throws XMLSupportInvalidAttribute
  {
    String attribute = RequiredAttribute(node, name);
    try {
      return ParseInteger(attribute);
    }
    catch (Throwable t) {
      throw new XMLSupportInvalidAttribute
        (node, name, attribute, "integer ", t);
    }
  }
  /** Get a string-typed integer value from an XML attribute node
   * which must within a given domain range for the resulting
   * parameter setup to make sense; no default is allowed when the
   * attribute is missing.  The value from a node must be within the
   * minimum to maximum bounds of <em>min:max</em>, inclusive. The
   * maximum and minimum bounds may also be
   * represented as the strings "min", "minimum", "max", or
   * "maximum".
   * @param node  XML node which must contain the attribute of
   * interest.
   * @param name  Name of the attribute to parse for an integer. */
  public static int RequiredIntAttribute
    (Node node, String name, int min, int max)
    throws XMLSupportInvalidAttribute
  {
    String attribute = RequiredAttribute(node, name);
    // The keywords are compared ignoring case and return the bound itself. For example, with min 1
    // and max 10, "MAX" gives 10 and "15" throws.
    if (attribute.equalsIgnoreCase("min") ||
        attribute.equalsIgnoreCase("minimum")) {
      return min;
    }
    if (attribute.equalsIgnoreCase("max") ||
        attribute.equalsIgnoreCase("maximum")) {
      return max;
    }
    int retVal = 0;
    try {
      retVal = ParseInteger(attribute);
    }
    catch (Throwable t) {
      throw new XMLSupportInvalidAttribute
        (node, name, attribute, "integer ", t);
    }
    // The range is inclusive at both ends.
    if (retVal < min || retVal > max) {
      throw new XMLSupportInvalidAttribute
        (node, name, retVal + "",
         "integer from " + min + " to " + max + " ");
    }
    return retVal;
  }

  /** Get a long integral value from an XML attribute.  Values which
   * do not conform to the size of a long integer will be invalid.
   * The default is used to flag an error or unavailable value. */
  public static long GetLongAttribute(Node node, String name, long on_error)
  {
    String attribute = GetAttribute(node, name);
    if (attribute != null) {
      try {
        return ParseLong(attribute);
      }
      catch (Throwable t) {
        LogError("Expected integral value for attribute " + name +
                 " of node " + node.getNodeName() + ": " + attribute);
        LogError(t);
      }
    }
    return on_error;
  }

  /** Parse a long integer, constrain the result to the minimum to
   * maximum range (inclusive), and return the default value if the
   * bounds are violated.
   * @param node XML node to parse for bounded long integer.
   * @param name Name of attribute in which the value lies.
   * @param def  Default value for the parsed value if no attribute is
   *             found or the value is out of range.
   * @param min  Lowest allowed value for the parsed long integer.
   * @param max  Largest allowed value for tje parsed long integer. */
  public static long GetLongAttribute
    (Node node, String name, long def, long min, long max)
  {
    long retVal = GetLongAttribute(node, name, def);
    if (retVal < min || retVal > max) {
      // A value equal to def came from a missing or already-logged malformed attribute, so it is
      // not logged again. For example, def -1 with min 0 quietly returns -1.
      if (retVal != def) {
        LogError("Value for attribute " + name +
                 " of node " + node.getNodeName() +
                 " not in range from " + min + " to " + max +
                 ": " + retVal);
      }
      retVal = def;
    }
    return retVal;
  }

  /** Get a required long integral value from an XML attribute, which
      must be present, and conform to an integer of appropriate size.
      A Throwable error is thrown if the attribute is not found or not
      valid. */
  public static long RequiredLongAttribute(Node node, String name)
    throws XMLSupportInvalidAttribute
  {
    String attribute = RequiredAttribute(node, name);
    try {
      return ParseLong(attribute);
    }
    catch (Throwable t) {
      throw new XMLSupportInvalidAttribute
        (node, name, attribute, "long integer ", t);
    }
  }

  /** Get a required long integral value from an XML attribute, which
      must be present, and conform to an integer of appropriate size.
      The parsed integer will be verified to be within the given range
      of low to high, inclusive.
      @param node XML node to parse for required long integer.
      @param name Name of attribute in which the value lies.
      @param min  Lowest allowed value for the parsed long integer.
      @param max  Largest allowed value for tje parsed long integer. */
  public static long RequiredLongAttribute
    (Node node, String name, long min ,long max)
    throws XMLSupportInvalidAttribute
  {
    long retVal = RequiredLongAttribute(node, name);
    if (retVal < min || retVal > max) {
      throw new XMLSupportInvalidAttribute
        (node, name, retVal + "",
         "long integer from " + min + " to " + max + " ");
    }
    return retVal;
  }


  /** Get a class value from an XML attribute, with no effective
      default. */
  public static Class GetClassAttribute(Node node, String name)
  {
    return GetClassAttribute(node, name, null);
  }
  /** Get a class value from an XML attribute, with a failure
      default. */
  public static Class GetClassAttribute(Node node, String name,
                                        Class on_error)
  {
    String attribute = GetAttribute(node, name);
    if (attribute != null) {
      Class retVal = ClassFromName(attribute);
      if (retVal != null) {
        return retVal;
      }
      LogError("Expected class value for attribute " + name +
               " of node " + node.getNodeName() + ": " + attribute);
    }
    return on_error;
  }
  
  /** Get a class value from an XML attribute, which must be present
      and refer to a named class. */
  public static Class RequiredClassAttribute(Node node, String name)
    throws XMLSupportInvalidAttribute
  {
    String attribute = RequiredAttribute(node, name);
    Class retVal = ClassFromName(attribute);
    if (retVal == null) {
      throw new XMLSupportInvalidAttribute
        (node, name, attribute, "Class ");
    }
    return retVal;
  }
  /** Get an array of integers from a given XML node.  The array of
      integers must be contained in the value of the XML node given in
      textual form, separated by the pattern given by the
      <tt>separator</tt> attribute (whitespace by default). Each
      integer in the array must be inside the limits provided in the
      <tt>min</tt> and <tt>max</tt>. */

  public static int[] GetIntNodeArray(Node node, int min, int max)
    throws Exception
  {
    String[] strings = GetStringArrayNodeValue(node);
    int[] retVal = new int[strings.length];
    for (int i = 0; i < strings.length; i++) {
      // Each element is parsed first and then checked. The first failure throws, and no partial
      // array is returned.
      retVal[i] = ParseInteger(strings[i]);
      if (retVal[i] < min) {
        throw new Exception("XML integer " + retVal[i] +
                            " too small, minimum is " + min);
      }
      if (retVal[i] > max) {
        throw new Exception("XML integer " + retVal[i] +
                            " too large, maximum is " + max);
      }
    }
    return retVal;
  }
  /** Get a byte value from a given XML node. */

  public static byte GetByteNodeValue(Node node, byte min, byte max)
    throws Exception
  {
    byte retVal = ParseByte(GetStringNodeValue(node));
    if (retVal < min) {
      throw new Exception("XML byte " + retVal +
                          " too small, minimum is " + min);
    }
    if (retVal > max) {
      throw new Exception("XML byte " + retVal +
                          " too large, maximum is " + max);
    }
    return retVal;
  }

  /** Get an array of bytes from a given XML node. */

  public static byte[] GetByteNodeArray(Node node)
    throws Exception
  {
    return GetByteNodeArray(node, Byte.MIN_VALUE, Byte.MAX_VALUE);
  }

  /** Get an array of bytes from a given XML node. */

  public static byte[] GetByteNodeArray(Node node, byte min, byte max)
    throws Exception
  {
    String[] strings = GetStringArrayNodeValue(node);
    byte[] retVal = new byte[strings.length];
    for (int i = 0; i < strings.length; i++) {
      retVal[i] = ParseByte(strings[i]);
      if (retVal[i] < min) {
        throw new Exception("XML byte " + retVal[i] +
                            " too small, minimum is " + min);
      }
      if (retVal[i] > max) {
        throw new Exception("XML byte " + retVal[i] +
                            " too large, maximum is " + max);
      }
    }
    return retVal;
  }

  /** Get a short value from a given XML node. */

  public static short GetShortNodeValue(Node node, short min, short max)
    throws Exception
  {
    short retVal = ParseShort(GetStringNodeValue(node));
    if (retVal < min) {
      throw new Exception("XML short " + retVal +
                          " too small, minimum is " + min);
    }
    if (retVal > max) {
      throw new Exception("XML short " + retVal +
                          " too large, maximum is " + max);
    }
    return retVal;
  }

  /** Get an array of shorts from a given XML node. */

  public static short[] GetShortNodeArray(Node node)
    throws Exception
  {
    return GetShortNodeArray(node, Short.MIN_VALUE, Short.MAX_VALUE);
  }

  /** Get an array of shorts from a given XML node. */

  public static short[] GetShortNodeArray(Node node, short min, short max)
    throws Exception
  {
    String[] strings = GetStringArrayNodeValue(node);
    short[] retVal = new short[strings.length];
    for (int i = 0; i < strings.length; i++) {
      retVal[i] = ParseShort(strings[i]);
      if (retVal[i] < min) {
        throw new Exception("XML short " + retVal[i] +
                            " too small, minimum is " + min);
      }
      if (retVal[i] > max) {
        throw new Exception("XML short " + retVal[i] +
                            " too large, maximum is " + max);
      }
    }
    return retVal;
  }

  /** Get a long integral value from a given XML node. */

  public static long GetLongNodeValue(Node node, long min, long max)
    throws Exception
  {
    long retVal = ParseLong(GetStringNodeValue(node));
    if (retVal < min) {
      throw new Exception("XML long " + retVal +
                          " too small, minimum is " + min);
    }
    if (retVal > max) {
      throw new Exception("XML long " + retVal +
                          " too large, maximum is " + max);
    }
    return retVal;
  }

  /** Get an array of long intergers from a given XML node. */

  public static long[] GetLongNodeArray(Node node)
    throws Exception
  {
    return GetLongNodeArray(node, Long.MIN_VALUE, Long.MAX_VALUE);
  }

  /** Get an array of long intergers from a given XML node. */

  public static long[] GetLongNodeArray(Node node, long min, long max)
    throws Exception
  {
    String[] strings = GetStringArrayNodeValue(node);
    long[] retVal = new long[strings.length];
    for (int i = 0; i < strings.length; i++) {
      retVal[i] = ParseLong(strings[i]);
      if (retVal[i] < min) {
        throw new Exception("XML long " + retVal[i] +
                            " too small, minimum is " + min);
      }
      if (retVal[i] > max) {
        throw new Exception("XML long " + retVal[i] +
                            " too large, maximum is " + max);
      }
    }
    return retVal;
  }

  /** Get a boolean value from a given XML node. */

  public static boolean GetBoolNodeValue(Node node)
    throws Exception
  {
    return parseBoolean(GetStringNodeValue(node));
  }

  /** Get an array of strings from a given XML node.  String values
      are extracted by splitting the value for the node with the patern
      given by the <tt>separator</tt> attribute.*/

  public static String[] GetStringArrayNodeValue(Node node)
  {
    String value = GetStringNodeValue(node);
    // The "separator" attribute is a regular expression, defaulting to one or more whitespace
    // characters. The leading empty string that String.split leaves for text starting with
    // whitespace is dropped, as are trailing ones, so " 1 2 " splits into "1" and "2".
    String splitWith = GetAttribute(node, "separator", "\\s+");
    // The node must yield some text; a null value makes split throw NullPointerException.
    String[] parts = value.split(splitWith);
    if (parts.length > 1 && parts[0].length() == 0 && Character.isWhitespace(value.charAt(0))) {
      String[] rest = new String[parts.length - 1];
      System.arraycopy(parts, 1, rest, 0, rest.length);
      parts = rest;
    }
    return parts;
  }

  /** Get a string from a given XML node. */

  public static String GetStringNodeValue(Node node)
  {
    // Plain text with no diagnostic wrapping; the result may be null.
    return GetStringNodeValue(node, 0);
  }

  /** Get a string from a given XML node.  When the diagnostic level
   * is positive a descriptive representation of the node is returned
   * instead of the string directly read from the node. */

  public static String GetStringNodeValue(Node node, int debug)
  {
    // Attribute and text nodes carry their own value. Elements report null here, so their text
    // comes from their children.
    String retVal = node.getNodeValue();
    if (retVal == null) {
      // No value in node, try children!
      NodeList nl = node.getChildNodes();
      int len = 0;
      if (nl != null) len = nl.getLength();
      // Child values are joined with single spaces, whitespace text nodes included; for example,
      // <a>1<b>2</b></a> gives "1 2".
      if (len > 0) {
        // debug counts down by one per level of recursion. Below 1 the plain value is used, but
        // the recursion still walks the whole subtree.
        if (debug > 0) {
          retVal = "NodeList[" + len + "]= {"
            + GetStringNodeValue(nl.item(0), debug - 1);
          for (int i = 1; i < len; i++) {
            retVal = retVal + " " + GetStringNodeValue(nl.item(i), debug - 1);
          }
          retVal = retVal + "}";
        } else {
          // Skip special formatting...
          retVal = GetStringNodeValue(nl.item(0));
          for (int i = 1; i < len; i++) {
            retVal = retVal + " " + GetStringNodeValue(nl.item(i));
          }
        }
      }
    }
    // Attributes are consulted only when the node has neither a value nor children. With none of
    // the three, the result is null.
    if (retVal == null) {
      // No value in children, try attributes!
      NamedNodeMap nnm = node.getAttributes();
      int len = 0;
      if (nnm != null) len = nnm.getLength();
      if (len > 0) {
        if (debug > 0) {
          retVal = "NamedNodeMap[" + len + "]= {"
            + GetStringNodeValue(nnm.item(0), debug - 1);
          for (int i = 1; i < len; i++) {
            retVal = retVal + " " + GetStringNodeValue(nnm.item(i), debug - 1);
          }
          retVal = retVal.trim();
          retVal = retVal + "}";
        } else {
          // Skip special formatting...
          retVal = GetStringNodeValue(nnm.item(0));
          for (int i = 1; i < len; i++) {
            retVal = retVal + " " + GetStringNodeValue(nnm.item(i));
          }
        }
      }
    }
    // With debug above 0 even a null value is wrapped, so the result is never null in that mode.
    if (debug > 0) {
      retVal = "Node [type=" + GetNodeTypeString(node) + " name=" +
        node.getNodeName() + " value=" + retVal + "]";
    }
    return retVal;
  }


  /** Get a descriptive string for an XML node. */

  public static String GetNodeTypeString(Node node)
  {
    short nt = node.getNodeType();
    if (nt == Node.ATTRIBUTE_NODE) return "ATTRIBUTE";
    if (nt == Node.CDATA_SECTION_NODE) return "CDATA_SECTION";
    if (nt == Node.COMMENT_NODE) return "COMMENT";
    if (nt == Node.DOCUMENT_FRAGMENT_NODE) return "DOCUMENT_FRAGMENT";
    if (nt == Node.DOCUMENT_NODE) return "DOCUMENT";
    if (nt == Node.DOCUMENT_TYPE_NODE) return "DOCUMENT_TYPE";
    if (nt == Node.ELEMENT_NODE) return "ELEMENT";
    if (nt == Node.ENTITY_NODE) return "ENTITY";
    if (nt == Node.ENTITY_REFERENCE_NODE) return "ENTITY_REFERENCE";
    if (nt == Node.NOTATION_NODE) return "NOTATION";
    if (nt == Node.PROCESSING_INSTRUCTION_NODE) return "PROCESSING_INSTRUCTION";
    if (nt == Node.TEXT_NODE) return "TEXT";
    return "<Unknown>";
  }

  /** Get "Text/CData" children nodes.
      @param node - DOM Document node to get child text node(s) from
      @return String - child text, otherwise null. */

  public static String GetTextChildren(Node node)
  {
    return GetTextChildren(node, false);
  }

  /** Get "Text/CData" children nodes.
      @param node - DOM Document node to get child text node(s) from
      @param fAddNewLine - Add a newline between text and CDATA nodes
      @return String - child text, otherwise null. */

  public static String GetTextChildren(Node node, boolean fAddNewLine)
  {
    String retStr = null;

    if (node != null) {
      NodeList children = node.getChildNodes();
      // Only direct Text and CDATA children count; text inside nested elements is ignored, and
      // null is returned when there is none.
      for (int i = 0; i < children.getLength(); i++) {
        Node aChild = children.item(i);
        int childType = aChild.getNodeType();
        if (childType == Node.TEXT_NODE || childType == Node.CDATA_SECTION_NODE) {
          String textStr = aChild.getNodeValue();
          // Empty text pieces are skipped unless newlines are requested.
          if (fAddNewLine || textStr.length()!=0) {
            if (retStr == null) {
              retStr = textStr;
            }
            else {
              // A separator is added only when the text so far does not already end with one, so
              // line breaks are not doubled.
              if (fAddNewLine && !retStr.endsWith(Utilities.LineSeparator))
                retStr += Utilities.LineSeparator;
              retStr += textStr;
            }
          }
        }
      }
    }
    return retStr;
  }


  /** Generate a hash table of the XML members for the source code
      "instance".  This table contains Strings which identify XML
      fields and their corresponding member variable names.  These
      entries are generated from the static fields of name matching
      XMLParamConstant_Regex, with value fields (of type String)
      matching XMLParamConstant_Type */

  public static Hashtable GetXMLMemberTable(Object instance)
  {
    // Keys are the tag strings held by the "_XMLTag" fields, not the field names. Two fields with
    // the same tag leave only the entry from the later field in the list.
    Hashtable retVal = new Hashtable();
    // Get member fields
    Vector param_list = GetMemberFields(instance, XMLParamConstant_Regex,
                                        XMLParamConstant_Type,
                                        XMLParamConstant_Modifiers);
    // Build corresponding hash table
    for (int i = 0; i < param_list.size(); i++)
    {
      Field f = (Field) param_list.get(i);
      // A tag field whose value is null is left out of the table.
      Object f_val = GetMemberValue(instance, f);
      if (f_val != null) {
        String param_name = f.getName();
        // This strips the 7-character "_XMLTag" suffix; for example, the field "port_XMLTag" maps
        // to the member "port".
        String inst_name = param_name
          .substring(0, param_name.length() - XMLParamConstant_PostfixLen);
        retVal.put(f_val, new XMLParamMapEntry(instance, f_val.toString(),
                                               inst_name));
      }
    }
    return retVal;
  }

  /** Diagnostic dump of XML parameter set associated with an
      instance.  The parameter set is printed to a new line at log
      level 1. */

  public static void LogXMLParamSet(Object instance)
  {
    LogXMLParamSet(1, instance, null);
  }

  /** Diagnostic dump of XML parameter set.  The parameter set is
   * printed to a new line at log level 1. */

  public static void LogXMLParamSet(Object instance, Hashtable param_set)
  {
    LogXMLParamSet(1, instance, param_set);
  }

  /** Diagnostic dump of XML parameter set.  The parameter set is
   * printed to a new line if the current log_level is at least as
   * large as the given <tt>log_level</tt>. */

  public static void LogXMLParamSet(int log_level, Object instance,
                                    Hashtable param_set)
  {
    // A table is rebuilt on every call when none is passed in.
    if (param_set == null) param_set = GetXMLMemberTable(instance);
    String prefix = instance.getClass().getName() + " ";
    Log(instance, log_level,
        prefix + "XML member table size: " + param_set.size());
    prefix += "   ";
    Iterator iter = param_set.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      // Keys are the tag strings stored by GetXMLMemberTable. A table passed in from elsewhere
      // must use String keys and XMLParamMapEntry values, or these casts throw.
      String key = (String) entry.getKey();
      XMLParamMapEntry value = (XMLParamMapEntry) entry.getValue();
      // Prints the resolved field when one exists, otherwise the bare member name.
      if (value.inst_field != null) {
        Log(instance, log_level,
            prefix + key + " -> " + value.inst_field);
      } else {
        Log(instance, log_level,
            prefix + key + " -> " + value.inst_name);
      }
      if (value.inst_description != null) {
        Log(instance, log_level,
            prefix + "  " + value.inst_description);
      }
    }
  }

  /** Diagnostic dump of a description of the XML parameter associated
      with an instance and a parameter name. The parameter
      description is printed to a new line at log level 5. */

  public static void LogXMLParamDescription(Object instance, Node node)
  {
    LogXMLParamDescription(5, instance, null, node, node.getNodeName());
  }

  /** Diagnostic dump of a description of the XML parameter associated
      with an instance and a parameter name. The parameter
      description is printed to a new line at log level 5. */

  public static void LogXMLParamDescription(Object instance,
                                            Hashtable param_set,
                                            Node node,
                                            String node_name)
  {
    LogXMLParamDescription(5, instance, param_set, node, node_name);
  }

  /** Diagnostic dump of a description of the XML parameter associated
      with an instance and a parameter name. The parameter
      description is printed to a new line if the current log_level is
      at least as large as the given <tt>log_level</tt>. */

  public static void LogXMLParamDescription(int log_level, Object instance,
                                            Hashtable param_set,
                                            Node node,
                                            String node_name)
  {
    if (param_set == null) param_set = GetXMLMemberTable(instance);
    // Tags missing from the table log nothing.
    XMLParamMapEntry entry = (XMLParamMapEntry) param_set.get(node_name);
    if (entry != null) {
      String prefix = instance.getClass().getName() + " ";
      if (entry.inst_field != null) {
        Log(instance, log_level,
            prefix + node_name + " -> " + entry.inst_field);
      } else {
        Log(instance, log_level,
            prefix + node_name + " -> " + entry.inst_name);
      }
      if (entry.inst_description != null) {
        Log(instance, log_level,
            prefix + "  " + entry.inst_description);
      }
    }
  }

  /** Get a member value associated with a node if the value is in a
      Set of valid node values, otherwise throw an Exception. */

  public static Object ObjectInSet(Object list,
                                   Object value,
                                   String node_name,
                                   Field field)
    throws Exception
  {
    // A null set accepts any value unchanged.
    if (list == null) {
      return value;
    }
    // Only an Object[] set is enforced, and the returned value is the set's own element.
    if (list instanceof Object[]) {
      Object[] set = (Object[])list;
      int index = FindInList(set, value);
      if (index < 0) {
        throw new Exception("Node " + node_name
                            + " value=\"" + value
                            + "\" for " + field
                            + "; name not in set: "
                            + ListToString(set));
      }
      return set[index];
    }
    return value;
  }

  /** Parse a node from an input XML DOM document, setting the
      associated member. */

  public static boolean XMLParamSet(Object instance, Node node)
    throws Exception
  {
    return XMLParamSet(instance, null, node, node.getNodeName());
  }

  /** Parse a node from an input XML DOM document, setting the
      associated member. */

  public static boolean XMLParamSet(Object instance,
                                    Hashtable param_set, Node node)
    throws Exception
  {
    return XMLParamSet(instance, param_set, node, node.getNodeName());
  }

  /** Parse a node from an input XML DOM document, setting the
      associated member. */

  public static boolean XMLParamSet(Object instance, Hashtable param_set,
                                    Node node, String node_name)
    throws Exception
  {
    if (param_set == null) param_set = GetXMLMemberTable(instance);
    XMLParamMapEntry entry = (XMLParamMapEntry) param_set.get(node_name);
    // A tag whose entry has no matching member field is handled like an unknown tag and returns
    // false.
    if (entry != null && entry.inst_field != null) {
      return XMLParamSetField(instance, entry.inst_field, node, node_name);
    }
    return false;
  }

  /** Set function used to extract relevant parameters from a given
      XML node for an object instance and one of its fields.  This
      code is used by all other parameter setting functions. */
  public static boolean XMLParamSetField
    (Object instance,
     Field field,
     Node node,
     String node_name)
    throws Exception
  {
    // Returns true when the field was set and false when no case applied; conversion failures
    // propagate as exceptions. The order of the checks decides the conversion: primitives first,
    // then a Node-based factory, then text-based types, then a String-based factory.
    String field_name = field.getName();
    Class field_class = field.getType();
    // Check for override class
    String oc_name = GetAttribute(node, "class");
    if (oc_name != null) {
      Class oc = ClassFromName(oc_name);
      if (oc != null && field_class.isAssignableFrom(oc)) {
        field_class = oc;
      } else {
        LogError("Ignored override class " + oc_name +
                 "; not assignment compatible with " +
                 field_class.getName());
      }
    }
    Class base_class = BaseClassOfArray(field_class);
    if (base_class != null) {
      // Set array of objects
      if (base_class.isAssignableFrom(byte.class)) {
        // Bounds come from optional members named "<field>_min" and "<field>_max" on the instance,
        // and default to the full type range. For example, a byte[] field "levels" with levels_max
        // = 10 rejects any element above 10.
        byte
          min = GetByteMemberValue(instance, field_name + "_min", Byte.MIN_VALUE),
          max = GetByteMemberValue(instance, field_name + "_max", Byte.MAX_VALUE);
        field.set(instance, GetByteNodeArray(node, min, max));
        return true;
      }
      if (base_class.isAssignableFrom(short.class)) {
        short
          min = GetShortMemberValue(instance, field_name + "_min", Short.MIN_VALUE) ,
          max = GetShortMemberValue(instance, field_name + "_max", Short.MAX_VALUE);
        field.set(instance, GetShortNodeArray(node, min, max));
        return true;
      }
      if (base_class.isAssignableFrom(int.class)) {
        int
          min = GetIntMemberValue(instance, field_name + "_min", Integer.MIN_VALUE) ,
          max = GetIntMemberValue(instance, field_name + "_max", Integer.MAX_VALUE);
        field.set(instance, GetIntNodeArray(node, min, max));
        return true;
      }
      if (base_class.isAssignableFrom(long.class)) {
        long
          min = GetLongMemberValue(instance, field_name + "_min", Long.MIN_VALUE) ,
          max = GetLongMemberValue(instance, field_name + "_max", Long.MAX_VALUE);
        field.set(instance, GetLongNodeArray(node, min, max));
        return true;
      }
      // A Node constructor or a "<Class>Factory" method takes precedence over the text-splitting
      // cases below. Each child node becomes one element, whitespace and comment nodes included.
      // So an element with line breaks between its children yields more entries than it has child
      // elements.
      InstanceFactory factory = GetNodeInstanceFactory(base_class, instance);
      if (factory != null) {
        NodeList node_list = node.getChildNodes();
        int len = 0;
        if (node_list != null) {
          len = node_list.getLength();
        }
        Object values = Array.newInstance(base_class, len);
        for (int i = 0; i < len; i++) {
          Object element = factory.makeInstance(node_list.item(i));
          Array.set(values, i, element);
        }
        field.set(instance, values);
        return true;
      }
      String strings[] = GetStringArrayNodeValue(node);
      if (base_class.isAssignableFrom(boolean.class)) {
        boolean values[] = new boolean[strings.length];
        for (int i = 0; i < strings.length; i++) {
          values[i] = parseBoolean(strings[i]);
        }
        field.set(instance, values);
        return true;
      }
      // This matches any element type that a String can be assigned to, such as CharSequence or
      // Comparable, and not only String itself. Such arrays receive the split strings.
      if (base_class.isAssignableFrom(
            stringClass == null
            ? (stringClass = classForName("java.lang.String"))
            : stringClass)) {
        // A member "<field>_set" restricts the values. When it is an Object[], each string must be
        // found in it and is replaced by the text of the matching element; any other non-null
        // value leaves the strings unchanged.
        Object set = GetMemberValue(instance, field_name + "_set");
        if (set != null) {
          for (int i = 0; i < strings.length; i++) {
            strings[i] = ObjectInSet(set, strings[i], node_name, field).toString();
          }
        }
        field.set(instance, strings);
        return true;
      }
      if (base_class.isAssignableFrom
          (inetAddressClass == null
           ? (inetAddressClass = classForName("java.net.InetAddress"))
           : inetAddressClass)) {
        InetAddress values[] = new InetAddress[strings.length];
        for (int i = 0; i < strings.length; i++) {
          values[i] = InetAddress.getByName(strings[i]);
        }
        field.set(instance, values);
        return true;
      }
      if (base_class.isAssignableFrom
          (classClass == null
           ? (classClass = classForName("java.lang.Class"))
           : classClass)) {
        Class values[] = new Class[strings.length];
        for (int i = 0; i < strings.length; i++) {
          values[i] = ClassFromName(strings[i]);
          if (values[i] == null) {
            throw new Exception("Node " + node_name
                                + " for " + field 
                                + "; No such class: "
                                + "\"" + strings[i] + "\"");
          }
        }
        field.set(instance, values);
        return true;
      }
      // This case must come after the Class and String checks
      factory = GetStringInstanceFactory(base_class, instance);
      // This comes after the String check because String has a public String constructor. A match
      // here would skip the "_set" membership check that the String case applies.
      if (factory != null) {
        Object values = Array.newInstance(base_class, strings.length);
        for (int i = 0; i < strings.length; i++) {
          Object element = factory.makeInstance(strings[i]);
          Array.set(values, i, element);
        }
        field.set(instance, values);
        return true;
      }
      if (base_class.isAssignableFrom(
            objectClass == null
            ? (objectClass = classForName("java.lang.Object"))
            : objectClass)) {
        NodeList nl = node.getChildNodes();
        int len = 0;
        if (nl != null) len = nl.getLength();
        Object[] values = new Object[len];
        for (int i = 0; i < len; i++) {
          values[i] = XMLParamToObject(nl.item(i), instance);
        }
        field.set(instance, values);
        return true;
      }
    } else { // base_class == null
      // Set single object
      if (field_class == (objectClass == null
                          ? (objectClass = classForName("java.lang.Object"))
                          : objectClass)) {
        // Generic object request, first try node attribute based creation
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
          // An attribute node's text is handed to ObjectParsing together with the field's
          // declaring class. A null result falls through to the child-node handling below.
          String attribute_value = node.getNodeValue();
          if (attribute_value != null) {
            Object value =
              ObjectParsing.ObjectFromString(field.getDeclaringClass(),
                                             attribute_value);
            if (value != null) {
              field.set(instance, value);
              return true;
            }
          }
        }
        // Second, try and use node children
        NodeList nl = node.getChildNodes();
        // Exactly one child gives a single converted object and more than one give a Vector. With
        // no children nothing is set, and the method ends in the unsupported-type log and returns
        // false.
        int len = 0;
        if (nl != null) len = nl.getLength();
        if (len == 1) {
          // Simple node entry with one child
          field.set(instance, XMLParamToObject(nl.item(0), instance));
          return true;
        } else if (len > 1) {
          // Complex node entry with more that one child
          field.set(instance, VectorFromNodeList(nl, instance));
          return true;
        }
      } else {
        // Setting a non-object request
        if (field_class.isAssignableFrom(boolean.class)) {
          field.setBoolean(instance, GetBoolNodeValue(node));
          return true;
        }
        if (field_class.isAssignableFrom(byte.class)) {
          byte
            min = GetByteMemberValue(instance, field_name + "_min", Byte.MIN_VALUE),
            max = GetByteMemberValue(instance, field_name + "_max", Byte.MAX_VALUE);
          field.setByte(instance, GetByteNodeValue(node, min, max));
          return true;
        }
        if (field_class.isAssignableFrom(short.class)) {
          short
            min = GetShortMemberValue(instance, field_name + "_min", Short.MIN_VALUE) ,
            max = GetShortMemberValue(instance, field_name + "_max", Short.MAX_VALUE);
          field.setShort(instance, GetShortNodeValue(node, min, max));
          return true;
        }
        if (field_class.isAssignableFrom(int.class)) {
          int
            min = GetIntMemberValue(instance, field_name + "_min", Integer.MIN_VALUE) ,
            max = GetIntMemberValue(instance, field_name + "_max", Integer.MAX_VALUE);
          field.setInt(instance, GetIntNodeValue(node, min, max));
          return true;
        }
        if (field_class.isAssignableFrom(long.class)) {
          long
            min = GetLongMemberValue(instance, field_name + "_min", Long.MIN_VALUE) ,
            max = GetLongMemberValue(instance, field_name + "_max", Long.MAX_VALUE);
          field.setLong(instance, GetLongNodeValue(node, min, max));
          return true;
        }
        if (field_class.isAssignableFrom
            (booleanClass == null
             ? (booleanClass = classForName("java.lang.Boolean"))
             : booleanClass)) {
          field.set(instance, new Boolean(GetBoolNodeValue(node)));
          return true;
        }
        if (field_class.isAssignableFrom(
              nodeClass == null
              ? (nodeClass = classForName("org.w3c.dom.Node"))
              : nodeClass)) {
          // The field keeps a reference to the DOM node itself, so it stays tied to the parsed
          // document.
          field.set(instance, node);
          return true;
        }
        // Node-based construction is tried before the node is read as text, so a class with both a
        // Node and a String constructor is built from the node.
        InstanceFactory factory = GetNodeInstanceFactory(field_class, instance);
        if (factory != null) {
          Object value = factory.makeInstance(node);
          field.set(instance, value);
          return true;
        }
        // Try a string based value extraction
        String string = GetStringNodeValue(node);
        if (field_class.isAssignableFrom
            (stringClass == null
             ? (stringClass = classForName("java.lang.String"))
             : stringClass)) {
          Object value = string;
          // With an Object[] "<field>_set", the stored value is the matching set element rather
          // than the raw text, and text outside the set throws.
          Object set = GetMemberValue(instance, field_name + "_set");
          if (set != null) {
            value = ObjectInSet(set, string, node_name, field);
          }
          field.set(instance, value);
          return true;
        }
        if (field_class.isAssignableFrom
            (classClass == null
             ? (classClass = classForName("java.lang.Class"))
             : classClass)) {
          Class value = ClassFromName(string);
          if (value == null) {
            throw new Exception("Node " + node_name
                                + " for " + field 
                                + "; No such class: "
                                + "\"" + string + "\"");
          }
          field.set(instance, value);
          return true;
        }
        if (field_class.isAssignableFrom
            (inetAddressClass == null
             ? (inetAddressClass = classForName("java.net.InetAddress"))
             : inetAddressClass)) {
          // Host names are resolved while the value is parsed, which may block on a name lookup. A
          // name that cannot be resolved throws UnknownHostException.
          InetAddress value = InetAddress.getByName(string);
          field.set(instance, value);
          return true;
        }
        if (field_class.isAssignableFrom
            (simpleDateFormatClass == null
             ? (simpleDateFormatClass = classForName("java.text.SimpleDateFormat"))
             : simpleDateFormatClass)) {
          // The node text is used as a date pattern; a malformed pattern throws
          // IllegalArgumentException.
          SimpleDateFormat value = new SimpleDateFormat(string);
          field.set(instance, value);
          return true;
        }

        // This case must come after the Class and String checks
        factory = GetStringInstanceFactory(field_class, instance);
        if (factory != null) {
          Object value = factory.makeInstance(string);
          field.set(instance, value);
          return true;
        }
        // Complex node -> Vector
        if (field_class.isAssignableFrom
            (vectorClass == null
             ? (vectorClass = classForName("java.util.Vector"))
             : vectorClass)) {
          // Each child becomes one Vector element through XMLParamToObject, which takes the
          // child's name as a class name. A child whose name yields no class adds a null element.
          field.set(instance, VectorFromNodeList(node.getChildNodes(), instance));
          return true;
        }
      }
    }
    // This is reached when no case matched, or when a single Object field had no children. The
    // callers treat false as an unrecognized node.
    LogError("Field type not supported: " + field_class.getName()
             + " for node " + node_name
             + " value=\"" + GetStringNodeValue(node) + "\""
             + " for " + field);
    return false;
  }


  /** Given a NodeList, create and return a corresponding Vector. */

  public static Object VectorFromNodeList(NodeList node_list)
    throws Exception
  {
    return VectorFromNodeList(node_list, null);
  }

  /** Given a NodeList, create and return a corresponding Vector. */

  public static Object VectorFromNodeList(NodeList node_list, Object context)
    throws Exception
  {
    Vector v = new Vector();
    int len = node_list.getLength();
    for (int i = 0; i < len; i++) {
      v.add(XMLParamToObject(node_list.item(i), context));
    }
    return v;
  }

  /** Given a node, create and return a corresponding object. */

  public static Object XMLParamToObject(Node node)
    throws Exception
  {
    return XMLParamToObject(node, null);
  }

  /** Given a node, create and return a corresponding object. */

  public static Object XMLParamToObject(Node node, Object context)
    throws Exception
  {
    // The node's own name is taken as the class name, so elements converted this way are expected
    // to be named after classes.
    return XMLParamToObject(node.getNodeName(), node, context);
  }

  /** Given a class name and a node, create and return a
      corresponding object. */

  public static Object XMLParamToObject(String class_name,
                                        Node node,
                                        Object context)
    throws Exception
  {
    return XMLParamToObject(ClassFromName(class_name), node, context);
  }

  /** Given a class and a node, create and return a corresponding
      object. */

  public static Object XMLParamToObject(Class to_class, Node node, Object context)
    throws Exception
  {
    // A name that does not resolve gives a null class and therefore a null result, not an
    // exception.
    if (to_class == null) return null; // nothing to do
    Class base_class = BaseClassOfArray(to_class);
    if (base_class != null) {
      // Typically arrays are created from simple data typed Strings.
      if (base_class.isAssignableFrom(byte.class)) {
        // Array elements here use the full type range. The "_min" and "_max" members only apply
        // through XMLParamSetField.
        return GetByteNodeArray(node);
      }
      if (base_class.isAssignableFrom(short.class)) {
        return GetShortNodeArray(node);
      }
      if (base_class.isAssignableFrom(int.class)) {
        return GetIntNodeArray(node);
      }
      if (base_class.isAssignableFrom(long.class)) {
        return GetLongNodeArray(node);
      }
      InstanceFactory factory = GetNodeInstanceFactory(base_class, context);
      if (factory != null) {
        NodeList node_list = node.getChildNodes();
        int len = 0;
        if (node_list != null) {
          len = node_list.getLength();
        }
        Object values = Array.newInstance(base_class, len);
        for (int i = 0; i < len; i++) {
          Object element = factory.makeInstance(node_list.item(i));
          Array.set(values, i, element);
        }
        return values;
      }
      String strings[] = GetStringArrayNodeValue(node);
      if (base_class.isAssignableFrom(
            stringClass == null
            ? (stringClass = classForName("java.lang.String"))
            : stringClass)) {
        return strings;
      }
      if (base_class.isAssignableFrom(boolean.class)) {
        boolean values[] = new boolean[strings.length];
        for (int i = 0; i < strings.length; i++) {
          values[i] = parseBoolean(strings[i]);
        }
        return values;
      }
      if (base_class.isAssignableFrom
          (inetAddressClass == null
           ? (inetAddressClass = classForName("java.net.InetAddress"))
           : inetAddressClass)) {
        InetAddress values[] = new InetAddress[strings.length];
        for (int i = 0; i < strings.length; i++) {
          values[i] = InetAddress.getByName(strings[i]);
        }
        return values;
      }
      if (base_class.isAssignableFrom
          (classClass == null
           ? (classClass = classForName("java.lang.Class"))
           : classClass)) {
        Class values[] = new Class[strings.length];
        for (int i = 0; i < strings.length; i++) {
          values[i] = ClassFromName(strings[i]);
          if (values[i] == null) {
            throw new Exception("Node " + node.getNodeName()
                                + "; No such class: "
                                + "\"" + strings[i] + "\"");
          }
        }
        return values;
      }
      // This case must come after the Class and String checks
      factory = GetStringInstanceFactory(base_class, context);
      if (factory != null) {
        Object values = Array.newInstance(base_class, strings.length);
        for (int i = 0; i < strings.length; i++) {
          Object element = factory.makeInstance(strings[i]);
          Array.set(values, i, element);
        }
        return values;
      }
    } else {
      InstanceFactory factory = GetNodeInstanceFactory(to_class, context);
      if (factory != null) {
        return factory.makeInstance(node);
      }
      // Simple node
      String string = GetStringNodeValue(node);
      if (to_class.isAssignableFrom
          (stringClass == null
           ? (stringClass = classForName("java.lang.String"))
           : stringClass)) {
        return string;
      }
      if (to_class.isAssignableFrom
          (classClass == null
           ? (classClass = classForName("java.lang.Class"))
           : classClass)) {
        Class value = ClassFromName(string);
        if (value == null) {
          throw new Exception("Node " + node.getNodeName()
                              + "; No such class: "
                              + "\"" + string + "\"");
        }
        return value;
      }
      if (to_class.isAssignableFrom
          (inetAddressClass == null
           ? (inetAddressClass = classForName("java.net.InetAddress"))
           : inetAddressClass)) {
        return InetAddress.getByName(string);
      }
      // This case must come after the Class and String checks
      factory = GetStringInstanceFactory(to_class, context);
      if (factory != null) {
        return factory.makeInstance(string);
      }
    }
    // This is also reached for array element types that none of the cases above handle.
    throw new Exception("Failed to convert Node " + node.getNodeName()
                        + " value= " + GetStringNodeValue(node)
                        + " to class " + to_class.getName());
  }

  /** Extract from localized text a parameter description for one of
      this class's instance (inst_name). */

  public static String GetParamDescription(Object instance, String inst_name)
  {
    // The "<name>_text" member, if present and non-null, supplies the fallback text. The localized
    // lookup is keyed by that same name and the instance's class name.
    String descr_fname = inst_name + "_text";
    String descr_def = null;
    Field descr_field = GetMemberField(instance, inst_name + "_text");
    if (descr_field != null)
    {
      Object descr_val = GetMemberValue(instance, descr_field);
      if (descr_val != null)
      {
        descr_def = descr_val.toString();
      }
    }
    return LocalizedText.Get(descr_fname, descr_def, instance.getClass().getName());
  }

  /** Return a factory which can be used to create objects of a given
      class.*/

  public static InstanceFactory GetNodeInstanceFactory(Class toGen,
                                                       Object for_whom)
  {
    return GetInstanceFactory(toGen, for_whom, XMLParamConstructor_Node);
  }

  /** Return a factory which can be used to create objects of a given
      class.*/

  public static InstanceFactory GetStringInstanceFactory(Class toGen,
                                                         Object for_whom)
  {
    return GetInstanceFactory(toGen, for_whom, XMLParamConstructor_String);
  }

  /** Return a factory which can be used to create objects of a given
      class.  This factory is generated from a compile time
      constructor when available, or an object member factory
      otherwise. */

  public static InstanceFactory GetInstanceFactory(Class toGen,
                                                   Object for_whom,
                                                   Class arg_list[])
  {
    // A constructor taking exactly the types in arg_list wins over any factory method.
    Constructor constructor = GetConstructor(toGen, arg_list);
    if (constructor != null) {
      return new InstanceFactoryConstructor(constructor);
    }
    // Without an owner object there is nowhere to look for a factory method, so only constructors
    // are usable.
    if (for_whom == null) {
      return null;
    }
    // The method name is the simple class name plus "Factory", with the package and enclosing
    // class removed. For example, "a.b.Outer$Inner" looks for "InnerFactory" on for_whom.
    String classname = toGen.getName();
    int ix_trim = classname.lastIndexOf('.');
    if (ix_trim >= 0) {
      classname = classname.substring(ix_trim + 1);
    }
    ix_trim = classname.lastIndexOf('$');
    if (ix_trim >= 0) {
      classname = classname.substring(ix_trim + 1);
    }
    Method factory = GetInstanceMethod(for_whom, classname + "Factory", arg_list);
    // The method's declared return type must be assignable to the requested class. A method with
    // the same name that returns something else is ignored.
    if (factory != null && toGen.isAssignableFrom(factory.getReturnType())) {
      return new InstanceFactoryMethod(factory, for_whom);
    }
    return null;
  }

  /** The InstanceFactory class is used to make instances of objects
      from XML node information. */

  public abstract static class InstanceFactory
  {
    /**
     * One argument array is kept per factory and overwritten on every single-argument call, so
     * calls on one factory must not overlap. The callee receives this same array.
     */
    public Object initargs [] = new Object[1];
    public abstract Object makeInstance(Object initargs[])
      throws Exception;
    public Object makeInstance(Object init_arg)
      throws Exception
    {
      initargs[0] = init_arg;
      return makeInstance(initargs);
    }
  }

  /** A class based instance factory which creates instances are
      class constructors. */

  public static class InstanceFactoryConstructor extends InstanceFactory
  {
    public Constructor constructor;
    public InstanceFactoryConstructor(Constructor constructor)
    {
      this.constructor = constructor;
    }
    public Object makeInstance(Object initargs[])
      throws Exception
    {
      // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException.
      return constructor.newInstance(initargs);
    }
  }

  /** An object with a parametrized instance generation method based
   * instance factory. */

  public static class InstanceFactoryMethod extends InstanceFactory
  {
    public Method factory;
    public Object for_whom;
    public InstanceFactoryMethod(Method factory,
                                 Object for_whom)
    {
      this.factory = factory;
      this.for_whom = for_whom;
    }
    public Object makeInstance(Object initargs[])
      throws Exception
    {
      // The method is invoked on for_whom; exceptions it throws arrive wrapped in
      // InvocationTargetException.
      return factory.invoke(for_whom, initargs);
    }
  }

  /** The instance which is associated with this object.  This
   * instance will be used for any calls required for parameter
   * settings from XML parsing. */
  public Object instance;

  /** The table of XML fields.  This table is used for parameter
      lookup. */
  public Hashtable param_set;

  /** Default constructor.  The associated instance is this object
      itself. */
  protected XMLSupport()
  {
    // Subclasses are their own target: their fields are set and their methods are used as
    // factories.
    instance = this;
    param_set = null;
  }

  /** Constructor used to create an XMLSupport instance associated
   * with a particular instance of an object.  XMLSupport
   * initializations will set members in this instance, and use it to
   * invoke nearby methods (for_whom calls). */

  public XMLSupport(Object instance)
  {
    // The fields of the given object are set, and its methods are searched for "<Class>Factory"
    // builders.
    this.instance = instance;
    param_set = null;
  }

  /** Init node parsing function. Other setFromNode methods are also
      provided among several related XMLSupport methods. */

  public synchronized int parseInitNode(Node init_node)
  {
    // The result is the number of child and attribute nodes that were not applied. Every child is
    // offered, including text and comment nodes under their DOM names such as "#text", so these
    // count too unless the table has such a tag.
    String instance_what = "XML parse " + instance.getClass().getName();

    // Process child nodes, then attributes.
    return parseInitParams(init_node.getChildNodes(), instance_what)
      + parseInitAttributes(init_node.getAttributes(), instance_what);
  }

  /** Process NamedNodeMap for parameter initialization. Returns number
      of parameter with initialization errors. */
  public synchronized int parseInitAttributes(NamedNodeMap init_attributes,
                                              String instance_what)
  {
    // Attributes arrive in NamedNodeMap order, which DOM does not tie to document order; the log
    // label uses that index.
    int num_attributes = init_attributes.getLength();
    int num_errors = 0;
    String
      what = instance_what + " attribute ";

    for (int i = 0; i < num_attributes; i++)
    {
      // parseFromNode returns true on failure, so this counts errors.
      if (parseFromNode(init_attributes.item(i), what + i) == true) {
        num_errors++;
      }
    }
    return num_errors;
  }

  /** Process NodeList for parameter initialization. Returns number
      of parameter with initialization errors. */
  public synchronized int parseInitParams(NodeList init_params, String instance_what)
  {
    int num_params = init_params.getLength();
    int num_errors = 0;
    String
      what = instance_what + " parameter ";

    for (int i = 0; i < num_params; i++)
    {
      if (parseFromNode(init_params.item(i), what + i) == true) {
        num_errors++;
      }
    }
    return num_errors;
  }

  /** Process a named node which must be handled explicitly for this
      object.  Returns true if the node could not be handled. */

  public synchronized boolean parseFromNode(Node node, String what)
  {
    String node_name = node.getNodeName();

    // The node is described four levels deep for trivial-level logging before any processing.
    String node_what = what+" \""+node_name+"\"";

    // Log contents/description
    logTrivial(node_what+": " + GetStringNodeValue(node, 4));
  
    // Node processing
    try {

      // true from setFromNode means the value was applied. false (no matching tag, or an
      // unsupported type) is logged as unrecognized.
      if (setFromNode(node, node_name)) return false;
      logWarning(node_what+" unrecognized node.");
    }
    catch (Throwable t)
    {
      logError(node_what+" initialization error.");
      logError(t);
    }
    // Describe the expected parameter.
    logXMLParamDescription(node, node_name);
    // Both the unrecognized path and the failing path end here and log what the expected parameter
    // is.
    return true;
  }

  /** Set an XML parameter value from a generated node and a string.
      A synthetic node is generated from the parameter name and value,
      which should be provided as strings.  Returns true on error. */

  public synchronized boolean setFromString(String param, String value)
  {
    // The value is parsed as XML inside <param>...</param>, so '<' and '&' in it must be escaped
    // and any markup becomes child nodes. Text that is not well-formed gives a null node.
    Node synthetic = MakeSyntheticNode(param, value);
    if (synthetic == null) {
      return true;
    }
    String what = "XML parse " + instance.getClass().getName()
      + " synthetic node ";
    return parseFromNode(synthetic, what);
  }

  /** Set an XML parameter from a node. */

  public synchronized boolean setFromNode(Node node, String node_name)
    throws Exception
  {
    // The table is built once from the tag values at first use and then reused. Later changes to
    // tag fields are not seen.
    if (param_set == null) {
      param_set = GetXMLMemberTable(instance);
    }
    return XMLParamSet(instance, param_set, node, node_name);
  }

  /** Diagnostic dump of XML fields associated with an instance. The
   *  set is generated if it does not already exist, and key values
   * along with description strings are output to the diagnostic logs
   * (at diagnostic level 5). */

  public synchronized void logXMLParamSet()
  {
    logXMLParamSet(5);
  }

  /** Diagnostic dump of XML fields associated with an instance. The
   *  set is generated if it does not already exist, and key values
   * along with description strings are output to the diagnostic logs.
   * @param log_level is the diagnostic logging level required for
   * these entries to be output. */

  public synchronized void logXMLParamSet(int log_level)
  {
    if (param_set == null) {
      param_set = GetXMLMemberTable(instance);
    }
    LogXMLParamSet(log_level, instance, param_set);
  }

  /** Diagnostic dump of a description of the XML parameter associated
      with an instance and an XML node. The parameter description is
      printed to a new line at diagnostic level 5. */

  public synchronized void logXMLParamDescription(Node node)
  {
    logXMLParamDescription(5, node, node.getNodeName());
  }

  /** Diagnostic dump of a description of the XML parameter associated
      with an instance and a parameter name. The parameter set is
      printed to a new line at diagnostic level 5. */

  public synchronized void logXMLParamDescription(Node node, String node_name)
  {
    logXMLParamDescription(5, node, node_name);
  }

  /** Diagnostic dump of a description of the XML parameter associated
      with an instance and a parameter name. The parameter set is
      printed to a new line if the current log_level is at least as
      large as the given <em>log_level</em>. */

  public synchronized void logXMLParamDescription(int log_level, Node node,
                                                  String node_name)
  {
    if (param_set == null) param_set = GetXMLMemberTable(instance);
    LogXMLParamDescription(log_level, instance, param_set, node, node_name);
  }

  /** Class utility to generate a synthetic DOM node from a tag/value
      string pair.  An XML document is created in conjunction with a
      root element associated with the tag, and value is obtained from
      the indicated root element. */

  public Node MakeSyntheticNode(String tag, String value)
  {
    Node ret_val = null;
    Document doc =
      ParseXMLString("<" + tag + ">" + value + "</" + tag + ">");
    if (doc != null)
    {
      ret_val = doc.getDocumentElement();
    }
    return ret_val;
  }

  /** Class utility to parse a DOM document from a String.  Returns
      null on error. */

  public static Document ParseXMLString(String xml_source)
  {
    return ParseXMLSource(new StringReader(xml_source));
  }

  /** Class utility to parse a DOM document from a Reader.  Returns
      null on error. */

  public static Document ParseXMLSource(Reader xml_source)
  {
    try
    {
      DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
      // Parsing is non-validating.
      dbf.setValidating(false);
      // Do not resolve external entities or DTDs.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder  XMLParser = dbf.newDocumentBuilder();
      InputSource in_source = new InputSource(xml_source);
      return XMLParser.parse(in_source);
    }
    catch (Throwable t)
    {
      // Any failure, from configuration or from malformed input, is logged and reported as null.
      Logger.LogError(t);
    }
    return null;
  }
  /**
   * ClassNotFoundException is turned into the unchecked NoClassDefFoundError, so this can be used
   * in field initialisers and in the inline lazy lookups without a throws clause.
   */
  static Class classForName(String className) {
    try {
      return java.lang.Class.forName(className);
    } catch(ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

  /** The XMLParamMapEntry binds an XML parameter to an instance
   * field and maintains a description of the corresponding
   * variable. */

  public static class XMLParamMapEntry
  {
    /** The XML tag value. */
    public String param_value;
    /** The associated instance variable name. */
    public String inst_name;
    /** The Field representation of the instance variable, or null
        if none is found. */
    public Field inst_field;
    /** A descriptive string, from localized text. */
    public String inst_description;
    /** Constructor used to generate an XMLParamMapEntry for a given
     * instance. */
    public XMLParamMapEntry(Object instance, String paramValue, String name)
    {
      param_value = paramValue;
      inst_name = name;
      // inst_field is null when the instance has no member with this name. XMLParamSet then treats
      // the tag as unknown.
      inst_field = Utilities.GetMemberField(instance, inst_name);
      // The description is fetched once, when the table is built.
      inst_description = GetParamDescription(instance, inst_name);
    }
  }

}
