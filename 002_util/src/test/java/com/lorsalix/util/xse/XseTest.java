/*
 * Registers each xse extension class under the name x through registerExtension and runs a short
 * script with XMLFileGeneratorTest.run, comparing all output lines with one expected string. Most
 * checks read $status after each call, so the negative codes in the expected strings are the
 * results of the failing calls. Tests that need a peer start a local one on a free port: an
 * HttpServer, a GreenMail SMTP server, or a Signaler listener. Each stops it in a finally block.
 */
package com.lorsalix.util.xse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lorsalix.util.SignalHandler;
import com.lorsalix.util.Signaler;
import com.lorsalix.util.SignalerRendezvous;
import com.lorsalix.util.SignalerSource;
import com.lorsalix.util.XMLFileGeneratorTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each xse object (and macosx/xse/PropertyList) registered and run from a script. */
public class XseTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String run(String cls, String body) throws Exception
    {
        // The class name is relative to com.lorsalix.util, which lets macosx.xse classes be used
        // as well as xse ones.
        return XMLFileGeneratorTest.run(tmp.getRoot(),
            "<registerExtension name='x' class='com.lorsalix.util." + cls + "'/>" + body, "");
    }

    @Test
    public void timestampToLong() throws Exception
    {
        final File f = tmp.newFile("t");
        // The modification time is set to 86400000 ms, and it must come back unchanged as a long.
        // An undefined timestamp symbol gives status -5.
        f.setLastModified(86400000L);
        assertEquals("ok 86400000\nbad -5\n", run("xse.TimestampToLong", "<fileinfo path='" + f + "' date='d'/>"
            + "<x timestamp='d' long='n'/><out>ok $n</out><x timestamp='nosuch' long='m'/><out>bad $status</out>"));
    }

    @Test
    public void hasClass() throws Exception
    {
        // A result is true only when both the class attribute and every nested class name load, so
        // naming no.Such gives false.
        assertEquals("true false\n", run("xse.HasClass", "<x result='a' class='java.lang.String'><class name='java.util.Vector'/></x>"
            + "<x result='b' class='java.lang.String'><class name='no.Such'/></x><out>$a $b</out>"));
    }

    @Test
    public void systemSubstitutionAndLogger() throws Exception
    {
        // %p(xse.t) is replaced by the system property set just before. The second call, with a
        // match string not found in its input, ends with status -4.
        assertEquals("v=/x 0\nbad -4\n", run("xse.SystemSubstitution",
            "<setsysproperty name='xse.t' value='/x'/><x string='v=%p(xse.t)' result='r'/><out>$r $status</out>"
            + "<x string='a' match='b' result='r2'/><out>bad $status</out>"));
        assertEquals("0\n", run("xse.Logger", "<x level='error'>logged</x><out>$status</out>"));
    }

    @Test
    public void xmlSetNodeValueAndTestDriver() throws Exception
    {
        assertEquals("0\n", run("xse.XMLSetNodeValue", "<x/><out>$status</out>"));
        // $#status holds the text that goes with a status. An unknown test with success='any'
        // gives -1, and a known test with success='some' gives -4.
        assertEquals("0 all tests succeeded\n-1\n-4\n", run("xse.TestDriver",
            "<x tests='TrustStoreType'/><out>$status $#status</out>"
            + "<x tests='NoSuchTest' success='any'/><out>$status</out>"
            + "<x tests='TrustStoreType' success='some'/><out>$status</out>"));
    }

    @Test
    public void cronTasksRunAScript() throws Exception
    {
        final File tick = new File(tmp.getRoot(), "tick.txt");
        final File job = tmp.newFile("job.xml");
        Files.write(job.toPath(), ("<job><write file='" + tick + "' string='t' options='newline'/></job>").getBytes("UTF-8"));
        // The job appends "t" plus a newline to tick.txt every 1000 ms, and the 3-second sleep
        // lets it run at least once. After end the task reports terminated with status 0, and a
        // stop after that gives -4.
        final String out = run("xse.CronTasks", "<x action='start' name='c' interval='1000' xml='" + job + "'/>"
            + "<exec>sleep 3</exec><x action='get' name='c' count='n' daemon='dm'/><out expression='n &gt;= 1'/><out>$dm</out>"
            + "<x action='end' name='c'/><x action='get' name='c' terminated='t'/><out>$t $status</out>"
            + "<x action='stop' name='c'/><out>$status</out>");
        assertEquals("true\nfalse\ntrue 0\n-4\n", out);
        assertTrue(new String(Files.readAllBytes(tick.toPath()), "UTF-8").startsWith("t\n"));
    }

    @Test
    public void propertyList() throws Exception
    {
        final File plist = tmp.newFile("p.plist");
        Files.write(plist.toPath(), ("<plist version='1.0'><dict><key>Name</key><string>W</string>"
            + "<key>N</key><integer>42</integer><key>On</key><true/>"
            + "<key>When</key><date>2020-01-02T03:04:05Z</date></dict></plist>").getBytes("UTF-8"));
        // Traced: open gives 0 and the four gets give W, 42, true and the date's epoch
        // milliseconds, converted through the registered ts extension. A missing key gives -11,
        // and a get after close gives -8.
        assertEquals("0\nW 42 true 1577934245000\n-11\n-8\n", run("macosx.xse.PropertyList",
            "<registerExtension name='ts' class='com.lorsalix.util.xse.TimestampToLong'/>"
            + "<x open='" + plist + "' ref='p'/><out>$status</out>"
            + "<x ref='p' get='Name' result='a'/><x ref='p' get='N' result='b'/><x ref='p' get='On' result='c'/>"
            + "<x ref='p' get='When' result='d'/><ts timestamp='d' long='dl'/><out>$a $b $c $dl</out>"
            + "<x ref='p' get='Nope' result='e'/><out>$status</out><x close='p'/><x ref='p' get='Name' result='f'/>"
            + "<out>$status</out>"));
    }

    @Test
    public void netSupport() throws Exception
    {
        assertEquals("127.0.0.1 loopback\n-4\n", run("xse.NetSupport",
            "<x function='lookup' what='localhost' address_name='a' address_type='t'/><out>$a $t</out>"
            + "<x function='lookup' what='localhost' colour='red'/><out>$status</out>"));
    }

    @Test
    public void remoteUpdateServiceFindsNoTargetsThroughAProxySetting() throws Exception
    {
        // With host and port given, finding in an empty folder gives count 0 and status 0. A proxy
        // setting without a host gives -4 and the message shown.
        assertEquals("0 0\n-4 Bad proxy: \"port=1\"\n", run("xse.RemoteUpdateService",
            "<x action='find' dir='" + tmp.getRoot() + "' list='l' count='c' proxy='host=127.0.0.1,port=1080'/>"
            + "<out>$c $status</out><x action='find' dir='" + tmp.getRoot() + "' proxy='port=1'/><out>$status $#status</out>"));
    }

    @Test
    public void checkConnectionAndSaveURL() throws Exception
    {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /page.txt is served, so the "missing" path below gets an error response and SaveURL
        // returns -7.
        server.createContext("/page.txt", ex -> {
            final byte[] body = "hello web\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        try
        {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.txt";
            final File got = new File(tmp.getRoot(), "got.txt");
            // A reachable URL gives 0 and true, port 1 with nothing listening gives -101 and
            // false, and text that is not a URL gives -102.
            assertEquals("0 true\n-101 false\n-102\n", run("xse.CheckConnection",
                "<x status='s' isConnected='c'>" + url + "</x><out>$s $c</out>"
                + "<x status='s' isConnected='c'>http://127.0.0.1:1/</x><out>$s $c</out>"
                + "<x status='s'>not a url</x><out>$s</out>"));
            assertEquals("0\n-7\n", run("xse.SaveURL", "<x output='" + got + "'>" + url + "</x><out>$status</out>"
                + "<x output='" + got + ".2'>" + url.replace("page", "missing") + "</x><out>$status</out>"));
            assertEquals("hello web\n", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void saveURLToStandardOutputAndWithoutURLs() throws Exception
    {
        final File page = tmp.newFile("page.txt");
        Files.write(page.toPath(), "hello file\n".getBytes("UTF-8"));
        // The fetched file text appears in the script output ahead of the status. A call with no
        // URL gives -7.
        assertEquals("hello file\n0\n-7\n", run("xse.SaveURL", "<x options='forcedir' output='out'>" + page.toURI()
            + "</x><out>$status</out><x/><out>$status</out>"));
    }

    @Test
    public void sendMail() throws Exception
    {
        final int port;
        // Opening and closing a ServerSocket on port 0 finds a free port for the SMTP server. The
        // script passes that port to SendMail through the mail.smtp.port property, which is
        // cleared in finally.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        final GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try
        {
            // A message with an addressee sends and gives 0. One without a to element gives -6,
            // and exactly one message must arrive.
            assertEquals("0 0\n-6\n", run("xse.SendMail", "<setsysproperty name='mail.smtp.port' value='" + port + "'/>"
                + "<x mailHost='127.0.0.1' from='Me &lt;me@example.org&gt;' subject='Hi' status='s'>"
                + "<to address='you@example.org'/>Body text</x><out>$s $status</out>"
                + "<x mailHost='127.0.0.1' status='s2'>no addressee</x><out>$s2</out>"));
            final MimeMessage[] got = mail.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals("Hi", got[0].getSubject());
            assertEquals("Body text", ((String) got[0].getContent()).trim());
        }
        finally
        {
            mail.stop();
            System.clearProperty("mail.smtp.port");
        }
    }

    @Test
    public void sendMailWithoutABodyFails() throws Exception
    {
        // A message with an addressee but no body text gives -2.
        assertEquals("-2\n", run("xse.SendMail", "<x mailHost='127.0.0.1' status='s'><to address='you@example.org'/></x><out>$s</out>"));
    }

    @Test
    public void signalerRendezvousClient() throws Exception
    {
        final int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        final File rv = new File(tmp.getRoot(), "rendezvous");
        final SignalHandler pong = new SignalHandler() {
            public void handleSignal(Object data, SignalerSource source, String name, Signaler signaler)
            {
                // The reply is "pong " followed by the signal data, so sending "ping" returns
                // "pong ping".
                source.returnData("pong " + data);
            }
        };
        Signaler.AddHandler(pong, "ping");
        // sig_wait_time=0: the listener and the client sources it makes answer at once
        Signaler.AddSource("listen:host=127.0.0.1,port=" + port + ",sig_wait_time=0");
        // Up to 100 tries 50 ms apart, about 5 seconds in all, wait until the listener accepts
        // connections.
        for (int i = 0; i < 100; i++)  // the listener binds on its own thread
        {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) { break; }
            catch (java.io.IOException notYet) { Thread.sleep(50); }
        }
        final SignalerRendezvous publisher = new SignalerRendezvous();
        publisher.set_path(rv.getPath());
        // This writes the rendezvous file at rv with the listener's host and port, which the
        // script's "reserved" and "connect" actions read.
        publisher.publish_rendezvous(null, "127.0.0.1", port);
        try
        {
            // Traced: reserved gives true, connect gives Success, send_and_wait returns Success
            // with the reply in rep{1}, and after close the client named c no longer exists.
            assertEquals("true\nSuccess\nSuccess pong ping\ntrue false\n", run("xse.SignalerRendezvousClient",
                "<x action='reserved' name='c' file='" + rv + "' result='r'/><out>$r</out>"
                + "<x action='connect' name='c' result='r'/><out>$r</out>"
                + "<x action='wait_for_response' name='c' result='w' timeout='200'/>"
                + "<x action='send_and_wait' name='c' signal='ping' result='r' reply='rep' timeout='30000'/>"
                + "<out>$r $rep{1}</out>"
                + "<x action='close' name='c' result='cl'/><x action='exists' name='c' result='ex'/><out>$cl $ex</out>"));
        }
        finally
        {
            // Removing the handler and killing all sources keeps the listener from outliving this
            // test.
            Signaler.DeleteHandler(pong);
            Signaler.KillAllSources();
        }
    }
}
