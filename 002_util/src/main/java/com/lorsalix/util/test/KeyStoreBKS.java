/*
 * Checks that a BKS keystore can be instantiated, using the shared KeyStoreBase probe.
 */
package com.lorsalix.util.test;

public class KeyStoreBKS extends KeyStoreBase
{
  public static
  boolean
  test()
  { return test("BKS"); }
}
