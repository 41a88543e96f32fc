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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XFGGUI: prompts and out text collected, then shown in one dialog. Needs a display (.ci/run
 * starts Xvfb); skipped when headless.
 */
public class XMLFileGeneratorGUITest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String SCRIPT = "<script>\n"
        + "  <XFGGUI collect=\"true\"/>\n"
        + "  <out>Tell us about you.</out>\n"
        + "  <prompt name=\"who\" default=\"bob\">Name: </prompt>\n"
        + "  <prompt name=\"age\" type=\"integer\" constraint=\"range:1,150\">Age: </prompt>\n"
        + "  <XFGGUI display=\"okay\" cancel=\"3:Stopped\"/>\n"
        + "  <declare st=\"$status\"/>\n"
        + "</script>\n";

    XMLFileGenerator gen;
    Thread runner;

    @Before
    public void needsADisplay() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        gen = new XMLFileGenerator();
        Assume.assumeTrue(XMLFileGenerator._HasGraphics);
        File xml = tmp.newFile();
        Files.write(xml.toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
        runner = new Thread(() -> gen.runMain(new String[] {"+xml=" + xml}));
        runner.start();
    }

    static JDialog dialog() throws Exception
    {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "XMLFileGenerator".equals(((JDialog) w).getTitle()))
                    return (JDialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }

    static <T> List<T> find(Container c, Class<T> type, List<T> found)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) find((Container) child, type, found);
        }
        return found;
    }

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
        JDialog d = dialog();
        List<JLabel> labels = find(d.getContentPane(), JLabel.class, new ArrayList<JLabel>());
        assertTrue(labels.stream().anyMatch(l -> l.getText() != null && l.getText().contains("Tell us about you.")));
        List<JTextField> fields = find(d.getContentPane(), JTextField.class, new ArrayList<JTextField>());
        assertEquals(2, fields.size());
        assertEquals("bob", fields.get(0).getText());
        SwingUtilities.invokeAndWait(() -> { fields.get(0).setText("alice"); fields.get(1).setText("200"); });
        click(d, "OK");
        assertTrue(d.isShowing());
        SwingUtilities.invokeAndWait(() -> fields.get(1).setText("42"));
        click(d, "OK");
        runner.join(10000);
        assertFalse(runner.isAlive());
        assertEquals("alice", gen.getSymbol("who").valueString());
        assertEquals("42", gen.getSymbol("age").valueString());
        assertEquals("0", gen.getSymbol("st").valueString());
    }

    @Test
    public void cancelSetsTheCancelStatusAndLeavesTheSymbols() throws Exception
    {
        click(dialog(), "Cancel");
        runner.join(10000);
        assertFalse(runner.isAlive());
        assertEquals("3", gen.getSymbol("st").valueString());
        assertEquals(null, gen.getSymbol("who"));
    }
}
