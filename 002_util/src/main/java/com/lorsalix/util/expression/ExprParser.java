/*
 * Parses one expression in a single pass and builds a tree of expression nodes. ExprLexer reads
 * the whole input up front and hands out one token at a time. _token and _yylval hold the current
 * lookahead: each method starts on its first unconsumed token and returns positioned just after
 * its construct. Precedence comes from _assignment calling _binary level by level down to _unary,
 * _postfix and _primary. A _SyntaxError is thrown from any depth and parse() turns it into one
 * yyerror call.
 */
package com.lorsalix.util.expression;

import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Hand-written recursive descent parser for the expression language, with C's precedence and
 * associativity (lowest first):
 * <pre>
 *   = += -= *= /= %= &amp;= |= ^= &lt;&lt;= &gt;&gt;= &gt;&gt;&gt;=   (right to left)
 *   ||   &amp;&amp;   |   ^   &amp;   == !=   &lt; &lt;= &gt; &gt;= memberOf instanceOf   &lt;&lt; &gt;&gt; &gt;&gt;&gt;   + -   * / %
 *   ++x --x ~x !x ?name -x +x typeOf x lengthOf x        (prefix)
 *   x++ x-- x{index}                                     (postfix)
 *   literal  a.b.c.d[/n]  name  name(arg = expr, ...)  {expr, ...}  (expr)
 * </pre>
 * Symbols come from the factory. A syntax error goes to yyerror and leaves lastExpr() null.
 */
public class ExprParser
  implements ExprConstants
{
  // Operator lists in code order: index + 1 is the ECode of the built expression.
  private static final List _AssignOps = Arrays.asList(new String[]
    { "=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=", ">>=", ">>>=" });
  /**
   * ECode is index + 1, so "+" gives 1, "-" gives 2 and ">>>" gives 11.
   */
  private static final List _ComputeOps = Arrays.asList(new String[]
    { "+", "-", "*", "/", "%", "&", "|", "^", "<<", ">>", ">>>" });
  /**
   * "memberOf" gives code 7; "instanceOf" is absent because it builds a LogicalExpr instead.
   */
  private static final List _CompareOps = Arrays.asList(new String[]
    { "<", "<=", ">", ">=", "==", "!=", "memberOf" });

  // Binary operators by precedence level, lowest first.
  private static final String[][] _BinaryOps =
  {
    { "||" }, { "&&" }, { "|" }, { "^" }, { "&" }, { "==", "!=" },
    { "<", "<=", ">", ">=", "memberOf", "instanceOf" }, { "<<", ">>", ">>>" },
    { "+", "-" }, { "*", "/", "%" }
  };

  private final ExprLexer _lexer;
  private final SymbolExprFactory _symbols;
  private final YYErrorInterface _errors;
  /**
   * The current lookahead token kind; BAD never stays here because _next throws on it.
   */
  private int _token;
  private ExprToken _yylval;
  private AbstractExpr _lastExpr;

  /**
   * Used only inside the parser; parse() catches it and passes its text to yyerror.
   */
  private static class _SyntaxError extends Exception
  {
    _SyntaxError(String message)
    {
      super(message);
    }
  }

  public ExprParser(Reader in, SymbolExprFactory symbols, YYErrorInterface errors)
  {
    _lexer = new ExprLexer(in);
    _symbols = symbols;
    _errors = errors;
  }

  /**
   * Parses the whole input as one expression. Returns 0 on success, 1 after a syntax error.
   */
  public int parse()
  {
    // Cleared first, so a failed parse leaves null even after an earlier success.
    _lastExpr = null;
    try
    {
      _next();
      AbstractExpr anExpr = _assignment();
      // Text left after a full expression is an error: in "a b" the NAME b remains and is
      // reported.
      if (_token != ExprLexer.EOF)
      {
        throw _unexpected();
      }
      _lastExpr = anExpr;
      return 0;
    }
    catch (_SyntaxError e)
    {
      _errors.yyerror(e.getMessage());
      return 1;
    }
  }

  /** The expression parsed; null when nothing was. */
  public AbstractExpr lastExpr()
  {
    return _lastExpr;
  }

  private void _next() throws _SyntaxError
  {
    // A BAD token is rejected as soon as it is read, so no parse method has to handle it.
    _token = _lexer.yylex();
    _yylval = _lexer.yylval;
    if (_token == ExprLexer.BAD)
    {
      throw new _SyntaxError("Syntax error: bad token '" + _yylval.aString + "' in \"" +
                             _lexer.text() + "\"");
    }
  }

  private boolean _isOp(String opStr)
  {
    // Only OP tokens match, so a string literal "(" is not taken for the parenthesis even though
    // its aString is the same.
    return _token == ExprLexer.OP && _yylval.aString.equals(opStr);
  }

  private void _expect(String opStr) throws _SyntaxError
  {
    if (!_isOp(opStr))
    {
      throw _unexpected();
    }
    _next();
  }

  private _SyntaxError _unexpected()
  {
    if (_token == ExprLexer.EOF)
    {
      return new _SyntaxError("Syntax error: unexpected end of \"" + _lexer.text() + "\"");
    }
    return new _SyntaxError("Syntax error: unexpected '" + _yylval.aString + "' in \"" +
                            _lexer.text() + "\"");
  }

  private AbstractExpr _assignment() throws _SyntaxError
  {
    // The left side is parsed as a full binary expression, then checked for being assignable.
    AbstractExpr leftExpr = _binary(0);
    if (_token == ExprLexer.OP && _AssignOps.contains(_yylval.aString))
    {
      // Index + 1, e.g. "+=" gives 2.
      byte code = (byte) (_AssignOps.indexOf(_yylval.aString) + 1);
      // Only a symbol or an array element can be a target, so "1 = x" fails.
      if (!(leftExpr instanceof SymbolExpr) && !(leftExpr instanceof ArrayElementExpr))
      {
        throw new _SyntaxError("Syntax error: '" + leftExpr + "' can't be assigned");
      }
      _next();
      // Recursing on the right makes assignment right-to-left: a = b = c builds a = (b = c).
      return new AssignExpr(code, leftExpr, _assignment());
    }
    return leftExpr;
  }

  private AbstractExpr _binary(int level) throws _SyntaxError
  {
    // Past the last level come the unary operators, which bind tighter than any binary one.
    if (level == _BinaryOps.length)
    {
      return _unary();
    }
    AbstractExpr leftExpr = _binary(level + 1);
    // Looping at one level makes its operators left-associative: a - b - c builds (a - b) - c.
    while (_token == ExprLexer.OP && Arrays.asList(_BinaryOps[level]).contains(_yylval.aString))
    {
      String opStr = _yylval.aString;
      _next();
      AbstractExpr rightExpr = _binary(level + 1);
      if (opStr.equals("||"))
      {
        leftExpr = new LogicalExpr(ECodeOR, leftExpr, rightExpr);
      }
      else if (opStr.equals("&&"))
      {
        leftExpr = new LogicalExpr(ECodeAND, leftExpr, rightExpr);
      }
      else if (opStr.equals("instanceOf"))
      {
        leftExpr = new LogicalExpr(ECodeInstOf, leftExpr, rightExpr);
      }
      else if (_CompareOps.contains(opStr))
      {
        // Operators in _CompareOps build a CompareExpr, e.g. "<" with code 1.
        leftExpr = new CompareExpr((byte) (_CompareOps.indexOf(opStr) + 1), leftExpr, rightExpr);
      }
      else
      {
        // The operators left at this point are all in _ComputeOps, e.g. "-" gives code 2.
        leftExpr = new ComputeExpr((byte) (_ComputeOps.indexOf(opStr) + 1), leftExpr, rightExpr);
      }
    }
    return leftExpr;
  }

  private AbstractExpr _unary() throws _SyntaxError
  {
    // Literals, names and addresses go straight to the primary and its postfix operators.
    if (_token != ExprLexer.OP)
    {
      return _postfix(_primary());
    }
    String opStr = _yylval.aString;
    byte code;
    if (opStr.equals("++"))
    {
      code = ECodePreAdd;
    }
    else if (opStr.equals("--"))
    {
      code = ECodePreSub;
    }
    else if (opStr.equals("~"))
    {
      code = ECodeCompl;
    }
    else if (opStr.equals("typeOf"))
    {
      code = ECodeTypeOf;
    }
    else if (opStr.equals("lengthOf"))
    {
      code = ECodeLengthOf;
    }
    else if (opStr.equals("!") || opStr.equals("?"))
    {
      _next();
      // The operand is another unary, so "!!x" nests as two NOTs.
      return new LogicalExpr(opStr.equals("!") ? ECodeNOT : ECodeDEFINED, _unary());
    }
    else if (opStr.equals("+"))
    {
      _next();
      // Unary plus builds no node.
      return _unary();
    }
    else if (opStr.equals("-"))
    {
      // A negative literal stays a constant; anything else is 0 - x.
      _next();
      AbstractExpr anExpr = _unary();
      // The exact-class test folds only plain constants: "-5" becomes the constant -5, while "-x"
      // becomes 0 - x.
      if (anExpr.getClass() == ConstantExpr.class && anExpr.isCode(ECodeLong))
      {
        return new ConstantExpr(-anExpr.rLong);
      }
      if (anExpr.getClass() == ConstantExpr.class && anExpr.isCode(ECodeDouble))
      {
        return new ConstantExpr(-anExpr.rDouble);
      }
      return new ComputeExpr(ECodeSub, new ConstantExpr(0L), anExpr);
    }
    else
    {
      // Other operators, such as "(" and "{", begin a primary.
      return _postfix(_primary());
    }
    // The prefix operator is consumed only after its code is chosen; its operand includes postfix
    // operators, so "~a{0}" complements the element.
    _next();
    return new ComputeExpr(code, _unary());
  }

  private AbstractExpr _postfix(AbstractExpr anExpr) throws _SyntaxError
  {
    while (true)
    {
      // Looping lets postfix operators chain, as in a{0}{1} or x++--.
      if (_isOp("++") || _isOp("--"))
      {
        anExpr = new ComputeExpr(_isOp("++") ? ECodePostAdd : ECodePostSub, anExpr);
        _next();
      }
      else if (_isOp("{"))
      {
        _next();
        // Any full expression, even an assignment, may index.
        AbstractExpr indexExpr = _assignment();
        _expect("}");
        // ArrayElementExpr reads the index type when it is built, so the index is typed here.
        try
        {
          indexExpr.validate();
        }
        catch (Exception e)
        {
          throw new _SyntaxError("Invalid: " + e.getMessage());
        }
        // The index must have Long type, so a{1.5} is rejected.
        if (indexExpr.exprResType != ETypeLong)
        {
          throw new _SyntaxError("Invalid: array index '" + indexExpr + "' isn't an integer");
        }
        anExpr = new ArrayElementExpr(anExpr, indexExpr);
      }
      else
      {
        return anExpr;
      }
    }
  }

  private AbstractExpr _primary() throws _SyntaxError
  {
    AbstractExpr anExpr;
    switch (_token)
    {
    case ExprLexer.CONST:
      anExpr = _yylval.anExpr;
      _next();
      return anExpr;
    case ExprLexer.IPADDR:
      String[] parts = _yylval.aString.split("/");
      IPAddrExpr addrExpr = new IPAddrExpr(parts[0]);
      _next();
      return parts.length == 2 ? addrExpr.subnet(parts[1]) : addrExpr;
    case ExprLexer.NAME:
      String nameStr = _yylval.aString;
      _next();
      // A name followed by "(" is a function call; otherwise the factory makes the symbol.
      if (_isOp("("))
      {
        return _function(nameStr);
      }
      return _symbols.newSymbol(nameStr);
    case ExprLexer.OP:
      if (_isOp("("))
      {
        _next();
        anExpr = _assignment();
        _expect(")");
        return anExpr;
      }
      if (_isOp("{"))
      {
        _next();
        ArrayExpr arrayExpr = new ArrayExpr(true);
        // "{}" gives an empty array.
        if (!_isOp("}"))
        {
          ArrayExpr.Add(arrayExpr, _assignment());
          while (_isOp(","))
          {
            _next();
            ArrayExpr.Add(arrayExpr, _assignment());
          }
        }
        _expect("}");
        return arrayExpr;
      }
      // Any other operator cannot start an operand, e.g. a leading ")", and falls through to the
      // error.
      break;
    }
    throw _unexpected();
  }

  // name(arg = expr, ...): each argument is an Object[] { name, expression }.
  private AbstractExpr _function(String nameStr) throws _SyntaxError
  {
    // _primary only looked at the "("; it is consumed here.
    _expect("(");
    List argsList = new Vector();
    if (!_isOp(")"))
    {
      do
      {
        if (argsList.size() > 0)
        {
          // From the second argument on, this consumes the comma that ended the previous pass.
          _next();
        }
        // A type name such as "type" may also name an argument.
        if (_token != ExprLexer.NAME &&
            !(_token == ExprLexer.CONST && _yylval.anExpr.isType(ETypeType)))
        {
          throw _unexpected();
        }
        String argStr = _yylval.aString;
        _next();
        _expect("=");
        // Each argument is stored as an Object[] { name, expression }.
        argsList.add(new Object[] { argStr, _assignment() });
      }
      while (_isOp(","));
    }
    _expect(")");
    return new FunctionExpr(nameStr, argsList);
  }
}
