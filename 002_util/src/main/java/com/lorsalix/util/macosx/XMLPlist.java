package com.lorsalix.util.macosx;

import com.lorsalix.util.XMLSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/** The purpose of XMLPlist is to read and hold the data has been loaded into a property list.

 * A property list is represented by a java Map. The Map is keyed off Strings. Each key holds a value
 * entry which is a either a java Vector or java Map, or it is a Java Boolean, Double, Long, Date, String or byte[].
 * Note that Vectors, Maps, and Booleans are Java representations of corresponding XML tokens (see below)
 * found in the XML property list. A Double is composed from real tokens, a Long from integer tokens.
 * The following is a list of XML tokens and their Java equivalents.
 *
 * <table><tr><th>XML Token</th><th>Java Type</th></tr>
 * <tr><td>{@literal <}dict{@literal >}</td><td>Map</td></tr>
 * <tr><td>{@literal <}key{@literal >}</td><td>Key in {@link java.util.Map Map}</td></tr>
 * <tr><td>{@literal <}array{@literal >}</td><td>Vector</td></tr>
 * <tr><td>{@literal <}true{@literal >}</td><td>{@link java.lang.Boolean Boolean} TRUE</td></tr>
 * <tr><td>{@literal <}false{@literal >}</td><td>{@link java.lang.Boolean Boolean} FALSE</td></tr>
 * <tr><td>{@literal <}string{@literal >}</td><td>String</td></tr>
 * <tr><td>{@literal <}date{@literal >}</td><td>{@link java.util.Date Date}</td></tr>
 * <tr><td>{@literal <}real{@literal >}</td><td>{@link java.lang.Double Double}</td></tr>
 * <tr><td>{@literal <}integer{@literal >}</td><td>{@link java.lang.Long Long}</td></tr>
 * <tr><td>{@literal <}data{@literal >}</td><td>byte[]</td></tr>
 * </table>
 */
public class XMLPlist {
    public static final String version_string = "$Id$";

    // Java class represented by token is in parentheses after the token
    private static final String _TAG_PLIST_STR_ = "plist";          // token; Map
    private static final String _TAG_DICT_STR_ = "dict";            // token; Map
    private static final String _TAG_KEY_STR_ = "key";              // token; String
    private static final String _TAG_ARRAY_STR_ = "array";          // token; Vector
    private static final String _TAG_TRUE_STR_ = "true";            // token; Boolean
    private static final String _TAG_FALSE_STR_ = "false";          // token; Boolean
    private static final String _TAG_STRING_STR_ = "string";        // token; String
    private static final String _TAG_DATE_STR_ = "date";            // token; Date
    private static final String _TAG_REAL_STR_ = "real";            // token; Double
    private static final String _TAG_INTEGER_STR_ = "integer";      // token; Long
    private static final String _TAG_DATA_STR_ = "data";            // token; byte[]

    protected Map propList;             // Map representation of property list

    /** Creates an XMLPlist from a given file. This constructor does <i>not</i> raise an exception
     * if the given file doesn't exist or cannot be read; the list then remains null. An exception
     * is raised if parsing fails.
     */
    public XMLPlist(String pathStr) throws Exception {
        File fileSpec = new File(pathStr);
        // An unreadable or missing file is not an error; propList simply stays null.
        if (fileSpec.canRead()) {
            InputStream is = new FileInputStream(fileSpec);
            try {
                // Handing the parser the bytes lets it decode them by the encoding named in the
                // XML declaration, UTF-8 when none is named.
                Document xmlDoc = _parse(is);
                propList = _parsePropList(xmlDoc.getDocumentElement());
            } finally {
                is.close();
            }
        }
    }

    public Map propList() {
        // Returns the held map itself, so changes made by the caller show up in this object.
        return propList;
    }

    /** Return an XML document parsed from the given source. An exception is raised if the XML
     * source cannot be parsed. If SAX causes the parsing problem, add a bit of information.
     */
    private Document _parse(InputStream src) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        // keep external entities and DTDs from being fetched
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder xmlParser = dbf.newDocumentBuilder();
        InputSource is = new InputSource(src);
        try {
            return xmlParser.parse(is);
        }
        catch(Exception e) {
            // Only an exact SAXParseException gets the position details; subclasses pass through
            // unchanged. The replacement is a plain Exception with no cause attached, so callers
            // lose the original type and stack.
            if (e.getClass() == Class.forName("org.xml.sax.SAXParseException")) {
                SAXParseException except = (SAXParseException)e;
                String message = e.getMessage();
                message += "; line: " + except.getLineNumber() + " column: " + except.getColumnNumber() +
                           " public ID: " + except.getPublicId() + " system ID: " + except.getSystemId();
                e = new Exception(message);
            }
            throw e;
        }
    }

    /** Create a property list from XML nodes. The return is the top-level Map if one exists.
     * Otherwise the return is null.
     */
    private Map _parsePropList(Node node) {
        String nodeStr = node.getNodeName();
        Map retMap = null;

        // The root element must be named exactly plist; any other root gives a null list.
        if (nodeStr.equals(_TAG_PLIST_STR_)) {
            // processing at top, token "plist"
            NodeList children = node.getChildNodes();
            if (children != null) {
                int nChildren = children.getLength();
                // Returns the first dict child of plist; whitespace text and other elements are
                // skipped. A top-level array or an empty plist leaves the result null.
                for (int i = 0; i < nChildren; i++) {
                    Node child = children.item(i);
                    retMap = _parseDict(child);
                    if (retMap != null)
                        return retMap;
                }
            }
        }
        return retMap;
    }

    /** Create a Map from the given XML node which must be a dict token. The return is a populated
     * Map or null if the given XML node isn't a dict token.
     */
    private Map _parseDict(Node node) {
        if (node.getNodeName().equals(_TAG_DICT_STR_)) {
            // processing within dict token, create Map
            Map retMap = new Hashtable();
            NodeList children = node.getChildNodes();
            if (children != null) {
                String keyStr = null;           // will hold a key identifying a value in the map
                int nChildren = children.getLength();
                for (int i = 0; i < nChildren; i++) {
                    Node child = children.item(i);
                    // Whitespace text nodes return null from _parseKey and leave keyStr null, so
                    // the next element is tried as a key.
                    if (keyStr == null)         // get key
                        keyStr = _parseKey(child);
                    else {                      // get value corresponding to key
                        Object valObj = _parseValue(child);
                        // Text nodes between elements and unknown elements yield null here, so
                        // whitespace never uses up a pending key. A repeated key overwrites the
                        // earlier value, since put replaces it.
                        if (valObj != null) {   // have both key and value, insert into map
                            retMap.put(keyStr, valObj);
                            keyStr = null;
                        }
                    }
                }
            }
            return retMap;      // OK, map is either empty or correct
        }
        return null;
    }

    /** Checks to make sure the node is a key token.  The return is the key, or null if it isn't one.
     */
    private String _parseKey(Node node) {
        if (node.getNodeName().equals(_TAG_KEY_STR_))
            return _GetTextChildren(node);
        return null;
    }

    /** The given XML node must be a value. The return is an appropriate Java object. see
     * the table in the class description.
     */
    private Object _parseValue(Node node) {
        String nameStr = node.getNodeName();

        if (nameStr.equals(_TAG_DICT_STR_))
            return _parseDict(node);

        if (nameStr.equals(_TAG_ARRAY_STR_))
            return _parseArray(node);

        if (nameStr.equals(_TAG_TRUE_STR_))
             return Boolean.TRUE;

        if (nameStr.equals(_TAG_FALSE_STR_))
            return Boolean.FALSE;
        
        if (nameStr.equals(_TAG_STRING_STR_))
            return _GetTextChildren(node);

        if (nameStr.equals(_TAG_DATE_STR_))
            return _parseDate(node);

        // Double parsing trims surrounding whitespace but Long does not, so padded integer text
        // throws NumberFormatException. Either failure escapes through the constructor.
        if (nameStr.equals(_TAG_REAL_STR_))
            return new Double(_GetTextChildren(node));

        if (nameStr.equals(_TAG_INTEGER_STR_))
                return new Long(_GetTextChildren(node));
        
        if (nameStr.equals(_TAG_DATA_STR_))
            return new Base64().decode(XMLSupport.GetTextChildren(node).getBytes());
        return null;    // unknown value type
    }

    /** The given XML node must be an array token. The return is a Vector of values.
     *
     */
    private Vector _parseArray(Node node) {
        // An empty array still yields an empty Vector, which the caller stores as a value.
        Vector retVec = new Vector();
        NodeList children = node.getChildNodes();
        if (children != null) {
            int nChildren = children.getLength();
            for (int i = 0; i < nChildren; i++) {
                Node child = children.item(i);
                Object valObj = _parseValue(child);
                // Null values are dropped, so text nodes and unknown elements never appear; an
                // array of three integers separated by whitespace yields a Vector of three Longs.
                if (valObj != null)
                    retVec.add(valObj);
            }
        }
        return retVec;
    }

    /** The given node must be a date token. The return is a Date.
     */
    private Date _parseDate(Node node) {
        // the text is parsed as an ISO 8601 date
        DateTimeFormatter dtFormatter = ISODateTimeFormat.dateTimeParser();
        // Joda parses in the default time zone and throws IllegalArgumentException on text it does
        // not accept; that also escapes the constructor.
        DateTime dt = dtFormatter.parseDateTime(XMLSupport.GetTextChildren(node));
        return new Date(dt.getMillis());
    }

    private static String _GetTextChildren(Node node) {
        return XMLSupport.GetTextChildren(node);
    }
}
