/*
 * Runs a full update cycle. Packager builds signed zip revisions of a small component into pkgs,
 * an UpdateServer on an ephemeral local port serves that folder, and Updater installs into target
 * using the trust store and config.xml written by setUp. Keystores live in a class-wide folder, so
 * the keys are generated once and reused by every test. The helpers installed and db read the
 * installed file and the update database, returning null or an empty string when they are missing.
 */
package com.lorsalix.util.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsalix.stubs.UpdateServer;
import com.lorsalix.util.Packager;
import com.lorsalix.util.XMLFileGeneratorTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Packager builds signed revisions, the stand-in server on 127.0.0.1 offers them, Updater installs them. */
public class UpdaterTest
{
    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String KEYTOOL = System.getProperty("java.home") + "/bin/keytool";

    File d, target, pkgs;
    UpdateServer server;

    /**
     * Runs keytool with the given arguments, then the keystore path, password and -noprompt. The
     * copied array has five free slots: four are filled by arraycopy and the last holds -noprompt.
     */
    static File keytool(String store, String... args) throws Exception
    {
        final File ks = new File(keys.getRoot(), store + ".p12");
        final String[] cmd = Arrays.copyOf(args, args.length + 5);
        System.arraycopy(new String[] {"-keystore", ks.getPath(), "-storepass", "secret"}, 0, cmd, args.length, 4);
        cmd[args.length + 4] = "-noprompt";
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so keytool cannot block on a full
        // pipe. A nonzero exit fails with the full command in the message.
        while (p.getInputStream().read() >= 0) { }
        assertEquals(Arrays.toString(cmd), 0, p.waitFor());
        return ks;
    }

    static File key(String alias) throws Exception
    {
        final File ks = new File(keys.getRoot(), alias + ".p12");
        // A DSA key pair is generated only when the store file does not exist yet, so later calls
        // with the same alias reuse it.
        return ks.exists() ? ks : keytool(alias, KEYTOOL, "-genkeypair", "-alias", alias, "-keyalg", "DSA", "-dname", "CN=" + alias);
    }

    @Before
    public void setUp() throws Exception
    {
        d = tmp.getRoot();
        target = new File(d, "target");
        pkgs = tmp.newFolder("pkgs");
        new File(target, ".updates").mkdirs();
        // The trust store is built once per class: a signer key pair is made, its certificate is
        // exported and then imported into trust.p12. Keys made under any other alias are therefore
        // untrusted.
        if (!new File(keys.getRoot(), "trust.p12").exists())
        {
            final String cer = new File(keys.getRoot(), "signer.cer").getPath();
            key("signer");
            keytool("signer", KEYTOOL, "-exportcert", "-alias", "signer", "-file", cer);
            keytool("trust", KEYTOOL, "-importcert", "-alias", "signer", "-file", cer);
        }
        Files.copy(new File(keys.getRoot(), "trust.p12").toPath(), new File(target, ".updates/trust.p12").toPath());
        new File(d, "app").mkdir();
        // The component is named demo, version 1.0. Its revision counter is kept in rev.properties
        // inside the test folder and its packages go to pkgs, so each pack call makes the next
        // revision, r00001 then r00002.
        Files.write(new File(d, "spec.xml").toPath(), ("<packages><component name='demo' version='1.0' revision_file='" + d
            + "/rev.properties' output='" + pkgs + "' keystore_type='PKCS12' keystore_pw='secret'>"
            + "<directory src='" + d + "/app' dst='.'/></component></packages>").getBytes("UTF-8"));
        // Port 0 gives a free port, and config.xml reads it back so the Updater talks to this
        // server.
        server = new UpdateServer(0, pkgs);
        Files.write(new File(target, ".updates/config.xml").toPath(), ("<target>"
            + "<truststore file='trust.p12' type='PKCS12' password='secret'/>"
            + "<component name='demo' version='1.0' subdir_path='app'/>"
            + "<server url='http://127.0.0.1:" + server.getPort() + "/'/></target>").getBytes("UTF-8"));
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    File pack(String signer, String text) throws Exception
    {
        Files.write(new File(d, "app/hello.txt").toPath(), text.getBytes("UTF-8"));
        final Properties p = new Properties();
        p.setProperty("keystore", key(signer).getPath());
        p.setProperty("sign_algorithm", "SHA256withDSA");
        // A package is built from the current hello.txt, signed with the named key using
        // SHA256withDSA, and build_package must report 1.
        assertEquals(1, new Packager(p).build_package(new File(d, "spec.xml").getPath(), null));
        return pkgs;
    }

    String installed() throws Exception
    {
        final File f = new File(target, "app/hello.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
    }

    String db() throws Exception
    {
        final File f = new File(target, ".updates/db.xml");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void installsRevisionOneThenTwoAndAScriptChecksForIt() throws Exception
    {
        pack("signer", "one");
        assertTrue(new File(pkgs, "demo_v1_0_r00001.zip.sig").isFile());
        assertTrue(new Updater(target.getPath()).update(false));
        assertEquals("one", installed());
        assertTrue(db(), db().contains("revision=\"00001\""));

        // The script's "check" action returns status 0 and the number of newer revisions on the
        // server: 0 right after installing r1, and 1 after r2 is packed.
        final String check = "<registerExtension name='upd' class='com.lorsalix.util.xse.RemoteUpdateService'/>"
            + "<upd action='check' dir='" + target + "' count='n'/><out>$status $n</out>";
        assertEquals("0 0\n", XMLFileGeneratorTest.run(d, check, ""));
        pack("signer", "two");
        assertTrue(new File(pkgs, "demo_v1_0_r00002.zip").isFile());
        assertEquals("0 1\n", XMLFileGeneratorTest.run(d, check, ""));

        assertTrue(new Updater(target.getPath()).update(false));
        assertEquals("two", installed());
        assertTrue(db(), db().contains("revision=\"00002\""));
        assertTrue(new File(target, ".updates/cache/archived/demo_v1_0_r00002.zip").isFile());
        // Once r2 is installed and archived, a further check finds nothing newer.
        assertFalse(new Updater(target.getPath()).updateCheck(false));
    }

    @Test
    public void refusesAPackageWhoseSignatureDoesNotVerify() throws Exception
    {
        // signed by a key the trust store does not hold
        pack("stranger", "one");
        // update still returns true, but the untrusted package is neither installed, recorded in
        // db.xml nor kept in the cache.
        assertTrue(new Updater(target.getPath()).update(false));
        assertEquals(null, installed());
        assertFalse(db(), db().contains("demo"));
        assertFalse(new File(target, ".updates/cache/demo_v1_0_r00001.zip").exists());

        // signed by the trusted key, but the signature is of other content
        pack("signer", "two");
        final File sig = new File(pkgs, "demo_v1_0_r00002.zip.sig");
        final File good = new File(d, "good.sig");
        // The signature of r2 is kept and then copied over r3's, so r3 carries a trusted signature
        // of different content and must fail to install.
        Files.copy(sig.toPath(), good.toPath());
        pack("signer", "three");
        Files.copy(good.toPath(), new File(pkgs, "demo_v1_0_r00003.zip.sig").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(new Updater(target.getPath()).update(false));
        assertEquals(null, installed());
        assertTrue(new String(Files.readAllBytes(new File(target, ".updates/update.log").toPath()), "UTF-8")
            .contains("INSTALL FAIL demo ver. 1.0 rev. 00003"));
    }
}
