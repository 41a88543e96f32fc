/*
 * Handles plain and compound assignments ("=", "+=", "<<=" and the rest listed in toString)
 * between a left operand and a right operand. validate works out the result type from the two
 * operand types, retypes a left side that has no type yet, and rejects operator and type pairs
 * that are not allowed. evaluate then switches on that result type, computes the new value, and
 * writes it into both this expression and the left operand's value fields. validate must therefore
 * run before evaluate. simplify only touches the right side.
 */
package com.lorsalix.util.expression;

import java.util.Date;

/**
 * This class provides functionality to handle assignment expressions.
 *
 */
public class AssignExpr extends AbstractOpExpr {
    public static final String version_string = "$Id: AssignExpr.java,v 1.14 2008/05/13 22:49:15 devuser Exp $";

    /**
     * Constructor for AssignExpr.
     */
    public AssignExpr(byte exprCode, AbstractExpr leftExpr, AbstractExpr rightExpr) {
        super(ETypeAssign, exprCode, leftExpr, rightExpr);
    }

    /**
     * This method validates the assignment expression.
     */
    public void validate() throws Exception {
        // The left side is validated first because its type and code decide which branch below
        // runs.
        leftExpr.validate();
        // A left side of type ETypePMorph, or a plain "=" to a left side with code ECodePMorph,
        // goes to the else branch, where the left takes the right's type instead of being checked
        // against it.
        if (!leftExpr.isType(ETypePMorph) &&
            !(leftExpr.isCode(ECodePMorph) && isCode(ECodePAssign)))
        {
            rightExpr.validate();
            // Adding or subtracting a number to/from a date yields a date
            if ((isCode(ECodeAAssign) || isCode(ECodeSAssign)) && leftExpr.exprResType == ETypeDateTime && rightExpr.exprResType == ETypeLong) {
                exprType = ETypeDateTime;
                exprResType = ETypeDateTime;
                return;
            }
            // A string left side returns here with a string result and skips the inherited operand
            // check.
            if (leftExpr.exprResType == ETypeString) {
                exprType = ETypeString;
                exprResType = ETypeString;
                return;
            }
            // Every other combination goes through the inherited operand check, and the code below
            // reads exprResType as it stands after this call.
            super.validate();

            if (leftExpr.exprResType == ETypeString) {
                if (exprCode != ECodePAssign && exprCode != ECodeAAssign)
                    incompatibleTypes();
            }
            else if (leftExpr.exprResType == ETypeArray) {
                // Arrays accept only "=" and "+=", and the result is always an array, whatever the
                // right side's type.
                if (exprCode != ECodePAssign && exprCode != ECodeAAssign)
                    incompatibleTypes();
                exprResType = ETypeArray;
            }
            else if (leftExpr.exprResType == ETypeDateTime && (exprCode == ECodeAAssign || exprCode == ECodeSAssign) && rightExpr.exprResType != ETypeLong)
                incompatibleTypes();
            else {
                // A cast planned for the left operand is moved to the right side and targets the
                // left's result type, so the side being assigned keeps its own type.
                if (leftCast != 0) {
                    rightCast = leftExpr.exprResType;
                    leftCast = 0;
                }

                // A plain "=" takes the left's type. Compound operators are checked on the current
                // result type: logical allows only "&=" and "|=", while date and IP address reach
                // invalidAssignment. Date "+=" or "-=" with a long right side returned earlier.
                if (exprCode == ECodePAssign)
                    exprResType = leftExpr.exprResType;
                else {
                    switch (exprResType) {
                        case ETypeLogical:
                            if (exprCode != ECodeLAAssign && exprCode != ECodeLOAssign)
                                invalidAssignment();
                            break;
                        case ETypeDateTime:
                        case ETypeIPAddr:
                            invalidAssignment();
                            break;
                    }
                }

                /*
                 * Bitwise and shift operators need a numeric left side;
                 * &= and |= also accept a boolean left side
                 */
                if (_leftResType() != ETypeLong)
                    switch (exprCode) {
                        case ECodeLAAssign:
                        case ECodeLOAssign:
                            // A logical left side with "&=" or "|=" gives a logical result, as in
                            // flag &= other. Any other non-long left side is rejected for these
                            // operators and for the shift and "^=" operators.
                            if (_leftResType() == ETypeLogical) {
                                exprType = ETypeLogical;
                                exprResType = ETypeLogical;
                                break;
                            }
                            invalidAssignment();
                            break;
                        case ECodeLXAssign:
                        case ECodeLSAssign:
                        case ECodeRSAssign:
                        case ECodeRCAssign:
                            invalidAssignment();
                            break;
                    }
            }
        }
        else {
            // The untyped left side takes the right's result type, so the assignment's result and
            // the target now agree.
            rightExpr.validate();
            exprResType = _rightResType();
            leftExpr.setType(exprResType);
        }
    }

    /**
     * This method throws an exception for an invalid assignment.
     */
    protected void invalidAssignment() throws Exception {
        throwException("'" + this +  "' is an invalid assignment.");
    }

    /*
     * no-op for assignments
     */
    protected void setLeftCast(byte type) {
    }

    /**
     * This method checks to see if the assignment expression can be evaluated.
     */
    public boolean canEvaluate() {
        // A plain "=" needs only the right value because the left is overwritten. Compound
        // operators also read the left, so both sides must be evaluable.
        return exprCode == ECodePAssign ?
            rightExpr.canEvaluate() :
            canEvaluate(leftExpr.canEvaluate() && rightExpr.canEvaluate());
    }

    /**
     * This method evaluates the assignment expression.
     */
    public AbstractExpr evaluate() {
        // Both sides are evaluated on every call, left first. The left's result object is the one
        // whose fields receive the new value and is returned.
        AbstractExpr lResult = leftExpr.evaluate();
        AbstractExpr rResult = rightExpr.evaluate();

        long lLong;
        long rLong;
        long aLong;
        double lDouble;
        double rDouble;
        double aDouble;
        String rString;
        boolean lBoolean;
        boolean rBoolean;
        boolean aBoolean;
        ArrayExpr newArrayExpr;

        // A left result that is still ECodePMorph at run time is retyped from the right, and
        // exprResType is reset so the switch below follows the right's type.
        if (lResult.isCode(ECodePMorph))
        {
            exprResType = _rightResType();
            lResult.setType(exprResType);
        }

        switch (exprResType) {
            case ETypeLogical:
                lBoolean = lResult.rBoolean;
                rBoolean = rResult.rBoolean;

                // The right value is the starting point. For example, left true with "|=" and
                // right false gives true, and a plain "=" simply copies the right value.
                aBoolean = rBoolean;
                if (exprCode == ECodeLAAssign) {
                    aBoolean &= lBoolean;
                }
                else if (exprCode == ECodeLOAssign) {
                    aBoolean |= lBoolean;
                }

                this.rBoolean = aBoolean;
                lResult.rBoolean = aBoolean;
                break;
            case ETypeLong:
                lLong  = lResult.rLong;
                rLong  = rResult.rLong;

                // Codes without a case leave 0. "/=" and "%=" with a right value of 0 throw
                // ArithmeticException. Shift counts are cast to int and Java uses only their low 6
                // bits for a long, so shifting by 65 acts like shifting by 1.
                aLong = 0;
                switch (exprCode) {
                    case ECodePAssign:
                        aLong = rLong;
                        break;
                    case ECodeAAssign:
                        aLong = lLong + rLong;
                        break;
                    case ECodeSAssign:
                        aLong = lLong - rLong;
                        break;
                    case ECodeMAssign:
                        aLong = lLong * rLong;
                        break;
                    case ECodeDAssign:
                        aLong = lLong / rLong;
                        break;
                    case ECodeMdAssign:
                        aLong = lLong % rLong;
                        break;
                    case ECodeLAAssign:
                        aLong = lLong & rLong;
                        break;
                    case ECodeLOAssign:
                        aLong = lLong | rLong;
                        break;
                    case ECodeLXAssign:
                        aLong = lLong ^ rLong;
                        break;
                    case ECodeLSAssign:
                        aLong = lLong << (int)rLong;
                        break;
                    case ECodeRSAssign:
                        aLong = lLong >> (int)rLong;
                        break;
                    case ECodeRCAssign:
                        aLong = lLong >>> (int)rLong;
                }
                // The result is written back to the left in the field that matches the left's own
                // type, so a double-typed left gets it in rDouble.
                this.rLong = aLong;
                /* recopy value to left expression...
                 */
                if (lResult.exprResType == ETypeDouble)
                    lResult.rDouble = aLong;
                else
                    lResult.rLong = aLong;
                break;
            case ETypeDouble:
                // The left value is read from rLong when it is cast to double or is not
                // double-typed. For example, a long left of 3 with "/=" 2.0 gives 1.5, which is
                // written back to the left as (long)1.5 = 1.
                lDouble = (leftCast == ETypeDouble || lResult.exprResType != ETypeDouble) ? (double)lResult.rLong : lResult.rDouble;
                // The right value is read from rLong only when a double cast was moved onto the
                // right side.
                rDouble = (rightCast == ETypeDouble) ? (double)rResult.rLong : rResult.rDouble;

                aDouble = 0.0D;
                switch (exprCode) {
                    case ECodePAssign:
                        aDouble = rDouble;
                        break;
                    case ECodeAAssign:
                        aDouble = lDouble + rDouble;
                        break;
                    case ECodeSAssign:
                        aDouble = lDouble - rDouble;
                        break;
                    case ECodeMAssign:
                        aDouble = lDouble * rDouble;
                        break;
                    case ECodeDAssign:
                        aDouble = lDouble / rDouble;
                        break;
                    case ECodeMdAssign:
                        aDouble = lDouble % rDouble;
                }

                this.rDouble = aDouble;
                /* recopy value to left expression...
                 */
                if (lResult.exprResType == ETypeDouble)
                    lResult.rDouble = aDouble;
                else
                    lResult.rLong = (long)aDouble;
                break;
            case ETypeDateTime:
                // The date value is held as milliseconds in rLong. For example, 1000 "+=" 500
                // gives 1500, which is then copied into both rDate objects, reusing an existing
                // Date through setTime.
                lLong = lResult.rLong;
                rLong = rResult.rLong;

                aLong = 0;
                switch (exprCode) {
                    case ECodePAssign:
                        aLong = rLong;
                        break;
                    case ECodeAAssign:
                        aLong = lLong + rLong;
                        break;
                    case ECodeSAssign:
                        aLong = lLong - rLong;
                }

                lResult.rLong = aLong;
                if (lResult.rDate == null)
                    lResult.rDate = new Date(aLong);
                else
                    lResult.rDate.setTime(aLong);

                this.rLong = aLong;
                if (rDate == null)
                    rDate = new Date(aLong);
                else
                    rDate.setTime(aLong);
                break;
            case ETypeString:
                // The right side goes through valueString. With "+=" the left's rString comes
                // first, so "ab" += "cd" gives "abcd". Any other code just copies the right value.
                rString = rResult.valueString();

                if (exprCode == ECodeAAssign) {
                    rString = new StringBuffer().
                            append(lResult.rString).
                            append(rString).toString();
                }

                this.rString = rString;
                lResult.rString = rString;

                break;
            case ETypeIPAddr:
                // The address object is copied by reference to both this expression and the left.
                rIPAddr = rResult.rIPAddr;
                lResult.rIPAddr = rResult.rIPAddr;
                break;

            case ETypeArray:
                // A fresh ArrayExpr is built so the left gets a new Vector rather than sharing the
                // right's, but Append copies element references, so the element objects are
                // shared. For example, a two-element left "+=" a scalar gives three elements, with
                // the scalar wrapped in a ValueExpr.
                if (exprCode == ECodePAssign) {
                    // If the right side of the expr is already an array expr,
                    //  simply copy the entire vector over, otherwise, create
                    //  a new array expr for that value, and copy the new
                    //  array's vector over
                    if (rResult.isType(ETypeArray)) {
                        newArrayExpr = new ArrayExpr();
                        ArrayExpr.Append(newArrayExpr, rResult);
                    }
                    else {
                        newArrayExpr = new ArrayExpr(new ValueExpr(rResult));
                    }
                }
                else {
                    newArrayExpr = new ArrayExpr();
                    ArrayExpr.Append(newArrayExpr, lResult);
                    if (rResult.isType(ETypeArray))
                        ArrayExpr.Append(newArrayExpr, rResult);
                    else
                        ArrayExpr.Add(newArrayExpr, new ValueExpr(rResult));
                }

                // Then set the left expr's array to the new vector
                //  from the new array expr
                lResult.rArray = newArrayExpr.rArray;
                break;

            case ETypeType:
                // For a type value only the code is copied.
                lResult.exprCode = rResult.exprCode;
        }

        // After the assignment the left is marked valid and evaluable, since it now holds a value.
        lResult.fCanEvaluate = true;
        lResult.fIsValid = true;

        return lResult;
    }

    /**
     * This method converts an assignment expression into a string representation.
     */
    public String toString() {
        String opStr = "?";

        switch (exprCode) {
            case ECodePAssign: opStr = "="; break;
            case ECodeAAssign: opStr = "+="; break;
            case ECodeSAssign: opStr = "-="; break;
            case ECodeMAssign: opStr = "*="; break;
            case ECodeDAssign: opStr = "/="; break;
            case ECodeMdAssign: opStr = "%="; break;
            case ECodeLAAssign: opStr = "&="; break;
            case ECodeLOAssign: opStr = "|="; break;
            case ECodeLXAssign: opStr = "^="; break;
            case ECodeLSAssign: opStr = "<<="; break;
            case ECodeRSAssign: opStr = ">>="; break;
            case ECodeRCAssign: opStr = ">>>="; break;
        }

        // The left side is printed as is, and the right side goes through exprToString.
        return leftExpr + " " + opStr + " " + exprToString(rightExpr);
    }

    /**
     * This method simplifies the assignment expression and return a new form of it.
     */
    public AbstractExpr simplify() {
        // Only the right side is simplified. The left is the assignment target and is kept
        // unchanged.
        rightExpr = rightExpr.simplify();

        return this;
    }
}
