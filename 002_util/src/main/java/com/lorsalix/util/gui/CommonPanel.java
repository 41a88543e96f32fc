package com.lorsalix.util.gui;

import com.lorsalix.util.Logger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This class is supposed to be a superclass for most panels.  It provides (or will
  * provide) methods for methods that are commonly used by subclasses.
  */

public class CommonPanel extends JPanel implements ActionListener, MouseListener, ChangeListener {
  public static final String version_string = "$Id: CommonPanel.java,v 1.4 2009/01/15 22:44:50 devuser Exp $";

  private static final long serialVersionUID = 643499298860327222L;

  /**
   * These allowances for the vertical and horizontal scroll bars are taken off scroll_max to get
   * the viewport cap.
   */
  public static final int VSB_WIDTH      = 25;
  public static final int HSB_HEIGHT     = 25;
  /**
   * This is the lower bound in GetScreenSizeMargin and the minimum size of every text scroll pane.
   */
  public static final Dimension MinScrollPaneDim = new Dimension(100, 100);


  public static Dimension DefaultMaxScrollPaneDim = null;

  public static Dimension ScreenSize = null;


  // instance variables
  protected GridBagLayout gb = new GridBagLayout();
  protected String        resourceName;
  protected ButtonGroup   radioButtonGroup;


  // constants
  protected static final int DefaultInsetSize = 2;
  protected static final int     DefaultFill  = GridBagConstraints.NONE;
  protected static final int    DefaultAnchor = GridBagConstraints.CENTER;


  // constructor
  // ===========

  /** Constructor
    * <p>
    * Creates a new panel that properly works with (tricky) grid bag
    * layout.
    */

  public CommonPanel(String resourceNameIn) {
    resourceName = resourceNameIn;

    // Starting at null lets the first addRadioButton create the group.
    radioButtonGroup = null;

    // Every addToPanel call that targets this panel relies on gb being this panel's layout.
    setLayout(gb);

    // The default scroll maximum is shared by all panels and computed only by the first one
    // constructed: the screen less 125 pixels each way, clamped as in GetScreenSizeMargin.
    if (DefaultMaxScrollPaneDim == null) {
      DefaultMaxScrollPaneDim = GetScreenSizeMargin(125, 125);
    }
  }


  // accessing functions
  // ===================

  public Dimension GetScreenSizeMargin(int width_margin, int height_margin) {
    // ScreenSize is static and read only once, on the first call by any panel. Later changes to
    // the screen are not seen.
    if (ScreenSize == null) {
      Toolkit toolkit = getToolkit();

      ScreenSize = toolkit.getScreenSize();

      Logger.LogTrivial("ScreenSize: " + ScreenSize);
    }

    // The result is the screen size less the margin, kept at least MinScrollPaneDim and at most
    // the screen. The upper cap is applied last and wins. With a 1280x1024 screen and 125 margins
    // the result is 1155x899. With an 80-pixel-wide screen the width is raised to 100 and then cut
    // back to 80.
    int width = ScreenSize.width - width_margin;
    if (width < MinScrollPaneDim.width) {
      width = MinScrollPaneDim.width;
    }
    if (width > ScreenSize.width) {
      width = ScreenSize.width;
    }

    int height = ScreenSize.height - height_margin;
    if (height < MinScrollPaneDim.height) {
      height = MinScrollPaneDim.height;
    }
    if (height > ScreenSize.height) {
      height = ScreenSize.height;
    }

    return new Dimension(width, height);
  }


  /** Add label
    * <p>
    * Add a label of size 1x1 at specified location that is labeled by
    * <b>resource_name</b>.<b>name</b> and will be justified in a
    * "topological" fashion.
    */

  protected synchronized JLabel addLabel(String name, int gx, int gy) {
    return addLabel(name, gx, gy, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER);
  }

  /** Add Label
    * <p>
    * Version of addLabel allowing explicit specification of size.
    */

  protected synchronized JLabel addLabel(String name, int gx, int gy, int gwidth, int gheight) {
    return addLabel(name, gx, gy, gwidth, gheight, GridBagConstraints.NONE, GridBagConstraints.CENTER);
  }


  /** Add Label
    * <p>
    * Version of addLabel allowing explicit specification of size and
    * fill, but will justify the label in a "topological" fashion.
    */

  protected synchronized JLabel addLabel(String name, int gx, int gy, int gwidth, int gheight, int fill) {
    return addLabel(name, gx, gy, gwidth, gheight, fill, GridBagConstraints.CENTER);
  }


  /** Add Label
    * <p>
    * Version of addLabel which adds a label which will be justified
    * towards its western end.
    */

  protected synchronized JLabel addLabelWest(String name, int gx, int gy) {
    return addLabelWest(name, gx, gy, 1, 1);
  }

  /** Add Label
    * <p>
    * Version of addLabel which adds a label which will be justified
    * towards its western end, and explicitly specifies its size.
    */

  protected synchronized JLabel addLabelWest(String name, int gx, int gy, int gwidth, int gheight) {
    return addLabel(name, gx, gy, gwidth, gheight, GridBagConstraints.NONE, GridBagConstraints.WEST);
  }

  /** Add Label
    * <p>
    * Version of addLabel which adds a label which will be justified
    * towards its eastern end.
    */

  protected synchronized JLabel addLabelEast(String name, int gx, int gy) {
    return addLabelEast(name, gx, gy, 1, 1);
  }

  /** Add Label
    * <p>
    * Version of addLabel which adds a label which will be justified
    * towards its eastern end, and explicitly specifies its size.
    */

  protected synchronized JLabel addLabelEast(String name, int gx, int gy, int gwidth, int gheight) {
    return addLabel(name, gx, gy, gwidth, gheight, GridBagConstraints.NONE, GridBagConstraints.EAST);
  }
  
  /** Actually really add a new label.
    */
  
  protected synchronized JLabel addLabel(String name, int gx, int gy, int gwidth, int gheight, int fill, int anchor) {
    // Resource keys are resourceName and name joined by a dot, so "Main" and "ok" give "Main.ok".
    // A null resourceName becomes the text "null" through string concatenation.
    String lname = resourceName + "." + name;
    JLabel label = new JLabel(Custom.Labels(lname));

    Custom.SetComponent(label, lname, "Normal");

    addToPanel(label, gx, gy, gwidth, gheight, DefaultInsetSize, fill, anchor);

    return label;
  }


  /** Reset label text.
    * <p>
    * Set a label's text to an already-created label, again using the
    * path returned by Custom.
    */

  protected synchronized void setLabel(JLabel label, String name) {
    String lname = resourceName + "." + name;

    // Custom is applied again after the text changes so the component matches the settings for the
    // new key.
    label.setText(Custom.Labels(lname));

    Custom.SetComponent(label, lname, "Normal");
  }


  /** Add button of size 1x1.
    */

  protected JButton addButton(String name, int gx, int gy) {
    return addButton(name, gx, gy, 1, 1);
  }


  /** Add button of explicit size.
    */

  protected synchronized JButton addButton(String name, int gx, int gy, int gwidth, int gheight) {
    String lname = resourceName + "." + name;

    JButton button = new JButton(Custom.Labels(lname));

    Custom.SetComponent(button, lname, "Normal");

    button.addActionListener(this);

    addToPanel(button, gx, gy, gwidth, gheight);

    return button;
  }


  /** Add progress bar of size 1x1.
    */

  protected synchronized JProgressBar addProgressBar(String name, int gx, int gy) {
    return addProgressBar(name, gx, gy, 1, 1);
  }


  /** Add progress bar of explicit size.
    */

  protected synchronized JProgressBar addProgressBar(String name, int gx, int gy, int gwidth, int gheight) {
    String lname = resourceName + "." + name;

    // The name is used only as the Custom key. The bar itself shows no label text.
    JProgressBar progressBar = new JProgressBar();

    Custom.SetComponent(progressBar, lname, "Normal");

    addToPanel(progressBar, gx, gy, gwidth, gheight);

    return progressBar;
  }


  /** Add slider of size 1x1.
    */

  protected synchronized JSlider addSlider(String name, int gx, int gy) {
    // The slider gets no Custom settings and no resource key, unlike the other controls.
    JSlider slider = new JSlider();
    slider.addChangeListener(this);

    addToPanel(slider, gx, gy);

    return slider;
  }


  /** Begin a new button group.
    */

  protected synchronized void setNewButtonGroup() {
    radioButtonGroup = new ButtonGroup();
  }

  /** Add radio button of size 1x1.
    */

  protected synchronized JRadioButton addRadioButton(String name, int gx, int gy) {
    // The group is created lazily. All radio buttons added after it are mutually exclusive until
    // setNewButtonGroup starts another group.
    if (radioButtonGroup == null) {
      radioButtonGroup = new ButtonGroup();
    }

    String lname = resourceName + "." + name;

    JRadioButton button = new JRadioButton(Custom.Labels(lname));

    Custom.SetComponent(button, lname, "Normal");

    button.addActionListener(this);

    radioButtonGroup.add(button);

    addToPanel(button, gx, gy);

    return button;
  }


  /** Reset button text.
    * <p>
    * Set a button's text.
    */

  protected synchronized void setButton(JButton button, String name) {
    String lname = resourceName + "." + name;

    button.setText(Custom.Labels(lname));

    Custom.SetComponent(button, lname, "Normal");
  }


  /** Add check box of size 1x1.
    * <p>
    * Add a check box labeled (according to Custom and the resource
    * file) by rname.  If boolean selected is initially ON, then the
    * check box will be as well.
    */

  protected synchronized JCheckBox addCheckBox(String rname, boolean selected, int gx, int gy) {
    return addCheckBox(rname, selected, gx, gy, 1, 1);
  }


  /** Add check box with size.
    * <p>
    * Add a check box labeled (according to Custom and the resource
    * file) by <b>rname</b>.  If boolean <b>selected</b> is initially
    * ON, then the check box will be as well.
    */

  protected synchronized JCheckBox addCheckBox(String rname, boolean selected, int gx, int gy, int gwidth, int gheight) {
    String lname = resourceName + "." + rname;
    String text  = Custom.Labels(lname);

    // The initial state is given to the constructor rather than set afterwards, so no action event
    // reaches this panel for it.
    JCheckBox checkBox = new JCheckBox(text, selected);

    Custom.SetComponent(checkBox, lname, "Normal");

    checkBox.addActionListener(this);

    addToPanelAnchored(checkBox, GridBagConstraints.WEST, gx, gy, gwidth, gheight);

    return checkBox;
  }


  /** Add combo box with size 1x1.
    */

  protected synchronized JComboBox addComboBox(String rname, int gx, int gy) {
    return addComboBox(rname, gx, gy, 1, 1);
  }


  /** Add combo box with some size.
    */

  protected synchronized JComboBox addComboBox(String rname, int gx, int gy, int gwidth, int gheight) {
    JComboBox comboBox = new JComboBox();

    addNewComponent(comboBox, rname, gx, gy, gwidth, gheight);

    // The listener is attached after the box is placed. An empty box has no selection to report.
    comboBox.addActionListener(this);

    return comboBox;
  }

  /** Add combo box with size 1x1, and explicit contents.
    * <p>
    * Version of <code>addComboBox</code> which also initializes
    * a new combo box with a list of possible values
    */

  protected synchronized JComboBox addComboBox(String rname, Object list[], int ix, int gx, int gy) {
    return addComboBox(rname, list, ix, gx, gy, 1, 1);
  }


  /** Add combo box with some size and explicit contents.
    * <p>
    * Version of <code>addComboBox</code> which also initializes
    * a new combo box with a list of possible values
    */


  protected synchronized JComboBox addComboBox(String rname, Object list[], int ix, int gx, int gy, int gwidth, int gheight) {
    JComboBox comboBox = new JComboBox(list);

    // The selection is made before this panel starts listening, so the initial choice does not
    // reach actionPerformed. An ix below -1 or at or past the list length makes JComboBox throw
    // IllegalArgumentException.
    comboBox.setSelectedIndex(ix);
    comboBox.addActionListener(this);

    addNewComponent(comboBox, rname, gx, gy, gwidth, gheight);

    return comboBox;
  }

  /** Add a label containing an icon.
    * <p>
    * The label's preferred size is set to the size of the icon.
    */

  protected synchronized JLabel addSizedIconLabel(ImageIcon icon, int gx, int gy, int gwidth, int gheight) {
    JLabel icon_label = new JLabel();
    // The preferred size is pinned to the icon's size, so the label does not grow with layout. A
    // null icon throws here.
    icon_label.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
    icon_label.setIcon(icon);

    addToPanel(icon_label, gx, gy, gwidth, gheight);

    return icon_label;
  }


  protected static final String NewLine = System.getProperty("line.separator");
  
  /** Add a text area of size 1x1
    */
    
  protected synchronized JTextArea addTextArea(String rname, String baseText, int gx, int gy) {
    // A null scroll_max means the area gets no scroll pane and no viewport cap.
    return addTextArea(rname, baseText, gx, gy, null);
  }

  /** Add a text area of size 1x1, and using the specified maximum scroll limits.
    */
    
  protected synchronized JTextArea addTextArea(String rname, String baseText, int gx, int gy, Dimension scroll_max) {
    return addTextArea(rname, baseText, gx, gy, 1, 1, scroll_max);
  }

  /** Add a text area of explicit size.
    * <p>
    * Rows and columns are derived from the lines of <b>baseText</b>.
    */


  protected synchronized JTextArea addTextArea(String rname, String baseText, int gx, int gy, int gwidth, int gheight, Dimension scroll_max) { 
    int max_cols = 0;
    int num_lines = 0;

    if (baseText != null) {
       int ipos_prev = 0;
       // Only the platform line separator is matched, and only text followed by one counts as a
       // line. Text with no separator gives 0 rows and 0 columns, so the overload below falls back
       // to sizing from the text alone.
       int ipos = baseText.indexOf(NewLine);

       while (ipos >= 0) {
         num_lines++;

         // The width counts the separator as one column. For "ab\ncdef\n" with a "\n" separator,
         // the lines give 1+2=3 and then 1+(7-3)=5, so max_cols is 5 and num_lines is 2.
         int cols = 1 + (ipos - ipos_prev);
         if (max_cols < cols) max_cols = cols;

         ipos_prev = ipos + NewLine.length();

         ipos = baseText.indexOf(NewLine, ipos_prev);
       }
    }

    return addTextArea(rname, baseText, num_lines, max_cols, gx, gy, gwidth, gheight, scroll_max);
  }
  
  protected synchronized JTextArea addTextArea(String rname, String baseText, int textRows, int textCols, int gx, int gy, int gwidth, int gheight) {
    return addTextArea(rname, baseText, textRows, textCols, gx, gy, gwidth, gheight, null);
  }

  /**
   * Create a scrolling text area.
   * 
   * @param rname the name of the resource
   * @param baseText the text for the text area
   * @param textRows number of rows
   * @param textCols number of columns
   * @param gx the x position on the grid
   * @param gy the y position on the grid
   * @param gwidth the width of the area
   * @param gheight the height of the area
   * @param scroll_max the maximal scrolling area
   * @return The text area
   */
  protected synchronized JTextArea addTextArea(String rname, String baseText, int textRows, int textCols, int gx, int gy, int gwidth, int gheight, Dimension scroll_max) {
    String lname = resourceName + "." + rname;
    
    CPScrollTextArea textArea;

    // Rows and columns are passed on only when both are positive. Otherwise JTextArea sizes itself
    // from the text, or uses its defaults when there is no text.
    if (baseText != null) {
      if (textRows > 0 && textCols > 0) 
        textArea = new CPScrollTextArea(scroll_max, baseText, textRows, textCols);
      else
        textArea = new CPScrollTextArea(scroll_max, baseText);
    } 
    else {
      if (textRows > 0 && textCols > 0) 
        textArea = new CPScrollTextArea(scroll_max, textRows, textCols);
      else
        textArea = new CPScrollTextArea(scroll_max);
    }

    Custom.SetComponent(textArea, lname, "Normal");
        
    // A scroll pane exists only when scroll_max is non-null. The overloads that pass null add the
    // bare text area.
    if (textArea.scrollPane != null) addToPanel(textArea.scrollPane, gx, gy, gwidth, gheight);
    else                             addToPanel(textArea, gx, gy, gwidth, gheight);

    return textArea;
  }


  /** Add a text field of size 1x1
    */

  protected synchronized JTextField addTextField(String rname, String baseText, int textWidth, int gx, int gy) {
    return addTextField(rname, baseText, textWidth, gx, gy, 1, 1);
  }

  /** Add a text field of explicit size
    * <p>
    * Add a text field with baseline text from <b>baseText</b>
    * and a width of aproximately <b>textWidth</b> characters.
    */

  protected synchronized JTextField addTextField(String rname, String baseText, int textWidth, int gx, int gy, int gwidth, int gheight) {
    String lname = resourceName + "." + rname;

    JTextField textField;

    // A textWidth of zero or less leaves the column count to JTextField's default or to the length
    // of the text.
    if (baseText != null) {
      if (textWidth > 0)
        textField = new JTextField(baseText, textWidth);
      else
        textField = new JTextField(baseText);
    }
    else {
      if (textWidth > 0)
        textField = new JTextField(textWidth);
      else
        textField = new JTextField();
    }

    Custom.SetComponent(textField, lname, "Normal");

    textField.addActionListener(this);

    addToPanel(textField, gx, gy, gwidth, gheight);

    return textField;
  }

  /**
   * The result is the class name and the hash code joined by ";". Hash codes are not guaranteed
   * unique, so two objects can yield the same reference. A null argument throws
   * NullPointerException.
   */
  protected static String GetReference(Object o) {
    return o.getClass().getName() + ";" + o.hashCode();
  }

  /** Add integer textfield
    */

  protected synchronized IntTextField addIntTextField(String rname, int initialValue, int width, int minValue, int maxValue, 
                                                       int gx, int gy) {
    return addIntTextField(rname, initialValue, width, minValue, maxValue, gx, gy, 1, 1);
  }

  /** Add integer textfield
    */

  protected synchronized IntTextField addIntTextField(String rname, int initialValue, int width, int minValue, int maxValue,
                                                      int gx, int gy, int gwidth, int gheight) {
    IntTextField intTextField = new IntTextField(initialValue, width, minValue, maxValue);

    // rname goes to Custom as given here, without the resourceName prefix that addTextField and
    // addNewComponent add. The same holds for the long, double and date fields below.
    Custom.SetComponent(intTextField, rname, "Normal");
    intTextField.addActionListener(this);

    addToPanel(intTextField, gx, gy, gwidth, gheight);

    return intTextField;
  }


  protected synchronized IntTextField addLabeledIntTextField(String lname, int initialValue, int width, int minValue, int maxValue,
                                                              int gx, int gy) {
    return addLabeledIntTextField(lname, initialValue, width, minValue, maxValue, gx, gy, 1, 1, true);
  }


  protected synchronized IntTextField addLabeledIntTextField(String lname, int initialValue, int width, int minValue, int maxValue, 
                                                              int gx, int gy, int gwidth, int gheight) {
    return addLabeledIntTextField(lname, initialValue, width, minValue, maxValue, gx, gy, gwidth, gheight, true);
  } 


  protected synchronized IntTextField addLabeledIntTextField(String lname, int initialValue, int width, int minValue, int maxValue, 
                                                              int gx, int gy, int gwidth, int gheight, boolean horizontal) {
    IntTextField intTextField = new IntTextField(initialValue, width, minValue, maxValue);
    intTextField.addActionListener(this);

    addLabeledComponent(lname, intTextField, gx, gy, gwidth, gheight, horizontal);

    return intTextField;
  }


  /** Add long textfield
    */

  protected synchronized LongTextField addLongTextField(String rname, long initialValue, int width, long minValue, long maxValue, 
                                                         int gx, int gy) {
    return addLongTextField(rname, initialValue, width, minValue, maxValue, gx, gy, 1, 1);
  }


  protected synchronized LongTextField addLongTextField(String rname, long initialValue, int width, long minValue, long maxValue, 
                                                         int gx, int gy, int gwidth, int gheight) {
    LongTextField longTextField = new LongTextField(initialValue, width, minValue, maxValue);

    Custom.SetComponent(longTextField, rname, "Normal");
    longTextField.addActionListener(this);

    addToPanel(longTextField, gx, gy, gwidth, gheight);

    return longTextField;
  }


  protected synchronized LongTextField addLabeledLongTextField(String lname, long initialValue, int width, long minValue, long maxValue, 
                                                                int gx, int gy) {
    return addLabeledLongTextField(lname, initialValue, width, minValue, maxValue, gx, gy, 1, 1, true);
  }


  protected synchronized LongTextField addLabeledLongTextField(String lname, long initialValue, int width, long minValue, long maxValue, 
                                                                int gx, int gy, int gwidth, int gheight) {
    return addLabeledLongTextField(lname, initialValue, width, minValue, maxValue, gx, gy, gwidth, gheight, true);
  }


  protected synchronized LongTextField addLabeledLongTextField(String lname, long initialValue, int width, long minValue, long maxValue, 
                                                                int gx, int gy, int gwidth, int gheight, boolean horizontal) {
    LongTextField longTextField = new LongTextField(initialValue, width, minValue, maxValue);
    longTextField.addActionListener(this);

    addLabeledComponent(lname, longTextField, gx, gy, gwidth, gheight, horizontal);

    return longTextField;
  }


  /** Add double textfield
    */

  protected synchronized DoubleTextField addDoubleTextField(String rname, double initialValue, int width, double minValue, double maxValue, 
                                                             int gx, int gy) {
    return addDoubleTextField(rname, initialValue, width, minValue, maxValue, gx, gy, 1, 1);
  }


  protected synchronized DoubleTextField addDoubleTextField(String rname, double initialValue, int width, double minValue, double maxValue, 
                                                             int gx, int gy, int gwidth, int gheight) {
    DoubleTextField doubleTextField = new DoubleTextField(initialValue, width, minValue, maxValue);

    Custom.SetComponent(doubleTextField, rname, "Normal");
    doubleTextField.addActionListener(this);

    addToPanel(doubleTextField, gx, gy, gwidth, gheight);

    return doubleTextField;
  }


  protected synchronized DoubleTextField addLabeledDoubleTextField(String lname, double initialValue, int width, double minValue, double maxValue, 
                                                                    int gx, int gy) {
    return addLabeledDoubleTextField(lname, initialValue, width, minValue, maxValue, gx, gy, 1, 1, true);
  }


  protected synchronized DoubleTextField addLabeledDoubleTextField(String lname, double initialValue, int width, double minValue, double maxValue, 
                                                                    int gx, int gy, int gwidth, int gheight) {
    return addLabeledDoubleTextField(lname, initialValue, width, minValue, maxValue, gx, gy, gwidth, gheight, true);
  }


  protected synchronized DoubleTextField addLabeledDoubleTextField(String lname, double initialValue, int width, double minValue, double maxValue, 
                                                                   int gx, int gy, int gwidth, int gheight, boolean horizontal) {
    DoubleTextField doubleTextField = new DoubleTextField(initialValue, width, minValue, maxValue);
    doubleTextField.addActionListener(this);

    addLabeledComponent(lname, doubleTextField, gx, gy, gwidth, gheight, horizontal);

    return doubleTextField;
  }


  /** Add Date textfield
    */

  protected synchronized DateTextField addDateTextField(String rname, Date initialValue, int width, Date minValue, Date maxValue, 
                                                         int gx, int gy) {
    return addDateTextField(rname, initialValue, width, minValue, maxValue, gx, gy, 1, 1);
  }


  protected synchronized DateTextField addDateTextField(String rname, Date initialValue, int width, Date minValue, Date maxValue, 
                                                         int gx, int gy, int gwidth, int gheight) {
    DateTextField dateTextField = new DateTextField(initialValue, width, minValue, maxValue);

    Custom.SetComponent(dateTextField, rname, "Normal");
    dateTextField.addActionListener(this);

    addToPanel(dateTextField, gx, gy, gwidth, gheight);

    return dateTextField;
  }


  protected synchronized DateTextField addLabeledDateTextField(String lname, Date initialValue, int width, Date minValue, Date maxValue, 
                                                                int gx, int gy) {
    return addLabeledDateTextField(lname, initialValue, width, minValue, maxValue, gx, gy, 1, 1, true);
  }


  protected synchronized DateTextField addLabeledDateTextField(String lname, Date initialValue, int width, Date minValue, Date maxValue, 
                                                                int gx, int gy, int gwidth, int gheight) {
    return addLabeledDateTextField(lname, initialValue, width, minValue, maxValue, gx, gy, gwidth, gheight, true);
  }


  protected synchronized DateTextField addLabeledDateTextField(String lname, Date initialValue, int width, Date minValue, Date maxValue, 
                                                                int gx, int gy, int gwidth, int gheight, boolean horizontal) {
    DateTextField dateTextField = new DateTextField(initialValue, width, minValue, maxValue);
    dateTextField.addActionListener(this);

    addLabeledComponent(lname, dateTextField, gx, gy, gwidth, gheight, horizontal);

    return dateTextField;
  }


  protected synchronized void addLabeledComponent(String lname, Component c, int gx, int gy, int gwidth, int gheight, boolean horizontal) {
    JPanel panel = new JPanel();
    // lname is used as given, without the resourceName prefix, for the label, the subpanel and the
    // component alike.
    JLabel label = new JLabel(Custom.Labels(lname));

    Custom.SetComponent(panel, lname, "Normal");
    Custom.SetComponent(label, lname, "Normal");

    Custom.SetComponent(c,     lname, "Normal");

    // The subpanel shares this panel's layout object. Its label and component are registered on gb
    // through addToPanel like any other component.
    panel.setLayout(gb);

    // Horizontally, the label sits at column 0 anchored east and the component at column 1
    // anchored west, so the two meet in the middle. Vertically, the label sits above the component
    // and both are anchored west.
    if (horizontal) {
      addToPanel(panel, label, 0, 0, 1, 1, DefaultInsetSize, GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToPanel(panel, c,     1, 0, 1, 1, DefaultInsetSize, GridBagConstraints.NONE, GridBagConstraints.WEST);
    }
    else {
      addToPanel(panel, label, 0, 0, 1, 1, DefaultInsetSize, GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToPanel(panel, c,     0, 1, 1, 1, DefaultInsetSize, GridBagConstraints.NONE, GridBagConstraints.WEST);
    }

    // Only the whole subpanel occupies gx, gy and the given span in this panel. Positions inside
    // it are fixed.
    addToPanel(panel, gx, gy, gwidth, gheight);
  }

  /** Add a spacer to out panel
    */

  protected synchronized void addSpacerToPanel(int gx, int gy) {
    // The spacer fills both axes, so it gets weight 1.0 in each. It soaks up spare space in its
    // row and column and has no insets.
    addToPanel(new JLabel(" "), gx, gy, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
  }

  /** Add a new component to this panel
    * <p>
    * Mark the components with the appropriate first parameter,
    * used when looking up appropriate resource names.
    */

  protected synchronized void addNewComponent(Component c, String rname, int gx, int gy, int gwidth, int gheight) {
    Custom.SetComponent(c, resourceName + "." + rname, "Normal");

    addToPanel(c, gx, gy, gwidth, gheight);
  }

  protected synchronized void addToPanel(Component c, int gx, int gy) {
    addToPanel(c, gx, gy, 1, 1, DefaultInsetSize);
  }

  protected synchronized void addToPanel(Component c, int gx, int gy, int gwidth, int gheight) {
    addToPanel(c, gx, gy, gwidth, gheight, DefaultInsetSize);
  }

  protected synchronized void addToPanelAnchored(Component c, int anchor, int gx, int gy) {
    addToPanel(c, gx, gy, 1, 1, DefaultInsetSize, GridBagConstraints.NONE, anchor);
  }


  protected synchronized void addToPanelAnchored(Component c, int anchor, int gx, int gy, int gwidth, int gheight) {
    addToPanel(c, gx, gy, gwidth, gheight, DefaultInsetSize, GridBagConstraints.NONE, anchor);
  }

  protected synchronized void addToPanel(Component c, int gx, int gy, int gwidth, int gheight, int inset_size) { 
    addToPanel(c, gx, gy, gwidth, gheight, inset_size, GridBagConstraints.NONE, GridBagConstraints.CENTER);
  }

  protected synchronized void addToPanel(Component c, int gx, int gy, int gwidth, int gheight, int inset_size, int fill) {
    addToPanel(c, gx, gy, gwidth, gheight, inset_size, fill, GridBagConstraints.CENTER);
  }

  protected synchronized void addToPanel(Component c, int gx, int gy, int gwidth, int gheight, int inset_size, int fill, int anchor) { 
    addToPanel(this, c, gx, gy, gwidth, gheight, inset_size, fill, anchor);
  }

  protected synchronized void addToPanel(Container parent, Component c, int gx, int gy, int gwidth, int gheight, int inset_size, int fill, int anchor) { 
    GridBagConstraints gbc = new GridBagConstraints();

    // A component gets weight only along the axes it fills, so only filled components take extra
    // space. Where a row or column has no weight at all, GridBagLayout leaves the spare space
    // around the grid instead.
    boolean gets_xweight = ((fill == GridBagConstraints.HORIZONTAL) || (fill == GridBagConstraints.BOTH));
    boolean gets_yweight = ((fill == GridBagConstraints.VERTICAL)   || (fill == GridBagConstraints.BOTH));
    // Negative insets become 0. addSpacerToPanel passes 0 to get no insets at all.
    int inset_size_use = (inset_size > 0) ? inset_size : 0; 

    gbc.gridx      = gx;
    gbc.gridy      = gy;
    gbc.gridheight = gheight;
    gbc.gridwidth  = gwidth;
    gbc.fill       = fill;
    gbc.anchor     = anchor;
    gbc.weightx    = gets_xweight ? 1.0 : 0.0;
    gbc.weighty    = gets_yweight ? 1.0 : 0.0;
    gbc.insets     = new Insets(inset_size_use, inset_size_use, inset_size_use, inset_size_use);

    // Constraints are always registered on gb, even when parent is a subpanel. The subpanels built
    // by addLabeledComponent therefore use gb as their layout too.
    gb.setConstraints(c, gbc);

    // The same constraints go to the parent's add call, so the component is placed at gx, gy in
    // that parent.
    parent.add(c, gbc);
  }


  /**
   * Every Window ancestor is packed, from the nearest outward, not just the first one found.
   */
  public void parentWindowPack() {
    Container parent = getParent();

    while (parent != null) {
      if (parent instanceof Window) {
        Window  parent_window = (Window) parent;
        parent_window.pack();
      }
      parent = parent.getParent();
    }
  }

  /**
   * Each control created by the add methods registers this panel as its listener. Subclasses must
   * override this to handle those events, or each one is logged as an error.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    Logger.LogError("Unexpected event source: " + source);
    Logger.LogError("From event: " + e);
    Logger.LogError("To: " + this);
  }

  /**
   * These are empty defaults for subclasses to override. Sliders from addSlider report here, and
   * their changes are ignored unless a subclass overrides stateChanged.
   */
  public void mouseClicked(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited (MouseEvent e) {}
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}

  public void stateChanged(ChangeEvent e) {}


  // local class
  // ===========

  public class CPScrollTextArea extends JTextArea {
    private static final long serialVersionUID = 2269827562101315521L;
    
    public JScrollPane scrollPane;
    public Dimension   textScrollMax;
      
    public CPScrollTextArea(Dimension scroll_max) {
      super();
      init(scroll_max);
    }

    public CPScrollTextArea(Dimension scroll_max, String baseText) {
      super(baseText);
      init(scroll_max);
    }

    public CPScrollTextArea(Dimension scroll_max, int textRows, int textCols) {
      super(textRows, textCols);
      init(scroll_max);
    }
    
    public CPScrollTextArea(Dimension scroll_max, String baseText, int textRows, int textCols) {
      super(baseText, textRows, textCols);
      init(scroll_max);
    }
    
    /**
     * Each axis is lowered only when it exceeds the cap and is left as computed otherwise. Without
     * a scroll pane, textScrollMax is null and the size is returned unchanged.
     */
    public Dimension getPreferredScrollableViewportSize() {
      Dimension d = super.getPreferredScrollableViewportSize();
      if (textScrollMax != null) {
        if (d.height > textScrollMax.height) d.height = textScrollMax.height;
        if (d.width  > textScrollMax.width)  d.width  = textScrollMax.width;
      }
      return d;
    }

    /**
     * This runs from every constructor after the JTextArea constructor. With a null scroll_max
     * there is no scroll pane and no viewport cap.
     */
    private synchronized void init(Dimension scroll_max) {
      scrollPane   = null;
      textScrollMax = null;

      if (scroll_max != null) {
        // The pane takes this area as its view. The caller must add scrollPane to the panel, not
        // the area, as addTextArea does.
        scrollPane = new JScrollPane(this,
                                     JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setMinimumSize(MinScrollPaneDim);
        scrollPane.setMaximumSize(scroll_max);          
        // The viewport cap leaves room for both scroll bars inside scroll_max. For example, a
        // 400x300 limit caps the viewport at 375x275, so the pane with its bars stays near the
        // 400x300 maximum.
        textScrollMax = new Dimension(scroll_max.width - VSB_WIDTH, scroll_max.height - HSB_HEIGHT);
      }
    }
  }

}
