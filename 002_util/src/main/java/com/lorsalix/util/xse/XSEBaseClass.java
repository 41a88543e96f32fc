package com.lorsalix.util.xse;

import com.lorsalix.util.XMLConstants;
import com.lorsalix.util.XMLFileGenerator;
import com.lorsalix.util.XMLSupport;
import com.lorsalix.util.expression.ArrayExpr;
import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.expression.ValueExpr;

import java.net.InetAddress;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A place to hang common utility methods for all the XSE objects.
 */

public class XSEBaseClass implements XMLConstants
{
	public static final String version_string = "$Id: XSEBaseClass.java,v 1.11 2009/12/03 19:56:27 devuser1 Exp $";

	/**
	 * Shared by every XSE object; all the delegating methods below dereference it, so Initialize
	 * must run before any of them is called.
	 */
	protected static XMLFileGenerator _util;

	/**
	 * Install the {@link XMLFileGenerator} all XSE components need as part of
	 * their internal class setup activities.
	 *
	 * @param xml_node the node for the immediate caller
	 * @param xfg the {@link XMLFileGenerator} to associate with this class
	 *
	 * @returns nothing
	 */

	public static void Initialize(Node xml_node, XMLFileGenerator xfg)
	{
		// The field is static, so this replaces the generator for every XSE instance at once.
		_util = xfg;

		return;
	}


	/**
	 * get the specified attribute from a DOM node.
	 *
	 * @param anXMLNode the node to query
	 * @param attribute the name of the attribute to fetch
	 *
	 * @return the attribute value, or null
	 */

	public String getNodeAttribute(Node anXMLNode, String attribute)
	{
		// Returns null when the attribute is absent; use getNonEmptyAttribute to also treat an
		// empty value as absent.
		return XMLSupport.GetAttribute(anXMLNode, attribute);
	}


	/**
	 * get the specified attribute from a DOM node. Returns a null string if the
	 * value is a zero length string.
	 *
	 * @param anXMLNode the node to query
	 * @param attribute the name of the attribute to fetch
	 *
	 * @return the attribute value, or null
	 */

	public String getNonEmptyAttribute(Node anXMLNode, String attribute)
	{
		String ret_val = getNodeAttribute(anXMLNode, attribute);

		// A present but empty attribute is folded into null, so callers need test only one value
		// for "not given".
		if (ret_val != null && (ret_val.equals("")))
		{
			ret_val = null;
		}

		return ret_val;
	}


	/**
	 * Traverse all the attributes for the given DOM {@link Node}. This method
	 * encapsulates a common pattern for attribute traversal.
	 *
	 * @param base_node The base DOM node.
	 *
	 * @return the binary success value for the traversal.
	 */

	protected int traverseNodeAttributes(Node base_node)
	{
		int ret_val = 0;
		// DOM returns null attributes for nodes that are not elements; such nodes, and elements
		// with no attributes, yield 0.
		NamedNodeMap atts = base_node.getAttributes();

		if (atts != null)
		{
			int num_attributes = atts.getLength();

			for (int i = 0; i < num_attributes; ++i)
			{
				Node a_node = atts.item(i);

				// Each attribute is dispatched to hasNodeAttribute, which subclasses override to
				// accept their own names; the base version rejects every attribute.
				ret_val =
					hasNodeAttribute(base_node,
						a_node.getNodeName(),
						XMLSupport.GetStringNodeValue(a_node));

				// The first non-zero status ends the traversal and is returned, so attributes
				// after a rejected one are never seen and at most one error is reported.
				if (ret_val != 0)
				{
					break;
				}
			}
		}

		return ret_val;
	}


	/**
	 * Note the arrival of a particular named attribute to an XML node. By
	 * default, the attribute will be classified as a bad attribute.
	 *
	 * @param base_node the base DOM node (aka the XML node)
	 * @param attribute_name the name of the found attribute
	 * @param attribute_value the value for the found attribute
	 *
	 * @return the generic failure code
	 */

	protected int hasNodeAttribute(Node base_node, String attribute_name,
		String attribute_value)
	{
		// Any attribute a subclass does not claim ends up here and is reported as bad, which stops
		// the traversal.
		return badAttribute(attribute_name, attribute_value);
	}


	/**
	 * Make sure there are no un-processed attributes for the specified DOM
	 * {@link Node}.
	 *
	 * @param base_node The base DOM node.
	 * @param processed_attributes Array of already handled attributes.
	 *
	 * @return the binary success value for the traversal.
	 */

	protected int checkNodeAttributes(Node base_node,
		String[] processed_attributes)
	{
		// Stays 0 when every attribute name appears in processed_attributes, or when the node has
		// no attributes.
		int ret_val = 0;
		NamedNodeMap atts = base_node.getAttributes();

		if (atts != null)
		{
			int nattr = atts.getLength();

			for (int i = 0; i < nattr; ++i)
			{
				Node anode = atts.item(i);
				String node_name = anode.getNodeName();
				boolean processed = false;

				// Names must match exactly, case included; an empty list makes every attribute on
				// the node unprocessed.
				for (int ii = 0; ii < processed_attributes.length; ++ii)
				{
					if (node_name.equals(processed_attributes[ii]))
					{
						processed = true;
						break;
					}
				}

				// Only the first unlisted attribute is reported; the ones after it are not
				// examined.
				if (!processed)
				{
					ret_val =
						badAttribute(node_name,
							XMLSupport.GetStringNodeValue(anode));

					break;
				}
			}
		}

		return ret_val;
	}


	/**
	 * Cache status information defined by the arguments.
	 *
	 * @param return_code The status code to cache.
	 *
	 * @return the given status code
	 */

	public int saveStatus(int return_code)
	{
		// Returns whatever the generator returns, which lets callers write "return
		// saveStatus(...)" in one step.
		return _util.saveStatus(return_code);
	}


	/**
	 * Cache status information defined by the arguments.
	 *
	 * @param return_code The status code to cache.
	 * @param return_message The status message to cache
	 *
	 * @return the given status code
	 */

	public int saveStatus(int return_code, String return_message)
	{
		return _util.saveStatus(return_code, return_message);
	}


	/**
	 * Cache status information based on the trapped exception.
	 *
	 * @param exception The exception to extract error information from
	 *
	 * @return the failure code
	 */

	public int saveStatus(Throwable exception)
	{
		return _util.saveStatus(exception);
	}


	/**
	 * Cache status information based on the trapped exception.
	 *
	 * @param return_code the status code to cache
	 * @param exception the exception to extract error information from
	 *
	 * @return the given status code
	 */

	public int saveStatus(int return_code, Throwable exception)
	{
		return _util.saveStatus(return_code, exception);
	}


	/**
	 * Note that a requested attribute could not be found.
	 *
	 * @param name the attribute name that was not found
	 *
	 * @return the missing attribute error code
	 */

	public int missingAttribute(String name)
	{
		return _util.missingAttribute(name);
	}


	/**
	 * bad attribute found
	 *
	 * @param name the attribute name that was not validated
	 * @param value the offending value
	 *
	 * @return the unknown attribute error code
	 */

	public int badAttribute(String name, String value)
	{
		return _util.badAttribute(name, value);
	}


	/**
	 * Note a bad node that was discovered. This can be used, for example,
	 * when a node is encountered that is not a legal part of the DOM tree.
	 *
	 * @param offending_node The errant node that was discovered.
	 *
	 * @return the invalid input error code
	 */

	public int badNode(Node offending_node)
	{
		return badNode("Invalid node encountered: ", offending_node);
	}


	/**
	 * Note the invalid node that was discovered.
	 * 
	 * @param text the text with which to preface the node text
	 * @param offending_node the errant node that was discovered
	 *
	 * @return the invalid input error code
	 */

	public int badNode(String text, Node offending_node)
	{
		// The code is always -14 whatever prefix is given; text is joined to the node's string
		// form with no separator, so it should carry its own trailing space, as the default prefix
		// does.
		return saveStatus(STATUS_BAD_NODE,
			text + _util._nodeToString(offending_node, false));
	}


	/**
	 * bad attribute found
	 *
	 * @param status_code status code to cache
	 * @param name the attribute name that was not validated
	 * @param value the offending value
	 *
	 * @return the given status code
	 */

	public int badAttribute(int status_code, String name, String value)
	{
		// Unlike the two-argument form, the caller chooses the status code that is cached and
		// returned.
		return _util.badAttribute(status_code, name, value);
	}


	/**
	 * Verify that the specified symbol is valid with respect to XSE naming
	 * rules.
	 *
	 * @param symbol_name the name to test
	 *
	 * @return true if the name can be used as a symbol name
	 */

	public boolean isGoodSymbol(String symbol_name)
	{
		return _util.isGoodSymbol(symbol_name);
	}


	/**
	 * Mark a symbol as having a bad name.
	 *
	 * @param symbol_name the bad symbol name
	 *
	 * @return the error code
	 */

	public int badSymbol(String symbol_name)
	{
		return _util.badSymbol(symbol_name);
	}


	/**
	 * Fetch a symbol expression from the registry for the specified name.
	 *
	 * @param symbol_name Symbol name to fetch.
	 *
	 * @returns the existing symbol or null
	 */

	public SymbolExpr getSymbol(String symbol_name)
	{
		return _util.getSymbol(symbol_name);
	}


	/**
	 * Remove the symbol/expression for the specified name from the registry.
	 *
	 * @param symbol_name The symbol name to delete.
	 *
	 * @returns nothing
	 */

	public void removeSymbol(String symbol_name)
	{
		_util.removeSymbol(symbol_name);

		return;
	}


	/**
	 * Create a symbol expression for the specified name.
	 *
	 * @param symbol_name The name for the new symbol.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newSymbol(String symbol_name)
	{
		return _util.newSymbol(symbol_name);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to the specified
	 * Date.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param aDate The date to bind.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newDateSymbol(String symbol_name, Date aDate)
	{
		return _util.newDateSymbol(symbol_name, aDate);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to the specified
	 * Double.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param aDouble The double to bind.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newDoubleSymbol(String symbol_name, double aDouble)
	{
		return _util.newDoubleSymbol(symbol_name, aDouble);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to the specified
	 * InetAddress.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param an_addr The InetAddress to bind.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newInetAddressSymbol(String symbol_name,
		InetAddress an_addr)
	{
		return _util.newInetAddressSymbol(symbol_name, an_addr);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to the specified
	 * integer.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param anInt The integer to bind.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newIntegerSymbol(String symbol_name, int anInt)
	{
		return _util.newIntegerSymbol(symbol_name, anInt);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to the specified
	 * boolean value.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param aBoolean The boolean value to bind.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newLogicalSymbol(String symbol_name, boolean aBoolean)
	{
		return _util.newLogicalSymbol(symbol_name, aBoolean);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to the specified
	 * long.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param aLong The long value to bind.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newLongSymbol(String symbol_name, long aLong)
	{
		return _util.newLongSymbol(symbol_name, aLong);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to the specified
	 * String.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param aString The String to bind.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newStringSymbol(String symbol_name, String aString)
	{
		return _util.newStringSymbol(symbol_name, aString);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}.
	 *
	 * @param symbol_name The name for the new symbol.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name)
	{
		// The element-filling overloads below all start from the symbol this returns.
		return _util.newArraySymbol(symbol_name);
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of boolean values as element values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param booleanArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name,
		boolean[] booleanArray)
	{
		// The array overloads share this shape: the symbol is created first, then one element is
		// appended per value in array order; an empty array leaves an empty ArrayExpr, and the
		// array itself must not be null.
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int i = 0; i < booleanArray.length; ++i)
		{
			ArrayExpr.Add(ar_exp, new ValueExpr(booleanArray[i]));
		}

		return ar_exp;
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of Date values as element values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param dateArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name, Date[] dateArray)
	{
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int i = 0; i < dateArray.length; ++i)
		{
			ArrayExpr.Add(ar_exp, new ValueExpr(dateArray[i]));
		}

		return ar_exp;
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of double values as element values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param doubleArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name, double[] doubleArray)
	{
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int i = 0; i < doubleArray.length; ++i)
		{
			ArrayExpr.Add(ar_exp, new ValueExpr(doubleArray[i]));
		}

		return ar_exp;
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of InetAddress values as element
	 * values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param addrArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name,
		InetAddress[] addrArray)
	{
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int i = 0; i < addrArray.length; ++i)
		{
			ArrayExpr.Add(ar_exp, new ValueExpr(addrArray[i]));
		}

		return ar_exp;
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of integer values as element values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param integerArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name, int[] integerArray)
	{
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int i = 0; i < integerArray.length; ++i)
		{
			ArrayExpr.Add(ar_exp, new ValueExpr(integerArray[i]));
		}

		return ar_exp;
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of long values as element values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param longArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name, long[] longArray)
	{
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int i = 0; i < longArray.length; ++i)
		{
			ArrayExpr.Add(ar_exp, new ValueExpr(longArray[i]));
		}

		return ar_exp;
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of Long values as element values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param longArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name, Long[] longArray)
	{
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int i = 0; i < longArray.length; ++i)
		{
			// Each Long is unboxed before wrapping, so the array must hold no null element.
			ArrayExpr.Add(ar_exp, new ValueExpr(longArray[i].longValue()));
		}

		return ar_exp;
	}


	/**
	 * Create a new Symbol for the specified name that is bound to an
	 * {@code ArrayExpr}, and assign the list of String values as element values.
	 *
	 * @param symbol_name The name for the new symbol.
	 * @param stringArray The values for the array.
	 *
	 * @returns the newly created SymbolExpr
	 */

	public SymbolExpr newArraySymbol(String symbol_name, String[] stringArray)
	{
		SymbolExpr ar_exp = newArraySymbol(symbol_name);

		for (int iii = 0; iii < stringArray.length; ++iii)
		{
			ArrayExpr.Add(ar_exp, new ValueExpr(stringArray[iii]));
		}

		return ar_exp;
	}
}
