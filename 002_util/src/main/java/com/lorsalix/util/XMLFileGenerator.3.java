package com.lorsalix.util;
import com.lorsalix.util.expression.SymbolExpr;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLFileGenerator 
   extends XMLPreprocessor 
   implements XMLConstants
{
   protected static boolean _HasGraphics = false;

   //
   // Command line arguments string...
   //

   protected String _cliArgsStr;

   protected _XFGDebugOperation _xfgDebug = new _XFGDebugOperation();

   protected Hashtable _inlines = new Hashtable();
   protected Hashtable _extensions = new Hashtable();

   private static String _GetAttribute(Node aNode, String attribStr)
   {
      return( XMLSupport.GetAttribute(aNode, attribStr) );
   }

   //
   // XFG operationd: collect/display an html prompt...
   //

   protected AbsPromptFactory _promptFactory;

   protected _XFGGUIOperation _guiManager = new _XFGGUIOperation();

   private class _XFGGUIOperation
   {

      private class _Display
      {
         private boolean _fDoModeless;
         private boolean _fDoOkay;
         private boolean _fDoCancel;
         private int _cancelStatus;
         private String _cancelMsg;
         int status;

         _Display(Node aNode)
         {
            _fDoModeless = false;
            _fDoOkay = true;
            _fDoCancel = false;
            _cancelMsg = null;
            _cancelStatus = 0;

            status = initialize(aNode);
         }

         int initialize(Node aNode)
         {
            String displayStr = _GetAttribute(aNode, "display");
            // Any non-word character separates flags, so "modeless,next" sets modeless and clears
            // okay; of okay and next, the later one wins.
            String[] parts = displayStr.split("[^a-zA-Z0-9_]");
            for (int i = 0; i < parts.length; i++)
            {
               String part = parts[i].trim();
               if ("modeless".equals(part))
               {
                  _fDoModeless = true;
               }
               else if ("okay".equals(part))
               {
                  _fDoOkay = true;
               }
               else if ("next".equals(part))
               {
                  _fDoOkay = false;
               }
            }

            // "cancel" is "<status>[:<message>]"
            String cancelStr = _GetAttribute(aNode, "cancel");
            if (cancelStr != null)
            {
               int colonIndex = cancelStr.indexOf(':');
               if (colonIndex != -1)
               {
                  _cancelMsg = cancelStr.substring(colonIndex + 1).trim();
                  // A colon followed by nothing or only blanks leaves no message.
                  if (_cancelMsg.length() == 0)
                  {
                     _cancelMsg = null;
                  }
                  cancelStr = cancelStr.substring(0, colonIndex);
               }

               _fDoCancel = true;
               try
               {
                  // The status part is not trimmed, so " 3" fails to parse and yields a
                  // bad-attribute status of -4; "3:Stopped" gives status 3 with message "Stopped".
                  _cancelStatus = Integer.parseInt(cancelStr);
               }
               catch (Exception e)
               {
                  return(badAttribute("cancel", cancelStr));
               }
            }
            return(0);
         }

         void constructAndRunDialog()
         {
            boolean fNeedsDialog = (_fDoCancel || _fDoModeless || _fDoOkay);
            if (!fNeedsDialog && (_cancelStatus == 0) )
            {
               // no display...
            }
            _guiComponents.clear();
         }
      }

      private boolean _fDoCollect;

      private Vector _guiComponents = new Vector();

      _XFGGUIOperation()
      {
         _fDoCollect = false;
      }

      public _XFGGUIOperation(Node aNode)
      {
         this();
         // GUI directives take effect only when _HasGraphics is set.
         if (_HasGraphics)
         {
            _guiManager._processDirective(aNode);
         }
      }

      private int _processDirective(Node aNode)
      {
         String collectStr = _GetAttribute(aNode, "collect");
         Element element = (Element)aNode;
         // Display takes precedence over collect; with neither attribute present, collecting is
         // switched on.
         if (element.hasAttribute("display"))
         {
            _Display display = new _Display(aNode);
            if (display.status != 0)
            {
               return(display.status);
            }
            display.constructAndRunDialog();
         }
         else if (collectStr != null)
         {
            collectStr = collectStr.trim();
            // The true list is checked first, so a value matching both lists counts as true.
            if (_IsLogicallyTrue(collectStr))
            {
               _fDoCollect = true;
            }
            else if (_IsLogicallyFalse(collectStr))
            {
               _fDoCollect = false;
            }
            else
            {
               return(badAttribute("collect", collectStr));
            }
         }
         else
         {
            _fDoCollect = true;
         }

         return(saveStatus(0));
      }

      AbsPromptObject collect(AbsPromptObject anObj)
      {
         // Returns null when the object was queued for later display, otherwise hands it back for
         // the caller to handle now.
         AbsPromptObject retVal = anObj;
         if (_fDoCollect)
         {
            _guiComponents.add(anObj);
            retVal = null;
         }
         return(retVal);
      }

      boolean collect(String aStr, boolean fTranslateNL)
      {
         if (_fDoCollect)
         {
            if (fTranslateNL)
            {
               aStr = aStr.replaceAll(Utilities.LineSeparator, "<br>");
            }
            _guiComponents.add(aStr);
         }
         return(_fDoCollect);
      }

      boolean collect(Node aNode)
      {
         if (_fDoCollect)
         {
            String outStr = null;
            NodeList children = aNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
               Node child = children.item(i);
               String childName = child.getNodeName();
               if (childName.equals("html"))
               {
                  String textStr = XMLSupport.GetTextChildren(child);
                  if (textStr != null)
                  {
                     if (outStr == null)
                     {
                        outStr = textStr;
                     }
                     else
                     {
                        outStr += textStr;
                     }
                  }
               }
            }
            // Only the plain-text fallback has its newlines turned into <br>; text taken from html
            // children is already markup.
            boolean fTranslateNL = false;
            if (outStr == null)
            {
               outStr = XMLSupport.GetTextChildren(aNode);
               fTranslateNL = true;
            }
            if (outStr != null)
            {
               collect(outStr, fTranslateNL);
            }
         }
         return(_fDoCollect);
      }
   }

   private class _PromptProxyOperation
      extends AbsNameObject
   {
      public _PromptProxyOperation(Node aNode)
      {
         super();

         AbsPromptObject promptObj = _promptFactory.newPromptObject(aNode);
         if (promptObj != null)
         {
            promptObj.prompt();
         }
      }
   }

   public abstract class AbsNameObject
      extends AbsOptNameObject
   {
      public AbsNameObject()
      {
         super();
      }

      // Like the optional-name form, but the "name" attribute is required.
      public int initialize(Node aNode, boolean fSaveStatus)
      {
         int status = super.initialize(aNode);
         if (status != 0)
         {
            return(status);
         }
         // With fSaveStatus false, a missing name returns -2 without touching the status symbol.
         if (symStr == null)
         {
            return((fSaveStatus) ? missingAttribute("name") : -2);
         }
         return(status);
      }

      public int initialize(Node aNode)
      {
         return(initialize(aNode, true));
      }
   }

   protected void processArgs(String[] args)
   {
      Vector appArgs = new Vector();
      boolean fSawTwoDashes = false;
      for (int i = 0; i < args.length; i++)
      {
         String arg = args[i];
         if (arg == null)
         {
            continue;
         }

         if (fSawTwoDashes)
         {
            appArgs.add(arg);
            continue;
         }

         // Only exactly one '=' counts as a define, so "-Da=b" sets a, while "-Da=b=c" is passed
         // on as an application argument.
         String[] parts = arg.split("=");
         String part = parts[0];
         
         if ( (parts.length == 2) && part.startsWith("-D") )
         {
            String key = part.substring(2);
            String value = parts[1];
            _symbolFactory.processKeyValue(key, value, false);
         }
         else
         {
            // The "--" itself is still added to the application arguments, and "+echo" after it is
            // kept as plain text.
            if (arg.equals("--"))
            {
               fSawTwoDashes = true;
            }
            if (!fSawTwoDashes && arg.equals("+echo"))
            {
               _fInlineEcho = true;
            }
            else
            {
               appArgs.add(arg);
            }
         }
         // Arguments up to and including "--" are nulled in the caller's array; later ones are
         // left in place because the loop continues before reaching this line.
         args[i] = null;
      }

      // Stays null when there are no application arguments; otherwise arguments are joined with
      // the line separator.
      _cliArgsStr = null;
      for (int i = 0; i < appArgs.size(); i++)
      {
         String arg = (String)appArgs.get(i);
         if (_cliArgsStr == null)
         {
            _cliArgsStr = arg;
         }
         else
         {
            _cliArgsStr += Utilities.LineSeparator+arg;
         }
      }
   }   

   /**
    * Prefix match in the list-to-input direction: "ye" matches "yes", but "yess" matches nothing,
    * and a blank value matches every entry, so it counts as true.
    */
   private static boolean _IsMatchOf(String aString, String[] strList, boolean fKeepCase)
   {
      if (aString == null)
      {
         return(false);
      }
      if (!fKeepCase)
      {
         aString = aString.toLowerCase();
      }
      for (int i = 0; i < strList.length; i++)
      {
         String compStr = strList[i]; 
         if (!fKeepCase)
         {
            compStr = strList[i].toLowerCase();
         }
         if (compStr.startsWith(aString))
         {
            return(true);
         }
      }
      return(false);
   }

   private static boolean _IsLogicallyTrue(String aString)
   {
      String[] _TrueList = new String[] { "true", "yes", "oui", "ja", "si", "da", "1" };
      return(_IsMatchOf(aString, _TrueList, false));
   }

   private static boolean _IsLogicallyFalse(String aString)
   {
      String[] _FalseList = new String[] { "false", "no", "non", "nein", "no", "nyet", "0" };
      return(_IsMatchOf(aString, _FalseList, false));
   }

   /**
    * Escapes backslash and dollar for use as a Matcher replacement string, where both are special;
    * e.g. "a$1\b" becomes "a\$1\\b".
    */
   private static String _EscapeMatcherGroup(Matcher matcher, int index)
   {
      String groupStr = matcher.group(index);
      int lenStr = groupStr.length();
      String retStr = "";
      for (int i = 0; i < lenStr; i++)
      {
         char aChar = groupStr.charAt(i);
         switch (aChar)
         {
            case '\\':
            case '$':
               retStr += '\\';
         }
         retStr += aChar;
      }
      return(retStr);
   }

   protected int processNode(Node node, int level, Object appObj)
      throws Exception
   {
      _xfgDebug.pushNode(node);

      int status = preprocessNode(node, level, appObj);
      // Any preprocess status below 1 ends processing here; popNode is paired with pushNode on
      // every return path.
      if (status < 1)
      {
         return _xfgDebug.popNode(status);
      }
      int nSkip = super.processNode(node, level, appObj);
      if (nSkip == 1)
      {
         switch (node.getNodeType())
         {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
               break;

            default:
               String nodeNameStr = node.getNodeName();

               // Inline classes are inner classes and take (this, node); extension classes take
               // only the node.
               Constructor constructor = (Constructor)_inlines.get(nodeNameStr);
               if (constructor == null)
               {
                  // The root element and reserved names are never dispatched, and the status is
                  // reset to 0 for them.
                  if ( (level == 0) || isReservedNode(nodeNameStr, node) )
                  {
                     saveStatus(0);
                     break;
                  }
                  constructor = (Constructor)_extensions.get(nodeNameStr);
                  if (constructor != null)
                  {
                     _xfgDebug.printInline(node);
                     Object argList[] = new Object[] {(Object)node};
                     try
                     {
                        constructor.newInstance(argList);
                        // Unless +echo was given, a handled element's skip count becomes -1.
                        if (!_fInlineEcho)
                        {
                           nSkip = -1;
                        }
                     }
                     catch (Throwable t)
                     {
                        String msgStr = 
                           _xfgDebug.throwString("Failed to create a(n) \""+nodeNameStr+"\" instance", t);
                        saveStatus(-6, msgStr);
                     }
                  }
                  else
                  {
                     // An unknown element name that has neither an inline nor an extension class
                     // records status -99.
                     saveStatus(-99, "*** Not implemented ***");
                  }
                  break;
               }
               try
               {
                  _xfgDebug.printInline(node);
                  constructor.newInstance(new Object[] { this, node });
                  if (!_fInlineEcho)
                  {
                     nSkip = -1;
                  }
               }
               catch (Exception e)
               {
                  // An inline construction failure is saved with status -1; an extension failure
                  // records -6.
                  saveStatus(e);
               }
         }
      }
      return _xfgDebug.popNode(nSkip);
   }

   protected boolean isReservedNode(String nodeNameStr, Node aNode)
   {
      boolean retVal = _extensions.contains(nodeNameStr) || super.isReservedNode(nodeNameStr);
      if (!retVal && (aNode != null) )
      {
         Node parent = aNode.getParentNode();
         if (parent != null)
         {
            String parentStr = parent.getNodeName();
            // Child names reserved only under prompt: description and html; under exec: input,
            // envp, setenvp and unsetenvp.
            if (_TagSymPrompt.equals(parentStr))
            {
               retVal = nodeNameStr.equals("description") ||
                        nodeNameStr.equals("html");
            }
            else if (_TagProcExec.equals(parentStr))
            {
               retVal = nodeNameStr.equals("input") ||
                        nodeNameStr.equals("envp") ||
                        nodeNameStr.equals("setenvp") ||
                        nodeNameStr.equals("unsetenvp");
            }
            else if ("description".equals(parentStr))
            {
               // html under description is reserved only when that description is itself reserved,
               // which for these rules means it sits under prompt.
               retVal = nodeNameStr.equals("html") &&
                        isReservedNode(parentStr, parent);
            }
         }
         if (!retVal)
         {
            // Any registered inline name is reserved, whatever its parent.
            retVal = (_inlines.get(nodeNameStr) != null);
         }
      }
      return(retVal);
   }

   protected boolean _processKeyValue(String keyStr, String valStr, String typeStr)
   {
      if (typeStr != null)
      {
         // The type is stored under the key with "_TYPE_" appended, e.g. "port" becomes
         // "port_TYPE_".
         _argTypes.put(keyStr+"_TYPE_", typeStr);
      }
      return(_symbolFactory.processKeyValue(keyStr, valStr));
   }

   protected boolean _fInlineEcho;

   protected String _TagProcExec = "exec";
   protected String _TagSymPrompt = "prompt";

   public int saveStatus(int status, Throwable t)
   {
      status = saveStatus(status, _xfgDebug.throwString(t));
      return(status);
   }

   public int saveStatus(Throwable t)
   {
      return saveStatus(-1, t);
   }

   public int saveStatus(int status)
   {
      return(saveStatus(status, ""));
   }

   /**
    * Every call, including with status 0, overwrites the "status" symbol's value and message.
    */
   public int saveStatus(int status, String msgStr)
   {
      SymbolExpr statusSym = newIntegerSymbol("status");
      statusSym.rLong = status;
      statusSym.rString = msgStr;
      _xfgDebug.reportError(status, msgStr);
      return(status);
   }

   public int badAttribute(int status, String attribStr, String valStr)
   {
      return(saveStatus(status, "Bad "+attribStr+": \""+valStr+"\""));
   }

   public int badAttribute(String attribStr, String valStr)
   {
      return(badAttribute(-4, attribStr, valStr));
   }

   public int badSymbol(String attribStr)
   {
      return(saveStatus(-5, "Bad symbol: \""+attribStr+"\""));
   }

   public int missingAttribute(String attribStr)
   {
      return( saveStatus(-2,
                         "Missing \""+attribStr+"\" attribute"));
   }

   private void _printTextChildren(Node aNode, PrintStream sOut, boolean fDoNewLine)
   {
      String textStr = XMLSupport.GetTextChildren(aNode);
      // A node without text still prints an empty string, so the requested newline is still
      // written.
      if (textStr == null)
      {
         textStr = "";
      }
      _printText(textStr, sOut, fDoNewLine);
   }

   private void _printText(String textStr, PrintStream sOut, boolean fDoNewLine)
   {
      if (textStr != null)
      {
         sOut.print(textStr);
         if (fDoNewLine)
         {
            sOut.println();
         }
         sOut.flush();
      }
   }

   protected void _preprocessChildren(Node node, Node resultsNode, int level, Object appObj)
      throws Exception
   {
      _xfgDebug.printChildren(node, resultsNode, true);

      super._preprocessChildren(node, resultsNode, level, appObj);

      _xfgDebug.printChildren(node, resultsNode, false);

      return;
   }

   protected int _replaceWithChildren(Node node, Node resultsNode)
   {
      int status = super._replaceWithChildren(node, resultsNode);
      _xfgDebug.printReplace(node, resultsNode);
      return(status);
   }

   protected void _deleteChild(Node parent, Node child)
   {
      super._deleteChild(parent, child);
      _xfgDebug.printDelete(parent, child);
   }

   protected Node _deepClone(Node node)
   {
      Node dupClone = super._deepClone(node);
      _xfgDebug.printDeepClone(node, dupClone);
      return(dupClone);
   }

   public boolean parse(String xmlFileStr, String xmlProperties, Properties cliProps)
   {
      boolean retVal = super.parse(xmlFileStr, xmlProperties, cliProps);
      if (!retVal)
      {
         SymbolExpr statusSym = _symbolFactory.getSymbol("status");
         // Only reported when the status symbol exists and passes isType(2).
         if ( (statusSym != null) && statusSym.isType(2) )
         {
            System.err.println("Error ("+statusSym.rLong+"): \""+
               statusSym.rString+"\"");
            System.err.flush();
         }
      }
      else
      {
         _xfgDebug.printRootNode();
      }
      return(retVal);
   }

   public static void main(String[] args)
   {
      XMLPreprocessor xmlProcessor = new XMLFileGenerator();
      xmlProcessor.runMain(args);
   }
}
