/*
 * Tests that clearing a sub-list view removes that range from a ReferenceVectorWithMark and moves
 * each named mark, whether it was set down or up.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ReferenceVectorWithMarkTest
{
    @Test
    public void subListClearRemovesTheRangeAndMovesMarks()
    {
        ReferenceVectorWithMark vec = new ReferenceVectorWithMark(Arrays.asList("A", "B", "C", "D", "E"));
        vec.set_mark_down("inside", 2);
        vec.set_mark_down("after", 4);
        vec.set_mark_up("up", 4);
        // Removes indices 1 and 2 (B, C): the marks at 4 drop by two to 2, and the mark at 2,
        // inside the cut, lands on the cut's start, 1.
        vec.subList(1, 3).clear();
        assertEquals("[A, D, E]", vec.toString());
        assertEquals(1, vec.get_mark("inside"));
        assertEquals(2, vec.get_mark("after"));
        assertEquals(2, vec.get_mark("up"));
    }
}
