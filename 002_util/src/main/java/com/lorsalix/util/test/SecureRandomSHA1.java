/*
 * Reports whether CryptoService can return a SHA1PRNG SecureRandom; a NoSuchAlgorithmException or
 * a null result means false.
 */
package com.lorsalix.util.test;

import com.lorsalix.util.CryptoService;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureRandomSHA1
{
  public static
  boolean
  test()
  {
    try
    { SecureRandom prng = CryptoService.getSecureRandomInstance("SHA1PRNG");
      return (prng != null);
    }
    catch (NoSuchAlgorithmException e)
    { return false; }
  }
}
