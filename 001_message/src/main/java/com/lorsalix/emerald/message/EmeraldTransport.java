package com.lorsalix.emerald.message;

import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

/**
 * Lock use: this guards the streams, threads, status and the can_ flags; out_queue guards the
 * queue and its limiter; parameter_lock guards the settings and codecs; counter_lock guards the
 * counters; owner_lock guards the owner.
 */
public class EmeraldTransport extends EmeraldResource implements EmeraldMessageSource, EmeraldMessageFieldTypes, EmeraldParamCtrl {

  public static final String version_string = "$Id: EmeraldTransport.java,v 2.36 2008/12/09 21:12:21 jdoe Exp $";

  /**
   * Default maximum number of times a message is retried.
   */

  public static int DefaultMaxMessageRetry = 10;

  /**
   * The default name for instances.
   */

  public static final String DefaultName = "Unknown";

  /**
   * Default function for fetching the default instances.
   */

  public static final String FactoryClassMethodName = "getDefault";

  /**
   * Maximum time to wait between unsuccessful reads of input stream
   * on a live file, in milliseconds.
   */

  public static long MaximumLiveReadDelay = 10 * 60 * 1000;

  /**
   * Maximum number of same-errors to accept when reading, before 
   * dropping a steady input stream.
   */

  public static long MaximumThrownSameLimit = 3;

  /**
   * Maximum number of errors to accept when reading before dropping
   * a steady stream.
   */

  public static long MaximumThrownLimit = 7;

  /**
   * The {@link System} property name for default read limit.
   * To specify a different value on execution, use the {@link System}
   * property {@value #ReadLimitKey}.
   */

  public static final String ReadLimitKey = "com.lorsalix.emerald.message.transport.readLimit";

  /**
   * Status: active and useable.
   */
  public static final String StatusActive = "Active";

  /**
   * Status: No longer active.
   */
  public static final String StatusShutdown = "Shutdown";

  /**
   * What ever time (in milliseconds) we wait to check state while 
   * reading or writing.
   */

  public static long WaitIntervalMillisec = 5000;

  /**
   * Maximum duration to wait to close output stream, in milliseconds.
   */

  public static long MaximumCloseOutStreamWait = 3 * 60 * 1000;

  /**
   * Name of method to add a transport reference to formatter objects.
   */

  public static final String WrapperAddRefCall = "addTransportRef";

  /**
   * Argument types for {@value #WrapperAddRefCall} method.
   */

  public static final Class[] WrapperAddRefArgs = new Class[] { com.lorsalix.emerald.message.EmeraldTransport.class };

  /**
   * Name of method to call on formatter objects during shutdown.
   */

  public static final String WrapperShutdownCall = "shutdown";

  /**
   * How long to wait for new objects to be written to the output stream.
   */
  protected static final long WriterThreadWaitMaximum = 10 * 60 * 1000;

  /**
   * Field name for thread stats. The number of calls (per thread)
   * to read or write output.
   */

  public static final String ThStFieldCalls = "calls";

  /**
   * Field name for thread stats. The number of messages queued for output.
   */

  public static final String ThStFieldQueued = "queued";

  /**
   * Field name for thread stats. The number of messages received
   * through input streaming.
   */

  public static final String ThStFieldMessagesIn = "messages_in";

  /**
   * Field name for thread stats. The number of messages sent 
   * through output streaming.
   */

  public static final String ThStFieldMessagesOut = "messages_out";

  /**
   * Field name for thread stats. The number of messages discarded, without being sent
   * through output streaming.
   */

  public static final String ThStFieldMessagesOutLost = "messages_out_lost";

  /**
   * Field name for thread stats. The number of messages dispatched
   * after receipt.
   */

  public static final String ThStFieldMessagesDisp = "messages_dispatched";

  /**
   * Field name for thread stats. The number of messages read or written
   * (per thread) out of or into the input or output stream.
   */

  public static final String ThStFieldMessages = "messages";

  /**
   * Field name for thread stats. The number of bytes read or written
   * (per thread) out of or into the input or output stream.
   */

  public static final String ThStFieldBytes = "bytes";

  /**
   * Field name for thread stats. The square of the number of bytes read or written
   * (per thread) out of or into the input or output stream.
   */

  public static final String ThStFieldBytesSq = "bytes_squared";

  /**
   * Localized function to wait. This function is here simply
   * to avoid handling InterruptedException (which we always ignore anyway).
   *
   * @param wait_millisecs The length of time to wait in milliseconds.
   */

  public static void wait_for(long wait_millisecs)
  {
    try
      {
        // An interrupt ends the sleep early, so callers cannot count on waiting the full time.
        Thread.sleep(wait_millisecs);
      }
    catch (InterruptedException ie)
      {
      }
  }


  /**
   * True while an output stream is assigned for sending.
   */

  protected boolean can_send = false;

  /**
   * True while an input stream is assigned for receiving.
   */

  protected boolean can_receive = false;

  /**
   * A handle to manage synchronization on the message counters.
   */

  protected Object counter_lock = new Object();

  /**
   * The decoder object used for incoming messages.
   */

  protected EmeraldDecoder decoder;

  /**
   * Number of messages dispatched to owner. This should match in_messages unless
   * something is going astray.
   */
  protected long dispatched;

  /**
   * The encoder object used for outgoing messages.
   */

  protected EmeraldEncoder encoder;

  /**
   * Whether the input stream is a live file.
   */

  protected boolean in_live;


  /**
   * Number of messages read from input stream.
   */
  protected long in_messages;

  /**
   * The input stream.
   */

  protected InputStream in_stream;

  /**
   * When ative, this thread handles reading the input stream.
   */

  protected ReaderThread in_thread;

  /**
   * Normally the message block is discarded after a message is
   * decoded. If this is set to true then the block is retained
   * in the encoded bytes.
   */

  protected boolean keep_buffer;

  /**
   * After a message has failed this many times to send, it is
   * discarded.
   */
  protected int max_msg_retry;

  /**
   * The name of the transport instance (following convention of objects).
   */

  protected String name;

  /**
   * As long as no messages are sent or received the encoding/decoding
   * can still be changed. This flag enforces that.
   */

  protected boolean no_messages;

  /**
   * If non-zero, the size of the pooled message buffer.
   */

  protected int out_buffer_size;

  /**
   * Number of messages successfully sent on the output stream.
   */
  protected long out_messages;

  /**
   * Number of messages failed to send on the output stream.
   */
  protected long out_messages_lost;

  /**
   * Queue of messages to be written to the output stream.
   */

  protected Vector out_queue;

  /**
   * Optional limiter consulted when messages are queued.
   */

  protected EmeraldQueueLimiter out_queue_limit;

  /**
   * The stream for output.
   */

  protected OutputStream out_stream;

  /**
   * True while some thread holds the output stream for use.
   */

  protected boolean out_stream_used;

  /**
   * When active, this thread handles writing messages to the output stream.
   */

  protected WriterThread out_thread;

  /**
   * The owner handles incoming messages.
   */

  protected EmeraldTransportOwner owner;

  /**
   * A handle to manage synchronization on changing the owner.
   */

  protected Object owner_lock;

  /**
   * A handle to manage synchronization on the parameter settings.
   */

  protected Object parameter_lock;

  /**
   * Maximum number of bytes to read at once.
   */

  protected int read_limit;

  /**
   * List of skip notifiers.
   */

  protected Vector skip_notifiers;

  /**
   * Connection status for transport.
   */

  protected String status;

  /**
   * Counter used for naming threads.
   */

  private int thread_count;


  /**
   * General constructor for creating a transport using default
   * codec {@link EmeraldCodecs#CodecDefault}.
   *
   * @exception EmeraldException thrown if default is not one of {@link EmeraldCodecs#allCodecs}
   * @see #EmeraldTransport(String)
   * @see EmeraldCodecs#CodecDefault
   */

  public EmeraldTransport() throws EmeraldException
  {
    this((String) null);
  }


  /**
   * General constructor for creating a transport.
   *
   * @param codec_select The transport codec name. If null then
   * default is used.
   * @exception EmeraldException if name is not one of {@link EmeraldCodecs#allCodecs}
   * @see #EmeraldTransport()
   * @see EmeraldCodecs#CodecDefault
   */

  public EmeraldTransport(String codec_select) throws EmeraldException
  {
    decoder = EmeraldCodecs.GetDecoder(codec_select);

    dispatched = 0;

    encoder = EmeraldCodecs.GetEncoder(codec_select);

    in_live = false;

    in_messages = 0;

    in_stream = null;

    in_thread = null;

    keep_buffer = false;

    max_msg_retry = DefaultMaxMessageRetry;

    name = DefaultName;

    no_messages = true;

    out_buffer_size = 0;

    out_messages = 0;

    out_messages_lost = 0;

    out_queue = new Vector();

    out_queue_limit = null;

    out_stream = null;

    out_stream_used = false;

    out_thread = null;

    owner = null;

    owner_lock = new Object();

    parameter_lock = new Object();

    read_limit = getDefaultReadLimit();

    skip_notifiers = new Vector();

    status = StatusActive;

    thread_count = 0;
  }


  public String toString()
  {
    String ret_val = getClass().getName() + "(" + name + "," + status;

    if (in_stream != null) ret_val += ",hasIn";
    if (out_stream != null) ret_val += ",hasOut";

    return ret_val + ")";
  }


  /**
   * Returns default maximum number of bytes to read at once.
   * This is the initial value for a new instance. You can
   * use {@link #set_read_limit(int)} or {@link #set_param(java.lang.String,java.lang.Object)}
   * to change that after.
   *
   * @see #ReadLimitKey
   * @see #get_read_limit()
   * @see #set_read_limit(int)
   * @see #set_param(java.lang.String,java.lang.Object)
   */
  public int getDefaultReadLimit()
  {
    int ret_val = 8 * 1024;
    String rlim = System.getProperty(ReadLimitKey);

    if (rlim != null)
      {
        try
          {
            // A value that does not parse is logged and the 8192 default is kept.
            ret_val = Integer.parseInt(rlim);
          }
        catch (Throwable t)
          {
            logError("Expected integer value for System property " + ReadLimitKey + ": " + rlim);
            logError(t);
          }
      }

    //
    // Make sure it's not unreasonable...

    Runtime rt = Runtime.getRuntime();
    // The limit is capped at half the free heap. For example, the 8192 default with 10000 free
    // bytes gives 5000.
    long free_mem = rt.freeMemory() >> 1;

    if (ret_val > free_mem)
      {
        logWarning("default read limit " + ret_val +
                   " limited by free pool threshold: " + free_mem);

        ret_val = (int) free_mem;
      }

    return ret_val;
  }


  /**
   * Returns true if the output is connected. If both output is
   * connected and {@link #can_send} are true then there is <em>some</em>
   * kind of serivce available (don't know if that's service to
   * a peer or just writing files). This doesn't change status.
   */

  public synchronized boolean is_output_connected()
  {
    return out_stream != null;
  }


  /**
   * Returns true if the input is connected. If both output is
   * connected and {@link #can_receive} are true then there is <em>some</em>
   * kind of serivce available to receive (don't know if that's service to
   * a peer or just reading files). This doesn't change status.
   */

  public synchronized boolean is_input_connected()
  {
    return in_stream != null;
  }


  /**
   * Returns true if the communication channel supports sending
   * information, whether or not the channel is currently
   * connected.
   */

  public synchronized boolean can_send()
  {
    return can_send;
  }


  /**
   * Returns true if the communication channel supports receiving
   * information, whether or not the channel is currently
   * connected.
   */

  public synchronized boolean can_receive()
  {
    return can_receive;
  }


  /**
   * Causes the transport to start threads handling the input and
   * output channels. If threads already exist this call has no effect.
   *
   * @exception EmeraldException thrown when status is not {@link #StatusActive}.
   */

  public synchronized void activate() throws EmeraldException
  {
    // Status is compared by reference, which works because only the two constants are ever
    // assigned.
    if (status != StatusActive)
      throw new EmeraldExceptionInvalidOperation("activate on status " + status);

    logResource("Activated.");

    if (in_stream != null) spawnReaderThread(in_live);
    if (out_stream != null) spawnWriterThread();
  }


  /**
   * Returns the time-of-day (see {@link EmeraldTimeStamp}).
   * If there is no owner, the default time server is used.
   *
   * @see EmeraldTimeServerDefault
   * @see #currentTimeMillis()
   */

  public EmeraldTimeStamp getCurrentTime()
  {
    EmeraldTransportOwner eto = get_owner();
    if (eto != null)
      return eto.getCurrentTime();
    else
      return EmeraldTimeServerDefault.Instance.getCurrentTime();
  }


  /**
   * Returns the time-of-day (see {@link EmeraldTimeStamp}) in milliseconds.
   * If there is no owner, the default time server is used.
   *
   * @see EmeraldTimeServerDefault
   * @see #getCurrentTime()
   */

  public long currentTimeMillis()
  {
    EmeraldTransportOwner eto = get_owner();
    if (eto != null)
      return eto.currentTimeMillis();
    else
      return EmeraldTimeServerDefault.Instance.currentTimeMillis();
  }


  /**
   * Retrieves the setting for keeping the received message buffers,
   * (that is, the encoded bytes for the original message). If
   * the bytes are not retained, they will be destroyed when
   * the message is decoded.
   *
   * @return boolean setting indicating whether buffers are retained.
   * @see #set_keep_buffer(boolean)
   * @see #set_params(java.util.Map)
   */

  public boolean get_keep_buffer()
  {
    synchronized (parameter_lock)
      {
        return keep_buffer;
      }
  }


  /**
   * Sets if received message buffers are to be kept with the message
   * (that is, the encoded bytes for the original message). If
   * the bytes are not retained, they will be freed.
   *
   * @param keep_buffer (boolean) setting indicating if buffers are retained.
   * @see #get_keep_buffer()
   * @see #set_params(java.util.Map)
   */

  public void set_keep_buffer(boolean keep_buffer)
  {
    synchronized (parameter_lock)
      {
        this.keep_buffer = keep_buffer;
      }
  }


  /**
   * Gets the maximum number of times to retry when writing
   * each message. 
   *
   * @see #set_max_msg_retry(int)
   * @see #DefaultMaxMessageRetry
   */
  public int get_max_msg_retry()
  {
    synchronized (parameter_lock)
      {
        return max_msg_retry;
      }
  }


  /**
   * Sets the maximum number of times to retry when writing
   * each message. This value determines how many times
   * a message is retried before it is discarded.
   * Note that retrying keeps a message in the queue.
   *
   * @see #get_max_msg_retry()
   * @see #DefaultMaxMessageRetry
   */
  public void set_max_msg_retry(int max_msg_retry)
  {
    synchronized (parameter_lock)
      {
        this.max_msg_retry = max_msg_retry;
      }
  }


  /**
   * Retrieves the name of the transport. This is normally set
   * to some descriptive string that identifies the source
   * of messages being transferred.
   *
   * @return String the name value (non-null). The default
   * value is given by {@link #DefaultName}.
   * @see #set_name(java.lang.String)
   * @see #set_params(java.util.Map)
   * @see #DefaultName
   */

  public String get_name()
  {
    synchronized (parameter_lock)
      {
        return name;
      }
  }


  /**
   * Sets the name of the transport. Also updates {@link #log_prefix}.
   *
   * @param new_name the name value to assign. If null the
   * {@link #DefaultName} is used instead.
   * @see #get_name()
   * @see #set_params(java.util.Map)
   */

  public void set_name(String new_name)
  {
    synchronized (parameter_lock)
      {
        name = (new_name != null) ? new_name : DefaultName;
        // log_prefix is changed under the same lock as name, so the two stay in step.
        log_prefix = name + ": ";
      }
  }


  /**
   * Gets setting for buffered messages. If non-zero then the writer thread
   * will attempt to queue as many messages together as possible, up to
   * the specified maximum, which is held in this value.
   *
   * @see #set_out_buffer_size(int)
   */
  public int get_out_buffer_size()
  {
    synchronized (parameter_lock)
      {
        return out_buffer_size;
      }
  }


  /**
   * Sets if buffered messages should be sent and, if so, what the maximum
   * size for the buffer is.
   *
   * @see #get_out_buffer_size()
   */
  public void set_out_buffer_size(int out_buffer_size)
  {
    synchronized (parameter_lock)
      {
        this.out_buffer_size = out_buffer_size;
      }
  }


  /**
   * Returns setting for maximum number of bytes to read at once.
   *
   * @see #getDefaultReadLimit()
   * @see #set_read_limit(int)
   */
  public int get_read_limit()
  {
    synchronized (parameter_lock)
      {
        return read_limit;
      }
  }


  /**
   * Sets read limit value for maximum number of bytes to read
   * at once. Note that setting this to zero or a negative number
   * will assign the default value (see {@link #getDefaultReadLimit()}).
   *
   * @see #getDefaultReadLimit()
   * @see #get_read_limit()
   */
  public void set_read_limit(int read_limit)
  {
    synchronized (parameter_lock)
      {
        // For example, set_read_limit(0) or set_read_limit(-5) reloads the default, including its
        // free-memory cap.
        this.read_limit = ((read_limit > 0)
                           ? read_limit
                           : getDefaultReadLimit());
      }
  }


  /**
   * Retrieves the number of messages received and dispatched to the owner.
   * This should always match {@link #get_received_messages()}, so if it
   * doesn't, there's a problem.
   *
   * @see #get_received_messages()
   * @see #get_sent_messages()
   */
  public long get_dispatched_messages()
  {
    synchronized (counter_lock)
      {
        return dispatched;
      }
  }


  /**
   * Retrieves the number of messages received.
   *
   * @see #get_dispatched_messages()
   * @see #get_sent_messages()
   */
  public long get_received_messages()
  {
    synchronized (counter_lock)
      {
        return in_messages;
      }
  }


  /**
   * Retrieves the number of messages sent.
   *
   * @see #get_dispatched_messages()
   * @see #get_received_messages()
   */
  public long get_sent_messages()
  {
    synchronized (counter_lock)
      {
        return out_messages;
      }
  }


  /**
   * Gets number of skip notifiers for events
   * when a message has been skipped or unable to be parsed.
   */
  public int num_skip_notifiers()
  {
    synchronized (skip_notifiers)
      {
        return skip_notifiers.size();
      }
  }


  /**
   * Gets skip notifier with the giver index for events when
   * a message has been skipped or unable to be parsed.
   *
   * @param index The index into linked list of skip notifiers. Must
   * be greater than or equal to zero and less than {@link #num_skip_notifiers()}.
   */
  public EmeraldSkipNotifier get_skip_notifier(int index)
  {
    synchronized (skip_notifiers)
      {
        return (EmeraldSkipNotifier) skip_notifiers.get(index);
      }
  }


  /**
   * Tests if linked notifier already exists.
   * 
   * @param callback The notifier callback value to compare. Function
   * returns if the given callback is in the list.
   */
  public boolean has_skip_notifier(EmeraldSkipNotifier callback)
  {
    synchronized (skip_notifiers)
      {
        return skip_notifiers.contains(callback);
      }
  }


  /**
   * Deletes notifier if linked notifier already exists.
   * 
   * @param callback The notifier callback value to remove from the list.
   * Function returns the callback is removed by this operation (if it
   * was actually in the list).
   */
  public boolean del_skip_notifier(EmeraldSkipNotifier callback)
  {
    synchronized (skip_notifiers)
      {
        return skip_notifiers.remove(callback);
      }
  }


  /**
   * Adds a callback that can be called when a message is skipped
   * or otherwise unable to be parsed on the input stream.
   *
   * @param callback An object that implements the "call when skipped" interface.
   */
  public void add_skip_notifier(EmeraldSkipNotifier callback)
  {
    // A null callback is ignored, and so is one already in the list.
    if (callback != null)
      {
        synchronized (skip_notifiers)
          {
            if (!skip_notifiers.contains(callback))
              skip_notifiers.add(callback);
          }
      }
  }


   /**
    * Performs skip notification, when a message has been skipped.
    */

   protected boolean skip_notify(EmeraldCodecBuffer codec_buffer, int length,
                   EmeraldMessage header, EmeraldException failure)
   {
     // Returns false as soon as at least one notifier returns normally. It returns true when there
     // are no notifiers, when the skipped bytes cannot be fetched, or when every notifier throws.
     // Callbacks run while the skip_notifiers lock is held, so other threads cannot register or
     // remove notifiers until they finish.
     synchronized (skip_notifiers)
      {
        int num = skip_notifiers.size();
        if (num < 1)
          return true;

        byte[] buffer = null;
        try
          {
            buffer = codec_buffer.get_buffer(length);
          }
        catch (Throwable t)
          {
            logError("Error fetching buffer: ",t);
          }

        if (buffer == null)
          return true;

        boolean ret_val = true;
        for (int i = 0; i < num; i++)
          {
            EmeraldSkipNotifier callback = (EmeraldSkipNotifier) skip_notifiers.get(i);

            try
               {
                 callback.EmeraldMessageSkipped(buffer, header, this, failure);
                 ret_val = false;
               }
            catch (Throwable t)
               {
                 logError("Skip notifier failure: ", callback);
                 logError(t);
               }
          }

        return ret_val;
      }
    }


  public void set_params(Map params)
  {
    EmeraldParsing.SetParams(params,this);
  }


  public void set_param(String key, Object value)
    throws EmeraldException
  {
    // Keys are matched without regard to case. Each setter gets the current value as its fallback,
    // so a bad value leaves the setting unchanged.
    if (key.equalsIgnoreCase("keep_buffer"))
      {
        set_keep_buffer(EmeraldParsing.ParseBoolean(value,keep_buffer));
      }
    else if (key.equalsIgnoreCase("max_msg_retry"))
      {
        set_max_msg_retry(get_int_value(value,max_msg_retry,"max_msg_retry"));
      }
    else if (key.equalsIgnoreCase("out_buffer_size"))
      {
        set_out_buffer_size(get_int_value(value,out_buffer_size,"out_buffer_size"));
      }
    else if (key.equalsIgnoreCase("read_limit"))
      {
        set_read_limit(get_int_value(value,read_limit,"read_limit"));
      }
    else if (key.equalsIgnoreCase("skip_notifier"))
      {
        if (value instanceof EmeraldSkipNotifier)
          {
            add_skip_notifier((EmeraldSkipNotifier) value);
          }
        else
          logError("skip_notifier must be an EmeraldSkipNotifier value: " + value);
      }
    else
      logWarning("set_param(" + key + "," + value + ") on unknown key.");
  }


  public boolean get_boolean_value(Object value, boolean def, String what)
  {
    if (value instanceof Boolean)
      return ((Boolean) value).booleanValue();

    if (value instanceof Number)
      return ((Number) value).intValue() != 0;

    if (value instanceof String)
      {
        try
          {
            return Utilities.parseBoolean((String) value);
          }
        catch (Throwable t) { logInformative(t); }
      }

    logError(what + " must be a boolean value: " + value);
    return def;
  }


  public int get_int_value(Object value, int def, String what)
  {
    // The number is truncated, so 3.9 gives 3. Strings are rejected and the default is returned.
    if (value instanceof Number)
      return ((Number) value).intValue();

    logError(what + " must be an integer value: " + value);
    return def;
  }


  public long get_long_value(Object value, long def, String what)
  {
    if (value instanceof Number)
      return ((Number) value).longValue();

    logError(what + " must be a long integer value: " + value);
    return def;
  }


  public double get_double_value(Object value, double def, String what)
  {
    if (value instanceof Number)
      return ((Number) value).doubleValue();

    logError(what + " must be a double (floating-point) value: " + value);
    return def;
  }


  /**
   * Gets the "status" of the transport, one of {@link #StatusActive}
   * or {@link #StatusShutdown}.
   */
  public synchronized String get_status()
  {
    return status;
  }


  /**
   * Tests status against {@link #StatusActive}.
   */

  public synchronized boolean is_active()
  {
    return status == StatusActive;
  }


  /**
   * Tests status against {@link #StatusShutdown}.
   */

  public synchronized boolean is_shutdown()
  {
    return status == StatusShutdown;
  }


  /**
   * Tests status against {@link #StatusActive} and thread object equivilence.
   */

  public synchronized boolean is_active(WriterThread wt)
  {
    // A writer that has been replaced counts as inactive, even while the transport is still
    // active.
    return status == StatusActive && wt == out_thread;
  }


  /**
   * Fetches the next available thread identifier name. The name is
   * used to set threads defined in instances of this class.
   *
   * @param what The API's "thread type" in the name
   * @return The unique name to assign the thread.
   */
  protected synchronized String next_thread(String what)
  {
    ++thread_count;
    
    // For example, the first thread of a transport with the default name is named
    // "Unknown:T1-Reader". The count goes up under the instance lock.
    return name + ":T" + thread_count + "-" + what;
  }


  /**
   * Sets the message encoding/decoder to one of the name given in
   * {@link EmeraldCodecs#allCodecs}. This function can only be called
   * while no messages have been written or received.
   * 
   * @param codec_select The name of the codec to assign. A null value assigns 
   * the default.
   * @return boolean True if setting is assigned successfully, and false otherwise.
   * 
   * @see #is_output_connected()
   * @see #is_input_connected()
   * @see EmeraldCodecs#allCodecs
   * @see EmeraldCodecs#CodecDefault
   * @see EmeraldCodecs#GetDecoder(String)
   * @see EmeraldCodecs#GetEncoder(String)
   */
  public boolean set_codec(String codec_select)
    throws EmeraldException
  {
    boolean ret_val = false;

    synchronized (parameter_lock)
      {
        if (no_messages)
          {
            // Both codec objects are built before either is assigned, so if either lookup throws,
            // the old pair stays in place.
            EmeraldEncoder new_encoder = EmeraldCodecs.GetEncoder(codec_select);
            EmeraldDecoder new_decoder = EmeraldCodecs.GetDecoder(codec_select);

            encoder = new_encoder;
            decoder = new_decoder;

            ret_val = true;
          }
      }

    return ret_val;
  }


  /**
   * Sets the owner for the transport.
   * Note that changing it must be done with some care, that is, it should not
   * be done when data may be changing hands.
   *
   * @param owner The new owner value to assign.
   * @see #get_owner()
   */

  public void set_owner(EmeraldTransportOwner owner)
  {
    synchronized (owner_lock)
      {
        this.owner = owner;
      }
  }


  /**
   * Retrieves the owner, or null if none was assigned.
   */

  public EmeraldTransportOwner get_owner()
  {
    synchronized (owner_lock)
      {
        return owner;
      }
  }


  /**
   * Support for retrieving template registry.
   */
    
  public EmeraldTemplateRegistry get_registry()
  {
    EmeraldTemplateRegistry ret_val = null;
    EmeraldTransportOwner eto = get_owner();

    // Without an owner there is no registry, and the decoder is given null.
    if (eto != null)
      ret_val = eto.get_registry();

    return ret_val;
  }


  /**
   * Adds a message object to outgoing queue, and spawns an output thread.
   * Does nothing if this transport {@link #can_send() cannot send} or
   * is not active.
   * 
   * @param message The message object to add to the queue.
   * @return boolean True if message is queued sucessfully, and false otherwise (such
   * as when transport has been shutdown).
   * 
   * @see #can_send()
   * @see #is_active()
   * @see #numQueuedMessages()
   * @see #queuedMessages()
   * @see #sendableMessages()
   * @see #spawnWriterThread()
   */

  public boolean queueMessage(EmeraldMessage message)
  {
    // Capability and status are checked before the queue lock is taken. The limiter runs under the
    // queue lock and can refuse the message.
    boolean ret_val = can_send() && is_active();

    synchronized (out_queue)
      {
        if (ret_val && out_queue_limit != null)
          ret_val = out_queue_limit.checkLimit(out_queue, message);

        if (ret_val)
          out_queue.add(new QueueEntry(message));
      }

    //
    // Set no_messages flag to false as soon as we know a message
    // has queued successfully.

    synchronized (parameter_lock)
      {
        // After the first queued message, set_codec returns false.
        if (ret_val)
          no_messages = false;
      }

    // Starts a writer or wakes the existing one.
    if (ret_val == true)
      spawnWriterThread();

    return ret_val;
  }


  /**
   * Retrieves the queue limiter installed for message queues, or null
   * if none is installed.
   *
   * @see EmeraldQueueLimiter
   * @see #setQueueLimiter(EmeraldQueueLimiter)
   */
  public EmeraldQueueLimiter getQueueLimiter()
  {
    synchronized (out_queue)
      {
        return out_queue_limit;
      }
  }


  /**
   * Sets the queue limiter installed for message queues. A newly
   * installed limiter is applied to the current queue at once.
   *
   * @see #getQueueLimiter()
   */
  public void setQueueLimiter(EmeraldQueueLimiter qlim)
  {
    synchronized (out_queue)
      {
        if (out_queue_limit != qlim)
          {
            out_queue_limit = qlim;

            if (qlim != null)
              qlim.checkLimit(out_queue,null);
          }
      }
  }


  /**
   * Counts number of messages that are currently able to be sent.
   * If there are queued messages but {@link #is_output_connected() no output
   * stream} is connected, no writer thread exists or {@link #can_send()} is
   * false, then this function returns zero, despite what the returns from
   * {@link #queuedMessages()} and {@link #numQueuedMessages()} might be.
   * 
   * @return int The number of messages queued.
   * 
   * @see #queuedMessages()
   * @see #queueMessage(com.lorsalix.emerald.message.EmeraldMessage)
   */

  public int sendableMessageCount()
  {
    synchronized (this)
      {
        // The connection check and the queue count are taken under different locks, so the result
        // is only a snapshot.
        if (out_stream == null || out_thread == null
            || can_send == false)
          return 0;
      }

    return numQueuedMessages();
  }


  /**
   * Tests if there are any messages that can be sent.
   * Same as {@link #sendableMessageCount()} > 0.
   */

  public boolean sendableMessages()
  {
    return sendableMessageCount() > 0;
  }


  /**
   * Tests if there are any messages queued. As long as
   * one or more messages remain to be sent this function
   * returns "true". This is not the same as {@link #sendableMessages()}
   * if the connection to a peer or medium for writing or sending
   * the data is not active.
   * 
   * @see #numQueuedMessages
   * @see #queueMessage(com.lorsalix.emerald.message.EmeraldMessage)
   */

  public boolean queuedMessages()
  {
    synchronized (out_queue)
      {
        return !out_queue.isEmpty();
      }
  }


  /**
   * Tests number of messages queued (regardless if they can
   * actually be sent). This is not the same as {@link #sendableMessageCount()}.
   * 
   * @see #queuedMessages
   * @see #queueMessage(com.lorsalix.emerald.message.EmeraldMessage)
   */

  public int numQueuedMessages()
  {
    synchronized (out_queue)
      {
        return out_queue.size();
      }
  }


  /**
   * Pauses up to the given number of milliseconds waiting for the
   * messages in the out-queue to be written.
   *
   * @param flush_wait_millisecs How long to wait, in milliseconds.
   */
  public void flush(long flush_wait_millisecs)
  {
    long flush_wait_millisecs_left = flush_wait_millisecs;

    // For example, 12000 ms gives sleeps of 5000, 5000 and 2000 ms. The queue is checked between
    // sleeps, and the wait ends early once it is empty.
    while (queuedMessages() && flush_wait_millisecs_left > 0)
      {
        // Even if flush_wait_millisecs_left becomes negative, it won't
        // loop endlessly
        long how_long = flush_wait_millisecs_left;

        if (how_long > WaitIntervalMillisec)
          how_long = WaitIntervalMillisec;

        flush_wait_millisecs_left -= how_long;

        wait_for(how_long);
      }
  }


  public void shutdown(long flush_wait_millisecs)
  {
    long flush_wait_millisecs_left = flush_wait_millisecs;

    // Unlike flush, this waits only for sendable messages, so without a stream or writer it goes
    // straight to shutdown.
    while (sendableMessages() && flush_wait_millisecs_left > 0)
      {
        // Even if flush_wait_millisecs_left becomes negative, it won't
        // loop endlessly
        long how_long = flush_wait_millisecs_left;

        if (how_long > WaitIntervalMillisec)
          how_long = WaitIntervalMillisec;

        flush_wait_millisecs_left -= how_long;

        wait_for(how_long);
      }

    if (sendableMessages())
      logWarning("Sendable messages on shutdown: " + sendableMessageCount());

    shutdown();
  }


  protected String addResourceCount(String text)
  {
    String logmsg = text;

    synchronized (counter_lock)
      {
        // dispatched is shown only when it differs from the received count. For example, "Shutdown
        // messages-in=5 messages-out=3".
        if (dispatched != in_messages)
          logmsg += " dispatched=" + dispatched;

        if (in_messages > 0)
          logmsg += " messages-in=" + in_messages;

        if (out_messages > 0)
          logmsg += " messages-out=" + out_messages;
      }

    return logmsg;
  }

  protected void logResourceCount(String text)
  {
    logResource(addResourceCount(text));
  }


  /**
   * Closes the input and output channels. The status is
   * not changed.
   */

  public void close_channels()
  {
    // Output is cleared first. setOutStream(null) can wait up to MaximumCloseOutStreamWait for the
    // stream to be released.
    setOutStream(null);
    setInStream(null);
  }


  public void shutdown()
  {
    logResourceCount("Shutdown");

    // Status is set before anything else, so the writer loop and queueMessage stop accepting work.
    synchronized (this)
      {
        status = StatusShutdown;
      }

    close_channels();

    // Messages still queued are counted as lost and dropped.
    synchronized (out_queue)
      {
        int len = out_queue.size();

        if (len > 0)
          logResource("Messages remaining on shutdown: " + len);

        out_messages_lost += len;
        out_queue.clear();
      }

    synchronized (this)
      {
        // The writer is woken so it sees the inactive status and exits.
        if (out_thread != null)
          out_thread.do_notify();

        out_stream = null;
        out_thread = null;

        in_thread = null;
        in_stream = null;

        can_send = false;
        can_receive = false;
      }
  }


  /**
   * Assigns the output stream and, if data is queued, spawns
   * a thread to send the messages. This call will close
   * any existing stream.
   *
   * <p> To put one stream after the other, perform the
   * appropriate shutdown on before assigning a new one.</p>
   * 
   * @param stream The stream to which outgoing messages are written
   * 
   * @see #setOutStream(OutputStream, boolean)
   * @see #shutdown()
   */
  public void setOutStream(OutputStream stream)
  {
    setOutStream(stream, true);
  }


  /**
   * Assigns the output stream and, if data is queued, spawns
   * a thread to send the messages, if requested to. This call will close
   * any existing stream.
   * 
   * <p> To put one stream after the other without losing the queue
   * of messages waiting to be sent, specify no spawning for a new
   * stream, perform the appropriate shutdown, and then
   * call {@link #spawnWriterThread()}.</p>
   *
   * @param stream The stream to which outgoing messages are written
   * @param spawn True to spawn a new thread, and false otherwise
   * 
   * @see #setOutStream(OutputStream)
   * @see #shutdown()
   */

  public void setOutStream(OutputStream stream, boolean spawn)
  {
    // Waits up to MaximumCloseOutStreamWait for the writer to release the old stream before
    // closing it.
    OutputStream out = get_output_stream(MaximumCloseOutStreamWait);

    if (out == stream)
      {
        if (out != null)
          done_output_stream(out);
        if (spawn && out != null)
          spawnWriterThread();
        return ;
      }

    // close_output also clears out_stream and the in-use flag if the closed stream is still the
    // current one.
    if (out != null)
      close_output(out);

    synchronized (this)
      {
        out_stream = stream;

        if (stream != null)
          {
            logTrivial("Setting output stream.");

            can_send = true;
            // Setting a stream makes the transport active again, even after a shutdown.
            status = StatusActive;

            if (spawn == true)
              spawnWriterThread();
          }
        else
          logTrivial("Cleared output stream.");
      }
  }


  /**
   * Returns true if the given objects are non-null and have
   * the same class.
   */

  protected boolean same_class(Object o1, Object o2)
  {
    if (o1 == null || o2 == null)
      return false;

    return o1.getClass().equals(o2.getClass());
  }


  protected void queue_entry_error(QueueEntry entry, Throwable t)
  {
    // Repeated failures of the same class are logged as warnings. OutOfMemoryError is logged and
    // the entry is not dropped early for it.
    if (same_class(t, entry.lastError))
      logWarning("Repeated thrown condition: " + t);
    else if (t instanceof OutOfMemoryError)
      logWarning(t); // These may (mis)report. Log but push on. Can't create anything.
    else
      logError(t);

    entry.attempts++;
    entry.lastError = t;

    // After shutdown the queue has already been cleared, so there is nothing to reorder or remove.
    if (is_shutdown())
      return ;

    int max_retry = get_max_msg_retry();

    synchronized (out_queue)
      {
        // attempts must go past the limit. With the default of 10, the entry is dropped on its
        // 11th failure.
        if (entry.attempts > max_retry)
          {
            logError("Retry limit reached: ", entry);
            out_queue.remove(entry);
          }
        else if (out_queue.size() > 1)
          {
            //
            // Move to end of list.
            out_queue.remove(entry);
            out_queue.add(entry);
          }
      }
  }


  /**
   * Retrieves a buffer of messages waiting to be sent.
   * In some cases during busy times this may be more
   * than one, up to the configured limit. In cases when
   * there is no output stream assigned, and therefore 
   * messages cannot be written, this function may
   * pause a moment before returning, so don't loop on it.
   */

  protected OutputBuffer getOutput(WriterThread wt)
  {
    QueueEntry first = getOne(wt, 0);

    if (first == null)
      return null;

    OutputBuffer ret_val = wt.output;

    // true from first_entry means pooling is off or the first message alone fills the pool, so it
    // is sent by itself.
    if (ret_val.first_entry(first) == true)
      return ret_val;

    int index = 1;
    QueueEntry next = getOne(wt, index);

    while (next != null)
      {
        // true from add_entry means stop. Either pooling is off, the pool is now full, or the next
        // entry did not fit; an entry that does not fit is left queued for the next batch.
        if (ret_val.add_entry(next) == true)
          return ret_val;

        next = getOne(wt, ++index);
      }

    return ret_val;
  }


  protected QueueEntry getOne(WriterThread wt, int index)
  {
    QueueEntry ret_val = null;

    // Only the first entry of a batch waits when nothing is sendable. Buffered bytes are flushed
    // before the idle wait, so they are not held back while the writer sleeps for up to
    // WriterThreadWaitMaximum.
    if (index == 0 && !sendableMessages())
      {
        try
          {
            flush_output();
            wt.wait_for_notify();
          }
        catch (Throwable t) { logTrivial(t); }
      }

    // Asking past the sendable count returns null, and that ends the batch. When there is no
    // stream, no writer thread or no send capability, the count is 0 and nothing is taken.
    if (sendableMessageCount() > index)
      {
        synchronized (out_queue)
          {
            // The entry stays in the queue. It is removed only after a successful write, by the
            // retry limit, or at shutdown.
            ret_val = (QueueEntry) out_queue.get(index);
          }

        try
          {
            //
            // Call encodeMessage() here
            // because it can throw exceptions if there
            // is a problem. We'll use this only if the message
            // format is supported and it doesn't have a problem.

            if (ret_val.buffer == null)
              {
                synchronized (parameter_lock)
                  {
                    // Encoding happens once and the bytes are cached on the entry, so retries
                    // reuse them. parameter_lock keeps set_codec from swapping the encoder during
                    // the encode.
                    ret_val.buffer = encoder.encodeMessage(ret_val.message);
                  }
              }
          }
        catch (Throwable t)
          {
            logError("Encode for write failed: ", ret_val);
            // An encode failure counts as a send attempt, so the entry is either moved to the back
            // of the queue or dropped at the retry limit.
            queue_entry_error(ret_val, t);
            ret_val = null;
          }
      }

    return ret_val;
  }


  protected OutputStream get_output_stream()
  {
    return get_output_stream(0);
  }


  /**
   * Checks the output stream out for exclusive use through out_stream_used. The caller must
   * release it with done_output_stream or close_output. With a timeout of 0 this waits as long as
   * another holder keeps the stream. With no stream it returns null at once.
   */
  protected OutputStream get_output_stream(long timeout)
  {
    OutputStream ret_val = null;
    boolean wait_for_it = true;
    long done = 0;

    if (timeout > 0)
      done = currentTimeMillis() + timeout;

    while (wait_for_it == true)
      {
        wait_for_it = false;

        synchronized (this)
          {
            if (out_stream != null)
              {
                if (out_stream_used == true)
                  wait_for_it = true;
                else
                  {
                    ret_val = out_stream;
                    out_stream_used = true;
                  }
              }
	
          }

        if (wait_for_it == true)
          {
            if (done > 0)
              {
                long now = currentTimeMillis();

                if (done < now)
                  {
                    // Once the deadline has passed, the current stream is returned without being
                    // claimed, even though another holder still has it.
                    synchronized (this)
                      {
                        ret_val = out_stream;
                        return ret_val;
                      }
                  }
              }

            //
            // Will come around again. If it turns out the stream went
            // BAD while we were waiting then that change might not
            // become visible unless we wait a little bit.

            logTrivial("Waiting for output stream.");

            // Polling happens in WaitIntervalMillisec steps. For example, the 180000 ms wait used
            // by setOutStream allows about 36 polls.
            wait_for(WaitIntervalMillisec);
          }
      }

    return ret_val;
  }


  protected synchronized void done_output_stream(OutputStream out)
  {
    // Only release the stream if it is still the current one.
    if (out == out_stream)
      out_stream_used = false;
  }


  protected void flush_output()
  {
    flush_output(get_output_stream());
  }


  protected void flush_output(OutputStream out)
  {
    if (out != null)
      {
        try
          {
            out.flush();
            done_output_stream(out);
          }
        catch (Throwable t)
          {
            logWarning(t);
            // A stream that fails to flush is closed, and closing it also releases it.
            close_output(out);
          }
      }
  }


  protected void close_output(OutputStream out)
  {
    if (out != null)
      {
        try
          {
            out.close();
          }
        catch (Throwable t) { logTrivial(t); }

        synchronized (this)
          {
            // Only clear the field if it still holds this stream, so a stream that was set in the
            // meantime is kept.
            if (out == out_stream)
              {
                out_stream = null;
                out_stream_used = false;
              }
          }
      }
  }


  protected boolean sendData(OutputBuffer output, WriterThread wt)
  {
    // This waits with no deadline while another holder has the stream. A null stream means the
    // entries stay queued.
    wt.stream = get_output_stream();

    if (wt.stream == null)
      {
        logInformative("sendData: wt.stream is null.");
        return false;
      }

    try
      {
        wt.stream.write(output.to_write, 0, output.length);
        wt.increment(output.list.size(), output.length, output.length_sq);
        // The stream is released only after a successful write. On failure close_output drops the
        // stream, so nothing is sendable until a new stream is set.
        done_output_stream(wt.stream);
        return true;
      }
    catch (Throwable t)
      {
        output.send_error(t);
        close_output(wt.stream);
        return false;
      }
  }


  protected void removeEntry(QueueEntry entry, boolean sent)
  {
    boolean removed;

    synchronized (out_queue)
      {
        removed = out_queue.remove(entry);
      }

    if (removed)
      {
        synchronized (counter_lock)
          {
            if (sent)
              out_messages++;
            else
              out_messages_lost++;
          }
      }
  }


  protected EmeraldMessage popOne()
  {
    EmeraldMessage ret_val = null;

    synchronized (out_queue)
      {
        if (out_queue.size() > 0)
          {
            // Removes the head of the queue without changing the sent or lost counters.
            QueueEntry entry = (QueueEntry) out_queue.remove(0);
            ret_val = entry.message;
          }
      }

    return ret_val;
  }


  protected synchronized void spawnWriterThread()
  {
    // There is at most one writer. It is started only when the transport is not shut down, has a
    // stream and has queued messages; an existing writer is woken instead.
    if (status != StatusShutdown &&
        out_stream != null && out_queue.size() > 0)
      {
        if (out_thread == null)
          {
            out_thread = new WriterThread();
            out_thread.start();
          }
        else
          out_thread.do_notify();
      }
  }


  protected void write_thread(WriterThread wt)
  {
    logInformative("Write thread started.");

    // The loop ends once the transport is shut down or another WriterThread has replaced this one.
    while (is_active(wt))
      {
        // May block while nothing is sendable. spawnWriterThread and shutdown wake it through
        // do_notify.
        OutputBuffer output = getOutput(wt);

        if (output != null)
          {
            logTrivial("Sending ", output);
            // A failed send leaves the entries queued. Their attempts were already counted by
            // send_error.
            if (sendData(output, wt))
              output.removeEntries(true);
            else
              logWarning("Unable to send ", output);
          }
      }

    flush_output(wt.stream);
    write_thread_terminated(wt);
  }


  protected synchronized void write_thread_terminated(WriterThread wt)
  {
    logInformative("Write thread terminated: ", wt);

    // Only the current writer clears the slot, so a replacement writer keeps its stream state.
    if (out_thread == wt)
      {
        out_thread = null;
        out_stream_used = false;
      }
  }


  public Object transport_status(String field)
  {
    return transport_status(field, true);
  }


  public Object transport_status(String field, boolean warn_unrecognized)
  {
    Object ret_val = null;

    // Unknown fields return null. The warning is optional so that monitors and threads can fall
    // back to their own fields.
    if (field.equalsIgnoreCase(ThStFieldQueued))
      {
        ret_val = new Integer(numQueuedMessages());
      }
    else if (field.equalsIgnoreCase(ThStFieldMessagesIn))
      {
        ret_val = new Long(in_messages);
      }
    else if (field.equalsIgnoreCase(ThStFieldMessagesOut))
      {
        ret_val = new Long(out_messages);
      }
    else if (field.equalsIgnoreCase(ThStFieldMessagesOutLost))
      {
        ret_val = new Long(out_messages_lost);
      }
    else if (field.equalsIgnoreCase(ThStFieldMessagesDisp))
      {
        ret_val = new Long(dispatched);
      }
    else if (warn_unrecognized)
      {
        logWarning("transport_status() unrecognized field: " + field);
      }

    return ret_val;
  }


  /**
   * As above but does not define a "live" file,
   * so if end of file is reached in the input stream,
   * it will close.
   * 
   * <p> If  stream is replaced, the previous read thread is terminated
   * and replaced. To preserve the existing read thread, use
   * {@link #setInStream(InputStream, boolean, boolean, boolean)}.</p>
   * 
   * @param stream The stream of messages coming in
   * 
   * @see #setInStream(InputStream,boolean)
   * @see #setInStream(InputStream,boolean,boolean)
   * @see #setInStream(InputStream,boolean,boolean,boolean)
   */
  public void setInStream(InputStream stream)
  {
    setInStream(stream, false, true, true);
  }


  /**
   * As above save for possibility of a "live" file
   * which means when end of stream is reached, input
   * is retried.
   * 
   * @param stream The stream of messages coming in
   * @param liveFile Whether the file is live, in that if {@link InputStream#read}
   * returns no bytes, then a retry is attempted
   * 
   * @see #setInStream(InputStream)
   * @see #setInStream(InputStream,boolean,boolean)
   * @see #setInStream(InputStream,boolean,boolean,boolean)
   */
  public void setInStream(InputStream stream, boolean liveFile)
  {
    setInStream(stream, liveFile, true, true);
  }


  /**
   * As above save with the option of controlling if a
   * reader thread is spawned.
   * 
   * @param stream The stream of messages coming in
   * @param liveFile Whether the file is live, in that if {@link InputStream#read}
   * returns no bytes, then a retry is attempted
   * @param spawn True to spawn a reader thread to read from the stream,
   * and false otherwise.
   * 
   * @see #setInStream(InputStream)
   * @see #setInStream(InputStream,boolean)
   * @see #setInStream(InputStream,boolean,boolean,boolean)
   */
  public void setInStream(InputStream stream, boolean liveFile, boolean spawn)
  {
    setInStream(stream, liveFile, spawn, true);
  }


  /**
   * As above save with the option of controlling if a
   * reader thread is spawned and closing the input stream.
   * 
   * @param stream The stream of messages coming in
   * @param liveFile Whether the file is live, in that if {@link InputStream#read}
   * returns no bytes, then a retry is attempted
   * @param spawn True to spawn a reader thread to read from the stream,
   * and false otherwise.
   * @param close_old If the stream is replaced, whether the
   * previous read thread should be terminated. Pass false to preserve
   * the existing read thread.
   * 
   * @see #setInStream(InputStream)
   * @see #setInStream(InputStream,boolean)
   * @see #setInStream(InputStream,boolean,boolean)
   */
  public synchronized void setInStream(InputStream stream, boolean liveFile, boolean spawn,
                                       boolean close_old)
  {
    // Setting the same stream again only spawns a reader if one was asked for.
    if (in_stream == stream)
      {
        if (spawn && in_stream != null)
          spawnReaderThread(liveFile);

        return ;
      }

    // With close_old false, the old reader keeps running until its next pass, when its no_stream
    // check sees the new in_stream and stops it.
    if (close_old && in_thread != null)
      {
        //
        // The terminated reader thread stops reading and closes its
        // stream on the way out.

        in_thread.terminate();
        in_thread = null;
      }

    in_stream = stream;

    can_receive = stream != null;

    if (can_receive == true)
      {
        logTrivial("Setting input stream.");

        // A new input stream makes the transport active again.
        status = StatusActive;

        in_live = liveFile;

        if (spawn)
          spawnReaderThread(liveFile);
      }
    else
      logTrivial("Cleared input stream.");
  }


  /**
   * Allow conversion of string to mapping of values for transports.
   */

  public Map mapFromArgs(String parse_string)
  {
    return EmeraldParsing.EmeraldParsingFromString(this,parse_string);
  }


  /**
   * Any throwable from decoding or from the owner's dispatch ends this reader. The stream is then
   * closed in read_thread_terminated.
   */
  protected void read_thread(ReaderThread rt)
  {
    logInformative("Read thread started.");

    try
      {
        while (get_more_input(rt))
          {
            EmeraldMessage message = extract_one_message(rt);

            // Decode every complete message already buffered before reading more input.
            while (message != null)
              {
                rt.total_msgs++;
                dispatch_message(message);
                message = extract_one_message(rt);
              }
          }
      }
    catch (Throwable t)
      {
        logError("Read thread exception encountered.");
        logError(t);
      }

    read_thread_terminated(rt);
  }


  protected void read_thread_terminated(ReaderThread rt)
  {
    logInformative("Read thread terminated: ", rt);

    rt.close_stream();

    synchronized (this)
      {
        // in_stream and in_thread are only cleared if they still belong to this reader, so a
        // replacement reader and its stream are left alone.
        if (rt.stream == in_stream)
          in_stream = null;

        if (in_thread == rt)
          {
            in_thread = null;
            can_receive = false;
          }
      }
  }


  protected void read_wait(ReaderThread rt)
  {
    // The live-file back-off grows by WaitIntervalMillisec on each empty pass until it reaches
    // MaximumLiveReadDelay. With the defaults it goes 5000, 10000, 15000 ms and so on, up to
    // 600000 ms after 120 waits. A successful read sets it back to zero.
    if (rt.live_wait < MaximumLiveReadDelay)
      rt.live_wait += WaitIntervalMillisec;

    wait_for(rt.live_wait);
  }


  /**
   * Same if both errors null,
   * or both are same exception name where both messages are same
   * or both null.
   */
  public static boolean SameError(Throwable t1, Throwable t2)
  {
    if (t1 == null)
      return t2 == null;
      
    // Errors match only if the classes are exactly the same and the messages are equal. For
    // example, two IOExceptions with the same message match.
    if (t2 == null || t1.getClass() != t2.getClass())
      return false;

    String t1m = t1.getMessage();
    String t2m = t2.getMessage();

    if (t1m == null)
      return t2m == null;
      
    return t1m.equals(t2m);
  }

  /**
   * Reads available input into the reader's buffer. On a live file,
   * waits and retries when the end is reached.
   *
   * @return If false there was some kind of error and the file or stream is no longer valid.
   */

  protected boolean get_more_input(ReaderThread rt)
  {
    int num_read;

    // get_num_to_read returns true when this reader should stop: it was terminated, its stream is
    // closed, or its stream is no longer the transport's input stream.
    if (get_num_to_read(rt))
      return false;

    int num_fail = 0; // Number of times read() threw exceptions without getting data.
    Throwable tlast = null;
    boolean allsame = true;

    while (rt.how_many > 0)
      {
        num_read = 0;

        try
          {
            //
            // Read directly into our own buffer, never more than
            // "how_many" bytes.

            num_read = rt.stream.read(rt.buffer.data, rt.buffer.length,
                                      rt.how_many);

            // A successful read resets the failure tracking, so both limits only count failures
            // that come in a row without any data between them.
            num_fail = 0;
            tlast = null;
            allsame = true;
          }
        catch (InterruptedIOException e)
          {
            logInformative(e);
            // An interrupted read may still have moved some bytes into the buffer. They are
            // counted as a partial read and the loop goes on.
            num_read = e.bytesTransferred;
          }
        catch (EOFException e)
          {
            logInformative(e);
            num_read = -1;
          }
        catch (Throwable t)
          {
            //
            // The quit condition is if the same error comes up too
            // many times in a row, or errors of any kind come up
            // too many times in a row.

            if (tlast == null)
	      {
		// Only the first failure in a run is logged in full. Later ones are compared with the
		// previous failure to decide whether the run is still all the same error.
		logError("Read failure, wanted " + rt.how_many + " buffer contained " + rt.buffer.length);
		logError(t);
	      }
            else
	      {
		if (SameError(t, tlast))
		  {
		    logError("Same read failure " + num_fail + ": " + t);
		  }
		else
		  {
		    logError(t);
		    allsame = false;
		  }
	      }

            // A transport that has been shut down stops retrying right away and reports the input
            // as no longer valid.
            if (!is_active())
              return false;

            tlast = t;
            num_fail++;

            // The retry rule has two limits. With the default limits of 3 and 7, a run of
            // identical failures gives up on the third one, because 3 < 3 fails. If the failures
            // differ, up to six retries are made and the reader gives up on the seventh. Once a
            // different error shows up, allsame stays false until a read succeeds.
            if ((!allsame || num_fail < MaximumThrownSameLimit)
                && num_fail < MaximumThrownLimit)
              {
                read_wait(rt);
                continue;
              }

            // Giving up after too many failures is handled the same way as end of stream. A live
            // file waits and tries again on the next pass; any other stream gets closed.
            num_read = -1;
          }

        if (num_read < 0)
          {
            logInformative("End of file reached.");
            if (rt.live_file)
              {
                //
                // Wait before trying the live file again.

                read_wait(rt);
              }
            else
              rt.close_stream();

            break ;
          }
        else
          {
            // how_many counts down, so several reads in a row can fill one request.
            rt.how_many -= num_read;
            rt.buffer.length += num_read;
            rt.live_wait = 0;
            rt.increment(num_read);
          }
      }

    // This still returns true after the stream has been closed. The next call sees the closed
    // stream in get_num_to_read, and that is what ends the read loop.
    return true;
  }


  protected boolean get_num_to_read(ReaderThread rt)
  {
    // Comparing against in_stream means a reader whose stream has been replaced by setInStream
    // stops by itself on its next pass.
    if (rt.no_stream(in_stream))
      return true;

    try
      {
        // available() is only an estimate. It is capped by read_limit, and if it throws, the count
        // is taken as zero.
        rt.how_many = rt.stream.available();

        //
        // Never read more than the read limit at once.

        synchronized (parameter_lock)
          {
            if (rt.how_many > read_limit)
              rt.how_many = read_limit;
          }
      }
    catch (Throwable t)
      {
        // Treat as nothing available.
        rt.how_many = 0;
      }

    //
    // Always read at least what is still needed for the
    // current header or message.

    int what_more = rt.need - rt.buffer.num_bytes();

    // Ask for at least the bytes still missing for the current header or message, so the blocking
    // read waits for them. For example, if need is 20 and 8 unconsumed bytes are buffered while
    // available() reports 0, then how_many becomes 12. If enough is already buffered, how_many can
    // stay 0 and no read is made.
    if (rt.how_many < what_more)
      rt.how_many = what_more;

    //
    // The buffer must hold what is needed, with a minimum size.

    int buff_size = rt.how_many;

    // The buffer must hold a whole header or message and never be smaller than 2048 bytes. For
    // example, with how_many 100 and need 20, the buffer size is 2048.
    if (buff_size < rt.need)
      buff_size = rt.need;

    if (buff_size < 2048)
      buff_size = 2048;

    //
    // Allocate the buffer if there is none, otherwise reclaim the
    // consumed space and make sure it is big enough.

    if (rt.buffer == null)
      rt.buffer = new EmeraldCodecBuffer(buff_size, 0);
    else
      {
        rt.buffer.delSpace();
        rt.buffer.ensureSize(buff_size);
      }

    int remaining = rt.buffer.freeSpace();

    // Never ask for more than the free space, because the read appends at buffer.length inside the
    // same data array.
    if (rt.how_many > remaining)
      rt.how_many = remaining;

    return false;
  }


  protected EmeraldMessage extract_one_message(ReaderThread rt)
    throws EmeraldException
  {
    return extract_one_message(rt, get_registry());
  }


  protected synchronized void increment_messages_in()
  {
    // The lock order here is this, then counter_lock. Other code takes counter_lock alone.
    synchronized (counter_lock)
      {
        in_messages++;
      }
  }


  protected EmeraldMessage extract_one_message(ReaderThread rt, EmeraldTemplateRegistry registry)
    throws EmeraldException
  {
    EmeraldMessage ret_val = null;

    if (rt.buffer.num_bytes() > 0)
      {
        EmeraldDecodeStatus status;
        EmeraldDecoder use_decoder;
        boolean do_keep;

        synchronized (parameter_lock)
          {
            // Any decode attempt, even one that needs more bytes, locks the codec, and set_codec
            // returns false from then on.
            no_messages = false;
            use_decoder = decoder;
            do_keep = keep_buffer;
          }

        // The decoder is taken from the parameter_lock snapshot, so a set_codec call that is
        // running now does not switch codecs halfway through a message.
        status = use_decoder.decodeMessage(rt.buffer, registry);

        if (status.is_ok() == true)
          {
            increment_messages_in();

            ret_val = status.message;

            // The encoded copy is taken before mark moves past this message.
            if (do_keep == true)
              ret_val.encoded = rt.buffer.get_buffer(status.num_bytes);

            // Consume the message and go back to expecting a header for the next one.
            rt.buffer.mark += status.num_bytes;
            rt.need = use_decoder.headerLength();
          }
        else if (status.need_more())
          {
            // need only grows here, so the next read asks for at least as many bytes as the
            // decoder reported it needs.
            if (rt.need < status.num_bytes)
              rt.need = status.num_bytes;
          }
        else if (!status.do_skip())
          {
            // A failure that cannot be skipped is thrown out of the read loop. That ends the
            // reader thread, and its stream is closed.
            EmeraldException err = status.failure;
            if (err == null)
              err = new EmeraldExceptionInvalidDecode("Decode failed", status.message);

            throw err;
          }
        else // do_skip() is true
          {
            // A skipped message counts as received but never as dispatched, so in_messages can run
            // ahead of dispatched.
            synchronized (counter_lock)
              {
                in_messages++;
              }

            // skip_notify returns true only when no notifier handled the skip, and only then is a
            // warning logged.
            if (skip_notify(rt.buffer, status.num_bytes, status.message, status.failure))
              logWarning("Skip due to decode failure: ", status.failure);

            // Skipped bytes are consumed the same way a decoded message is.
            rt.buffer.mark += status.num_bytes;
            rt.need = use_decoder.headerLength();
          }
      }

    return ret_val;
  }


  protected void dispatch_message(EmeraldMessage message)
  {
    dispatch_message(message, true);
  }


  /**
   * Logs message before dispatch (which is important to distinguish
   * the order of things) and dispatches the message to the owner if
   * there is one. Otherwise a warning is logged and the message is dropped.
   * 
   * @param message The conveyance which is to be delivered
   * @param logit True to log the dispatch, and false otherwise
   * @see EmeraldMessage
   */

  protected void dispatch_message(EmeraldMessage message, boolean logit)
  {
    EmeraldTransportOwner eto = get_owner();

    if (eto != null)
      {
        if (logit)
          logTrivial("Received message: ", message);

        synchronized (counter_lock)
          {
            // The count goes up before the owner is called, so it includes messages whose handler
            // throws.
            dispatched++;
          }

        eto.dispatch_message(message,this);
      }
    else
      logWarning("Received message, no handler: ", message);
  }


  protected synchronized void spawnReaderThread(boolean liveFile)
  {
    // There is at most one reader, and it only starts when there is an input stream.
    if (in_stream != null && in_thread == null)
      {
        in_thread = new ReaderThread(liveFile);
        in_thread.start();
      }
  }


  /**
   * Gets an object to create instances of a designated type
   * for the given creator reference, returning null if the
   * reference isn't a useable object for the requested type.
   * 
   * @param maker_ref May be one of the following value types:
   *   <ul><li> The name of a Class or value that may be looked up into such a name.
   *   <li> The Class object of the desired object class.
   *   <li> An instance of such a class.
   *   </ul>
   * If a class is given that is not of the return type or has no constructor
   * for the parameter types, then the class is searched for a method like
   * "public static &lt;class&gt; getDefault()" to get a maker instance, and
   * otherwise an instance is constructed with no arguments.
   * @param return_type The type of object objects the maker will make.
   * @param parameter_types The Class-objects of the parameters (in the given order) for the factory method. This
   * is the argument types array that would be passed to java.lang.reflect.Constructor.
   * @param factory_name The name of the factory method on the maker object.
   * @param do_log True to log problems and throw if no maker is found, and false otherwise
   * 
   * @see #mapFromArgs(String)
   * @see EmeraldParsing#ClassFromMap(String)
   */
  protected ObjectMaker get_object_maker(Object maker_ref, Class return_type,
                                         Class[] parameter_types, String factory_name,
                                         boolean do_log)
    throws EmeraldException
  {
    Map init_args = null;

    if (maker_ref == null)
      return null;

    if (maker_ref instanceof String)
      {
        //
        // See if we can fill this in from the default name map.

        String class_name = (String ) maker_ref;
        String cons_arg = null;

        //
        // Allow name(argument) to set a value on the
        // created object, if it implements EmeraldParamCtrl.

        int index = class_name.indexOf('(');
        int end_index = class_name.lastIndexOf(')');

        // This requires a name before '(' and uses the last ')'. For example, "Foo(a=(1))" gives
        // class "Foo" and argument "a=(1)". Any text after the last ')' is dropped.
        if (0 < index && index < end_index)
          {
            cons_arg = class_name.substring(index + 1, end_index);
            class_name = class_name.substring(0, index).trim();
          }

        Class lookup = EmeraldParsing.ClassFromMap(class_name);

        if (lookup == null)
          throw new EmeraldExceptionInvalidOperation("Invalid " + return_type.getName() + " maker object: " + maker_ref + " for " + this);

        maker_ref = lookup;

        if (cons_arg != null)
          {
            Object replacement = null;

            try
              {
                //
                // See if the argument is something that looks like an
                // individual literal argument, in which case we're
                // selecting the class and not setting its value.

                replacement = EmeraldParsing.MakeValue(this, lookup, cons_arg, null);
              }
            catch (Exception e)
              {
                logTrivial(e);
              }

            // If the argument converts to a value, that value is used as the maker. Otherwise the
            // argument is parsed into parameters to set after construction.
            if (replacement != null)
              maker_ref = replacement;
            else
              init_args = mapFromArgs(cons_arg);
          }
      }

    if (maker_ref instanceof Class)
      {
        //
        // See if the given class will construct directly
        // or if it has to go by way of a function.

        Class maker_class = (Class ) maker_ref;

        // A class of the wanted type with a matching constructor is built directly. Parameters can
        // only be set on it if it implements EmeraldParamCtrl.
        if (return_type.isAssignableFrom(maker_class))
          {
            Constructor c = getConstructor(maker_class, parameter_types, do_log);

            if (c != null)
              {
                if (init_args != null)
                  {
                    if (!EmeraldParamCtrl.class.isAssignableFrom(maker_class))
                      throw new EmeraldExceptionNotSupported("Class does not support EmeraldParamCtrl: " + maker_class.getName());
                  }

                return new ConstructorMaker(maker_ref, c, init_args);
              }
          }

        //
        // Try to get and use the class default method. If that
        // retrieves null, then just construct an instance.

        Method m = getMethod(maker_class, maker_class, FactoryClassMethodName, null, do_log);
        Object replacement = null;

        if (m != null)
          {
            try
              {
                // Calls the static getDefault with no arguments.
                replacement = m.invoke(null, null);
              }
            catch (Throwable t)
              {
                if (do_log)
                  logWarning(new EmeraldExceptionThrown("Invoking " + FactoryClassMethodName + " method for " + this + " from " + maker_class.getName(), t));
              }
          }

        if (replacement == null)
          replacement = getInstance(maker_class, null, do_log);

        // If neither getDefault nor a no-argument constructor gives an object, maker_ref stays a
        // Class, and the factory method below is looked up on java.lang.Class.
        if (replacement != null)
          maker_ref = replacement;
      }

    Class maker_class = maker_ref.getClass();

    //
    // The maker object must have an appropriate method for creating
    // objects of the return type.

    Method m = getMethod(maker_class, return_type, factory_name, parameter_types, do_log);

    if (m != null)
      {
        if (init_args != null)
          {
            if (!EmeraldParamCtrl.class.isAssignableFrom(maker_class))
              throw new EmeraldExceptionNotSupported("Class does not support EmeraldParamCtrl: " + maker_class.getName());

            EmeraldParsing.SetParams(init_args, (EmeraldParamCtrl ) maker_ref);
          }

        return new FactoryMaker(this, maker_ref, m);
      }
    else if (do_log)
      throw new EmeraldExceptionInvalidOperation("Invalid " + return_type.getName() + " maker object: " + maker_ref + " for " + this);

    return null;
  }


  protected Constructor getConstructor(Class c, Class[] arg_types, boolean do_log)
  {
    try
      {
        return c.getConstructor(arg_types);
      }
    catch (Throwable t)
      {
        if (do_log)
          logWarning(new EmeraldExceptionThrown("Fetching Constructor for " + this + " from " + c.getName(), t));
      }

    return null;
  }


  protected Object getInstance(Class c, Object[] args, boolean do_log)
  {
    Class[] arg_types = null;

    if (args != null)
      {
        arg_types = new Class[args.length];

        // Constructor parameter types come from the runtime classes of the arguments, so they must
        // match the declared types exactly.
        for (int i = 0; i < args.length; i++)
          arg_types[i] = args[i].getClass();
      }

    return getInstance(c, args, arg_types, do_log);
  }


  protected Object getInstance(Class c, Object[] args, Class[] arg_types, boolean do_log)
  {
    Constructor cons = getConstructor(c, arg_types, do_log);

    if (cons != null)
      {
        try
          {
            return cons.newInstance(args);
          }
        catch (Throwable t)
          {
            if (do_log)
              logWarning(new EmeraldExceptionThrown("Invoking constructor for " + this + " from " + c.getName(), t));
          }
      }

    return null;
  }


  protected Method getMethod(Class c, Class return_type, String name, Class[] arg_types,
                             boolean do_log)
  {
    Method m = null;

    try
      {
        m = c.getMethod(name, arg_types);
      }
    catch (Throwable t)
      {
        if (do_log)
          logWarning(new EmeraldExceptionThrown("Fetching " + name + " method for " + this + " from " + c.getName(), t));
      }

    if (m != null)
      {
        Class rt = m.getReturnType();

        if (rt != null)
          {
            // The method's return type must be assignable to return_type. Void.TYPE matches only
            // void methods.
            if (return_type.isAssignableFrom(rt))
              return m;
          }
      }

    return null;
  }

  protected abstract class ConnectionMonitor extends EmeraldConnectionMonitor
  {
    public ConnectionMonitor()
    {
      this("Monitor");
    }


    public ConnectionMonitor(String what)
    {
      super(EmeraldTransport.this.next_thread(what));
    }


    //
    // Implementation of monitor methods.

    public boolean monitor_valid()
    {
      return EmeraldTransport.this.is_active();
    }


    public int monitor_num_queued()
    {
      return EmeraldTransport.this.numQueuedMessages();
    }


    public void monitor_end(Throwable term)
    {
      // Only an ending with a throwable shuts the transport down.
      if (term != null)
        EmeraldTransport.this.shutdown();
    }


    public long monitor_time()
    {
      return EmeraldTransport.this.currentTimeMillis();
    }


    public void monitor_disconnect()
      throws Exception
    {
      // This closes the channels but leaves the status unchanged, so new streams can be set later.
      if (EmeraldTransport.this.is_active())
        EmeraldTransport.this.close_channels();
    }


    protected String monitor_status()
    {
      String ret_val = super.monitor_status();

      // The counters are read without counter_lock, so the values are only approximate.
      if (EmeraldTransport.this.dispatched != EmeraldTransport.this.in_messages)
        ret_val = ",dispatched=" + EmeraldTransport.this.dispatched + ret_val;

      if (EmeraldTransport.this.in_messages > 0)
        ret_val = ",received=" + EmeraldTransport.this.in_messages + ret_val;

      if (EmeraldTransport.this.out_messages > 0)
        ret_val = ",sent=" + EmeraldTransport.this.out_messages + ret_val;

      return ret_val;
    }


    public Object monitor_status(String field)
    {
      Object ret_val = EmeraldTransport.this.transport_status(field, false);

      if (ret_val == null)
        ret_val = super.monitor_status(field);

      return ret_val;
    }


    protected void logResourceCount(String text)
    {
      super.logResourceCount(EmeraldTransport.this.addResourceCount(text));
    }
  }

  /**
   * Wrapper for calling a factory method on a maker object.
   */

  protected class FactoryMaker extends ObjectMaker
  {
    protected Object[] init_args;
    protected Method method;


    public FactoryMaker(EmeraldTransport transport, Object maker_ref, Method method)
    {
      this.maker_ref = maker_ref;
      // The single argument array holds this transport. It is passed to both addTransportRef and
      // the one-argument shutdown.
      init_args = new Object[1];
      this.method = method;
      init_args[0] = transport;

      //
      // Install a reference to the transport, if we can.

      method = getMethod(maker_ref.getClass(), Void.TYPE, WrapperAddRefCall, WrapperAddRefArgs, false);

      if (method != null)
        {
          logInformative("call to " + method + " for ", this);

          try
            {
              method.invoke(maker_ref, init_args);
            }
          catch (Throwable t)
            {
              logWarning(t);
            }
        }
    }


    protected synchronized Method newInstanceMethod()
    {
      return method;
    }


    public Object newInstance(Object[] arg_list)
      throws Exception
    {
      Method nim = newInstanceMethod();

      logInformative("newInstance method " + nim + " for ", this);

      return nim.invoke(maker_ref, arg_list);
    }


    public void shutdown()
    {
      //
      // Remove our transport.

      Method shut = getMethod(maker_ref.getClass(), Void.TYPE, WrapperShutdownCall, WrapperAddRefArgs, false);

      if (shut != null)
        {
          logInformative("call to " + shut + " for ", this);

          try
            {
              shut.invoke(maker_ref, init_args);
            }
          catch (Throwable t)
            {
              logWarning(t);
            }
        }
      else
        {
          // If there is no shutdown(EmeraldTransport), a shutdown with no arguments is tried.
          shut = getMethod(maker_ref.getClass(), Void.TYPE, WrapperShutdownCall, null, false);

          if (shut != null)
            {
              logInformative("call to " + shut + " for ", this);

              try
                {
                  shut.invoke(maker_ref, null);
                }
              catch (Throwable t)
                {
                  logWarning(t);
                }
            }
        }
    }
  }

  /**
   * Wrapper for calling a constructor, optionally setting parameters
   * on the new object.
   */

  protected class ConstructorMaker extends ObjectMaker
  {
    protected Constructor constructor;
    protected Map init_args;


    public ConstructorMaker(Object maker_ref, Constructor constructor, Map init_args)
    {
      this.maker_ref = maker_ref;
      this.constructor = constructor;
      this.init_args = init_args;
    }


    public Object newInstance(Object[] arg_list)
      throws Exception
    {
      logInformative("newInstance constructor ", this);

      Object ret_val = constructor.newInstance(arg_list);

      // Parameters are set after construction. get_object_maker has already checked that the class
      // implements EmeraldParamCtrl.
      if (init_args != null)
        EmeraldParsing.SetParams(init_args, (EmeraldParamCtrl ) ret_val);

      return ret_val;
    }
  }

  /**
   * An object to support creating instances for a type of object.
   */

  protected abstract class ObjectMaker
  {
    protected Object maker_ref;


    public Object makerRef()
    {
      return maker_ref;
    }


    public abstract Object newInstance(Object[] arg_list)
      throws Exception;


    public void shutdown()
    {
    }


    public String toString()
    {
      if (maker_ref instanceof Class)
        return ((Class ) maker_ref).getName();

      return maker_ref.toString();
    }
  }

  protected class ReaderThread extends IOThread
  {
    public EmeraldCodecBuffer buffer = new EmeraldCodecBuffer();
    public boolean closed;
    public int how_many = 0;
    public boolean live_file;
    public long live_wait;
    public int need;
    public InputStream stream;


    public ReaderThread(boolean liveFile)
    {
      super("Reader");

      live_file = liveFile;
      live_wait = 0;
      need = EmeraldTransport.this.decoder.headerLength();
      closed = false;
      // The reader is tied to the stream in place when it is created. need starts at the header
      // length of the decoder set at that time.
      stream = EmeraldTransport.this.in_stream;
    }


    public synchronized boolean no_stream(InputStream test)
    {
      return is_terminated || closed || stream != test;
    }


    public void run()
    {
      EmeraldTransport.this.read_thread(this);
    }


    public synchronized void close_stream()
    {
      // Closing is idempotent, so the reader and terminate paths can both call it.
      if (!closed)
        {
          try
            {
              stream.close();
            }
          catch (Throwable t) { logTrivial(t); }

          closed = true;
        }
    }
  }

  protected class WriterThread extends IOThread
  {
    public OutputStream stream = null;
    protected Object stream_notify = new Object();
    protected boolean notified = false;
    protected OutputBuffer output;


    public WriterThread()
    {
      super("Writer");

      // The first pool size is taken when the writer is created; later changes are picked up by
      // first_entry.
      output = new OutputBuffer(EmeraldTransport.this.out_buffer_size);
    }


    public void do_notify()
    {
      synchronized (stream_notify)
        {
          notified = true;
          stream_notify.notifyAll();
        }
    }


    public void wait_for_notify()
    {
      synchronized (stream_notify)
        {
          try
            {
              // A notify sent before the writer starts waiting is remembered in notified, so the
              // wait is skipped. The timeout bounds how long an idle writer sleeps.
              if (!notified)
                stream_notify.wait(WriterThreadWaitMaximum);
            }
          catch (InterruptedException ie) { }
          notified = false;
        }
    }


    public String thread_status()
    {
      String ret_val = super.thread_status();

      int num = EmeraldTransport.this.numQueuedMessages();

      if (num > 0)
        ret_val = ",queued=" + num + ret_val;

      return ret_val;
    }


    public void run()
    {
      EmeraldTransport.this.write_thread(this);
    }
  }

  protected class IOThread extends LoggerThread
  {
    public String thread_name;
    public long total_calls;
    public long total_msgs;
    public long total_bytes;
    public double total_bytes_sq;


    public IOThread(String what)
    {
      thread_name = EmeraldTransport.this.next_thread(what);

      total_calls = 0;
      total_msgs = 0;
      total_bytes = 0;
      total_bytes_sq = 0;

      setName(thread_name);
    }


    public synchronized void increment(int num_bytes)
    {
      increment(0, num_bytes, (double) num_bytes * num_bytes);
    }


    public synchronized void increment(int num_msgs, int num_bytes,
                                       double num_bytes_sq)
    {
      total_calls++;
      total_msgs += num_msgs;
      total_bytes += num_bytes;
      total_bytes_sq += num_bytes_sq;
    }


    public Object thread_status(String field)
    {
      // Transport-wide fields are checked before the per-thread ones.
      Object ret_val = EmeraldTransport.this.transport_status(field, false);

      if (ret_val == null)
        {
          if (field.equalsIgnoreCase(ThStFieldCalls))
            ret_val = new Long(total_calls);
          else if (field.equalsIgnoreCase(ThStFieldMessages))
            ret_val = new Long(total_msgs);
          else if (field.equalsIgnoreCase(ThStFieldBytes))
            ret_val = new Long(total_bytes);
          else if (field.equalsIgnoreCase(ThStFieldBytesSq))
            ret_val = new Double(total_bytes_sq);
          else
            ret_val = super.thread_status(field);
        }

      return ret_val;
    }


    public String thread_status()
    {
      String ret_val = "";

      if (total_msgs > 0)
        ret_val += ",messages=" + total_msgs;

      if (total_bytes > 0)
        ret_val += ",bytes=" + total_bytes
                   + ",bytes_sq=" + total_bytes_sq;

      if (total_calls > 0)
        ret_val += ",calls=" + total_calls;

      return ret_val + super.thread_status();
    }
  }

  protected class OutputBuffer
  {
    protected byte[] buffer = null;
    protected int length = 0;
    protected double length_sq = 0.0;
    protected Vector list = new Vector();
    protected int max_messages = 0;
    protected byte[] to_write = null;


    public OutputBuffer(int size)
    {
      allocate(size);
    }


    //
    // (Re)allocates the pooled buffer to the given size, or drops it
    // when the size is not positive.

    private void allocate(int size)
    {
      if (size > 0)
        {
          if (buffer != null && buffer.length == size)
            return ;

          try
            {
              buffer = new byte[size];
              logInformative("New message buffer size: " + size);
            }
          catch (Throwable t)
            {
              logError(t);
            }
        }
      else if (buffer != null)
        {
          buffer = null;
          logInformative("No more message buffering.");
        }
    }


    public synchronized boolean first_entry(QueueEntry entry)
    {
      list.clear();

      list.add(entry);

      // A single message is written straight from its own encoded bytes, with no copy.
      to_write = entry.buffer;
      length = entry.buffer.length;
      // For example, one 300-byte message gives length_sq 90000.
      length_sq = length;
      length_sq *= length_sq;

      // This re-reads out_buffer_size for each batch, so changes to the setting apply to a running
      // writer.
      allocate(out_buffer_size); // Follow changes to the buffer size setting.

      if (buffer == null)
        return true;

      // A message at least as large as the pool goes out alone.
      return length >= buffer.length;
    }


    public synchronized boolean add_entry(QueueEntry entry)
    {
      if (buffer == null)
        return true;

      // For example, with a 4096-byte pool holding 3000 bytes, a 1200-byte entry gives 4200, so
      // the batch ends without that entry.
      int new_length = length + entry.buffer.length;

      if (new_length > buffer.length)
        return true;

      //
      // Copy the pending bytes into the pooled buffer first.

      if (to_write != buffer)
        {
          // The first message's bytes are copied into the pool only once, when the second message
          // joins.
          for (int i = 0; i < length; i++)
            buffer[i] = to_write[i];

          to_write = buffer;
        }

      for (int i = 0; i < entry.buffer.length; i++)
        buffer[length++] = entry.buffer[i];

      double dlen = entry.buffer.length;
      // length_sq is the sum of the squared message sizes, not the square of the total. For
      // example, 300 and 400 bytes give 250000.
      length_sq += dlen * dlen;

      list.add(entry);

      return length >= buffer.length;
    }


    public synchronized void removeEntries(boolean sent)
    {
      int len = list.size();

      if (len > max_messages)
        {
          max_messages = len;
          logInformative("New max buffered messages: " + len);
        }

      // removeEntry only counts entries that are still queued, so entries already cleared by
      // shutdown are not counted a second time.
      for (int i = 0; i < len; i++)
        removeEntry((QueueEntry ) list.get(i), sent);

      list.clear();
    }


    public synchronized void send_error(Throwable t)
    {
      int len = list.size();

      // Each message in a failed batch is charged one attempt.
      for (int i = 0; i < len; i++)
        queue_entry_error((QueueEntry ) list.get(i), t);
    }


    public synchronized String toString()
    {
      int len = list.size();

      if (len == 0)
        return "Empty buffer";

      String ret_val = list.get(0).toString();

      if (len > 1)
        ret_val += " and the next " + (len - 1) + " queue entries.";

      return ret_val;
    }
  }

  protected class QueueEntry
  {
    EmeraldMessage message;
    byte[] buffer;
    long attempts;
    Throwable lastError;


    public QueueEntry(EmeraldMessage message)
    {
      this.message = message;
      buffer = null;
      attempts = 0;
      lastError = null;
    }


    public synchronized String toString()
    {
      String ret_val = "Message ID=" + message.messageID
                       + " nf=" + message.numFields()
                       + " s#" + message.sequenceNumber;

      if (buffer != null)
        ret_val += " len=" + buffer.length + " bytes";

      if (attempts > 0)
        ret_val += " attempts=" + attempts;

      return ret_val;
    }
  }

}
