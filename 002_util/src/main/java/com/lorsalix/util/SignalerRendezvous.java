package com.lorsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides methods for a Signaler client to find and communicate with a server.
 */
public class SignalerRendezvous
	extends Logger
	implements ObjectParamCtrl, SignalerRendezvousClientStateChange {

	public static final String version_string="$Id: SignalerRendezvous.java,v 1.16 2009/02/23 22:48:47 devuser Exp $";

	public static final ResponseToStdout ResponseToStdoutObject=new ResponseToStdout();

	public static final String DefaultPath=".SignalerRendezvous_"+
		Utilities.GetPathSafeProp("pathsafe.os.name","os")+"_"+
		Utilities.GetPathSafeProp("pathsafe.user.name","user");

	public static final String DirectorySeparator=
		System.getProperty("file.separator","/");

	/**
	 * By default a reservation stays valid for two minutes.
	 */
	public static final long DefaultReservationValid=2*60*1000;
	public static final long DefaultStateChangeInterval=10*1000;

	/**
	 * Needed to turn a vector into an array.
	 */
	private static final String StringArrayType[]=new String[0];

	/**
	 * The class-name.
	 */
	public static final String ClassName=SignalerRendezvous.class.getName();

	/**
	 * The property name for an optional authentication token.
	 */
	public static final String PropAuthenticationToken=
		ClassName+".authentication_token";

	/**
	 * The property name of the host where the signaler listens.
	 */
	public static final String PropListenHost=ClassName+".listen_host";

	/**
	 * The property value of the port where the signaler listens.
	 */
	public static final String PropListenPort=ClassName+".listen_port";

	/**
	 * The property value that counts the number of stored properties.
	 */
	public static final String PropNumStored=
		ClassName+".number_of_stored_properties";

	public static final String SRCS_Success="Success";
	public static final String SRCS_InProgress="InProgress";
	public static final String SRCS_NotPublished="NotPublished";
	public static final String SRCS_ExceptionThrown="ExceptionThrown";
	public static final String SRCS_Closed="Closed";

	/**
	 * The most recently read authentication token.
	 */
	protected String authentication_token=null;

	/**
	 * True when connection in progress to prevent reentry.
	 */
	protected boolean connecting=false;

	/**
	 * The most recently read rendezvous point host.
	 */
	protected String listen_host=null;

	/**
	 * The most recently read rendezvous point port.
	 */
	protected int listen_port=0;

	/**
	 * Lock to prevent simultaneous connection attempts.
	 */
	protected Object lockout_connect=new Object();

	/**
	 * Lock around operations requiring exclusive access to the response
	 * reader thread.
	 */
	protected Object lockout_reader_thread=new Object();

	/**
	 * Lock for accessing the response recording structures.
	 */
	protected Object lockout_response_calls=new Object();

	/**
	 * Lock around operations requiring exclusive access to the state-change thread.
	 */
	protected Object lockout_state_thread=new Object();

	/**
	 * The path to the file containing the rendezvous point.
	 */
	protected File path=new File(DefaultPath);

	/**
	 * The time of the last-modified value of path when rendezvous point last loaded.
	 */
	protected long rendezvous_load_time=0L;

	/**
	 * The interval during which a published rendezvous point is considered
	 * connectable.
	 */
	protected long reservation_valid=DefaultReservationValid;

	/**
	 * Queue for received responses.
	 */
	protected Vector responses=new Vector();

	/**
	 * Response call-back registrations.
	 */
	protected Vector response_calls=null;

	/**
	 * When true, queue received events into responses.
	 */
	protected boolean response_queue_enabled=false;

	/**
	 * The serial number for responses, increasing by one for each response.
	 */
	protected long response_serial=0L;

	/**
	 * A counter of the number of signals sent on this connection.
	 */
	protected long signal_count=0;

	/**
	 * The connected socket, if any.
	 */
	protected Socket sock=null;

	/**
	 * The socket reader, if any.
	 */
	protected LineStreamReader sock_reader=null;

	/**
	 * The response thread, if any.
	 */
	protected ResponseThread sock_reader_thread=null;

	/**
	 * The print stream writer, if a connection established.
	 */
	protected PrintStream sock_writer=null;

	/**
	 * The client's state. States are:
	 *
	 * NotPublished No active or even published rendezvous point.
	 * Connected Connection to server in place. The socket, reader, and writer
	 *   are all initialized.
	 * Reserved Rendezvous point has been allocated but server has not yet
	 *   published its ports.
	 * Published Server has opened ports. Rendezvous data has been loaded but
	 *   the client has not yet attempted to connect.
	 */
	protected String state="NotPublished";

	/**
	 * Registrations for changes to state.
	 */
	protected Vector state_change_calls=null;

	/**
	 * Call back interval maps from state to interval in milliseconds.
	 */
	protected Map state_change_ival=new Hashtable();

	/**
	 * Checks current state and monitors for state changes, if registrations
	 * exist or if told to do so via the monitor command.
	 */
	protected StateChangeThread state_change_thread=null;

	/**
	 * Default constructor.
	 */
	public SignalerRendezvous() {
	}

	/**
	 * Parameter string constructor.
	 */
	public SignalerRendezvous(String parameters) {
		// Parses the string into a parameter map and continues as the Map constructor.
		this(ObjectParsing.ObjectParsingFromString(SignalerRendezvous.class,parameters));
	}

	/**
	 * Parameter map constructor.
	 */
	public SignalerRendezvous(Map parameters) {
		this();
		set_params(parameters);
	}

	/**
	 * ObjectParamCtrl method.
	 */
	public void set_params(Map parameters) {
		if (parameters!=null) {
			ObjectParsing.SetParams(parameters,this);
		}
	}

	/**
	 * ObjectParamCtrl method.
	 */
	public void set_param(String name,Object value) {
		if (name.equals("dir")) {
			// DefaultPath is a relative file name, so without "dir" or "file" it resolves against
			// the working directory.
			path=new File(value.toString()+DirectorySeparator+DefaultPath);
		} else if (name.equals("file")) {
			if (value instanceof File) {
				path=(File)value;
			} else {
				path=new File(Utilities.SystemSubstitution(value.toString()));
			}
		} else if (name.equals("reservation_valid")) {
			reservation_valid=
				ObjectParsing.ParseLong(value,reservation_valid);
			// Zero or negative values fall back to the two-minute default.
			if (reservation_valid<=0) {
				reservation_valid=DefaultReservationValid;
			}
		} else {
			logError("Unrecognized parameter: "+name+" value: "+value);
		}
	}

	/**
	 * Returns the path to the rendezvous point file.
	 */
	public File get_path() {
		return path;
	}

	/**
	 * Updates the current rendezvous file, closing any connection if the path changes.
	 */
	public void set_path(String path_string) {
		File new_path=new File(Utilities.SystemSubstitution(path_string));
		// Moving to a different file closes the current connection first, because it belongs to
		// the server named in the old file. The same path is a no-op.
		if (!new_path.equals(path)) {
			close_connection();
			path=new_path;
		}
	}

	/**
	 * Publishes the specified rendezvous information.
	 *
	 * @param host The host to listen to.
	 * @param port The port number in the range 1 to 65535.
	 * @param authentication_token Optional (null may be specified) authentication code.
	 */
	public void publish_rendezvous(
		String authentication_token,	// Optional authentication code.
		String host,					// Host to listen to.
		int port) {						// Port number in range 1..65535.

		// Same port range that read_rendezvous_data accepts. The token is optional and is omitted
		// from the file when null.
		if ((port<1)||(port>65535)) {
			logError("Unable to publish rendezvous, invalid port: "+
				port);
		} else if (host==null) {
			logError("Unable to publish rendezvous, invalid host: "+host);
		} else {
			Properties rp=new Properties();
			rp.setProperty(PropListenHost,host);
			rp.setProperty(PropListenPort,Integer.toString(port));

			if (authentication_token!=null) {
				rp.setProperty(PropAuthenticationToken,authentication_token);
			}

			publish_rendezvous(rp);
		}
	}

	/**
	 * Returns an output stream to the rendezvous file, retrying once after
	 * removing the file.
	 */
	protected FileOutputStream get_rendezvous_stream() {
		FileOutputStream fos=null;
		// A prior publish marks the file read-only, which can make the first open fail. The file
		// is then removed and the open retried once. Returns null after two failures, with the
		// file removed each time.
		for (int i=0;i<2;++i) {
			try {
				fos=new FileOutputStream(path);
				break;
			} catch (Throwable tthrow) {
				logError(tthrow);
			}

			//	The open failed, so remove the file and retry the operation.

			remove_rendezvous();
		}
		return fos;
	}

	/**
	 * Publishes a specified rendezvous.
	 */
	protected void publish_rendezvous(Properties rp) {
		FileOutputStream fos=get_rendezvous_stream();
		if (fos!=null) {
			try {
				rp.store(fos,getClass().getName()+" Published rendezvous point.");

				//	Add another property to indicate that the save was complete.

				Properties final_prop=new Properties();
				// The 1+ counts this property itself. The reader loads both stored sections into
				// one Properties and compares this value with its total size. Because this section
				// is written last, a file cut short is never accepted.
				final_prop.setProperty(PropNumStored,
					Integer.toString(1+rp.size()));
				final_prop.store(fos,"Final property count.");
				fos.flush();
				fos.close();

				//	Mark the published file read only.

				if (path.exists()) {
					// Marking the file read-only makes the next publish go through the
					// remove-and-retry in get_rendezvous_stream.
					path.setReadOnly();
				}
			} catch (Throwable unable_to_publish) {
				logError(unable_to_publish);
				try {
					fos.close();
				} catch (Throwable whatever) {
					logWarning(whatever);
				}
			}
		}
	}

	/**
	 * Removes the rendezvous point from the filesystem.
	 */
	protected void remove_rendezvous() {
		try {
			if ((path.exists())&&(!path.delete())) {
				logWarning("Path could not be removed: "+path);
			}
		} catch (Throwable file_exception) {
			logError(file_exception);
		}
	}

	/**
	 * Returns a brief string indicating the current state of the optional rendezvous
	 * point. This is to aid in logging communication problems.
	 */
	public String get_client_state() {
		String ret_val=getClass().getName()+"(path=\""+path+
			"\",state="+state;
		if (sock!=null) {
			ret_val+=",connected=("+
				sock.getLocalSocketAddress()+" -> "+
				sock.getRemoteSocketAddress()+")";
		}
		int queue_size=responses.size();
		if (queue_size>0) {
			ret_val+=",queued="+queue_size;
		}
		if (sock_reader_thread!=null) {
			ret_val+=",reader="+sock_reader_thread;
		}
		if (state_change_thread!=null) {
			ret_val+=",state-change="+state_change_thread;
		}
		return ret_val+")";
	}

	/**
	 * Returns true if an empty or nonexistent rendezvous point has been published.
	 */
	public boolean not_published() {
		boolean ret_val=true;
		// A missing or unreadable file counts as not published, and so does a zero-length
		// reservation.
		if (path.canRead()) {
			ret_val=(path.length()<=0);
		}
		return ret_val;
	}

	/**
	 * Returns the publication time of the rendezvous file.
	 */
	public long published_time() {
		long ret_val=0L;
		// Returns 0 unless the file is readable and has content.
		if ((path.canRead())&&(path.length()>0)) {
			ret_val=path.lastModified();
		}
		return ret_val;
	}

	/**
	 * Returns true if the rendezvous file exists and has not been around for too long.
	 */
	public boolean has_reservation() {
		boolean ret_val=false;
		// A missing or unreadable file means no reservation. A file with content counts as
		// published and never expires here. A zero-length file is a reservation, valid for
		// reservation_valid ms after its modification time (default 120000). Past that it is
		// removed and false is returned. A live reservation also moves the state to Reserved
		// unless connected.
		if (path.canRead()) {
			long length=path.length();
			if (length>0) {
				//	If a file has a positive length then it has already been
				//	published and is good-to-go.

				ret_val=true;
			} else {
				long now=System.currentTimeMillis();
				long file_valid=path.lastModified()+reservation_valid;
				if (file_valid>=now) {
					if (getState()!="Connected") {
						state_change("Reserved");
					}
					ret_val=true;
				} else {
					remove_rendezvous();
				}
			}
		}
		return ret_val;
	}

	/**
	 * Reserves a rendezvous point. If there is already a valid reservation then
	 * this method should return quickly.
	 */
	public void make_reservation() {
		//	If we already have a reservation, simply leave.

		if (path.length()==0) {
			//	Create a zero length file.

			FileOutputStream fos=get_rendezvous_stream();
			if (fos!=null) {
				try {
					fos.close();
				} catch (Throwable whatever) {
					logWarning(whatever);
				}
			}
		}
	}

	/**
	 * Connects to the indicated rendezvous point and starts a listening thread.
	 *
	 * @returns Descriptive string according to success.
	 */
	public String connect() {
		String ret_val=SRCS_NotPublished;
		synchronized (lockout_connect) {
			// synchronized is reentrant, so this flag is what stops the same thread from
			// re-entering. State-change callbacks run inside connect_to_rendezvous_point while
			// lockout_connect is held, and if they call connect or sendSignal they get InProgress.
			// Other threads block on the lock instead.
			if (connecting) {
				logInformative("Recursed on connect: "+get_client_state());
				ret_val=SRCS_InProgress;
			} else {
				connecting=true;
				if (sock==null) {
					try {
						if (load_rendezvous_point()) {
							connect_to_rendezvous_point();
						}
					} catch (Throwable connect_exception) {
						logError(connect_exception);
						ret_val=SRCS_ExceptionThrown;
					}
				}
				connecting=false;
			}
			// A socket that already exists reports Success even if this call threw or did nothing.
			if (sock!=null) {
				ret_val=SRCS_Success;
			}
		}
		return ret_val;
	}

	/**
	 * Closes the connection to the rendezvous point. No signals can be sent after
	 * a connection close.
	 */
	public void close_connection() {
		close_connection(null,false);
	}

	/**
	 * Sends a signal to the indicated server. The signal is coded as a single
	 * line. If you need to send multi-line signals then use replace each
	 * embedded newline with a space.
	 *
	 * @param signal The signal to send. Cannot be null.
	 * @returns Returns one of the defined result codes according to success.
	 */
	public String sendSignal(String signal) {
		if (signal==null) {
			throw new NullPointerException("attempt to send null signal");
		}
		String ret_val=connect();
		if (ret_val==SRCS_Success) {
			try {
				//	Cache the current writer. If the write fails then only
				//	close the connection if this writer is still current.

				PrintStream ps;
				// The writer is read under the lock but used outside it. If the write fails, the
				// connection is closed only when this writer is still current, so a newer
				// connection opened by another thread is not torn down.
				synchronized (lockout_connect) {
					ps=sock_writer;
				}
				ps.println(signal);
				if (ps.checkError()) {
					if (ps==sock_writer) {
						close_connection();
					}
					ret_val=SRCS_Closed;
				} else {
					++signal_count;
				}
			} catch (Throwable signal_exception) {
				logError(signal_exception);
				ret_val=SRCS_ExceptionThrown;
			}
		}
		return ret_val;
	}

	/**
	 * Sends a signal to the indicated server. The signal is coded as a single
	 * line. If you need to send multi-line signals then use replace each
	 * embedded newline with a space.
	 *
	 * @param signal The signal to send. Cannot be null.
	 * @param retry_count The number of retries for any result code other than
	 * 	Success or Closed.
	 * @returns Returns one of the defined result codes according to success.
	 */
	public String sendSignal(String signal,int retry_count) {
		return sendSignal(signal,retry_count,0L);
	}

	/**
	 * Sends a signal to the indicated server. The signal is coded as a single
	 * line. If you need to send multi-line signals then use replace each
	 * embedded newline with a space.
	 *
	 * @param signal The signal to send. Cannot be null.
	 * @param retry_count The number of retries for any result code other than
	 * 	Success or Closed.
	 * @param sleep_for The interval to sleep between retries. Only relevant if retry_count greater
	 * 	than zero.
	 * @returns Returns one of the defined result codes according to success.
	 */
	public String sendSignal(String signal,int retry_count,long sleep_for) {
		String ret_val=sendSignal(signal);
		try {
			// Closed is never retried. With retry_count 3 there are at most 4 attempts, and a
			// negative count means a single attempt. An interrupt during the sleep ends the
			// retries and returns the last result.
			while (
				(ret_val!=SRCS_Success)&&
				(ret_val!=SRCS_Closed)&&
				(retry_count-->0)) {

				if (sleep_for>0) {
					Thread.sleep(sleep_for);
				}
				logInformative("Attempting retry, previous attempt resulted in: "+ret_val);
				ret_val=sendSignal(signal);
			}
		} catch (InterruptedException ignore) {
			logInformative(ignore);
		}
		return ret_val;
	}

	/**
	 * Returns the total number of signals sent on this connection. Valid
	 * in any state.
	 */
	public long getSignalCount() {
		return signal_count;
	}

	/**
	 * Returns true if response queueing is enabled.
	 */
	public boolean responseQueueingEnabled() {
		boolean ret_val;
		synchronized (responses) {
			ret_val=response_queue_enabled;
		}
		return ret_val;
	}

	/**
	 * Begins recording all received responses.
	 */
	public void beginResponseQueueing() {
		synchronized (responses) {
			if (!response_queue_enabled) {
				response_queue_enabled=true;
				start_response_thread();
			}
		}
	}

	/**
	 * Clears the existing responses and stops saving additional received responses.
	 */
	public void endResponseQueueing() {
		// Lock order used here and in deleteResponseCallback is lockout_response_calls, then
		// responses, then lockout_reader_thread (taken inside end_response_thread).
		// waitForResponse takes responses before lockout_reader_thread. New code must nest these
		// locks in the same order.
		synchronized (lockout_response_calls) {
			synchronized (responses) {
				if (response_queue_enabled) {
					response_queue_enabled=false;
					responses.clear();
					responses.notifyAll();
					// Waiters are woken and then receive null. The reader keeps running while
					// callbacks remain registered.
					if (numResponseCallbacks()<=0) {
						end_response_thread();
					}
				}
			}
		}
	}

	/**
	 * Returns the most recent received response serial number. Each response
	 * has a unique serial number (this value is a counter that is incremented
	 * on each response receipt).
	 */
	public long getResponseSerial() {
		long ret_val;
		synchronized (lockout_response_calls) {
			ret_val=response_serial;
		}
		return ret_val;
	}

	/**
	 * Returns the current size of the response queue.
	 */
	public int responseQueueLength() {
		return responses.size();
	}

	/**
	 * Removes all of the responses from the response queue.
	 */
	public void responseQueueClear() {
		responses.clear();
	}

	/**
	 * Returns the oldest response in the response queue, if any. Returns
	 * immediately if the queue is empty.
	 */
	public SignalerRendezvousResponse responseQueuePop() {
		SignalerRendezvousResponse ret_val=null;
		synchronized (responses) {
			if (responses.size()>0) {
				ret_val=(SignalerRendezvousResponse)responses.remove(0);
			}
		}
		return ret_val;
	}

	/**
	 * Waits until the next response, if any, or until the specified interval
	 * expires. If a response isn't available and no wait interval is specified
	 * then calls wait forever (so in practice it is important to specify
	 * a real interval).
	 */
	public SignalerRendezvousResponse waitForResponse(long wait) {
		SignalerRendezvousResponse ret_val;
		// wait releases the responses monitor so the reader thread can add and notify. A wait of 0
		// blocks until a notify. It also wakes, returning null, when queueing is ended or the
		// reader thread stops. Calling this turns queueing on, and it stays on until
		// endResponseQueueing.
		synchronized (responses) {
			ret_val=responseQueuePop();
			if (ret_val==null) {			// Ensure existence of a response thread.
				beginResponseQueueing();
				try {
					responses.wait(wait);
				} catch (InterruptedException checked_interrupt_exception_shouldnt_be) {
					logTrivial(checked_interrupt_exception_shouldnt_be);
				}
				ret_val=responseQueuePop();
			}
		}
		return ret_val;
	}

	/**
	 * All responses are returned in a vector, nulling out the current
	 * queue. Returns null if there are no responses in the queue.
	 */
	public Vector getResponseQueue() {
		Vector ret_val=null;
		synchronized (responses) {
			if (responses.size()>0) {
				ret_val=new Vector(responses);
				responses.clear();
			}
		}
		return ret_val;
	}

	/**
	 * Outputs the current number of response callbacks.
	 */
	public int numResponseCallbacks() {
		int ret_val=0;
		synchronized (lockout_response_calls) {
			if (response_calls!=null) {
				ret_val=response_calls.size();
			}
		}
		return ret_val;
	}

	/**
	 * Records a response-call registration for a single response call, only
	 * one registration will occur for any one object.
	 */
	public void addResponseCallback(SignalerRendezvousResponseCall call) {
		synchronized (lockout_response_calls) {
			if (response_calls==null) {
				response_calls=new Vector();
				// Starts the reader only if a connection exists. Otherwise
				// connect_to_rendezvous_point starts it once connected.
				start_response_thread();
			}
			if (!response_calls.contains(call)) {
				response_calls.add(call);
			}
		}
	}

	/**
	 * Removes an existing registration for a response call-back.
	 */
	public void deleteResponseCallback(SignalerRendezvousResponseCall call) {
		synchronized (lockout_response_calls) {
			synchronized (responses) {
				if (response_calls!=null) {
					response_calls.remove(call);
					if (response_calls.isEmpty()) {
						// Reset to null so the next addResponseCallback starts the reader again.
						// The reader is kept while queueing is enabled.
						response_calls=null;
						if (!response_queue_enabled) {
							end_response_thread();
						}
					}
				}
			}
		}
	}

	/**
	 * Calls addResponseCallback with an instance of the Stdout class.
	 */
	public void addStdoutResponseCallback() {
		addResponseCallback(ResponseToStdoutObject);
	}

	/**
	 * Calls deleteResponseCallback with an instance of the Stdout class.
	 */
	public void deleteStdoutResponseCallback() {
		deleteResponseCallback(ResponseToStdoutObject);
	}

	/**
	 * Returns the current client state.
	 */
	public String getState() {
		String ret_val;
		synchronized (lockout_state_thread) {
			ret_val=state;
		}
		return ret_val;
	}

	/**
	 * Forces checking of the current state.
	 */
	public String updateState() {
		state_change_check();
		return getState();
	}

	/**
	 * Gets the state change interval according to the current state.
	 */
	public long getStateChangeInterval() {
		return getStateChangeInterval(getState());
	}

	/**
	 * Gets the state change interval according to the specified state.
	 */
	public long getStateChangeInterval(String ival_state) {
		// 10000 ms for any state with no interval set.
		long ret_val=DefaultStateChangeInterval;
		synchronized (lockout_state_thread) {
			Long value=(Long)state_change_ival.get(ival_state);
			if (value!=null) {
				ret_val=value.longValue();
			}
		}
		return ret_val;
	}

	/**
	 * Sets the state change interval.
	 *
	 * @param interval The timer interval in milliseconds between checks according to the
	 * 	state, e.g. "NotPublished" or "Connected".
	 */
	public void setStateChangeInterval(String ival_state,long interval) {
		synchronized (lockout_state_thread) {
			state_change_ival.put(ival_state,new Long(interval));
		}
	}

	/**
	 * Adds a state-change registration.
	 */
	public void addStateChangeCallback(SignalerRendezvousClientStateChange call) {
		synchronized (lockout_state_thread) {
			// The first registration starts the monitoring thread. Registering the same object
			// again has no effect.
			if (state_change_calls==null) {
				state_change_calls=new Vector();
				start_state_change_thread();
			}
			if (!state_change_calls.contains(call)) {
				state_change_calls.add(call);
			}
		}
	}

	public void deleteStateChangeCallback(SignalerRendezvousClientStateChange call) {
		synchronized (lockout_state_thread) {
			if (state_change_calls!=null) {
				state_change_calls.remove(call);
				if (state_change_calls.isEmpty()) {
					state_change_calls=null;
					// Removing the last callback ends the state-change thread, including one
					// started directly through start_state_change_thread.
					end_state_change_thread();
				}
			}
		}
	}

	/**
	 * SignalerRendezvousClientStateChange method.
	 */
	public void rendezvous_client_state_change(
		String new_state,
		String old_state,
		SignalerRendezvous rendezvous_point) {

		String message="State change from "+old_state+" to "+new_state;
		// Another point's details are appended only when the change came from a different
		// instance.
		if (rendezvous_point!=this) {
			message+=" on "+rendezvous_point.get_client_state();
		}
		logInformative(message);
	}

	/**
	 * A service method, this loads the rendezvous data from the path if a
	 * reservation still exists and there is meaning data in the path.
	 *
	 * @returns True if path exists and read completed successfully.
	 */
	protected boolean load_rendezvous_point() {
		boolean ret_val=false;
		long delay=1000L;
		long remaining=2*60*1000L;
		// Retries with a doubling delay, capped so the waits add up to about two minutes: 1, 2, 4,
		// 8, 16, 32 and then 56 seconds (64 would reach the 57 s remaining, so it becomes 57-1).
		// After that come 1 and 1 more, for a total of 120 s. A reservation that expires or is
		// removed ends the loop at once.
		while (has_reservation()) {
			if (read_rendezvous_data()) {
				ret_val=true;
				break;
			} else if (remaining<=0L) {
				logWarning("Load wait limit exceeded on "+path);
				break;
			} else if (remaining==2*60*1000L) {
				logInformative("Initial load failed on "+path);
			} else {
				logTrivial("Load failed on "+path);
			}
			Utilities.WaitFor(delay,1);
			remaining-=delay;
			delay*=2L;
			if (delay>=remaining) {
				delay=remaining-1000L;
			}
			if (delay<=0L) {
				delay=1000L;
			}
		}
		return ret_val;
	}

	/**
	 * A service method, it reads the rendezvous data from the path if there is meaning data
	 * there and properly sets the state.
	 *
	 * @returns True if a valid nonempty path exists and was read.
	 */
	protected boolean read_rendezvous_data() {
		// Taken before reading so close_connection can tell whether the file changed after this
		// load. It is reset to 0 below when the read fails.
		rendezvous_load_time=path.lastModified();
		boolean ret_val=false;
		FileInputStream props_file=null;
		try {
			Properties rp=new Properties();
			props_file=new FileInputStream(path);
			rp.load(props_file);

			// publish_rendezvous writes the count last and counts itself in it. For example, host,
			// port and token give 3 properties plus the count, so the count is 4. A missing count
			// reads as -1 and is not logged, which covers a file that is still being written. Any
			// mismatch rejects the file.
			int count=ObjectParsing.GetInt(rp,PropNumStored,-1);
			if (count!=rp.size()) {
				if (count!=-1) {
					logInformative("Unexpected count: "+count+
						" expected "+rp.size());
				}
			} else {
				synchronized (this) {
					authentication_token=rp.getProperty(PropAuthenticationToken);

					listen_host=rp.getProperty(PropListenHost);
					listen_port=ObjectParsing.GetInt(rp,PropListenPort,-1);
					// Accepts only a present host and a port from 1 to 65535. The fields are set
					// under this object's monitor, not lockout_connect.
					if ((listen_host!=null)&&(listen_port>0)&&(listen_port<65536)) {
						ret_val=true;
					} else {
						logError("Invalid host="+listen_host+" port="+listen_port);
					}
				}
			}
		} catch (IOException no_path_or_it_wasnt_a_proper_rendezvous_file) {
			//	A missing or unreadable rendezvous file is non-fatal.

			logInformative(no_path_or_it_wasnt_a_proper_rendezvous_file);
		}
		if (props_file!=null) {
			try {
				props_file.close();
			} catch (IOException whocares) {
				logInformative(whocares);
			}

		}

		// Published is not entered over Connected. A failed read clears the load time so
		// close_connection never matches it.
		if (ret_val) {
			if (getState()!="Connected") {
				state_change("Published");
			}
		} else {
			rendezvous_load_time=0L;
		}

		return ret_val;
	}

	/**
	 * A service routine, this connects to the rendezvous point. The state is not
	 * changed until a successful connection occurs.
	 */
	protected void connect_to_rendezvous_point() {
		synchronized (lockout_connect) {
			try {
				logInformative("Initiating connection to "+listen_host+":"+listen_port);
				sock=new Socket(listen_host,listen_port);
				if (sock!=null) {
					//	Set up reader & writer objects, send authentication key
					//	if present, and go to connected state.

					sock.setTcpNoDelay(true);
					sock_reader=new LineStreamReader(sock.getInputStream());
					sock_writer=new PrintStream(sock.getOutputStream(),true);

					// Callbacks run here with lockout_connect held. Any sendSignal they make gets
					// InProgress, so the authentication token below is always the first line the
					// server receives.
					state_change("Connected");

					if (authentication_token!=null) {
						sock_writer.println(authentication_token);
					}

					//	If there are callbacks registered then the response
					//	thread should be started.

					if ((response_queue_enabled)||(response_calls!=null)) {
						start_response_thread();
					}
				}
			} catch (UnknownHostException host_not_found) {
				// UnknownHostException and SocketException (which includes a refused connection)
				// remove the rendezvous file if the server has not rewritten it. Other I/O
				// failures leave the file in place.
				close_connection(host_not_found,true);
			} catch (SocketException socket_comm_problem) {
				close_connection(socket_comm_problem,true);
			} catch (IOException socket_init_problem) {
				close_connection(socket_init_problem,false);
			}
		}
	}

	/**
	 * Returns true if there is an active connection to the server and communication
	 * problems have not yet been detected.
	 */
	protected boolean can_send() {
		boolean ret_val=false;
		if (sock!=null) {
			try {
				if ((sock.isConnected())&&
					(!sock.isOutputShutdown())&&
					(!sock.isClosed())) {

					ret_val=true;
				}
			} catch (Throwable couldnt_check_socket_because) {
				logWarning(couldnt_check_socket_because);
			}
		}
		return ret_val;
	}

	/**
	 * Closes an existing connection and removes an existing rendezvous point from the file system,
	 * providing that the presented throwable indicates that such action is appropriate.
	 *
	 * @param t A reason for failure, may be null for connection intentionally closed. The
	 * 	rendezvous point will only be removed if this argument is non-null.
	 * @param remove_rp Indicates a critical problem with the connection such as a
	 * 	an unresponsive socket.
	 */
	protected void close_connection(Throwable t,boolean remove_rp) {
		Socket sock_to_close=null;
		PrintStream writer_to_close=null;
		// Only the references are taken under the lock. The writer and socket are closed
		// afterwards, outside it.
		synchronized (lockout_connect) {
			sock_to_close=sock;
			writer_to_close=sock_writer;

			//	If a throwable is present, log it as a warning.
			//	If the rendezvous path hasn't been updated by a server, remove it.
			//	(it is still pointing to the server we tried to connect to).

			if (t!=null) {
				logWarning(t);
				// Removes the file only if it has not been modified since it was loaded. A file
				// the server republished meanwhile points at a new listener and is kept.
				if ((remove_rp)&&
					(path.lastModified()==rendezvous_load_time)) {

					remove_rendezvous();
				}
			}

			//	Set all connection related values to their defaults.

			authentication_token=null;
			listen_host=null;
			listen_port=0;
			rendezvous_load_time=0L;
			signal_count=0;
			sock=null;
			sock_reader=null;
			sock_writer=null;
		}

		//	Terminate the response thread before closing the socket.

		end_response_thread();

		//	We'll stop communications before altering the state so that listeners
		//	don't get stale data.

		if (writer_to_close!=null) {
			try {
				writer_to_close.close();
			} catch (Throwable whatever) {
				logWarning(whatever);
			}
		}
		if (sock_to_close!=null) {
			try {
				sock_to_close.close();
			} catch (Throwable yo) {
				logWarning(yo);
			}
		}

		//	Did we transition from a connected state? If so then
		//	let the callbacks know about the state change.

		if (getState()=="Connected") {
			state_change("NotPublished");
			state_change_check();
		}
	}

	/**
	 * A service routine.
	 */
	protected void start_response_thread() {
		synchronized (lockout_reader_thread) {
			if ((sock_reader_thread==null)&&
				(sock_reader!=null)) {

				sock_reader_thread=new ResponseThread();
				sock_reader_thread.start();
			}
		}
	}

	/**
	 * A service routine, terminates the response thread. This
	 * call should occur before the socket is closed that services the reader.
	 */
	protected void end_response_thread() {
		synchronized (lockout_reader_thread) {
			if (sock_reader_thread!=null) {
				sock_reader_thread.terminate();
			}
			sock_reader_thread=null;
		}
	}

	/**
	 * A service routine. Receives notification that a thread has terminated.
	 */
	protected void response_thread_terminated(ResponseThread terminated) {
		boolean response_notify=false;
		synchronized (lockout_reader_thread) {
			if (sock_reader_thread==terminated) {
				sock_reader_thread=null;
				response_notify=true;
			}
		}
		if (response_notify) {
			synchronized (responses) {
				if (response_queue_enabled) {
					responses.notifyAll();
				}
			}
		}
	}

	/**
	 * A service routine. Receives a completed response lines array from a
	 * response thread.
	 */
	protected void handle_response(String[] lines,ResponseThread from_thread) {
		Vector duplicate=null;
		SignalerRendezvousResponse response=null;
		boolean did_nothing=true;

		// Once end_response_thread has cleared or replaced sock_reader_thread, any response that
		// the old thread finishes is dropped. This keeps a closed connection from delivering late
		// data.
		synchronized (lockout_reader_thread) {
			if (from_thread!=sock_reader_thread) {
				logInformative("Tardy thread response discarded: ",lines);
				return;
			}
		}

		synchronized (lockout_response_calls) {
			// Serials start at 1 and are assigned under lockout_response_calls, matching
			// getResponseSerial.
			response=new SignalerRendezvousResponse(lines,++response_serial);
			if (response_calls!=null) {
				duplicate=new Vector(response_calls);
			}
		}

		// Callbacks run on a copy, outside the lock, so a callback may add or remove
		// registrations. A callback that throws is logged and does not stop the rest. did_nothing
		// clears only when a callback returns normally or the response is queued.
		if (duplicate!=null) {
			for (Iterator iter=duplicate.iterator();iter.hasNext();) {
				SignalerRendezvousResponseCall call=
					(SignalerRendezvousResponseCall)iter.next();

				try {
					call.signaler_response(response,this);
					did_nothing=false;
				} catch (Throwable call_exception) {
					logError("Exception thrown by response handler: "+call);
					logError(call_exception);
				}
			}
		}

		synchronized (responses) {
			if (response_queue_enabled) {
				responses.add(response);
				responses.notifyAll();
				did_nothing=false;
			}
		}

		//	Warn when no handler or recorder took the response.

		if (did_nothing) {
			logWarning("Not handled: "+response);
		}
	}

	/**
	 * A service method. Called whenever a change in state is detected.
	 * Iterates through all registrations and call-backs the state change.
	 */
	protected void state_change(String new_state) {
		Vector duplicate=null;
		String old_state=null;
		synchronized (lockout_state_thread) {
			// States are compared by reference throughout, so every state passed here must be one
			// of the literal strings used in this class ("NotPublished", "Reserved", "Published",
			// "Connected"). An equal but separately built string would be treated as a different
			// state. old_state stays null when nothing changed, and that suppresses both the log
			// line and the callbacks.
			if (state!=new_state) {
				old_state=state;
				state=new_state;

				if (state_change_calls!=null) {
					duplicate=new Vector(state_change_calls);
				}
			}
		}
		if (old_state!=null) {
			logInformative("State change from "+old_state+" to "+new_state);

			if (duplicate!=null) {
				for (Iterator iter=duplicate.iterator();iter.hasNext();) {
					SignalerRendezvousClientStateChange call=
							(SignalerRendezvousClientStateChange)iter.next();

					try {
						call.rendezvous_client_state_change(new_state,old_state,this);
					} catch (Throwable whatever) {
						logError("Exception thrown by state-change handler: "+call);
						logError(whatever);
					}
				}
			}
		}
	}

	/**
	 * A service method. Starts the state change thread.
	 */
	protected void start_state_change_thread() {
		synchronized (lockout_state_thread) {
			if (state_change_thread==null) {
				state_change_thread=new StateChangeThread();
				state_change_thread.start();
			}
		}
	}

	/**
	 * A service method. Message an end to the state change thread and
	 * removes its reference.
	 */
	protected void end_state_change_thread() {
		synchronized (lockout_state_thread) {
			if (state_change_thread!=null) {
				state_change_thread.terminate();
			}
			state_change_thread=null;
		}
	}

	/**
	 * A service method. Called from the state change thread after termination.
	 */
	protected void state_change_thread_terminated(StateChangeThread terminated) {
		synchronized (lockout_state_thread) {
			if (state_change_thread==terminated) {
				state_change_thread=null;
			}
		}
	}

	/**
	 * A service method, called periodically to check the
	 * state of the rendezvous client. If in Connected state then a test
	 * is performed to discover if the socket has gone down. If in another
	 * state then check to see if a loadable rendezvous point point
	 * has appeared. Returns the interval until the next check.
	 */
	protected long state_change_check() {
		// Returns the interval for the state reached after the check, so the thread's next sleep
		// follows any transition made here.
		String cur_state=getState();
		if (cur_state=="Connected") {
			if (!can_send()) {
				close_connection();
			}
			cur_state=getState();	// Closed connection changes state.
		}

		if (cur_state!="Connected") {
			if (has_reservation()) {
				read_rendezvous_data();
			} else {
				state_change("NotPublished");
			}
		}

		return getStateChangeInterval();
	}

	/**
	 * Just some small test code.
	 */
	public static void main(String argv[]) {
		SignalerRendezvous rpoint=new SignalerRendezvous();
		long poll_time=15*1000L;			// Default of 15 seconds.
		int poll_count=40,loop_count=0,send_count=Integer.MAX_VALUE;
		// Arguments are applied in order, so options such as -path=, -poll_time= and -loop_count=
		// must come before the -connect or -repeat= that uses them.
		for (int i=0;i<argv.length;++i) {
			if (argv[i].startsWith("-debug=")) {
				LogSetLevel(AfterEquals(argv[i]));
			} else if (argv[i].startsWith("-path=")) {
				rpoint.set_path(AfterEquals(argv[i]));
			} else if (argv[i].startsWith("-loop_count=")) {
				loop_count=ObjectParsing.ParseInt(AfterEquals(argv[i]),loop_count);
			} else if (argv[i].startsWith("-poll_count=")) {
				poll_count=ObjectParsing.ParseInt(AfterEquals(argv[i]),poll_count);
			} else if (argv[i].startsWith("-poll_time=")) {
				poll_time=ObjectParsing.ParseLong(AfterEquals(argv[i]),poll_time);
			} else if (argv[i].startsWith("-send_count=")) {
				send_count=ObjectParsing.ParseInt(AfterEquals(argv[i]),send_count);
			} else if (argv[i].equals("-flood")) {
				ConnectFlood(rpoint,send_count);
			} else if (argv[i].startsWith("-wait=")) {
				long how_long=
					ObjectParsing.ParseLong(AfterEquals(argv[i]),poll_time);
				Utilities.WaitFor(how_long,1);
				LogInformative("Wait complete, requested delay time: "+how_long);
			} else if (argv[i].startsWith("-monitor=")) {
				long how_long=
					ObjectParsing.ParseLong(AfterEquals(argv[i]),poll_time);

				rpoint.start_state_change_thread();
				Utilities.WaitFor(how_long,1);
				LogInformative("monitor wait complete, requested delay time: "+how_long);
				rpoint.end_state_change_thread();
			} else if (argv[i].equals("-monitor_start")) {
				rpoint.start_state_change_thread();
			} else if (argv[i].equals("-monitor_end")) {
				rpoint.end_state_change_thread();
			} else if (argv[i].equals("-reserve")) {
				rpoint.make_reservation();
				LogSignificant("has reservation: "+rpoint.has_reservation());
			} else if (argv[i].equals("-reserved")) {
				LogSignificant("has reservation: "+rpoint.has_reservation());
			} else if (argv[i].equals("-connect")) {
				RunLoop(null,rpoint,poll_time,poll_count,loop_count,send_count);
			} else if (argv[i].startsWith("-repeat=")) {
				RunLoop(AfterEquals(argv[i]),rpoint,poll_time,poll_count,loop_count,send_count);
			} else {
				LogError("Unrecognized argument: "+argv[i]);
			}
		}
		LogInformative("Exiting.");
		LogThreads();
	}

	private static String AfterEquals(String arg) {
		// Callers pass only arguments that contain '=', so this returns the text after it.
		int equals=arg.indexOf('=');
		return arg.substring(equals+1);
	}

	/**
	 * Service call for main.
	 */
	private static void RunLoop(
		String signal,
		SignalerRendezvous rpoint,
		long poll_time,
		int poll_count,
		int loop_count,
		int send_count) {

		String result=rpoint.connect();
		LogResource("Connect result: "+result);
		LogInformative("rpoint state: "+rpoint.get_client_state());

		if (rpoint.sock_reader!=null) {
			LogInformative("Initiating response handler thread.");
			rpoint.addStdoutResponseCallback();
		}

		LoggerThread stdin_thread=null;
		// In -connect mode, lines typed on standard input are written straight to the socket.
		if ((signal==null)&&(rpoint.sock_writer!=null)) {
			LogInformative("Connecting socket to stdin.");
			stdin_thread=StandardIOThreads.ConnectToStdin(rpoint.sock_writer);
		}

		int counter=0;
		while (rpoint.can_send()) {
			// Dumps thread status every poll_count iterations. A loop_count of 0 loops until
			// can_send fails, and send_count caps how many signals -repeat= sends.
			if ((++counter%poll_count)==0) {
				LogThreads();
			}
			if ((signal!=null)&&(counter<=send_count)) {
				result=rpoint.sendSignal(signal);
				LogInformative("sendSignal #"+counter+
					" result: "+result+
					" for: "+signal);
			}
			if ((loop_count>0)&&(counter>=loop_count)) {
				LogInformative("Loop terminating after "+counter+" iterations.");
				break;
			}
			Utilities.WaitFor(poll_time,1);
		}

		LogInformative("Removing response call-back.");
		rpoint.deleteStdoutResponseCallback();

		LogInformative("Closing connection.");
		rpoint.close_connection();

		if (stdin_thread!=null) {
			stdin_thread.terminate();
		}
	}

	/**
	 * Connections opened by -flood, held so that they stay open until the program ends.
	 */
	private static final Vector FloodConnections=new Vector();

	private static void ConnectFlood(SignalerRendezvous rpoint,int max_connect) {
		Vector connections=new Vector();
		while (connections.size()<max_connect) {
			SignalerRendezvous flood=new SignalerRendezvous();
			flood.path=rpoint.path;
			if (flood.connect()!=SRCS_Success) {
				break;
			}
			connections.add(flood);
		}
		FloodConnections.addAll(connections);
		LogInformative("Connections retained: "+connections.size());
	}

	/**
	 * Inner class used to check the current status of a client-server rendezvous.
	 */
	public class StateChangeThread
		extends LoggerThread {
		public StateChangeThread() {
			++StateChangeThreadCounter;
			setName("SignalerClientStateChangeThread-"+StateChangeThreadCounter);
		}

		public void run() {
			logInformative("Beginning stateChange thread.");
			// Each pass checks the state and sleeps for the interval set for the resulting state.
			// An interrupt is logged and the loop rechecks terminated().
			while (!terminated()) {
				try {
					long next_check=state_change_check();
					sleep(next_check);
				} catch (Throwable token_rock) {
					if (token_rock instanceof InterruptedException) {
						logTrivial(token_rock);
					} else if (terminated()) {
						logInformative(token_rock);
					} else {
						logError("Unexpected exception thrown in state-change thread.");
						logError(token_rock);
					}
				}
			}
			logInformative("Ending stateChange thread.");
			// Clears the owner's reference only if it still points at this thread.
			state_change_thread_terminated(this);
		}
	}

	private static long ResponseThreadCounter=0L;
	private static long StateChangeThreadCounter=0L;

	public static class ResponseToStdout
		implements SignalerRendezvousResponseCall {
		public void signaler_response(
			SignalerRendezvousResponse response, SignalerRendezvous source) {

			if (response==null) {
				LogError("Received null response object from "+source);
			} else {
				System.out.println(new Date()+" "+response.toString());
			}
		}
	}

	/**
	 * Inner class used to read and parse incoming responses. Placed in thread to allow constant
	 * attendance to server message queue.
	 */
	public class ResponseThread
		extends LoggerThread {

		/**
		 * The number of lines read by this thread's response reader.
		 */
		protected long line_count=0L;

		/**
		 * The response reader to read from.
		 */
		protected LineStreamReader response_reader=null;

		public ResponseThread() {
			// Captured at construction, so a later reconnect that replaces sock_reader does not
			// redirect this thread.
			response_reader=sock_reader;
			++ResponseThreadCounter;
			setName("SignalerClientResponseThread-"+ResponseThreadCounter);
		}

		public void run() {
			logInformative("Beginning response thread.");
			Vector response=null;
			try {
				while ((response_reader!=null)&&(!terminated())) {
					String line=null;
					try {
						line=response_reader.readLine();
						// End of stream ends the thread.
						if (line==null) {
							break;
						}
						++line_count;
					} catch (InterruptedIOException read_exception) {
						logInformative(read_exception);
						logInformative("response_reader.available(): "+response_reader.available());
						continue;
					}

					// Responses are framed by BEGIN and END marker lines. Lines outside a frame
					// are logged and dropped, and a new BEGIN discards any unfinished frame.
					if (line.equals("SIGNALER_RESPONSE_BEGIN")) {
						if (response!=null) {
							logError("Response start before previous response terminated: ",response);
						}
						response=new Vector();
					} else if (line.equals("SIGNALER_RESPONSE_END")) {
						if (response==null) {
							logError("Response end without begin marker.");
						}
						// A frame completed after termination is not delivered.
						if ((response!=null)&&(!terminated())) {
							handle_response((String[])response.toArray(StringArrayType),this);
						}
						response=null;
					} else if (response!=null) {
						response.add(line);
					} else {
						logError("Unexpected response line: "+line);
					}
				}
			} catch (Throwable fatal) {
				if (!terminated()) {
					logError("Exception thrown in response thread.");
					logError(this,fatal);
				} else {
					logInformative(this,fatal);
				}
			}

			if (response_reader!=null) {
				try {
					response_reader.close();
				} catch (Throwable whatever) {
					logWarning(this,whatever);
				}
			}

			logInformative("Ending response thread.");
			// Clears the owner's reference only if this is still the current thread, then wakes
			// any waitForResponse callers.
			response_thread_terminated(this);
		}

		public String thread_status() {
			String ret_val=super.thread_status();
			if (line_count>0L) {
				// Prepends this thread's line count to the status inherited from LoggerThread.
				ret_val=",line_count="+line_count+ret_val;
			}
			return ret_val;
		}
	}
}
