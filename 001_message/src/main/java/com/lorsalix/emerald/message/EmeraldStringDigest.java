package com.lorsalix.emerald.message;

import java.util.Vector;

public class EmeraldStringDigest extends Vector
                implements EmeraldMessageFieldTypes {

  static final long serialVersionUID = 492159284223865477L;

    public static final String version_string =
	"$Id: EmeraldStringDigest.java,v 2.2 2007/02/08 22:10:44 rroe Exp $";

  // The elements of this Vector are EmeraldStringDigest.DigestEntry objects,
  // accessed directly through the protected fields elementCount and
  // elementData[] of the Vector class.
  //
  // Note: the index of a string in the list matches the associated
  // digest code. This is enforced in addString() by building the digest
  // code from the elementCount field of this Vector.


    /**
     *  Simple class for storing a digest entry: a string, its digest
     *  code and a count of how often it has been observed.
     */

    protected class DigestEntry {

      Object string;
      int digest_code;
      int count;

      /** Constructor which tosses everything into the hopper. */
      public DigestEntry(Object string,int digest_code) {
	this.string = string;
	this.digest_code = digest_code;
	count = 1;
      }

      /** Allows for exact match comparisons. */
      public boolean matches(Object test_string) {
	// Exact equals, so lookups are case-sensitive.
	return string.equals(test_string);
      }

      /** Counts one more observation and returns the digest code. */
      synchronized
      public int observed() {
	count++;
	return digest_code;
      }
    }

  // ACCESSORS


  /**
   *   Look-up and return the string associated with a given digest
   *   encoded value, or null if the digest indicator bit is not set.
   *   @param len_encode value to be decoded.
   */
    synchronized
    public String getString(int len_encode) throws EmeraldException {

      // Bit 0x8000 marks a digest code, with the index in the low 12 bits. 0x8003 reads index 3,
      // 0x0003 returns null as a plain length, and 0x9003 is rejected.
      if ( (len_encode & API_DIGEST_FLAG)
	      == 0 ) {
	// The bit was NOT set indicating that this was NOT a digest
	// encoded value.
	return null;

      } else if ( (len_encode & API_DIGEST_FLAG_MASK)
	          != API_DIGEST_FLAG ) {

	// Digest indicator bit is set, but one of the other bits has
	// been erroneously set (or something is really messed up).
	throw new EmeraldExceptionNameError("Invalid digest flag bits: "
		  + Integer.toHexString(len_encode));

      } else {
        int index = len_encode & API_DIGEST_MASK;
        if (index >= elementCount) {
          throw new EmeraldExceptionNameError
            ("Invalid digest index: " + index +
             " digest size: " + elementCount);
	}
	// The index equals the entry's list position because codes are built from elementCount.
	DigestEntry de = (DigestEntry) elementData[index];
	return de.string.toString();
      }
    }


    /** Look-up a string and add to the global digest if it does not
     *  match any of the digest entries already present.  Returns
     *  the digest code if the string was already present, otherwise
     *  the length of the string.
     *  @param value String value to be used for looking up digest code.
     */
    synchronized
    public int addString(String value) throws EmeraldException {

      if (value == null) {
	throw new EmeraldExceptionNameError("Null name.");
      }
      // Linear search. A hit counts the observation and returns the existing code, not the length.
      for (int i = 0; i < elementCount; i++) {
	DigestEntry de = (DigestEntry) elementData[i];
	if (de.matches(value)) {
	  return de.observed();
	}
      }

      // Digest entry with value == name was not found so 
      // it must be added.
      int len = value.length();
      // A length of 0x8000 or more would set the digest flag and be read back as a code.
      if (len >= API_DIGEST_FLAG) {
	throw new EmeraldExceptionNameError("Name length too big: "
		    + len);
      }

      // Codes run from 0x8000 to 0x8FFF, so at most 4096 entries.
      if (elementCount <= API_DIGEST_MASK) {
	add(new DigestEntry(value, API_DIGEST_FLAG | elementCount));
      }

      // A new string yields its length on first sight and its code only on later calls.
      return len;
      // If value exceeded the digest capacity, then we can return this value - but we don't track it
      // and future lookups may continue to "get away" with using it
    }

}
