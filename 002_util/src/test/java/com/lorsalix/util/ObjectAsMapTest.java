/*
 * Checks a map view over an object whose member names map to the results of calling them: a
 * two-element Vector gives size 2 and isEmpty false. Extra keys can be added and removed, but
 * removing a mapped member throws. put and remove return the previous value.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ObjectAsMapTest
{
    @Test
    public void mapsAnObjectsMembersAndKeepsThemFixed()
    {
        ObjectAsMap map = new ObjectAsMap(new Vector(Arrays.asList("a", "b")));
        assertEquals(Integer.valueOf(2), map.get("size"));
        assertEquals(Boolean.FALSE, map.get("isEmpty"));
        map.put("extra", "x");
        assertEquals("x", map.get("extra"));
        map.remove("extra");
        assertFalse(map.containsKey("extra"));
        try {
            // "size" comes from the object itself, so removing it must throw
            // UnsupportedOperationException.
            map.remove("size");
            fail("a mapped member was removed");
        } catch (UnsupportedOperationException expected) { }
    }

    @Test
    public void putAndRemoveReturnThePreviousValue()
    {
        ObjectAsMap map = new ObjectAsMap(new Vector());
        map.put("extra", "x");
        assertEquals("x", map.put("extra", "y"));
        // After the put above, remove hands back "y", the value put last, not the first "x".
        assertEquals("y", map.remove("extra"));
    }
}
