package com.lorsalix.emerald.message;

import java.lang.reflect.Array;

/**
 * Encodes messages with integral values most significant byte first. The layout, shared with
 * EmeraldBigDecoder:
 * <pre>
 * header (24 bytes): version[3] ("0.0", "0.1" or "0.2"), format[1] (I i T t F f),
 *                    byte count[4] (whole message, header included), message ID[4],
 *                    sequence number[4] (signed), timestamp[8] (signed milliseconds since
 *                    1970 UTC, as EmeraldTimeStamp keeps it; 0 for none)
 * body:   field count[2], then
 *         I T F: every field in order;
 *         i t f: number of fields carried[2], then for each field that is set: its index[2] and
 *                the field.
 * field:  I i: value (the type comes from the template);
 *         T t: type[1], value (names come from the template when there is one);
 *         F f: name, type[1], value.
 * name:   word[2]: a length below 0x8000 followed by that many bytes, or an index word
 *         (API_DIGEST_FLAG | index) naming an earlier name of the same message (EmeraldStringDigest).
 * value:  Char, Uchar 1 byte; Short, Ushort 2; Long, Ulong 4 (Long is 32 bits); Float 4 and
 *         Double 8 (IEEE bits); TimeStamp 8 as in the header; IPAddr 17 (address type[1], then 16
 *         bytes, an IPv4 address behind 12 zero bytes); EthernetAddr 6; arrays: element count[4]
 *         then the elements (CharArray: its bytes, MsgStringArray: one CharArray each);
 *         FieldArray: element count[4], then per element: name, type[1], set[1] (0 or 1) and, when
 *         set, its value.
 * </pre>
 * A field that is not set is written in the non-sparse formats I, T and F as the zero value of its
 * type (an empty array for arrays).
 */
public class EmeraldBigEncoder extends EmeraldEncoder
{
  /** The message being built; the byte count is filled in at its end. */
  protected EmeraldCodecBuffer buffer;

  /** Names seen so far in the message being built. */
  protected EmeraldStringDigest digest;

  /**
   * Sets m.numBytes to the length of the returned bytes. Throws when the message or one of its
   * fields is not valid, or when a count does not fit the layout.
   */
  public synchronized byte[] encodeMessage(EmeraldMessage m) throws EmeraldException
  {
    // Only version and format here: each field is checked below, which also brings its value to
    // the class of its type.
    m.checkValidity(false);
    if (!EmeraldMessage.ValidMessageID(m.messageID)) {
      throw new EmeraldExceptionInvalidOperation("Invalid message ID: " + m.messageID);
    }
    int nf = m.numFields();
    if (nf > 0xffff) {
      throw new EmeraldExceptionInvalidOperation("Too many fields: " + nf);
    }
    byte kind = (byte)Character.toUpperCase((char)m.format);
    boolean sparse = (kind != m.format);

    buffer = new EmeraldCodecBuffer();
    digest = new EmeraldStringDigest();
    try {
      buffer.addBytes(m.version);
      buffer.addPad(1, m.format);
      encodeIntegral(4, 0);
      encodeIntegral(4, m.messageID);
      encodeIntegral(4, m.sequenceNumber);
      encodeTimeStamp(m.timestamp);
      encodeIntegral(2, nf);
      if (sparse) {
        int num_set = 0;
        for (int i = 0; i < nf; i++) {
          if ((m.fields[i] != null) && m.fields[i].isPresent) num_set++;
        }
        encodeIntegral(2, num_set);
      }
      for (int i = 0; i < nf; i++) {
        EmeraldMessageField emf = m.fields[i];
        if (emf == null) {
          if (sparse) continue;
          emf = new EmeraldMessageField();
        }
        emf.checkValidity();
        if (sparse) {
          if (!emf.isPresent) continue;
          encodeIntegral(2, i);
        }
        if (kind == EmeraldMessage.eMF_FullEncoding) {
          encodeName(emf.name);
        }
        if (kind != EmeraldMessage.eMF_ImplicitEncoding) {
          encodeIntegral(1, emf.fType);
        }
        encodeValue(emf.fType, emf.isPresent ? emf.value : null);
      }
      byte[] retVal = buffer.get_buffer(buffer.length);
      encodeIntegral(retVal, EmeraldMessageFieldTypes.API_VERSION_LENGTH + 1, (byte)4, retVal.length);
      m.numBytes = retVal.length;
      return retVal;
    } finally {
      buffer = null;
      digest = null;
    }
  }

  /**
   * Writes len bytes of value into bytes at offset, most significant first: 0x0102 with len 2
   * gives 01 02, and any higher bytes of value are dropped.
   */
  protected void encodeIntegral(byte[] bytes, int offset, byte len, long value)
  {
    for (int i = len - 1; i >= 0; i--) {
      bytes[offset+i] = (byte)(value & 0xffL);
      value >>= 8;
    }
  }

  /** Appends len bytes of value to the message being built. */
  protected void encodeIntegral(int len, long value)
  {
    buffer.addSpace(len);
    encodeIntegral(buffer.data, buffer.length, (byte)len, value);
    buffer.length += len;
  }

  /** A null name is written as an empty one. */
  protected void encodeName(String name) throws EmeraldException
  {
    if (name == null) name = "";
    int word = digest.addString(name);
    encodeIntegral(2, word);
    if ((word & API_DIGEST_FLAG) == 0) {
      byte[] bytes = new byte[name.length()];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte)name.charAt(i);
      }
      buffer.addBytes(bytes);
    }
  }

  protected void encodeTimeStamp(EmeraldTimeStamp ts)
  {
    encodeIntegral(8, (ts == null) ? 0 : ts.getTime());
  }

  /**
   * Writes value, already of the class its type keeps (see EmeraldMessageField.checkValidity), or
   * the zero value of the type when value is null.
   */
  protected void encodeValue(byte fType, Object value) throws EmeraldException
  {
    if (fType == eTypeNone) {
      return;
    } else if (fType == eTypeFloat) {
      encodeIntegral(4, Float.floatToIntBits((value == null) ? 0 : ((Number)value).floatValue()));
    } else if (fType == eTypeDouble) {
      encodeIntegral(8, Double.doubleToLongBits((value == null) ? 0 : ((Number)value).doubleValue()));
    } else if (fType < eTypeTimeStamp) {
      encodeIntegral(IntegralSizes[fType], (value == null) ? 0 : ((Number)value).longValue());
    } else if (fType == eTypeTimeStamp) {
      encodeTimeStamp((EmeraldTimeStamp)value);
    } else if (fType == eTypeIPAddr) {
      EmeraldIPAddr ip = (value == null) ? new EmeraldIPAddr() : (EmeraldIPAddr)value;
      byte[] addr = new byte[EmeraldIPAddr.IPv6_AddrLen];
      if (ip.addr_type == EmeraldIPAddr.IP_V4_ADDR_TYPE) {
        System.arraycopy(ip.addr, 0, addr, EmeraldIPAddr.IPv4_in_IPv6_Pad, EmeraldIPAddr.IPv4_AddrLen);
      } else if (ip.addr_type == EmeraldIPAddr.IP_V6_ADDR_TYPE) {
        addr = ip.addr;
      }
      encodeIntegral(1, ip.addr_type);
      buffer.addBytes(addr);
    } else if (fType == eTypeEthernetAddr) {
      buffer.addBytes((value == null) ? new EmeraldEtherAddr().addr : ((EmeraldEtherAddr)value).addr);
    } else if (fType == eTypeCharArray) {
      byte[] bytes = (value == null) ? new byte[0] : ((EmeraldCharArray)value).array;
      encodeIntegral(4, bytes.length);
      buffer.addBytes(bytes);
    } else if (fType == eTypeFieldArray) {
      EmeraldMessageField[] subFields = (value == null) ? new EmeraldMessageField[0] : (EmeraldMessageField[])value;
      encodeIntegral(4, subFields.length);
      for (int i = 0; i < subFields.length; i++) {
        EmeraldMessageField emf = subFields[i];
        encodeName(emf.name);
        encodeIntegral(1, emf.fType);
        encodeIntegral(1, emf.isPresent ? 1 : 0);
        if (emf.isPresent) {
          encodeValue(emf.fType, emf.value);
        }
      }
    } else {
      // The other arrays hold elements of the scalar type 12 below theirs; MsgStringArray holds
      // CharArrays.
      byte elementType = (fType == eTypeMsgStringArray) ? eTypeCharArray : (byte)(fType - eTypeFirstArray);
      int num = (value == null) ? 0 : Array.getLength(value);
      encodeIntegral(4, num);
      for (int i = 0; i < num; i++) {
        encodeValue(elementType, Array.get(value, i));
      }
    }
  }

  /** Bytes of the integral types Char to Ulong, indexed by type code. */
  protected static final int[] IntegralSizes = { 0, 1, 2, 4, 1, 2, 4 };
}
