/*
 * Supplies ten byte-array hash functions as IntHashAbstract subclasses. Each takes a previous
 * hash, a byte array and a count of leading bytes to read, so calls can be chained. A static array
 * built when the class loads holds one instance of each, in the same order as the bit constants,
 * and Function builds a fresh instance for a single bit. Each function folds the previous hash in
 * either as its starting value or as four bytes, high byte first, mixed into a fixed start or the
 * length, and returns the low 32 bits as an int.
 */
package com.lorsalix.util;

import java.util.Vector;

public class GeneralHashFunctionLibrary
{
	/**
	 * This field is set first among the static fields, before _RSHash_b and the _PJWHash and
	 * _BKDRHash values. So _InitGHFL may only build instances; any hashing done inside it would
	 * see those fields still at zero.
	 */
	public static IntHashAbstract[] Functions = _InitGHFL();
	
	/**
	 * Each selector is a single bit, and bit i matches index i of Functions: RS is 1 << 0 at index
	 * 0, and CSL is 1 << 9 at index 9.
	 */
	public static final int GHFL_RSHash = 1 << 0;
	public static final int GHFL_JSHash = 1 << 1;
	public static final int GHFL_PJWHash = 1 << 2;
	public static final int GHFL_ELFHash = 1 << 3;
	public static final int GHFL_BKDRHash = 1 << 4;
	public static final int GHFL_SDBMHash = 1 << 5;
	public static final int GHFL_DJBHash = 1 << 6;
	public static final int GHFL_DEKHash = 1 << 7;
	public static final int GHFL_APHash = 1 << 8;
	public static final int GHFL_CSLHash = 1 << 9;
	public static final int GHFL_ALL = 
		GHFL_RSHash | 
		GHFL_JSHash | 
		GHFL_PJWHash | 
		GHFL_ELFHash | 
		GHFL_BKDRHash | 
		GHFL_SDBMHash | 
		GHFL_DJBHash | 
		GHFL_DEKHash | 
		GHFL_APHash |
		GHFL_CSLHash;
	
	private Vector _functionList = null;
	
	private static IntHashAbstract[] _InitGHFL()
	{
		GeneralHashFunctionLibrary ghfl =
			new GeneralHashFunctionLibrary(true);
		return (IntHashAbstract[])ghfl._functionList.toArray(new IntHashAbstract[0]);
	}
	
	/**
	 * The boolean only tells this constructor apart from the empty one. Entries are added in bit
	 * order so that the array built from them lines up with the selector constants.
	 */
	private GeneralHashFunctionLibrary(boolean create)
	{
		_functionList = new Vector();
		_functionList.add(new _RSHash());
		_functionList.add(new _JSHash());
		_functionList.add(new _PJWHash());
		_functionList.add(new _ELFHash());
		_functionList.add(new _BKDRHash());
		_functionList.add(new _SDBMHash());
		_functionList.add(new _DJBHash());
		_functionList.add(new _DEKHash());
		_functionList.add(new _APHash());
		_functionList.add(new _CSLHash());
	}
	
	/**
	 * Get an IntHashFunction
	 * 
	 * @param selector of function (e.g. GHFL_RSHash)
	 * @return IntHashAbstract
	 */
	public static IntHashAbstract Function(int selector)
	{
		// The hash classes are inner, non-static classes and need an enclosing instance, which a
		// throwaway empty object supplies.
		return 
			(new GeneralHashFunctionLibrary())._function(selector);
	}
	
	private IntHashAbstract _function(int selector)
	{
		IntHashAbstract function = null;
		// Only exact single-bit values match a case; GHFL_ALL, combinations of bits and zero fall
		// through and return null.
		switch (selector)
		{
		case GHFL_RSHash:
			function = new _RSHash();
			break;
		case GHFL_JSHash:
			function = new _JSHash();
			break;
		case GHFL_PJWHash:
			function = new _PJWHash();
			break;
		case GHFL_ELFHash:
			function = new _ELFHash();
			break;
		case GHFL_BKDRHash:
			function = new _BKDRHash();
			break;
		case GHFL_SDBMHash:
			function = new _SDBMHash();
			break;
		case GHFL_DJBHash:
			function = new _DJBHash();
			break;
		case GHFL_DEKHash:
			function = new _DEKHash();
			break;
		case GHFL_APHash:
			function = new _APHash();
			break;
		case GHFL_CSLHash:
			function = new _CSLHash();
			break;
		}
		return function;
	}
	
	/**
	 * No public default constructor.
	 */
	private GeneralHashFunctionLibrary()
	{
	}
	
	public static IntHashAbstract[] Functions()
	{
		// Returns the shared public array itself, so changes made by one caller are seen by every
		// other caller.
		return Functions;
	}

	private class _APHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len) 
		{
		    long hash = oldHash;

		    for(int i = 0; i < len; ++i)
		    {
		       // Even and odd byte positions get different mixes, and the odd ones XOR in a
		       // complement. Bytes are signed, so 0x80 enters as -128.
		       if ((i & 1) == 0)
		       {
		          hash ^= (hash << 7) ^  byteArray[i] ^ (hash >> 3);
		       }
		       else
		       {
		          hash ^= (~((hash << 11) ^ byteArray[i] ^ (hash >> 5)));
		       }
		    }

		    return (int)(hash & 0x0ffffffffL);
		}
	}

	private class _CSLHash extends IntHashAbstract
	{
		private int _orByte(int hash, byte aByte)
		{
	        // Rotates the 32-bit hash left by 8 and XORs in the byte as unsigned. For example,
	        // 0x12345678 with byte 0x01 gives 0x34567812 ^ 0x01 = 0x34567813.
	        int hiByte = ((hash >> 24)&0xff);
	        hash <<= 8;
	        hash |= hiByte;
	        hash ^= (aByte & 0x0ff);
	        return hash;
		}
			
		public int hashCode(int hash, byte[] byteArray, int len)
		{
            for (int i = 0; i < len; i++)
            {
            	hash = _orByte(hash, byteArray[i]);
            }
            // After the data, len is appended low byte first until nothing is left. len 300
            // (0x12C) adds 0x2C and then 0x01; len 0 adds nothing, so an empty input returns hash
            // unchanged.
            for (int i = len; i > 0; i >>= 8)
            {
            	hash = _orByte(hash, (byte)(i&0xff));
            }
			return hash&0x0ffffffff;
		}
	}

	private class _DEKHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
		    // Starts from len rather than oldHash. The four bytes of oldHash are then shifted in
		    // high byte first, each cast to a signed byte.
		    int hash = len;
		    
	        for (int i = 0; i < 4; i++)
	        {
	        	byte aByte = (byte)((oldHash >> 24)&0xff);
	            hash = ((hash << 5) ^ (hash >> 27) ^ aByte);
	            oldHash <<= 8;
	        }

		    for(int i = 0; i < len; ++i)
		    {
		       hash = ((hash << 5) ^ (hash >> 27) ^ byteArray[i]);
		    }

		    return hash & 0x0ffffffff;
		}
	}

	private class _DJBHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
		    long hash = 5381;

	        for (int i = 0; i < 4; i++)
	        {
	        	byte aByte = (byte)((oldHash >> 24)&0xff);
	            // Each step multiplies by 33 (hash << 5 plus hash) and adds the byte. Only
	            // addition and multiplication touch hash, so its low 32 bits equal the result of
	            // 32-bit arithmetic.
	            hash = ((hash << 5) + hash) + aByte;
	            oldHash <<= 8;
	        }

		    for(int i = 0; i < len; ++i)
		    {
		       hash = ((hash << 5) + hash) + byteArray[i];
		    }

		    return (int)(hash & 0x0ffffffffL);
		}
	}

	private static int _RSHash_b = 378551;
	private class _RSHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
		   long  hash = oldHash;
		   int   a    = 63689;

		   for(int i = 0; i < len; ++i)
		   {
		      hash = hash * a + byteArray[i];
		      // a is an int and wraps on overflow as it is multiplied after every byte. hash only
		      // ever gets multiplied and added to, so its low 32 bits still match 32-bit
		      // arithmetic.
		      a   *= _RSHash_b;
		   }

		   return (int)(hash & 0x0ffffffffL);
		}
	}
	
	private class _JSHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
			long  hash = 1315423911L;
			for (int i = 0; i < 4; i++)
			{
				byte aByte = (byte)((oldHash >> 24)&0xff);
				// hash stays a long, so bits above bit 31 are kept, and hash >> 2 shifts them back
				// down into the low 32 bits that are returned.
				hash ^= ((hash << 5) + aByte + (hash >> 2));
				oldHash <<= 8;
			}
			for(int i = 0; i < len; ++i)
			{
				hash ^= ((hash << 5) + byteArray[i] + (hash >> 2));
			}

			return (int)(hash & 0x0ffffffffL);
		}
	}

	private static long _PJWHash_BitsInUnsignedInt = 32;
	/**
	 * With 32 bits these give ThreeQuarters 24 and OneEighth 4. HighBits is -1L << 28, a long mask
	 * of bit 28 and every bit above it.
	 */
	private static long _PJWHash_ThreeQuarters     = ((_PJWHash_BitsInUnsignedInt  * 3L) / 4L);
	private static long _PJWHash_OneEighth         = (_PJWHash_BitsInUnsignedInt / 8L);
	private static long _PJWHash_HighBits          = (
													  -1L << 
													  ((int)(_PJWHash_BitsInUnsignedInt - _PJWHash_OneEighth))
										  		 );

	private class _PJWHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
			long hash = oldHash;
			long test = 0;

			for(int i = 0; i < len; ++i)
			{
				hash = (hash << _PJWHash_OneEighth) + byteArray[i];
				// When any of those bits is set, they are shifted down 24 places and XORed in,
				// then all cleared. So after such a step, hash is below 2^28.
				if ((test = hash & _PJWHash_HighBits) != 0)
				{
					hash = (( hash ^ (test >> _PJWHash_ThreeQuarters)) & ~_PJWHash_HighBits);
				}
			}

			return (int)(hash & 0x0ffffffffL);
		}
	}

	private class _ELFHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
			long hash = oldHash;
			long x    = 0;

			for(int i = 0; i < len; ++i)
			{
				hash = (hash << 4) + byteArray[i];
				// Set bits 28 to 31 are XORed down into bits 4 to 7 and then cleared. Bits above
				// 31, such as those sign-extended from a negative oldHash, are left alone and fall
				// away at the final mask.
				if((x = hash & 0xF0000000L) != 0)
				{
					hash ^= (x >> 24);
					hash &= ~x;
				}
			}

			return (int)(hash & 0x0ffffffffL);
		}
	}
	
	private static long _BKDRHash_seed = 131; /* 31 131 1313 13131 131313 etc.. */
	private class _BKDRHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
			long hash = oldHash;
			/* 31 131 1313 13131 131313 etc.. */
			for (int i = 0; i < len; ++i)
		    {
		       // Only multiplication and addition are used, so the low 32 bits match 32-bit
		       // arithmetic.
		       hash = (hash * _BKDRHash_seed) + byteArray[i];
		    }
			return (int)(hash & 0x0ffffffffL);
		}
	}	

	private class _SDBMHash extends IntHashAbstract
	{
		public int hashCode(int oldHash, byte[] byteArray, int len)
		{
			long hash = oldHash;
			
		    for (int i=0; i < len; i++)
		    {
		       // This equals hash * 65599 + byte, since (hash << 6) + (hash << 16) - hash is 64 +
		       // 65536 - 1 times hash.
		       hash = byteArray[i] + (hash << 6) + (hash << 16) - hash;
		    }
			
		    return (int)(hash & 0x0ffffffffL);
		}
	}
	
}
