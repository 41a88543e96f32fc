package com.lorsalix.util.expression;

import java.io.IOException;
import java.io.Reader;

/**
 * Hand-written scanner for ExprParser. yylex() returns a token kind and leaves its value in
 * yylval: a literal in anExpr, an address, a name or an operator in aString.
 */
class ExprLexer
  implements ExprConstants
{
  /**
   * The logical constant false; SymbolExprFactory.coerceToLogical builds "expr || false" with it.
   */
  static final AbstractExpr ExprFalse = new ConstantExpr(ETypeLogical, ECodeFALSE);

  // Token kinds
  static final int EOF    = 0;
  static final int CONST  = 1;  // literal expression in anExpr
  static final int IPADDR = 2;  // a.b.c.d or a.b.c.d/n in aString
  static final int NAME   = 3;  // symbol or function name in aString
  static final int OP     = 4;  // operator, keyword operator or punctuation in aString
  static final int BAD    = 5;  // unexpected character or unterminated string in aString

  // Longest first, so ">>>=" is matched before ">>>", ">>=" and ">>".
  private static final String[] _Operators =
  {
    ">>>=",
    ">>>", "<<=", ">>=",
    "<<", ">>", "<=", ">=", "==", "!=", "&&", "||", "++", "--",
    "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=",
    "+", "-", "*", "/", "%", "&", "|", "^", "~", "!", "?", "<", ">", "=",
    "(", ")", "{", "}", ","
  };

  private static final String[] _WordOperators = { "typeOf", "lengthOf", "memberOf", "instanceOf" };

  private static final String[] _TypeNames =
  {
    AbstractExpr._INTEGER_STR_, AbstractExpr._LONG_STR_, AbstractExpr._DOUBLE_STR_,
    AbstractExpr._LOGICAL_STR_, AbstractExpr._STRING_STR_, AbstractExpr._IPADDR_SUFFIX_,
    AbstractExpr._TIMESTAMP_STR_, AbstractExpr._ARRAY_STR_, AbstractExpr._TYPE_STR_
  };

  ExprToken yylval;
  private final String _text;
  private int _pos;

  ExprLexer(Reader in)
  {
    StringBuffer buf = new StringBuffer();
    try
    {
      char[] chars = new char[1024];
      int n;
      while ((n = in.read(chars)) > 0)
      {
        buf.append(chars, 0, n);
      }
    }
    catch (IOException e)
    {
      // A reader that fails part way is scanned as far as it was read.
    }
    _text = buf.toString();
  }

  /** Returns the whole input, for error messages. */
  String text()
  {
    return _text;
  }

  int yylex()
  {
    yylval = new ExprToken();
    while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
    {
      _pos++;
    }
    if (_pos >= _text.length())
    {
      return EOF;
    }
    char c = _text.charAt(_pos);
    if (Character.isDigit(c))
    {
      return _number();
    }
    if (c == '"')
    {
      return _string();
    }
    if (Character.isLetter(c) || c == '_')
    {
      int start = _pos;
      while (_pos < _text.length() &&
             (Character.isLetterOrDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '_'))
      {
        _pos++;
      }
      return _word(_text.substring(start, _pos));
    }
    for (int i = 0; i < _Operators.length; i++)
    {
      if (_text.startsWith(_Operators[i], _pos))
      {
        _pos += _Operators[i].length();
        yylval.aString = _Operators[i];
        return OP;
      }
    }
    yylval.aString = String.valueOf(c);
    _pos++;
    return BAD;
  }

  private int _word(String word)
  {
    yylval.aString = word;
    if (word.equals("true"))
    {
      yylval.anExpr = new ConstantExpr(ETypeLogical, ECodeTRUE);
      return CONST;
    }
    if (word.equals("false"))
    {
      yylval.anExpr = new ConstantExpr(ETypeLogical, ECodeFALSE);
      return CONST;
    }
    for (int i = 0; i < _TypeNames.length; i++)
    {
      if (word.equals(_TypeNames[i]))
      {
        // "logical" has no code in TypeNameToCode; ECodeLogical stands for it.
        byte code = AbstractExpr.TypeNameToCode(word);
        yylval.anExpr = new ConstantExpr(ETypeType, code != 0 ? code : ECodeLogical);
        return CONST;
      }
    }
    for (int i = 0; i < _WordOperators.length; i++)
    {
      if (word.equals(_WordOperators[i]))
      {
        return OP;
      }
    }
    return NAME;
  }

  // Digits with no dot are a long, with one dot a double, with three dots an IPv4 address.
  private int _number()
  {
    int start = _pos;
    int dots = 0;
    while (_pos < _text.length() &&
           (Character.isDigit(_text.charAt(_pos)) ||
            (_text.charAt(_pos) == '.' && _pos + 1 < _text.length() &&
             Character.isDigit(_text.charAt(_pos + 1)))))
    {
      if (_text.charAt(_pos++) == '.')
      {
        dots++;
      }
    }
    if (dots == 3)
    {
      // A subnet's bit count follows a slash: 10.1.0.0/16.
      if (_pos + 1 < _text.length() && _text.charAt(_pos) == '/' &&
          Character.isDigit(_text.charAt(_pos + 1)))
      {
        for (_pos++; _pos < _text.length() && Character.isDigit(_text.charAt(_pos)); _pos++)
          ;
      }
      yylval.aString = _text.substring(start, _pos);
      return IPADDR;
    }
    if (dots > 1)
    {
      yylval.aString = _text.substring(start, _pos);
      return BAD;
    }
    // An exponent makes a double: 1e3, 2.5E-2.
    if (_pos < _text.length() && (_text.charAt(_pos) == 'e' || _text.charAt(_pos) == 'E'))
    {
      int expPos = _pos + 1;
      if (expPos < _text.length() && (_text.charAt(expPos) == '+' || _text.charAt(expPos) == '-'))
      {
        expPos++;
      }
      if (expPos < _text.length() && Character.isDigit(_text.charAt(expPos)))
      {
        _pos = expPos;
        while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos)))
        {
          _pos++;
        }
        dots = 1;
      }
    }
    String numStr = _text.substring(start, _pos);
    yylval.aString = numStr;
    try
    {
      if (dots == 1)
      {
        yylval.aDouble = Double.parseDouble(numStr);
        yylval.anExpr = new ConstantExpr(yylval.aDouble);
      }
      else
      {
        yylval.aLong = Long.parseLong(numStr);
        yylval.anExpr = new ConstantExpr(yylval.aLong);
      }
    }
    catch (NumberFormatException e)
    {
      return BAD;
    }
    return CONST;
  }

  // A backslash keeps the next character: \" is a quote, \\ a backslash. Any other pair, such as
  // \n, stays as written; the string constant turns \n into a line separator.
  private int _string()
  {
    StringBuffer buf = new StringBuffer();
    _pos++;
    while (_pos < _text.length() && _text.charAt(_pos) != '"')
    {
      char c = _text.charAt(_pos++);
      if (c == '\\' && _pos < _text.length())
      {
        char next = _text.charAt(_pos);
        if (next == '"' || next == '\\')
        {
          c = next;
          _pos++;
        }
      }
      buf.append(c);
    }
    if (_pos >= _text.length())
    {
      yylval.aString = "\"" + buf;
      return BAD;
    }
    _pos++;
    yylval.aString = buf.toString();
    yylval.anExpr = new ConstantExpr(yylval.aString);
    return CONST;
  }
}
