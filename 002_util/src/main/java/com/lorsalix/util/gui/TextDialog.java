package com.lorsalix.util.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Specialized dialog window with some quick construction tools for
 * popping up a panel with a heading, some text and a close button.
 */
public class TextDialog
  extends CommonPanel
{
  /**
   * (static) This field may be useful when identifying a version of a
   * file in a dump or with a debugger.
   */
  public static final String version_string =
    "$Id: TextDialog.java,v 1.5 2009/01/15 22:44:50 rroe Exp $";

  private static final long serialVersionUID = -6112624623122417597L;

  /**
   * Heading label field.
   */
  protected JLabel heading_label;


  /**
   * Main text area.
   */
  protected JTextArea main_text;


  /**
   * Close button.
   */
  protected JButton close_button;


  /**
   * The wrapper JDialog that is needed to make this panel pop up.
   */
  protected JDialog dialog;


  /**
   * Format a simple name prefix for the title of a frame with the class
   * portion of the toplevel_frame supplied.
   */
  public static String SimpleNamePrefix(Object o) {
    String retVal = "";
    if (o != null) {
      retVal = o.getClass().getName();
      int last_dot = retVal.lastIndexOf('.');
      // last_dot > 0 keeps the whole name for classes in the default package. java.awt.Frame gives
      // "Frame ". A null object gives "", leaving the title as just the resource.
      if (last_dot > 0)
        retVal = retVal.substring(last_dot + 1);
      retVal += " ";
    }
    return retVal;
  } // end of SimpleNamePrefix(Object)


  /**
   * Pop up a dialog with a heading and some text.  Wait for and
   * the pop up window to be closed before returning.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param heading Text for the topl ine heading label.
   *@param text Main text for the body of the area.
   */
  public static void PopUp(String resource,
                           String heading,
                           String text)
  {
    // The heading doubles as the window title. There is no owner and the dialog is non-modal.
    PopUp(null,resource,heading,heading,text,false);
  } // end of PopUp(String,String,String)

  
  /**
   * Pop up a dialog with a heading and some text.  Wait for the pop up
   * window to be closed before returning.  The resource supplied is
   * used to represent the object.
   *@param owner Owner frame or null.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param title Text string for the window title.
   *@param heading Text for the topl ine heading label.
   *@param text Main text for the body of the area.
   *@param modal Set true to pop up a modal dialog.
   */
  public static void PopUp(Frame owner,
                           String resource,
                           String title,
                           String heading,
                           String text,
                           boolean modal)
  {
    TextDialog dialog = new TextDialog(owner,resource,title,heading,text,modal);
    dialog.pop_up_and_wait();
    // Runs only after the dialog has been hidden, releasing its window resources.
    dialog.dispose();
  } // end of PopUp(Frame,String,String,String,String,boolean)


  /**
   * Construct a dialog (but don't pop it up) with the specified resource
   * name, window title, heading text and body text.
   *@param owner Owner frame or null.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param heading Text for the topl ine heading label.
   *@param text Main text for the body of the area.
   */
  public TextDialog(Frame owner,
                    String resource,
                    String heading,
                    String text)
  {
    // The default title is the owner's simple class name plus the resource, e.g. "Frame Help" for
    // a plain Frame and resource "Help".
    this(owner,
         resource,
         SimpleNamePrefix(owner) + resource,
         heading,
         text,
         false);
  } //  end of TextDialog(Frame,String,String,String)


  /**
   * Construct a dialog (but don't pop it up) with the specified resource
   * name, window title, heading text and body text.
   *@param owner Owner frame or null.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param title Text string for the window title.
   *@param heading Text for the topl ine heading label.
   *@param text Main text for the body of the area.
   */
  public TextDialog(Frame owner,
                    String resource,
                    String title,
                    String heading,
                    String text)
  {
    this(owner,resource,title,heading,text,false);
  } //  end of TextDialog(Frame,String,String,String,String)


  /**
   * Construct a dialog (but don't pop it up) with the specified resource
   * name, window title, heading text and body text.
   * <br>
   * <dt>NOTE:
   * <dd>pop_up() and pop_up_and_wait() are usually synchronized methods.
   * If a pop_up is called on a nonmodal dialog the call may call wait.
   * If synchronization is not set appropriately, the caller may get locked
   * waiting for this object's lock.  It is up to the caller to ensure that
   * any other lock held by the process doesn't occur until after this has
   * been called.  Otherwise, the process may deadlock.
   *@param owner Owner frame or null.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param title Text string for the window title.
   *@param heading Text for the topl ine heading label.
   *@param text Main text for the body of the area.
   *@param modal Pop up a modal dialog if set true.
   */
  public TextDialog(Frame owner,
                    String resource,
                    String title,
                    String heading,
                    String text,
                    boolean modal)
  {
    super(resource);
    // Layout must finish before create_dialog, because pack() sizes the dialog from the panel's
    // contents at that moment. layout_dialog may be overridden and runs here, before any subclass
    // field initializers.
    layout_dialog(heading,text);
    create_dialog(owner,title,modal);
  } // end of TextDialog(Frame,String,String,String,String,boolean)


  /**
   * Construct a dialog (at the dialog level, but not the actual dialog) 
   * with the specified resource
   * name, heading text and body text.  This constructor is used to preserve
   * the inheritance concept and to provide sub-panel functionality.  This
   * constructor is particularly useful when a class wants to extend this
   * class but reuse the panel layout, contents, back-end to front-end
   * connections inherent to this class by adding a few unique vector
   * layout commands at the conclusion.  If used to create a vector dialog,
   * callers should supply a title followed by one or more labels.
   *@param resource Resource name used when referencing components
   *within the object (and when building unique unable resources).
   *@param heading Text for the topl ine heading label.
   *@param text Main text for the body of the area.
   */
  protected TextDialog(String resource,
                       String heading,
                       String text)
  {
    // This constructor leaves dialog null. set_text, pop_up and pop_down throw
    // NullPointerException until create_dialog is called; dispose and dialog_visisble tolerate
    // null.
    super(resource);
    layout_dialog(heading,text);
  } // end of TextDialog(String,String,String)


  /**
   * Finish creating the dialog and setup the size for later popup.
   *@param owner Owner frame or null.
   *@param title Text string for the window title.
   *@param modal Pop up a modal dialog if set true
   */
  protected void create_dialog(Frame owner,
                               String title,
                               boolean modal)
  {
    JDialog new_object = new JDialog(owner,title,modal);
    Container contentPane = new_object.getContentPane();
      
    // Add this panel to the dialog and get ready.
    dialog = new_object;
    contentPane.add(this,BorderLayout.CENTER);
    dialog.pack();
  } // end of create_dialog(Frame,String,boolean)


  /**
   * Build the layout for the dialog label, texts and other controls.
   * Derived classes intending to repack this can call this and take care
   * of the creation when they choose.
   */
  protected void layout_dialog(String heading,
                               String text)
  {
    createHeadingLabel     (1,1,1,1,heading);
    createMainTextArea     (1,2,1,1,text);
    createCloseButton      (1,3,1,1);
  } // end of layout_dialog(String,String)


  /**
   * Layout a default heading label based on the supplied gridbag descriptors.
   *@param gx column integer position for the start of the label
   *@param gy row integer position for the start of the label.
   *@param gwidth number of columns to use in laying out the label
   *@param gheight number of rows to use in laying out the label
   *@param heading Text for the label
   */
  protected void createHeadingLabel(int gx,int gy,
                                    int gwidth,int gheight,
                                    String heading)
  {
     heading_label           = addLabel("Heading",gx,gy,gwidth,gheight);
     heading_label.setText(heading);
  } // end of createHeadingLabel(gx,gy,gwidth,gheight,heading)


  /**
   * Layout a default main text area wit the text as indicated.
   * The area carries the preferred dimensions but keeps them limited to
   * keep the overall panel from growing unduly.
   *@param gx column integer position for the start of the label
   *@param gy row integer position for the start of the label.
   *@param gwidth number of columns to use in laying out the label
   *@param gheight number of rows to use in laying out the label
   *@param text Initial text for the text area
   */
  protected void createMainTextArea(int gx,
                                    int gy,
                                    int gwidth,
                                    int gheight,
                                    String text)
  {
    main_text = addTextArea("Body",text, gx,gy,gwidth,gheight,
                            DefaultMaxScrollPaneDim);
    // The body is display-only.
    main_text.setEditable(false);
  } // end of createMainTextArea(gx,gy,gwidth,gheight,text)


  /**
   * Layout a default close button.
   *@param gx column integer position for the start of the label
   *@param gy row integer position for the start of the label.
   *@param gwidth number of columns to use in laying out the label
   *@param gheight number of rows to use in laying out the label
   */
  protected void createCloseButton(int gx,int gy,int gwidth,int gheight) {
    close_button = addButton("Close",gx,gy,gwidth,gheight);
  } // createCloseButton(gx,gy,gwidth,gheight)


  /**
   * Set the text of the message using the parameter supplied to construct
   * the message display.  The dialog is then repacked.
   *@param new_text New text value for the text string.
   */
  public synchronized void set_text(String new_text) {
    main_text.setText(new_text);
    // Repacks so the dialog resizes to fit the new text.
    dialog.pack();
  } // set_text(String)
  
  
  /**
   * Pop up the dialog.
   */
  public void pop_up() {
    // For a modal dialog setVisible(true) blocks until the dialog is hidden, so pop_up_and_wait
    // then usually finds it already gone.
    dialog.setVisible(true);
  } // end of pop_up()


  /**
   * Pop down the dialog and wake up anybody waiting for us to stop
   * being visible.
   */
  public synchronized void pop_down() {
    dialog.setVisible(false);
    // Wakes a thread in pop_up_and_wait at once instead of at its next 2.5-second check.
    this.notifyAll();
  } // end of pop_down()


  /**
   * Set dialog to dispose when closed.
   */
  public synchronized void dispose_on_close() {
    // Before create_dialog there is no dialog to configure. A disposed dialog also reports not
    // visible, so pop_up_and_wait still ends.
    if (dialog != null) {
      dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }
  } // end of dispose_on_close()


  /**
   * Call the dispose method of the dialog if it exits.
   */
  public synchronized void dispose() {
    if (dialog != null)
      dialog.dispose();
  } // end of dispose()


  /**
   * Return true if the dialog exists and visible.
   */
  public synchronized boolean dialog_visisble() {
    boolean ret_val = false;
    if (dialog != null)
      ret_val = dialog.isVisible();
    return ret_val;
  } // end of dialog_visisble()


  /**
   * Pop up the dialog and wait for the user to press the close button and
   * make the dialog invisible.
   */
  public void pop_up_and_wait() {

    // Start the dialog and wait until it disappears.  On the event thread
    // the dialog is shown modally so events keep being processed.
    if (SwingUtilities.isEventDispatchThread())
      dialog.setModal(true);
    pop_up();

    // The user may need to do input at the menu to complete the wait.  Since
    // there is no notification feed back mechanism to clearly determine when
    // the window goes away, the wait uses a 2.5 second timeout.
    while (dialog_visisble()) {
      // An interrupt does not end the wait. The loop keeps polling until the dialog is hidden, and
      // the interrupt status is cleared.
      try {
        synchronized (this) {
          // wait() needs this object's lock. The loop itself stays outside the lock, so pop_down
          // and other synchronized methods can run between checks. pop_down's notifyAll ends the
          // wait early. Closing the window from its frame does not call pop_down, so the
          // 2.5-second timeout is what notices it.
          this.wait(2500); // wait up to 2.5 seconds before checking again
        }
      } catch (InterruptedException ignored) {}
    }
  } // end of pop_up_and_wait()


  /**
   * Pass events of interest to the parent window.
   *@param e Event object.
   */
  public synchronized void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Only the close button hides the dialog; every other source goes to CommonPanel.
    if (source == close_button) {
      pop_down();
    } else {
      // Let CommonPanel take the base class cases.
      super.actionPerformed(e);
    }
  } // end of actionPerformed(ActionEvent))

} // end of class TextDialog


/* eof */
