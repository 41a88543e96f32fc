/*
 * Checks that two generators with the same charset, lengths and seed produce the same strings, and
 * that each string is drawn only from that charset.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomStringTest
{
    @Test
    public void seededStringsRepeatAndUseOnlyTheCharset()
    {
        RandomString a = new RandomString("xyz", 5, 3, 42L);
        RandomString b = new RandomString("xyz", 5, 3, 42L);
        for (int i = 0; i < 20; i++) {
            String s = a.toString();
            assertEquals(s, b.toString());
            // The arguments 5 and 3 give lengths from 5 to 8 characters, each one x, y or z.
            assertTrue(s, s.matches("[xyz]{5,8}"));
        }
    }
}
