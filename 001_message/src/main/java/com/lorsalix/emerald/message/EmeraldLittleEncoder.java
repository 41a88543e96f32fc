/*
 * Writes integers least significant byte first into a caller-supplied array.
 */
package com.lorsalix.emerald.message;

public class EmeraldLittleEncoder extends EmeraldBigEncoder
{
  public final static String version_string = "$Id: EmeraldLittleEncoder.java,v 2.1 2007/02/08 21:53:35 devuser Exp $";

  protected void encodeIntegral(byte[] bytes, int offset, byte len, long value) 
  {
    for (int i = 0; i < len ; i++) {
      // Each pass stores the low byte and then shifts right, so 0x1234 with len 2 writes 0x34,
      // then 0x12.
      short valb = (short)(value & 0xffL);
      if (valb > Byte.MAX_VALUE) {
        valb -= 0x100; // so it fits the signed byte range...
      }
      bytes[offset+i] = (byte)valb;
      value >>= 8;
    }
  }
}
