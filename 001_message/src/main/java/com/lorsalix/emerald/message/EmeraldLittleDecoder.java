/*
 * Decodes integers stored least significant byte first, overriding only the integral step of the
 * inherited decoder.
 */
package com.lorsalix.emerald.message;

public class EmeraldLittleDecoder extends EmeraldBigDecoder
{
  public final static String version_string = "$Id: EmeraldLittleDecoder.java,v 2.1 2007/02/08 21:53:34 devuser Exp $";
 
  protected synchronized long decodeIntegral(int size, boolean isUnsigned) throws EmeraldException 
  {
    checkSize(size);
    pos += size;
    // The top byte keeps its sign for signed reads, and lower bytes are masked unsigned, e.g.
    // bytes 0x34,0x12 give 0x1234.
    long retVal = buffer.data[pos - 1];
    if (isUnsigned && (retVal < 0)) {
      retVal += 0x100;
    }
    for (int i = 1; i < size ; i++) {
      long bval = buffer.data[pos - 1 - i];
      if (bval < 0) {
        bval += 0x100;
      }
      retVal = (retVal << 8) | bval;
    }
    return retVal;
  }
}
