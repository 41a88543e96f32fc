/*
 * Reports whether CryptoService can return a SHA1withDSA Signature; a NoSuchAlgorithmException or
 * a null result means false.
 */
package com.lorsalix.util.test;

import com.lorsalix.util.CryptoService;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

public class SignatureSHA1DSA
{
  public static
  boolean
  test()
  {
    try
    { Signature signature =
        CryptoService.getSignatureInstance("SHA1withDSA");
      return (signature != null);
    }
    catch (NoSuchAlgorithmException e)
    { return false; }
  }
}
