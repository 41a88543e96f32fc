/*
 * Carries out one XML node that starts, ends, queries or changes a named CronService task. The
 * constructor reads the required action and name attributes and dispatches on action. Each handler
 * first checks the node's other attributes against its own allowed list, then looks the task up by
 * name. Tasks live in a static map shared by all instances, so a task started by one node is found
 * by later nodes with the same name. Errors are recorded through status and attribute helpers
 * inherited from XSEBaseClass instead of being thrown.
 */
package com.lorsalix.util.xse;

import com.lorsalix.util.CronService;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import java.util.Hashtable;

import org.w3c.dom.Node;

public
class
CronTasks
  extends XSEBaseClass
{
  public static final String version_string =
    "$Id: CronTasks.java,v 1.1 2009/10/29 20:09:43 dev3 Exp $";

  /* Names of attributes recognized by CronTasks
   */
  private static final String _ATTRIB_ACTION_ = "action";
  private static final String _ATTRIB_NAME_ = "name";

  /**
   * In a get node these attributes name the symbols that receive task values; in a set node,
   * priority and suspend hold the new values instead.
   */
  private static final String _ATTRIB_COUNT_ = "count";
  private static final String _ATTRIB_DAEMON_ = "daemon";
  private static final String _ATTRIB_NEXT_ = "next";
  private static final String _ATTRIB_TERMINATED_ = "terminated";
  private static final String _ATTRIB_PRIORITY_ = "priority";
  private static final String _ATTRIB_SUSPEND_ = "suspend";

  /**
   * The accepted values of the action attribute; any other value is reported through badAttribute.
   */
  private static final String _ATTRIB_VAL_ACTION_START_ = "start";
  private static final String _ATTRIB_VAL_ACTION_END_ = "end";
  private static final String _ATTRIB_VAL_ACTION_QUERY_ = "get";
  private static final String _ATTRIB_VAL_ACTION_CHANGE_ = "set";

  /**
   * Always accepted by hasNodeAttribute, whatever list the current action supplies.
   */
  private static final String[] _REQUIRED_ATTRIBUTES_LIST_ =
    { _ATTRIB_ACTION_,
      _ATTRIB_NAME_ };

  private static final String[] _VALID_QUERY_ATTRIBUTES_LIST_ =
    { _ATTRIB_COUNT_,
      _ATTRIB_DAEMON_,
      _ATTRIB_NEXT_,
      _ATTRIB_PRIORITY_,
      _ATTRIB_SUSPEND_,
      _ATTRIB_TERMINATED_ };

  private static final String[] _VALID_CHANGE_ATTRIBUTES_LIST_ =
    { _ATTRIB_PRIORITY_,
      _ATTRIB_SUSPEND_ };

  /**
   * Static, so the name-to-task registry outlives each node; every access here synchronizes on the
   * table itself, so lookup and replacement in get happen as one step.
   */
  private static final Hashtable TaskMap = new Hashtable();

  private String action = null;
  private String tname = null;
  /**
   * Allowed list for the current action, set by check_attributes and read by hasNodeAttribute;
   * when null, only the required attributes are accepted here.
   */
  private String[] att_list = null;

  /**
   * Catching Throwable turns any unexpected error, including runtime errors from CronService, into
   * a failed-op status instead of letting it leave the constructor.
   */
  public
  CronTasks(Node node)
  { try { _initialize(node); }
    catch (Throwable t)
      { saveStatus(STATUS_FAILED_OP, "Unexpected CronTasks failure: "+t); } }

  private
  void
  _initialize(Node node)
  { /*
     * Collect and check required node attributes
     */
    action = getNonEmptyAttribute(node, _ATTRIB_ACTION_);
    // Action is checked before name, so a node missing both reports only the missing action.
    if (action == null)
    { missingAttribute(_ATTRIB_ACTION_);
      return; } 
    tname = getNonEmptyAttribute(node, _ATTRIB_NAME_);
    if (tname == null)
    { missingAttribute(_ATTRIB_NAME_);
      return; } 
    /*
     * Handle action requests
     */
    if (action.equals(_ATTRIB_VAL_ACTION_START_))
      start_task(node);
    else if (action.equals(_ATTRIB_VAL_ACTION_END_))
      end_task(node);
    else if (action.equals(_ATTRIB_VAL_ACTION_QUERY_))
      query_task(node);
    else if (action.equals(_ATTRIB_VAL_ACTION_CHANGE_))
      change_task(node);
    else badAttribute(_ATTRIB_ACTION_, action); }

  /**
   * Accepts the attributes CronService lists as valid, since the same node is later handed to
   * setFromNode to configure the task.
   */
  protected
  void
  start_task(Node node)
  { if (check_attributes(node, CronService._VALID_NODE_ATTRIBUTES_LIST_))
      return;
    // get either registers a new task, replaces a terminated one with a copy built from it, or
    // reports the name as already in use and returns null.
    CronService task = get();
    if (task != null)
    { if (task.setFromNode(node))
        task.start();
      else
	{ saveStatus(STATUS_FAILED_OP, "Failed to parse task parameters for \""
                             +tname+"\"; task thread not created.");
	  // Removing the entry frees the name for a later start; if the failed task had replaced a
	  // terminated one, that entry is gone too, so later end or get nodes report an unknown name.
	  synchronized (TaskMap)
	  { TaskMap.remove(tname); } } } }

  /**
   * With a null list only action and name are accepted here; find reports an unknown name and
   * returns null, so ending a missing task does nothing beyond that report.
   */
  protected
  void
  end_task(Node node)
  { if (check_attributes(node, null))
      return;
    CronService task = find();
    if (task != null)
      task.terminate(); }

  /**
   * Each optional attribute's value is a symbol name, and only the attributes present produce
   * symbols; for example next="t" alone creates just a date symbol t holding getNextTrigger().
   */
  protected
  void
  query_task(Node node)
  { if (check_attributes(node, _VALID_QUERY_ATTRIBUTES_LIST_))
      return;
    CronService task = find();
    if (task != null)
    { String sym_name = XMLSupport.GetAttribute(node, _ATTRIB_NEXT_);
      if (sym_name != null)
        newDateSymbol(sym_name, task.getNextTrigger());
      sym_name = XMLSupport.GetAttribute(node, _ATTRIB_COUNT_);
      if (sym_name != null)
        newLongSymbol(sym_name, task.getTriggers());
      sym_name = XMLSupport.GetAttribute(node, _ATTRIB_DAEMON_);
      if (sym_name != null)
        newLogicalSymbol(sym_name, task.isDaemon());
      sym_name = XMLSupport.GetAttribute(node, _ATTRIB_PRIORITY_);
      // Priority is published as a long symbol although it is set as an int.
      if (sym_name != null)
        newLongSymbol(sym_name, task.getPriority());
      sym_name = XMLSupport.GetAttribute(node, _ATTRIB_SUSPEND_);
      if (sym_name != null)
        newLogicalSymbol(sym_name, task.isSuspended());
      sym_name = XMLSupport.GetAttribute(node, _ATTRIB_TERMINATED_);
      if (sym_name != null)
        newLogicalSymbol(sym_name, task.terminated()); } }

  protected
  void
  change_task(Node node)
  { if (check_attributes(node, _VALID_CHANGE_ATTRIBUTES_LIST_))
      return;
    CronService task = find();
    if (task != null)
    { String new_value = XMLSupport.GetAttribute(node, _ATTRIB_PRIORITY_);
      // Priority and suspend are applied independently: a bad priority is reported but does not
      // stop the suspend change below.
      if (new_value != null)
      { try
        { int new_priority = Utilities.ParseInteger(new_value, 1, 10);
          task.setPriority(new_priority); }
        catch (Throwable t)
        { badAttribute(_ATTRIB_PRIORITY_, new_value); } }
      new_value = XMLSupport.GetAttribute(node, _ATTRIB_SUSPEND_);
      if (new_value != null)
      { try
        { task.setSuspended(Utilities.parseBoolean(new_value)); }
        catch (Throwable t)
        { badAttribute(_ATTRIB_SUSPEND_, new_value); } } } }

  /**
   * att_list must be set before traverseNodeAttributes runs, because this class's hasNodeAttribute
   * override reads it; a nonzero result tells the caller to stop.
   */
  protected
  boolean
  check_attributes(Node node, String[] valid_list)
  { att_list = valid_list;
    return (traverseNodeAttributes(node) != 0); }

  /**
   * Returns 0 for required names and for names in att_list; any other name gets the base class's
   * answer. Example for a get node: "next" returns 0 here, while "foo" goes to
   * super.hasNodeAttribute.
   */
  protected
  int
  hasNodeAttribute(Node node, String name, String value)
  { int ret_val = 0;
    boolean not_found = true;
    for (int i = 0; i < _REQUIRED_ATTRIBUTES_LIST_.length; i++)
    { if (name.equals(_REQUIRED_ATTRIBUTES_LIST_[i]))
      { not_found = false;
        break; } }
    if (not_found && (att_list != null))
    { for (int i = 0; i < att_list.length; i++)
      { if (name.equals(att_list[i]))
        { not_found = false;
          break; } } }
    if (not_found)
      ret_val = super.hasNodeAttribute(node, name, value);
    return ret_val; }

  /**
   * Looks up without creating; an unknown name is reported and null returned.
   */
  protected
  CronService
  find()
  { return get(false); }

  protected
  CronService
  get()
  { return get(true); }

  /**
   * There are four cases under the lock. Absent with create makes and stores a new task. Absent
   * without create reports a bad name and returns null. Present with create is replaced by new
   * CronService(old) only if it has terminated; otherwise the duplicate name is reported and null
   * returned. Present without create returns the existing task.
   */
  protected
  CronService
  get(boolean create)
  { synchronized (TaskMap)
    { CronService ret_val = (CronService)TaskMap.get(tname);
      if (ret_val == null)
      { if (create)
          { ret_val = new CronService(tname);
            TaskMap.put(tname, ret_val); }
        else badAttribute(_ATTRIB_NAME_, tname); }
      else if (create)
      { if (ret_val.terminated())
        { ret_val = new CronService(ret_val);
          TaskMap.put(tname, ret_val); }
        else
          { badAttribute(_ATTRIB_NAME_, tname);
            ret_val = null; } }
      return ret_val; } }
}
