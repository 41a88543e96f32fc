package com.lorsalix.util.macosx.xse;

import com.lorsalix.util.XMLSupport;
import com.lorsalix.util.expression.ExprConstants;
import com.lorsalix.util.expression.ValueExpr;
import com.lorsalix.util.macosx.XMLPlist;
import com.lorsalix.util.xse.XSEBaseClass;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Node;

/** The PropertyList XSE supports nodes like
 * <pre>
 *  &lt;PropertyList values are within xml files used in Apple OS X applications.
 *
 *  ref="<i>reference</i>"          "<i>reference</i>" is a key into a map containing one or more property lists;
 *                                  required for open and get
 *  open="<i>file path</i>"         reads file from path and inserts the property list associated with
 *                                  "<i>reference</i>"
 *  get="<i>key</i>"                "<i>key</i>" is a key into the property list named by "<i>reference</i>",
 *                                  the associated value is assigned to the result variable
 *  result="<i>result</i>"          "<i>result</i>" is a symbol which receives the value of the get
 *  close="<i>reference</i>"        "<i>reference</i>" identifies the property list to delete and is a key into
 *                                  the map containing one or more property lists
 * &gt;
 * </pre>
 *
 * <p>
 * The file is read and immediately parsed and loaded into memory. The list can be examined with
 * the <code>get</code> operation. The property list exists <i>outside</i> of the symbol table.
 *
 * <p>
 * An example of opening a property list to read the 'Suppress Throw Popups' key's value from xml
 * is 
 *
 * <pre>
 *   &lt;!-- Open property list --&gt;&lt;PropertyList ref="IntelliJIDEA 07" open="/Volumes/extra/intellij/Preferences-eap.xml"&gt;&lt;/PropertyList&gt;
 *   &lt;!-- Get a value --&gt;&lt;PropertyList ref="IntelliJIDEA 07" get="Suppress Throw Popups" result="Suppress Throw PopupsVar"&gt;&lt;/PropertyList&gt;
 *   &lt;!-- Close the property list --&gt;&lt;PropertyList close="IntelliJIDEA 07"&gt;&lt;/PropertyList&gt;
 * </pre>
 */
public class PropertyList extends XSEBaseClass implements ExprConstants {
    public static final String version_string = "$Id$";

    private static final String _ATTRIB_OPEN_STR_ = "open";     // open Property List XML file
    private static final String _ATTRIB_REF_STR_ = "ref";       // reference into Property List map
    private static final String _ATTRIB_GET_STR_ = "get";       // get value from Property List
    private static final String _ATTRIB_RESULT_STR_ = "result"; // result symbol
    private static final String _ATTRIB_CLOSE_STR_ = "close";   // close a Property List

    /**
     * Shared by every PropertyList instance, so a list opened by one node is visible to get and
     * close on any other. Opening under an existing ref replaces the earlier list.
     */
    private static Map _PropLists = new Hashtable();    // property lists keyed by reference

    private static String _GetAttribute(Node aNode, String attribStr) {
        return XMLSupport.GetAttribute(aNode, attribStr);
    }

    protected PropertyList() {
        super();
    }

    public PropertyList(Node aNode) {
        super();
        initialize(aNode);      // performs the requested operation
    }

    /** The constructor calls initialize to load the contents of a property list file, or close a list,
     *  or get a value from a property list.
     */
    public int initialize(Node aNode) {
        Map plistMap;
        String refStr = _GetAttribute(aNode, _ATTRIB_REF_STR_);
        String openStr = _GetAttribute(aNode, _ATTRIB_OPEN_STR_);
        // Only one operation runs per node, checked in the order open, get, close; a node carrying
        // both open and get only opens.
        if (openStr != null) {
            if (refStr == null)         // ref is required for open
                return missingAttribute(_ATTRIB_REF_STR_);

            plistMap = null;            // stays null if the file cannot be read or parsed
            // Any exception from reading or parsing is swallowed and reported as status -7, the
            // same as an unreadable file or a file without a top-level dict.
            try {
                plistMap = new XMLPlist(openStr).propList();
            }
            catch(java.lang.Exception e) {
                // value already initialized to null
            }
            if (plistMap == null)
                return saveStatus(STATUS_NO_SUCH_PATH, "\"" + openStr + "\" does not exist or cannot be read");
            _PropLists.put(refStr, plistMap);       // store the list under its reference
            return saveStatus(saxs_ok);
        }

        // handle getting value for Key from plist
        String getStr = _GetAttribute(aNode, _ATTRIB_GET_STR_);
        if (getStr != null) {
            // Move a value from the plist onto the symbol table
            if (refStr == null)         // ref is required for get
                return missingAttribute(_ATTRIB_REF_STR_);

            String resultStr = _GetAttribute(aNode, _ATTRIB_RESULT_STR_);
            if (resultStr == null)      // missing result name
                return missingAttribute(_ATTRIB_RESULT_STR_);
            // The result name is checked before the ref lookup, so a bad symbol is reported even
            // when the ref is unknown.
            if (!isGoodSymbol(resultStr))
                return badSymbol(resultStr);

            plistMap = (Map)_PropLists.get(refStr);
            if (plistMap == null)
                return saveStatus(STATUS_NO_SUCH_REF);
            // Only top-level keys are looked up; a nested dict comes back as one whole Map value.
            Object valObj = plistMap.get(getStr);
            if (valObj != null) {
                ValueExpr valExpr = newSymbol(resultStr);
                valExpr.setObjectValue(valObj);
                // If the new symbol reports type 9 after assignment, it is removed again and -8 is
                // returned, so the get leaves no symbol behind.
                if (valExpr.isType(ETypePMorph)) {
                    removeSymbol(resultStr);
                    return saveStatus(-8);
                }
                return saveStatus(saxs_ok);
            }
            else {
                return saveStatus(STATUS_NOT_FOUND, "\"" + getStr + "\" not found.");
            }
        }

        /** Remove the property list from memory. An error status is returned if no list
          * is stored under the reference.
         */
        String closeStr = _GetAttribute(aNode, _ATTRIB_CLOSE_STR_);
        if (closeStr != null) {
            // Close uses its own attribute value as the reference and ignores ref.
            plistMap = (Map)_PropLists.get(closeStr);
            if (plistMap == null)
                return saveStatus(STATUS_NO_SUCH_REF, "\"" + closeStr + "\" not found.");
            _PropLists.remove(closeStr);
            return saveStatus(saxs_ok);
        }

        return missingAttribute(_ATTRIB_OPEN_STR_ + "\", \"" + _ATTRIB_GET_STR_ + "\", or \"" + _ATTRIB_CLOSE_STR_);
    }
}
