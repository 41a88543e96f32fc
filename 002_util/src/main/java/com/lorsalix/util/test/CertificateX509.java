/*
 * Reports whether an X.509 CertificateFactory can be obtained through CryptoService; a
 * CertificateException counts as unavailable.
 */
package com.lorsalix.util.test;

import com.lorsalix.util.CryptoService;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CertificateX509
{
  public static
  boolean
  test()
  {
    try
    { CertificateFactory cf = CryptoService.getCFInstance("X.509");
      return (cf != null);
    }
    catch (CertificateException e)
    { return false; }
  }
}
