/*
 * Holds a six-byte hardware address, built from a byte array, a String array of hex fields, or any
 * object whose text splits on colons. It prints back as colon-separated two-digit lower-case hex,
 * and it orders by comparing the bytes as unsigned values through the base class helper.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;
import com.lorsalix.util.Logger;

public class EmeraldEtherAddr extends ComparableBase {
  public final static String version_string = "$Id: EmeraldEtherAddr.java,v 2.3 2007/05/29 16:04:08 jdoe Exp $";

  public static final int AddrLen = 6;
  public byte[] addr;

  public EmeraldEtherAddr() {
    addr = new byte[AddrLen];
  }
  
  /**
   * Missing trailing fields become zero and extra ones are ignored, so "0a:1b" gives
   * 0a:1b:00:00:00:00; a field that is not hex is logged and stored as 0.
   */
  public EmeraldEtherAddr(Object value) {
    this();
    if (value instanceof byte[]) {
      byte[] vec = (byte[])value;
      for (int i = 0; i < addr.length; ++i) {
	addr[i] = (i < vec.length ? vec[i] : (byte)0);
      }
    } else {
      String[] vals = null;
      if (value instanceof String[]) {
	vals = (String[])value;
      } else {
	vals = value.toString().split(":");
      }
      for (int i = 0; i < addr.length; ++i) {
	addr[i] = (i < vals.length ? parse_byte(vals[i]) : (byte)0);
      }
    }
  }

  public synchronized String toString() {
    String retVal = byteToString(addr[0]);
    for (int i = 1; i < addr.length; ++i) {
      retVal += (":" + byteToString(addr[i]));
    }
    return retVal;
  }
  
  private static String byteToString(byte b) {
    String retVal;
    // Maps a signed byte onto 0..255, so (byte)-1 becomes 255 and prints as ff rather than a
    // negative number.
    int value = (b < 0 ? 0x100+b : b);
    // Pads single digits so every field is two characters wide, e.g. 10 prints as 0a.
    if (value < 0x10) {
      retVal = "0" + Integer.toHexString(value);
    } else {
      retVal = Integer.toHexString(value);
    }
    return retVal;
  }
   

  private static byte parse_byte(String str) {
    int value = 0;
    try {
      value = Integer.parseInt(str, 16);
    } catch (Throwable t) {
      Logger.LogError("Error parsing " + str);
      Logger.LogError(t);
    }
    // Keeps only the low eight bits, so "1ff" parses to 511 and is stored as (byte)0xff.
    return (byte)value;
  }
  
  protected int compareWithSameClass(Object other) {
    final EmeraldEtherAddr that = (EmeraldEtherAddr)other;
    // A null array sorts before any non-null one.
    if (addr == null) {
      return (that.addr == null ? 0 : -1);
    }
    if (that.addr == null) {
      return 1;
    }
    return CompareBytesUnsigned(addr, that.addr);
  }
  
}
