/*
 * Holds one literal value for the expression code, keeping it in the typed value fields inherited
 * from AbstractExpr (rBoolean, rLong, rDouble, rString, rIPAddr, rDate, rArray) next to a type
 * tag. The typed constructors and setObjectValue pick the type from the Java value given, always
 * with ECodePMorph as the code. setType clears every value field whenever the type actually
 * changes. setValue instead copies flags, type and fields from another expression, and toString
 * shows the value through valueString().
 */
package com.lorsalix.util.expression;

import java.net.InetAddress;
import java.util.Date;

public class ValueExpr extends AbstractExpr {
	public static final String version_string = "$Id: ValueExpr.java,v 1.9 2008/12/20 02:17:06 rroe Exp $";

	public ValueExpr() {
		super(ETypePMorph, ECodePMorph);
		fIsValid = false;
		fCanEvaluate = false;
	}

	public ValueExpr(AbstractExpr fromExpr) {
		this();
		setValue(fromExpr);
	}

	public ValueExpr(boolean aBoolean) {
		super(ETypeLogical, ECodePMorph);
		rBoolean = aBoolean;
	}

	public ValueExpr(long aLong) {
		super(ETypeLong, ECodePMorph);
		rLong = aLong;
	}

	public ValueExpr(double aDouble) {
		super(ETypeDouble, ECodePMorph);
		rDouble = aDouble;
	}

	public ValueExpr(String aString) {
		super(ETypeString, ECodePMorph);
		rString = aString;
	}

	public ValueExpr(InetAddress anIPAddr) {
		super(ETypeIPAddr, ECodePMorph);
		rIPAddr = anIPAddr;
	}

	public ValueExpr(Date aDate) {
		super(ETypeDateTime, ECodePMorph);
		rDate = aDate;
	}

	public ValueExpr(Object objVal) {

		setObjectValue(objVal);

	}

	/**
	 * Set the type and value from a Boolean, Long, Double, String,
	 * InetAddress, Date or another expression; any other object
	 * (or <code>null</code>) leaves this value invalid.
	 */
	public void setObjectValue(Object objVal) {

		// Resetting to ETypePMorph first means an unsupported object leaves that type, not the
		// type of an earlier value.
		setTypeAndCode(ETypePMorph, ECodePMorph);
		if (objVal != null) {
			fIsValid = true;
			fCanEvaluate = true;
            // setValue then replaces the two flags just set with those of the source expression.
            if (objVal instanceof AbstractExpr) {
                setValue((AbstractExpr)objVal);
			} else {
				if (objVal instanceof Boolean) {
					setTypeAndCode(ETypeLogical,
							       ECodePMorph);
					rBoolean = (Boolean)objVal;
				} else if (objVal instanceof Long ) {
					setTypeAndCode(ETypeLong,
								   ECodePMorph);
					rLong = (Long)objVal;
				} else if (objVal instanceof Double) {
					setTypeAndCode(ETypeDouble,
								   ECodePMorph);
					rDouble = (Double)objVal;
				} else if (objVal instanceof String) {
					setTypeAndCode(ETypeString,
								   ECodePMorph);
					rString = (String)objVal;
				} else if (objVal instanceof InetAddress) {
					setTypeAndCode(ETypeIPAddr,
								   ECodePMorph);
					rIPAddr = (InetAddress)objVal;
				} else if (objVal instanceof Date) {
					setTypeAndCode(ETypeDateTime,
								   ECodePMorph);
					rDate = (Date)objVal;
				} else {
					// Only the exact listed classes match, so an Integer such as 5 is not a Long
					// and ends here as invalid.
					fIsValid = false;
					fCanEvaluate = false;
				}
			}
		} else {
			fIsValid = false;
			fCanEvaluate = false;
		}

	}

	protected ValueExpr(byte exprType, byte exprCode) {
		super(exprType, exprCode);

	}

	/**
	 * Clears the value fields only; the type and the validity flags are kept.
	 */
	public void zeroValue() {
		rBoolean = false;
		rLong = 0;
		rDouble = 0;
		rString = null;
		rIPAddr = null;
		rDate = null;
		rArray = null;
	}

	/**
	 * Reference fields are assigned, so rDate and rArray end up pointing at the same objects as in
	 * fromExpr.
	 */
	public void copyValue(AbstractExpr fromExpr) {
		if (fromExpr == null) {return;}

		rBoolean = fromExpr.rBoolean;
		rLong = fromExpr.rLong;
		rDouble = fromExpr.rDouble;
		rString = fromExpr.rString;
		rIPAddr = fromExpr.rIPAddr;
		rDate = fromExpr.rDate;
		rArray = fromExpr.rArray;
	}


	public void setType(byte exprType) {
		if(isType(exprType)){
			return;
		}

		// On a real type change the old value is zeroed, so no field left over from the earlier
		// type survives.
		super.setType(exprType);
		zeroValue();

	}


	/**
	 * Copy the validity flags, the value type (if different) and the
	 * value from fromExpr. Does nothing if fromExpr is <code>null</code>.
	 */
	public void setValue(AbstractExpr fromExpr) {
		if (fromExpr == null) {return;}

		this.fIsValid = fromExpr.fIsValid;
		this.fCanEvaluate = fromExpr.fCanEvaluate;

		if(! isType(fromExpr.exprType)){
			// The parent setType skips zeroValue, since copyValue overwrites every value field
			// next anyway.
			super.setType(fromExpr.exprType);
		}


		copyValue(fromExpr);

	}


	 public String toString() {
		return valueString();
	 }

}
