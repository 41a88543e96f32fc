/*
 * Zips a folder through the command-line entry point with an allow pattern, then checks the entry
 * names. The root and the subdirectory appear as entries of their own, .txt files are kept at both
 * levels, and the .log file is left out.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipKeepsSubdirectoriesAndOnlyAllowedFiles() throws Exception
    {
        File src = tmp.newFolder("src");
        new File(src, "sub").mkdir();
        Files.write(new File(src, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(src, "c.log").toPath(), "c".getBytes());
        Files.write(new File(src, "sub/b.txt").toPath(), "b".getBytes());
        File zip = new File(tmp.getRoot(), "out.zip");
        // The allow value is a regular expression on file names. Entry names come out relative to
        // the source folder, under "./".
        FileUtils.main(new String[] {"zip", "-allow=.*\\.txt", "-zip=" + zip.getPath(), src.getPath()});
        List names = new ArrayList();
        ZipFile zf = new ZipFile(zip);
        for (Enumeration e = zf.entries(); e.hasMoreElements(); )
            names.add(e.nextElement().toString());
        zf.close();
        // Sorted so that only the set of names is checked, not their order in the zip.
        Collections.sort(names);
        assertEquals("[./, ./a.txt, ./sub/, ./sub/b.txt]", names.toString());
    }
}
