package com.lorsalix.util;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Script processor that adds built-in directives to XMLPreprocessor. Each instance builds its own
 * name-to-constructor table, but the graphics flag is static and shared by every instance.
 */
public class XMLFileGenerator extends XMLPreprocessor
		implements XMLConstants {

	// _XMLFileGenerator instance variables	
	//
	protected static boolean _HasGraphics= false;
	
	/**
	 * Set to a PromptObject in the constructor; its uses are outside this file.
	 */
	protected AbsPromptFactory	_promptFactory;
	/**
	 * Maps a directive name to the public constructor of its operation class. Keys are
	 * case-sensitive, so "XFGDebug" and "xfgdebug" are different names. It is filled only in the
	 * constructor, and a name is present only if its constructor was found.
	 */
	protected Hashtable		_inlines = new Hashtable();
	/**
	 * Class path entries, in the order given by java.class.path.
	 */
	protected String[]		_cpFiles;
	
	// cached class literals
	//
	static Class class$org$w3c$dom$Node;
	/**
	 * Each field caches a Class looked up by name the first time it is needed. Later uses,
	 * including those from later instances, reuse the cached value instead of looking it up again.
	 */
	static Class class$com$sri$util$XMLFileGenerator;
	static Class class$com$sri$util$XMLFileGenerator$_ExecProcessOperation;
	static Class class$com$sri$util$XMLFileGenerator$_GetEnvpOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SetEnvpOperation;
	static Class class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation;
	static Class class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation;
	static Class class$com$sri$util$XMLFileGenerator$_KillOperation;
	static Class class$com$sri$util$XMLFileGenerator$_WaitOperation;
	static Class class$com$sri$util$XMLFileGenerator$_ExecJMainOperation;
	static Class class$com$sri$util$XMLFileGenerator$_JMainInfoOperation;
	static Class class$com$sri$util$XMLFileGenerator$_KillJMainOperation;
	static Class class$com$sri$util$XMLFileGenerator$_WaitJMainOperation;
	static Class class$com$sri$util$XMLFileGenerator$_FileOutOperations;
		
	//
	// inner classes managing special expressions and attributes
	//

	
	// Extended $expr factory
	//
	public class _XMLFGExprFactory extends _XMLSymbolExprFactory {
	    /**
	     * Parser errors are stored as status -3 with the message, rather than thrown, so the
	     * caller finds them through the saved status.
	     */
	    public void yyerror(String message) { XMLFileGenerator.this.saveStatus(-3, message); }
	}
	
	
	// Constructing a frame probes whether graphics are available;
	// this is only tried when gui.localhost.hasGraphics is not set
	//
	public class _TestGUI extends JFrame {
		/**
		 * JFrame is Serializable, so a fixed id is declared even though this frame is never kept.
		 */
		private static final long serialVersionUID = -2999267583123547413L;

		/**
		 * Creating the frame is the whole test. In a JVM without a display it throws, and the
		 * caller catches that. The frame is disposed at once so no window stays open.
		 */
		private _TestGUI() { super(""); this.dispose(); }	    
	}

	static Class class$com$sri$util$XMLFileGenerator$_ReadOperation;
	static Class class$com$sri$util$XMLFileGenerator$_WriteOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CloseOperation;
	static Class class$com$sri$util$XMLFileGenerator$_TruncateOperation;
	static Class class$com$sri$util$XMLFileGenerator$_BasenameOperation;
	static Class class$com$sri$util$XMLFileGenerator$_FileInfoOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CopyFileOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CopyResourceOperation;
	static Class class$com$sri$util$XMLFileGenerator$_PathOperations;
	static Class class$com$sri$util$XMLFileGenerator$_LoadOperation;
	static Class class$com$sri$util$XMLFileGenerator$_StoreOperation;
	static Class class$com$sri$util$XMLFileGenerator$_PromptProxyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_ForcePromptObject;
	static Class class$com$sri$util$XMLFileGenerator$_TranslateOperation;
	static Class class$com$sri$util$XMLFileGenerator$_IndexOfOperation;
	static Class class$com$sri$util$XMLFileGenerator$_LengthOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CutOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SubstituteOperation;
	static Class class$com$sri$util$XMLFileGenerator$_FindStringOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RegexParseOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RegexSplitOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SetStatusOperation;
	static Class class$com$sri$util$XMLFileGenerator$_CLIArgsOperation;
	static Class class$com$sri$util$XMLFileGenerator$_DateOperation;
	static Class class$com$sri$util$XMLFileGenerator$_JarLoadOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RandomOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SysPropertyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation;
	static Class class$com$sri$util$XMLFileGenerator$_SystemExitOperation;
	static Class class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation;
	static Class class$com$sri$util$XMLFileGenerator$_XFGDebugOperation;
	static Class class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation;
	static Class class$com$sri$util$XMLFileGenerator$_XFGGUIOperation;
	static Class class$java$lang$System;
	static Class array$Ljava$lang$String;

	
	/**
	 * Builds the directive table and probes for graphics. Lookup failures in the table loop and in
	 * the probe are swallowed, so construction still completes.
	 */
	public XMLFileGenerator() {
		String classPathStr= System.getProperty("java.class.path"); //$NON-NLS-1$
		
		// split takes a regular expression. The usual separators ':' and ';' have no special
		// meaning in one, so each class path entry becomes one array element.
		_cpFiles= classPathStr.split(System.getProperty("path.separator")); //$NON-NLS-1$
		
		// The factory is installed before the status is reset, so the status starts at 0 even if
		// the factory reported anything while it was built.
		_symbolFactory= new _XMLFGExprFactory();
		saveStatus(0);
		
		_promptFactory= new PromptObject();
		// Each row is a directive name and its operation class. Several names share one class:
		// "setgenvp" and "genvp" both map to _SetEnvpOperation, "err", "debug" and "out" all map
		// to _FileOutOperations, and "mkdir", "remove" and "rename" all map to _PathOperations.
		// The shared class is handed the same constructor each time, so it has to tell the
		// directives apart by the node it gets. If two rows used the same name, the later row
		// would replace the earlier one in the table.
		Object[][] inlines= {
			{
				"exec",
				class$com$sri$util$XMLFileGenerator$_ExecProcessOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_ExecProcessOperation= class$("com.lorsalix.util.XMLFileGenerator$_ExecProcessOperation")) :
					class$com$sri$util$XMLFileGenerator$_ExecProcessOperation
			},
			{
				"getgenvp",
				class$com$sri$util$XMLFileGenerator$_GetEnvpOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_GetEnvpOperation= class$("com.lorsalix.util.XMLFileGenerator$_GetEnvpOperation")) :
					class$com$sri$util$XMLFileGenerator$_GetEnvpOperation
			},
			{
				"setgenvp",
				class$com$sri$util$XMLFileGenerator$_SetEnvpOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_SetEnvpOperation= class$("com.lorsalix.util.XMLFileGenerator$_SetEnvpOperation")) :
					class$com$sri$util$XMLFileGenerator$_SetEnvpOperation
			},
			{
				"genvp",
				class$com$sri$util$XMLFileGenerator$_SetEnvpOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_SetEnvpOperation= class$("com.lorsalix.util.XMLFileGenerator$_SetEnvpOperation")) :
					class$com$sri$util$XMLFileGenerator$_SetEnvpOperation
			},
			{
				"unsetgenvp",
				class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation= class$("com.lorsalix.util.XMLFileGenerator$_UnsetEnvpOperation")) :
						class$com$sri$util$XMLFileGenerator$_UnsetEnvpOperation
			},
			{
				"process",
				class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation= class$("com.lorsalix.util.XMLFileGenerator$_ProcessInfoOperation")) :
						class$com$sri$util$XMLFileGenerator$_ProcessInfoOperation
			},
			{
				"kill",
				class$com$sri$util$XMLFileGenerator$_KillOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_KillOperation= class$("com.lorsalix.util.XMLFileGenerator$_KillOperation")) :
						class$com$sri$util$XMLFileGenerator$_KillOperation
			},

			{
				"wait",
				class$com$sri$util$XMLFileGenerator$_WaitOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_WaitOperation= class$("com.lorsalix.util.XMLFileGenerator$_WaitOperation")) :
						class$com$sri$util$XMLFileGenerator$_WaitOperation
			},

			{
				"jexec",
				class$com$sri$util$XMLFileGenerator$_ExecJMainOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_ExecJMainOperation= class$("com.lorsalix.util.XMLFileGenerator$_ExecJMainOperation")) :
						class$com$sri$util$XMLFileGenerator$_ExecJMainOperation
			},

			{
				"jprocess",
				class$com$sri$util$XMLFileGenerator$_JMainInfoOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_JMainInfoOperation= class$("com.lorsalix.util.XMLFileGenerator$_JMainInfoOperation")) :
						class$com$sri$util$XMLFileGenerator$_JMainInfoOperation
			},
			{
				"jkill",
				class$com$sri$util$XMLFileGenerator$_KillJMainOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_KillJMainOperation= class$("com.lorsalix.util.XMLFileGenerator$_KillJMainOperation")) :
						class$com$sri$util$XMLFileGenerator$_KillJMainOperation
			},

			{
				"jwait",
				class$com$sri$util$XMLFileGenerator$_WaitJMainOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_WaitJMainOperation= class$("com.lorsalix.util.XMLFileGenerator$_WaitJMainOperation")) :
						class$com$sri$util$XMLFileGenerator$_WaitJMainOperation
			},

			{
				"err",
				class$com$sri$util$XMLFileGenerator$_FileOutOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_FileOutOperations= class$("com.lorsalix.util.XMLFileGenerator$_FileOutOperations")) :
						class$com$sri$util$XMLFileGenerator$_FileOutOperations
			},
			{
				"debug",
				class$com$sri$util$XMLFileGenerator$_FileOutOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_FileOutOperations= class$("com.lorsalix.util.XMLFileGenerator$_FileOutOperations")) :
						class$com$sri$util$XMLFileGenerator$_FileOutOperations
			},
			{
				"out",
				class$com$sri$util$XMLFileGenerator$_FileOutOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_FileOutOperations= class$("com.lorsalix.util.XMLFileGenerator$_FileOutOperations")) :
						class$com$sri$util$XMLFileGenerator$_FileOutOperations
			},
			{
				"read",
				class$com$sri$util$XMLFileGenerator$_ReadOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_ReadOperation= class$("com.lorsalix.util.XMLFileGenerator$_ReadOperation")) :
						class$com$sri$util$XMLFileGenerator$_ReadOperation
			},
			{
				"write",
				class$com$sri$util$XMLFileGenerator$_WriteOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_WriteOperation= class$("com.lorsalix.util.XMLFileGenerator$_WriteOperation")) :
						class$com$sri$util$XMLFileGenerator$_WriteOperation
			},
			{
				"close",
				class$com$sri$util$XMLFileGenerator$_CloseOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CloseOperation= class$("com.lorsalix.util.XMLFileGenerator$_CloseOperation")) :
						class$com$sri$util$XMLFileGenerator$_CloseOperation
			},
			{
				"truncate",
				class$com$sri$util$XMLFileGenerator$_TruncateOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_TruncateOperation= class$("com.lorsalix.util.XMLFileGenerator$_TruncateOperation")) :
						class$com$sri$util$XMLFileGenerator$_TruncateOperation
			},
			{
				"basename",
				class$com$sri$util$XMLFileGenerator$_BasenameOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_BasenameOperation= class$("com.lorsalix.util.XMLFileGenerator$_BasenameOperation")) :
					class$com$sri$util$XMLFileGenerator$_BasenameOperation
			},
			{
				"fileinfo",
				class$com$sri$util$XMLFileGenerator$_FileInfoOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_FileInfoOperation= class$("com.lorsalix.util.XMLFileGenerator$_FileInfoOperation")) :
						class$com$sri$util$XMLFileGenerator$_FileInfoOperation
			},
			{
				"copyfile",
				class$com$sri$util$XMLFileGenerator$_CopyFileOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CopyFileOperation= class$("com.lorsalix.util.XMLFileGenerator$_CopyFileOperation")) :
						class$com$sri$util$XMLFileGenerator$_CopyFileOperation
			},
			{
				"copyresource",
				class$com$sri$util$XMLFileGenerator$_CopyResourceOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CopyResourceOperation= class$("com.lorsalix.util.XMLFileGenerator$_CopyResourceOperation")) :
						class$com$sri$util$XMLFileGenerator$_CopyResourceOperation
			},

			{
				"mkdir",
				class$com$sri$util$XMLFileGenerator$_PathOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_PathOperations= class$("com.lorsalix.util.XMLFileGenerator$_PathOperations")) :
						class$com$sri$util$XMLFileGenerator$_PathOperations
			},
			{
				"remove",
				class$com$sri$util$XMLFileGenerator$_PathOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_PathOperations= class$("com.lorsalix.util.XMLFileGenerator$_PathOperations")) :
						class$com$sri$util$XMLFileGenerator$_PathOperations
			},
			{
				"rename",
				class$com$sri$util$XMLFileGenerator$_PathOperations == null ?
						(class$com$sri$util$XMLFileGenerator$_PathOperations= class$("com.lorsalix.util.XMLFileGenerator$_PathOperations")) :
						class$com$sri$util$XMLFileGenerator$_PathOperations
			},
			{
				"load",
				class$com$sri$util$XMLFileGenerator$_LoadOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_LoadOperation= class$("com.lorsalix.util.XMLFileGenerator$_LoadOperation")) :
					class$com$sri$util$XMLFileGenerator$_LoadOperation
			},
			{
				"store",
				class$com$sri$util$XMLFileGenerator$_StoreOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_StoreOperation= class$("com.lorsalix.util.XMLFileGenerator$_StoreOperation")) :
					class$com$sri$util$XMLFileGenerator$_StoreOperation
			},
			{
				"prompt",
				class$com$sri$util$XMLFileGenerator$_PromptProxyOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_PromptProxyOperation= class$("com.lorsalix.util.XMLFileGenerator$_PromptProxyOperation")) :
					class$com$sri$util$XMLFileGenerator$_PromptProxyOperation
			},
			{
				"forceprompt",
				class$com$sri$util$XMLFileGenerator$_ForcePromptObject == null ?
						(class$com$sri$util$XMLFileGenerator$_ForcePromptObject= class$("com.lorsalix.util.XMLFileGenerator$_ForcePromptObject")) :
						class$com$sri$util$XMLFileGenerator$_ForcePromptObject
			},
			{
				"translate",
				class$com$sri$util$XMLFileGenerator$_TranslateOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_TranslateOperation= class$("com.lorsalix.util.XMLFileGenerator$_TranslateOperation")) :
					class$com$sri$util$XMLFileGenerator$_TranslateOperation
			},
			{
				"indexof",
				class$com$sri$util$XMLFileGenerator$_IndexOfOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_IndexOfOperation= class$("com.lorsalix.util.XMLFileGenerator$_IndexOfOperation")) :
						class$com$sri$util$XMLFileGenerator$_IndexOfOperation
			},
			{
				"length",
				class$com$sri$util$XMLFileGenerator$_LengthOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_LengthOperation= class$("com.lorsalix.util.XMLFileGenerator$_LengthOperation")) :
						class$com$sri$util$XMLFileGenerator$_LengthOperation
			},
			{
				"cut",
				class$com$sri$util$XMLFileGenerator$_CutOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CutOperation= class$("com.lorsalix.util.XMLFileGenerator$_CutOperation")) :
						class$com$sri$util$XMLFileGenerator$_CutOperation
			},
			{
				"substitute",
				class$com$sri$util$XMLFileGenerator$_SubstituteOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SubstituteOperation= class$("com.lorsalix.util.XMLFileGenerator$_SubstituteOperation")) :
						class$com$sri$util$XMLFileGenerator$_SubstituteOperation
			},
			{
				"findstring",
				class$com$sri$util$XMLFileGenerator$_FindStringOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_FindStringOperation= class$("com.lorsalix.util.XMLFileGenerator$_FindStringOperation")) :
						class$com$sri$util$XMLFileGenerator$_FindStringOperation
			},
			{
				"regexparse",
				class$com$sri$util$XMLFileGenerator$_RegexParseOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RegexParseOperation= class$("com.lorsalix.util.XMLFileGenerator$_RegexParseOperation")) :
						class$com$sri$util$XMLFileGenerator$_RegexParseOperation
			},
			{
				"regexsplit",
				class$com$sri$util$XMLFileGenerator$_RegexSplitOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RegexSplitOperation= class$("com.lorsalix.util.XMLFileGenerator$_RegexSplitOperation")) :
						class$com$sri$util$XMLFileGenerator$_RegexSplitOperation
			},
			{
				"setstatus",
				class$com$sri$util$XMLFileGenerator$_SetStatusOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SetStatusOperation= class$("com.lorsalix.util.XMLFileGenerator$_SetStatusOperation")) :
						class$com$sri$util$XMLFileGenerator$_SetStatusOperation
			},
			{
				"cliargs",
				class$com$sri$util$XMLFileGenerator$_CLIArgsOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_CLIArgsOperation= class$("com.lorsalix.util.XMLFileGenerator$_CLIArgsOperation")) :
						class$com$sri$util$XMLFileGenerator$_CLIArgsOperation
			},
			{
				"date",
				class$com$sri$util$XMLFileGenerator$_DateOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_DateOperation= class$("com.lorsalix.util.XMLFileGenerator$_DateOperation")) :
						class$com$sri$util$XMLFileGenerator$_DateOperation
			},
			{
				"jarload",
				class$com$sri$util$XMLFileGenerator$_JarLoadOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_JarLoadOperation= class$("com.lorsalix.util.XMLFileGenerator$_JarLoadOperation")) :
					class$com$sri$util$XMLFileGenerator$_JarLoadOperation
			},
			{
				"random",
				class$com$sri$util$XMLFileGenerator$_RandomOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RandomOperation= class$("com.lorsalix.util.XMLFileGenerator$_RandomOperation")) :
						class$com$sri$util$XMLFileGenerator$_RandomOperation
			},
			{
				"sysproperty",
				class$com$sri$util$XMLFileGenerator$_SysPropertyOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SysPropertyOperation= class$("com.lorsalix.util.XMLFileGenerator$_SysPropertyOperation")) :
						class$com$sri$util$XMLFileGenerator$_SysPropertyOperation
			},
			{
				"setsysproperty",
				class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation= class$("com.lorsalix.util.XMLFileGenerator$_SetSysPropertyOperation")) :
						class$com$sri$util$XMLFileGenerator$_SetSysPropertyOperation
			},
			{
				"removesysproperty",
				class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation == null ?
						(class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation= class$("com.lorsalix.util.XMLFileGenerator$_RemoveSysPropertyOperation")) :
						class$com$sri$util$XMLFileGenerator$_RemoveSysPropertyOperation
			},
			{
				"systemexit",
				class$com$sri$util$XMLFileGenerator$_SystemExitOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_SystemExitOperation= class$("com.lorsalix.util.XMLFileGenerator$_SystemExitOperation")) :
					class$com$sri$util$XMLFileGenerator$_SystemExitOperation
			},
			{
				"registerExtension",
				class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation= class$("com.lorsalix.util.XMLFileGenerator$_RegisterExtensionOperation")) :
					class$com$sri$util$XMLFileGenerator$_RegisterExtensionOperation
			},
			{
				"XFGDebug",
				class$com$sri$util$XMLFileGenerator$_XFGDebugOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_XFGDebugOperation= class$("com.lorsalix.util.XMLFileGenerator$_XFGDebugOperation")) :
					class$com$sri$util$XMLFileGenerator$_XFGDebugOperation
			},
			{
				"XFGSwapTag",
				class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation= class$("com.lorsalix.util.XMLFileGenerator$_XFGSwapTagOperation")) :
					class$com$sri$util$XMLFileGenerator$_XFGSwapTagOperation
			},
			{
				"XFGGUI",
				class$com$sri$util$XMLFileGenerator$_XFGGUIOperation == null ?
					(class$com$sri$util$XMLFileGenerator$_XFGGUIOperation= class$("com.lorsalix.util.XMLFileGenerator$_XFGGUIOperation")) :
					class$com$sri$util$XMLFileGenerator$_XFGGUIOperation
			},
		};
		// Every operation class must have a public constructor with exactly these parameters, in
		// this order: this generator, then the DOM node. getConstructor finds only public
		// constructors.
		Class[] args= new Class[2];
		args[0]= class$com$sri$util$XMLFileGenerator == null ?
				(class$com$sri$util$XMLFileGenerator= class$("com.lorsalix.util.XMLFileGenerator")) :
				class$com$sri$util$XMLFileGenerator;
		args[1]= class$org$w3c$dom$Node == null ?
				(class$org$w3c$dom$Node= class$("org.w3c.dom.Node")) : //$NON-NLS-1$
				class$org$w3c$dom$Node;
		// The order of rows does not matter unless a name repeats.
		for(int i= 0; i < inlines.length; i++) {
			Object[] anInline= inlines[i];
			String dirStr= (String)anInline[0];
			Class aClass= (Class)anInline[1];
			try {
				// If the class has no matching public constructor, or the lookup throws, the catch
				// below skips that row. The directive is then simply missing from _inlines, and
				// nothing reports it.
				Constructor constructor= aClass.getConstructor(args);
				
				// The constructor is stored, not an instance, so each use of the directive can
				// create a new operation object for its own node.
				_inlines.put(dirStr, constructor);
			}
			catch (Throwable t) {
			}
		}
		// Any Throwable from the probe, including a HeadlessException from the frame, is ignored.
		// In that case _HasGraphics keeps its current value.
		try {
			// Only whether the property exists is checked, not its value. Setting it to anything,
			// even "false", skips the probe and leaves _HasGraphics unchanged here.
			String has_gr_sysprop= System.getProperty("gui.localhost.hasGraphics");
			if (has_gr_sysprop == null) {
				new _TestGUI();
				// This is reached only if the frame was created without an exception. The flag is
				// static and is never set back to false in this class, so once one instance finds
				// graphics, every later instance reports true as well.
				_HasGraphics= true;
			}
		}
		catch (Throwable t) {
		}
		
	}  
	
}
