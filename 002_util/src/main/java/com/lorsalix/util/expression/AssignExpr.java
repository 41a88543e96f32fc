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
        super((byte)7, exprCode, leftExpr, rightExpr);
    }

    /**
     * This method validates the assignment expression.
     */
    public void validate() throws Exception {
        // The left side is validated first because its result type decides which checks apply to
        // the right side.
        leftExpr.validate();
        // When the left side is of type 9, or is code 12 under plain "=", the assignment takes the
        // right side's type and imposes it on the left instead of checking compatibility.
        if (!leftExpr.isType(9) &&
            !(leftExpr.isCode((byte)12) && isCode((byte)1)))
        {
            rightExpr.validate();
            // Adding or subtracting a number to/from a date yields a date
            if ((isCode((byte)2) || isCode((byte)3)) && leftExpr.exprResType == 4 && rightExpr.exprResType == 2) {
                exprType = 4;
                exprResType = 4;
                return;
            }
            // A string left side accepts any right type. evaluate() turns the right side into
            // text, concatenating for += and storing the text for every other operator.
            if (leftExpr.exprResType == 5) {
                exprType = 5;
                exprResType = 5;
                return;
            }
            super.validate();

            if (leftExpr.exprResType == 5) {
                if (exprCode != 1 && exprCode != 2)
                    incompatibleTypes();
            }
            else if (leftExpr.exprResType == 8) {
                // An array left side allows only "=" and "+=", and the result is an array.
                if (exprCode != 1 && exprCode != 2)
                    incompatibleTypes();
                exprResType = 8;
            }
            else if (leftExpr.exprResType == 4 && (exprCode == 2 || exprCode == 3) && rightExpr.exprResType != 2)
                incompatibleTypes();
            else {
                // The left side is never converted. A cast planned for it is moved to the right
                // side, converting it to the left side's type so that the stored value keeps the
                // variable's type.
                if (leftCast != 0) {
                    rightCast = (byte)leftExpr.exprResType;
                    leftCast = 0;
                }

                // Plain "=" takes the left side's type. Compound operators keep the type from
                // super.validate() and are checked next.
                if (exprCode == 1)
                    exprResType = leftExpr.exprResType;
                else {
                    // A compound operator on a boolean allows only &= and |=. A date reaching this
                    // point (anything other than += or -= of a number) or type 6 is rejected.
                    switch (exprResType) {
                        case 1:
                            if (exprCode != 7 && exprCode != 8)
                                invalidAssignment();
                            break;
                        case 4:
                        case 6:
                            invalidAssignment();
                            break;
                    }
                }

                /*
                 * Bitwise and shift operators need a numeric left side;
                 * &= and |= also accept a boolean left side
                 */
                if (_leftResType() != 2)
                    switch (exprCode) {
                        case 7:
                        case 8:
                            // A boolean left side turns &= and |= into a boolean assignment.
                            if (_leftResType() == 1) {
                                exprType = 1;
                                exprResType = 1;
                                break;
                            }
                            invalidAssignment();
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            invalidAssignment();
                            break;
                    }
            }
        }
        else {
            // The right side's type is fixed at validation and imposed on the left side.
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
        // Plain "=" needs only the right side. A compound operator also reads the left side's
        // current value.
        return exprCode == 1 ?
            rightExpr.canEvaluate() :
            canEvaluate(leftExpr.canEvaluate() && rightExpr.canEvaluate());
    }

    /**
     * This method evaluates the assignment expression.
     */
    public AbstractExpr evaluate() {
        // Both sides are evaluated before any write. The result is stored into lResult's own
        // fields, so the target object itself changes.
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

        // A code-12 target takes its type from the right side again at evaluation time.
        if (lResult.isCode((byte)12))
        {
            exprResType = _rightResType();
            lResult.setType(exprResType);
        }

        switch (exprResType) {
            case 1:
                lBoolean = lResult.rBoolean;
                rBoolean = rResult.rBoolean;

                // The result starts as the right value. "=" keeps it, while &= and |= combine it
                // with the left value.
                aBoolean = rBoolean;
                if (exprCode == 7) {
                    aBoolean &= lBoolean;
                }
                else if (exprCode == 8) {
                    aBoolean |= lBoolean;
                }

                this.rBoolean = aBoolean;
                lResult.rBoolean = aBoolean;
                break;
            case 2:
                lLong  = lResult.rLong;
                rLong  = rResult.rLong;

                // /= and %= by zero throw ArithmeticException, and shifts use only the low 6 bits
                // of the count. An operator not listed leaves 0.
                aLong = 0;
                switch (exprCode) {
                    case 1:
                        aLong = rLong;
                        break;
                    case 2:
                        aLong = lLong + rLong;
                        break;
                    case 3:
                        aLong = lLong - rLong;
                        break;
                    case 4:
                        aLong = lLong * rLong;
                        break;
                    case 5:
                        aLong = lLong / rLong;
                        break;
                    case 6:
                        aLong = lLong % rLong;
                        break;
                    case 7:
                        aLong = lLong & rLong;
                        break;
                    case 8:
                        aLong = lLong | rLong;
                        break;
                    case 9:
                        aLong = lLong ^ rLong;
                        break;
                    case 10:
                        aLong = lLong << (int)rLong;
                        break;
                    case 11:
                        aLong = lLong >> (int)rLong;
                        break;
                    case 12:
                        aLong = lLong >>> (int)rLong;
                }
                // A target of type 3 receives the long result as a double.
                this.rLong = aLong;
                /* recopy value to left expression...
                 */
                if (lResult.exprResType == 3)
                    lResult.rDouble = aLong;
                else
                    lResult.rLong = aLong;
                break;
            case 3:
                // A side cast to double is read from rLong rather than rDouble.
                lDouble = (leftCast == 3 || lResult.exprResType != 3) ? (double)lResult.rLong : lResult.rDouble;
                rDouble = (rightCast == 3) ? (double)rResult.rLong : rResult.rDouble;

                aDouble = 0.0D;
                switch (exprCode) {
                    case 1:
                        aDouble = rDouble;
                        break;
                    case 2:
                        aDouble = lDouble + rDouble;
                        break;
                    case 3:
                        aDouble = lDouble - rDouble;
                        break;
                    case 4:
                        aDouble = lDouble * rDouble;
                        break;
                    case 5:
                        aDouble = lDouble / rDouble;
                        break;
                    case 6:
                        aDouble = lDouble % rDouble;
                }

                // A target holding a long gets the double truncated toward zero, for example 7.9
                // is stored as 7.
                this.rDouble = aDouble;
                /* recopy value to left expression...
                 */
                if (lResult.exprResType == 3)
                    lResult.rDouble = aDouble;
                else
                    lResult.rLong = (long)aDouble;
                break;
            case 4:
                lLong = lResult.rLong;
                rLong = rResult.rLong;

                aLong = 0;
                switch (exprCode) {
                    case 1:
                        aLong = rLong;
                        break;
                    case 2:
                        aLong = lLong + rLong;
                        break;
                    case 3:
                        aLong = lLong - rLong;
                }

                // A date is held both as milliseconds in rLong and as rDate, and both are kept in
                // step. An existing Date is changed in place with setTime().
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
            case 5:
                // The right side is turned into text, so any type can be assigned to a string.
                rString = rResult.valueString();

                if (exprCode == 2) {
                    rString = new StringBuffer().
                            append(lResult.rString).
                            append(rString).toString();
                }

                this.rString = rString;
                lResult.rString = rString;

                break;
            case 6:
                rIPAddr = rResult.rIPAddr;
                lResult.rIPAddr = rResult.rIPAddr;
                break;

            case 8:
                if (exprCode == 1) {
                    // If the right side of the expr is already an array expr,
                    //  simply copy the entire vector over, otherwise, create
                    //  a new array expr for that value, and copy the new
                    //  array's vector over
                    if (rResult.isType(8)) {
                        // A fresh vector is built, so the left side never shares the right side's
                        // vector. The element objects are still shared.
                        newArrayExpr = new ArrayExpr();
                        ArrayExpr.Append(newArrayExpr, rResult);
                    }
                    else {
                        newArrayExpr = new ArrayExpr(new ValueExpr(rResult));
                    }
                }
                else {
                    // Compound assignment appends to a copy. For example, {a,b} += c gives
                    // {a,b,c}, and an array on the right contributes its elements.
                    newArrayExpr = new ArrayExpr();
                    ArrayExpr.Append(newArrayExpr, lResult);
                    if (rResult.isType(8))
                        ArrayExpr.Append(newArrayExpr, rResult);
                    else
                        ArrayExpr.Add(newArrayExpr, new ValueExpr(rResult));
                }

                // Then set the left expr's array to the new vector
                //  from the new array expr
                lResult.rArray = newArrayExpr.rArray;
                break;

            case 10:
                lResult.exprCode = rResult.exprCode;
        }

        // After any assignment the target is marked valid and evaluable, so later reads of it go
        // ahead.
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
            case 1: opStr = "="; break;
            case 2: opStr = "+="; break;
            case 3: opStr = "-="; break;
            case 4: opStr = "*="; break;
            case 5: opStr = "/="; break;
            case 6: opStr = "%="; break;
            case 7: opStr = "&="; break;
            case 8: opStr = "|="; break;
            case 9: opStr = "^="; break;
            case 10: opStr = "<<="; break;
            case 11: opStr = ">>="; break;
            case 12: opStr = ">>>="; break;
        }

        return leftExpr + " " + opStr + " " + exprToString(rightExpr);
    }

    /**
     * This method simplifies the assignment expression and return a new form of it.
     */
    public AbstractExpr simplify() {
        // Only the right side is simplified. The left side stays as it is because it is the object
        // evaluate() writes into.
        rightExpr = rightExpr.simplify();

        return this;
    }
}
