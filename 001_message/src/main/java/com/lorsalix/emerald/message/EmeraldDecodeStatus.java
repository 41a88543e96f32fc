/*
 * Records the outcome of one decode step: a status, a byte count, the decoded message and any
 * failure. Statuses are compared by reference with ==, so decode_status should only be assigned
 * through reset and the set_ methods.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

public class EmeraldDecodeStatus
    extends Logger
{
    public static final String version_string =
            "$Id: EmeraldDecodeStatus.java,v 2.3 2007/02/08 22:10:45 builder Exp $";

    /**
     * These constants are compared by reference in is_ok, need_more, do_skip and log, so an equal
     * string built elsewhere will not match.
     */
    public static final String RETURN_OK = "OK";
    public static final String RETURN_NEED_MORE = "More bytes needed";
    public static final String RETURN_SKIP_FAIL = "Failed message skipped";
    public static final String RETURN_EXCEPTION = "Exception thrown";

    public String decode_status;
    public int num_bytes;
    public EmeraldMessage message;
    public EmeraldException failure;

    public EmeraldDecodeStatus()
    {
        reset(0);
    }

    public EmeraldDecodeStatus(int numBytesIn)
    {
        reset(numBytesIn);
    }

    /**
     * Returns to the need-more state and drops any message and failure from an earlier decode.
     */
    public void reset(int numBytesIn)
    {
        decode_status = RETURN_NEED_MORE;
        num_bytes = numBytesIn;
        message = null;
        failure = null;
    }

    public boolean is_ok()
    {
        return decode_status == RETURN_OK;
    }

    public boolean need_more()
    {
        return decode_status == RETURN_NEED_MORE;
    }

    public boolean do_skip()
    {
        return decode_status == RETURN_SKIP_FAIL;
    }

    /**
     * OK logs at Trivial, need-more at Informative, and skip or exception at Error. The message
     * header and failure are added when present.
     */
    public void log()
    {
        int level;
        // determine log level
        if (decode_status == RETURN_OK)
            level = Trivial;
        else if (decode_status == RETURN_NEED_MORE)
            level = Informative;
        else
            level = Error;

        // log status
        log(level, "Decode status: " + decode_status);

        // log the decoding message and failure (if any)
        if (message != null)
            log(level, "Decoding message: " + message.headerInfo());
        if (failure != null)
            log(level, failure);
    }

    public EmeraldDecodeStatus set_ok(int numBytesIn)
    {
        decode_status = RETURN_OK;
        num_bytes = numBytesIn;
        return this;
    }

    public EmeraldDecodeStatus set_need_more(int numBytesIn)
    {
        decode_status = RETURN_NEED_MORE;
        num_bytes = numBytesIn;
        return this;
    }

    public EmeraldDecodeStatus set_skip_fail(int numBytesIn)
    {
        decode_status = RETURN_SKIP_FAIL;
        num_bytes = numBytesIn;
        return this;
    }

    /**
     * Unlike the other setters, leaves num_bytes, message and failure as they are.
     */
    public EmeraldDecodeStatus set_exception()
    {
        decode_status = RETURN_EXCEPTION;
        return this;
    }
}
