/*
 * Runs the file type tool on a plain text file, a shell script and a gzip file, then checks the
 * table it prints to standard error. The header line fixes where the Type column starts. From that
 * offset, fields cuts each row into type, subtype and attributes.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTypeTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tellsTextScriptAndGzip() throws Exception
    {
        final File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "plain text here\n".getBytes("UTF-8"));
        final File script = tmp.newFile("run.sh");
        Files.write(script.toPath(), "#!/bin/sh\necho hi\n".getBytes("UTF-8"));
        final File gz = tmp.newFile("notes.txt.gz");
        try (GZIPOutputStream os = new GZIPOutputStream(new FileOutputStream(gz)))
        {
            os.write("plain text here\n".getBytes("UTF-8"));
        }
        // main writes its table to standard error, so that stream is swapped for a buffer here.
        // The finally block restores it even if main throws.
        final PrintStream err = System.err;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true, "UTF-8"));
        try
        {
            FileType.main(new String[] {text.getPath(), script.getPath(), gz.getPath()});
        }
        finally
        {
            System.setErr(err);
        }
        final String[] lines = new String(buf.toByteArray(), "UTF-8").split("\\r?\\n");
        // One header line plus one row per file, so three files give 4 lines.
        assertEquals(4, lines.length);
        final int col = lines[0].indexOf("Type:");
        assertEquals("ASCII text||", fields(lines[1], col));
        assertEquals("UNIX script|/bin/sh|", fields(lines[2], col));
        // The gzip file is typed by the text it holds, with "is gzip" as its only attribute.
        assertEquals("ASCII text||is gzip", fields(lines[3], col));
    }

    /** Type, subtype and attributes of one output line; the columns are padded to fixed widths. */
    private static String fields(String line, int col)
    {
        final String rest = line.substring(col);
        // Type is characters 0 to 14 after the column start; character 15 is skipped as a gap.
        // Subtype is characters 16 to 30, and everything from 31 on is attributes.
        return rest.substring(0, 15).trim() + "|" + rest.substring(16, 31).trim() + "|" + rest.substring(31).trim();
    }
}
