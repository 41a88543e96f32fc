package com.lorsalix.util;

import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.ArrayExpr;
import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.expression.ValueExpr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants
{
	/**
	 * Maps a ref name to the operation whose process was left running.
	 */
	protected Hashtable _processList = new Hashtable();
	/**
	 * Holds the global environment that every exec operation copies when built.
	 */
	protected _ExecProcessOperation _execProc = new _ExecProcessOperation();

private class _UnsetEnvpOperation
{
	public _UnsetEnvpOperation(Node aNode)
	{
		_initialize(aNode,_execProc);
	}

	_UnsetEnvpOperation(Node aNode, _ExecProcessOperation execProc)
	{
		_initialize(aNode,execProc);
	}

	private int _initialize(Node aNode, _ExecProcessOperation execProc)
	{
		String listStr = _GetAttribute(aNode,"list");

		if (listStr == null)
			return missingAttribute("list");

		// Names are split on commas without trimming, so "A, B" removes "A" and " B".
		String[] keyList = listStr.split(",");
		for (int i = 0; i < keyList.length; i++)
			execProc.envRemove(keyList[i]);

		return 0;
	}

}

private class _SetEnvpOperation
{
	/**
	 * Targets the global environment held by _execProc.
	 */
	public _SetEnvpOperation(Node aNode)
	{
		_initialize(aNode,_execProc);
	}

	_SetEnvpOperation(Node aNode, _ExecProcessOperation execProc)
	{
		_initialize(aNode,execProc);
	}

	private int _initialize(Node aNode, _ExecProcessOperation execProc)
	{
	String nameStr = _GetAttribute(aNode,"name");

		if (nameStr == null)
			return missingAttribute("name");

	String valueStr = _GetAttribute(aNode,"value");

		if (valueStr == null)
			return missingAttribute("value");

		execProc.envAdd(nameStr,valueStr);

		return 0;
	}

}

private class _WriteThread extends _IOThread
{
	OutputStream oStream;
	Writer outWriter;
	SymbolExpr outNameSym;

	_WriteThread(InputStream iStream, Writer outWriter, SymbolExpr outNameSym)
	{
		super();
		buffReader = new BufferedReader(new InputStreamReader(iStream));
		buffWriter = new BufferedWriter(outWriter);
		this.outWriter = outWriter;
		this.outNameSym = outNameSym;
	}

	_WriteThread(InputStream iStream, OutputStream oStream)
	{
		this(iStream,new OutputStreamWriter(oStream),null);
		this.oStream = oStream;
	}

	void readProc()
	{
		if (outNameSym != null)
		{
		StringWriter strWriter = (StringWriter)outWriter;

			// Refreshed after every line, so the symbol holds the output captured so far even
			// while the process is still running.
			outNameSym.rString = strWriter.toString();
		}
	}

	void cleanUp()
	{
		try
		{
			buffReader.close();
			// standard streams are left open
			if (oStream == null)
				buffWriter.close();
		}
		catch (Throwable t)
		{}
	}

}

private class _ReadThread extends _IOThread
{
	InputStream iStream;

	_ReadThread(OutputStream oStream, Reader inReader)
	{
		super();
		buffReader = new BufferedReader(inReader);
		buffWriter = new BufferedWriter(new OutputStreamWriter(oStream));
	}

	_ReadThread(OutputStream oStream, InputStream iStream)
	{
		this(oStream,new InputStreamReader(iStream));
		this.iStream = iStream;
	}

	void cleanUp()
	{
		try
		{
			// System.in stays open; closing the writer still signals end of input to the child.
			if (iStream == null)
				buffReader.close();
			buffWriter.close();
		}
		catch (Throwable t)
		{}
	}

}

private abstract class _IOThread extends Thread
{
	BufferedReader buffReader;
	BufferedWriter buffWriter;
	boolean fDoRun = true;

	_IOThread()
	{
		// Daemon threads, so copiers still blocked on a process stream do not keep the JVM from
		// exiting.
		setDaemon(true);
	}

	synchronized void stopThread()
	{
		fDoRun = false;
	}

	public void joinThread() throws Exception
	{
		if (isAlive())
			super.join();
	}

	public void run()
	{
		try
		{
			String line = null;

			// fDoRun is tested only after a line is copied, so a thread blocked in readLine does
			// not stop until another line or end of stream arrives. Every line is rewritten with
			// the platform separator, so a final line without one gains it.
			while ((line = buffReader.readLine()) != null)
			{
				buffWriter.write(line + Utilities.LineSeparator);
				buffWriter.flush();
				readProc();

				if (!fDoRun)
					break;
			}

			// Skipped when reading or writing throws.
			cleanUp();
		}
		catch (Throwable t)
		{}
	}

	void readProc() {}

	abstract void cleanUp();

}

private abstract class _BaseTimeoutProcessOperation extends
	_BaseProcessObject
{
	/**
	 * Milliseconds, as passed to process.wait; -1 means wait for exit without limit.
	 */
	long timeout = -1;

	private _BaseTimeoutProcessOperation()
	{
		super();
	}

	int parseAttributes(Node aNode)
	{
	int retVal = super.parseAttributes(aNode);

		if (retVal != 0)
			return retVal;

	String timeoutStr = _GetAttribute(aNode,"timeout");

		if (timeoutStr != null)
		{
			try
			{
				timeout = Long.parseLong(timeoutStr);
			}
			catch (Throwable t)
			{
				// A timeout that is not a whole number rejects the node.
				return badAttribute("timeout",timeoutStr);
			}
		}

		return 0;
	}

}

private class _ExecProcessOperation extends _BaseTimeoutProcessOperation
{
	_IOThread _inThread;
	_IOThread _outThread;
	_IOThread _errThread;
	Map envMap;

	_ExecProcessOperation()
	{
		// On failure envMap stays null, and the env methods treat that as an empty environment.
		try
		{
		// looked up reflectively so no compile-time dependency on getenv()
		Method aMethod = (Class.forName
			("java.lang.System")).getMethod("getenv");

			envMap = new Hashtable((Map)
				aMethod.invoke((Object)null,(Object[])null));
		}
		catch (Exception e)
		{}
	}

/*
 * Starts with a copy of the global environment, which is then customized
 * as needed.
 */
	public _ExecProcessOperation(Node aNode)
	{
		super();

	// Each operation edits a private copy of the global environment, so its envp children affect
	// only this process. setenvp or unsetenvp built through the one-argument constructors change
	// _execProc and therefore every later copy.
	Map globalEnvMap = _execProc.envMap;

		if (globalEnvMap != null)
			envMap = new Hashtable(globalEnvMap);
		else
			envMap = new Hashtable();

		parseAttributes(aNode);
	}

	void envAdd(Object key, Object value)
	{
		if (envMap == null)
			envMap = new Hashtable();

		envMap.put(key,value);
	}

	void envRemove(Object key)
	{
		if (envMap != null)
			envMap.remove(key);
	}

	Object envGet(Object key)
	{
		if (envMap != null)
			return envMap.get(key);

		return null;
	}

	String[] envToStringArray()
	{
	Vector anArray = new Vector();

		if (envMap != null)
		{
		Set entrySet = envMap.entrySet();
		Iterator iter = entrySet.iterator();

			while (iter.hasNext())
			{
			Map.Entry anEntry = (Map.Entry)iter.next();
			String keyStr = (String)anEntry.getKey();
			String valStr = (String)anEntry.getValue();

				anArray.add(keyStr + "=" + valStr);
			}
		}

		if (anArray.size() != 0)
			return (String[])(String[])
				anArray.toArray(new String[0]);

		return null;
	}

	protected String[] getEnvParams(Node aNode)
	{
		if (aNode != null)
		{
		NodeList children = aNode.getChildNodes();

			for (int i = 0; i < children.getLength(); i++)
			{
			Node aChild = children.item(i);

				switch (aChild.getNodeType())
				{
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
					case Node.COMMENT_NODE:
						break;

					default:
						if (aChild.getNodeName().equals("envp") ||
							aChild.getNodeName().equals("setenvp"))
							new _SetEnvpOperation(aChild,this);
						else if (aChild.getNodeName().equals
							("unsetenvp"))
							new _UnsetEnvpOperation(aChild,this);
				}
			}
		}

		// An empty map yields null, and Runtime.exec then gives the child this JVM's own
		// environment, so unsetting every variable still passes the inherited set.
		return envToStringArray();
	}

	int parseParseAttributes(String parseStr, boolean fIsExpr, Node aNode)
	{
		if (fIsExpr)
		{
			if (_symbolFactory.parseExpression(parseStr) == 0 ||
				_symbolFactory.evaluate() != 0)
				return badAttribute("parseExpr",parseStr);

		AbstractExpr parseExpr = _symbolFactory.getExpression();

			if (parseExpr == null)
				return badAttribute("parseExpr",parseStr);

			parseStr = parseExpr.valueString();
		}

	String toArrayStr = _GetAttribute(aNode,"toArray");

		if (toArrayStr == null)
			return missingAttribute("toArray");

		if (!isGoodSymbol(toArrayStr))
			return badSymbol("toArray");

	SymbolExpr arrayExpr = newArraySymbol(toArrayStr);
	String delimStr = _GetAttribute(aNode,"delimiter");

		if (delimStr == null)
			delimStr = "\\s+";

	Pattern aPattern;

		try
		{
			aPattern = Pattern.compile(delimStr);
		}
		catch (Exception e)
		{
			return badAttribute("delimiter",delimStr);
		}

	// The delimiter pattern is matched against one character at a time, so a pattern that needs
	// two or more characters never matches. Consecutive delimiters yield empty elements: with the
	// default, "a  b" gives ["a", "", "b"]. Quotes are dropped but do not end a token, so ab"c d"e
	// gives the single element "abc de".
	int lenStr = parseStr.length();
	boolean fSawQuote = false;
	boolean fSawEscape = false;
	char quoteChar = '\000';
	String aString = "";

		// split on single delimiter characters, honouring quotes and escapes
		for (int i = 0; i < lenStr; i++)
		{
		char aChar = parseStr.charAt(i);

			if (fSawQuote)
			{
				if (fSawEscape)
				{
					// Inside quotes a backslash is kept unless it precedes the closing quote
					// character, so "a\b" stays a\b while "a\"b" becomes a"b.
					if (aChar != quoteChar)
						aString += "\\";
					fSawEscape = false;
				}
				else if (aChar == quoteChar)
				{
					fSawQuote = false;
					continue;
				}

				fSawEscape = aChar == '\\';
				if (!fSawEscape)
					aString += aChar;
			}
			else if (fSawEscape)
			{
				aString += aChar;
				fSawEscape = false;
			}
			else
			{
				switch (aChar)
				{
					case '\\':
						fSawEscape = true;
						break;

					case '"':
					case '\'':
						fSawQuote = true;
						quoteChar = aChar;
						break;

					default:
						{
						Matcher aMatcher = aPattern.matcher
							((new Character(aChar)).toString());

							if (aMatcher.matches())
							{
								if (fSawEscape)
								{
									aString += "\\";
									fSawEscape = false;
								}
								ArrayExpr.Add(arrayExpr,
									new ValueExpr(aString));
								aString = "";
							}
							else
							{
								aString += aChar;
								fSawEscape = false;
							}
						}
				}
			}
		}

		// A trailing unpaired backslash is kept literally.
		if (fSawEscape)
		{
			aString += "\\";
			fSawEscape = false;
		}

		// An empty final token is dropped, so a trailing delimiter adds nothing: "a b " gives
		// ["a", "b"].
		if (aString.length() > 0)
			ArrayExpr.Add(arrayExpr,new ValueExpr(aString));

		return 0;
	}

	int parseComposeAttributes(String composeStr, Node aNode)
	{
	SymbolExpr arrayExpr = getSymbol(composeStr);
			
		if (arrayExpr == null)
			return badSymbol(composeStr);

		if (!arrayExpr.isType(8))
			return badAttribute("composeArray",composeStr);

	String toStrStr = _GetAttribute(aNode,"toString");

		if (toStrStr == null)
			return missingAttribute("toString");

		if (!isGoodSymbol(toStrStr))
			return badSymbol("toString");

	String delimStr = _GetAttribute(aNode,"delimiter");

		if (delimStr == null)
			delimStr = " ";

	String[] arrayStrs =  ArrayExpr.ToStringArray(arrayExpr);
	String compStr = "";

		for (int i = 0; i < arrayStrs.length; i++)
		{
		String aStr = arrayStrs[i];

			// Escaping space, quotes and backslash lets parseString with the default delimiter
			// split the result back into the same elements: ["a b", "c"] becomes a\ b c. Tabs and
			// other whitespace are not escaped.
			if (i > 0)
				compStr += delimStr;

			for (int j = 0; j < aStr.length(); j++)
			{
			char aChar = aStr.charAt(j);

				// escape characters that would otherwise split or quote
				switch (aChar)
				{
					case ' ':
					case '"':
					case '\'':
					case '\\':
						compStr += '\\';
				}

				compStr += aChar;
			}
		}

		newStringSymbol(toStrStr,compStr);

		return 0;
	}

	int parseCmdExprAttributes(String cmdExprStr, Node aNode)
	{
		if (_symbolFactory.parseExpression(cmdExprStr) == 0 ||
			_symbolFactory.evaluate() != 0)
				return badAttribute("commandExpr",cmdExprStr);

	AbstractExpr cmdExpr = _symbolFactory.getExpression();

		if (cmdExpr == null)
			return badAttribute("commandExpr",cmdExprStr);

		// An array result is used as the argument vector as is; any other value is split like
		// commandString.
		if (cmdExpr.isType(8))
			return parseExecAttributes(ArrayExpr.ToStringArray(cmdExpr),aNode);

		return parseExecAttributes(cmdExpr.valueString(),aNode);
	}

	int parseExecAttributes(String cmdLine, Node aNode)
	{
	String keepNLStr = _GetAttribute(aNode,"keepNewlines");
	boolean fKeepNL = false;

		if (keepNLStr != null)
		{
			if (_IsLogicallyFalse(keepNLStr))
				fKeepNL = false;
			else if (_IsLogicallyTrue(keepNLStr))
				fKeepNL = true;
			else
				return badAttribute("keepNewlines",keepNLStr);
		}

	String[] cmdarray;

		// Whitespace splitting keeps an empty first element when the command starts with
		// whitespace. keepNewlines gives one argument per line instead, so arguments may contain
		// spaces.
		if (fKeepNL)
			cmdarray = cmdLine.split(Utilities.LineSeparator);
		else
			cmdarray = cmdLine.split("\\s+");

		return parseExecAttributes(cmdarray,aNode);
	}

	int parseExecAttributes(String[] cmdarray, Node aNode)
	{
	String inFileStr = _GetAttribute(aNode,"in_file");
	String inNameStr = _GetAttribute(aNode,"in_name");

		Reader inReader = null;
		boolean fIsStdin = false;

		// in_file wins over in_name, which wins over input children. "stdin" forwards this JVM's
		// input. "/dev/null" leaves no reader, so the child's stdin is closed at once.
		if (inFileStr != null)
		{
			if (inFileStr.equals("stdin"))
				fIsStdin = true;
			else if (!inFileStr.equals("/dev/null"))
			{
			File inFile = new File(inFileStr);

				if (!inFile.exists() || !inFile.isFile() ||
					!inFile.canRead())
					return badAttribute("in_file",inFileStr);

				try
				{
					inReader = new FileReader(inFile);
				}
				catch (Throwable t)
				{
					return saveStatus(-4,t);
				}
			}
		}
		else if (inNameStr != null)
		{
		SymbolExpr inNameSym = _symbolFactory.getSymbol(inNameStr);

			if ((inNameSym == null) ||
				!inNameSym.isType(5))
				return badAttribute
					(-5,
					"in_name",inNameStr);

			inReader = new StringReader(inNameSym.rString);
		}
		else
		{
		NodeList children = aNode.getChildNodes();
		String inString = null;

			for (int i = 0; i < children.getLength(); i++)
			{
			Node aChild = children.item(i);

				if (aChild.getNodeName().equals("input"))
				{
				String childStr = XMLSupport.GetTextChildren(aChild,true);

					if (childStr != null)
					{
						// Several input children are joined with one line separator unless the
						// earlier text already ends with one.
						if (inString != null)
						{
							if (!inString.endsWith
								(Utilities.LineSeparator))
								inString += Utilities.LineSeparator;
							inString += childStr;
						}
						else
							inString = childStr;
					}
				}
			}

			if (inString != null)
				inReader = new StringReader(inString);
		}

	String outFileStr = _GetAttribute(aNode,"out_file");
	String outNameStr = _GetAttribute(aNode,"out_name");

		boolean fODevNull = false;
		Writer outWriter = null;
		SymbolExpr outNameSym = null;

		if (outFileStr != null)
		{
			// "/dev/null" starts no copier, so the stream is never read. Without out_file or
			// out_name, output goes to System.out.
			fODevNull = outFileStr.equals("/dev/null");
			if (!fODevNull)
			{
			File outFile = new File(outFileStr);

				if (outFile.exists() && (!outFile.isFile() ||
					!outFile.canWrite()))
					return badAttribute("out_file",outFileStr);

				try
				{
					outWriter = new FileWriter(outFile);
				}
				catch (Throwable t)
				{
					return saveStatus(-4,t);
				}
			}
		}
		else if (outNameStr != null)
		{
			if (!isGoodSymbol(outNameStr))
				return badAttribute(-5,
					"out_name",outNameStr);
			// Created empty before the process starts, so the symbol exists even when nothing is
			// written.
			outNameSym = newStringSymbol(outNameStr,"");
			outWriter = new StringWriter();
		}

	String errNameStr = _GetAttribute(aNode,"err_name");
	String errFileStr = _GetAttribute(aNode,"err_file");

		boolean fEDevNull = false;
		Writer errWriter = null;
		SymbolExpr errNameSym = null;

		if (errFileStr != null)
		{
			// Same rules as for output, with System.err as the default.
			fEDevNull = errFileStr.equals("/dev/null");
			if (!fEDevNull)
			{
			File errFile = new File(errFileStr);

				if (errFile.exists() && (!errFile.isFile() ||
					!errFile.canWrite()))
					return badAttribute("err_file",errFileStr);

				try
				{
					errWriter = new FileWriter(errFile);
				}
				catch (Throwable t)
				{
					return saveStatus(-4,t);
				}
			}
		}
		else if (errNameStr != null)
		{
			if (!isGoodSymbol(errNameStr))
				return badAttribute(-5,
					"err_name",errNameStr);

			errNameSym = newStringSymbol(errNameStr,"");
			errWriter = new StringWriter();
		}

	String workDirStr = _GetAttribute(aNode,"workdir");
	File workDir = null;

		if (workDirStr != null)
		{
			workDir = new File(workDirStr);
			if (!workDir.exists() || !workDir.isDirectory() ||
				!workDir.canRead())
				return badAttribute("workdir",workDirStr);
		}

	// Checked before exec so a bad symbol name fails without starting a process.
	String exitCodeStr = _GetAttribute(aNode,"exitcode");

		if ((exitCodeStr != null) && !isGoodSymbol(exitCodeStr))
			return badAttribute(-5,
				"exitcode",exitCodeStr);

		try
		{
			process = Runtime.getRuntime().exec
				(cmdarray,getEnvParams(aNode),workDir);
		}
		catch (Throwable t)
		{
			return saveStatus(-6,t);
		}

	OutputStream process_stdin = process.getOutputStream();

		if (inReader != null)
		{
			_inThread = new _ReadThread(process_stdin,inReader);
			_inThread.start();
		}
		else if (fIsStdin)
		{
			_inThread = new _ReadThread(process_stdin,System.in);
			_inThread.start();
		}
		else
		{
			try
			{
				process_stdin.close();
			}
			catch (Throwable t)
			{
				return saveStatus(-6,t);
			}
		}

		if (outWriter != null)
			_outThread = new _WriteThread(process.getInputStream(),
				outWriter,outNameSym);
		else if (!fODevNull)
			_outThread = new _WriteThread
				(process.getInputStream(),System.out);
		if (_outThread != null)
			_outThread.start();

		if (errWriter != null)
			_errThread = new _WriteThread(process.getErrorStream(),
				errWriter,errNameSym);
		else if (!fEDevNull)
			_errThread = new _WriteThread
				(process.getErrorStream(),System.err);
		if (_errThread != null)
			_errThread.start();

		// a referenced process keeps running; otherwise wait for it here
		if (refStr != null)
			_processList.put(refStr,this);
		else
		{
			try
			{
				// With the default -1 this blocks until exit; any other timeout is left to
				// terminate, which may destroy the process.
				if (timeout == -1)
					exitCode = process.waitFor();

				terminate(timeout);

				if (exitCodeStr != null)
					newLongSymbol(exitCodeStr,exitCode);
			}
			catch (Throwable t)
			{
				return saveStatus
					(-6,t);
			}
		}

		return 0;
	}

	int parseAttributes(Node aNode)
	{
	int retVal = super.parseAttributes(aNode);

		if (retVal != 0)
			return retVal;

		// One operation holds at most one process, so a ref that already has one is rejected.
		if (process != null)
			return saveStatus
				(-13,
				"ref \"" + refStr + "\" has a previous process");

	// Only the first of parseString, parseExpr, composeArray, commandExpr, commandString and the
	// node text is acted on, checked in this order.
	String parseStr = _GetAttribute(aNode,"parseString");

		if (parseStr != null)
			return parseParseAttributes(parseStr,false,aNode);

	String parseExprStr = _GetAttribute(aNode,"parseExpr");

		if (parseExprStr != null)
			return parseParseAttributes(parseExprStr,true,aNode);

	String composeStr = _GetAttribute(aNode,"composeArray");

		if (composeStr != null)
			return parseComposeAttributes(composeStr,aNode);

	String cmdExprStr = _GetAttribute(aNode,"commandExpr");

		if (cmdExprStr != null)
			return parseCmdExprAttributes(cmdExprStr,aNode);

	String cmdLine = _GetAttribute(aNode,"commandString");

		if (cmdLine != null)
			return parseExecAttributes(cmdLine,aNode);

		cmdLine = XMLSupport.GetTextChildren(aNode,true);

		if (cmdLine != null)
			return parseExecAttributes(cmdLine,aNode);

		return saveStatus
			(-2,"Missing execution commands");
	}

	void stopThread(_IOThread thread)
	{
		if (thread != null)
			thread.stopThread();
	}

	void joinThread(_IOThread thread)
	{
		try
		{
			if (thread != null)
				thread.joinThread();
		}
		catch (Throwable t)
		{}
	}

	/**
	 * A finished process has its copier threads joined, so captured output is complete before the
	 * exitcode and output symbols are used. A positive timeout waits up to that many milliseconds.
	 * Zero, or a negative value other than -1, does not wait. A process still running is
	 * destroyed, and its copiers are asked to stop but not joined.
	 */
	void terminate(long aTimeOut)
	{
		checkProcessStatus();

		if (fIsRunning)
		{
			if (aTimeOut > 0)
			{
				synchronized(process)
				{
					try
					{
						process.wait(aTimeOut);
					}
					catch (Throwable t)
					{}
				}
				checkProcessStatus();
			}

			if (fIsRunning)
			{
				process.destroy();
				stopThread(_inThread);
				stopThread(_outThread);
				stopThread(_errThread);
				checkProcessStatus();
			}
		}
		else
		{
			joinThread(_inThread);
			joinThread(_outThread);
			joinThread(_errThread);
		}
	}

}

}
