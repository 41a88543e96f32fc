/*
 * Polls a configuration file on a daemon thread and, when the file's identity, readability,
 * timestamp or size changes, parses it as XML and hands the resulting init node to an
 * XMLConfigPathTarget. The target supplies the path and the poll interval again on every cycle,
 * and a null path ends the thread. The first poll only records a baseline, and a detected change
 * stays pending until a reload succeeds. Parsing goes through an XMLPreprocessor that is built on
 * first use with whatever Properties were set by then.
 */
package com.lorsalix.util;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The path monitor, well, monitors a Path for changes.
 * <p>
 * It will monitor the given path, and issue a callback on
 * the target object in case changes in the path are noticed.
 */

public class XMLConfigPathMonitor extends LoggerThread
{
  static final public String version_string =
    "$Id: XMLConfigPathMonitor.java,v 1.6 2008/11/18 16:27:40 rroe Exp $";

  /**
   * Field name accepted, case-insensitively, by thread_status; the same constant string also
   * serves as the lock guarding DefaultThreadCounter.
   */
  static final public String ThStFieldReloads = "reloads";

  /** Minimum wait time allowed for path monitor. */
  static final public long MinimumWaitTime = 30000;

  /** Counter used to generate thread names, when none are provided. */

  private static long DefaultThreadCounter = 0;

  protected XMLConfigPathTarget    target;
  protected XMLPreprocessor        xml_pp;
  protected Properties             props = null;

  /**
   * State from the previous poll, compared with the current file to detect a change; prior stays
   * null until the first poll completes.
   */
  protected File                   prior = null;
  protected boolean                pChanged = false;
  protected boolean                pCanRead;
  protected long                   pModified;
  protected long                   pLength;
  protected long                   reloads = 0;

  /**
   * The generated part "XMLConfigPathMonitor:T<n>" is made, advancing the counter, only when no
   * name is given or prefix is set. With the counter at 0, name "cfg" and prefix true give
   * "XMLConfigPathMonitor:T0:cfg"; a null name gives "XMLConfigPathMonitor:T0" plus ":" and the
   * target's class name when target is non-null; "cfg" with prefix false stays "cfg".
   */
  public static final String DefaultThreadName
    ( XMLConfigPathTarget target,
      String              thread_name,
      boolean             prefix)

  { String gen_name = null;

    if ((thread_name == null) || prefix)
     { synchronized (XMLConfigPathMonitor.ThStFieldReloads)
        { gen_name =
           "XMLConfigPathMonitor:T" +
           XMLConfigPathMonitor.DefaultThreadCounter++;
        }
     }

    String ret_val = thread_name;

    if (ret_val == null)
     { ret_val = gen_name;
       if (target != null)
        ret_val = ret_val + ":" + target.getClass().getName();
     }

    else

    if (prefix)
     ret_val = gen_name + ":" + thread_name;

    return(ret_val);
  }

  public XMLConfigPathMonitor

    ( XMLConfigPathTarget target)

  { this(target, null, true, true);}

  public XMLConfigPathMonitor

    ( XMLConfigPathTarget target,
      String              thread_name)

  { this(target, thread_name, true, true);}

  public XMLConfigPathMonitor

    ( XMLConfigPathTarget target,
      String              thread_name,
      boolean             prefix)

  { this(target, thread_name, prefix, true);}

  public XMLConfigPathMonitor

    ( XMLConfigPathTarget target,
      String              thread_name,
      boolean             prefix,
      boolean             auto_start)

  { super(DefaultThreadName(target, thread_name, prefix));

    this.target = target;
    this.xml_pp = null;

    setDaemon(true);

    if (auto_start)
     start();
  }

  public void setProps

    ( Properties props)

  { this.props = props;}

  public void setConfigParser

    ( XMLPreprocessor xml_pp)

  { this.xml_pp = xml_pp;}

  /**
   * Built once, so props set after this first call never reach the parser.
   */
  public XMLPreprocessor getConfigParser

    ()

  { if (this.xml_pp == null)
     { Logger.LogInformative
        (this, "Creating new XML configuration parser for ", this.target);

       this.xml_pp = new XMLFileGenerator();
       this.xml_pp.parse_setup(null, this.props);
     }

    return(this.xml_pp);
  }

  public Object thread_status

    ( String field)

  { Object retVal = null;

    if (field.equalsIgnoreCase(ThStFieldReloads))
     retVal = new Long(this.reloads);

    else

     retVal = super.thread_status(field);

    return(retVal);
  }

  public void run

    ()

  { Logger.LogInformative(this, "Starting XML path monitor on ", this.target);

    while (this.target != null)
     { long wait_time = this.target.getConfigPathWait();
       // A target asking for 5000 ms is still polled only every 30000 ms.
       if (wait_time < MinimumWaitTime)
        wait_time = MinimumWaitTime;

       nothrow_wait(wait_time);

       String path = this.target.getConfigPath();
       if (path == null)
        break;

       File path_file = new File(path);
       boolean readable = path_file.canRead();
       long modified = path_file.lastModified();
       long length = path_file.length();

       // Skipped on the first pass, so a file already present at start is not loaded here.
       // pChanged is ORed so a change seen while the file was unreadable, or one whose reload
       // failed, stays pending until a reload succeeds.
       if (this.prior != null)
        { this.pChanged =
            (this.pChanged ||
             (!this.prior.equals(path_file)) ||
             (this.pCanRead != readable) ||
             (this.pModified != modified) ||
             (this.pLength != length));

          if (this.pChanged && readable)
           { if (reload(path))
              { this.pChanged = false;
                this.reloads += 1;
                Logger.LogResource
                 (this,
                  "XML reload path " + path + " on ",
                  this.target);
              }

             else

              Logger.LogWarning
               (this,
                "XML reload path " + path + " failure on ",
                this.target);
           }
        }

       this.prior = path_file;
       this.pCanRead = readable;
       this.pModified = modified;
       this.pLength = length;
     }

    Logger.LogInformative
     (this, "Terminating XML path monitor on ", this.target);
  }

  protected boolean reload

    ( String path)

  { boolean ret_val = false;

    try

     { XMLPreprocessor parser = getConfigParser();
       if ((parser != null) && parser.parse(path))
        { Node init_node = this.xml_pp.getRootNode();
          if (init_node != null)
           { NodeList nl = init_node.getChildNodes();
             // A root with exactly one child passes that child to the target; otherwise the root
             // itself is passed after a warning.
             if (nl.getLength() == 1)
              init_node = nl.item(0);

             else

              Logger.LogWarning
               (this,
                "Root node in " + path +
                " does not have exactly one child: ",
                init_node);
           }
          if (init_node != null)
           { Logger.LogTrivial
              (this, "reload(" + path + "): ", init_node);
             this.target.processInitNode(init_node);
             ret_val = true;
           }
        }
     }

    catch (java.lang.Throwable t)

     { Logger.LogWarning(t);
       // Any failure, including one thrown by processInitNode, reports false, so the change stays
       // pending for the next poll.
       ret_val = false;
     }

    return(ret_val);
  }
}
