package com.lorsalix.util.expression;

import java.net.InetAddress;
import java.util.Date;

/**
 * Class used to hold an expression value or expression to evaluated later.
**/

public class ValueExpr extends AbstractExpr
{
	///////////////////////////////////////////////////////////////////
	/////////////////////////////  STAFF  /////////////////////////////
	///////////////////////////////////////////////////////////////////

	public static final String version_string =
		"$Id: ValueExpr.java,v 1.9 2008/12/20 02:17:06 mwfong Exp $";

	///////////////////////////////////////////////////////////////////
	/////////////////////////  CONSTRUCTORS  //////////////////////////
	///////////////////////////////////////////////////////////////////

	/**
	 * Construct invalid expression.
	**/
	public ValueExpr()
	{
		// A value-less expression: neither valid nor evaluable until setValue or setObjectValue
		// supplies one.
		super((byte)9, (byte)12);
		fIsValid = false;
		fCanEvaluate = false;
	}

	/**
	 * Copy constructor.
	**/
	public ValueExpr(AbstractExpr fromExpr)
	{
		// this() first, so a null or invalid fromExpr leaves the invalid state that this() set.
		this();
		setValue(fromExpr);
	}

	/// Instantiate Boolean value.
	public ValueExpr(boolean aBoolean)
	{
		super((byte)1, (byte)12);
		rBoolean = aBoolean;
	}

	/// Instantiate Long Integer value.
	public ValueExpr(long aLong)
	{
		super((byte)2, (byte)12);
		rLong = aLong;
	}

	/// Instantiate Double value.
	public ValueExpr(double aDouble)
	{
		super((byte)3, (byte)12);
		rDouble = aDouble;
	}

	/** Instantiate String value. **/
	public ValueExpr(String aString)
	{
		super((byte)5, (byte)12);
		rString = aString;
	}

	/** Instantiate IP Address value. **/
	public ValueExpr(InetAddress anIPAddr)
	{
		super((byte)6, (byte)12);
		rIPAddr = anIPAddr;
	}

	/** Instantiate Date value. **/
	public ValueExpr(Date aDate)
	{
		super((byte)4, (byte)12);
		rDate = aDate;
	}

	//
	//		Instantiate Expression value.
	public ValueExpr(Object objVal)
	{
		// Every value field is filled in by setObjectValue, whatever the runtime class of objVal.
		setObjectValue(objVal);
	}

	//
	//		Set internal (sub)types based on specified Object.
	//
	public void setObjectValue(Object objVal)
	{
		// Reset the type first, so a null or unrecognised object ends with the same type and flags
		// as the no-argument constructor.
		setTypeAndCode((byte)9, (byte)12);
		if (objVal != null) {
			fIsValid = true;
			fCanEvaluate = true;
			// For an AbstractExpr, setValue replaces the flags just set with those of objVal.
			if (objVal instanceof AbstractExpr) {
				setValue((AbstractExpr)objVal);
			} else if (objVal instanceof Boolean) {
				setTypeAndCode((byte)1, (byte)12);
				rBoolean = (Boolean) objVal;
			} else if (objVal instanceof Long) {
				setTypeAndCode((byte)2, (byte)12);
				rLong = (Long) objVal;
			} else if (objVal instanceof Double) {
				setTypeAndCode((byte)3, (byte)12);
				rDouble = (Double) objVal;
			} else if (objVal instanceof String) {
				setTypeAndCode((byte)5, (byte)12);
				rString = (String) objVal;
			} else if (objVal instanceof InetAddress) {
				setTypeAndCode((byte)6, (byte)12);
				rIPAddr = (InetAddress) objVal;
			} else if (objVal instanceof Date) {
				setTypeAndCode((byte)4, (byte)12);
				rDate = (Date) objVal;
			} else {
				// Any other class, such as Integer or Float, is not converted; the expression
				// becomes invalid.
				fIsValid = false;
				fCanEvaluate = false;
			}
		} else {
			fIsValid = false;
			fCanEvaluate = false;
		}
	}

	protected ValueExpr(byte exprType, byte exprCode)
	{
		super(exprType, exprCode);
	}

	//////////////////////////////////////////////////////////////////
	///////////////////////  CONTROL METHODS  ////////////////////////
	//////////////////////////////////////////////////////////////////

	public void zeroValue()
	{
		// Only the value fields are cleared; type and the validity flags are untouched.
		rBoolean = false;
		rLong = (long) 0;
		rDouble = (double) 0.0;
		rString = null;
		rIPAddr = null;
		rDate = null;
		rArray = null;
	}

	/** Copy value from specified expression. **/
	public void copyValue(AbstractExpr fromExpr)
	{
		if (fromExpr == null)
			return;

		// Every field is copied whatever the type, so fields of other types carry over as well.
		// Date and array are copied by reference and stay shared with fromExpr.
		rBoolean = fromExpr.rBoolean;
		rLong = fromExpr.rLong;
		rDouble = fromExpr.rDouble;
		rString = fromExpr.rString;
		rIPAddr = fromExpr.rIPAddr;
		rDate = fromExpr.rDate;
		rArray = fromExpr.rArray;
	}

	//////////////////////////////////////////////////////////////////
	///////////////////////////  EXT METHODS  ////////////////////////
	//////////////////////////////////////////////////////////////////

	/** Overridden to set type and zero internal values. **/
	public void setType(byte exprType)
	{
		/*
		 * Don't muck things up willy nilly.  Only set the sub-type if
		 * the new type is different.  This guarantees that the value
		 * will not get zeroed unless the sub-type changes.
		 */
		if (isType(exprType)) { return; }
		// The value is zeroed only here, on an actual type change; setting the same type keeps the
		// current value.
		super.setType(exprType);
		zeroValue();
	}

	public void setValue(AbstractExpr fromExpr)
	{
		if (fromExpr == null) { return; }
		// Flags are copied even when fromExpr is invalid, so this expression becomes invalid too.
		fIsValid = fromExpr.fIsValid;
		fCanEvaluate = fromExpr.fCanEvaluate;
		if (!isType(fromExpr.exprType)) {
			// super.setType skips the zeroing in this class's setType, since copyValue overwrites
			// every value field next.
			super.setType(fromExpr.exprType);
		}
		copyValue(fromExpr);
	}

	public String toString() { return valueString(); }
}
