package com.lorsalix.util;

import java.util.Comparator;
import java.util.Map;

/**
* A container class which will always be kept in sorted order.
* 
* This class embeds the calls to the Comparator object supplied by the user so
* that the container will always be sorted. Calls which would break the 
* ordering of the list are overridden to throw an UnsupportedOperationException.
* 
* If the Comparator returns 0 for the comparison, the two elements are merged:
* the OrderedVectorMerge is called if it is non-null, otherwise the new
* element replaces the one in the list.
*/
public class OrderedVector extends ReferenceVector implements DeepCloneable
{
  public static final String version_string = "$Id: OrderedVector.java,v 1.7 2007/04/27 16:15:54 jdoe Exp $";

  private static final long serialVersionUID = -2232264019414019593L;
  protected Comparator order;
  protected OrderedVectorMerge merger;
  
  public OrderedVector()
  {
    this(null, null);
  }
  
  public OrderedVector(Comparator order, OrderedVectorMerge merger)
  {
    // A null comparator is replaced so order is never null.
    this.order = (order == null ? GeneralCompare.GlobalInstance : order);
    this.merger = merger;
  }
  
  public synchronized Comparator get_order()
  {
    return order;
  }
  
  public synchronized OrderedVectorMerge get_merger()
  {
    return merger;
  }
  
  public synchronized void set_order(Comparator order, OrderedVectorMerge merger)
  {
    if(order == null) order = GeneralCompare.GlobalInstance;
    
    this.merger = merger;

    // This is a reference comparison, so the list is re-sorted only for a different comparator
    // object. The merger is set first, so elements that the new order finds equal are merged by
    // the new merger while re-adding.
    if(this.order != order)
    {
      this.order = order;
      if(elementCount > 0)
      {
        Object list[] = toArray();
        clear();
        for(int i = 0; i < list.length; i++)
        {
          add(list[i]);
        }
      }
    }
  }

  /**
   * Returns false when element is null or the merger returned null; in both cases the list is
   * unchanged.
   */
  public synchronized boolean add(Object element)
  {
    Object result = merge(element);
    return (result != null);
  }

  /**
   * An equal element is replaced in place by the merge result, so that result must compare equal
   * to it or the ordering breaks. Returns the object now stored, or null if nothing changed.
   */
  public synchronized Object merge(Object element)
  {
    if(element == null) return null;

    Found f = locate(element);
    Object retVal = element;
    if(f.found != null)
    {
      retVal = merge_objects(f.found, element);
      if(retVal != null)
      {
        super.set(f.index, retVal);
      }
    }
    else
    {
      super.add(f.index, retVal);
    }
    
    return retVal;
  }
  
  public synchronized Object get(Object element)
  {
    Object retVal = null;

    if(element != null)
    {
      Found f = locate(element);
      retVal = f.found;
    }
    
    return retVal;
  }
  
  public synchronized boolean remove(Object element)
  {
    boolean retVal = false;

    if(element != null)
    {
      Found f = locate(element);
      if(f.found != null)
      {
        remove(f.index);
        retVal = true;
      }
    }
    
    return retVal;
  }

  public synchronized int indexOf(Object element)
  {
    int retVal = -1;

    if(element != null)
    {
      Found f = locate(element);
      if(f.found != null)
      {
        retVal = f.index;
      }
    }
    
    return retVal;
  }
  
  /**
  * Create a new OrderedVector with the same order and merger, holding deep
  * clones of the elements of this one.
  */
  public Object deep_clone(Map ref_map)
    throws Exception
  {
    OrderedVector new_reference = new OrderedVector(this.order, this.merger);
    // The vector is registered before its elements are cloned, so elements that refer back to it
    // resolve to the new copy.
    ref_map.put(this, new_reference);

    for(int i = 0; i < elementCount; i++)
    {
      // Appends without comparing, which keeps the order only if the clones compare like the
      // originals.
      new_reference.bypass_add(Utilities.DeepClone(elementData[i], ref_map));
    }

    return new_reference;
  }

  /**
   * Inserting at a chosen position could break the sort order.
   */
  public synchronized void add(int index, Object element)
  {
    not_supported("add (int index, Object element)");
  }
  
  public Object set(Object element, int index)
  {
    not_supported("set (Object element, int index)");
    
    // never returns
    return null;
  }
  
  public synchronized Object set(int index, Object element)
  {
    not_supported("set (int index, Object element)");
    
    // never returns
    return null;
  }
  
  public synchronized void setElementAt(Object element, int index)
  {
    not_supported("setElementAt (Object element, int index)");
  }
  
  protected void not_supported(String method)
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException("Method violates ordering: "+method);
  }
  
  protected class Found
  {
    public int    index = 0;
    public Object found = null;
  }
  
  /**
  * Binary search for the element. If no equal element is found, index is
  * left at the position where the element should be inserted.
  */
  protected synchronized Found locate(Object element)
  {
    Found f = new Found();
    
    int ix_low = 0,
        ix_high = elementCount - 1;

    int compare;
    while(ix_low <= ix_high)
    {
      // This is a binary search. On a miss, index ends at the insertion point. For [10,20,30] and
      // 25: 20<25 sets low=2; 30>25 sets high=1; the loop stops with index 2, before 30. For an
      // empty list, index is 0.
      f.index = (ix_low+ix_high) / 2;
      f.found = elementData[f.index];
      compare = order.compare(f.found, element);
      if(compare == 0)
      {
        break;
      }
      else
      {
        f.found = null;
        if(compare < 0)
        {
          // The increment moves index past the smaller element, so it is the insertion point if
          // the loop ends here.
          ix_low = ++f.index;
        }
        else
        {
          ix_high = f.index-1;
        }
      }
    }
    
    return f;
  }
  
  /**
   * Skips ordering and merging, so the caller must add elements in sorted order.
   */
  protected synchronized void bypass_add(Object element)
  {
    super.add(element);
  }

  protected synchronized void bypass_add(int index, Object element)
  {
    super.add(index, element);
  }

  /**
  * Allows the user to specify how duplicate entries should be handled.
  * 
  * If a duplicate is found and there is a merger object, 
  * OrderedVectorMerge.merge_objects is called to decide which object 
  * should be used.
  * 
  * The default implementation is for the new element to replace the old one.
  * 
  * If null is returned, the list is left unchanged.
  * 
  * @param oList         Object currently in the list.
  * @param oAdd          Object to add.
  * 
  * @return              Object to put in the list.
  */
  protected synchronized Object merge_objects(Object oList, Object oAdd)
  {
    Object retVal = oAdd;
    if(merger != null)
    {
      retVal = merger.merge_objects(oList, oAdd);
    }
    
    return retVal;
  }
}
