/*
 * Represents a unary or binary arithmetic operation over sub-expressions, and a null right operand
 * means unary. The public methods branch on that and hand off to a two-operand (_lr*) or unary
 * helper. validate() checks the operand types and sets exprResType and exprType. evaluate() uses
 * that result type to pick where to compute: the inherited rLong, rDouble, rString or rDate
 * fields, or a new node. simplify() folds constant operands into a ConstantExpr. Because
 * evaluation and simplification dispatch on exprResType, validate() has to run before either gives
 * a meaningful result.
 */
package com.lorsalix.util.expression;

import java.util.Date;

class ComputeExpr extends AbstractOpExpr
{
  public static final String version_string = "$Id: ComputeExpr.java,v 1.21 2009/01/28 20:51:43 jdoe Exp $";

  ComputeExpr(byte exprCode, AbstractExpr leftExpr)
  {
    super(ETypeCompute, exprCode, leftExpr, null);
  }

  ComputeExpr(byte exprCode, AbstractExpr leftExpr, AbstractExpr rightExpr)
  {
    super(ETypeCompute, exprCode, leftExpr, rightExpr);
  }

  /**
   * Rejects an operand whose result type is logical or IP address. Every other type passes here
   * and is narrowed further by the operator-specific checks in validate().
   */
  private void
  _validate(AbstractExpr anExpr) throws Exception
  {
    switch (anExpr.exprResType)
    {
    case ETypeLogical:
    case ETypeIPAddr:
      throwException("'" + anExpr + "' is non-arithmetic.");
      break;
    }
  }

  /**
   * Valid only when each operand that is present reports valid. A unary expression checks just its
   * left operand.
   */
  public boolean
  isValid()
  {
    boolean retVal = leftExpr.isValid();
    if (rightExpr != null)
    {
      retVal &= rightExpr.isValid();
    }
    return retVal;
  }

  public void
  validate() throws Exception
  {
    _validate(leftExpr);
    if (rightExpr != null)
    {
      _validate(rightExpr);
      // For two operands, the rules below refine exprResType after super.validate() has run, so
      // their order matters.
      super.validate();

      // A long plus a date-time, in either order, yields a date-time. Evaluation adds the two
      // rLong values and wraps the sum with Date(long), which takes milliseconds.
      if ((isCode(ECodeAdd)) &&
          ((leftExpr.exprResType == ETypeLong && rightExpr.exprResType == ETypeDateTime) ||
           (rightExpr.exprResType == ETypeLong && leftExpr.exprResType == ETypeDateTime)))
      {
        exprResType = ETypeDateTime;
      }

      // Subtracting one date-time from another gives a long, the difference of their rLong values.
      if ((isCode(ECodeSub)) &&
          ((leftExpr.exprResType == ETypeDateTime && rightExpr.exprResType == ETypeDateTime)))
      {
        exprResType = ETypeLong;
      }

      exprType = exprResType;

      // Modulo needs both operand result types, as reported by _leftResType() and _rightResType(),
      // to be long. For example, 7 % 2.0 is rejected.
      if (isCode(ECodeModulo))
      {
        if (_leftResType() != ETypeLong || _rightResType() != ETypeLong)
        {
          arithmeticallyInvalid();
        }
      }
      // Adding a date-time to anything other than a long is rejected, so date-time plus date-time
      // fails here.
      if (isCode(ECodeAdd))
      {
        if ((leftExpr.exprResType != ETypeLong && rightExpr.exprResType == ETypeDateTime) ||
            (rightExpr.exprResType != ETypeLong && leftExpr.exprResType == ETypeDateTime))
        {
          arithmeticallyInvalid();
        }
      }

      // A string operand allows only '+', which evaluates as concatenation.
      if (_leftResType() == ETypeString || _rightResType() == ETypeString)
      {
        if (exprCode != ECodeAdd)
        {
          arithmeticallyInvalid();
        }
      }
      // An array operand also allows only '+', which builds a new array from both sides.
      if (_leftResType() == ETypeArray || _rightResType() == ETypeArray)
      {
        if (exprCode != ECodeAdd)
        {
          throwException("'" + this + "' is computationally invalid.");
        }
      }
      // Bitwise and shift operators need a long result. For example, '&' with a double result is
      // rejected.
      if (exprResType != ETypeLong)
      {
        switch (exprCode)
        {
        case ECodeBitAND:
        case ECodeBitOR:
        case ECodeXOR:
        case ECodeLShift:
        case ECodeRShift:
        case ECodeRCShift:
          nonIntegralExpression();
          break;
        }
      }
    }
    else
    {
      // In the unary case, lengthOf always yields a long and typeOf yields a type value. Every
      // other unary operator keeps its operand's type.
      if (isCode(ECodeLengthOf))
      {
        exprType = ETypeLong;
      }
      else
      if (isCode(ECodeTypeOf))
      {
        exprType = ETypeType;
      }
      else
      {
        exprType = _leftResType();
      }
      exprResType = exprType;

      // A date-time operand allows only the pre and post increment and decrement, so complement of
      // a date-time fails here.
      if (isType(ETypeDateTime))
      {
        switch (exprCode)
        {
        case ECodePreAdd:
        case ECodePreSub:
        case ECodePostAdd:
        case ECodePostSub:
          break;
        default:
          throwException("'" + this + "' is non-arithmetic.");
          break;
        }
      }
      // Complement needs a long result, so '~' on a double or string is rejected.
      if (exprResType != ETypeLong)
      {
        if (exprCode == ECodeCompl)
        {
          nonIntegralExpression();
        }
      }
    }
  }

  protected void
  arithmeticallyInvalid() throws Exception
  {
    throwException("'" + this + "' is arithmetically invalid.");
  }

  protected void
  nonIntegralExpression() throws Exception
  {
    throwException("'" + this + "' is a non-integral expression.");
  }

  /**
   * A unary expression feeds its operand's canEvaluate() into the inherited one-argument overload.
   * A binary one uses the inherited logic unchanged.
   */
  public boolean
  canEvaluate()
  {
    if (rightExpr == null)
    {
      return canEvaluate(leftExpr.canEvaluate());
    }
    else
    {
      return super.canEvaluate();
    }
  }

  /**
   * Evaluates both operands, then computes according to the result type fixed by validate(). Long
   * and date-time results go into rLong, doubles into rDouble and strings into rString, and each
   * of these returns this node. Array results return a new ArrayExpr instead.
   */
  private AbstractExpr
  _lrEvaluate()
  {
    AbstractExpr lResult = leftExpr.evaluate();
    AbstractExpr rResult = rightExpr.evaluate();

    // An operator code with no case below leaves 0 as the numeric result. Of the date-time cases,
    // only '+' refreshes rDate.
    if (exprResType == ETypeLong || exprResType == ETypeDateTime)
    {
      long lLong = lResult.rLong;
      long rLong = rResult.rLong;
      long aLong = 0L;
      switch (exprCode)
      {
      case ECodeAdd:
        aLong = lLong + rLong;
        if (exprResType == ETypeDateTime)
        {
          // Once rDate exists it is reused, so repeated evaluations update one Date object rather
          // than allocating a new one.
          if (rDate == null)
          {
            rDate = new Date(aLong);
          }
          else
          {
            rDate.setTime(aLong);
          }
        }
        break;
      case ECodeSub:
        aLong = lLong - rLong;
        break;
      case ECodeMul:
        aLong = lLong * rLong;
        break;
      case ECodeDiv:
        // Long division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
        aLong = lLong / rLong;
        break;
      case ECodeModulo:
        aLong = lLong % rLong;
        break;
      case ECodeLShift:
        // Java uses only the low six bits of a long shift count, so a count of 65 shifts by 1.
        aLong = lLong << rLong;
        break;
      case ECodeBitAND:
        aLong = lLong & rLong;
        break;
      case ECodeBitOR:
        aLong = lLong | rLong;
        break;
      case ECodeXOR:
        aLong = lLong ^ rLong;
        break;
      case ECodeRShift:
        aLong = lLong >> rLong;
        break;
      case ECodeRCShift:
        // Unsigned right shift fills with zeros, so -8 >>> 60 gives 15.
        aLong = lLong >>> rLong;
        break;
      }
      this.rLong = aLong;
    }
    else if (exprResType == ETypeDouble)
    {
      // A long operand whose cast is set to double has its rLong copied into rDouble before use.
      // For example, 3 + 0.5 reads 3.0 and gives 3.5.
      if (leftCast == ETypeDouble) lResult.rDouble = lResult.rLong;
      if (rightCast == ETypeDouble) rResult.rDouble = rResult.rLong;

      double lDouble = lResult.rDouble;
      double rDouble = rResult.rDouble;
      double aDouble = 0.0D;

      // Only the four basic operators have double cases. Any other code leaves 0.0.
      switch (exprCode)
      {
      case ECodeAdd:
        aDouble = lDouble + rDouble;
        break;
      case ECodeSub:
        aDouble = lDouble - rDouble;
        break;
      case ECodeMul:
        aDouble = lDouble * rDouble;
        break;
      case ECodeDiv:
        aDouble = lDouble / rDouble;
        break;
      }
      this.rDouble = aDouble;
    }
    else if (exprResType == ETypeString)
    {
      // An operand cast to string is first rendered through valueString() into its rString, so
      // both sides can be concatenated as text.
      if (leftCast == ETypeString) lResult.rString = lResult.valueString();
      if (rightCast == ETypeString) rResult.rString = rResult.valueString();

      if (exprCode == ECodeAdd)
      {
        rString = lResult.rString + rResult.rString;
      }
    }
    else if (exprResType == ETypeArray)
    {
      // A fresh array is built on each evaluation. Array operands go through ArrayExpr.Append, and
      // scalar operands are wrapped in a ValueExpr and added through ArrayExpr.Add, left side
      // first.
      ArrayExpr arrayExpr = new ArrayExpr();

      if (lResult.isType(ETypeArray))
      {
        ArrayExpr.Append(arrayExpr, lResult);
      }
      else
      {
        ArrayExpr.Add(arrayExpr, new ValueExpr(lResult));
      }
      if (rResult.isType(ETypeArray))
      {
        ArrayExpr.Append(arrayExpr, rResult);
      }
      else
      {
        ArrayExpr.Add(arrayExpr, new ValueExpr(rResult));
      }
      return arrayExpr;
    }
    return this;
  }

  /**
   * Increment and decrement change the operand's own rLong or rDouble, so the change persists in
   * that operand. The pre forms return the new value and the post forms the old one. For an
   * operand of 5, ++x gives 6 and x++ gives 5, and both leave 6 in the operand.
   */
  private AbstractExpr
  _unaryEvaluate()
  {
    AbstractExpr lResult = leftExpr.evaluate();

    if (exprResType == ETypeLong || exprResType == ETypeDateTime)
    {
      long aLong = 0L;
      switch (exprCode)
      {
      case ECodePreAdd:
        aLong = ++lResult.rLong;
        break;
      case ECodePreSub:
        aLong = --lResult.rLong;
        break;
      case ECodePostAdd:
        aLong = lResult.rLong++;
        break;
      case ECodePostSub:
        aLong = lResult.rLong--;
        break;
      case ECodeCompl:
        aLong = ~lResult.rLong;
        break;
      // lengthOf counts the elements of an array, and otherwise the characters of the operand's
      // valueString().
      case ECodeLengthOf:
        if (lResult.isType(ETypeArray))
          aLong = lResult.rArray.size();
        else
          aLong = lResult.valueString().length();
        break;
      }
      rLong = aLong;
      // For a date-time, both the operand's rDate and this node's rDate are synced to the new long
      // values. Each Date is created on first use.
      if (exprResType == ETypeDateTime)
      {
        if (lResult.rDate == null)
        {
          lResult.rDate = new Date(lResult.rLong);
        }
        else
        {
          lResult.rDate.setTime(lResult.rLong);
        }
        if (rDate == null)
        {
          rDate = new Date(aLong);
        }
        else
        {
          rDate.setTime(aLong);
        }
      }
    }
    else if (exprResType == ETypeDouble)
    {
      double aDouble = 0.0D;

      switch (exprCode)
      {
      case ECodePreAdd:
        aDouble = ++lResult.rDouble;
        break;
      case ECodePreSub:
        aDouble = --lResult.rDouble;
        break;
      case ECodePostAdd:
        aDouble = lResult.rDouble++;
        break;
      case ECodePostSub:
        aDouble = lResult.rDouble--;
        break;
      }
      rDouble = aDouble;
    }
    else if (exprResType == ETypeType)
    {
      // typeOf returns a new type constant built from the operand's result type through
      // TypeToCode, rather than this node.
      return new ConstantExpr(ETypeType, TypeToCode(lResult.exprResType));
    }
    return this;
  }

  public AbstractExpr
  evaluate()
  {
    if (rightExpr != null)
    {
      return _lrEvaluate();
    }
    else
    {
      return _unaryEvaluate();
    }
  }

  /**
   * Renders infix form, with the operator spaced between the operands' exprToString() forms. An
   * unmatched code prints '?'.
   */
  private String
  _lrToString()
  {
    String opStr;

    switch (exprCode)
    {
    case ECodeAdd:
      opStr = "+";
      break;
    case ECodeSub:
      opStr = "-";
      break;
    case ECodeMul:
      opStr = "*";
      break;
    case ECodeDiv:
      opStr = "/";
      break;
    case ECodeModulo:
      opStr = "%";
      break;
    case ECodeLShift:
      opStr = "<<";
      break;
    case ECodeBitAND:
      opStr = "&";
      break;
    case ECodeBitOR:
      opStr = "|";
      break;
    case ECodeXOR:
      opStr = "^";
      break;
    case ECodeRShift:
      opStr = ">>";
      break;
    case ECodeRCShift:
      opStr = ">>>";
      break;
    default:
      opStr = "?";
      break;
    }
    return exprToString(leftExpr) + " " + opStr + " " +
      exprToString(rightExpr);
  }

  /**
   * Increment, decrement and complement become prefix or suffix symbols, and typeOf and lengthOf
   * become prefixed words. An unmatched code returns the operand text alone.
   */
  private String
  _unaryToString()
  {
    String retStr = exprToString(leftExpr);
    switch (exprCode)
    {
    case ECodePreAdd:
      retStr = "++" + retStr;
      break;
    case ECodeCompl:
      retStr = "~" + retStr;
      break;
    case ECodePreSub:
      retStr = "--" + retStr;
      break;
    case ECodePostAdd:
      retStr = retStr + "++";
      break;
    case ECodePostSub:
      retStr = retStr + "--";
      break;
    case ECodeTypeOf:
      retStr = "typeOf " + retStr;
      break;
    case ECodeLengthOf:
      retStr = "lengthOf " + retStr;
      break;
    }
    return retStr;
  }

  public String
  toString()
  {
    return rightExpr != null ? _lrToString() : _unaryToString();
  }

  /**
   * Replaces both operands with their simplified forms. If the node is valid and both operands are
   * exactly ConstantExpr (subclasses are excluded) with the same result type, it evaluates now. A
   * long or double result becomes a constant, so 2 * 3 becomes the constant 6. Any other result
   * type keeps this node, although its fields have already been filled by evaluate().
   */
  private AbstractExpr
  _lrSimplify()
  {
    AbstractExpr retExpr = this;

    leftExpr = leftExpr.simplify();
    rightExpr = rightExpr.simplify();
    if (fIsValid)
    {
      if (leftExpr.getClass() == ConstantExpr.class &&
          rightExpr.getClass() == ConstantExpr.class &&
          _leftResType() == _rightResType())
      {
        // A date-time subtraction keeps its long result type. Every other folded operation takes
        // the operands' shared type before evaluating.
        if (!isCode(ECodeSub) || _leftResType() != ETypeDateTime)
        {
          exprResType = _leftResType();
        }
        evaluate();
        if (exprResType == ETypeLong)
        {
          retExpr = new ConstantExpr(rLong);
        }
        else if (exprResType == ETypeDouble)
        {
          retExpr = new ConstantExpr(rDouble);
        }
      }
    }
    return retExpr;
  }

  /**
   * Replaces the operand with its simplified form. Folding happens only when the node is valid and
   * the operand's class is exactly ConstantExpr.
   */
  private AbstractExpr 
  _unarySimplify()
  {
    AbstractExpr retExpr = this;

    leftExpr = leftExpr.simplify();
    if (fIsValid)
    {
      // A complement of a ConstantExpr folds to its value. A pre-increment or pre-decrement of a
      // long or double constant stays, as each evaluation changes the constant. Any other unary
      // operator is replaced by the constant as it stands.
      if (exprCode != ECodeLengthOf &&
          exprCode != ECodeTypeOf &&
          leftExpr.getClass() == ConstantExpr.class)
      {
        if (exprCode == ECodeCompl)
        {
          evaluate();
          retExpr = new ConstantExpr(rLong);
        }
        else if (exprCode == ECodePostAdd || exprCode == ECodePostSub ||
                 (exprResType != ETypeLong && exprResType != ETypeDouble))
        {
          retExpr = leftExpr;
        }
      }
    }
    return retExpr;
  }

  public AbstractExpr 
  simplify()
  {
    return rightExpr != null ? _lrSimplify() : _unarySimplify();
  }
}
