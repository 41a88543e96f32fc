package com.lorsalix.util.expression;

/**
 * This class provides functionality to handle comparison expressions.
 *
 */
public class CompareExpr extends AbstractOpExpr {
    public static final String version_string = "$Id: CompareExpr.java,v 1.17 2009/01/28 22:11:21 devuser Exp $";

    /**
     * Constructor for CompareExpr.
     */
    public CompareExpr(byte exprCode, AbstractExpr leftExpr, AbstractExpr rightExpr) {
        super((byte)1, exprCode, leftExpr, rightExpr);
    }

    /**
     * This method validates the comparison expression.
     */
    public void validate() throws Exception {
        super.validate();
        // The result is always boolean, whatever the operand types.
        exprResType = 1;
    }

    /**
     * No-op for comparisons.
     */
    protected void compareResTypes() { /* no-op */ }

    /**
     * This method evaluates the comparison expression.
     */
    public AbstractExpr evaluate() {
        int comp;

        // Operands with different result types are never equal. Only != gives true, and neither
        // side is evaluated.
        if (_leftResType() != _rightResType()) {
            rBoolean = exprCode == 6;
            return this;
        }

        AbstractExpr lExpr = leftExpr.evaluate();
        AbstractExpr rExpr = rightExpr.evaluate();

        // IP addresses use their own ordering only when no cast applies. Otherwise they fall
        // through to comparing rString.
        if (lExpr.exprType == 6 && leftCast == 0 && rightCast == 0) {
            comp = _IPAddr(lExpr).compareTo(_IPAddr(rExpr));
        }
        else if (lExpr.exprType == 1)
            comp = lExpr.rBoolean == rExpr.rBoolean ? 0 : 1;
        else if (lExpr.exprType == 10) {
            // Type 10 operands are compared by exprCode, and ordering operators give false.
            switch (exprCode) {
                case 5: rBoolean = lExpr.exprCode ==  rExpr.exprCode; break;
                case 6: rBoolean = (lExpr.exprCode != rExpr.exprCode); break;
                default: rBoolean = false;
            }
            return this;
        }
        else {
            // A conversion writes the converted value into the operand's own field, and the values
            // are compared by the type after the cast.
            if (leftCast == 3)
                lExpr.rDouble = lExpr.rLong;
            if (rightCast == 3)
                rExpr.rDouble = rExpr.rLong;
            if (leftCast == 5)
                lExpr.rString = lExpr.valueString();
            if (rightCast == 5)
                rExpr.rString = rExpr.valueString();

            Comparable lResult;
            Comparable rResult;

            switch (_leftResType()) {
                case 2:
                    lResult = new Long(lExpr.rLong);
                    rResult = new Long(rExpr.rLong);
                    break;
                case 3:
                    lResult = new Double(lExpr.rDouble);
                    rResult = new Double(rExpr.rDouble);
                    break;
                case 5:
                case 6:
                    lResult = lExpr.rString;
                    rResult = rExpr.rString;
                    break;
                case 4:
                    lResult = lExpr.rDate;
                    rResult = rExpr.rDate;
                    break;
                default:
                    lResult = null;
                    rResult = null;
            }
            comp = lResult.compareTo(rResult);
        }

        // For booleans comp is only 0 or 1, so unequal values count as greater and only == and !=
        // are meaningful.
        switch (exprCode) {
            case 1: rBoolean = comp < 0; break;
            case 2: rBoolean = comp <= 0; break;
            case 3: rBoolean = comp > 0; break;
            case 4: rBoolean = comp >= 0; break;
            case 5: rBoolean = comp == 0; break;
            case 6: rBoolean = comp != 0; break;
            // memberOf gives the same result as ==.
            case 7: rBoolean = (comp == 0); break;
        }

        return this;
    }

    // A symbol of type 6 holds only its address, which is compared as an address literal.
    private static IPAddrExpr _IPAddr(AbstractExpr anExpr) {
        return anExpr instanceof IPAddrExpr ? (IPAddrExpr)anExpr : new IPAddrExpr(anExpr.rIPAddr.getHostAddress());
    }

    public String toString() {
        String opStr = "?";

        switch (exprCode) {
            case 1: opStr = "<"; break;
            case 2: opStr = "<="; break;
            case 3: opStr = ">"; break;
            case 4: opStr = ">="; break;
            case 5: opStr = "=="; break;
            case 6: opStr = "!="; break;
            case 7: opStr = "memberOf"; break;
        }

        return exprToString(leftExpr) + " " + opStr + " " + exprToString(rightExpr);
    }

    public AbstractExpr simplify() {
        AbstractExpr retExpr = this;

        leftExpr = leftExpr.simplify();
        rightExpr = rightExpr.simplify();

        // An invalid expression keeps its simplified operands but is not folded.
        if (!fIsValid)
            return retExpr;

        // Folding happens only when both operands are exactly ConstantExpr, not a subclass, and
        // have the same result type. The comparison is then evaluated once and replaced by a
        // constant.
        if (leftExpr.getClass() == ConstantExpr.class &&
            rightExpr.getClass() == ConstantExpr.class &&
            _leftResType() == _rightResType())
        {
            evaluate();
            retExpr = new ConstantExpr((byte)1, rBoolean ? (byte)9 : (byte)10);
        }

        return retExpr;
    }
}
