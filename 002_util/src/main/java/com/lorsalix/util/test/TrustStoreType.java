/*
 * Reports whether CryptoService can name a default trust store type.
 */
package com.lorsalix.util.test;

import com.lorsalix.util.CryptoService;

public class TrustStoreType
{
  public static
  boolean
  test()
  { return (CryptoService.getDefaultTrustStoreType() != null); }
}
