/*
 * Bloom filter over byte sequences taken from ByteConverter's byteRef and numBytes: insert sets
 * one bit per enabled hash function, and contains answers true only if every such bit is set, so a
 * true answer may be a false positive. Bit i of hashSelector enables functions[i]. Static helpers
 * condition the bit count, optionally rounding it up to a power of two so a bit index can come
 * from a mask instead of a modulo, and apply the false-positive formula in both directions.
 */
package com.lorsalix.util;

public class BloomFilter
{
	private static final int _BitsPerByte = 8;

	private static final int _BitsPerInt = 32;

	private static final int _Log2BitsPerByte = 3;

	private static final int _OneBitInt = 1;

	private static final long _OneBitLong = 1;

	private static final int _Modulo8MaskInt = _BitsPerByte - 1;

	private static final long _LongIntMask = 0x0ffffffffl;

	private static final byte[] _BitMask = _MakeBitMasks();

	/**
	 * Changes the default used by later constructors that take no explicit flag, and returns the
	 * previous value so a caller can restore it.
	 */
	public static boolean SetRoundPower2(boolean fValue)
	{
		boolean fOldValue = RoundPower2;
		RoundPower2 = fValue;
		return fOldValue;
	}

	public static boolean RoundPower2 = false;

	private static byte[] _MakeBitMasks()
	{
		byte[] masks = new byte[_BitsPerByte];
		byte aMask = 1;
		for (int i = 0; i < _BitsPerByte; i++)
		{
			masks[i] = aMask;
			aMask <<= _OneBitInt;
		}
		return masks;

	}

	private static final long _MAX_BLOOM_SIZE_LONG = 268435456L;

	public static int ConditionNumBits(int mBits)
	{
		return ConditionNumBits(mBits, RoundPower2);
	}

	/**
	 * Reads mBits as unsigned 32 bits, so 0 gives 0 and a negative value becomes large. With
	 * rounding, it counts the set bits and the bit length, and more than one set bit rounds up to
	 * the next power of two: 1000 (ten bits long, six set) becomes 1024, while 1024 stays 1024. A
	 * result above 2^28 gives 0. Without rounding, a nonzero value comes back unchanged.
	 */
	public static int ConditionNumBits(int mBits, boolean fRoundPower2)
	{
		long nBits = _LongIntMask & mBits;
		if (nBits > 0)
		{
			if (fRoundPower2)
			{
				int numBits = 0;
				int n2power = 0;
				long remaining = nBits;
				while (remaining > 0)
				{
					if ((remaining & _OneBitLong) == _OneBitLong)
						numBits += 1;
					remaining >>= _OneBitLong;
					n2power += _OneBitInt;
				}
				if (numBits > 1)
					nBits = _OneBitLong << n2power;
				if (nBits <= _MAX_BLOOM_SIZE_LONG)
					mBits = (int) nBits;
				else
					mBits = 0; // Overflow whether positive or negative
			}
		} else
		{
			mBits = 0; // Overflow whether positive or negative
		}
		return mBits;
	}

	public byte[] hashTable;

	public int tableSize;

	protected int _nBitsInTable;

	protected boolean _fIsPower2;

	protected long _mod2Mask;

	public IntHashAbstract[] functions;

	public int lenHashFuncs; // Calculated from functions.length, don't change

	public int hashSelector;

	public BloomFilter(int numBits)
	{
		this(numBits, 1023);
	}

	public BloomFilter(int numBits, int hSelector)
	{
		this(numBits, hSelector, GeneralHashFunctionLibrary.Functions());
	}

	public BloomFilter(int numBits, int hSelector, IntHashAbstract[] hFuncs)
	{
		this(numBits, hSelector, hFuncs, RoundPower2);
	}

	public BloomFilter(int numBits, int hSelector, IntHashAbstract[] hFuncs, boolean fRoundPower2)
	{
		numBits = ConditionNumBits(numBits, fRoundPower2);
		if (numBits > 0)
		{
			// Shift binds looser than plus, so this is (numBits + 8) / 8; 1024 bits gives 129
			// bytes, enough for bit index numBits - 1.
			tableSize = numBits + _BitsPerByte >> _Log2BitsPerByte;
			hashTable = new byte[tableSize];
			_nBitsInTable = numBits;
			for (int i = 0; i < tableSize; i++)
			{
				hashTable[i] = 0;
			}
		} else
		{
			tableSize = 0;
			hashTable = null;
			_nBitsInTable = 0;
		}
		functions = hFuncs;
		lenHashFuncs = functions != null ? functions.length : 0;
		hashSelector = hSelector;
		_fIsPower2 = fRoundPower2;
		// With a power-of-two size, hash & (size - 1) equals hash % size; 1024 bits gives mask
		// 1023.
		if (_fIsPower2)
			_mod2Mask = _nBitsInTable - _OneBitLong; // table size is a power of 2
		else
			_mod2Mask = 0;
	}

	/**
	 * Counts the set bits of hSelector among the first hFuncs.length positions, so 1023 with eight
	 * functions gives 8; a zero or negative selector gives 0.
	 */
	public static int NumHashFunctions(int hSelector, IntHashAbstract[] hFuncs)
	{
		int numHashFuncs = 0;
		if (hFuncs != null)
		{
			int lenHFuncs = hFuncs.length;
			int i = 0;
			int selector = hSelector;
			while (selector > 0 && i < lenHFuncs)
			{
				if ((selector & _OneBitInt) == _OneBitInt)
				{
					numHashFuncs += 1;
				}
				selector >>= _OneBitInt;
				i += _OneBitInt;
			}
		}
		return numHashFuncs;
	}

	/**
	 * Applies e = (1 - (1 - 1/m)^(kn))^k for m bits, k functions and n items; m 1024, k 3, n 100
	 * gives about 0.0164. Any non-positive input returns 1.0.
	 */
	public static double FalsePositiveRate(int numBits, int numHashFuncs, int capacity)
	{
		double fpRate = 1.0d;
		if (numBits > 0 && numHashFuncs > 0 && capacity > 0) // Must be big enough
		{
			double k = numHashFuncs;
			double kn = k * capacity;
			double m = numBits;
			fpRate = 1.0d - Math.pow(1.0d - 1.0d / m, kn);
			fpRate = Math.pow(fpRate, k);
		}
		return fpRate;
	}

	public static double FalsePositiveRate(int numBits, int hSelector, IntHashAbstract[] hFuncs, int capacity)
	{
		return FalsePositiveRate(numBits, NumHashFunctions(hSelector, hFuncs), capacity);
	}

	public static long NumBloomBits(double fpRate, int hSelector, IntHashAbstract[] hFuncs, int capacity)
	{
		return NumBloomBits(fpRate, NumHashFunctions(hSelector, hFuncs), capacity);
	}

	/**
	 * Solves the same formula for m by taking the k-th root of the rate, then the kn-th root of
	 * one minus that. The 0.0164 example comes back as about 1024 bits, and any non-positive input
	 * returns 0.
	 */
	public static long NumBloomBits(double fpRate, int numHashFuncs, int capacity)
	{
		// e = [1 - (1 - 1/m)**(kn)]**k

		long numBits = 0;
		if (fpRate > 0.0d && numHashFuncs > 0 && capacity > 0) // Must be big
																// enough
		{
			double k = numHashFuncs;
			double kn = k * capacity;
			double expr1 = Math.exp(Math.log(fpRate) / k);
			double expr2 = 1.0d - expr1;
			double expr3 = Math.exp(Math.log(expr2) / kn);
			double m = 1.0d / (1.0d - expr3);
			numBits = (long) Math.ceil(m);
		}
		return numBits;
	}

	public double falsePositiveRate(int capacity)
	{
		return FalsePositiveRate(_nBitsInTable, hashSelector, functions, capacity);
	}

	public void insert(ByteConverter bc)
	{
		byte[] byteRef = bc.byteRef;
		if (byteRef != null)
		{
			int selector = hashSelector;
			int i = 0;
			while (selector > 0 && i < lenHashFuncs)
			{
				if ((selector & _OneBitInt) == _OneBitInt)
				{
					// Masking to unsigned 32 bits keeps the modulo non-negative. The high bits of
					// the index pick the byte and the low three pick the bit, so index 1001 sets
					// bit 1 of byte 125; a non-empty table is required.
					long hash = _LongIntMask & functions[i].hashCode(0, byteRef, bc.numBytes);
					int bit_index;
					if (_fIsPower2)
						bit_index = (int) (hash & _mod2Mask);
					else
						bit_index = (int) (hash % _nBitsInTable);
					int bit = bit_index & _Modulo8MaskInt;
					hashTable[bit_index >> _Log2BitsPerByte] |= _BitMask[bit];
				}
				selector >>= _OneBitInt;
				i += _OneBitInt;
			}
		}
	}

	public boolean contains(ByteConverter bc)
	{
		byte[] byteRef = bc.byteRef;
		if (byteRef != null)
		{
			int selector = hashSelector;
			int i = 0;
			while (selector > 0 && i < lenHashFuncs)
			{
				if ((selector & _OneBitInt) == _OneBitInt)
				{
					long hash = _LongIntMask & functions[i].hashCode(0, byteRef, bc.numBytes);
					int bit_index;
					if (_fIsPower2)
						bit_index = (int) (hash & _mod2Mask);
					else
						bit_index = (int) (hash % _nBitsInTable);
					int bit = bit_index & _Modulo8MaskInt;
					// One clear bit from any enabled function proves the value was never inserted;
					// a null byteRef also returns false.
					if ((hashTable[bit_index >> _Log2BitsPerByte] & _BitMask[bit]) != _BitMask[bit])
						return false;
				}
				selector >>= _OneBitInt;
				i += _OneBitInt;
			}
			return true;
		}
		return false;
	}

	/**
	 * Mixes only configuration (enabled function class names, their count, sizes and mode), not
	 * the stored bits, so inserts leave it unchanged.
	 */
	public int hashCode()
	{
		int numFuncs = 0;
		int hash = 0;
		int selector = hashSelector;
		int i = 0;
		while (selector > 0 && i < lenHashFuncs)
		{
			if ((selector & _OneBitInt) == _OneBitInt)
			{
				IntHashAbstract func = functions[i];
				Class aClass = func.getClass();
				hash = IntHash.HashCode(hash, aClass.getName());
				numFuncs++;
			}
			selector >>= _OneBitInt;
			i += _OneBitInt;
		}
		hash = IntHash.HashCode(hash, numFuncs);
		hash = IntHash.HashCode(hash, tableSize);
		hash = IntHash.HashCode(hash, _nBitsInTable);
		hash = IntHash.HashCode(hash, _fIsPower2 ? "fast" : "slow");
		return hash;
	}
}
