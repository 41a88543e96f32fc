package com.lorsalix.util.expression;

/*
 * Abstract Operator Expressions
 *
 */

abstract class AbstractOpExpr 
  	extends AbstractExpr {
    // Version...
    static final public String version_string =
        "$Id: AbstractOpExpr.java,v 1.11 2009/01/28 20:51:43 mwfong Exp $" ;
	    
    // Fields...

    // Operands to an expression...
    AbstractExpr leftExpr;
    /**
     * Both operands must be set before validate(), isValid() or canEvaluate() is called, or those
     * calls throw NullPointerException.
     */
    AbstractExpr rightExpr;
	    
    // Casts to be performed on Left/Right results, if any...
    byte leftCast;
    /**
     * 0 means no cast. Otherwise this value replaces the operand's result type when types are
     * compared.
     */
    byte rightCast;
	    
	    
    // Constructors...
    AbstractOpExpr( byte exprType, byte exprCode ) {
        // The operands stay null here, so a subclass must set them before validation.
        super( exprType, exprCode );
    }

    AbstractOpExpr( 
            byte exprType, byte exprCode, 
            AbstractExpr leftExpr, AbstractExpr rightExpr 
    ) {
    	super( exprType, exprCode );
        this.leftExpr = leftExpr;
        this.rightExpr = rightExpr;
	}
    
    //-----------------------------//
    // Accessors		           //
    //-----------------------------//
    // Determines whether expression is valid...   
    public void validate() throws Exception {
	// Validate sub expressions...
        leftExpr.validate();
	    rightExpr.validate();
		    
	    // If same type then keep the type unaltered...
        if ( leftExpr.exprResType == rightExpr.exprResType ) {
            // Operands are validated first so their exprResType values are current. Equal types
            // other than long, double, string and array keep the exprResType set at construction.
            if ( leftExpr.exprResType == 2
                    || leftExpr.exprResType == 3
                    // Allow con/dis/ junction of strings...
                    || leftExpr.exprResType == 5
                // Allow concatenation of arrays...
                || leftExpr.exprResType == 8
                ) {
                exprResType = leftExpr.exprResType;
            }
            } else {
        // Else check if two possible casts work for simplification...
        // Check integer/real cast...
                if ( leftExpr.exprResType == 2
                        && rightExpr.exprResType == 3
                ) {
                    // Set real operand cast...
                    setLeftCast( (byte) 3 );
                } else if (
                    rightExpr.exprResType == 2
                    && leftExpr.exprResType == 3
                ) {
                    // Set real operand cast...
                    setRightCast( (byte) 3 );
                }
                
            // Check integer/datetime cast...
                else if (
                    leftExpr.exprResType == 2
                    && rightExpr.exprResType == 4
                ) {
                    // The timestamp side is compared as long, so long with timestamp gives a long
                    // result.
                    setRightCast( (byte) 2 );
                } else if (
                    rightExpr.exprResType == 2
                    && leftExpr.exprResType == 4
                ) {
                    setLeftCast( (byte) 2 );
                }
                // Either operand an array yields an array...
                else if ( leftExpr.exprResType == 8
                    || rightExpr.exprResType == 8
                ) {
                    exprResType = 8;
                    // Returns early, so an array mixed with any other type skips compareResTypes()
                    // and never fails.
                    return;
            }
            // Else check if either is a string...
                else if ( leftExpr.exprResType != 5
                    && rightExpr.exprResType == 5
            ) {
                // Only a string partner forces this cast. Other mismatched pairs fall through to
                // compareResTypes() and fail there.
                setLeftCast( (byte) 5 );
            } else if (
                rightExpr.exprResType != 5
                && leftExpr.exprResType == 5
            ) {
                setRightCast( (byte) 5 );
            }
        }
		    
	    // Verify both are of the same type...
        compareResTypes();
    }
	    
    // helper method to set left cast...
    protected void setLeftCast( byte type ) {
    	// Also sets the result type of the whole expression. Nothing here clears a cast on a later
    	// validate().
    	leftCast = type;
        exprResType = type;
	}
	    
    // helper method to set right cast...
    protected void setRightCast( byte type ) {
    	rightCast = type;
        exprResType = type;
	}
	    
    // helper method to verify that left and right results types are the same
    protected void compareResTypes() throws Exception {
        // Compares result types after casts, so a long with a double passes once one side is cast.
        if ( _leftResType() != _rightResType() ) {
            incompatibleTypes();
        }
    }
	    
    // helper method to throw exception when left and right result types are incompatible
    protected void incompatibleTypes() throws Exception {
        throwException(
            "'"
                + leftExpr
                + "' and '"
                + rightExpr
                + "' are incompatible."
        );
    }
	    
    /**
     * Reports only the operands; this expression's own fIsValid is not consulted.
     */
    public boolean isValid() {
        return leftExpr.isValid() && rightExpr.isValid();
	    }
	    
    public boolean canEvaluate() {
        // Stores the combined operand result in fCanEvaluate as well as returning it.
        return canEvaluate( leftExpr.canEvaluate() && rightExpr.canEvaluate() );
	    }

    // Note: evaluate() is handled by subclasses...
    boolean isCompound() {
        return true;
	    }
	    
    // Add parentheses around sub expressions that are compound expressions	
    String exprToString( AbstractExpr anExpr ) {
        // Parenthesises nested operator expressions so their grouping survives in the text.
        boolean isCompound = anExpr.isCompound();
        String retStr = "";
        if ( isCompound ) {
            retStr += "(";
        }
        retStr += anExpr.toString();
        if ( isCompound ) {
            retStr += ")";
	    }
	    return retStr;
	}

    protected byte _leftResType() {
        return leftCast != 0 ? leftCast : leftExpr.exprResType;
	}
	    
    protected byte _rightResType() {
        return rightCast != 0 ? rightCast : rightExpr.exprResType;
	}
 
    } // AbstractOpExpr  class
// end of file
