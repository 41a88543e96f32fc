package com.lorsalix.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// ------------------------------------------------------------------------
/**
 *  A set of primitive and not-so-primitive methods to combine an
 *  existing hash code with a hash code of the passed-in type.  The intent
 *  is to generate 64 bit hash codes from objects, strings, arrays, etc.
 *
 *  If an object's class implements the LongHashInterface methods then
 *  its 64-bit hashCode() method is used; otherwise objects of unknown
 *  classes contribute their ordinary hashCode().
**/

public class
LongHash

{
  public static final String
  version_string	= "$Id: LongHash.java,v 1.1 2007/12/07 20:04:15 rroe Exp $";

  protected LongHash() {}

  /**
   * Scratch buffer shared by the byte, short, int and long overloads. Every writer holds its
   * monitor until the hash is computed, so concurrent callers cannot interleave bytes. Only the
   * first numBytes entries are read, so stale bytes past them do not matter.
   */
  private static byte _byteArray[] = new byte[8];

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the byte passed in.
  **/

  public static long
  HashCode(long oldHash, byte byteValue)

  {
    synchronized ( _byteArray )
    {
      _byteArray[0] = byteValue;
      // This hashes the byte followed by the count byte 0x01.
      return HashCode(oldHash, _byteArray, 1);
    }
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the short passed in.
   *   Each byte of the short is included separately.
   *   Note that this is independent of endianness, because the low
   *   order byte is still low order, irrespective of how the
   *   short, int or long is represented within a computer.
  **/

  public static long
  HashCode(long oldHash, short shortValue)

  {
    synchronized ( _byteArray )
    {
      for (int i = 0; i<2; ++ i)
      {
	// Bytes are stored most significant first: 0x1234 gives {0x12, 0x34}. The sign extension from
	// >>= does not matter because only low bytes are taken.
	_byteArray[1-i] = (byte)( shortValue & 0xff );
	shortValue >>= 8;
      }
      return HashCode(oldHash, _byteArray, 2);
    }
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the integer passed in.
   *   Each byte of the integer is included separately.
   *   Note that this is independent of endianness, because the low
   *   order byte is still low order, irrespective of how the
   *   integer or long is represented within a computer.
  **/

  public static long
  HashCode(long oldHash, int intValue)

  {
    synchronized ( _byteArray )
    {
      for (int i = 0; i<4; ++ i)
      {
	// Most significant first: 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
	_byteArray[3-i] = (byte)( intValue & 0xff );
	intValue >>= 8;
      }
      return HashCode(oldHash, _byteArray, 4);
    }
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the long passed in.
   *   Each byte of the long is included separately.
   *   Note that this is independent of endianness, since the low
   *   order byte is still low order, irrespective of how the
   *   long is represented within a computer.
  **/

  public static long
  HashCode(long oldHash, long longValue)

  {
    synchronized ( _byteArray )
    {
      for (int i = 0; i<8; ++ i)
      {
	_byteArray[7-i] = (byte)( longValue & 0xffL );
	longValue >>= 8;
      }
      return HashCode(oldHash, _byteArray, 8);
    }
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the float passed in.
  **/

  public static long
  HashCode(long oldHash, float floatValue)

  {
    // Raw bits keep 0.0 and -0.0, and different NaN payloads, distinct. A float hashes the same as
    // an int with the same bits.
    return(HashCode(oldHash, Float.floatToRawIntBits(floatValue)));
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the double passed in.
  **/

  public static long
  HashCode(long oldHash, double doubleValue)

  {
    return HashCode(oldHash, Double.doubleToRawLongBits(doubleValue));
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the String passed in,
   *   by calling the JDK's String.getBytes and then routing to that
   *   method.
  **/

  public static long
  HashCode(long oldHash, String aString)

  {
    if (aString != null)
    {
      // getBytes() uses the platform default charset, so non-ASCII strings can hash differently
      // across platforms.
      return HashCode(oldHash, aString.getBytes());
    }
    // Null adds nothing, so a null argument leaves oldHash unchanged.
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Hash the address by its raw IP address bytes,
   *   4 bytes for IPv4 and 16 bytes for IPv6.
  **/

  public static long
  HashCode(long oldHash, InetAddress address)

  {
    if (address != null)
    {
      return HashCode(oldHash, address.getAddress());
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Hash the date by its time in milliseconds
  **/

  public static long
  HashCode(long oldHash, Date date)

  {
    // Same as hashing the long millisecond value.
    return (date != null
	    ? HashCode(oldHash, date.getTime())
	    : oldHash);
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the Object passed in,
   *   calling class-specific methods when available, 
   *   otherwise getting the default hash from the JDK.
  **/

  public static long
  HashCode(long oldHash, Object object)

  {
    if (object != null)
    {
      // LongHashInterface is checked first, so a class supplying its own 64-bit hash wins over the
      // type-specific branches below.
      if (object instanceof LongHashInterface)
      {
        return ((LongHashInterface) object).hashCode(oldHash);
      }
      else if (object instanceof String)
      {
        return HashCode(oldHash, (String) object);
      }
      else if (object instanceof Number)
      {
	return HashCode(oldHash, (Number) object);
      }
      else if (object instanceof Date)
      {
	return HashCode(oldHash, (Date) object);
      }
      else if (object instanceof InetAddress)
      {
	return HashCode(oldHash, (InetAddress) object);
      }
      else if (object instanceof Map)
      {
	return HashCode(oldHash, (Map) object);
      }
      else if (object instanceof Collection)
      {
	return HashCode(oldHash, (Collection) object);
      }
      //  Look for arrays
      else if (object instanceof byte[])
      {
	return HashCode(oldHash, (byte[]) object);
      }
      else if (object instanceof short[])
      {
	return HashCode(oldHash, (short[]) object);
      }
      else if (object instanceof int[])
      {
	return HashCode(oldHash, (int[]) object);
      }
      else if (object instanceof long[])
      {
	return HashCode(oldHash, (long[]) object);
      }
      else if (object instanceof float[])
      {
	return HashCode(oldHash, (float[]) object);
      }
      else if (object instanceof double[])
      {
	return HashCode(oldHash, (double[]) object);
      }
      else if (object instanceof Object[])
      {
	return HashCode(oldHash, (Object[]) object);
      }
      else
      {
	// Unknown types contribute their 32-bit hashCode(), hashed as an int.
	return HashCode(oldHash, object.hashCode());
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the Object[] passed in,
   *   calling the object-specific methods in a loop.
  **/

  public static long
  HashCode(long oldHash, Object[] objArray)

  {
    if (objArray != null) {

      // Null elements add nothing, so {a, null} and {a} hash alike.
      for (int i = 0; i<objArray.length; ++ i)
      {
	oldHash = HashCode(oldHash, objArray[i]);
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the Collection Object passed in,
   *   calling the passed-in object's iterator() method within
   *   an iteration loop.
  **/

  public static long
  HashCode(long oldHash, Collection collection)

  {
    if (collection != null)
    {
      // The result follows iteration order. Equal unordered collections hash alike only if they
      // iterate in the same order.
      Iterator iter = collection.iterator();
      while (iter.hasNext())
      {
	oldHash = HashCode(oldHash, iter.next());
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the Map passed in,
   *   hashing the key and then the value of each entry in turn.
  **/

  public static long
  HashCode(long oldHash, Map map)

  {
    if (map != null)
    {
      Set set = map.entrySet();
      Iterator iter = set.iterator();
      Map.Entry entry;

      while (iter.hasNext())
      {
	entry = (Map.Entry) iter.next();
	oldHash = HashCode(oldHash, entry.getKey());
	oldHash = HashCode(oldHash, entry.getValue());
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the Number object passed in,
   *   calling the appropriate method from the above listing.
  **/

  public static long
  HashCode(long oldHash, Number aNumber)

  {
    if (aNumber != null)
    {
      // Boxed primitives use the primitive overloads, so Integer 5 hashes like int 5. Number
      // subclasses not listed here leave the hash unchanged.
      if (aNumber instanceof Byte)
      {
	oldHash = HashCode(oldHash, aNumber.byteValue());
      }
      else if (aNumber instanceof Short)
      {
	oldHash = HashCode(oldHash, aNumber.shortValue());
      }
      else if (aNumber instanceof Integer)
      {
	oldHash = HashCode(oldHash, aNumber.intValue());
      }
      else if (aNumber instanceof Long)
      {
	oldHash = HashCode(oldHash, aNumber.longValue());
      }
      else if (aNumber instanceof Float)
      {
	oldHash = HashCode(oldHash, aNumber.floatValue());
      }
      else if (aNumber instanceof Double)
      {
	oldHash = HashCode(oldHash, aNumber.doubleValue());
      }
      else if (aNumber instanceof BigInteger)
      {
	// Hashes the two's-complement bytes of the BigInteger, followed by their count.
	oldHash = HashCode(oldHash, ((BigInteger) aNumber).toByteArray());
      }
      else if (aNumber instanceof BigDecimal)
      {
	// BigDecimal.hashCode() depends on scale, so 2.0 and 2.00 hash differently.
	oldHash = HashCode(oldHash, aNumber.hashCode());
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the short array passed in.
   *   Each element of the array is included separately, using the
   *   short method.
  **/

  public static long
  HashCode(long oldHash, short[] shortArray)

  {
    if (shortArray != null)
    {
      for (int i = 0; i<shortArray.length; ++ i)
      {
	oldHash = HashCode(oldHash, shortArray[i]);
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the integer array passed in.
   *   Each element of the array is included separately, using the
   *   int method.
  **/

  public static long
  HashCode(long oldHash, int[] intArray)

  {
    if (intArray != null)
    {
      for (int i = 0; i<intArray.length; ++ i)
      {
	oldHash = HashCode(oldHash, intArray[i]);
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the long array passed in.
   *   Each element of the array is included separately, using the
   *   long method.
  **/

  public static long
  HashCode(long oldHash, long[] longArray)

  {
    if (longArray != null)
    {
      for (int i = 0; i<longArray.length; ++ i)
      {
	oldHash = HashCode(oldHash, longArray[i]);
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the float array passed in.
   *   Each element of the array is included separately, using the
   *   float method.
  **/

  public static long
  HashCode(long oldHash, float[] floatArray)

  {
    if (floatArray != null)
    {
      for (int i = 0; i<floatArray.length; ++ i)
      {
	oldHash = HashCode(oldHash, floatArray[i]);
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the double array passed in.
   *   Each element of the array is included separately, using the
   *   double method.
  **/

  public static long
  HashCode(long oldHash, double[] doubleArray)

  {
    if (doubleArray != null)
    {
      for (int i = 0; i<doubleArray.length; ++ i)
      {
	oldHash = HashCode(oldHash, doubleArray[i]);
      }
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the byte array passed in.
  **/

  public static long
  HashCode(long oldHash, byte[] byteArray)

  {
    if (byteArray != null)
    {
      return HashCode(oldHash, byteArray, byteArray.length);
    }
    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**   Rotate the hash left by one byte and xor the given byte
   *    into the low order position.
  **/

  private static long
  _OrByte(long oldHash,
	  byte aByte)

  {
    // Note: right shift of negative numbers fills with negative
    int hiByte = (int) (( oldHash >> 56 ) & 0xffL);

    // This rotates the hash left by 8 bits. The top byte was taken with a mask because >>
    // sign-extends. For example, 0x0100000000000000 becomes 0x1 before the xor.
    oldHash <<= 8;
    oldHash |= hiByte;
    // The mask stops sign extension. Without it, byte 0x80 would xor in 0xffffffffffffff80.
    oldHash ^= (aByte & 0xff);

    return oldHash;
  }

  // --------------------------------------------------------------------------
  /**  Combine the hashcode with the first numBytes bytes of the
   *   array passed in, followed by the bytes of the count itself.
  **/

  public static long
  HashCode(long oldHash, byte[] byteArray, int numBytes)

  {
    if (byteArray != null)
    {
      // numBytes must not exceed the array length, or ArrayIndexOutOfBoundsException is thrown. A
      // negative numBytes hashes nothing.
      for (int i = 0; i<numBytes; ++ i)
      {
	oldHash = _OrByte(oldHash, byteArray[i]);
      }
      // The count is appended low byte first, and a count of 0 adds nothing, so an empty array
      // leaves the hash unchanged. For example, 300 appends 0x2c and then 0x01. This keeps "ab"
      // followed by "c" distinct from "a" followed by "bc".
      for (int i = numBytes; i>0; i >>= 8)
      {
	oldHash = _OrByte(oldHash, (byte)( i & 0xff));
      }
    }
    return oldHash;
  }

} // End class LongHash
