package com.lorsalix.util;

import org.w3c.dom.Node;

/**
 * Unchecked, so parsing code can throw it without declaring it. Constructors taking a Node call
 * getNodeName on it, so that argument must not be null.
 */
public class XMLSupportInvalidAttribute extends RuntimeException
{
  static final public String version_string =
    "$Id: XMLSupportInvalidAttribute.java,v 1.5 2007/04/27 16:15:57 rroe Exp $";

  /**
   * Fixed so the serialized form stays compatible when the class is recompiled.
   */
  private static final long serialVersionUID = 3693356772493217373L;

  /**
   * Default constructor.
   */

  public XMLSupportInvalidAttribute

    ()

  { super();}

  /**
   * Constructor.
   *
   * @param msg Contains an indication of the reason for the exception.
   */

  public XMLSupportInvalidAttribute

    ( String msg)

  { super(msg);}

  /**
   * Constructor.
   *
   * @param msg Contains an indication of the reason for the exception.
   * @param cause Contains another "exception"
   */

  public XMLSupportInvalidAttribute

    ( String    msg,
      Throwable cause)

  { super(msg, cause);}

  /**
   * Constructor
   *
   * @param node is the Node with the missing attribute.
   * @param attr is the name of the attribute which is missing.
   */

  public XMLSupportInvalidAttribute
  
    ( Node node,
      String attr)

  { super("Missing \"" + attr + "\" attribute of node " + node.getNodeName());}

  /**
   * Constructor for an attribute with an unexpected value.
   *
   * @param node is the Node with the invalid attribute.
   * @param attr is the name of the attribute.
   * @param reason is the value found.
   * @param desc describes the expected value.
   */

  public XMLSupportInvalidAttribute

    ( Node   node, 
      String attr,
      String reason,
      String desc)

  { super
     ("Expected " + desc + "value for attribute " + attr + "of node " +
      node.getNodeName() + ": " + reason);
  }

  /**
   * Constructor for an attribute with an unexpected value.
   *
   * @param node is the Node with the invalid attribute.
   * @param attr is the name of the attribute.
   * @param reason is the value found.
   * @param desc describes the expected value.
   * @param throwable is the cause.
   */

  public XMLSupportInvalidAttribute

    ( Node   node, 
      String attr,
      String reason,
      String desc,
      Throwable throwable)

  { super
     ("Expected " + desc + "value for attribute " + attr + "of node " +
      node.getNodeName() + ": " + reason,
      throwable);
  }
}
