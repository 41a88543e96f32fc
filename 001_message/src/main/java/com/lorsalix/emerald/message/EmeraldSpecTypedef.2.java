package com.lorsalix.emerald.message;

import com.lorsalix.util.ReadOnlyIterator;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named type definition read from "ScalarType name base constraints;" or "ArrayType name base
 * constraints;". It checks message fields against those constraints, and toString writes the same
 * form back.
 */
public class EmeraldSpecTypedef extends EmeraldResource 
  implements EmeraldMessageFieldTypes {
  // CLASS VARIABLES
  
    public static final String version_string =
      "$Id: EmeraldSpecTypedef.java,v 2.5 2008/06/17 21:20:28 jdoe Exp $";
    
    /**
     * These keywords are matched case-insensitively in parse_spec, and toString writes them back
     * in this spelling.
     */
    public static final String PTok_ScalarDef = "ScalarType", 
		    PTok_VectorDef = "ArrayType",
		    PTok_required = "required", 
		    PTok_set = "set", PTok_max = "max", PTok_min = "min",
		    PTok_range = "range", PTok_maxSize = "size_max", 
		    PTok_minSize = "size_min", PTok_size = "size",
		    PTok_regex = "regex";
    /**
     * These lists only feed error messages. The order parse_spec actually accepts is set by its
     * own branches.
     */
    public static final String[] ScalarConstraints =
          { PTok_required, PTok_set, PTok_min, PTok_max, PTok_range };
    public static final String[] VectorConstraints =
          { PTok_required, PTok_set, PTok_min, PTok_max, PTok_range,
	    PTok_minSize, PTok_maxSize, PTok_size, PTok_regex };

 // INSTANCE VARIABLES

    protected byte fType = -1,
		   baseType = -1;
    protected EmeraldTokenizer.Commentary comments = null;
    protected boolean isArray, required;
    protected String fTypeName = null, name;
    /**
     * The defaults (0 and Integer.MAX_VALUE) mean no length bound, and toString leaves the size
     * clause out when they are unchanged.
     */
    protected int size_min, size_max;
    protected Object value_min, value_max;
    /**
     * Null means no set constraint. parse_spec never leaves an empty set.
     */
    protected Vector value_set;
    protected Pattern regex;
  // CONSTRUCTORS

    public EmeraldSpecTypedef(boolean is_array) {
      isArray = is_array;
      name = null;
      regex = null;
      required = false;
      size_min = 0;
      size_max = Integer.MAX_VALUE;
      value_min = value_max = null;
      value_set = null;
    }

  // ACCESSORS

    public String get_name() { return name; }
    public byte get_type() { return fType; }
    public String get_type_name() { return fTypeName; }
    public boolean get_required() { return required; }
    public Object  get_maximum() { return value_max; }
    public Object  get_minimum() { return value_min; }
    public int num_set() {
      int ret_val = 0;
      if (value_set != null) { ret_val = value_set.size(); }
      return ret_val;
    }
    public Iterator set_iterator() { return new ReadOnlyIterator(value_set); }
    public int get_size_max() { return size_max; }
    public int get_size_min() { return size_min; }

    public boolean equals(Object obj) {
      boolean ret_val = false;
      if ((obj != null) && (obj instanceof EmeraldSpecTypedef)) {
	EmeraldSpecTypedef that = (EmeraldSpecTypedef) obj;
	ret_val =
	    (baseType == that.baseType) && (fType == that.fType) &&
	    (isArray == that.isArray) && (required == that.required) &&
	    (size_max == that.size_max) && (size_min == that.size_min) &&
	    (fTypeName.equals(that.fTypeName)) && (name.equals(that.name));
	if (ret_val) {
	  // Bounds are compared through value_compare, so numeric bounds of different boxed types can
	  // be equal. A null bound only equals a null bound.
	  if ((value_max != null) && (that.value_max != null)) {
	    ret_val = (value_compare(value_max,that.value_max) == 0);
	  } else {
	    ret_val = (value_max == that.value_max);
	  }
	}
	if (ret_val) {
	  if ((value_min != null) && (that.value_min != null)) {
	    ret_val = (value_compare(value_min,that.value_min) == 0);
	  } else {
	    ret_val = (value_min == that.value_min);
	  }
	}
	if (ret_val) {
	  if ((regex != null) && (that.regex != null)) {
	    ret_val = (regex.pattern().equals(that.regex.pattern()));
	  } else {
	    ret_val = (regex == that.regex);
	  }
	}
	if (ret_val) {
	  // Sets are compared element by element in order, so the same values in a different order
	  // make the typedefs unequal.
	  if ((value_set != null) && (that.value_set != null)) {
	    Iterator this_iter = value_set.iterator();
	    Iterator that_iter = that.value_set.iterator();
	    while (this_iter.hasNext() && that_iter.hasNext()) {
	      if (value_compare(this_iter.next(),that_iter.next()) != 0) {
		ret_val = false;
		break;
	      }
	    }
	    if (ret_val) {
	      ret_val = (!this_iter.hasNext() && !that_iter.hasNext());
	    }
	  } else {
	    ret_val = (value_set == that.value_set);
	  }
	}
      }
      return ret_val;
    }

    public synchronized void store(PrintWriter out) throws java.io.IOException {
      if (comments != null) { comments.store(out); }
      out.println(toString());
    }

    /**
     * Output order: required, max, min, set, then for arrays the size clause and regex, ending
     * with ';'.
     */
    public String toString() {
      String spec = (((isArray)? PTok_VectorDef: PTok_ScalarDef) +
		     ' ' + name + ' ' + fTypeName);
	  if (required) { spec += ' ' + PTok_required; }
	  if (value_max != null) {
	    spec += ' ' + PTok_max + ' ' + toString(value_max);
	  }
	  if (value_min != null) {
	    spec += ' ' + PTok_min + ' ' + toString(value_min);
	  }
	  if (value_set != null) {
	    spec += ' ' + PTok_set + ' ' + toString(value_set);
	  }
	  if (isArray) {
	    // Both bounds give "size a:b", or "size a" when equal (2,5 gives "size 2:5"; 3,3 gives
	    // "size 3"). Only a lower bound gives size_min, only an upper bound gives size_max.
	    if (size_min > 0) {
	      if (size_max < Integer.MAX_VALUE) {
		spec += ' ' + PTok_size + ' ' + size_min;
		if (size_min < size_max) {
		  spec += ":" + size_max;
		}
	      } else {
		spec += ' ' + PTok_minSize + ' ' + size_min;
	      }
	    } else if (size_max < Integer.MAX_VALUE) {
	      spec += ' ' + PTok_maxSize + ' ' + size_max;
	    }
	    // A regex is written only for arrays, because parse_spec only accepts it there.
	    if (regex != null) {
	      spec += ' ' + PTok_regex + " \"" + regex.pattern() + '"';	      
	    }
	  }
    return spec + ';';
}
    public String toString(Object value) {
      return EmeraldTokenizer.ToString(baseType,fTypeName,value);
    }

    /**
     * Expects the current token to be the ScalarType/ArrayType keyword. Reads the name, the base
     * type name and constraints up to ';'. Later max/min/range/set clauses overwrite earlier ones.
     */
    public synchronized void parse_spec(EmeraldTokenizer tokens)
      throws java.io.IOException {
      boolean advance;
      int ttype;
      name = tokens.nextFieldTypeStr();
      byte name_check = tokens.parseFieldType(name);
      // The new name must not itself parse as a built-in field type, which is signalled by
      // anything but -1.
      if (name_check != -1) {
	throw tokens
	  .exception("Type definition name must not match base type: "+tokens);
      }
      fTypeName = tokens.nextFieldTypeStr();
      fType = tokens.parseFieldType(fTypeName);
      // For array typedefs, a scalar code c below 12 becomes its array code c+12. Codes 0 and 12
      // are rejected, and codes above 12 are kept.
      if (isArray) {
	if (fType == 0) {
	  throw tokens.exception("None can not be converted to an array type.");
	} else if (fType == 12) {
	  throw tokens.exception
	    ("Field array can not be used in a type declaration.");
	} else if (fType < 12) {
	  fType += 12;
	}
      } else if (fType >= 12) {
	throw tokens.exception
	  (fTypeName + " can not be used in a scalar type definition.");
      }
      // baseType is the element code used to parse constraint values: the array code minus 12,
      // except that 24 stays 24.
      baseType = fType;
      if ((fType != 24) &&
	  (fType >= 12)) {
	baseType -= 12;
      }
      ttype = tokens.nextToken();
      // Each branch leaves the last consumed token current, and advance fetches the next one.
      // "size n" without ':' has already read the following token, so it clears advance.
      while (ttype != ';') {
	advance = true;
	if (tokens.matchesIgnoreCase(PTok_required)) {
	  required = true;
	} else if (tokens.matchesIgnoreCase(PTok_set)) {
	  ttype = tokens.nextToken();
	  if (ttype != '{') {
	    throw tokens.exception_expected("Open brace (\"{\")");
	  }
	  value_set = new Vector();
	  for (ttype = tokens.nextToken();
	       ttype != '}'; ttype = tokens.nextToken()) {
	    value_set.add(parse_value(tokens));
	  }
	  // "set {}" is rejected; a set needs at least one value.
	  if (value_set.size() <= 0) {
	    throw tokens.exception_expected("Non-empty value set");
	  }
	} else if (tokens.matchesIgnoreCase(PTok_max)) {
	  value_max = parse_next_value(tokens);
	} else if (tokens.matchesIgnoreCase(PTok_min)) {
	  value_min = parse_next_value(tokens);
	} else if (tokens.matchesIgnoreCase(PTok_range)) {
	  value_min = parse_next_value(tokens);
	  ttype = tokens.nextToken();
	  if (ttype != ':') {
	    throw tokens.exception_expected("colon (\":\") range separator");
	  }
	  value_max = parse_next_value(tokens);
	} else if (! isArray) {
	  throw tokens.exception_expected(ScalarConstraints);
	} else if (tokens.matchesIgnoreCase(PTok_maxSize)) {
	  // This is interpreted as a maximim currently!!!
	  size_max = tokens.nextInt(size_min);
	} else if (tokens.matchesIgnoreCase(PTok_minSize)) {
	  size_min = tokens.nextInt(0,size_max);
	} else if (tokens.matchesIgnoreCase(PTok_size)) {
	  // "size n" fixes both bounds at n. An optional ":m" then replaces the upper bound.
	  size_min = tokens.nextInt(0,Integer.MAX_VALUE);
	  size_max = size_min;
	  ttype = tokens.nextToken();
	  if (ttype != ':') {
	    advance = false;
	  } else {
	    size_max = tokens.nextInt(size_min);
	  }
	} else if ((fType != 24) &&
		   (fType != 1)) {
	  throw tokens.exception_expected(VectorConstraints);
	} else if (tokens.matchesIgnoreCase(PTok_regex)) {
	  try {
	    // Any failure, including a bad pattern, is reported as a tokenizer error at the current
	    // position.
	    regex = Pattern.compile(tokens.nextString());
	  } catch (Throwable t) {
	    throw tokens.exception_expected(t, "regular expression");
	  }
	} else {
	  throw tokens.exception_expected(VectorConstraints);
	}
	if (advance) { ttype = tokens.nextToken(); }
      }
      // Comments are taken after the terminating ';' has been read.
      comments = tokens.get_comments();
    }
    /**
     * Moves to the next token before converting it.
     */
    public Object parse_next_value(EmeraldTokenizer tokens)
      throws java.io.IOException {
      tokens.nextToken();
      return parse_value(tokens);
    }
    public Object parse_value(EmeraldTokenizer tokens)
      throws java.io.IOException {
      Object ret_val;
      // Type 24 values are kept as the raw token string.
      if (fType == 24) {
	ret_val = tokens.getString();
      } else {
	ret_val = tokens.parse_value(baseType,fTypeName);
      }
      return ret_val;
    }

    /**
     * False for null, a type mismatch, a required field that is absent, or any exception (logged).
     * An absent optional field passes. Arrays check length, then regex, then every element against
     * the bounds and set.
     */
    public boolean matches(EmeraldMessageField field) {
      boolean ret_val = false;
      try {
	if (field == null) {
	    return ret_val;
	  } 
	  if (field.fType == fType) {
	    field.checkValidity();
	    if (! field.isPresent) {
	      ret_val = (! required);
	    } else if (isArray) {
	      int nf = field.getFieldVectorLen();
	      // Both length bounds are inclusive.
	      ret_val = ((size_min <= nf) && (nf <= size_max));
	      if ((ret_val) && (regex != null)) {
		// Type 13 is matched as one whole string. Character-array vectors match each element
		// separately.
		if (fType == 13) {
	        ret_val = regex_match(field.getValueString());
	      } else if (field.value instanceof EmeraldCharArray []) {
	          EmeraldCharArray [] vec = (EmeraldCharArray []) field.value;
		  int i;
		  for (i = 0; i < vec.length; i++) {
		    if (! regex_match(vec[i].toString())) { break; }
		  }
		  // An early break leaves i short of the length, which marks a failed element.
		  if (i < vec.length) { ret_val = false; }
		} else {
		  logWarning("Unexpected value: " + field.value);
		  ret_val = false;
		}
	      }
	      if (ret_val) {
	        // Elements are boxed one by one so value_compare can compare them numerically with the
	        // parsed bounds. The first failure returns at once.
	        if (field.value instanceof Object []) {
		  Object [] vec = (Object []) field.value;
	 	  for (int i = 0; i < vec.length; i++) {
		    if (! value_match(vec[i])) {
		       ret_val = false;
		       return ret_val;
		    }
		  }
	        } else if ((field.value instanceof EmeraldCharArray) ||
		        (field.value instanceof byte [])) {
		  byte [] vec;
		  if (field.value instanceof byte []) {
		    vec = (byte []) field.value;
		  } else {
		    vec = ((EmeraldCharArray) field.value).array;
		  }
		  for (int i = 0; i < vec.length; i++) {
		    if (! value_match(new Byte(vec[i]))) {
		       ret_val = false;
		       return ret_val;
		    }
		  }
	        } else if (field.value instanceof short[]) {
		  short [] vec = (short []) field.value;
		  for (int i = 0; i < vec.length; i++) {
		    if (! value_match(new Short(vec[i]))) {
		       ret_val = false;
		       return ret_val;
		    }
		  }
		} else if (field.value instanceof int[]) {
		  int [] vec = (int []) field.value;
		  for (int i = 0; i < vec.length; i++) {
		    if (! value_match(new Integer(vec[i]))) {
		       ret_val = false;
		       return ret_val;
		    }
		  }
		} else if (field.value instanceof long[]) {
		  long [] vec = (long []) field.value;
		  for (int i = 0; i < vec.length; i++) {
		    if (! value_match(new Long(vec[i]))) {
		       ret_val = false;
		       return ret_val;
		    }
		  }
		} else if (field.value instanceof float[]) {
		  float [] vec = (float []) field.value;
		  for (int i = 0; i < vec.length; i++) {
		    if (! value_match(new Float(vec[i]))) {
		       ret_val = false;
		       return ret_val;
		    }
		  }
		} else if (field.value instanceof double[]) {
		  double [] vec = (double []) field.value;
		  for (int i = 0; i < vec.length; i++) {
		    if (! value_match(new Double(vec[i]))) {
		       ret_val = false;
		       return ret_val;
		    }
		  }
		} else {
		  logWarning("Unexpected value: " + field.value);
		  ret_val = false;
		}
	      }
	    } else if (field.value != null) {
	      // A present scalar whose value is null stays false.
	      ret_val = value_match(field.value);
	    }
	  }
      } catch (Throwable t) {
	logWarning(t);
	ret_val = false;
      }
      return ret_val;
    }
    /**
     * min and max are inclusive, and the set requires value_compare equality with some member.
     * Every constraint present must hold, and no constraints means true.
     */
    public boolean value_match(Object value) {
      boolean ret_val = true;
      if (value_min != null) {
	ret_val = (value_compare(value_min,value) <= 0);
      }
      if (ret_val && (value_max != null)) {
	ret_val = (value_compare(value_max,value) >= 0);
      }
      if (ret_val && (value_set != null)) {
	ret_val = false;
	Iterator iter = value_set.iterator();
	while (iter.hasNext()) {
	  if (value_compare(iter.next(),value) == 0) {
	    ret_val = true;
	    break;
	  }
	}
      }
      return ret_val;
    }
    /**
     * Numbers compare as doubles, so Integer 3 equals Long 3. NaN gives 0, equal to anything. A
     * non-Number second argument throws ClassCastException, which matches turns into false. Other
     * non-comparable values log a warning and count as equal.
     */
    public int value_compare(Object thing_one, Object thing_two) {
      int ret_val = 0;
      if (thing_one instanceof Number) {
	double thing_one_dbl, thing_two_dbl;
	thing_one_dbl = ((Number) thing_one).doubleValue();
	thing_two_dbl = ((Number) thing_two).doubleValue();
	if (thing_one_dbl < thing_two_dbl) {
	  ret_val = -1;
	} else if (thing_one_dbl > thing_two_dbl) {
	  ret_val = 1;
	}
      } else if (thing_one instanceof Comparable) {
	Comparable comp = (Comparable) thing_one;
	ret_val = comp.compareTo(thing_two);
      } else {
	logWarning("Unexpected comparison between "+thing_one+" and "+thing_two);
      }
      return ret_val;
    }
    /**
     * The whole string must match, not a substring. With no regex every string passes.
     */
    public boolean regex_match(String value) {
      boolean ret_val = true;
      if (regex != null) {
	Matcher matcher = regex.matcher(value);
	ret_val = matcher.matches();
      }
      return ret_val;
    }

  // CLASS METHODS

    static public EmeraldSpecTypedef Parse(EmeraldTokenizer tokens)
      throws java.io.IOException {
      // Null when the current token is neither keyword; nothing is consumed then.
      EmeraldSpecTypedef ret_val = null;
      if (tokens.matchesIgnoreCase(PTok_ScalarDef)) {
	ret_val = new EmeraldSpecTypedef(false);
      } else if (tokens.matchesIgnoreCase(PTok_VectorDef)) {
	ret_val = new EmeraldSpecTypedef(true);
      }
      if (ret_val != null) { ret_val.parse_spec(tokens); }
      return ret_val;
    }

}
