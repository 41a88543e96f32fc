package com.lorsalix.util.xse;

import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Parses a built-in test document and expands its
 * &lt;macro&gt; elements with the contents of its &lt;macrodef&gt;.
 */
public class XMLSetNodeValue extends XSEBaseClass
{
  public static final String version_string =
    "$Id: XMLSetNodeValue.java,v 1.4 2007/08/30 00:06:28 rroe Exp $";

  /**
   * This built-in document is what initialize parses and expands; the node argument does not
   * supply it. The macrodef comes before the macro, so a definition is saved before it is used.
   */
  private final static String _XML_TEST_DOC_STR_ =
    "<XMLSetNodeValue>\n" +
    "   <macrodef>\n" +
    "      <another />\n" +
    "      Macro text.\n" +
    "   </macrodef>\n" +
    "   Outside text.\n" +
    "   <macro />\n" +    
    "</XMLSetNodeValue>\n";

  /**
   * Holds the macrodef element after it is detached from the tree. A later macrodef replaces an
   * earlier one.
   */
  Node macroNode;
  
  public XMLSetNodeValue(Node node)
  {
    initialize(node);
  }
    
  private Document _parse(Reader src)
	throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
    dbf.setValidating(false);
        
    try {
      DocumentBuilder xmlParser =
	dbf.newDocumentBuilder();
      InputSource is = new InputSource(src);
      return xmlParser.parse(is);
    }
    catch( Exception e ) {
      Exception failure = e;
      // An exact class match, so subclasses of SAXParseException are rethrown unchanged. A parse
      // error is rethrown as a plain Exception whose message adds the line, column and IDs.
      if (failure.getClass() == SAXParseException.class)
      {
	SAXParseException except = (SAXParseException) failure;
	String message = failure.getMessage();
	message += 
	  "; line: " +
	  except.getLineNumber() +
	  " column: " +
	  except.getColumnNumber() +
	  " public ID: " +
	  except.getPublicId() +
	  " system ID: " +
	  except.getSystemId();
	failure = new Exception(message);	
      }
      throw failure;
    }
  }
      
  public int initialize(Node node) {
    try {
      StringReader rd = 
	new StringReader(_XML_TEST_DOC_STR_);            	
      Document xmlDoc =
	_parse(rd);
      Element rootNode =
	xmlDoc.getDocumentElement();
      processNode(rootNode,0);
    }
    catch(Exception e) {
      // Any parse or expansion error becomes status -6 carrying the exception text.
      return saveStatus(STATUS_FAILED_OP, e.toString());
    }
    return saveStatus(saxs_ok);
  }
    
  private int preprocessNode(Node node, int level)
	throws Exception
  {
    // preprocessNode returns 1 to let processNode go on, 0 when a macro was expanded, and -1 when
    // no definition exists.
    switch( node.getNodeType() ) {
    case Node.TEXT_NODE :
    case Node.CDATA_SECTION_NODE :
    case Node.COMMENT_NODE :
      // We need no further processing for these nodes
      break;
    default :
      // An element - if its tag is <macro>, expand it
      // with the saved macro definition
      //
    {
      String nodeNameStr =
	node.getNodeName();
      if( nodeNameStr.equals("macro")) {
	return _processMacro(node);
      }
    }
    }
    //
    // Return 1 if no problems occurred
    return 1;
  }

  private Node _substNode(Node node, Element callCtxt) {
    Node newNode;
    switch( node.getNodeType() ) {
    case Node.TEXT_NODE :
    case Node.CDATA_SECTION_NODE :
      newNode =
	node.cloneNode(false);
      // Text and CDATA are copied shallowly, and the value is set explicitly.
      newNode.setNodeValue(node.getNodeValue());
      break;
    case Node.COMMENT_NODE :
      // We need no further processing for these nodes
      newNode =
	node.cloneNode(false);
      break;
    default :

      // Copied elements are created in the document of the macro call, so they can be inserted
      // next to it. Attributes are copied as name/value pairs, and children are copied
      // recursively.
      newNode =
	callCtxt.getOwnerDocument().createElement(node.getNodeName());
      NamedNodeMap nodeMap =
	node.getAttributes();
      if (nodeMap != null) {
	Element element =
	  (Element) newNode;
	for (int i=0;i<nodeMap.getLength(); i++) {
	  Node attrNode =
	    nodeMap.item(i);
	  element.setAttribute(attrNode.getNodeName(),
			       attrNode.getNodeValue());
	}
      }
      NodeList children =
	node.getChildNodes();        
      for (int i=0;i<children.getLength(); i++) {
	Node aChild =
	  children.item(i);
	Node newChild =
	  _substNode(aChild,callCtxt);
	newNode.appendChild(newChild);
      }
      break;
    }

    return newNode;
  }

  private int _replaceWithChildren(Node node, Node resultsNode) {
    Node parentNode =
      node.getParentNode();
    Node nextNode =
      node.getNextSibling();
    int nChildren =
      0;
    NodeList children =
      resultsNode.getChildNodes();
    if (children != null) {
      // The list is live, and insertBefore moves each child out of the fragment, so item(0) is
      // always the next one and the loop ends when the fragment is empty.
      while (children.getLength() > 0) {
	Node aChild =
	  children.item(0);
	if( nextNode != null ) {
	  parentNode.insertBefore(aChild,nextNode);
	} else {
	  parentNode.appendChild(aChild);
	}
	nChildren++;
      }
    } 
    // With no children moved, the macro element stays in place and -1 is returned. Otherwise it is
    // removed after its replacements are inserted.
    if (nChildren == 0) {
      return -1;
    } else {
      parentNode.removeChild(node);
      return nChildren;
    }
  }

  /**
   * Replaces a macro element with copies of the children
   * of the saved macro definition.
   *
   * @param node
   *    A DOM {@link org.w3c.dom.Node} for an element whose tag is
   *    &lt;macro&gt;.
   *
   * @return
   *    0 if the macro was expanded, -1 if no macro definition
   *    has been seen.
   */    
  private int _processMacro(Node node) {
    Element element = (Element) node;

    Element defNode = (Element) macroNode;
    if (defNode != null) {
      Node substNode =
	defNode.getOwnerDocument().createDocumentFragment();
      NodeList children = defNode.getChildNodes();
      for (int i=0;i<children.getLength(); i++) {
	Node child = children.item (i);
	Node newChild =
	  _substNode(child,element);
	substNode.appendChild(newChild);
      }
      // The copies now sit where the macro was. The caller gets 0 so that the same index is
      // processed again, which now holds the first inserted copy.
      _replaceWithChildren(element,substNode);
      return 0;
    } else {
      return -1;
    }
  }
    
  private int processNode(Node node, int level)
	throws Exception
  {

    /*
     * Preprocess the node, doing any substitutions and special
     * handling ...
     */
    int status =
      preprocessNode(node,level);
    // 0 and -1 stop here. The caller treats 0 as re-process at the same index and -1 as delete
    // this node.
    if( status < 1 )
      return status;
        
    /*
     * Now process the node normally ...
     */
    short nodeType =
      node.getNodeType();
    boolean fKeepNode = false;
    switch( nodeType ) {
    case Node.CDATA_SECTION_NODE :
    case Node.TEXT_NODE :
      {
	fKeepNode =
	  true;
	String str =
	  node.getNodeValue();
	// Replaces the two characters backslash and n with the platform line separator, e.g. "a\nb"
	// written literally becomes a, newline, b.
	String valStr =
	  str.replaceAll("\\\\n",System.getProperty("line.separator"));
	node.setNodeValue(valStr);
	break;
      }
    case Node.COMMENT_NODE :
      // skip past comments ...
      break;
    default:
      // Element -- save a macro definition, otherwise
      // process the children ...
      {
	String nodeNameStr =
	  node.getNodeName();
	fKeepNode =
	  true;
	if( nodeNameStr.equals("macrodef")) {
	  Node parentNode =
	    node.getParentNode();
	  // The definition is detached before its contents are processed. Returning 0 makes the caller
	  // re-read the same index, which now holds the next sibling.
	  macroNode = parentNode.removeChild(node);
	  // Don't process any further ...
	  return 0;
	} else {
	  _processChildren(node,level);
	}
      }
      break;
    }
    // Comments fall through with fKeepNode false, so they return -1 and are removed from the tree.
    return fKeepNode ? 1 : -1;
  } // private int processNode( Node node, int level )

  /**
   * Processes the children of a node and removes those
   * that should not be kept.
   */    
  private void _processChildren( Node node, int level )
	throws Exception
  {
    /*
     * Process the child nodes ...
     */
    NodeList children =
      node.getChildNodes();
    if( children != null ) {
      Vector deleteNodes =
	new Vector();
      int    nSkip;
      int    nChildren =
	children.getLength();
      // nSkip is 0 after a node was removed or replaced in place, so index i is visited again. The
      // count is refreshed because macro expansion and macrodef removal change it.
      for( int i = 0 ; i < nChildren ; i+= nSkip ) {
	Node child =
	  children.item(i);
	nSkip = processNode( child, level+1 );
	if( nSkip < 0 ) {
	  // We need to remove this node ...
	  //
	  deleteNodes.add(child);
	  nSkip =
	    1;
	} else {
	  nChildren =
	    children.getLength();
	}
      }
      for (int i=0;i<deleteNodes.size();i++) {
	node.removeChild((Node) deleteNodes.get(i));
      }
    }
  }

}
