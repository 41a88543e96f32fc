package com.lorsalix.util.gui;

import com.lorsalix.util.Utilities;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * Dialog prompting the user for a line of text.
**/

public class TextPrompt
extends TextDialog
{
	//////////////////////////////////////////////////////////////////////
	///////////////////////////////  STAFF  //////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public static final String version_string =
		"$Id: TextPrompt.java,v 1.1 2009/01/15 22:44:50 skinner Exp $";

	/**
	 * Passed as the width argument to addTextField.
	 */
	public static final int DefaultWidth = 80;

	/**
	 * Prompt user for an answer.
	 * @param resource Resource name.
	 * @param prompt Prompt text.
	 * @return Prompt text returned by user.
	**/
	public static String Prompt(String resource, String prompt)
	{
		// The dialog has no owner, is not modal and is titled "Prompt".
		return Prompt(null, false, resource, "Prompt", prompt, null, DefaultWidth);
	}

	/**
	 * Prompt user for an answer.
	 * @param resource Resource name.
	 * @param prompt Prompt text.
	 * @param default_value Default value text.
	 * @param width Field width.
	 * @return Prompt text returned by user.
	**/
	public static String Prompt(String resource, String prompt,
								String default_value, int width)
	{
		return Prompt(null, false, resource, "Prompt", prompt,
					  default_value, width);
	}

	/**
	 * Prompt user for an answer.
	 * @param resource Resource name.
	 * @param title Dialog title.
	 * @param prompt Prompt text.
	 * @param default_value Default value text.
	 * @param width Field width.
	 * @return Prompt text returned by user.
	**/
	public static String Prompt(String resource, String title,
								String prompt,
								String default_value, int width)
	{
		return Prompt(null, false, resource, title, prompt,
					  default_value, width);
	}

	/**
	 * Prompt user for an answer.
	 * @param owner Parent frame.
	 * @param modal Indicates if dialog is to be modal.
	 * @param resource Resource name.
	 * @param title Dialog title.
	 * @param prompt Prompt text.
	 * @param default_value Default value text.
	 * @param width Field width.
	 * @return Prompt text returned by user.
	**/
	public static String Prompt(Frame owner, boolean modal,
								String resource,
								String title,
								String prompt, String default_value,
								int width)
	{
		TextPrompt dialog =
			new TextPrompt(owner, modal, resource, title,
						   prompt, default_value, width);
		// Blocks until the dialog is hidden; the answer is read afterwards and the window is then
		// disposed.
		String ret_val = dialog.wait_for_answer();
		dialog.dispose();
		return ret_val;
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////  INSTANCE METHODS  //////////////////////////
	//////////////////////////////////////////////////////////////////////

	public TextPrompt(String resource, String prompt)
	{
		this(null, false, resource, "Prompt", prompt, null, DefaultWidth);
	}

	public TextPrompt(String resource, String prompt,
					  String default_value, int width)
	{
		this(null, false, resource, "Prompt", prompt, default_value, width);
	}

	public TextPrompt(Frame owner, String resource, String title,
					  String prompt, String default_value, int width)
	{
		this(owner, false, resource, title, prompt, default_value, width);
	}

	/**
	 * Constructor/
	 * @param owner Parent frame.
	 * @param modal Indicates if dialog is to be modal.
	 * @param resource Resource name.
	 * @param title Dialog title.
	 * @param prompt Prompt text.
	 * @param default_value Default value text.
	 * @param width Field width.
	**/
	public TextPrompt(Frame owner, boolean modal, String resource,
					  String title, String prompt, String default_value,
					  int width)
	{
		// This TextDialog constructor takes (resource, heading, text): the title also becomes the
		// heading label and the prompt fills the read-only text area.
		super(resource, title, prompt);
		layout_panel_field(default_value, width);
		create_dialog(owner, title, modal);
	}

	protected TextPrompt(String resource, String title, String prompt,
					  String default_value, int width)
	{
		super(resource, title, prompt);
		layout_panel_field(default_value, width);
	}

	protected void layout_dialog(String heading, String text)
	{
		// Three columns wide so the answer field fits on row 3 and Close (column 1) and Abort
		// (column 3) share row 4.
		createHeadingLabel(1, 1, 3, 1, heading);
		createMainTextArea(1, 2, 3, 1, text);
		createCloseButton(1, 4, 1, 1);
	}

	protected void layout_panel_field(String default_value, int width)
	{
		createTextField(1, 3, 3, 1, default_value, width);
		// Abort sits at column 3 on the row of Close, which the overridden layout_dialog put at
		// column 1.
		createAbortButton(3, 4, 1, 1);
	}

	// Implement text field.
	protected void createTextField(int gx, int gy, int gwidth, int gheight,
								   String default_value, int width)
	{
		answer_data =
			addTextField("Answer", default_value, width, gx, gy, gwidth, gheight);
	}

	protected void createAbortButton(int gx, int gy, int gwidth, int gheight)
	{
		abort_button = addButton("Abort", gx, gy, gwidth, gheight);
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////  EVENTS  ////////////////////////////
	//////////////////////////////////////////////////////////////////////

	public synchronized void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == abort_button) {
			// Abort ends the whole JVM with status 3; it does not return to the caller.
			System.exit(3);
		}
		else if (source == answer_data) { }
		else {
			super.actionPerformed(e);
		}
	}

	public String wait_for_answer()
	{
		pop_up_and_wait();
		// Close returns the field contents, even if unchanged from default_value.
		return get_answer();
	}

	public synchronized String get_answer()
	{
		String ret_val = null;
		if (answer_data != null) {
			try {
				// Any failure reading the field yields null.
				ret_val = answer_data.getText();
			} catch (Throwable ignored) { }
		}
		return ret_val;
	}

	//
	//		main method implementing test app command help.
	public static void main(String[] argv)
	{
		int width = DefaultWidth;
		String rsrc = "TestApp";
		String heading = "Prompt";
		String prompt_text = "Enter something:";
		String default_value = null;
		// Arguments apply in order: each -p uses the settings given before it, so "-t=Name: -p
		// -t=Age: -p" prompts twice with different text.
		for (int i = 0;i < argv.length;i++) {
			String arg = argv[i];
			if (arg.equals("-p")) {
				try {
					String result =
						Prompt(rsrc, heading, prompt_text, default_value, width);
					System.err.println("RESULT: \"" + result + "\"");
					System.err.flush();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			else if (arg.startsWith("-d=")) {
				default_value = arg.substring(3);
			}
			else if (arg.startsWith("-h=")) {
				heading = arg.substring(3);
			}
			else if (arg.startsWith("-r=")) {
				rsrc = arg.substring(3);
			}
			else if (arg.startsWith("-t=")) {
				prompt_text = arg.substring(3);
			}
			else if (arg.startsWith("-w=")) {
				try {
					// On a bad width the previous width is kept and parsing goes on.
					width = Utilities.ParseInteger(arg.substring(3));
				} catch (Throwable t) {
					System.err.println("Invalid width: " + arg);
					t.printStackTrace();
				}
			}
			else {
				// An unknown argument prints the usage and the remaining arguments are still
				// processed.
				System.err.println("ERROR: Unexpected argument: " + arg);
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
	}

	//////////////////////////////////////////////////////////////////////
	////////////////////////////////  INNARDS  ////////////////////////////
	//////////////////////////////////////////////////////////////////////

	private JTextField answer_data;
	private JButton abort_button;
}
