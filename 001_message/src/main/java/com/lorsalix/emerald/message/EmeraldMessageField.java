/*
 * Holds one named, typed message value plus a lazily created attribute map, and keeps the Java
 * class of the value matched to its type code. Setters such as setValue, setFieldElement,
 * addFieldElement and convert store the input and then rely on checkValidity. checkValidity
 * rewrites accepted forms (Vectors, Strings, wider Numbers) into one canonical class per type, and
 * on failure it usually clears the value before throwing. Field-array fields hold child fields, so
 * copying, validation, comparison and the findField/findSubField lookups walk the child tree.
 * getFieldVector is the shared fallback: it turns an array value into a Vector stored back into
 * value, and checkValidity later turns that Vector into a typed array again.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;
import com.lorsalix.util.LoggerDisplay;
import com.lorsalix.util.ReadOnlyIterator;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A class for holding and managing data for a values
 */
public class EmeraldMessageField extends ComparableBase
                                 implements EmeraldMessageFieldTypes
{
    public static final String version_string = "$Id: EmeraldMessageField.java,v 2.24 2007/10/15 21:44:16 devuser Exp $";

    /**
     * The string name of this field.
     */
    public String  	name;
    /**
     * TRUE if the field has a value, FALSE if not.
     */
    public boolean 	isPresent;
    /**
     * The type of the field.
     */
    public byte    	fType;
    /**
     * The field's actual value.
     */
    public Object  	value;

    /**
     * Map of attributes
     */
    public HashMap attributes;

    /**
     * Index value meaning "append to the vector".
     */
    public static final int AppendElementIndex = -1;


    /**
     * Chains to the two-argument constructor, so the field starts with no name, eTypeNone,
     * isPresent false, a null value and a null attribute map.
     */
    public EmeraldMessageField() {
        this(null, eTypeNone);
    }

    /**
     * Named field with the same empty state as the no-argument form; a type has to be given later
     * before typed values are accepted.
     */
    public EmeraldMessageField(String fName) {
        this(fName, eTypeNone);
    }

    /**
     * Base constructor that every other constructor chains to. It stores the type code without a
     * range check, so a bad code only shows up at the first checkValidity, which resets it to
     * eTypeNone and throws.
     */
    public EmeraldMessageField(String fName, byte fType) {
        this.name = fName;
        this.fType = fType;
        this.isPresent = false;
        this.value = null;
        this.attributes = null;
    }

    /**
     * Takes the type code from the typedef and records the typedef itself under the "typedef" key,
     * which is what get_typedef reads back. This creates the attribute map, so fields built this
     * way never have a null map.
     */
    public EmeraldMessageField(String fName, EmeraldSpecTypedef typedef) {
        this(fName, typedef.get_type());
        this.putAttribute("typedef", typedef);
    }

    /**
     * Builds the empty field, then sends the value through setValue. So isPresent follows from the
     * value being non-null, an eTypeUnknown type is inferred from the value, and checkValidity may
     * convert the value or throw after clearing it. shallowCopy depends on this path.
     */
    public EmeraldMessageField(String fName,
                               byte fType,
                               Object value) throws EmeraldException {
        this(fName, fType);
        setValue(value);
    }


    /**
     * Attribute get methods.
     */
    public synchronized Object getAttribute(String key) {
        // A missing map and a missing key both give null, so a caller can't tell an absent key
        // from one stored with a null value.
        Object ret_val = null;
        if (this.attributes != null) {
            ret_val = this.attributes.get(key);
        }
        return ret_val;
    }

    /**
     * Attribute set method.
     */
    public synchronized Object putAttribute(String key, Object obj) {
        // The map is created on the first write only; until then getAttribute and removeAttribute
        // treat the null map as empty.
        if (this.attributes == null) {
            this.attributes = new HashMap();
        }
        // Returns the value previously stored under the key, or null; set_typedef passes this
        // through as the old typedef.
        return this.attributes.put(key, obj);
    }

    /**
     * Attribute clear method.
     */
    public synchronized Object removeAttribute(String key) {
        // Removing from a field that never had attributes does nothing and returns null; once
        // created, the map is kept even when it becomes empty.
        Object ret_val = null;
        if (this.attributes != null) {
            ret_val = this.attributes.remove(key);
        }
        return ret_val;
    }


    /**
     * Get a reference to the specification typedef.
     */
    public EmeraldSpecTypedef get_typedef() {
        // Reads the "typedef" attribute written by the typedef constructor or set_typedef; any
        // other class stored under that key makes this cast throw ClassCastException.
        return (EmeraldSpecTypedef)getAttribute("typedef");
    }

    /**
     * Set the typedef for this field, this also returns the previous typedef,
     * if one had existed.
     */
    public EmeraldSpecTypedef set_typedef(EmeraldSpecTypedef typedef) {
        // Passing null stores a null mapping rather than removing the key; the previous typedef,
        // if any, is returned.
        return (EmeraldSpecTypedef)putAttribute("typedef", typedef);
    }

    /**
     * Get the optional-field index,
     * -- this needs to be negative to be ignored.
     *    so, if float type, value will be truncated.
     */
    public int get_opt_index() {
        // -1 is the "no index" result, used when the attribute is absent or holds something other
        // than a Number. A Number is truncated by intValue, so a stored Double 3.7 gives 3.
        int ret_val = -1;
        Object obj = getAttribute("optIndex");
        if ((obj != null) && (obj instanceof Number)) {
            ret_val = ((Number)obj).intValue();
        }
        return ret_val;
    }

    /**
     * Set the optional-field index,
     *     if 0 <= index <= maxUshort then sets index,
     *     otherwise               -1 used, -- to get ignored.
     */
    public void set_opt_index(int index) {
        // Keeps the stored index within 0..API_USHORT_MAX; any index outside that range removes
        // the attribute, so get_opt_index then reports -1. For example, set_opt_index(-5) clears
        // it and set_opt_index(0) stores Integer 0.
        if ((index >= 0) && (index <= API_USHORT_MAX)) {
            putAttribute("optIndex", new Integer(index));
        } else {
            removeAttribute("optIndex");
        }
        return;
    }


    /**
     * Plain fields are never unions.
     */
    public boolean isUnion() {
        // Default for plain fields. toString appends ", Union" when a subclass override returns
        // true.
        return false;
    }

    /**
     * A plain field occurs exactly once. These bounds, isOptional, getRegex and clearRegex are
     * overridable defaults for subclasses.
     */
    public int low_count() {
        return 1;
    }
    public int high_count() {
        return 1;
    }

    /**
     * Plain fields report themselves as required.
     */
    public synchronized boolean isOptional() {
        return false;
    }
    /**
     * No pattern is attached to a plain field, so null is returned.
     */
    public synchronized Pattern getRegex() {
        return null;
    }
    /**
     * Has nothing to clear, matching getRegex, which holds no stored pattern.
     */
    public synchronized void clearRegex() {
    }


    /**
     * Implement comparison for this class.
     */
    protected int compareWithSameClass(Object o) {

        // Setup for early detection of -- malformations
        try {
            // Both sides are validated first, and checkValidity can rewrite a value (for example a
            // Vector into a typed array), so the comparisons below see canonical classes. This
            // method declares no checked exceptions, so a failure is rethrown unchecked. The
            // failing field's value may already have been cleared by the error helper.
            this.checkValidity();
        } catch (Throwable cause) {
            throw new EmeraldRuntimeExceptionInvalidField(
                   "checkValidity failure: " + this, cause
                   );
        }
        // o is cast directly, so an argument that is not an EmeraldMessageField throws
        // ClassCastException.
        EmeraldMessageField that = null;
        that = (EmeraldMessageField)o;
        try {
            that.checkValidity();
        } catch (Throwable cause) {
            throw new EmeraldRuntimeExceptionInvalidField(
                   "checkValidity failure: " + that, cause
                   );
        }

        // Names decide first. Equal references skip the block, distinct references go through
        // compareTo, and a null name sorts before any non-null name. For example, "a" against "b"
        // returns a negative value before presence or type is looked at.
        if (this.name != that.name) {
            if (this.name == null) {
                return -1;
            } else if (that.name == null) {
                return 1;
            } else {
                int retVal = this.name.compareTo(that.name);
                if (retVal != 0) {
                    return retVal;
                }
            }
        }

        // Order items:
        //    notPresent < isPresent
        //    empty < nonEmpty
        //    low-type < high-type
        //    values
        if (this.isPresent != that.isPresent) {
            // A present field sorts after an absent one, whatever their types or values.
            return (this.isPresent) ? 1 : -1;
        }
        // Type codes at or below zero form one lowest group: two of them compare equal without
        // looking at values, and either sorts before any positive type. Otherwise the lower code
        // sorts first, and within the same type a null value sorts before a non-null one.
        if (this.fType <= 0) {
            return (that.fType <= 0) ? 0 : -1;
        } else if (this.fType < that.fType) {
            return -1;
        } else if (this.fType > that.fType) {
            return 1;
        } else if (this.value == null) {
            return (that.value == null) ? 0 : -1;
        } else if (that.value == null) {
            return 1;
        }

        // Types numbered up to eTypeDouble are treated as scalar numbers and widened to double, so
        // Byte 3 and Short 3 of the same type compare equal. NaN is neither less nor greater than
        // anything, so a NaN value compares equal here.
        if (this.fType <= eTypeDouble) {
            double this_dbl = ((Number)this.value).doubleValue();
            double that_dbl = ((Number)that.value).doubleValue();
            if (this_dbl < that_dbl) {
                return -1;
            } else if (this_dbl > that_dbl) {
                return  1;
            } else {
                return 0;
            }
        }

        // -- first, check Comparable
        if (this.value instanceof Comparable) {
            // Any other value that implements Comparable, such as a String, decides through its
            // own compareTo, with that.value passed as the argument.
            Comparable comp = (Comparable)this.value;
            return comp.compareTo(that.value);
        }

        // -- otherwise we have arrays
        if (this.value instanceof Object[]) {
            // Object arrays compare by length first, so a shorter array always sorts first
            // whatever its contents. Arrays of equal length compare element by element, each
            // element cast to Comparable. For example, Integer arrays [1,5] and [1,3] return
            // positive at index 1.
            Object[] this_vec = (Object[])this.value;
            Object[] that_vec = (Object[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            } else if (this_vec.length > that_vec.length) {
                return 1;
            } else {
                for (int i = 0; i < this_vec.length; i++) {
                    Comparable comp = (Comparable)this_vec[i];
                    int chkVal = comp.compareTo(that_vec[i]);
                    if (chkVal != 0) {
                        return chkVal;
                    }
                }
            }
        } else if (this.value instanceof short[]) {
            // Primitive arrays follow the same rule: length first, then the first differing
            // element. For example, short [1,2] against [1,2,0] gives -1 from the length alone,
            // and [4,9] against [4,7] gives 1 at index 1.
            short[] this_vec = (short[])this.value;
            short[] that_vec = (short[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            } else if (this_vec.length > that_vec.length) {
                return 1;
            } else {
                for (int i = 0; i < this_vec.length; i++) {
                    if (this_vec[i] < that_vec[i]) {
                        return -1;
                    } else if (this_vec[i] > that_vec[i]) {
                        return 1;
                    }
                }
            }
        } else if (this.value instanceof int[]) {
            int[] this_vec = (int[])this.value;
            int[] that_vec = (int[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            } else if (this_vec.length > that_vec.length) {
                return 1;
            } else {
                for (int i = 0; i < this_vec.length; i++) {
                    if (this_vec[i] < that_vec[i]) {
                        return -1;
                    } else if (this_vec[i] > that_vec[i]) {
                        return 1;
                    }
                }
            }
        } else if (this.value instanceof long[]) {
            long[] this_vec = (long[])this.value;
            long[] that_vec = (long[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            } else if (this_vec.length > that_vec.length) {
                return 1;
            } else {
                for (int i = 0; i < this_vec.length; i++) {
                    if (this_vec[i] < that_vec[i]) {
                        return -1;
                    } else if (this_vec[i] > that_vec[i]) {
                        return 1;
                    }
                }
            }
        } else if (this.value instanceof float[]) {
            // Float elements are compared with < and >, so a NaN element never decides the order
            // and the loop moves on to the next element.
            float[] this_vec = (float[])this.value;
            float[] that_vec = (float[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            } else if (this_vec.length > that_vec.length) {
                return 1;
            } else {
                for (int i = 0; i < this_vec.length; i++) {
                    if (this_vec[i] < that_vec[i]) {
                        return -1;
                    } else if (this_vec[i] > that_vec[i]) {
                        return 1;
                    }
                }
            }
        } else if (this.value instanceof double[]) {
            double[] this_vec = (double[])this.value;
            double[] that_vec = (double[])that.value;
            if (this_vec.length < that_vec.length) {
                return -1;
            } else if (this_vec.length > that_vec.length) {
                return 1;
            } else {
                for (int i = 0; i < this_vec.length; i++) {
                    if (this_vec[i] < that_vec[i]) {
                        return -1;
                    } else if (this_vec[i] > that_vec[i]) {
                        return 1;
                    }
                }
            }
        } else {
            // A value that is not a scalar number, not Comparable and not one of the listed array
            // classes ends the comparison with an unchecked exception naming its class.
            throw new EmeraldRuntimeException(
                      "Unexpected value: " +
                       this.value.getClass().getName() + ": " +
                       this.value
                      );
        }

        // Reached only when the array lengths and every element match.
        return 0;
    }


    /**
     * Implement shallow copy and deep copy for EmeraldMessageField's
     *
     */
    public EmeraldMessageField shallowCopy() {
        // Goes through the value constructor, so the copy's value is validated and may be
        // converted. The value object is otherwise shared, and the attribute map is a new map
        // holding the same entries. Any failure, checked or unchecked, yields null instead of an
        // exception, so callers must test the result.
        EmeraldMessageField emf = null;
        try {
            emf = new EmeraldMessageField(this.name, this.fType, this.value);
            if (this.attributes != null) {
                emf.attributes = new HashMap(this.attributes);
            }
        } catch (Throwable t) {
            emf =  null;
        }
        return emf;
    }

    /**
     * Creates the empty shell that deepCopy fills in. Because it is protected, a subclass can
     * return an instance of its own type and still have deepCopy populate it.
     */
    protected EmeraldMessageField deepCopyFactory() {
        return new EmeraldMessageField(this.name, this.fType);
    }

    public EmeraldMessageField deepCopy() throws EmeraldException {
        EmeraldMessageField emf = deepCopyFactory();
        // The attribute map is new, but its entries, including any typedef, are shared with the
        // source.
        if (this.attributes != null) {
            emf.attributes = new HashMap(this.attributes);
        }
        if (this.value != null) {
            // Field arrays are copied recursively, with each child going through its own deepCopy,
            // so changes to a copied child never reach the original. A Collection of children
            // becomes a Vector, and an array becomes an EmeraldMessageField array.
            if (this.fType == eTypeFieldArray) {
                if (this.value instanceof Collection) {
                    Iterator iter = ((Collection)this.value).iterator();
                    Vector v2 = new Vector();
                    while (iter.hasNext()) {
                        EmeraldMessageField sub_emf = (EmeraldMessageField)iter.next();
                        v2.add(sub_emf.deepCopy());
                    }
                    emf.value = v2;
                } else if (this.value instanceof Object[]) {
                    Object[] o1 = (Object[])this.value;
                    EmeraldMessageField[] o2 = new EmeraldMessageField[o1.length];
                    for (int i = 0; i < o1.length; i++) {
                        EmeraldMessageField sub_emf = (EmeraldMessageField)o1[i];
                        o2[i] = sub_emf.deepCopy();
                    }
                    emf.value = o2;
                } else {
                    throw new EmeraldExceptionNotSupported(
                              "deepCopy of field-array value: " + this.value
                              );
                }
            } else if (this.fType >= eTypeFirstArray && this.fType < eTypeFirstDynamic) {
                if (this.value instanceof Collection) {
                    emf.value = new Vector((Collection)this.value);
                } else if (this.value instanceof Object[]) {
                    Object[] o1 = (Object[])this.value;
                    Object[] o2 = new Object[o1.length];
                    for (int i = 0; i < o1.length; i++) {
                        o2[i] = o1[i];
                    }
                    emf.value = o2;
                } else if (this.value instanceof EmeraldCharArray) {
                    emf.value = this.value;
                } else if (this.value instanceof byte[]) {
                    byte[] a1 = (byte[])this.value;
                    byte[] a2 = new byte[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof short[]) {
                    short[] a1 = (short[])this.value;
                    short[] a2 = new short[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof int[]) {
                    int[] a1 = (int[])this.value;
                    int[] a2 = new int[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof long[]) {
                    long[] a1 = (long[])this.value;
                    long[] a2 = new long[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof float[]) {
                    float[] a1 = (float[])this.value;
                    float[] a2 = new float[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else if (this.value instanceof double[]) {
                    double[] a1 = (double[])this.value;
                    double[] a2 = new double[a1.length];
                    for (int i = 0; i < a1.length; i++) {
                        a2[i] = a1[i];
                    }
                    emf.value = a2;
                } else {
                    throw new EmeraldExceptionNotSupported(
                              "deepCopy of " +
                              typeString() + " value: " + this.value
                              );
                }
            } else {
                // Non-array values are assigned by reference, so the source and the copy share one
                // value object.
                emf.value = this.value;
            }
            // Only reached with a non-null source value, so the copy is marked present; with a
            // null value the copy keeps the constructor's notPresent state. The copy is not run
            // through checkValidity.
            emf.isPresent = (this.value != null);
        }
        return emf;
    }


    /**
     * Set value and convert type as needed.
     *   If the type is unknown (-1), then type changes to the computed one.
     */
    public synchronized void setValue(Object value) throws EmeraldException {
        // isPresent comes only from nullness here, so passing null makes the field absent. The
        // value is stored before validation, so a rejected value is first written and then cleared
        // by the error helpers before the exception escapes.
        this.isPresent = (value != null);
        this.value = value;
        // Only an eTypeUnknown field adopts a type from its value; a field with any other type
        // keeps it, and the value must fit that type. For example, an unknown-typed field given
        // Float 1.5 becomes eTypeFloat.
        if (this.fType == eTypeUnknown) {
            if (value != null) {
                this.fType = GetTypeFromValue(value);
            }
        }
        // May replace the stored object with the canonical class for the type; for example,
        // Integer 5 on an eTypeChar field becomes Byte 5.
        checkValidity();
    }

    /**
     * Get the type from the value's type
     *     - best effort, since mapping is lossy
     */
    public static byte GetTypeFromValue(Object value) {
        // A pure type guess with no side effects; null maps to eTypeUnknown.
        if (value == null) {
            return eTypeUnknown;
        } else {
            byte retVal = eTypeUnknown;
            // Float and Double are tested before the general Number test, because they are Numbers
            // too and would otherwise be sized by their truncated long value.
            if (value instanceof Float) {
                retVal = eTypeFloat;
            } else if (value instanceof Double) {
                retVal = eTypeDouble;
            } else if (value instanceof Number) {
                // Integral numbers are sized by value, not by Java class. A non-negative value
                // strictly below API_UCHAR_MAX gives eTypeUchar, one strictly below API_USHORT_MAX
                // gives eTypeUshort, and anything larger gives eTypeUlong, so a value equal to a
                // max moves up one type. Negatives take the smallest signed type that holds them:
                // -5 gives eTypeChar, -1000 gives eTypeShort and -100000 gives eTypeLong.
                long long_value = ((Number)value).longValue();
                if (long_value >= 0) {
                    if (long_value < API_UCHAR_MAX) {
                        retVal = eTypeUchar;
                    } else if (long_value < API_USHORT_MAX) {
                        retVal = eTypeUshort;
                    } else {
                        retVal = eTypeUlong;
                    }
                } else {
                    if (long_value >= Byte.MIN_VALUE) {
                        retVal = eTypeChar;
                    } else if (long_value >= Short.MIN_VALUE) {
                        retVal = eTypeShort;
                    } else {
                        retVal = eTypeLong;
                    }
                }
            } else if ((value instanceof EmeraldTimeStamp) ||
                       (value instanceof Date)) {
                // java.util.Date shares the time stamp type, and InetAddress (below) shares the IP
                // type. checkValidity later passes these through EmeraldTimeStamp.Convert and the
                // EmeraldIPAddr constructor.
                retVal = eTypeTimeStamp;
            } else if ((value instanceof EmeraldIPAddr) ||
                       (value instanceof InetAddress)) {
                retVal = eTypeIPAddr;
            } else if (value instanceof EmeraldEtherAddr) {
                retVal = eTypeEthernetAddr;
            } else if (value instanceof EmeraldMessageField[]) {
                retVal = eTypeFieldArray;
            } else if ((value instanceof byte[])       ||
                       (value instanceof String)       ||
                       (value instanceof EmeraldCharArray)) {
                // String, byte[] and EmeraldCharArray all map to eTypeCharArray, which
                // checkValidity normalises to one EmeraldCharArray.
                retVal = eTypeCharArray;
            } else if (value instanceof short[]) {
                retVal = eTypeShortArray;
            } else if ((value instanceof int[])  ||
                       (value instanceof long[])) {
                // int[] and long[] both map to eTypeLongArray, whose canonical form in
                // checkValidity is int[]. A long[] is therefore rebuilt through getFieldVector,
                // with each element checked against the int range.
                retVal = eTypeLongArray;
            } else if (value instanceof float[]) {
                retVal = eTypeFloatArray;
            } else if (value instanceof double[]) {
                retVal = eTypeDoubleArray;
            } else if ((value instanceof EmeraldTimeStamp[]) ||
                       (value instanceof Date[])) {
                retVal = eTypeTimeStampArray;
            } else if ((value instanceof EmeraldIPAddr[]) ||
                       (value instanceof InetAddress[])) {
                retVal = eTypeIPAddrArray;
            } else if (value instanceof EmeraldEtherAddr[]) {
                retVal = eTypeEthernetAddrArray;
            } else if (value instanceof EmeraldCharArray[]) {
                retVal = eTypeMsgStringArray;
            } else if (value instanceof List) {
                // A List is classified by scanning its elements in order, skipping nulls and
                // stopping at the first decisive one. A child field makes the list a field array,
                // while a nested List stops the scan and leaves eTypeUnknown. Other elements are
                // classified recursively. For example, [null, "abc", 7] skips null, sees "abc" as
                // eTypeCharArray and returns eTypeMsgStringArray.
                List list = (List)value;
                for (int i = 0; i < list.size(); i++) {
                    Object element = list.get(i);
                    if (element != null) {
                        if (element instanceof EmeraldMessageField) {
                            retVal = eTypeFieldArray;
                            break;
                        } else if (element instanceof List) {
                            // Better not use this... ambiguous as to what field to use.
                            break;
                        } else {
                            retVal = GetTypeFromValue(element);
                            // A string-like element turns the list into a string-array type. Other
                            // array-typed elements give no answer, and the scan continues with the
                            // next element. A scalar element's own type is returned as is, so a
                            // list of Integers yields a scalar integral type.
                            if (retVal == eTypeCharArray) {
                                retVal = eTypeMsgStringArray;
                            } else if (retVal >= eTypeFirstArray) {
                                retVal = eTypeUnknown;
                            }
                            if (retVal != eTypeUnknown) {
                                break;
                            }
                        }
                    }
                }
            }
            return retVal;
        }
    }

    /**
     * Set value for type and value.
     */
    public synchronized void setValue(byte fType, Object value) throws EmeraldException {
        // Accepts codes from 0 up to and including eTypeFirstDynamic, and throws for anything else
        // except eTypeUnknown before the value is touched. Passing eTypeUnknown leaves the current
        // type in place rather than resetting it. The type changes before the value is set, so the
        // value is checked against the new type.
        if ((fType >= 0) && (fType <= eTypeFirstDynamic)) {
            this.fType = fType;
        } else if (fType != eTypeUnknown) {
            throw new EmeraldExceptionBadType("setValue()", this.name, fType);
        }
        setValue(value);
    }


    /**
     * Set/append a value to a element.
     */
    public synchronized void addFieldElement(Object element) throws EmeraldException {
        // Passes AppendElementIndex, so the element always goes on the end.
        setFieldElement(AppendElementIndex, element);
    }

    /**
     * Set a element in the vector,
     *     AppendElementIndex = -1,
     *             append to the vector,
     *     0 <= index, replace at index (must be in range),
     *             except for the special case where vector is nil, then we set
     *             value in codes slot 0.
     */
    public synchronized void setFieldElement(int index, Object element) throws EmeraldException {
        // Only array types (eTypeFirstArray up to but not including eTypeFirstDynamic) have
        // elements; any other type throws EmeraldExceptionNotVector. Each type branch converts the
        // element to that array's element class and applies the same index rule. -1 or index ==
        // length appends by building a copy one longer, 0..length-1 replaces in place, and index >
        // length throws.
        if ((this.fType >= eTypeFirstArray) && (this.fType < eTypeFirstDynamic)) {
            // Negative indexes other than AppendElementIndex are rejected; elementIndex always
            // throws, so execution never continues past it.
            if ((index < 0) && (index != AppendElementIndex)) {
                elementIndex("Invalid index", index);
            }
            if (this.fType == eTypeFieldArray) {
                if (element instanceof EmeraldMessageField) {
                    EmeraldMessageField emf = (EmeraldMessageField)element;
                    // The child is validated before it is stored, so a malformed child throws here
                    // and this field's array is left untouched.
                    emf.checkValidity(); // this may toss an exception.
                    // An empty field array takes index 0 or -1 and becomes a one-element array,
                    // and the first element marks the field present. Index 1 or more throws, since
                    // there is nothing to grow from.
                    if (this.value == null) {
                        if (index > 0) {
                            elementIndex("Index too large", index);
                        }
                        EmeraldMessageField[] emfVec = new EmeraldMessageField[1];
                        emfVec[0] = emf;
                        this.value = emfVec;
                        this.isPresent = (this.value != null);
                        return;
                    } else if (this.value instanceof EmeraldMessageField[]) {
                        EmeraldMessageField[] emfVec = (EmeraldMessageField[])this.value;
                        // For a length-2 array: index 2 or -1 builds a length-3 copy with the
                        // child in slot 2, index 1 overwrites slot 1 in the existing array, and
                        // index 3 throws "Index too large".
                        if (index > emfVec.length) {
                            elementIndex("Index too large", index);
                        } else if ((index < 0) || (index >= emfVec.length)) {
                            EmeraldMessageField[] newVec = new EmeraldMessageField[emfVec.length + 1];
                            for (int i = 0; i < emfVec.length; i++) {
                                newVec[i] = emfVec[i];
                            }
                            newVec[emfVec.length] = emf;
                            this.value = newVec;
                        } else {
                            emfVec[index] = emf;
                        }
                        // When value is held in some other form, such as a Vector left by
                        // getFieldVector, neither branch returns, and control drops to the Vector
                        // fallback at the end of the method.
                        return;
                    }
                } else {
                    // Field arrays refuse anything other than a child field.
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeCharArray) {
                // Integral array types take any Number, narrowed with longValue, so Double 2.9
                // arrives as 2. The per-type helper range-checks it and returns false only when
                // value is in a form it does not manage, which sends control to the Vector
                // fallback.
                if (element instanceof Number) {
                    long lval = ((Number)element).longValue();
                    if (setElement_CharArray(index, lval)) {
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeShortArray) {
                if (element instanceof Number) {
                    long lval = ((Number)element).longValue();
                    if (setElement_ShortArray(index, lval)) {
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeLongArray) {
                if (element instanceof Number) {
                    long lval = ((Number)element).longValue();
                    if (setElement_LongArray(index, lval)) {
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeUcharArray) {
                if (element instanceof Number) {
                    long lval = ((Number)element).longValue();
                    if (setElement_UcharArray(index, lval)) {
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeUshortArray) {
                if (element instanceof Number) {
                    long lval = ((Number)element).longValue();
                    if (setElement_UshortArray(index, lval)) {
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeUlongArray) {
                if (element instanceof Number) {
                    long lval = ((Number)element).longValue();
                    if (setElement_UlongArray(index, lval)) {
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeFloatArray) {
                if (element instanceof Number) {
                    // Float and double arrays accept any Number with no range check; the float
                    // branch narrows through floatValue.
                    float fval = ((Number)element).floatValue();
                    if (this.value == null) {
                        if (index > 0) {
                            elementIndex("Index too large", index);
                        }
                        float[] vec = new float[1];
                        vec[0] = fval;
                        this.value = vec;
                        this.isPresent = (this.value != null);
                        return;
                    } else if (this.value instanceof float[]) {
                        float[] vec = (float[])this.value;
                        if (index > vec.length) {
                            elementIndex("Index too large", index);
                        } else if ((index < 0) || (index >= vec.length)) {
                            float[] newVec = new float[vec.length + 1];
                            for (int i = 0; i < vec.length; i++) {
                                newVec[i] = vec[i];
                            }
                            newVec[vec.length] = fval;
                            this.value = newVec;
                        } else {
                            vec[index] = fval;
                        }
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeDoubleArray) {
                if (element instanceof Number) {
                    double dval = ((Number)element).doubleValue();
                    if (this.value == null) {
                        if (index > 0) {
                            elementIndex("Index too large", index);
                        }
                        double[] vec = new double[1];
                        vec[0] = dval;
                        this.value = vec;
                        this.isPresent = (this.value != null);
                        return;
                    } else if (this.value instanceof double[]) {
                        double[] vec = (double[])this.value;
                        if (index > vec.length) {
                            elementIndex("Index too large", index);
                        } else if ((index < 0) || (index >= vec.length)) {
                            double[] newVec = new double[vec.length + 1];
                            for (int i = 0; i < vec.length; i++) {
                                newVec[i] = vec[i];
                            }
                            newVec[vec.length] = dval;
                            this.value = newVec;
                        } else {
                            vec[index] = dval;
                        }
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeTimeStampArray) {
                // Time stamps go through EmeraldTimeStamp.Convert, and a null result is refused
                // with elementCast before value changes.
                EmeraldTimeStamp ets = EmeraldTimeStamp.Convert(element);
                if (ets == null) {
                    elementCast("Unable to convert", index, element);
                }
                if (this.value == null) {
                    if (index > 0) {
                        elementIndex("Index too large", index);
                    }
                    EmeraldTimeStamp[] vec = new EmeraldTimeStamp[1];
                    vec[0] = ets;
                    this.value = vec;
                    this.isPresent = (this.value != null);
                    return;
                } else if (this.value instanceof EmeraldTimeStamp[]) {
                    EmeraldTimeStamp[] vec = (EmeraldTimeStamp[])this.value;
                    if (index > vec.length) {
                        elementIndex("Index too large", index);
                    } else if ((index < 0) || (index >= vec.length)) {
                        EmeraldTimeStamp[] newVec = new EmeraldTimeStamp[vec.length + 1];
                        for (int i = 0; i < vec.length; i++) {
                            newVec[i] = vec[i];
                        }
                        newVec[vec.length] = ets;
                        this.value = newVec;
                    } else {
                        vec[index] = ets;
                    }
                    return;
                }
            } else if (this.fType == eTypeIPAddrArray) {
                // Elements that are not EmeraldIPAddr are wrapped by the EmeraldIPAddr
                // constructor, whose own exceptions propagate unchanged.
                if (!(element instanceof EmeraldIPAddr)) {
                    element = new EmeraldIPAddr(element);
                }
                if (this.value == null) {
                    if (index > 0) {
                        elementIndex("Index too large", index);
                    }
                    EmeraldIPAddr[] vec = new EmeraldIPAddr[1];
                    vec[0] = (EmeraldIPAddr)element;
                    this.value = vec;
                    this.isPresent = (this.value != null);
                    return;
                } else if (this.value instanceof EmeraldIPAddr[]) {
                    EmeraldIPAddr[] vec = (EmeraldIPAddr[])this.value;
                    if (index > vec.length) {
                        elementIndex("Index too large", index);
                    } else if ((index < 0) || (index >= vec.length)) {
                        EmeraldIPAddr[] newVec = new EmeraldIPAddr[vec.length + 1];
                        for (int i = 0; i < vec.length; i++) {
                            newVec[i] = vec[i];
                        }
                        newVec[vec.length] = (EmeraldIPAddr)element;
                        this.value = newVec;
                    } else {
                        vec[index] = (EmeraldIPAddr)element;
                    }
                    return;
                }
            } else if (this.fType == eTypeEthernetAddrArray) {
                // Ethernet addresses are not converted: only EmeraldEtherAddr instances are
                // accepted.
                if (element instanceof EmeraldEtherAddr) {
                    if (this.value == null) {
                        if (index > 0) {
                            elementIndex("Index too large", index);
                        }
                        EmeraldEtherAddr[] vec = new EmeraldEtherAddr[1];
                        vec[0] = (EmeraldEtherAddr)element;
                        this.value = vec;
                        this.isPresent = (this.value != null);
                        return;
                    } else if (this.value instanceof EmeraldEtherAddr[]) {
                        EmeraldEtherAddr[] vec = (EmeraldEtherAddr[])this.value;
                        if (index > vec.length) {
                            elementIndex("Index too large", index);
                        } else if ((index < 0) || (index >= vec.length)) {
                            EmeraldEtherAddr[] newVec = new EmeraldEtherAddr[vec.length + 1];
                            for (int i = 0; i < vec.length; i++) {
                                newVec[i] = vec[i];
                            }
                            newVec[vec.length] = (EmeraldEtherAddr)element;
                            this.value = newVec;
                        } else {
                            vec[index] = (EmeraldEtherAddr)element;
                        }
                        return;
                    }
                } else {
                    elementCast("Unknown element class", index, element);
                }
            } else if (this.fType == eTypeMsgStringArray) {
                // String and byte[] elements are wrapped in EmeraldCharArray first, so the stored
                // array holds a single class; any other non-EmeraldCharArray element is refused.
                if (element instanceof String) {
                    element = new EmeraldCharArray((String)element);
                } else if (element instanceof byte[]) {
                    element = new EmeraldCharArray((byte[])element);
                } else if (!(element instanceof EmeraldCharArray)) {
                    elementCast("Unknown element class", index, element);
                }
                if (this.value == null) {
                    if (index > 0) {
                        elementIndex("Index too large", index);
                    }
                    EmeraldCharArray[] vec = new EmeraldCharArray[1];
                    vec[0] = (EmeraldCharArray)element;
                    this.value = vec;
                    this.isPresent = (this.value != null);
                    return;
                } else if (this.value instanceof EmeraldCharArray[]) {
                    EmeraldCharArray[] vec = (EmeraldCharArray[])this.value;
                    if (index > vec.length) {
                        elementIndex("Index too large", index);
                    } else if ((index < 0) || (index >= vec.length)) {
                        EmeraldCharArray[] newVec = new EmeraldCharArray[vec.length + 1];
                        for (int i = 0; i < vec.length; i++) {
                            newVec[i] = vec[i];
                        }
                        newVec[vec.length] = (EmeraldCharArray)element;
                        this.value = newVec;
                    } else {
                        vec[index] = (EmeraldCharArray)element;
                    }
                    return;
                }
            } else {
                // Array types without a branch here throw rather than reach the Vector fallback.
                throw new EmeraldExceptionField("EMERALD exception: " +
                                                "setFieldElement, unimplemented type: " + this.fType,
                                                this.name);
            }
            // As last altertative, use Vector of Objects
            Vector v = getFieldVector();
            // Fallback for values in a form the typed branches do not manage. getFieldVector
            // yields the value as a Vector, and the element is stored as given, without
            // conversion, using the same index rules. The next checkValidity turns the Vector back
            // into the typed array.
            int v_len = v.size();
            if (index > v_len) {
                elementIndex("Index too large", index);
            } else if ((index < 0) || (index >= v_len)) {
                v.add(element);
            } else {
                v.set(index, element);
            }
            return; // all cases are now handled.
        } else {
            throw new EmeraldExceptionNotVector("setFieldElement", this.name);
        }
    }

    /**
     * Append an integral element to the vector.
     */
    public synchronized void addFieldElement(long element) throws EmeraldException {
        // Appends through the long overload, which stores straight into a primitive array when the
        // value is held as one.
        setFieldElement(AppendElementIndex, element);
    }

    /**
     * Set an integral element in the vector.
     *     If the array is not held as a primitive array, then just
     *     go with Long objects.
     */
    public synchronized void setFieldElement(int index, long lval) throws EmeraldException {
        // Same type and index checks as the Object overload, but only the integral array types
        // proceed; float, double and other array types are refused with elementCast.
        if ((this.fType >= eTypeFirstArray) && (this.fType < eTypeFirstDynamic)) {
            if ((index < 0) && (index != AppendElementIndex)) {
                elementIndex("Invalid index", index);
            }
            // Each helper checks the range for its type and then writes into the primitive array;
            // a false result means value is held in another form.
            if (this.fType == eTypeCharArray) {
                if (setElement_CharArray(index, lval)) {
                    return;
                }
            } else if (this.fType == eTypeShortArray) {
                if (setElement_ShortArray(index, lval)) {
                    return;
                }
            } else if (this.fType == eTypeLongArray) {
                if (setElement_LongArray(index, lval)) {
                    return;
                }
            } else if (this.fType == eTypeUcharArray) {
                if (setElement_UcharArray(index, lval)) {
                    return;
                }
            } else if (this.fType == eTypeUshortArray) {
                if (setElement_UshortArray(index, lval)) {
                    return;
                }
            } else if (this.fType == eTypeUlongArray) {
                if (setElement_UlongArray(index, lval)) {
                    return;
                }
            } else {
                elementCast("Not integral field type, lval=" + lval, index);
            }
            // Reached only when a helper returned false. The value is boxed and sent through the
            // Object overload, which calls the same helper, gets false again and ends in the
            // Vector fallback. For example, an eTypeShortArray field whose value is a Vector ends
            // up with a Long added to that Vector.
            setFieldElement(index, new Long(lval));
            return; // all cases are now handled.
        } else {
            throw new EmeraldExceptionNotVector("setFieldElement", this.name);
        }
    }


    /**
     * Get the vector size, 0 if there is no value.
     */
    public synchronized int getFieldVectorLen() throws EmeraldException {
        // Returns 0 for an absent array value rather than throwing; non-array types throw. The
        // length comes from whichever container value holds now, so an EmeraldCharArray reports
        // its byte count and a String its char count.
        int retVal = 0;
        if ((this.fType >= eTypeFirstArray) && (this.fType < eTypeFirstDynamic)) {
            if (this.value != null) {
                if (this.value instanceof Object[]) {
                    retVal = ((Object[])this.value).length;
                } else if (this.value instanceof byte[]) {
                    retVal = ((byte[])this.value).length;
                } else if (this.value instanceof short[]) {
                    retVal = ((short[])this.value).length;
                } else if (this.value instanceof int[]) {
                    retVal = ((int[])this.value).length;
                } else if (this.value instanceof long[]) {
                    retVal = ((long[])this.value).length;
                } else if (this.value instanceof float[]) {
                    retVal = ((float[])this.value).length;
                } else if (this.value instanceof double[]) {
                    retVal = ((double[])this.value).length;
                } else if (this.value instanceof EmeraldCharArray) {
                    retVal = ((EmeraldCharArray)this.value).array.length;
                } else if (this.value instanceof Collection) {
                    retVal = ((Collection)this.value).size();
                } else if (this.value instanceof String) {
                    retVal = ((String)this.value).length();
                } else if (this.value instanceof String[]) {
                    retVal = ((String[])this.value).length;
                } else {
                    throw new EmeraldExceptionNotSupported("Array-type not supported: " + this.value);
                }
            }
        } else {
            throw new EmeraldExceptionNotVector("getFieldVector", this.name);
        }
        return retVal;
    }


    /**
     * Get MessageFieldElement at given index
     */
    public synchronized EmeraldMessageField getMessageFieldElement(int index) throws EmeraldException {
        // Only field arrays can be indexed here. An absent value throws through elementIndex with
        // size 0 for any index, and an index at or past the end throws EmeraldExceptionIndexError.
        // A negative index reaches List.get or the array access and raises the Java runtime's own
        // index exception.
        EmeraldMessageField retVal = null;
        if (this.fType != eTypeFieldArray) {
            throw new EmeraldExceptionNotVector("getMessageFieldElement", this.name);
        } else if (this.value == null) {
            elementIndex("Invalid index, size=0", index);

        } else if (this.value instanceof List) {
            List list = (List)this.value;
            if (index >= list.size()) {
                elementIndex("Invalid index, size=" + list.size(), index);
            }
            retVal = (EmeraldMessageField)list.get(index);
        } else if (this.value instanceof Object[]) {
            Object[] o_array = (Object[])this.value;
            if (index >= o_array.length) {
                elementIndex("Invalid index, size=" + o_array.length, index);
            }
            retVal = (EmeraldMessageField)o_array[index];
        } else {
            throw new EmeraldExceptionNotSupported("Unsupported Field array value: " + this.value);
        }
        return retVal;
    }


    /**
     * Get Field Iterator
     */
    public synchronized ReadOnlyIterator fieldIterator() throws EmeraldException {
        // Requires a field array whose value is a Collection or an array. A null value matches
        // neither test and throws EmeraldExceptionNotSupported, so an absent field array can't be
        // iterated.
        ReadOnlyIterator ret_val = null;
        if (this.fType != eTypeFieldArray) {
            throw new EmeraldExceptionNotVector("getMessageFieldElement", this.name);
        } else if (this.value instanceof Collection) {
            ret_val = new ReadOnlyIterator((Collection)this.value);
        } else if (this.value instanceof Object[]) {
            ret_val = new ReadOnlyIterator((Object[])this.value);
        } else {
            throw new EmeraldExceptionNotSupported("Unsupported Field array value: " + this.value);
        }
        return ret_val;
    }

    /**
     * Get Named MessageField Vector
     */
    public synchronized Vector fieldVector(String name) throws EmeraldException {
        // Collects the direct children (no recursion) whose name equals the argument, in stored
        // order. The result is null, not an empty Vector, when nothing matches or the field has no
        // value, so callers must check for null.
        if (this.fType != eTypeFieldArray) {
            throw new EmeraldExceptionNotVector("getMessageFieldElement", name);
        } else {
            Vector ret_val = null;
            if (this.value != null) {
                if (this.value instanceof Collection) {
                    Iterator iter = ((Collection)this.value).iterator();
                    while (iter.hasNext()) {
                        EmeraldMessageField emf = (EmeraldMessageField)iter.next();
                        if (emf.name.equals(name)) {
                            if (ret_val == null) {
                                ret_val = new Vector();
                            }
                            ret_val.add(emf);
                        }
                    }
                } else if (this.value instanceof Object[]) {
                    Object[] vec = (Object[])this.value;
                    for (int i = 0; i < vec.length; i++) {
                        EmeraldMessageField emf = (EmeraldMessageField)vec[i];
                        if (emf.name.equals(name)) {
                            if (ret_val == null) {
                                ret_val = new Vector();
                            }
                            ret_val.add(emf);
                        }
                    }
                } else {
                    throw new EmeraldExceptionNotSupported("Unsupported Field array value: " + this.value);
                }
            }
            return ret_val;
        }
    }

    /**
     * Get Named MessageField Iterator
     */
    public synchronized ReadOnlyIterator fieldIterator(String name) throws EmeraldException {
        // Wraps the result of fieldVector, which is null when nothing matches.
        return new ReadOnlyIterator(fieldVector(name));
    }

    /**
     * Return num copies.
     */
    public synchronized EmeraldMessageField[] getDupedFields(int num) throws EmeraldException {
        // Requires a non-empty field array. Builds num independent copies through replicantCopy
        // and tags copy i with optional index i. A copy whose i exceeds API_USHORT_MAX has the
        // index attribute removed instead, and num 0 gives an empty array.
        EmeraldMessageField[] retVal = null;
        if (this.fType != eTypeFieldArray) {
            throw new EmeraldExceptionNotVector("getDupedFields", this.name);
        } else if (this.value == null) {
            throw new EmeraldExceptionField("Duped fields on empty vector.", this.name);
        } else {
            retVal = new EmeraldMessageField[num];
            for (int i = 0; i < num; i++) {
                retVal[i] = replicantCopy();
                retVal[i].set_opt_index(i); // each copy is for i-th mesages
            }
        }
        return retVal;
    }

    /**
     * Copy hook used by getDupedFields; by default it is a full deepCopy, and a subclass can
     * override it.
     */
    public EmeraldMessageField replicantCopy() throws EmeraldException {
        return deepCopy();
    }

    /**
     * Can replace any element with list of elements of length possibly different
     *     than 1.
     */
    public synchronized void replaceElement(int index, Object[] list) throws EmeraldException {
        // Replaces the child at index with zero or more children: a null or empty list deletes it,
        // one element substitutes it, and further elements are inserted right after it. Like
        // getMessageFieldElement, it needs a field array with a value and an index below the
        // current size.
        if (this.fType != eTypeFieldArray) {
            throw new EmeraldExceptionNotVector("getDupedFields", this.name);
        } else if (this.value == null) {
            elementIndex("Invalid index, size=0", index);
        } else {
            int num_list = 0;
            if (list != null) {
                num_list = list.length;
            }
            if (this.value instanceof List) {
                List vec = (List)this.value;
                if (index >= vec.size()) {
                    elementIndex("Invalid index, size=" + vec.size(), index);
                }
                // The List form edits in place. An empty list removes the slot; otherwise the slot
                // takes list[0], and list[1..] are inserted at index+1, index+2 and so on,
                // shifting later children right.
                if (num_list == 0) {
                    vec.remove(index);
                } else {
                    vec.set(index, list[0]);
                    for (int i = 1; i < list.length; i++) {
                        vec.add((index + i), list[i]);
                    }
                }
            } else if (this.value instanceof Object[]) {
                Object[] f_array = (Object[])this.value;
                if (index >= f_array.length) {
                    elementIndex("Invalid index, size=" + f_array.length, index);
                }
                // The array form builds a new array of length old + n - 1. For example, length 4,
                // index 1 and three new children give length 6: slot 0 is copied, the new children
                // fill 1..3, and num_list drops to 2, so old slots 2 and 3 land at 4 and 5. With n
                // = 0 the length is 3, and every later slot shifts down one.
                EmeraldMessageField[] new_array = new EmeraldMessageField[f_array.length + num_list - 1];
                for (int i = 0; i < index; i++) {
                    new_array[i] = (EmeraldMessageField)f_array[i];
                }
                for (int i = 0; i < num_list; i++) {
                    new_array[index + i] = (EmeraldMessageField)list[i];
                }
                num_list--;
                for (int i = index + 1; i < f_array.length; i++) {
                    new_array[num_list + i] = (EmeraldMessageField)f_array[i];
                }
                this.value = new_array;
            } else {
                throw new EmeraldExceptionNotSupported("Unsupported Field array value: " + this.value);
            }
        }
    }


    /**
     * get a vector for an emerald field vector.
     */
    public synchronized Vector getFieldVector() throws EmeraldException {
        // Turns an array value into a java.util.Vector and usually stores it back into value, so
        // the field then holds a Vector until checkValidity converts it to the typed array again.
        // A null value becomes a new empty Vector, and the field is marked present.
        Vector retVal = null;
        if ((this.fType >= eTypeFirstArray) && (this.fType < eTypeFirstDynamic)) {
            if (this.value == null) {
                this.value = new Vector();
                this.isPresent = (this.value != null);
            }
            // An existing Vector is returned live, so adding to it changes the field. Any other
            // Collection is copied into a new Vector that is not stored back, so changes to that
            // copy do not reach value.
            if (this.value instanceof Vector) {
                retVal = (Vector)this.value;
            } else if (this.value instanceof Collection) {
                retVal = new Vector((Collection)this.value); 
            } else {
                // Arrays are unpacked element by element, with primitives boxed (byte to Byte, int
                // to Integer and so on), and the new Vector replaces the array in value. Any other
                // class, EmeraldCharArray included, throws EmeraldExceptionNotSupported.
                retVal = new Vector();
                if (this.value instanceof Object[]) {
                    Object[] o_array = (Object[])this.value;
                    for (int i = 0; i < o_array.length; i++) {
                        retVal.add(o_array[i]);
                    }
                } else if (this.value instanceof byte[]) {
                    byte[] a = (byte[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        retVal.add(new Byte(a[i]));
                    }
                } else if (this.value instanceof short[]) {
                    short[] a = (short[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        retVal.add(new Short(a[i]));
                    }
                } else if (this.value instanceof int[]) {
                    int[] a = (int[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        retVal.add(new Integer(a[i]));
                    }
                } else if (this.value instanceof long[]) {
                    long[] a = (long[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        retVal.add(new Long(a[i]));
                    }
                } else if (this.value instanceof float[]) {
                    float[] a = (float[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        retVal.add(new Float(a[i]));
                    }
                } else if (this.value instanceof double[]) {
                    double[] a = (double[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        retVal.add(new Double(a[i]));
                    }
                } else {
                    throw new EmeraldExceptionNotSupported("Not able to convert to Vector: " + this.value);
                }
                this.value = retVal;
            }
        } else {
            throw new EmeraldExceptionNotVector("getFieldVector", this.name);
        }
        return retVal;
    }

    /**
     * Convert the value to the given type.
     */
    public synchronized boolean convert(byte new_fType) {
        // Returns true when the type is already new_fType, or when value is null, in which case
        // only fType changes, with no range check on the code. Otherwise it succeeds only for the
        // listed cases: a Number into a scalar numeric type or a one-element numeric array, or a
        // time stamp, IP or ethernet address into a one-element array of its kind.
        boolean ret_val = true;
        if (this.fType != new_fType) {
            if (this.value == null) {
                this.fType = new_fType;
            } else {
                try {
                    // The current value is validated first, so the class tests below see its
                    // canonical form. If that validation throws, the catch returns false, and the
                    // error helper may already have cleared the value.
                    checkValidity(true); // here we mark all conversions as invalid
                    ret_val = false;     // ..to avoid falsely changing fType
                    if (this.value instanceof Number) {
                        Number num = (Number)this.value;
                        // Each integral target uses the same range and storage class as
                        // checkValidity: eTypeChar as Byte, eTypeShort as Short, eTypeLong as
                        // Integer, eTypeUchar as Short, eTypeUshort as Integer, eTypeUlong as
                        // Long. Out of range leaves value and type unchanged and returns false;
                        // for example, Integer 300 to eTypeChar fails because 300 > 127.
                        if (new_fType == eTypeChar) {
                            long lval = num.longValue();
                            if ((Byte.MIN_VALUE <= lval) && (lval <= Byte.MAX_VALUE)) {
                                this.value = new Byte((byte)lval);
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeShort) {
                            long lval = num.longValue();
                            if ((Short.MIN_VALUE <= lval) && (lval <= Short.MAX_VALUE)) {
                                this.value = new Short((short)lval);
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeLong) {
                            long lval = num.longValue();
                            if ((Integer.MIN_VALUE <= lval) && (lval <= Integer.MAX_VALUE)) {
                                this.value = new Integer((int)lval);
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeUchar) {
                            long lval = num.longValue();
                            if ((0 <= lval) && (lval <= API_UCHAR_MAX)) {
                                this.value = new Short((short)lval);
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeUshort) {
                            long lval = num.longValue();
                            if ((0 <= lval) && (lval <= API_USHORT_MAX)) {
                                this.value = new Integer((int)lval);
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeUlong) {
                            long lval = num.longValue();
                            if ((0 <= lval) && (lval <= API_ULONG_MAX)) {
                                this.value = new Long(lval);
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeFloat) {
                            // Floating targets never fail on range, though a large Long converted
                            // this way may lose precision.
                            this.value = new Float(num.floatValue());
                            ret_val = true;
                        } else if (new_fType == eTypeDouble) {
                            this.value = new Double(num.doubleValue());
                            ret_val = true;
                        } else if (new_fType == eTypeCharArray) {
                            // Array targets wrap the single number in a one-element array of the
                            // canonical element class, and eTypeCharArray wraps one byte in an
                            // EmeraldCharArray. For example, Integer 5 to eTypeShortArray becomes
                            // short[]{5}.
                            long lval = num.longValue();
                            if ((Byte.MIN_VALUE <= lval) && (lval <= Byte.MAX_VALUE)) {
                                byte[] array = new byte[1];
                                array[0] = (byte)lval;
                                this.value = new EmeraldCharArray(array);
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeShortArray) {
                            long lval = num.longValue();
                            if ((Short.MIN_VALUE <= lval) && (lval <= Short.MAX_VALUE)) {
                                short[] array = new short[1];
                                array[0] = (short)lval;
                                this.value = array;
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeLongArray) {
                            long lval = num.longValue();
                            if ((Integer.MIN_VALUE <= lval) && (lval <= Integer.MAX_VALUE)) {
                                int[] array = new int[1];
                                array[0] = (int)lval;
                                this.value = array;
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeUcharArray) {
                            long lval = num.longValue();
                            if ((0 <= lval) && (lval <= API_UCHAR_MAX)) {
                                short[] array = new short[1];
                                array[0] = (short)lval;
                                this.value = array;
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeUshortArray) {
                            long lval = num.longValue();
                            if ((0 <= lval) && (lval <= API_USHORT_MAX)) {
                                int[] array = new int[1];
                                array[0] = (int)lval;
                                this.value = array;
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeUlongArray) {
                            long lval = num.longValue();
                            if ((0 <= lval) && (lval <= API_ULONG_MAX)) {
                                long[] array = new long[1];
                                array[0] = lval;
                                this.value = array;
                                ret_val = true;
                            }
                        } else if (new_fType == eTypeFloatArray) {
                            float[] array = new float[1];
                            array[0] = num.floatValue();
                            this.value = array;
                            ret_val = true;
                        } else if (new_fType == eTypeDoubleArray) {
                            double[] array = new double[1];
                            array[0] = num.doubleValue();
                            this.value = array;
                            ret_val = true;
                        }
                    } else if ((this.fType == eTypeTimeStamp) &&
                               (new_fType == eTypeTimeStampArray)) {
                        // Non-numeric values convert only from the matching scalar type to its
                        // one-element array; any other pairing, such as a Number to
                        // eTypeTimeStamp, leaves ret_val false.
                        EmeraldTimeStamp[] array = new EmeraldTimeStamp[1];
                        array[0] = EmeraldTimeStamp.Convert(this.value);
                        this.value = array;
                        ret_val = true;
                    } else if ((this.fType == eTypeIPAddr) &&
                               (new_fType == eTypeIPAddrArray)) {
                        EmeraldIPAddr[] array = new EmeraldIPAddr[1];
                        array[0] = (EmeraldIPAddr)this.value;
                        this.value = array;
                        ret_val = true;
                    } else if ((this.fType == eTypeEthernetAddr) &&
                               (new_fType == eTypeEthernetAddrArray)) {
                        EmeraldEtherAddr[] array = new EmeraldEtherAddr[1];
                        array[0] = (EmeraldEtherAddr)this.value;
                        this.value = array;
                        ret_val = true;
                    }
                    // fType changes only after a successful conversion, and the field is then
                    // validated under the new type. If that second check throws, the catch reports
                    // false while the new fType stays set.
                    if (ret_val) {
                        this.fType = new_fType;
                        checkValidity(true); // here we either get a valid value...
                    }                        // or one still marked invalid.
                } catch (Throwable t) {
                    // Any exception, checked or unchecked, becomes a false result, so convert
                    // never throws.
                    ret_val = false;
                }
            }
        }
        return ret_val;
    }

    /**
     * Check validity of value and type.
     *     -- convert the class of the value where possible to keep it
     *        consistent with the type.
     * Else throw an exception, clearing the value.
     */
    public synchronized void checkValidity() throws EmeraldException {
        // Full validation, including recursion into child fields.
        checkValidity(true);
    }

    public synchronized void checkValidity(boolean deep) throws EmeraldException {
        // A type code outside 0..eTypeFirstDynamic-1 is replaced by eTypeNone and reported through
        // fieldError, which also clears value and isPresent before throwing.
        if ((this.fType < 0) || (this.fType >= eTypeFirstDynamic)) {
            byte badFieldType = this.fType;
            this.fType = eTypeNone; // as "none" type, value will have to set again.
            fieldError("EMERALD exception: Invalid field type: " +
                       badFieldType + " switching to eTypeNone.");
        }
        // Note: if present, value must be appropriate for this type.
        if (this.isPresent) {
            // A present field may hold null only when its type is eTypeNone.
            if ((this.value == null) && (this.fType != eTypeNone)) {
                fieldTypeError("isPresent with null value");
            }
            // Signed scalars keep their canonical class as is; any other Number is range-checked
            // and narrowed. For example, Integer 5 on eTypeChar becomes Byte 5, while Integer 200
            // fails because 200 > 127, and the value is cleared before the exception. eTypeLong is
            // held as Integer.
            if (this.fType == eTypeChar) {
                if (!(this.value instanceof Byte)) {
                    if (this.value instanceof Number) {
                        long lval = ((Number)this.value).longValue();
                        if ((lval < Byte.MIN_VALUE) || (lval > Byte.MAX_VALUE)) {
                            valueCast("Value out of range: " + lval);
                        }
                        this.value = new Byte((byte)lval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (this.fType == eTypeShort) {
                if (!(this.value instanceof Short)) {
                    if (this.value instanceof Number) {
                        long lval = ((Number)this.value).longValue();
                        if ((lval < Short.MIN_VALUE) || (lval > Short.MAX_VALUE)) {
                            valueCast("Value out of range: " + lval);
                        }
                        this.value = new Short((short)lval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (this.fType == eTypeLong) {
                if (!(this.value instanceof Integer)) {
                    if (this.value instanceof Number) {
                        long lval = ((Number)this.value).longValue();
                        if ((lval < Integer.MIN_VALUE) || (lval > Integer.MAX_VALUE)) {
                            valueCast("Value out of range: " + lval);
                        }
                        this.value = new Integer((int)lval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (this.fType == eTypeUchar) {
                // Unsigned scalars are range-checked against 0..their API_*_MAX even when already
                // in canonical class; they are stored as Short for eTypeUchar, Integer for
                // eTypeUshort and Long for eTypeUlong. A negative value always fails.
                if (this.value instanceof Number) {
                    long lval = ((Number)this.value).longValue();
                    if ((lval < 0) || (lval > API_UCHAR_MAX)) {
                        valueCast("Value out of range: " + lval);
                    }
                    if (!(this.value instanceof Short)) {
                        this.value = new Short((short)lval);
                    }
                } else {
                    valueCast("Unknown value class");
                }
            } else if (this.fType == eTypeUshort) {
                if (this.value instanceof Number) {
                    long lval = ((Number)this.value).longValue();
                    if ((lval < 0) || (lval > API_USHORT_MAX)) {
                        valueCast("Value out of range: " + lval);
                    }
                    if (!(this.value instanceof Integer)) {
                        this.value = new Integer((int)lval);
                    }
                } else {
                    valueCast("Unknown value class");
                }
            } else if (this.fType == eTypeUlong) {
                if (this.value instanceof Number) {
                    long lval = ((Number)this.value).longValue();
                    if ((lval < 0) || (lval > API_ULONG_MAX)) {
                        valueCast("Value out of range: " + lval);
                    }
                    if (!(this.value instanceof Long)) {
                        this.value = new Long(lval);
                    }
                } else {
                    valueCast("Unknown value class");
                }
            } else if (this.fType == eTypeFloat) {
                // Float and double accept any Number through floatValue or doubleValue, with no
                // range check.
                if (!(this.value instanceof Float)) {
                    if (this.value instanceof Number) {
                        float fval = ((Number)this.value).floatValue();
                        this.value = new Float(fval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (this.fType == eTypeDouble) {
                if (!(this.value instanceof Double)) {
                    if (this.value instanceof Number) {
                        double fval = ((Number)this.value).doubleValue();
                        this.value = new Double(fval);
                    } else {
                        valueCast("Unknown value class");
                    }
                }
            } else if (this.fType == eTypeTimeStamp) {
                // Time stamps are always replaced by the result of EmeraldTimeStamp.Convert, even
                // when already an EmeraldTimeStamp, and a null result is refused.
                Object cvt = EmeraldTimeStamp.Convert(this.value);
                if (cvt != null) {
                    this.value = cvt;
                } else {
                    valueCast("Unable to convert");
                }
            } else if (this.fType == eTypeIPAddr) {
                // IP addresses are wrapped by the EmeraldIPAddr constructor, whose own exceptions
                // propagate without value being cleared.
                if (!(this.value instanceof EmeraldIPAddr)) {
                    this.value = new EmeraldIPAddr(this.value);
                }
            } else if (this.fType == eTypeEthernetAddr) {
                // Ethernet addresses are not converted; only EmeraldEtherAddr is accepted.
                if (!(this.value instanceof EmeraldEtherAddr)) {
                    valueCast("Unknown value class"); 
                }
            } else if (this.fType == eTypeFieldArray) {
                // A field array already in array form is kept. When deep is set, each child is
                // validated, recursing through nested arrays, and a failing child throws out of
                // this call.
                if (this.value instanceof EmeraldMessageField[]) {
                    EmeraldMessageField[] emfVec = (EmeraldMessageField[])this.value;
                    if (deep) {
                        // Recursively check each validity
                        for (int i = 0; i < emfVec.length; i++) {
                            emfVec[i].checkValidity();
                        }
                    }
                } else {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    // Any other container is flattened by getFieldVector and copied into a new
                    // EmeraldMessageField array. Each entry must be a child field; an entry of
                    // another class throws and clears this field's value.
                    int v_len = v.size();
                    EmeraldMessageField[] a = new EmeraldMessageField[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldMessageField) {
                            EmeraldMessageField emf = (EmeraldMessageField)o;
                            if (deep) {
                                // Recursively check each entry in array's validity
                                emf.checkValidity();
                            }
                            a[i] = emf;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeCharArray) {
                // Char arrays end up as one EmeraldCharArray, whether given as a String or a
                // byte[].
                if (this.value instanceof String) {
                    this.value = new EmeraldCharArray((String)this.value);
                } else if (this.value instanceof byte[]) {
                    this.value = new EmeraldCharArray((byte[])this.value);
                } else if (!(this.value instanceof EmeraldCharArray)) {
                    valueCast("Unknown value class");
                }
            } else if (this.fType == eTypeShortArray) {
                // The remaining array types share one pattern. The canonical array is kept;
                // anything else is flattened with getFieldVector and rebuilt element by element
                // under the scalar type's range rules. For example, for eTypeShortArray a Vector
                // of Integer 1 and Long 2 becomes short[]{1, 2}, and Long 40000 would fail because
                // 40000 > 32767.
                if (!(this.value instanceof short[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    short[] a = new short[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if ((lval < Short.MIN_VALUE) || (lval > Short.MAX_VALUE)) {
                                valueCast("Value[" + i + "] out of range: " + lval, o);
                            }
                            a[i] = (short)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeLongArray) {
                // eTypeLongArray is held as int[]. A long[] is not canonical here, so it is
                // rebuilt with each element checked against the int range.
                if (!(this.value instanceof int[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    int[] a = new int[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if ((lval < Integer.MIN_VALUE) || (lval > Integer.MAX_VALUE)) {
                                valueCast("Value[" + i + "] out of range: " + lval);
                            }
                            a[i] = (int)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeUcharArray) {
                // For unsigned char arrays, an existing short[] is only range-checked and kept,
                // and a byte[] is read as unsigned bytes.
                if (this.value instanceof short[]) {
                    // In this case, we check that values are all in range.
                    short[] a = (short[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        if ((a[i] < 0) || (a[i] > API_UCHAR_MAX)) {
                            valueCast("Value[" + i + "] out of range: " + a[i]);
                        }
                    }
                } else if (this.value instanceof byte[]) {
                    // In this case, we convert the bytes to unsigned shorts.
                    byte[] v_in = (byte[])this.value;
                    short[] v_out = new short[v_in.length];
                    for (int i = 0; i < v_in.length; i++) {
                        // For example, byte -1 becomes 255 and byte 127 stays 127. Results always
                        // lie in 0..255 and are not compared with API_UCHAR_MAX.
                        v_out[i] = (short)(v_in[i] & 0xff); // mask off sign extension
                    }
                    this.value = v_out;
                } else {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    short[] a = new short[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if ((lval < 0) || (lval > API_UCHAR_MAX)) {
                                valueCast("Value[" + i + "] out of range: " + lval, o);
                            }
                            a[i] = (short)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeUshortArray) {
                // Unsigned short arrays are held as int[] and checked against 0..API_USHORT_MAX
                // when already in that form.
                if (this.value instanceof int[]) {
                    // In this case, we check that values are all in range.
                    int[] a = (int[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        if ((a[i] < 0) || (a[i] > API_USHORT_MAX)) {
                            valueCast("Value[" + i + "] out of range: " + a[i]);
                        }
                    }
                } else {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    int[] a = new int[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if ((lval < 0) || (lval > API_USHORT_MAX)) {
                                valueCast("Value[" + i + "] out of range: " + lval, o);
                            }
                            a[i] = (int)lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeUlongArray) {
                // Unsigned long arrays are held as long[], so any negative element fails.
                if (this.value instanceof long[]) {
                    // In this case, we check that values are all in range.
                    long[] a = (long[])this.value;
                    for (int i = 0; i < a.length; i++) {
                        if ((a[i] < 0) || (a[i] > API_ULONG_MAX)) {
                            valueCast("Value[" + i + "] out of range: " + a[i]);
                        }
                    }
                } else {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    long[] a = new long[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            long lval = ((Number)o).longValue();
                            if ((lval < 0) || (lval > API_ULONG_MAX)) {
                                valueCast("Value[" + i + "] out of range: " + lval, o);
                            }
                            a[i] = lval;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeFloatArray) {
                // Float and double arrays convert any Number elements, with no range checks.
                if (!(this.value instanceof float[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    float[] a = new float[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            a[i] = ((Number)o).floatValue();
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeDoubleArray) {
                if (!(this.value instanceof double[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    double[] a = new double[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof Number) {
                            a[i] = ((Number)o).doubleValue();
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeTimeStampArray) {
                // Each time stamp element goes through EmeraldTimeStamp.Convert, and a null result
                // fails for that index.
                if (!(this.value instanceof EmeraldTimeStamp[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldTimeStamp[] a = new EmeraldTimeStamp[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        EmeraldTimeStamp ets = EmeraldTimeStamp.Convert(o);
                        if (ets != null) {
                            a[i] = ets;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeIPAddrArray) {
                // IP address elements that are not EmeraldIPAddr are wrapped by its constructor,
                // so no element fails with a class error here.
                if (!(this.value instanceof EmeraldIPAddr[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldIPAddr[] a = new EmeraldIPAddr[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldIPAddr) {
                            a[i] = (EmeraldIPAddr)o;
                        } else {
                            a[i] = new EmeraldIPAddr(o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeEthernetAddrArray) {
                // Ethernet elements must already be EmeraldEtherAddr.
                if (!(this.value instanceof EmeraldEtherAddr[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldEtherAddr[] a = new EmeraldEtherAddr[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldEtherAddr) {
                            a[i] = (EmeraldEtherAddr)o;
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            } else if (this.fType == eTypeMsgStringArray) {
                // String array elements may be EmeraldCharArray, String or byte[]; the last two
                // are wrapped in EmeraldCharArray.
                if (!(this.value instanceof EmeraldCharArray[])) {
                    // In this case, we take the vector, and convert it to an array.
                    Vector v = getFieldVector();
                    int v_len = v.size();
                    EmeraldCharArray[] a = new EmeraldCharArray[v_len];
                    for (int i = 0; i < v_len; i++) {
                        Object o = v.get(i);
                        if (o instanceof EmeraldCharArray) {
                            a[i] = (EmeraldCharArray)o;
                        } else if (o instanceof String) {
                            a[i] = new EmeraldCharArray((String)o);
                        } else if (o instanceof byte[]) {
                            a[i] = new EmeraldCharArray((byte[])o);
                        } else {
                            valueCast("Unknown value[" + i + "] class", o);
                        }
                    }
                    this.value = a; // put array back in
                }
            }
        } else if (this.value != null) {
            // An absent field must hold null; a leftover value with isPresent false is an error,
            // and the value is cleared.
            fieldTypeError("notPresent with non-null value");
        }
        return;
    } 


    /**
     * Return Number, null if not a number type.
     */
    public synchronized Number getNumber() {
        // Returns the stored Number as is, so unsigned types give their wider class (a Short for
        // eTypeUchar, for example); non-numeric values give null.
        if ((this.value != null) && (this.value instanceof Number)) {
            return (Number)this.value;
        } else {
            return null;
        }
    }


    /**
     * Return String, null if not a String type.
     */
    public synchronized String getString() {
        // String and EmeraldCharArray values are both rendered through toString; any other value,
        // including byte[] and string arrays, gives null.
        if ((this.value != null) && ((this.value instanceof String) ||
                                     (this.value instanceof EmeraldCharArray))) {
            return this.value.toString();
        } else {
            return null;
        }
    }



    /**
     * Get a string that prints the value.
     */
    public synchronized String getValueString() {
        // The formatting depends on fType, so the same value can print differently under another
        // type.
        return ToString(this.fType, this.value);
    }

    /**
     * Formatted value string using the type variable.
     */
    public static String ToString(byte fieldType, Object value) {
        // A null value gives a null result, not text. Unsigned array types use LDF_HexPrefix with
        // a minimum width of 2, 4 or 8. Types from eTypeCharArray to eTypeLongArray use
        // LDF_Decimal, and everything else keeps LDF_HexPrefix with width -1.
        // LoggerDisplay.ToString does the formatting.
        if (value != null) {
	    int min_width = -1;
	    int format = LoggerDisplay.LDF_HexPrefix;
	    if (fieldType == eTypeUcharArray) {
		min_width = 2;
	    } else if (fieldType == eTypeUshortArray) {
		min_width = 4;
	    } else if (fieldType == eTypeUlongArray) {
		min_width = 8;
	    } else if ((fieldType >= eTypeCharArray) && (fieldType <= eTypeLongArray)) {
		format = LoggerDisplay.LDF_Decimal;
	    }

            return LoggerDisplay.ToString(value, min_width, format);
        } else {
            return null;
        }
    }


    /**
     * Find simple field by name.
     *    Note: field names are *not* assumed to be unique
     */
    public synchronized EmeraldMessageField findField(String name) {
        // Searches only the direct children of a field array and returns the first whose name
        // equals the argument, since names need not be unique. Null children and unnamed children
        // are skipped, a null argument never matches, and non-field-array or absent values give
        // null.
        EmeraldMessageField emf = null;
        if ((this.fType == eTypeFieldArray) && (this.value != null)) {
            if (this.value instanceof List) {
                List list = (List)this.value;
                for (int i = 0; i < list.size(); i++) {
                    EmeraldMessageField sub_emf = (EmeraldMessageField)list.get(i);
                    if ((sub_emf != null) && (sub_emf.name != null)) {
                        if (sub_emf.name.equals(name)) {
                            // Found a match, and just take first one.
                            emf = sub_emf;
                            break;
                        }
                    }
                }
            } else if (this.value instanceof Object[]) {
                Object[] o1 = (Object[])this.value;
                for (int i = 0; i < o1.length; i++) {
                    EmeraldMessageField sub_emf = (EmeraldMessageField)o1[i];
                    if ((sub_emf != null) && (sub_emf.name != null)) {
                        if (sub_emf.name.equals(name)) {
                            // Found a match, and just take first one.
                            emf = sub_emf;
                            break;
                        }
                    }
                }
            } else if (this.value instanceof EmeraldMessageField[]) {
                EmeraldMessageField[] emfvec = (EmeraldMessageField[])this.value;
                for (int i = 0; i < emfvec.length; i++) {
                    if ((emfvec[i] != null) && (emfvec[i].name != null)) {
                        if (emfvec[i].name.equals(name)) {
                            // Found a match, and just take first one.
                            emf = emfvec[i];
                            break;
                        }
                    }
                }
            }
        }
        return emf;
    }


    /**
     * Find field value by name.
     */
    public synchronized Object getFieldValue(String name) {
        // Returns the first matching child's raw value, so null means either that no such child
        // exists or that the child has no value.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.value;
        } else {
            return null;
        }
    }


    /**
     * Find field value as a Number by name.
     */
    public synchronized Number getFieldNumber(String name) {
        // Null when the child is missing or its value is not a Number.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.getNumber();
        } else {
            return null;
        }
    }


    /**
     * Find field value as a String by name (field name dependent).
     */
    public synchronized String getFieldString(String name) {
        // Null when the child is missing or holds neither a String nor an EmeraldCharArray.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.getString();
        } else {
            return null;
        }
    }


    /**
     * Find field value as a String by name (field name dependent).
     */
    public synchronized String getFieldValueString(String name) {
        // Formats the child's value by the child's own type, not this field's type.
        EmeraldMessageField emf = findField(name);
        if (emf != null) {
            return emf.getValueString();
        } else {
            return null;
        }
    }


    /**
     * Find simple sub-field by name.
     *    Note: field names are *not* assumed to be unique
     */
    public synchronized EmeraldMessageField findSubField(String name) {
        // Searches in two phases. All direct children are checked by name first; only if none
        // matches and at least one child is a field array does it recurse into each child in
        // order. A name at this level therefore beats a deeper one: children [a, X containing b,
        // b] give the b at this level, not the one inside X.
        EmeraldMessageField emf = null;
        boolean saw_field_array = false;
        if ((this.fType == eTypeFieldArray) && (this.value != null)) {
            if (this.value instanceof List) {
                List list = (List)this.value;
                for (int i = 0; i < list.size(); i++) {
                    EmeraldMessageField sub_emf = (EmeraldMessageField)list.get(i);
                    if (sub_emf != null) {
                        if ((sub_emf.name != null) && (sub_emf.name.equals(name))) {
                            // Found a match; just take first one.
                            emf = sub_emf;
                            break;
                        } else if (sub_emf.fType == eTypeFieldArray) {
                            saw_field_array = true;
                        }
                    }
                }
                if ((emf == null) && saw_field_array) {
                    // Now, look in any field array's at this level.
                    for (int i = 0; i < list.size(); i++) {
                        EmeraldMessageField sub_emf = (EmeraldMessageField)list.get(i);
                        if (sub_emf != null) {
                            // Recursing into every child is harmless, since non-field-array
                            // children return null at once; each call takes that child's own lock.
                            emf = sub_emf.findSubField(name);
                            if (emf != null) {
                                // Found a match; just take first one.
                                break;
                             }
                        }
                    }
                }
            } else if (this.value instanceof Object[]) {
                Object[] o1 = (Object[])this.value;
                for (int i = 0; i < o1.length; i++) {
                    EmeraldMessageField sub_emf = (EmeraldMessageField)o1[i];
                    if (sub_emf != null) {
                        if ((sub_emf.name != null) && (sub_emf.name.equals(name))) {
                            // Found a match; just take first one.
                            emf = sub_emf;
                            break;
                        } else if (sub_emf.fType == eTypeFieldArray) {
                            saw_field_array = true;
                        }
                    }
                }
                if ((emf == null) && saw_field_array) {
                    // Now, look in any field array's at this level.
                    for (int i = 0; i < o1.length; i++) {
                        EmeraldMessageField sub_emf = (EmeraldMessageField)o1[i];
                        if (sub_emf != null) {
                            emf = sub_emf.findSubField(name);
                            if (emf != null) {
                                // Found a match; just take first one.
                                break;
                             }
                        }
                    }
                }
            } else if (this.value instanceof EmeraldMessageField[]) {
                EmeraldMessageField[] emfvec = (EmeraldMessageField[])this.value;
                for (int i = 0; i < emfvec.length; i++) {
                    if (emfvec[i] != null) {
                        if ((emfvec[i].name != null) &&
                            (emfvec[i].name.equals(name))) {
                            // Found a match; just take first one.
                            emf = emfvec[i];
                            break;
                        } else if (emfvec[i].fType == eTypeFieldArray) {
                            saw_field_array = true;
                        }
                    }
                }
                if ((emf == null) && saw_field_array) {
                    for (int i = 0; i < emfvec.length; i++) {
                        if (emfvec[i] != null) {
                            emf = emfvec[i].findSubField(name);
                            if (emf != null) {
                                // Found a match; just take first one.
                                break;
                             }
                        }
                    }
                }
            }
        }
        return emf;
    }


    /**
     * Find sub-field value by name.
     */
    public synchronized Object getSubFieldValue(String name) {
        // Like getFieldValue, but searches the whole subtree through findSubField.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.value;
        } else {
            return null;
        }
    }


    /**
     * Find sub-field value as a Number by name.
     */
    public synchronized Number getSubFieldNumber(String name) {
        // Null when no field in the subtree matches or its value is not a Number.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.getNumber();
        } else {
            return null;
        }
    }


    /**
     * Find sub-field value as a String by name (field name dependent).
     */
    public synchronized String getSubFieldString(String name) {
        // Null when no field in the subtree matches or it holds neither a String nor an
        // EmeraldCharArray.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.getString();
        } else {
            return null;
        }
    }


    /**
     * Find sub-field value as a String by name (field name dependent).
     */
    public synchronized String getSubFieldValueString(String name) {
        // Formats the found field's value by that field's own type.
        EmeraldMessageField emf = findSubField(name);
        if (emf != null) {
            return emf.getValueString();
        } else {
            return null;
        }
    }


    /**
     * String representation for logging.
     */
    public synchronized String toString() {
        // Includes the value; toString(false) prints only the name, flags and type.
        return toString(true);
    }

    public synchronized String toString(boolean doValue) {
        // For example, an unnamed absent field prints as "<no-name>, notPresent, type=" followed
        // by its type name, and an empty name prints as "<empty>". The value is added only when
        // the field is present and the value is non-null, formatted by getValueString.
        String retVal = this.name;
        if (retVal == null) {
            retVal = "<no-name>";
        } else if (retVal.length() == 0) {
            retVal = "<empty>";
        }
        if (isUnion()) {
            retVal += ", Union";
        }
        if (this.isPresent) {
            retVal += ", isPresent";
        } else {
            retVal += ", notPresent";
        }
        retVal += ", type=" + typeString();
        if (doValue && this.isPresent) {
            if (this.value != null) {
                retVal += ", value=" + getValueString();
            }
        }
        return retVal;
    }


    /**
     * TypeNames access methods.
     */

    public synchronized String typeString() {
        // Names this field's current code, whether or not it has a value.
        return TypeString(this.fType);
    }

    /**
     * Get string for type byte.
     *     Does not reflect if it has a value, or not
     */
    public static String TypeString(byte fieldType) {
        // Looks the code up in API_TypeNames; codes outside the table, negatives included, give
        // "Unknown type: " plus the number, such as "Unknown type: -1".
        String retVal = null;
        if ((fieldType >= 0) && (fieldType < API_TypeNames.length)) {
            retVal = API_TypeNames[fieldType];
        } else {
            retVal = "Unknown type: " + fieldType;
        }
        return retVal;
    }

    /**
     * Get the fieldType byte override from a string.
     *     Returns -1, if not in range.
     */
    public static byte TypeFromString(String fieldTypeName) {
        // Strips a leading "eType" before a case-insensitive search of API_TypeNames, so
        // "eTypeName" and "name" find the same entry. Unmatched names give eTypeUnknown, and a
        // null argument throws NullPointerException at startsWith.
        String compare = fieldTypeName;
        if (compare.startsWith("eType")) {
            compare = compare.substring(5);
        }
        byte ret_val = eTypeUnknown;
        for (byte i = 0; i < API_TypeNames.length; i++) {
            if (compare.equalsIgnoreCase(API_TypeNames[i])) {
                ret_val = i;
                break;
            }
        }
        // The older names below are compared with the unstripped input, so they match only without
        // an "eType" prefix.
        if (ret_val == eTypeUnknown) {
            // Try some backwards compatible names
            if (fieldTypeName.equalsIgnoreCase("MsgString")) {
                ret_val = eTypeMsgStringArray;
            } else if (fieldTypeName.equalsIgnoreCase("Field")) {
                ret_val = eTypeFieldArray;
            } else if (fieldTypeName.equalsIgnoreCase("Byte")) {
                ret_val = eTypeByte;
            } else if (fieldTypeName.equalsIgnoreCase("ByteArray")) {
                ret_val = eTypeByteArray;
            }
        }
        return ret_val;
    }


    /**
     * This sets the value of the field to the appropriate value.
     *     -- throws Exceptions
     */
    private synchronized boolean setElement_CharArray(int index, long lval) throws EmeraldException {
        // Accepts -128..127 and grows a byte[]. A value that checkValidity has wrapped in an
        // EmeraldCharArray is unwrapped to a copy of its bytes first.
        if ((Byte.MIN_VALUE > lval) || (lval > Byte.MAX_VALUE)) {
            // The range is checked before value is touched; elementCast throws without clearing
            // the field.
            elementCast("Value out of range: " + lval, index);
        }
        // Cloning leaves the original EmeraldCharArray's bytes unchanged; from here on, the field
        // holds a plain byte[] until checkValidity wraps it again.
        if (this.value instanceof EmeraldCharArray) {
            this.value = ((EmeraldCharArray)this.value).array.clone();
        }
        if (this.value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            byte[] vec = new byte[1];
            vec[0] = (byte)lval;
            this.value = vec;
            this.isPresent = (this.value != null);
            return true;
        } else if (this.value instanceof byte[]) {
            byte[] vec = (byte[])this.value;
            if (index > vec.length) {
                elementIndex("Index too large", index);
            } else if ((index < 0) || (index >= vec.length)) {
                byte[] newVec = new byte[vec.length + 1];
                for (int i = 0; i < vec.length; i++) {
                    newVec[i] = vec[i];
                }
                newVec[vec.length] = (byte)lval;
                this.value = newVec;
            } else {
                vec[index] = (byte)lval;
            }
            return true;
        }
        // Any other holder of the bytes, such as a Vector, is left to the caller's fallback.
        return false;
    }
    /**
     * Same pattern as the other element helpers: a range check for the 16-bit signed range, then
     * create, grow by one or overwrite a short[]. Returns true when handled, or false when value
     * is not a short[] (for example a Vector), so the caller falls back.
     */
    private synchronized boolean setElement_ShortArray(int index, long lval) throws EmeraldException {
        if ((Short.MIN_VALUE > lval) || (lval > Short.MAX_VALUE)) {
            elementCast("Value out of range: " + lval, index);
        }
        if (this.value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            short[] vec = new short[1];
            vec[0] = (short)lval;
            this.value = vec;
            this.isPresent = (this.value != null);
            return true;
        } else if (this.value instanceof short[]) {
            short[] vec = (short[])this.value;
            if (index > vec.length) {
                elementIndex("Index too large", index);
            } else if ((index < 0) || (index >= vec.length)) {
                short[] newVec = new short[vec.length + 1];
                for (int i = 0; i < vec.length; i++) {
                    newVec[i] = vec[i];
                }
                newVec[vec.length] = (short)lval;
                this.value = newVec;
            } else {
                vec[index] = (short)lval;
            }
            return true;
        }
        return false;
    }
    /**
     * eTypeLongArray elements are held in int[] and must fit the int range, so a long 3000000000
     * is refused.
     */
    private synchronized boolean setElement_LongArray(int index, long lval) throws EmeraldException {
        if ((Integer.MIN_VALUE > lval) || (lval > Integer.MAX_VALUE)) {
            elementCast("Value out of range: " + lval, index);
        }
        if (this.value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            int[] vec = new int[1];
            vec[0] = (int)lval;
            this.value = vec;
            this.isPresent = (this.value != null);
            return true;
        } else if (this.value instanceof int[]) {
            int[] vec = (int[])this.value;
            if (index > vec.length) {
                elementIndex("Index too large", index);
            } else if ((index < 0) || (index >= vec.length)) {
                int[] newVec = new int[vec.length + 1];
                for (int i = 0; i < vec.length; i++) {
                    newVec[i] = vec[i];
                }
                newVec[vec.length] = (int)lval;
                this.value = newVec;
            } else {
                vec[index] = (int)lval;
            }
            return true;
        }
        return false;
    }

    /**
     * Unsigned char elements are held in short[] with values 0..API_UCHAR_MAX, so negative input
     * is always refused.
     */
    private synchronized boolean setElement_UcharArray(int index, long lval) throws EmeraldException {
        if ((0 > lval) || (lval > API_UCHAR_MAX)) {
            elementCast("Value out of range: " + lval, index);
        }
        if (this.value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            short[] vec = new short[1];
            vec[0] = (short)lval;
            this.value = vec;
            this.isPresent = (this.value != null);
            return true;
        } else if (this.value instanceof short[]) {
            short[] vec = (short[])this.value;
            if (index > vec.length) {
                elementIndex("Index too large", index);
            } else if ((index < 0) || (index >= vec.length)) {
                short[] newVec = new short[vec.length + 1];
                for (int i = 0; i < vec.length; i++) {
                    newVec[i] = vec[i];
                }
                newVec[vec.length] = (short)lval;
                this.value = newVec;
            } else {
                vec[index] = (short)lval;
            }
            return true;
        }
        return false;
    }
    /**
     * Unsigned short elements are held in int[] within 0..API_USHORT_MAX.
     */
    private synchronized boolean setElement_UshortArray(int index, long lval) throws EmeraldException {
        if ((0 > lval) || (lval > API_USHORT_MAX)) {
            elementCast("Value out of range: " + lval, index);
        }
        if (this.value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            int[] vec = new int[1];
            vec[0] = (int)lval;
            this.value = vec;
            this.isPresent = (this.value != null);
            return true;
        } else if (this.value instanceof int[]) {
            int[] vec = (int[])this.value;
            if (index > vec.length) {
                elementIndex("Index too large", index);
            } else if ((index < 0) || (index >= vec.length)) {
                int[] newVec = new int[vec.length + 1];
                for (int i = 0; i < vec.length; i++) {
                    newVec[i] = vec[i];
                }
                newVec[vec.length] = (int)lval;
                this.value = newVec;
            } else {
                vec[index] = (int)lval;
            }
            return true;
        }
        return false;
    }
    /**
     * Unsigned long elements are held in long[] within 0..API_ULONG_MAX.
     */
    private synchronized boolean setElement_UlongArray(int index, long lval) throws EmeraldException {
        if ((0 > lval) || (lval > API_ULONG_MAX)) {
            elementCast("Value out of range: " + lval, index);
        }
        if (this.value == null) {
            if (index > 0) {
                elementIndex("Index too large", index);
            }
            long[] vec = new long[1];
            vec[0] = lval;
            this.value = vec;
            this.isPresent = (this.value != null);
            return true;
        } else if (this.value instanceof long[]) {
            long[] vec = (long[])this.value;
            if (index > vec.length) {
                elementIndex("Index too large", index);
            } else if ((index < 0) || (index >= vec.length)) {
                long[] newVec = new long[vec.length + 1];
                for (int i = 0; i < vec.length; i++) {
                    newVec[i] = vec[i];
                }
                newVec[vec.length] = lval;
                this.value = newVec;
            } else {
                vec[index] = lval;
            }
            return true;
        }
        return false;
    }


    /**
     * Error routines -- so that the field value can be safely cleared.
     */
    private synchronized void fieldError(String message) throws EmeraldException {
        // Builds the exception, then clears value and isPresent so the field is left absent rather
        // than holding a rejected value; it always throws.
        EmeraldException e = new EmeraldExceptionField(message, this.name);
        this.isPresent = false;
        this.value = null;
        throw e;
    }
    private synchronized void fieldTypeError(String message) throws EmeraldException {
        // Adds the type name to the message; the value is cleared as in fieldError.
        fieldError(message + " for type " + typeString());
    }
    private synchronized void valueCast(String message) throws EmeraldException {
        // Reports the class of the field's current value.
        valueCast(message, this.value);
    }
    private synchronized void valueCast(String message, Object o) throws EmeraldException {
        // The message names the offending object's class (or null) and the field type, and the
        // exception carries the object. Like fieldError, it clears the value before throwing, so a
        // failed checkValidity leaves the field absent.
        String full_message = message +
                             " (" + ((o == null) ? "null" : o.getClass().getName()) + ")" +
                             " for type " + typeString();
        EmeraldException e = new EmeraldExceptionValueCast(full_message, this.name, o);
        this.isPresent = false;
        this.value = null;
        throw e;
    }
    /**
     * Element form with no object to report.
     */
    private synchronized void elementCast(String message, int index) throws EmeraldException {
        elementCast(message, index, null);
    }
    
    private synchronized void elementCast(String message, int index, Object o) throws EmeraldException {
        // Unlike valueCast, this leaves value and isPresent unchanged, so a rejected element does
        // not destroy the existing array. A negative index is reported as an append.
        String full_message = message;
        if (index < 0) {
            full_message += " element-append";
        } else {
            full_message += " index=" + index;
        }
        if (o != null) {
            full_message += " (" + o.getClass().getName() + ")";
        }
        full_message += " for type " + typeString();
        throw new EmeraldExceptionValueCast(full_message, this.name, o);
    }
    private synchronized void elementIndex(String message, int index) throws EmeraldException {
        // Also leaves the field unchanged. The message names the container class now in value (or
        // null), and the exception carries the index and the value.
        String full_message = message;
        if (index < 0) {
            full_message += " element-append";
        } else {
            full_message += " index=" + index;
        }
        full_message += " (" + ((this.value == null) ? "null" : this.value.getClass().getName()) + ")" +
                     " for type " + typeString();
        throw new EmeraldExceptionIndexError(full_message,
                                             this.name,
                                             index,
                                             this.value);
    }
}
