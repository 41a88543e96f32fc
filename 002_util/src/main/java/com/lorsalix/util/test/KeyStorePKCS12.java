/*
 * Checks that a PKCS12 keystore can be instantiated, using the shared KeyStoreBase probe.
 */
package com.lorsalix.util.test;

public class KeyStorePKCS12 extends KeyStoreBase
{
  public static
  boolean
  test()
  { return test("PKCS12"); }
}
