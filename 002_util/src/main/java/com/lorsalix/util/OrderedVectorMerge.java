package com.lorsalix.util;

/**
* Classes implementing this interface are intended to be used with the
* OrderedVector class for a callback to handle duplicates.
* 
* @see OrderedVector#set_order
*/
public interface OrderedVectorMerge
{
  public static final String version_string = "$Id: OrderedVectorMerge.java,v 1.3 2007/04/27 16:15:54 jdoe Exp $";
  /**
   * Returns the object to store in place of oList, or null to leave the list unchanged. The result
   * should compare equal to oList under the vector's order.
   */
  public Object merge_objects(Object oList, Object oAdd);
}
