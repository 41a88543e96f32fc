package com.lorsalix.emerald.message;

import com.lorsalix.util.ReadOnlyIterator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to hold a definition of a EMERALD Scalar or ArrayType (user defined scalars or arrays).
 *
 * EMERALD User defined scalar or array type examples follow.
 * <pre>
 *	ScalarType boundedInteger integer max 64;
 *	ArrayType shortSN array_string size_min 2 size_max 8;
 *	ArrayType bytePair byte_array size 2;
 *	ArrayType colors int_array set { RED, GREEN, BLUE };
 *	ScalarType integerSet integer set { 5, 10, 30, 35, 50 };
 *	ArrayType tenLetterWord char_array required size 10 regex "\\w{10}"; // Match exactly 10 word-like characters
 *	ScalarType smallPositiveInteger integer required range 1:15;
 * </pre>
 */
public class EmeraldSpecTypedef extends EmeraldResource implements EmeraldMessageFieldTypes {

    /** Version identification string. */
    public static final String version_string =
        "$Id: EmeraldSpecTypedef.java,v 2.5 2008/06/17 21:20:28 devuser Exp $";

    /** Token to identify a user defined scalar type definition. */
    public static final String PTok_ScalarDef	= "ScalarType";
    /** Token to identify a user defined array type definition. */
    public static final String PTok_VectorDef	= "ArrayType";
    /** Token to identify a required modifier in a type definition. */
    public static final String PTok_required	= "required";
    /** Token to identify a value set modifier in a type definition. */
    public static final String PTok_set		= "set";
    /** Token to identify a maximum value in a type definition. */
    public static final String PTok_max		= "max";
    /** Token to identify a minimum value in a type definition. */
    public static final String PTok_min		= "min";
    /** Token to identify a range for a scalar numeric value. */
    public static final String PTok_range	= "range";
    /** Token to identify the max array size. */
    public static final String PTok_maxSize	= "size_max";
    /** Token to identify the min array size. */
    public static final String PTok_minSize	= "size_min";
    /** Token to identify the array size range. */
    public static final String PTok_size	= "size";
    /** Token to identify a regular expression pattern for string matching. */
    public static final String PTok_regex	= "regex";

    /** Tokens that are valid in a scalar type definition. */
    public static final String[] ScalarConstraints = {
	PTok_required,
	PTok_set, PTok_min, PTok_max,
	PTok_range
    };

    /** Tokens that are valid in an array type definition. */
    public static final String[] VectorConstraints = {
	PTok_required,
	PTok_set, PTok_min, PTok_max,
	PTok_range,
	PTok_minSize, PTok_maxSize, PTok_size,
	PTok_regex
    };

    /** Whether this is an array or scalar type definition. */
    protected boolean isArray;
    /** User defined field type name. */
    protected String name;
    /** Regular expression pattern on matching for an array. */
    protected Pattern regex;
    /** Is value required when used in an EmeraldMessage field? */
    protected boolean required;
    /** Maximum size value for an array. */
    protected int size_max;
    /** Minimum size value for an array. */
    protected int size_min;
    /** Maximum value for a field. */
    protected Object value_max;
    /** Minimum value for a field. */
    protected Object value_min;
    /** Set of permitted values for a field. */
    protected Vector value_set;

    /** Specification of the underlying type, always one of the scalar types. */
    protected byte baseType = eTypeUnknown;
    /** Any comments associated with this type declaration. */
    protected EmeraldTokenizer.Commentary comments = null;
    /** Underlying field type, always either a scalar or array type. */
    protected byte fType = eTypeUnknown;
    /** Name of the underlying field type. */
    protected String fTypeName = null;

    /**
     * Access method to get the type name of this definition.
     * @return	type name of this definition
     */
    public String get_name() {
	// Null until parse_spec has run.
	return name;
    }

    /**
     * Access method to get the base type of this definition as a byte constant.
     * @return	byte constant corresponding to this definition
     */
    public byte get_type() {
	return fType;
    }

    /**
     * Access method to get the base type of this definition as a string.
     * @return	type name of this definition
     */
    public String get_type_name() {
	return fTypeName;
    }

    /**
     * Access method to get the required flag for this type definition.
     * @return	boolean flag indicating whether the defined type is required
     */
    public boolean get_required() {
	return required;
    }

    /**
     * Access method to get the maximum value for this type definition.
     * @return	value object representing the maximum value of the defined type
     */
    public Object get_maximum() {
	return value_max;
    }

    /**
     * Access method to get the minimum value for this type definition.
     * @return	value object representing the minimum value of the defined type
     */
    public Object get_minimum() {
	return value_min;
    }

    /**
     * Access method to find whether or not a value set is present.
     * @return	count of the number of values in the set (zero if not set)
     */
    public int num_set() {
	int ret_val = 0;
	if (value_set != null)
	    ret_val = value_set.size();
	return ret_val;
    }

    /**
     * Access method to get a value set iterator for this type definition.
     * Note - At present the set is unsorted.
     * @return	read-only iterator over the value set of the defined type
     */
    public Iterator set_iterator() {
	// Wraps the set even when it is null, so callers should check num_set() first.
	return new ReadOnlyIterator(value_set);
    }

    /**
     * Access method to get the maximum size value for this type definition.
     * @return	integer size representing the maximum size value of the defined type
     */
    public int get_size_max() {
	return size_max;
    }

    /**
     * Access method to get the minimum size value for this type definition.
     * @return	integer size representing the minimum size value of the defined type
     */
    public int get_size_min() {
	return size_min;
    }

    /**
     * Public method to determine if another object is equal to this EMERALD message field type.
     * Equivalence is true if all data fields match exactly.
     *
     * @param   obj	object to compare to this EMERALD field type.
     * @return	true if <code>obj</code> == this EmeraldMessageFieldType
     */
    public boolean equals(Object obj) {
	boolean ret_val = false;
	if (obj != null) {
	    if (obj instanceof EmeraldSpecTypedef) {
		EmeraldSpecTypedef that = (EmeraldSpecTypedef)obj;

		// The non-null scalar members are compared first. The nullable members below are only
		// checked while the result is still true.
		ret_val =
		    (this.baseType == that.baseType) &&
		    (this.fType == that.fType) &&
		    (this.isArray == that.isArray) &&
		    (this.required == that.required) &&
		    (this.size_max == that.size_max) &&
		    (this.size_min == that.size_min) &&
		    (this.fTypeName.equals(that.fTypeName)) &&
		    (this.name.equals(that.name));
		if (ret_val) {
		    // Bounds are compared by value_compare, so equal numbers of different boxed classes
		    // count as equal. Two nulls are equal; one null and one value are not.
		    if ((this.value_max != null) && (that.value_max != null))
			ret_val = (this.value_compare(this.value_max, that.value_max) == 0);
		    else
			ret_val = this.value_max == that.value_max;
		}
		if (ret_val) {
		    if ((this.value_min != null) && (that.value_min != null))
			ret_val = (this.value_compare(this.value_min, that.value_min) == 0);
		    else
			ret_val = this.value_min == that.value_min;
		}
		if (ret_val) {
		    // Pattern has no value equality, so the two source strings are compared instead.
		    if ((this.regex != null) && (that.regex != null))
			ret_val = (this.regex.pattern().equals(that.regex.pattern()));
		    else
			ret_val = this.regex == that.regex;
		}
		if (ret_val) {
		    // Value sets are compared in order. The same values in a different order make the
		    // typedefs unequal.
		    if ((this.value_set != null) && (that.value_set != null)) {
			Iterator this_iter = this.value_set.iterator();
			Iterator that_iter = that.value_set.iterator();
			while (this_iter.hasNext() && that_iter.hasNext())
			    if (this.value_compare(this_iter.next(), that_iter.next()) != 0) {
				ret_val = false;
				break;
			    }
			// Equal only if both iterators ran out together, i.e. the sets have the same length.
			if (ret_val)
			    ret_val = (!this_iter.hasNext() && !that_iter.hasNext());

		    } else
			ret_val = this.value_set == that.value_set;
		}
	    }
	}
	return ret_val;
    }


    /**
     * Store to a stream in EMERALD interchange format.
     * @param	out		output stream to store to
     * @exception	IOException	if any I/O errors occur writing to the stream
     */
    public synchronized void store(PrintWriter out) throws IOException {
	// Comments are written first so they come before the definition they belong to.
	if (comments != null)
	    comments.store(out);
	out.println(this.toString());
    }

    /**
     * Convert this type specification to a string.
     * @return	string representation of this value
     */
    public String toString() {
	// Produces the same syntax parse_spec reads, ending in ';'. For example: ScalarType
	// smallPositiveInteger integer required max 15 min 1;
	String spec = ((isArray ? PTok_VectorDef : PTok_ScalarDef) + " " + name + " " + fTypeName);
	if (required)
	    spec += (" " + PTok_required);
	if (value_max != null)
	    spec += (" " + PTok_max + " " + this.toString(value_max));
	if (value_min != null)
	    spec += (" " + PTok_min + " " + this.toString(value_min));
	if (value_set != null)
	    spec += (" " + PTok_set + " " + this.toString(value_set));
	if (isArray) {
	    // Sizes are written in the shortest form: 2..8 gives "size 2:8", 2..2 gives "size 2",
	    // 2..MAX_VALUE gives "size_min 2", and 0..8 gives "size_max 8". The defaults 0..MAX_VALUE
	    // write nothing.
	    if (size_min > 0) {
		if (size_max < Integer.MAX_VALUE) {
		    spec += (" " + PTok_size + " " + size_min);
		    if (size_min < size_max)
			spec += (":" + size_max);
		} else
		    spec += (" " + PTok_minSize + " " + size_min);
	    } else if (size_max < Integer.MAX_VALUE)
		spec += (" " + PTok_maxSize + " " + size_max);
	    if (regex != null)
		spec += (" " + PTok_regex + " \"" + regex.pattern().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
	}
	spec += ";";
	return spec;
    }

    /**
     * Method to get a String representation of a field value object.
     * This is the string representation of the field value a user would expect to see.
     * @param	value		value to convert to a string
     * @return	string representation of <code>val</code>
     * @see	EmeraldTokenizer#ToString(byte,String,Object)
     */
    public String toString(Object value) {
	// Formats using baseType, so an array type's bounds and set values print as single elements.
	return EmeraldTokenizer.ToString(baseType, fTypeName, value);
    }

    /**
     * Public method to parse the rest of a ScalarType or ArrayType spec - assumes the PTok_{Scalar|Vector}Def
     * token has already been consumed
     * @param	tokens		tokenizer to parse from
     *
     * @exception	IOException	if any I/O errors occur parsing the type definition
     */
    public synchronized void parse_spec(EmeraldTokenizer tokens) throws IOException {
	int ttype;
	boolean advance;

	// The new name must not already be a field type name. parseFieldType gives -1 for names it
	// does not know.
	name = tokens.nextFieldTypeStr();
	byte name_check = tokens.parseFieldType(name);
	if (name_check != eTypeUnknown)
	    throw tokens.exception("Type definition name must not match base type: " + tokens);
	fTypeName = tokens.nextFieldTypeStr();
	fType = tokens.parseFieldType(fTypeName);
	if (fType == eTypeUnknown)
	    throw tokens.exception("Unknown base type in type definition: " + fTypeName);

	// ArrayType accepts a scalar code and shifts it by 12 to the array code; codes already at 12
	// or above are kept. Codes 0 and 12 are rejected.
	if (isArray) {
	    if (fType == eTypeNone)
		throw tokens.exception("None can not be converted to an array type.");
	    else if (fType == eTypeFieldArray)
		throw tokens.exception("Field array can not be used in a type declaration.");
	    if (fType < eTypeFirstArray)
		fType += eTypeFirstArray;
	} else {
	    // ScalarType accepts only codes below 12.
	    if (fType >= eTypeFirstArray)
		throw tokens.exception(fTypeName + " can not be used in a scalar type definition.");
	}
	// baseType is the element type: array codes minus 12, except 24, which is kept as is. For
	// example, fType 13 gives baseType 1.
	baseType = fType;
	if ((fType != eTypeMsgStringArray) && (fType >= eTypeFirstArray))
	    baseType -= eTypeFirstArray;

	// Constraints may come in any order until ';'. A repeated constraint overwrites the earlier
	// one. Each branch leaves the tokenizer on the last token it used, and the step at the bottom
	// reads the next one.
	for(ttype = tokens.nextToken();
	    ttype != ';';
	    ) {
	    advance = true;

	    if (tokens.matchesIgnoreCase(PTok_required))
		required = true;
	    else if (tokens.matchesIgnoreCase(PTok_set)) {
		ttype = tokens.nextToken();
		if (ttype != '{')
		    throw tokens.exception_expected("Open brace (\"{\")");
		value_set = new Vector();
		// Every token up to '}' is parsed as a value of the type.
		for(ttype = tokens.nextToken();
		    ttype != '}';
		    ttype = tokens.nextToken())
		    value_set.add(this.parse_value(tokens));
		// "set { }" is rejected, so value_set is either null or non-empty.
		if (value_set.size() <= 0)
		    throw tokens.exception_expected("Non-empty value set");

	    } else if (tokens.matchesIgnoreCase(PTok_max))
		value_max = this.parse_next_value(tokens);
	    else if (tokens.matchesIgnoreCase(PTok_min))
		value_min = this.parse_next_value(tokens);
	    else if (tokens.matchesIgnoreCase(PTok_range)) {
		// "range 1:15" sets value_min 1 and value_max 15.
		value_min = this.parse_next_value(tokens);
		ttype = tokens.nextToken();
		if (ttype != ':')
		    throw tokens.exception_expected("colon (\":\") range separator");
		value_max = this.parse_next_value(tokens);
	    } else if (! isArray)
		throw tokens.exception_expected(ScalarConstraints);
	    else if (tokens.matchesIgnoreCase(PTok_maxSize))
		size_max = tokens.nextInt(size_min);
	    else if (tokens.matchesIgnoreCase(PTok_minSize))
		size_min = tokens.nextInt(0, size_max);
	    else if (tokens.matchesIgnoreCase(PTok_size)) {
		// To get setting of size_min & size_max right parse a range identifier
		//   but set min & max if not present

		size_min = tokens.nextInt(0, Integer.MAX_VALUE);
		size_max = size_min;
		ttype = tokens.nextToken();
		if (ttype == ':')
		    size_max = tokens.nextInt(size_min);
		else
		    advance = false;

	    } else if ((fType == eTypeMsgStringArray) || (fType == eTypeCharArray)) {
		// Regular expressions are only allowed for these types

		if (tokens.matchesIgnoreCase(PTok_regex))
		    try {
			// Any failure compiling the pattern is reported as a parse error.
			regex = Pattern.compile(tokens.nextString());
		    } catch (Throwable t) {
			throw tokens.exception_expected(t, "regular expression");
		    }
		else
		    throw tokens.exception_expected(VectorConstraints);

	    } else
		throw tokens.exception_expected(VectorConstraints);

	    if (advance)
		ttype = tokens.nextToken();
	}
	// Picks up comments the tokenizer gathered while reading this definition.
	comments = tokens.get_comments();
    }

    /**
     * Method to parse a value specifier in a constraint.
     * @param	tokens		tokenizer to parse from (assumes the next token specifies the value)
     * @return	a String or subclass of Number of type EmeraldMessageField.Type_* for this definition
     *
     * @exception	IOException	if any I/O errors occur parsing the type definition
     */
    public Object parse_next_value(EmeraldTokenizer tokens) throws IOException {
	// Moves to the value token, then parses it as the current token.
	tokens.nextToken();
	return this.parse_value(tokens);
    }

    /**
     * Method to parse a value specifier in a constraint.
     * @param	tokens		tokenizer to parse from (assumes the current token specifies the value)
     * @return	a String or subclass of Number of type EmeraldMessageField.Type_* for this definition
     *
     * @exception	IOException	if any I/O errors occur parsing the type definition
     */
    public Object parse_value(EmeraldTokenizer tokens) throws IOException {
	Object ret_val;
	// For code 24 the raw token string is kept; otherwise the value is parsed as baseType.
	if (fType == eTypeMsgStringArray)
	    ret_val = tokens.getString();
	else
	    ret_val = tokens.parse_value(baseType, fTypeName);
	return ret_val;
    }

    /**
     * Public method to determine if a field matches this type definition.
     * @param   field	field to compare against this EMERALD type definition
     * @return	true if <code>field</code> matches this EmeraldSpecTypedef
     */
    public boolean matches(EmeraldMessageField field) {
	boolean ret_val = false;
	try {
	    // The field's type code must equal fType exactly.
	    if ((field == null) || (field.fType != fType))
		ret_val = false;

	    else {
		// A throw here is caught below and yields false.
		field.checkValidity();
		if (! field.isPresent)
		    // Return true if the field is not required since null matches everything
		    ret_val = ! required;

		else if (isArray) {
		    int nf = field.getFieldVectorLen(); // Length of the Vector

		    // Both bounds are inclusive. The defaults 0..MAX_VALUE accept any length.
		    ret_val = (size_min <= nf) && (nf <= size_max);
		    if (ret_val && (regex != null)) {
			// Type 13 is matched as a single string, char array vectors element by element
			if (fType == eTypeCharArray)
			    ret_val = regex_match(field.getValueString());
			else if (field.value instanceof EmeraldCharArray[]) {
			    EmeraldCharArray[] vec = (EmeraldCharArray[])field.value;
			    for(int i = 0; i < vec.length; i++)
				if (! regex_match(vec[i].toString())) {
				    ret_val = false;
				    break;
				}
			} else {
			    logWarning("Unexpected value: " + field.value);
			    ret_val = false;
			}

		    }
		    // Elements that passed the size and regex checks are each checked against min, max and
		    // set.
		    if (ret_val) {
			if (field.value instanceof Object[]) {
			    Object[] vec = (Object[])field.value;
			    for(int i = 0; i < vec.length; i++)
				if (! value_match(vec[i])) {
				    ret_val = false;
				    break;
				}

			} else if ((field.value instanceof EmeraldCharArray) || (field.value instanceof byte[])) {
			    // Byte data is boxed one element at a time so value_compare compares it by numeric
			    // value.
			    byte[] vec = (field.value instanceof byte[]) ? (byte[])field.value : ((EmeraldCharArray)field.value).array;
			    for(int i = 0; i < vec.length; i++)
				if (! value_match(new Byte(vec[i]))) {
				    ret_val = false;
				    break;
				}

			} else if (field.value instanceof short[]) {
			    short[] vec = (short[])field.value;
			    for(int i = 0; i < vec.length; i++)
				if (! value_match(new Short(vec[i]))) {
				    ret_val = false;
				    break;
				}

			} else if (field.value instanceof int[]) {
			    int[] vec = (int[])field.value;
			    for(int i = 0; i < vec.length; i++)
				if (! value_match(new Integer(vec[i]))) {
				    ret_val = false;
				    break;
				}

			} else if (field.value instanceof long[]) {
			    long[] vec = (long[])field.value;
			    for(int i = 0; i < vec.length; i++)
				if (! value_match(new Long(vec[i]))) {
				    ret_val = false;
				    break;
				}

			} else if (field.value instanceof float[]) {
			    float[] vec = (float[])field.value;
			    for(int i = 0; i < vec.length; i++)
				if (! value_match(new Float(vec[i]))) {
				    ret_val = false;
				    break;
				}

			} else if (field.value instanceof double[]) {
			    double[] vec = (double[])field.value;
			    for(int i = 0; i < vec.length; i++)
				if (! value_match(new Double(vec[i]))) {
				    ret_val = false;
				    break;
				}

			} else {
			    logWarning("Unexpected value: " + field.value);
			    ret_val = false;
			}
		    }
		} else if (field.value != null)
		    ret_val = value_match(field.value);
	    }

	} catch (Throwable t) {
	    logWarning(t);
	    ret_val = false;
	}
	return ret_val;
    }

    /**
     * Public method to determine if a value matches this type definition.
     *
     * Assumes that field has been validated and that field value (value) is not null
     *
     * @param   value	value object to compare against this EMERALD type definition
     * @return	true if <code>value</code> matches this EmeraldSpecTypedef
     */
    public boolean value_match(Object value) {
	// With no min, max or set, every value matches. All constraints present must hold.
	boolean ret_val = true;

	// Inclusive: with range 1:15, both 1 and 15 match, and 0 and 16 do not.
	if (value_min != null)
	    ret_val = (this.value_compare(value_min, value) <= 0);

	if (ret_val && (value_max != null))
	    ret_val = (this.value_compare(value_max, value) >= 0);

	if (ret_val && (value_set != null)) {
	    ret_val = false;
	    for(Iterator iter = value_set.iterator(); iter.hasNext(); )
		if (this.value_compare(iter.next(), value) == 0) {
		    ret_val = true;
		    break;
		}
	}
	return ret_val;
    }

    /**
     * Public method to compare two objects - assumes arguments are not null
     * Similar to compareTo specifications - returns negative value if
     * first object value is less than second object; 0 if equivalent; and
     * a positive value otherwise
     * <p>
     * For numbers the double values are compared to determine the return value
     * <p>
     * For other objects Comparables may be compared
     *
     * @param   thing_one	first comparable object
     * @param   thing_two	second comparable object
     * @return	result of comparison
     */
    public int value_compare(Object thing_one, Object thing_two) {
	int ret_val = 0;
	// Numbers compare as doubles, so Integer 5, Long 5 and Double 5.0 are all equal. Only
	// thing_one's class chooses the branch; a Comparable given a second argument of another class
	// may throw.
	if (thing_one instanceof Number) {
	    double thing_one_dbl = ((Number)thing_one).doubleValue();
	    double thing_two_dbl = ((Number)thing_two).doubleValue();
	    if (thing_one_dbl < thing_two_dbl)
		ret_val = -1;
	    else if (thing_one_dbl > thing_two_dbl)
		ret_val = 1;

	} else if (thing_one instanceof Comparable) {
	    Comparable comp = (Comparable)thing_one;
	    ret_val = comp.compareTo(thing_two);
	} else
	    logWarning("Unexpected comparison between " + thing_one + " and " + thing_two);
	return ret_val;
    }

    /**
     * Public method to determine if a field value matches a regular expression
     * pattern - note that an empty regular expression pattern always succeeds.
     *
     * @param   value	value to compare against the regular expression pattern
     * @return	true if <code>value</code> matches the regular expression pattern
     */
    public boolean regex_match(String value) {
	boolean ret_val = true;
	if (regex != null) {
	    Matcher matcher = regex.matcher(value);
	    // matches() needs the whole string to fit, so "\\w{10}" rejects an 11-character word.
	    ret_val = matcher.matches();
	}
	return ret_val;
    }

    /**
     * Factory method to parse a ScalarType or ArrayType definition.
     * @param	tokens	tokens to parse to generate the type definition
     * @return	EmeraldSpecTypedef generated from the tokenizer or null if the tokenizer doesn't match a type def
     *
     * @exception IOException	if any I/O errors occur parsing the type definition
     */
    public static EmeraldSpecTypedef Parse(EmeraldTokenizer tokens) throws IOException {
	EmeraldSpecTypedef ret_val = null;
	// Keywords are matched ignoring case. If the token is neither keyword, the result is null.
	if (tokens.matchesIgnoreCase(EmeraldSpecTypedef.PTok_ScalarDef))
	    ret_val = new EmeraldSpecTypedef(false);
	else if (tokens.matchesIgnoreCase(EmeraldSpecTypedef.PTok_VectorDef))
	    ret_val = new EmeraldSpecTypedef(true);

	if (ret_val != null)
	    ret_val.parse_spec(tokens);

	return ret_val;
    }

    /**
     * Construct and empty scalar or array type definition.
     * @param	is_array	whether an ArrayType or ScalarType should be constructed
     */
    public EmeraldSpecTypedef(boolean is_array) {
	isArray = is_array;
	name = null;
	regex = null;
	required = false;
	// 0..Integer.MAX_VALUE means no size limit; toString omits sizes at these values.
	size_max = Integer.MAX_VALUE;
	size_min = 0;
	value_max = null;
	value_min = null;
	value_set = null;
    }

}
