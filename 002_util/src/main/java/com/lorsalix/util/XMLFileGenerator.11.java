package com.lorsalix.util;
import com.lorsalix.util.expression.SymbolExpr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import org.w3c.dom.Node;

/*
 * Helper threads that pump data between streams, and the base classes for
 * running and timing external processes, including attribute parsing for them.
 */
public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants {

  protected Hashtable _processList = new Hashtable();

  private abstract class _BaseProcessObject extends _BaseRunnableObject {
    _ExecProcessOperation execProc;
    Process process;
    int exitCode;
    int parseAttributes(Node aNode) {
      super.parseAttributes(aNode);
      if (refStr != null) {
        execProc =
            (_ExecProcessOperation)_processList.get(refStr);
        if (execProc != null) {
          process = execProc.process;
          checkProcessStatus();
        }
      }
      return saveStatus(0);
    }
    // exitValue() throws while the process is still running
    void checkProcessStatus() {
      if (process != null) {
        fIsRunning = true;
        // Stays -1 while the process is still running.
        exitCode = -1;
        try {
          exitCode = process.exitValue();
          fIsRunning = false;
        } catch (Throwable t) {}
      }
    }
  }

  private abstract class _BaseRunnableObject {
    String refStr;
    boolean fIsRunning;
    int parseAttributes(Node aNode) {
      refStr = _GetAttribute(aNode, "ref");
      if (refStr != null) refStr = refStr.trim();
      return saveStatus(0);
    }
  }

  private abstract class _BaseTimeoutProcessOperation extends _BaseProcessObject {
    /**
     * -1 means no timeout attribute was given.
     */
    long timeout = -1;
    int parseAttributes(Node aNode) {
      int retVal = super.parseAttributes(aNode);
      if (retVal != 0) return retVal;
      String timeoutStr = _GetAttribute(aNode, "timeout");
      if (timeoutStr != null) {
        try {
          timeout = Long.parseLong(timeoutStr);
        } catch (Throwable t) {
          return badAttribute("timeout", timeoutStr);
        }
      }
      return 0;
    }
  }

  private abstract class _IOThread extends Thread {
    BufferedReader buffReader;
    BufferedWriter buffWriter;
    boolean fDoRun = true;

    _IOThread() {
      // Daemon, so a blocked pump never keeps the JVM alive.
      setDaemon(true);
    }
    synchronized void stopThread() {
      fDoRun = false;
    }
    public void joinThread() throws Exception {
      if (isAlive()) super.join();
    }
    public void run() {
      try {
        String line = null;
        while ((line = buffReader.readLine()) != null) {
          buffWriter.write(line + Utilities.LineSeparator);
          buffWriter.flush();

          // Runs after the flush, so readProc sees every line written so far.
          readProc();
          // The stop flag is checked only after a line arrives, so a stopped thread still blocks
          // in readLine until the next line or end of stream.
          if (!fDoRun) break;
        }
        // Reached only at end of stream or after a stop, never after an exception.
        cleanUp();
      } catch (Throwable t) {}
    }
    void readProc() {}
    abstract void cleanUp();
  }

  private class _ReadThread extends _IOThread {
    InputStream iStream;

    _ReadThread(OutputStream oStream, InputStream iStream) {
      this(oStream, new InputStreamReader(iStream));
      this.iStream = iStream;
    }
    _ReadThread(OutputStream oStream, Reader inReader) {
      super();
      buffReader = new BufferedReader(inReader);
      buffWriter = new BufferedWriter(new OutputStreamWriter(oStream));
    }
    void cleanUp() {
      try {
        // Built from an InputStream, the reader is left open so the caller keeps that stream; only
        // a reader the caller passed in is closed here.
        if (iStream == null) buffReader.close();
        buffWriter.close();
      } catch (Throwable t) {}
    }
  }

  private class _WriteThread extends _IOThread {
    OutputStream oStream;
    Writer outWriter;
    SymbolExpr outNameSym;

    _WriteThread(InputStream iStream, OutputStream oStream) {
      this(iStream, new OutputStreamWriter(oStream), null);
      this.oStream = oStream;
    }
    _WriteThread(InputStream iStream, Writer outWriter,  SymbolExpr outNameSym) {
      super();
      buffReader = new BufferedReader(new InputStreamReader(iStream));
      buffWriter = new BufferedWriter(outWriter);
      this.outWriter = outWriter;
      this.outNameSym = outNameSym;
    }
    void readProc() {
      if (outNameSym != null) {
        // A non-null outNameSym requires outWriter to be a StringWriter. Otherwise the cast
        // throws, the thread ends silently and cleanUp is skipped.
        StringWriter strWriter = (StringWriter)outWriter;
        outNameSym.rString = strWriter.toString();
      }
    }
    void cleanUp() {
      try {
        buffReader.close();
        // Built from an OutputStream, the writer is left open so the caller's stream stays usable;
        // a supplied Writer is closed.
        if (oStream == null) buffWriter.close();
      } catch (Throwable t) {}
    }
  }
}
