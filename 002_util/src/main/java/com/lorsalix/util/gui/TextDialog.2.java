package com.lorsalix.util.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Dialog presenting a heading and read-only text.
**/

public class TextDialog
extends CommonPanel
{
	//////////////////////////////////////////////////////////////////////
	///////////////////////////////  STAFF  //////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public static final String version_string =
		"$Id: TextDialog.java,v 1.5 2009/01/15 22:44:50 skinner Exp $";

	//
	//		Simple Name Prefix
	public static String SimpleNamePrefix(Object o)
	{
		// Example: a javax.swing.JFrame gives "JFrame ", with a trailing space for use as a title
		// prefix; null gives "".
		String retVal = "";
		if (o != null) {
			retVal = o.getClass().getName();
			int lastDot = retVal.lastIndexOf('.');
			// A class in the default package has no dot and keeps its full name.
			if (lastDot > 0) {
				retVal = retVal.substring(lastDot + 1);
			}
			retVal += " ";
		}
		return retVal;
	}

	/**
	 * Text Dialog pop up.
	 * @param resource Resource name.
	 * @param heading Heading text.
	 * @param text Main text.
	 */
	public static void PopUp(String resource, String heading, String text)
	{
		// The heading is also the window title. Without an owner or modality, the call still
		// blocks in pop_up_and_wait until the dialog is hidden.
		PopUp(null, resource, heading, heading, text, false);
	}

	/** Text Dialog pop up. **/
	public static void PopUp(Frame owner, String resource,
							 String title, String heading, String text,
							 boolean modal)
	{
		TextDialog dialog =
			new TextDialog(owner, resource, title, heading, text, modal);
		dialog.pop_up_and_wait();
		dialog.dispose();
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////  INSTANCE METHODS  //////////////////////////
	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructs non-modal dialog.
	**/
	public TextDialog(Frame owner, String resource,
					  String heading, String text)
	{
		this(owner, resource,
			 SimpleNamePrefix(owner) + resource,
			 heading, text, false);
	}

	/**
	 * Constructs non-modal dialog.
	**/
	public TextDialog(Frame owner, String resource,
					  String title, String heading, String text)
	{
		this(owner, resource, title, heading, text, false);
	}

	/**
	 * Constructor/
	 * @param owner Parent frame.
	 * @param resource Resource name.
	 * @param title Dialog title.
	 * @param heading Heading text.
	 * @param text Main text.
	 * @param modal Indicates if dialog is to be modal.
	 */
	public TextDialog(Frame owner, String resource,
					  String title, String heading, String text,
					  boolean modal)
	{
		super(resource);
		// Components go in before create_dialog so pack() sizes the window around them. A
		// subclass's layout_dialog override runs here, before the subclass's own field
		// initialisers.
		layout_dialog(heading, text);
		create_dialog(owner, title, modal);
	}

	/**
	 * Lays out the panel without creating a window; the subclass must call create_dialog itself
	 * once it has added its own components.
	 */
	protected TextDialog(String resource, String heading, String text)
	{
		super(resource);
		layout_dialog(heading, text);
	}

	protected void create_dialog(Frame owner, String title, boolean modal)
	{
		JDialog new_object = new JDialog(owner, title, modal);
		Container cp = new_object.getContentPane();
		dialog = new_object;
		cp.add(this, BorderLayout.CENTER);
		// dialog is null until here; set_text, pop_up and pop_down depend on it being set.
		dialog.pack();
	}

	protected void layout_dialog(String heading, String text)
	{
		createHeadingLabel(1, 1, 1, 1, heading);
		createMainTextArea(1, 2, 1, 1, text);
		createCloseButton(1, 3, 1, 1);
	}

	protected void createHeadingLabel(int gx, int gy, int gwidth, int gheight,
									  String heading)
	{
		heading_label = addLabel("Heading", gx, gy, gwidth, gheight);
		heading_label.setText(heading);
	}

	protected void createMainTextArea(int gx, int gy, int gwidth, int gheight,
									  String text)
	{
		main_text = addTextArea("Body", text,
								gx, gy, gwidth, gheight,
								DefaultMaxScrollPaneDim);
		//
		//		The text is read-only.
		main_text.setEditable(false);
	}

	protected void createCloseButton(int gx, int gy, int gwidth, int gheight)
	{
		close_button = addButton("Close", gx, gy, gwidth, gheight);
	}

	public synchronized void set_text(String new_text)
	{
		main_text.setText(new_text);
		// Repacked so the window resizes to the new text.
		dialog.pack();
	}

	public synchronized void pop_up()
	{
		dialog.setVisible(true);
	}

	public synchronized void pop_down()
	{
		dialog.setVisible(false);
		// Wakes pop_up_and_wait at once rather than at its next 2.5 second timeout.
		notifyAll();
	}

	public synchronized void dispose_on_close()
	{
		if (dialog != null) {
			dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
	}

	public synchronized void dispose()
	{
		if (dialog != null) {
			dialog.dispose();
		}
	}

	public synchronized boolean dialog_visisble()
	{
		boolean ret_val = false;
		if (dialog != null) {
			ret_val = dialog.isVisible();
		}
		return ret_val;
	}

	public void pop_up_and_wait()
	{
		pop_up();
		// The timeout also notices a window hidden without pop_down, e.g. through the window's own
		// close control, at most 2.5 seconds later. Interrupts are ignored and waiting continues.
		while (dialog_visisble()) {
			try {
				synchronized (this) { wait(2500); }
			} catch (InterruptedException ignored) {
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////  EVENTS  ////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public synchronized void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == close_button) {
			pop_down();
		}
		else {
			super.actionPerformed(e);
		}
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////  INNARDS  ////////////////////////////
	//////////////////////////////////////////////////////////////////////

	protected JLabel heading_label;
	protected JTextArea main_text;
	protected JButton close_button;
	protected JDialog dialog;

	private static final long serialVersionUID = -6112624623122417597L;
}
