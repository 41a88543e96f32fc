/*
 * Keeps an ordered list of references together with named marks: positions, keyed by any object,
 * that shift as elements are inserted or removed. Every insertion route funnels into add_element
 * or add_from_array. These open room with add_space, fill it, and then call adjust_marks. Removal
 * routes other than clear first shift or truncate the array and then call adjust_marks, so marks
 * are adjusted against the reduced count. Each Mark is an inner object that reads the outer
 * elementCount, stores -1 to mean "the end", and moves by the rules of its down or up sense.
 */
package com.lorsalix.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ReferenceVectorWithMark extends ReferenceVector
{
  private static final long serialVersionUID = 3922982515112003181L;
  public static final String version_string = "$Id: ReferenceVectorWithMark.java,v 1.6 2007/05/04 22:53:17 jdoe Exp $";

  /**
   * A down mark follows the element it was set on: insertions at or before it push it up, and
   * removing that element moves it to the start of the removed range. A down mark set at the
   * current end keeps tracking the end.
   */
  public static final String SenseDown = "down"; // compared by identity (==)
  /**
   * An up mark stays put when an element is inserted exactly at its index, so the new element
   * lands under it; e.g. an up mark at 2 followed by add(2,x) still reports 2, now pointing at x.
   */
  public static final String SenseUp = "up"; // ditto

  /**
   * Holds one Mark per key, in creation order. It is null until the first set_mark and again after
   * clear_marks, so every reader checks for null.
   */
  protected Vector marks;

// *******************************************************************************
// * Modified default constructors (reset marks).
// *******************************************************************************

  public ReferenceVectorWithMark() { super(); init(); }

  public ReferenceVectorWithMark(int capacity) { super(capacity); init(); }

  public ReferenceVectorWithMark(int capacity, int increment) { super(capacity,increment); init(); }

  public ReferenceVectorWithMark(Collection c) { super(c); init(); }

// *******************************************************************************
// * Mark accessors.
// *******************************************************************************

  public synchronized void clear_marks()
  {
    // Drops all marks at once; the next set_mark creates a fresh vector.
    marks = null;
  }

  /**
   * Returns -1 for an unknown key; a mark that tracks the end reports the current elementCount
   * rather than -1.
   */
  public synchronized int get_mark(Object mark_key)
  {
    int ret_val = -1;
    Mark m = find_mark(mark_key);
    if( m != null ) {
      ret_val = m.get_index();
    }
    return ret_val;
  }

  /**
   * Null for an unknown key, otherwise the shared SenseDown or SenseUp constant.
   */
  public synchronized String get_mark_sense(Object mark_key)
  {
    String ret_val = null;
    Mark m = find_mark(mark_key);
    if( m != null ) {
      ret_val = m.get_sense();
    }
    return ret_val;
  }

  public synchronized void set_mark_down(Object mark_key, int index) throws ArrayIndexOutOfBoundsException
  {
    set_mark(mark_key,index,SenseDown);
  }

  public synchronized void set_mark_up(Object mark_key) throws ArrayIndexOutOfBoundsException
  {
    // For an up mark, elementCount is stored as a real number, so a later append does not move it:
    // with three elements the mark sits at 3, and after add(x) it points at x.
    set_mark(mark_key,elementCount,SenseUp); // up to just beyond last.
  }

  public synchronized void set_mark_up(Object mark_key, int index) throws ArrayIndexOutOfBoundsException
  {
    set_mark(mark_key,index,SenseUp);
  }

  /**
   * The valid range is 0..elementCount inclusive, since a mark may sit just past the last element.
   * A sense string equal to a constant but not identical is swapped for the constant, because Mark
   * compares senses with ==. Any other string is rejected. An existing mark for the key is moved
   * rather than duplicated.
   */
  public synchronized void set_mark(Object mark_key, int index, String sense) throws ArrayIndexOutOfBoundsException
  {
    if( (index < 0) || (index > elementCount) ) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    if( (sense != SenseDown) && (sense != SenseUp) ) {
      if( sense.equals(SenseDown) ) sense = SenseDown;
      else if( sense.equals(SenseUp) ) sense = SenseUp;
      else throw new IllegalArgumentException("Expected down or up found: \"" + sense + "\"");
    }
    Mark m = find_mark(mark_key);
    if( m == null ) {
      m = new Mark(mark_key);
      // Created new mark, add it to marks array.
      if( marks == null ) {
        marks = new Vector();
      }
      marks.add(m);
    }
    m.set_index(index,sense);
  }

  /**
   * Collects the keys of marks whose current index equals index; passing elementCount returns the
   * marks at or tracking the end. The result is an empty array, not null, when no mark matches.
   */
  public synchronized Object[] get_marks(int index) throws ArrayIndexOutOfBoundsException
  {
    if( (index < 0) || (index > elementCount) ) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    Vector temp = new Vector();
    if( marks != null ) {
      Iterator iter = marks.iterator();
      Mark m;
      int mark_index;
      while( iter.hasNext() ) {
        m = (Mark) iter.next();
        mark_index = m.get_index();
        if( mark_index == index ) {
          temp.add(m.mark_key);
        }
      }
    }
    return temp.toArray();
  }

// *******************************************************************************
// * Overridden element addition methods.
// *******************************************************************************

  public synchronized boolean addAll(Collection c)
  {
    // The convenience forms only supply elementCount as the insertion point, so appends go through
    // the same mark-shifting path as inserts.
    return addAll(elementCount, c);
  }

  public synchronized boolean add(Object element)
  {
    add(elementCount,element);
    return true;
  }

  public synchronized void addElement(Object element)
  {
    add(elementCount,element);
  }

  public void insertElementAt(Object element, int index)
  {
    add(index,element);
  }

  /**
   * An empty collection adds nothing, returns false and leaves the marks untouched.
   */
  public boolean addAll(int index, Collection c)
  {
    boolean ret_val = false;
    Object[] vec = c.toArray();
    if( (vec != null) && (vec.length > 0) ) {
      ret_val = add_from_array(index,vec);
    }
    return ret_val;
  }

  public void add(int index, Object element)
  {
    add_element(index,element);
  }

// *******************************************************************************
// * Overridden element removal methods.
// *******************************************************************************
  
  public synchronized Object remove(int index)
  {
    // Only existing elements can be removed, so unlike set_mark this rejects index elementCount.
    if( (index < 0) || (index >= elementCount) ) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    Object ret_val = elementData[index];
    // The gap is closed first so that elementCount is already reduced when marks move; a down mark
    // pushed past the new end becomes an end mark.
    del_space(index,1);
    adjust_marks(index,index+1,1,true);
    return ret_val;
  }

  public synchronized boolean remove(Object obj)
  {
    // Only the first equal element is removed; returns false when none is found.
    int index = indexOf(obj);
    boolean ret_val = (index >= 0);
    if( ret_val ) {
      remove(index);
    }
    return ret_val;
  }

  public boolean removeAll(Collection c)
  {
    // Each element of c removes at most one matching entry through remove(Object), so marks are
    // adjusted once per removal.
    Iterator iter = c.iterator();
    boolean ret_val = false;
    while( iter.hasNext() ) {
      if( remove(iter.next()) ) {
        ret_val = true;
      }
    }
    return ret_val;
  }

  public boolean removeElement(Object obj)
  {
    return remove(obj);
  }

  public void removeElementAt(int index)
  {
    remove(index);
  }

  /**
   * Walks from the end toward the front, counting a run of unwanted elements and deleting the
   * whole run when a kept element is reached. Lower indices therefore stay valid, and marks shift
   * once per run. E.g. for [A,x,y,B] retaining {A,B}: at i=0 ndel is 2, giving del_space(1,2) and
   * adjust_marks(1,3,2,true).
   */
  public synchronized boolean retainAll(Collection c)
  {
    boolean ret_val = false;
    int ndel = 0;
    for( int i = (elementCount-1); i >= 0; i-- ) {
      // keep if we'll contain.
      if( c.contains(elementData[i]) ) {
        if( ndel > 0 ) {
          // Non-contained element(s) between present i and previous
          // i.  Delete now.
          del_space(i+1,ndel);
          adjust_marks(i+1,i+1+ndel,ndel,true);
          ndel = 0;
          ret_val = true;
        }
      }
      else {
        ndel += 1;
      }
    }
    if( ndel > 0 ) {
      // Non-contained element(s) need deleting at beginning
      del_space(0,ndel);
      adjust_marks(0,ndel,ndel,true);
      ret_val = true;
    }
    return ret_val;
  }

  public synchronized void setSize(int newSize)
  {
    // Growing makes prior-newSize zero or negative, which adjust_marks ignores; shrinking reports
    // the cut range [newSize, prior) as removed.
    int prior = elementCount;
    super.setSize(newSize);
    adjust_marks(newSize,prior,(prior-newSize),true);
  }

  public void removeAllElements()
  {
    clear();
  }

  public synchronized void clear()
  {
    // Marks are adjusted while elementCount still holds the old size, so every mark not tracking
    // the end moves to 0. End marks (-1) are left alone and report 0 once the count is reset.
    adjust_marks(0,elementCount,elementCount,true);
    for( int i = 0; i < elementCount; i++ ) {
      elementData[i] = null;
    }
    elementCount = 0;
  }

  public synchronized void remove(int index_start, int index_end, Collection to)
  {
    super.remove(index_start,index_end,to);
    // The superclass does the removal; marks are then shifted over the same range.
    adjust_marks(index_start,index_end,(index_end-index_start),true);
  }

  protected void removeRange(int fromIndex, int toIndex)
  {
    // Passes null as the collection so range removal still adjusts marks.
    remove(fromIndex,toIndex,null);
  }

// *******************************************************************************
// * Basic implementation of add/delete/adjust methods.  These are
// * presumed to be pretty low level and will be called from (or at
// * least NOT called prior to) the various array fix-up methods.
// *******************************************************************************

  protected void init()
  {
    // Runs in every constructor after the superclass is built, so marks start absent.
    marks = null;
  }

  protected synchronized void add_element(int index, Object element)
  {
    // Uses the same inclusive range as set_mark: index elementCount appends.
    if( (index < 0) || (index > elementCount) ) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    add_space(index,1);
    elementData[index] = element;
    // Reported as the addition of one slot at index: down marks at or after it move up by one, up
    // marks only when strictly after it.
    adjust_marks(index,index+1,1,false);
  }

  /**
   * Opens vec.length slots at once and shifts the marks a single time for the whole block.
   */
  protected synchronized boolean add_from_array(int index, Object[] vec)
  {
    if( (index < 0) || (index > elementCount) ) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    add_space(index,vec.length);
    for( int i = 0; i < vec.length; i++ ) {
      elementData[index+i] = vec[i];
    }
    adjust_marks(index,index+vec.length,vec.length,false);
    return true;
  }

  /**
   * Relies on super.setSize raising elementCount to prior+num. Copies from the top down so
   * overlapping slots are read before they are overwritten; e.g. with 3 elements, index 1 and num
   * 2 it does data[4]=data[2], then data[3]=data[1]. The opened slots keep stale references until
   * the caller fills them.
   */
  protected synchronized void add_space(int index, int num)
  {
    int move = (elementCount - index);
    int prior = elementCount; // FINAL VALUE FOR COPYING.
    super.setSize(elementCount + num); // RESIZE ARRAY.
    if( move > 0 ) {
      // There's elements at index (now index+num) that have to be
      // moved to higher slots.
      for( int i = 1; i <= move; i++ ) {
        // Move is number of slots to move up.  So i=1, is last slot
        // to move to last slot.  i=move is first slot (at old index)
        // to move to index+move slot.
        elementData[elementCount-i] = elementData[prior-i];
      }
    }
  }

  /**
   * No bounds check; callers validate first. Copying upward from index is safe because each source
   * lies above its destination. E.g. with 5 elements, index 1 and num 2, it moves data[3] and
   * data[4] down, drops the count to 3 and nulls slots 3 and 4.
   */
  protected synchronized void del_space(int index, int num)
  {
    int end = (index + num);
    int move = (elementCount - end);
    for( int i = 0; i < move; i++ ) {
      // Shift following elements down over the deleted slots.
      elementData[index+i] = elementData[end+i];
    }
    elementCount -= num;
    for( int i = 0; i < num; i++ ) {
      // Clear the vacated slots.
      elementData[elementCount+i] = null;
    }
  }

  /**
   * Linear search in creation order using Mark.matches; returns null when there are no marks or
   * none match.
   */
  protected Mark find_mark(Object mark_key)
  {
    Mark ret_val = null;
    if( marks != null ) {
      Iterator iter = marks.iterator();
      Mark candidate;
      while( iter.hasNext() ) {
        candidate = (Mark) iter.next();
        if( candidate.matches(mark_key) ) {
          ret_val = candidate;
          break;
        }
      }
    }
    return ret_val;
  }

  /**
   * Ignores non-positive counts and empty or inverted ranges, so growth reported through setSize
   * does nothing. Otherwise it bumps modCount by num and lets each mark apply its own sense rules.
   */
  protected synchronized void adjust_marks(int ix_low, int ix_high, int num, boolean removed)
  {
    if( (num > 0) && (ix_low < ix_high) ) {
      modCount += num;
      if( marks != null ) {
        Iterator iter = marks.iterator();
        Mark m;
        while( iter.hasNext() ) {
          m = (Mark) iter.next();
          m.adjust_mark(ix_low,ix_high,num,removed);
        }
      }
    }
  }

// *******************************************************************************
// * LOCAL CLASSES:
// *******************************************************************************

  public class Mark
  {
    protected Object mark_key;
    /**
     * A value of -1 means the mark tracks the end; get_index then reports the outer elementCount.
     */
    protected int index;
    protected String sense;

    public Mark(Object mark_key)
    {
      this.mark_key = mark_key;
      index = -1;
      sense = null;
    }

    /**
     * Identical keys match, including two nulls; otherwise a null on either side fails and equals
     * decides.
     */
    public boolean matches(Object test_key)
    {
      boolean ret_val = false;
      if( mark_key == test_key ) {
        ret_val = true;
      }
      else if( mark_key != null ) {
        if( test_key != null ) {
          ret_val = mark_key.equals(test_key);
        }
      }
      return ret_val;
    }

    /**
     * new_sense must be one of the constants, which set_mark ensures, because the test below
     * compares with ==.
     */
    public void set_index(int new_index, String new_sense)
    {
      sense = new_sense;
      index = new_index;
      // A down mark at the end of the vector tracks the end (-1).
      if( (sense == SenseDown) && (new_index == elementCount) ) {
        index = -1;
      }
    }

    public int get_index()
    {
      return ((index < 0) ? elementCount : index);
    }

    public String get_sense()
    {
      return sense;
    }

    /**
     * Marks at -1 and marks below ix_low never move. On removal, a down mark inside [ix_low,
     * ix_high) goes to ix_low and becomes an end mark if that lies at or past the new count; an up
     * mark at or below ix_high goes to ix_low. On insertion, a down mark at ix_low moves up while
     * an up mark there stays. E.g. a down mark at 3 followed by remove(1) gives
     * adjust(1,2,1,true), so the mark becomes 2.
     */
    public void adjust_mark(int ix_low, int ix_high, int num, boolean removed)
    {
      if( (index >= 0) && (index >= ix_low) && (num > 0) ) {
        if( sense == SenseDown ) {
          if( removed ) {
            if( index >= ix_high ) {
              index -= num;
            }
            else {
              // Removed range covered the mark; move to its start.
              index = ix_low;
            }
            if( index >= elementCount ) {
              // Beyond truncated array value.
              index = -1;
            }
          }
          else { // Added
            index += num;
          }
        }
        else { // SenseUp
          if( removed ) {
            if( index > ix_high ) {
              index -= num;
            }
            else {
              // Restricted to range.
              index = ix_low;
            }
          }
          else { // Added
            if( index > ix_low ) {
              index += num;
            }
          }
        }
        // Any result past the outer count is logged with a stack trace and clamped to
        // elementCount.
        if( index > elementCount ) {
          Logger.LogError("Mark for "+mark_key+" index "+index+
                    " exceeds size "+elementCount+
                    "adjust_mark("+ix_low+","+ix_high+","+num+","+removed+")");
          Logger.LogError(new Throwable("mark failure; corrected."));
          index = elementCount;
        }
      }
    }
  }

// *******************************************************************************
// * Test code, main method follows:
// *******************************************************************************

  public static void main(String[] argv)
  {
    // Manual demonstration: each dump prints the elements with their marks, and correctness is
    // judged by reading the output, since no result is checked.
    ReferenceVectorWithMark vec = new ReferenceVectorWithMark();
    System.out.println("First example, 'down' sense.   ------------------------------");
    vec.add("A");
    vec.add("B");
    vec.add("C");
    vec.set_mark_down("mark",0);
    dump_vec(vec," set mark, index 0");
    vec.add(1,"D");
    dump_vec(vec," add D, index 1");
    vec.add(0,"E");
    dump_vec(vec," add E, index 0");
    vec.remove("C");
    dump_vec(vec," remove C");
    vec.remove("A");
    dump_vec(vec," remove A");
    vec.remove("E");
    dump_vec(vec," remove E");
    vec.add(0,"F");
    dump_vec(vec," add F, index 0");
    vec.remove("B");
    dump_vec(vec," remove B");
    vec.remove("D");
    dump_vec(vec," remove D");
    vec.add(1,"G");
    dump_vec(vec," add G, index 1");
    System.out.println("Second example, 'up' sense.   ------------------------------");
    vec.clear();
    vec.add("A");
    vec.add("B");
    vec.add("C");
    // Reuses the key "mark", so the mark left from the first example is changed to up rather than
    // a second one being added.
    vec.set_mark_up("mark",2);
    dump_vec(vec," set mark, index 2");
    vec.add(0,"D");
    dump_vec(vec," add D, index 0");
    vec.add(4,"E");
    dump_vec(vec," add E, index 4");
    vec.remove("C");
    dump_vec(vec," remove C");
    vec.remove("E");
    dump_vec(vec," remove E");
    vec.remove("B");
    dump_vec(vec," remove B");
    vec.add(2,"F");
    dump_vec(vec," add F, index 2");
    vec.add(3,"G");
    dump_vec(vec," add G, index 3");
    // index 3 is now last.
    vec.add(2,"H");
    dump_vec(vec," add H, index 2");
    // Exacting test.
    test_with_sense(vec,SenseDown);
    test_with_sense(vec,SenseUp);
  }

  private static void test_with_sense(ReferenceVectorWithMark vec, String sense)
  {
    System.out.println("Additional test with '"+sense+"' sense.   ------------------------------");
    // Clears both elements and marks so each run starts empty.
    vec.clear();
    vec.clear_marks();
    // On the empty vector index 0 equals elementCount, so a down mark becomes an end mark that
    // follows appends, while an up mark is fixed at 0.
    vec.set_mark("0",0,sense);
    vec.add("A1");
    vec.set_mark("1",0,sense);
    vec.add("B1");
    vec.set_mark("2",1,sense);
    vec.add("C1");
    vec.set_mark("3",2,sense);
    vec.add("D1");
    vec.add(0,"A0");
    vec.add(2,"B0");
    vec.add(4,"C0");
    vec.add(6,"D0");
    vec.set_mark("4",7,sense);
    dump_vec(vec);
    vec.remove("A1");
    vec.remove("FOO1");
    vec.remove("C1");
    dump_vec(vec);
    vec.remove(0);
    vec.remove(vec.size()-1);
    vec.remove(2);
    dump_vec(vec);
    vec.remove(1);
    dump_vec(vec);
    vec.add(0,"A1");
    vec.add(0,"A0");
    vec.add("Z1");
    vec.add("Z2");
    vec.add("Z3");
    dump_vec(vec);
    // Test iterator remove at indices 1 and 3.
    Iterator iter = vec.iterator();
    int index = 0;
    while( iter.hasNext() ) {
      iter.next();
      if( (index == 1) || (index == 3) ) iter.remove();
      index += 1;
    }
    dump_vec(vec);
  }

  private static void dump_vec(ReferenceVectorWithMark vec)
  {
    dump_vec(vec,"");
  }

  /**
   * Lists each element with the keys and senses of the marks at its index, then any marks at
   * size(), the end position.
   */
  private static void dump_vec(ReferenceVectorWithMark vec, String add)
  {
    System.out.println("Dump of vec, hash-code="+vec.hashCode()+add);
    Iterator iter = vec.iterator();
    Object[] ms;
    String sense;
    int index = 0;
    while( iter.hasNext() ) {
      System.out.print("  vec["+index+"]: "+iter.next());
      ms = vec.get_marks(index);
      for( int i = 0; i < ms.length; i++ ) {
        sense = vec.get_mark_sense(ms[i]);
        System.out.print(" <<"+ms[i]+"("+sense+")");
      }
      System.out.println("");
      index += 1;
    }
    ms = vec.get_marks(vec.size());
    if( ms.length > 0 ) {
      System.out.print("  end-of-vec");
      for( int i = 0; i < ms.length; i++ ) {
        sense = vec.get_mark_sense(ms[i]);
        System.out.print(" <<"+ms[i]+"("+sense+")");
      }
      System.out.println("");
    }
    System.out.println(""); // trailing blank line.
  }
}
