/*
 * Tests the expression parser and evaluator through the SymbolExprFactory that XMLPreprocessor
 * itself uses. setUp runs before each test, so each test starts with fresh symbols: n=5, d=0.5,
 * s="x", an empty array a and an address ip. The helper eval requires parseExpression to return
 * nonzero and evaluate to return 0, then reads the value. The helper parsed returns the
 * parenthesized form, which shows how precedence grouped the operands.
 */
package com.lorsalix.util.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.util.Logger;
import com.lorsalix.util.XMLPreprocessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** Expressions parsed through the script engine's own symbol factory. */
public class ExprParserTest
{
  private SymbolExprFactory f;

  @Before
  public void setUp()
  {
    // The anonymous subclass, with its instance initializer, can read the protected _symbolFactory
    // and call parse_setup. Only that one instance is made, and only for that access.
    new XMLPreprocessor()
    {
      {
        f = _symbolFactory;
        parse_setup(null, null);  // installs isdefined and conditional
      }
    };
    f.newIntegerSymbol("n", 5);
    f.newDoubleSymbol("d", 0.5);
    f.newStringSymbol("s", "x");
    f.newArraySymbol("a");
    f.newInetAddressSymbol("ip", new IPAddrExpr("10.1.2.3").rIPAddr);
  }

  private String eval(String exprStr)
  {
    // A result of 0 from parseExpression means a syntax error, so the expression string is used as
    // the failure message.
    assertTrue(exprStr, f.parseExpression(exprStr) != 0);
    assertEquals(0, f.evaluate());
    return f.getExpression().valueString();
  }

  private String parsed(String exprStr)
  {
    assertTrue(exprStr, f.parseExpression(exprStr) != 0);
    return f.getExpression().toString();
  }

  @Test
  public void literalsAndTypeNames()
  {
    assertEquals("7", eval("7"));
    assertEquals("15.0", eval("1.5e1"));
    assertEquals("-2.5", eval("-2.5"));
    assertEquals("a\"b", eval("\"a\\\"b\""));
    assertEquals("true", eval("true || false"));
    assertEquals("10.1.2.3/16", parsed("10.1.2.3/16"));
    assertEquals("true", eval("10.1.9.9 memberOf 10.1.0.0/16"));
    assertEquals("false", eval("10.2.0.1 memberOf 10.1.0.0/16"));
    assertEquals("true", eval("ip memberOf 10.1.0.0/16 && ip > 10.1.2.2"));
    assertEquals("true", eval("typeOf s == string && typeOf n != string"));
    assertEquals("n instanceOf ipaddress", parsed("n instanceOf ipaddress"));
    assertEquals("true", eval("n instanceOf integer"));
  }

  @Test
  public void symbolsArraysAndElements()
  {
    eval("a = {1, \"y\", 2.5}");
    assertEquals("{1, \"y\", 2.5}", eval("a"));
    // Array indexes start at 1: a{2} is "y", and a{n - 2} is a{3}, which is 2.5.
    assertEquals("y", eval("a{2}"));
    assertEquals("2.5", eval("a{n - 2}"));
    assertEquals("3", eval("lengthOf a"));
    assertEquals("true", eval("?n && !?undefinedName"));
  }

  @Test
  public void functionCalls()
  {
    assertEquals("big", eval("conditional(expression = n > 1, iftrue = \"big\", iffalse = \"small\")"));
    assertEquals("true", eval("isdefined(symbol = n)"));
    assertEquals("false", eval("isdefined(symbol = zz)"));
    assertEquals("conditional(expression = n > 1, type = string, iftrue = 1, iffalse = 2)",
                 parsed("conditional(expression = n > 1, type = string, iftrue = 1, iffalse = 2)"));
  }

  @Test
  public void operatorsFollowCPrecedence()
  {
    // The parentheses in the expected string show the grouping: * binds before +, + binds before
    // <<, and - groups from the left.
    assertEquals("(n + (2 * n)) << 1", parsed("n + 2 * n << 1"));
    assertEquals("(n - 2) - 1", parsed("n - 2 - 1"));
    assertEquals("(n < 2) || ((n > 4) && (n != 9))", parsed("n < 2 || n > 4 && n != 9"));
    assertEquals("(n & 4) | (n ^ 1)", parsed("n & 4 | n ^ 1"));
    // Traced: 5 / 2 is 2 in integer division, and 2 % 3 is 2.
    assertEquals("2", eval("n / 2 % 3"));
    assertEquals("-6", eval("~n"));
    // Post-increment yields the old value 5 and leaves n at 6. The next line's pre-decrement
    // brings n back to 5, which the later lines rely on, for example 5 - (0.5 + 3) = 1.5.
    assertEquals("5", eval("n++"));
    assertEquals("5", eval("--n"));
    assertEquals("1.5", eval("n - (d + 3)"));
    assertEquals("true", eval("!(n >= 6) && n <= 5 && n == 5"));
  }

  @Test
  public void operatorsOnAConstantFoldToTheirValue()
  {
    // Unary operators on a literal fold to a value: ~5 is -6, so the sum is -5. ++5 folds to 6, so
    // 1 + ++5 is 7.
    assertEquals("-5", eval("~5 + 1"));
    assertEquals("7", eval("1 + ++5"));
    assertEquals("6", eval("++5"));
  }

  @Test
  public void assignmentsAreRightAssociative()
  {
    // These lines share state: n becomes 5 + 6 = 11, then n >>= 2 gives 11 >> 2 = 2, which is also
    // assigned to n. So s += n appends "2" to "x".
    assertEquals("11", eval("n += 2 * 3"));
    assertEquals("2", eval("n = n >>= 2"));
    assertEquals("n <<= 1", parsed("n <<= 1"));
    assertEquals("2.5", eval("d = 2.5"));
    assertEquals("x2", eval("s += n"));
  }

  @Test
  public void syntaxErrorsGoToYyerror()
  {
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // Errors are sent to a buffer so their text can be checked. The finally block puts System.err
    // back, so later tests log as usual.
    Logger.ErrorLog.set_file(new PrintStream(errors, true));
    try
    {
      // Each of the six inputs must fail to parse, including the empty string. The final assertion
      // counts one "Syntax error" message per input.
      String[] bad = { "n + * 2", "(n", "\"open", "3 = n", "f(1)", "" };
      for (int i = 0; i < bad.length; i++)
      {
        assertEquals(bad[i], 0, f.parseExpression(bad[i]));
      }
    }
    finally
    {
      Logger.ErrorLog.set_file(System.err);
    }
    String log = errors.toString();
    assertTrue(log, log.contains("Syntax error: unexpected '*' in \"n + * 2\""));
    assertTrue(log, log.contains("'3' can't be assigned"));
    assertEquals(log, 6, log.split("Syntax error").length - 1);
  }
}
