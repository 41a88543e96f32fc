/*
 * Hashtable whose constructors and overridden operations first call CallTrace.LogTrace and then
 * delegate to Hashtable unchanged, so a CallTrace dump shows which call paths use the table and
 * how often. Each recorded path ends at the method of this class that was called, because LogTrace
 * leaves out its own frame.
 */
package com.lorsalix.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class CTHashtable extends Hashtable {

    private static final long serialVersionUID = 5685381704276100039L;

    public final static String version_string =
	"$Id: CTHashtable.java,v 1.5 2007/04/27 16:15:50 rroe Exp $";

    public CTHashtable() {
	super();
	// Recorded after the superclass constructor, so any work that constructor does through
	// overridden methods is recorded first.
	CallTrace.LogTrace();
    }

    public CTHashtable(Map t) {
	super(t);
	CallTrace.LogTrace();
    }

    /**
     * These overrides are not synchronized, so LogTrace runs before Hashtable's own lock is taken
     * in the super call.
     */
    public void clear() {
	CallTrace.LogTrace();
	super.clear();
    }

    public Object clone() {
	CallTrace.LogTrace();
	return super.clone();
    }

    public boolean contains(Object value) {
	CallTrace.LogTrace();
	return super.contains(value);
    }
    
    public boolean containsKey(Object key) {
	CallTrace.LogTrace();
	return super.containsKey(key);
    }
    
    public boolean containsValue(Object value) {
	CallTrace.LogTrace();
	return super.containsValue(value);
    }
    
    public Enumeration elements() {
	CallTrace.LogTrace();
	return super.elements();
    }
    
    public Set entrySet() {
	CallTrace.LogTrace();
	return super.entrySet();
    }
    
    public boolean equals(Object o) {
	CallTrace.LogTrace();
	return super.equals(o);
    }
    
    public Object get(Object o) {
	CallTrace.LogTrace();
	return super.get(o);
    }
    
    public int hashCode() {
	CallTrace.LogTrace();
	return super.hashCode();
    }
    
    public boolean isEmpty() {
	CallTrace.LogTrace();
	return super.isEmpty();
    }

    public Enumeration keys() {
	CallTrace.LogTrace();
	return super.keys();
    }
    
    public Set keySet() {
	CallTrace.LogTrace();
	return super.keySet();
    }

    public Object put(Object key, Object value) {
	CallTrace.LogTrace();
	return super.put(key, value);
    }
    
    public void putAll(Map t) {
	CallTrace.LogTrace();
	super.putAll(t);
    }

    public Object remove(Object key) {
	CallTrace.LogTrace();
	return super.remove(key);
    }
    
    public int size() {
	CallTrace.LogTrace();
	return super.size();
    }
    
    public String toString() {
	CallTrace.LogTrace();
	return super.toString();
    }
    
    public Collection values() {
	CallTrace.LogTrace();
	return super.values();
    }

    /**
     * Hashtable calls rehash itself when it grows past its threshold, so growth is traced too.
     */
    protected void rehash() {
	CallTrace.LogTrace();
	super.rehash();
    }
}
