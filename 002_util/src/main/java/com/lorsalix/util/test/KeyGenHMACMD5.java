/*
 * Reports whether CryptoService can supply an HMACMD5 key generator that yields a key;
 * NoSuchAlgorithmException means false.
 */
package com.lorsalix.util.test;

import com.lorsalix.util.CryptoService;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class KeyGenHMACMD5
{
  public static
  boolean
  test()
  {
    try
    { KeyGenerator keyGenerator =
        CryptoService.getKeyGeneratorInstance("HMACMD5");
      // 1024 is the requested key size in bits; reaching the return after generateKey is what
      // counts as success.
      keyGenerator.init(1024);
      SecretKeySpec key = (SecretKeySpec) keyGenerator.generateKey();
      if (key != null)
	key = null;
      return true;
    }
    catch (NoSuchAlgorithmException e)
    { return false; }
  }
}
