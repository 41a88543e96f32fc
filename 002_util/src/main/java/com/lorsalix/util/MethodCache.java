/*
 * Caches reflective lookups of public methods per class. A static map holds one MethodCache per
 * Class, and each cache maps a method name to a NameList. A NameList holds two things: ArgEntry
 * records for exact parameter-type lookups, and vectors of methods keyed by argument count. The
 * static helpers find or create the cache for a class and delegate to its instance methods, which
 * then filter on whether each method is static. Failed lookups are cached too, as an ArgEntry with
 * a null method or an empty vector, so a repeated miss skips reflection. Nothing is ever removed
 * from any of these maps.
 */
package com.lorsalix.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * MethodCache
 *
 * Class implements a cache of information on a key class and its methods.
 *   Class also provides static methods to incorporate a cache of method
 *   information on all classes used in accessing methods by name
 *   and calling arguments.
 *
 */
public class MethodCache {

  /**
   * Substituted for a null argument list in getArgEntry, so lookups of a no-argument method with
   * null and with an empty array share one ArgEntry.
   */
  public static final Class[] NoArguments = new Class[0];

  /**
   * Maps Class to MethodCache and is guarded by synchronizing on itself; it only grows.
   */
  private static final HashMap Cache = new HashMap();

  /**
   * The lookup and insert happen under one lock, so two threads asking for the same class at once
   * get the same instance.
   */
  public static MethodCache GetMethodCache(Class for_class) {
    MethodCache ret_val = null;
    synchronized (Cache) {
      ret_val = (MethodCache) Cache.get(for_class);
      if (ret_val == null) {
        // Not found so add new cache entry
        ret_val = new MethodCache(for_class);
        Cache.put(for_class, ret_val);
      }
    }
    return ret_val;
  }

  public static Method GetInstanceMethod(Object calling_object,
                                         String method_name,
                                         Class[] arg_list) {
    // Keys on the object's runtime class, so a subclass instance gets its own cache; a null object
    // throws NullPointerException here.
    MethodCache cache = MethodCache.GetMethodCache(calling_object.getClass());
    return cache.getInstanceMethod(method_name, arg_list);
  }

  public static Method GetClassMethod(Class calling_class,
                                      String method_name,
                                      Class[] arg_list) {
    MethodCache cache = MethodCache.GetMethodCache(calling_class);
    return cache.getClassMethod(method_name, arg_list);
  }

  public static Method GetMethod(Class calling_class,
                                 String method_name,
                                 Class[] arg_list) {
    MethodCache cache = MethodCache.GetMethodCache(calling_class);
    return cache.getMethod(method_name, arg_list);
  }

  public static Vector GetInstanceMethods(Object calling_object,
                                          String method_name,
                                          int arg_count) {
    MethodCache cache = GetMethodCache(calling_object.getClass());
    return cache.getInstanceMethods(method_name, arg_count);
  }

  public static Vector GetClassMethods(Class calling_class,
                                       String method_name,
                                       int arg_count) {
    MethodCache cache = GetMethodCache(calling_class);
    return cache.getClassMethods(method_name, arg_count);
  }

  public static Vector GetMethods(Class calling_class,
                                  String method_name,
                                  int arg_count) {
    MethodCache cache = GetMethodCache(calling_class);
    return cache.getMethods(method_name, arg_count);
  }

  /**
   * Returns false for a null method, which is how failed lookups are filtered out of the
   * static-only results.
   */
  public static boolean IsStatic(Method method) {
    boolean ret_val = false;
    if (method != null) {
      int modifiers = method.getModifiers();
      ret_val = Modifier.isStatic(modifiers);
    }
    return ret_val;
  }

  private Class object_class;
  private HashMap methods_by_name;

  public MethodCache(Class object_class) {
    this.object_class = object_class;
    methods_by_name = new HashMap();
  }

  /**
   * Returns null both when no exact match exists and when the match is static.
   */
  public Method getInstanceMethod(String name, Class[] arg_list) {
    ArgEntry ae = getArgEntry(name, arg_list);
    if (ae.is_static) return null;
    return ae.method;
  }

  /**
   * A failed lookup leaves is_static false, so this returns null for it as well.
   */
  public Method getClassMethod(String name, Class[] arg_list) {
    ArgEntry ae = getArgEntry(name, arg_list);
    if (!ae.is_static) return null;
    return ae.method;
  }

  public Method getMethod(String name, Class[] arg_list) {
    ArgEntry ae = getArgEntry(name, arg_list);
    return ae.method;
  }

  public Vector getInstanceMethods(String name, int arg_count) {
    NameList name_list = getNameEntry(name);
    Iterator iter = name_list.getMethods(arg_count).iterator();
    Vector ret_val = new Vector();
    while (iter.hasNext()) {
      Method m = (Method) iter.next();
      if (!IsStatic(m)) ret_val.add(m);
    }
    return ret_val;
  }

  public Vector getClassMethods(String name, int arg_count) {
    NameList name_list = getNameEntry(name);
    Iterator iter = name_list.getMethods(arg_count).iterator();
    Vector ret_val = new Vector();
    while (iter.hasNext()) {
      Method m = (Method) iter.next();
      if (IsStatic(m)) ret_val.add(m);
    }
    return ret_val;
  }

  public Vector getMethods(String name, int arg_count) {
    NameList name_list = getNameEntry(name);
    // Copies the cached vector, so callers can't alter the shared per-count list.
    return new Vector(name_list.getMethods(arg_count));
  }

  // private helper functions

  private ArgEntry getArgEntry(String name, Class[] arg_list_in) {
    NameList name_list = getNameEntry(name);
    // Treats a null argument list as no arguments.
    Class[] arg_list = (arg_list_in != null) ? arg_list_in : NoArguments;
    return name_list.getArgEntry(arg_list);
  }

  /**
   * Locks this cache so concurrent first requests for a name share a single NameList.
   */
  private synchronized NameList getNameEntry(String name) {
    NameList name_list = (NameList) methods_by_name.get(name);
    if (name_list == null) {
      // Not found so add new NameList entry
      name_list = new NameList(name);
      methods_by_name.put(name, name_list);
    }
    return name_list;
  }

  /**
   * Holds the lookups for one method name; methods holds ArgEntry objects rather than Method
   * objects, and by_size is created on first use, mapping an argument count to a vector of
   * methods.
   */
  private class NameList {
    public String name;
    public Vector methods;
    public Hashtable by_size;

    public NameList(String name) {
      this.name = name;
      methods = new Vector();
      by_size = null;
    }

    /**
     * Scans earlier argument lists linearly; on a miss, the entry is added before reflection, so a
     * failure is remembered. Class.getMethod needs the exact parameter types, so asking for
     * (Integer) will not find a method declared with (Object). On an exception the method stays
     * null and is_static stays false.
     */
    public synchronized ArgEntry getArgEntry(Class[] arg_list) {
      Iterator iter = methods.iterator();
      while (iter.hasNext()) {
        ArgEntry ae = (ArgEntry) iter.next();
        if (ae.matches(arg_list)) return ae;
      }
      // No ArgEntry found so add new ArgEntry
      ArgEntry ae = new ArgEntry(arg_list);
      methods.add(ae);
      try {
        ae.method = object_class.getMethod(name, arg_list);
        ae.is_static = IsStatic(ae.method);
      } catch (Throwable t) {
        ae.method = null;
      }
      return ae;
    }

    /**
     * Each count is computed once and the same vector is returned afterwards. For example, with
     * overloads f(int), f(String) and f(int,int), a count of 1 returns the first two.
     */
    public synchronized Vector getMethods(int arg_count) {
      Integer key = new Integer(arg_count);
      Vector vec = null;
      // Verify existing match
      if (by_size == null) by_size = new Hashtable();
      else                 vec = (Vector) by_size.get(key);

      // No predefined match found so create now
      if (vec == null) {
        vec = new Vector();
        by_size.put(key, vec);
        // Use getMethods() to detect class and super-class methods
        try {
          // getMethods includes public methods inherited from superclasses and interfaces, but no
          // non-public ones.
          Method[] method_list = object_class.getMethods();
          if (method_list != null) {
            for (int i = 0; i < method_list.length; i++) {
              Method method = method_list[i];
              String candidate_name = method.getName();
              if (candidate_name.equals(name)) {
                // Found matching name
                Class[] arg_list = method.getParameterTypes();
                if (arg_list != null) {
                  // A method with no parameters reports an empty array, so a count of 0 is matched
                  // here; the else branch only covers a null result.
                  if (arg_list.length == arg_count) vec.add(method);
                } else if (arg_count == 0) {
                  // Provide correct handling for no-argument 0-count case
                  vec.add(method);
                }
              }
            }
          }
        } catch (Throwable t) {
          // Do nothing
        }
      }
      return vec;
    }
  }

  private class ArgEntry {
    public Class[] arg_list;
    public Method method;
    public boolean is_static;

    public ArgEntry(Class[] arg_list) {
      this.arg_list = arg_list;
      method = null;
      is_static = false;
    }

    /**
     * Compares Class objects in order with equals, so only identical, same-ordered types match;
     * getArgEntry ensures the test array is not null.
     */
    public boolean matches(Class[] arg_list_test) {
      if (arg_list_test.length != arg_list.length) return false;
      for (int i = 0; i < arg_list.length; i++) {
        if (!arg_list[i].equals(arg_list_test[i])) return false;
      }
      return true;
    }
  }

}
