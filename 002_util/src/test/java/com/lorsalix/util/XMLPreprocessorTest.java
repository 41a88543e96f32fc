/*
 * Runs whole scripts through XMLPreprocessor.runMain, passing the input, optional properties and
 * output files as "+name=value" arguments. Each test writes its input into a per-test temporary
 * folder, expects exit code 0, and compares the trimmed output file with the exact expected text.
 * Together the tests cover declared variables and expressions, loops, conditionals, arrays, pushed
 * and undeclared values, include, and timestamp arithmetic.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLPreprocessorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void preprocessesAScriptWithExpressions() throws Exception
    {
        final File xml = tmp.newFile("t.xml");
        final File out = new File(tmp.getRoot(), "out.xml");
        final File props = tmp.newFile("t.properties");
        // Declares p as integer 3, which the script later uses as an array index, so $a{p} selects
        // the third element.
        Files.write(props.toPath(), "p=3\np_TYPE_=integer\n".getBytes("UTF-8"));
        // Traced: n starts at 1 and "n += 2*3" makes it 7, so the if branch is taken and prints "n
        // is 7". The for loop emits items 0 to 2. Indexes are 1-based, so a{2} is 2.5 and a{p} is
        // "three". The malformed "n + * 2" adds nothing to the output, leaves n at 7 and does not
        // change the exit code.
        final String script = "<script>"
            + "<declare n='1' n_TYPE_='integer'/>"
            + "<evaluate expression='n += 2*3'/>"
            + "<for i='integer' start='0' while='i &lt; 3' update='i++'><item>$i</item></for>"
            + "<if expression='n &gt; 5 &amp;&amp; ?n'/><big>n is $n</big><else/><small/><endif/>"
            + "<declare a='{1, 2.5, \"three\"}' a_TYPE_='array'/>"
            + "<foreach list='a' variable='x'><el>$x</el></foreach>"
            + "<evaluate expression='n + * 2'/>"
            + "<msg>n=$n, second=$a{2}, third=$a{p}</msg>"
            + "</script>";
        try (FileOutputStream os = new FileOutputStream(xml))
        {
            os.write(script.getBytes("UTF-8"));
        }
        assertEquals(0, new XMLPreprocessor().runMain(new String[] {"+xml=" + xml, "+props=" + props, "+out=" + out}));
        assertEquals("<script><item>0</item><item>1</item><item>2</item><big>n is 7</big>"
            + "<el>1</el><el>2.5</el><el>three</el><msg>n=7, second=2.5, third=three</msg></script>",
            new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
    }

    @Test
    public void undeclareOfAPushedValueBringsBackTheOneBelow() throws Exception
    {
        final File xml = tmp.newFile("u.xml");
        final File out = new File(tmp.getRoot(), "u.out");
        // Each "push" declaration stacks a new value over the earlier one. Each undeclare removes
        // only the top value, so x reads 2 after the first and 1 after the second.
        Files.write(xml.toPath(), ("<s><declare x='1'/><declare x='2'>push</declare><declare x='3'>push</declare>"
            + "<undeclare list='x'/><a>$x</a><undeclare list='x'/><b>$x</b></s>").getBytes("UTF-8"));
        assertEquals(0, new XMLPreprocessor().runMain(new String[] {"+xml=" + xml, "+out=" + out}));
        assertEquals("<s><a>2</a><b>1</b></s>", new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
    }

    /**
     * The timeout makes the test fail, rather than hang, if including a file whose root is empty
     * never finishes.
     */
    @Test(timeout = 10000)
    public void includeOfAFileWithAnEmptyRootLeavesNothing() throws Exception
    {
        final File empty = tmp.newFile("e.xml");
        final File xml = tmp.newFile("i.xml");
        final File out = new File(tmp.getRoot(), "i.out");
        Files.write(empty.toPath(), "<root/>".getBytes("UTF-8"));
        Files.write(xml.toPath(), ("<s><a/><include xml='" + empty + "'/><b/></s>").getBytes("UTF-8"));
        assertEquals(0, new XMLPreprocessor().runMain(new String[] {"+xml=" + xml, "+out=" + out}));
        // The serializer writes empty elements with a space before the slash, so the include adds
        // nothing between a and b.
        assertEquals("<s><a /><b /></s>", new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
    }

    @Test
    public void timestampKeepsThreeDigitsOfMilliseconds() throws Exception
    {
        final File xml = tmp.newFile("t.xml");
        final File out = new File(tmp.getRoot(), "t.out");
        // Subtracting 0 turns the timestamp into an integer count of milliseconds, and "% 1000"
        // keeps the last three digits, 123, taken from the ".123" part of the value.
        Files.write(xml.toPath(), ("<s><declare t='202001/02-03:04:05.123' t_TYPE_='timestamp' ms='0' ms_TYPE_='integer'/>"
            + "<evaluate expression='ms = (t - 0) % 1000'/><m>$ms</m></s>").getBytes("UTF-8"));
        assertEquals(0, new XMLPreprocessor().runMain(new String[] {"+xml=" + xml, "+out=" + out}));
        assertEquals("<s><m>123</m></s>", new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
    }
}
