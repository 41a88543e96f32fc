/*
 * Loads a cron element whose targets sit on indented lines and starts the service suspended. It
 * then checks that the two counting targets run only after the service is resumed. Both targets
 * add to one shared static counter, so the test reads that total.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class CronServiceTest
{
    /**
     * Shared by both target classes and only ever increased, so it is reset to 0 before the
     * service starts.
     */
    public static int Runs = 0;

    public static class Count implements Runnable
    {
        public void run() { Runs++; }
    }

    public static class Other extends Count { }

    @Test
    public void readsIndentedTargetsAndRunsThemOnlyWhenNotSuspended() throws Exception
    {
        // The newlines and leading spaces put whitespace text between the target elements, and
        // setFromNode must still count exactly two targets.
        String xml = "<cron interval='1000'>\n"
            + "  <target Runnable='com.lorsalix.util.CronServiceTest$Count()'/>\n"
            + "  <target Runnable='com.lorsalix.util.CronServiceTest$Other()'/>\n"
            + "</cron>";
        Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        CronService cron = new CronService();
        assertTrue(cron.setFromNode(node));
        assertEquals(2, cron.numTargets());
        Runs = 0;
        cron.setSuspended(true);
        cron.start();
        try {
            Thread.sleep(300);
            assertEquals(0, Runs);
            cron.setSuspended(false);
            // Polls at most 300 times at 10 ms each, about three seconds, and stops early once
            // both targets have run.
            for (int i = 0; i < 300 && Runs < 2; i++) Thread.sleep(10);
            assertEquals(2, Runs);
        } finally {
            // In finally, so the service thread ends even when an assertion fails.
            cron.terminate();
        }
    }
}
