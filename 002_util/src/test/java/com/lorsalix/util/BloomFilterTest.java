/*
 * Checks two things about the Bloom filter: the bit count it picks for a wanted false-positive
 * rate, and that mask bits beyond the hash functions change neither lookups nor the hash code.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BloomFilterTest
{
    @Test
    public void bitCountMeetsTheAskedFalsePositiveRate()
    {
        // The bit count for a 1% rate must fall between 9000 and 11000. Fed back into
        // FalsePositiveRate with the same 10 and 1000, it must give 0.01 within 0.0005.
        long bits = BloomFilter.NumBloomBits(0.01, 10, 1000);
        assertTrue("bits " + bits, bits > 9000 && bits < 11000);
        assertEquals(0.01, BloomFilter.FalsePositiveRate((int) bits, 10, 1000), 0.0005);
    }

    @Test
    public void selectorBitsBeyondTheFunctionsAreIgnored()
    {
        IntHashAbstract[] funcs = GeneralHashFunctionLibrary.Functions();
        // With n functions this mask is 2^(n+2)-1, which has two more low bits set than the 2^n-1
        // mask of the filter it is compared with.
        BloomFilter bf = new BloomFilter(4096, (1 << (funcs.length + 2)) - 1, funcs);
        ByteConverter in = new ByteConverter();
        in.convert(12345);
        bf.insert(in);
        assertTrue(bf.contains(in));
        assertEquals(new BloomFilter(4096, (1 << funcs.length) - 1, funcs).hashCode(), bf.hashCode());
    }
}
