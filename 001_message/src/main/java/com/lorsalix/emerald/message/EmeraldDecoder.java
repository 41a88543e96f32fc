package com.lorsalix.emerald.message;

/**
 * Decodes one message from the pending bytes of a codec buffer, starting at its mark, without
 * moving the mark: the caller consumes status.num_bytes when the status is ok or skip-fail, and
 * waits until the buffer holds status.num_bytes when it is need-more. EmeraldCodecs shares one
 * decoder between threads.
 */
public abstract class EmeraldDecoder implements EmeraldMessageFieldTypes {

    /**
     * Every message starts with a header of this length (FileType.EmeraldHeaderLen): 3 version
     * bytes, the format byte, then byte count, message ID, sequence number and timestamp.
     */
    public static final int HeaderLength = 24;

    public int headerLength() {
        return HeaderLength;
    }

    public EmeraldDecodeStatus decodeMessage(EmeraldCodecBuffer buffer,
                                             EmeraldTemplateRegistry registry) {
        return decodeMessage(buffer, registry, null);
    }

    /**
     * Fills status, or a new status when it is null, and returns it. Never throws: a failure is
     * reported as a skip-fail status when the header's byte count can be trusted, else as an
     * exception status.
     */
    public abstract EmeraldDecodeStatus decodeMessage(EmeraldCodecBuffer buffer,
                                                      EmeraldTemplateRegistry registry,
                                                      EmeraldDecodeStatus status);
}
