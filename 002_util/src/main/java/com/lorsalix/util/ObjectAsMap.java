package com.lorsalix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * <p>
 * This it a Map-like wrapper around an object's public members (and optionally methods).
 * <p>
 * By default, it maps an object's public fields (static included, under both bare and full names) and its public
 * no-argument methods. The flags select which of these are mapped.
 * 
 * @see Map
 */

public class ObjectAsMap extends Logger implements Map
{
  /**
   * Version string value.
   */
  public static final String version_string = "$Id: ObjectAsMap.java,v 1.5 2007/05/21 22:27:58 devuser Exp $";

  /**
   * No flags.
   */
  public static final int MSF_no_flags = 0;
  /**
   * Include static fields and methods.
   */
  public static final int MSF_include_static = 1;
  /**
   * Include methods.
   */
  public static final int MSF_include_methods = 2;
  /**
   * Include fields under their full (declaring class qualified) names.
   */
  public static final int MSF_include_full = 4;
  /**
   * Include static members, methods AND full field names.
   */
  public static final int MSF_default = MSF_include_static + MSF_include_methods + MSF_include_full;

  /**
   * Per-class cache of the unfiltered member entries, keyed by the mapped object's runtime class
   * and shared by every map. Flags and trim are applied later for each map, so one cached set
   * serves every flag combination. The first map built for a class also fixes what
   * get_public_members and should_ignore produced for every later map of that class.
   */
  private static Hashtable ClassMemberMap = new Hashtable();

  private Hashtable keymap;

  private Object forwhat;

  private EntrySet view_set;

  private ValuesCollection view_collection;

  static Class voidClass;
  static Class loggerClass;
  static Class loggerConstantsClass;
  static Class mapClass;

  /**
   * Creates an ObjectAsMap using <code>this</code> map as the object (i.e. it is not a proxy) and maps its public
   * fields and methods.
   */
  public ObjectAsMap()
  {
    // The map's own public members become keys here (size, isEmpty and so on, minus
    // should_ignore's names). This runs inside the constructor, so overrides of get_public_members
    // or should_ignore see a subclass whose fields are not yet initialized.
    reset_map(this, MSF_default, null);
  }

  /**
   * Creates an ObjectAsMap using <code>this</code> map as the object (i.e. it is not a proxy), maps according to the
   * flags, and does not map elements of the class specified (if any).
   * 
   * @param flags the mapping flags.
   * @param trim base class of which elements should not be mapped (null means do not trim).
   */
  public ObjectAsMap(int flags, Class trim)
  {
    reset_map(this, flags, trim);
  }

  /**
   * Creates an ObjectAsMap using the object specified, and maps its public fields and methods.
   * 
   * @param forwhat the object used by this map.
   */
  public ObjectAsMap(Object forwhat)
  {
    reset_map(forwhat, MSF_default, null);
  }

  /**
   * Creates an ObjectAsMap using the object specified, and maps according to the flags.
   * 
   * @param forwhat the object used by this map.
   * @param flags the mapping flags.
   * @param trim base class of which elements should not be mapped (null means do not trim).
   */
  public ObjectAsMap(Object forwhat, int flags, Class trim)
  {
    reset_map(forwhat, flags, trim);
  }

  /**
   * Gets the object used by this map.
   * 
   * @return the map's object.
   */
  public Object getForWhat()
  {
    return forwhat;
  }

  /**
   * Gets the object proxy flag.
   * 
   * @return true if the map is proxying an object other than itself.
   */
  public boolean isObjectProxy()
  {
    return forwhat != this;
  }

  /**
   * Removes all "removable" entries from the map (i.e. entries added with put).
   */
  public void clear()
  {
    synchronized(keymap)
    {
      Iterator iter = keymap.values().iterator();

      while(iter.hasNext())
      {
        ObjectEntry oe = (ObjectEntry)iter.next();

        // Only entries added with put, or method entries flagged after a re-entry, are removable.
        // Mapped members remain.
        if(oe.removable)
          iter.remove();
      }
    }
  }

  /**
   * @see Map#containsKey
   */
  public boolean containsKey(Object key)
  {
    return keymap.containsKey(key);
  }

  /**
   * @see Map#containsValue
   */
  public boolean containsValue(Object value)
  {
    boolean ret_val = false;

    synchronized(keymap)
    {
      Iterator iter = keymap.values().iterator();

      while(iter.hasNext())
      {
        // Each entry's getValue runs here, so mapped methods are invoked and fields read until a
        // match is found. Identity is tested first so that null matches a null value.
        Object obj = unwrap_object(iter.next());

        if(obj == value)
        {
          ret_val = true;
          break;
        }
        else
          if((obj != null) && obj.equals(value))
          {
            ret_val = true;
            break;
          }
      }

      return ret_val;
    }
  }

  /**
   * @see Map#entrySet
   */
  public Set entrySet()
  {
    return view_set;
  }

  /**
   * @see Map#get
   */
  public Object get(Object key)
  {
    // A missing key and a key whose value is null both give null; containsKey tells them apart.
    return unwrap_object(keymap.get(key));
  }

  /**
   * @see Map#isEmpty
   */
  public boolean isEmpty()
  {
    return keymap.isEmpty();
  }

  /**
   * @see Map#keySet
   */
  public Set keySet()
  {
    return new AbstractSet()
    {
      public Iterator iterator()
      {
        return new ObjectAsMap.EntryIterator()
        {
          public Object next()
          {
            return ((ObjectEntry)super.next()).key;
          }
        };
      }

      public int size()
      {
        return keymap.size();
      }

      public boolean contains(Object o)
      {
        return keymap.containsKey(o);
      }
    };
  }

  /**
   * @see Map#put
   */
  public Object put(Object key, Object value)
  {
    Object ret_val = null;

    synchronized(keymap)
    {
      ObjectEntry oe = (ObjectEntry)keymap.get(key);

      // A new key gets a removable ObjectEntry. For a mapped field, method or registered name,
      // setValue throws UnsupportedOperationException, so put cannot overwrite them.
      if(oe == null)
        keymap.put(key, new ObjectEntry(key, value));
      else
        ret_val = oe.setValue(value);
    }

    return ret_val;
  }

  /**
   * @see java.util.Map#putAll
   */
  public void putAll(Map source)
  {
    Iterator iter = source.entrySet().iterator();

    while(iter.hasNext())
    {
      Map.Entry e = (Map.Entry)iter.next();

      try
      {
        put(e.getKey(), e.getValue());
      }
      catch(Throwable t)
      {
        // An unchangeable key is logged and skipped instead of stopping the copy.
        logWarning(t);
      }
    }
  }

  /**
   * @see Map#remove
   */
  public Object remove(Object key)
  {
    Object ret_val = null;

    synchronized(keymap)
    {
      ObjectEntry oe = (ObjectEntry)keymap.get(key);

      if(oe != null)
      {
        // Mapped members refuse removal, and a missing key just returns null.
        if(!oe.removable)
          throw new UnsupportedOperationException("ObjectAsMap does not support 'remove' operation on " + key);

        ret_val = unwrap_object(keymap.remove(key));
      }
    }

    return ret_val;
  }

  /**
   * Removes a value from the map if it is removable.
   * 
   * @param value the value to be removed.
   * @return true if the value is removed.
   */
  public boolean removeValue(Object value)
  {
    boolean ret_val = false;

    synchronized(keymap)
    {
      Iterator iter = keymap.values().iterator();

      while(iter.hasNext())
      {
        ObjectEntry oe = (ObjectEntry)iter.next();

        // Only removable entries are compared, so mapped members with an equal value are skipped.
        if(!oe.removable)
          continue;

        if(oe.value_equals(value))
        {
          ret_val = true;
          iter.remove();
          break;
        }
      }

      return ret_val;
    }
  }

  /**
   * @see Map#size
   */
  public int size()
  {
    return keymap.size();
  }

  /**
   * @see Map#values
   */
  public Collection values()
  {
    return view_collection;
  }

  /**
   * Gets an iterator that returns Map.Entry objects.
   */
  public Iterator entryIterator()
  {
    return new ObjectAsMap.EntryIterator();
  }

  /**
   * @see Object#toString
   */
  public String toString()
  {
    String ret_val = getClass().getName() + "@" + super.hashCode();
    // The proxied object's own class and hashCode are shown after the map's.
    if(forwhat != this)
      ret_val += "-" + forwhat.getClass().getName() + "@" + forwhat.hashCode();

    ret_val += "{";

    synchronized(keymap)
    {
      Iterator iter = keymap.values().iterator();

      while(iter.hasNext())
      {
        ObjectEntry oe = (ObjectEntry)iter.next();

        if(oe == null)
          continue;

        ret_val += " [key=" + oe.key + ",value=";

        // Avoid infinite recursion if value == this
        Object value = oe.getValue();
        if(value == this)
          ret_val += "this";
        else
          ret_val += value;

        if(oe.removable)
          ret_val += ",removable";

        ret_val += "]";
      }
    }

    ret_val += " }";

    return ret_val;
  }

  /**
   * Override to unwrap the object.
   * 
   * @param obj the wrapper object.
   * @return the unwrapped value.
   */
  protected Object unwrap_object(Object obj)
  {
    Object ret_val = null;

    // Anything that isn't an ObjectEntry, including null from a missing key, unwraps to null.
    if((obj != null) && (obj instanceof ObjectEntry))
      ret_val = ((ObjectEntry)obj).getValue();

    return ret_val;
  }

  /**
   * Resets the map (after an object change or parameters change).
   * 
   * @param new_what the new object for the map.
   * @param flags the mapping flags.
   * @param trim base class of which elements should not be mapped (null means do not trim).
   */
  private synchronized void reset_map(Object new_what, int flags, Class trim)
  {
    forwhat = new_what;
    // A fresh keymap drops anything added by put or register_name, and the views are recreated
    // with it.
    keymap = new Hashtable();
    view_set = new ObjectAsMap.EntrySet();
    view_collection = new ObjectAsMap.ValuesCollection();

    Hashtable initial = null;

    // The public members are cached per class to avoid re-inspecting it
    Class what_class = forwhat.getClass();

    // Holding the cache lock while building keeps two maps of the same class from inspecting it
    // twice.
    synchronized(ClassMemberMap)
    {
      initial = (Hashtable)ClassMemberMap.get(what_class);

      if(initial == null)
      {
        initial = get_public_members(what_class);
        ClassMemberMap.put(what_class, initial);
      }
    }

    if(initial != null)
    {
      Iterator iter = initial.entrySet().iterator();

      while(iter.hasNext())
      {
        Map.Entry e = (Map.Entry)iter.next();
        ObjectEntry oe = (ObjectEntry)e.getValue();
        if(oe.selected(flags, trim))
          keymap.put(e.getKey(), dup(oe));
      }
    }
  }

  /**
   * Cached entries are inner-class instances bound to the map that first built them, so their
   * getValue would read that map's forwhat. Rebuilding each one here binds it to this map. Any
   * other ObjectEntry subclass falls through to a plain, removable ObjectEntry that keeps the raw
   * value and loses its getValue override.
   */
  private ObjectEntry dup(ObjectEntry oe)
  {
    ObjectEntry ret_val = null;

    // This method must be kept in sync with any ObjectEntry derived classes.
    if(oe instanceof FieldWrapper)
      ret_val = new FieldWrapper((String)oe.key, (Field)oe.value, ((FieldWrapper)oe).non_full);
    else
      if(oe instanceof MethodWrapper)
        ret_val = new MethodWrapper((String)oe.key, (Method)oe.value);
      else
        if(oe instanceof GetValueWrapper)
          ret_val = new GetValueWrapper((String)oe.key);
        else
          ret_val = new ObjectEntry(oe.key, oe.value);

    return ret_val;
  }

  /**
   * Gets the public fields (if any) and no-arg + non-void methods (if any) for this (lowest level) class.
   * 
   * @param what_class the (lowest level) class.
   * @return the public members of the class.
   */
  protected Hashtable get_public_members(Class what_class)
  {
    Hashtable initial = new Hashtable();

    // Get fields
    Field[] fields = what_class.getFields();

    if((fields != null) && (fields.length > 0))
    {
      for(int i = 0; i < fields.length; i++)
      {
        String name = fields[i].getName();
        Class dc = fields[i].getDeclaringClass();
        String fqname = dc.getName() + "." + name;

        Object obj = initial.get(name);

        if((obj != null) && (obj instanceof FieldWrapper))
        {
          Field conflict = (Field)((FieldWrapper)obj).value;
          Class confdc = conflict.getDeclaringClass();

          // choose_between gives -1 when the new field's declaring class is nearer to what_class,
          // so it takes over the bare name, and +1 keeps the existing entry. For B extends A, both
          // declaring public int x, bare "x" reads the field of whichever class ranks nearer,
          // while both qualified names stay mapped. On 0 the later field takes the bare name after
          // the error is logged.
          int choice = choose_between(what_class, dc, confdc);

          if(choice > 0)
            name = null; // clobber "bare" name since shadowed fields occur in both places
          else
            if(choice == 0)
              logError("Unable to choose between " + conflict + " and " + fields[i]);
        }

        // Add the "bare" name unless it is clobbered
        if(name != null)
          initial.put(name, new FieldWrapper(name, fields[i], true));

        // The qualified name is always added, so a shadowed field stays reachable even when it
        // loses the bare name.
        initial.put(fqname, new FieldWrapper(fqname, fields[i], false));
      }
    }

    // Get 'no-arg non-void' methods
    Method[] methods = what_class.getMethods();

    if((methods != null) && (methods.length > 0))
    {
      for(int i = 0; i < methods.length; i++)
      {
        String name = methods[i].getName();
        Class[] arg_list = methods[i].getParameterTypes();
        Class m_ret = methods[i].getReturnType();

        // Both the Void class and the primitive void type are skipped. A method returning Void can
        // only return null.
        if((m_ret == (voidClass == null ? voidClass = classForName("java.lang.Void") : voidClass))
            || (m_ret == Void.TYPE))
          continue;

        // Only zero-argument methods become entries, matching the empty invocation in
        // MethodWrapper.
        if((arg_list == null) || (arg_list.length == 0))
        {
          // Skip methods that must not be mapped
          if(should_ignore(name))
            continue;

          // Depth is compared only against another method. A method whose name equals a field's
          // bare name replaces the field under that name, and the field stays reachable by its
          // qualified name.
          Object obj = initial.get(name);

          if((obj != null) && (obj instanceof MethodWrapper))
          {
            Class dc = methods[i].getDeclaringClass();
            Method conflict = (Method)((MethodWrapper)obj).value;
            Class confdc = conflict.getDeclaringClass();

            int choice = choose_between(what_class, dc, confdc);

            // As with fields, +1 keeps the nearer existing method, while -1 or an undecided 0 lets
            // this one replace it.
            if(choice > 0)
              name = null;
          }

          if(name != null)
            initial.put(name, new MethodWrapper(name, methods[i]));
        }
      }
    }

    return initial;
  }

  /**
   * Override to disable methods with the signature.
   * 
   * @param method_name the name of a method (no arguments).
   * @return true if the method should not be included in the map.
   */
  protected boolean should_ignore(String method_name)
  {
    // These three names are never mapped by default, and an override replaces the whole list. For
    // a map of itself, a mapped toString would be invoked while toString walks the entries.
    return (method_name.equals("getForWhat") || method_name.equals("toString") || method_name.equals("values"));
  }

  /**
   * Chooses one class as shadowing the other (or ambiguous).
   * 
   * @param md the maximally derived or "most derived" class in the inheritance hierarchy.
   * @return int -1 if c1 has the lesser depth from md, 1 if c2 has; 0 if the depths cannot be compared.
   * @see Utilities#GetClassDepth
   */
  protected int choose_between(Class md, Class c1, Class c2)
  {
    int ret_val = 0;

    int c1_depth = Utilities.GetClassDepth(md, c1);
    int c2_depth = Utilities.GetClassDepth(md, c2);

    // A negative depth means md cannot reach that class. The error is logged and 0 returned, so
    // callers keep the later member.
    if(c1_depth < 0)
      logError("Unable to get from " + md + " to " + c1);
    else
      if(c2_depth < 0)
        logError("Unable to get from " + md + " to " + c2);
      else
        if(c1_depth < c2_depth)
          ret_val = -1;
        else
          if(c1_depth > c2_depth)
            ret_val = +1;
          else
            logError("Unexpected same depth for " + c1 + " and " + c2);

    return ret_val;
  }

  /**
   * Registers an asymmetric name (could be a non-public field or method) which will extract its value using the given
   * 'get_value' method.
   * 
   * @param name the name to be registered.
   */
  protected void register_name(String name)
  {
    // This goes straight into keymap, not the per-class cache, so it must be called after
    // construction, since reset_map replaces keymap. The entry is not removable and rejects
    // setValue. Its getValue calls get_value, which throws unless overridden, and toString,
    // containsValue and the value views call getValue on every entry.
    keymap.put(name, new GetValueWrapper(name));
  }

  /**
   * Tests if the given flag(s) are set.
   * 
   * @param flags the flag(s) that are checked.
   * @param particular the flag(s) that must all be present.
   * @return true if the exact flag(s) are set.
   */
  protected boolean flags_set(int flags, int particular)
  {
    // Example: flags_set(7, 3) is true and flags_set(1, 3) is false.
    return (flags & particular) == particular;
  }

  /**
   * Tests if any of the the given flag(s) are set.
   * 
   * @param flags the flag(s) that are checked.
   * @param particular the flag(s) of which at least one must be present.
   * @return true if any of the flag(s) are set.
   */
  protected boolean any_flags_set(int flags, int particular)
  {
    // Example: any_flags_set(1, 3) is true and any_flags_set(4, 3) is false.
    return (flags & particular) != 0;
  }

  /**
   * Overridden to provide dynamic values, wrapped by GetValueWrapper.
   * 
   * @param name the name to get the value for.
   * @return the value (bound to that name).
   */
  protected Object get_value(String name)
  {
    throw new UnsupportedOperationException("ObjectAsMap does not support 'get_value' on " + name);
  }

  /**
   * Test for ObjectAsMap class, run with several flag and trim combinations.
   * 
   * @param argv command line args (unused).
   */
  public static void main(String[] argv)
  {
    test(new ObjectAsMap());
    // A trim of Logger drops members declared in Logger and in Object.
    test(new ObjectAsMap(MSF_default, loggerClass == null
        ? loggerClass = classForName("com.lorsalix.util.Logger") : loggerClass));
    test(new ObjectAsMap(MSF_default, loggerConstantsClass == null
        ? loggerConstantsClass = classForName("com.lorsalix.util.LoggerConstants") : loggerConstantsClass));
    test(new ObjectAsMap(MSF_default, mapClass == null ? mapClass = classForName("java.util.Map") : mapClass));

    test(new ObjectAsMap(MSF_include_methods, loggerClass == null ? loggerClass = classForName("com.lorsalix.util.Logger")
        : loggerClass));
    test(new ObjectAsMap(MSF_include_methods, null));

    test(new ObjectAsMap(MSF_no_flags, loggerClass == null ? loggerClass = classForName("com.lorsalix.util.Logger")
        : loggerClass));
    test(new ObjectAsMap(MSF_no_flags, null));

    test(new ObjectAsMap(new Vector()));
  }

  private static void test(ObjectAsMap oam)
  {
    java.lang.System.err.println("======================================================================");
    java.lang.System.err.println("");

    java.lang.System.err.println("Object map size: " + oam.size());
    java.lang.System.err.println("isObjectProxy:   " + oam.isObjectProxy());

    java.lang.System.err.println("toString:");
    java.lang.System.err.println(oam.toString());

    try
    {
      java.lang.System.err.println("");
      java.lang.System.err.println("");

      java.lang.System.err.println("Using keySet iterator:");
      Iterator iter = oam.keySet().iterator();

      while(iter.hasNext())
      {
        Object key = iter.next();

        java.lang.System.err.print(key + " -> ");
        java.lang.System.err.println(oam.get(key));
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }

    try
    {
      String[] list = new String[] {"bar", "bat"};

      // The map is put into itself to exercise the "this" case in toString.
      oam.put("self", oam);
      oam.put("foo", list);
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }

    try
    {
      java.lang.System.err.println("");
      java.lang.System.err.println("");

      java.lang.System.err.println("Using entrySet iterator:");
      Iterator iter = oam.entrySet().iterator();

      while(iter.hasNext())
      {
        Map.Entry e = (Map.Entry)iter.next();

        java.lang.System.err.print(e.getKey() + " -> ");
        java.lang.System.err.println(e.getValue());
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }

    try
    {
      // Only the removable entries are cleared
      oam.clear();
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }

    try
    {
      Collection c = oam.values();

      java.lang.System.err.println("");
      java.lang.System.err.println("");

      java.lang.System.err.println("Using values iterator:");
      Iterator iter = c.iterator();
      int index = 0;

      while(iter.hasNext())
        java.lang.System.err.println("index " + index++ + " -> " + iter.next());

      String[] list = new String[] {"bar", "bat"};
      oam.put("foo", list);

      collection_test(c, list);
      collection_test(c, null);
      // "size" comes from a method entry, so the collection contains its value but refuses to
      // remove it.
      collection_test(c, oam.get("size"));
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }

    java.lang.System.err.println("");
    java.lang.System.err.println("toString:");
    java.lang.System.err.println(oam.toString());
  }

  private static void collection_test(Collection c, Object value)
  {
    java.lang.System.err.println("");

    if(c.contains(value))
    {
      if(c.remove(value))
        java.lang.System.err.println("Removed value from collection: " + value);
      else
        java.lang.System.err.println("Contains but not removed from collection: " + value);
    }
    else
      java.lang.System.err.println("Collection does not contain: " + value);
  }

  /**
   * Loads a class by name; a missing class is reported as NoClassDefFoundError.
   * 
   * @param name the fully qualified class name.
   * @return the class.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      // The ClassNotFoundException is kept as the cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * A modified ValuesCollection iterator.
   */
  public class ValuesCollectionIterator extends ObjectAsMap.EntryIterator
  {
    /**
     * Basic constructor.
     */
    public ValuesCollectionIterator()
    {
    }

    /**
     * @see Iterator#next
     */
    public Object next()
    {
      // This returns the unwrapped value, so fields are read and methods invoked as iteration
      // proceeds. remove() still checks the entry's removable flag.
      last = (ObjectEntry)iter.next();
      return last.getValue();
    }
  }

  /**
   * A modified set of collection methods to implement values().
   */
  public class ValuesCollection implements Collection
  {
    /**
     * Disabled by default.
     */
    public boolean add(Object obj)
    {
      throw new UnsupportedOperationException("ObjectAsMap Collection does not support 'add' operation.");
    }

    /**
     * Disabled by default.
     */
    public boolean addAll(Collection c)
    {
      throw new UnsupportedOperationException("ObjectAsMap Collection does not support 'addAll' operation.");
    }

    /**
     * @see Collection#clear
     */
    public void clear()
    {
      ObjectAsMap.this.clear();
    }

    /**
     * @see Collection#contains
     */
    public boolean contains(Object obj)
    {
      return containsValue(obj);
    }

    /**
     * @see Collection#containsAll
     */
    public boolean containsAll(Collection c)
    {
      boolean ret_val = true;
      Iterator iter = c.iterator();

      while(iter.hasNext())
      {
        if(!contains(iter.next()))
        {
          ret_val = false;
          break;
        }
      }

      return ret_val;
    }

    /**
     * @see Collection#isEmpty
     */
    public boolean isEmpty()
    {
      return keymap.isEmpty();
    }

    /**
     * @see Collection#iterator
     */
    public Iterator iterator()
    {
      return new ObjectAsMap.ValuesCollectionIterator();
    }

    /**
     * @see Collection#remove
     */
    public boolean remove(Object obj)
    {
      return removeValue(obj);
    }

    /**
     * @see Collection#removeAll
     */
    public boolean removeAll(Collection c)
    {
      boolean ret_val = false;

      Iterator iter = c.iterator();

      while(iter.hasNext())
      {
        if(removeValue(iter.next()))
          ret_val = true;
      }

      return ret_val;
    }

    /**
     * @see Collection#retainAll
     */
    public boolean retainAll(Collection c)
    {
      boolean ret_val = false;

      synchronized(keymap)
      {
        Iterator iter = keymap.values().iterator();

        while(iter.hasNext())
        {
          ObjectEntry oe = (ObjectEntry)iter.next();

          // Non-removable entries always survive retainAll.
          if(!oe.removable)
            continue;

          Object test = oe.getValue();

          if(!c.contains(test))
          {
            ret_val = true;
            iter.remove();
          }
        }

        return ret_val;
      }
    }

    /**
     * @see Collection#size
     */
    public int size()
    {
      return keymap.size();
    }

    /**
     * @see Collection#toArray
     */
    public Object[] toArray()
    {
      synchronized(keymap)
      {
        int index = 0;
        Iterator iter = keymap.values().iterator();
        // The array is sized while keymap's lock is held, so the count matches the entries
        // iterated.
        Object ret_val[] = new Object[keymap.size()];

        while(iter.hasNext())
        {
          ObjectEntry oe = (ObjectEntry)iter.next();
          ret_val[index++] = oe.getValue();
        }

        return ret_val;
      }
    }

    /**
     * @see Collection#toArray
     */
    public Object[] toArray(Object[] a)
    {
      Vector temp = new Vector();

      synchronized(keymap)
      {
        Iterator iter = keymap.values().iterator();

        while(iter.hasNext())
        {
          ObjectEntry oe = (ObjectEntry)iter.next();
          temp.add(oe.getValue());
        }

        return temp.toArray(a);
      }
    }
  }

  /**
   * To wrap the Iterator of a object entry.
   */
  public class EntryIterator implements Iterator
  {
    Iterator iter;
    ObjectEntry last;

    protected EntryIterator()
    {
      // The Hashtable iterator is taken once, at construction, without holding keymap's lock. Its
      // views are fail-fast, so structural changes made elsewhere make later calls throw
      // ConcurrentModificationException.
      iter = keymap.values().iterator();
      last = null;
    }

    public boolean hasNext()
    {
      return iter.hasNext();
    }

    public Object next()
    {
      last = (ObjectEntry)iter.next();
      return last;
    }

    public void remove()
    {
      // Mapped members cannot be removed through any view's iterator.
      if((last != null) && !last.removable)
        throw new UnsupportedOperationException("ObjectAsMap Iterator does not support 'remove' on " + last.key);

      // Let iterator generate exception if one occurs
      iter.remove();
    }
  }

  /**
   * A dynamic set of Map.Entry's. The EntrySet isn't a copy of the map "at a moment in time".
   */
  public class EntrySet implements Set
  {
    /**
     * Disabled by default.
     */
    public boolean add(Object o)
    {
      throw new UnsupportedOperationException("ObjectAsMap Entry Set does not support 'add' operation.");
    }

    /**
     * Disabled by default.
     */
    public boolean addAll(Collection c)
    {
      throw new UnsupportedOperationException("ObjectAsMap Entry Set does not support 'addAll' operation.");
    }

    /**
     * Uses {@link Map#clear ObjectAsMap.clear}.
     * 
     * @see Set#clear
     */
    public void clear()
    {
      ObjectAsMap.this.clear();
    }

    /**
     * @see Set#contains
     */
    public boolean contains(Object obj)
    {
      boolean ret_val = false;

      if((obj != null) && (obj instanceof ObjectEntry))
      {
        Iterator iter = keymap.values().iterator();

        while(iter.hasNext())
        {
          // ObjectEntry does not override equals, so only the entry objects held in this map
          // match.
          if(obj.equals(iter.next()))
          {
            ret_val = true;
            break;
          }
        }
      }

      return ret_val;
    }

    /**
     * @see Set#containsAll
     */
    public boolean containsAll(Collection c)
    {
      boolean ret_val = true;
      Iterator iter = c.iterator();

      while(iter.hasNext())
      {
        if(!contains(iter.next()))
        {
          ret_val = false;
          break;
        }
      }

      return ret_val;
    }

    /**
     * @see Set#isEmpty
     */
    public boolean isEmpty()
    {
      return keymap.isEmpty();
    }

    /**
     * @see Set#iterator
     */
    public Iterator iterator()
    {
      return new ObjectAsMap.EntryIterator();
    }

    /**
     * Disabled by default.
     */
    public boolean remove(Object o)
    {
      throw new UnsupportedOperationException("ObjectAsMap Entry Set does not support 'remove' operation.");
    }

    /**
     * Disabled by default.
     */
    public boolean removeAll(Collection c)
    {
      throw new UnsupportedOperationException("ObjectAsMap Entry Set does not support 'removeAll' operation.");
    }

    /**
     * Disabled by default.
     */
    public boolean retainAll(Collection c)
    {
      throw new UnsupportedOperationException("ObjectAsMap Entry Set does not support 'retainAll' operation.");
    }

    /**
     * @see Set#size
     */
    public int size()
    {
      return keymap.size();
    }

    /**
     * @see Set#toArray
     */
    public Object[] toArray()
    {
      return keymap.values().toArray();
    }

    /**
     * @see Set#toArray
     */
    public Object[] toArray(Object[] a)
    {
      return keymap.values().toArray(a);
    }
  }

  /**
   * Wraps public field objects.
   */
  public class FieldWrapper extends Unchangeable
  {
    /**
     * A field maps to its "full" name and its "bare" name (e.g. com.lorsalix.xxx.yyy and yyy). Non-full entrys are called
     * "bare".
     */
    protected boolean non_full;

    /**
     * Basic constructor.
     * 
     * @param name the name of the field in the map.
     * @param field the public field object.
     * @param non_full true if the entry is for the "bare" name.
     */
    protected FieldWrapper(String name, Field field, boolean non_full)
    {
      super(name, field);
      set_instance(field.getModifiers());
      declaring_class = field.getDeclaringClass();
      this.non_full = non_full;
    }

    /**
     * Allows fields through based on full/static flags.
     * 
     * @param flags the mapping flags.
     * @param trim base class of which elements should not be mapped (null means do not trim).
     * @return true if this element is selected for mapping.
     */
    protected boolean selected(int flags, Class trim)
    {
      // Bare entries always pass this check, and qualified ones need MSF_include_full. Example:
      // flags 3 keeps "x" but drops the qualified "x" entries.
      boolean ret_val = non_full || flags_set(flags, MSF_include_full);

      if(ret_val)
        ret_val = super.selected(flags, trim);

      return ret_val;
    }

    /**
     * Overridden to get the field's value on that forwhat's behalf.
     */
    public Object getValue()
    {
      Object ret_val = null;

      try
      {
        // Read failures are logged and yield null, so a null result does not by itself mean the
        // field holds null. For a static field, Field.get ignores the object.
        if(value != null)
          ret_val = ((Field)value).get(forwhat);
      }
      catch(Throwable t)
      {
        logError("Failed to access " + value + " on " + forwhat);
        logError(t);
      }

      return ret_val;
    }
  }

  /**
   * Wraps public method objects (with no arguments). This is a somewhat "protected" implementation to avoid recursion
   * on toString().
   */
  public class MethodWrapper extends Unchangeable
  {
    /**
     * Protects against some keymap.toString() recursion.
     */
    protected boolean unlocked;

    /**
     * Basic constructor.
     * 
     * @param name the name of the method.
     * @param method the no-argument public non-void method.
     */
    protected MethodWrapper(String name, Method method)
    {
      super(name, method);
      set_instance(method.getModifiers());
      declaring_class = method.getDeclaringClass();
      unlocked = true;
    }

    /**
     * Allows methods through based on flags.
     * 
     * @see ObjectEntry#selected selected
     */
    protected boolean selected(int flags, Class trim)
    {
      boolean ret_val = flags_set(flags, ObjectAsMap.MSF_include_methods);

      if(ret_val)
        ret_val = super.selected(flags, trim);

      return ret_val;
    }

    /**
     * Overridden to get the method's value on that forwhat's behalf.
     */
    public synchronized Object getValue()
    {
      Object ret_val = null;

      // This is the same monitor as the synchronized method, so the nested block takes no extra
      // lock.
      synchronized(this)
      {
        // A locked entry means a previous invocation chain is still running
        if(value != null)
        {
          // Monitors are reentrant, so a locked entry is seen only when the same thread reaches
          // this getValue again during the invocation. Other threads wait on the monitor instead.
          if(unlocked)
          {
            unlocked = false;
            try
            {
              // A null argument array is accepted for a zero-argument method.
              ret_val = ((Method)value).invoke(forwhat, null);
            }
            catch(Throwable t)
            {
              logError("Failed to access " + value + " on " + forwhat);
              logError(t);
            }
            finally
            {
              unlocked = true;
            }
          }
          else
          {
            logError("Recursion prevented on " + this + "; entry now removable.");
            // After a re-entry the call returns null and the entry stays removable. From then on
            // clear(), remove and the value views may drop this mapped method.
            removable = true;
          }
        }
      }

      return ret_val;
    }
  }

  /**
   * Map entries that can't be edited.
   */
  public class Unchangeable extends ObjectEntry
  {
    /**
     * Cached.
     */
    Class declaring_class;

    protected Unchangeable(Object key, Object value)
    {
      super(key, value);
      // Mapped members start non-removable; only MethodWrapper later sets removable, after a
      // re-entry.
      removable = false;
      declaring_class = null;
    }

    /**
     * Disabled by default.
     */
    public Object setValue(Object value)
    {
      throw new UnsupportedOperationException("ObjectAsMap Entry does not support 'setValue' operation on " + key);
    }

    /**
     * Checks for declaring class.
     */
    protected boolean member_of(Class candidate)
    {
      boolean ret_val = false;

      // isAssignableFrom is true when declaring_class is candidate itself or a superclass or
      // interface of it. Example: a trim of Logger excludes members declared in Logger and in
      // Object, such as getClass.
      if(declaring_class != null)
        ret_val = declaring_class.isAssignableFrom(candidate);

      return ret_val;
    }
  }

  /**
   * Wraps object "dynamic" values.
   */
  public class GetValueWrapper extends Unchangeable
  {
    /**
     * Basic constructor.
     * 
     * @param name the name of the property.
     */
    protected GetValueWrapper(String name)
    {
      super(name, null);
    }

    /**
     * Creates a duplicate object entry for the same name.
     */
    protected ObjectEntry dup()
    {
      return new GetValueWrapper((String)key);
    }

    /**
     * Overridden to get dynamic values.
     */
    public Object getValue()
    {
      return get_value(key.toString());
    }
  }

  /**
   * Wraps object entries. The nominal values are protected but getValue is always used to get the real value. This
   * class also implements value_equals() for finding an entry's value.
   */
  public class ObjectEntry implements Map.Entry
  {
    protected Object key;

    protected Object value;

    /**
     * Is not static.
     */
    protected boolean is_instance;

    /**
     * Entry is able to be removed.
     */
    protected boolean removable;

    /**
     * Basic constructor.
     * 
     * @param key the key of the entry.
     * @param value the value of the entry.
     */
    protected ObjectEntry(Object key, Object value)
    {
      this.key = key;
      this.value = value;
      // Plain entries count as instance members so they always pass the static check.
      is_instance = true;
      removable = true;
    }

    /**
     * Gets the key of the entry.
     * 
     * @return the key (may be null).
     */
    public Object getKey()
    {
      return key;
    }

    /**
     * Gets the value of the entry. Derived classes may wish to make it process-on-demand.
     * 
     * @return the value (may be null).
     */
    public Object getValue()
    {
      return value;
    }

    /**
     * Sets the value of the entry.
     * 
     * @param value the new value of the entry (may be null if the entry can be updated).
     * @return the previous value (the same as getValue()).
     */
    public Object setValue(Object value)
    {
      Object ret_val = this.value;
      this.value = value;
      return ret_val;
    }

    /**
     * Gets a reasonable toString when value is <code>this</code> thanks to ObjectAsMap's toString() implementation.
     */
    public String toString()
    {
      // This prints the raw Field or Method held in value rather than calling getValue, so
      // printing an entry never reads a field or invokes a method.
      String ret_val = getClass().getName() + "@" + hashCode() + "(key=" + key + ",value=" + value;
      if(removable)
        ret_val += ",removable";
      return ret_val + ")";
    }

    /**
     * Sets the instance flag based on the modifiers.
     * 
     * @param modifiers the modifiers of a Method or Field.
     */
    protected void set_instance(int modifiers)
    {
      is_instance = !Modifier.isStatic(modifiers);
    }

    /**
     * Allow a variety of situations through based on the flags set.
     * 
     * @param flags the mapping flags.
     * @param trim base class of which elements should not be mapped (null means do not trim).
     * @return true if this element is selected for mapping.
     */
    protected boolean selected(int flags, Class trim)
    {
      // Put entries and instance members pass the static check, while static members need
      // MSF_include_static. Trim then drops members whose declaring class is trim or one of its
      // supertypes.
      boolean ret_val = is_instance || flags_set(flags, MSF_include_static);
      if(ret_val && (trim != null))
        ret_val = !member_of(trim);
      return ret_val;
    }

    /**
     * Override to exclude elements belonging to a base class.
     */
    protected boolean member_of(Class candidate)
    {
      return false;
    }

    /**
     * Checks to see if there is a match on the value.
     * 
     * @param compare the value compare against the entry's.
     * @return true if this entry's value equals the compared-against value.
     */
    protected boolean value_equals(Object compare)
    {
      boolean ret_val = false;

      Object obj = getValue();

      if(obj == compare)
        ret_val = true;
      else
        if((obj != null) && obj.equals(compare))
          ret_val = true;

      return ret_val;
    }
  }
}
