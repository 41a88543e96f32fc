/*
 * Checks that a JKS keystore can be instantiated, using the shared KeyStoreBase probe.
 */
package com.lorsalix.util.test;

public class KeyStoreJKS extends KeyStoreBase
{
  public static
  boolean
  test()
  { return test("JKS"); }
}
