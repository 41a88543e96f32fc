/*
 * Shared probe for the keystore checks: asks CryptoService for a KeyStore of the given type and
 * treats a KeyStoreException as absent.
 */
package com.lorsalix.util.test;

import com.lorsalix.util.CryptoService;

import java.security.KeyStore;
import java.security.KeyStoreException;

public class KeyStoreBase
{
  protected static
  boolean
  test(String type)
  {
    try
    { KeyStore keystore = CryptoService.getKeyStoreInstance(type);
      return (keystore != null);
    }
    catch (KeyStoreException e)
    { return false; }
  }
}
