/*
 * Connects two StreamVerify ends with two pipes, so each end reads one pipe and writes the other.
 * It checks that b can still send to a after closing its own input.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class StreamVerifyTest
{
    @Test(timeout = 10000)
    public void aPeerThatStopsReadingCanStillSend() throws Exception
    {
        // Each pipe buffers 4096 bytes, which is far more than the two bytes written.
        PipedInputStream a_in = new PipedInputStream(4096), b_in = new PipedInputStream(4096);
        StreamVerify a = new StreamVerify(a_in, new PipedOutputStream(b_in));
        final StreamVerify b = new StreamVerify(b_in, new PipedOutputStream(a_in));
        b.getInputStream().close();
        // The write runs on another thread because piped streams expect the reader and writer on
        // separate threads. The test timeout turns a hang into a failure.
        Thread writer = new Thread() {
            public void run() {
                try { b.getOutputStream().write("hi".getBytes()); } catch (Exception e) { }
            }
        };
        writer.start();
        byte[] got = new byte[2];
        assertEquals(2, a.getInputStream().read(got));
        assertEquals("hi", new String(got));
        writer.join();
    }
}
