/*
 * Wraps a byte array as text. The string is derived lazily by mapping each byte to the char of the
 * same unsigned value and dropping trailing zero bytes. Constructors copy bytes, wrap a given
 * array, or start from a string. toString and setStringFromBytes fill the cached string once, and
 * compareWith orders instances by their bytes.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

public class EmeraldCharArray extends ComparableBase {
    public static final String version_string =
            "$Id: EmeraldCharArray.java,v 2.3 2008/09/18 21:05:09 jdoe Exp $";

    public static final String EmptyString = "";

    public byte[] array;

    /**
     * Cached text of array; null means it has not been derived yet. Once set it is never
     * recomputed, even if array changes later.
     */
    public String asString;

    public EmeraldCharArray() {
        array = new byte[0];
        asString = EmptyString; // instead of null;
    }

    public EmeraldCharArray(int size) {
        array = new byte[size];
        asString = null;
    }

    public EmeraldCharArray(String value) {
        array = value.getBytes();
        asString = value;
    }

    /**
     * Keeps a reference to vec rather than a copy, and derives the string at once.
     */
    public EmeraldCharArray(byte[] vec) {
        array = vec;
        asString = null;
        setStringFromBytes();
    }

    /**
     * Copies the bytes and shares the other instance's cached string; a null argument or a null
     * array gives an empty instance.
     */
    public EmeraldCharArray(EmeraldCharArray eca) {
        array = new byte[0];
        asString = EmptyString; // instead of null;
        if ((eca != null) && (eca.array != null)) {
            asString = eca.asString;
            array = new byte[eca.array.length];
            for (int i = 0; i < eca.array.length; i++) {
                array[i] = eca.array[i];
            }
        }
    }

    /**
     * Copies length bytes starting at vec[offset]; a span past the end of vec throws
     * ArrayIndexOutOfBoundsException.
     */
    public EmeraldCharArray(byte[] vec, int offset, int length) {
        array = new byte[length];
        for (int i = 0;i < length;i++) {
            array[i] = vec[offset+i];
        }
        setStringFromBytes();
    }

    @Override
    public synchronized String toString() {
        if (asString == null)
            asString = GetStringFromByteArray(array);
        return asString;
    }

    public synchronized void setStringFromBytes() {
        if (asString == null)
            asString = GetStringFromByteArray(array);
    }

    @Override
    protected synchronized int compareWith(Object o) {
        EmeraldCharArray that = EmeraldCharArray.Convert(o);
        if (that == null) return classCompareTo(o);
        return CompareBytesUnsigned(this.array, that.array);
    }

    /**
     * Strings are turned into bytes with the platform default charset, and byte arrays are wrapped
     * without copying. Any other type gives null, which compareWith hands to classCompareTo.
     */
    public static EmeraldCharArray Convert(Object o) {
        if (o instanceof EmeraldCharArray)
            return (EmeraldCharArray)o;
        else if (o instanceof String)
            return new EmeraldCharArray((String)o);
        else if (o instanceof byte[])
            return new EmeraldCharArray((byte[])o);
        else {
            return null;
        }
    }

    public static String GetStringFromByteArray(byte[] bytes) {
        int slen = bytes.length;

        // Trailing zero bytes are not part of the string
        while( (slen > 0) && (bytes[slen-1] == 0) ) {
            slen--;
        }

        if(slen <= 0) {
            return EmptyString;
        }
        
        // Example: bytes 0x41 0x42 0x00 0x00 shrink to slen 2 and give "AB". Byte 0xE9, read as
        // -23, masks to 233 and becomes U+00E9.
        char[] charArray = new char[slen];

        for(int i = 0; i < slen; i++) {
            charArray[i] = (char)(bytes[i] & 0xff);
        }

        return new String(charArray, 0, slen);
    }
}
