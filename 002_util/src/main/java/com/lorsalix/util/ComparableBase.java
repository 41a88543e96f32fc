package com.lorsalix.util;

/**
 * Equality is defined by compareTo, so equals is true exactly when compareTo returns 0.
 */
public abstract class ComparableBase
  implements Comparable
{
  public static final String version_string =
    "$Id: ComparableBase.java,v 1.3 2007/04/27 16:15:50 devuser Exp $" ;

  public ComparableBase() { }

  public boolean equals(Object that)
  {
    return (this.compareTo(that) == 0) ;
  }

  // Equality is decided by compareTo in subclasses, so the base hash must be the same
  // for every instance. Subclasses may override it with a hash matching their comparison.
  public int hashCode()
  {
    return 0 ;
  }

  public int compareTo(Object that)
  {
    int retVal = 0 ;

    // Null sorts below every instance. It is handled here because classCompareTo calls
    // that.getClass().
    if (that == null)
      retVal = 1 ;
    else if (that == this)
      retVal = 0 ;
    else
      retVal = compareWith(that) ;

    return retVal ;
  }

  /**
   ***    Override this method to provide default class partitioning.
   ***    The superclass simply compares the elements after first
   ***    verifying that the 'that' element's class is related to
   ***    'this' element's class.
   **/

  protected int compareWith(Object that)
  {
    int retVal = classCompareTo(that) ;
    if (retVal == 0)
      retVal = compareWithSameClass(that) ;
    return retVal ;
  }

  /**
   ***    Override this method to define the real element comparison.
   ***    This method will not be called until it is determined that
   ***    'that' and 'this' are related by the implements or extends
   ***    relation.
   **/

  protected int compareWithSameClass(Object that)
  {
    throw new UnsupportedOperationException(
      getClass().getName() + " did not override compareWithSameClass() method") ;
  }

  /**
   ***    classCompareTo(that)    returns 0 if 'that' is an instance of
   ***                            this element's class or a subclass.
   ***    Otherwise the class names are compared to determine whether
   ***    this element is less than or greater than 'that'.
   **/

  public int classCompareTo(Object that)
  {
    int retVal = 0 ;
    Class this_class = this.getClass() ;
    Class that_class = that.getClass() ;

    // This is not symmetric: a base instance compared with a subclass instance goes on to
    // compareWithSameClass, but the reverse order compares class names.
    if (this_class.isAssignableFrom(that_class))
      return 0 ;

    String this_name = this_class.getName() ;
    String that_name = that_class.getName() ;

    retVal = this_name.compareTo(that_name) ;

    return retVal ;
  }

  /**
   * Compares signed bytes up to the shorter length, and the first differing byte decides. Only
   * when one array is a prefix of the other does the shorter one sort first, e.g. {1,2} vs {1,2,0}
   * gives -1.
   */
  public static int CompareBytes(byte[] v1,byte[] v2)
  {
    int retVal = 0 ;
    int lenCompare = v1.length ;
    if (lenCompare > v2.length){
      lenCompare = v2.length ;
      retVal = 1 ;
    } else if (lenCompare < v2.length){
      retVal = -1 ;
    }
    for (int i=0; i<lenCompare; i++){
      if (v1[i] < v2[i])
        return -1 ;
      else if (v1[i] > v2[i])
        return 1 ;
    }
    return retVal ;
  }

  public static int CompareBytesUnsigned(byte[] v1,byte[] v2)
  {
    int retVal = 0 ;
    int lenCompare = v1.length ;
    if (lenCompare > v2.length){
      lenCompare = v2.length ;
      retVal = 1 ;
    } else if (lenCompare < v2.length){
      retVal = -1 ;
    }
    for (int i=0; i<lenCompare; i++){
      if (v1[i] == v2[i]) continue ;
      // Negative bytes map to 128..255, e.g. (byte)-1 becomes 255, which sorts above 127.
      int this_val = ((v1[i] < 0) ? (256 + (int)v1[i]) : (int)v1[i]) ;
      int that_val = ((v2[i] < 0) ? (256 + (int)v2[i]) : (int)v2[i]) ;
      return (this_val < that_val) ? -1 : 1 ;
    }
    return retVal ;
  }

}
