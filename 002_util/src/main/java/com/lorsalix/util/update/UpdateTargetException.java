/*
 * Checked exception for update target problems; Updater's constructor declares it, and the
 * constructors pass message and cause straight to Exception.
 */
package com.lorsalix.util.update;

public
class
UpdateTargetException
  extends Exception
{
  static final long serialVersionUID = 1L;

  public
  UpdateTargetException()
  { super(); }

  public
  UpdateTargetException(String message)
  { super(message); }

  public
  UpdateTargetException(Throwable cause)
  { super(cause); }

  public
  UpdateTargetException(String message, Throwable cause)
  { super((message), (cause)); }
}
