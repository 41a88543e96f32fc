/*
 * Wraps an IPv4 or IPv6 address as raw bytes plus an optional InetAddress. It can be built from an
 * InetAddress, from a host string resolved through InetAddress.getByName (which may do a name
 * lookup), or from a byte array. The constructor sets addr_type from the byte length and caches a
 * hash, while the InetAddress is created lazily from the bytes when printing needs it. Ordering
 * sorts by address type first and then by unsigned bytes.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

import java.net.InetAddress;

public class EmeraldIPAddr extends ComparableBase {
  public final static String version_string = "$Id: EmeraldIPAddr.java,v 2.6 2007/02/08 22:10:45 asmith Exp $";

  public static final int  IPv4_AddrLen = 4;
  public static final int  IPv6_AddrLen = 16;
  public static final int  IPv4_in_IPv6_Pad = 12;

  public static final byte IP_NO_ADDR_TYPE = 0;
  public static final byte IP_V4_ADDR_TYPE = 1;
  public static final byte IP_V6_ADDR_TYPE = 2;
  public static final byte __IP_NUM_ADDR_TYPE__ = 3;

  /**
   * One of the IP_*_ADDR_TYPE constants; it decides the first step of ordering.
   */
  public byte addr_type;
  public byte[] addr;
  public InetAddress native_addr;
  /**
   * Filled by computeHashCode; call that again after changing addr directly, since hashCode only
   * returns this field.
   */
  public int hashCodeInt = 0;

  public EmeraldIPAddr() {
    addr_type = IP_NO_ADDR_TYPE;
    addr = null;
    native_addr = null;
  }

  public EmeraldIPAddr(Object addr_arg) throws EmeraldException {
    // A null argument gives a no-address value rather than an error.
    if (addr_arg == null) {
      addr = null;
      native_addr = null;
    } else if (addr_arg instanceof InetAddress) {
      native_addr = (InetAddress) addr_arg;
      addr = native_addr.getAddress();
    } else if (addr_arg instanceof String   ||
	       addr_arg instanceof EmeraldCharArray) {
      try {
	native_addr = InetAddress.getByName(addr_arg.toString());
	addr = native_addr.getAddress();
      } catch (Throwable t) {
	throw new EmeraldExceptionThrown("EmeraldIPAddr lookup: "+addr_arg, t);
      }
    } else if (addr_arg instanceof byte[]) {
      // The array is kept as given, not copied.
      addr = (byte[]) addr_arg;
      native_addr = null;
    } else {
      throw new EmeraldException("Unable to convert "+
                                 addr_arg.getClass().getName()+
				 "to EmeraldIPAddr: "+addr_arg);
    }
    // Only lengths 4 and 16 are accepted; any other length, e.g. a 5-byte array, throws.
    if (addr == null) {
      addr_type = IP_NO_ADDR_TYPE;
    } else if (addr.length == IPv4_AddrLen) {
      addr_type = IP_V4_ADDR_TYPE;
    } else if (addr.length == IPv6_AddrLen) {
      addr_type = IP_V6_ADDR_TYPE;
    } else {
      addr_type = IP_NO_ADDR_TYPE;
      throw new EmeraldExceptionNotSupported("EmeraldIPAddr from "+addr);
    }
    computeHashCode();
  }

  public void computeHashCode() {
    hashCodeInt = _hashCode();
  }

  public synchronized InetAddress getInetAddress() {
    if (native_addr == null) {
      // A failure leaves native_addr null, so toString reports a bad address instead of throwing.
      try {
	native_addr = InetAddress.getByAddress(addr);
      } catch (Throwable t) {
	native_addr = null;
      }
    }
    return native_addr;
  }

  public synchronized String toString() {
    if (native_addr == null) {
      getInetAddress();
    }
    if (native_addr != null) {
      return native_addr.getHostAddress().toUpperCase();
    }
    return "<bad IP address>";
  }

  protected int compareWithSameClass(Object other) {
    final EmeraldIPAddr that = (EmeraldIPAddr)other;
    // The type decides first, so every no-address value sorts before IPv4 and every IPv4 before
    // IPv6.
    if (addr_type < that.addr_type) {
      return -1;
    } else if (addr_type > that.addr_type) {
      return 1;
    }
    if (addr == null) {
      return (that.addr == null ? 0 : -1);
    }
    if (that.addr == null) {
      return 1;
    }
    return CompareBytesUnsigned(addr, that.addr);
  }

  // Rotates the hash left by one byte, then mixes in the new byte
  private static int _OrByte(final int cur, final byte val) {
   return ((cur << 8) | ((cur >> 24) & 0xff)) ^ (val & 0xff);
  }

  private int _hashCode() {
    int hash_code = 0;
    // Hashes each byte, then the length one base-256 digit at a time from the low end; a 4-byte
    // address mixes in one extra byte 0x04 and a 16-byte one mixes in 0x10.
    if (addr != null) {
      for (int ii = 0; ii < addr.length; ++ii) {
	hash_code = _OrByte(hash_code, addr[ii]);
      }
      for (int i = addr.length; i > 0; i >>= 8) {
	hash_code = _OrByte(hash_code, (byte) (i & 0xff));
      }
    }
    return hash_code;
  }

  public int hashCode() {
    return hashCodeInt;
  }

}
