package com.lorsalix.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** A generic class to compare objects.
  *
  * This is a base class path compare objects.  The aim here is to allow
  * complex objects to be compared.  This is not limited to java beans and 
  * java.lang.Comparable objects.  This could be three dimensional arrays of
  * maps containing keys, values of sets.
  * 
  * Some assumptions are made when objects are compared.  For example when a
  * map is compared it is assumed that the keys are the same.
  * 
  * Some classes of object cannot be compared with this class (e.g.
  * java.lang.Class objects).  This is because different instances representing
  * the same class but created using different classloaders may give the same
  * value from hashCode().
  */
public class GeneralCompare implements Comparator
{

    // Constant for version string
    public static final String version_string = "$Id: GeneralCompare.java,v 1.8 2007/04/27 16:15:51 jsmith Exp $";
  
    // GlobalInstance is constant
    public static final GeneralCompare GlobalInstance = new GeneralCompare();


    /**
     * Comparator view of the static Compare, so an instance can order a TreeSet or a sort.
     */
    public int compare(Object o1, Object o2)
    {
        return Compare(o1, o2);
    }
    
    /** Compare two objects.
      *
      * @param o1 An object to be compared.
      * @param o2 An object to be compared.
      * @return negative integer, zero, or a positive integer
      * as the first argument is less than, equal to, or greater than
      * the second.
      */
    public static int Compare(Object o1, Object o2)
    {
        // check for nulls
        if (o1 == null)
        {
            // Null sorts before every non-null value, and two nulls are equal.
            return o2 == null ? 0 : -1;
        }
        if (o2 == null)
        {
            return 1;
        }
        
        int retVal;
        
        // Classes must be the same.
        Class o1_class = o1.getClass();
        Class o2_class = o2.getClass();
        // Different classes order by class name, not by value: Integer 5 against Long 1 gives a
        // negative result, since "java.lang.Integer" < "java.lang.Long".
        if (!o1_class.equals(o2_class))
        {
            // Do the best that can be done and try to compare classnames
            retVal = o1_class.getName().compareTo(o2_class.getName());
        }

        else if (o1 instanceof Comparable)
        {
            // java.lang.Comparables take precendence.
            Comparable comp = (Comparable) o1;
            // Comparable is tried before arrays, maps and collections, so a Comparable collection
            // keeps its own ordering.
            retVal = comp.compareTo(o2);
        }

        else if (o1 instanceof Object[])
        {
            Object[] o1_vec = (Object[])o1;
            Object[] o2_vec = (Object[])o2;
            // int lengths widen to the long overload. A shorter array orders first whatever its
            // contents.
            retVal = GeneralCompare.Compare(o1_vec.length, o2_vec.length);
            if (retVal == 0)
            {
                // same length.  compare values
                for (int i = 0; i < o1_vec.length; i++)
                {
                    retVal = Compare(o1_vec[i], o2_vec[i]);
                    if (retVal != 0)
                    {
                        break;
                    }
                }
            }
        }
        
        else if (o1 instanceof Map)
        {
            Map o1_map = (Map)o1;
            Map o2_map = (Map)o2;
            
            // NOTE.  Assumption here is that keys are the same!!!!
            retVal = GeneralCompare.Compare(o1_map.keySet(), o2_map.keySet());
            if (retVal == 0)
            {
                // same keys.  compare values
                
                // The assumption here is that keys are all the same!
                for (Iterator it_key = o1_map.entrySet().iterator(); it_key.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)it_key.next();
                    Object key = entry.getKey();
                    retVal = Compare(entry.getValue(), o2_map.get(key));
                    if (retVal != 0)
                    {
                        break;
                    }
                }
            }
        }
        
        else if (o1 instanceof Set)
        {
            // Set is tested before Collection so that sets compare independent of iteration order.
            retVal = Compare((Set)o1, (Set) o2);
        }
        
        else if (o1 instanceof Collection)
        {
            retVal = Compare((Collection)o1, (Collection)o2);
        }
            
        else
        {
            // Only hashCode decides here. Two objects with equal hash codes compare as 0.
            Logger.LogWarning(new StringBuffer().
                  append("Using hash codes to compare ").
                  append(o1).
                  append(" with ").
                  append(o2).
                  toString());
            // Fall back to comparing hash codes.
            retVal = Compare(o1.hashCode(), o2.hashCode());
        }
        
        return retVal;
    }


    /** Compare two sets of objects.
      *
      * @param c1 An object to be compared.
      * @param c2 An object to be compared.
      * @return negative integer, zero, or a positive integer
      * as the first argument is less than, equal to, or greater than
      * the second.
      */
    public static int Compare(Set c1, Set c2)
    {
        // Sizes decide first. Equal-sized sets are compared element by element in sorted order.
        int retVal = Compare(c1.size(), c2.size());
        if (retVal == 0)
        {
            // Sets are in random order.  We need to iterate through and
            // compare sorted lists.

            // Get iterator from sorted list
            Iterator it1 = SortedIterator(c1);
            Iterator it2 = SortedIterator(c2);
            
            while (it1.hasNext() && it2.hasNext())
            {
                // recurse down further
                retVal = Compare(it1.next(), it2.next());
                if (retVal != 0)
                {
                    break;
                }
            }
            
        }
        return retVal;
    }

    /** return sorted iterator of collection.
      *
      * Returns sorted iterator of collection.
      */
    public static Iterator SortedIterator(Collection c)
    {
        // Elements that compare as 0 with each other are kept once in the sorted copy.
        TreeSet sorted_set = new TreeSet(GlobalInstance);
        sorted_set.addAll(c);
        return sorted_set.iterator();
    }

    /** Compare two collections of objects.
      *
      * Assume c1 and c2 to be of the same order.
      *
      * @param c1 An object to be compared.
      * @param c2 An object to be compared.
      * @return negative integer, zero, or a positive integer
      * as the first argument is less than, equal to, or greater than
      * the second.
      */
    public static int Compare(Collection c1, Collection c2)
    {
        int retVal = Compare(c1.size(), c2.size());
        if (retVal == 0)
        {
            // Assume lists are in order
            Iterator it1 = c1.iterator();
            Iterator it2 = c2.iterator();

            while (it1.hasNext() && it2.hasNext())
            {
                // recurse down further
                retVal = Compare(it1.next(), it2.next());
                if (retVal != 0)
                {
                    break;
                }
            }
            
        }
        return retVal;
    }


    /**
     * Returns exactly -1, 0 or 1 without subtracting, so Long.MIN_VALUE against 1 gives -1 with no
     * overflow.
     */
    public static int Compare(long l1, long l2)
    {
        if (l1 < l2)
        {
            return -1;
        }
        else if (l1 > l2)
        {
            return 1;
        }
        return 0;
    }
    
}
