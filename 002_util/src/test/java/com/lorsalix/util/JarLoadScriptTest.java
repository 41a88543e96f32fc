/*
 * Builds a jar in a temporary folder that holds a freshly compiled class and a zip resource. Each
 * test then runs a script with it in a child JVM and reads the merged output. The @Before step
 * must run first, because it removes the loose class file after packing, leaving x.jar as the only
 * source of q.T. Launched through the onejar Boot class, the script loads the jar, runs the class
 * and unpacks the zip. On a plain class path each of those tags reports an error status instead.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs one script with XMLFileGenerator in a child JVM, once started through the One-JAR
 * stand-in (com.simontuffs.onejar.Boot) and once plainly: it loads x.jar, registers and runs a
 * class that only x.jar holds, and unpacks a zip file that x.jar holds.
 */
public class JarLoadScriptTest
{
    /**
     * The tags run in order. Debug output is limited to errors, then x.jar is loaded. q.T is
     * registered as tag t and run, and last the zip installer unpacks the resource z.zip into out.
     */
    private static final String SCRIPT = "<script>\n"
        + "  <XFGDebug debug=\"error\"/>\n"
        + "  <jarload jar=\"x.jar\"/>\n"
        + "  <registerExtension name=\"t\" class=\"q.T\"/>\n"
        + "  <t/>\n"
        + "  <registerExtension name=\"unzip\" class=\"com.lorsalix.util.xse.ZipInstaller\"/>\n"
        + "  <unzip resource=\"z.zip\" install_path=\"out\"/>\n"
        + "</script>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void writeJarAndScript() throws IOException
    {
        File src = tmp.newFolder("src", "q");
        // T prints "T ran" from its Node constructor; that text in the output is the only sign
        // that the tag ran.
        write(new File(src, "T.java"),
              "package q; public class T { public T(org.w3c.dom.Node n) { System.out.println(\"T ran\"); } }");
        // Compiles for release 8 into the temporary root, giving q/T.class; the compiler returns 0
        // on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                     "--release", "8", "-d", tmp.getRoot().getPath(), new File(src, "T.java").getPath()));

        // The zip is built in memory, so it exists only as the entry z.zip inside x.jar.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry("d/a.txt"));
        zos.write("hello".getBytes(StandardCharsets.UTF_8));
        zos.close();

        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(tmp.getRoot(), "x.jar")));
        jar.putNextEntry(new ZipEntry("q/T.class"));
        jar.write(Files.readAllBytes(new File(tmp.getRoot(), "q/T.class").toPath()));
        jar.putNextEntry(new ZipEntry("z.zip"));
        jar.write(zip.toByteArray());
        jar.close();
        // Once the loose class file is gone, q.T can be found only through x.jar.
        new File(tmp.getRoot(), "q/T.class").delete();
        write(new File(tmp.getRoot(), "s.xml"), SCRIPT);
    }

    @Test
    public void throughTheStandInLoadedJarsClassRunsAndItsZipUnpacks() throws Exception
    {
        String output = run(true);
        assertTrue(output, output.contains("T ran"));
        // Failed tags report a "status =" line, so none may appear when all tags are supported.
        assertFalse(output, output.contains("status ="));
        assertEquals("hello", new String(Files.readAllBytes(
            new File(tmp.getRoot(), "out/d/a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutTheStandInTheTagsAreNotSupported() throws Exception
    {
        String output = run(false);
        // Each unsupported tag reports its own status and message. Unzipping fails before it
        // creates out, which the last assertion checks.
        assertTrue(output, output.contains("<jarload jar='x.jar' />, status = -99"));
        assertTrue(output, output.contains("status = -4 (\"java.lang.ClassNotFoundException: q.T\")"));
        assertTrue(output, output.contains(
            "status = -6 (\"use of zip file resource valid only in a oneJar distribution\")"));
        assertFalse(output, output.contains("T ran"));
        assertFalse(new File(tmp.getRoot(), "out").exists());
    }

    private String run(boolean standIn) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        if (standIn) {
            // The code location of the Boot class is the whole class path, and Boot is the main
            // class. The test's class path entries follow as its arguments, before the generator
            // class and its script argument. They are made absolute and limited to entries that
            // exist, because the child runs in the temporary folder.
            cmd.add(new File(com.simontuffs.onejar.Boot.class.getProtectionDomain()
                             .getCodeSource().getLocation().toURI()).getPath());
            cmd.add("com.simontuffs.onejar.Boot");
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
                if (new File(entry).exists())
                    cmd.add(new File(entry).getAbsolutePath());
        } else {
            // Plain launch: the same class path as this JVM, with XMLFileGenerator as the main
            // class.
            cmd.add(System.getProperty("java.class.path"));
        }
        cmd.add("com.lorsalix.util.XMLFileGenerator");
        // s.xml is a relative name and resolves against the temporary root, which is set as the
        // working directory below.
        cmd.add("+xml=s.xml");
        File log = new File(tmp.getRoot(), "log");
        // Output and errors go into one log file that is read after the child ends. If the child
        // runs past 60 s, waitFor returns false and the assertion fails.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
            .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
