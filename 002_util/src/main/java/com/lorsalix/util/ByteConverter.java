/*
 * Turns values of several types into a byte sequence exposed through byteRef and numBytes, the
 * form BloomFilter reads. Numbers are written big-endian into an 8-byte scratch array owned by the
 * instance, so byteRef from one numeric call is overwritten by the next. Strings, addresses and
 * byte arrays are referenced as given, and a null input sets byteRef to null and numBytes to 0.
 */
package com.lorsalix.util;

import java.net.InetAddress;
import java.util.Date;

public class ByteConverter
{
	public final static String version_string = "$Id: ByteConverter.java,v 1.4 2007/02/08 17:57:33 jdoe Exp $";

	private byte[] _byteArray = new byte[Long.SIZE / Byte.SIZE];
	public byte[] byteRef = null;
	public int numBytes = 0;

	protected ByteConverter()
	{
	}

	protected void _nullRef()
	{
		byteRef = null;
		numBytes = 0;
	}

	public void convert(byte byteValue)
	{
		synchronized (_byteArray)
		{
			_byteArray[0] = byteValue;
			convert(_byteArray, 1);
		}
	}

	public void convert(short shortValue)
	{
		synchronized (_byteArray)
		{
			for (int i = 0; i < (Short.SIZE / Byte.SIZE); i++)
			{
				// Fills from the last index backward, taking the lowest byte each time, so 0x1234
				// becomes {0x12, 0x34}.
				_byteArray[(Short.SIZE / Byte.SIZE) - 1 - i] = (byte) (shortValue & 0x0ff);
				shortValue >>= Byte.SIZE;
			}
		}
		convert(_byteArray, Short.SIZE / Byte.SIZE);
	}

	public void convert(int intValue)
	{
		synchronized (_byteArray)
		{
			for (int i = 0; i < (Integer.SIZE / Byte.SIZE); i++)
			{
				_byteArray[(Integer.SIZE / Byte.SIZE) - 1 - i] = (byte) (intValue & 0x0ff);
				intValue >>= Byte.SIZE;
			}
		}
		convert(_byteArray, Integer.SIZE / Byte.SIZE);
	}

	public void convert(long longValue)
	{
		synchronized (_byteArray)
		{
			for (int i = 0; i < (Long.SIZE / Byte.SIZE); i++)
			{
				_byteArray[(Long.SIZE / Byte.SIZE) - 1 - i] = (byte) (longValue & 0x0ffl);
				longValue >>= Byte.SIZE;
			}
		}
		convert(_byteArray, Long.SIZE / Byte.SIZE);
	}

	public void convert(float floatValue)
	{
		// Raw bits compare patterns, not numeric values, so 0.0 and -0.0 give different bytes.
		convert(Float.floatToRawIntBits(floatValue));
	}

	public void convert(double doubleValue)
	{
		convert(Double.doubleToRawLongBits(doubleValue));
	}

	public void convert(String aString)
	{
		// getBytes uses the platform's default charset, so the same string can give different
		// bytes on different platforms.
		if (aString != null)
			convert(aString.getBytes());
		else
			_nullRef();
	}

	public void convert(InetAddress address)
	{
		if (address != null)
			convert(address.getAddress());
		else
			_nullRef();
	}

	public void convert(Date date)
	{
		if (date != null)
			convert(date.getTime());
		else
			_nullRef();
	}

	public void convert(Object object)
	{
		if (object != null)
		{
			if (object instanceof String)
			{
				convert((String) object);
			} else if (object instanceof Date)
			{
				convert((Date) object);
			} else if (object instanceof InetAddress)
			{
				convert((InetAddress) object);
			} else if (object instanceof byte[])
			{
				convert((byte[]) object);
			} else
			{
				// Other objects reduce to their 4-byte hashCode, so objects with equal hash codes
				// give identical bytes.
				convert(object.hashCode());
			}
		} else
			_nullRef();
	}

	public void convert(byte[] byteArray)
	{
		if (byteArray != null)
			convert(byteArray, byteArray.length);
		else
			_nullRef();
	}

	public void convert(byte[] byteArray, int nBytes)
	{
		if (byteArray != null)
		{
			byteRef = byteArray;
			numBytes = nBytes;
			// numBytes is capped at the array length, so 10 on an 8-byte array becomes 8.
			if (byteRef.length < numBytes)
				numBytes = byteRef.length; // Safety check
		} else
			_nullRef();
	}
}
