package com.lorsalix.emerald.message;

import com.lorsalix.util.HealthMonitor;
import com.lorsalix.util.ObjectParser;
import com.lorsalix.util.ObjectParsing;
import com.lorsalix.util.ObjectParsingClassMap;
import com.lorsalix.util.ObjectParsingClassMapEntry;

/**
 * Parser whose short aliases resolve to classes in this package and to a few utility classes.
 */
public class EmeraldParsing
	extends ObjectParsing {

	private static final long serialVersionUID = 6827763633570645162L;

	public static final String version_string = "$Id: EmeraldParsing.java,v 2.10 2007/05/18 00:00:15 jdoe Exp $";

	/**
	 * This package's name plus a dot, "com.lorsalix.emerald.message.", so an alias can name a class
	 * here by its simple name.
	 */
	public static final String PackagePrefix = (EmeraldParsing.class.getPackage().getName()
		+ ".");

	private static ObjectParsingClassMap MyClassAliasListRef = null;

	static private void AddPackageAlias(ObjectParsingClassMap amap,
				String alias_name,
				String class_name) {
		// Every package alias uses ClassNameMap entries, so transport classes also match their
		// Emerald-prefixed names.
		amap.addAlias(alias_name, (PackagePrefix + class_name), ClassNameMap.class);
	}


	public static ObjectParsingClassMap MyClassAliasList() {
		// Builds the map once; the lock makes concurrent first callers wait and all get the same
		// map.
		synchronized(version_string) {
			if (MyClassAliasListRef == null) {
				ObjectParsingClassMap amap = NewAliasMap();
				AddPackageAlias(amap, "File", "EmeraldTransportFile");
				AddPackageAlias(amap, "Filter", "EmeraldSocketFilter");
				AddPackageAlias(amap, "Server", "EmeraldTransportServer");
				AddPackageAlias(amap, "Socket", "EmeraldTransportSocket");
				AddPackageAlias(amap, "SSL", "EmeraldSSLWrapper");
				AddPackageAlias(amap, "Verify", "EmeraldVerifyChannel");
				// Typical aliases
				AddPackageAlias(amap, "Inactive", "EmeraldInactivityMonitor");
				amap.addAlias("SocksProxy",
					"com.lorsalix.util.net.SocksProxyEnabler");
				MyClassAliasListRef = amap;
				// Thread aliases go into the health monitor's map
				amap = HealthMonitor.MyClassAliasList();
				amap.addAlias("EmeraldConnectionMonitorThread",
					(PackagePrefix
						+ "EmeraldConnectionMonitor$MonitorThread"));
				// "$" gives the binary name of a nested class, e.g. EmeraldTransport$WriterThread.
				String aClass =
					(PackagePrefix
						+ "EmeraldTransport$");
				amap.addAlias("EmeraldTransportWriter",
					(aClass
						+ "WriterThread"));
				amap.addAlias("EmeraldTransportReader",
					(aClass
						+ "ReaderThread"));
			}
		}
		return MyClassAliasListRef;
	}

	public static void AddClassNameAlias(String a_name,
				Class a_class) {
		// The first call also builds the alias map; a null class is ignored.
		ObjectParsingClassMap amap = MyClassAliasList();
		if (amap != null
				&& a_class != null)
			amap.addAlias(a_name, a_class, ClassNameMap.class);
	}

	public static void AddClassNameAlias(String a_name, String class_name) {
		ObjectParsingClassMap amap = MyClassAliasList();
		if (amap != null
				&& class_name != null)
			amap.addAlias(a_name, class_name, ClassNameMap.class);
	}

	/**
	 * MakeValue treats a null result as an unknown name.
	 */
	public static Class ClassFromMap(String an_in_name) {
		return (MyClassAliasList().classFromMap(an_in_name));
	}

	public static class ClassNameMap
			extends ObjectParsingClassMapEntry {
		public boolean is_transport;
		public String name2;
		public String name3;

		public ClassNameMap(String in_name, Class a_class) {
			super(in_name, a_class);
			name2 = ("Emerald" + in_name);
			name3 = ("EmeraldTransport" + in_name);
			// a_class must not be null: isAssignableFrom throws NullPointerException on it.
			is_transport = EmeraldTransport.class.isAssignableFrom(a_class);
		}

		/**
		 * For a transport aliased "File", "EmeraldFile" and "EmeraldTransportFile" also match;
		 * other entries match only as the superclass decides.
		 */
		public boolean matches(String an_in_name) {
			boolean ret_val = false;
			if (super.matches(an_in_name)) {
				ret_val = true;
			}
			else if (is_transport) {
				// Transports also match with an "Emerald" or "EmeraldTransport" prefix
				ret_val = (name2.equals(an_in_name)
					|| name3.equals(an_in_name));
			}
			return ret_val;
		}
	}

	public static EmeraldParsing EmeraldParsingFromString(Object a_src,
				String an_info) {
		return EmeraldParsingFromString(a_src, an_info, null);
	}

	public static EmeraldParsing EmeraldParsingFromString(Object a_src,
				String an_info,
				EmeraldParsing a_parent) {
		ObjectParser aParser = new ObjectParser(MyClassAliasList(),
			a_src, EmeraldParsing.class);
		return ((EmeraldParsing)aParser.mapFromString(an_info, a_parent));
	}

	public static Object MakeValue(Object a_src,
			String className,
			String argument)
			throws Exception {
		return MakeValue(a_src, className, argument, null);
	}

	public static Object MakeValue(Object a_src,
			String className,
			String argument,
			EmeraldParsing aMap)
			throws Exception {
		Class a_class = ClassFromMap(className);
		if (a_class == null) {
			// An unknown name fails here, before any parser is built.
			throw new EmeraldExceptionNotSupported("Invalid class name: "
				+ className);
		}
		return MakeValue(a_src, a_class, argument, aMap);
	}

	public static Object MakeValue(Object a_src,
			Class a_class,
			String an_in_value,
			EmeraldParsing a_parent)
			throws Exception {
		ObjectParser aParser = new ObjectParser(MyClassAliasList(),
			a_src, EmeraldParsing.class);
		return (aParser.makeValue(a_class, an_in_value, a_parent));
	}

}
