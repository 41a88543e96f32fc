package com.lorsalix.util.xse;

import com.lorsalix.util.XMLSupport;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Node;

// ----------------------------------------------------------------
/**
 * class that parses a URL into its constituent symbols
 *
 */
public class URLParse extends XSEBaseClass {
	
    /** file version and id string. */
    public static final String version_string = "$Id: URLParse.java,v 1.3 2007/08/30 00:06:28 rroe Exp $";

	/** argument to specify the URL string */
	private final static String _ATTRIB_URL_STR_ = "url";
	private final static String _ATTRIB_URL_ARG_STR_ = "urlArg";
	
	/** the return values for the expected value */
	private final static String _ATTRIB_PROTO_STR_ = "protocol";
	private final static String _ATTRIB_AUTHOR_STR_ = "authority";
	private final static String _ATTRIB_HOST_STR_ = "host";
	private final static String _ATTRIB_PORT_STR_ = "port";
	private final static String _ATTRIB_PATH_STR_ = "path";	
	private final static String _ATTRIB_FILE_STR_ = "file";
	private final static String _ATTRIB_QUERY_STR_ = "query";		
	
    /**
     * constructor.
     *
     * Just calls the initialization routine.
     *
     * @param aNode DOM node which specifies this expression's initialization
     */
	public URLParse(Node aNode) {
		initialize(aNode);
	}
	
	/**
	 * Save a parameter from a URL into the symbol table as a string
	 *  
	 * @param aNode
	 * @param attribStr
	 * @param value
	 * @return status of the operation
	 */
	private int _saveURLParam(Node aNode, String attribStr, String value) {
		String paramStr;
		
		// Every output attribute is optional. Only the parts whose attribute is present are
		// stored, under the symbol name given.
		paramStr = _getAttribute(aNode, attribStr);
		if (paramStr != null) {
			/*
			 * If it's a new symbol, then store the value in it.
			 */
			if (!isGoodSymbol(paramStr)) {
				return badAttribute(attribStr,paramStr);
			}
			// If value == null, it's an empty string.
			newStringSymbol(paramStr,(value != null) ? value : "");
		}
		
		return saxs_ok;
	}
	
	/**
	 * Save a long parameter from a URL into the symbol table
	 *  
	 * @param aNode
	 * @param attribStr
	 * @param value
	 * @return status of the operation
	 */
	private int _saveURLParam(Node aNode, String attribStr, int value) {
		String paramStr;
		
		paramStr = _getAttribute(aNode, attribStr);
		if (paramStr != null) {
			/*
			 * If it's a new symbol, then store the value in it.
			 */
			if (!isGoodSymbol(paramStr)) {
				return badAttribute(attribStr,paramStr);
			}
			// The int port is widened to a long symbol.
			newLongSymbol(paramStr,value);
		}
		
		return saxs_ok;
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
	public void initialize(Node aNode) { 
		/*
		 *  get the url string
		 */
		String urlString = _getAttribute(aNode, _ATTRIB_URL_STR_);
		// urlArg is only a fallback. When both are missing, or the URL is malformed, the error
		// still names url.
		if (urlString == null) { 
			urlString = _getAttribute(aNode, _ATTRIB_URL_ARG_STR_);
		}
		if (urlString == null) {
			missingAttribute(_ATTRIB_URL_STR_);
			return;
		}
		
		try 
		{
			URL url = new URL(urlString);
						
			// The first failing save stops the parse. Symbols saved before it remain set, and no
			// status of 0 is saved.
			if (_saveURLParam(aNode,_ATTRIB_PROTO_STR_,url.getProtocol()) != saxs_ok) {
				return;
			}
			
			if (_saveURLParam(aNode,_ATTRIB_AUTHOR_STR_,url.getAuthority()) != saxs_ok) {
				return;
			}
			
			if (_saveURLParam(aNode,_ATTRIB_HOST_STR_,url.getHost()) != saxs_ok) {
				return;
			}
						
			int port = url.getPort();
			if (port == -1) {
				port = url.getDefaultPort();
			}
			if (_saveURLParam(aNode,_ATTRIB_PORT_STR_,port) != saxs_ok) {
				return;
			}
			
			String pathStr = url.getPath();
			int lastSlash = pathStr.lastIndexOf('/');
			// A path without any slash has no directory part
			String dirStr = (lastSlash >= 0) ? pathStr.substring(0,lastSlash) : "";
			if (_saveURLParam(aNode,_ATTRIB_PATH_STR_,dirStr) != saxs_ok) {
				return;
			}
			// lastSlash + 1 is 0 when there is no slash, so the whole path becomes the file.
			String fileStr = pathStr.substring(lastSlash + 1);			
			if (_saveURLParam(aNode,_ATTRIB_FILE_STR_,fileStr) != saxs_ok) {
				return;
			}
			// A URL without a query has a null query, which is stored as an empty string.
			if (_saveURLParam(aNode,_ATTRIB_QUERY_STR_,url.getQuery()) != saxs_ok) {
				return;
			}
						
			saveStatus(saxs_ok);	
		}
		catch (MalformedURLException e)
		{
			badAttribute(_ATTRIB_URL_STR_, urlString);
		}
	}

}
