/*
 * A name-to-class pair used by ObjectParsingClassMap. matches decides whether a looked-up name
 * refers to this entry, equals compares by name through matches, and toString shows both parts.
 */
package com.lorsalix.util;

/**
* Class matching is case-sensitive. The method, matches, is provided so that
* subclasses can supply more sophisticated matching.
*/
public class ObjectParsingClassMapEntry
{
  public static final String version_string = "$Id: ObjectParsingClassMapEntry.java,v 1.4 2007/04/27 16:15:54 jdoe Exp $";

  public Class  map;
  public String name;

  public ObjectParsingClassMapEntry(String name, Class map)
  {
    this.map  = map;
    this.name = name;
  }

  public boolean matches(String class_name)
  {
    // Exact, case-sensitive comparison; a null class_name gives false.
    return name.equals(class_name);
  }

  /**
   * Only the name counts, through matches, so a subclass that widens matches also widens equals;
   * the mapped class is ignored.
   */
  public boolean equals(Object value)
  {
    boolean ret_val = false;

    if(value != null)
    {
      if(value instanceof ObjectParsingClassMapEntry)
      {
        ret_val = matches(((ObjectParsingClassMapEntry)value).name);
      }
      else
      {
        ret_val = matches(value.toString());
      }
    }

    return ret_val;
  }

  public String toString()
  {
    // Uses the runtime class name, so subclass entries show their own type.
    return getClass().getName()+"(name="+name+",class="+map.getName()+")";
  }
}
