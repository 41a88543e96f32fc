/*
 * Runs the key store converter as a child process in a temporary folder, then checks its exit code
 * and the store it writes. Importing a PEM certificate with no output name gives a store named
 * after the input plus the type's extension, next to the input. Here ca.pem becomes ca.jks and
 * certs.d/ca becomes certs.d/ca.jks.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program in its own JVM, since it ends with System.exit. */
public class KeyStoreConverterTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private int run(String... args) throws Exception
    {
        // Four fixed slots hold the java binary, -cp, this JVM's class path and the main class;
        // the caller's arguments are copied in from index 4.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.lorsalix.util.KeyStoreConverter";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // The child works in the temporary folder, so relative input and output names resolve
        // there. Its merged output goes to out.txt rather than an unread pipe.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
            .redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
        // Standard input is closed at once, so any prompt reads end of input instead of waiting
        // for a user.
        p.getOutputStream().close();
        assertTrue("program did not end", p.waitFor(60, TimeUnit.SECONDS));
        // exitValue is read only after waitFor has seen the child end; calling it earlier would
        // throw.
        return p.exitValue();
    }

    @Test
    public void importsAPemCertificateIntoANewStoreNamedAfterIt() throws Exception
    {
        // The certificate is a test resource, copied into the working folder so that the relative
        // name ca.pem resolves.
        InputStream pem = getClass().getResourceAsStream("ca.pem");
        Files.copy(pem, new File(tmp.getRoot(), "ca.pem").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(0, run("-nogui", "-import", "ca.pem", "-outtype", "JKS", "-outpass", "changeit"));
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "ca.jks"));
        ks.load(in, "changeit".toCharArray());
        in.close();
        // A single imported certificate gives exactly one entry in the store.
        assertEquals(1, ks.size());
        // No password given and no more input: the program gives up instead of asking forever.
        assertEquals(1, run("-nogui", "-import", "ca.pem", "-outtype", "JKS"));
    }

    @Test
    public void namesTheOutputAfterAnInputWithoutExtensionInADottedDirectory() throws Exception
    {
        // Here the dot is in the directory name, not the file. The expected name therefore adds
        // .jks to "ca" and leaves "certs.d" unchanged.
        new File(tmp.getRoot(), "certs.d").mkdir();
        Files.copy(getClass().getResourceAsStream("ca.pem"), new File(tmp.getRoot(), "certs.d/ca").toPath());
        assertEquals(0, run("-nogui", "-import", "certs.d/ca", "-outtype", "JKS", "-outpass", "changeit"));
        assertTrue(new File(tmp.getRoot(), "certs.d/ca.jks").isFile());
    }
}
