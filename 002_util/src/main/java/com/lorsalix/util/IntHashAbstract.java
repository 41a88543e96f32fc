package com.lorsalix.util;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An abstract class that provides methods for hashing Java primitives as well
 * as collections of primitives.
 * <p>
 * This class and {@link IntHashInterface} allow a program to compute the hash
 * code of an object deterministically.  This is achieved by supplying an
 * initial hash code value and then building that value up by incorporating
 * each primitive value of an object into the value.
 * <p>
 * Classes that implement {@link IntHashInterface} and which wish to make use of
 * these methods should call the appropriate methods in <tt>this</tt> in the
 * method <tt>hashCode(int)</tt> passing the given value as the initial hash
 * code.
 */
public abstract class IntHashAbstract {

  protected IntHashAbstract() {}

  /*
   * This method takes an initial hash and a byte array and updates the hash
   * based on the bytes of the array.
   *
   * This method is the primitive from which all other hashCode() methods
   * are derived.  All other hashCode() methods call this one.
   *
   * Warning: it is VERY IMPORTANT to implement this function properly.
   *
   * @param val   The initial hash code.
   * @param bytes The byte array that is used to compute the new hash code.
   * @param len   The number of bytes in the array to use in the computation.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided byte array.
   */
  public abstract int hashCode(int val, byte[] bytes, int len);

  /**
   * This method updates a given hash code based on the provided <code>byte</code>.
   *
   * @param val   The initial hash code.
   * @param bval  The <code>byte</code> that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <code>byte</code>.
   */
  public int hashCode(int val, byte bval) {
    // Only index 0 is set and len is 1, so bytes left in the scratch buffer by earlier, wider
    // calls are ignored.
    _byteArray[0] = bval;
    return hashCode(val, _byteArray, 1);
  }

  /**
   * This method updates a given hash code based on the provided <code>short</code>.
   *
   * @param val   The initial hash code.
   * @param sval  The <code>short</code> that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <code>short</code>.
   */
  public int hashCode(int val, short sval) {
    // Bytes go in most-significant first: 0x1234 becomes {0x12, 0x34}. Only the low 8 bits are
    // taken on each pass, so the sign extension from >>= never reaches the buffer.
    for (int ndx = 0; ndx < 2; ndx++) {
      _byteArray[1 - ndx] = (byte)(sval & 0xFF);
      sval >>= 8;
    }
    return hashCode(val, _byteArray, 2);
  }

  /**
   * This method updates a given hash code based on the provided <code>int</code>.
   *
   * @param val   The initial hash code.
   * @param ival  The <code>int</code> that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <code>int</code>.
   */
  public int hashCode(int val, int ival) {
    // Same big-endian layout as the short overload: 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}.
    for (int ndx = 0; ndx < 4; ndx++) {
      _byteArray[3 - ndx] = (byte)(ival & 0xFF);
      ival >>= 8;
    }
    return hashCode(val, _byteArray, 4);
  }

  /**
   * This method updates a given hash code based on the provided <code>long</code>.
   *
   * @param val   The initial hash code.
   * @param lval  The <code>long</code> that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <code>long</code>.
   */
  public int hashCode(int val, long lval) {
    // Fills all 8 bytes of the scratch buffer, most-significant first, so this is the widest value
    // the buffer must hold.
    for (int ndx = 0; ndx < 8; ndx++) {
      _byteArray[7 - ndx] = (byte)(lval & 0xFF);
      lval >>= 8;
    }
    return hashCode(val, _byteArray, 8);
  }

  /**
   * This method updates a given hash code based on the provided <code>float</code>.
   *
   * @param val   The initial hash code.
   * @param fval  The <code>float</code> that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <code>float</code>.
   */
  public int hashCode(int val, float fval) {
    // Raw bits are used, so 0.0f and -0.0f hash differently, and so do NaNs with different bit
    // patterns.
    int ival = Float.floatToRawIntBits(fval);
    return hashCode(val, ival);
  }

  /**
   * This method updates a given hash code based on the provided <code>double</code>.
   *
   * @param val   The initial hash code.
   * @param dval  The <code>double</code> that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <code>double</code>.
   */
  public int hashCode(int val, double dval) {
    // Raw bits are used, as for float: 0.0 and -0.0 feed different bytes.
    long lval = Double.doubleToRawLongBits(dval);
    return hashCode(val, lval);
  }

  /**
   * This method updates a given hash code based on the provided <code>String</code>.
   *
   * @param val   The initial hash code.
   * @param str   The <code>String</code> that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <code>String</code>.
   */
  public int hashCode(int val, String str) {
    // The bytes come from the platform default charset, so a string with non-ASCII characters can
    // hash differently on differently configured hosts. A null string leaves val unchanged.
    if (str != null) val = hashCode(val, str.getBytes());
    return val;
  }

  /**
   * This method updates a given hash code based on the provided <tt>InetAddress</tt>.
   *
   * @param val   The initial hash code.
   * @param ia    The <tt>InetAddress</tt> that is used to compute
   *              the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided <tt>InetAddress</tt>.
   */
  public int hashCode(int val, InetAddress ia) {
    // Raw address bytes are used: 4 for IPv4, 16 for IPv6.
    if (ia != null) val = hashCode(val, ia.getAddress());
    return val;
  }

  /**
   * This method updates a given hash code based on the provided
   * {@link Date Date} instance.
   * <p>
   * The hash code is computed using the number of milliseconds since January
   * 1, 1970 as a <code>long</code>.  This value is calculated by
   * {@link Date#getTime Date.getTime()}.
   *
   * @param val   The initial hash code.
   * @param when  The {@link Date Date} that is used to compute the new hash
   *              code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided value.
   */
  public int hashCode(int val, Date when) {
    // A null Date leaves val unchanged, exactly like an absent value.
    if (when != null) val = hashCode(val, when.getTime());
    return val;
  }

  /**
   * This method calculates the hash code of a given object.
   * <p>
   * The object <code>o</code> is one of the intrinsic Java types (e.g.:  numbers
   * or <code>String</code>s), a collection of intrinsic Java types, an array
   * of intrinsic Java types, a <code>Date</code>, or an instance that
   * implements {@link IntHashInterface IntHashInterface}.
   * <p>
   * In the case of collections and arrays, this method will iterate over all
   * of the values in the collection or array calling this method recursively
   * to compute a hash code for that collection.
   * <p>
   * If a particular type (not class, but type) cannot be handled by this
   * method, a new method must be added to this class.
   *
   * @param val   The initial hash code.
   * @param o     The object that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code
   *          based upon the original hash code and the provided value.
   */
  public int hashCode(int val, Object o) {
    // A null contributes nothing, so [a, null] and [a] produce the same result.
    if (o != null) {
      // The order of these tests matters. An IntHashInterface implementer is checked first, so its
      // own hashCode(int) wins even if it is also a Map or Collection.
      if (o instanceof IntHashInterface)
        val = ((IntHashInterface)o).hashCode(val);
      else if (o instanceof String)
        val = hashCode(val, (String)o);
      else if (o instanceof Date)
        val = hashCode(val, (Date)o);
      else if (o instanceof InetAddress)
        val = hashCode(val, (InetAddress)o);
      else if (o instanceof Map)
        val = hashCode(val, (Map)o);
      else if (o instanceof Collection)
        val = hashCode(val, (Collection)o);
      else if (o instanceof byte[])
        val = hashCode(val, (byte[])o);
      else if (o instanceof short[])
        val = hashCode(val, (short[])o);
      else if (o instanceof int[])
        val = hashCode(val, (int[])o);
      else if (o instanceof long[])
        val = hashCode(val, (long[])o);
      else if (o instanceof float[])
        val = hashCode(val, (float[])o);
      else if (o instanceof double[])
        val = hashCode(val, (double[])o);
      else if (o instanceof Object[])
        val = hashCode(val, (Object[])o);
      else
        val = hashCode(val, o.hashCode());
    }
    // Boxed numbers reach the final o.hashCode() branch. An Integer matches the int overload
    // because Integer.hashCode() is its value. A Long or Double is folded to 32 bits first, so it
    // does not match the long or double overload.
    return val;
  }

  /**
   * This method updates a given hash code based on the provided array.
   *
   * @param val   The initial hash code.
   * @param oa    The array that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided array.
   */
  public int hashCode(int val, Object[] oa) {
    // Elements are fed in index order, and each one goes through the Object dispatch, so nested
    // arrays and collections are walked recursively.
    if (oa != null) { for (int ndx = 0; ndx < oa.length; ndx++) val = hashCode(val, oa[ndx]); }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided collection.
   *
   * @param val   The initial hash code.
   * @param c     The collection that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided collection.
   */
  public int hashCode(int val, Collection c) {
    // Elements are fed in iteration order, so the result follows whatever order the collection's
    // iterator gives.
    if (c != null) {
      Iterator iter = c.iterator();
      while (iter.hasNext()) val = hashCode(val, iter.next());
    }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided map.
   *
   * @param val   The initial hash code.
   * @param m     The map that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided map.
   */
  public int hashCode(int val, Map m) {
    if (m != null) {
      // Each entry contributes its key and then its value, in entrySet iteration order.
      Set es = m.entrySet();
      Iterator iter = es.iterator();
      while (iter.hasNext()) {
        Map.Entry me = (Map.Entry)iter.next();
        val = hashCode(val, me.getKey());
        val = hashCode(val, me.getValue());
      }
    }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided array.
   *
   * @param val   The initial hash code.
   * @param sa    The array that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided array.
   */
  public int hashCode(int val, short[] sa) {
    if (sa != null) { for (int ndx = 0; ndx < sa.length; ndx++) val = hashCode(val, sa[ndx]); }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided array.
   *
   * @param val   The initial hash code.
   * @param ia    The array that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided array.
   */
  public int hashCode(int val, int[] ia) {
    if (ia != null) { for (int ndx = 0; ndx < ia.length; ndx++) val = hashCode(val, ia[ndx]); }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided array.
   *
   * @param val   The initial hash code.
   * @param la    The array that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided array.
   */
  public int hashCode(int val, long[] la) {
    if (la != null) { for (int ndx = 0; ndx < la.length; ndx++) val = hashCode(val, la[ndx]); }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided array.
   *
   * @param val   The initial hash code.
   * @param fa    The array that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided array.
   */
  public int hashCode(int val, float[] fa) {
    if (fa != null) { for (int ndx = 0; ndx < fa.length; ndx++) val = hashCode(val, fa[ndx]); }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided array.
   *
   * @param val   The initial hash code.
   * @param da    The array that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided array.
   */
  public int hashCode(int val, double[] da) {
    if (da != null) { for (int ndx = 0; ndx < da.length; ndx++) val = hashCode(val, da[ndx]); }
    return val;
  }

  /**
   * This method updates a given hash code based on the provided array.
   *
   * @param val   The initial hash code.
   * @param ba    The array that is used to compute the new hash code.
   *
   * @return  This method returns to the caller a revised hash code based upon
   *          the original hash code and the provided array.
   */
  public int hashCode(int val, byte[] ba) {
    // The whole array is hashed. The three-argument form is also given the shared scratch buffer,
    // which is why len must be honoured.
    if (ba != null) val = hashCode(val, ba, ba.length);
    return val;
  }

  public static final String version_string =
    "$Id: IntHashAbstract.java,v 1.5 2007/02/08 17:57:33 jdoe Exp $";

  /**
   * Shared scratch buffer for the primitive overloads, sized for a long. Because every call reuses
   * it, one instance cannot serve concurrent callers.
   */
  private byte[] _byteArray = new byte[8];

}
