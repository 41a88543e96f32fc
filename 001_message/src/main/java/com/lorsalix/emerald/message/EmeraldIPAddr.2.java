package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

import java.net.InetAddress;

/**
 * IPv4 or IPv6 address held as raw bytes, or no address. Comparison orders by type first, and the
 * hash is cached when the object is built.
 */
public class EmeraldIPAddr extends ComparableBase
{
    public static final String version_string = "$Id: EmeraldIPAddr.java,v 2.6 2007/02/08 22:10:45 rroe Exp $";
    
    ////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////
    
    public static final int IPv4_AddrLen = 4;

    public static final int IPv6_AddrLen = 16;

    /**
     * 16 - 4 = 12 bytes of padding before an IPv4 address inside an IPv6 one.
     */
    public static final int IPv4_in_IPv6_Pad = IPv6_AddrLen-IPv4_AddrLen;

    /**
     * Order matters: comparison sorts by these values, so no-address < IPv4 < IPv6.
     */
    public static final byte 
	IP_NO_ADDR_TYPE = 0,
	IP_V4_ADDR_TYPE = 1,
	IP_V6_ADDR_TYPE = 2,
	
    __IP_NUM_ADDR_TYPE__ = 3;

    ////////////////////////////////////////////////////////////////
    //  Members
    ////////////////////////////////////////////////////////////////

    public byte addr_type;

    public byte[] addr;

    public InetAddress native_addr;

    /**
     * The cached hash. Call computeHashCode after changing addr. The default constructor leaves 0,
     * which is also what _hashCode gives for a null addr.
     */
    public int hashCodeInt;

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

      public EmeraldIPAddr()
      {
	  addr_type = IP_NO_ADDR_TYPE;
	  addr = null;
	  native_addr = null;
      }
  
      public EmeraldIPAddr(Object o) throws EmeraldException
      {
	  // Null gives the no-address type and a hash of 0.
	  if (o == null)
	  {
	      addr = null;
	      native_addr = null;
	  }

	  else if (o instanceof InetAddress)
	  {
	      native_addr = (InetAddress) o;
	      addr = native_addr.getAddress();
	  }
	  
	  else if (o instanceof String || o instanceof EmeraldCharArray)
	  {
	      // lookup the String/EmeraldCharArray in the InetAddress database
	      try
	      {
		  // A host name can cause a DNS lookup here; any failure is wrapped in
		  // EmeraldExceptionThrown.
		  native_addr = InetAddress.getByName(o.toString());
		  addr = native_addr.getAddress();
	      }
	      catch (Throwable t)
	      {
		  throw new EmeraldExceptionThrown("EmeraldIPAddr lookup: "+o,t);
	      }
	  }

	  else if (o instanceof byte[])
	  {
	      // The array is stored as given, so later changes to it change this address and need
	      // computeHashCode.
	      addr = (byte[]) o;
	      native_addr = null;
	  }

	  else
	      throw new EmeraldException("Unable to convert " + 
					     o.getClass().getName() +
					     "to EmeraldIPAddr: " + o);

	  // Only 4- or 16-byte arrays are accepted. Other lengths throw before the hash is computed.
	  if (addr == null)
	      addr_type = IP_NO_ADDR_TYPE;
	  else if (addr.length == IPv4_AddrLen)
	      addr_type = IP_V4_ADDR_TYPE;
	  else if (addr.length == IPv6_AddrLen)
	      addr_type = IP_V6_ADDR_TYPE;
	  else {
	      addr_type = IP_NO_ADDR_TYPE;
	      throw new EmeraldExceptionNotSupported("EmeraldIPAddr from " + addr);
	  }

	  computeHashCode();
      }

      // should be called if addr field has changed since construction.
      public void computeHashCode()
      {
	  hashCodeInt = _hashCode();
      }

      synchronized public InetAddress getInetAddress()
      {
	  // Built lazily from addr and cached. If getByAddress fails the field stays null, and the
	  // next call tries again.
	  if (native_addr == null)
	  {
	      try
	      {
		  native_addr = InetAddress.getByAddress(addr);
	      }
	      catch (Throwable t)
	      {
		  native_addr = null;
	      }
	  }
	  return native_addr;
      }

      synchronized public String toString()
      {
	  if (native_addr == null)
	      getInetAddress();
	  if (native_addr == null)
	      return "<bad IP address>";
	  // Uppercases IPv6 hex digits, so "fe80:0:0:0:0:0:0:1" becomes "FE80:0:0:0:0:0:0:1"; IPv4
	  // text is unchanged.
	  return native_addr.getHostAddress().toUpperCase();
      }
      
      protected int compareWithSameClass(Object o)
      {
	  EmeraldIPAddr that = (EmeraldIPAddr) o;
	  if (this.addr_type < that.addr_type)
	      return -1;
	  if (this.addr_type > that.addr_type)
	      return 1;
	  if (this.addr == null)
	      return (that.addr == null) ? 0 : -1;
	  if (that.addr == null)
	      return 1;
	  return CompareBytesUnsigned(this.addr, that.addr);
      }

    // Rotates the hash left by one byte and xors in the new byte.
    private static int _OrByte(int oldHash, byte aByte)
    {
	// Rotation example: 0x12345678 becomes 0x34567812, and then the byte is xored in.
	int hiByte = (oldHash >> 24) & 0xFF;
	oldHash <<= 8;		
	oldHash |= hiByte;
	oldHash ^= ((int) aByte) & 0xFF; 

	return oldHash;
    }
    
    private int _hashCode()
    {
	int hash = 0;
	if (addr != null)
	{
	    for (int i = 0; i < addr.length; i++)
		hash = _OrByte(hash,addr[i]);
	    // Mixes in the length one byte at a time: 16 adds the single byte 0x10, and the loop ends
	    // when the shift reaches 0.
	    for (int i = addr.length; i>0; i>>=8)
		hash = _OrByte(hash,(byte) (i&0xff));
	}
	return hash;
    }

    public int hashCode()
    {
	return hashCodeInt;
    }
    
}
