/*
 * Drives the XFGGUI mode of XMLFileGenerator. The script turns collection on, runs prompts that
 * are gathered rather than asked, then shows everything in one dialog with OK and Cancel. The
 * script runs on its own thread because the dialog blocks it. Meanwhile the test thread finds the
 * dialog among the open windows, edits its Swing components on the event thread, clicks buttons
 * and joins the runner. Answers are read back from the generator's symbols, and st holds the
 * status the dialog left.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * XFGGUI: prompts and out text collected, then shown in one dialog. Needs a display (.ci/run
 * starts Xvfb); skipped when headless.
 */
public class XMLFileGeneratorGUITest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** A dialog that deadlocks the event thread fails its test instead of hanging the run. */
    @Rule public Timeout timeout = Timeout.seconds(30);

    /**
     * Free text, a string prompt with a default, and an integer prompt limited to 1..150. The OK
     * test breaks that limit with 200 to force a rejection.
     */
    static final String PROMPTS =
          "  <out>Tell us about you.</out>\n"
        + "  <prompt name=\"who\" default=\"bob\">Name: </prompt>\n"
        + "  <prompt name=\"age\" type=\"integer\" constraint=\"range:1,150\">Age: </prompt>\n";

    /**
     * The gui hint picks the widget: a checkbox for the logical, radio buttons for one enum and a
     * combo box for the other.
     */
    static final String HINTS =
          "  <prompt name=\"ok\" type=\"logical\" default=\"true\" gui=\"checkbox\">Agree? </prompt>\n"
        + "  <prompt name=\"col\" constraint=\"enum:red,green,blue\" default=\"green\" gui=\"radio\">Colour: </prompt>\n"
        + "  <prompt name=\"sz\" constraint=\"enum:S,M,L\" default=\"L\" gui=\"popup\">Size: </prompt>\n";

    XMLFileGenerator gen;
    Thread runner;

    @Before
    public void needsADisplay()
    {
        // A failed assumption skips the test rather than failing it.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        gen = new XMLFileGenerator();
        // The generator's own graphics flag must also be set, otherwise the test is skipped.
        Assume.assumeTrue(XMLFileGenerator._HasGraphics);
    }

    /** Runs the prompts collected and then displayed, in its own thread, as the dialog blocks. */
    void start(String prompts) throws Exception
    {
        File xml = tmp.newFile();
        // cancel="3:Stopped" makes Cancel leave status 3, which the closing declare copies into
        // st.
        String script = "<script>\n  <XFGGUI collect=\"true\"/>\n" + prompts
            + "  <XFGGUI display=\"okay\" cancel=\"3:Stopped\"/>\n  <declare st=\"$status\"/>\n</script>\n";
        Files.write(xml.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // runMain blocks until the dialog closes, so it runs here to leave the test thread free to
        // work the dialog.
        runner = new Thread(() -> gen.runMain(new String[] {"+xml=" + xml}));
        runner.start();
    }

    void finished() throws Exception
    {
        // Allows 10 s after the last click; a runner still alive means the dialog or the script
        // did not return.
        runner.join(10000);
        assertFalse(runner.isAlive());
    }

    static JDialog dialog() throws Exception
    {
        // Polls up to 200 × 50 ms = 10 s for a showing JDialog titled XMLFileGenerator; dialogs
        // that are no longer showing are passed over.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "XMLFileGenerator".equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    /**
     * Depth-first search that adds every component of the given type to found and returns that
     * same list. Matches are searched too, since Swing components are themselves Containers.
     */
    static <T> List<T> find(Container c, Class<T> type, List<T> found)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) find((Container) child, type, found);
        }
        return found;
    }

    /**
     * Clicks the first button with exactly this text. Check boxes and radio buttons count, being
     * AbstractButtons too. invokeAndWait runs doClick on the event thread and waits for its
     * handlers.
     */
    static void click(JDialog d, String text) throws Exception
    {
        for (AbstractButton b : find(d.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>())) {
            if (text.equals(b.getText())) {
                SwingUtilities.invokeAndWait(b::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void okStoresBothAnswersAfterTheConstraintHolds() throws Exception
    {
        start(PROMPTS);
        JDialog d = dialog();
        List<JLabel> labels = find(d.getContentPane(), JLabel.class, new ArrayList<JLabel>());
        // The out text given before the prompts appears as a label in the dialog.
        assertTrue(labels.stream().anyMatch(l -> l.getText() != null && l.getText().contains("Tell us about you.")));
        List<JTextField> fields = find(d.getContentPane(), JTextField.class, new ArrayList<JTextField>());
        // One text field each for the string and integer prompts, in script order; the first shows
        // its default.
        assertEquals(2, fields.size());
        assertEquals("bob", fields.get(0).getText());
        // Edits go through the event thread. 200 is outside range:1,150.
        SwingUtilities.invokeAndWait(() -> { fields.get(0).setText("alice"); fields.get(1).setText("200"); });
        click(d, "OK");
        // The first OK fails the constraint, so the dialog stays open.
        assertTrue(d.isShowing());
        SwingUtilities.invokeAndWait(() -> fields.get(1).setText("42"));
        // With 42 the constraint holds, so OK closes the dialog and both answers are stored.
        click(d, "OK");
        finished();
        assertEquals("alice", gen.getSymbol("who").valueString());
        assertEquals("42", gen.getSymbol("age").valueString());
        assertEquals("0", gen.getSymbol("st").valueString());
    }

    @Test
    public void cancelSetsTheCancelStatusAndLeavesTheSymbols() throws Exception
    {
        start(PROMPTS);
        // Cancel closes the dialog without storing any answer: st gets the 3 from the cancel
        // attribute, and who stays undeclared.
        click(dialog(), "Cancel");
        finished();
        assertEquals("3", gen.getSymbol("st").valueString());
        assertEquals(null, gen.getSymbol("who"));
    }

    @Test
    public void checkboxRadioAndPopupAnswers() throws Exception
    {
        start(HINTS);
        JDialog d = dialog();
        SwingUtilities.invokeAndWait(() -> {
            // Unchecks the box that defaulted to true and picks M in the combo box, both in one
            // event-thread task.
            find(d.getContentPane(), JCheckBox.class, new ArrayList<JCheckBox>()).get(0).setSelected(false);
            find(d.getContentPane(), JComboBox.class, new ArrayList<JComboBox>()).get(0).setSelectedItem("M");
        });
        // Radio buttons are clicked by their label, which is the enum value.
        click(d, "blue");
        click(d, "OK");
        finished();
        assertEquals("false", gen.getSymbol("ok").valueString());
        assertEquals("blue", gen.getSymbol("col").valueString());
        assertEquals("M", gen.getSymbol("sz").valueString());
    }
}
