/*
 * Compares two operands with a relational, equality or "memberOf" operator and stores a logical
 * result in rBoolean. The comparison method depends on the operand kind: addresses as address
 * literals, logical values, type codes, or Comparable wrappers built after any casts are applied.
 * simplify folds a comparison of two same-typed constants into a TRUE or FALSE constant.
 */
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
        super(ETypeLogical, exprCode, leftExpr, rightExpr);
    }

    /**
     * This method validates the comparison expression.
     */
    public void validate() throws Exception {
        super.validate();
        // Whatever the inherited check leaves, the result is always logical.
        exprResType = ETypeLogical;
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

        // Operands with different result types are never evaluated. Only "!=" is true, so a long
        // compared with a string using "==" gives false.
        if (_leftResType() != _rightResType()) {
            rBoolean = exprCode == ECodeNE;
            return this;
        }

        AbstractExpr lExpr = leftExpr.evaluate();
        AbstractExpr rExpr = rightExpr.evaluate();

        // Uncast IP addresses are compared as IPAddrExpr objects. Logical values only compare as 0
        // when equal or 1 when different.
        if (lExpr.exprType == ETypeIPAddr && leftCast == 0 && rightCast == 0) {
            comp = _IPAddr(lExpr).compareTo(_IPAddr(rExpr));
        }
        else if (lExpr.exprType == ETypeLogical)
            comp = lExpr.rBoolean == rExpr.rBoolean ? 0 : 1;
        else if (lExpr.exprType == ETypeType) {
            // Type values support only "==" and "!=", which compare their codes. Every other
            // operator gives false.
            switch (exprCode) {
                case ECodeEQ: rBoolean = lExpr.exprCode ==  rExpr.exprCode; break;
                case ECodeNE: rBoolean = (lExpr.exprCode != rExpr.exprCode); break;
                default: rBoolean = false;
            }
            return this;
        }
        else {
            // A conversion writes the converted value into the operand's own field, and the values
            // are compared by the type after the cast.
            if (leftCast == ETypeDouble)
                lExpr.rDouble = lExpr.rLong;
            if (rightCast == ETypeDouble)
                rExpr.rDouble = rExpr.rLong;
            if (leftCast == ETypeString)
                lExpr.rString = lExpr.valueString();
            if (rightCast == ETypeString)
                rExpr.rString = rExpr.valueString();

            Comparable lResult;
            Comparable rResult;

            // The branch follows the left's result type, which matches the right's after the check
            // above. A cast address compares by its rString.
            switch (_leftResType()) {
                case ETypeLong:
                    lResult = new Long(lExpr.rLong);
                    rResult = new Long(rExpr.rLong);
                    break;
                case ETypeDouble:
                    lResult = new Double(lExpr.rDouble);
                    rResult = new Double(rExpr.rDouble);
                    break;
                case ETypeString:
                case ETypeIPAddr:
                    lResult = lExpr.rString;
                    rResult = rExpr.rString;
                    break;
                case ETypeDateTime:
                    lResult = lExpr.rDate;
                    rResult = rExpr.rDate;
                    break;
                default:
                    lResult = null;
                    rResult = null;
            }
            comp = lResult.compareTo(rResult);
        }

        switch (exprCode) {
            case ECodeLT: rBoolean = comp < 0; break;
            case ECodeLE: rBoolean = comp <= 0; break;
            case ECodeGT: rBoolean = comp > 0; break;
            case ECodeGE: rBoolean = comp >= 0; break;
            case ECodeEQ: rBoolean = comp == 0; break;
            case ECodeNE: rBoolean = comp != 0; break;
            // "memberOf" is decided by equality, exactly like "==".
            case ECodeMemberOf: rBoolean = (comp == 0); break;
        }

        return this;
    }

    // A symbol of type 6 holds only its address, which is compared as an address literal.
    private static IPAddrExpr _IPAddr(AbstractExpr anExpr) {
        // Any other expression is wrapped in a new IPAddrExpr built from its host address string.
        return anExpr instanceof IPAddrExpr ? (IPAddrExpr)anExpr : new IPAddrExpr(anExpr.rIPAddr.getHostAddress());
    }

    public String toString() {
        String opStr = "?";

        switch (exprCode) {
            case ECodeLT: opStr = "<"; break;
            case ECodeLE: opStr = "<="; break;
            case ECodeGT: opStr = ">"; break;
            case ECodeGE: opStr = ">="; break;
            case ECodeEQ: opStr = "=="; break;
            case ECodeNE: opStr = "!="; break;
            case ECodeMemberOf: opStr = "memberOf"; break;
        }

        return exprToString(leftExpr) + " " + opStr + " " + exprToString(rightExpr);
    }

    public AbstractExpr simplify() {
        AbstractExpr retExpr = this;

        // The operands are simplified first so that nested constant comparisons can fold before
        // this one is checked.
        leftExpr = leftExpr.simplify();
        rightExpr = rightExpr.simplify();

        if (!fIsValid)
            return retExpr;

        // Only exact ConstantExpr instances qualify. evaluate fills rBoolean, so two long
        // constants 2 < 3 become a TRUE constant.
        if (leftExpr.getClass() == ConstantExpr.class &&
            rightExpr.getClass() == ConstantExpr.class &&
            _leftResType() == _rightResType())
        {
            evaluate();
            retExpr = new ConstantExpr(ETypeLogical, rBoolean ? ECodeTRUE : ECodeFALSE);
        }

        return retExpr;
    }
}
