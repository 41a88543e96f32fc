/*
 * Abstract base keeping a symbol table and a stack of parsed expressions. Each name in _varMap
 * maps to a SymbolExpr, or to a Stack whose top shadows earlier definitions. parseExpression
 * validates and pushes; evaluate works on the top, cached in _abstractExpr; the *Value accessors
 * pop it. The usual order is parse, then evaluate, then read once. Subclasses supply symbol
 * creation from text and error output.
 */
package com.lorsalix.util.expression;

import com.lorsalix.util.Logger;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public abstract class

  SymbolExprFactory
  
implements
  ExprConstants, // Implicit import of the ExprConstants fields.
  YYErrorInterface

{
  public static final String version_string =
  "$Id: SymbolExprFactory.java,v 1.20 2009/01/28 20:54:11 devuser Exp $";

  /**
   * Matches one character outside letters, digits and underscore; isGoodSymbol splits on it.
   */
  protected static final String _NON_SYM_SEP_STR_ = "[^a-zA-Z0-9_]"; 

public void
yyerror(
  String	message)
{
  Logger.LogError(message);
}  // yyerror 

  /**
   * Values are SymbolExpr or Stack of SymbolExpr. Hashtable rejects null keys and values.
   */
  protected Map	_varMap;
  /**
   * Mirrors the top of _exprStack and is null when the stack is empty.
   */
  protected AbstractExpr	_abstractExpr;
  private Stack _exprStack;

    public
  SymbolExprFactory()
  {
    _varMap = new Hashtable();	// Map
    _exprStack = new Stack();
  } 

    protected void
  _pushExpression(
    AbstractExpr	anExpr)
  { // Always remember the top ones value
    // _abstractExpr and _exprStack must change together, since every top-level method reads the
    // cache.
    _abstractExpr = anExpr;
    _exprStack.push(anExpr);
  } 

    protected AbstractExpr
  _popExpression()
  { // Always remember the top most one expression
    // Stack.pop throws EmptyStackException when nothing was pushed.
    AbstractExpr anExpr = (AbstractExpr)_exprStack.pop();
    if (_exprStack.size() > 0)
      _abstractExpr = (AbstractExpr)_exprStack.peek();
    else
      _abstractExpr = null;
    return anExpr;
  } 

    public int	// Returns the result type of the parsed expression
  parseExpression(
    String	exprStr)
  {
    StringReader  reader = new StringReader(exprStr);
    ExprParser	yyparser = new ExprParser(reader, this, this);

    // Zero signals failure: either the parser produced no expression or validation threw, and then
    // nothing is pushed.
    int   retVal = 0;

     yyparser.parse();
     AbstractExpr	anExpr = yyparser.lastExpr();
     if (anExpr != null)
       try {
         anExpr.validate();
         anExpr.simplify();
         retVal = anExpr.getType();
         _pushExpression(anExpr);
       } catch (Exception e) {
         yyerror("Invalid: " + e.getMessage());
       } /* end of try */
     return retVal;
  } // parseExpression 

  public boolean
coerceToLogical()
{
  boolean	retVal = false;

  if (_abstractExpr != null) {
    // A numeric top is rewritten as "x || false", whose validate casts x to logical. Other
    // non-logical types give false, and so does an empty stack.
    if (isType(ETypeLong) || isType(ETypeDouble)) {
      // Convert the numeric top expression to logical by OR-ing it with false.
      AbstractExpr anExpr = new LogicalExpr(ECodeOR, _abstractExpr, ExprLexer.ExprFalse);
      try {
        anExpr.validate();
        anExpr.simplify();
        // The default setExpression pops the old top, so the wrapper replaces it instead of
        // stacking on it.
        setExpression(anExpr);
        retVal = isType(ETypeLogical);
      } catch (Exception e) {
        yyerror("Invalid: " + e.getMessage());
      } /* end of try */
    } else
      retVal = isType(ETypeLogical);
  } /* end of if */

  return retVal;
}

    public boolean
  parseLogicalExpression(
    String	exprStr)
  {
    // Coercion runs only when parsing returned a nonzero type.
    boolean	retVal = parseExpression(exprStr) != 0;
    if (retVal)
      retVal = coerceToLogical();
    return retVal;
  } // parseLogicalExpression 

    public boolean
  processKeyValue(
    String	keyStr,
    String	valStr)
  { return processKeyValue(keyStr,valStr,false); }

    public boolean
  processKeyValue(
    String	keyStr,
    String	valStr,
    boolean	fIsPush)
  {
    // The subclass converts valStr; only a valid symbol is stored, with fIsPush shadowing rather
    // than replacing an existing name.
    SymbolExpr	symExpr = _newSymbol(keyStr,valStr);
    if (symExpr.fIsValid)
      _PutNamedStackObject(_varMap,keyStr,symExpr,fIsPush);
    else
      _errPrintln("Unable to parse "+keyStr+" (\""+valStr+"\") as "
	+SymbolExpr.TypeString(symExpr.exprType));
    return symExpr.fIsValid;
  } // processKeyValue

    public boolean
  canEvaluate(
    AbstractExpr anExpr)
  {
    if (anExpr != null) { // Don't guard anything
      // Guard counts left from earlier checks would make undefined symbols look evaluable, so they
      // are reset first.
      SymbolExpr.ClearIsGuarded(anExpr);
      return anExpr.canEvaluate();
    }
    else
      return false;
  } 

  /**
   * Evaluates the expression and stores its result in it.
   * @return  0 if the expression can be evaluated.
   *          -1 if the expression is null.
   *          -2 if the expression can't be evaluated fully.
   */
    public int
  evaluate(AbstractExpr anExpr)
  {
    if (anExpr != null) {
      if (!canEvaluate(anExpr))
        return -2;
      else
        SymbolExpr.ClearIsGuarded(anExpr);
      AbstractExpr resExpr = anExpr.evaluate();
      // An operator that builds a new node for its result (typeOf, array +) puts it on top.
      if (anExpr == _abstractExpr && resExpr != anExpr)
        setExpression(resExpr);
      return 0;
    } else
      return -1;
  } 

    public int
  evaluate()
  {
    // With an empty stack this returns -1.
    return evaluate(_abstractExpr);
  }

    public void
  evaluate(
    AbstractExpr	anExpr,
    String		prefixStr)
  throws Exception
  {
    int	result = evaluate(anExpr);
    if (result == -1)
      throw new Exception("Error: " + prefixStr + " (" + anExpr + ") is an invalid expression.");
    else if (result == -2)
      throw new Exception("Error: " + prefixStr + " (" + anExpr + ") references undefined symbols.");
  } 

    public void
  evaluate(
    String	prefixStr)
  throws Exception
  { evaluate(_abstractExpr,prefixStr); }

    public boolean
  canEvaluate()
  { return canEvaluate(_abstractExpr); }

  private static void
_PutNamedStackObject(
  Map		aMap,
  String	keyStr,
  Object	valObj,
  boolean	fIsPush)
{
  Object	value = aMap.get(keyStr);
  Stack		valStack = null;

  // Once a name holds a Stack, every later store pushes, whatever fIsPush says.
  if (value != null && value instanceof Stack) {
    fIsPush = true;
    valStack = (Stack)value;
  } // if
  if (fIsPush) {
    if (valStack == null) {
      valStack = new Stack();
      aMap.put(keyStr,valStack);
      // Example: x holds A, pushing B gives Stack [A, B]; getSymbol returns B, and removeSymbol
      // brings back A.
      if (value != null)
        valStack.push(value);
    } /* end of if */
    valStack.push(valObj);
  } else
    aMap.put(keyStr,valObj);
} 

  private static Object _GetNamedStackObject(
    Map		aMap,
    String symName)
{
  Object value = aMap.get(symName);
  Object retVal;
  if (value != null)
    if (value instanceof Stack) {
      Stack	valStack = (Stack)value;
      // An emptied stack reads as an undefined name.
      if (valStack.isEmpty())
        retVal = null;
      else
        retVal = valStack.peek();
    } else
      retVal = value;
  else
    retVal = null;
  return retVal;
} 

  private static void
_RemoveNamedStackObject(
  Map		aMap,
  String symName)
{ // Remove a name-stack object pair
  // o Remove top of the stack
  Object value = aMap.get(symName);
  // A plain value loses its entry; a stack loses only its top and stays in the map even when
  // empty, so later stores keep pushing.
  if (value != null)
    if (value instanceof Stack) {
      Stack	valStack = (Stack)value;
      if (!valStack.isEmpty())
        valStack.pop();
    } else
      aMap.remove(symName);
} 

protected abstract void
_errPrintln(
  String	message);

protected abstract SymbolExpr
_newSymbol(
  String	symStr,
  String	valStr);

protected abstract SymbolExpr
_newSymbol(
  byte		exprType,
  byte		exprCode,
  String	symName);

  public boolean 
isGoodSymbol(
  String	nameStr)
{ // A symbol is a single [a-zA-Z0-9_]+ word of 1 or more chars
  if (nameStr == null || nameStr.length() == 0)
    return false;
  // The limit -1 keeps trailing empty parts, so any separator yields at least two parts: "a_b1"
  // gives one part, while "a." gives ["a", ""].
  String[]	parts = nameStr.split(_NON_SYM_SEP_STR_, -1);
  return (parts.length == 1);
} 

  public SymbolExpr
newSymbol(
  String	symName)
{ // Creating a undefined symbol.  If a symbol of the same symName 
  // exists then that symbol is returned.
  SymbolExpr retSym = getSymbol(symName);
  // An existing top symbol is reused; otherwise an undefined one is made from a null value string
  // and stored without pushing.
  if (retSym == null) {
    retSym = _newSymbol(symName,null);
    _PutNamedStackObject(_varMap,symName,retSym,false);
  } // if
  return retSym;
} 

  protected SymbolExpr
newSymbol(
  String	symStr,
  byte		exprType)
{
  // A bad name yields null.
  if (!isGoodSymbol(symStr))
    return null;
  SymbolExpr	anExpr = getSymbol(symStr,exprType);
  // On a type mismatch the old symbol is marked invalid and popped, and getSymbol builds one of
  // the requested type.
  if (anExpr.exprType != exprType) {
    anExpr.fIsValid = false;
    removeSymbol(symStr);
    anExpr = getSymbol(symStr,exprType);
  } // if
  // Creating or retyping a symbol here makes it defined and valid.
  anExpr.fCanEvaluate = true;
  anExpr.fIsValid = true;
  return anExpr;
} 

  public SymbolExpr
newIntegerSymbol(
  String	symStr)
{ return newSymbol(symStr,ETypeLong); }

  public SymbolExpr
newIntegerSymbol(
  String	symStr,
  int		anInt)
{
  SymbolExpr	symbol = newIntegerSymbol(symStr);
  symbol.rLong = anInt;

  return symbol;
} 

  public SymbolExpr
newLogicalSymbol(
  String	symStr)
{ return newSymbol(symStr,ETypeLogical); }

  public SymbolExpr
newLogicalSymbol(
  String	symStr,
  boolean	aBoolean)
{
  SymbolExpr	symbol = newLogicalSymbol(symStr);
  symbol.rBoolean = aBoolean;
  return symbol;
} 

  public SymbolExpr
newLongSymbol(
  String	symStr)
{ return newSymbol(symStr,ETypeLong); }

  public SymbolExpr
newLongSymbol(
  String	symStr,
  long		aLong)
{
  SymbolExpr	symbol = newLongSymbol(symStr);
  symbol.rLong = aLong;
  return symbol;
} 

  public SymbolExpr
newDoubleSymbol(
  String	symStr)
{ return newSymbol(symStr,ETypeDouble); }

  public SymbolExpr
newDoubleSymbol(
  String	symStr,
  double	aDouble)
{
  SymbolExpr	symbol = newDoubleSymbol(symStr);
  symbol.rDouble = aDouble;
  return symbol;
} 

  public SymbolExpr
newDateSymbol(
  String	symStr)
{ return newSymbol(symStr,ETypeDateTime); }

  public SymbolExpr
newDateSymbol(
  String	symStr,
  Date		aDate)
{
  SymbolExpr	symbol = newDateSymbol(symStr);
  symbol.rDate = aDate;
  // Dates also keep epoch milliseconds in rLong.
  symbol.rLong = aDate.getTime();
  return symbol;
} 

  public SymbolExpr
newInetAddressSymbol(
  String	symStr)
{ return newSymbol(symStr,ETypeIPAddr); }

  public SymbolExpr
newInetAddressSymbol(
  String	symStr,
  InetAddress	anIPAddr)
{
  SymbolExpr	symbol = newInetAddressSymbol(symStr);
  symbol.rIPAddr = anIPAddr;
  return symbol;
} 

  public SymbolExpr
newStringSymbol(
  String	symStr)
{ return newSymbol(symStr,ETypeString); }

  public SymbolExpr
newStringSymbol(
  String	symStr,
  String	aString)
{
  SymbolExpr	symbol = newStringSymbol(symStr);
  symbol.rString = aString;
  return symbol;
} 

  public SymbolExpr newArraySymbol(String symStr)
{
  SymbolExpr	symExpr = newSymbol(symStr,ETypeArray);
  // Each call installs a new empty Vector, dropping the elements of an existing symbol.
  symExpr.rArray = new Vector();
  return symExpr;
} 

  public void	// Remove the top symbol from the stack
removeSymbol(
  String	symName)
{ _RemoveNamedStackObject(_varMap,symName); }

  public SymbolExpr
getSymbol(
  String	symName)
{ // Return the top symbol from the stack if it is a stack.
  return (SymbolExpr)_GetNamedStackObject(_varMap,symName); 
} 

  public SymbolExpr getSymbol(String symName, String typeStr)
{
  return getSymbol(symName,AbstractExpr.TypeNameToType(typeStr));
} 

  public SymbolExpr getSymbol(String symName, byte exprType)
{
  SymbolExpr	symExpr = getSymbol(symName);
  if (symExpr == null) {
    // The code is derived from the type, and the new symbol is stored without pushing.
    symExpr = _newSymbol(exprType,AbstractExpr.TypeToCode(exprType),symName);
    _PutNamedStackObject(_varMap,symName,symExpr,false);
  } // if
  return symExpr;
} 

  public String	// Return the result value in the string form
getValue(
  String	keyStr)
{
  String	retStr = null;
  SymbolExpr	symExpr = getSymbol(keyStr);
  // Null when the name is unknown or not evaluable. On a guarded symbol this check also raises its
  // guard count.
  if (symExpr != null && symExpr.canEvaluate())
    retStr = symExpr.valueString();
  return retStr;
} // getValue 

  public void setFormat(
  String keyStr,
  String fmtStr)
{
  SymbolExpr symExpr = getSymbol(keyStr);
  if (symExpr != null)
    symExpr.setFormat(fmtStr);
} 

  public long
longValue()
{
  // Each value accessor pops, so one parsed expression supports one read.
  AbstractExpr anExpr = _popExpression();
  return anExpr != null ? anExpr.rLong : 0L;
}

  public boolean
booleanValue()
{
  AbstractExpr anExpr = _popExpression();
  return anExpr != null ? anExpr.rBoolean : false;
}

  public double
doubleValue()
{
  AbstractExpr anExpr = _popExpression();
  return anExpr != null ? anExpr.rDouble : 0.0;
}

  public String
stringValue()
{
  AbstractExpr anExpr = _popExpression();
  return anExpr != null ? anExpr.rString : null;
}

  public Date
dateValue()
{
  AbstractExpr anExpr = _popExpression();
  return anExpr != null ? anExpr.rDate : null;
}

  public InetAddress
inetAddressValue()
{
  AbstractExpr anExpr = _popExpression();
  return anExpr != null ? anExpr.rIPAddr : null;
}

  public AbstractExpr // Pops and returns the top expression
getExpression()
{
  return _popExpression();
}

  public void
setExpression(
  AbstractExpr	anExpr)
{ // Pop the top expression and push a new one
  setExpression(anExpr,true);
}

  public void
setExpression(
  AbstractExpr	anExpr,
  boolean	fDoPop)
{ // Pop the top expression and push a new one if fDoPop is true
  // With false the new expression stacks on the old one; with true it replaces it.
  if (fDoPop)
    _popExpression();
  _pushExpression(anExpr);
}

  public String
toString()
{ // get expression as a string
  // Unlike the value accessors, toString, valueString and isType only peek at the top.
  return _abstractExpr != null ? _abstractExpr.toString() : null;
}

    public String
  valueString()
  {
    return _abstractExpr != null ? _abstractExpr.valueString() : null;
  } 

    public boolean
  isType(
    int		type)
  {
    return _abstractExpr != null ? _abstractExpr.isType(type) : false;
  } 

} // SymbolExprFactory
