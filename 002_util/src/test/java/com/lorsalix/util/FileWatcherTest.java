/*
 * Starts a polling watcher on an empty file and writes five bytes to it. It then waits for a
 * change notice that reports the old size as 0 while the file is now 5 bytes long.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWatcherTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void notifiesWhenTheWatchedFileGrows() throws Exception
    {
        File f = tmp.newFile("w.txt");
        final CountDownLatch changed = new CountDownLatch(1);
        FileWatcher watcher = new FileWatcher(f);
        // A 20 ms poll keeps the wait short; the latch below allows up to 5 seconds.
        watcher.set_poll_interval(20);
        watcher.add_notify(new FileWatcherNotify() {
            public void file_changed(File file, boolean old_exists, long old_size, long old_timestamp)
            { if (old_size == 0 && file.length() == 5) changed.countDown(); }
        });
        watcher.start();
        try {
            FileWriter w = new FileWriter(f);
            w.write("hello");
            w.close();
            assertTrue(changed.await(5, TimeUnit.SECONDS));
        } finally {
            // In finally, so polling stops even when the wait fails.
            watcher.stop();
        }
    }
}
