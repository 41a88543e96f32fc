package com.lorsalix.util.gui;

import javax.swing.JTextField;

/**
 * Text field capable of interpreting the field text as an integer.  The
 * caller may set a range to the field and a default initial value.
 */
public class IntTextField
  extends JTextField
{
  private static final long serialVersionUID = 7495323443666290466L;

  /**
   * (static) This field is initialized with a revision control
   * descriptor string upon construction, and may be useful for run-time
   * identification (from a core dump or with a debugger).
   */
  public static final String RCS_id =
    "$Id: IntTextField.java,v 1.3 2007/02/08 00:21:48 jdoe Exp $";

  /**
   * Initial value of current.  When reset is called, the field is set to
   * this value.
   */
  private int initial;

  /**
   * Current / requested value for this text field.
   */
  private int current;

  /**
   * Maximum value allowed in this field.
   */
  private int max;

  /**
   * Minimum value allowed in this field.
   */
  private int min;

  /**
   * Construct an integer text field with an initial value of zero and
   * a default field width of 10.
   */
  public IntTextField() {
    // The full int range, so any int that parses is accepted.
    this(0,10,Integer.MIN_VALUE,Integer.MAX_VALUE);
  } // end of IntTextField()

  /**
   * Construct an integer text field with a specific initial value, and
   * a default field width of 10.
   */
  public IntTextField(int initialValue) {
    this(initialValue,10,Integer.MIN_VALUE,Integer.MAX_VALUE);
  } // end of IntTextField(int)

  /**
   * Construct an integer text field with a specific initial value and a
   * width.
   */
  public IntTextField(int initialValue,
                      int width) {
    this(initialValue,width,Integer.MIN_VALUE,Integer.MAX_VALUE);
  } // end of IntTextField(int,int)

  /**
   * Construct an integer text field with an initial value, width and
   * range.  The max and min parameters don't have to be in order.  If
   * then aren't in order the values are swapped to make the range(min:max)
   * work out.  The initial_value is set to one end or the other of the
   * range if it is outside the range.  The textfield is set with a
   * text representation of the initial value.
   *@param initialValue Initial value for the field.
   *@param width Width of the field.  Passed to JTextField().
   *@param max Maximum allowed value of the field.
   *@param min Minimum allowed value of the field.
   */
  public IntTextField(int initialValue,
                      int width,
                      int min,
                      int max)
  {
    super(width);
    // current starts at 0 and setValue ignores out-of-range values, so initial is clamped below
    // before setValue runs. Without the clamp the text would stay empty and current could sit
    // outside the range.
    initial = initialValue;
    this.min = min;
    this.max = max;

    // Make sure max >= min.
    if (max < min) {
      // Bounds may be passed in either order: (10, 1) gives the range 1..10.
      this.max = min;
      this.min = max;
    }

    // Constrain initial value to be between max and min.
    if (initial < this.min)
      initial = this.min;
    else if (initial > this.max)
      initial = this.max;

    // Set the initial value.
    setValue(initial);
  } // end of IntTextField(int,int,int,int)


  /**
   * Read the current value x of the the field.  It should have been
   * validated to be in the current range on entry.
   */
  public synchronized int getValue() {
    // Typing into the field does not change this value; typed text is taken in only by decode().
    return current;
  } // end of getValue()


  /**
   * Get the maximum value x accepted by the field.
   */
  public synchronized int getMax() {
    return max;
  } // end of getMax()

  
  /**
   * Get the minimum value x accepted by the field.
   */
  public synchronized int getMin() {
    return min;
  } // end of getMin()


  /**
   * Reset the field to its initial value.  The field is set to the
   * initial value.  This routine returns the new current value.
   */
  public synchronized int reset() {
    // initial is clamped by the constructor and by setRange, so this request is always inside the
    // range.
    return setValue(initial);
  } // end of reset()


  /**
   * Set the max and min values for the field.  If the current value
   * is outside the new range it is set to be at the newly appropriate
   * end of the range.
   */
  public synchronized void setRange(int new_min,
                                    int new_max)
  {
    // Make sure max >= min.
    if (new_min <= new_max) {
      max = new_max;
      min = new_min;
    } else {
      max = new_min;
      min = new_max;
    }
    
    // Constrain initial value to be between max and min.
    if (initial < min)
      initial = min;
    else if (initial > max)
      initial = max;
    
    // Make sure the current value is in range.
    if ( current < min ) {
      // The text is rewritten only when current has to move. An in-range current leaves any typed
      // but undecoded text as it is.
      current = min;
      setText(Integer.toString(current));
    }
    else if ( current > max ) {
      current = max;
      setText(Integer.toString(current));
    }
  } // setRange(int,int)


  /**
   * Set the value of the field and set the text display value.  If the
   * new value is inside the min:max range, returns the new value,
   * otherwise returns the old value.
   *@param newValue Requested value.
   *@return new value if requested value is in range, else old value.
   */
  public synchronized int setValue(int newValue) {
    // Out-of-range requests are dropped without error. Callers detect rejection by comparing the
    // returned value with the request.
    if (newValue >= min && newValue <= max) {
      current = newValue;
      setText(Integer.toString(current));
    }
    return(current);
  } // end of setValue(int)


  /**
   * Decode the contents of the text field into an integer value.  If
   * the text cannot be parsed or the value is outside the range, a
   * parse or range error may occur.  After this call the text in the
   * field will be replaced with a string representation of the value
   * or the current value if there is an error.
   *@return Value resulting from this entry.
   */
  public synchronized int decode() {
    try {
      // parseInt throws on empty text, non-digits, surrounding spaces and values beyond the int
      // range. Every failure is swallowed and leaves current unchanged.
      setValue(Integer.parseInt(getText()));
    } catch (Throwable t) {
    }
    // This also runs on success, so the text always shows the normalized value: "007" becomes "7".
    // Rejected input is replaced by the last accepted value.
    setText(Integer.toString(current));
    return(current);
  } // end of decode()


} // end of class IntTextField


/* eof */
