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
            if ( leftExpr.exprResType == ETypeLong
                    || leftExpr.exprResType == ETypeDouble
                    // Allow con/dis/ junction of strings...
                    || leftExpr.exprResType == ETypeString
                // Allow concatenation of arrays...
                || leftExpr.exprResType == ETypeArray
                ) {
                exprResType = leftExpr.exprResType;
            }
            } else {
        // Else check if two possible casts work for simplification...
        // Check integer/real cast...
                if ( leftExpr.exprResType == ETypeLong
                        && rightExpr.exprResType == ETypeDouble
                ) {
                    // Set real operand cast...
                    setLeftCast( ETypeDouble );
                } else if (
                    rightExpr.exprResType == ETypeLong
                    && leftExpr.exprResType == ETypeDouble
                ) {
                    // Set real operand cast...
                    setRightCast( ETypeDouble );
                }
                
            // Check integer/datetime cast...
                else if (
                    leftExpr.exprResType == ETypeLong
                    && rightExpr.exprResType == ETypeDateTime
                ) {
                    // The timestamp side is compared as long, so long with timestamp gives a long
                    // result.
                    setRightCast( ETypeLong );
                } else if (
                    rightExpr.exprResType == ETypeLong
                    && leftExpr.exprResType == ETypeDateTime
                ) {
                    setLeftCast( ETypeLong );
                }
                // Either operand an array yields an array...
                else if ( leftExpr.exprResType == ETypeArray
                    || rightExpr.exprResType == ETypeArray
                ) {
                    exprResType = ETypeArray;
                    // Returns early, so an array mixed with any other type skips compareResTypes()
                    // and never fails.
                    return;
            }
            // Else check if either is a string...
                else if ( leftExpr.exprResType != ETypeString
                    && rightExpr.exprResType == ETypeString
            ) {
                // Only a string partner forces this cast. Other mismatched pairs fall through to
                // compareResTypes() and fail there.
                setLeftCast( ETypeString );
            } else if (
                rightExpr.exprResType != ETypeString
                && leftExpr.exprResType == ETypeString
            ) {
                setRightCast( ETypeString );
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
