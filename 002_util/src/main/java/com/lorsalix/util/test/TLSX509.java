/*
 * Reports whether TLS can be set up with SunX509 key and trust managers. All three lookups must
 * return non-null, and a NoSuchAlgorithmException from any of them yields false.
 */
package com.lorsalix.util.test;

import com.lorsalix.util.CryptoService;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TLSX509
{
  public static
  boolean
  test()
  {
    try
    { SSLContext ssl = CryptoService.getSSLContextInstance("TLS");
      KeyManagerFactory kmf = CryptoService.getKMFInstance("SunX509");
      TrustManagerFactory tmf = CryptoService.getTMFInstance("SunX509");
      return ((ssl != null) && (kmf != null) && (tmf != null));
    }
    catch (NoSuchAlgorithmException e)
    { return false; }
  }
}
