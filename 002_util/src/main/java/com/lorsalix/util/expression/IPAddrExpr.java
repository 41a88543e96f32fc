/*
 * Literal for an IP address or a subnet. The constructor resolves the trimmed text with
 * InetAddress.getByName, subnet() masks the address bytes to a prefix length, and compareTo()
 * orders addresses or tests membership in a subnet. Parse and mask failures do not throw. They
 * clear fIsValid and fCanEvaluate instead.
 */
package com.lorsalix.util.expression;

import java.net.InetAddress;

public class IPAddrExpr extends AbstractExpr implements ArrayExpr.ExemptedValue
{
  public static final String version_string = "$Id: IPAddrExpr.java,v 1.8 2008/05/31 01:13:10 jdoe Exp $";

  /**
   * netBytes holds the address bytes, with the bits past the prefix cleared once subnet() has
   * masked them. maskBytes and numNetBits are set only by subnet().
   */
  byte[] netBytes;
  byte[] maskBytes;
  int    numNetBits;

  public IPAddrExpr(String addrStr)
  {
    super(ETypeIPAddr, ECodeIPAddr);
    try
    {
      rString = addrStr.trim();
      rIPAddr = InetAddress.getByName(rString);
      netBytes = rIPAddr.getAddress();
    }
    catch (Exception e)
    {
      fIsValid = false;
      fCanEvaluate = false;
    }
  }

  public IPAddrExpr
  subnet(AbstractExpr numBitsExpr)
  {
    // Only a node coded as a long literal is accepted as the bit count.
    if (numBitsExpr.exprCode == ECodeLong)
    {
      return subnet((int) numBitsExpr.rLong);
    }
    else
    {
      fIsValid = false;
      fCanEvaluate = false;
      return this;
    }
  }

  public IPAddrExpr 
  subnet(String numBitsStr)
  {
    try
    {
      return subnet(Integer.parseInt(numBitsStr));
    }
    catch (Throwable t)
    {
      fIsValid = false;
      fCanEvaluate = false;
      return this;
    }
  }

  public IPAddrExpr 
  subnet(int numBits)
  {
    // The count must be 0 to 32 for a 4-byte address or 0 to 128 for a 16-byte one. With no parsed
    // address, numBytes is -1, so every count fails.
    int numBytes = (netBytes == null) ? -1 : netBytes.length;
    if (0 <= numBits && numBits <= numBytes << 3)
    {
      maskBytes = new byte[numBytes];
      numNetBits = numBits;
      for (int i = 0; i < numBytes; i++)
      {
        // Bytes are filled left to right. For /20 on IPv4, the first two mask bytes are 0xFF and
        // the third is 0xF0, since 4 bits remain and 0xFF << 4 keeps its low byte. That third
        // address byte is masked, and the last one is zeroed.
        if (numBits > 0)
        {
          if (numBits < 0x000008L)
          {
            maskBytes[i] = (byte) (0x00FF << (8 - numBits) & 0x00FF);
            netBytes[i] &= maskBytes[i];
            numBits = 0;
          }
          else
          {
            maskBytes[i] = (byte) 0xFF;
            numBits -= 0x08;
          }
        }
        else
        {
          netBytes[i] = 0x00;
        }
      }
      try
      {
        // The masked bytes become the address, and the code switches to ECodeSubnet, which changes
        // how compareTo() and toString() behave.
        rIPAddr = InetAddress.getByAddress(netBytes);
        exprCode = ECodeSubnet;
      }
      catch (Throwable t)
      {
        fIsValid = false;
        fCanEvaluate = false;
      }
    }
    else
    {
      fIsValid = false;
      fCanEvaluate = false;
    }
    return this;
  }

  private static
  int
  _ByteToInt(byte aByte)
  {
    return 0x00FF & aByte;
  }

  /**
   * When the byte lengths differ, returns their difference, so IPv4 against IPv6 gives -12.
   * Otherwise compares the bytes as unsigned values and returns the first difference, or 0 if
   * none.
   */
  int
  compareTo(IPAddrExpr anAddrExpr)
  {
    int retVal;
    byte[] nBytes = anAddrExpr.netBytes;

    retVal = netBytes.length - nBytes.length;
    if (retVal == 0)
    {
      if (anAddrExpr.exprCode == ECodeSubnet)
      {
        int i;
        byte[] mBytes = anAddrExpr.maskBytes;
        // Compare this address, masked by the other's subnet mask, with its network bytes
        for (i = 0; i < netBytes.length; i++)
        {
          retVal =
            (0x00FF & (netBytes[i] & mBytes[i])) -
            _ByteToInt(nBytes[i]);

          if (retVal != 0)
          {
            return retVal;
          }
        }
        return retVal;
      }
      else
      {
        int i;
        for (i = 0; i < netBytes.length; i++)
        {
          retVal = _ByteToInt(netBytes[i]) - _ByteToInt(nBytes[i]);
          if (retVal != 0)
          {
            return retVal;
          }
        }
        return retVal;
      }
    }
    return retVal;
  }

  public String 
  valueString()
  {
    // The value text is the same as toString(), including any /prefix suffix.
    return toString();
  }

  public String
  toString()
  {
    String retStr = rString;;

    if (exprCode == ECodeSubnet)
    {
      retStr += "/" + numNetBits;
    }
    return retStr;
  }
}
