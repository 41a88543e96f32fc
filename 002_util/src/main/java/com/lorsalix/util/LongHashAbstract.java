package com.lorsalix.util;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements functionality for hash code generator classes. These classes provide a magic cookie function
 * which folds primitives, strings, dates, addresses, arrays, collections and maps into a seed value.
 **/
public abstract class LongHashAbstract
{
    /** A string representing this class */
    public static final String version_string = "$Id: LongHashAbstract.java,v 1.1 2007/12/07 20:04:55 jdoe Exp $";

    /**
     * Scratch buffer shared by the primitive overloads and guarded by locking on itself. It is
     * overwritten on every call, so the abstract hashCode must read only the first length bytes
     * (earlier calls leave stale bytes past that) and must not keep the array.
     */
    private byte[] _byteArray = new byte [8];

    protected LongHashAbstract()
    {
    }

    /**
    * Function which generates a magic cookie given bytes of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param byteArray a byte array
    * @param length byte length of byte array
    * @return the value of the generated magic cookie
    **/
    public abstract long hashCode(long nSeed, byte[] byteArray, int length);

    /**
    * Function which generates a magic cookie given a byte element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param byteElement a byte
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, byte byteElement)
    {
        // The lock makes filling the buffer and hashing it one atomic step when an instance is
        // shared by several threads.
        synchronized(_byteArray)
        {
            _byteArray[0] = byteElement;
            return hashCode(nSeed, _byteArray, 1);
        }
    }

    /**
    * Function which generates a magic cookie given a short element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param shortElement a short
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, short shortElement)
    {
        synchronized(_byteArray)
        {
            // Bytes are stored most significant first, so 0x1234 becomes {0x12, 0x34}. The
            // sign-extending shift does no harm because each pass keeps only the low 8 bits.
            for (int i = 0; i < 2; ++i)
            {
                _byteArray[1 - i] = (byte)(shortElement & 0x000000FF);
                shortElement >>= 8;
            }
            return hashCode(nSeed, _byteArray, 2);
        }
    }
    /**
    * Function which generates a magic cookie given an int element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param intElement an int
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, int intElement)
    {
        synchronized(_byteArray)
        {
            // Big-endian, as for short: 0x01020304 becomes {1, 2, 3, 4}, and -1 becomes four 0xFF
            // bytes.
            for (int i = 0; i < 4; ++i)
            {
                _byteArray[3 - i] = (byte)(intElement & 0x000000FF);
                intElement >>= 8;
            }
            return hashCode(nSeed, _byteArray, 4);
        }
    }

    /**
    * Function which generates a magic cookie given a long element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param longElement a long
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, long longElement)
    {
        synchronized(_byteArray)
        {
            // Fills all 8 bytes of the buffer, most significant first.
            for (int i = 0; i < 8; ++i)
            {
                _byteArray[7 - i] = (byte)(longElement & 0x000000FF);
                longElement >>= 8;
            }
            return hashCode(nSeed, _byteArray, 8);
        }
    }

    /**
    * Function which generates a magic cookie given a float element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param floatElement a float
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, float floatElement)
    {
        // Raw bits are used, so 0.0 and -0.0 hash differently and each NaN bit pattern keeps its
        // own value. The 4 bytes then go through the int overload.
        return hashCode(nSeed, Float.floatToRawIntBits(floatElement));
    }

    /**
    * Function which generates a magic cookie given a double element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param doubleElement a double
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, double doubleElement)
    {
        // Same raw-bit rule as for float, hashed as the 8-byte long.
        return hashCode(nSeed, Double.doubleToRawLongBits(doubleElement));
    }

    /**
    * Function which generates a magic cookie given a String element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param stringElement a String
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, String stringElement)
    {
        // A null string leaves the seed unchanged. getBytes() uses the platform default charset,
        // so non-ASCII text can hash differently on JVMs with different default encodings.
        if (stringElement != null)
        {
            return hashCode(nSeed, stringElement.getBytes());
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given an InetAddress element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param inetAddressElement an InetAddress
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, InetAddress inetAddressElement)
    {
        if (inetAddressElement != null)
        {
            // Only the raw address bytes are hashed, 4 for IPv4 and 16 for IPv6. The host name
            // plays no part.
            return hashCode(nSeed, inetAddressElement.getAddress());
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a Date element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param dateElement a Date
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, Date dateElement)
    {
        // Equivalent to hashing getTime() as a long, so a Date and its millisecond count give the
        // same value.
        return (dateElement != null) ? hashCode(nSeed, dateElement.getTime()) : nSeed;
    }

    /**
    * Function which generates a magic cookie given an Object element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param objectElement an Object
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, Object objectElement)
    {
        if (objectElement != null)
        {
            // Order matters here. An object implementing LongHashInterface uses its own hash even
            // if it is also a Map or Collection.
            if (objectElement instanceof LongHashInterface)
            {
                return ((LongHashInterface)objectElement).hashCode(nSeed);
            }
            else if (objectElement instanceof String)
            {
                return hashCode(nSeed, (String)objectElement);
            }
            else if (objectElement instanceof java.util.Date)
            {
                return hashCode(nSeed, (java.util.Date)objectElement);
            }
            else if (objectElement instanceof java.net.InetAddress)
            {
                return hashCode(nSeed, (java.net.InetAddress)objectElement);
            }
            else if (objectElement instanceof java.util.Map)
            {
                return hashCode(nSeed, (java.util.Map)objectElement);
            }
            else if (objectElement instanceof java.util.Collection)
            {
                return hashCode(nSeed, (java.util.Collection)objectElement);
            }
            else if (objectElement instanceof byte[])
            {
                return hashCode(nSeed, (byte[])objectElement);
            }
            else if (objectElement instanceof short[])
            {
                return hashCode(nSeed, (short[])objectElement);
            }
            else if (objectElement instanceof int[])
            {
                return hashCode(nSeed, (int[])objectElement);
            }
            else if (objectElement instanceof long[])
            {
                return hashCode(nSeed, (long[])objectElement);
            }
            else if (objectElement instanceof float[])
            {
                return hashCode(nSeed, (float[])objectElement);
            }
            else if (objectElement instanceof double[])
            {
                return hashCode(nSeed, (double[])objectElement);
            }
            else  if (objectElement instanceof Object[])
            {
                return hashCode(nSeed, (Object[])objectElement);
            }
            else
            {
                // Anything else, including boxed numbers, boolean[] and char[], is reduced to its
                // int hashCode(). For classes that keep Object.hashCode() that value is
                // identity-based and varies between runs.
                return hashCode(nSeed, objectElement.hashCode());
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given an Object array element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param objectArray an Object array
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, Object[] objectArray)
    {
        if (objectArray != null)
        {
            // Elements are folded in order with no length or boundary marker, so nested arrays
            // flatten: {int[]{1}, int[]{2}} gives the same result as int[]{1, 2}. A null or empty
            // array returns the seed unchanged.
            for(int ii = 0; ii < objectArray.length; ++ii)
            {
                nSeed = hashCode(nSeed, objectArray[ii]);
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a Collection element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param objectElement a Collection
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, Collection objectElement)
    {
        if (objectElement != null)
        {
            // The result depends on iteration order, so two equal unordered collections, such as
            // hash sets, can give different values.
            for(Iterator iter = objectElement.iterator(); iter.hasNext();)
            {
                nSeed = hashCode(nSeed, iter.next());
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a Map element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param objectElement a Map
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, Map objectElement)
    {
        if (objectElement != null)
        {
            Map.Entry entry;
            Set entrySet = objectElement.entrySet();
            // Each entry folds its key and then its value. As with collections, the result depends
            // on the map's iteration order.
            for(Iterator iter = entrySet.iterator(); iter.hasNext();)
            {
                entry = (Map.Entry)iter.next();
                nSeed = hashCode(nSeed, entry.getKey());
                nSeed = hashCode(nSeed, entry.getValue());
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a short array element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param shortArray an short array
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, short[] shortArray)
    {
        if (shortArray != null)
        {
            for(int ii = 0; ii < shortArray.length; ++ii)
            {
                nSeed = hashCode(nSeed, shortArray[ii]);
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given an int array element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param intArray an int array
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, int[] intArray)
    {
        if (intArray != null)
        {
            for(int ii = 0; ii < intArray.length; ++ii)
            {
                nSeed = hashCode(nSeed, intArray[ii]);
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a long array element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param longArray an long array
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, long[] longArray)
    {
        if (longArray != null)
        {
            for(int ii = 0; ii < longArray.length; ++ii)
            {
                nSeed = hashCode(nSeed, longArray[ii]);
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a float array element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param floatArray an float array
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, float[] floatArray)
    {
        if (floatArray != null)
        {
            for(int ii = 0; ii < floatArray.length; ++ii)
            {
                nSeed = hashCode(nSeed, floatArray[ii]);
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a double element array of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param doubleArray an double array
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, double[] doubleArray)
    {
        if (doubleArray != null)
        {
            for(int ii = 0; ii < doubleArray.length; ++ii)
            {
                nSeed = hashCode(nSeed, doubleArray[ii]);
            }
        }
        return nSeed;
    }

    /**
    * Function which generates a magic cookie given a byte array element of data and a value to seed the cookie.
    * @param nSeed a seed value
    * @param byteArray a byte array
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed, byte[] byteArray)
    {
        if (byteArray != null)
        {
            // Unlike the other arrays, a byte array is hashed in one call over its full length
            // rather than element by element.
            return hashCode(nSeed, byteArray, byteArray.length);
        }
        return nSeed;
    }

} // End of class
