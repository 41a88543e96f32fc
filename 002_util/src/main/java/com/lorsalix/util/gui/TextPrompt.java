package com.lorsalix.util.gui;

import com.lorsalix.util.Utilities;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * This panel pops up a dialog window on the user's screen with a text
 * input field.  The window is resizable but set up to form a vector
 * dialog area that may be embedded into a menu / tab depending on usage.
 * The panel copies some of its layout from the TextDialog class to make
 * it easy to extend.
 */
public class TextPrompt
  extends TextDialog
{

  /**
   * (static) This field may be useful when identifying a version of a
   * file in a dump or with a debugger.
   */
  public static final String version_string =
    "$Id: TextPrompt.java,v 1.1 2009/01/15 22:44:50 rroe Exp $";

  /**
   * Default width of the command line in characters.
   */
  public static final int DefaultWidth = 80;


  /**
   * Abort button.
   */
  private JButton abort_button;

  
  /**
   * Answer from the dialog field.
   */
  private JTextField answer_data;


  /**
   * Pop up a prompt for an answer and set the answer to return the
   * data entered into the prompt field when we get it.
   *@param resource Resource prefix name used to qualify and build objects.
   *@param prompt Prompt message text to use for the text field.
   *@return Value typed into the text field, or null.
   */
  public static String Prompt(String resource,
                              String prompt)
  {
    // No owner, non-modal, title "Prompt", no default text and a field 80 characters wide.
    return Prompt(null,false,
                  resource,"Prompt",
                  prompt,null,DefaultWidth);
  } // end of Prompt(String,String)


  /**
   * Pop up a prompt for an answer and set the answer to return the
   * data entered into the prompt field when we get it.
   *@param resource Resource prefix name used to qualify and build objects.
   *@param prompt Prompt message text to use for the text field.
   *@param default_value Initial string to write in the field, or null
   * if we want to initialze with null.
   *@param width Width of the text field in characters.
   *@return Value typed into the text field, or null.
   */
  public static String Prompt(String resource,
                              String prompt,
                              String default_value,
                              int width)
  {
    return Prompt(null,false,
                  resource,"Prompt",
                  prompt,default_value,width);
  } // end of Prompt(String,String,String,int)


  /**
   * Pop up a prompt for an answer and set the answer to return the
   * data entered into the prompt field when we get it.
   *@param resource Resource prefix name used to qualify and build objects.
   *@param title Heading text to name the dialog.
   *@param prompt Prompt message text to use for the text field.
   *@param default_value Initial string to write in the field, or null
   * if we want to initialze with null.
   *@param width Width of the field in characters.
   *@return Value typed into the text field, or null.
   */
  public static String Prompt(String resource,
                              String title,
                              String prompt,
                              String default_value,
                              int width)
  {
    return Prompt(null,false,resource,title,prompt,default_value,width);
  } // end of Prompt(String,String,String,String,int)


  /**
   * Pop up a prompt for an answer and set the answer to return the
   * data entered into the prompt field when we get it.
   *@param owner Parent frame for this dialog, or null.
   *@param modal Set true to make the dialog modal relative to the owner.
   *@param resource Resource prefix name used to qualify and build objects.
   *@param title Heading text to name the dialog.
   *@param prompt Prompt message text to use for the text field.
   *@param default_value Initial string to write in the field, or null
   * if we want to initialze with null.
   *@param width Width of the field in characters.
   *@return Value typed into the text field, or null.
   */
  public static String Prompt(Frame owner,
                              boolean modal,
                              String resource,
                              String title,
                              String prompt,
                              String default_value,
                              int width)
  {
    TextPrompt dialog = new TextPrompt(owner,modal,
                                       resource,title,
                                       prompt,default_value,width);
    // The answer is read before dispose.
    String ret_val = dialog.wait_for_answer();
    dialog.dispose();
    return ret_val;
  } // end of Prompt(Frame,boolean,String,String,String,String,int)


  /**
   * Construct a dialog (but don't pop it up yet) with the resource name,
   * prompt message and default text.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param prompt Prompt message to pass to TextDialog
   */
  public TextPrompt(String resource,
                    String prompt)
  {
    this(null,false,
         resource,"Prompt",
         prompt,null,DefaultWidth);
  } // end of TextPrompt(String,String)


  /**
   * Construct a dialog (but don't pop it up yet) with the resource name,
   * prompt message and default text.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param prompt Prompt message to pass to TextDialog
   *@param default_value Initial string to write in the field, or null
   * if we want to initialze with null.
   *@param width Width of the field in characters.
   */
  public TextPrompt(String resource,
                    String prompt,
                    String default_value,
                    int width)
  {
    this(null,false,
         resource,"Prompt",
         prompt,default_value,width);
  } // end of TextPrompt(String,String,String,int)


  /**
   * Construct a dialog (but don't pop it up yet) with the resource name,
   * prompt message and default text.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param owner Parent frame for this dialog, or null.
   *@param title Title text to pass to TextDialog.
   *@param prompt Prompt message to pass to TextDialog.
   *@param default_value Initial string to write in the field, or null
   * if we want to initialze with null.
   *@param width Width of the field in characters.
   */
  public TextPrompt(Frame owner,
                    String resource,
                    String title,
                    String prompt,
                    String default_value,
                    int width)
  {
    // Always non-modal.
    this(owner,false,resource,title,prompt,default_value,width);
  } // end of TextPrompt(Frame,String,String,String,String,int)


  /**
   * Construct a dialog (but don't pop it up yet) with the resource name,
   * prompt message and default text.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param owner Parent frame for this dialog, or null.
   *@param modal Set true to make the dialog modal relative to the owner.
   *@param title Title text to pass to TextDialog.
   *@param prompt Prompt message to pass to TextDialog.
   *@param default_value Initial string to write in the field, or null
   *@param width Width of the field in characters.
   */
  public TextPrompt(Frame owner,
                    boolean modal,
                    String resource,
                    String title,
                    String prompt,
                    String default_value,
                    int width)
  {
    // Let the protected super constructor do the layout without creating
    // the dialog.  When this returns, add the field and then call the
    // create_dialog() method.
    super(resource,title,prompt);
    // The base constructor lays out the heading, text and close button, and this adds the field
    // and abort button. Only then does create_dialog pack, so the field counts in the size. The
    // title is passed as the heading and the prompt as the body text.
    layout_panel_field(default_value,width);
    create_dialog(owner,title,modal);
  } // end of TextPrompt(Frame,boolean,String,String,String,String,int)

  
  /**
   * Construct just the content for the dialog (but don't pop it up yet)
   * with the resource name, prompt message and default text.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param title Title text to pass to TextDialog.
   *@param prompt Prompt message to pass to TextDialog.
   *@param default_value Initial string to write in the field, or null
   * if we want to initialze with null.
   *@param width Width of the field in characters.
   */
  protected TextPrompt(String resource,
                       String title,
                       String prompt,
                       String default_value,
                       int width)
  {
    // No JDialog is built here. A subclass must call create_dialog before popping up.
    super(resource,title,prompt);
    layout_panel_field(default_value,width);
  } // end of TextPrompt(String,String,String,String,int)

  
  /**
   * Layout the elements of the dialog.  This override widens the heading
   * and text area and moves the close button below the text field row.
   *@param heading Text for the heading label.
   *@param text Text for the main text area.
   */
  protected void layout_dialog(String heading,
                               String text)
  {
    // Heading and text span three columns. Row 3 is left free for the answer field added later;
    // the close button moves to row 4, column 1, sharing that row with abort at column 3.
    createHeadingLabel     (1,1,3,1,heading);
    createMainTextArea     (1,2,3,1,text);
    createCloseButton      (1,4,1,1);
  } // end of layout_dialog()


  /**
   * Layout just the text field and abort button for the dialog.
   *@param default_value Initial value to write into the field.
   *@param width Width of the field in characters.
   */
  protected void layout_panel_field(String default_value,
                                    int width)
  {
    createTextField        (1,3,3,1,default_value,width);
    createAbortButton      (3,4,1,1);
  } // end of layout_panel_field


  /**
   * Add a text field with the default value to the dialog.
   *@param gx column integer position for the start of the label
   *@param gy row integer position for the start of the label.
   *@param gwidth number of columns to use in laying out the label
   *@param gheight number of rows to use in laying out the label
   *@param default_value Default text to write into the field or 
   * null if nothing is supplied.
   *@param width Width of the field in characters.
   */
  protected void createTextField(int gx,
                                 int gy,
                                 int gwidth,
                                 int gheight,
                                 String default_value,
                                 int width)
  {
    answer_data = addTextField("Answer", default_value, width,
                                gx,gy,gwidth,gheight);
  } // end of createTextField(int,int,int,int,String,int)


  /**
   * Layout a default abort button based on the supplied gridbag descriptors.
   *@param gx column integer position for the start of the label
   *@param gy row integer position for the start of the label.
   *@param gwidth number of columns to use in laying out the label
   *@param gheight number of rows to use in laying out the label
   */
  protected void createAbortButton(int gx,int gy,int gwidth,int gheight) {
    abort_button = addButton("Abort",gx,gy,gwidth,gheight);
  } // createAbortButton(gx,gy,gwidth,gheight)


  /**
   * Pass events of interest to the parent window.
   *@param e Event object.
   */
  public synchronized void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == abort_button) {
      // Abort ends the whole JVM with status 3. Prompt and wait_for_answer never return, and no
      // caller cleanup runs.
      System.exit(3);
    } else if (source == answer_data) {
      // Wait for the close button to pip, but don't pip now.
    } else {
      // Let TextDialog take the base class cases.
      super.actionPerformed(e);
    }
  } // end of actionPerformed(ActionEvent))


  /**
   * Wait until the user has pushed the close / enter button / or closed
   * the window before attempting to read the value that's been written
   * into the answer_data field.
   *@return String containing the text written into the field, or null
   * if there is a problem and we can't determine what the user has
   * put into that field.
   */
  public String wait_for_answer() {
    // Closing the window from its frame also ends the wait, and the typed text is returned just as
    // with the close button, so callers cannot tell the two apart.
    pop_up_and_wait();
    return get_answer();
  } // end of wait_for_answer()


  /**
   * Get the current value of the answer data field if it exists.
   *@return String containing the text currently in the field, or null.
   */
  public synchronized String get_answer() {
    // null only when the field was never built; an empty field gives "".
    String ret_val = null;
    if (answer_data != null) {
      try {
        ret_val = answer_data.getText();
      } catch (Throwable ignored) {}
    }
    return ret_val;
  } // end of get_answer()


  /**
   * Run a simple test of the panel
   *@param argv List of command line arguments passed to the program.
   */
  public static void main(String[] argv) {
    int width = DefaultWidth;
    String rsrc           = "TestApp";
    String heading        = "Prompt"; 
    String prompt_text    = "Enter something:";
    String default_value  = null;
    // Arguments are handled in order, so a setting only affects -p options after it. "-d=x -p"
    // shows x, while "-p -d=x" does not. Each -p prompts again.
    for (int i = 0; i < argv.length; i++) {
      String arg = argv[i];
      if (arg.equals("-p")) {
        try {
          // heading is passed as the title, and prompt_text becomes the body.
          String result = Prompt(rsrc,heading,prompt_text,default_value,width);
          System.err.println("RESULT: \"" + result + "\"");
          System.err.flush();
        } catch (Throwable t) {
          // A failed prompt is printed, and the remaining arguments are still processed.
          t.printStackTrace();
        }
      } else if ( arg.startsWith("-d=") ) {
        // substring(3) drops the three-character "-d=" prefix.
        default_value = arg.substring(3);
      } else if ( arg.startsWith("-h=") ) {
        heading = arg.substring(3);
      } else if ( arg.startsWith("-r=") ) {
        rsrc = arg.substring(3);
      } else if ( arg.startsWith("-t=") ) {
        prompt_text = arg.substring(3);
      } else if ( arg.startsWith("-w=") ) {
        try {
          // On a bad width the previous width is kept.
          width = Utilities.ParseInteger(arg.substring(3));
        } catch (Throwable t) {
          System.err.println("Invalid width: "+arg);
          t.printStackTrace();
        }
      } else {
        // An unknown argument prints the usage list, and processing continues with the next
        // argument.
        System.err.println("ERROR: Unexpected argument: "+arg);
        System.err.println("");
        System.err.println("Available arguments:");
        System.err.println("  -d=<text>");
        System.err.println("    Set default value text.");
        System.err.println("");
        System.err.println("  -h=<text>");
        System.err.println("    Set heading (title) text.");
        System.err.println("");
        System.err.println("  -p");
        System.err.println("    Issue prompt.");
        System.err.println("");
        System.err.println("  -r=<name>");
        System.err.println("    Set resource name.");
        System.err.println("");
        System.err.println("  -t=<text>");
        System.err.println("    Set prompt text.");
        System.err.println("");
        System.err.println("  -w=<Width>");
        System.err.println("    Set field width");
        System.err.println("");
      }
    }
  } // end of main()

} // end of TextPrompt


/* eof */
