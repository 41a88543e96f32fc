package com.lorsalix.emerald.message;

import java.util.Arrays;
import java.util.Vector;

/**
 * Decodes messages written by EmeraldBigEncoder (see there for the layout), integral values most
 * significant byte first.
 */
public class EmeraldBigDecoder extends EmeraldDecoder
{
  /** The buffer being decoded; data[pos] is the next byte. */
  protected EmeraldCodecBuffer buffer;
  protected int pos;

  /** End of the bytes that may be read: the buffer's length, then the end of the message. */
  protected int limit;

  /** Names seen so far in the message being decoded. */
  protected EmeraldStringDigest digest;

  public synchronized EmeraldDecodeStatus decodeMessage(EmeraldCodecBuffer cbuff,
                                                        EmeraldTemplateRegistry registry,
                                                        EmeraldDecodeStatus status)
  {
    if (status == null) {
      status = new EmeraldDecodeStatus();
    } else {
      status.reset(0);
    }
    if (registry == null) {
      registry = EmeraldTemplateRegistry.GlobalRegistry;
    }
    int avail = cbuff.num_bytes();
    if (avail < HeaderLength) {
      return status.set_need_more(HeaderLength);
    }
    buffer = cbuff;
    pos = cbuff.mark;
    limit = cbuff.length;
    digest = new EmeraldStringDigest();
    try {
      EmeraldMessage header = decodeHeader();
      status.message = header;
      int len = (int)header.numBytes;
      if (avail < len) {
        return status.set_need_more(len);
      }
      // From here on the byte count can be trusted, so a bad message is skipped.
      limit = cbuff.mark + len;
      try {
        status.message = decodeBody(header, registry);
        if (pos != limit) {
          throw new EmeraldExceptionInvalidDecode("Byte count " + len + " but " + (pos - cbuff.mark) + " decoded", header);
        }
        status.set_ok(len);
      } catch (Throwable t) {
        status.message = header;
        status.failure = (t instanceof EmeraldException) ? (EmeraldException)t
          : new EmeraldExceptionThrown("Decode failed", t);
        status.set_skip_fail(len);
      }
    } catch (EmeraldException e) {
      status.failure = e;
      status.set_exception();
    } finally {
      buffer = null;
      digest = null;
    }
    return status;
  }

  /**
   * Returns a message holding only the header values. Throws when the header is not one that
   * could have been written (unknown version or format, byte count out of range), as then not even
   * the message's end is known.
   */
  protected EmeraldMessage decodeHeader() throws EmeraldException
  {
    EmeraldMessage header = new EmeraldMessage();
    byte[] version = new byte[API_VERSION_LENGTH];
    for (int i = 0; i < version.length; i++) {
      version[i] = buffer.data[pos++];
    }
    header.version = EmeraldMessage.SupportedVersion(version);
    header.format = buffer.data[pos++];
    header.numBytes = decodeIntegral(4, true);
    header.messageID = decodeIntegral(4, true);
    header.sequenceNumber = (int)decodeIntegral(4, false);
    header.timestamp = decodeTimeStamp();
    if (header.version == null) {
      throw new EmeraldExceptionInvalidDecode("Unsupported version: " + new String(version), header, -1);
    }
    if (!EmeraldMessage.SupportedFormat(header.format)) {
      throw new EmeraldExceptionInvalidDecode("Unsupported format: " + header.format, header, -1);
    }
    if ((header.numBytes < HeaderLength + 2) || (header.numBytes > Integer.MAX_VALUE)) {
      throw new EmeraldExceptionInvalidDecode("Invalid byte count", header, -1);
    }
    return header;
  }

  /**
   * Decodes the fields into a copy of the message's template, looked up locally then globally,
   * or into a plain message when there is none (formats T t F f only).
   */
  protected EmeraldMessage decodeBody(EmeraldMessage header, EmeraldTemplateRegistry registry)
    throws EmeraldException
  {
    int nf = (int)decodeIntegral(2, true);
    if (!EmeraldMessage.ValidMessageID(header.messageID)) {
      throw new EmeraldExceptionInvalidDecode("Invalid message ID", header, nf);
    }
    byte kind = (byte)Character.toUpperCase((char)header.format);
    boolean sparse = (kind != header.format);

    EmeraldMessage m = registry.getMessage(header.messageID, nf);
    if (m == null) {
      if (kind == EmeraldMessage.eMF_ImplicitEncoding) {
        throw new EmeraldExceptionInvalidDecode("No template, have: " +
          EmeraldTemplateRegistry.FindCompleteTemplateList(registry, header.messageID), header, nf);
      }
      m = new EmeraldMessage(nf);
    } else {
      for (int i = 0; i < nf; i++) {
        m.fields[i].value = null;
        m.fields[i].isPresent = false;
      }
    }
    m.version = header.version;
    m.format = header.format;
    m.numBytes = header.numBytes;
    m.messageID = header.messageID;
    m.sequenceNumber = header.sequenceNumber;
    m.timestamp = header.timestamp;

    int num = nf;
    if (sparse) {
      num = (int)decodeIntegral(2, true);
    }
    for (int n = 0; n < num; n++) {
      int i = n;
      if (sparse) {
        i = (int)decodeIntegral(2, true);
        if (i >= nf) {
          throw new EmeraldExceptionInvalidDecode("Field index " + i + " out of range", header, nf);
        }
      }
      EmeraldMessageField emf = m.fields[i];
      if (kind == EmeraldMessage.eMF_FullEncoding) {
        emf.name = decodeName();
      }
      if (kind != EmeraldMessage.eMF_ImplicitEncoding) {
        emf.fType = decodeType();
      }
      emf.setValue(decodeValue(emf.fType));
    }
    return m;
  }

  /**
   * Reads size bytes as one value. Signed values keep the sign of their top byte, so 0xFF reads
   * as -1 unless isUnsigned.
   */
  protected synchronized long decodeIntegral(int size, boolean isUnsigned) throws EmeraldException
  {
    checkSize(size);
    long retVal = buffer.data[pos++];
    if (isUnsigned && (retVal < 0)) {
      retVal += 0x100;
    }
    for (int i = 1; i < size; i++) {
      retVal = (retVal << 8) | (buffer.data[pos++] & 0xffL);
    }
    return retVal;
  }

  /** Throws unless size more bytes may be read. */
  protected void checkSize(int size) throws EmeraldException
  {
    if ((size < 0) || (size > limit - pos)) {
      throw new EmeraldExceptionInvalidDecode("Value of " + size + " bytes runs past the message end");
    }
  }

  protected String decodeName() throws EmeraldException
  {
    int word = (int)decodeIntegral(2, true);
    String retVal = digest.getString(word);
    if (retVal == null) {
      retVal = EmeraldCharArray.GetStringFromByteArray(decodeBytes(word));
      digest.addString(retVal);
    }
    return retVal;
  }

  protected byte decodeType() throws EmeraldException
  {
    long fType = decodeIntegral(1, true);
    if (fType >= eTypeFirstDynamic) {
      throw new EmeraldExceptionInvalidDecode("Invalid field type: " + fType);
    }
    return (byte)fType;
  }

  /** 0 stands for no timestamp. */
  protected EmeraldTimeStamp decodeTimeStamp() throws EmeraldException
  {
    long millis = decodeIntegral(8, false);
    return (millis == 0) ? null : new EmeraldTimeStamp(millis);
  }

  /**
   * Arrays come back as a Vector, which EmeraldMessageField.setValue turns into the array class
   * of the type.
   */
  protected Object decodeValue(byte fType) throws EmeraldException
  {
    if (fType == eTypeNone) {
      return null;
    } else if (fType == eTypeFloat) {
      return new Float(Float.intBitsToFloat((int)decodeIntegral(4, false)));
    } else if (fType == eTypeDouble) {
      return new Double(Double.longBitsToDouble(decodeIntegral(8, false)));
    } else if (fType < eTypeTimeStamp) {
      // Unsigned types are Uchar (4) to Ulong (6).
      return new Long(decodeIntegral(EmeraldBigEncoder.IntegralSizes[fType], fType >= eTypeUchar));
    } else if (fType == eTypeTimeStamp) {
      EmeraldTimeStamp ts = decodeTimeStamp();
      return (ts == null) ? new EmeraldTimeStamp(0) : ts;
    } else if (fType == eTypeIPAddr) {
      int addr_type = (int)decodeIntegral(1, true);
      byte[] addr = decodeBytes(EmeraldIPAddr.IPv6_AddrLen);
      if (addr_type == EmeraldIPAddr.IP_V4_ADDR_TYPE) {
        return new EmeraldIPAddr(Arrays.copyOfRange(addr, EmeraldIPAddr.IPv4_in_IPv6_Pad, EmeraldIPAddr.IPv6_AddrLen));
      } else if (addr_type == EmeraldIPAddr.IP_V6_ADDR_TYPE) {
        return new EmeraldIPAddr(addr);
      }
      return new EmeraldIPAddr();
    } else if (fType == eTypeEthernetAddr) {
      return new EmeraldEtherAddr(decodeBytes(EmeraldEtherAddr.AddrLen));
    } else if (fType == eTypeCharArray) {
      return new EmeraldCharArray(decodeBytes(decodeCount(1)));
    }
    Vector retVal = new Vector();
    if (fType == eTypeFieldArray) {
      // An element takes at least its name word, type and set flag.
      int num = decodeCount(4);
      for (int i = 0; i < num; i++) {
        EmeraldMessageField emf = new EmeraldMessageField(decodeName(), decodeType());
        if (decodeIntegral(1, true) != 0) {
          emf.setValue(decodeValue(emf.fType));
        }
        retVal.add(emf);
      }
    } else {
      byte elementType = (fType == eTypeMsgStringArray) ? eTypeCharArray : (byte)(fType - eTypeFirstArray);
      int num = decodeCount(1);
      for (int i = 0; i < num; i++) {
        retVal.add(decodeValue(elementType));
      }
    }
    return retVal;
  }

  /** Reads an element count, checked against the bytes left before anything is allocated. */
  protected int decodeCount(int minSize) throws EmeraldException
  {
    long num = decodeIntegral(4, true);
    checkSize((int)Math.min(num * minSize, Integer.MAX_VALUE));
    return (int)num;
  }

  protected byte[] decodeBytes(int num) throws EmeraldException
  {
    checkSize(num);
    pos += num;
    return Arrays.copyOfRange(buffer.data, pos - num, pos);
  }
}
