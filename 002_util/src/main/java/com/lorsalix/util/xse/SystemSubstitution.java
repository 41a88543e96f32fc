package com.lorsalix.util.xse;

import com.lorsalix.util.Utilities;

import java.io.File;

import org.w3c.dom.Node;

/**
 * Class: SystemSubstitution
 * Description: Environment substitution for strings using XSE.
 */
public class SystemSubstitution extends XSEBaseClass {

    /** file version and id string. */
    public static final String version_string =
            "$Id: SystemSubstitution.java,v 1.1 2009/03/06 21:58:49 jdoe Exp $";

    /** attribute names. */
    private static final String _ATTRIB_STRING_STR_ = "string";
    private static final String _ATTRIB_MATCH_STR_ = "match";
    private static final String _ATTRIB_RESULT_STR_ = "result";


    /**
     * constructor.
     *
     * Just calls the initialization routine.
     *
     * @param aNode DOM node which specifies this expression's initialization
     */
    public SystemSubstitution(Node aNode) {
	initialize(aNode);
    }

    
    /**
     * initialization routine.
     *
     * Either substitutes the <i>string</i> attribute, or stores the
     * names of the files matching the <i>match</i> pattern.
     *
     * @param aNode DOM node which specifies this expression's initialization
     * @return int -- a status code for the caller.
     */
    public int initialize(Node aNode) {
	String toConvert = getNodeAttribute(aNode, _ATTRIB_STRING_STR_);
	String tomatch = getNodeAttribute(aNode, _ATTRIB_MATCH_STR_);
	String result = getNodeAttribute(aNode, _ATTRIB_RESULT_STR_);

	// result is checked first, so a missing result is reported even when string and match are also
	// wrong.
	if (result == null) {
	    return missingAttribute(_ATTRIB_RESULT_STR_);
	}
	// Exactly one of string and match must be given. Both present reports match as bad; neither
	// present reports string as missing.
	if (toConvert != null) {
	    if (tomatch != null) {
		return badAttribute(_ATTRIB_MATCH_STR_,tomatch);
	    }
	    newStringSymbol(result,
			    Utilities.SystemSubstitution(toConvert));
	} else {
	    if (tomatch == null) {
		return missingAttribute(_ATTRIB_STRING_STR_);
	    }
	    File[] file_list = Utilities.MatchSystemSubstitutionPattern(tomatch);
	    // A null list from the matcher gives an empty array symbol rather than an error.
	    int length = (file_list != null) ?
                    file_list.length : 0;
	    String[] string_list = new String[length];
	    for (int i=0;i<length;i++) {
		// Only the last name component of each file is kept, without its directory.
		string_list[i] = file_list[i].getName();
	    }
	    newArraySymbol(result,string_list);
	}

	return saveStatus(saxs_ok);
    }
}
