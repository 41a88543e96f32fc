/*
 * Looks up one packaging value for a named package version in a properties file and stores it
 * under the symbol attribute. After hasNodeAttribute collects the attributes, _initialize requires
 * name, version, file and symbol, then loads the file through PropUtils. The what attribute then
 * selects the value to read: the revision (the default when what is absent), the revision hash, or
 * an output name built from name, version and revision. A missing revision counts as "1", and
 * saxs_ok is saved only after the symbol is stored.
 */
package com.lorsalix.util.xse;

import com.lorsalix.util.Packager;
import com.lorsalix.util.PropUtils;

import java.util.Properties;

import org.w3c.dom.Node;

public class PackagerGetRevision
    extends com.lorsalix.util.xse.XSEBaseClass
{
    public static final String version_string =
	"$Id: PackagerGetRevision.java,v 1.1 2008/10/20 16:55:30 jdoe Exp $";

    public static final String _GR_ATTRIB_NAME_ = "name";
    public static final String _GR_ATTRIB_VERSION_ = "version";
    public static final String _GR_ATTRIB_FILE_ = "file";
    public static final String _GR_ATTRIB_SYMBOL_ = "symbol";
    public static final String _GR_ATTRIB_WHAT_ = "what";

    protected String		name;
    protected String		version;
    protected String		file;
    protected String		symbol;
    protected String		what;

    public PackagerGetRevision (Node a_node) {
	super();
	try {
	    _initialize (a_node);
	}
	catch (Throwable th) {
	    saveStatus (STATUS_FAILED_OP,
			"Unexpected PackagerGetRevision failure: " + th);
	}
    }

    protected void _initialize (Node a_node) {
	if (traverseNodeAttributes (a_node) != 0) return;

	if (name == null) {
	    missingAttribute (_GR_ATTRIB_NAME_);
	    return;
	}
	if (version == null) {
	    missingAttribute (_GR_ATTRIB_VERSION_);
	    return;
	}
	if (file == null) {
	    missingAttribute (_GR_ATTRIB_FILE_);
	    return;
	}
	if (symbol == null) {
	    missingAttribute (_GR_ATTRIB_SYMBOL_);
	    return;
	}

	Properties props = PropUtils.GetProperties (file);
	// A file that cannot be loaded is reported as a bad file attribute.
	if (props == null) {
	    badAttribute (_GR_ATTRIB_FILE_, file);
	    return;
	}

	String value = null;
	// An absent what behaves as revision, and this branch never leaves value null.
	if ((what == null) || what.equals ("revision")) {
	    value = props.getProperty (Packager.revision_property (name,
								   version));
	    if (value == null) {
		//
		//	Default to revision "1".
		value = "1";
	    }
	}
	else if (what.equals ("revision_hash")) {
	    value = props.getProperty
		(Packager.revision_hash_property (name, version));
	}
	else if (what.equals ("output_name")) {
	    String revision;	//	Output name includes the revision,
				//	so we should grab it from the
				//	properties and use it to get the
				//	output name.
	    revision = props.getProperty (Packager.revision_property (name,
								      version));
	    // Uses the same default as the revision branch so both agree; with no stored revision the
	    // name comes from output_name(name, version, "1").
	    if (revision == null) revision = "1";

	    value = Packager.output_name (name, version, revision);
	}
	else {
	    badAttribute (_GR_ATTRIB_WHAT_, what);
	    return;
	}

	// Only the revision_hash lookup or Packager.output_name can leave value null here.
	if (value == null) {
	    saveStatus (STATUS_FAILED_OP,
			(("Failed to get " + what + " from " + file + " for ") +
			 (name + " version " + version)));
	    return;
	}

	newStringSymbol (symbol, value);
	saveStatus (saxs_ok);
    }


    /**
     * Stores each recognised attribute and returns 0; any other name goes to the superclass, whose
     * result is returned.
     */
    protected int hasNodeAttribute (Node node, String att_name, 
				    String att_value) {
	int ret_val = 0;

	if (att_name.equals (_GR_ATTRIB_NAME_)) {
	    name = att_value;
	}
	else if (att_name.equals (_GR_ATTRIB_VERSION_)) {
	    version = att_value;
	}
	else if (att_name.equals (_GR_ATTRIB_FILE_)) {
	    file = att_value;
	}
	else if (att_name.equals (_GR_ATTRIB_SYMBOL_)) {
	    symbol = att_value;
	}
	else if (att_name.equals (_GR_ATTRIB_WHAT_)) {
	    what = att_value;
	}
	else {
	    ret_val = super.hasNodeAttribute (node, att_name, att_value);
	}

	return (ret_val);
    }
}
