package com.lorsalix.util.gui;

import javax.swing.JTextField;

/**
 * Text field capable of interpreting the field text as a long.  The
 * caller may set a range to the field and a default initial value.
 * A set of optional unit names may be added that are interpreted in
 * terms of multipliocities of the units values.  Value units supported
 * by default include days, hours, minutes, and seconds representing
 * values that can be input as "5 minutes" or "2 days" instead of "300000"
 * or "172800000".
 */
public class LongTextField
  extends JTextField
{
  private static final long serialVersionUID = -1602641007817013043L;

  /**
   * (static) This field is initialized with a revision control
   * descriptor string upon construction, and may be useful for run-time
   * identification (from a core dump or with a debugger).
   */
  public static final String RCS_id =
    "$Id: LongTextField.java,v 1.3 2007/02/08 00:21:48 jdoe Exp $";

  /**
   * Initial value of current.  When reset is called, the field is set to
   * this value.
   */
  private long initial;

  /**
   * Current / requested value for this text field.
   */
  private long current;

  /**
   * Maximum value allowed in this field.
   */
  private long max;

  /**
   * Minimum value allowed in this field.
   */
  private long min;

  /**
   * Optional list of unit names and their multipliers.  If a number
   * followed by a unit name is included in the entry, then the value
   * in the box will be number * multiplier.
   */
  private UnitsEntry units_top;

  /**
   * Construct an long text field with an initial value of zero and
   * a default field width of 10.
   */
  public LongTextField() {
    this(0L,10,Long.MIN_VALUE,Long.MAX_VALUE);
  } // end of LongTextField()


  /**
   * Construct an long text field with a specific initial value and
   * a default field width of 10.
   */
  public LongTextField(long initialValue) {
    this(initialValue,10,Long.MIN_VALUE,Long.MAX_VALUE);
  } // end of LongTextField(long)


  /**
   * Construct an long text field with a specific initial value and width.
   */
  public LongTextField(long initialValue,
                       int width) {
    this(initialValue,width,Long.MIN_VALUE,Long.MAX_VALUE);
  } // end of LongTextField(long,int)


  /**
   * Construct an long text field with an initial value, width and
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
  public LongTextField(long initialValue,
                       int width,
                       long min,
                       long max)
  {
    super(width);
    initial = initialValue;
    this.min = min;
    this.max = max;
    // With no units, decode accepts plain numbers only until addUnits is called.
    this.units_top = null;

    // Make sure max >= min.
    if (max < min) {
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
  } // end of LongTextField(long,int,long,long)


  /**
   * Register a units and its mulitplier value to the internal list.  If
   * an attempt to register a units string that has already been added, 
   * a message is printed and no change is made.
   *@param units String that represents the units (example: "Miles")
   *@param multiplier long value by which an entered number is multiplied
   *       when the optional units follows it (example: 4 miles = 4 * 5280)
   */
  public synchronized void addUnits(String units, long multiplier) {
    // Null and empty names are refused. An empty name could never be matched, since matches()
    // rejects empty input.
    if ( units != null && units.length() >= 1) {
      // The duplicate test uses the same prefix matching. Adding "min" after "minutes" is refused,
      // but adding "minutes" after "min" is accepted.
      UnitsEntry found = findUnits(units);
      if ( found != null ) {
        System.err.println("LongTextField: ERROR: Duplicate units registered.");
        System.err.println("  addUnits(\"" + units + "\"," +
                           multiplier + ")");
        System.err.println("  UnitsEntry(\"" + found.units + "\"," +
                           found.multiplier + ")");
        return;
      }
      // The new entry becomes the head of the list and is searched before older ones.
      units_top = new UnitsEntry(units,multiplier,units_top);
    } else {
      System.err.println("LongTextField: ERROR: Invalid units registered.");
      System.err.println("  addUnits(\"" + units + "\"," +
                         multiplier + ")");
    }
  } // addUnits(String,long)


  /**
   * Convenience routine used to add "Days", "Hours", "Minutes" and
   * "Seconds" to the list of units.
   */
  public synchronized void addMillisecTimeUnits() {
    // Add some friendly units
    final long secs  =         1000L;
    // Values are in milliseconds: a minute is 60000, an hour 3600000 and a day 86400000, so "2
    // days" decodes to 172800000. Calling this twice prints a duplicate error for each name and
    // changes nothing.
    final long mins  =   60 * secs;
    final long hours =   60 * mins;
    final long days  =   24 * hours;
    addUnits("days",days);
    addUnits("hours",hours);
    addUnits("minutes",mins);
    addUnits("seconds",secs);
  } // addMillisecTimeUnits()


  /**
   * Read the current value x of the the field.  It should have been
   * validated to be in the current range on entry.
   */
  public synchronized long getValue() {
    return current;
  } // end of getValue()


  /**
   * Reset the field to its initial value.  The field is set to the
   * initial value.  This routine returns the new current value.
   */
  public synchronized long reset() {
    return setValue(initial);
  } // end of reset()


  /**
   * Set the value of the field and set the text display value.  If the
   * new value is inside the min:max range, returns the new value,
   * otherwise returns the old value.
   *@param newValue Requested value.
   *@return new value if requested value is in range, else old value.
   */
  public synchronized long setValue(long newValue) {
    // Out-of-range requests are dropped without error. Callers detect rejection by comparing the
    // returned value with the request.
    if (newValue >= min && newValue <= max) {
      current = newValue;
      setText(Long.toString(current));
    }
    return(current);
  } // end of setValue(long)


  /**
   * Decode the contents of the text field into an long value.  If
   * the text cannot be parsed or the value is outside the range, a
   * parse or range error may occur.  After this call the text in the
   * field will be replaced with a string representation of the value
   * or the current value if there is an error.
   * <br>If a units phrase was registered and the text contains the number
   * followed by the units string, the number is multiplied by the units
   * multiplier.
   *@return Value resulting from this entry.
   */
  public synchronized long decode() {
    try {
      // Any failure below skips setValue, so current is kept and then redisplayed.
      long newValue = current;
      String newText = getText();
      // Only the first space splits the number from the units, and a leading space (index 0) never
      // splits. "5 min" gives "5" and "min". A second space stays in the units part, so "5  min"
      // finds no units.
      int ix_space = newText.indexOf(' ');
      UnitsEntry selected = null;
      if ( ix_space > 0 && units_top != null ) {
        // Separate the number from the units and determine the units.

        String units = newText.substring(ix_space + 1);
        newText = newText.substring(0,ix_space);
        selected = findUnits(units);
        if ( selected == null && units.length() > 0 ) {
          throw new NumberFormatException("Unknown units: " + units);
        }
      }

      // With no units registered, parseLong rejects "5 minutes" as a whole and current stays. With
      // units registered, an unknown word is an error and current stays: "5 parsecs" is rejected.
      newValue = Long.parseLong(newText);
      if ( selected != null ) {
        newValue *= selected.multiplier; // Apply the units multiplier.
      }

      // While we are here set the value to the field individually so it
      // gets the appropriate range checking.
      setValue(newValue);
    } catch (Throwable t) {
    }

    // In any case, reset the text and return the current value.
    setText(Long.toString(current));
    return(current);
  } // end of decode()


  /**
   * Locate a units entry registered to match the specified string.
   *@return Reference to the UnitsEntry with matching units or null.
   *@param units Reference to string to determine if we have registered.
   */
  private synchronized UnitsEntry findUnits(String units) {
    // Entries are searched newest first, because addUnits prepends. After addMillisecTimeUnits,
    // "s" finds "seconds", "m" finds "minutes", "h" finds "hours" and "d" finds "days".
    UnitsEntry cur = units_top;
    UnitsEntry found = null;
    while (cur != null ) {
      if ( cur.matches(units) ) {
        found = cur;
        break;
      }
      cur = cur.next;
    }
    return(found);
  } // end of findUnits(String)


  /**
   * Content of an entry in the units list.  Constructor provided to
   * build members from parameters.
   */
  private class UnitsEntry {
    /**
     * Name of the units represented.
     */
    public String units;

    /**
     * Numeric multiplier to apply to the units specified
     */
    public long multiplier;

    /**
     * Next entry in the chain.
     */
    public UnitsEntry next;

    /**
     * Construct from supplied parameters.
     */
    public UnitsEntry(String units_in,
                      long multiplier_in,
                      UnitsEntry next_in)
    {
      units = units_in;
      multiplier = multiplier_in;
      next = next_in;
    } // end of UnitsEntry(String,long,UnitsEntry)


    /**
     * Determine if this units name matches a string passed as a
     * parameter.
     */
    public boolean matches(String compareWith) {
      // Null or empty input never matches any entry.
      if (compareWith != null) {
        int lenCompare = compareWith.length();
        if (lenCompare > 0) {
          int lenUnits = units.length();
          if (lenCompare == lenUnits)
            return(units.equalsIgnoreCase(compareWith)); // exact match
          // A shorter string matches as a case-insensitive prefix: "Min" matches "minutes". A
          // longer string never matches, so "minutes" does not match an entry "min".
          if (lenCompare < lenUnits) {
            String shorter = units.substring(0,lenCompare);
            return(shorter.equalsIgnoreCase(compareWith));
          }
        }
      }
      return(false);
    } // end of matches()
  } // end of UnitsEntry


} // end of LongTextField


/* eof */
