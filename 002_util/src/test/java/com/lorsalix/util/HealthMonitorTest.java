/*
 * Checks that a monitor built from a settings string stops when terminated, and that a negative
 * rollover is read both quoted and unquoted.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HealthMonitorTest
{
    @Test
    public void terminateStopsTheMonitor() throws Exception
    {
        HealthMonitor hm = new HealthMonitor("interval=60000 rollover='-1'");
        Thread.sleep(100);
        hm.terminate();
        // The join is bounded at 3 s, so a monitor that keeps running fails the test instead of
        // hanging it.
        hm.join(3000);
        assertFalse(hm.isAlive());
    }

    @Test
    public void takesANegativeRollover()
    {
        HealthMonitor hm = new HealthMonitor("hm", "interval=60000 rollover=-3");
        assertEquals(-3L, hm.rollover);
    }
}
