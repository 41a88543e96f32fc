/*
 * Reports whether any installed provider offers KeyManagerFactory.JESSIEX509, since
 * Security.getProviders returns null when none match.
 */
package com.lorsalix.util.test;

import java.security.Security;

public class JessieX509
{
  public static
  boolean
  test()
  { return (Security.getProviders("KeyManagerFactory.JESSIEX509") != null); }
}
