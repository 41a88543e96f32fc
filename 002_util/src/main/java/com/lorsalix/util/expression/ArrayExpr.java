package com.lorsalix.util.expression;

import java.util.Vector;

/**
 * This class represents an array which can hold any kind of expressions.
 * Array references are always zero (0) offset based.
 *
 */
public class ArrayExpr extends AbstractExpr {

    public static final String version_string = "$Id: ArrayExpr.java,v 1.7 2009/02/24 01:43:57 devuser Exp $";

    public ArrayExpr() {
        super(ETypeArray, ECodeArray);

        // rArray is always non-null for an ArrayExpr. The static helpers accept any AbstractExpr,
        // so they check for null themselves.
        rArray = new Vector();
    }

    boolean _fFromInitializer;
    /**
     * When set, the first evaluate() replaces every element with its evaluated, wrapped result.
     */
    ArrayExpr(boolean fFromInitializer) {
        this();
        _fFromInitializer = fFromInitializer;
    }

    public ArrayExpr(AbstractExpr anExpr) {
        this();
        rArray.add(anExpr);
    }

    /**
     * Builds a new vector that holds the same element objects as the source.
     */
    public ArrayExpr(ArrayExpr arrayExpr) {
        this();
        rArray.addAll(arrayExpr.rArray);
    }

    public static void Add(AbstractExpr arrayExpr, AbstractExpr anExpr) {
        if (arrayExpr.rArray != null) {
            arrayExpr.rArray.add(anExpr);
        }
    }

    public static void Prepend(AbstractExpr arrayExpr, AbstractExpr anExpr) {
        PutAt(arrayExpr, 0, anExpr);
    }

    /**
     * Returns null when rArray is null or the index is at or past the end.
     */
    public static AbstractExpr Get(AbstractExpr arrayExpr, int index) {
        Vector<AbstractExpr> aVector = arrayExpr.rArray;
        return (aVector != null && index < aVector.size()) ?
                aVector.get(index) : null;
    }

    public static boolean Put(AbstractExpr arrayExpr, int index, AbstractExpr anExpr) {
        Vector<AbstractExpr> aVector = arrayExpr.rArray;
        if (aVector != null && index >= 0) {
            // Growing fills the gap with nulls. For example, Put at index 4 on a size-2 vector
            // gives size 5, with slots 2 and 3 null. Readers of the vector must skip null slots.
            if (index > aVector.size() -1) {    // If the vector size isn't big enough, resize it
                aVector.setSize(index + 1);
            }
            aVector.set(index, anExpr);
        }
        else
            return false;

        return true;
    }

    /**
     * Place an AbstractExpr at a particular index within this array.  The prior
     * element at that index and all subsequent elements are shifted to
     * the right (thus, increasing the element count of the array by 1).
     */
    public static boolean PutAt(AbstractExpr arrayExpr, int index, AbstractExpr anExpr) {
        Vector<AbstractExpr> aVector = arrayExpr.rArray;
        // Only a negative index or a missing vector returns false. insertElementAt still throws
        // for an index greater than the size.
        if (index < 0 || aVector == null)
            return false;

        aVector.insertElementAt(anExpr, index);

        return true;
    }

    /**
     * anExpr must hold an array: its elements, not anExpr itself, are added at the end.
     */
    public static void Append(AbstractExpr arrayExpr, AbstractExpr anExpr) {
        if (arrayExpr.rArray != null) {
            arrayExpr.rArray.addAll(anExpr.rArray);
        }
    }

    public static int Length(AbstractExpr arrayExpr) {
        return arrayExpr.rArray != null ? arrayExpr.rArray.size() : 0;
    }

    /**
     * This method returns a String array representation of elements within the
     * ArrayExpr object.  Null elements within the
     * given ArrayExpr object are NOT returned--the returned String array
     * may not be the same size as the ArrayExpr.
     */
    public static String[] ToStringArray(AbstractExpr arrayExpr) {
        Vector aVector = arrayExpr.rArray;
        Vector<String> tVector = new Vector<String>();

        if (aVector != null) {
            for (int i = 0; i < aVector.size(); i++) {
                AbstractExpr element = (AbstractExpr) aVector.get(i);
                if (element != null) {
                    tVector.add(String.valueOf(aVector.get(i)));
                }
            }
        }

        return tVector.toArray(new String[] {});
    }

    public void validate() throws Exception {
        for (int i = 0; i < rArray.size(); i++) {
            AbstractExpr anExpr = (AbstractExpr) rArray.get(i);
            if (anExpr != null)
                anExpr.validate();
        }
    }

    public boolean canEvaluate() {
        // fCanEvaluate is only ever cleared here, never set. Once one element fails, every later
        // call returns false.
        for (int i = 0; i < rArray.size(); i++) {
            AbstractExpr anExpr = (AbstractExpr) rArray.get(i);
            if (anExpr != null)
                fCanEvaluate &= anExpr.canEvaluate();

            if (!fCanEvaluate)  // As soon as one element can't be evaluated, stop
                break;
        }

        return fCanEvaluate;
    }

    public AbstractExpr evaluate() {
        // An array built from an initializer has its elements evaluated once,
        // the first time the array is evaluated.

        if (_fFromInitializer) {
            // The flag is cleared before the loop, so the elements are evaluated only on the first
            // evaluate() call.
            _fFromInitializer = false;
            for (int i = 0; i < rArray.size(); i++) {
                AbstractExpr anExpr = (AbstractExpr) rArray.get(i);
                if (anExpr != null) {
                    anExpr = anExpr.evaluate();
                    // Put a value expression wrapper around non-array
                    //  elements, except for exempted expressions
                    if (!anExpr.isType(ETypeArray) && !(anExpr instanceof ExemptedValue))
                        anExpr = new ValueExpr(anExpr);
                }
                else
                    anExpr = new ValueExpr();

                // After this pass no slot holds null. Gaps become an empty ValueExpr, and
                // non-array values are wrapped, while nested arrays and ExemptedValue results are
                // stored as they are.
                rArray.set(i, anExpr);
            }
        }

        return this;
    }

    public String toString() {
        return valueString();
    }

    // This interface defines expressions which should be exempt from ValueExpr wrapping
    public interface ExemptedValue { }
}
