package com.lorsalix.emerald.message;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Typedefs looked up by name, plus a list that keeps the order in which store writes them.
 */
public class EmeraldSpecTypedefCollection extends EmeraldResource {
  // CLASS VARIABLES
    public static final String version_string =
      "$Id: EmeraldSpecTypedefCollection.java,v 2.1 2007/06/06 21:02:42 jdoe Exp $";

  // INSTANCE VARIABLES
    protected Hashtable typedefs = new Hashtable();
    protected Vector typedef_list = new Vector();

  // ACCESSORS
    public EmeraldSpecTypedef get_typedef(String name) {
      return (EmeraldSpecTypedef) typedefs.get(name);
    }

    /**
     * Returns the typedef previously stored under the same name, or null. A replacement takes the
     * old entry's place in the list.
     */
    public EmeraldSpecTypedef put_typedef(EmeraldSpecTypedef spec) {
      EmeraldSpecTypedef ret_val = 
	(EmeraldSpecTypedef) typedefs.put(spec.get_name(),spec);
      if (ret_val != null) {
	int ix = typedef_list.indexOf(ret_val);
	// The old entry is missing from the list, so the new one is appended.
	if (ix < 0) {
	  typedef_list.add(spec);
	} else {
	  typedef_list.set(ix,spec);
	}
      } else {
	typedef_list.add(spec);
      }
      return ret_val;
    }

    public synchronized int size() { return typedefs.size(); }

    public synchronized int clear() {
      int ret_val = typedefs.size();
      typedefs.clear();
      typedef_list.clear();
      return ret_val;
    }

    /**
     * Iterates the live list, not a copy.
     */
    public Iterator iterator() { return typedef_list.iterator(); }

    /**
     * Writes a blank line before each typedef and returns how many were written.
     */
    public synchronized int store(PrintWriter out) throws java.io.IOException {
      int ret_val = 0;
      EmeraldSpecTypedef spec;
      Iterator iter = iterator();
      while (iter.hasNext()) {
	spec = (EmeraldSpecTypedef) iter.next();
	out.println("");
	spec.store(out);
	ret_val++;
      }
      out.flush();
      return ret_val;
    }

}
