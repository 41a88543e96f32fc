/*
 * Byte codes that classify expression nodes. Each ETypeX value names a node category or result
 * type, and the ECodeX values listed after it are the operators or literal kinds used with it.
 * Codes are unique only within a category, so a node is identified by its type and code together.
 * For example, ECodeAdd, ECodeLT and ECodeString all equal 1. Type values overlap as well:
 * ETypeCompute and ETypeBad are both 0.
 */
package com.lorsalix.util.expression;

public 
interface ExprConstants
{
  public static final String version_string = "$Id: ExprConstants.java,v 1.13 2007/09/13 21:48:32 jdoe Exp $";

  /**
   * Operators for arithmetic nodes. ComputeExpr.validate() checks each of them against the operand
   * types, and evaluate() computes them.
   */
  public static final byte ETypeCompute   =  0;

  public static final byte ECodeAdd         =  1;
  public static final byte ECodeSub         =  2;
  public static final byte ECodeMul         =  3;
  public static final byte ECodeDiv         =  4;
  public static final byte ECodeModulo      =  5;
  public static final byte ECodeBitAND      =  6;
  public static final byte ECodeBitOR       =  7;
  public static final byte ECodeXOR         =  8;
  public static final byte ECodeLShift      =  9;
  public static final byte ECodeRShift      = 10;
  public static final byte ECodeRCShift     = 11;
  public static final byte ECodePreAdd      = 12;
  public static final byte ECodePreSub      = 13;
  public static final byte ECodePostAdd     = 14;
  public static final byte ECodePostSub     = 15;
  public static final byte ECodeCompl       = 16;
  public static final byte ECodeTypeOf      = 17;
  public static final byte ECodeLengthOf    = 18;

  public static final byte ETypeBad       =  0;

  public static final byte ECodeBad       =  0;

  /**
   * Comparison and boolean operator codes for logical nodes. ComputeExpr rejects operands of this
   * type.
   */
  public static final byte ETypeLogical   =  1;

  public static final byte ECodeLT          =  1;
  public static final byte ECodeLE          =  2;
  public static final byte ECodeGT          =  3;
  public static final byte ECodeGE          =  4;
  public static final byte ECodeEQ          =  5;
  public static final byte ECodeNE          =  6;
  public static final byte ECodeMemberOf    =  7;
  public static final byte ECodeAND         =  8;
  public static final byte ECodeOR          =  9;
  public static final byte ECodeNOT         = 10;
  public static final byte ECodeDEFINED     = 11;
  public static final byte ECodeInstOf      = 12;

  /**
   * Value result types. ComputeExpr treats long and date-time as integral and keeps both in rLong.
   */
  public static final byte ETypeLong      =  2;
  public static final byte ETypeDouble    =  3;
  public static final byte ETypeDateTime  =  4;
  public static final byte ETypeString    =  5;
  public static final byte ETypeIPAddr    =  6;

  public static final byte ETypeAssign      =  7;

  public static final byte ECodePAssign     =  1;
  public static final byte ECodeAAssign     =  2;
  public static final byte ECodeSAssign     =  3;
  public static final byte ECodeMAssign     =  4;
  public static final byte ECodeDAssign     =  5;
  public static final byte ECodeMdAssign    =  6;
  public static final byte ECodeLAAssign    =  7;
  public static final byte ECodeLOAssign    =  8;
  public static final byte ECodeLXAssign    =  9;
  public static final byte ECodeLSAssign    = 10;
  public static final byte ECodeRSAssign    = 11;
  public static final byte ECodeRCAssign    = 12;

  /**
   * Literal and value codes, paired with the value types: ETypeString with ECodeString, ETypeLong
   * with ECodeLong, and ETypeIPAddr with ECodeIPAddr, or with ECodeSubnet after subnet() succeeds.
   */
  public static final byte ECodeString    =  1;
  public static final byte ECodeSymbol    =  2;
  public static final byte ECodeIPAddr    =  3;
  public static final byte ECodeDateTime  =  4;
  public static final byte ECodeInteger   =  5;
  public static final byte ECodeSubnet    =  6;
  public static final byte ECodeLong      =  7;
  public static final byte ECodeDouble    =  8;
  public static final byte ECodeTRUE      =  9;
  public static final byte ECodeFALSE     = 10;
  public static final byte ECodeArray     = 11;

  public static final byte ETypeArray     =  8;
  public static final byte ETypePMorph    =  9;

  public static final byte ECodePMorph    = 12;

  /**
   * Result type of typeOf. Its constants carry a type code in exprCode, which ConstantExpr prints
   * through codeString().
   */
  public static final byte ETypeType      = 10;

  public static final byte ECodeLogical   = 13;
  public static final byte ECodeType      = 14;
  public static final byte ECodeFunction  = 15;
  /**
   * Alias for the highest code in this list, so it moves with ECodeFunction.
   */
  public static final byte _ECodeLast_    = ECodeFunction;
}
