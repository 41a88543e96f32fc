/*
 * Tests SocksProxyEnabler against a SOCKS5 proxy listening on 127.0.0.1. proxyPort skips the test,
 * rather than failing it, when no port is configured or nothing accepts connections there. One
 * test checks that a socket really goes through the proxy and that createSocket leaves no proxy
 * system property set. The other checks that properties set by an outer enable() survive an inner
 * createSocket and are cleared only by the matching disable().
 */
package com.lorsalix.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import org.junit.Assume;
import org.junit.Test;

/**
 * Needs a SOCKS5 proxy on 127.0.0.1; the port comes from the system property socks.test.port or
 * the environment variable SOCKS_TEST_PORT (.ci/run starts microsocks and sets it).
 */
public class SocksProxyEnablerTest
{
    private static int proxyPort()
    {
        // The system property takes precedence, and the environment variable is only the default
        // value.
        String port = System.getProperty("socks.test.port", System.getenv("SOCKS_TEST_PORT"));
        Assume.assumeNotNull(port);
        try {
            // This probe connection only checks that something is listening. A failure turns into
            // an assumption failure, which marks the test as skipped.
            new Socket("127.0.0.1", Integer.parseInt(port)).close();
        } catch (Exception e) {
            Assume.assumeNoException("no SOCKS proxy on 127.0.0.1:" + port, e);
        }
        return Integer.parseInt(port);
    }

    @Test
    public void connectsThroughTheProxy() throws Exception
    {
        SocksProxyEnabler spe = new SocksProxyEnabler("127.0.0.1", Integer.valueOf(proxyPort()), 5000L);
        // Port 0 picks a free port, and the server is bound to loopback only, with a backlog of 1.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            // A named loopback address: the JVM sends no SOCKS for a bare 127.* or localhost.
            InetAddress here = InetAddress.getByAddress("proxy-test", new byte[] {127, 0, 0, 1});
            Socket s = spe.createSocket(here, ss.getLocalPort());
            Socket peer = ss.accept();
            SocketAddress seen = peer.getRemoteSocketAddress();
            s.getOutputStream().write(42);
            InputStream in = peer.getInputStream();
            assertEquals(42, in.read());
            // When the connection is proxied, the server sees the proxy's own outgoing socket, so
            // the client's local address differs from the remote address the peer reports.
            assertNotEquals("connection went direct", s.getLocalSocketAddress(), seen);
            // After a standalone createSocket the proxy host property must be unset again.
            assertEquals(null, System.getProperty(SocksProxyEnabler.ProxyPropertyHost));
            s.close();
            peer.close();
        } finally {
            ss.close();
        }
    }

    @Test
    public void aNestedEnableRestoresThePropertiesAtTheOuterDisable() throws Exception
    {
        // Port 1080 is never contacted here, because the connection below goes direct.
        SocksProxyEnabler spe = new SocksProxyEnabler("127.0.0.1", Integer.valueOf(1080), 5000L);
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        spe.enable();
        try {
            // A bare 127.0.0.1 goes direct, so no proxy is needed.
            spe.createSocket("127.0.0.1", ss.getLocalPort()).close();
            // The inner createSocket must not clear what the outer enable() set.
            assertEquals("127.0.0.1", System.getProperty(SocksProxyEnabler.ProxyPropertyHost));
        } finally {
            spe.disable();
            ss.close();
        }
        assertEquals(null, System.getProperty(SocksProxyEnabler.ProxyPropertyHost));
    }
}
