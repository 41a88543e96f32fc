package com.lorsalix.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

//
// Read-only wrapper for another iterator.
//

public class ReadOnlyIterator
implements Iterator

{
  public static final String version_string =
  "$Id: ReadOnlyIterator.java,v 1.1 2007/06/12 21:31:05 devuser Exp $";
//
// An efficient implementation of read-only iterator
// over arrays.
//
  public static class ArrayIterator
  implements Iterator

  {
    protected Object array[];
    protected int index;
    protected int limit;
    public ArrayIterator( final Object array[],
                          final int index,
                          final int limit )

    {
      this.array = array;
      // A negative start is treated as 0 and the limit is capped at the array length. A start at
      // or past the limit gives an empty iterator. A null array throws here; the outer constructor
      // checks for it.
      this.index = (index > 0) ? index : 0;
      this.limit = (limit < array.length) ? limit : array.length;
    } // end of ArrayIterator( array, index, limit )
    public boolean hasNext()

    { return (index < limit); }

    public Object next()

    {
      if (index >= limit)
        throw new NoSuchElementException("Index "+index+" exceeds limit "+limit);
      // Array slots are read at next() time, so changes made to the array after construction are
      // seen.
      return array[index++];
    } // end of next()
    public void remove()

    {
      throw new UnsupportedOperationException("Read-only Iterator.");
    } // end of remove()
  } // end of public static class ArrayIterator

  protected Iterator iter;
//
// Constructor with no underlying iterator.
//
  public ReadOnlyIterator()

  {
    // The cast picks the Iterator overload; a bare null would match several constructors.
    this((Iterator)null);
  } // end of ReadOnlyIterator()

  public ReadOnlyIterator( final Iterator iter )

  { this.iter = iter; }

  public ReadOnlyIterator( final Collection c )
  { this((c != null) ? c.iterator() : null); }

  public ReadOnlyIterator( final Object array[] )
  { this(array,0,(array != null) ? array.length : 0); }

  public ReadOnlyIterator( final Object array[],
                           final int index,
                           final int limit )

  { this((array != null) ? new ArrayIterator(array,index,limit) : null); }

  public boolean hasNext()

  {
    boolean ret_val = false;
    // A missing underlying iterator behaves as an empty one.
    if (iter != null) ret_val = iter.hasNext();
    return ret_val;
  } // end of hasNext()

  public Object next()

  {
    if (iter == null)
      throw no_such_element_exception();
    return iter.next();
  } // end of next()
  /**
   * remove is never passed on, so the wrapped collection cannot be changed through this iterator.
   */
  public void remove()

  { throw unsuported_op_exception(); }

  protected NoSuchElementException no_such_element_exception()

  {
    return new NoSuchElementException("Iterator has no elements.");
  } // end of no_such_element_exception()

  protected UnsupportedOperationException unsuported_op_exception()

  {
    return new UnsupportedOperationException("Read-only Iterator.");
  } // end of unsupported_op_exception()
}
