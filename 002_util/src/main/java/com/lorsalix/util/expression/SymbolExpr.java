/*
 * Named value leaf of an expression tree. A static mode shared by all symbols sets how toString
 * prints them. A static factory backs NewSymbolExpr. A guard counter works with the "?" operator
 * and with ClearIsGuarded so that undefined symbols can be tested. An optional formatter, chosen
 * from the declared type, shapes valueString.
 */
package com.lorsalix.util.expression;

import com.horstmann.format.Format;

import java.text.SimpleDateFormat;

public abstract class SymbolExpr extends ValueExpr
{
  public static final String version_string =
  "$Id: SymbolExpr.java,v 1.13 2009/08/25 20:42:55 devuser Exp $";
  /**
   * Must be installed with SetSymbolExprFactory before NewSymbolExpr is called, since
   * NewSymbolExpr dereferences it.
   */
  private static SymbolExprFactory _SymFactory = null;

  public static final int EStringAsType = 1;
  public static final int EStringAsName = EStringAsType + 1;
  public static final int EStringAsFull = EStringAsName + 1;
  /**
   * Static, so changing it alters how every symbol prints.
   */
  protected static int _StringAsWhat = EStringAsName;

  public static int
  SetStringAs(
    int		intVal)
  {
    // The old mode is returned even when intVal is out of range and ignored, e.g. SetStringAs(9)
    // changes nothing.
    int	retVal = _StringAsWhat;
    if (EStringAsType <= intVal && intVal <= EStringAsFull)
      _StringAsWhat = intVal;
    return retVal;
  } 

  public String	symName;
  /**
   * Zero means unguarded; a positive value counts how deep inside guarded symbols the evaluation
   * is.
   */
  private int	_guardCount;	// Count how deep we are in the guarded symbol.
  protected Object	_fmtObj;

protected SymbolExpr(byte exprType, byte exprCode, String symName)
{
  super(exprType, exprCode);
  this.symName = symName;
}

  public static SymbolExprFactory
SetSymbolExprFactory(
  SymbolExprFactory symFactory)
{
  SymbolExprFactory	oldFactory = _SymFactory;
  _SymFactory = symFactory;
  return oldFactory;
}

  static SymbolExpr 
NewSymbolExpr(
  String	symName)
{
  return _SymFactory.newSymbol(symName);
} 

public void validate()
throws Exception
{
  return;	// It is by definition valid.
}

public boolean canEvaluate()
{
  // A guarded symbol always counts as evaluable.
  boolean	retVal = fCanEvaluate || _guardCount > 0;
  // An unguarded count stays 0. With count 1, the first call returns true and raises the count to
  // 2.
  if (_guardCount > 0)	// Increment.
    _guardCount++;
  return retVal;
}

public void setIsGuarded(int guardValue)
{
  _guardCount = guardValue;
}

static public void ClearIsGuarded(AbstractExpr anExpr)
{
  // Walks operator nodes recursively and resets every symbol beneath them to 0; other node kinds
  // are left alone.
  if (anExpr == null)
    return;
  if (anExpr instanceof SymbolExpr) {
    SymbolExpr	symExpr = (SymbolExpr)anExpr;
    symExpr.setIsGuarded(0);
  } else if (anExpr instanceof AbstractOpExpr) {
    AbstractOpExpr	opExpr = (AbstractOpExpr)anExpr;
    ClearIsGuarded(opExpr.leftExpr);
    ClearIsGuarded(opExpr.rightExpr);
  } /* end of if */
}

  public void
setFormat(
  String	fmtStr)
{
  // Null or empty clears the format; other types such as logical keep whatever _fmtObj was set
  // earlier.
  if (fmtStr == null || fmtStr.length() <= 0)
    _fmtObj = null;
  else
    switch (exprType) {
      case ETypeLong:
      case ETypeDouble:
      case ETypeString:
        _fmtObj = new Format(fmtStr);
        break;
      case ETypeDateTime:
        _fmtObj = new SimpleDateFormat(fmtStr);
        break;
      default:
        break;
    } /* end of switch */
}

public String valueString()
{
  String	retStr = null;
  if (_fmtObj != null) {
    // The formatter is picked by exprResType, while setFormat chose it by exprType.
    Format	fmt = (_fmtObj instanceof Format) ? (Format)_fmtObj : null;
    switch (exprResType) {
      case ETypeLong:
        retStr = fmt.format(rLong);
        break;
      case ETypeDateTime:
        SimpleDateFormat	sdFormat = (SimpleDateFormat)_fmtObj;
        retStr = sdFormat.format(rDate);
        break;
      case ETypeString:
        retStr = fmt.format(rString);
        break;
      case ETypeDouble:
        retStr = fmt.format(rDouble);
        break;
    } /* end of switch */
  } else
    retStr = super.valueString();
  return retStr;
}

public String toString()
{
  switch (_StringAsWhat) {
    case EStringAsType:
      return codeString();
    case EStringAsName:
      return symName;
    case EStringAsFull:
    default:
      // Full form joins type code and name, e.g. "<code>:count".
      return new StringBuffer().append(codeString()).append(":").append(symName).toString();
  } /* end of switch */
}

} /* class SymbolExpr */
