/*
 * Tests the message dump end to end. An EmeraldReport loaded with emerald-test.spec writes an
 * alert and message 4242 to a file or socket transport, and a Dump wires an EmeraldMessageDump
 * consumer into an EmeraldInterface whose printed text is then checked. The file tests cover the
 * big and little codecs, several formats, a gzip forwarded copy that must dump identically, and
 * truncated or corrupt input reported as skipped. The socket tests cover a server with quit_after,
 * an address filter, a client reading from a server, and TLS with a store made by keytool. Each
 * test sets the dump's static verbosity and display settings itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageDispatch;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldSSLWrapper;
import com.lorsalix.emerald.message.EmeraldReport;
import com.lorsalix.emerald.message.EmeraldTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EmeraldMessageDump's job, run through the parts its main joins (main ends in System.exit). */
public class EmeraldMessageDumpTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Lowers the static WaitIntervalMillisec once before any test runs, so the lower value holds for
   * every test in the class.
   */
  @BeforeClass public static void quickWaits() {
    EmeraldTransport.WaitIntervalMillisec = 50;
  }

  /** An alert (602) and a message of the test spec, as the README's example writes them. */
  private static void send(EmeraldInterface to, byte format, String what) throws Exception {
    EmeraldReport report = (EmeraldReport) to;
    EmeraldMessage alert = report.getAlertMessage();
    // The alert takes the caller's format, so each test chooses its encoding. Message 4242 is
    // always sent implicit sparse, which the decoder can only read with its template registered,
    // hence the spec loading in Dump.
    alert.format = format;
    alert.setField("incident_description", what);
    alert.setField("target_TCPportarray", new int[] {22, 443});
    alert.setField("correlated_probability_array", new float[] {0.5f, 0.25f});
    report.sendMessage(alert);
    EmeraldMessage m = report.getMessage(4242);
    m.format = EmeraldMessage.eMF_ImplicitSparseEncoding;
    m.setField("load", 75);
    m.setField("hosts", new String[] {"alpha", "beta"});
    m.setField("samples", new double[] {1.5});
    report.sendMessage(m);
  }

  private static EmeraldReport writer(String name) {
    EmeraldReport report = new EmeraldReport(name);
    // The assertion expects 1 from load_spec_set, so a test stops here instead of failing later on
    // missing templates.
    assertEquals(1, report.load_spec_set("emerald-test.spec"));
    return report;
  }

  private File writeFile(String name, String codec, byte format) throws Exception {
    File f = new File(tmp.getRoot(), name);
    EmeraldReport report = writer("writer");
    report.addOutputFile(f.getPath(), false, codec);
    send(report, format, "scan " + name);
    // The report is shut down before the file is handed back, so the writer is done with it when a
    // Dump reads it.
    report.shutdown(5000);
    return f;
  }

  /** A dump like DumpData's: specs, templates, inputs, optional forwarding; returns its text. */
  static class Dump {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final EmeraldMessageDump consumer = new EmeraldMessageDump(new PrintStream(bytes, true));
    final EmeraldInterface ei = new EmeraldInterface("EmeraldMessageDump");
    EmeraldInterface forward;

    /**
     * Forwarding is set up first, and templates and the spec are loaded before any input transport
     * is added or activated, so the first implicit message already finds its template.
     */
    Dump(String forwardSpec, String... inputs) throws Exception {
      if (forwardSpec != null) {
        forward = new EmeraldInterface("EmeraldMessageForward");
        consumer.set_forward(forward);
        forward.addTransport(forwardSpec);
      }
      ei.addHandler(consumer);
      // The consumer also receives skip reports; those produce the "Skipped due to decode failure"
      // text that the corrupt-file test looks for.
      ei.setSkipNotifier(consumer);
      EmeraldReport.register_templates();
      ei.load_spec_set("emerald-test.spec");
      for (String in : inputs)
        ei.addTransport(in, false);
      ei.activateTransports();
    }

    String finish() {
      // The forwarding interface is shut down before this one, so a forwarded file is complete
      // before a second Dump reads it.
      assertEquals(0, ei.waitForNoInputs(20L, 1000));
      if (forward != null)
        forward.shutdown(5000L);
      ei.shutdown(0);
      return text();
    }

    String text() {
      return bytes.toString();
    }

    String waitFor(String what, int count) throws Exception {
      // Splitting with limit -1 keeps trailing empty pieces, so the length is the number of
      // matches plus one. With count 1 the loop runs while "what" (a regular expression) has not
      // matched yet, for at most 500 × 20 ms.
      for (int i = 0; i < 500 && text().split(what, -1).length <= count; i++)
        Thread.sleep(20);
      return text();
    }
  }

  private static String file(File f) {
    return "File:type=in,path='" + f.getPath() + "'";
  }

  /**
   * Each description must appear as an alert's incident_description, while the fields of message
   * 4242 are checked only once.
   */
  private static void assertMessages(String out, String... descriptions) {
    for (String d : descriptions)
      assertTrue(out, out.contains("incident_description, type=CharArray, value=" + d));
    assertTrue(out, out.contains("load, type=Long, value=75"));
    assertTrue(out, out.contains("hosts, type=MsgStringArray, values[2]: alpha beta"));
    assertTrue(out, out.contains("samples, type=DoubleArray, values[1]: 1.5"));
  }

  @Test
  public void dumpsAFileAndForwardsACopyThatDumpsTheSame() throws Exception {
    EmeraldMessageDump.verbose = EmeraldMessageDump.verbose_med;
    EmeraldMessageDump.display_as = EmeraldMessageDump.display_as_both;
    File big = writeFile("big.ebin", "EmeraldBig", EmeraldMessage.eMF_FullEncoding);
    File copy = new File(tmp.getRoot(), "copy.ebin.gz");
    String out = new Dump("File:type=out,path='" + copy + "'", file(big)).finish();
    assertMessages(out, "scan big.ebin");
    assertTrue(out, out.contains("target_TCPportarray, type=UshortArray, values[2]: 22 (0x0016) 443 (0x01BB)"));
    assertTrue(out, out.contains("correlated_probability_array, type=FloatArray, values[2]: 0.5 0.25"));
    // Dumping the gzip copy must print exactly the same text as dumping the original file.
    assertEquals(out, new Dump(null, file(copy)).finish());

    // Hex display prints Ushort elements as "0016 01BB" in place of "22 (0x0016) 443 (0x01BB)".
    EmeraldMessageDump.display_as = EmeraldMessageDump.display_as_hex;
    File little = writeFile("little.ebin", "EmeraldLittle", EmeraldMessage.eMF_TypedSparseEncoding);
    out = new Dump(null, "File:type=in,codec=EmeraldLittle,path='" + little + "'").finish();
    assertMessages(out, "scan little.ebin");
    assertTrue(out, out.contains("target_TCPportarray, type=UshortArray, values[2]: 0016 01BB"));
  }

  @Test
  public void truncatedAndCorruptFilesAreReportedAsSkipped() throws Exception {
    EmeraldMessageDump.verbose = EmeraldMessageDump.verbose_med;
    // A null codec leaves the transport on its default codec.
    byte[] good = Files.readAllBytes(writeFile("a.ebin", null, EmeraldMessage.eMF_TypedEncoding).toPath());
    File cut = new File(tmp.getRoot(), "cut.ebin");
    // Dropping the last 10 bytes cuts the second message short, so the alert still decodes and the
    // leftover bytes are reported as skipped when the file's reader ends.
    Files.write(cut.toPath(), Arrays.copyOf(good, good.length - 10));
    String out = new Dump(null, file(cut)).finish();
    assertTrue(out, out.contains("value=scan a.ebin"));
    assertTrue(out, out.contains("Skipped due to decode failure"));

    byte[] bad = good.clone();
    bad[3] = 'Q'; // no such format
    File corrupt = new File(tmp.getRoot(), "corrupt.ebin");
    Files.write(corrupt.toPath(), bad);
    out = new Dump(null, file(corrupt)).finish();
    assertTrue(out, out.contains("(no header)\n  Skipped due to decode failure"));
  }

  static int freePort() throws Exception {
    // Binding port 0 on the loopback address lets the system pick a free port, which is closed
    // again for the test to reuse.
    ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /** Waits until something listens on the port (binding it fails). */
  static void awaitListening(int port) throws Exception {
    // The loop goes on while binding still succeeds; a BindException means the server now holds
    // the port. After 250 × 20 ms it returns without failing.
    for (int i = 0; i < 250; i++) {
      try {
        ServerSocket s = new ServerSocket();
        s.bind(new InetSocketAddress("127.0.0.1", port));
        s.close();
        Thread.sleep(20);
      } catch (java.net.BindException e) {
        return;
      }
    }
  }

  @Test
  public void settingTheSameOutStreamAgainKeepsSending() throws Exception {
    EmeraldTransport t = new EmeraldTransport();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EmeraldMessage alert = writer("same").getAlertMessage();
    t.setOutStream(out);
    assertTrue(t.queueMessage(alert));
    t.flush(5000);
    // The same stream is set a second time. The queue must be empty after the second flush, so
    // that message was sent as well.
    t.setOutStream(out);
    assertTrue(t.queueMessage(alert));
    t.flush(5000);
    assertEquals(0, t.numQueuedMessages());
    t.shutdown(0);
  }

  private static void client(String transport, String what) throws Exception {
    EmeraldReport report = writer("client");
    report.addTransport(transport);
    send(report, EmeraldMessage.eMF_TypedEncoding, what);
    // Flushing before shutdown lets both messages go out before the connection closes.
    report.flush(5000);
    report.shutdown(5000);
  }

  @Test
  public void serverReceivesTwoClientsThenQuits() throws Exception {
    EmeraldMessageDump.verbose = EmeraldMessageDump.verbose_med;
    int port = freePort();
    // quit_after=2 matches the two clients below, so the server input is expected to end and let
    // finish return.
    Dump dump = new Dump(null, "Server:port=" + port + ",host=127.0.0.1,quit_after=2");
    awaitListening(port);
    client("Socket:host=127.0.0.1,port=" + port, "first");
    client("Socket:host=127.0.0.1,port=" + port, "second");
    assertMessages(dump.finish(), "first", "second");
  }

  @Test
  public void serverFilterDeniesOnlyTheNamedHost() throws Exception {
    EmeraldMessageDump.verbose = EmeraldMessageDump.verbose_med;
    int port = freePort();
    Dump dump = new Dump(null, "Server:port=" + port + ",host=127.0.0.1,quit_after=1,"
        + "filter=Filter(on_empty=false,filter='deny=true,addr=10.1.2.3')");
    awaitListening(port);
    client("Socket:host=127.0.0.1,port=" + port, "not denied");
    assertMessages(dump.finish(), "not denied");
  }

  @Test
  public void clientReadsFromAServer() throws Exception {
    EmeraldMessageDump.verbose = EmeraldMessageDump.verbose_med;
    int port = freePort();
    EmeraldReport server = writer("server");
    server.addTransport("Server:port=" + port + ",host=127.0.0.1");
    // The server sends before any client connects, and the client is still expected to receive
    // both messages.
    send(server, EmeraldMessage.eMF_FullSparseEncoding, "from server");
    awaitListening(port);
    Dump dump = new Dump(null, "Socket:host=127.0.0.1,port=" + port);
    // "samples" belongs to message 4242, which is sent after the alert, so the wait ends once the
    // second message has been dumped.
    String out = dump.waitFor("samples", 1);
    dump.ei.shutdown(0);
    server.shutdown(0);
    assertMessages(out, "from server");
  }

  @Test
  public void serverAndClientOverTls() throws Exception {
    EmeraldMessageDump.verbose = EmeraldMessageDump.verbose_med;
    File ks = new File(tmp.getRoot(), "ks.p12");
    File crt = new File(tmp.getRoot(), "e.crt");
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    // The key pair is self-signed, and its certificate is then imported back into the same store.
    // That store, holding both key and certificate, is then given to both server and client.
    run(keytool, "-genkeypair", "-alias", "emerald", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret");
    run(keytool, "-exportcert", "-alias", "emerald", "-keystore", ks.getPath(),
        "-storepass", "secret", "-file", crt.getPath());
    run(keytool, "-importcert", "-noprompt", "-alias", "emerald-ca", "-file", crt.getPath(),
        "-keystore", ks.getPath(), "-storepass", "secret");
    String ssl = "SSL(file=" + ks + ",password=secret)";
    int port = freePort();
    Dump dump = new Dump(null, "Server:port=" + port + ",host=127.0.0.1,quit_after=1,socket_maker=" + ssl);
    // A one-element array lets the anonymous handler hand the message source back to the test.
    final EmeraldMessageSource[] from = new EmeraldMessageSource[1];
    dump.ei.addHandler(new EmeraldMessageDispatch() {
      public void dispatch_message(EmeraldMessage m, EmeraldMessageSource source) {
        from[0] = source;
      }
    });
    awaitListening(port);
    client("Socket:host=127.0.0.1,port=" + port + ",socket_factory=" + ssl, "over tls");
    assertMessages(dump.finish(), "over tls");
    Object session = null;
    // Polls up to 100 × 50 ms for the session to appear on the source.
    for (int i = 0; i < 100 && session == null; i++) {
      Thread.sleep(50);  // the JDK reports a completed handshake on a thread of its own
      session = from[0] == null ? null : from[0].get_app_data(EmeraldSSLWrapper.SSLSessionKey);
    }
    assertTrue("no TLS session", session instanceof javax.net.ssl.SSLSession);
  }

  private static void run(String... cmd) throws Exception {
    // Keytool's output goes to a file in the temporary directory, and the command must exit with
    // 0.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "keytool.out")).start();
    assertEquals(0, p.waitFor());
  }
}
