/*
 * Builds a TimeDelayExit with a 100 ms delay whose exit() is overridden to release a latch instead
 * of ending the JVM. It checks that exit() is called by itself, and not before the delay has
 * passed.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeDelayExitTest
{
    @Test
    public void exitsAfterTheDelay() throws Exception
    {
        final CountDownLatch exited = new CountDownLatch(1);
        final long start = System.currentTimeMillis();
        new TimeDelayExit(100L, 3) {
            public void exit() { exited.countDown(); }
        };
        assertTrue(exited.await(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 100L);
    }
}
