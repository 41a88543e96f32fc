package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

import java.util.HashMap;
import java.util.Vector;

/**
 *
 * EmeraldMessage is the superclass for any API-derived message type.
 * All instances will at least contain message fields and several "system"
 * parameters and packed message bytes.
 *
 */
public class EmeraldMessage extends ComparableBase
  implements EmeraldMessageFieldTypes
{
public final static String version_string =
  "$Id: EmeraldMessage.java,v 2.7 2007/09/21 19:35:21 devuser Exp $";
  
/**
 * When a message is available from another process, there is typically
 * "bookkeeping" information that is available to help interpret the message.
 * In this implementation, some of the information we expect to be useful when
 * handling a message is maintained here.
 *
 */
public byte[] version = API_DEFAULT_VERSION;
/**
 * New messages start with the implicit sparse format and the default version, so they pass
 * checkValidity unchanged.
 */
public byte format = eMF_ImplicitSparseEncoding;
public int sequenceNumber = -1;
public EmeraldTimeStamp timestamp = null;
public long numBytes = 0; // encoded byte count
public long messageID = 0;

public EmeraldMessageField[] fields = null;

public byte[] encoded = null;

/**
 * The attribute map stays null until the first putAttribute; getAttribute and removeAttribute
 * return null until then.
 */
public HashMap attributes = null;

/**
 * Default constructor for when sufficient field information is not available.
 */
public EmeraldMessage()
{}

/**
 * Component constructor for when sufficient field information is available.
 * @param numFields The number of uniquely specified fields (components).
 */
public EmeraldMessage(int numFields)
{
  this();
  // A negative count leaves fields null, and numFields() then reports 0.
  if (numFields >= 0) {
    fields = new EmeraldMessageField[numFields];
    for (int i = 0; i < fields.length; i++) {
      fields[i] = new EmeraldMessageField();
    }
  }
}

/**
 * Format codes are single ASCII letters; the lowercase ones are the sparse variants.
 */
public static final byte eMF_ImplicitEncoding = (byte)'I'; //0x49;
public static final byte eMF_TypedEncoding = (byte)'T'; //0x54;
public static final byte eMF_FullEncoding = (byte)'F'; //0x46;

public static final byte eMF_ImplicitSparseEncoding = (byte)'i'; //0x69;
public static final byte eMF_TypedSparseEncoding = (byte)'t'; //0x74;
public static final byte eMF_FullSparseEncoding = (byte)'f'; //0x66;

/**
 * Zero is never a supported format and prints as "invalid(0)".
 */
public static final byte eMF_InvalidEncoding = (byte)0;

/**
 * ID 0 is rejected by ValidMessageID, which accepts only 1..0xffffffff.
 */
public static final int InvalidMessageID = 0;
/**
 * This ID should be used for messages that are interpreted based on their
 * contents rather than a prior schema definition.
 */
public static final int GenericMessageID = 1;

public synchronized int numFields()
{
  int retVal = 0;
  if (fields != null) retVal = fields.length;
  return retVal;
}

public synchronized String headerInfo()
{
  return headerInfo(numFields());
}

public synchronized String headerInfo(int numFields)
{
  String retVal = new StringBuffer().append("ID=").append(messageID).toString();
  // A negative count omits the fields part, e.g. "ID=5,seq#-1,bytes=0" instead of
  // "ID=5,fields=3,seq#-1,bytes=0".
  if (numFields >= 0)
    retVal = new StringBuffer(retVal).append(",fields=").append(numFields).toString();
  return new StringBuffer(retVal).append(",seq#").append(sequenceNumber).
                                  append(",bytes=").append(numBytes).toString();
}

public synchronized String toString()
{
  String vstr = "none";
  if (version != null) {
    vstr = new String(version);
  }
  String fstr = "invalid(0)";
  // A valid format prints as its letter and its code, e.g. "i(105)".
  if (format != eMF_InvalidEncoding) {
    byte[] fmt = new byte[1];
    fmt[0] = format;
    fstr = new StringBuffer().append(new String(fmt)).append("(").append((long)format).append(")").toString();
  }
  return new StringBuffer().append("EmeraldMessage(ID=").append(messageID).
    append(",fields=").append(numFields()).
    append(",seq#").append(sequenceNumber).
    append(",bytes=").append(numBytes).
    append(",version=").append(vstr).
    append(",format=").append(fstr).
    append(",timestamp=").append(timestamp).
    append(")").toString();
}

public synchronized Object getAttribute(String key)
{
  Object ret_val = null;
  if (attributes != null) {
    ret_val = attributes.get(key);
  }
  return ret_val;
}

public synchronized Object putAttribute(String key, Object obj)
{
  if (attributes == null) {
    attributes = new HashMap();
  }
  // Returns the value previously stored under key, or null.
  return attributes.put(key, obj);
}

public synchronized Object removeAttribute(String key)
{
  Object ret_val = null;
  if (attributes != null) {
    ret_val = attributes.remove(key);
  }
  return ret_val;
}

/**
 * Provide a uniform way of creating an instance of an appropriate subclass
 * of EmeraldMessage with sufficient field storage given the specified
 * number of fields.
 * This default version does not check that the number of desired fields is
 * appropriate for this class.
 * @param numFields
 * @return EmeraldMessage
 */
protected EmeraldMessage deepCopyFactory(int numFields)
{
  return new EmeraldMessage(numFields);
}

/**
 * Performs an "explicit" deep copy of the message fields, so it is known
 * what kinds of objects are being shared; the attribute map is copied,
 * while version and timestamp are shared with the copy.
 * @return EmeraldMessage
 * @throws EmeraldException
 */
public synchronized EmeraldMessage deepCopy() throws EmeraldException 
{
  // numBytes and encoded are not copied, so the copy starts with 0 and null and must be encoded
  // again. Attribute values stay shared through the new map.
  int nf = numFields();
  EmeraldMessage retVal = deepCopyFactory(nf);
  retVal.format = format;
  retVal.version = version;
  retVal.sequenceNumber = sequenceNumber;
  retVal.timestamp = timestamp;
  retVal.messageID = messageID;
  if (attributes != null) {
    retVal.attributes = new HashMap(attributes);
  }
  for (int i = 0; i < nf; i++) {
    retVal.fields[i] = fields[i].deepCopy();
  }
  return retVal;
}

public EmeraldMessageSpecifier specification()
{
  return null;
}

/**
 * findField locates an accessor for a field within the specified message with
 * the specified name.
 * @param name
 * @return EmeraldMessageField
 * @see EmeraldMessageField
 */
public synchronized EmeraldMessageField findField(String name)
{
  EmeraldMessageField emf = null;
  if (fields != null) {
    for (int i = 0; i < fields.length; i++) {
      // Null slots are skipped, and the first field with a matching name wins.
      if ((fields[i] != null) && fields[i].name.equals(name)) {
        emf = fields[i];
        break;
      }
    }
  }
  return emf;
}

/**
 * findSubField locates an accessor for a field within the specified message with
 * the specified name by examining the top-level fields, then recursing through
 * fields with field-array types.
 * @param name
 * @return EmeraldMessageField
 * @see EmeraldMessageField
 */
public synchronized EmeraldMessageField findSubField(String name)
{
  EmeraldMessageField emf = null;
  if (fields != null) {
    for (int i = 0; i < fields.length; i++) {
      if ((fields[i] != null) && fields[i].name.equals(name)) {
        emf = fields[i];
        break;
      }
    }
    // Top-level names take priority; only then are field arrays searched, in order, returning the
    // first nested match.
    if (emf == null) {
      for (int i = 0; i < fields.length; i++) {
        if ((fields[i] != null) && (fields[i].fType  == eTypeFieldArray)) {
          emf = fields[i].findSubField(name);
          if (emf != null) return emf;
        }
      }
    }
  }
  return emf;
}

/**
 * Set the value of the specified field (referenced by name) to the given value.
 * Although the field is not passed into this method, the name is used to locate
 * a field within the instance, and will return false if no field can be found.
 * @param name
 * @param value
 * @return true if field located, false otherwise
 * @throws EmeraldException if the value cannot be set on the field
 */
public synchronized boolean setField(String name, Object value) throws EmeraldException
{
  // A missing name is not an error: the call returns false and nothing is changed.
  EmeraldMessageField emf = findField(name);
  boolean fFoundField = (emf != null);
  if (fFoundField) {
    emf.setValue(value);
  }
  return fFoundField;
}

public synchronized boolean setField(String name, byte fType, Object value) throws EmeraldException
{
  EmeraldMessageField emf = findField(name);
  boolean fFoundField = (emf != null);
  if (fFoundField) {
    emf.setValue(fType, value);
  }
  return fFoundField;
}

public synchronized void addFieldElement(String name, Object value) throws EmeraldException
{
  // When no field has this name, the element is silently ignored.
  EmeraldMessageField emf = findField(name);
  if (emf != null) {
    emf.addFieldElement(value);
  }
}

public synchronized void setFieldElement(String name, int index, Object value) throws EmeraldException
{
  EmeraldMessageField emf = findField(name);
  if (emf != null) {
    emf.setFieldElement(index, value);
  }
}

public synchronized void addFieldElement(String name, long value) throws EmeraldException
{
  EmeraldMessageField emf = findField(name);
  if (emf != null) {
    emf.addFieldElement(value);
  }
}

public synchronized void setFieldElement(String name, int index, long value) throws EmeraldException
{
  EmeraldMessageField emf = findField(name);
  if (emf != null) {
    emf.setFieldElement(index, value);
  }
}

public synchronized Vector getFieldVector(String name) throws EmeraldException
{
  Vector retVal = null;
  EmeraldMessageField emf = findField(name);
  if (emf != null) {
    retVal = emf.getFieldVector();
  }
  return retVal;
}

protected int compareWithSameClass(Object o)
{
  // Both messages are validated first. Failures become runtime exceptions because
  // compareWithSameClass declares no checked exceptions.
  try {
    checkValidity();
  } catch (Throwable cause) {
    throw new EmeraldRuntimeExceptionInvalidField("checkValidity failure: " + this, cause);
  }
  EmeraldMessage that = (EmeraldMessage)o;
  try {
    that.checkValidity();
  } catch (Throwable cause) {
    throw new EmeraldRuntimeExceptionInvalidField("checkValidity failure: " + that, cause);
  }
  // first check the timestamp of each
  if (timestamp == null) {
    if (that.timestamp != null) return -1;
  } else {
    if (that.timestamp == null) return 1;
    int retVal = timestamp.compareTo(that.timestamp);
    if (retVal != 0) return retVal;
  }
  if (messageID < that.messageID) return -1;
  if (messageID > that.messageID) return 1;
  if (fields == null) {
    return (that.fields == null)?0:-1;
  }
  if (that.fields == null) return 1;
  if (fields.length < that.fields.length) return -1;
  if (fields.length > that.fields.length) return 1;
  for (int i = 0; i < fields.length; i++) {
    int retVal = fields[i].compareTo(that.fields[i]);
    if (retVal != 0) {
      return retVal;
    }
  }
  return 0;
}

public synchronized void checkValidity()
  throws EmeraldException
{
  checkValidity(true);
}

public synchronized void checkValidity(boolean deep)
  throws EmeraldException
{
  // A null version returns null from SupportedVersion and is rejected here.
  byte[] check = SupportedVersion(version);
  if (check == null) {
    throw new EmeraldExceptionNotSupported("Unsupported version: " + version);
  }
  // An equal-content version is replaced by the shared supported array, so this check changes the
  // message.
  version = check;
  if (!SupportedFormat(format)) {
    throw new EmeraldExceptionNotSupported("Unsupported format: " + (long)format);
  }
  // With deep false, only version and format are checked, never the fields.
  if (deep && (fields != null)) {
    for (int i = 0; i < fields.length; i++) {
      if (fields[i] != null) {
        fields[i].checkValidity();
      }
    }
  }
}

public static boolean ValidMessageID(long id)
{
  // IDs must fit an unsigned 32-bit value and be above InvalidMessageID.
  return ((id > InvalidMessageID) && (id <= 0xffffffffL));
}

/*
  Returns the supported version array matching the given version (by
  reference or by content), or null if the version is not supported.
  A null version or the default version is returned unchanged.
*/
public static byte[] SupportedVersion(byte[] test_version)
{
  byte[] ret_val = null;
  // Reference checks come first. A content match then returns the shared supported array, so later
  // identity comparisons succeed.
  if ((test_version == null) || (test_version == API_DEFAULT_VERSION)) {
    ret_val = test_version;
  } else {
    for (int i = 0; i < API_SUPPORTED_VERSIONS.length; i++) {
      if (test_version == API_SUPPORTED_VERSIONS[i]) {
        ret_val = test_version;
        break;
      }
    }
    if (ret_val == null) {
      for (int i = 0; i < API_SUPPORTED_VERSIONS.length; i++) {
        byte[] supported = API_SUPPORTED_VERSIONS[i];
        if (test_version.length == supported.length) {
          boolean match = true;
          for (int ii = 0; ii < supported.length; ii++) {
            if (supported[ii] != test_version[ii]) {
              match = false;
              break;
            }
          }
          if (match) {
            ret_val = supported;
            break;
          }
        }
      }
    }
  }
  return ret_val;
}

public static boolean SupportedFormat(byte test_format)
{
  // Accepts exactly the six format codes; eMF_InvalidEncoding and any other byte are rejected.
  return ((test_format == eMF_ImplicitSparseEncoding) ||
          (test_format == eMF_TypedSparseEncoding) ||
          (test_format == eMF_FullSparseEncoding) ||
          (test_format == eMF_ImplicitEncoding) ||
          (test_format == eMF_TypedEncoding) ||
          (test_format == eMF_FullEncoding));
}

}
