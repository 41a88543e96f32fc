package com.lorsalix.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/** This class manages a pair of streams whose lifetime
  * are coincidental, with verification of receipt
  * for data delivered on the output stream.
  * See {@link StreamVerify#StreamVerify(InputStream,
  * OutputStream,String)} for details about what
  * is being verified.
  */

public class StreamVerify extends Logger
  {
    //=========
    // VERSION
    //=========

    /** Version string identifying the original version of
      * this class.
      */
    
    public static final String version_string =
      "$Id: StreamVerify.java,v 1.23 2008/11/24 21:48:45 devuser Exp $";


    //================================
    // INTERNAL STREAM CONTROL VALUES
    //================================

    public final static byte PingRequest = (byte) 0;

    public final static byte PingReply = (byte) 1;

    public final static byte StreamID = (byte) 2;

    public final static byte DataSend = (byte) 3;

    public final static byte DataAck = (byte) 4;

    public final static byte SenderClose = (byte) 5;

    public final static byte SenderCloseAck = (byte) 6;

    public final static byte ReceiverClose = (byte) 7;


    //==========================
    // FUNCTION NAME METHOD AND
    // FINAL MAPPING VALUE
    //==========================

    /** This method is useful for
      * producing a textual description
      * of the control value which is
      * passed into it.
      */
    
    public static final String FunctionName(byte code)
      {
        
        // The lower bound is needed because byte is signed; without it a negative code would index
        // the array out of bounds.
        if (code >= 0 &&
            code < FunctionNameMap.length)
          { return FunctionNameMap[code]; }

        return "Unknown code: "+code;
      }

    public final static String[] FunctionNameMap = new String[]
      { "PingRequest",
        "PingReply",
        "StreamID",
        "DataSend",
        "DataAck",
        "SenderClose",
        "SenderCloseAck",
        "ReceiverClose" };



    //======================
    // INTERNAL CONSTRAINTS
    //======================

    // Header layout: function code, sequence
    // number, and a 4-byte big-endian length.

    public final static int HeaderSize = 6;

    public final static byte MaxSequenceNumber =
      (byte) 127;

    public final static long
      MinimumReaderWait = 250L,
      MaximumReaderWait = 5L * 60L * 1000L;

    public final static long DefaultOutputCloseTimeout
      = 2L * 60L * 1000L;

    //=============================
    // RUNTIME PARAMETER DEFAULTS
    //=============================

    /** Default value for {@link
      * StreamVerify#ack_on_delivery}.
      */

    public final static boolean DefaultAckOnDelivery = true;

    /** Default value for priority
      * of reader thread.
      */

    public final static int DefaultReaderPriority = 5;

    public final static int DefaultInputQueueMax =
      (int)
      Utilities.JVMPercentMaxMemory
        (1.0, 4092, Integer.MAX_VALUE);

    public final static byte[] DefaultStreamID =
      new byte[0];



    //================
    // INTERNAL STATE
    //================

    // TERMINOLOGY: "public" streams are provided to
    // the end user, "real" streams are the underlying
    // streams provided by the model in which this
    // class is used.

    protected boolean ack_on_delivery;
    protected String channel_name;
    protected byte[] is_header;
    protected boolean is_header_need;
    protected InputStream is_public;
    protected Vector is_queue;
    protected int is_queue_max;
    protected long is_read;
    protected InputStream is_real;
    protected byte is_seq;
    protected ReaderThread is_thread;
    protected int is_thread_priority;
    protected Throwable is_thrown;
    protected long is_wait_io;
    protected byte[] os_header;
    protected OutputStream os_public;
    protected OutputStream os_real;
    protected byte os_seq;
    protected boolean[] os_seq_ack;
    protected long os_wrote;
    protected long os_wrote_ack;
    protected long os_wrote_delay;
    protected byte[] stream_id;
    protected Object stream_id_lock;
    protected boolean stream_id_send;
    protected long timeout_read;
    protected long timeout_write;


    // TERMINOLOGY NOTES
    //
    // *_need : need more data
    // *_real : underlying stream
    // *_seq : current sequence number (-1 -> closed)
    // *_public : public stream user sees

    protected Date when_closed;


    //===================
    // THREAD BOOKKEEPER
    //===================

    private static String ReaderThreadName()
      {
        // version_string serves as a class-wide lock, so thread numbers start at 1 and are never
        // repeated.
        synchronized (version_string)
          {
            ThreadNumber ++;
            return "StreamVerify-Reader"+ThreadNumber;
          }
      }

    private static int ThreadNumber = 0;


    //=============================================
    // PRIVATE CONSTRUCTOR FOR VALUE INITIALIZATION
    //=============================================

    private StreamVerify()
      {}



    //=================
    // "REAL" DELEGATE
    //=================

    /** Functionally equivalent to {@link
      * StreamVerify#StreamVerify(InputStream,
      * OutputStream,String)} {@code(is,os,"").}
      */
    
    public StreamVerify(InputStream is, OutputStream os)
      { this (is, os, ""); }

    /** Create a new StreamVerify which can be used to
      * create a pair of linked streams which provide
      * a send-and-acknowledge ability within a single
      * stream.
      * The returned streams exhibit the following behavior.
      * Before {@link OutputStream#write(byte[],int,int)} returns,
      * an acknowledgement for that data has been returned
      * by the receiving entity.
      * After {@link OutputStream#close()} returns, the remote
      * end of the stream has acknowledged the close.
      * If the remote system sends an identifier for
      * that stream, it may be retrieved by calling
      * {@link StreamVerify#getStreamID()}.
      * A non-empty {@code channel_name} is appended to the
      * name of the reader thread.
      */

    public StreamVerify(InputStream is, OutputStream os,
                        String channel_name)
      {
        this();

        ack_on_delivery = DefaultAckOnDelivery;
        this.channel_name =
          (channel_name == null ? "" : channel_name);
        is_header = new byte[HeaderSize];
        is_header_need = true;
        is_public = new VerifyInputStream();
        is_queue = new Vector();
        is_queue_max = DefaultInputQueueMax;
        is_read = 0;
        is_real = is;
        is_seq = (byte) 0;
        is_thread = null;
        is_thread_priority = DefaultReaderPriority;
        is_thrown = null;
        // -1 means the reader is not currently throttled; thread_status shows queue-wait while
        // this is positive.
        is_wait_io = -1;
        os_header = new byte[HeaderSize];
        os_public = new VerifyOutputStream();
        os_real = os;
        os_seq = (byte) 0;
        // One flag per sequence number 0..127. True means no write is outstanding on that number;
        // false means its ack is still awaited.
        os_seq_ack = new boolean[MaxSequenceNumber + 1];
        os_wrote = 0;
        os_wrote_ack = 0;
        os_wrote_delay = 0;
        stream_id = DefaultStreamID;
        stream_id_lock = new Object();
        stream_id_send = false;
        timeout_read = 0;
        timeout_write = 0;
        when_closed = null;

        int it;
        for (it = 0; it <= MaxSequenceNumber; it++)
          { os_seq_ack[it] = true; }
      }

    /** This method returns the stream which can be
      * used for input relative to this instance.
      */

    public InputStream getInputStream()
      { return is_public; }

    /** This method returns the stream which can be
      * used for output relative to this instance.
      */

    public OutputStream getOutputStream()
      { return os_public; }

    /** Close all streams.
      */

    public void close()
      {

        // Output is closed first, while the reader thread can still receive the close ack. Then
        // input is closed, and finally the real streams.
        try { os_public.close(); }
        catch (Throwable thr)
          { logWarning(thr); }

        try { is_public.close(); }
        catch (Throwable thr)
          { logWarning(thr); }

        close_real_IO();
      }

    /** If true, received data is acknowledged once it
      * has been delivered to the reader of the input
      * stream.
      * Otherwise, data is acknowledged as soon as it
      * has been received.
      */

    public boolean getAckOnDelivery()
      { return ack_on_delivery; }


    /** This method allows the delivery mode to be changed.
      */
    
    public void setAckOnDelivery(boolean new_value)
      { ack_on_delivery = new_value; }

    /** Return the channel name.
      */
    
    public String getChannelName()
      { return channel_name; }


    /** Set the channel name.  If passed null,
      * the name "" is installed.
      */

    public void setChannelName(String new_name)
      { 
        channel_name =
          (new_name == null ? "" : new_name);
      }

    /** Get the maximum number of bytes that this
      * channel will put in RAM before throttling
      * the reader stream rate.
      */

    public int getInputQueueMax()
      { return is_queue_max; }

    /** Set the maximum number of bytes that this
      * channel will put in RAM before throttling
      * the reader stream rate.
      * A new value <i>must</i> be a positive
      * number, otherwise {@link StreamVerify#DefaultInputQueueMax}
      * will be installed instead.
      */
    
    public void setInputQueueMax(int new_value)
      {
        // Zero or negative values fall back to the default instead of stopping all input.
        is_queue_max =
          new_value < 1 ? DefaultInputQueueMax : new_value;
      }

    /** Get the passive timeout value for reading,
      * in milliseconds.
      * A read which has to wait for input longer
      * than this throws {@link IOTimeout}.
      * A value of zero or less disables the timeout.
      */
      
    public long getReadTimeout()
      { return timeout_read; }

    /** Set the passive timeout.
      * This value only applies to new calls after
      * {@link StreamVerify#setReadTimeout(long)} has been
      * called.
      * See {@link StreamVerify#getReadTimeout()} for information
      * about the conditions which may interrupt a read.
      */

    public void setReadTimeout(long new_timeout)
      { timeout_read = new_timeout; }

    /** This method returns the priority
      * of the reader thread.
      */

    public int getReaderPriority()
      { return is_thread_priority; }

    /** Install a new priority for the
      * reader thread.
      * The value will not preempt
      * the current reader thread,
      * a new reader must be started.
      */

    public void setReaderPriority(int new_priority)
      {
        // Priorities outside the Thread range fall back to the default rather than letting
        // setPriority throw later.
        if (new_priority < Thread.MIN_PRIORITY ||
            new_priority > Thread.MAX_PRIORITY)
          { is_thread_priority =
              DefaultReaderPriority; }
        else
          { is_thread_priority =
              new_priority; }
      }

    /** Return the current ID of the stream.
      */
    
    public byte[] getStreamID()
      {
        synchronized (stream_id_lock)
          { return stream_id; }
      }

    /** Install a new ID value.  Null is converted
      * to the zero-length value.
      * There is no signalling by the sender unless the ID actually
      * changes.
      */
    
    public void setStreamID(byte[] new_id)
      {
        if (new_id == null)
          { new_id = DefaultStreamID; }

        synchronized (stream_id_lock)
          {
            // This compares array references, not contents. Re-installing the same array sends
            // nothing, while a different array with equal bytes is sent again.
            stream_id_send =
              (stream_id != new_id);

            stream_id = new_id;
          }
      }

    /** This method is functionally equivalent to
      * {@link StreamVerify#getReadTimeout()},
      * except that it applies to all new
      * {@link OutputStream#write(byte[],int,int)} calls.
      */

    public long getWriteTimeout()
      { return timeout_write; }

    /** This method is functionally equivalent to
      * {@link StreamVerify#setReadTimeout(long)},
      * except that it applies to all new
      * {@link OutputStream#write(byte[],int,int)} calls.
      */

    public void setWriteTimeout(long new_timeout)
      { timeout_write = new_timeout; }

    /** Send the current stream ID, if the value
      * has changed since the last call.
      */

    public void sendStreamID()
      throws IOException
      {
        synchronized (os_header)
          {
            synchronized (stream_id_lock)
              {
                // The ID is sent as a StreamID header carrying its length, followed by the ID
                // bytes. A zero-length ID sends the header alone. Locks are taken os_header first,
                // then stream_id_lock.
                if (stream_id_send &&
                    sendHeader(StreamID,
                               os_seq, stream_id.length))
                  {

                    if (stream_id.length > 0)
                      { sendData(stream_id, 0,
                                 stream_id.length); }

                    stream_id_send = false;
                  }
              }
          }
      }


    //========================
    // OUTPUT MANAGEMENT CODE
    //========================

    protected void sendAck(byte seqnum)
      throws IOException
      {
        try { sendHeader(DataAck, seqnum); }
        catch (Throwable thr)
          {
            handle_failure(thr);
            rethrow_failure(thr);
          }
      }

    /** Send a header using the current sequence number.
      * See {@link StreamVerify#sendHeader(byte,byte)}. */
    
    protected boolean sendHeader(byte code)
      throws IOException
      { return sendHeader(code, os_seq, 0); }

    /** This method sends the header of an
      * operation using the given sequence number.
      */
    
    protected boolean sendHeader(byte code, byte seq)
      throws IOException
      { return sendHeader(code, seq, 0); }

    protected boolean sendHeader(byte code, byte seq,
                                 int len)
      throws IOException
      {
        boolean ret_val = false;
        // A sequence outside 0..127, such as -1 after close, suppresses the packet and returns
        // false instead of throwing.
        if ((0 <= seq) && (seq <= MaxSequenceNumber))
          {
            synchronized (os_header)
              {
                os_header[0] = code;
                os_header[1] = seq;
                encode_int(os_header, 2, len);

                logTrivial("Packet sent: "+
                           FunctionName(code)+
                           " seq #"+seq);

                sendData(os_header, 0, os_header.length);
                ret_val = true;
              }
          }
        else
          {
            logInformative
              ("Invalid send sequence suppressed: "+seq+
               " function: "+FunctionName(code));
          }

        return ret_val;
      }


    /** Send a block of data over the real stream, and
      * update {@link StreamVerify#os_wrote}.
      * The caller is responsible for forming a header
      * and sending it with
      * {@link StreamVerify#sendHeader(byte)}.
      */
    
    protected void sendData
      (byte[] b, int off, int len)
      throws IOException
      {

        // The count is added before writing, so it includes bytes of a write that later fails.
        os_wrote += len;

        while (len > 0)
          {
            try { os_real.write(b, off, len); return; }
            catch (InterruptedIOException iioe)
              {
                logInformative(iioe);

                // After an interrupted write, only the untransferred remainder is retried. If
                // bytesTransferred is zero, the whole block is written again.
                int delta = iioe.bytesTransferred;
                len -= delta;
                off += delta;
              }
            catch (Throwable t)
              {
                handle_failure(t);
                rethrow_failure(t);
              }
          }
      }

    protected byte sender_ack()
      {
        synchronized (os_seq_ack)
          {
            // Marks the current sequence as pending, returns it, and advances the counter. Callers
            // hold os_header, so two writers never reserve the same number.
            os_seq_ack[os_seq] = false;
            byte retVal = os_seq;
            os_seq = increment_seq(os_seq);
            return retVal;
          }
      }

    protected void received_ack(byte seqnum)
      throws IOException
      {
        synchronized (os_seq_ack)
          {
            // An ack for a slot that is not awaiting one is treated as a protocol error, and the
            // stream is declared corrupted.
            if (os_seq_ack[seqnum])
              { corrupted_stream("unexpected ack value"); }

            os_seq_ack[seqnum] = true;
            os_wrote_ack ++;
            os_seq_ack.notifyAll();
          }
      }

    /**
     * Wraps 127 to 0. Any value outside 0..126, including -1 for closed, also yields 0.
     */
    protected byte increment_seq(byte seq)
      {
        return
          seq >= 0 && seq < MaxSequenceNumber
          ?
            ((byte) (seq + 1))
          :
            ((byte) 0);
      }

    protected void waitForAck(byte seqnum)
      throws IOException
      {

        long
          timeout = 0,
          started = Now();

        if (timeout_write > 0)
            { timeout = started + timeout_write; }

        long delay = -1;

        do {
             // Waits on os_seq_ack, which received_ack notifies, so an ack ends the wait early.
             // Otherwise the delay backs off from 250 ms up to 5 minutes.
             delay = wait_some(delay, os_seq_ack);

             synchronized (os_seq_ack)
               {
                 if (os_seq_ack[seqnum])
                   {
                     // Accumulates the milliseconds spent waiting for acks, which thread_status
                     // reports as the delay.
                     os_wrote_delay += (Now() - started);
                     return;
                   }
               }

             // The timeout is checked after the ack test, so an ack that arrives right at the
             // deadline still succeeds. A write timeout of zero or less leaves timeout at 0,
             // meaning no limit.
             if (timeout > 0 && timeout < Now())
               { do_exception(new IOTimeout()); }

             // If both directions are closed, no ack can ever arrive, so the wait ends with EOF.
             if (! reader_valid())
               { do_exception(new EOFException()); }
           }
        while (true);
      }


    protected void do_exception(IOException ioe)
      throws IOException
      {
        handle_failure(ioe);
        throw ioe;
      }


    //=======================
    // MANY-WAY UTILITY CODE
    //=======================

    /** This method encodes an integer in big-endian
      * format.  The contents of the array beyond the
      * encoded values are not modified.
      */
    
    protected void encode_int(byte[] b, int off, int value)
      {
        // Writes four bytes starting at off, with the least significant byte at off+3. For
        // example, 0x01020304 becomes 01 02 03 04.
        for (int it = off + 3;
             it >= off;
             it --)
          {
            short valb = (short) (value & 0xff);

            if (valb > 127) { valb -= 256; }
            b[it] = (byte) valb;
            value >>= 8;
          }
      }

    protected int decode_int(byte[] b, int off)
      {
        // Only the first byte keeps its sign, so a top byte of 0x80 or above gives a negative
        // result. For example, 00 00 01 00 decodes to 256 and FF FF FF FF to -1. This is why
        // read_from_real checks for a negative length.
        int retVal = b[off ++];

        for (int it = 0; it < 3; it ++)
          {
            int bval = b[off ++];
            if (bval < 0) { bval += 256; }
            retVal <<= 8;
            retVal |= bval;
          }

        return retVal;
      }

    protected int numQueued()
      {
        synchronized (is_queue)
          {
            int retVal = 0;
            Iterator i = is_queue.iterator();
            while (i.hasNext())
              {
                InputBuffer buffer =
                  (InputBuffer) i.next();

                retVal += buffer.length;
              }

            return retVal;
          }
      }

    private static long Now()
      { return System.currentTimeMillis(); }


    protected void start_reader_thread()
      {
        // The null test is repeated under is_header, so concurrent callers start at most one
        // reader thread.
        if (reader_valid())
          {
            synchronized (is_header)
              {
                if (is_thread == null)
                  {
                    is_thread = new ReaderThread();
                    is_thread.start();
                  }
              }
          }
      }


    //==============================
    // INPUT AND READER MANAGEMENT
    //==============================

    protected boolean reader_valid()
      {
        boolean retVal;

        // The reader stays valid while either direction is still open.
        synchronized (is_header)
         { retVal = is_seq >= 0; }

        if (! retVal)
          {
            synchronized (os_header)
              { retVal = os_seq >= 0; }
          }

        return retVal;
      }

    protected long wait_some(long wait_last)
      { return wait_some(wait_last, null); }

    /**
     * Back-off: a negative previous delay starts at 250 ms, and each later call doubles it up to
     * the 300000 ms maximum. For example: 250, 500, 1000, …, 256000, 300000. An interrupt returns
     * -1, so the next wait starts again at 250.
     */
    protected long wait_some(long wait_last, Object wait_obj)
      {
        long retVal = wait_last;

        if (retVal < 0)
          { retVal = MinimumReaderWait; }
        else if (retVal < MaximumReaderWait)
          {
            retVal <<= 1;
            if (retVal > MaximumReaderWait)
              { retVal = MaximumReaderWait; }
          }

        if (wait_obj != null)
          {
            try
              {
                synchronized (wait_obj)
                  { wait_obj.wait(retVal); }
              }
            catch (java.lang.InterruptedException ie)
              {
                logInformative(ie);
                retVal = -1;
              }
          }
        else
          {
            // Execute a reader-delay

            try { Thread.sleep(retVal); }
            catch (java.lang.InterruptedException ie)
              {
                logInformative(ie);
                retVal = -1;
              }
          }

        return retVal;
      }

    protected void corrupted_stream(String message)
      throws IOException
      { corrupted_stream(message, is_header); }

    protected void corrupted_stream(String message,
                                    byte[] header)
      throws IOException
      {
        message = "Corrupted stream,"+message;

        logInformative(message+", header: ", header);
        
        throw new CorruptedStreamException(message); 
      }

    // This method is only invoked by the reader
    // thread.

    protected void read_from_real()
      throws IOException
      {

        // PROCEDURE: read the header, handle
        // the messages that are known to us,
        // and reject any others.

        if (is_header_need)
          { read_buffer(is_header); }

        // The next pass reads a fresh header unless the throttling branch below clears this flag.
        is_header_need = true;

        // The sequence byte is signed, so values 128..255 on the wire arrive negative and are
        // rejected here.
        if ((is_header[1] < 0) ||
            (is_header[1] > MaxSequenceNumber))
          { corrupted_stream("invalid sequence number"); }

        int len_from_header =
          decode_int(is_header, 2);

        if (len_from_header < 0)
          { corrupted_stream("negative length"); }

        logTrivial("Packet received: "+
                   FunctionName(is_header[0])+
                   " seq #"+is_header[1]);

        switch(is_header[0])
          {
            case PingRequest:
              if (len_from_header != 0)
                { corrupted_stream("expected length zero"); }

              sendHeader(PingReply);
              
              break;

            case PingReply:
              if (len_from_header != 0)
                { corrupted_stream("expected length zero"); }

              break;

            case StreamID:
              byte[] new_id = DefaultStreamID;

              if (len_from_header > 0)
                { new_id = read_sized(len_from_header); }

              setStreamID(new_id);

              break;
             

            case DataSend:
              if (is_header[1] != is_seq)
                {
                  corrupted_stream
                    ("invalid sequence number, expected "+
                     is_seq);
                }

              if (len_from_header == 0)
                { corrupted_stream("expected nonzero length"); }

              // THROTTLING

              int queued = numQueued();

              // Throttling: when the queued bytes pass the limit, the payload is left unread on
              // the real stream and the header is kept. The next pass reprocesses the same header
              // after a growing back-off, and no ack is sent, so the remote writer stays blocked.
              if (queued > is_queue_max)
                {
                  // "Don't read header
                  // next time around."

                  is_header_need = false;

                  is_wait_io = wait_some(is_wait_io);

                  return;
                }
                
              is_wait_io = -1;
              // The expected input sequence advances before the payload is read. If that read
              // fails, the stream is closed anyway, so the count is never reused.
              is_seq = increment_seq(is_seq);

              byte[] data = read_sized(len_from_header);

              // The zero-size buffer is replaced at once by the payload that was read.
              InputBuffer ib =
                new InputBuffer
                  (0,
                   is_header[1]);

              ib.buffer = data;
              ib.length = data.length;

              synchronized (is_queue)
                { is_queue.add(ib); }

              // Without ack-on-delivery, the ack goes out as soon as the block is queued, not when
              // the user reads it.
              if (! ack_on_delivery)
                { sendHeader(DataAck, ib.seqnum); }

              break;

            case DataAck:
              if (len_from_header != 0)
                { corrupted_stream("expected length zero"); }

              received_ack(is_header[1]);
              
              break;

            case SenderClose:
              if (is_header[1] != is_seq)
                {
                  corrupted_stream
                    ("invalid sequence number, expected "+
                     is_seq);
                }

              if (len_from_header != 0)
                { corrupted_stream("expected length zero"); }

              // Marking input ended before sending the ack means that, once the queue is empty,
              // local reads return -1 instead of waiting.
              synchronized (is_header)
                { is_seq = -1; }

              // The ack echoes the sequence of the SenderClose; the remote sender_close is waiting
              // on that slot through received_ack.
              sendHeader(SenderCloseAck,
                         is_header[1]);

              break;

            case SenderCloseAck:
              if (len_from_header != 0)
                { corrupted_stream("expected length zero"); }

              received_ack(is_header[1]);

              break;

            case ReceiverClose:
              if (len_from_header != 0)
                { corrupted_stream("expected length zero"); }

              // The remote end has stopped reading, so the local output is closed by sending
              // SenderClose. Its ack is read later by this thread, so it is not awaited here.
              synchronized (os_header)
                {
                  if (os_seq >= 0)
                    {
                      sendHeader(SenderClose);
                      sender_ack();
                      os_seq = -1;
                    }
                }

              check_for_close();

              break;

            default:
              corrupted_stream("Invalid function code");
          }
      }


    //===================================
    // REAL INPUT STREAM MANAGEMENT CODE
    //===================================

    protected void read_buffer(byte[] buffer)
      throws IOException
      { read_buffer(buffer, buffer.length); }

    // Read exactly len bytes, growing the buffer only as
    // data actually arrives.

    private byte[] read_sized(int len)
      throws IOException
      {
        // The first allocation is capped at the input queue limit, so a large length in a header
        // does not reserve that much memory before any data arrives. The buffer then doubles up to
        // the declared length. For example, with len 10000 and a limit of 4096, sizes go 4096,
        // 8192, 10000.
        byte[] data = new byte[Math.min(len, is_queue_max)];
        int have = 0;
        while (have < len)
          {
            if (have == data.length)
              {
                data = Arrays.copyOf
                  (data, (int) Math.min((long) len,
                                        2L * data.length));
              }

            // read_data may return zero after an interrupted read, so the loop keeps going until
            // exactly len bytes are held.
            have += read_data(data, have, data.length - have);
          }

        return data;
      }

    protected void read_buffer(byte[] buffer, int len)
      throws IOException
      {
        int off = 0;
        while (len > 0)
          {
            int nr = read_data(buffer, off, len);
            len -= nr;
            off += nr;
          }
      }

    protected int num_available()
      {
        int ret_val = 0;

        // If available() fails, the failure closes the channel and zero is reported.
        try { ret_val = is_real.available(); }
        catch (InterruptedIOException iioe)
          {
            logInformative(iioe);
          }
        catch (Throwable thrown)
          { handle_failure(thrown); }

        return ret_val;
      }

    protected int read_data(byte[] b, int off, int len)
      throws IOException
      {
        int retVal = 0;

        try
          {
            retVal = is_real.read(b, off, len);
            if (retVal > 0)
              { is_read += retVal; }
          }
        catch (InterruptedIOException iioe)
          {
            // An interrupted read reports the bytes that did arrive, possibly zero, and callers
            // loop for the rest.
            return iioe.bytesTransferred;
          }
        catch (Throwable thr)
          {
            handle_failure(thr);
            rethrow_failure(thr);
          }

        // End of the real stream is a failure here: everything is closed and EOFException is
        // thrown.
        if (retVal < 0)
          { do_exception(new EOFException()); }

        return retVal;
      }


    //==================
    // EXCEPTION CODES
    //==================

    protected void handle_failure(Throwable thr)
      {

        logWarning(thr);

        // Both directions are marked closed so that the reader loop, ack waits and blocked reads
        // all stop, and the real streams are then closed.
        synchronized (is_header)
          { is_seq = -1; }

        synchronized (os_header)
          { os_seq = -1; }

        close_real_IO();
      }

    /** This method throws the given throwable as
      * an {@link IOException} if possible.
      */
    
    protected void rethrow_failure(Throwable thr)
      throws IOException
      { rethrow_failure(thr, false); }

    /** This method throws the given throwable as
      * an {@link IOException} if possible,
      * optionally adding the current stack
      * trace.
      */
    
    protected void rethrow_failure
      (Throwable thr, boolean augment)
      throws IOException
      {
        if (thr instanceof IOException)
          {
            if (augment)
              { Utilities.AugmentStackTrace(thr); }

            throw (IOException) thr;
          }
        else if (thr instanceof RuntimeException)
          {
            if (augment)
              { Utilities.AugmentStackTrace(thr); }

            throw (RuntimeException) thr;
          }
        else if (thr instanceof Error)
          {
            if (augment)
              { Utilities.AugmentStackTrace(thr); }

            throw (Error) thr;
          }
        else
          {
            // Checked throwables that are not IOExceptions are wrapped so they can pass through
            // IOException signatures.
            throw new IOThrownFailure(thr);
          }
      }

    /**
     * The real streams are closed only after both the input and the output directions have ended.
     */
    protected void check_for_close()
      {
        boolean all_closed;

        synchronized (is_header)
          { all_closed = is_seq < 0; }

        if (all_closed)
          {
            synchronized (os_header)
              { all_closed = os_seq < 0; }
          }

        if (all_closed)
          { close_real_IO(); }
      }

    protected void close_real_IO()
      {

        try { os_real.close(); }
        catch (Throwable t)
          { logWarning(t); }

        try { is_real.close(); }
        catch (Throwable t)
          { logWarning(t); }

        synchronized (is_header)
          { is_seq = -1; }

        synchronized (os_header)
          { os_seq = -1; }

        // The first close time is kept so that thread_status reports elapsed time up to the close,
        // not up to the present.
        if (when_closed == null)
          { when_closed = new Date(); }
      }

    // Send a close request on the output side and
    // wait for the remote end to acknowledge it.

    protected void sender_close()
      throws IOException
      {
        try
          {
            byte seqnum = -1;

            synchronized (os_header)
              {
                if (os_seq >= 0)
                  {
                    // With no write timeout set, close gets a two-minute limit so it cannot wait
                    // forever for the remote ack. The new value stays in timeout_write afterwards.
                    if (timeout_write <= 0)
                      { timeout_write = DefaultOutputCloseTimeout; }

                    // Order matters: SenderClose goes out with the current sequence, sender_ack
                    // reserves that sequence as awaiting an ack, and only then is output marked
                    // closed. Later writes then see os_seq < 0 and fail.
                    sendHeader(SenderClose);
                    seqnum = sender_ack();
                    os_seq = -1;
                  }
              }

            // The ack wait runs outside the os_header lock. The reader thread needs that lock to
            // send replies and acks, and holding it here could stall both ends.
            if (seqnum >= 0)
              { waitForAck(seqnum); }

            check_for_close();
          }
        catch (Throwable thr)
          {
            handle_failure(thr);
            rethrow_failure(thr);
          }
      }


    //=======================
    // STREAM INTERFACE CODE
    //=======================

    public class VerifyInputStream
      extends InputStream
      {
        protected BooleanStateLock closed =
          new BooleanStateLock(false);

        protected BooleanStateLock read_in_progress =
          new BooleanStateLock(false);

        protected byte[] one_byte = new byte [1];

        protected void test_for_closed()
          throws IOException
          {
            if (closed.get_state())
              { throw new ClosedChannelException(); }

            // The reader thread is started lazily by the first use of either public stream.
            start_reader_thread();
          }

        public int available()
          throws IOException
          {
            test_for_closed();
            return numQueued();
          }

        public void close()
          throws IOException
          {
            // Idiom: change state iff not previously in a given state.

            if (! closed.set_state(true))
              {
                synchronized (is_header)
                  {
                    if (is_seq >= 0)
                      {
                        start_reader_thread();

                        try { sendHeader(ReceiverClose); }
                        catch (Throwable thr)
                          {
                            handle_failure(thr);
                            rethrow_failure(thr);
                          }
                      }
                  }
              }
          }

        public void mark(int readlimit)
          { throw new UnsupportedOperationException
              ("StreamVerify does not support mark()"); }

        public boolean markSupported()
          { return false; }

        public int read()
          throws IOException
          {
            test_for_closed();

            synchronized (one_byte)
              {
                int n;

                do { n = read(one_byte, 0, 1); }
                while (n == 0);

                if (n < 0) return n;
                else
                  {
                    int retVal = one_byte[0];
                    // Maps the signed byte to the 0..255 range that InputStream.read() must
                    // return.
                    if (retVal < 0) retVal += 256;
                    return retVal;
                  }
              }
          }

        public int read(byte[] b)
          throws IOException
          { return read(b, 0, b.length); }

        public int read(byte[] b, int off, int len)
          throws IOException
          {
            test_for_closed();

            int
              off_next = off,
              len_next = len;

            long
              term_at = 0, // 0 = no timeout
              delay = -1;

            read_in_progress.get_lock();

            try
              {
                while (len_next > 0)
                  {

                    // TERMINOLOGY NOTES
                    //
                    // len_next, off_next : next i/o parameters
                    // xferd : number of bytes handled in this pass

                    InputBuffer ib = null;

                    synchronized (is_queue)
                      {
                        if (! is_queue.isEmpty())
                          {
                            ib = (InputBuffer)
                              is_queue.get(0);

                            int xferd = ib.extract
                              (b, off_next, len_next);

                            off_next += xferd;
                            len_next -= xferd;

                            // A block leaves the queue only when fully consumed. A partly read
                            // block stays at the head with its offset advanced.
                            if (ib.length == 0)
                              { is_queue.remove(0); }

                            delay = -1;
                          }
                      }

                    if (ib != null)
                      {
                        // With ack-on-delivery, a block is acknowledged only once it is fully
                        // drained. A write on the remote end therefore returns only after every
                        // byte of it has been read here.
                        if (ack_on_delivery &&
                            ib.length == 0)
                          { sendAck(ib.seqnum); }

                        continue;
                      }
                    else if (len_next < len)
                      {
                        // Some data was delivered; return
                        // it rather than waiting for more.
                        break;
                      }
                    else
                      {
                        boolean at_eof = false;

                        synchronized (is_header)
                          {
                            // A failure recorded by the reader thread is rethrown once, to the
                            // first reader that finds the queue empty, and is then cleared.
                            if (is_thrown != null)
                              {
                                Throwable t = is_thrown;
                                is_thrown = null;
                                rethrow_failure(t, true);
                              }

                            // End of stream is reported only after the queue has been drained, so
                            // data received before SenderClose is still delivered.
                            at_eof = is_seq < 0;
                          }

                        if (at_eof)
                          {
                            closed.set_state(true);
                            check_for_close();
                            return -1;
                          }
                      }

                    // At this point, we are waiting
                    // and we are not at EOF.

                    if (term_at > 0)
                      {
                        if (term_at < Now())
                          { throw new IOTimeout(len - len_next); }
                      }
                    else if (timeout_read > 0)
                      { term_at = Now() + timeout_read; }

                    delay = wait_some(delay);
                  }
              }
            finally
              { read_in_progress.set_state(false); }

            return len - len_next;
          }

        public void reset()
          { throw new UnsupportedOperationException
              ("StreamVerify does not support reset()"); }

        public long skip(long n)
          throws IOException
          {
            test_for_closed();
            return super.skip(n);
          }
      }

    /** Thread which reads packets from the real
      * input stream.
      */

    public class ReaderThread
      extends LoggerThread
      {
        private String name =
          StreamVerify.ReaderThreadName();

        public ReaderThread()
          {
            if (! channel_name.equals(""))
              { name += "-"+channel_name; }

            setPriority(is_thread_priority);
            setName(name);
            setDaemon(true);
          }

        public String thread_status()
          {
            String retVal = super.thread_status();

            Date end = when_closed;
            if (end == null)
              { end = new Date(); }
            long elapsed =
              end.getTime() -
              started.getTime();

            // Each field is prepended, so the output reads queued, queue-wait, read, wrote, acks,
            // delay, elapsed, then the base status.
            if (elapsed > 0)
              { retVal = ",elapsed="+elapsed+retVal; }

            if (os_wrote_delay > 0)
              { retVal = ",delay="+os_wrote_delay+retVal; }

            if (os_wrote_ack > 0)
              { retVal = ",acks="+os_wrote_ack+retVal; }

            if (os_wrote > 0)
              { retVal = ",wrote="+os_wrote+retVal; }

            if (is_read > 0)
              { retVal = ",read="+is_read+retVal ; }

            if (is_wait_io > 0)
              { retVal = ",queue-wait" + retVal; }

            int nq = numQueued();
            if (nq > 0)
              { retVal = ",queued=" + nq + retVal; }

            return retVal;
          }
          
        public void run()
          {

            logInformative("Started reader thread.");

            try
              {

                // The loop ends once both directions are closed, or when an exception is stored in
                // is_thrown for the next read.
                while (reader_valid()) { read_from_real(); }

              }
            catch (Throwable thr)
              {
                synchronized (is_header)
                  { is_thrown = thr; }

                handle_failure(thr);
              }
            finally
              {
                // The field is cleared only if it still refers to this thread, so a newer reader
                // is not dropped.
                synchronized (is_header)
                  { if (is_thread == this) { is_thread = null; } }
              }

                logInformative("Ended reader thread.");
          }
      }

    /** Stream class for output goes to the remote
      * end.
      */

    public class VerifyOutputStream
      extends OutputStream
      {
        protected byte[] one_byte = new byte [1];

        public void close()
          throws IOException
          {
            // The reader thread must be running to receive the SenderCloseAck that sender_close
            // waits for.
            start_reader_thread();
            sender_close();
          }

        public void flush()
          throws IOException
          {
            // Data is written straight to the real stream, so flush only reports whether output is
            // closed.
            synchronized (os_header)
              {
                if (os_seq < 0)
                  { throw new ClosedChannelException(); }
              }
          }

        public void write(int data_byte)
          throws IOException
          {
            // SYNCHRONIZATION:
            synchronized (one_byte)
              {
                one_byte[0] = (byte) data_byte;
                write(one_byte, 0, 1);
              }
          }

        public void write(byte[] b)
          throws IOException
          { write(b, 0, b.length); }

        public void write(byte[] b, int off, int len)
          throws IOException
          {

            // VALIDATION

            if (len == 0)
              { return; }

            if (off < 0)
              {
                throw new ArrayIndexOutOfBoundsException
                  ("Invalid write offset: "+off);
              }

            if (len < 0)
              {
                throw new ArrayIndexOutOfBoundsException
                  ("Invalid write length: "+len);
              }

            int extent = off + len;
            if (extent > b.length)
              {
                throw new ArrayIndexOutOfBoundsException
                  ("Invalid write extent: "+extent+
                   " offset="+off+
                   " length="+len+
                   " buffer.length="+b.length);
              }

            // EXECUTION

            start_reader_thread();

            byte seqnum = -1;

            try
              {
                synchronized (os_header)
                  {
                    if (os_seq < 0)
                      { throw new ClosedChannelException(); }

                    seqnum = sender_ack();

                    // A false result means the reserved sequence was out of range. Setting seqnum
                    // to -1 skips the ack wait.
                    if (sendHeader(DataSend, seqnum, len))
                      {
                        sendData(b, off, len);

                        // send the ID if it has changed value

                        sendStreamID();
                      }
                    else
                      {
                        logError("Failed to send DataSend header; seqnum="+
                                 seqnum+
                                 " len="+
                                 len);

                        seqnum = -1;
                      }
                  }
              }
            catch (Throwable t)
              {
                handle_failure(t);
                rethrow_failure(t);
              }

            // The ack wait happens after the os_header lock is released, for the same reason as in
            // sender_close.
            if (seqnum >= 0)
              { waitForAck(seqnum); }
          }
      }


    //===========================
    // INPUT AND OUTPUT BUFFERS
    //===========================

    public static class InputBuffer
      {
        byte[] buffer;
        int length;
        int offset;
        byte seqnum;

        public InputBuffer(int size, byte seqnum)
          {
            buffer = new byte [size];
            length = size;
            offset = 0;
            this.seqnum = seqnum;
          }

        /** This method copies, if possible, the
          * given number of bytes into the buffer
          * specified.  Zero is returned if no bytes
          * are requested or remain; otherwise, between
          * one and the given limit are returned.
          */
        
        public int extract(byte[] dest, int off, int n)
          {
            int retVal = 0;

            if (n > 0)
              {
                retVal = n;
                if (retVal > length)
                  { retVal = length; }

                int it;
                for (it = 0; it < retVal; it ++)
                  { dest[off+it] = buffer[offset+it]; }

                length -= retVal;
                offset += retVal;
              }

            return retVal;
          }
      }
  }
