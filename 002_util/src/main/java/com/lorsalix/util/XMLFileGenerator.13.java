package com.lorsalix.util;
import com.lorsalix.util.expression.SymbolExpr;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import org.w3c.dom.Node;

public class XMLFileGenerator extends XMLPreprocessor implements XMLConstants {

  protected class PromptObject
    extends AbsPromptObject
    implements AbsPromptFactory {
    protected PromptObject() { super(); }

    /* A 'factory' for interface AbsPromptFactory
     */
    public AbsPromptObject newPromptObject(Node aNode) {
      PromptObject promptObj = new PromptObject();
      // The GUI manager receives the object only if it initializes with status 0 and doPrompt
      // agrees. Otherwise null is returned.
      if (promptObj.initialize(aNode) == 0 && promptObj.doPrompt()) {
        return _guiManager.collect(promptObj);
      }
      return null;
    }

    public int prompt() {
      String descStr
                = (descripStr != null) ? descripStr
                  : "Sorry, there is no description.";
      BufferedReader rd = new BufferedReader(new InputStreamReader(System.in));
      while (true) {
        System.out.print(promptStr);
        valStr = null;
        try {
          boolean fUsedDefault = false;
          // A null read means end of input, so stdin is closed and the prompt returns status -9
          // instead of looping forever.
          if ((valStr = rd.readLine()) == null) {
            System.in.close();
            return saveStatus(
              -9,
              ">>> EOF encountered <<<"
            );
          }
          if (valStr.trim().length() == 0) {
            useDefault();
            fUsedDefault = true;
          } else if (valStr.trim().equals("?")) {
            System.out.println(descStr);
            continue;
          } else {
            conditionValue();
          }
          // Ask again if the value ended up null, was left blank by conditioning (an empty default
          // is still accepted), or was rejected by processKeyValue.
          if ((valStr == null)
            || !fUsedDefault && (valStr.trim().length() == 0)
            || !processKeyValue()
          ) { continue; }
        } catch (Throwable t) {
          // Any exception while reading or processing ends the prompt with status -6 rather than
          // asking again.
          return saveStatus(-6, t);
        }
        String constraintErrStr;
        // Only a value that passes the constraint check ends the loop with status 0. Otherwise the
        // error is printed and the user asked again.
        if ((constraintErrStr = constraintError()) == null) {
          return saveStatus(0);
        } else {
          System.out.println("..." + constraintErrStr);
          System.out.println("...Try again.");
        }
      }
    }
  }

  public abstract class AbsNameStringObject
    extends AbsOptNameStringObject {
    public AbsNameStringObject() { super(); }

    public int initialize(Node aNode) {
      int status;
      if ((status = super.initialize(aNode)) != 0) { return status; }
      // Unlike the optional base, a resolved string is required here.
      if (strStr == null) { return missingAttribute("name"); }
      return status;
    }
  }

  public abstract class AbsOptNameStringObject
    extends AbsOptNameObject {
    protected String strStr;

    public AbsOptNameStringObject() { super(); }

    public int initialize(Node aNode) {
      // records the status of the optional name check; the lookup below decides the result
      super.initialize(aNode);
      // A name attribute takes precedence over the string attribute, which is read only when no
      // name is given.
      if (symStr != null) {
        SymbolExpr exprSym = getSymbol(symStr);
        if (exprSym == null) { return badSymbol(symStr); }
        if (!exprSym.isType(5)
          || !exprSym.canEvaluate()
        ) { return badSymbol(symStr); }
        strStr = exprSym.rString;
      } else {
        strStr = _GetAttribute(aNode, "string");
      }
      return saveStatus(0);
    }
  }

  public abstract class AbsOptNameObject {
    protected String symStr                 //  optional attribute
              ;

    public int initialize(Node aNode) {
      if ((symStr = _GetAttribute(aNode, "name")) != null) {
        if (!isGoodSymbol(symStr)) { return badSymbol(symStr); }
      }
      return saveStatus(0);
    }
  }

  public interface AbsPromptFactory { public AbsPromptObject newPromptObject(Node aNode); }

  protected class _ForcePromptObject {
    public _ForcePromptObject(Node aNode) { initialize(aNode); }

    public int initialize(Node aNode) {
      // The if attribute is required. It is parsed and evaluated once to set _fForcePrompt, and an
      // evaluation failure gives status -3.
      String ifExprStr = _GetAttribute(aNode, "if");
      if (ifExprStr != null) {
        if (!_symbolFactory.parseLogicalExpression(ifExprStr)) {
          return badAttribute("if", ifExprStr);
        }
        try {
          _symbolFactory.evaluate();
          _fForcePrompt = _symbolFactory.booleanValue();
        } catch (Throwable t) {
          return saveStatus(-3, t);
        }
        return saveStatus(0);
      }
      return missingAttribute("if");
    }
  }

  public class _XMLFGExprFactory
    extends _XMLSymbolExprFactory
  {
    public _XMLFGExprFactory() { super(); }

    public void yyerror(String message) {
      // Parser errors use status -3, the same code as evaluation failures.
      saveStatus(-3, message);
    }
  }

  protected _XFGGUIOperation _guiManager = new _XFGGUIOperation();

  protected boolean _fForcePrompt;

  public class _TestGUI
    extends JFrame
  {
    private static final long serialVersionUID = -2999267583123547413L;

    private _TestGUI() {
      super("");
      this.dispose();
    }
  }
}
