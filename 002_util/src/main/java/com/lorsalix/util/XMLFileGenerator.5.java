package com.lorsalix.util;

import com.lorsalix.util.expression.ArrayExpr;
import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.expression.ValueExpr;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Node;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants
{

  /// Proxy to command line args string (ala argv[1] in C or C++)
  protected String                _cliArgsStr;

  /// Find operations keyed by reference name
  protected Hashtable             _findStrList               = new Hashtable();

  /// The list of substitution operations
  protected Hashtable             _substList                 = new Hashtable();

  /// The list of regex operations
  protected Hashtable             _regexprseList             = new Hashtable();

  /// The random number generator
  protected Random                _random                    = new Random();

  // Base for operations that require a "name" attribute
  public abstract class AbsNameObject extends AbsOptNameObject
  {

    public AbsNameObject()
    {
      super();
    }

    public int initialize(Node aNode, boolean fSaveStatus)
    {
      int status;
      if ((status = super.initialize(aNode)) != 0)
        return (status);

      // When fSaveStatus is false a missing name returns -2 without reporting it, so a caller can
      // accept a nameless tag and decide itself whether that is an error.
      if (symStr == null)
        return (fSaveStatus ? missingAttribute("name") : -2);

      return (status);
    }

    public int initialize(Node aNode)
    {
      return (initialize(aNode, true));
    }
  }

  public abstract class AbsNameStringObject extends AbsOptNameStringObject
  {

    public AbsNameStringObject()
    {
      super();
    }

    public int initialize(Node aNode)
    {
      int status;

      if ((status = super.initialize(aNode)) != 0)
        return (status);

      if (strStr == null)
        return (missingAttribute("name"));

      return (status);
    }
  }

  private class _RandomOperation
  {
    protected int _status;

    public _RandomOperation(Node aNode)
    {
      initialize(aNode);
    }

    private String _symbolAttribute(Node aNode, String attribStr)
    {
      String retStr = XMLFileGenerator._GetAttribute(aNode, attribStr);
      if ((retStr != null) && (isGoodSymbol(retStr) == false)) {
        // Only the first error is kept; later bad attributes are skipped but still leave their
        // symbol unset.
        if (_status == 0)
          _status = badSymbol(attribStr);

        retStr = null;
      }

      return (retStr);
    }

    private void _processIntAttribute(Node aNode)
    {
      String symStr = XMLFileGenerator._GetAttribute(aNode, "integer");
      // The attribute is "symbol" or "symbol:n"; with n the value lies in 0..n-1 (e.g. "die:6"
      // gives 0 to 5) and n must be positive for nextInt(n).
      if (symStr != null) {
        // Check if nStr exists with a bound n
        String[] parts = symStr.split(":");
        String nStr = null;
        int n = 0;
        // Two tokens must be there if the delimiter exists
        if (parts.length == 2) {
          symStr = parts[0];
          nStr = parts[1];
          try {
            n = Integer.parseInt(nStr);
          }
          catch (Exception e) {
            if (_status == 0)
              _status = badSymbol("integer");
            return;
          }
        }

        if (isGoodSymbol(symStr)) {

          int intRand;

          if (nStr != null)
            intRand = _random.nextInt(n);
          else
            intRand = _random.nextInt();

          newLongSymbol(symStr, (long) (intRand));
        }
        else {
          if (_status == 0)
            _status = badSymbol("integer");
        }
      }

    }

    public int initialize(Node aNode)
    {
      // Initialize
      _status = 0;

      // Set the seed?
      String seedStr = XMLFileGenerator._GetAttribute(aNode, "seed");
      if (seedStr != null) {

        try {
          long seed = Long.parseLong(seedStr);
          _random.setSeed(seed);
        }
        catch (Exception e) {
          _status = badAttribute("seed", seedStr);
        }
      }

      // Seed from a symbol?
      String seedNameStr = _symbolAttribute(aNode, "seedName");
      if (seedNameStr != null) {

        // Get the symbol by name
        SymbolExpr symExpr = getSymbol(seedNameStr);
        if (symExpr != null) {

          long lSeed = 0;
          // Derive the seed from the symbol's result type
          switch (symExpr.exprResType) {
            case 1 :
              lSeed = LongHash.HashCode(0L, (symExpr.rBoolean ? Boolean.TRUE : Boolean.FALSE));
              break;
            case 2 :
              lSeed = symExpr.rLong;
              break;
            case 3 :
              lSeed = LongHash.HashCode(0L, symExpr.rDouble);
              break;
            case 4 :
              lSeed = LongHash.HashCode(0L, symExpr.rDate);
              break;
            case 5 :
              lSeed = LongHash.HashCode(0L, symExpr.rString);
              break;
            case 6 :
              lSeed = LongHash.HashCode(0L, symExpr.rIPAddr);
              break;
            case 8 :
              lSeed = LongHash.HashCode(0L, symExpr.rArray);
              break;
          }

          // Applied after the "seed" attribute, so a seed taken from a symbol overrides a literal
          // seed; result types not listed seed with 0.
          _random.setSeed(lSeed);
        }
        else {
          if (_status == 0)
            _status = badSymbol(seedNameStr);
        }
      }

      // Set a random logical symbol
      String logicalStr = _symbolAttribute(aNode, "logical");
      // Values are drawn in the fixed order logical, integer, long, double, gaussian from one
      // generator; reordering changes what a given seed produces.
      if (logicalStr != null)
        newLogicalSymbol(logicalStr, _random.nextBoolean());

      // Set a random integer symbol
      _processIntAttribute(aNode);

      // Set a random long symbol
      String longStr = _symbolAttribute(aNode, "long");
      if (longStr != null)
        newLongSymbol(longStr, _random.nextLong());

      // Set a random double symbol
      String doubleStr = _symbolAttribute(aNode, "double");
      if (doubleStr != null)
        newDoubleSymbol(doubleStr, _random.nextDouble());

      // Set a gaussian double symbol
      String gaussianStr = _symbolAttribute(aNode, "gaussian");
      if (gaussianStr != null)
        newDoubleSymbol(gaussianStr, _random.nextGaussian());

      // Did we have a bad symbol name in the chain above
      if (_status == 0)
        return (saveStatus(0));

      return (_status);
    }
  }

  // ---------------------------------------------------------------------------
  // Processing for tag container <argv>
  private class _CLIArgsOperation extends AbsNameObject
  {
    // Constructors
    public _CLIArgsOperation(Node aNode)
    {
      super();
      initialize(aNode);
    }

    public int initialize(Node aNode)
    {
      int status;

      if ((status = super.initialize(aNode)) != 0)
        return (status);

      // Removing the symbol when there are no arguments keeps a value from an earlier assignment
      // from surviving.
      if (_cliArgsStr != null)
        newStringSymbol(symStr, _cliArgsStr);
      else
        removeSymbol(symStr);

      return (saveStatus(0)); // Successful
    }
  }

  // ---------------------------------------------------------------------------
  // For tag <status>
  private class _SetStatusOperation
  {
    public _SetStatusOperation(Node aNode)
    {
      initialize(aNode);
    }

    public int initialize(Node aNode)
    {
      String messageStr = XMLFileGenerator._GetAttribute(aNode, "message");

      String statusStr;
      int status = 0;
      if ((statusStr = XMLFileGenerator._GetAttribute(aNode, "status")) != null) {
        try {
          status = Integer.parseInt(statusStr);
        }
        catch (Throwable t) {
          // An unparsable status becomes -1; an absent one is 0, and a missing message is saved as
          // "".
          status = -1; // Any old bad number
        }
      }

      if (messageStr == null)
        messageStr = "";

      return (saveStatus(status, messageStr));
    }
  }

  // ---------------------------------------------------------------------------
  // For tag <split>
  private class _RegexSplitOperation extends AbsNameStringObject
  {

    // Constructors
    public _RegexSplitOperation(Node aNode)
    {
      super();
      initialize(aNode);
    }

    public int initialize(Node aNode)
    {
      int status;
      String resultStr;
      String lengthStr;
      String delimStr;
      String multilineStr;
      boolean fDoMultiline = false;

      if ((status = super.initialize(aNode)) != 0)
        return (status);

      // Get the return symbol
      if ((resultStr = XMLFileGenerator._GetAttribute(aNode, "result")) == null)
        return (missingAttribute("result"));

      if (isGoodSymbol(resultStr) == false)
        return (badSymbol(resultStr));

      // Get the delimiter string
      if ((delimStr = XMLFileGenerator._GetAttribute(aNode, "delimiter")) == null)
        delimStr = "\\s+";

      // Check a bad compile of delimStr
      try {
        // Compiled once up front so a bad delimiter is reported as an attribute error instead of
        // throwing from split.
        Pattern.compile(delimStr);
      }
      catch (Exception e) {
        return (badAttribute("delimiter", delimStr));
      }

      // Get the return length
      if ((lengthStr = XMLFileGenerator._GetAttribute(aNode, "length")) == null)
        return (missingAttribute("length"));

      // Get the boolean multi-line?
      if ((multilineStr = XMLFileGenerator._GetAttribute(aNode, "multiline")) != null) {
        if (XMLFileGenerator._IsLogicallyTrue(multilineStr))
          fDoMultiline = true;
        else if (!XMLFileGenerator._IsLogicallyFalse(multilineStr))
          return (badAttribute("multiline", multilineStr));
      }

      SymbolExpr anArrayExpr = newArraySymbol(resultStr);

      // Input is cut into lines first; without multiline only the first line is tokenized, e.g. "a
      // b\nc d" gives 2 tokens, or 4 with multiline.
      String[] strArray = strStr.split("\\n");
      int numTokens = 0;

      for (int i = 0; i < strArray.length; i++) {
        String[] theStrArray = strArray[i].split(delimStr);
        for (int j = 0; j < theStrArray.length; j++) {
          // String.split drops trailing empty tokens but keeps a leading one, so input starting
          // with the delimiter yields "" as the first element.
          ArrayExpr.Add(anArrayExpr, new ValueExpr(theStrArray[j]));
          numTokens++;
        }
        if (!fDoMultiline) {
          break;
        }
      }

      newLongSymbol(lengthStr, numTokens);

      return (saveStatus(0)); // Successful
    }
  }

  // ---------------------------------------------------------------------------
  // For tag <parse>
  private class _RegexParseOperation extends AbsNameStringObject
  {
    private String   regexStr;
    private boolean  fDoMultiline;
    private boolean  fDoFind;
    private Matcher  matcher;
    private String   resultStr;
    private String   lengthStr;
    private String   prefixStr;
    private String   suffixStr;

    // Constructors
    public _RegexParseOperation(Node aNode)
    {
      super();
      initialize(aNode);
    }

    /**
     * Overloads rather than overrides Object.equals, so Hashtable lookups never call it; it does
     * not compare the input strings or find versus match mode.
     */
    protected boolean equals(_RegexParseOperation regexOp)
    {
      boolean retVal;

      retVal = ((regexOp.regexStr.equals(regexStr)) && (regexOp.strStr != null)
          && (strStr != null) && (regexOp.fDoMultiline == fDoMultiline));

      return (retVal);
    }

    protected void copyReturnSymbols(_RegexParseOperation regexOp)
    {
      resultStr = regexOp.resultStr;
      lengthStr = regexOp.lengthStr;
      prefixStr = regexOp.prefixStr;
      suffixStr = regexOp.suffixStr;
    }

    public int initialize(Node aNode)
    {
      int status;
      String multilineStr;

      if ((status = super.initialize(aNode)) != 0)
        return (status);

      // Get the return symbol
      if ((resultStr = XMLFileGenerator._GetAttribute(aNode, "result")) == null)
        return (missingAttribute("result"));

      if (isGoodSymbol(resultStr) == false)
        return (badSymbol(resultStr));

      regexStr = XMLFileGenerator._GetAttribute(aNode, "find");
      fDoFind = true;
      if (regexStr == null) {
        if ((regexStr = XMLFileGenerator._GetAttribute(aNode, "match")) == null)
          return (missingAttribute("find"));
        fDoFind = false;
      }

      // Get the return length
      if ((lengthStr = XMLFileGenerator._GetAttribute(aNode, "length")) == null)
        return (missingAttribute("length"));

      // Get the boolean multi-line?
      if ((multilineStr = XMLFileGenerator._GetAttribute(aNode, "multiline")) != null) {
        if (XMLFileGenerator._IsLogicallyTrue(multilineStr))
          fDoMultiline = true;
        else if (!XMLFileGenerator._IsLogicallyFalse(multilineStr))
          return (badAttribute("multiline", multilineStr));
      }

      // Get the prefix symbol
      if ((prefixStr = XMLFileGenerator._GetAttribute(aNode, "prefix")) != null) {
        if (isGoodSymbol(prefixStr) == false)
          return (badSymbol(prefixStr));
      }

      // Get the suffix symbol
      if ((suffixStr = XMLFileGenerator._GetAttribute(aNode, "suffix")) != null) {
        if (isGoodSymbol(suffixStr) == false)
          return (badSymbol(suffixStr));
      }

      // Find object reference?
      _RegexParseOperation regexparseOp = this;
      String refStr = null;
      if (fDoFind == true) {
        refStr = XMLFileGenerator._GetAttribute(aNode, "ref");
        if (refStr != null) {
          refStr = refStr.trim();
          _RegexParseOperation refFindStrOp = (_RegexParseOperation) _regexprseList.get(refStr);
          // A stored find operation with the same regex and multiline setting is reused, so its
          // matcher keeps its position and each tag with that ref yields the next match.
          if ((refFindStrOp != null) && (equals(refFindStrOp))) {
            // The cached operation takes over this tag's result, length, prefix and suffix names
            // so the next match is written to the symbols named here.
            refFindStrOp.copyReturnSymbols(this);
            regexparseOp = refFindStrOp;
          }
          else
            _regexprseList.put(refStr, this);
        }
      }

      if (regexparseOp == this) {
        // Try to compile the the new expresion
        Pattern aPattern = null;
        try {
          if (fDoMultiline)
            aPattern = Pattern.compile(regexStr, Pattern.MULTILINE);
          else
            aPattern = Pattern.compile(regexStr);
        }
        catch (Exception e) {
          return (badAttribute((fDoFind ? "find" : "match"), regexStr));
        }

        // Save the matcher
        matcher = aPattern.matcher(strStr);
      }

      // Find the string
      if ((regexparseOp._findString() == false) && (refStr != null))
        _findStrList.remove(refStr);

      return (saveStatus(0)); // Successful
    }

    private boolean _findString()
    {

      SymbolExpr anArrayExpr = newArraySymbol(resultStr);

      int numGroups = 0;
      // find() continues from the previous match; matches() needs the whole input to match, so
      // prefix and suffix are then always empty.
      boolean fResult = (fDoFind ? matcher.find() : matcher.matches());
      if (fResult) {
        numGroups = matcher.groupCount();

        // Groups that did not take part in the match are stored as "", keeping the array length
        // equal to the group count.
        for (int i = 1; i <= numGroups; i++) {
          String groupStr = matcher.group(i);
          ArrayExpr.Add(anArrayExpr, new ValueExpr(groupStr != null ? groupStr : ""));
        }
      }
      newLongSymbol(lengthStr, numGroups);

      // Example: "(\d+)-(\d+)" found in "x 12-34 y" yields [12, 34], length 2, prefix "x " and
      // suffix " y"; with no match length is 0 and prefix and suffix are "".
      if (prefixStr != null)
        newStringSymbol(prefixStr, (fResult ? strStr.substring(0, matcher.start()) : ""));

      if (suffixStr != null)
        newStringSymbol(suffixStr, (fResult ? strStr.substring(matcher.end()) : ""));

      return (fResult);
    }
  }

  // For tag "substitute"
  private class _SubstituteOperation extends AbsNameObject
  {
    String   findStr;

    boolean  fDoMultiline;

    Pattern  aPattern;

    public _SubstituteOperation(Node aNode)
    {
      super();

      initialize(aNode);
    }

    protected boolean equals(_SubstituteOperation substOp)
    {
      return ((substOp.findStr.equals(findStr)) && (substOp.fDoMultiline == fDoMultiline));
    }

    public int initialize(Node aNode)
    {
      int status;
      status = super.initialize(aNode, false);

      // -2 means the name attribute is missing
      if ((status != 0) && (status != -2))
        return (status);

      String replaceStr;

      _SubstituteOperation substOp = this;
      String refStr = XMLFileGenerator._GetAttribute(aNode, "ref");
      if (refStr != null) {
        refStr = refStr.trim();
        // A ref without a name releases the stored operation instead of substituting anything.
        if (status == -2) {
          _substList.remove(refStr);
          return (saveStatus(0));
        }

        _SubstituteOperation refSubstOp = (_SubstituteOperation) _substList.get(refStr);
        if ((refSubstOp != null) && (equals(refSubstOp)))
          substOp = refSubstOp;
        else
          _substList.put(refStr, this);
      }
      else if (status == -2) {
        return (missingAttribute("name"));
      }

      // Must have symbol
      SymbolExpr exprSym = XMLFileGenerator.this.getSymbol(symStr);
      // Replace and count are read from every tag, even when the compiled pattern comes from an
      // operation stored under the same ref.
      if (exprSym != null) {
        // Only an evaluable string symbol can be substituted
        if ((exprSym.isType(5) == false)
            || (exprSym.canEvaluate() == false))
          return (badSymbol(symStr));

        // Substitution ref object?
        if (substOp == this) {

          // Get the find pattern string
          if ((findStr = XMLFileGenerator._GetAttribute(aNode, "find")) == null)
            return (missingAttribute("find"));

          // Get the boolean multi-line?
          String multilineStr;
          if ((multilineStr = XMLFileGenerator._GetAttribute(aNode, "multiline")) != null) {
            if (XMLFileGenerator._IsLogicallyTrue(multilineStr))
              fDoMultiline = true;
            else if (!XMLFileGenerator._IsLogicallyFalse(multilineStr))
              return (badAttribute("multiline", multilineStr));
          }

          // Compile our real pattern
          try {
            if (fDoMultiline)
              aPattern = Pattern.compile(findStr, Pattern.MULTILINE);
            else
              aPattern = Pattern.compile(findStr);
          }
          catch (Exception e) {
            return (badAttribute("find", findStr));
          }
        }

        // Get the replace pattern string
        if ((replaceStr = XMLFileGenerator._GetAttribute(aNode, "replace")) == null)
          return (missingAttribute("replace"));

        // Get the optional count substitute-all or maximum
        int count = 1; // default
        String countStr;
        if ((countStr = XMLFileGenerator._GetAttribute(aNode, "count")) != null) {
          // Default is one substitution; "*", 0 or any negative count replaces every match, e.g.
          // "a-b-c" with find "-" and replace "+" gives "a+b-c" by default and "a+b+c" with "*".
          if (countStr.equals("*"))
            count = 0;
          else
            try {
              count = Integer.parseInt(countStr);
            }
            catch (Exception e) {
              return (badAttribute("count", countStr));
            }
        }

        // Perform the substitution(s)
        String inputStr = exprSym.rString; // Has been checked or computed

        // Use this one for compare
        int lenStr = inputStr.length();

        // Lets see if it finds something
        Matcher matcher = substOp.aPattern.matcher(inputStr);

        int iEnd = 0;
        String resStr = "";

        // Look for matches for count
        for (int i = 0; ((count <= 0) || (i < count)) && matcher.find(); i++) {
          // Anything leading up the match
          int iStart;
          // Text between the previous match end and this match start is copied unchanged; with a
          // zero-length match the gap can be empty.
          if ((iStart = matcher.start()) > iEnd)
            resStr += inputStr.substring(iEnd, iStart);

          // End of this match
          iEnd = matcher.end();

          // Get the replace string for this match
          int numGroups = matcher.groupCount();
          String repStr = replaceStr; // Start fresh for this match

          // Groups are replaced from the highest number down so that "\12" is taken as group 12
          // before the "\1" pass can consume its first two characters.
          for (int j = numGroups; j > 0; j--)
            repStr = repStr.replaceAll("\\\\" + j, XMLFileGenerator._EscapeMatcherGroup(matcher, j));

          // Now patch pick up any entire matching
          repStr = repStr.replaceAll("\\\\&", XMLFileGenerator._EscapeMatcherGroup(matcher, 0));

          // Append this substitution
          resStr += repStr;
        }

        // Anything trailing?
        if (iEnd < lenStr)
          resStr += inputStr.substring(iEnd);

        // The symbol's string is overwritten in place, so later tags see the substituted value.
        exprSym.rString = resStr; // Resave symbol with computed string

        return (saveStatus(0)); // Successful
      }

      // Handle bad symbol!
      return (badSymbol(symStr));
    }
  }
}
