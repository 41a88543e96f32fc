package com.lorsalix.util.xse;

import com.lorsalix.util.XMLSupport;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * This class defines an XSE symbol which checks the class path 
 * for specified classes. The class named by the <tt>class</tt>
 * attribute is checked, as is the class named by the <tt>name</tt>
 * attribute of each nested <tt>class</tt> element. The boolean symbol
 * named by the <tt>result</tt> attribute is set to true only if all
 * of these classes can be loaded.
 * </p>
 *
 * <p>
 * This class is public to permit using the standalone XSE document handler
 * to allow developers to use the class in personal testing.
 * </p>
 */
public class
	HasClass
  extends
	XSEBaseClass
{
  public static final String version_string =
    "$Id: HasClass.java,v 1.3 2009/01/06 22:45:00 mwfong Exp $";

 /**
	* The attribute naming the boolean symbol to set.
	*/
  private static final String _ATTRIB_RESULT_STR_ = "result";

  /**
	* This is the string that points to the name of the class
  * in an XML fragment attribute.
	*/
  private static final String _ATTRIB_CLASS_STR_ = "class";

  /**
	* This is the XML tagname <tt>class</tt> denoting cascaded
  * class evaluation components to this base class. Note the
  * duplicate naming of this tag and the class attribute.
	*/
  private static final String _TAG_CLASS_STR_ = "class";

 /**
	* This is the attribute of a nested class element that holds
  * the class name.
	*/
  private static final String _ATTRIB_NAME_STR_ = "name";

  /**
   * Simple constructor.
	 * @param aNode is a fragment from which the detail the class
   * will act upon.
   * @see HasClass#initialize
   */
  public
  HasClass(Node aNode) {
    initialize(aNode);
  }

  /**
   * Fetch the indicated attribute from a <code>Node</code>.
	 * @param aNode is the node to be queried for the indicated attribute.
	 * @param attribStr is the string to use as the query to the element
   * to resolve an attribute.
   */
  private String
  _getAttribute(Node aNode, String attribStr) {
    return XMLSupport.GetAttribute(aNode, attribStr);
  }

  /**
   * Check whether the named class can be loaded. A null name counts
   * as present.
   */
  private boolean
	_hasClass(final String classStr) {
		// A null name, meaning a missing class or name attribute, counts as present and does not
		// fail the check.
		if (classStr != null) {
			try {
				// Uses the loader of HasClass. Throwable is caught so that linkage errors, as well
				// as ClassNotFoundException, count as missing.
				HasClass.class.getClassLoader().loadClass(classStr);
			} catch (Throwable t) {
				return false;
			}
		}
		return true;
	}

  /**
   * Initialize the XSE.
   */
  public int
  initialize(Node aNode) {
    //
    // Get the symbol
    //
    String resultStr = _getAttribute(aNode, _ATTRIB_RESULT_STR_);
    if (resultStr == null) {
      // Returns before any symbol is set, so the result symbol stays undefined.
      return missingAttribute(_ATTRIB_RESULT_STR_);
    }
    if (! isGoodSymbol(resultStr) ) {
      return badSymbol(resultStr);
    }
    //
    // Check the main class
    //
    boolean fIsGood = _hasClass(_getAttribute(aNode,_ATTRIB_CLASS_STR_));
    //
    // Check any nested class tag fragments
    //
    NodeList children = aNode.getChildNodes();
    // Stops at the first missing class, because fIsGood is part of the loop condition.
    for (int i = 0; fIsGood && i < children.getLength(); i++) {
      Node aChild = children.item(i);
      // An exact node-name match, so text and comment nodes (#text, #comment) are skipped.
      if (aChild.getNodeName().equals(_TAG_CLASS_STR_)) {
        fIsGood = _hasClass(_getAttribute(aChild,_ATTRIB_NAME_STR_));
      }
    }
    //
    // Save the logical symbol
    //
    newLogicalSymbol(resultStr, fIsGood);
    // Status is 0 even when classes are missing; the outcome is carried only by the symbol.
    return saveStatus(saxs_ok);
  }
}
