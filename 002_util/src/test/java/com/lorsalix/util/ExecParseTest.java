/*
 * Checks shell-style splitting of a command line, and that a command which reads standard input is
 * given its end.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ExecParseTest
{
    @Test
    public void splitsLikeAShellKeepingQuotedSpaces()
    {
        assertArrayEquals(new String[] {"ls", "-l", "/tmp/a b"},
                          ExecParse.ParseCommand("ls -l \"/tmp/a b\""));
    }

    @Test(timeout = 30000)
    public void aCommandReadingStandardInputSeesItsEnd()
    {
        // cat only ends at end of input, so without it this would hang until the 30 s timeout.
        assertArrayEquals(new String[] {"got"},
                          ExecContext.LineOutputCommand("sh -c 'cat; echo got'"));
    }
}
