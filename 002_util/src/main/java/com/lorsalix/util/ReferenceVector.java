package com.lorsalix.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

//
// A Vector with lookup and removal by reference
// equality instead of value equality.
//
public class ReferenceVector
extends Vector

{
  /**
   * A fixed value keeps the serialized form compatible after recompiling.
   */
  private static final long serialVersionUID = -7495971865620362212L;

  public static final String version_string =
  "$Id: ReferenceVector.java,v 1.8 2007/05/01 18:28:26 devuser Exp $";

  public ReferenceVector() 
  {
    super();
  }

  public ReferenceVector(int initialCapacity) 
  {
    super(initialCapacity);
  }

  public ReferenceVector(int initialCapacity, int capacityIncrement) 
  {
    super(initialCapacity, capacityIncrement);
  }

  public ReferenceVector(Collection c) 
  {
    super(c);
  }
  public synchronized int find_reference( final Object o )

  {
    // Uses == so equal but distinct objects are not matched. A null argument finds the first null
    // slot.
    for (int i=0; (i < elementCount); i++)
    { if (elementData[i] == o) return i; }
    return -1;
  } // end of find_reference( o )

  public synchronized boolean remove_reference( final Object element )

  {
    int index = find_reference(element);
    if (index >= 0)
    {
      // The int overload removes by position, avoiding Vector.remove(Object), which matches by
      // equals.
      remove(index);
      return true;
    } // end of block where element was found
    return false;
  } // end of remove_reference( element )

  public synchronized boolean remove_references( final Collection c )
  { return remove_references(c.iterator()); }

  public synchronized boolean remove_references( final Iterator iterator )
  { boolean retVal = false;
    // Each input element removes at most one occurrence. Returns true if anything was removed.
    while (iterator.hasNext())
    { if (remove_reference(iterator.next()))
        retVal = true;
    } // end of elements iteration
    return retVal;
  } // end of remove_references( iterator )

//
// Move elements between start_index (inclusive)
// and end_index (exclusive)
// to another collection.
//
  public synchronized void remove( final int index_start, 
                                   final int index_end, 
																	 final Collection to )

  {
    // Invalid or empty ranges are ignored silently. With 5 elements, remove(1,3,to) adds elements
    // 1 and 2 to to, shifts 3 and 4 down to 1 and 2, and leaves a count of 3. A null to just
    // discards them.
    if ((0 <= index_start) &&
        (index_start < index_end) &&
        (index_end <= elementCount))
    { int num_removed = index_end - index_start;
      for (int i=index_start; (i < elementCount); i++)
      { if ((i < index_end) && (to != null))
          to.add(elementData[i]);
        int move_index = i + num_removed;
        if (move_index < elementCount) elementData[i] = elementData[move_index];
        else elementData[i] = null;
      }
      elementCount = elementCount - num_removed;
    } // end of block where indices are valid
  } // end of remove( index_start, index_end, to )

  public synchronized void clear()
  {
    super.clear();
  }
} // end of public class ReferenceVector
