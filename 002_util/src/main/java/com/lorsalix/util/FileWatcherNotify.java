/*
 * Callback that FileWatcher invokes when a watched file's existence, size or timestamp changes,
 * passing the previous values.
 */
package com.lorsalix.util;

import java.io.File;

public interface FileWatcherNotify {

  public static final String version_string = "$Id: FileWatcherNotify.java,v 1.1 2009/04/28 22:54:04 devuser Exp $";

  public void file_changed (File file, boolean old_exists, long old_size, long old_timestamp);
}
