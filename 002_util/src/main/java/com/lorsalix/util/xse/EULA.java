package com.lorsalix.util.xse;

import com.lorsalix.util.XMLConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Displays an End User License Agreement and waits for the user to
 * either accept or decline it.
 */
public class
    EULA
  extends
    XSEBaseClass
{
  public static final String version_string = "$Id: EULA.java,v 1.8 2008/06/04 23:54:13 mwfong Exp $";
  /**
   * String constant used to read the "gui.localhost.hasGraphics"
   * Java system property.
   * If this property is present then the EULA display is bypassed and
   * the status is saved with the property name as its message.
   */
  protected static final String _PROP_HAS_GUI_STR_ = "gui.localhost.hasGraphics";

  /**
   * String constants for the common EULA attributes
   */
  protected static final String _ATTRIB_TEXT_STR_ = "text";
  protected static final String _ATTRIB_HTML_STR_ = "html";
  protected static final String _ATTRIB_RTF_STR_  = "rtf";

  /**
   * Default status value. An unmodified status value implies
   * the user has not yet made a decision.
   */
  protected static final int _NO_STATUS_VALUE_ = 99;

  /**
   * Decline value.
   */
  protected static final int _DECLINE_VALUE_ = 1;

  /**
   * Max width
   */
  protected static final int _MAX_WIDTH_ = 600;

  //
  // Names for the WINDOW
  //
  protected static final String _WINDOW_TITLE_STR_  = "EULA";

  //
  // Names for the action commands and buttons
  //
  protected static final String _ACCEPT_BUTTON_STR_   = "I Accept";
  protected static final String _ACCEPT_ACTION_STR_   = "ACCEPT";

  //
  // The decline button underlines "DO NOT" so it stands out from the
  // accept button.
  //
  protected static final String _DECLINE_BUTTON_STR_  =
    "<html>I <u>DO NOT</u> Accept</html>";
  protected static final String _DECLINE_ACTION_STR_  = "DECLINE";

  // Input files can be nominally "text", "html", or "rtf".
  private static final int _TYPE_UNKNOWN_ = 0;
  private static final int _TYPE_TEXT_ = 1;
  private static final int _TYPE_HTML_ = 2;
  private static final int _TYPE_RTF_  = 3;

  public static void
  main(String args[]) {
    if (args.length > 0) {
      // With no argument, nothing is shown.
      new EULA(new File(args[0]));
    }
  }

  private class
  _XSEResult {
    /**
     * 99 means no decision yet. Every real outcome writes 0, 1 or -6.
     */
    int status = _NO_STATUS_VALUE_;
    String msgStr = "";
  }

  private _XSEResult _xseResult = new _XSEResult();

  /**
   * Default constructor.
   */
  private
  EULA() {}

  ///////////////////////////////////////////////

  /**
   * This method will launch a GUI and wait for a user response.
   * @param aFile is a local file containing the EULA
   */
  public
  EULA(File aFile) {
    this();
    // The frame is built while this lock is held, and a listener can only notify after wait()
    // releases it, so the notify cannot come before the wait.
    synchronized (_xseResult) {
      new EULAFrame(aFile);
      try {
        // Waits once with no status check. On this path the accept and decline actions end the JVM
        // with System.exit.
        _xseResult.wait();
      } catch(InterruptedException iExcep) {
      }
    }
  }

  ///////////////////////////////////////////////

  /**
   * This method will launch a GUI and wait for a user response.
   * @param aNode is a DOM node/element which the EULA should 
   * model'd after.
   */
  public
  EULA(final Node aNode) {
    this();
    //
    // First check if the GUI property is set in which case make this into
    // a bit of a no-op.
    //
    try {
      String guiPropStr = System.getProperty(_PROP_HAS_GUI_STR_);
      if (guiPropStr != null) {
        // Uses -6, the same status an internal error reports. No window is shown.
        saveStatus(-6,_PROP_HAS_GUI_STR_);
        return;
      }
    } catch (Throwable throwable) {
    }

    synchronized (_xseResult) {
      new EULAFrame(aNode);
      //
      // Check the _NO_STATUS_VALUE_ just in case you wake up for another reason
      //
      try {
        // Loops on the status so a spurious wakeup does not end the wait early. An interrupt ends
        // the wait, and whatever status is present is saved, possibly 99.
        while (_xseResult.status == _NO_STATUS_VALUE_) {
          _xseResult.wait();
        }
      } catch(InterruptedException iExcep) {
      }
    }
    // Runs after the lock is released. Status is 0 for accept, 1 for decline or -6 for an internal
    // error.
    saveStatus(_xseResult.status, _xseResult.msgStr);
  }

  /**
   * This is a simple class that encapsulates a simple GUI and waits
   * for the user to decide whether or not the EULA is accepted.
   */
  private class 
  EULAFrame
    extends JFrame
    implements ActionListener, XMLConstants
  {
    private static final long serialVersionUID = -260205487600808071L;

    /**
     * _UserAction is designed such that the EULAFrame can work regardless
     * of whether or not it is launched from within the XSE environment or
     * from a System launch. There are three (3) ways to exit out of the EULA:
     * 1) the user accepts;
     * 2) the user declines;
     * 3) something internal fails and an exception or some other property
     *    fails to conform to a requirement.
     */
    private abstract class
    _UserAction {
      abstract void userAccepts();
      abstract void userDeclines();
      abstract void internalError(String errMsg);
    }

    /**
     * This class implements methods for a System based launch.
     */
    private class
    _SystemUserAction
      extends _UserAction
    {
      private
      _SystemUserAction() {
      }

      private void
      _cleanExit(int status) {
        // Disposes and notifies before exiting. The exit code is 0 for accept and 1 for decline.
        EULAFrame.this.dispose();
        synchronized(_xseResult) {
          _xseResult.notify();
        }
        System.exit(status);
      }

      void
      userAccepts() {
        _cleanExit(0);
      }

      void
      userDeclines() {
        _cleanExit(_DECLINE_VALUE_);
      }

      void
      internalError(String errMsg) {
        System.err.println(errMsg);
        System.err.flush();
        // Exits with 2 without disposing or notifying, because the process ends here.
        System.exit(2);
      }
    }
                    
    /**
     * This class implements methods for an XSE based launch.
     */
    private class
    _XSEUserAction
      extends _UserAction
    {
      private
      _XSEUserAction() {
      }

      private void
      _reportAndExit(int status, String errMsg) {
        EULAFrame.this.dispose();
        synchronized (_xseResult) {
          // Status and message are written under the lock before notify, so the waiting thread
          // sees both.
          _xseResult.status = status;
          _xseResult.msgStr = errMsg;
          _xseResult.notify();
        }
      }

      void
      userAccepts() {
        _reportAndExit(0,"User accepts");
      }

      void
      userDeclines() {
        _reportAndExit(_DECLINE_VALUE_,"User declines");
      }

      void
      internalError(String errMsg) {
        _reportAndExit(-6,errMsg);
      }
    }


    /**
     * Closing the window counts as declining the EULA.
     */
    private class ExitListener
      extends WindowAdapter
    {
      public void
      windowClosing(WindowEvent event) {
        // Closing the window is handled exactly like the decline button.
        _userAction.userDeclines();
      }
    }

    /**
     * @see _UserAction
     */
    private _UserAction _userAction;

    /**
     * Default constructor.
     */
    public
    EULAFrame() {
      super(_WINDOW_TITLE_STR_);
      addWindowListener(new ExitListener());
      try {
        //
        // change to the native look and feel
        //
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch(Exception exception) {
        // A look-and-feel failure is only logged, and the frame still opens with the default look.
        System.err.println("Error setting native LAF: " + exception);
        System.err.flush();
      }

    }

    /**
     * Simple constructor.
     * @param aFile is the name of a file containing the data to display
     * @see _initialize
     */
    public
    EULAFrame(File aFile) {
      this();
      // Must be set before _initialize, because its error and button paths go through _userAction.
      _userAction = new _SystemUserAction();
      if (aFile.canRead()) {
        try {
          // A file is always read as HTML, whatever its name.
          _initialize(new FileInputStream(aFile),_TYPE_HTML_);
          return;
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
      // Reached if the file is unreadable or if _initialize throws.
      _userAction.internalError("Failed to find EULA: "+aFile.getAbsolutePath());
    }

    /**
     * Constructor used for an XSE based launch.
     * @param aNode is a DOM node/element which the EULA should 
     * model'd after.
     * @see _initialize
     */
    public
    EULAFrame(Node aNode) {
      this();
      _userAction = new _XSEUserAction();
      // Throws ClassCastException if the node is not an Element.
      Element anElement = (Element)aNode;
      //
      // Decide the content type from whichever resource attribute is set.
      //
      int inputType = _TYPE_UNKNOWN_;
      // DOM getAttribute returns "" for a missing attribute, hence the length checks. When several
      // are set, text wins over html, and html over rtf.
      String resourceStr = anElement.getAttribute(_ATTRIB_TEXT_STR_);
      if ( resourceStr.length() > 0 ) {
        inputType = _TYPE_TEXT_;
      } else {
        resourceStr = anElement.getAttribute(_ATTRIB_HTML_STR_);
        if ( resourceStr.length() > 0 ) {
          inputType = _TYPE_HTML_;
        } else {
          resourceStr = anElement.getAttribute(_ATTRIB_RTF_STR_);
          if ( resourceStr.length() > 0 ) {
            inputType = _TYPE_RTF_;
          }
        }
      }
      if (inputType != _TYPE_UNKNOWN_) {
        InputStream is = 
          EULA.class.getClassLoader().getResourceAsStream(resourceStr);
        if (is != null) {
          try {
            _initialize(is,inputType);
            return;
          } catch (Exception exception) {
          }
        }
      }
      // resourceStr is "" here when none of the three attributes is set.
      _userAction.internalError("Failed to find EULA: "+resourceStr);
    }

    /**
     * Reads the EULA from the stream and shows it with accept and
     * decline buttons.
     */
    private void
    _initialize(InputStream is, int inputType) {
      if (is == null) {
        _userAction.userDeclines();
      } else {
        JEditorPane htmlPane = new JEditorPane();

        //
        // RTF input is shown as RTF; text and HTML are both shown as HTML.
        //
        htmlPane.setContentType(inputType == _TYPE_RTF_ ? "text/rtf" : "text/html");
        String displayStr = null;
        String lineSep = null;
        switch (inputType) {
          // Text lines are joined with <br> so their breaks survive HTML rendering. HTML lines
          // need only a space, and RTF keeps real newlines.
          case _TYPE_TEXT_: lineSep = "<br>"; break;
          case _TYPE_HTML_: lineSep = " "; break;
          case _TYPE_RTF_:  lineSep = "\n"; break;
          default: break;
        }
        try {
          BufferedReader buffInput = 
            new BufferedReader(new InputStreamReader(is));
          String aLine;
          while ((aLine = buffInput.readLine()) != null) {
            if (displayStr == null)
              displayStr = aLine;
            else
              displayStr = displayStr + lineSep + aLine;
          }
        } catch (Exception exception) {
          //
          // We can't read the file but still need to display something
          // that will allow the user to decline or accept so will launch
          // a generic message using HTML...
          //
          inputType = _TYPE_HTML_;
          // Any content read before the failure is dropped. The pane is switched to HTML even for
          // RTF input, so the accept and decline buttons still appear.
          htmlPane.setContentType("text/html");
          displayStr = "<html>Failed to read EULA stream</html>";
        }
        //
        // We can save some time and still make the display human readable
        // by wrapping text input within HTML code tags, i.e. <code></code>...
        //
        if (inputType == _TYPE_TEXT_) {
          // Text is inserted as is, so any markup characters in it are rendered as HTML.
          displayStr = 
              "<html><div style=\"margin-left: 40px;\"><code>"
            + displayStr
            + "</code></div></html>";
        }
        htmlPane.setText(displayStr);
        htmlPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(htmlPane);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        JPanel bottomPanel = new JPanel();
        JButton acceptButton = new JButton(_ACCEPT_BUTTON_STR_);
        acceptButton.setActionCommand(_ACCEPT_ACTION_STR_);
        acceptButton.addActionListener(this);
        bottomPanel.add(acceptButton);
        JButton declineButton = new JButton(_DECLINE_BUTTON_STR_);
        declineButton.setActionCommand(_DECLINE_ACTION_STR_);
        declineButton.addActionListener(this);
        bottomPanel.add(declineButton);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        //
        // The eula frame should be sized 0.8 of the width and height as a
        // percentage of the screen...
        //
        Dimension screenSize = this.getToolkit().getScreenSize();
        // Example: a 1920x1080 screen gives 1536x864. The width is then capped to 600, so x =
        // (1920-600)/2 = 660 and y = (1080-864)/2 = 108.
        int width  = screenSize.width*8/10;
        int height = screenSize.height*8/10;
        //
        // Check if the width is too big
        //
        if (width > _MAX_WIDTH_) {
          width = _MAX_WIDTH_;
        }
        int xCoord  = (screenSize.width-width)/2;
        int yCoord  = (screenSize.height-height)/2;
        setBounds(xCoord, yCoord, width, height);
        // Called last so the frame opens with its components already added.
        setVisible(true);
      }
    }

    /**
     * This handles the accept and decline buttons.
     */
    public void
    actionPerformed(ActionEvent event) {
      String actionStr = event.getActionCommand();
      // Comparing from the constant tolerates a null command. Any other command is ignored.
      if (_ACCEPT_ACTION_STR_.equals(actionStr)) {
        _userAction.userAccepts();
      } else if (_DECLINE_ACTION_STR_.equals(actionStr)) {
        _userAction.userDeclines();
      }
    }
  }
}
