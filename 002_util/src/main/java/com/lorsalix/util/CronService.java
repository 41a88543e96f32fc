package com.lorsalix.util;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CronService 
extends LoggerThread 
{
  public static final String version_string =
    "$Id: CronService.java,v 1.2 2009/10/30 16:54:25 jdoe Exp $";

  public static final String _ATTRIB_INITIAL_ = "initial"; // initial delay
  public static final String _ATTRIB_INITIAL_ALIGN_ = "initial_alignment"; // initial alignment
  public static final String _ATTRIB_INITIAL_ALIGN_BIAS_ = "initial_alignment_bias"; // initial alignment bias
  public static final String _ATTRIB_INITIAL_ERROR_ = "initial_error"; // initial error
  public static final String _ATTRIB_INTERVAL_ = "interval"; // interval
  public static final String _ATTRIB_INTERVAL_ALIGN_ = "interval_alignment"; // interval alignment
  public static final String _ATTRIB_INTERVAL_ALIGN_BIAS_ = "interval_alignment_bias"; // interval alignment bias
  public static final String _ATTRIB_INTERVAL_ERROR_ = "interval_error"; // interval error
  public static final String _ATTRIB_DAEMON_ = "daemon"; // daemon thread
  public static final String _ATTRIB_PRIORITY_ = "priority"; // thread priority
  public static final String _ATTRIB_XML_PARSER_ = "xml_parser"; // XML parser type
  public static final String _ATTRIB_XML_SCRIPT_ = "xml"; // XML script target
  public static final String _ATTRIB_RUNNABLE_ = "Runnable"; // Runnable target

  public static final String[] _VALID_NODE_ATTRIBUTES_LIST_ = {
    _ATTRIB_INITIAL_, _ATTRIB_INITIAL_ALIGN_, _ATTRIB_INITIAL_ALIGN_BIAS_, _ATTRIB_INITIAL_ERROR_,
      _ATTRIB_INTERVAL_, _ATTRIB_INTERVAL_ALIGN_, _ATTRIB_INTERVAL_ALIGN_BIAS_, _ATTRIB_INTERVAL_ERROR_, 
      _ATTRIB_DAEMON_, _ATTRIB_PRIORITY_, _ATTRIB_XML_PARSER_, _ATTRIB_XML_SCRIPT_, _ATTRIB_RUNNABLE_,
      };

  public static int GetPositiveIntAttribute(Node xmlNode, String name)
  { return XMLSupport.GetIntAttribute(xmlNode, name, 0, Integer.MAX_VALUE, 0); }
  public static int GetThreadPriorityAttribute(Node xmlNode, String name, int default_priority)
  { return XMLSupport.GetIntAttribute(xmlNode, name, Thread.MIN_PRIORITY, Thread.MAX_PRIORITY, default_priority); }
  public static long GetPositiveLongAttribute(Node xmlNode, String name)
  { return XMLSupport.GetLongAttribute(xmlNode, name, 0L, 0L, Long.MAX_VALUE);  }

  /****************************************************************************/

  // Thread state status names:
  public static final String ThStFieldInProgress = "in_progress";
  public static final String ThStFieldNextCall = "next_call";
  public static final String ThStFieldSuspended = "suspended";
  public static final String ThStFieldTriggers = "triggers";

  /** Minimum delay between calls, in milliseconds. */
  public static final long MinimumDelayTime = 1000L; // minimum 1 second delay

  /****************************************************************************/

  protected long initial = 0L;
  protected int initial_alignment = 0;
  protected String initial_align_bias = null;
  protected int initial_error = 0;
  protected boolean in_progress = false;
  protected boolean is_suspended = false;
  protected long interval = 0L;
  protected int interval_alignment = 0;
  protected String interval_align_bias = null;
  protected int interval_error = 0;
  protected long next_call = 0L;

  /**
   * Seeded from the clock, so error delays differ between runs and instances.
   */
  protected final Random random = new Random(System.currentTimeMillis());
  protected final Vector targets = new Vector();

  protected long triggers = 0L;
  protected XMLPreprocessor xml_pp = null;

  private static long ThreadCounter = 0L;

  /**
   * Default names count up per constructed instance: CronService-0, CronService-1, and so on.
   */
  public CronService() { this("CronService-" + ThreadCounter++); }
  public CronService(String thread_name) { super(thread_name); }
  public CronService(ThreadGroup group, String thread_name) 
  { super(group, thread_name); }

  /** Copy constructor. */
  public CronService(CronService another)
  {
    // Copies only the name and timing parameters. Targets, parser, priority, daemon flag and
    // counters are not copied.
    this(another.getName());
    initial = another.initial;
    initial_alignment = another.initial_alignment;
    initial_align_bias = another.initial_align_bias;
    initial_error = another.initial_error;
    interval = another.interval;
    interval_alignment = another.interval_alignment;
    interval_align_bias = another.interval_align_bias;
    interval_error = another.interval_error;
  }

  /****************************************************************************/

  /** Before CronService has been started, set/reset the initial trigger time.
    Once the timing thread is started, access to declared timing parameters is
    read-only.
      @param initial Initial interval time, in milliseconds.
      @param initial_alignment Interval between alignment times, in milliseconds.
      @param initial_align_bias Added to current time to determine alignment time.
        See Utilities.ExpirationTimeBias() for details.
      @param initial_error Maximum random delay added to the initial
        trigger time, in milliseconds.
      @return Returns true if the timing parameters were successfully set,
        indicating that no timing thread has been initiated yet.
   */
  public synchronized boolean setInitial(long initial, int initial_alignment, 
    String initial_align_bias, int initial_error)
  {
    // started() comes from the thread base class. After start, these setters return false and
    // change nothing.
    boolean ret_val = ! started();
    if (ret_val)
    {
      this.initial = initial;
      this.initial_alignment = initial_alignment;
      this.initial_align_bias = initial_align_bias;
      this.initial_error = initial_error;
    }
    return ret_val;
  }  

  /** See complete method for details. */
  public synchronized boolean setInitial(long initial)
  {
    boolean ret_val = ! started();
    if (ret_val)
    {
      this.initial = initial;
      // Leave rest of values as is.
    }
    return ret_val;
  }  

  /** See complete method for details. */
  public synchronized boolean setInitialAlignment(int initial_alignment)
  {
    boolean ret_val = ! started();
    if (ret_val)
    {
      this.initial_alignment = initial_alignment;
    }
    return ret_val;
  }  

  /** See complete method for details. */
  public synchronized boolean setInitialAlignBias(String initial_align_bias)
  {
    boolean ret_val = ! started();
    if (ret_val)
    {
      this.initial_align_bias = initial_align_bias;
    }
    return ret_val;
  }  

  /** See complete method for details. */
  public synchronized boolean setInitialError(int initial_error)
  {
    boolean ret_val = ! started();
    if (ret_val)
    {
      this.initial_error = initial_error;
    }
    return ret_val;
  }  

  /** Set the normal run interval.  The method can be called once started
    timing thread.  The next_call refers to the next actual run time, and
    therefore is not affected by this method.  The new trigger times,
    however, will be determined using the new interval times.
      @param interval Normal interval time, in milliseconds.
      @param interval_alignment Interval between alignment times, in milliseconds.
      @param interval_align_bias Added to current time to determine alignment time.
        See Utilities.ExpirationTimeBias() for details.
      @param interval_error Maximum random delay added to each interval,
        in milliseconds.
  */
  public synchronized void setInterval(long interval, 
    int interval_alignment, String interval_align_bias, int interval_error)
  {
    // Takes effect from the next computed interval. The pending next_call is kept.
    this.interval = interval;
    this.interval_alignment = interval_alignment;
    this.interval_align_bias = interval_align_bias;
    this.interval_error = interval_error;
  }  

  public synchronized void setInterval(long interval)
  { this.interval = interval; }  
  public synchronized void setIntervalAlignment(int interval_alignment)
  { this.interval_alignment = interval_alignment; }  
  public synchronized void setIntervalAlignBias(String interval_align_bias)
  { this.interval_align_bias = interval_align_bias; }  
  public synchronized void setIntervalError(int interval_error)
  { this.interval_error = interval_error; }  

  public synchronized boolean setBothIntervals(long interval, 
    int interval_alignment, String interval_align_bias, int interval_error)
  {
    // The initial values change only before the thread starts, but the interval values always
    // change. The result reports only whether the initial values were set.
    boolean ret_val = ! started();
    if (ret_val)
    {
      this.initial = interval;
      this.initial_alignment = interval_alignment;
      this.initial_align_bias = interval_align_bias;
      this.initial_error = interval_error;
    }
    this.interval = interval;
    this.interval_alignment = interval_alignment;
    this.interval_align_bias = interval_align_bias;
    this.interval_error = interval_error;
    return ret_val;
  }  

  /****************************************************************************/

  public boolean addTarget(String target_object_spec)
  {
    // Determine class type from string:
    return addTarget((Runnable)
      ObjectParsing.ObjectFromString(target_object_spec, 
      Runnable.class));
  }

  public synchronized boolean addTarget(Runnable target)
  {
    // Duplicates are found with equals on the wrapped Runnable. Null, or a call made while targets
    // are running, returns false and adds nothing.
    boolean ret_val =
      // Runnable is valid:
      (target != null) &&
      // Only one target, per Runnable context:
      (! in_progress) && (! containsRunnable(target));
    if (ret_val)
    { targets.add(new RunnableTarget(target)); }
    return ret_val;
  }

  /** Checks whether a Runnable is already wrapped by one of the targets. */
  private synchronized boolean containsRunnable(Runnable target)
  {
    for (int i=0; i<targets.size(); ++i)
    {
      Object existing = targets.get(i);
      if ((existing instanceof RunnableTarget) &&
        target.equals(((RunnableTarget) existing).runnable))
      { return true; }
    }
    return false;
  }

  /** Runs a given XML target. */
  public synchronized boolean addXFGTarget(String target_xml)
  {
    boolean ret_val =
      // Target XML stanza exists.
      (target_xml != null) &&
      // Only one target, per Runnable context:
      (! in_progress);
    // No duplicate check here, so the same XML string can be added more than once.
    if (ret_val)
    { targets.add(new XMLFileGeneratorTarget(target_xml)); }
    return ret_val;
  }

  /****************************************************************************/

  public boolean setFromNode(Node xmlNode)
  {
    boolean ret_val = true;
    // These assignments do not check started(). The int and long helpers are called with different
    // argument orders on purpose; only GetIntAttribute's is documented here: min, max, default.
    initial = GetPositiveLongAttribute(xmlNode, _ATTRIB_INITIAL_);
    initial_alignment = GetPositiveIntAttribute(xmlNode, _ATTRIB_INITIAL_ALIGN_);
    initial_align_bias = XMLSupport.GetAttribute(xmlNode, _ATTRIB_INITIAL_ALIGN_BIAS_);
    initial_error = GetPositiveIntAttribute(xmlNode, _ATTRIB_INITIAL_ERROR_);
    interval = GetPositiveLongAttribute(xmlNode, _ATTRIB_INTERVAL_);
    interval_alignment = GetPositiveIntAttribute(xmlNode, _ATTRIB_INTERVAL_ALIGN_);
    interval_align_bias = XMLSupport.GetAttribute(xmlNode, _ATTRIB_INTERVAL_ALIGN_BIAS_);
    interval_error = GetPositiveIntAttribute(xmlNode, _ATTRIB_INTERVAL_ERROR_);

    // Thread attributes:
    setPriority(GetThreadPriorityAttribute(xmlNode, _ATTRIB_PRIORITY_, getPriority()));
    setDaemon(XMLSupport.GetBoolAttribute(xmlNode, _ATTRIB_DAEMON_, isDaemon()));

    // Get the XML parser definition.
    String xml_parser_def = XMLSupport.GetAttribute(xmlNode, _ATTRIB_XML_PARSER_);
    if (xml_parser_def != null)
    {
      xml_pp = (XMLPreprocessor) ObjectParsing.ObjectFromString(xml_parser_def,
        XMLPreprocessor.class);
    }

    // Process the targets.
    NodeList nl = xmlNode.getChildNodes();
    int num_children = nl.getLength();

    // Check for this node being a target (required if no children):
    if (parseTarget(xmlNode, (num_children < 1)))
    { ret_val = false; }

    for (int i=0; i<num_children; ++i)
    {
      Node child = nl.item(i);
      String name = child.getNodeName();
      // Every child not named "target" is an error, except white-space text between targets.
      if (name.equals("target"))
      { if (parseTarget(child, true)) { ret_val = false; } }
      else if ((child.getNodeType() == Node.TEXT_NODE) && (child.getNodeValue().trim().length() == 0))
      { }
      else
      {
        ret_val = false; 
        logError(short_class_name + ": expected target node: ",
          child);
      } // else error
    } // for num_children
    return ret_val;
  } // setFromNode

  protected boolean parseTarget(Node xmlNode, boolean required)
  {
    boolean ret_val = false;
    String target_xml = XMLSupport.GetAttribute(xmlNode, _ATTRIB_XML_SCRIPT_);
    String target_runnable = XMLSupport.GetAttribute(xmlNode, _ATTRIB_RUNNABLE_);
    // With both attributes present, neither target is added.
    if ((target_xml != null) && (target_runnable != null))
    {
      ret_val = true;
      logError(short_class_name + ": too many target attributes: ", xmlNode);
    }
    else if (target_xml != null)
    { addXFGTarget(target_xml); }
    else if (target_runnable != null)
    {
      if (! addTarget(target_runnable))
      {
        ret_val = true; 
        logError(short_class_name + ": invalid Runnable target: " + 
          target_runnable);
      }
    } // else process Runnable target.
    else if (required)
    {
      ret_val = true;
      logError(short_class_name + ": missing target attribute: ", xmlNode);
    } // else error
    return ret_val;
  } // parseTarget

  public synchronized int numTargets() { return targets.size(); }

  /****************************************************************************/

  public synchronized boolean inProgress() { return in_progress; }
  public synchronized boolean isSuspended() { return is_suspended; }
  public synchronized void setSuspended(boolean suspended_state)
  { 
    is_suspended = suspended_state;
    if (is_suspended)
    { in_progress = false; }
  }
  public synchronized Date getNextTrigger()
  {
    Date ret_val = null;
    // next_call is 0 until run computes the first call, so this returns null before then.
    if (next_call > 0L)
    { ret_val = new Date(next_call); }
    return ret_val;
  }
  public synchronized long getTriggers() { return triggers; }

  /****************************************************************************/

  public Object thread_status(String field)
  {
    Object retVal = null;
    if (field.equalsIgnoreCase(ThStFieldInProgress))
    { retVal = in_progress; }

    else if (field.equalsIgnoreCase(ThStFieldNextCall))
    { retVal = new Date(next_call); }

    else if (field.equalsIgnoreCase(ThStFieldSuspended))
    { retVal = is_suspended; }

    else if (field.equalsIgnoreCase(ThStFieldTriggers))
    { retVal = new Long(triggers); }

    else
    { retVal = super.thread_status(field); }
    return retVal;
  } // thread_status

  /** Returns the thread status string, for debugging. */
  public String thread_status()
  {
    String retVal = "";
    // Each part starts with a comma and comes before the base class status.
    if (triggers > 0L)
    { retVal += ",triggers=" + triggers; }
    if (in_progress)
    { retVal += ",in_progress"; }
    if (next_call > 0L)
    { retVal += ",next_call=" + date_string(next_call); }
    return retVal + super.thread_status();
  } // thread_status

  /****************************************************************************/

  /** Establishes the initial trigger time, then runs the targets at each
    interval until terminated. */
  public void run()
  {
    try
    {
      // Note initial call:
      next_call = compute_initial();
      // next_call is an absolute time in milliseconds. compute_initial adds the delay to now,
      // while compute_interval returns only a delay.
      logInformative(short_class_name + " thread started, initial call at " + 
        date_string(next_call));

      // Loop until terminated.
      while (! terminated())
      {
        // Wait until next interval (note termination):
        wait_for_next();
        // Execute commands.
        execute();
      } // while not terminated
    }
    catch (Throwable t) { logError(t); }
    logInformative(short_class_name + " thread terminated.");
  } // run

  /** Computes the delay until the next trigger: the minimum time, plus the
    distance to the next alignment slot (if alignment is set), plus a random
    error part below the given error.
  */
  protected synchronized long compute_trigger(long now, long minimum, 
    int alignment, String align_bias, int error)
  {
    long ret_val = minimum;
    long error_part = 0L;
    // nextInt needs a positive bound, hence the check. The result is 0 to error-1, so error 1 adds
    // no delay.
    if (error > 0)
    { error_part = random.nextInt(error); }
    if (alignment > 0)
    {
      // Generate sample time that includes both error and alignment
      // bias times, then find the next alignment time.
      long biased_now = (now + error_part + 
        Utilities.ExpirationTimeBias(now, align_bias));
      // Adds the distance to the next alignment slot, between 1 and alignment. A sample already on
      // a slot gets a full alignment, never zero. Example: alignment 60000, biased_now 125000:
      // 125000 % 60000 = 5000, so 55000 is added.
      ret_val += (alignment - (biased_now % alignment));
    }
    return ret_val + error_part;
  }

  protected synchronized long compute_initial()
  {
    long now = System.currentTimeMillis();
    return (now + compute_trigger(now, initial, initial_alignment, 
      initial_align_bias, initial_error));
  }

  protected synchronized long compute_interval(long now)
  { 
    long ret_val = compute_trigger(now, interval, interval_alignment, 
      interval_align_bias, interval_error);
    // Only the interval delay is clamped; the initial delay is not. The clamp keeps every delay at
    // 1000 ms or more, so the advancing loops in wait_for_next always make progress.
    if (ret_val < MinimumDelayTime)
    { 
      logWarning("minimum interval time: " + ret_val + 
        " less than minimum: " + MinimumDelayTime);
      ret_val = MinimumDelayTime;
    }
    return ret_val;
  }

  /** Sleeps until the next call time, skipping call times already missed,
    then advances next_call past the current time.
  */
  protected void wait_for_next()
  {
    long now = System.currentTimeMillis();
    // Skip missed times.
    while (now > next_call)
    { next_call += compute_interval(now); } // while before now

    // If terminated while waiting, this returns without advancing next_call. run still calls
    // execute, which stops before the first target.
    while (! terminated())
    {
      // Normal cases.
      if (now < next_call)
      {
        // An interrupt only wakes the thread early. now is read again and the loop sleeps for the
        // remaining time.
        try { sleep(next_call - now); } // Wait for the next call.
        catch (InterruptedException ie) { } // we'll try to time out correctly...
        now = System.currentTimeMillis();
      }
      else
      {
        // On reaching the call time, next_call is moved past now before returning. The following
        // wait then measures from a future time while execute runs.
        while (next_call <= now)
        { next_call += compute_interval(now); }
        break;
      }
    } // while waiting
  } // wait_for_next

  protected void execute()
  {
    synchronized (this)
    { 
      if (! is_suspended)
      {
        // addTarget and addXFGTarget refuse while in_progress is set, so the target list does not
        // grow during a run.
        in_progress = true; 
        ++triggers;
      }
      else { return; }
    }
    // Don't use iterators to preserve safe index execution.
    for (int i=0; i < targets.size(); ++i)
    {
      Target target = (Target) targets.get(i);
      if (terminated())
      {
        logInformative("Terminated before executing target " + i + 
          ": " + target);
        break;
      }
      // A failing target is logged and the remaining targets still run.
      try { target.execute(); }
      catch (Throwable t)
      {
        logError("Run target error: " + target);
        logError(t);
      }
      // setSuspended(true) clears in_progress, so a suspend during a run stops the loop after the
      // target that is running.
      if (! inProgress())
      { 
        logInformative("Terminated after executing target " + i + 
          ": " + target);
        break;
      }
    } // for targets
    synchronized (this) {in_progress = false; }
  } // execute

  /****************************************************************************/

  /** Returns the XMLPreprocessor used for XML parsing, creating a
    default XMLFileGenerator if none has been set.
    */
  public synchronized XMLPreprocessor getConfigParser()
  {
    // Created lazily on first use, then shared by all XML targets of this service. An xml_parser
    // attribute set by setFromNode takes precedence.
    if (xml_pp == null)
    {
      logInformative("Creating new XML configuration parser.");
      xml_pp = new XMLFileGenerator();
      xml_pp.parse_setup(null, null);
    }
    return xml_pp;
  }

  /****************************************************************************/

  public static interface Target
  {
    public void execute();
  }

  /** Executes a Runnable inside the CronService thread. */
  public class RunnableTarget
  implements Target
  {
    private Runnable runnable;

    public RunnableTarget(Runnable runnable)
    { this.runnable = runnable; }
    
    /**
     * Runs on the CronService thread, locked on this wrapper only, not on the service.
     */
    public synchronized void execute()
    { runnable.run(); }

    public String toString()
    { return runnable.toString(); }
  }

  /** Runs an XML script through the configuration parser. */
  public class XMLFileGeneratorTarget
  implements Target
  {
    private String xml_file;

    public XMLFileGeneratorTarget(String xml_file)
    { this.xml_file = xml_file; }

    public synchronized void execute()
    {
      // The call locks the enclosing CronService while the target itself is also locked.
      XMLPreprocessor parser = getConfigParser();
      if (! parser.parse(xml_file))
      { logError("Failed to process XML script: " + xml_file); }
    }

    public String toString()
    { return "XML script: " + xml_file; }

  }

}
