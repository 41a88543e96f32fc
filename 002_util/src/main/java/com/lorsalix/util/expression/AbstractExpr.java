package com.lorsalix.util.expression;

import com.lorsalix.util.Utilities;

import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

/**
 * Abstract Expression -- base class.
 * 
 */
public abstract class AbstractExpr
    implements ExprConstants
{
    // Version...
    static final public String version_string =   
        "$Id: AbstractExpr.java,v 1.30 2009/01/28 20:51:43 mwfong Exp $" ;
    
    /**
     * These names are matched case-insensitively, so "Long" and "LONG" are both accepted.
     */
    static final public String _INTEGER_STR_ = "integer";
    static final public String _LONG_STR_ = "long";
    static final public String _DOUBLE_STR_ = "double";
    static final public String _LOGICAL_STR_ = "logical";
    static final public String _STRING_STR_ = "string";
    static final public String _IPADDR_SUFFIX_ = "ipaddress";
    static final public String _TIMESTAMP_STR_ = "timestamp";
    static final public String _ARRAY_STR_ = "array";
    static final public String _TYPE_STR_ = "type";
    
    public boolean fIsValid = true;
    public boolean fCanEvaluate = true;

    public byte exprType;	    // Type determined by initializers
    public byte exprCode;	    // Primary operator/operator code
    public byte exprResType;    // Type determined by validate()

    /**
     * Only the field that matches exprResType holds a meaningful value; the rest keep stale or
     * default values.
     */
    public boolean rBoolean;  // Cached result ...
    public long rLong;
    public double rDouble;
    public String rString;
    public InetAddress rIPAddr;
    public Date rDate;
    public Vector rArray;

 //-------------------------------------------------------------------//
 // Package-visible constructors, used by subclasses in this package. //
 //-------------------------------------------------------------------//

    AbstractExpr() {
    }
    
    AbstractExpr( byte exprType ) {
    	setType( exprType );
    }
   
    AbstractExpr( byte exprType, byte exprCode ) {
    	setTypeAndCode( exprType, exprCode );
    }

    AbstractExpr( byte exprType, byte exprCode, long aLong ) {
        this( exprType, exprCode );
        rLong = aLong;
    }

    AbstractExpr( byte exprType, byte exprCode, double aDouble ) {
        this( exprType, exprCode );
        rDouble = aDouble;
    }

    AbstractExpr( byte exprType, byte exprCode, boolean aBoolean ) {
        this( exprType, exprCode );
        rBoolean = aBoolean;
    }

    AbstractExpr( byte exprType, byte exprCode, String aString ) {
        this( exprType, exprCode );
	    // Unescape newline in string...
        rString = aString.replaceAll( "\\\\n", Utilities.LineSeparator );
    }

    /**
     * This also resets exprResType, so validate() must run again after any change of type.
     */
    public void setType( byte exprType ) {
	this.exprType = exprType;
        exprResType = exprType;
	}
    
   public void setTypeAndCode( byte exprType, byte exprCode ) {
    	this.exprCode = exprCode;
        setType( exprType );
    } 
	
    /**
     * "integer" and "long" both give type 2, and TypeString(2) returns "long", so "integer" does
     * not round-trip. Unknown names give 0, and null throws.
     */
    public static byte TypeNameToType( String typeStr ) {
    byte retVal;
        if ( typeStr.equalsIgnoreCase( _IPADDR_SUFFIX_ ) ) {
            retVal = ETypeIPAddr;
        } else if ( typeStr.equalsIgnoreCase( _TIMESTAMP_STR_ ) ) {
            retVal = ETypeDateTime;
        } else if ( typeStr.equalsIgnoreCase( _INTEGER_STR_ ) ) {
            retVal = ETypeLong;
        } else if ( typeStr.equalsIgnoreCase( _LONG_STR_ ) ) {
            retVal = ETypeLong;
        } else if ( typeStr.equalsIgnoreCase( _DOUBLE_STR_ ) ) {
            retVal = ETypeDouble;
        } else if ( typeStr.equalsIgnoreCase( _STRING_STR_ ) ) {
            retVal = ETypeString;
        } else if ( typeStr.equalsIgnoreCase( _LOGICAL_STR_ ) ) {
            retVal = ETypeLogical;
        } else if ( typeStr.equalsIgnoreCase( _ARRAY_STR_ ) ) {
            retVal = ETypeArray;
        } else if ( typeStr.equalsIgnoreCase( _TYPE_STR_ ) ) {
            retVal = ETypeType;
        } else {
            retVal = 0;
        }
        return retVal;
    }
    
    /**
     * "integer" and "long" give different codes (5 and 7). "logical" has no code here and gives 0,
     * although TypeNameToType accepts it.
     */
    public static byte TypeNameToCode( String typeStr ) {
        byte retVal;
        if ( typeStr.equalsIgnoreCase( _IPADDR_SUFFIX_ ) ) {
            retVal = ECodeIPAddr;
        } else if ( typeStr.equalsIgnoreCase( _TIMESTAMP_STR_ ) ) {
            retVal = ECodeDateTime;
        } else if ( typeStr.equalsIgnoreCase( _INTEGER_STR_ ) ) {
            retVal = ECodeInteger;
        } else if ( typeStr.equalsIgnoreCase( _LONG_STR_ ) ) {
            retVal = ECodeLong;
        } else if ( typeStr.equalsIgnoreCase( _DOUBLE_STR_ ) ) {
            retVal = ECodeDouble;
        } else if ( typeStr.equalsIgnoreCase( _STRING_STR_ ) ) {
            retVal = ECodeString;
        } else if ( typeStr.equalsIgnoreCase( _ARRAY_STR_ ) ) {
            retVal = ECodeArray;
        } else if ( typeStr.equalsIgnoreCase( _TYPE_STR_ ) ) {
            retVal = ECodeType;
        } else {
            retVal = 0;
        }
        return retVal;
    }
    
    /**
     * Types 7 and 9 have no name and give "?".
     */
    public static String TypeString( byte exprType ) {
        String retStr;
        switch ( exprType ) {
            case ETypeLogical:
                retStr = _LOGICAL_STR_;
                break;
            case ETypeLong:
                retStr = _LONG_STR_;
                break;
            case ETypeDouble:
                retStr = _DOUBLE_STR_;
                break;
            case ETypeString:
                retStr = _STRING_STR_;
                break;
            case ETypeIPAddr:
                retStr = _IPADDR_SUFFIX_;
                break;
            case ETypeDateTime:
                retStr = _TIMESTAMP_STR_;
                break;
            case ETypeArray:
                retStr = _ARRAY_STR_;
                break;
            case ETypeType:
                retStr = _TYPE_STR_;
                break;
            default:
                retStr = "?";
                break;
        }
        return retStr;
    }
    
    // Rows are the wanted type, columns the type at hand.
    public static byte TypeConvert( byte wantType, byte haveType ) {
        // Each cell holds wantType when the conversion is allowed and 0 when it is not. For
        // example, [3][2] is 3 (long to double) and [2][5] is 0 (string to long). Rows 7 and 9 are
        // all 0. canConvertTo() treats any value other than wantType as refused.
        byte[][] typeConversion = { 
        {	 0,			// case ESNO_EXPR
		   1,	   		// case ESLOGICAL_T
		   2,		    // case ESINTEGER_T
		    3,		    // case ESDOUBLE_T	
		  4,	    // case ESTIMESTAMP_T
		    5,		    // case ESSTRING_T
		    6,		    // case ESIPADDR_T
		 0, 	    // Reserved for future use
		     8,			// case ESARRAY_T
		  0,	    // Reserved for future use
		      10 			// case ESTYPE_T
		},
        {	 0,			// case ESNO_EXPR
		   1,	        // case ESLOGICAL_T
		   1,		    // case ESINTEGER_T
		   1,		    // case ESDOUBLE_T
			0,	        // case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
		    0,	  	    // Reserved for future use
			0,		    // case ESARRAY_T
		    0,	 	    // Reserved for future use
			0 			// case ESTYPE_T
		},
        { 	 0,			// case ESNO_EXPR
			2,	    // case ESLOGICAL_T
			2,		// case ESINTEGER_T
			2,		// case ESDOUBLE_T
		  2,	    // case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			0,		    // case ESARRAY_T
			0,	 	    // Reserved for future use
			0 			// case ESTYPE_T
		},
        {    0,			// case ESNO_EXPR
			3,	        // case ESLOGICAL_T
			3,		    // case ESINTEGER_T
			3,		    // case ESDOUBLE_T
			0,	        // case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			0,		    // case ESARRAY_T
			0,	 	    // Reserved for future use
			0 			// case ESTYPE_T
		},
        {    0,			// case ESNO_EXPR
			  0,	// case ESLOGICAL_T
			  4,	// case ESINTEGER_T
			0,		    // case ESDOUBLE_T
			  4,	// case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			0,		    // case ESARRAY_T
			0,	 	    // Reserved for future use
			0 			// case ESTYPE_T
		},
        {    0,			// case ESNO_EXPR
			5,	        // case ESLOGICAL_T
			5,		    // case ESINTEGER_T
			5,		    // case ESDOUBLE_T
			5,	        // case ESTIMESTAMP_T
			5,		    // case ESSTRING_T
			5,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			5,		    // case ESARRAY_T
	        5,	 	    // Reserved for future use
			5 			// case ESTYPE_T
		},
        {    0,			// case ESNO_EXPR
			  0,		// case ESLOGICAL_T
			  0,		// case ESINTEGER_T
			0,		    // case ESDOUBLE_T
			  0,		// case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			6,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			 0,			// case ESARRAY_T
			 0,	 	    // Reserved for future use
			 0 			// case ESTYPE_T
		},
        {    0,			// case ESNO_EXPR
			  0,		// case ESLOGICAL_T
			  0,		// case ESINTEGER_T
			0,		    // case ESDOUBLE_T
			  0,		// case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			0,		    // case ESARRAY_T
			0,	 	    // Reserved for future use
			0 			// case ESTYPE_T
		},
        {    0,			// case ESNO_EXPR
			0,	        // case ESLOGICAL_T
			0,		    // case ESINTEGER_T
			0,		    // case ESDOUBLE_T
			0,	        // case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			8,		    // case ESARRAY_T
			0,	 	    // Reserved for future use
			0 			// case ESTYPE_T
		},
        {	 0,			// case ESNO_EXPR
			0,	        // case ESLOGICAL_T
			0,		    // case ESINTEGER_T
			0,		    // case ESDOUBLE_T
			0,	        // case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			0,		    // case ESARRAY_T
			0,	 	    // Reserved for future use
			0 			// case ESTYPE_T
		},
        {	 0,			// case ESNO_EXPR
			0,	        // case ESLOGICAL_T
			0,		    // case ESINTEGER_T
			0,		    // case ESDOUBLE_T
			0,	        // case ESTIMESTAMP_T
			0,		    // case ESSTRING_T
			0,		    // case ESIPADDR_T
			0,	  	    // Reserved for future use
			0,		    // case ESARRAY_T
	        0,	 	    // Reserved for future use
			 10 			// case ESTYPE_T
		} };
		
        // Any type outside 0..10, including a negative byte, throws
        // ArrayIndexOutOfBoundsException.
        return typeConversion[wantType][haveType];
	} // TypeConvert 
    
    // Maps for quick(er) code to type and vice versa...
    protected static byte CodeToType( byte typeCode ) {
        byte type;
        switch ( typeCode ) {
            case ECodeDouble:
                type = ETypeDouble;
                break;
            case ECodeDateTime:
                type = ETypeDateTime;
                break;
            case ECodeInteger:
            case ECodeLong:
                type = ETypeLong;
                break;
            case ECodeLogical:
                type = ETypeLogical;
                break;
            case ECodeString:
                type = ETypeString;
                break;
            case ECodeType:
                type = ETypeType;
                break;
            case ECodeIPAddr:
                type = ETypeIPAddr;
                break;
            case ECodeArray:
                type = ETypeArray;
				break;
            default:
                type = 0;
                break;
        }
        return type;
    }
    
    protected static byte TypeToCode( byte type ) {
        byte code;
        switch ( type ) {
            case ETypeDouble:
                code = ECodeDouble;
                break;
            case ETypeDateTime:
                code = ECodeDateTime;
                break;
            case ETypeLong:
                code = ECodeLong;
                break;
            case ETypeString:
                code = ECodeString;
                break;
            case ETypeType:
                code = ECodeType;
                break;
            case ETypeIPAddr:
                code = ECodeIPAddr;
                break;
            case ETypeArray:
                code = ECodeArray;
                break;
            default:
                code = 0;
                break;
        }
        return code;
    }
    
    /**
     * Marks the expression invalid before throwing, so isValid() reports the failure afterwards.
     * This method never returns normally.
     */
    protected void throwException( String msgStr )	throws Exception {
        fIsValid = false;
        throw new Exception( msgStr );
    }

    //-----------------------------//
    // Accessors		       //
    //-----------------------------//
    public void validate() throws Exception {
    	// Do nothing in default case
    	fIsValid = true;
    }
	    
    public boolean isValid() {
    	return fIsValid;
    }
    
    public boolean canEvaluate() {
    	return fCanEvaluate;
    }
    
    /**
     * Stores and returns the flag, which lets subclasses cache a derived result in a single
     * expression.
     */
    public boolean canEvaluate( boolean fCanEvaluate ) {
        this.fCanEvaluate = fCanEvaluate;
        return fCanEvaluate;
    }

    	
    // 
    // evaluate() allows subclasses to override and...
    // overwrite self with a new result value expression.
    // 
    public AbstractExpr evaluate() {
	
	// A leaf expression already holds its value.
	return this;
    }

    // Plain expressions are not compound...
    boolean isCompound() {
        return false;
    }
    
    //
    // Simplify returns a simplified version of this expression.
    //
    public AbstractExpr simplify() {
	
	return this;
    }

    //
    // Returns the code of this expression as a string value.
    //   
    public String codeString() {
    	// valueString() uses this text for type 10.
    	String retStr;
    	switch ( exprCode ) {
	    
            case ECodeDateTime:
                retStr = _TIMESTAMP_STR_;
                break;
            case ECodeLong:
                retStr = _LONG_STR_;
                break;
            case ECodeDouble:
                retStr = _DOUBLE_STR_;
                break;
            case ECodeLogical:
                retStr = _LOGICAL_STR_;
                break;
            case ECodeInteger:
                retStr = _INTEGER_STR_;
                break;
            case ECodeType:
                retStr = _TYPE_STR_;
                break;
            case ECodeString:
                retStr = _STRING_STR_;
                break;
            case ECodeIPAddr:
                retStr = _IPADDR_SUFFIX_;
                break;
            case ECodeArray:
                retStr = _ARRAY_STR_;
                break;
            default:
                retStr = "?";
                break;
	    }
	    return retStr;
    }

    /**
     * Tests the declared exprType, not the exprResType set by validate().
     */
    public boolean canConvertTo( byte wantType ) {
    	return TypeConvert( wantType, exprType ) == wantType;
	    }
	
    /**
     * Converts the cached value in place but leaves exprType unchanged. Returns 0 when the table
     * refuses the conversion, in which case nothing is converted.
     */
    public byte convertToType( byte wantType ) {
        byte resultType = TypeConvert( wantType, exprType );

        switch ( resultType ) {
            case ETypeLogical:
                switch ( exprType ) {
                    case ETypeLong:
                        // Any nonzero value becomes true.
                        rBoolean = ( rLong != 0 );
                        break;
                    case ETypeDouble:
                        rBoolean = ( rDouble != 0.0 );
                        break;
                }
                break;
	    
            case ETypeLong:
                switch ( exprType ) {
                    case ETypeLogical:
                        rLong = rBoolean ? 1L : 0L;
                        break;
                    case ETypeDouble:
                        // The cast truncates toward zero (2.9 gives 2, -2.9 gives -2). NaN gives
                        // 0, and values out of range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
                        rLong = (long) rDouble;
                        break;
                    case ETypeDateTime:
                        // Milliseconds since the epoch. A null rDate throws.
                        rLong = rDate.getTime();
                        break;
                }
                break;
	    
            case ETypeDouble:
                switch ( exprType ) {
                    case ETypeLogical:
                        rDouble = rBoolean ? 1.0 : 0.0;
                        break;
                    case ETypeLong:
                        rDouble = rLong;
                        break;
                    case ETypeDateTime:
                        rDouble = rDate.getTime();
                        break;
                }
                break;
	    
            case ETypeDateTime:
                switch ( exprType ) {
                    case ETypeLong:
                        rDate = new Date( rLong );
                        break;
                }
                break;
	    
            case ETypeString:
                switch ( exprType ) {
                    case 0:
                    case ETypeString:
                        break;
                    default:
                        // The text follows exprResType, not exprType.
                        rString = valueString();
                        break;
                }
                break;
	    
	    // Array elements are left unconverted...
            case ETypeArray:
                break;
            default:
                break;
        } // end switch
        return resultType;
    }    	

    public String valueString() {
        String retStr = null;
        // Switches on exprResType, so the result reflects the type chosen by validate().
        switch ( exprResType ) {
            case 0:
                break;
            case ETypeLogical:
                retStr = String.valueOf( rBoolean );
                break;
            case ETypeLong:
                retStr = String.valueOf( rLong );
                break;
            case ETypeDouble:
                retStr = String.valueOf( rDouble );
                break;
            case ETypeDateTime:
                retStr = String.valueOf( rDate );
                break;
            case ETypeString:
                retStr = rString;
                break;
            case ETypeIPAddr:
                // Gives the text "null" when no address is set.
                retStr = String.valueOf(
                        rIPAddr != null ? rIPAddr.getHostAddress() : null );
                break;
            case ETypeArray:
                if ( rArray != null ) {
                    retStr = "{";
                    for ( int i = 0; i < rArray.size(); i++ ) {
                        if ( i > 0 ) {
                            retStr += ", ";
                        }
                        AbstractExpr element = (AbstractExpr) rArray.get( i );
                        String elementStr = null;
                        if ( element != null ) {
                            // Uses the element's toString(). String elements are quoted, as in {1,
                            // "a"}. A null element prints as null, without quotes.
                            elementStr = String.valueOf( rArray.get( i ) );
                            if ( element.isType( ETypeString ) ) {
                                elementStr = "\"" + elementStr + "\"";
                            }
                        }
                        retStr += elementStr;
                    }
                    retStr += "}";
                } else {
                    retStr = null;
                }
                break;
            case ETypeType:
                retStr = codeString();
                break;
            default:
                break;
        }
        return retStr;
    }
	
	// Returns type string of this expression...
	public String typeString() {
	    return TypeString( exprType );
	}
	
	// Check to see if this expression matches type...
	public boolean isType( int type ) {
	    // Compares exprType, not exprResType.
	    return exprType == type;
	}
	
	public boolean isType( String typeStr ) {
	    return exprType == TypeNameToType( typeStr );
	}
	
	// Get the type as an integer value...
	public int getType() {
	  // Masks to 0..255 so byte values above 127 are not negative.
	  return exprType & 0xFF;
	}
	
	// Check to see if this expression matches expression code...
	public boolean isCode( byte code ) {
	    return exprCode == code;
	}
 
    } // AbstractExpr class

// end of file
