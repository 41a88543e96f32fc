/*
 * Reads small plist files with XMLPlist and checks the values in the map returned by propList. One
 * test checks that a date element becomes a java.util.Date at the given UTC instant. The other
 * checks that text is decoded in the encoding named in the XML declaration.
 */
package com.lorsalix.util.macosx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLPlistTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAPlistWithADate() throws Exception
    {
        File f = tmp.newFile("a.plist");
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
            + "<key>name</key><string>x</string>"
            + "<key>when</key><date>2007-08-01T12:00:00Z</date></dict></plist>").getBytes("UTF-8"));
        Map map = new XMLPlist(f.getPath()).propList();
        assertEquals("x", map.get("name"));
        // The expected value is the epoch-millisecond count of the date string, read as UTC
        // because of its trailing Z.
        assertEquals(new Date(1185969600000L), map.get("when"));
    }

    @Test
    public void readsTextInTheEncodingItDeclares() throws Exception
    {
        File f = tmp.newFile("l.plist");
        // The bytes are written as ISO-8859-1, so the é only decodes correctly if the reader
        // honours the declared encoding.
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><plist version=\"1.0\"><dict>"
            + "<key>name</key><string>caf\u00e9</string></dict></plist>").getBytes("ISO-8859-1"));
        assertEquals("caf\u00e9", new XMLPlist(f.getPath()).propList().get("name"));
    }
}
