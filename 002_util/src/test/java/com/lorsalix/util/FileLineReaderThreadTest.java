/*
 * Tests the line reader through a reading thread and directly. It covers CRLF and LF endings, a
 * last line with no terminator, reopening a live file after it is rewritten shorter, and end of
 * file from a missing or closed file.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLineReaderThreadTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEveryLineIncludingAnUnterminatedLastOne() throws Exception
    {
        File f = tmp.newFile("f.txt");
        Files.write(f.toPath(), "one\r\ntwo\nthree".getBytes("UTF-8"));
        final List lines = new ArrayList();
        FileLineReaderThread t = new FileLineReaderThread(f) {
            // Records each callback as its line number and text, so the order and numbering of
            // calls are checked too.
            public void new_line(String line, long line_num, String path) { lines.add(line_num + ":" + line); }
        };
        t.start();
        t.join(10000);
        // Three lines arrive, then one more call numbered 3 with a null line that marks end of
        // file. Progress must then read 100.
        assertEquals("[1:one, 2:two, 3:three, 3:null]", lines.toString());
        assertEquals(100.0f, t.get_reader().get_progress(), 0.0f);
    }

    @Test(timeout = 10000)
    public void liveReaderReopensATruncatedFile() throws Exception
    {
        File f = tmp.newFile("live.txt");
        Files.write(f.toPath(), "first\r\n".getBytes("UTF-8"));
        // The true flag makes the reader live. The rewrite makes the file 5 bytes instead of 7,
        // and check_file_state must notice this so the next read starts again at the top.
        FileLineReader reader = new FileLineReader(f, true);
        assertEquals("first", reader.readLine());
        Files.write(f.toPath(), "new\r\n".getBytes("UTF-8"));
        reader.check_file_state();
        assertEquals("new", reader.readLine());
        reader.close();
    }

    @Test(timeout = 10000)
    public void missingFileOrClosedReaderGivesEndOfFile() throws Exception
    {
        // A missing file in non-live mode gives null on the first read.
        assertNull(new FileLineReader(new File(tmp.getRoot(), "missing.txt"), false).readLine());
        FileLineReader reader = new FileLineReader(tmp.newFile("empty.txt"), true);
        reader.close();
        assertNull(reader.readLine());
    }
}
