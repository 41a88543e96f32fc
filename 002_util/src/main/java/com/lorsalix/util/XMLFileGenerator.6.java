package com.lorsalix.util;

import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.ArrayExpr;
import com.lorsalix.util.expression.SymbolExpr;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants {
    /**
     * This maps "ref" names to the find operation that owns the ongoing search under that name.
     */
    protected Hashtable _findStrList = new Hashtable();

    /**
     * Abstract base class for objects that operate on a XMLFileGenerator Symbol.
     *
     */
    public abstract class AbsNameObject extends AbsOptNameObject {
        public AbsNameObject() {
            super();
        }

        public int initialize(Node aNode, boolean fSaveStatus) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;

            // When fSaveStatus is false, a missing name returns -2 without recording a status.
            if (symStr == null)
                return fSaveStatus ? missingAttribute("name") : -2;

            return status;
        }

        public int initialize(Node aNode) {
            return initialize(aNode, true);
        }
    }

    /**
     * Abstract base class for objects that will either operate on a generated
     * or an Array Symbol.
     *
     */
    public abstract class AbsNameStringArrayObject extends AbsOptNameStringObject {
    	AbstractExpr arrayExpr;
    	
        public AbsNameStringArrayObject() {
            super();
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;

            // Without a string operand an "array" attribute is required, and it must name an
            // existing array. A missing attribute is still reported as "name".
            if (strStr == null) {
                String attribSymStr = _GetAttribute(aNode, "array");

                if (attribSymStr == null)
                    return missingAttribute("name");

                if (!isGoodSymbol(attribSymStr))
                    return badSymbol(attribSymStr);

                arrayExpr = _getArrayExpr(attribSymStr);
                if (arrayExpr == null)
                	return badSymbol(attribSymStr);
            }
            return status;
        }
    }
    
    /**
     * Abstract base class for objects that will operate on a symbol's string.
     *
     */
    public abstract class AbsNameStringObject extends AbsOptNameStringObject {
        public AbsNameStringObject() {
            super();
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;

            if (strStr == null)
            	return missingAttribute("name");

            return status;
        }
    }

    /**
     * Finds a substring within a symbol's string.
     * If the symbol to be searched is an array symbol, the input value will be
     * further checked with .matches (ie, it must match the entire input value.
     */
    private class _FindStringOperation extends AbsNameStringArrayObject {
        private String findStr;

        private boolean fDoMultiline;
        private Pattern aPattern;
        private int offset;
        private Matcher matcher;

        private int arrayOffset;	// for array symbols
        
        private int callCount;

        private String resultStr, startStr, endStr, prefixStr, suffixStr;

        public _FindStringOperation(Node aNode) {
            super();
            initialize(aNode);
        }

        /**
         * Two operations are equal only if both search arrays or both search strings. A mixed pair
         * is never equal, so the ref starts a new search.
         */
        protected boolean equals(_FindStringOperation findOp) {
            boolean retVal = (findOp.findStr.equals(findStr) &&
                findOp.offset == offset && findOp.fDoMultiline == fDoMultiline);
            
        	if (findOp.arrayExpr != null && arrayExpr != null)
            	retVal &= findOp.arrayExpr.equals(arrayExpr);
            else if (findOp.strStr != null && strStr != null)
            	retVal &= findOp.strStr.equals(strStr);
            else
            	retVal = false;
            
            return retVal;
        }

        protected void copyReturnSymbols(_FindStringOperation findOp) {
            resultStr = findOp.resultStr;
            startStr = findOp.startStr;
            endStr = findOp.endStr;
            prefixStr = findOp.prefixStr;
            suffixStr = findOp.suffixStr;
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;

            resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null)
                return missingAttribute("result");
            if (!isGoodSymbol(resultStr))
                return badSymbol(resultStr);

            findStr = _GetAttribute(aNode, "find");
            if (findStr == null)
                return missingAttribute("find");

            String multilineStr = _GetAttribute(aNode, "multiline");
            if (multilineStr != null) {
                if (_IsLogicallyTrue(multilineStr)) {
                    fDoMultiline = true;
                } else {
                    if (!_IsLogicallyFalse(multilineStr))
                        return badAttribute("multiline", multilineStr);
                }
            }

            String offsetStr = _GetAttribute(aNode, "offset");
            if (offsetStr != null) {
                try {
                    offset = Integer.parseInt(offsetStr);
                    // The user gives a 1-based offset, so "1" means the start of the string or the
                    // first array element. It must not pass the string or array length.
                    offset--;	// input offset is 1 biased
                    if (offset < 0)
                        return badAttribute("count", offsetStr);

                    int length = (arrayExpr != null) ? ArrayExpr.Length(arrayExpr) : strStr.length();
                    
                    if (offset >= length)
                        return badAttribute("count", offsetStr);
                } catch (Exception e) {
                    return badAttribute("count", offsetStr);
                }
            }

            startStr = _GetAttribute(aNode, "start");
            if (startStr != null) {
                if (!isGoodSymbol(startStr))
                    return badSymbol(startStr);
            }
            endStr = _GetAttribute(aNode, "end");
            if (endStr != null) {
                if (!isGoodSymbol(endStr))
                    return badSymbol(endStr);
            }
            prefixStr = _GetAttribute(aNode, "prefix");
            if (prefixStr != null) {
                if (!isGoodSymbol(prefixStr))
                    return badSymbol(prefixStr);
            }
            suffixStr = _GetAttribute(aNode, "suffix");
            if (suffixStr != null) {
                if (!isGoodSymbol(suffixStr))
                    return badSymbol(suffixStr);
            }
            
            // A "ref" attribute lets several find elements share one search. If an earlier
            // operation under the same ref matches this one (see equals), it takes over this
            // element's result symbol names and continues its own matcher. Otherwise this
            // operation is registered under the ref and starts a new search.
            _FindStringOperation findStrOp = this;
            String refStr = _GetAttribute(aNode, "ref");
            if (refStr != null) {
            	refStr = refStr.trim();
            	_FindStringOperation refFindStrOp = (_FindStringOperation)_findStrList.get(refStr);
                if (refFindStrOp != null && equals(refFindStrOp)) {
                    // This copies from this element into the stored operation, so the continued
                    // search writes into the symbol names given on the current element.
                    refFindStrOp.copyReturnSymbols(this);
                    findStrOp = refFindStrOp;
                } else {
                	_findStrList.put(refStr, this);
                }
            }
            
            if (findStrOp == this) {
                try {
                    if (fDoMultiline) {
                        aPattern = Pattern.compile(findStr, Pattern.MULTILINE);
                    } else {
                        aPattern = Pattern.compile(findStr);
                    }
                } catch (Exception e){
                	return badAttribute("find", findStr);
                }

                if (arrayExpr != null) {
                	arrayOffset = offset;
                } else {
                	matcher = aPattern.matcher(strStr);
                }
            }

            // When the search fails, the ref is dropped, so the next find element with the same
            // ref starts a new search from its own offset.
            if (!findStrOp._findString()) {
            	if (refStr != null) {
                	_findStrList.remove(refStr);
            	}
            }

            return saveStatus(0);
        }

        private boolean _findString() {
            String foundStr = null;
            int iStart = 0, iEnd = 0;
            boolean fFound = false;

            if (arrayExpr != null) {
            	int lenArray = ArrayExpr.Length(arrayExpr);
            	// arrayOffset is advanced for every element visited, matched or not, so a later
            	// call through the same ref resumes after the last match.
            	for (int i = arrayOffset; i < lenArray; i++) {
            		AbstractExpr elementExpr = ArrayExpr.Get(arrayExpr, i);
            		arrayOffset++;
            		
                    if (elementExpr != null && elementExpr.isType(5)) {
                    	strStr = elementExpr.rString;
                        matcher = aPattern.matcher(strStr);
                        // Array elements must match the whole pattern, unlike strings, which are
                        // searched for a substring.
                        if (matcher.matches()) {
                        	foundStr = matcher.group();
                    		// For arrays, start and end both hold the 1-based element index.
                    		iStart = i + 1;
                    		iEnd = iStart;
                    		fFound = true;
                    		break;
                        }
                    }
            	}
            } else {
                // Only the first call honours offset. Later calls, reached through a shared ref,
                // continue after the previous match.
                fFound = (callCount == 0) ? matcher.find(offset) : matcher.find();
                if (fFound) {
                    foundStr = matcher.group();
                    iStart = matcher.start();
                    iEnd = matcher.end();
                    // This converts start to a 1-based inclusive position, while end is already
                    // the 1-based last character. For example, "bc" in "abcabc" gives start 2 and
                    // end 3. An empty match leaves start equal to end.
                    if (iStart != iEnd)
                        iStart++;
                }
            }

            // The result symbol is always written, as "" when nothing is found.
            newStringSymbol(resultStr, (foundStr != null) ? foundStr : "");

            if (startStr != null)
                newIntegerSymbol(startStr, iStart);

            if (endStr != null)
                newIntegerSymbol(endStr, iEnd);

            if (prefixStr != null)
                newStringSymbol(prefixStr, (foundStr != null) ? strStr.substring(0, matcher.start()) : "");

            if (suffixStr != null)
                newStringSymbol(suffixStr, (foundStr != null) ? strStr.substring(matcher.end()) : "");

            callCount++;
            
            return fFound;
        }
    }

    /**
     * Determines the length of a symbol and saves it as a GeneratedSymbol.
     * The string can be either a generated symbol or an array and it can be
     * broken into fields by the use of the "delimiter" attribute.
     */
    private class _LengthOperation extends AbsNameStringArrayObject {
        public _LengthOperation(Node aNode) {
            super();

            if (super.initialize(aNode) != 0)
                return;

            String resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null) {
                missingAttribute("result");
                return;
            }

            if (!isGoodSymbol(resultStr)) {
                badSymbol(resultStr);
                return;
            }

            int length;
            
            if (arrayExpr != null) {
            	length = ArrayExpr.Length(arrayExpr);
            } else {
            String delimitStr = _GetAttribute(aNode, "delimiter");
            if (delimitStr != null) {
                // split drops trailing empty fields, so a trailing delimiter adds one back. For
                // example, "a,b," with "," gives 3.
                String fields[] = strStr.split(delimitStr);
                length = fields.length;
                if (strStr.endsWith(delimitStr))
                    length++;
                } else
                    length = strStr.length();
            }
            
            newLongSymbol(resultStr, length);

            saveStatus(0);
        }

    }

    /**
     * Extracts one or more characters or delimited fields from a symbol's string and saves it as a GeneratedString.
     *
     */
    private class _CutOperation extends AbsNameStringObject {
        int autostart, autostop, maxval;
        BitSet charList, fieldList;

        public _CutOperation(Node aNode) {
            super();

            if (super.initialize(aNode) != 0)
                return;

            String resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null) {
                missingAttribute("result");
                return;
            }

            if (!isGoodSymbol(resultStr)) {
                badSymbol(resultStr);
                return;
            }
            // The result symbol is created before the remaining attributes are checked, so it
            // exists even when a later check fails.
            newStringSymbol(resultStr);

            String fieldsStr = _GetAttribute(aNode, "fields");
            String delimitStr = null;
            boolean fDoTrim = true; 
            
            if (fieldsStr != null) {
                if ((fieldList = _getCutList(fieldsStr, "fields")) == null)
                    return;

                delimitStr = _GetAttribute(aNode, "delimiter");
                
                // The default splits on runs of whitespace.
                if (delimitStr == null)
                	delimitStr = "\\s+";
                
                String provStr = _GetAttribute(aNode, "provisions");
            	if (provStr != null) {             
                	// Provision names are split on any non-word character and compared
                	// case-insensitively. Only "notrim" is recognised. It keeps the leading and
                	// trailing space of the joined result.
                	String [] provList = provStr.split("[^a-zA-Z0-9_]");
                	for (int i = 0; i < provList.length; i++) {
                		String provisStr = provList[i].trim();
                		if (provisStr.equalsIgnoreCase("notrim")) {
                			fDoTrim = false;
                		}
                	}
            	}
            }

            String charsStr = _GetAttribute(aNode, "chars");
            if (charsStr != null) {
                if ((charList = _getCutList(charsStr, "chars")) == null)
                    return;
            }

            // "fields" and "chars" are mutually exclusive. When neither is given, the whole string
            // is copied.
            if (fieldList != null && charList != null) {
                saveStatus(-4, "Only one of fields or chars may be specified");
                return;
            }

            // Fields are split with the delimiter as a regex, but they are rejoined with its
            // escape-converted text.
            String escDelimitStr = Utilities.ConvertEscapeChars(delimitStr);
            
            if (fieldList == null && charList == null) {
                newStringSymbol(resultStr, strStr);
            } else if (fieldList != null) {
                String fields[] = strStr.split(delimitStr);
                String resStr = null;

                for (int i = 0; i < fields.length; i++) {

                    if (i < maxval) {
                        // Field index i is 0-based, but the bit set is 1-based, hence i + 1.
                        if (fieldList.get(i + 1)) {
                            if (resStr != null) {
                                resStr += escDelimitStr + fields[i];
                            } else {
                                resStr = fields[i];
                            }
                        }
                    } else {
                        // Past maxval, every remaining field is appended when an open-ended "N-"
                        // range was given.
                        if (autostop > 0) {
                            if (resStr == null) {
                                resStr = fields[i];
                            } else {
                                resStr += escDelimitStr + fields[i];
                            }
                        }
                    }
                }
                if (resStr != null) {
                	if (fDoTrim) {
                		resStr = resStr.trim();
                	}
                } else {
                	resStr = "";
                }
                newStringSymbol(resultStr, resStr);
            } else if (charList != null) {
                StringBuffer strBuff = new StringBuffer();
                
                for (int i = 0; i < strStr.length(); i++) {
                    if (i < maxval) {
                        if (charList.get(i + 1)) {
                            strBuff.append(strStr.charAt(i));
                        }
                    } else {
                        if (autostop > 0) {
                            // Past maxval with an open-ended range, the rest of the string is
                            // copied in one step.
                            strBuff.append(strStr.substring(i));
                            break;
                        }
                    }
                }
                newStringSymbol(resultStr, strBuff.toString());
            }

            saveStatus(0);
        }

        /**
         * This reads the leading decimal digits into anInt. restStr holds the text from the first
         * non-digit on, or "" when the whole string is digits.
         */
        private class __IntParse {
            int anInt;
            String restStr = "";

            __IntParse(String aString) {
                for (int i = 0; i < aString.length(); i++) {
                    char aChar = aString.charAt(i);

                    if (!Character.isDigit(aChar)) {
                        restStr = aString.substring(i);
                        break;
                    } else {
                        anInt = anInt * 10 + Character.digit(aChar, 10);
                    }
                }
            }
        }

        /**
         * Ranges are 1-based and separated by commas or whitespace; empty entries are skipped. "N"
         * selects one item and "N-M" an inclusive span. "-N" selects 1..N through autostart. "N-"
         * sets autostop, which keeps every item after maxval. For example, "2-4" sets bits 2..4
         * and "3-" sets bit 3 plus everything past item 3.
         */
        private BitSet _getCutList(String listStr, String listKeyStr) {
            BitSet bitSet = new BitSet();
            // autostart, autostop and maxval are kept on the operation and accumulate over all
            // ranges in the list.
            String ranges[] = listStr.split("[,\\s]");

            for (int i = 0; i < ranges.length; i++) {
                String range = ranges[i].trim();
                boolean fSetAutoStart = false;
                int start = 0, stop = 0;

                if (range.startsWith("-")) {
                    range = range.substring(1);
                    fSetAutoStart = true;
                }

                if (range.length() > 0) {
                    char aChar = range.charAt(0);

                    if (Character.isDigit(aChar)) {
                        __IntParse intParse = new __IntParse(range);
                        start = intParse.anInt;
                        stop = start;
                        range = intParse.restStr;
                        if (fSetAutoStart && start > autostart)
                            autostart = start;
                    }

                    if (range.startsWith("-")) {
                        if (range.length() > 1) {
                            char aChar1 = range.charAt(1);
                            if (Character.isDigit(aChar1)) {
                                __IntParse intParse = new __IntParse(range.substring(1));
                                stop = intParse.anInt;
                                range = intParse.restStr;
                            }
                        }
                        if (range.startsWith("-")) {
                            range = range.substring(1);
                            if (autostop == 0 || autostop > stop)
                                autostop = stop;
                        }
                    }

                    if (range.length() > 0) {
                        badAttribute(listKeyStr, listStr);
                        return null;
                    }
                    // A bare "-" never reaches this check, because it was skipped as empty above.
                    if (start == 0 || stop == 0) {
                        saveStatus(-4, "Bad " + listKeyStr
                            + ": values may not include zero \"" + listStr + "\"");
                        return null;
                    }
                    // maxval is the highest explicit stop. Items past it are taken only when
                    // autostop is positive.
                    if (maxval < stop)
                        maxval = stop;

                    bitSet.set(start, stop + 1);

                    // This is reapplied after each range, so an earlier "-N" keeps bits 1..N set.
                    if (autostart > 0)
                        bitSet.set(1, autostart + 1);
                }
            }
            return bitSet;
        }

    }

    /**
     * Looks for string symbol in another symbol and returns the index at which
     * it's located.
     * The input may be either a generated symbol or an array symbol.
     */
    private class _IndexOfOperation extends AbsNameStringArrayObject {
        public _IndexOfOperation(Node aNode) {
            super();
            initialize(aNode);
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return (status);

            String resultStr = _GetAttribute(aNode, "result");
            if (resultStr == null)
                return missingAttribute("result");

            if (!isGoodSymbol(resultStr))
                return badSymbol(resultStr);

            // The result symbol is created before "find" and "offset" are checked.
            newIntegerSymbol(resultStr);

            String findStr = _GetAttribute(aNode, "find");
            if (findStr == null)
                return missingAttribute("find");

            // This offset is 0-based, unlike the 1-based offset of the find operation.
            String offsetStr = _GetAttribute(aNode, "offset");
            int offset = 0;
            if (offsetStr != null) {
                try {
                    offset = Integer.parseInt(offsetStr);
                } catch (Throwable t) {
                    offset = -1;
                }
                if (offset < 0)
                    return badAttribute("offset", offsetStr);
            }

            // The result is a 1-based position or element index, and 0 means not found.
            int index = 0;
            
            if (arrayExpr != null) {
            	int lenArray = ArrayExpr.Length(arrayExpr);
            	if (offset < lenArray) {
            		for (int i = offset; i < lenArray; i++) {
                		AbstractExpr elementExpr = ArrayExpr.Get(arrayExpr, i);
                        // Only string-typed elements are compared, using exact equality.
                        if (elementExpr != null && elementExpr.isType(5)) {
                        	String aStr = elementExpr.rString;
                        	if (aStr.equals(findStr)) {
                        		index = i+1;
                        		break;
                        	}
            			}
            		}
            	}
            } else {
            String delimitStr = _GetAttribute(aNode, "delimiter");
            if (delimitStr != null) {
                String fields[] = strStr.split(delimitStr);
                if (offset < fields.length) {
                        for (int i = offset; i < fields.length; i++) {
                            if (fields[i].equals(findStr)) {
                                index = i+1;
                                break;
                            }
                        }
                    }
                } else {
                	// indexOf returns -1 when nothing is found, including when offset is past the
                	// end, so the result becomes 0.
                	index = strStr.indexOf(findStr, offset) + 1;
                }
            }

            newIntegerSymbol(resultStr, index);

            return saveStatus(0);
        }
    }
    
    /**
     * Case manipulates, removes and translates character strings.
     *
     */
    private class _TranslateOperation extends AbsNameObject {
        public _TranslateOperation(Node aNode) {
            super();
            initialize(aNode);
        }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);

            if (status != 0)
                return status;

            SymbolExpr symExpr = getSymbol(symStr); 

            if (symExpr == null) {
                return saveStatus(-5, "Unknown symbol: \"" + symStr + "\"");
            }
            
            if (!symExpr.isType(5)) {
                return saveStatus(-10, "\"" + symStr + "\" isn't a string");
            }
            
            // The case value must be exactly "lowercase", "uppercase" or "escape".
            String caseStr = _GetAttribute(aNode, "case");
            if (caseStr != null) {
                if (caseStr.equals("lowercase")) {
                    symExpr.rString = symExpr.rString.toLowerCase();
                } else {
                    if (caseStr.equals("uppercase")) {
                        symExpr.rString = symExpr.rString.toUpperCase();
                    } else {
                        if (caseStr.equals("escape")) {
                            symExpr.rString = Utilities.ConvertEscapeChars(symExpr.rString);
                        } else {
                            return badAttribute("case", caseStr);
                        }
                    }
                }
            }

            // The symbol is changed in place. Case conversion comes first, then removal, then
            // from/to translation.
            StringBuffer strBuffer = new StringBuffer(symExpr.rString);

            String removeStr = _GetAttribute(aNode, "remove");
            if (removeStr != null) {
                for (int i = 0; i < removeStr.length(); i++) {
                    char repChar = removeStr.charAt(i);
                    for (int j = 0; j < strBuffer.length();) {
                        if (strBuffer.charAt(j) == repChar) {
                            strBuffer.deleteCharAt(j);
                        } else {
                            j++;
                        }
                    }
                }
            }

            symExpr.rString = strBuffer.toString();

            Element element = (Element)aNode;
            // DOM getAttribute returns "" for a missing attribute. With both absent the lengths
            // match and no translation is done.
            String fromStr = element.getAttribute("from");
            String toStr = element.getAttribute("to");

            if (fromStr.length() != toStr.length()) {
                return saveStatus(-4, "Bad \"from\" or \"to\" attribute");
            }

            // Each position is changed at most once, using the first match in "from". So from "ab"
            // and to "ba" swaps a and b instead of mapping both to the same letter.
            for (int j = 0; j < strBuffer.length(); j++) {
                for (int i = 0; i < fromStr.length(); i++) {
                    if (strBuffer.charAt(j) == fromStr.charAt(i)) {
                        strBuffer.setCharAt(j, toStr.charAt(i));
                        break;
                    }
                }
            }
            symExpr.rString = strBuffer.toString();

            return saveStatus(0);
        }
    }
    
    /**
     * Copies a file from one place to another.
     */
    private class _CopyFileOperation extends _AbsCopyOperation {
         public _CopyFileOperation(Node aNode) {
             super(aNode, true);
         }

        /*
         * Lists the input files; a directory's entries are filtered by pathPattern.
         */
        protected Vector _getInputList(String pathStr, String regexStr) {
			File aFile = new File(pathStr);
			
			if (!aFile.exists())
				return null;
			
			Pattern aPattern = Pattern.compile(regexStr);
			
			Vector fileList = null;
			
			fileList = new Vector();
			if (aFile.isFile()) {
				// A single file is matched against regexStr using the path exactly as given.
				Matcher aMatcher = aPattern.matcher(pathStr);
				if (aMatcher.matches()) {
					fileList.add(aFile);
				}
			} else {
				// Only direct entries are listed, with no recursion. They are matched by canonical
				// path against pathPattern, not regexStr. Entries whose canonical path cannot be
				// resolved are left out.
				File[] fileArray = aFile.listFiles(new FileFilter(){
					public boolean accept(File aFile) {
						try {
							Matcher aMatcher = pathPattern.matcher(aFile.getCanonicalPath());
							return aMatcher.matches();
						} catch (IOException e) {
							return false;
						}
					}
				});
				if (fileArray == null)
					return null;
				for (int i=0; i < fileArray.length; i++) {
					fileList.add(fileArray[i]);
				}
				
			}
			return fileList;
       }

        protected File _getInputSpec(String pathStr) {
            return new File(pathStr);
        }

        /**
         * This returns null when the file cannot be opened.
         */
        protected InputStream _getInputStream(File aFile) {
            InputStream is = null;

            try {
                is = new FileInputStream(aFile);
            } catch (FileNotFoundException ex) {
            }
            return is;
        }
    }

}
