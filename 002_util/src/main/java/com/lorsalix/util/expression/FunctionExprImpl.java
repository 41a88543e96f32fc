/*
 * Pluggable back end that FunctionExpr calls to check a call node, which may throw, and then to
 * compute it.
 */
package com.lorsalix.util.expression;

public
interface FunctionExprImpl
{
  public static final String version_string = "$Id: FunctionExprImpl.java,v 1.2 2007/09/15 00:27:09 jdoe Exp $";

  public void   validate    (FunctionExpr $funExpr) throws Exception;
  public void   evaluate    (FunctionExpr $funExpr);
}
