/*
 * Builds IOException messages for errors in parsing a specification, worded as "Expected X, found:
 * Y", or as "Expected one of A, B, found: Y" when several choices fit, optionally carrying the
 * underlying cause.
 */
package com.lorsalix.emerald.message;

import java.io.IOException;

/**
 * A parse error in a message specification; the message names what was expected, what was found
 * and, through the tokenizer's text, the line.
 */
public class EmeraldTokenizerException extends IOException {
  private static final long serialVersionUID = 4406226104413551210L;

  public EmeraldTokenizerException(String message) {
    super(message);
  }

  public EmeraldTokenizerException(String expected, String found) {
    super(Expected(expected, found));
  }

  public EmeraldTokenizerException(String[] expected, String found) {
    this(OneOf(expected), found);
  }

  public EmeraldTokenizerException(Throwable cause, String expected, String found) {
    this(Expected(expected, found), cause);
  }

  public EmeraldTokenizerException(Throwable cause, String message) {
    this(message, cause);
  }

  /**
   * Both cause-carrying constructors end up here, with the cause attached through initCause once
   * the message is set.
   */
  private EmeraldTokenizerException(String message, Throwable cause) {
    super(message);
    initCause(cause);
  }

  private static String Expected(String expected, String found) {
    return "Expected " + expected + ", found: " + found;
  }

  /**
   * For {"int", "long"} this gives "one of int, long"; an empty array gives just "one of".
   */
  private static String OneOf(String[] expected) {
    StringBuffer sb = new StringBuffer("one of");
    for (int i = 0; i < expected.length; i++)
      sb.append(i == 0 ? " " : ", ").append(expected[i]);
    return sb.toString();
  }
}
