/*
 * Declares a two-way byte channel: a pair of streams, close, a name, an open check, and getting or
 * replacing the channel's message source.
 */
package com.lorsalix.emerald.message;

import java.io.InputStream;
import java.io.OutputStream;

public interface EmeraldTwoWayChannel {
   public static final String version_string = "$Id: EmeraldTwoWayChannel.java,v 2.4 2007/02/08 22:10:43 dev_b Exp $";

   InputStream getInputStream() throws Exception;
   OutputStream getOutputStream() throws Exception;
   void close();

   String get_name();
   boolean open_channel();
   EmeraldMessageSource get_source();
   EmeraldMessageSource set_source(EmeraldMessageSource new_source);
}
