/*
 * Keeps an ordered list of alias entries that map names to classes, with an optional parent table
 * searched when no local entry matches. Aliases can be added by Class, by class name (loaded with
 * Class.forName), or as ready-made entries, including subclasses of ObjectParsingClassMapEntry
 * built by reflection. classFromMap resolves a name through alias lookup first and only then
 * through Utilities.ClassFromName.
 */
package com.lorsalix.util;

import java.util.Iterator;
import java.util.Vector;

/**
* An association among three different ways to refer to an object class: 
* its complete name (e.g. com.lorsalix.util.DataBlock), its Class object, and 
* an alias name (e.g. DataBlock) see ObjectParsingClassMapEntry
*/
public class ObjectParsingClassMap
{
  public static final String version_string = "$Id: ObjectParsingClassMap.java,v 1.4 2007/03/28 21:53:46 jdoe Exp $";

  /**
   * Kept in insertion order; lookup returns the first match, so a later entry with a duplicate
   * name never shadows an earlier one.
   */
  private Vector map    = new Vector();
  /**
   * Null for a root table; otherwise searched after local entries miss.
   */
  private ObjectParsingClassMap parent;

  public ObjectParsingClassMap()
  {
    this(null);
  }

  public ObjectParsingClassMap(ObjectParsingClassMap parent)
  {
    this.parent = parent;
  }

  public void addAlias(String alias_name, String class_name)
  {
    addAlias(alias_name, class_name, null);
  }

  public void addAlias(String alias_name, String class_name, Class entry_class)
  {
    try
    {
      Class map_class = Class.forName(class_name);
      addAlias(alias_name, map_class, entry_class);
    }
    catch(Throwable t)
    {
      Logger.LogError(this, t);
    }
  }

  public void addAlias(String alias_name, Class map_class)
  {
    addAlias(alias_name, map_class, null);
  }

  /**
   * A null map_class is ignored with no log.
   */
  public void addAlias(String alias_name, Class map_class, Class entry_class)
  {
    if(map_class != null)
    {
      ObjectParsingClassMapEntry entry = null;
      // A null entry_class or the base class itself gives a plain entry built directly.
      if(entry_class == null || entry_class == ObjectParsingClassMapEntry.class)
      {
        entry = new ObjectParsingClassMapEntry(alias_name, map_class);
      }
      else if(ObjectParsingClassMapEntry.class.isAssignableFrom(entry_class))
      {
        // Built through Utilities.GetInstanceArgs with alias_name and map_class as arguments.
        entry = (ObjectParsingClassMapEntry)Utilities.GetInstanceArgs(entry_class, alias_name, map_class);
      }
      if(entry != null)
      {
        addAlias(entry);
      }
      else
      {
        // Reached when entry_class is not an entry subtype, or when reflective construction
        // returned null.
        Logger.LogError(this, "Invalid entry_class: "+entry_class+" for alias "+alias_name+" to class "+map_class);
      }
    }
  }

  synchronized public void addAlias(ObjectParsingClassMapEntry entry)
  {
    if(entry != null)
    {
      ObjectParsingClassMapEntry found = getAlias(entry.name);
      // Classes are compared by identity; the same name for the same class gives no warning, yet a
      // second entry is still added.
      if(found != null && found.map != entry.map)
      {
        Logger.LogWarning(new Throwable("New entry "+entry+" conflict with "+found));
      }
      map.add(entry);
    }
  }

  /**
   * During parent fallback this table's lock is held while the parent's is taken.
   */
  synchronized public ObjectParsingClassMapEntry getAlias(String class_name)
  {
    ObjectParsingClassMapEntry ret_val = null;

    ObjectParsingClassMapEntry entry;
    Iterator iter    = map.iterator();
    while(iter.hasNext())
    {
      entry = (ObjectParsingClassMapEntry)iter.next();
      if(entry.matches(class_name))
      {
        ret_val = entry;
        break;
      }
    }
    
    if(ret_val == null && parent != null) ret_val = parent.getAlias(class_name);

    return ret_val;
  }

  synchronized public Class classFromMap(String class_name)
  {
    Class ret_val = null;

    ObjectParsingClassMapEntry entry = getAlias(class_name);
    if(entry != null)
    {
      ret_val = entry.map;
    }
    else
    {
      ret_val = Utilities.ClassFromName(class_name);
    }

    return ret_val;
  }
}
