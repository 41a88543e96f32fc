package com.lorsalix.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants {

	/**
	 * The constructor signature required of extension classes: one Node parameter.
	 */
	protected static final Class[] _METH_CONST_ARGS_      = { Node.class };
	protected static       boolean _HasGraphics           = false;

	protected _XFGDebugOperation   _xfgDebug               = new _XFGDebugOperation();
	protected Hashtable            _inlines                = new Hashtable();
	protected Hashtable            _extensions             = new Hashtable();
	/**
	 * The inline tag names used internally; a swap-tag node can rename them.
	 */
	protected String               _TagProcExec            = "exec";
	protected String               _TagSymPrompt           = "prompt";

	/**
	 * Requires a "name" attribute for the symbol that receives the parsed value
	 */
	public abstract class AbsNameObject extends AbsOptNameObject {
		public AbsNameObject() { super(); }

		public int initialize(Node aNode, boolean fSaveStatus) {
			int status = super.initialize(aNode);
			if (status != 0) return status;

			if (symStr == null) {
				// Without saved status the missing-name case returns -2 and records nothing.
				return (fSaveStatus) ? XMLFileGenerator.this.missingAttribute("name") : -2;
			}
			return status;
		}

		public int initialize(Node aNode) { return initialize(aNode, true); }
	}

	private class _XFGDebugOperation {
		private Stack   _nodeStack;
		private boolean _fPrintNode;
		private boolean _fPrintHex;
		private boolean _fPrintBoth;
		private boolean _fPrintInline;
		private boolean _fReportError;
		private boolean _fPrintChildren;
		private boolean _fPrintReplace;
		private boolean _fPrintDelete;
		private boolean _fPrintDeep;
		private boolean _fPrintRoot;
		private boolean _fPrintStackTrace;

		_XFGDebugOperation() {
			_nodeStack = new Stack();
		}

		/**
		 * Applies the debug attribute to the enclosing generator's shared _xfgDebug; this new
		 * object's own fields, including its stack, are left unset.
		 */
		public _XFGDebugOperation(Node aNode) {
			_xfgDebug._initialize(aNode);
		}

		private void _initialize(Node aNode) {
			String debugStr = _GetAttribute(aNode, "debug");
			if (debugStr != null) {
				boolean fIsOn     = true;
				int     numSeen   = 0;
				String  options[] = debugStr.split(",");

				for (int i = 0; i < options.length; i++) {
					String option = options[i].trim();
					// "on" and "off" only change the mode for the options that follow;
					// "off,node,on,error" turns node printing off and error reporting on.
					if (option.equals("on"))          fIsOn = true;
					else if (option.equals("off")   ) fIsOn = false;
					else {
						if      (option.equals("node")      ) _fPrintNode     = fIsOn;
						else if (option.equals("hex")       ) _fPrintHex      = fIsOn;
						else if (option.equals("both")      ) _fPrintBoth     = fIsOn;
						else if (option.equals("inline")    ) _fPrintInline   = fIsOn;
						else if (option.equals("error")     ) _fReportError   = fIsOn;
						else if (option.equals("children")  ) _fPrintChildren = fIsOn;
						else if (option.equals("replace")   ) _fPrintReplace  = fIsOn;
						else if (option.equals("delete")    ) _fPrintDelete   = fIsOn;
						else if (option.equals("deep")      ) _fPrintDeep     = fIsOn;
						else if (option.equals("root")      ) _fPrintRoot     = fIsOn;
						else if (option.equals("precheck")  ) _fPrecheck      = fIsOn;
						else if (option.equals("symtable")  ) _printSymbolTable();
						else if (option.equals("sysprops")  ) _printSysProperties();
						else if (option.equals("stacktrace")) { _fPrintStackTrace = true; }
						else continue;

						// Unknown options skip this count through continue, so a list of only
						// unknown names acts like a bare "on".
						++numSeen;
					}
				}

				// Only "on"/"off" given: use the defaults or turn everything off
				if (numSeen == 0) {
					if (fIsOn) _setDefaults();
					else       _allOff();
				}
			} else {
				// With no debug attribute, node printing and error reporting are turned on; other
				// flags keep whatever they held.
				_setDefaults();
			}
		}

		private void _printSymbolTable() {
			System.err.println("*** Symbol table:");
			_symbolFactory.printSymbolTable();
			System.err.println();
		}

		private void _printSysProperties() {
			System.err.println("*** System properties:");
			Properties sysProps = System.getProperties();
			Set        entrySet = sysProps.entrySet();
			Iterator   iter     = entrySet.iterator();
			while (iter.hasNext()) {
				Map.Entry anEntry = (Map.Entry)iter.next();
				System.err.println(anEntry.getKey() + "\t" + anEntry.getValue());
			}
			System.err.println();
		}

		void pushNode(Node aNode) {
			if (_fPrintNode) {
				switch (aNode.getNodeType()) {
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.COMMENT_NODE:
						break;

					default:
						// Indents by nesting depth, three dots per enclosing node. Text, CDATA and
						// comment nodes are pushed but never printed.
						for (int i = 0; i < _nodeStack.size(); ++i) System.err.print("...");
						// Hex alone prints only the identity string, "both" prints identity then
						// node text, and otherwise only the node text is printed.
						System.err.println(nodeString(aNode, (_fPrintHex || _fPrintBoth), !_fPrintHex || _fPrintBoth));
				}
			}
			_nodeStack.push(aNode);
		}

		int popNode(int status) {
			// Returns the status unchanged so callers can pop inside a return statement; popping
			// an empty stack is tolerated.
			if (!_nodeStack.empty()) _nodeStack.pop();
			return status;
		}

		String nodeString(Node aNode) {
			return nodeString(aNode, false, true);
		}

		String nodeString(Node aNode, boolean fDoHex, boolean fDoNode) {
			// Asking for neither form falls back to node text.
			if (!fDoHex && !fDoNode) fDoNode = true;
			boolean fDoBoth = fDoHex && fDoNode;
			String  retStr  = "";
			if (fDoHex ) retStr += objectToString(aNode);
			if (fDoBoth) retStr += " ";
			if (fDoNode) retStr += _nodeToString(aNode, false).trim();
			return retStr;
		}

		// Strip package
		String objectToString(Object anObject) {
			String nameStr   = anObject.getClass().getName();
			int    lastDot   = nameStr.lastIndexOf('.');
			if (lastDot != -1) nameStr = nameStr.substring(lastDot + 1);
			// For a class com.lorsalix.util.Foo this gives "Foo@" followed by the hash code in hex.
			return nameStr + '@' + Integer.toHexString(anObject.hashCode());
		}

		void reportError(int status, String msgStr) {
			if (status != 0 && _fReportError) {
				// Requires a node on the stack; peek throws EmptyStackException when nothing has
				// been pushed.
				Node aNode = (Node)_nodeStack.peek();
				System.err.println("!" + nodeString(aNode) + ", status = " + status + " (\"" + msgStr + "\")");
				System.err.flush();
			}
		}

		void printInline(Node node) {
			if (_fPrintInline) {
				System.err.println("___" + nodeString(node));
			}
		}

		void printChildren(Node node, Node resultsNode, boolean fIsBefore) {
			if (_fPrintChildren) {
				System.err.println("Children (" + ((fIsBefore) ? "before" : "after") + ") " + objectToString(node) + ": " + objectToString(resultsNode));
				NodeList children = resultsNode.getChildNodes();
				if (children != null) {
					for (int i = 0; i < children.getLength(); ++i) {
						Node child = children.item(i);
						switch (child.getNodeType()) {
							case Node.TEXT_NODE:
							case Node.CDATA_SECTION_NODE:
							case Node.COMMENT_NODE:
								break;

							default:
								System.err.println("   " + nodeString(child, true, true));
						}
					}
				}
			}
		}

		void printReplace(Node node, Node resultsNode) {
			if (_fPrintReplace) {
				System.err.println("Replacing " + objectToString(node) + " with children of " + objectToString(resultsNode));
			}
		}

		void printDelete(Node node, Node child) {
			if (_fPrintDelete) {
				switch (child.getNodeType()) {
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.COMMENT_NODE:
						break;

					default:
						System.err.println("Deleting " + objectToString(node) + ": " + nodeString(child, true, true));
				}
			}
		}

		void printDeepClone(Node node, Node child) {
			if (_fPrintDeep) {
				System.err.println("Deep clone " + objectToString(node) + ": " + objectToString(child));
			}
		}

		void printRootNode() {
			if (_fPrintRoot) {
				System.err.println(Utilities.LineSeparator + "Root node:" + Utilities.LineSeparator + _rootNode);
			}
		}

		String throwString(Throwable t) {
			if (_fPrintStackTrace) {
				StringWriter strWriter = new StringWriter();
				t.printStackTrace(new PrintWriter(strWriter));
				return strWriter.toString();
			} else {
				return t.toString();
			}
		}

		String throwString(String msgStr, Throwable t) {
			if (_fPrintStackTrace) {
				// With stack traces on, the caller's message is replaced by the full trace.
				return throwString(t);
			} else {
				return msgStr;
			}
		}

		private void _setDefaults() {
			_fPrintNode   = true;
			_fReportError = true;
		}

		private void _allOff() {
			_fPrintNode       = false;
			_fPrintHex        = false;
			_fPrintBoth       = false;
			_fPrintInline     = false;
			_fReportError     = false;
			_fPrintChildren   = false;
			_fPrintReplace    = false;
			_fPrintDelete     = false;
			_fPrintDeep       = false;
			_fPrintRoot       = false;
			_fPrintStackTrace = false;
			_fPrecheck        = false;
		}
	}

	/**
	 * Swap out some default tags with ones specified in the XML file
	 */
	private class _XFGSwapTagOperation {
		public _XFGSwapTagOperation(Node aNode) {
			_initialize(aNode);
		}

		private void _initialize(Node aNode) {
			NamedNodeMap nnmap = aNode.getAttributes();
			if (nnmap != null && nnmap.getLength() > 0) {
				// Swaps are applied one attribute at a time and the DOM gives no attribute order,
				// so chained renames such as a to b plus b to c can come out either way. Names
				// that are not current inline tags are ignored.
				for (int i = 0; i < nnmap.getLength(); ++i) {
					Node    attribNode = nnmap.item(i);
					String  nameStr    = attribNode.getNodeName();
					String  valueStr   = attribNode.getNodeValue().trim();

					Object opObj = _inlines.get(nameStr);
					if (opObj != null) {
						_inlines.remove(nameStr);
						_inlines.put(valueStr, opObj);

						// Keep track of the ones we use internally
						if (nameStr.equals(_TagProcExec)) {
							_TagProcExec = valueStr;
						} else {
							if (nameStr.equals(_TagSymPrompt)) {
								_TagSymPrompt = valueStr;
							}
						}
					}
				}
			}
		}
	}

	private class _SystemExitOperation {
		public _SystemExitOperation(Node aNode) { initialize(aNode); }

		public int initialize(Node aNode) {
			String messageStr = _GetAttribute(aNode, "message");
			if (messageStr != null) {
				System.err.println(Utilities.ConvertSpecialChars(messageStr));
				System.err.flush();
			}

			int    status    = 0;
			String statusStr = _GetAttribute(aNode, "status");
			if (statusStr != null) {
				try {
					status = Integer.parseInt(statusStr);
				} catch (Throwable t) {
					// A status that does not parse exits with -1; no status attribute exits with
					// 0.
					status = -1;   // Default error
				}
			}
			// Terminates the JVM, so the return below is never reached.
			System.exit(status);
			// We'll never get here, but sanity here anyway
			return saveStatus(0);
		}
	}

	private class _RegisterExtensionOperation extends AbsNameObject {
		public _RegisterExtensionOperation(Node aNode) {
			super();
			initialize(aNode);
		}

		public int initialize(Node aNode) {
			int status = super.initialize(aNode);
			if (status != 0) return status;

			String classStr = _GetAttribute(aNode, "class");
			if (classStr == null) return XMLFileGenerator.this.missingAttribute("class");

			// If they are going to be loading it, why not implicitly let them
			new _JarLoadOperation(aNode, false);

			// The implicit jar load runs without saving status; a missing "jar" attribute or a
			// failed load does not stop registration.
			Class aClass      = null;
			try {
				aClass = XMLFileGenerator.class.getClassLoader().loadClass(classStr);
			} catch (Throwable t) {
				return XMLFileGenerator.this.saveStatus(-4, t);
			}

			// Look for a public static "Initialize" method up the class chain.  If there, call it and move along
			boolean fDidInitialize = false;
			Class   initClass      = aClass;
			// Stops after the first successful call. Any failure, including an exception thrown by
			// Initialize itself, is ignored and the search goes on with the superclass.
			while (!fDidInitialize && (initClass != null)) {
				try {
					Method aMethod  = initClass.getMethod("Initialize", _METH_INIT_ARGS_);
					int    modifiers = aMethod.getModifiers();
					if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
						Object argList[] = { aNode, XMLFileGenerator.this };
						// For a static method the receiver argument of invoke is ignored, so the
						// string passed there has no effect; the node and this generator are the
						// two arguments.
						aMethod.invoke("Initialize", argList);
						fDidInitialize   = true;
					}
				} catch (Throwable t) { }  // Ignore
				initClass = initClass.getSuperclass();
			}

			try {
				// An extension must have a public constructor taking exactly one Node. It is
				// stored under the name attribute, so registering the same name again replaces the
				// earlier constructor.
				Constructor constructor = aClass.getConstructor(_METH_CONST_ARGS_);
				int modifiers = constructor.getModifiers();
				if (!Modifier.isPublic(modifiers)) {
					return XMLFileGenerator.this.badAttribute("class", classStr);
				}
				_extensions.put(symStr, constructor);
			} catch (Throwable t) {
				return XMLFileGenerator.this.badAttribute("class", classStr);
			}

			return XMLFileGenerator.this.saveStatus(0);
		}
	}

	/**
	 * Removes a property from the system property list
	 */
	private class _RemoveSysPropertyOperation {
		public _RemoveSysPropertyOperation(Node aNode) { initialize(aNode); }

		public int initialize(Node aNode) {
			String nameStr    = _GetAttribute(aNode, "name");
			if (nameStr == null) return missingAttribute("name");

			// Capture current value
			String  oldPropValue = System.getProperty(nameStr);
			boolean fHaveOldProp = (oldPropValue != null);

			// Remove the property 
			Properties sysProps = System.getProperties();
			sysProps.remove(nameStr);

			// Set any "user" output symbols
			String haveOldStr = _GetAttribute(aNode, "haveOld");
			if (haveOldStr != null) newLogicalSymbol(haveOldStr, fHaveOldProp);

			String propStr = _GetAttribute(aNode, "property");
			// The symbol gets the removed value, or an empty value when the property was not set.
			if (propStr != null) newStringSymbol(propStr, (fHaveOldProp) ? oldPropValue : "");

			return saveStatus(0);
		}
	}

	/**
	 * Utility to allow setting of a property in the global system property list
	 */
	private class _SetSysPropertyOperation {
		public _SetSysPropertyOperation(Node aNode) { initialize(aNode); }

		public int initialize(Node aNode) {
			String nameStr = _GetAttribute(aNode, "name");
			if (nameStr == null) return missingAttribute("name");
			String valStr = _GetAttribute(aNode, "value");
			// A missing value attribute sets the property to an empty value.
			if (valStr == null) valStr = "";

			String oldPropValue = System.setProperty(nameStr, valStr);
			boolean fHaveOldProp = (oldPropValue != null);

			// Set any "user" output symbols
			String haveOldStr = _GetAttribute(aNode, "haveOld");
			if (haveOldStr != null)
				newLogicalSymbol(haveOldStr, fHaveOldProp);

			String propStr = _GetAttribute(aNode, "property");
			if (propStr != null)
				newStringSymbol(propStr, (fHaveOldProp) ? oldPropValue : valStr);

			return saveStatus(0);
		}
	}

	private class _SysPropertyOperation extends AbsNameObject {
		public _SysPropertyOperation(Node aNode) {
			super();
			initialize(aNode);
		}

		public int initialize(Node aNode) {
			int status = super.initialize(aNode);
			if (status != 0) return status;

			String propStr = _GetAttribute(aNode, "property");
			if (propStr == null) {
				// Drops any earlier symbol of this name so it keeps no stale value when the
				// attribute is missing.
				XMLFileGenerator.this.removeSymbol(symStr);
				return XMLFileGenerator.this.missingAttribute("property");
			}
			propStr = propStr.trim();

			// First try the system properties
			String propValue = System.getProperty(propStr, null);

			// If not found, then try path-safe properties
			if ((propValue == null) && propStr.startsWith("pathsafe.")) {
				// The path-safe lookup is only tried for names starting with "pathsafe." when no
				// system property of that name exists.
				propValue = Utilities.GetPathSafeProp(propStr);
			}

			if (propValue == null) {
				// These require special functions
				try {
					if ("net.localhost.name".equals(propStr)) {
						InetAddress addr = InetAddress.getLocalHost();
						propValue = addr.getHostName();
					} else {
						if ("net.localhost.fullname".equals(propStr)) {
							InetAddress addr = InetAddress.getLocalHost();
							propValue = addr.getCanonicalHostName();
						} else {
							if ("net.localhost.address".equals(propStr)) {
								InetAddress addr = InetAddress.getLocalHost();
								propValue = addr.getHostAddress();
							} else {
								if ("java.lang.ClassLoader".equals(propStr)) {
									Class loaderClass = XMLFileGenerator.class.getClassLoader().getClass();
									propValue = loaderClass.getName();
								} else {
									if ("java.lang.Runtime.actualMemory".equals(propStr)) {
										propValue = Long.toString(Utilities.JVMActualMemory());
									} else {
										if ("java.lang.Runtime.freeMemory".equals(propStr)) {
											propValue = Long.toString(Utilities.JVMFreeMemory());
										} else {
											if ("java.lang.Runtime.maxMemory".equals(propStr)) {
												propValue = Long.toString(Utilities.JVMMaxMemory());
											} else {
												if ("java.lang.Runtime.totalMemory".equals(propStr)) {
													propValue = Long.toString(Utilities.JVMTotalMemory());
												} else {
													if ("gui.localhost.hasGraphics".equals(propStr)) {
														propValue = _HasGraphics ? "true" : "false";
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (Throwable t) { }
			}
			if (propValue == null) propValue = "";
			// The symbol is created even when nothing was found, so later references to it still
			// resolve.
			XMLFileGenerator.this.newStringSymbol(symStr, propValue);  // Always create the symbol
			return XMLFileGenerator.this.saveStatus(0);
		}
	}

	/**
	 * Loads the listed jars through the class loader extension
	 */
	private class _JarLoadOperation {
		public _JarLoadOperation(Node aNode) { this(aNode, true); }

		_JarLoadOperation(Node aNode, boolean fSaveStatus) {
			initialize(aNode, fSaveStatus);
		}

		_JarLoadOperation() { }

		int initialize(Node aNode, boolean fSaveStatus) {
			if (!ClassLoaderExtension.SupportsLoadJar()) {
				// The unsaved form returns codes without recording them; registering an extension
				// uses it for its implicit load.
				return (fSaveStatus) ? saveStatus(-99) : -99;
			}

			String jarStr = _GetAttribute(aNode, "jar");
			if (jarStr == null) return (fSaveStatus) ? missingAttribute("jar") : -2;

			String jarPaths[] = jarStr.split(",");
			int    status     = 0;
			for (int i = 0; i < jarPaths.length; ++i) {
				// Every listed jar is attempted; one failure makes the whole result -6.
				if (!ClassLoaderExtension.LoadJar(jarPaths[i])) status = -6;
			}

			return (fSaveStatus) ? saveStatus(status) : status;
		}
	}

	private class _DateOperation extends AbsNameObject {
		public _DateOperation(Node aNode) {
			super();
			initialize(aNode);
		}

		public int initialize(Node aNode) {	
			int status = super.initialize(aNode);
			if (status != 0) return status;

			String fmtStr = _GetAttribute(aNode, "format");
			// The format is checked by building a SimpleDateFormat, and a bad pattern returns -4.
			// The format is stored under the symbol name plus "_FORMAT_", so a symbol "now" uses
			// "now_FORMAT_".
			if (fmtStr != null) {
				try {
					// See if format string is OK
					new SimpleDateFormat(fmtStr);
				} catch (Throwable t) {
					return XMLFileGenerator.this.saveStatus(-4, t);
				}
				// Save format in object-specific map
                _argFmts.put(symStr + "_FORMAT_", fmtStr);
			}

			String tzStr = _GetAttribute(aNode, "timezone");
			if (tzStr != null) {
                // The timezone is stored without any check.
                _argFmts.put(symStr + "_TIMEZONE_", tzStr);
			}
			// The symbol holds the time at which this node is processed.
			XMLFileGenerator.this.newDateSymbol(symStr, new Date());

			return XMLFileGenerator.this.saveStatus(0);
		}
	}

}
