/*
 * Calls static helpers of Utilities directly, one behaviour per test, each checked against a
 * literal expected value. The file-pattern case works in a temporary folder.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void callsAStaticMethodByItsTextForm()
    {
        // The text form gives the method name and literal arguments; ZeroPad(5,3) pads 5 to three
        // digits, "005".
        assertEquals("005", Utilities.GetMethodValue(Utilities.class, "ZeroPad(5,3)"));
    }

    @Test
    public void matchesFilesForAFullPathPattern() throws Exception
    {
        tmp.newFile("log_1.txt");
        tmp.newFile("log_22.txt");
        tmp.newFile("other.txt");
        // The %s(q) slot matched both 1 and 22 but not other.txt. The results come back in no set
        // order, hence the sort below.
        File[] found = Utilities.MatchSystemSubstitutionPattern(tmp.getRoot().getPath() + "/log_%s(q).txt");
        String[] names = new String[found.length];
        for (int i = 0; i < found.length; i++) names[i] = found[i].getName();
        Arrays.sort(names);
        assertEquals("[log_1.txt, log_22.txt]", Arrays.toString(names));
    }

    @Test
    public void resolvesShortAndArrayClassNamesWithoutAnInstance()
    {
        assertSame(int[].class, Utilities.ClassFromName("int[]"));
        assertSame(String[][].class, Utilities.ClassFromName("String[][]"));
        // Gives the element class of a one-dimensional array, here the primitive byte.
        assertSame(byte.class, Utilities.BaseClassOfArray(byte[].class));
    }

    @Test
    public void keepsAnOctalEscapeThatEndsTheText()
    {
        // In source, "a\\1" is the text a, backslash, 1: an octal escape that ends the string. It
        // must become the char with value 1, not be dropped.
        assertEquals("a\001", Utilities.ConvertEscapeChars("a\\1"));
    }

    @Test
    public void deepCloneCopiesEqualListsApart()
    {
        Vector outer = new Vector();
        outer.add(new Vector(Arrays.asList("x")));
        outer.add(new Vector(Arrays.asList("x")));
        outer.add(Arrays.asList("y"));
        List copy = (List) Utilities.DeepClone((Object) outer);
        assertEquals(outer, copy);
        // Elements 0 and 1 are equal lists, so a clone that reused copies by equality would return
        // the same object twice.
        assertNotSame(copy.get(0), copy.get(1));
    }
}
