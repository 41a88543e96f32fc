package com.lorsalix.util;

import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.SymbolExpr;
import java.io.File;
import java.util.regex.Matcher;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants {
    /**
     * When set, every prompt object prompts even if its symbol already has a value.
     */
    protected boolean _fForcePrompt;

    /**
     * The name attribute is optional, but if present it must be a valid symbol.
     */
    public abstract class AbsOptNameObject {
        public int initialize(Node aNode) {
            symStr = _GetAttribute(aNode, "name");
            if (symStr != null && !isGoodSymbol(symStr))
                return badSymbol(symStr);
            return saveStatus(0);
        }
        protected String symStr;
    }

    /**
     * As AbsOptNameObject, but the name attribute is required.
     */
    public abstract class AbsNameObject extends AbsOptNameObject {
        public int initialize(Node aNode, boolean fSaveStatus) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;
            if (symStr == null)
                return (fSaveStatus) ? missingAttribute("name") : -2;
            return status;
        }
        public int initialize(Node aNode) {
            return initialize(aNode, true);
        }
        public AbsNameObject() { }
    }

    /**
     * Reads a prompt's type, default, prompt and description texts, constraint and gui hint from
     * the node. It returns 0 on success or when no prompt is needed.
     */
    public abstract class AbsPromptObject extends AbsNameObject {
        public AbsPromptObject() { }

        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;

            typeStr = _GetAttribute(aNode, "type");
            if (typeStr == null)
                typeStr = (String) _argTypes.get(symStr+"_TYPE_");
            if (typeStr == null)
                typeStr = "string";

            exprType = SymbolExpr.TypeNameToType(typeStr);
            if (exprType == 0)
                return badAttribute("type",typeStr);

            // A value of a different type is discarded so it is prompted for again. A value that
            // cannot evaluate is treated as absent.
            SymbolExpr symExpr = getSymbol(symStr);
            if (symExpr != null && !symExpr.isType(exprType)) {
                removeSymbol(symStr);
                symExpr = null;
            }

            if (symExpr != null && !symExpr.canEvaluate())
                symExpr = null;
            // With an existing value, the prompt happens only if the "if" expression is true;
            // without "if" it is skipped. With no existing value, fDoPrompt keeps its initial
            // true.
            if (symExpr != null) {
                String ifExprStr = _GetAttribute(aNode,"if");
                if (ifExprStr != null) {
                    if (!_symbolFactory.parseLogicalExpression(ifExprStr))
                        return badAttribute("if",ifExprStr);
                    try {
                        _symbolFactory.evaluate();
                        fDoPrompt = _symbolFactory.booleanValue();
                    } catch (Throwable t) {
                        // On evaluation failure the status is recorded and fDoPrompt keeps its
                        // current value.
                        saveStatus(-3,t);
                    }
                } else {
                    fDoPrompt = false;
                }
            }
            // Returning here leaves fIsGood false, so isGood() reports false for a prompt that was
            // skipped.
            if (!doPrompt())
                return saveStatus(0);

            // type 5 is the string type
            if (exprType == 5) {
                // Only "lowercase" or "uppercase" is accepted.
                String translateStr = _GetAttribute(aNode,"translate");
                if (translateStr != null) {
                    fDoStringTranslate = true;
                    if (translateStr.equals("lowercase"))
                        fDoStringLowercase = true;
                    else
                        if (translateStr.equals("uppercase"))
                            fDoStringLowercase = false;
                        else
                            return badAttribute("translate",translateStr);
                }
            }
            boolean fHaveEmptyStrings = false;
            String provStr = _GetAttribute(aNode,"provisions");
            if (provStr != null) {
                // Any character other than a letter, digit or underscore separates provisions, so
                // "haveEmptyDefault, x" works. Matching ignores case.
                String[] provList = provStr.split("[^a-zA-Z0-9_]");
                for (int i=0; i<provList.length; ++i) {
                    String provisStr = provList[i].trim();
                    if (provisStr.equalsIgnoreCase("haveEmptyDefault"))
                        fHaveEmptyStrings = true;
                }
            }
            // An existing value of the symbol takes precedence over the default attribute.
            defaultStr = (symExpr == null)
                ? _GetAttribute(aNode,"default")
                : symExpr.valueString();

            if (defaultStr != null) {
                // An empty default is dropped unless provisions includes haveEmptyDefault.
                if (!fHaveEmptyStrings && defaultStr.length() == 0)
                    defaultStr = null;
                else {
                    if (fDoStringTranslate)
                        defaultStr = (fDoStringLowercase)
                            ? defaultStr.toLowerCase()
                            : defaultStr.toUpperCase();
                    // The default is checked against the type by assigning it to a scratch symbol,
                    // which is then removed.
                    if (!_processKeyValue("<tmpVar>",defaultStr,typeStr))
                        return badAttribute("default",defaultStr);
                    removeSymbol("<tmpVar>");
                }
            } else {
                // default_expr is used only when neither the symbol nor the default attribute gave
                // a default.
                String defExprStr = _GetAttribute(aNode,"default_expr");
                if (defExprStr != null) {
                    if (_symbolFactory.parseExpression(defExprStr)
                        == 0)
                    {
                        return badAttribute("default_expr",defExprStr);
                    } else {
                        try {
                            _symbolFactory.evaluate();
                            defaultStr = _symbolFactory.valueString();
                        } catch (Throwable t) {
                            return saveStatus(-3,t);
                        }
                    }
                }
            }
            NodeList children = aNode.getChildNodes();
            // Direct text becomes the console prompt. Text of html children, and of html inside
            // description children, is concatenated in document order.
            promptStr = XMLSupport.GetTextChildren(aNode);
            for (int i=0; i<children.getLength(); ++i) {
                Node child = children.item(i);
                String childName = child.getNodeName();
                if (childName.equals("html")) {
                    String textStr = XMLSupport.GetTextChildren(child);
                    if (textStr != null) {
                        if (promptHMTLStr == null)
                            promptHMTLStr = textStr;
                        else
                            promptHMTLStr += textStr;
                    }
                } else {
                    if (childName.equals("description")) {
                        String textStr = XMLSupport.GetTextChildren(child);
                        if (textStr != null) {
                            if (descripStr == null)
                                descripStr = textStr;
                            else
                                descripStr += textStr;
                        }
                        NodeList descChildren = child.getChildNodes();
                        for (int j=0; j<descChildren.getLength(); ++j) {
                            Node descChild = descChildren.item(j);
                            if (descChild.getNodeName().equals("html")) {
                                textStr = XMLSupport.GetTextChildren(descChild);
                                if (textStr != null) {
                                    if (descripHTMLStr == null)
                                        descripHTMLStr = textStr;
                                    else
                                        descripHTMLStr += textStr;
                                }
                            }
                        }
                    }
                }
            }
            // Each token exactly equal to _prompt_default_ becomes the default, or empty text when
            // there is none. Text matched by _NON_SYMBOL_PATTERN_ is copied unchanged.
            promptStr = replacePromptDefault(promptStr);
            promptHMTLStr = replacePromptDefault(promptHMTLStr);
            descripStr = replacePromptDefault(descripStr);
            descripHTMLStr = replacePromptDefault(descripHTMLStr);

            // With name port and default 80 this yields "Enter port (default: 80): ".
            if (promptStr == null) {
                promptStr = "Enter "+symStr;
                if (defaultStr != null)
                    promptStr += " (default: "+defaultStr+")";
                promptStr += ": ";
            }
            constraintStr = _GetAttribute(aNode,"constraint");
            if (constraintStr != null) {
                // The constraint type is the text before the first colon. It is matched by prefix
                // against enum, file, range and length.
                int iSep = constraintStr.indexOf(":");
                if (iSep == -1)
                    return badAttribute("constraint",constraintStr);
                String cnstrntType = constraintStr.substring(0,iSep).trim();
                String cnstrntParts = constraintStr.substring(iSep+1);
                String cnstrntValSepStr = _GetAttribute(aNode,"delimiter");
                if (cnstrntValSepStr == null)
                    cnstrntValSepStr = ",";
                if (cnstrntType.startsWith("enum")) {
                    String enumStrs = cnstrntParts.trim();
                    // Enum values get the same case translation as the default and the entered
                    // value, so comparisons match.
                    if (fDoStringTranslate)
                        enumStrs = (fDoStringLowercase)
                            ? enumStrs.toLowerCase()
                            : enumStrs.toUpperCase();
                    // String.split treats the delimiter as a regular expression, so a delimiter
                    // such as | must be escaped in the attribute. Trailing empty parts are
                    // dropped.
                    String[] valParts = enumStrs.split(cnstrntValSepStr);
                    // An enum needs at least two values. For name color of string type,
                    // "enum:red,blue" yields color == "red" || color == "blue"; values of other
                    // types are not quoted.
                    if (valParts.length < 2)
                        return saveStatus(-4,
                            "Insufficient constraint: \""+constraintStr+"\"");
                    enumValues = new String[valParts.length];
                    String quoteStr = (exprType == 5)
                        ? "\""
                        : "";
                    for (int k=0; k<valParts.length; ++k) {
                        String enumValStr = valParts[k].trim();
                        if (!_processKeyValue("<tmpVar>",enumValStr,typeStr)) {
                            removeSymbol("<tmpVar>");
                            return saveStatus(-4,
                                "Incompatible constraint: enum \""+enumValStr+"\"");
                        }
                        enumValues[k] = enumValStr;
                        if (constraintExprStr != null)
                            constraintExprStr += " || ";
                        else
                            constraintExprStr = "";
                        constraintExprStr += symStr+" == "
                                          +quoteStr+enumValStr+quoteStr;
                    }
                    removeSymbol("<tmpVar>");
                } else {
                    if (cnstrntType.startsWith("file")) {
                        if (exprType != 5)
                            return saveStatus(-4,
                                "Incompatible constraint: \""+constraintStr+"\"");
                        String[] valParts = cnstrntParts.split(cnstrntValSepStr);
                        for (int k=0; k<valParts.length; ++k) {
                            String valPart = valParts[k].trim();
                            int intFlag = 0;
                            boolean fHaveNot = false;
                            if (valPart.startsWith("!")) {
                                fHaveNot = true;
                                valPart = valPart.substring(1);
                            }
                            // These bit values must match the ones constraintError sets from the
                            // File checks. A leading ! moves the bit into the flags that must be
                            // absent.
                            if (valPart.equals("directory"))
                                intFlag = 32;
                            else if (valPart.equals("empty"))
                                intFlag = 1;
                            else if (valPart.equals("exists"))
                                intFlag = 2;
                            else if (valPart.equals("file"))
                                intFlag = 16;
                            else if (valPart.equals("read"))
                                intFlag = 4;
                            else if (valPart.equals("write"))
                                intFlag = 8;
                            else
                                return saveStatus(-4,
                                    "Unknown constraint file: \""+valPart+"\"");
                            if (fHaveNot)
                                constraintNotFileFlags |= intFlag;
                            else
                                constraintFileFlags |= intFlag;
                        }
                        // File constraints produce no expression. constraintError checks them only
                        // when constraintExprStr is null.
                        fHaveFileConstraints = (constraintNotFileFlags != 0)
                            || (constraintFileFlags != 0);
                    } else
                        if (cnstrntType.startsWith("range")) {
                            String[] valParts = cnstrntParts.split(cnstrntValSepStr);
                            if (valParts.length != 2)
                                return badAttribute("constraint",constraintStr);
                            String minStr = valParts[0].trim();
                            String maxStr = valParts[1].trim();
                            // Both bounds must parse as the prompt's own type. The scratch symbols
                            // are removed whether or not they did.
                            boolean fGoodRange = _processKeyValue("<tmpMin>",minStr,typeStr)
                                              && _processKeyValue("<tmpMax>",maxStr,typeStr);
                            removeSymbol("<tmpMin>");
                            removeSymbol("<tmpMax>");
                            if (!fGoodRange)
                                return badAttribute("constraint",constraintStr);
                            // The bounds are checked now, so min > max is rejected before any
                            // value is entered. "range:1,10" gives 1 <= n && n <= 10.
                            String rangeCheckStr = minStr+" <= "+maxStr;
                            if (_symbolFactory.parseExpression(rangeCheckStr)
                                == 0)
                            {
                                return saveStatus(-4,
                                    "Impossible constraint: \""+rangeCheckStr+"\"");
                            }
                            if (!_symbolFactory.coerceToLogical())
                                return badAttribute("constraint_expr",constraintExprStr);
                            _symbolFactory.evaluate();
                            if (!_symbolFactory.booleanValue())
                                return saveStatus(-4,
                                    "Unrealizable constraint: \""+rangeCheckStr+"\"");
                            constraintExprStr = minStr+" <= "+symStr+" && "
                                              +symStr+" <= "+maxStr;
                        } else
                            if (cnstrntType.startsWith("length")) {
                                String[] valParts = cnstrntParts.split(cnstrntValSepStr);
                                if (valParts.length != 1 && valParts.length != 2)
                                    return badAttribute("constraint",constraintStr);
                                String minStr = valParts[0].trim();
                                // With one part there is no upper bound. "length:3" gives 3 <=
                                // lengthOf s && lengthOf s <= 2147483647.
                                String maxStr = (valParts.length == 2)
                                    ? valParts[1].trim()
                                    : Integer.toString(Integer.MAX_VALUE);
                                boolean fGoodRange = _processKeyValue("<tmpMin>",minStr,typeStr)
                                                  && _processKeyValue("<tmpMax>",maxStr,typeStr);
                                removeSymbol("<tmpMin>");
                                removeSymbol("<tmpMax>");
                                if (!fGoodRange)
                                    return badAttribute("constraint",constraintStr);
                                // Besides min <= max, this also rejects a negative minimum length.
                                String rangeCheckStr = "0 <= "+minStr+" && "+minStr+" <= "+maxStr;
                                if (_symbolFactory.parseExpression(rangeCheckStr)
                                    == 0)
                                {
                                    return saveStatus(-4,
                                        "Impossible constraint: \""+rangeCheckStr+"\"");
                                }
                                if (!_symbolFactory.coerceToLogical())
                                    return badAttribute("constraint_expr",constraintExprStr);
                                _symbolFactory.evaluate();
                                if (!_symbolFactory.booleanValue())
                                    return saveStatus(-4,
                                        "Unrealizable constraint: \""+rangeCheckStr+"\"");
                                constraintExprStr = minStr+" <= "+"lengthOf"+" "+symStr
                                                  +" && "+"lengthOf"+" "+symStr+" <= "+maxStr;
                            } else
                                    return badAttribute("constraint",constraintStr);
                }
                // Records the type under name_TYPE_ so a later prompt for the same name without a
                // type attribute reuses it.
                _argTypes.put(symStr+"_TYPE_",typeStr);
                if (constraintExprStr != null) {
                    // The name is registered before parsing because the constraint expression
                    // refers to it.
                    _symbolFactory.newSymbol(symStr);
                    if (_symbolFactory.parseExpression(constraintExprStr)
                        == 0)
                    {
                        return saveStatus(-4,
                            "Incompatible constraint type: \""+constraintStr+"\"");
                    }
                    _symbolFactory.getExpression();
                }
            } else {
                // Without a constraint attribute, a logical expression may be given directly in
                // constraint_expr.
                constraintExprStr = _GetAttribute(aNode,"constraint_expr");
                if (constraintExprStr != null) {
                    if (!_symbolFactory.parseLogicalExpression(constraintExprStr))
                        return badAttribute("constraint_expr",constraintExprStr);
                    _symbolFactory.getExpression();
                }
            }
            String guiStr = _GetAttribute(aNode,"gui");
            if (guiStr != null) {
                boolean fIsError = false;
                if (guiStr.equals("checkbox"))
                    guiHint = 1;
                else
                    if (guiStr.equals("radio"))
                        guiHint = 2;
                    else
                        if (guiStr.equals("popup"))
                            guiHint = 3;
                        else
                            fIsError = true;
                // An unknown gui value leaves guiHint at 0, so fIsError stays true. Radio and
                // popup need a list of values, which only an enum constraint provides.
                switch (guiHint) {
                    case 1:
                        // a checkbox needs a logical value
                        fIsError = exprType != 1;
                        break;
                    case 2:
                    case 3:
                        fIsError = enumValues == null;
                        break;
                    default: break;
                }
                if (fIsError)
                    return badAttribute("gui",guiStr);
            }
            fIsGood = true;
            return 0;
        }

        public abstract int prompt();

        protected boolean           fDoPrompt = true;
        protected boolean           fIsGood;
        protected byte              guiHint;
        protected byte              exprType;
        protected boolean           fDoStringTranslate; // convert strings to one case
        protected boolean           fDoStringLowercase; //   lowercase rather than uppercase?
        protected String            promptStr;          // for console entry
        protected String            promptHMTLStr;      // for HTML entry
        protected String            descripStr;         // description string for console entry
        protected String            descripHTMLStr;     // description string for HTML entry
        protected String            typeStr;            // type name of the value
        protected String            defaultStr;         // the string to use as the default (or null)
        protected String            valStr;             // if not defaulted, typed entry
        protected String[]          enumValues;         // list valid values for GUI interface
        protected String            constraintStr;      // key-value type:value list type constraint
        protected String            constraintExprStr;  // key-value logical expression constraint
        protected int               constraintFileFlags;
        protected int               constraintNotFileFlags;
        protected boolean           fHaveFileConstraints;

        public boolean isGood() {
            return fIsGood;
        }

        public boolean doPrompt() {
            // _fForcePrompt overrides both an existing value and a false "if".
            return fDoPrompt || _fForcePrompt;
        }

        /**
         * Only a token equal to the whole marker is replaced.
         */
        private String _replacePromptDefault(String aString) {
            if (aString.equals("_prompt_default_")) {
                if (defaultStr != null)
                    return defaultStr;
                else
                    return "";
            }
            return aString;
        }

        /**
         * A null string is returned unchanged.
         */
        protected String replacePromptDefault(String aString) {
            if (aString != null) {
                int lenStr = aString.length();
                Matcher matcher = _NON_SYMBOL_PATTERN_.matcher(aString);
                int start = 0;
                String resultStr = "";
                while (matcher.find()) {
                    int mStart = matcher.start();
                    int mEnd = matcher.end();
                    if (start < mStart) {
                        String tokStr = aString.substring(start,mStart);
                        resultStr += _replacePromptDefault(tokStr);
                    }
                    resultStr += aString.substring(mStart,mEnd);
                    start = mEnd;
                }
                if (start < lenStr) {
                    String tokStr = aString.substring(start,lenStr);
                    resultStr += _replacePromptDefault(tokStr);
                }
                return resultStr;
            }
            return aString;
        }

        protected void useDefault() {
            valStr = defaultStr;
        }

        /**
         * The entered value gets the same case translation as the default and the enum values.
         */
        protected void conditionValue() {
            if (valStr != null) {
                if (fDoStringTranslate)
                    valStr = (fDoStringLowercase)
                        ? valStr.toLowerCase()
                        : valStr.toUpperCase();
            }
        }

        protected boolean processKeyValue() {
            return _processKeyValue(symStr,valStr,typeStr);
        }

        protected String constraintError() {
            if (constraintExprStr != null) {
                try {
                    _symbolFactory.parseExpression(constraintExprStr);
                    // Parsing replaces constraintExprStr with the factory's text form of the
                    // expression. That text is kept for later calls.
                    constraintExprStr = String.valueOf(_symbolFactory);
                    _symbolFactory.evaluate();
                    if (_symbolFactory.booleanValue())
                        return null;
                    // The string mode is switched only to format the message and is then put back.
                    int oldSetting = SymbolExpr.SetStringAs(1);
                    String retStr = "("+valStr+") does not satisfy "+constraintExprStr;
                    SymbolExpr.SetStringAs(oldSetting);
                    return retStr;
                } catch (Throwable t) {
                    saveStatus(-3,t);
                    // On failure the message is the text of the status symbol.
                    SymbolExpr statusSym = getSymbol("status");
                    return statusSym.rString;
                }
            } else
                if (fHaveFileConstraints) {
                    // same bit flags as used by the file constraint
                    File fileSpec = new File(valStr);
                    int fileStatus = 0;
                    if (fileSpec.isDirectory())
                        fileStatus |= 0x20;
                    // File.length() returns 0 for a missing path, so a nonexistent file also
                    // counts as empty here.
                    if (fileSpec.length() == 0)
                        fileStatus |= 1;
                    if (fileSpec.exists())
                        fileStatus |= 2;
                    if (fileSpec.isFile())
                        fileStatus |= 0x10;
                    if (fileSpec.canRead())
                        fileStatus |= 4;
                    if (fileSpec.canWrite())
                        fileStatus |= 8;
                    // A file passes only if every bit in constraintFileFlags is set in fileStatus
                    // and no bit in constraintNotFileFlags is. For "exists,!empty" the flags are 2
                    // and 1; an existing zero-length file has status 2|1 and so fails.
                    boolean fIsBad = ((~fileStatus)&constraintNotFileFlags) != constraintNotFileFlags
                        || (fileStatus&constraintFileFlags) != constraintFileFlags;
                    if (fIsBad)
                        return "File \""+valStr+"\" does not satisfy "+constraintStr;
                }
            return null;
        }
    }

    /**
     * When neither a name nor a string attribute gave a string, an "array" attribute must name an
     * existing array. Its absence is reported as a missing "name".
     */
    public abstract class AbsNameStringArrayObject
        extends AbsOptNameStringObject
    {
        public int initialize(Node aNode) {
            int status = super.initialize(aNode);
            if (status != 0)
                return status;
            if (strStr == null) {
                String attribSymStr = _GetAttribute(aNode,"array");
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

        public AbsNameStringArrayObject() { }
        AbstractExpr arrayExpr;
    }

    /**
     * A name must refer to an evaluable string symbol, whose value becomes strStr. Without a name,
     * the literal string attribute is used.
     */
    public abstract class AbsOptNameStringObject extends AbsOptNameObject {
        public int initialize(Node aNode) {
            super.initialize(aNode);
            if (symStr != null) {
                SymbolExpr exprSym = getSymbol(symStr);
                if (exprSym==null)
                    return badSymbol(symStr);
                if (!exprSym.isType(5)
                    || !exprSym.canEvaluate())
                {
                    return badSymbol(symStr);
                }
                strStr = exprSym.rString;
            } else {
                strStr = _GetAttribute(aNode,"string");
            }
            return saveStatus(0);
        }

        public AbsOptNameStringObject() { }
        protected String strStr;
    }
}
