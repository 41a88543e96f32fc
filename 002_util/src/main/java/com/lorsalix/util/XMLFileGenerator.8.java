package com.lorsalix.util;
import com.lorsalix.util.expression.SymbolExpr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Node;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants {

  public abstract class AbsNameObject extends AbsOptNameObject {
    public AbsNameObject() { super(); }

    public int initialize(Node aNode, boolean fSaveStatus) {
      int status = super.initialize(aNode);
      if (status != 0) {
        return status;
      }
      // test for required attributes
      if (symStr == null) {
        // With fSaveStatus false the failure is returned as -2 without being recorded.
        return fSaveStatus ?
          missingAttribute("name") :
          -2;
      }
      return status;
    }

    public int initialize(Node aNode) {
      return initialize(aNode, true);
    }
  }

  protected Hashtable _readFileList =
    new Hashtable();
  protected Hashtable _writeFileList =
    new Hashtable();

  private class _TruncateOperation extends _BaseFileOperation {
    public _TruncateOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      if (fileSpec.exists() && fileSpec.canWrite()) {
        String lenStr;
        // Size defaults to 0, so without the attribute the file is emptied.
        long  size = 0l;
        if ((lenStr = _GetAttribute(aNode, "size")) != null) {
          try {
            size = Long.parseLong(lenStr);
            if (size < 0l) {
              badAttribute("size", lenStr);
              return;
            }
          } catch (Throwable t) {
            badAttribute("size", lenStr);
            return;
          }
        }
        try {
          // Truncate only shrinks. A size at or past the current length leaves the file unchanged
          // but still reports success.
          if (size < fileSpec.length()) {
            RandomAccessFile randFile =
              new RandomAccessFile(fileSpec, "rw");
            randFile.setLength(size);
            randFile.close();
          }
          saveStatus(0);
        } catch (Throwable t) {
          saveStatus(-6, t);
        }
      } else {
        saveStatus(
          -11,
          "\""+attrStr+"\" does not exist or is not writable"
        );
      }
    }
  }

  private class _BasenameOperation extends _BasePathOperation {
    public _BasenameOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      String fileSepStr = System.getProperty("file.separator");
      // By default the absolute path is used only when the given value has no separator. A bare
      // "x.txt" then still reports the current directory as its directory.
      boolean fDoAbsPath = attrStr.indexOf(fileSepStr) == -1;
      {
        String absPathStr;
        if ((absPathStr = _GetAttribute(aNode, "absolute_path")) !=null) {
          if (_IsLogicallyFalse(absPathStr))
            fDoAbsPath = false;
          else if (_IsLogicallyTrue(absPathStr))
            fDoAbsPath = true;
          else {
            badAttribute("absolute_path", absPathStr);
            return;
          }
        }
      }
      String pathStr = fDoAbsPath ? fileSpec.getAbsolutePath() : attrStr;
      String dirStr = "";
      int lastDirSep = pathStr.lastIndexOf(fileSepStr);
      // With no separator the directory stays "" and the whole string is the name.
      if (lastDirSep != -1) {
        dirStr = pathStr.substring(0, lastDirSep);
        pathStr = pathStr.substring(lastDirSep+1);
      }
      String extSetStr = _GetAttribute(aNode, "ext_set");
      String extStr = "";
      if (extSetStr != null) {
        String[] extSet = extSetStr.split(",");
        boolean fSawExt;
        // Repeat until a whole pass strips nothing, so stacked suffixes peel off one by one. For
        // example, "a.tar.gz" with ext_set ".gz,.tar" leaves name "a" and ext ".tar.gz".
        do {
          fSawExt = false;
          for (int i = 0; i < extSet.length; i++) {
            String aString = extSet[i].trim();
            if (pathStr.endsWith(aString)) {
              // Prepend rather than append, so the collected extension keeps the order it had in
              // the file name.
              extStr = aString + extStr;
              pathStr = pathStr.substring(0, pathStr.length() - aString.length());
              fSawExt = true;
            }
          }
        } while (fSawExt);
      }
      // Symbols are defined in the order name, directory, ext. A bad symbol stops the rest, but
      // the ones already defined stay.
      if (_optionalStringSymbol(aNode, "name", pathStr))
        return;
      if (_optionalStringSymbol(aNode, "directory", dirStr))
        return;
      if (_optionalStringSymbol(aNode, "ext", extStr))
        return;
      saveStatus(0);
    }

    /**
     * Returns true only for a bad symbol name, so the caller stops. An absent attribute is not an
     * error and defines nothing.
     */
    private boolean _optionalStringSymbol(Node aNode, String attribStr, String valStr) {
      String nameSymStr;
      if ((nameSymStr = _GetAttribute(aNode, attribStr)) != null) {
        if (!isGoodSymbol(nameSymStr)) {
          badSymbol(nameSymStr);
          return true;
        } else {
          newStringSymbol(nameSymStr, valStr);
        }
      }
      return false;
    }
  }

  private class _StoreOperation extends _BaseFileAppendOperation {
    private boolean _fUseSysProps;

    private Set _propertiesMatching(
      Set inSet, Pattern aPattern
    ) {
      if (inSet != null) {
        for (Enumeration anEnum =
          System.getProperties().propertyNames();anEnum.hasMoreElements();) {
          String keyStr = (String)anEnum.nextElement();
          boolean fDoAdd = true;
          if (aPattern != null) {
            Matcher matcher = aPattern.matcher(keyStr);
            // matches() must match the whole key, not just a part of it.
            fDoAdd = matcher.matches();
          }
          if (fDoAdd) inSet.add(keyStr);
        }
      }
      return inSet;
    }

    private Set _symbolsMatching(Set aSet, Pattern pattern) {
      return _fUseSysProps ?
             _propertiesMatching(aSet, pattern) :
             _symbolFactory.symbolsMatching(aSet, pattern);
    }

    private Properties _propertiesAsProperties(
      Properties props, Set aSet
    ) {
      if (props == null) {
        props = new Properties();
      }
      Properties sysProps = System.getProperties();
      // A null set returns the live system properties themselves, not a filtered copy.
      if (aSet == null) {
        return sysProps;
      }
      String keyStr, valStr;
      for (Iterator iterator = aSet.iterator();iterator.hasNext();) {
        keyStr = (String)iterator.next();
        if ((valStr = sysProps.getProperty(keyStr)) != null) {
          props.setProperty(keyStr, valStr);
        }
      }
      return props;
    }

    private Properties _symbolsAsProperties(Set aSet) {
      return _fUseSysProps ?
             _propertiesAsProperties(null, aSet) :
             _symbolFactory.symbolsAsProperties(null, aSet);
    }

    public _StoreOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      String qualStr = XMLSupport.GetTextChildren(aNode);
      // When the element's text is "sysproperty", system properties are used instead of symbols.
      _fUseSysProps = qualStr != null && qualStr.trim().equals("sysproperty");
      String hdrStr = _GetAttribute(aNode, "header");
      try {
        TreeSet aSet = new TreeSet();
        boolean fHaveQual = false;
        String listStr = _GetAttribute(aNode, "list");
        if (listStr != null) {
          fHaveQual = true;
          // Names may be separated by any non-word character. For example, "a b,c" gives a, b and
          // c.
          String[] lists = listStr.split("[^a-zA-Z0-9_]");
          for (int i = 0; i < lists.length; i++) {
            aSet.add(lists[i].trim());
          }
        }
        String regexStr = _GetAttribute(aNode, "regex");
        if (regexStr != null) {
          fHaveQual = true;
          Pattern pattern = Pattern.compile(regexStr);
          // Regex matches are added to the names from list, so both qualifiers combine as a union.
          _symbolsMatching(aSet, pattern);
        }
        // Without list or regex the set is null, which selects every symbol or, in sysproperty
        // mode, every system property.
        if (!fHaveQual) {
          aSet = null;
        }
        FileOutputStream fileOut = new FileOutputStream(fileSpec, fDoAppend);
        Properties outProps = _symbolsAsProperties(aSet);
        outProps.store(fileOut, hdrStr);
        fileOut.flush();
        fileOut.close();
      } catch (Throwable t) {
        saveStatus(-6, t);
      }
    }
  }

  private class _LoadOperation extends _BaseFileOperation {
    public _LoadOperation(Node aNode) {
      super();
      if (parseAttributes(aNode) != 0) return;
      String qualStr = XMLSupport.GetTextChildren(aNode);
      boolean fUseSysProps = qualStr != null &&
                             qualStr.trim().equals("sysproperty");
      try {
        InputStream is = null;
        // A readable file wins. Otherwise the same string is looked up as a class path resource.
        if (fileSpec.canRead()) {
          is = new FileInputStream(fileSpec);
        } else {
          is = XMLFileGenerator.class
                 .getClassLoader()
                   .getResourceAsStream(attrStr);
          if (is == null) {
            saveStatus(
              -11,
              "\""+attrStr+"\" does not exist or cannot be read"
            );
            return;
          }
        }
        Properties inProps = new Properties();
        inProps.load(is);
        if (fUseSysProps) {
          // Loaded values go into the JVM-wide system properties and overwrite existing keys.
          System.getProperties().putAll(inProps);
        } else {
          _symbolFactory.processPropertyArgs(inProps);
        }
      } catch (Throwable t) {
        saveStatus(-6, t);
      }
    }
  }

  private class _CloseOperation extends _BaseFileAppendOperation {
    public _CloseOperation(Node aNode) {
      super();
      _initialize(aNode);
    }

    private int _initialize(Node aNode) {
      String refStr = _GetAttribute(aNode, "ref");
      if (refStr != null) {
        // Read refs are checked before write refs. If the same name is used for both, only the
        // reader is closed.
        BufferedReader buffReader = (BufferedReader)_readFileList.get(refStr);
        if (buffReader != null) {
          // Close errors are ignored and the entry is removed anyway.
          try { buffReader.close(); } catch (IOException ioe) {}
          _readFileList.remove(refStr);
          return saveStatus(0);
        }
        PrintStream sOut = (PrintStream)_writeFileList.get(refStr);
        if (sOut != null) {
          sOut.close();
          _writeFileList.remove(refStr);
          return saveStatus(0);
        }
        return saveStatus(-8, "ref \""+refStr+"\" not found");
      }
      // Without ref nothing is closed and no status is saved.
      return 0;
    }
  }

  private class _WriteOperation extends _BaseFileAppendOperation {
    public _WriteOperation(Node aNode) {
      super();
      // Writes default to append, set before parsing, so append="false" is needed to overwrite.
      fDoAppend = true;
      if (parseAttributes(aNode) != 0) return;
      String strStr;
      PrintStream sOut = null;
      String refStr = _GetAttribute(aNode, "ref");
      if (refStr != null) {
        // An open stream under ref is reused, and the file is not reopened.
        sOut = (PrintStream)_writeFileList.get(refStr);
      }
      if (sOut == null) {
        try {
          FileOutputStream fileOut = new FileOutputStream(fileSpec, fDoAppend);
          sOut = new PrintStream(fileOut);
          if (refStr != null) {
            // The stream is registered only after a successful open. Later writes with this ref go
            // to it until a close operation.
            _writeFileList.put(refStr, sOut);
          }
        } catch (Throwable t) {
          saveStatus(-6, t);
          return;
        }
      }
      String optStr = _GetAttribute(aNode, "options");
      boolean fAddNewLine = false;
      if (optStr != null) {
        String[] options = optStr.split("[^a-zA-Z0-9_]");
        for (int i = 0; i < options.length; i++) {
          String option = options[i].trim().toLowerCase();
          if (option.equals("newline")) {
            fAddNewLine = true;
          }
        }
      }
      try {
        strStr = _GetAttribute(aNode, "string");
        // The string attribute takes precedence over name. If neither yields text, the element's
        // text children are written.
        if (strStr == null) {
          String symStr = _GetAttribute(aNode, "name");
          if (symStr != null) {
            SymbolExpr exprSym = getSymbol(symStr);
            if (exprSym != null) {
              if (!exprSym.isType(5) ||
                  !exprSym.canEvaluate()) {
                badSymbol(symStr);
                return;
              }
              strStr = exprSym.rString;
            }
          }
        }
        if (strStr != null) {
          _printText(strStr, sOut, fAddNewLine);
        } else {
          _printTextChildren(aNode, sOut, fAddNewLine);
        }
        saveStatus(0);
        // Streams without ref are closed after each write. Ref streams stay open.
        if (refStr == null) {
          sOut.close();
        }
      } catch (Throwable t) {
        saveStatus(-6, t);
      }
    }
  }

  private class _ReadOperation extends AbsNameObject {
    public _ReadOperation(Node aNode) {
      super();
      _initialize(aNode);
    }

    private void _initialize(Node aNode) {
      if (super.initialize(aNode) != 0) return;
      String numLinesStr;
      long numLines = 1;
      {
        if ((numLinesStr = _GetAttribute(aNode, "numLines")) != null) {
          try {
            numLines = Long.parseLong(numLinesStr);
          } catch (Exception ex) {
            badAttribute("numLines", numLinesStr);
            return;
          }
        }
        long lastLines = 0;
        String lastLinesStr = null;
        // lastLines is consulted only when numLines is absent, so numLines wins when both are
        // given.
        if (numLinesStr == null) {
          if ((lastLinesStr = _GetAttribute(aNode, "lastLines")) != null) {
            try {
              lastLines = Long.parseLong(lastLinesStr);
            } catch (Exception ex) {
              badAttribute("lastLines", lastLinesStr);
              return;
            }
          }
        }
        {
          String haveEOFStr;
          if ((haveEOFStr = _GetAttribute(aNode, "haveEOF")) != null &&
              !isGoodSymbol(haveEOFStr)) {
            badAttribute("haveEOF", haveEOFStr);
            return;
          }
          String numReadStr;
          if ((numReadStr = _GetAttribute(aNode, "numRead")) != null &&
              !isGoodSymbol(numReadStr)) {
            badAttribute("numRead", numReadStr);
            return;
          }
          String pathStr;
          BufferedReader buffReader = null;
          boolean fOldReader = false;
          String refStr = _GetAttribute(aNode, "ref");
          if (refStr != null) {
            buffReader = (BufferedReader)_readFileList.get(refStr);
            fOldReader = buffReader != null;
          }
          if (buffReader == null) {
            if ((pathStr = _GetAttribute(aNode, "path")) == null) {
              missingAttribute("path");
              return;
            }
            // resource indicates whether to prefer a file or resource.
            //   Default is 'last' which means: 'get file if it exists, if not
            // get resource, if there is no resource, we lose!'
            int rsrcInt = 2;
            {
              String rsrcStr;
              if ((rsrcStr = _GetAttribute(aNode, "resource")) != null) {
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
            }
            File aFile = new File(pathStr);
            boolean fNeedFStrm = false;
            InputStream iStream = null;
            if (rsrcInt != 4) {
              InputStream iRsrcStream = null;
              // try for file first
              File rsrcFile =
                ClassLoaderExtension.FileFor(pathStr, true);
              if (rsrcFile != null && rsrcFile.isFile()) {
                try {
                  iRsrcStream =
                    ClassLoaderExtension.GetInputStream(rsrcFile);
                } catch (Throwable t) {}
              }
              // try from zip resource
              if (iRsrcStream == null) {
                try {
                  // Second chance: look the path up in the archives on the class path.
                  ZipFileResource zipFile =
                    new ZipFileResource(System.getProperty("java.class.path"));
                  rsrcFile = zipFile.fileFor(pathStr);
                  if (rsrcFile != null && rsrcFile.isFile()) {
                    iRsrcStream =
                      zipFile.getInputStream(rsrcFile);
                  }
                } catch (Throwable t) {}
              }
              // A resource entry was located, though its stream may still be null if opening it
              // failed.
              if (rsrcFile != null) {
                switch (rsrcInt) {
                case 1:
                  if (iRsrcStream != null) {
                    iStream = iRsrcStream;
                  } else {
                    // no resource stream, fall back to the file
                    fNeedFStrm = true;
                  }
                  break;
                // In "last" mode an existing local file beats the resource. Otherwise the resource
                // stream is used, even if it is null.
                case 2:
                  if (aFile.isFile()) {
                    // use local file first
                    fNeedFStrm = true;
                  } else {
                    iStream = iRsrcStream;
                  }
                  break;
                case 3:
                  iStream = iRsrcStream;
                  break;
                default:
                  // case IGNORE
                  // this won't happen
                  break;
                }
              } else {
                switch (rsrcInt) {
                case 1:
                  // no resource found, use the file
                  fNeedFStrm = true;
                  break;
                case 2:
                  // no resource found, use the file
                  fNeedFStrm = true;
                  break;
                default:
                  // case ONLY fails below, as no stream was acquired
                  break;
                }
              }
            } else {
              // resources are being ignored, use the file
              fNeedFStrm = true;
            }

            // A file fallback needs a regular file at path. If none exists, iStream stays null and
            // the status below is -7.
            if (fNeedFStrm && aFile.isFile()) {
              try {
                iStream = new FileInputStream(aFile);
              } catch (FileNotFoundException fnfe) {}
            }

            if (iStream == null) {
              saveStatus(
                -7,
                "\""+pathStr+"\" does not exist or cannot be read"
              );
              return;
            }
            buffReader = new BufferedReader(new InputStreamReader(iStream));
          }
          // The reader is cached under ref only for plain reads. With numLines or lastLines given,
          // a new reader is not kept for later reads, so repeated reads with the same ref continue
          // line by line only at the default of one line.
          boolean fCacheReader = (refStr != null &&
                                  numLinesStr == null &&
                                  lastLinesStr == null);
          if (fCacheReader && !fOldReader) {
            _readFileList.put(refStr, buffReader);
          }

          String readStr = null;
          boolean fHaveEOF;
          long    numRead = 0;
          {
            // lastLines takes over only when it is positive. numLines below 1 means read until end
            // of file.
            if (lastLines <= 0l) {
              boolean fDoForever = numLines < 1l;
              fHaveEOF = false;
              while (fDoForever || numLines > 0l) {
                try {
                  String aString = buffReader.readLine();
                  if (aString != null) {
                    if (readStr == null) {
                      readStr = aString;
                    } else {
                      readStr += Utilities.LineSeparator + aString;
                    }
                  } else {
                    fHaveEOF = true;
                    break;
                  }
                } catch (IOException ioe) {
                  break;
                }
                numLines--;
                numRead++;
              }
            } else {
              // This branch always reads the whole stream, so EOF is reported as true.
              fHaveEOF = true;
              Vector stringList = new Vector();
              try {
                String aString;
                while ((aString = buffReader.readLine()) != null) {
                  // This is a sliding window. lastLines=3 over a 5-line file keeps lines 3 to 5,
                  // and numRead becomes 3.
                  if (stringList.size() == lastLines)
                    stringList.remove(0);
                  stringList.add(aString);
                }
              } catch (IOException ioe) {}
              int listSize = stringList.size();
              numRead = listSize;
              for (int i = 0;i < listSize;i++) {
                String aString = (String)stringList.get(i);
                if (readStr == null) {
                  readStr = aString;
                } else {
                  readStr += Utilities.LineSeparator + aString;
                }
              }
            }
          }
          // On end of file the reader is closed and, when cached, dropped. A later read with the
          // same ref then reopens from path.
          if (fHaveEOF) {
            try { buffReader.close(); } catch (IOException ioe) {}
            if (fCacheReader) {
              _readFileList.remove(refStr);
            }
          }
          // The name symbol is always set, to "" when nothing was read.
          newStringSymbol(symStr, (readStr != null) ? readStr : "");
          if (numReadStr != null) {
            newLongSymbol(numReadStr, numRead);
          }
          if (haveEOFStr != null) {
            newLogicalSymbol(haveEOFStr, fHaveEOF);
          }
        }
      }
      saveStatus(0);
    }
  }

  // Base Object for nodes that specify a path
  private abstract class _BasePathOperation extends _BasePathObject {
    private _BasePathOperation() {
      super();
    }

    int parseAttributes(Node aNode) {
      int retVal;
      if ((retVal =
             parseAttributes(aNode, "path")
          ) != 0) {
        return retVal;
      }
      return 0;
    }

    int parseAttributes(Node aNode, boolean fAttribIsRequired) {
      int retVal;
      if ((retVal =
             parseAttributes(aNode, "path", fAttribIsRequired)
          ) != 0) {
        return retVal;
      }
      return 0;
    }
  }

  // Base Object for object which write to a file
  private abstract class _BaseFileAppendOperation extends _BaseFileOperation {
    boolean fDoAppend;

    private _BaseFileAppendOperation() {
      super();
    }

    int parseAttributes(Node aNode) {
      // "append" is a logical attribute on _BaseFileAppendOperation objects.
      // It indicates that text should be appended to the file instead of
      // the default of overwriting the file. Default is "false"
      int retVal;
      // The base parse runs first so that fileSpec and attrStr are set before append is read.
      if ((retVal =
             super.parseAttributes(aNode)
          ) != 0) {
        return retVal;
      }
      String appendStr;
      if ((appendStr = _GetAttribute(aNode, "append")) != null) {
        if (_IsLogicallyFalse(appendStr)) {
          fDoAppend = false;
        } else if (_IsLogicallyTrue(appendStr)) {
          fDoAppend = true;
        } else {
          return badAttribute("append", appendStr);
        }
      }
      return 0;
    }
  }

  // Base Object for nodes that specify a file
  private abstract class _BaseFileOperation extends _BasePathObject {
    private _BaseFileOperation() {
      super();
    }

    int parseAttributes(Node aNode) {
      // the path comes from the "file" attribute
      int retVal;
      if ((retVal =
             parseAttributes(aNode, "file")
          ) != 0) {
        return retVal;
      }
      // A path that does not exist yet is accepted, but an existing non-file such as a directory
      // is rejected with -12.
      if (fileSpec.exists() && !fileSpec.isFile()) {
        return saveStatus(
          -12,
          "\""+attrStr+"\" is not a file"
        );
      }
      return 0;
    }
  }
}
