package com.lorsalix.emerald.message;

/**
 * Turns a message into the bytes of one encoded message (see EmeraldBigEncoder for the layout).
 * EmeraldCodecs shares one encoder between threads.
 */
public abstract class EmeraldEncoder implements EmeraldMessageFieldTypes {

    public abstract byte[] encodeMessage(EmeraldMessage m) throws EmeraldException;
}
