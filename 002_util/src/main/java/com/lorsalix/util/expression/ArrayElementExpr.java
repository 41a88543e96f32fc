package com.lorsalix.util.expression;

/**
 * This class represents an array element expression, which is an array reference followed by an
 * index.
 *
 */
public class ArrayElementExpr extends ValueExpr {
    public static final String version_string = "$Id: ArrayElementExpr.java,v 1.4 2008/03/21 15:43:59 devuser Exp $";

    private AbstractExpr _refExpr;
    private AbstractExpr _indexExpr;

    private int _index;
    private AbstractExpr _element;

    /**
     * The index must have result type 2, since validate() reads it through rLong. Any other index
     * type marks the expression invalid and not evaluable.
     */
    ArrayElementExpr(AbstractExpr refExpr, AbstractExpr indexExpr) {
        super(ETypePMorph, ECodePMorph);

        if (indexExpr.exprResType == ETypeLong)
            _indexExpr = indexExpr;
        else
            fIsValid = fCanEvaluate = false;

        _refExpr = refExpr;
    }

    public void validate() throws Exception {
        if (!_refExpr.isType(ETypeArray)) {
            throwException("\"" + _refExpr + "\" is not an array");
        }

         // Validate & evaluate the array index
        if (_indexExpr == null) {
            throwException("array index of \"" + _refExpr + "\" is not an integer expression");
        }
        _indexExpr.validate();
        _indexExpr.evaluate();
        // Indexes are 1-based in the source and 0-based in the vector: "{1}" reads slot 0, and
        // toString() adds the 1 back.
        _index = (int)_indexExpr.rLong - 1; // Yup, cvt 1-based to zero-based here
            // Check to make sure the index is greater than 0
        if (_index < 0) {
            throwException("array index out of bounds: " + _indexExpr.rLong);
        }

        //
        // If the referenced element doesn't exist yet, create a
        // value expression and stick it in the array
        //
        _element = ArrayExpr.Get(_refExpr, _index);
        // Reading at or past the end yields null. An empty ValueExpr is then stored there, which
        // grows the vector, and its type stays unset until something is assigned to it.
        if (_element == null) {
            _element = new ValueExpr();
            ArrayExpr.Put(_refExpr, _index, _element);
        }
        else {
            _element.validate();
            setType(_element.exprResType);
        }
    }

    public boolean canEvaluate() {
        // An element still of type 9 is never evaluable.
        return _element.isType(ETypePMorph) ? false : _element.canEvaluate();
    }

    public AbstractExpr evaluate() {
        if (canEvaluate()) {
            _element.evaluate();

            // Set the array element to the value of "_element"
            setValue(_element);
        }

        return _element;
    }

    public String toString() {
        return _refExpr + "{" + (_index + 1) + "}";
    }
}
