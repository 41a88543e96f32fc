package com.lorsalix.util.expression;

/** <p>This class represents a glob of tokens from the parser.</p>
  */

class ExprToken 
{
  public static final String version_string = "$Id: ExprToken.java,v 1.4 2007/02/08 00:21:48 mwfong Exp $";
  
  /**
   * A token carries only the field for its own kind. The others stay at their defaults.
   */
  String aString;
  byte aByte;
  AbstractExpr anExpr;
  long aLong;
  double aDouble;
  boolean aBoolean;

  ExprToken()
  {}

  ExprToken(String aString)
  {
    this.aString = aString;
  }

  ExprToken(AbstractExpr anExpr)
  {
    this.anExpr = anExpr;
  }
}
