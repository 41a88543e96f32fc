/*
 * Builds and caches one shared alias map that ties short names such as "Socket" or "SSL" to
 * classes in this package, and uses it to turn configuration strings into parameter maps or into
 * instances of named classes through ObjectParser. The first call to MyClassAliasList fills the
 * map under a lock and also adds thread-name aliases to the HealthMonitor map; later calls return
 * the cached map. The AddClassNameAlias methods extend that same map, and the MakeValue overloads
 * resolve a name to a class before building a value from its argument string.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.HealthMonitor;
import com.lorsalix.util.ObjectParser;
import com.lorsalix.util.ObjectParsing;
import com.lorsalix.util.ObjectParsingClassMap;
import com.lorsalix.util.ObjectParsingClassMapEntry;

/**
 * A class for parsing EMERALD parameter objects
 */
public class EmeraldParsing 
  extends ObjectParsing 
{
  private static final long serialVersionUID = 6827763633570645162L;

  public static final String version_string = 
    "$Id: EmeraldParsing.java,v 2.10 2007/05/18 00:00:15 jdoe Exp $";

  /**
   * Resolves to "com.lorsalix.emerald.message."; AddPackageAlias prepends it to bare class names.
   */
  public static final String PackagePrefix = 
    EmeraldParsing.class.getPackage().getName() + ".";
  private static ObjectParsingClassMap MyClassAliasListRef = null;

  /**
   * Map entry that, for a transport class, also accepts the name with "Emerald" or
   * "EmeraldTransport" in front, e.g. an entry named "Socket" also matches "EmeraldSocket" and
   * "EmeraldTransportSocket".
   */
  public static class ClassNameMap
    extends ObjectParsingClassMapEntry
  {
    public boolean is_transport;
    public String name2;
    public String name3;

    public ClassNameMap(String name1, Class map_class) {
      super(name1, map_class);
      name2 = "Emerald" + name1;
      name3 = "EmeraldTransport" + name1;
      // Computed once from the mapped class, so only transport subclasses get the extra names.
      is_transport = EmeraldTransport.class.isAssignableFrom(map_class);
    }
    
    public boolean matches(String name) {
      boolean ret_val = false;
      if (super.matches(name)) {
        ret_val = true;
      } else if (is_transport) {
        // Consulted only when the base class match fails.
        ret_val = (name2.equals(name) || name3.equals(name));
      }
      return ret_val;
    }
  }

  private static void AddPackageAlias(ObjectParsingClassMap class_map,
                                      String new_name,
                                      String class_name)
  {
    class_map.addAlias(new_name, 
                       PackagePrefix + class_name,
                       ClassNameMap.class);
  }

  public static ObjectParsingClassMap MyClassAliasList() {
    // Locks on the shared constant string so that concurrent first calls build the map just once.
    synchronized(version_string) {
      if (MyClassAliasListRef == null) {
        ObjectParsingClassMap my_map = NewAliasMap();
        AddPackageAlias(my_map, 
                        "File", 
                        "EmeraldTransportFile");
        AddPackageAlias(my_map, 
                        "Filter", 
                        "EmeraldSocketFilter");
        AddPackageAlias(my_map, 
                        "Server", 
                        "EmeraldTransportServer");
        AddPackageAlias(my_map, 
                        "Socket", 
                        "EmeraldTransportSocket");
        AddPackageAlias(my_map, 
                        "SSL", 
                        "EmeraldSSLWrapper");
        AddPackageAlias(my_map,
                        "Verify",
                        "EmeraldVerifyChannel");
        AddPackageAlias(my_map, 
                        "Inactive", 
                        "EmeraldInactivityMonitor");
        // Takes a full class name because this class lies outside this package, so no prefix is
        // added.
        my_map.addAlias("SocksProxy", "com.lorsalix.util.net.SocksProxyEnabler");
        MyClassAliasListRef = my_map;

        // These aliases go into HealthMonitor's own map and are added only when this map is first
        // built.
        ObjectParsingClassMap health_map = HealthMonitor.MyClassAliasList();
        // The $ form is the binary name of a nested class, here MonitorThread inside
        // EmeraldConnectionMonitor.
        health_map.addAlias("EmeraldConnectionMonitorThread", 
                            PackagePrefix + 
                            "EmeraldConnectionMonitor$MonitorThread");

        String transport_class = PackagePrefix + "EmeraldTransport$";
        health_map.addAlias("EmeraldTransportWriter", 
                            transport_class + "WriterThread");
        health_map.addAlias("EmeraldTransportReader", 
                            transport_class + "ReaderThread");


      }

    }
    return MyClassAliasListRef;
  }

  public static void AddClassNameAlias(String alias_name, Class map_class) {
    ObjectParsingClassMap map = MyClassAliasList();
    // A null class is ignored without any error, so the call then does nothing.
    if (map != null) {
      if (map_class != null) {
        map.addAlias(alias_name, map_class, ClassNameMap.class);
      }
    }
  }

  public static void AddClassNameAlias(String alias_name, String class_name) {
    ObjectParsingClassMap map = MyClassAliasList();
    if (map != null) {
      // As above, a null class name leaves the map unchanged.
      if (class_name != null) {
        map.addAlias(alias_name, class_name, ClassNameMap.class);
      }
    }
  }

  public static Class ClassFromMap(String name) {
    return MyClassAliasList().classFromMap(name);
  }

  public static EmeraldParsing EmeraldParsingFromString(Object logsrc,
                                                        String parse_string) {
    return EmeraldParsingFromString(logsrc, parse_string, null);
  }

  public static EmeraldParsing EmeraldParsingFromString(Object logsrc, 
						   String parse_string,
						   EmeraldParsing defaults) {
    // Each call builds a new ObjectParser over the shared map; defaults may be null.
    ObjectParser parse = new ObjectParser(MyClassAliasList(), logsrc, 
					  EmeraldParsing.class);
    return (EmeraldParsing) parse.mapFromString(parse_string, defaults);
  }

  public static Object MakeValue(Object logsrc, String name, String args) 
    throws Exception
  {
    return MakeValue(logsrc, name, args, null);
  }

  public static Object MakeValue(Object logsrc, String name, String args,
				 EmeraldParsing defaults) 
    throws Exception
  {
    // An unknown name fails with EmeraldExceptionNotSupported before any argument parsing.
    Class named_class = ClassFromMap(name);
    if (named_class == null) {
      throw new EmeraldExceptionNotSupported("Invalid class name: "+name);
    }
    return MakeValue(logsrc, named_class, args, defaults);
  }

  public static Object MakeValue(Object logsrc, Class value_class, String args,
				 EmeraldParsing defaults) 
    throws Exception
  {
    // The parser is built with the shared alias map, so names inside args resolve through the same
    // aliases.
    ObjectParser parse = new ObjectParser(MyClassAliasList(), logsrc, 
					  EmeraldParsing.class);
    return parse.makeValue(value_class, args, defaults);
  }

  
}
