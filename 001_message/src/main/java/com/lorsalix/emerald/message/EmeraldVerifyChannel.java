/*
 * Wraps another two-way channel in a StreamVerify that sits between callers and the inner
 * channel's streams, so reads and writes pass through the verifier. Name and message-source calls
 * go straight to the inner channel. Closing shuts the verifier first, then the inner channel.
 * set_param tunes the verifier for five keys and passes every other key to EmeraldChannel.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.StreamVerify;

import java.io.InputStream;
import java.io.OutputStream;

public class EmeraldVerifyChannel extends EmeraldChannel {
    public static final String version_string
	= "$Id: EmeraldVerifyChannel.java,v 2.4 2007/02/08 22:10:43 dev_b Exp $";

    protected EmeraldTwoWayChannel channel;
    protected StreamVerify verifier;

    public EmeraldVerifyChannel(EmeraldTwoWayChannel channel)
	throws Exception
    {
	this.channel = channel;
	// The inner channel's streams are fetched once, here, so they must already be available, and
	// any exception from fetching them propagates from the constructor.
	this.verifier = new StreamVerify(channel.getInputStream(),
					 channel.getOutputStream(),
					 channel.get_name());
    }

    public InputStream getInputStream() {
	return (verifier.getInputStream());
    }
    
    public OutputStream getOutputStream()
	throws Exception
    {
	return (verifier.getOutputStream());
    }

    public String channel_string() {
	return (channel.get_name());
    }
    
    public EmeraldMessageSource get_source() {
	return (channel.get_source());
    }
    
    public void close() {
	verifier.close();
	channel.close();
    }
    
    public EmeraldMessageSource set_source(EmeraldMessageSource source) {
	return (channel.set_source(source));
    }

    public void set_param(String key, Object value)
	throws EmeraldException
    {
	// Keys are matched with case; for each one the verifier's current setting is passed to the
	// parser as the default.
	if (key.equals("ack_on_delivery")) {
	    boolean old_value = verifier.getAckOnDelivery();
	    verifier.setAckOnDelivery(EmeraldParsing.ParseBoolean(value, old_value));
	} else if (key.equals("input_queue_max")) {
	    int old_value = verifier.getInputQueueMax();
	    verifier.setInputQueueMax(EmeraldParsing.ParseInt(value, old_value));
	} else if (key.equals("read_timeout")) {
	    long old_value = verifier.getReadTimeout();
	    verifier.setReadTimeout(EmeraldParsing.ParseLong(value, old_value));
	} else if (key.equals("reader_priority")) {
	    int old_value = verifier.getReaderPriority();
	    verifier.setReaderPriority(EmeraldParsing.ParseInt(value, old_value));
	} else if (key.equals("write_timeout")) {
	    long old_value = verifier.getWriteTimeout();
	    verifier.setWriteTimeout(EmeraldParsing.ParseLong(value, old_value));
	} else {
	    super.set_param(key, value);
	}
    }
}
