package com.lorsalix.util.net;

import com.lorsalix.util.ExecContext;
import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Network interface support and source-pooled list manager.
  * Simplify use of java.net.NetworkInterface, maintain an unduplicated list
  * of one or more sources of information about the system's configured
  * network interfaces, allow optional automatic list updates, and
  * locate "candidate" network interfaces for binding/handling.
  *
  * On systems with multiple network interfaces, the unrestricted use of
  * multi-cast network I/O via the wild-card "any" address can result in
  * multiple copies of any packet obtained on each interface being processed.
  * This class can be used to manage restriction of multi-cast communications
  * to only those system network interfaces on which you are interested in
  * handling indications.
  */
public class NetInterfaceSupport extends Logger {
    public static final String version_string =
      "$Id: NetInterfaceSupport.java,v 1.6 2009/10/28 22:21:15 jdoe Exp $";

    /** Interface type identifier for ethernet interfaces.
      * @see #getType()
      */
    public static final String IfTypeEthernet = "Ethernet";

    /** Interface type identifier for loopback interfaces.
      * @see #getType()
      */
    public static final String IfTypeLoopback = "Loopback";

    /** The default system-wide list of system network interfaces.
      */
    private static final Map InterfaceList = new Hashtable();

    private static File Cmd_ifconfig = null;
    private static File Cmd_ipconfig = null;
    private static File Cmd_getmac = null;


    /** Return the first IPv4 address bound to the given interface.
      * Some once-valid definitions of java.net.NetworkInterface may cause
      * this method to throw a java.lang.NoSuchMethodError.
      * @param net_if  the java.net.NetworkInterface to examine.
      * @return the java.net.InetAddress of the first Inet4Address entry
      *         found bound to the given network interface.
      * @see java.net.InetAddress
      * @see java.net.Inet4Address
      */
    public static InetAddress GetIPv4Address(NetworkInterface net_if) {
        InetAddress ip_addr = null;
        InetAddress ret_val = null;
        // Returns the first IPv4 address in enumeration order, or null when the interface has only
        // other address families.
        for (Enumeration iter = net_if.getInetAddresses();
             iter.hasMoreElements(); ) {
            ip_addr = (InetAddress)iter.nextElement();
            if ((ip_addr != null) && (ip_addr instanceof Inet4Address)) {
                ret_val = ip_addr;
                break;
            }
        }
        return ret_val;
    }

    /** Use ifconfig (or some other means) to get system interface data.
      * This method executes a system-present ifconfig program without
      * selected pulic or interface parameters to obtain system-wide
      * network interface detail.
      * @return a Vector of ExternalInterfaceData (where each entry contains
      *         detail from one execution).
      * @see #UpdateInterfaceList(boolean)
      */
    public static Vector GetSystemInterfaceData() {
        return GetSystemInterfaceData(new Date());
    }

    /** Use ifconfig (or some other means) to get system interface data.
      * This method executes a system-present ifconfig program without
      * selected pulic or interface parameters to obtain system-wide
      * network interface detail.
      * @param when  the Date when this interface query is expected to arrive.
      * @return a Vector of ExternalInterfaceData (where each entry contains
      *         detail from one execution).
      * @see #UpdateInterfaceList(boolean)
      */
    public static Vector GetSystemInterfaceData(Date when) {
        String[] output = null;
        Vector ret_val = null;

        // A found command is cached for later calls; one that is not found stays null and is
        // searched for again on the next call.
        if (Cmd_ifconfig == null)
            Cmd_ifconfig = ExecContext.FindCommand("ifconfig");
        if (Cmd_ifconfig != null) {
            String[] command = {Cmd_ifconfig.getAbsolutePath(), "-a"};
            Logger.LogTrivial("Executing command: " + command[0]);
            output = ExecContext.LineOutputCommand(command);
            if (output != null) {
                ret_val = new Vector();
                ret_val.add(new ExternalInterfaceData(Cmd_ifconfig,
                            command,output,when));
            }
        } //end if (Cmd_ifconfig != null)

        // The Windows programs are tried only when ifconfig is missing or produced no output.
        if (ret_val == null) {
            if (Cmd_ipconfig == null)
                Cmd_ipconfig = ExecContext.FindCommand("ipconfig.exe");
            if (Cmd_ipconfig != null) {
                String[] command = {Cmd_ipconfig.getAbsolutePath(), "/ALL"};
                Logger.LogTrivial("Executing command: " + command[0]);
                output = ExecContext.LineOutputCommand(command);
                if (output != null) {
                    ret_val = new Vector();
                    ret_val.add(new ExternalInterfaceData(Cmd_ipconfig,
                                command,output,when));
                }
            } //end if (Cmd_ipconfig != null)
            if (Cmd_getmac == null)
                Cmd_getmac = ExecContext.FindCommand("getmac.exe");
 
            if (Cmd_getmac != null) {
                String[] command =
                  {Cmd_getmac.getAbsolutePath(), "/V", "/FO", "CSV", "/NH"};
                Logger.LogTrivial("Executing command: " + command[0]);
                output = ExecContext.LineOutputCommand(command);
                if (output != null) {
                    // getmac output is kept even when ipconfig produced nothing, so the result may
                    // hold only getmac data. Null is returned when no program produced output.
                    if (ret_val == null)
                        ret_val = new Vector();
                    ret_val.add(new ExternalInterfaceData(Cmd_getmac,
                                command,output,when));
                }
            } //end if (Cmd_getmac != null)
        } //end if (ret_val == null)

        return ret_val;
    }

    /** Add a java.net.NetworkInterface discovered entry to the given system
      * network interfaces list. If an similarly-named or identically-addressed
      * entry already exists in the list, then that entry is updated (with a
      * link to the given interface added) rather than adding a new entry.
      * @param net_if  the java.net.NetworkInterface entry to add.
      * @param when    the Date when this interface query is expected to arrive.
      * @param list    the java.util.Map of system interfaces to consider.
      * @see #UpdateInterfaceList(boolean)
      */
    private static void AddEntryToList(NetworkInterface net_if,
                                       Date when, Map list) {
        String name = net_if.getName();
        // Look up by name first, aliases included, then by IPv4 address with "bad" addresses
        // included. This lets a java.net interface merge into an entry that an external program
        // named differently, such as by a Windows adapter title.
        NetInterfaceSupport entry = GetIfaceByName(name,list,true);
        if (entry == null) {
            InetAddress ipv4_addr = GetIPv4Address(net_if);
            if (ipv4_addr != null)
                entry = GetByInetAddress(ipv4_addr,list,true);
        }
        if (entry == null) {
            entry = new NetInterfaceSupport(name,net_if,when);
            list.put(name,entry);
        } else {
            entry.update(net_if,when);
        }
    }

    /** Add an external program output discovered entry to the given system
      * network interfaces list. If an identically-named entry already exists
      * in the list, then that entry is updated (with the data added) rather
      * than creating and adding a new entry.
      * @param name        the String name to give the interface.
      * @param entry_text  the Vector of interface text lines to add.
      * @param if_data     the external program data the text came from.
      * @param list        the java.util.Map of system interfaces to consider.
      * @see #UpdateInterfaceList(boolean)
      */
    private static void AddEntryToList(String name, Vector entry_text,
                                       ExternalInterfaceData if_data,
                                       Map list) {
        // Matches names exactly, without aliases or addresses, so getmac and ipconfig entries
        // merge only when their names are identical.
        NetInterfaceSupport entry = (NetInterfaceSupport)list.get(name);
        if (entry == null) {
            entry = new NetInterfaceSupport(name,entry_text,if_data);
            list.put(name,entry);
        } else {
            entry.update(entry_text,if_data);
        }
    }

    private static final Pattern UnixStartOfEntry
      = Pattern.compile("^([\\w:-]+)\\s+(.*)");

    private static final Pattern WindowsAdapter
      = Pattern.compile("^([\\w ]+?) adapter (.*):$");

    private static final Pattern GetMacLine
      = Pattern.compile("^\"(.*)\",\"(.*)\",\"(.*)\",\"(.*)\"$");

    public static final long OneDay = 24L * 60L * 60L * 1000L;
    /**
     * One hour: 86,400,000 / 24 = 3,600,000 ms.
     */
    public static final long DefaultIvalFixed = OneDay / 24L;
    public static final int DefaultIvalRandom = 0;

    /**
     * Returns null when the line does not start an entry for this program. Otherwise it returns
     * the entry name followed by the text lines that name contributes.
     */
    public static String[] FirstLineOfEntry(String one_line, Map list,
                                            ExternalInterfaceData if_data) {
        String[] ret_val = null;

        // The program is compared by reference with the cached command File. Only
        // ExternalInterfaceData built from these static fields is recognised; any other File
        // yields no header match.
        if (if_data.program == Cmd_ifconfig) {
            Matcher is_start = UnixStartOfEntry.matcher(one_line);
            // The name group allows colons and hyphens, so an alias name such as "eth0:1" or a
            // bridge such as "br-1a2b" is kept whole and only a trailing colon is removed: "eth0:"
            // becomes "eth0". Element 1 is the rest of the line and becomes the entry's first text
            // line.
            if (is_start.matches()) {
                ret_val = new String[2];
                String name = one_line.substring(is_start.start(1),
                                                 is_start.end(1));
                int last_char = name.length() - 1;
                if (name.charAt(last_char) == ':')
                    name = name.substring(0,last_char);
                ret_val[0] = name;
                ret_val[1] = one_line.substring(is_start.start(2),
                                                is_start.end(2));
            }
        } else if (if_data.program == Cmd_ipconfig) {
            // Element 0 is the adapter title and element 1 the leading type words: "Ethernet
            // adapter Local Area Connection:" gives {"Local Area Connection", "Ethernet"}, and
            // "Wireless LAN adapter Wi-Fi:" gives {"Wi-Fi", "Wireless LAN"}. The type becomes
            // text line 0, which scan_line_for_pararmeters takes as the interface type.
            Matcher is_start = WindowsAdapter.matcher(one_line);
            if (is_start.matches()) {
                ret_val = new String[2];
                ret_val[0] = one_line.substring(is_start.start(2),
                                                is_start.end(2));
                ret_val[1] = one_line.substring(is_start.start(1),
                                                is_start.end(1));
            }
        } else if (if_data.program == Cmd_getmac) {
            // Requires exactly four quoted, comma-separated fields. Element 0 names the entry and
            // elements 1 to 3 become its text, which update(Vector,ExternalInterfaceData) reads by
            // index.
            Matcher is_start = GetMacLine.matcher(one_line);
            if (is_start.matches()) {
                ret_val = new String[4];
                for (int i = 0; i < ret_val.length; i++) {
                    ret_val[i] = one_line.substring(is_start.start(i + 1),
                                                    is_start.end(i + 1));
                }
            }
        }

        return ret_val;
    }

    public static void ParseInterfaceData(Vector if_data_list, Map list) {
        if ((if_data_list != null) && (list != null)) {
            ExternalInterfaceData if_data = null;
            String[] test_name = null;
            String name = null;
            Vector entry_text = null;
            for (Iterator iter = if_data_list.iterator(); iter.hasNext(); ) {
                if_data = (ExternalInterfaceData)iter.next();
                if (if_data == null)
                    continue;
                name = null;
                entry_text = null;
                // Blank and null lines are skipped. Lines before the first header line have no
                // entry to join and are dropped.
                for (int i = 0; i < if_data.output.length; i++) {
                    Logger.LogTrivial("Parsing line: " + if_data.output[i]);
                    if ((if_data.output[i] != null)
                          && (if_data.output[i].trim().length() != 0)) {
                        test_name = FirstLineOfEntry(if_data.output[i],
                                                     list,if_data);
                        if (test_name != null) {
                            Logger.LogTrivial("First line found, name: "
                                              + test_name[0]);
                            // A new header closes the previous entry, which is added before the
                            // next one starts.
                            if (name != null)
                                AddEntryToList(name,entry_text,if_data,list);
                            name = test_name[0];
                            entry_text = new Vector();
                            for (int ii = 1; ii < test_name.length; ii++) {
                                if (test_name[ii] != null)
                                    entry_text.add(test_name[ii]);
                            } //end ++ii
                        } else if (entry_text != null) {
                            entry_text.add(if_data.output[i]);
                        }
                    } //end if (if_data.output[i]...
                } //end ++i

                // Flushes the last entry of this output, which no following header closes.
                if (name != null)
                    AddEntryToList(name,entry_text,if_data,list);
            } //end ++iter
        } //end if ((if_data_list != null) && (list != null))
    } //end ParseInterfaceData()

    /** Update (or populate) the system-wide list of network interfaces.
      * @param reset  a boolean which, if true, causes the list to be cleared
      *               prior to updating with new data.
      * @return the current interface list count.
      */
    public static int UpdateInterfaceList(boolean reset) {
        return UpdateInterfaceList(reset,InterfaceList);
    }

    /** Update (or populate) the given list of network interfaces.
      * @param reset  a boolean which, if true, causes the list to be cleared
      *               prior to updating with new data.
      * @param list   the java.util.Map of system interfaces to update.
      * @return the current interface list size (synchronized).
      */
    public static int UpdateInterfaceList(boolean reset, Map list) {
        int ret_val;
        // The whole refresh, including running the external programs, happens under the list lock.
        // Readers using the same lock see either the old contents or the finished new ones, never
        // a half-cleared list.
        synchronized (list) {
            if (reset) {
                list.clear();
            }
            // One Date object for the whole pass; reset relies on every source of this pass
            // sharing this exact instance.
            Date when = new Date();

            // External program output is parsed before the java.net interfaces are walked. The
            // java.net data then merges into entries the programs already named, and
            // update(NetworkInterface) only fills the IPv4 address when the programs left it null.
            Vector if_data = GetSystemInterfaceData(when);
            if (if_data != null)
                ParseInterfaceData(if_data,list);

            NetworkInterface net_if = null;
            try {
                for (Enumeration iter = NetworkInterface.getNetworkInterfaces();
                     iter.hasMoreElements(); ) {
                    net_if = (NetworkInterface)iter.nextElement();
                    if (net_if != null)
                        AddEntryToList(net_if,when,list);
                } //end ++iter
            } catch (Throwable t) {
                Logger.LogWarning("java.net.NetworkInterface."
                                  + "getNetworkInterfaces() tarversal error.");
                Logger.LogWarning(t);
            }

            ret_val = list.size();
        }
        return ret_val;
    }

    /** Return the number of entries in the system-present network interfaces
      * list.
      * @return the current list size (synchronized).
      */
    public static int NumIfaces() {
        int n_ifaces;
        synchronized (InterfaceList) {
            n_ifaces = InterfaceList.size();
        }
        return n_ifaces;
    }

    /** Return a list of the names of all system-present network interfaces.
      * @return the current interface names in the list (synchronized).
      */
    public static String[] IfaceNameList() {
        return IfaceNameList(InterfaceList);
    }

    /** Return a list of the names in the given network interfaces list.
      * If the list is null, this method returns null.
      * @return the current interface names in the given list (synchronized).
      */
    public static String[] IfaceNameList(Map list) {
        String[] names = null;
        if (list != null) {
            Iterator iter;
            synchronized (list) {
                // Copies the keys into a new array under the lock. The loop stops at whichever
                // runs out first, the array or the keys.
                names = new String[list.size()];
                iter = list.keySet().iterator();
                for (int i = 0;
                     (i < names.length) && iter.hasNext(); i++) {
                    names[i] = iter.next().toString();
                }
            }
        }
        return names;
    }

    /** Return the list entry corresponding to a given IPv4 address from the
      * global system-present network interfaces list.
      * @param addr  the java.net.InetAddress to look up.
      * @return the found list entry, or null.
      */
    public static NetInterfaceSupport GetByInetAddress(InetAddress addr) {
        return GetByInetAddress(addr,InterfaceList,false);
    }

    /** Return the list entry corresponding to a given IPv4 address from
      * the given network interfaces list.
      * @param addr  the java.net.InetAddress to look up.
      * @param list  the java.util.Map of system interfaces to look in.
      * @return the found list entry, or null.
      */
    public static NetInterfaceSupport GetByInetAddress(InetAddress addr,
                                                       Map list) {
        return GetByInetAddress(addr,list,false);
    }

    /** Return the list entry corresponding to a given IPv4 address from
      * the given network interfaces list.
      * @param addr  the java.net.InetAddress to look up.
      * @param list  the java.util.Map of system interfaces to look in.
      * @param include_bad  if true, also locate IPs flagged as "bad".
      * @return the found list entry, or null.
      */
    public static NetInterfaceSupport GetByInetAddress(InetAddress addr,
                                                    Map list,
                                                    boolean include_bad) {
        // Only IPv4 addresses can match. The public overloads pass false, so they skip entries
        // matched only by their bad address.
        NetInterfaceSupport ret_val = null;
        if ((addr != null) && (addr instanceof Inet4Address)
              && (list != null)) {
            synchronized (list) {
                NetInterfaceSupport net_if_entry = null;
                Iterator iter = list.values().iterator();
                while (iter.hasNext()) {
                    net_if_entry = (NetInterfaceSupport)iter.next();
                    if ((net_if_entry.if_ipv4_addr != null)
                          && (net_if_entry.if_ipv4_addr.equals(addr))) {
                        ret_val = net_if_entry;
                        break;
                    } else if (include_bad
                                 && (net_if_entry.if_bad_addr != null)
                                 && (net_if_entry.if_bad_addr.equals(addr))) {
                        ret_val = net_if_entry;
                        break;
                    }
                } //end while (iter.hasNext())
            } //end synchronized (list)
        } //end if ((addr != null)...
        return ret_val;
    }
     
    /** Return the list entry corresponding to the given name from the global
      * system-present network interfaces list.
      * If the interface entry is not found, this method returns null.
      * @return the found list entry with the given name, or null.
      * @param name  the String interface name to look up.
      */
    public static NetInterfaceSupport GetIfaceByName(String name) {
        return GetIfaceByName(name,InterfaceList,true);
    }

    /** Return the list entry corresponding to the given name from the
      * given network interfaces list.
      * If the interface entry is not found, this method returns null.
      * @return the found list entry with the given name, or null.
      * @param name  the String interface name to look up.
      * @param list  the java.util.Map of system interfaces to look in.
      */
    public static NetInterfaceSupport GetIfaceByName(String name, Map list) {
        return GetIfaceByName(name,list,true);
    }

    /** Return the list entry corresponding to the given name from the
      * given network interfaces list.
      * If the interface entry is not found, this method returns null.
      * @return the found list entry with the given name, or null.
      * @param name  the String interface name to look up.
      * @param list  the java.util.Map of system interfaces to look in.
      * @param check_aliases  a boolean which, if true, causes the interface
      *                       names list to be checked for matches.
      */
    public static NetInterfaceSupport GetIfaceByName(String name, Map list,
                                                     boolean check_aliases) {
        NetInterfaceSupport ret_val = null;
        if (list != null) {
            synchronized (list) {
                ret_val = (NetInterfaceSupport)list.get(name);
                if ((ret_val == null) && check_aliases) {
                    for (Iterator iter = list.values().iterator();
                         iter.hasNext(); ) {
                        NetInterfaceSupport entry
                          = (NetInterfaceSupport)iter.next();
                        if (entry.has_alias(name)) {
                            ret_val = entry;
                            break;
                        }
                    } //end ++iter
                } //end if ((ret_val == null) && check_aliases)
            }
        }
        return ret_val;
    }

    /** Get a full snapshot of the global system-present network interfaces
      * list.
      * @return an array of all entries in the list (synchronized).
      */
    public static NetInterfaceSupport[] GetIfaceData() {
        return GetIfaceData(InterfaceList);
    }

    /** Get a full snapshot of the given interfaces list.
      * @param list  the java.util.Map of system interfaces to return data
      *              from.
      */
    public static NetInterfaceSupport[] GetIfaceData(Map list) {
        NetInterfaceSupport[] ret_val = null;
        if (list != null) {
            synchronized (list) {
                // The array is new, but its elements are the live list entries.
                ret_val = new NetInterfaceSupport[list.size()];
                int i = 0;
                for (Iterator iter = list.values().iterator();
                     (i < ret_val.length) && iter.hasNext(); i++) {
                    ret_val[i] = (NetInterfaceSupport)iter.next();
                }
            }
        }
        return ret_val;
    }

    /** Get a full snapshot of the global system-present network interfaces
      * list as a Vector.
      * @return a Vector of all entries in the list (synchronized).
      */
    public static Vector GetIfaceVector() {
        return GetIfaceVector(InterfaceList);
    }

    /** Get a full snapshot of the given interfaces list as a Vector.
      * @param list  the java.util.Map of system interfaces to return data
      *              from.
      */
    public static Vector GetIfaceVector(Map list) {
        Vector ret_val = null;
        if (list != null) {
            synchronized (list) {
                ret_val = new Vector(list.values());
            }
        }
        return ret_val;
    }

    /** Get a snapshot of the best network interfaces in the global
      * system-present list as an array.
      * @param span_likely  a boolean which, if true, treats potential spanning
      *                     (non-specific) network interfaces as viable.
      * @return an array of all candidate entries in the list (synchronized).
      * @see #GetCandidateIfaceList(boolean)
      */
    public static NetInterfaceSupport[] GetCandidateIfaceData(
                                          boolean span_likely) {
        return GetCandidateIfaceData(span_likely,InterfaceList);
    }

    /** Get a snapshot of the best network interfaces in the given interfaces
      * list as an array.
      * @param span_likely  a boolean which, if true, treats potential spanning
      *                     (non-specific) network interfaces as viable.
      * @param list  the java.util.Map of system interfaces to return data
      *              from.
      */
    public static NetInterfaceSupport[] GetCandidateIfaceData(
                                          boolean span_likely, Map list) {
        NetInterfaceSupport[] ret_val = null;
        if (list != null) {
            // Asks for unconverted entries because the loop below unwraps each CandidateEntry
            // itself.
            Vector candidates
              = GetCandidateIfaceList(span_likely,list,false);
            ret_val = new NetInterfaceSupport[candidates.size()];
            int i = 0;
            for (Iterator iter = candidates.iterator();
                 (i < ret_val.length) && iter.hasNext(); i++) {
                ret_val[i] = ((CandidateEntry)iter.next()).candidate;
            }
        }
        return ret_val;
    }

    /** Get a snapshot of the best network interfaces in the global
      * system-present network interfaces list as a Vector.
      * @param span_likely  a boolean which, if true, treats potential spanning
      *                     (non-specific) network interfaces as viable.
      * @return a Vector of all candidate entries (synchronized).
      * @see #GetCandidateIfaceData(boolean)
      * @see #GetCandidateIfaceList(boolean,Map)
      */
    public static Vector GetCandidateIfaceList(boolean span_likely) {
        return GetCandidateIfaceList(span_likely,InterfaceList,true);
    }

    /** Get a snapshot of the best network interfaces in the given interfaces
      * list as a Vector.
      * @param span_likely  a boolean which, if true, treats potential spanning
      *                     (non-specific) network interfaces as viable.
      * @param list  the java.util.Map of system interfaces to return data
      *              from.
      */
    public static Vector GetCandidateIfaceList(boolean span_likely, Map list) {
        return GetCandidateIfaceList(span_likely,list,true);
    }

    /** Get a snapshot of the best network interfaces in the given interfaces
      * list as a Vector.
      * @param span_likely  a boolean which, if true, treats potential spanning
      *                     (non-specific) network interfaces as viable.
      * @param list  the java.util.Map of system interfaces to return data
      *              from.
      * @param convert  if true, the created list of candidates is converted
      *                 into a list of NetInterfaceSupport instead of
      *                 CandidateEntry
      */
    public static Vector GetCandidateIfaceList(boolean span_likely,
                                               Map list,
                                               boolean convert) {
        Vector candidates = new Vector();
        // The list must not be null here, unlike in the other list accessors, which return null
        // for it.
        synchronized (list) {
            NetInterfaceSupport candidate;
            int score;
            CandidateEntry entry;
            CandidateEntry in_list;
            for (Iterator iter = list.values().iterator(); iter.hasNext(); ) {
                candidate = (NetInterfaceSupport)iter.next();
                score = candidate.getCandidateScore(span_likely);
                if (score < 0)
                    continue;
                entry = new CandidateEntry(score,candidate);
                // Insertion keeps the vector sorted by score, highest first. A new entry goes
                // after existing ones of equal score, so ties keep the map's iteration order.
                for (int i = 0; i < candidates.size(); i++) {
                    in_list = (CandidateEntry)candidates.get(i);
                    if (in_list.score < entry.score) {
                        candidates.insertElementAt(entry,i);
                        entry = null;
                        break;
                    }
                }
                if (entry != null)
                    candidates.add(entry);
            } //end ++iter
        }

        // Replaces each CandidateEntry in place. The returned Vector holds NetInterfaceSupport
        // objects when convert is true and CandidateEntry objects otherwise.
        if (convert) {
            CandidateEntry in_list = null;
            for (int i = 0; i < candidates.size(); i++) {
                in_list = (CandidateEntry)candidates.get(i);
                candidates.set(i,in_list.candidate);
            } //end ++i
        } //end if (convert)

        return candidates;
    } //end GetCandidateIfaceList()

    /** Get a string suitable for assignment to a HOME_NET
      * parameter. This method scans the global system-present interface list
      * and returns the one or more CIDR-formatted descriptions of the best
      * candidates for narrowly focused use.
      * If no interface data is present, this method returns null.
      */
    public static String HomeNet() {
        return HomeNet(InterfaceList);
    }

    /** Get a string suitable for assignment to a HOME_NET
      * parameter. This method scans the global system-present interface list
      * and returns the one or more CIDR-formatted descriptions of the best
      * candidates for narrowly focused use.
      * If no interface data is present, this method returns null.
      * @param list  the java.util.Map of system interfaces to search for
      *              the home network.
      */
    public static String HomeNet(Map list) {
        String ret_val = null;
        if (list != null) {
            synchronized (list) {
                String hnet;
                NetInterfaceSupport candidate;
                for (Iterator iter = list.values().iterator();
                     iter.hasNext(); ) {
                    candidate = (NetInterfaceSupport)iter.next();
                    hnet = candidate.getHomeNet();
                    if (hnet != null) {
                        if (ret_val == null) {
                            ret_val = hnet;
                        } else {
                            ret_val = ret_val + "," + hnet;
                        }
                    } //end if (hnet != null)
                } //end ++iter
            }
        } //end if (list != null)
        return ret_val;
    } //end HomeNet()

    private static UpdateThread GlobalListThread = null;

    private static long UpdateThreadCount = 0L;

    /** Returns the current InterfaceList update thread count.
      * Namely, how many times the UpdateInterfaceList method has been called
      * by the global update thread.
      * @return the cumulative count of interface list updates.
      */
    public static long GetUpdateThreadCount() {
        return UpdateThreadCount;
    }

    /** Create (or update) a thread which periodically updates the system-wide
      * list of network interfaces at default intervals.
      * @param list_reset  a booleam which, if true, causes the
      *                    interface list to be cleared (rather than
      *                    updated with historical data).
      * @see #UpdateThread
      * @see #KillUpdateThread
      * @see #SetUpdateThread(boolean,long,int)
      */
    public static void SetUpdateThread(boolean list_reset) {
        SetUpdateThread(list_reset,DefaultIvalFixed,DefaultIvalRandom);
    }

    /** Create (or update) a thread which periodically updates the system-wide
      * list of network interfaces.
      * @param list_reset  a booleam which, if true, causes the
      *                    interface list to be cleared (rather than
      *                    updated with historical data).
      * @param ival_fixed  a minimum (fixed) time in milliseconds between
      *                    updates of the interface list.
      * @param ival_random a maximum (random) time in milliseconds to add
      *                    to the fixed interval (negative values disable
      *                    random updates).
      * @see #UpdateThread
      * @see #KillUpdateThread
      * @see #SetUpdateThread(boolean)
      */
    public static void SetUpdateThread(boolean list_reset,
                                       long ival_fixed, int ival_random) {
        SetUpdateThread(list_reset,ival_fixed,ival_random,true,Thread.NORM_PRIORITY);
    }

    /** Create (or update) a thread which periodically updates the system-wide
      * list of network interfaces.
      * @param list_reset  a booleam which, if true, causes the
      *                    interface list to be cleared (rather than
      *                    updated with historical data).
      * @param ival_fixed  a minimum (fixed) time in milliseconds between
      *                    updates of the interface list.
      * @param ival_random a maximum (random) time in milliseconds to add
      *                    to the fixed interval (negative values disable
      *                    random updates).
      * @param isDaemon   the Java boolean daemon thread flag.
      * @param priority   the Java thread priority.
      * @see #UpdateThread
      * @see #KillUpdateThread
      * @see #SetUpdateThread(boolean)
      */
    public static void SetUpdateThread(boolean list_reset,
                                       long ival_fixed, int ival_random,
                                       boolean isDaemon, int priority) {
        // version_string serves as the lock guarding GlobalListThread; KillUpdateThread takes the
        // same lock.
        synchronized (version_string) {
            // Both intervals zero or negative means no updates, so any running thread is stopped.
            if ((ival_fixed <= 0)
                  && (ival_random <= 0)) {
                KillUpdateThread();
            } else if (GlobalListThread != null) {
                GlobalListThread.set(list_reset,ival_fixed,ival_random,
                                     isDaemon,priority);
            } else {
                GlobalListThread = new UpdateThread(InterfaceList,
                                                    list_reset,
                                                    ival_fixed,ival_random,
                                                    isDaemon,priority);
            }
        }
    } //end SetUpdateThread()

    /** Terminate the system-wide list-updating thread.
      * @see #UpdateThread
      * @see #SetUpdateThread(boolean,long,int)
      */
    public static void KillUpdateThread() {
        synchronized (version_string) {
            if (GlobalListThread != null) {
                GlobalListThread.terminate();
                GlobalListThread = null;
            }
        }
    }

    /** Create an empty system network interface list entry.
      * @param if_name  the String interface name to give the entry.
      */
    protected NetInterfaceSupport(String if_name) {
        this.if_name = if_name;
        if_adapter = null;
        if_aliases = new Vector();
        if_bad_addr = null;
        if_ipv4_addr = null;
        if_ipv4_mask = null;
        if_link_addr = null;
        if_ni = null;
        // -1 marks a packet count as unknown; the getters and print methods test for values of
        // zero or more.
        if_packets_rx = -1L;
        if_packets_rx_prev = -1L;
        if_packets_tx = -1L;
        if_sources = new Vector();
        if_text = null;
        if_transport_name = null;
        if_type = null;
        if_up = false;
        last_update = null;
    }

    /** Create an initialized system network interface list entry from an
      * internal java.net.NetworkInterface instance.
      * @param if_name  the String interface name to give the entry.
      * @param net_if   the java.net.NetworkInterface instance to use.
      * @see #update(java.net.NetworkInterface,java.util.Date)
      */
    protected NetInterfaceSupport(String if_name,
                                  NetworkInterface net_if, Date when) {
        this(if_name);
        update(net_if,when);
    }
     
    /** Create an initialized system network interface list entry from the
      * output entry of an external program.
      * @param if_name  the String interface name to give the entry.
      * @param if_text  the Vector of entry text lines discovered.
      * @see #update(java.util.Vector,ExternalInterfaceData)
      */
    protected NetInterfaceSupport(String if_name, Vector if_text,
                                  ExternalInterfaceData if_data) {
        this(if_name);
        update(if_text,if_data);
    }

    /**
     * Called at the start of every update. It clears all derived fields on the first source of a
     * new pass, then records the source, and never adds the same source object twice.
     */
    protected synchronized void reset(SourceEntry if_source) {
        // Dates are compared by reference, not by value. UpdateInterfaceList hands one Date object
        // to every source in a pass, so only the first source of a pass clears the fields and
        // later sources of that same pass merge into them. A source carrying a different Date
        // object, even an equal one, starts a fresh pass.
        if (last_update != if_source.last_update) { //first source update
            if_adapter = null;
            if_bad_addr = null;
            if_ipv4_addr = null;
            if_ipv4_mask = null; 
            if_link_addr = null;
            if_ni = null;
            // The received count from the previous pass is kept before clearing, so
            // getPacketsRxDelta can report the change between passes.
            if_packets_rx_prev = if_packets_rx;
            if_packets_rx = -1L;
            if_packets_tx = -1L;
            if_text = null;
            if_transport_name = null;
            if_type = null;
            if_up = false;
            last_update = if_source.last_update;
            if_sources.clear();
        }
        // The source classes here do not override equals, so this is an identity check. The same
        // ExternalInterfaceData feeding one entry twice is recorded once, while each
        // InternalInterfaceData is a new object and is always added.
        if (!if_sources.contains(if_source))
            if_sources.add(if_source);
    }

    /** Associate an alias name with this interface (that is, an alternate
      * name for the interface this object represents).
      * @param alias_name  the alternate interface name.
      */
    public synchronized void add_alias(String alias_name) {
        if (alias_name != null) {
            if (!has_alias(alias_name))
                if_aliases.add(alias_name); 
        }
    }

    /** Return true if the given name is one of the recorded aliases for this
      * interface.
      * @param alias_name  the alternate interface name to look for.
      */
    public synchronized boolean has_alias(String alias_name) {
        boolean ret_val = false;
        if (alias_name != null) {
            for (Iterator iter = if_aliases.iterator(); iter.hasNext(); ) {
                String entry_alias = iter.next().toString();
                if (entry_alias.equals(alias_name)) {
                    ret_val = true;
                    break;
                }
            }
        }
        return ret_val;
    }

    /** Update the attributes reported for this network interface list entry
      * from an internal java.net.NetworkInterface instance.
      * @param net_if  the java.net.NetworkInterface instance to use.
      */
    protected synchronized void update(NetworkInterface net_if, Date when) {
        reset(new InternalInterfaceData(net_if,when));

        if_ni = net_if;
        // Fills the address only if external program data from this pass did not already set it.
        // It is dropped again if it equals the autoconfiguration address flagged as bad.
        if (if_ipv4_addr == null) {
            if_ipv4_addr = GetIPv4Address(net_if);
            if ((if_bad_addr != null) && (if_ipv4_addr != null)
                  && (if_bad_addr.equals(if_ipv4_addr))) {
                if_ipv4_addr = null;
            }
        }

        //Record the interface's own name as an alias if it differs.
        String name = net_if.getName();
        // Recording the java.net name lets later name lookups, which check aliases, find this
        // entry even though it is keyed under another name.
        if ((name != null) && !name.equals(if_name))
            add_alias(name);
    }

    /** Update the attributes reported for this network interface from the
      * output entry of an external program.
      * @param new_text  the Vector of entry text lines discovered.
      */
    protected synchronized void update(Vector new_text,
                                       ExternalInterfaceData if_data) {
        reset(if_data);

        if (new_text == null)
            return;

        // On the first source of a pass the caller's vector itself becomes the entry's text; later
        // sources of the same pass append to it.
        if (if_text == null)
            if_text = new_text;
        else
            if_text.addAll(new_text);

        // getmac text is positional: index 0 is the adapter description, 1 the dash-separated link
        // address, 2 the transport name. Only the new text is read, not the accumulated if_text.
        if (if_data.program == Cmd_getmac) {
            Object value = new_text.get(0);
            if (value != null)
                if_adapter = value.toString();
            value = new_text.get(1);
            if (value != null) {
                // For example "00-1A-2B-3C-4D-5E" becomes "00:1a:2b:3c:4d:5e", the form the
                // ifconfig patterns store, so the comparison below compares like with like.
                String converted = value.toString().replace('-',':')
                                                   .toLowerCase();
                if (if_link_addr != null) {
                    if (!converted.equals(if_link_addr)) {
                        logWarning("Link address for \"" + if_name + "\": "
                                   + if_link_addr + " mismatch with getmac: "
                                   + converted);
                    }
                }
                if_link_addr = converted;
            }
            value = new_text.get(2);
            if (value != null)
                if_transport_name = value.toString();
        } else {
            Iterator iter;
            int i = 0;
            // Rescans the full accumulated text, so the line index counts from the first line of
            // the first source in this pass. Line 0 is the type word only when that source was
            // ipconfig.
            for (iter = if_text.iterator(); iter.hasNext(); ) {
                scan_line_for_pararmeters(iter.next().toString(),i++,if_data);
            }
        }

        // Loopback type is inferred from the address only when no line set a type.
        if ((if_type == null) && (if_ipv4_addr != null)
              && (if_ipv4_addr.isLoopbackAddress())) {
            if_type = IfTypeLoopback;
        }
    } //end update(Vector)

    protected String scan_line_for_pararmeter(String one_line,
                                              Pattern[] patterns) {
        String ret_val = null;
        for (int i = 0; i < patterns.length; i++) {
            Matcher seeker = patterns[i].matcher(one_line);
            if (seeker.matches()) {
                ret_val = one_line.substring(seeker.start(1),seeker.end(1));
                break;
            }
        } //end ++i
        return ret_val;
    }

    protected long scan_line_for_long_pararmeter(String one_line,
                                                 Pattern[] patterns,
                                                 long on_error) {
        long ret_val = on_error;
        String found = scan_line_for_pararmeter(one_line,patterns);
        if (found != null) {
            try {
                ret_val = Long.parseLong(found);
            } catch (Throwable e) {
                logWarning(e);
            }
        }
        return ret_val;
    }

    protected InetAddress scan_line_for_address(String one_line,
                                                Pattern[] patterns,
                                                InetAddress on_error) {
        InetAddress ret_val = on_error;
        String found = scan_line_for_pararmeter(one_line,patterns);
        if (found != null) {
            try {
                ret_val = InetAddress.getByName(found);
            } catch (Throwable e) {
                logWarning(e);
            }
        }
        return ret_val;
    }
             
    private static final String DottedIPRegex
      = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";

    private static final String EtherAddrRegex
      = "[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:"
         + "[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}";

    private static final Pattern DottedIPPattern
      = Pattern.compile(DottedIPRegex);

    private static final Pattern[] UpPatterns =
      {Pattern.compile("^.*<(UP),.*$"),
       Pattern.compile("^\\s+(UP)\\s.*$")};

    private static final Pattern[] AdapterPatterns =
      {Pattern.compile("^\\s+Description[\\s\\.]*:\\s+(.*)$")};

    /**
     * Forms handled: "ether aa:bb:...", "Ethernet HWaddr aa:bb:...", Windows "Physical Address . .
     * . : AA-BB-...", and an eight-byte "lladdr" form with two extra groups.
     */
    private static final Pattern[] LinkAddrPatterns =
      {Pattern.compile("^\\s+ether (" + EtherAddrRegex + ").*$"),
       Pattern.compile("^.*Ethernet\\s+HWaddr\\s+("
                          + EtherAddrRegex + ").*$"),
       Pattern.compile("^\\s+Physical Address[\\s\\.]*:\\s+("
                          + EtherAddrRegex.replace(':','-')
                          + ").*$"),
       Pattern.compile("^\\s+lladdr (" + EtherAddrRegex + ":"
                          + "[0-9a-fA-F]{2}:[0-9a-fA-F]{2}).*$")};

    private static final Pattern[] IPv4AddrPatterns =
      {Pattern.compile("^\\s+inet\\s+("
                          + DottedIPRegex + ")\\s.*$"),
       Pattern.compile("^\\s+inet addr:\\s*("
                          + DottedIPRegex + ")\\s.*$"),
       Pattern.compile("^\\s+IP Address[\\s\\.]*:\\s*("
                          + DottedIPRegex + ").*$")};

    private static final Pattern[] BadAddrPatterns =
      {Pattern.compile("^\\s+Autoconfiguration IP Address[\\s\\.]*:\\s*("
                          + DottedIPRegex + ").*$")};

    /**
     * Masks come either as eight hex digits or dotted after "netmask", with or without 0x, or dotted
     * after "Mask:" or "Subnet Mask"; getIPv4MaskBits accepts both forms.
     */
    private static final Pattern[] IPv4MaskPatterns =
      {Pattern.compile("^\\s+inet\\s+" + DottedIPRegex + "\\s.*"
                          + "netmask\\s+((0x)?[0-9a-fA-F]{8}|" + DottedIPRegex + ").*$"),
       Pattern.compile("^\\s+inet addr:\\s*" + DottedIPRegex + "\\s.*"
                          + "Mask:\\s*(" + DottedIPRegex + ").*$"),
       Pattern.compile("^\\s+Subnet Mask[\\s\\.]*:\\s*("
                          + DottedIPRegex + ").*$")};

    private static final Pattern[] PktRxPatterns =
      {Pattern.compile("^\\s+RX packets:?\\s*(\\d+)\\s+.*$")};

    private static final Pattern[] PktTxPatterns =
      {Pattern.compile("^\\s+TX packets:?\\s*(\\d+)\\s+.*$")};

    /**
     * The HWaddr form is tried first so its group stops before "HWaddr": "Link encap:Ethernet
     * HWaddr ..." gives "Ethernet" after trimming.
     */
    private static final Pattern[] TypePatterns =
      {Pattern.compile("^\\s*Link encap:(.*)\\s+HWaddr.*$"),
       Pattern.compile("^\\s*Link encap:(.*)$")};

    private static final Pattern[] EthernetPatterns =
      {Pattern.compile("^\\s*.*(Ethernet).*$"),
       Pattern.compile("^\\s+(ether)\\s+.*$")};

    protected void scan_line_for_pararmeters(String one_line, int line_number,
                                             ExternalInterfaceData if_data) {
        String found;

        // Line 0 of ipconfig text is the type word split off the adapter header, not a parameter
        // line.
        if ((if_type == null) && (line_number == 0)
              && (if_data.program == Cmd_ipconfig)) {
            if_type = one_line;
            return;
        }

        // Every pattern set is tried on every line; where several lines match, the last one wins.
        found = scan_line_for_pararmeter(one_line,LinkAddrPatterns);
        if (found != null)
            if_link_addr = found.replace('-',':').toLowerCase();

        found = scan_line_for_pararmeter(one_line,UpPatterns);
        if (found != null)
            if_up = true;

        // The current value is passed as the fallback, so a non-matching line keeps it and a later
        // matching line replaces it.
        if_ipv4_addr = scan_line_for_address(one_line,IPv4AddrPatterns,
                                             if_ipv4_addr);
        if_bad_addr = scan_line_for_address(one_line,BadAddrPatterns,
                                            if_bad_addr);

        found = scan_line_for_pararmeter(one_line,IPv4MaskPatterns);
        if (found != null)
            if_ipv4_mask = found;

        found = scan_line_for_pararmeter(one_line,AdapterPatterns);
        if (found != null)
            if_adapter = found;

        if_packets_rx = scan_line_for_long_pararmeter(one_line,PktRxPatterns,
                                                      if_packets_rx);
        if_packets_tx = scan_line_for_long_pararmeter(one_line,PktTxPatterns,
                                                      if_packets_tx);
        found = scan_line_for_pararmeter(one_line,TypePatterns);
        if (found != null)
            if_type = found.trim(); 

        // The generic Ethernet match is only a fallback; a type set from an earlier line is kept.
        if (if_type == null) {
            found = scan_line_for_pararmeter(one_line,EthernetPatterns);
            if (found != null)
                if_type = IfTypeEthernet; 
        }

    } //end scan_line_for_pararmeters()

    /** Obtain the network interface name.
      * @see #getDisplayName()
      */
    public synchronized String getName() {
        return if_name;
    }

    /** Obtain the network interface display name.
      * @see #getName()
      */
    public synchronized String getDisplayName() {
        return (if_ni != null ? if_ni.getDisplayName() : null);
    }

    /** Obtain the network interface Adapter description.
      * @see #getName()
      */
    public synchronized String getAdapter() {
        return if_adapter;
    }

    /** Obtain any known bound IPv4 address for this network interface.
      * @see #getLinkAddr()
      * @see #getIPv4Mask()
      */
    public synchronized InetAddress getIPv4Addr() {
        return if_ipv4_addr;
    }

    /** Obtain any known IPv4 address network mask for this network interface.
      * @see #getLinkAddr()
      * @see #getIPv4Addr()
      */
    public synchronized String getIPv4Mask() {
        return if_ipv4_mask;
    }

    /** Obtain any known link-level address for this network interface.
      * @see #getIPv4Addr()
      * @see #getIPv4Mask()
      */
    public synchronized String getLinkAddr() {
        return if_link_addr;
    }

    /** Obtain the java.net.NetworkInterface instance underlying this
      * network interface list entry, if any.
      * @see #getLinkAddr()
      */
    public synchronized NetworkInterface getNetInterface() {
        return if_ni;
    }
 
    /** Obtain the received packet count, if known.
      * @see #getPacketsRxDelta()
      * @see #getPacketsTx()
      */
    public synchronized long getPacketsRx() {
        return if_packets_rx;
    }
 
    /** Obtain the transmitted packet count, if known.
      * @see #getPacketsRx()
      * @see #getPacketsRxDelta()
      */
    public synchronized long getPacketsTx() {
        return if_packets_tx;
    }
 
    /** Obtain a vector of sources of data for this network interface.
      * @see #getText()
      */
    public synchronized Vector getSources() {
        // Returns the internal vector itself; the next pass clears and refills it.
        return if_sources;
    }
 
    /** Obtain the text data underlying this object. This data is the text
      * as formatted by an external program such as ifconfig.
      * @see #getSources()
      */
    public synchronized Vector getText() {
        // Returns the internal vector itself, which later updates replace or extend.
        return if_text;
    }
 
    /** Obtain the human transport name associated with this interface.
      * On Windows systems, this can be used to place human readable labels
      * on network interface detail tabulation.
      */
    public synchronized String getTransportName() {
        return if_transport_name;
    }
 
    /** Obtain the network interface type.
      * @see #IfTypeEthernet
      * @see #IfTypeLoopback
      */
    public synchronized String getType() {
        return if_type;
    }
 
    /** Return if this network interface is reported administratively up.
      * @see #getPacketsRx()
      * @see #getPacketsRxDelta()
      * @see #getPacketsTx()
      */
    public synchronized boolean getIsUp() {
        return if_up;
    }

    /** Return true if the IPv4 address bound to this network interface is
      * a loopback address.
      * @see #getIPv4Addr()
      */
    public synchronized boolean getIsLoopback() {
        boolean ret_val = false;
        if (if_ipv4_addr != null)
            ret_val = if_ipv4_addr.isLoopbackAddress();
        return ret_val;
    }

    /** Return true if this network interface binds an non-special IPv4
      * address (that is, an address which is not one of loopback, multicast,
      * any-local, or link-local addresses).
      */
    public synchronized boolean hasValidIPv4Address() {
        boolean ret_val = false;
        if (if_ipv4_addr != null)
            ret_val = !if_ipv4_addr.isLoopbackAddress()
                         && !if_ipv4_addr.isMulticastAddress()
                         && !if_ipv4_addr.isAnyLocalAddress()
                         && !if_ipv4_addr.isLinkLocalAddress();
        return ret_val;
    }

    /** Return the last known date of update for this interface list record.
      * @see #last_update
      */
    public synchronized Date getLastUpdate() {
        return last_update;
    }

    /** Return the received packet delta, if known, in packets since last
      * update.
      * @see #getPacketsRx()
      * @see #getPacketsTx()
      * @see #last_update
      */
    public synchronized long getPacketsRxDelta() {
        // -1 when there is no earlier count or when the count went down between passes.
        long ret_val = -1L; 
        if ((if_packets_rx_prev >= 0L)
              && (if_packets_rx >= if_packets_rx_prev)) {
            ret_val = if_packets_rx - if_packets_rx_prev;
        }
        return ret_val;
    }

    /** Get a "score" for this interface for it's utility as a default
      * interface.
      * @return a score indicating the interface's utility, or -1 if the
      *         interface is bound to a loopback address.
      */
    public synchronized int getCandidateScore(boolean span_likely) {
        // Worked example: an up Ethernet interface with a routable address, two sources this pass,
        // a positive received count and a positive delta scores 2 + 4 + 1 + 1 + 1 + 1 = 10. A
        // loopback address returns -1, which keeps the entry out of candidate lists.
        int ret_val = 0;
        boolean is_ethernet = (if_type != null) && (IfTypeEthernet.equals(if_type));

        if (if_ipv4_addr != null) {
            if (if_ipv4_addr.isLoopbackAddress())
                return -1;
            else if (!if_ipv4_addr.isMulticastAddress()
                      && !if_ipv4_addr.isAnyLocalAddress()
                      && !if_ipv4_addr.isLinkLocalAddress())
                ret_val += 2;
        } else if (span_likely && is_ethernet) { //no address, ethernet
            ret_val += 4; //This might span
        }
                                                                                
        if (if_up)
            ret_val += 4;

        if (is_ethernet)
            ret_val++;

        // A single source adds nothing; each extra source from the same pass adds one.
        ret_val += if_sources.size() - 1;

        if (if_packets_rx > 0)
            ret_val++;

        if (getPacketsRxDelta() > 0)
            ret_val++;

        return ret_val;
    } //end getCandidateScore()

    /** Return the number of bits indicated by the network interface mask. This
      * value is also the suggested suffix for use in representing the
      * interface binding in CIDR notation.
      * @see #getIPv4CIDR()
      * @see #getIPv4Mask()
      * @return the number of bits indicated.
      *         if no mask available, returns 32.
      */
    public synchronized int getIPv4MaskBits() {
        int ret_val = 32;
        if (if_ipv4_mask != null) {
            try {
                Matcher seeker = DottedIPPattern.matcher(if_ipv4_mask);
                if (seeker.matches()) {
                    InetAddress mask_ip_addr
                      = InetAddress.getByName(if_ipv4_mask);
                    byte[] mask_bytes = mask_ip_addr.getAddress();
                    ret_val = 0;
                    for (int i = 0; i < mask_bytes.length; i++) {
                        // The byte is sign-extended when masked, but mask_bit covers only the low
                        // eight bits, so negative bytes such as 0xFF still test correctly.
                        int mask_bit = 0X80;
                        while (mask_bit > 0) {
                            if ((mask_bytes[i] & mask_bit) == 0)
                                return ret_val;
                            ret_val++;
                            mask_bit = mask_bit >> 1;
                        }
                    }
                } else {
                    String decode = if_ipv4_mask;
                    if (if_ipv4_mask.startsWith("0x")
                          || if_ipv4_mask.startsWith("0X"))
                        decode = if_ipv4_mask.substring(2);
                    long mask_addr = Long.parseLong(decode,16);
                    long mask_bit = 0X80000000L;
                    ret_val = 0;
                    while (mask_bit > 0) {
                        if ((mask_addr & mask_bit) == 0)
                            break;
                        ret_val++;
                        mask_bit = mask_bit >> 1;
                    }
                }
            } catch (Throwable t) {
                logWarning(t);
            }
        }
        return ret_val;
    }

    /** Return a CIDR network-mask expression of the binding for this network
      * interface.
      * @see #getIPv4MaskBits()
      * @see #getIPv4Mask()
      * @return the string in CIDR notation, or null if the IPv4 address is
      *         not known.
      */
    public synchronized String getIPv4CIDR() {
        String ret_val = null;
        if (if_ipv4_addr != null)
            ret_val = if_ipv4_addr.getHostAddress()
                      + "/" + getIPv4MaskBits();
        return ret_val;
    }

    /** Return a CIDR network-mask expression of the CIDR binding that
      * would represent a best candidate home network for this network
      * interface, or null if an appropriate network does not appear
      * available.
      * @see #getIPv4CIDR()
      * @see #getIPv4MaskBits()
      * @see #getIPv4Mask()
      * @return the string in CIDR notation, or null if the interface
      *         does not appear to represent a suitable home network.
      */
    public synchronized String getHomeNet() {
        String ret_val = null;
        // Unlike getIPv4CIDR, an address that is loopback, multicast, any-local or link-local
        // yields null here.
        if (hasValidIPv4Address())
            ret_val = if_ipv4_addr.getHostAddress()
                      + "/" + getIPv4MaskBits();
        return ret_val;
    }

    /** Present the current system interface list entry
      * as a descriptive String.
      */
    public synchronized String toString() {
        String ret_val = this.getClass().getName() + "(name=\""
                         + if_name + "\"";

        if (if_up)
            ret_val = ret_val + ",UP"; 

        if (if_type != null)
            ret_val = ret_val + ",type=\"" + if_type + "\"";

        if (if_ni != null) {
            String dn = if_ni.getDisplayName();
            if ((dn != null) && !dn.equals(if_name))
                ret_val = ret_val + ",displayName=\"" + dn + "\"";
        }

        if (if_adapter != null)
            ret_val = ret_val + ",adapter=\"" + if_adapter + "\"";

        if (if_link_addr != null)
            ret_val = ret_val + ",link_addr=\"" + if_link_addr + "\"";

        if (if_ipv4_addr != null) {
            ret_val = ret_val + ",ipv4_addr=\""
                      + if_ipv4_addr.getHostAddress() + "\"";
            if (if_ipv4_mask != null)
                ret_val = ret_val + ",ipv4_mask=\"" + if_ipv4_mask
                           + "\"";
        }

        if (if_transport_name != null)
            ret_val = ret_val + ",transport_name=\"" + if_transport_name
                      + "\"";

        if (if_packets_rx >= 0L)
            ret_val = ret_val + ",packets_rx=" + if_packets_rx; 
 
        if (if_packets_tx >= 0L)
            ret_val = ret_val + ",packets_tx=" + if_packets_tx; 
 
        if (last_update != null)
            ret_val = ret_val + ",at=" + last_update;

        SourceEntry if_src = null;
        for (Iterator iter = if_sources.iterator(); iter.hasNext(); ) {
            if_src = (SourceEntry)iter.next();
            if (if_src != null)
                ret_val = ret_val + ",source=" + if_src.getSourceName();
        }

        ret_val = ret_val + ")";
        return ret_val;
    } //end toString()

    public synchronized String printString() {
        return printString(false,"\n  ");
    }

    public synchronized String printString(boolean verbose) {
        return printString(verbose,"\n  ");
    }

    public synchronized String printString(boolean verbose, String prefix) {
        String ret_val = if_name;

        if (if_up)
            ret_val += "  -- UP --";

        Iterator iter = if_aliases.iterator();
        while (iter.hasNext()) {
            ret_val += prefix + "Alias name:     " + iter.next().toString();
        }

        if (if_type != null)
            ret_val += prefix + "Type:           \"" + if_type + "\"";

        if (if_adapter != null)
            ret_val += prefix + "Adapter:        " + if_adapter;

        if (if_ni != null) {
            String dn = if_ni.getDisplayName();
            if ((dn != null) && !dn.equals(if_name))
                ret_val += prefix + "Display Name:   " + dn;
        }

        if (if_link_addr != null)
            ret_val += prefix + "Link address:   " + if_link_addr;

        if (if_ipv4_addr != null) {
            ret_val += prefix + "IPv4 address:   " + getIPv4CIDR();
            if (verbose && (if_ipv4_mask != null))
                ret_val += prefix + "IPv4 mask:      " + if_ipv4_mask;
        }

        if (if_transport_name != null)
            ret_val += prefix + "Transport name: " + if_transport_name;

        if (if_packets_rx >= 0L) {
            ret_val += prefix + "Packets recvd:  " + if_packets_rx; 
            // The delta is shown only when the count strictly increased.
            if ((if_packets_rx_prev >= 0L)
                  && (if_packets_rx > if_packets_rx_prev))
                ret_val += " delta from previous: "
                           + (if_packets_rx - if_packets_rx_prev); 
        }

        if (if_packets_tx >= 0L)
            ret_val += prefix + "Packets xmitd:  " + if_packets_tx; 

        if (verbose) {
            if (if_bad_addr != null)
                ret_val += prefix + "Bad Address:    "
                           + if_bad_addr.getHostAddress();

            ret_val += prefix + "sources:        " + if_sources.size();
            SourceEntry if_src = null;
            iter = if_sources.iterator();
            for (int i = 1; iter.hasNext(); i++) {
                if_src = (SourceEntry)iter.next();
                if (if_src != null)
                    ret_val += prefix + "  [" + i + "]:           "
                               + if_src.getSourceName();
            }

            if (if_text != null) {
                ret_val += prefix + "data lines:     " + if_text.size();

                iter = if_text.iterator();
                for (int i = 1; iter.hasNext(); i++) {
                    ret_val += prefix + "  [" + i + "]:          "
                               + iter.next();
                }
            }

            if (last_update != null)
                ret_val += prefix + "at=" + last_update;
        }

        return ret_val;
    } //end printString(boolean)

    protected abstract static class SourceEntry {

        public Date last_update;

        public abstract String getSourceName();

    } // end SourceEntry

    protected static class InternalInterfaceData
      extends SourceEntry {

        NetworkInterface source;

        public InternalInterfaceData(NetworkInterface source, Date when) {
            this.source = source;
            last_update = when;
        }

        public String getSourceName() {
            // Names the class of the java.net object, not the interface itself.
            return source.getClass().getName();
        }

    } //end InternalInterfaceData

    protected static class ExternalInterfaceData
      extends SourceEntry {

        public File program;
        public String[] command;
        public String[] output;

        public ExternalInterfaceData(File program,
                                     String[] command, String[] output) {
            this(program,command,output,null);
        }

        public ExternalInterfaceData(File program, String[] command,
                                     String[] output, Date last_update) {
            this.program = program;
            this.command = command;
            this.output = output;
            // A null date is replaced with the current time.
            this.last_update = (last_update != null
                                  ? last_update : new Date());
        }

        public String getSourceName() {
            // command[0] is the absolute path of the program that was run.
            return command[0];
        }

    } //end ExternalInterfaceData

    protected static class CandidateEntry {

        public int score;
        public NetInterfaceSupport candidate;

        public CandidateEntry(int score, NetInterfaceSupport candidate) {
            this.score = score;
            this.candidate = candidate;
        }

    } //end CandidateEntry

    /** Name of this interface as reported by java.net.NetworkInterface.
      * @see #getName()
      */
    protected String if_name;

    /** Adapter description of this interface on Windows.
      * @see #getAdapter()
      */
    protected String if_adapter;

    /** Aliases -- other names -- for this network interface.
      * @see #has_alias(String)
      */
    protected Vector if_aliases;

    /** Bad IP address, if an "Autoconfiguration IP Address" line is seen.
      * @see #getIPv4Addr()
      */
    protected InetAddress if_bad_addr;

    /** IPv4 address first found bound to this interface.
      * All addresses found for this interface can be obtained from the
      * Vector of lines returned by getText().
      * @see #getIPv4Addr()
      */
    protected InetAddress if_ipv4_addr;

    /** IPv4 address mask of if_ipv4_addr bound to this interface.
      * @see #getIPv4Mask()
      * @see #getIPv4Addr()
      */
    protected String if_ipv4_mask;

    protected int if_ipv4_mask_bits;

    /** Link address of this interface.
      * @see #getLinkAddr()
      */
    protected String if_link_addr;

    /** java.net.NetworkInterface associated with this list item, if any.
      * @see #getNetInterface()
      */
    protected NetworkInterface if_ni;

    /** Received packet count reported by ifconfig (-1 if not enabled).
      * @see #getPacketsRx()
      * @see #getPacketsRxDelta()
      */
    protected long if_packets_rx;

    /** Received packet count reported by ifconfig at the last update.
      * @see #getPacketsRx()
      * @see #getPacketsRxDelta()
      */
    protected long if_packets_rx_prev;

    /** Transmitted packet count reported by ifconfig (-1 if not enabled).
      * @see #getPacketsTx()
      */
    protected long if_packets_tx;

    /** Sources of data for this network interface.
      * @see #getSources()
      */
    protected Vector if_sources;

    /** Lines of the ifconfig entry for this network interface.
      * Best-guess parameters are extracted from the source data and
      * applied to like-named attributes. Data not parsed is retained
      * in this vector in case of later needs for detail.
      * @see #getText()
      */
    protected Vector if_text;

    /** Transport name discovered. On Windows systems, this is the end of the
      * transport having it's name displayed above a group indication in a
      * detail dump (as from getmacs.exe /V).
      * @see #getTransportName()
      */
    protected String if_transport_name;

    /** Network interface type.
      * Typically, "Ethernet" for ethernet; one of NetInterfaceSupport.IfType*
      * @see #getType()
      */
    protected String if_type;

    /** Administratively up or down flag of this interface.
      * @see #getIsUp()
      * @see #getIsLoopback()
      */
    protected boolean if_up;

    /** The last time the interface-data associated with this list item was
      * updated.
      * @see #getLastUpdate()
      */
    protected Date last_update;

    /** Counter used to number the names of update threads.
      */
    private static int ThreadCounter = 0;

    /** Worker thread which periodically updates an interface list at fixed
      * and/or random intervals.
      */
    public static class UpdateThread
      extends LoggerThread {

        private long ival_fixed;
        private int ival_random;
        private Map list;
        private boolean list_reset;
        private Random random;

        public UpdateThread(Map list) {
            this(list,true,DefaultIvalFixed,DefaultIvalRandom,true,Thread.NORM_PRIORITY);
        }

        public UpdateThread(Map list, boolean list_reset) {
            this(list,list_reset,DefaultIvalFixed,DefaultIvalRandom,true,Thread.NORM_PRIORITY);
        }

        public UpdateThread(Map list, boolean list_reset,
                            long ival_fixed, int ival_random) {
            this(list,list_reset,ival_fixed,ival_random,true,Thread.NORM_PRIORITY);
        }

        public UpdateThread(Map list, boolean list_reset,
                            long ival_fixed, int ival_random,
                            boolean isDaemon, int priority) {
            super("NetInterfaceUpdater-" + (ThreadCounter++));
            this.list = list;
            this.list_reset = list_reset;
            // Negative fixed intervals are stored as zero.
            this.ival_fixed = (ival_fixed > 0 ? ival_fixed : 0);
            this.ival_random = ival_random;
            this.random = null;

            setDaemon(isDaemon);
            setPriority(priority);
            // The thread starts from the constructor, so the first refresh runs at once and the
            // interval applies only between refreshes.
            start();
        } //end constructor

        public void set(boolean list_reset,
                        long ival_fixed, int ival_random,
                        boolean isDaemon, int priority) {
            this.list_reset = list_reset;
            this.ival_fixed = (ival_fixed > 0 ? ival_fixed : 0);
            this.ival_random = ival_random;
            // A started thread keeps the daemon flag it started with.
            if (!isAlive())
                setDaemon(isDaemon);
            setPriority(priority);
        }

        public void run() {
            while (!terminated()) {
                UpdateInterfaceList(list_reset,list);
                // Only the global thread is counted; threads updating other lists refresh without
                // touching the count.
                if (this == GlobalListThread)
                    UpdateThreadCount++;
                wait_a_spell();
            }
        }

        protected void wait_a_spell() {
            long how_long = ival_fixed;
            if (ival_random > 0) {
                if (random == null)
                    random = new Random();
                // Adds between 1 and ival_random milliseconds. With fixed 3,600,000 and random
                // 60,000, the wait is 3,600,001 to 3,660,000 ms.
                how_long += 1 + random.nextInt(ival_random);
            }
            // A zero total wait, possible when this class is built directly with both intervals
            // zero, falls back to one day rather than refreshing in a tight loop.
            if (how_long <= 0)
                how_long = OneDay;
            nothrow_wait(how_long);
        }

    } //end UpdateThread

    public static void main(String[] argv) {
        boolean candidates = false;
        boolean reset_list = false;
        boolean span_likely = true;
        boolean verbose = false;
        long wait_for = -1L;
        long ival_fixed = DefaultIvalFixed;
        int ival_random = DefaultIvalRandom;

        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-c"))
                candidates = false;
            else if (argv[i].equals("+c"))
                candidates = true;
            else if (argv[i].startsWith("-if="))
                ival_fixed = test_parse_long(argv[i].substring(4),
                                             "Fixed interval (milliseconds)");
            else if (argv[i].startsWith("-ir="))
                ival_random = (int)test_parse_long(argv[i].substring(4),
                                                   "Random interval "
                                                      + "(milliseconds)");
            else if (argv[i].equals("-r"))
                reset_list = false;
            else if (argv[i].equals("+r"))
                reset_list = true;
            else if (argv[i].equals("-s"))
                span_likely = false;
            else if (argv[i].equals("+s"))
                span_likely = true;
            else if (argv[i].equals("-v"))
                verbose = false;
            else if (argv[i].equals("+v"))
                verbose = true;
            else if (argv[i].startsWith("-t="))
                wait_for = test_parse_long(argv[i].substring(3),
                                           "Wait time (milliseconds)");
            else {
                System.err.println("Unrecognized argument: "
                                   + argv[i]);
                System.err.println("");
                System.err.println("  [+-]c         -- "
                                      + "turns candidate list on/off.");
                System.err.println("  -if=<millis>  -- fixed-interval"
                                      + " update-time.");
                System.err.println("  -ir=<millis>  -- random-interval"
                                      + " update-time.");
                System.err.println("  [+-]r         -- turns reset-list "
                                      + "on/off.");
                System.err.println("  [+-]s         -- turns span-likely"
                                      + " on/off.");
                System.err.println("  [+-]v         -- turns verbose "
                                      + "on/off.");
                System.err.println("  -t=<millis>   -- activate updates"
                                      + " and wait for time"
                                      + " (0 == forever).");
                System.exit(1);
            }
        } //end ++i

        int count = UpdateInterfaceList(reset_list);
        if (verbose)
          System.out.println("System interface list after update count: "
                             + count);
        System.out.println("HOME_NET=" + HomeNet());

        if (candidates)
            test_print_candidates(span_likely,verbose);
        else
            test_print(verbose);

        // The update thread starts only when -t= is given with a value of zero or more. The list
        // is printed again after the sleep.
        if (wait_for >= 0L) {
            SetUpdateThread(reset_list,ival_fixed,ival_random);
            try {
                Thread.sleep(wait_for);
            } catch (InterruptedException ie) {
                ; //silently break out
            }
 
            if (candidates)
                test_print_candidates(span_likely,verbose);
            else
                test_print(verbose);
        }

    } //end NetInterfaceSupport main

    /**
     * Exits the process with status 1 on input that cannot be parsed.
     */
    private static long test_parse_long(String param, String what) {
        long ret_val = -1L;
        try {
            ret_val = Long.parseLong(param);
        } catch (Throwable t) {
            System.err.println(what + " could not be parsed: " + param);
            t.printStackTrace();
            System.exit(1);
        }
        return ret_val;
    }

    public static void test_print(boolean verbose) {
        String[] list = NetInterfaceSupport.IfaceNameList();
        if (list == null) {
            System.out.println("System interface list could not be obtained.");
        } else if (list.length == 0) {
            System.out.println("System interface list is empty.");
        } else {
            System.out.println("System interface list count: " + list.length);
            NetInterfaceSupport if_data = null;
            for (int i = 0; i < list.length; i++) {
                // The name snapshot may be stale by the time each lookup runs, so a lookup can
                // fail.
                if_data = NetInterfaceSupport.GetIfaceByName(list[i]);
                System.out.println(" ");
                if (if_data != null)
                    System.out.println("Interface " + i + ": "
                                       + if_data.printString(verbose));
                else
                    System.out.println("Interface " + i + ": " + list[i]
                                          + " GetIfaceByName failed!");
            } //end for (int i = 0; i < list.length; i++)
        } //end else (list.length == 0)
    } //end test_print

    public static void test_print_candidates(boolean span_likely,
                                             boolean verbose) {
        NetInterfaceSupport[] list
          = NetInterfaceSupport.GetCandidateIfaceData(span_likely);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                System.out.println("Interface " + i + ": "
                                   + list[i].printString(verbose));
                System.out.println("  Score:          "
                                      + list[i].getCandidateScore(span_likely));
            }
        }
    }

} //end class NetInterfaceSupport
