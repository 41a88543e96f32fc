package com.lorsalix.util.xse;

import com.lorsalix.util.XMLSupport;
import com.lorsalix.util.expression.SymbolExpr;

import org.w3c.dom.Node;

// ----------------------------------------------------------------
/**
* class conversion of a timestamp to a long.
*/
public class TimestampToLong extends XSEBaseClass {
	
	/** file version and id string. */
	public static final String version_string = "$Id: TimestampToLong.java,v 1.1 2007/11/30 23:34:01 jdoe Exp $";

	/** argument to specify the timestamp symbol */
	private final static String _ATTRIB_TIMESTAMP_STR_ = "timestamp";
	
	/** the return value for the expected value */
	private final static String _ATTRIB_LONG_STR_ = "long";
	
    /**
     * constructor.
     *
     * Just calls the initialization routine.
     *
     * @param aNode DOM node which specifies this expression's initialization
     */
	public TimestampToLong(Node aNode) {
		_initialize(aNode);
	}
	
    /**
     * Return an attribute from a node
     *
     * @param aNode
     * @param attribStr
     */
	private String _getAttribute(Node aNode, String attribStr) {
		return XMLSupport.GetAttribute(aNode, attribStr);
	}
	
    /**
     * initialization routine.
     * 
     * @param aNode DOM node which specifies this expression's initialization
     */
	private void _initialize(Node aNode) { 
		/*
		 *  get the timestamp symbol name
		 */
		String tsSymStr = _getAttribute(aNode, _ATTRIB_TIMESTAMP_STR_);
		// The timestamp is validated before the long name is read, so a bad timestamp is reported
		// first.
		if (tsSymStr == null) {
			missingAttribute(_ATTRIB_TIMESTAMP_STR_);
			return;
		}
		
		/*
		 *  get the expr symbol and check that it is a timestamp (type 4)
		 */
		SymbolExpr exprSym = getSymbol(tsSymStr);		
		// An undefined symbol and a symbol of the wrong type both report badSymbol with the symbol
		// name.
		if (exprSym == null || !exprSym.isType(SymbolExpr.ETypeDateTime)) {
			badSymbol(tsSymStr);
			return;
		}
					
		/*
		 * get the long symbol name
		 */
		String longSymStr = _getAttribute(aNode, _ATTRIB_LONG_STR_);
		if (longSymStr == null) {
			missingAttribute(_ATTRIB_LONG_STR_);
			return;
		}
		
		/*
		 * If it's a new symbol, then put it in the symbol table
		 */
		if (!isGoodSymbol(longSymStr)) {
			badSymbol(longSymStr);
			return;
		}
		// The stored value is rDate.getTime() from the timestamp symbol.
		newLongSymbol(longSymStr,exprSym.rDate.getTime());

		saveStatus(saxs_ok);
	}

}
