/*
 * Builds an int hash by folding values into a running hash one byte at a time, then folding in the
 * byte count the same way. Primitive overloads write their values big-endian into one shared
 * scratch array, under that array's lock. The overloads for objects, arrays, collections and maps
 * dispatch by type and pass the running hash through each element. Types of different widths, such
 * as Short and Integer, are hashed over different byte sequences. A null input returns oldHash
 * unchanged.
 */
package com.lorsalix.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hashCode() for different numeric types.
 * hashCode of value-equivalent numbers are different.
 */
public class IntHash	{

	public static final String version_string =
		"$Id: IntHash.java,v 1.10 2007/02/08 17:57:34 kexample Exp $";

	protected IntHash()	{
	}

	/**
	 * Shared scratch buffer; every use holds its monitor, because two callers at once would
	 * overwrite each other's bytes.
	 */
	private static byte[] _byteArray = new byte[8];

	/**
	 * Hash code for primitive types 
	 */

	public static int HashCode(int oldHash, byte byteValue) {
		synchronized (_byteArray) {
			_byteArray[0] = byteValue;
			return HashCode(oldHash, _byteArray, 1);
		}
	}

	public static int HashCode(int oldHash, short shortValue) {
		int result;
		synchronized (_byteArray)	{
			for (int index = 0; index < 2; index++) {
				// Fills the array from the last index back, so 0x1234 becomes [0x12, 0x34]; only
				// the low byte is kept each time, so the sign-extending shift does no harm.
				_byteArray[1 - index] = (byte)(shortValue & 0x0FF);
				shortValue >>= 8;
			}
			result = HashCode(oldHash, _byteArray, 2);
		}
		return result;
	}

	public static int HashCode(int oldHash, int intValue) {
		int result;
		synchronized (_byteArray)	{
			for (int index = 0; index < 4; index++) {
				_byteArray[3 - index] = (byte)(intValue & 0x0FF);
				intValue >>= 8;
			}
			result = HashCode(oldHash, _byteArray, 4);
		}
		return result;
	}

	public static int HashCode(int oldHash, long longValue) {
		int result;
		synchronized (_byteArray)	{
			for (int index = 0; index < 8; index++) {
				// Same big-endian layout across eight bytes, followed by a byte count of 8.
				_byteArray[7 - index] = (byte)(longValue & 0x0FF);
				longValue >>= 8;
			}
			result = HashCode(oldHash, _byteArray, 8);
		}
		return result;
	}

	public static int HashCode(int oldHash, float floatValue) {
		// Uses raw bits, so distinct NaN bit patterns, and +0.0 and -0.0, hash differently.
		return HashCode(oldHash, Float.floatToRawIntBits(floatValue));
	}

	public static int HashCode(int oldHash, double doubleValue) {
		return HashCode(oldHash, Double.doubleToRawLongBits(doubleValue));
	}

	/**
	 * Hash code for common types other than numbers
	 */

	public static int HashCode(int oldHash, String aString) {
		if (aString != null) {
			// getBytes uses the platform default charset, so a non-ASCII string can hash
			// differently on another platform.
			return HashCode(oldHash, aString.getBytes());
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, InetAddress address) {
		if (address != null) {
			return HashCode(oldHash, address.getAddress());
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, Date date) {
		return (date != null) ? HashCode(oldHash, date.getTime()) : oldHash;
	}

	/**
	 * Generic version that uses the proper 
	 * version for the type of object
	 */

	public static int HashCode(int oldHash, Object object) {
		// IntHashInterface is checked first, so a class that implements it controls its own hash
		// even if it is also a Collection or a Number. Any type not listed falls back to its own
		// hashCode, folded as an int.
		if (object != null) {
			if (object instanceof IntHashInterface) {
				return ((IntHashInterface)object).hashCode(oldHash);
			} else if (object instanceof String) {
				return HashCode(oldHash, (String)object);
			} else if (object instanceof Number) {
				return HashCode(oldHash, (Number)object);
			} else if (object instanceof Date) {
				return HashCode(oldHash, (Date)object);
			} else if (object instanceof InetAddress) {
				return HashCode(oldHash, (InetAddress)object);

			} else if (object instanceof Map) {
				return HashCode(oldHash, (Map)object);
			} else if (object instanceof Collection) {
				return HashCode(oldHash, (Collection)object);

			} else if (object instanceof byte[]) {
				return HashCode(oldHash, (byte[])object);
			} else if (object instanceof short[]) {
				return HashCode(oldHash, (short[])object);
			} else if (object instanceof int[]) {
				return HashCode(oldHash, (int[])object);
			} else if (object instanceof long[]) {
				return HashCode(oldHash, (long[])object);
			} else if (object instanceof float[]) {
				return HashCode(oldHash, (float[])object);
			} else if (object instanceof double[]) {
				return HashCode(oldHash, (double[])object);
			} else if (object instanceof Object[]) {
				return HashCode(oldHash, (Object[])object);

			} else {
				return HashCode(oldHash, object.hashCode());
			}
		}
		return oldHash;
	}

	/**
	 * Elements are folded in order, so the same elements in a different order give a different
	 * hash.
	 */
	public static int HashCode(int oldHash, Object[] objArray) {
		if (objArray != null) {
			for (int i = 0; i < objArray.length; i++) {
				oldHash = HashCode(oldHash, objArray[i]);
			}
		}
		return oldHash;
	}

	/**
	 * The result depends on iteration order, so an unordered collection hashes according to
	 * whatever order its iterator gives.
	 */
	public static int HashCode(int oldHash, Collection collection) {
		if (collection != null) {
			Iterator iter = collection.iterator();
			while (iter.hasNext()) {
				oldHash = HashCode(oldHash, iter.next());
			}
		}
		return oldHash;
	}

	// N.B. hashCode value of Map.Entry class changes as it is modified
	public static int HashCode(int oldHash, Map map) {
		// Keys and values are folded alternately, in entrySet iteration order.
		if (map != null) {
			Set set = map.entrySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				oldHash = HashCode(oldHash, entry.getKey());
				oldHash = HashCode(oldHash, entry.getValue());
			}
		}
		return oldHash;
	}

	/**
	 * "Java numbers"
	 */

	public static int HashCode(int oldHash, Number aNumber) {
		// Number subclasses not listed below add nothing and leave oldHash unchanged.
		if (aNumber != null) {

			// finite precision
			if (aNumber instanceof Byte) {
				oldHash = HashCode(oldHash, aNumber.byteValue());
			} else if (aNumber instanceof Short) {
				oldHash = HashCode(oldHash, aNumber.shortValue());
			} else if (aNumber instanceof Integer) {
				oldHash = HashCode(oldHash, aNumber.intValue());
			} else if (aNumber instanceof Long) {
				oldHash = HashCode(oldHash, aNumber.longValue());
			} else if (aNumber instanceof Float) {
				oldHash = HashCode(oldHash, aNumber.floatValue());
			} else if (aNumber instanceof Double) {
				oldHash = HashCode(oldHash, aNumber.doubleValue());

			// numbers with arbitrary precision
			} else if (aNumber instanceof BigInteger) {
				// Folds the minimal two's-complement bytes, so a BigInteger and a Long of equal
				// value give different hashes.
				oldHash = HashCode(oldHash, ((BigInteger)aNumber).toByteArray());
			} else if (aNumber instanceof BigDecimal) {
				// fix this to handle all BigDecimals to have the same hash code 
				oldHash = HashCode(oldHash, aNumber.hashCode());
			}
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, short[] shortArray) {
		if (shortArray != null) {
			for (int i = 0; i < shortArray.length; i++) {
				oldHash = HashCode(oldHash, shortArray[i]);
			}
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, int[] intArray) {
		if (intArray != null) {
			for (int i = 0; i < intArray.length; i++) {
				oldHash = HashCode(oldHash, intArray[i]);
			}
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, long[] longArray) {
		if (longArray != null) {
			for (int i = 0; i < longArray.length; i++) {
				oldHash = HashCode(oldHash, longArray[i]);
			}
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, float[] floatArray) {
		if (floatArray != null) {
			for (int i = 0; i < floatArray.length; i++) {
				oldHash = HashCode(oldHash, floatArray[i]);
			}
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, double[] doubleArray) {
		if (doubleArray != null) {
			for (int i = 0; i < doubleArray.length; i++) {
				oldHash = HashCode(oldHash, doubleArray[i]);
			}
		}
		return oldHash;
	}

	public static int HashCode(int oldHash, byte[] byteArray) {
		if (byteArray != null) {
			return HashCode(oldHash, byteArray, byteArray.length);
		}
		return oldHash;
	}

	/**
	 *  Hash 8 bit values
	 */

	private static int _OrByte(int oldHash, byte aByte) {
		// Rotates left by one byte and XORs in the new byte: 0x12345678 with byte 0x9A becomes
		// 0x34567812, then 0x34567888.
		int hiByte = (oldHash >> 24) & 0xFF;	// get most significant byte
		oldHash <<= 8;			// shift left by one byte
		oldHash |= hiByte;		// like a rotate left
		oldHash ^= (aByte & 0xFF);	// xor by byte value (prevent sign extension above byte bit)
									// with Java, hash codes for different byte values are different
		return oldHash;
	}

	/**
	 * numBytes must not exceed the array length; the scratch-array callers pass 1, 2, 4 or 8. The
	 * count is folded in low byte first and stops when no bits remain, so 2 adds one byte and 300
	 * adds 0x2C then 0x01. A count of zero adds nothing, so an empty array hashes like null.
	 */
	public static int HashCode(int oldHash, byte[] byteArray, int numBytes) {
		if (byteArray != null) {
			for (int i = 0; i < numBytes; i++) {
				oldHash = _OrByte(oldHash, byteArray[i]);
			}
			// add number of bytes
			int i = numBytes;
			while (i > 0) {
				oldHash = _OrByte(oldHash, (byte)(i & 0xFF));
				i >>= 8;
			}
		}
		return oldHash;
	}

}
