/*
 * Runs a real Signaler whose only handler answers each signal with "got " plus the signal, and
 * drives it through SignalerRendezvous clients that know only the rendezvous file in a temporary
 * folder. Setup waits until that file has content. Each test then talks to the server: once
 * through the client object, once through the client's command line. Teardown kills every source.
 * The flood test also reads the listener's connection list directly to count what the client left
 * open.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A Signaler listening on loopback publishes a rendezvous file; the client finds it there. */
public class SignalerRendezvousTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Signaler signaler;
    private File rv;

    @Before
    public void startServer() throws Exception
    {
        rv = new File(tmp.getRoot(), "rv");
        signaler = new Signaler();
        signaler.addHandler(new SignalHandler() {
            public void handleSignal(Object signal, SignalerSource source, String name, Signaler s)
            { source.returnData("got " + signal); }
        });
        // port=0 asks the system for a free port, so the client can learn the real port only from
        // the rendezvous file named in this spec.
        assertTrue(signaler.addSource("listen:host=127.0.0.1,port=0,sig_wait_time=20,"
                                      + "rendezvous=SignalerRendezvous(file='" + rv.getPath() + "')"));
        // Waits up to 250 × 20 ms = 5 s. A file that does not exist yet also has length 0, so the
        // loop covers both "not created" and "still empty". It does not fail on timeout; the tests
        // fail later instead.
        for (int i = 0; i < 250 && rv.length() == 0; i++) Thread.sleep(20);
    }

    @After
    public void stopServer()
    {
        // Stops the listener and its connections so that threads and the port do not outlive the
        // test.
        signaler.killAllSources(null);
    }

    @Test
    public void sendsASignalAndGetsTheReply()
    {
        SignalerRendezvous client = new SignalerRendezvous("file='" + rv.getPath() + "'");
        assertEquals(SignalerRendezvous.SRCS_Success, client.sendSignal("hello"));
        // Blocks for up to 5000 ms; a null result means no reply came in that time.
        SignalerRendezvousResponse response = client.waitForResponse(5000);
        assertNotNull("no reply within 5 s", response);
        // The handler calls returnData once, so content holds exactly one element.
        assertEquals("[got hello]", java.util.Arrays.toString(response.content));
        client.close_connection();
    }

    @Test
    public void floodOpensAndKeepsTheConnectionsAsked() throws Exception
    {
        // The client's main with -flood and -send_count=3 is expected to leave three connections
        // open to the listener.
        SignalerRendezvous.main(new String[] {"-path=" + rv.getPath(), "-send_count=3", "-flood"});
        // The first source is the listen source added in setup.
        Signaler.ListenSource listener = (Signaler.ListenSource)signaler.sources.get(0);
        // Polls for up to 5 s until the connection list exists and holds three entries.
        for (int i = 0; i < 250 && (listener.connections == null || listener.connections.size() < 3); i++)
            Thread.sleep(20);
        // After a forced collection and a pause, the count must still be three, so the open
        // connections must not depend on the client's objects staying reachable.
        System.gc();
        Thread.sleep(200);
        assertEquals(3, listener.connections.size());
    }
}
