/*
 * Literal leaf of the expression tree holding a string, long, double, boolean or type value in the
 * inherited r* fields. toString() prints that value back in source form. The package-private
 * constructor takes an explicit type and code. It serves for type constants, where exprCode holds
 * a type code, and for booleans, where the TRUE and FALSE codes also set rBoolean.
 */
package com.lorsalix.util.expression;

class ConstantExpr extends AbstractExpr
{
  public static final String version_string = "$Id: ConstantExpr.java,v 1.9 2008/12/17 17:14:24 asmith Exp $";

  ConstantExpr(byte exprType, byte exprCode)
  {
    super(exprType, exprCode);
    if (exprCode == ECodeTRUE)
    {
      rBoolean = true;
    }
    else if (exprCode == ECodeFALSE)
    {
      rBoolean = false;
    }
  }

  public ConstantExpr(String aString)
  {
    super(ETypeString, ECodeString, aString);
  }

  public ConstantExpr(long aLong)
  {
    super(ETypeLong, ECodeLong, aLong);
  }

  public ConstantExpr(double aDouble)
  {
    super(ETypeDouble, ECodeDouble, aDouble);
  }

  public String
  toString()
  {
    String retStr;

    // Type constants share their codes with literal codes (string is 1, ipaddress 3), so the type
    // decides first.
    if (exprType == ETypeType)
    {
      return codeString();
    }
    switch (exprCode)
    {
    case ECodeIPAddr: retStr = rIPAddr.getHostAddress();  break;
    case ECodeDouble: retStr = Double.toString(rDouble);  break;
    case ECodeTRUE:   retStr = "true";                    break;
    case ECodeFALSE:  retStr = "false";                   break;
    case ECodeLong:   retStr = Long.toString(rLong);      break;
    // Strings print inside double quotes, so the output reads as a literal.
    case ECodeString: retStr = "\"" + rString + "\"";     break;
    default:
      if (exprType == ETypeType)
      {
        retStr = codeString();
      }
      else
      {
        retStr = "?";
      }
      break;
    }
    return retStr;
  }
}
