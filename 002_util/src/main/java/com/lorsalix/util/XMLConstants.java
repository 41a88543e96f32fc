/*
 * Integer status codes for XML search and processing results: zero means success and every failure
 * code is negative, so a sign test separates success from failure.
 */
package com.lorsalix.util;

/**
 * XML status codes
 */

public interface XMLConstants


{
  static final public String version_string =
    "$Id: XMLConstants.java,v 1.4 2009/12/03 19:39:38 rroe Exp $";

  /**
   * Status codes indicating the state of a search.
   */

  static final public int STATUS_OKAY             =  0;
  /** The success status under the name the script extensions (xse/) compare with. */
  static final public int saxs_ok                 =  STATUS_OKAY;
  /**
   * Failure codes run from -1 to -15 in steps of one, with -99 set apart for an operation that is
   * not implemented.
   */
  static final public int STATUS_EXCEPTION        = -1;
  static final public int STATUS_MISSING_ATTRB    = -2;
  static final public int STATUS_BAD_EXPR         = -3;
  static final public int STATUS_BAD_ATTRB        = -4;
  static final public int STATUS_BAD_SYM_NAME     = -5;
  static final public int STATUS_FAILED_OP        = -6;
  static final public int STATUS_NO_SUCH_PATH     = -7;
  static final public int STATUS_NO_SUCH_REF      = -8;
  static final public int STATUS_HAVE_EOF         = -9;
  static final public int STATUS_NOT_STRING       = -10;
  static final public int STATUS_NOT_FOUND        = -11;
  static final public int STATUS_NOT_FILE         = -12;
  static final public int STATUS_REF_EXISTS       = -13;
  static final public int STATUS_BAD_NODE         = -14;
  static final public int STATUS_MISSING_NODE    = -15;
  static final public int STATUS_NOT_IMPL         = -99;
}
