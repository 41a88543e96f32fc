package com.lorsalix.util.gui;

import java.util.Date;

import javax.swing.JTextField;

public class DateTextField extends JTextField {
	private static final long serialVersionUID = 4709391677625004234L;
	public static final String RCS_id = "$Id: DateTextField.java,v 1.3 2007/02/08 00:21:48 rroe Exp $";

	/**
	*Initial value for the Date.
	*/
	private Date initial;

	/**
	*Present value for the Date number.
	*/
	private Date current;

	/**
	*Maximum value for the Date number.
	*/
	private Date max;

	/**
	*Minimum value for the Date number.
	*/
	private Date min;

	/**
	*Convert for Displaying Date field.
	*/
	private DateConverter converter;

	/**
	*This is the default constructor, which creates
	*a Date constructor with a text length of 32 characters,
	*full Date range,
	*and no initial Date.
	*/
	public DateTextField() {
		this(null, 32, null, null);
	}

	/**
	*This constructor modifies the default constructor with
	*a initial value.
	*
	*@param initialValue The default Date number to show.
	*/
	public DateTextField(Date initialValue) {
		this(initialValue, 32, null, null);
	}

	/**
	*This constructor modifies the default constructor with
	*a initial value and text field width.
	*
	*@param initialValue The default Date number to show.
	*@param width The width of the text field.
	*/
	public DateTextField(Date initialValue, int width) {
		this(initialValue, width, null, null);
	}

	/**
	*This constructor modifies the default constructor with
	*a initial value, text field width and value range.
	*
	*@param initialValue The default Date number to show.
	*@param width The width of the text field.
	*@param minValue The earliest allowed Date, or <code>null</code>.
	*@param maxValue The latest allowed Date, or <code>null</code>.
	*/
	public DateTextField(
		Date initialValue,
		int width,
		Date minValue,
		Date maxValue
	) {
		super(width);
		initial = initialValue;
		min = minValue;
		max = maxValue;
		converter = new DateConverter();
		// A reversed range is swapped, so min is never after max.
		if ((min != null) && (max != null) && (min.after(max))) {
			max = minValue;
			min = maxValue;
		}
		// A non-null initial date is pulled into the range; a null one stays null, meaning no
		// date.
		if (initial != null) {
			if ((min != null) && (min.after(initial))) {
				initial = min;
			}
			if ((max != null) && (max.before(initial))) {
				initial = max;
			}
		}
		// The clamped initial date always passes setValue(), so current starts equal to it.
		setValue(initial);
	}

	/**
	*Returns the present Date number.
	*
	*@return The present Date number.
	*/
	public synchronized Date getValue() {
		return current;
	}

	/**
	*Reset the Date number to its initial value.
	*
	*@return The new Date number.
	*/
	public synchronized Date reset() {
		return setValue(initial);
	}

	/**
	*Set the Date number to the new value, if appropriate.
	*
	*@param newValue The value to set as the new Date.
	*@return The new Date value.
	*/
	public synchronized Date setValue(Date newValue) {

		boolean do_set = true;

		// null is always accepted, even with a range set, and clears the date.
		if (newValue != null) {
			if ((min != null) && (min.after(newValue))) {
				do_set = false;
			} else if ((max != null) && (max.before(newValue))) {
				do_set = false;
			}
		}

		// An out-of-range date leaves current and the field text unchanged, and the old value is
		// returned.
		if (do_set) {
			current = newValue;
			update_string();
		}
		return current;
	}

	/**
	*Determine if an input into the text field was appropriate.
	*This is meant to be called by the GUI.
	*Set the value accordingly.
	*
	*@return The present Date number after decoding.
	*/
	public synchronized Date decode() {
		String newText = getText();
		Date newVal = null;
		if (newText != null) {
			newText = newText.trim();
		}
		if ((newText != null) && (newText.length() > 0)) {
			// Only the blank test uses the trimmed text; the converter is given the field text as
			// typed.
			newVal = converter.decode(getText());
			if (newVal == null) {
				// Text the converter cannot read is replaced by the current date's text.
				update_string();
				return current;
			}
		}
		// Blank text reaches here with newVal null and clears the date.
		setValue(newVal);
		return current;
	}

	/**
	*Show the present Date in the text field.
	*/
	private synchronized void update_string() {
		setText(converter.toString(current));
	}
}
