package com.lorsalix.util;

import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.SymbolExpr;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants {
  protected String[] _cpFiles;
  protected Hashtable _cpZipFiles = new Hashtable();

  protected _XFGGUIOperation _guiManager = new _XFGGUIOperation();

  private abstract class _BasePathOperation extends _BasePathObject {
    int parseAttributes(Node aNode) {
      int retVal;
      if ((retVal = parseAttributes(aNode, "path")) != 0)
        return retVal;
      return 0;
    }

    int parseAttributes(Node aNode, boolean fAttribIsRequired) {
      int retVal;
      if ((retVal = parseAttributes(aNode, "path", fAttribIsRequired)) != 0)
        return retVal;
      return 0;
    }
  }

  private class _PathOperations extends _BasePathOperation {
    public _PathOperations(Node aNode) {
      String nodeNameStr = aNode.getNodeName();

      if (parseAttributes(aNode) != 0)
        return;

      if (nodeNameStr.equals("remove")) {
        if (!fileSpec.exists()) {
          saveStatus(-4, new StringBuffer().append("\"").append(attrStr)
              .append("\" does not exist").toString());
          return;
        }
        // File.delete fails on a non-empty directory.
        if (!fileSpec.delete()) {
          saveStatus(-6, new StringBuffer().append("Failed to remove \"")
              .append(attrStr).append("\"").toString());
          return;
        }
      } else if (nodeNameStr.equals("mkdir")) {
        if (fileSpec.exists() && !fileSpec.isDirectory()) {
          saveStatus(-4, new StringBuffer()
              .append("\"").append(attrStr).append("\" exists and is not a directory").toString());
          return;
        }
        // mkdirs returns false when the directory already exists, so an existing directory also
        // ends here with -6.
        if (!fileSpec.mkdirs()) {
          saveStatus(-6, new StringBuffer().append("Failed to mkdir \"")
              .append(attrStr).append("\"").toString());
          return;
        }
      } else if (nodeNameStr.equals("rename")) {
        if (!fileSpec.exists()) {
          saveStatus(-7, new StringBuffer().append("\"").append(attrStr).append(
          "\" does not exist").toString());
          return;
        }
        String newPathStr = _GetAttribute(aNode, "new");
        if (newPathStr == null) {
          missingAttribute("new");
          return;
        }
        // The new name is resolved against the working directory, not against the old path's
        // parent.
        File newPath = new File(newPathStr);
        if (newPath.exists()) {
          saveStatus(-4, new StringBuffer().append("\"").append(newPathStr)
                      .append("\" already exists").toString());
          return;
        }
        if (!fileSpec.renameTo(newPath)) {
          saveStatus(-6, new StringBuffer().append("Failed to rename \"")
                      .append(attrStr).append("\" to \"").append(newPathStr)
                      .append("\"").toString());
          return;
        }
      }
      // Node names other than the three handled ones succeed once path parses.
      saveStatus(0);
    }
  }

  private class _CopyResourceOperation extends _AbsCopyOperation {
    // may be either a zip file or a jar file
    ZipFileResource zipFile;

    public _CopyResourceOperation(Node aNode) {
      super(aNode, false);
    }

    protected int _precondition(Node aNode) {
      _JarLoadOperation jload = new _JarLoadOperation();
      // force preload
      int status = jload.initialize(aNode, false);
      // A -2 from the jar preload is accepted like success. Any other status aborts the copy
      // before any lookup.
      switch (status) {
        case 0:
        case -2: break;
        default:
          return saveStatus(status);
      }
      return 0;
    }

    protected Vector _getInputList(String pathStr, String regexStr) {
      // first check for Jars
      Vector rsrcList = ClassLoaderExtension.FilesFor(regexStr);
      // The classpath zip is searched only when the jars yield nothing.
      if (rsrcList == null || rsrcList.isEmpty()) {
        // next check for zip in classpath
        try {
          zipFile
              = new ZipFileResource(System.getProperty("java.class.path"));
          rsrcList = zipFile.filesFor(regexStr);
        } catch (Throwable t) {
          // Ignore error here
        }
      }
      return rsrcList;
    }

    protected File _getInputSpec(String pathStr) {
      // first check for Jars
      File rsrcFile = ClassLoaderExtension.FileFor(pathStr, true);
      if (rsrcFile == null) {
        // next check for zip in classpath
        try {
          zipFile
              = new ZipFileResource(System.getProperty("java.class.path"));
          rsrcFile = zipFile.fileFor(pathStr);
        } catch (Throwable t) {
          // Ignore error here
        }
      }
      return rsrcFile;
    }

    protected InputStream _getInputStream(File aSpec) {
      InputStream is = null;

      // Once zipFile has been set by a lookup, streams come from it rather than from the class
      // loader.
      if (zipFile != null) {
        try {
          // from zip file
          is = zipFile.getInputStream(aSpec);
        } catch (IOException e) {
        }
      } else {
        // from jar
        is = XMLFileGenerator.class.getClassLoader().getResourceAsStream(aSpec.getPath());
      }
      return is;
    }
  }

  private class _FileInfoOperation extends _BasePathOperation {
    public _FileInfoOperation(Node aNode) {
      if (parseAttributes(aNode) != 0)
        return;

      File aFile = null;
      int rsrcInt = 2;

      String rsrcStr = _GetAttribute(aNode, "resource");
      if (rsrcStr != null) {
        // "first" prefers the resource when it exists. "last" (the default) uses it only when the
        // plain file is missing. "only" always uses the resource. "ignore" skips the lookup.
        if (rsrcStr.equals("first")) {
          rsrcInt = 1;
        } else if (rsrcStr.equals("last")) {
          rsrcInt = 2;
        } else if (rsrcStr.equals("ignore")) {
          rsrcInt = 4;
        } else if (rsrcStr.equals("only")) {
          rsrcInt = 3;
        } else {
          badAttribute("resource", rsrcStr);
          return;
        }
      }

      aFile = fileSpec; // default
      if (rsrcInt != 4) {
        File rsrcFile = ClassLoaderExtension.FileFor(attrStr, true);
        if (rsrcFile == null) {
          // This runs only when the class loader lookup fails, and _cpFiles must then be set. Each
          // classpath entry is opened once and cached in _cpZipFiles by its path string. Entries
          // that fail to open are passed over.
          for (int i = 0; i < _cpFiles.length; i++) {
            try {
              String jarStr = _cpFiles[i];
              // Cache keyed by classpath entry string, filled lazily by the resource lookup.
              ZipFileResource zipFile = (ZipFileResource)_cpZipFiles.get(jarStr);
              if (zipFile == null) {
                _cpZipFiles.put(jarStr, zipFile = new ZipFileResource(jarStr));
              }
              rsrcFile = zipFile.fileFor(attrStr);
              if (rsrcFile != null) break;
            } catch (Throwable t) {
            }
          }
        }
        if (rsrcFile != null) {
          switch(rsrcInt) {
            case 1: if (rsrcFile.exists()) aFile = rsrcFile; break;
            case 2: if (!aFile.exists()) aFile = rsrcFile; break;
            case 3: aFile = rsrcFile; break;
            default:
              break;
          }
        } else if (rsrcInt == 3) {
          if (ClassLoaderExtension.SupportsNullJarResource()) {
            aFile = ClassLoaderExtension.NullJarResource(attrStr);
          } else {
            // The placeholder reports nothing, so with "only", a missing resource yields
            // exists=false and size 0 rather than falling back to the real file.
            aFile = new File(attrStr) {
              private static final long serialVersionUID = -2919184161432766062L;

              public boolean canRead() { return false; }
              public boolean canWrite() { return false; }
              public boolean exists() { return false; }
              public boolean isDirectory() { return false; }
              public boolean isFile() { return false; }
              public long lastModified() { return 0; }
              public long length() { return 0; }
              public File[] listFiles() { return null; }
              public String[] list() { return null; }
            };
          }
        }
      }

      NamedNodeMap nnMap = aNode.getAttributes();
      int status = 0;
      for (int i = 0; i < nnMap.getLength(); i++) {
        Node attribNode = nnMap.item(i);
        String nameStr = attribNode.getNodeName();
        String valueStr = attribNode.getNodeValue();

        // Every attribute other than path or pathExpr names a symbol to be set from the file's
        // properties.
        if (nameStr.equals("path") || nameStr.equals("pathExpr")) continue;

        // A bad symbol name stops the loop, so the attributes after it set nothing.
        if (!isGoodSymbol(valueStr))
          return;
        if (nameStr.equals("date")) {
          newDateSymbol(valueStr, new Date(aFile.lastModified()));
        } else if (nameStr.equals("isDirectory")) {
          newLogicalSymbol(valueStr, aFile.isDirectory());
        } else if (nameStr.equals("exists")) {
          newLogicalSymbol(valueStr, aFile.exists());
        } else if (nameStr.equals("list")) {
          SymbolExpr xmlSym = newStringSymbol(valueStr);
          String aList[] = aFile.list();
          // Names are joined with Utilities.LineSeparator, so entries a and b give "a", separator,
          // "b". The result is an empty string when aFile is not a listable directory.
          xmlSym.rString = "";
          if (aList != null) {
            for (int j = 0; j < aList.length; j++) {
              if (j > 0)
                xmlSym.rString
                    = new StringBuffer().append(xmlSym.rString).append(Utilities.LineSeparator).toString();
              xmlSym.rString = new StringBuffer().append(xmlSym.rString).append(aList[j]).toString();
            }
          }
        } else if (nameStr.equals("isFile")) {
          newLogicalSymbol(valueStr, aFile.isFile());
        } else if (nameStr.equals("canRead")) {
          newLogicalSymbol(valueStr, aFile.canRead());
        } else if (nameStr.equals("size")) {
          newLongSymbol(valueStr, aFile.length());
        } else if (nameStr.equals("canWrite")) {
          newLogicalSymbol(valueStr, aFile.canWrite());
        } else if (nameStr.equals("absolutePath")) {
          newStringSymbol(valueStr, aFile.getAbsolutePath());
        } else if (nameStr.equals("canonicalPath")) {
          try {
            newStringSymbol(valueStr, aFile.getCanonicalPath());
          } catch (Exception e) {
            // On failure the symbol receives the exception text, and the loop carries on. The
            // final saveStatus reports the last error.
            newStringSymbol(valueStr, e.toString());
            status = saveStatus(e);
          }
        } else if (nameStr.equals("URL")) {
          try {
            URI uri = aFile.toURI();
            URL url = uri.toURL();
            newStringSymbol(valueStr, url.toString());
          } catch (Exception e) {
            newStringSymbol(valueStr, e.toString());
            status = saveStatus(e);
          }
        } else if (nameStr.equals("isResource")) {
          // This is an identity test. It is true whenever aFile was replaced by a resource or a
          // placeholder.
          newLogicalSymbol(valueStr, aFile != fileSpec);
        }
      }
      saveStatus(status);
    }
  }

  private class _FileOutOperations extends AbsOptNameStringObject {
    public _FileOutOperations(Node aNode) {
      initialize(aNode);
    }

    private void _printText(String textStr, PrintStream sOut, boolean fDoNewLine) {
      // When the GUI manager collects the text, it is not printed to the stream.
      if (_guiManager.collect(textStr, true))
        return;
      XMLFileGenerator.this._printText(textStr, sOut, fDoNewLine);
    }

    private void _printTextChildren(Node aNode, PrintStream sOut, boolean fDoNewLine) {
      if (_guiManager.collect(aNode))
        return;
      XMLFileGenerator.this._printTextChildren(aNode, sOut, fDoNewLine);
    }

    public int initialize(Node aNode) {
      super.initialize(aNode);
      PrintStream sOut = null;
      String nodeNameStr = aNode.getNodeName();
      // Debug output appears only when a string "debug" symbol exists and its regex matches the
      // whole "tag" attribute, not just a part of it.
      if (nodeNameStr.equals("debug")) {
        sOut = System.err;
        SymbolExpr debugSym = getSymbol("debug");
        if (debugSym == null)
          return saveStatus(0); // no debugging requested
        if (!debugSym.isType(5))
          return saveStatus(-10, "\"debug\" symbol is not a string");
        Element element = (Element)aNode;
        String tagStr = element.getAttribute("tag");
        Pattern pattern = Pattern.compile(debugSym.rString);
        Matcher matcher = pattern.matcher(tagStr);
        if (!matcher.matches())
          return saveStatus(0); // no debugging requested for this tag
      } else if (nodeNameStr.equals("err")) {
        sOut = System.err;
      } else if (nodeNameStr.equals("out")) {
        sOut = System.out;
      }

      // Text comes from the symbol or "string" attribute first, then from "expression", then from
      // the node's children.
      if (strStr == null) {
        String exprStr = _GetAttribute(aNode, "expression");
        if (exprStr != null) {
          if (_symbolFactory.parseExpression(exprStr) == 0
              || _symbolFactory.evaluate() != 0)
            return badAttribute("expression", exprStr);
          AbstractExpr anExpr = _symbolFactory.getExpression();
          // The result is forced to the string type (5) so that rString holds printable text.
          anExpr.convertToType((byte) 5);
          strStr = anExpr.rString;
        }
      }

      if (strStr != null)
        _printText(strStr, sOut, true);
      else
        _printTextChildren(aNode, sOut, true);
      return saveStatus(0);
    }
  }

  public abstract class AbsOptNameStringObject extends AbsOptNameObject {
    protected String strStr;

    public AbsOptNameStringObject() {}

    public int initialize(Node aNode) {
      super.initialize(aNode);
      // A named symbol must exist, be a string and be evaluable. Otherwise the "string" attribute
      // is used.
      if (symStr != null) {
        SymbolExpr exprSym = getSymbol(symStr);
        if (exprSym == null)
          return badSymbol(symStr);
        if (!exprSym.isType(5)
            || !exprSym.canEvaluate())
        return badSymbol(symStr);
        strStr = exprSym.rString;
      } else
        strStr = _GetAttribute(aNode, "string");
      return saveStatus(0);
    }
  }

  /**
   * The constructor performs the whole copy. Subclasses supply the lookup and the input streams.
   */
  private abstract class _AbsCopyOperation extends _BasePathOperation {
    // user specified
    String rootDirStr;
    // may be null
    String pathRegexStr;
    Pattern pathPattern;
    // may be null
    String toStr;
    boolean fOverride;
    // -1 means default (Infinity)
    int maxDepth;

    protected abstract Vector _getInputList(String pathStr, String regexStr);
    protected abstract File _getInputSpec(String pathStr);
    protected abstract InputStream _getInputStream(File aSpec);
    protected int _precondition(Node aNode) {return 0;}

    public _AbsCopyOperation(Node aNode, boolean fPathIsRequired) {
      initialize(aNode, fPathIsRequired);
    }

    public int initialize(Node aNode, boolean fPathIsRequired) {
      int status = super.parseAttributes(aNode, "path", fPathIsRequired);
      // A missing path (-2) is fatal only when path is required. Otherwise the switch lets it
      // through, and pathRegex can stand in for it.
      if (status == -2 && fPathIsRequired)
        return status;
      switch(status) {
        case 0:
        case -2: break;
        default:
          return status;
      }

      pathRegexStr = _GetAttribute(aNode, "pathRegex");
      if (pathRegexStr != null) {
        try {
          pathPattern = Pattern.compile(pathRegexStr);
          saveStatus(0);
        } catch (Throwable t) {
          return saveStatus(t);
        }
      } else if (attrStr == null && !fPathIsRequired) {
        return missingAttribute("path");
      }

      // not too handy but is present for the sake of methods that override
      status = _precondition(aNode);
      if (status != 0)
        return status;

      Vector rsrcList = null;
      File rsrcFile = null;
      // Regex mode copies every matched entry, and an empty match list fails with -7. Plain mode
      // needs a single existing entry.
      if (pathRegexStr != null) {
        rsrcList = _getInputList(attrStr, pathRegexStr);
        if (rsrcList == null || rsrcList.isEmpty()) {
          return saveStatus(-7, new StringBuffer().append("Failed to match \"")
                      .append(pathRegexStr).append("\"").toString());
        }
      } else {
        rsrcFile = _getInputSpec(attrStr);
        if (rsrcFile == null || !rsrcFile.exists()) {
          return saveStatus(-7, new StringBuffer().append("Bad path: \"")
                      .append(attrStr).append("\"").toString());
        }
      }

      toStr = _GetAttribute(aNode, "to");

      String overrideStr = _GetAttribute(aNode, "override");
      if (overrideStr != null) {
        if (_IsLogicallyFalse(overrideStr)) {
          fOverride = false;
        } else if (!_IsLogicallyTrue(overrideStr)) {
          return badAttribute("override", overrideStr);
        } else {
          fOverride = true;
        }
      }
      rootDirStr = _GetAttribute(aNode, "rootDir");
      if (rootDirStr != null) {
        File rootFile = new File(rootDirStr);
        if (rootFile.exists()) {
          if (!rootFile.isDirectory())
            return badAttribute("rootDir", rootDirStr);
        } else if (!rootFile.mkdirs())
          return saveStatus(-6, new StringBuffer().append("Failed to mkdir \"")
                      .append(rootDirStr).append("\"").toString());
        // Appending "/" makes rootDir a prefix directory, so "out" plus "a/b.txt" gives
        // "out/a/b.txt". An empty rootDir leaves pathStr relative to the working directory.
        if (rootDirStr.length() > 0 && !rootDirStr.endsWith("/"))
          rootDirStr = new StringBuffer().append(rootDirStr).append("/").toString();

      } else
        rootDirStr = "";
      String maxDepthStr = _GetAttribute(aNode, "maxDepth");
      if (maxDepthStr != null) {
        try {
          maxDepth = Integer.parseInt(maxDepthStr);
        } catch (Exception e) {
          return badAttribute("maxDepth", maxDepthStr);
        }
      } else
        maxDepth = -1;

      if (rsrcList != null) {
        Iterator iter = rsrcList.iterator();
        while (iter.hasNext()) {
          rsrcFile = (File)iter.next();
          // The first failing entry stops the whole copy. Entries already written stay in place.
          status = _recursiveCopy(0, rsrcFile);
          // file copies may fail even though regex match succeeds so short-circuit
          if (status != 0)
            return status;
        }
      } else {
        status = _recursiveCopy(0, rsrcFile);
        // file copies may fail even though regex match succeeds so short-circuit
        if (status != 0)
          return status;
      }

      return saveStatus(0);
    }

    private int _recursiveCopy(int depth, File rsrcSpec) {
      int status = 0;

      // Depth counts from 0 at the top entry. With maxDepth 0, nothing is copied. With maxDepth 1,
      // only the top entry is copied and its children (depth 1) are skipped. Any negative value
      // means no limit.
      if (maxDepth > -1 && depth >= maxDepth)
        return status;
      // children are copied before this entry
      File[] files = rsrcSpec.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          status = _recursiveCopy(depth + 1, files[i]);
          if (status != 0)
            return status;
        }
      }
      boolean fIsFile = rsrcSpec.isFile();
      String pathStr = rsrcSpec.getPath();
      // Without pathRegex, every entry maps to the same "to" path. When the pattern does not match
      // an entry's path, that entry also gets "to" unchanged.
      if (toStr != null) {
        if (pathPattern != null) {
          Matcher matcher = pathPattern.matcher(pathStr);
          pathStr = toStr;
          if (matcher.matches()) {
            int numGroups = matcher.groupCount();
            // Groups are replaced from the highest number down, so that "\1" cannot eat the prefix
            // of "\10". For example, with 10 groups, replacing \1 first would turn "\10" into
            // group 1's text followed by "0".
            for (int j = numGroups; j > 0; j--) {
              // In the "to" attribute, a backslash followed by j stands for capture group j. The
              // regex "\\\\j" matches that literal backslash and digit. Each group's text goes
              // through _EscapeMatcherGroup before it is used as a replacement.
              pathStr = pathStr.replaceAll(new StringBuffer().append("\\\\")
                  .append(j).toString(), _EscapeMatcherGroup(matcher, j));
            }
            // the following must come after since
            // it might match the \\j above
            pathStr = pathStr.replaceAll("\\\\&", _EscapeMatcherGroup(matcher, 0));
          }
        } else {
          pathStr = toStr;
        }
      }
      File aPath = new File(new StringBuffer().append(rootDirStr)
          .append(pathStr).toString());
      // A directory entry creates its own target path. A file entry needs only its parent, which
      // is null for a bare relative name and is then skipped.
      File dirPath = fIsFile ? aPath.getParentFile() : aPath;
      if (dirPath != null) {
        if (dirPath.exists()) {
          if (!dirPath.isDirectory())
            return badPath(dirPath);
        } else if (!dirPath.mkdirs())
          return badPath(dirPath);
      }
      // An existing target file is overwritten only when override is true. fOverride stays false
      // unless the attribute says otherwise.
      if (fIsFile && (!aPath.exists() || fOverride)) {
        InputStream is = _getInputStream(rsrcSpec);
        if (is == null)
          return badPath(rsrcSpec);
        OutputStream os;
        try {
          os = new FileOutputStream(aPath);
        } catch (FileNotFoundException e) {
          return badPath(aPath);
        }
        byte[] buf = new byte[1024];
        int len;
        try {
          while (true) {
            len = is.read(buf);
            if (len < 0)
              break;
            os.write(buf, 0, len);
          }
          is.close();
          os.close();
        } catch (IOException e) {
          return saveStatus(e);
        }
      }
      return 0;
    }

    protected int badPath(File aPath) {
      return saveStatus(-7, new StringBuffer().append("Bad path: \"")
                        .append(aPath.getPath()).append("\"").toString());
    }
  }
}
