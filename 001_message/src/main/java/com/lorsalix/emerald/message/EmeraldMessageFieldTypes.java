/*
 * Defines the byte codes that tag each field type, the accepted version byte arrays and the
 * numeric limits for each type. EmeraldMessage implements this interface, so its version lookup
 * and field-array search read these constants directly.
 */
package com.lorsalix.emerald.message;

public interface EmeraldMessageFieldTypes
{
  public final static String version_string =
    "$Id: EmeraldMessageFieldTypes.java,v 2.3 2007/06/20 20:14:52 devuser Exp $";
  
public final static byte eTypeUnknown   = (byte)-1;
public final static byte eTypeNone      = (byte)0;
public final static byte eTypeChar      = (byte)1;
public final static byte eTypeShort     = (byte)2;
public final static byte eTypeLong      = (byte)3;
public final static byte eTypeByte      = (byte)4;
/**
 * Uchar shares code 4 with Byte, so the name table lists that code only as Uchar.
 */
public final static byte eTypeUchar     = eTypeByte;
public final static byte eTypeUshort    = (byte)5;
public final static byte eTypeUlong     = (byte)6;
public final static byte eTypeFloat     = (byte)7;
public final static byte eTypeDouble    = (byte)8;
public final static byte eTypeTimeStamp = (byte)9;
public final static byte eTypeIPAddr    = (byte)10;
public final static byte eTypeEthernetAddr = (byte)11;

/**
 * Codes 12 through 24 denote arrays, with FieldArray first. EmeraldMessage.findSubField recurses
 * only into fields carrying this code.
 */
public final static byte eTypeFirstArray = (byte)12;
public final static byte eTypeFieldArray = (byte)12;
public final static byte eTypeCharArray = (byte)13;
public final static byte eTypeShortArray = (byte)14;
public final static byte eTypeLongArray = (byte)15;
public final static byte eTypeByteArray = (byte)16;
public final static byte eTypeUcharArray = eTypeByteArray;
public final static byte eTypeUshortArray = (byte)17;
public final static byte eTypeUlongArray = (byte)18;
public final static byte eTypeFloatArray = (byte)19;
public final static byte eTypeDoubleArray = (byte)20;
public final static byte eTypeTimeStampArray = (byte)21;
public final static byte eTypeIPAddrArray = (byte)22;
public final static byte eTypeEthernetAddrArray = (byte)23;
public final static byte eTypeMsgStringArray = (byte)24; 

public final static byte eTypeFirstDynamic = (byte)25;

/**
 * Indexed by type code, so entry 0 is None and entry 24 is MsgStringArray. A code of -1, or of 25
 * and above, falls outside the array.
 */
public final static String[] API_TypeNames =
{
"None",
"Char",
"Short",
"Long",
"Uchar",
"Ushort",
"Ulong",
"Float",
"Double",
"TimeStamp",
"IPAddr",
"EthernetAddr",
"FieldArray",
"CharArray",
"ShortArray",
"LongArray",
"UcharArray",
"UshortArray",
"UlongArray",
"FloatArray",
"DoubleArray",
"TimeStampArray",
"IPAddrArray",
"EthernetAddrArray",
"MsgStringArray",
};

// API VERSION DEFINITIONS
public final static int    API_VERSION_LENGTH  = 3;
public final static byte[] API_VERSION_0p0 = { 0x30, 0x2e, 0x30 };
public final static byte[] API_VERSION_0p1 = { 0x30, 0x2e, 0x31 };
public final static byte[] API_VERSION_0p2 = { 0x30, 0x2e, 0x32 };
/**
 * The default is the same array object as API_VERSION_0p2, so SupportedVersion in EmeraldMessage
 * accepts it by reference before any byte comparison.
 */
public final static byte[] API_DEFAULT_VERSION = API_VERSION_0p2;
/**
 * A version that matches by content rather than by reference is replaced by the matching array
 * from this list, so later reference checks succeed.
 */
public final static byte[][] API_SUPPORTED_VERSIONS =
{
  API_VERSION_0p0,  
  API_VERSION_0p1,  
  API_VERSION_0p2,  
};

// CONSTANTS FOR MESSAGE FIELD INDEX DIGESTION
public final static int API_DIGEST_FLAG      = 0x8000;
/**
 * The flag mask keeps the top four bits and the digest mask keeps the low twelve, so 0x8005 yields
 * 0x8000 and 5.
 */
public final static int API_DIGEST_FLAG_MASK = 0xf000;
public final static int API_DIGEST_MASK      = 0x0fff;

//CONSTANTS FOR LIMITS OF DIFFERENT TYPES
public final static int    API_CHAR_MIN   = Byte.MIN_VALUE;
public final static int    API_CHAR_MAX   = Byte.MAX_VALUE; 
public final static int    API_SHORT_MIN  = Short.MIN_VALUE;
public final static int    API_SHORT_MAX  = Short.MAX_VALUE;
public final static int    API_LONG_MIN   = Integer.MIN_VALUE;
public final static int    API_LONG_MAX   = Integer.MAX_VALUE;
public final static int    API_UCHAR_MAX  = 0xff;
public final static int    API_BYTE_MAX   = 0xff;
public final static int    API_USHORT_MAX = 0xffff;
/**
 * Kept as a long because 0xffffffff exceeds the int range; it equals the upper bound used by
 * ValidMessageID.
 */
public final static long   API_ULONG_MAX  = 0xffffffffL;                     
public final static float  API_FLOAT_MAX  = 3.40282E38F;
public final static float  API_FLOAT_MIN  = -3.40282E38F;
/**
 * Sign, exponent and mantissa bits add up: 1 + 8 + 23 = 32 for float, and 1 + 11 + 52 = 64 for
 * double.
 */
public final static int    API_FLOAT_BITS      = Float.SIZE;
public final static int    API_FLOAT_EXP_BITS  = 8;
public final static int    API_FLOAT_EXP_BIAS  = 127;
public final static int    API_FLOAT_MANT_BITS = 23;
public final static int    API_DOUBLE_BITS      = Double.SIZE;
public final static int    API_DOUBLE_EXP_BITS  = 11;
public final static int    API_DOUBLE_EXP_BIAS  = 1023;
public final static int    API_DOUBLE_MANT_BITS = 52;

  public final static String AttributeKey_typedef = "typedef";
  public final static String AttributeKey_optIndex = "optIndex";
}
