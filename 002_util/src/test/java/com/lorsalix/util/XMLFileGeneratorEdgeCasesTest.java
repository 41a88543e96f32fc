/*
 * Runs small scripts through XMLFileGenerator.runMain from temporary files and checks the
 * generator's symbol table rather than its printed output. Every script gets a trailing declare
 * that copies $status into st. The nested Main is the class that jexec tags start. It records its
 * arguments and thread in static fields that the tests inspect after the run. SaveURL is run in a
 * separate JVM against a local HTTP server, and the tests read the files it writes.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Edge cases of the script engine, each through a script run by XMLFileGenerator. */
public class XMLFileGeneratorEdgeCasesTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A main for jexec: keeps its arguments and thread, with "sleep" blocks, and with "exit"
     *  starts a sleeping sibling thread and exits with 3. */
    public static class Main
    {
        /**
         * Volatile, because these are written by the thread running Main and read by the test
         * thread.
         */
        static volatile String[] args;
        static volatile Thread thread;
        static volatile Thread sibling;

        public static void main(String[] a) throws Exception
        {
            args = a;
            thread = Thread.currentThread();
            // Keeps the thread busy for a minute, so the script can only end it by killing it.
            if (a.length > 0 && a[0].equals("sleep")) Thread.sleep(60000);
            if (a.length > 0 && a[0].equals("exit")) {
                // A thread inherits the thread group of the thread that creates it, so the sibling
                // joins the group of the jexec run.
                sibling = new Thread(new Runnable() {
                    public void run() { try { Thread.sleep(60000); } catch (InterruptedException e) { } }
                });
                sibling.start();
                // This does not end the test JVM. The test expects the 3 to reach the tag's
                // exitcode symbol and the sibling to be stopped along with it.
                System.exit(3);
            }
        }
    }

    /**
     * getName gives the binary name, with $ before Main, which is the form used to load a nested
     * class by name.
     */
    static final String MAIN = Main.class.getName();

    /**
     * Adds the status-copying declare, wraps the body in a script element and passes the file as
     * +xml= ahead of any extra arguments. The return value of runMain is ignored, so results show
     * only through symbols.
     */
    XMLFileGenerator run(String body, String... more) throws Exception
    {
        File xml = tmp.newFile();
        body += "\n<declare st=\"$status\"/>";
        Files.write(xml.toPath(), ("<script>\n" + body + "\n</script>\n").getBytes(StandardCharsets.UTF_8));
        String[] args = new String[more.length + 1];
        args[0] = "+xml=" + xml;
        System.arraycopy(more, 0, args, 1, more.length);
        XMLFileGenerator gen = new XMLFileGenerator();
        gen.runMain(args);
        return gen;
    }

    /** The status the script's last tag left, kept by a closing declare (the run ends with 0). */
    static String status(XMLFileGenerator gen) { return value(gen, "st"); }

    /**
     * getSymbol returns null for a name never set, so this throws NullPointerException in that
     * case.
     */
    static String value(XMLFileGenerator gen, String name) { return gen.getSymbol(name).valueString(); }

    @Test
    public void execAndJexecTakeIndentedElementText() throws Exception
    {
        // Element text spread over indented lines reduces to its words: exec runs true, and
        // jexec's text splits on whitespace into -a and -b despite the double space.
        assertEquals("0", status(run("<exec>\n    true\n  </exec>")));
        assertEquals("0", status(run("<jexec class=\"" + MAIN + "\">\n    -a  -b\n  </jexec>")));
        assertArrayEquals(new String[] {"-a", "-b"}, Main.args);
    }

    @Test
    public void jkillStopsAnAsynchronousJexec() throws Exception
    {
        // Cleared so that the later assertNotNull proves this run set it, not an earlier test.
        Main.thread = null;
        // With ref, the jexec runs without waiting. jwait gives up after 300 ms while Main still
        // sleeps, and jkill must then end that thread.
        XMLFileGenerator gen = run("<jexec class=\"" + MAIN + "\" argString=\"sleep\" ref=\"w\"/>\n"
                                   + "<jwait ref=\"w\" timeout=\"300\"/><jkill ref=\"w\"/>");
        assertEquals("0", status(gen));
        Thread t = Main.thread;
        assertNotNull(t);
        // join returns after 5 s even if the thread is still alive, so isAlive is the real check.
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void exitInAJexecStopsTheOtherThreadsOfItsGroup() throws Exception
    {
        // exitcode names the symbol that receives the value Main passed to System.exit.
        XMLFileGenerator gen = run("<jexec class=\"" + MAIN + "\" argString=\"exit\" exitcode=\"x\"/>");
        assertEquals("3", value(gen, "x"));
        Main.sibling.join(5000);
        assertFalse(Main.sibling.isAlive());
    }

    @Test
    public void aRunnableRequestedAgainGetsANewManagedThread()
    {
        Runnable r = new Runnable() { public void run() { } };
        // Asking again for the same Runnable, once its first thread has started, must give a new
        // Thread.
        Thread first = WrappedSecurityMgr.GetManager().newManagedThread(r);
        first.start();
        assertNotSame(first, WrappedSecurityMgr.GetManager().newManagedThread(r));
    }

    @Test
    public void regexparseRefStartsOverOnceMatchesRunOut() throws Exception
    {
        // "a1 b2" has two matches. Each repeated tag with ref R resumes the same parse: two tags
        // use both matches, a third finds none and sets n to 0, and a fourth starts over. n is
        // then 2 again, the group count of one match.
        String tag = "<regexparse string=\"a1 b2\" find=\"(\\w)(\\d)\" result=\"r\" length=\"n\" ref=\"R\"/>\n";
        assertEquals("0", value(run(tag + tag + tag), "n"));
        assertEquals("2", value(run(tag + tag + tag + tag), "n"));
    }

    @Test
    public void getgenvpWithoutValueReportsTheMissingAttribute() throws Exception
    {
        // No value attribute is given to store the result in; this gives -2, the same status read
        // gives when its path is missing.
        XMLFileGenerator gen = run("<getgenvp name=\"HOME\"/>");
        assertEquals("-2", status(gen));
    }

    @Test
    public void symtableDebugPrintsPushedNames() throws Exception
    {
        // Two pushes stack values for b, and the symbol-table dump must cope with them and still
        // leave status 0.
        assertEquals("0", status(run("<declare b=\"x\">push</declare><declare b=\"y\">push</declare>\n"
                                   + "<XFGDebug debug=\"symtable\"/>")));
    }

    @Test
    public void instanceOfKnowsLongAndLogical() throws Exception
    {
        // An attribute with the _TYPE_ suffix sets the type of the same-named symbol. ok is
        // declared only if both instanceOf checks are true.
        XMLFileGenerator gen = run("<declare n_TYPE_=\"long\" n=\"5\" b_TYPE_=\"logical\" b=\"true\"/>\n"
            + "<if expression=\"n instanceOf long &amp;&amp; b instanceOf logical\"/>"
            + "<declare ok=\"yes\"/><endif/>");
        // getSymbol gives null when ok was never declared.
        assertNotNull(gen.getSymbol("ok"));
    }

    @Test
    public void propsFileIsAppliedAndDefinesWin() throws Exception
    {
        // The file sets greeting and who. The -Dwho=cli define then wins for who, while greeting
        // keeps the file's value.
        File props = tmp.newFile("p.properties");
        Files.write(props.toPath(), "greeting=hi\nwho=file\n".getBytes(StandardCharsets.UTF_8));
        XMLFileGenerator gen = run("<out>$greeting $who</out>", "+props=" + props, "-Dwho=cli");
        assertEquals("hi", value(gen, "greeting"));
        assertEquals("cli", value(gen, "who"));
    }

    @Test
    public void mixedTypeComparisonsCompareTheCastValues() throws Exception
    {
        // Uses the output-capturing runner of XMLFileGeneratorTest. Mixed operands are cast before
        // comparing, so 2 < 2.5, 2 == 2.0 and 5 == "5" all print true, and the typed i=1 and d=1.5
        // take the yes branch.
        assertEquals("true\ntrue\ntrue\nyes\n", XMLFileGeneratorTest.run(tmp.getRoot(),
            "<out expression=\"2 &lt; 2.5\"/><out expression=\"2 == 2.0\"/><out expression=\"5 == &quot;5&quot;\"/>"
            + "<declare i=\"1\" i_TYPE_=\"long\" d=\"1.5\" d_TYPE_=\"double\"/>"
            + "<if expression=\"i &lt; d\"/><out>yes</out><else/><out>no</out><endif/>", ""));
    }

    @Test
    public void typeOfPrintsTheTypeName() throws Exception
    {
        // typeOf gives the type name as a value, so comparing it with the bare word double is
        // true.
        assertEquals("long\nstring\ndouble\ntrue\n", XMLFileGeneratorTest.run(tmp.getRoot(),
            "<out expression=\"typeOf 5\"/><out expression=\"typeOf &quot;abc&quot;\"/><out expression=\"typeOf 2.5\"/>"
            + "<out expression=\"typeOf 2.5 == double\"/>", ""));
    }

    /** SaveURL's main run in tmp against a server that answers each path with the path itself. */
    private void saveUrl(String... urls) throws Exception
    {
        // Port 0 picks a free port. Each reply is status 200 with the request path as its body, so
        // a saved file's content shows which URL produced it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = x.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        server.start();
        try {
            // Runs SaveURL in a child JVM using this Java and classpath, so its working directory
            // can be the temporary folder.
            String[] cmd = {new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                            System.getProperty("java.class.path"), "com.lorsalix.util.xse.SaveURL"};
            List<String> all = new ArrayList<>(Arrays.asList(cmd));
            for (String u : urls)
                all.add(u.startsWith("/") ? "http://127.0.0.1:" + server.getAddress().getPort() + u : u);
            Process p = new ProcessBuilder(all).directory(tmp.getRoot()).inheritIO().start();
            // Fails if the child has not ended within 60 s; its exit code is not checked.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    private String saved(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveUrlWritesEachUrlToItsOwnFile() throws Exception
    {
        saveUrl("/a.txt", "/b.txt");
        assertEquals("/a.txt", saved("a.txt"));
        assertEquals("/b.txt", saved("b.txt"));
    }

    @Test
    public void saveUrlForceDirectoriesMakesTheUrlPathHere() throws Exception
    {
        // With -x, SaveURL creates the URL's directories under the working folder, so /sub/b.txt
        // is saved to sub/b.txt.
        saveUrl("-x", "/sub/b.txt");
        assertEquals("/sub/b.txt", saved("sub/b.txt"));
    }

    @Test
    public void saveUrlKeepsTheSavedFileWhenALaterUrlIsMalformed() throws Exception
    {
        // The malformed second argument must not remove the file already written for the first.
        saveUrl("/a.txt", "not-a-url");
        assertEquals("/a.txt", saved("a.txt"));
    }
}
