/*
 * Logical operator node for "&&", "||", "!", the defined test "?" and "instanceOf". validate
 * checks operand types and casts Long or Double operands to logical. canEvaluate marks the operand
 * of "?" as guarded, so an undefined symbol can still be tested. evaluate short-circuits "&&" and
 * "||". simplify folds nodes whose operands are all constants into a ConstantExpr, so validate
 * must run first.
 */
package com.lorsalix.util.expression;

class LogicalExpr extends AbstractOpExpr
{
  public static final String version_string =
  "$Id: LogicalExpr.java,v 1.12 2009/01/28 20:51:42 devuser Exp $";

/**
 * Unary form: the right operand stays null, so it fits only "!" and "?", whose methods never read
 * rightExpr.
 */
LogicalExpr(byte exprCode, AbstractExpr anObj)
{
  super(ETypeLogical, exprCode, anObj, null);
}

LogicalExpr(byte exprCode, AbstractExpr leftObj, AbstractExpr rightObj)
{
  super(ETypeLogical, exprCode, leftObj, rightObj);
}

@Override
  public boolean isValid()
{
  // The left operand is always checked; "!", "?" and "instanceOf" skip the right one.
  boolean	retVal = leftExpr.isValid();

  switch (exprCode) {
    case ECodeNOT:	// "!"
    case ECodeDEFINED:	// "?"
    case ECodeInstOf:	// "instanceOf"
      break;

    default:
      retVal &= rightExpr.isValid();
  } /* end of switch */

  return retVal;
}

  public void validate()
throws Exception
{
  leftExpr.validate();
  // "?" needs a bare symbol, because canEvaluate casts the operand to SymbolExpr.
  if (exprCode == ECodeDEFINED) {
    if (!(leftExpr instanceof SymbolExpr)) {
      fIsValid = false;
      throw new Exception("'" + leftExpr + "' isn't a symbol.");
    }
    return;
  }
  // "instanceOf" skips type checks, since its right operand is read only for its code.
  if (exprCode == ECodeInstOf)
    return;

  // Numeric operands are cast to logical.
  if (leftExpr.exprResType == ETypeLong || leftExpr.exprResType == ETypeDouble)
    leftCast = ETypeLogical;

  boolean retVal = (_leftResType() == ETypeLogical);

  if (!retVal) {
    // Clearing fIsValid makes simplify return this node unfolded.
    fIsValid = false;
    throw new Exception("'" + leftExpr + "' isn't a logical expression.");
  }

  // "&&" and "||" validate and cast the right operand the same way as the left.
  if (retVal && exprCode != ECodeNOT) {
    rightExpr.validate();
    if (rightExpr.exprResType == ETypeLong || rightExpr.exprResType == ETypeDouble)
      rightCast = ETypeLogical;

    retVal = (_rightResType() == ETypeLogical);
    if (!retVal) {
      fIsValid = false;
      throw new Exception("'" + rightExpr + "' isn't a logical expression.");
    }
  }
}

  public boolean canEvaluate()
{
  boolean	retVal;

  switch (exprCode) {
    case ECodeNOT:	// "!"
      retVal = leftExpr.canEvaluate();
      break;

    case ECodeDEFINED:	// "?"
      // Guard depth 1 makes the symbol report itself evaluable, so "?x" can be evaluated even when
      // x is undefined.
      SymbolExpr symExpr = (SymbolExpr)leftExpr;
      symExpr.setIsGuarded(1);
      retVal = true;
      break;

    default:
      // Let the superclass decide
      retVal = super.canEvaluate();
      break;
  } /* end of switch */

  return super.canEvaluate(retVal);
}

private boolean _exprBoolean(AbstractExpr anExpr)
{
  // The operand's own rBoolean is read after conversion; any node that evaluate returns is
  // ignored.
  anExpr.evaluate();
  anExpr.convertToType(ETypeLogical);
  return anExpr.rBoolean;
}

  public AbstractExpr evaluate()
{
  switch (exprCode) {
    case ECodeAND:	// "&&"
      // The right operand is evaluated only when needed: "false && x" never evaluates x.
      if (!_exprBoolean(leftExpr)) {
        rBoolean = false;
        break;
      }
      if (!_exprBoolean(rightExpr)) {
        rBoolean = false;
        break;
      }
      rBoolean = true;
      break;

    case ECodeOR:	// "||"
      if (_exprBoolean(leftExpr)) {
        rBoolean = true;
        break;
      }
      if (_exprBoolean(rightExpr)) {
        rBoolean = true;
        break;
      }
      rBoolean = false;
      break;

    case ECodeNOT:	// "!"
      rBoolean = !_exprBoolean(leftExpr);
      break;

    case ECodeDEFINED: {	// "?"
      // This yields whether the symbol can be evaluated, not its value.
      rBoolean = leftExpr.canEvaluate();
      break;
    }

    case ECodeInstOf: {	// "instanceOf"
      AbstractExpr lResult = leftExpr.evaluate();
      // Only the left side is evaluated; the right operand's code is mapped to a type and compared
      // with the result's type.
      rBoolean = lResult.isType(CodeToType(rightExpr.exprCode));
    }
  } /* end of switch */

  return this;
}

public String toString()
{
  String	leftStr = exprToString(leftExpr);

  // Unary forms print as a prefix with no space, e.g. "!x"; binary forms print as "a && b".
  if (exprCode == ECodeNOT)
    return new StringBuffer().append("!").append(leftStr).toString();

  if (exprCode == ECodeDEFINED)
    return new StringBuffer().append("?").append(leftStr).toString();

  String	opStr = "";
  if (exprCode == ECodeAND)
    opStr = "&&";
  else if (exprCode == ECodeOR)
    opStr = "||";
  else if (exprCode == ECodeInstOf)
    opStr = "instanceOf";

  return new StringBuffer().append(leftStr).append(" ").append(opStr).append(" ").append(exprToString(rightExpr)).toString();
}

boolean isCompound()
{
  // True for "&&", "||" and "instanceOf".
  return (exprCode != ECodeNOT && exprCode != ECodeDEFINED);
}

  public AbstractExpr simplify()
{
  AbstractExpr	retExpr = this;
  leftExpr = leftExpr.simplify();
  // getClass equality means only exact ConstantExpr operands allow folding; subclasses do not.
  boolean fStaticEval = (leftExpr.getClass() == ConstantExpr.class);

  if (rightExpr != null) {
    rightExpr = rightExpr.simplify();
    fStaticEval &= (rightExpr.getClass() == ConstantExpr.class);
  } /* end of if */

  if (!fIsValid)
    return retExpr;

  if (fStaticEval) {	/* We can evaluate them right now. */
    // Example: "true && false" evaluates here and becomes a ConstantExpr with code ECodeFALSE.
    evaluate();
    retExpr = new ConstantExpr(ETypeLogical, rBoolean ? ECodeTRUE : ECodeFALSE);
  } /* end of if */

  return retExpr;
}
}
