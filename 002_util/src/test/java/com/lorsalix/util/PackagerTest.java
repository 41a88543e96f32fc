/*
 * Generates a DSA key pair with keytool, writes a spec with one full component and one empty
 * component, and runs the packager on it. It then checks the built-package count, the zip's
 * entries, and the detached signature against the zip and against a changed file. Last, it checks
 * what the revision extension reads back from the revision file the packager wrote.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsASignedRevisionedPackage() throws Exception
    {
        final File d = tmp.getRoot();
        final File ks = new File(d, "ks.jks");
        // keytool puts a 30-day key pair under alias pk into a new JKS store. Its merged output is
        // never read, so the stream is closed, and exit code 0 is required.
        final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "DSA", "-keysize", "1024", "-alias", "pk", "-keystore", ks.getPath(), "-storetype", "JKS",
            "-storepass", "secret", "-keypass", "secret", "-dname", "CN=test", "-validity", "30")
            .redirectErrorStream(true).start();
        p.getInputStream().close();
        assertEquals(0, p.waitFor());
        new File(d, "src/sub").mkdirs();
        Files.write(new File(d, "src/a.txt").toPath(), "a".getBytes("UTF-8"));
        Files.write(new File(d, "src/sub/b.txt").toPath(), "b".getBytes("UTF-8"));
        final File spec = new File(d, "spec.xml");
        // The second component, "broken", has no output, keystore or content. The count message
        // checked below must still say 1 package, so this component may not add to it.
        Files.write(spec.toPath(), ("<packages><component name='core' version='1.2' revision_file='" + d + "/rev.properties'"
            + " output='" + d + "' keystore='" + ks + "' keystore_pw='secret'>"
            + "<file src='" + d + "/src/a.txt' dst='a.txt'/><directory src='" + d + "/src/sub' dst='sub'/>"
            + "</component><component name='broken' version='1'/></packages>").getBytes("UTF-8"));

        final PrintStream err = System.err;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The packager reports on standard error, which is captured here and restored in finally.
        System.setErr(new PrintStream(buf, true));
        try
        {
            Packager.main(new String[] {"-Dspec=" + spec, "-Dsign_algorithm=SHA256withDSA"});
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(buf.toString(), buf.toString().contains("1 package(s) built for " + spec));

        // The first revision of core at version 1.2 is named from the name, the version with its
        // dot made an underscore, and a five-digit revision: core_v1_2_r00001.zip.
        final File zip = new File(d, "core_v1_2_r00001.zip");
        final List<String> names = new ArrayList<String>();
        try (ZipFile zf = new ZipFile(zip))
        {
            names.addAll(Collections.list(zf.entries()).stream().map(e -> e.getName()).collect(
                java.util.stream.Collectors.toList()));
        }
        // A TreeSet sorts the names. Besides the two packed files, the zip holds a .meta.xml entry
        // and a directory entry for sub.
        assertEquals("[.meta.xml, a.txt, sub/, sub/b.txt]", new java.util.TreeSet<String>(names).toString());

        final KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
        // The signature lies beside the zip as the zip name plus .sig. The verifier trusts
        // certificates from the same key store that signed it.
        final FileIntegrity verifier = FileIntegrity.getSigner("SHA256withDSA");
        verifier.setTrustedCertStore(store);
        final File sig = new File(d, zip.getName() + ".sig");
        assertTrue(verifier.verify(zip, sig, false));
        Files.write(new File(d, "src/a.txt").toPath(), "changed".getBytes("UTF-8"));
        // The same signature, checked against a file whose bytes differ from the zip, must not
        // verify.
        assertFalse(verifier.verify(new File(d, "src/a.txt"), sig, false));

        // the revision file is what xse.PackagerGetRevision reads
        assertEquals("00001 core_v1_2_r00001.zip\n-4\n", XMLFileGeneratorTest.run(d,
            "<registerExtension name='rev' class='com.lorsalix.util.xse.PackagerGetRevision'/>"
            + "<rev name='core' version='1.2' file='" + d + "/rev.properties' symbol='r'/>"
            + "<rev name='core' version='1.2' file='" + d + "/rev.properties' symbol='o' what='output_name'/>"
            + "<out>$r $o</out><rev name='core' version='1.2' file='" + d + "/rev.properties' symbol='x' what='size'/>"
            + "<out>$status</out>", ""));
    }
}
