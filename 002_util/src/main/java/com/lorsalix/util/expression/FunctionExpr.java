/*
 * Call node that names a function and holds a list of named arguments. Checking and computing the
 * call are delegated to one shared FunctionExprImpl, installed through SetFunctionExprImpl().
 * validate() and evaluate() first recurse into every argument and then pass this node to the
 * implementation. Because evaluate() returns this node, any result must end up in its own fields.
 */
package com.lorsalix.util.expression;

import java.util.Iterator;
import java.util.List;

public class FunctionExpr extends ValueExpr
{
  public static final String version_string = "$Id: FunctionExpr.java,v 1.3 2009/08/25 20:42:07 jdoe Exp $";

  /**
   * Shared by all instances. While it is null, only the arguments are validated and evaluated, and
   * fCanEvaluate stays false.
   */
  private static FunctionExprImpl _FunctionExprImpl = null;

  public String nameStr;
  /**
   * Each element is an Object[] pair: [0] is the argument name and [1] its AbstractExpr value, as
   * validate(), evaluate() and toString() read them.
   */
  public List argsList;

  public FunctionExpr(String $nameStr, List $argsList)
  {
    super(ETypeLong, ECodeFunction);
    fCanEvaluate = false;
    nameStr = $nameStr;
    argsList = $argsList;
  }

  /**
   * Swaps in a new implementation and returns the previous one, so a caller can restore it.
   */
  public static FunctionExprImpl
  SetFunctionExprImpl(FunctionExprImpl functionExprImpl)
  {
    FunctionExprImpl oldFuncExprImpl = _FunctionExprImpl;
    _FunctionExprImpl = functionExprImpl;
    return oldFuncExprImpl;
  }

  public void
  validate() throws Exception
  {
    if (argsList.size() > 0)
    {
      Iterator<Object[]> iter = argsList.iterator();
      while (iter.hasNext())
      {
        Object[] nameValPair = iter.next();
        AbstractExpr anExpr = (AbstractExpr) nameValPair[1];
        anExpr.validate();
      }
    }
    if (_FunctionExprImpl != null)
    {
      _FunctionExprImpl.validate(this);
      // Evaluation is enabled only after the implementation's validate() returns without throwing.
      fCanEvaluate = true;
    }
  }

  public AbstractExpr
  evaluate()
  {
    if (argsList.size() > 0)
    {
      Iterator<Object[]> iter = argsList.iterator();
      while (iter.hasNext())
      {
        Object[] nameValPair = iter.next();
        AbstractExpr anExpr = (AbstractExpr) nameValPair[1];
        anExpr.evaluate();
      }
    }
    if (_FunctionExprImpl != null)
    {
      _FunctionExprImpl.evaluate(this);
    }
    return this;
  }

  public String
  toString()
  {
    String retStr = nameStr + "(";
    if (argsList.size() > 0)
    {
      Iterator<Object[]> iter = argsList.iterator();
      boolean fIsFirst = true;
      while (iter.hasNext())
      {
        Object[] nameValPair = iter.next();
        if (fIsFirst)
        {
          fIsFirst = false;
        }
        else
        {
          retStr = retStr + ", ";
        }

        // Produces the form name(a = 1, b = 2), printing each value through its toString().
        retStr = retStr + nameValPair[0] + " = " + nameValPair[1];
      }
    }
    retStr = retStr + ")";
  return retStr;
  }
}
