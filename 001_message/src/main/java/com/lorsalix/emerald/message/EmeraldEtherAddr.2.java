package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;
import com.lorsalix.util.Logger;

/**
 * Six-byte Ethernet-style address, printed as colon-separated two-digit lowercase hex and ordered
 * by unsigned byte comparison.
 */
public class EmeraldEtherAddr extends ComparableBase
{
    public static final String version_string = "$Id: EmeraldEtherAddr.java,v 2.3 2007/05/29 16:04:08 jdoe Exp $";
    
    ////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////
    
    public static final int AddrLen = 6;

    ////////////////////////////////////////////////////////////////
    //  Members
    ////////////////////////////////////////////////////////////////
    
    public byte[] addr = new byte[AddrLen];

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

      public EmeraldEtherAddr()
      {
      }
  
    /**
     * Takes a byte array, a String array of hex parts, or colon-separated hex text. Short input is
     * zero-padded and extra parts are ignored, so "a:b" gives 0a:0b:00:00:00:00.
     */
    public EmeraldEtherAddr(Object o)
    {
	this();
	if (o instanceof byte[]) {
	    byte[] vec = (byte[]) o;
	    for (int i = 0; i < addr.length; i++) 
		addr[i] = (i < vec.length) ? vec[i] : (byte) 0;
	} 
	else {
	    String[] vals = null;
	    if (o instanceof String[])
		vals = (String[]) o;
	    else
		vals = o.toString().split(":");
	    for (int i = 0; i < addr.length; i++)
		addr[i] = (i < vals.length) ? parse_byte(vals[i]) : (byte) 0;
	}
    }

    synchronized public String toString()
    {
	String retVal = byteToString(addr[0]);
	for (int i=1; i<addr.length; i++)
	    retVal += (":" + byteToString(addr[i]));
	return retVal;
    }

    private static String byteToString(byte b)
    {
	// Widens to unsigned, so byte -1 becomes 255 and prints as "ff".
	int value = b;
	String retVal;
	if (value < 0)
	    value = 256 + value;
	if (value < 16)
	    retVal = "0" + Integer.toHexString(value);
	else
	    retVal = Integer.toHexString(value);
	return retVal;
    }
    
    /**
     * A parse failure is logged and yields 0 instead of throwing. Only the low 8 bits are kept, so
     * "1ff" gives ff.
     */
    private static byte parse_byte(String str)
    {
	int value = 0;
	try
	{
	    value = Integer.parseInt(str, 16);
	}
	catch (Throwable t)
	{
	    Logger.LogError("Error parsing " + str);
	    Logger.LogError(t);
	}
	return (byte) value;
    }

    protected int compareWithSameClass(Object o)
    {
	EmeraldEtherAddr that = (EmeraldEtherAddr) o;
	// A null array sorts before any non-null one.
	if (this.addr == null)
	    return (that.addr == null) ? 0 : -1;
	if (that.addr == null)
	    return 1;
	return CompareBytesUnsigned(this.addr, that.addr);
    }
}
