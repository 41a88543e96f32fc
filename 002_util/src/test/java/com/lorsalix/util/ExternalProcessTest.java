/*
 * Runs a shell command that writes one line to each stream and checks the kept output lines, each
 * labelled with its stream name.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ExternalProcessTest
{
    @Test
    public void runsACommandAndKeepsItsOutputLines()
    {
        ExternalProcess ep = new ExternalProcess();
        ep.add_arguments("sh -c 'echo out; echo err 1>&2'");
        ep.retain_output();
        assertEquals(0, ep.waitForCompletion());
        List lines = new ArrayList();
        for (Iterator iter = ep.retained_line_iterator(); iter.hasNext(); )
            lines.add(iter.next().toString());
        // Sorted because lines from the two streams can be kept in either order.
        java.util.Collections.sort(lines);
        assertEquals("[stderr: err, stdout: out]", lines.toString());
    }
}
