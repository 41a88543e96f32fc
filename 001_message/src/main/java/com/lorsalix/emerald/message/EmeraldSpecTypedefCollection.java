package com.lorsalix.emerald.message;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class to hold a collection of EMERALD Scalar or ArrayType definitions (user defined scalars or arrays).
 */
public class EmeraldSpecTypedefCollection extends EmeraldResource {

    /** Version identification string. */
    public static final String version_string =
        "$Id: EmeraldSpecTypedefCollection.java,v 2.1 2007/06/06 21:02:42 devuser Exp $";

    /** Type definitions held in this collection stored by <code>name</code>. */
    protected Hashtable typedefs;
    /** Type definitions held in this collection in input order. */
    protected Vector typedef_list;

    /**
     * Get a specific type definition
     * @param	name	user type name to get from the collection
     * @return	EmeraldSpecTypedef associated with <code>name</code> - null if not present
     */
    public EmeraldSpecTypedef get_typedef(String name) {
	return (EmeraldSpecTypedef)typedefs.get(name);
    }

    /**
     * Store a specific type definition
     * @param	spec	user type definition to put in this collection
     * @return	previous definition associated with this specs name - null if none is present
     */
    public synchronized EmeraldSpecTypedef put_typedef(EmeraldSpecTypedef spec) {
	// Replacing a name keeps the old entry's place in typedef_list, so store() keeps the input
	// order. Hashtable rejects a null key, so the spec must already have a name.
	EmeraldSpecTypedef ret_val = (EmeraldSpecTypedef)typedefs.put(spec.get_name(), spec);
	if (ret_val != null) {
	    // indexOf uses equals, so it may find an equal spec rather than the same object. If none
	    // is found, the new spec is appended.
	    int ix = typedef_list.indexOf(ret_val);
	    if (ix < 0)
		typedef_list.add(spec);
	    else
		typedef_list.set(ix, spec);

	} else
	    typedef_list.add(spec);
	return ret_val;
    }

    /**
     * Get the number of items in the collection.
     * @return	count of the accessible custom type definitions
     */
    public synchronized int size() {
	// Counted from the map; equals the list length when entries come only through put_typedef.
	return typedefs.size();
    }

    /**
     * Clear the collection - remove all type specs
     * @return		number of type definitions removed
     */
    synchronized public int clear() {
	int ret_val = typedefs.size();
	typedefs.clear();
	typedef_list.clear();
	return ret_val;
    }

    /**
     * Get an iterator to the collection.
     * @return	Iterator permitting access to all of the collections members
     */
    public Iterator iterator() {
	// Iterates the live list in input order. Changing the collection during iteration makes the
	// iterator fail.
	return typedef_list.iterator();
    }

    /**
     * Store the type specs to a stream in EMERALD interchange format.
     * @param	out		output stream to store to
     * @return	number of specs stored
     * @exception	IOException	if any I/O errors occur writing to the stream
     */
    public synchronized int store(PrintWriter out) throws IOException {
	int ret_val = 0;
	for(Iterator iter = this.iterator(); iter.hasNext(); ++ret_val) {
	    EmeraldSpecTypedef spec = (EmeraldSpecTypedef)iter.next();
	    // A blank line separates definitions. The writer is flushed once, after all of them.
	    out.println("");
	    spec.store(out);
	}
	out.flush();
	return ret_val;
    }

    /**
     * Construct a collection of EMERALD defined types.
     */
    public EmeraldSpecTypedefCollection() {
	typedefs = new Hashtable();
	typedef_list = new Vector();
    }
}
