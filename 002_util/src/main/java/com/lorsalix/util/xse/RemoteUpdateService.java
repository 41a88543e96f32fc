/*
 * Runs one update action, picked by the node's action attribute, against update targets under a
 * directory through UpdateTarget, and reports results as the node status and optional symbols. The
 * constructor first reads attributes into fields through the hasNodeAttribute override, so those
 * fields are the shared input for every action. _initialize then sends control to a single action
 * method. The find, installAll, checkAll and updateAll actions fall back to the user's home
 * directory, while check, update and install need dir. The static CheckAllForUpdates and
 * FindCandidates overloads work without an instance; log receives failures and, when it is an
 * XSEBaseClass, the failed status.
 */
package com.lorsalix.util.xse;

import com.lorsalix.util.Logger;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.net.SocksProxyEnabler;
import com.lorsalix.util.update.UpdateTarget;

import java.io.File;
import java.util.Vector;

/**
 *	The remote update service built on com.lorsalix.util.update.UpdateTarget.
 */

public class RemoteUpdateService
	extends XSEBaseClass
{
	public static final String version_string = "$Id: RemoteUpdateService.java,v 1.8 2008/11/09 18:39:19 devuser Exp $";

	/**
	 * Attribute names matched in hasNodeAttribute; any other name is passed to the superclass.
	 */
	private static final String _ATTRIB_ACTION_		= "action";
	private static final String _ATTRIB_COUNT_		= "count";
	private static final String _ATTRIB_DIRECTORY_	= "dir";
	private static final String _ATTRIB_LIST_		= "list";
	private static final String _ATTRIB_PROXY_		= "proxy";
	private static final String _ATTRIB_WAIT_FOR_LOCK_	= "waitForLock";
	
	/**
	 * Accepted values of the action attribute; any other value is reported through badAttribute.
	 */
	private static final String _ATTRIB_VAL_ACTION_FIND_		= "find";
	private static final String _ATTRIB_VAL_ACTION_CHECK_		= "check";
	private static final String _ATTRIB_VAL_ACTION_CHECK_ALL_	= "checkAll";
	private static final String _ATTRIB_VAL_ACTION_UPDATE_		= "update";
	private static final String _ATTRIB_VAL_ACTION_UPDATE_ALL_	= "updateAll";
	private static final String _ATTRIB_VAL_ACTION_INSTALL_		= "install";
	private static final String _ATTRIB_VAL_ACTION_INSTALL_ALL_	= "installAll";
	
	/**
	 * Set only while attributes are traversed, so each stays null or false when its attribute is
	 * absent; count and list_sym hold names of symbols to create, not values.
	 */
	private String					action = null;
	private String					count = null;
	private String					directory = null;
	private String					list_sym = null;
	private SocksProxyEnabler			proxy = null;
	private boolean					waitForLock = false;
	
	/**
	 * All work happens during construction: any Throwable from attribute parsing or the chosen
	 * action becomes a failed status instead of propagating.
	 */
	public RemoteUpdateService(org.w3c.dom.Node dom_node)
	{
		try
		{
			_initialize(dom_node);
		}

		catch (Throwable x)
		{
			saveStatus(	STATUS_FAILED_OP,
					"Unexpected RemoteUpdateService failure: " + x);
		}
	}
	
	/**
	 * A nonzero result from attribute traversal means an attribute was rejected and its status
	 * already saved, so no action runs.
	 */
	private void
	_initialize(org.w3c.dom.Node dom_node)
	{
		//	Unmarshall node attributes.
		if (traverseNodeAttributes(dom_node) != 0) return;
		
		//	Check the action setting. 
		if (action == null)
		{
			missingAttribute(_ATTRIB_ACTION_);
			return;
		}
		else if (action.equals(_ATTRIB_VAL_ACTION_CHECK_))
			check_for_update(false);
		else if (action.equals(_ATTRIB_VAL_ACTION_CHECK_ALL_))
			check_all_for_updates(false);
		else if (action.equals(_ATTRIB_VAL_ACTION_FIND_))
		{
			// The assignment inside the condition makes the home directory the default root for
			// find.
			if (directory == null
				&& (directory = System.getProperty("user.home")) == null)
				//	Can't happen.
			{
				missingAttribute(_ATTRIB_DIRECTORY_);
				return;
			}
			
			// Passing this lets a failed search save a failed status on this node; targets is then
			// null.
			File[] targets = FindCandidates(
							directory,
							action,
							this);
			Vector temp_list = new Vector();
			if (targets != null)
			{
				// A candidate is kept only if an UpdateTarget can be built from it; a throw is
				// logged as a warning and the candidate is dropped.
				for (int i = 0; i < targets.length; i++)
					try
					{
						//	Keep only candidates that form a valid target.
						new UpdateTarget(targets[i]);
						temp_list.add(targets[i]);
					}
					
					catch (Throwable x)
					{
						Logger.LogWarning(this, x);
					}
			
				// The ok status is saved only when the search itself succeeded, so a failure saved
				// by FindCandidates is not overwritten.
				saveStatus(saxs_ok);
			}
			
			// Symbols are created even when nothing was found: list becomes an empty array and
			// count becomes 0. Example: three candidates with one invalid give a two-element list
			// and count 2.
			String[] candidates = new String[temp_list.size()];
			for (int i = 0; i < temp_list.size(); i++)
				candidates[i] = temp_list.get(i).toString();

			if (list_sym != null)
				newArraySymbol(list_sym, candidates);
			if (count != null)
				newIntegerSymbol(count, temp_list.size());
		}
		else if (action.equals(_ATTRIB_VAL_ACTION_INSTALL_))
			install();
		else if (action.equals(_ATTRIB_VAL_ACTION_INSTALL_ALL_))
			install_all();
		else if (action.equals(_ATTRIB_VAL_ACTION_UPDATE_))
			check_for_update(true);
		else if (action.equals(_ATTRIB_VAL_ACTION_UPDATE_ALL_))
			check_all_for_updates(true);
		else
			badAttribute(_ATTRIB_ACTION_, action);
	}

	protected int
	hasNodeAttribute(	org.w3c.dom.Node dom_node,
				String tag,
				String value)
	{
		int ret_val = 0;
		// Returns 0 when the value is accepted; a nonzero value comes from badAttribute or the
		// superclass.
		if (tag.equals(_ATTRIB_ACTION_))
			action = value;
		else if (tag.equals(_ATTRIB_COUNT_))
			count = value;
		else if (tag.equals(_ATTRIB_DIRECTORY_))
			directory = value;
		else if (tag.equals(_ATTRIB_LIST_))
			list_sym = value;
		else if (tag.equals(_ATTRIB_PROXY_))
		{
			// A blank proxy value leaves proxy null, so no proxy is enabled later.
			if (value == null || value.trim().equals("")) return ret_val;
			
			proxy = SocksProxyEnabler.ParseProxyParams(value, this);
			if (proxy == null)
				ret_val = badAttribute(_ATTRIB_PROXY_, value);
		}
		else if (tag.equals(_ATTRIB_WAIT_FOR_LOCK_))
		{
			try
			{
				// A value that cannot be parsed is reported as a bad attribute rather than treated
				// as false.
				waitForLock = Utilities.parseBoolean(value);
			}

			catch (Throwable t)
			{
				ret_val = badAttribute(tag, value);
			}
		}
		else
			ret_val = super.hasNodeAttribute(dom_node, tag, value);
		return ret_val;
	}

	/////////////////////////////////////////////////
	//
	//	These non-overriding methods offer convenient
	//	access to the methods offered by
	//	com.lorsalix.util.update.UpdateTarget.
	//
	/////////////////////////////////////////////////

	protected void
	install()
	{
		//	Check the dir setting.
		if (directory == null)
		{
			missingAttribute(_ATTRIB_DIRECTORY_);
			return;
		}
		
		UpdateTarget _target = null;
		int num = -1;
		
		try
		{
			_target = new UpdateTarget(directory);
		}
		
		catch (Throwable x)
		{
			Logger.LogInformative(this, x);
			badAttribute(_ATTRIB_DIRECTORY_, directory);
			return;
		}
		
		// On success the install count goes to the count symbol; a throw saves a failed status
		// naming the action and directory and skips the ok status.
		try
		{
			num = _target.installComponents(waitForLock);
		}
		
		catch (Throwable x)
		{
			Logger.LogInformative(this, x);
			saveStatus(
					STATUS_FAILED_OP,
					action + " on " + directory + " failed: " + x);
			return;
		}			

		if (count != null)
			newIntegerSymbol(count, num);
		
		saveStatus(	saxs_ok);
	}
	
	protected void
	install_all()
	{
		//	Check the dir setting. Use the home directory as the
		//	default dir.
		if (directory == null
			&& (directory = System.getProperty("user.home")) == null)
			//	Can't happen.
		{
			missingAttribute(_ATTRIB_DIRECTORY_);
			return;
		}

		UpdateTarget[] targets = UpdateTarget.getAllTargets(directory);
		int result = 0;
		String nonInstalledMsg = "incomplete target(s):";
		String errorMsg = "failed target(s):";
		String targetPath;

		if (targets != null)
		{
			// result counts targets whose install returned a positive number until any target
			// fails; once it is -1, neither branch changes it. Example: returns 2, 0, 3 give
			// result 2 with both paths listed as incomplete; returns 2, -1, 3 give -1.
			for (int i = 0; i < targets.length; i++)
			{
				targetPath = targets[i].getTargetDir().getPath();
				try
				{
					int num = targets[i].installComponents(waitForLock);
					if (num > 0 && result >= 0)
					{
						result ++;
						nonInstalledMsg += " " + targetPath;
					}
					else if (num < 0)
					{
						result = -1;
						errorMsg += " " + targetPath;
					}
				}
				catch (Throwable x)
				{
					result = -1;
					errorMsg += " " + targetPath + " (" + x + ")";
					Logger.LogError(this, action + " on " + targetPath
							+ " failed: " + x);
				}
			}
		}

		// Zero reports how many targets were processed, a positive result saves ok with the
		// incomplete list, and a negative one saves a failed status with the failed list; count
		// receives result in every case.
		if (result == 0)
		{
			saveStatus(saxs_ok,
					(targets == null ? 0 : targets.length) + " target(s) processed");
		}
		else if (result > 0)
		{
			saveStatus(saxs_ok, nonInstalledMsg);
		}
		else
		{
			saveStatus(	STATUS_FAILED_OP, errorMsg);
		}
		
		if (count != null)
			newIntegerSymbol(count, result);
	}
	
	protected void
	check_for_update(boolean apply)
	{
		//	Check the dir setting.
		if (directory == null)
		{
			missingAttribute(_ATTRIB_DIRECTORY_);
			return;
		}

		//	Turn on proxy.
		try
		{
			// A failure to enable the proxy is only logged, and the check goes on without it.
			if (proxy != null) proxy.enable();
		}
		
		catch (Throwable x)
		{
			Logger.LogWarning(this, x);
		}
		
		// The finally disables the proxy on every way out of this try, including the early
		// returns, which also skip the final ok status.
		try
		{
			UpdateTarget _target = null;
			int num = 0;
			
			try
			{
				_target = new UpdateTarget(directory);
			}
			
			catch (Throwable x)
			{
				Logger.LogInformative(this, x);
				badAttribute(_ATTRIB_DIRECTORY_, directory);
				return;
			}
			
			try
			{
				if (apply)
					num = _target.checkAndApplyUpdates(waitForLock);
				else
					num = _target.checkForUpdates(waitForLock);
			}
			
			catch (Throwable x)
			{
				Logger.LogInformative(this, x);
				saveStatus(
						STATUS_FAILED_OP,
						action + " on " + directory + " failed: " + x);
				return;
			}			
			
			if (count != null)
				newIntegerSymbol(count, num);
		}
		
		finally
		{
			try
			{
				if (proxy != null) proxy.disable();
			}
			
			catch (Throwable x)
			{
				Logger.LogWarning(x);
			}
		}
		
		// Reached only when the target was built and the check did not throw.
		saveStatus(	saxs_ok);
	}
	
	protected void
	check_all_for_updates(boolean apply)
	{
		//	Check the dir setting. Use the home directory as the
		//	default dir.
		if (directory == null
			&& (directory = System.getProperty("user.home")) == null)
			//	Can't happen.
		{
			missingAttribute(_ATTRIB_DIRECTORY_);
			return;
		}
		
		// The ok status is saved first so that any failure the static helper saves on this
		// instance replaces it.
		saveStatus(	saxs_ok);
		int num = CheckAllForUpdates(
							directory,
							apply,
							waitForLock,
							proxy,
							this);
		if (count != null)
			newIntegerSymbol(count, num);
	}
	
	/////////////////////////////////////////////////
	//
	//	These static methods offer convenient access
	//	to complex behaviors offered by the
	//	com.lorsalix.util.update.UpdateTarget class and
	//	by this class.
	//
	/////////////////////////////////////////////////

	public static int
	CheckAllForUpdates(	String root_dir,
				boolean apply)
	{
		// Short form with no lock wait, no proxy and no log.
		return	CheckAllForUpdates(root_dir, apply, false, null);
	}
	
	public static int
	CheckAllForUpdates(	String root_dir,
				boolean apply,
				boolean wait_for_lock,
				Object log)
	{
		//	Failures are logged to log and, when log is an
		//	XSEBaseClass, also saved as its status.
		String action = apply ? _ATTRIB_VAL_ACTION_UPDATE_ALL_ : _ATTRIB_VAL_ACTION_CHECK_ALL_;
		// num sums the per-target results; num_targets counts only targets that could be built,
		// whether or not their check then failed.
		int num = 0;
		int num_targets = 0;
		File[] targets = FindCandidates(root_dir, action, log);

		if (targets != null)
		{
			for (int i = 0; i < targets.length; i++)
			{
				UpdateTarget _target = null;
				
				try
				{
					_target = new UpdateTarget(targets[i]);
				}
				
				catch (Throwable x)
				{
					// A candidate that cannot become an UpdateTarget is logged and skipped, and it
					// does not count as a target.
					Logger.LogError(log, x);
					continue;
				}
				
				try
				{
					num_targets++;
					
					if (apply)
						num += _target.checkAndApplyUpdates(wait_for_lock);
					else
						num += _target.checkForUpdates(wait_for_lock);
				}
				
				catch (Throwable x)
				{
					// A failing target adds nothing to num and does not stop the remaining
					// targets.
					String message = action + " on " + targets[i] + " failed: " + x;
					Logger.LogError(log, message);
					Logger.LogWarning(log, x);
					if (log != null
						&& log instanceof XSEBaseClass)
						((XSEBaseClass )log).
							saveStatus(	STATUS_FAILED_OP,
									message);
				}
			}
			// Example: three candidates that all fail construction leave num_targets at 0 and save
			// "No targets found." When targets is null, the search has already reported its own
			// failure.
			if (num_targets < 1
				&& log != null
				&& log instanceof XSEBaseClass)
				((XSEBaseClass )log).
				saveStatus(	STATUS_FAILED_OP,
						action + " on " + root_dir + " failed: No targets found.");
		}
		return num;
	}

	public static int
	CheckAllForUpdates(	String root_dir,
				boolean apply,
				boolean wait_for_lock,
				SocksProxyEnabler proxy,
				Object log)
	{
		int num = 0;
		
		try
		{
			if (proxy != null) proxy.enable();
		}
		
		catch (Throwable x)
		{
			Logger.LogWarning(log, x);
		}
		
		try
		{
			// Any throw from the search is only logged as a warning, leaving num at 0; the finally
			// disables the proxy in all cases.
			num = CheckAllForUpdates(
							root_dir,
							apply,
							wait_for_lock,
							log);
		}
		
		catch (Throwable x)
		{
			Logger.LogWarning(log, x);
		}
		
		finally
		{
			try
			{
				if (proxy != null) proxy.disable();
			}
			
			catch (Throwable x)
			{
				Logger.LogWarning(log, x);
			}
		}

		return num;
	}

	public static File[]
	FindCandidates(	String root_dir,
				String action,
				Object log)
	{
		//	Failures are logged to log and, when log is an
		//	XSEBaseClass, also saved as its status.
		File[] targets = null;

		try
		{
			// On a throw, targets stays null, and the message and the exception are both logged.
			targets = UpdateTarget.findCandidateTargets(root_dir);
		}
		
		catch (Throwable x)
		{
			String message = "FindCandidates for "
						+ action
						+ " on "
						+ root_dir
						+ " failed: "
						+ x;
			Logger.LogError(log, message);
			Logger.LogWarning(log, x);
			if (log != null
				&& log instanceof XSEBaseClass)
				((XSEBaseClass )log).
					saveStatus(STATUS_FAILED_OP, message);
		}
		
		return targets;
	}
}
