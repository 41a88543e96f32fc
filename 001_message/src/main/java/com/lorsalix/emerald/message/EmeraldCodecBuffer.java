/*
 * Growable byte buffer used by the codecs. data is the backing store, length counts bytes written
 * from index 0, and mark is a position within them from which num_bytes and get_buffer read.
 * Appends grow the store in whole chunk_size steps, and delSpace shifts bytes left to discard a
 * prefix. Because all three fields are public, most methods call adjust_length first to clamp
 * length and mark back into range.
 */
package com.lorsalix.emerald.message;

public class EmeraldCodecBuffer {
    public static final String version_string =
            "$Id: EmeraldCodecBuffer.java,v 2.2 2007/10/15 21:35:09 rroe Exp $";

    public static final int DefaultInitialSize = 2048;

    public static final int DefaultChunkSize = 1024;

    public static final int DefaultInitialLimit = (8 * 1024);

    public byte data[];

    /**
     * adjust_length keeps mark <= length <= data.length.
     */
    public int length;

    public int mark;

    protected int chunk_size;

    public EmeraldCodecBuffer() {
        this(DefaultInitialSize, DefaultChunkSize);
    }

    public EmeraldCodecBuffer(int initial, int chunk) {
        data = new byte[(initial > 0) ? initial : DefaultInitialSize];
        length = 0;
        mark = 0;
        chunk_size = (chunk > 0) ? chunk : DefaultChunkSize;
    }

    /**
     * Wraps buffer without copying and treats all of it as already written, so it can be read from
     * position 0.
     */
    public EmeraldCodecBuffer(byte[] buffer) {
        data = buffer;
        length = buffer.length;
        mark = 0;
        chunk_size = DefaultChunkSize;
    }

    public synchronized void setChunkSize(int chunk) {
        chunk_size = (chunk > 0) ? chunk : DefaultChunkSize;
    }

    public synchronized int getChunkSize() {
        return chunk_size;
    }

    public synchronized int num_bytes() {
        adjust_length();
        return (length - mark);
    }

    public synchronized void reset() {
        length = 0;
        mark = 0;
    }

    public synchronized void set_mark() {
        adjust_length();
        mark = length;
    }

    /**
     * Clamps location to the range 0..length.
     */
    public synchronized void set_mark(int location) {
        adjust_length();
        if (location < 0) {
            mark = 0;
        } else if (location > length) {
            mark = length;
        } else {
            mark = location;
        }
    }

    /**
     * Drops every byte written after the mark.
     */
    public synchronized void reset_to_mark() {
        length = mark;
        adjust_length();
    }

    /**
     * Returns a copy of up to len bytes from mark (never past length), or null when there are none.
     */
    public synchronized byte[] get_buffer(int len) {
        byte retVal[] = null;
        int i;

        int size = (length - mark);

        // A zero or negative len leaves size non-positive, so null is returned; the mark does not
        // move in any case.
        if (len < size) size = len;

        if (size > 0) {
            retVal = new byte[size];
            for (i = 0;i < size;i++) {
                retVal[i] = data[mark+i];
            }
        }
        return retVal;
    }

    public synchronized void addPad(int more) {
        addPad(more, (byte)0);
    }

    public synchronized void addPad(int more, byte pad) {
        addSpace(more);
        for (int i = 0;i < more;i++) {
            data[length++] = pad;
        }
    }

    public synchronized void addBytes(byte values[]) {
        addBytes(values, values.length);
    }

    public synchronized void addBytes(byte values[], int n) {
        if (n > values.length) n = values.length;
        addSpace(n);
        for (int i = 0;i < n;i++) {
            data[length++] = values[i];
        }
    }

    public synchronized void addSpace(int more) {
        adjust_length();
        ensureSize(length+more);
    }

    /**
     * Grows by whole chunks and copies the old contents. For example, capacity 2048, chunk 1024
     * and needSize 4000 give 3072, then 4096.
     */
    public synchronized void ensureSize(int needSize) {
        if (needSize > data.length) {
            int newLen = data.length + chunk_size;
            while (needSize > newLen) {
                newLen += chunk_size;
            }
            byte newBuffer[] = new byte[newLen];

            for (int i = 0;i < data.length;i++) {
                newBuffer[i] = data[i];
            }
            data = newBuffer;
        }
    }

    /**
     * Discards everything before the mark; for example, length 10 and mark 4 leave 6 bytes with
     * mark 0.
     */
    public synchronized void delSpace() {
        delSpace(mark);
    }

    /**
     * Removes the first less bytes by shifting the rest down to index 0, then moves mark back by
     * the same amount, stopping at 0.
     */
    public synchronized void delSpace(int less) {
        adjust_length();
        if (less < 1) {
            return;
        } else if (less >= length) {
            reset();
            return;
        }
        int numMove = length - less;
        for (int i = 0;i < numMove;i++) {
            data[i] = data[less+i];
        }
        length -= less;

        if (mark > less) {
            mark -= less;
        } else {
            mark = 0;
        }
    }

    /**
     * Unlike most methods here, it does not call adjust_length first.
     */
    public synchronized int freeSpace() {
        return (data.length - length);
    }

    public synchronized void adjust_length() {
        if (length > data.length) length = data.length;
        if (mark > length) mark = length;
    }
}
