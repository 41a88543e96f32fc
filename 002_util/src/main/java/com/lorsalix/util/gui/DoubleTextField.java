package com.lorsalix.util.gui;

import javax.swing.JTextField;

public class DoubleTextField extends JTextField {
	private static final long serialVersionUID = 6677239755434641924L;
	public static final String RCS_id = "$Id: DoubleTextField.java,v 1.3 2007/02/08 00:21:48 rroe Exp $";

	/**
	*Initial value for the double number.
	*/
	private double initial;

	/**
	*Present value for the double number.
	*/
	private double current;

	/**
	*Maximum value for the double number.
	*/
	private double max;

	/**
	*Minimum value for the double number.
	*/
	private double min;

	/**
	*This is the default constructor, which creates
	*a double constructor with a text length of 10 characters,
	*full Double range,
	*and initial value of zero.
	*/
	public DoubleTextField() {
		// -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the
		// smallest positive one.
		this(0.0, 10, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

	/**
	*This constructor modifies the default constructor with
	*a initial value.
	*
	*@param initialValue The default double number to show.
	*/
	public DoubleTextField(double initialValue) {
		this(initialValue, 10, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

  /**
   *This constructor modifies the default constructor with
   *a initial value and text field width.
   *
   *@param initialValue The default double number to show.
   *@param width The width of the text field.
   */
  public DoubleTextField(double initialValue, int width) {
    this(initialValue, width, -Double.MAX_VALUE, Double.MAX_VALUE);
  }

	/**
	*This constructor modifies the default constructor with
	*a initial value, text field width and value range.
	*
	*@param initialValue The default double number to show.
	*@param width The width of the text field.
	*@param minValue The smallest allowed value.
	*@param maxValue The largest allowed value.
	*/
	public DoubleTextField(double initialValue, int width, double minValue, double maxValue) {
		super(width);
		initial = initialValue;
		min = minValue;
		max = maxValue;
		// A reversed range is swapped, for example 10..0 becomes 0..10.
		if (maxValue < minValue) {max = minValue; min = maxValue;}
		// The initial value is clamped, for example 50 with range 0..10 becomes 10, so the
		// setValue() below always succeeds.
		if (initial < min) {initial = min;}
		else if (initial > max) {initial = max;}
		setValue(initial);
	}

	/**
	*Returns the present double number.
	*
	*@return The present double number.
	*/
	public synchronized double getValue() {
		return current;
	}

	/**
	*Reset the double number to its initial value.
	*
	*@return The new double number.
	*/
	public synchronized double reset() {
		return setValue(initial);
	}

	/**
	*Set the double number to the new value, if appropriate.
	*
	*@param newValue The value to set as the new double.
	*@return The new double value.
	*/
	public synchronized double setValue(double newValue) {
		// NaN fails both comparisons and is never stored; out-of-range values leave current and
		// the text unchanged.
		if ((newValue >= min) && (newValue <= max)) {
			current = newValue;
			setText(Double.toString(current));
		}
		return current;
	}

	/**
	*Determine if an input into the text field was appropriate.
	*This is meant to be called by the GUI.
	*Set the value accordingly.
	*
	*@return The present double number after decoding.
	*/
	public synchronized double decode() {
		try {
			// A parse failure, including one on null text, is ignored.
			setValue(Double.parseDouble(getText()));
		} catch (Throwable t) {
		}
		// Rewritten from current in every case, so bad or out-of-range input shows the last
		// accepted value again, and "3" becomes "3.0".
		setText(Double.toString(current));
		return current;
	}

}
