package com.lorsalix.util.gui;

import com.lorsalix.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Simple class to permit for the overriding of a properties file.
 * Probably should have a callback mechanism for changing in real-time.
 */
public class Custom {
    /** RCS version string. */
    public final static String RCS_id = 
        "$Id: Custom.java,v 1.2 2007/02/08 00:21:48 mwfong Exp $";
    

    /** Property that can be used to fill in the app name. */
    public final static String AppNameProperty = "user.AppName";

    /** The name of the application -- used to label options. */
    public static String AppName = null;

    /**
     * Set the app name from the lowest level component of the classname
     * of the given object.
     * @param obj object from which to get the classname
     */
    static public void SetAppNameFromClass(Object obj)
    {
        // Keeps only the simple class name, so "a.b.App" gives "App". A class in the default
        // package keeps its whole name.
        String name = obj.getClass().getName();
        int last_dot = name.lastIndexOf('.');
        if (last_dot >= 0) {
            name = name.substring(last_dot+1);
        }
        SetAppName(name);
    }

    /**
     * Set the the App Name for configuration.
     * @param a_name Name of the application
     */
    static public synchronized void SetAppName(String a_name)
    {
        AppName = a_name;
    }
    
    /**
     * @return The appName, dot, else empty.
     */
    static public synchronized String GetAppNamePrefix()
    {
        // The system property is read only while no name is set, and a found value is stored for
        // later calls. A failure to read it, such as a security exception, is logged and leaves
        // the name null.
        if (AppName == null) {
            try {
                AppName = System.getProperty(AppNameProperty);
            } catch (Throwable t) {
                // Security exceptions are only logged.
                Logger.LogWarning(t);
            }
            if (AppName == null) {
                // With no app name, keys carry no prefix, e.g. "button" is looked up instead of
                // "App.button".
                return ""; // No prefix
            }
        }
        return AppName + ".";
    }

    /**
     * A label used for the foreground color of an item.
     */
    static public final String Foreground = "fg";

    /**
     * A label used for the background color of an item.
     */
    static public final String Background = "bg";

    /**
     * A label used for the shadow color of an item desiring a shadow.
     */
    static public final String Shadow     = "shadow";

    /**
     * A label used for big fonts.
     */
    static public final String FontBig    = "Big";

    /**
     * A label used for the bold fonts.
     */
    static public final String FontBold   = "Bold";

    /**
     * A label used for the normal fonts.
     */
    static public final String FontNormal = "Normal";

    /**
     * A label used for the small font.
     */
    static public final String FontSmall  = "Small";

    /**
     * Allows you to use a single call to set the size and color for a
     * given component.  Works for font, foreground, background.  But
     * ignores shadow.
     * @param c Component to fill
     * @param name_in Name of component type
     * @param size Size for this component type
     */
    static public void SetComponent(Component c, String name_in, String size)
    {
        // Without a loaded configuration the component is left untouched; unlike Colors and Fonts,
        // no defaults are applied here.
        if (Configuration != null) {
            String name = GetAppNamePrefix() + name_in;
            Font f = Configuration.fonts(name, size);
            if (f != null) {
                c.setFont(f);
            }
            Color clr = Configuration.colors(name, Foreground);
            if (clr != null) {
                c.setForeground(clr);
            }
            clr = Configuration.colors(name, Background);
            if (clr != null) {
                c.setBackground(clr);
            }
        }
    }

    /**
     * Allows you to use a single call to set the size and color for a
     * given component.  Works for font, foreground, background.  But
     * ignores shadow.
     * @param c Component to fill
     * @param name Name of component type (defaults to "Normal" font)
     */
    static public void SetComponent(Component c, String name)
    {
        SetComponent(c, name, FontNormal);
    }

    /** 
     * Default color 
     * @param usage Usage for which you want a default color.
     * @return The default color
     */
    static public Color DefaultColor(String usage)
    {
        // Any usage other than fg or shadow, including bg, defaults to white. usage must not be
        // null.
        Color retVal = Color.white;
        if (usage.equals(Foreground)) {
            retVal = Color.black;
        } else if (usage.equals(Shadow)) {
            retVal = Color.gray;
        }
        return retVal;
    }

    /**
     * Given a name, determine its the associated color.  Based on
     * the name alone.  At this point in the hierarchy.
     * @param name The name to get.
     * @return The color.
     */
    static public Color Colors(String name)
    {
        return Colors(name, Foreground);
    }


    /**
     * Given a name, determine its the associated color.  Based on
     * the name alone.  At this point in the hierarchy.
     * @param name The name to get.
     * @param usage Determine the typical use of this color.
     * @return The color.
     */
    static public Color Colors(String name, String usage)
    {
        Color retVal = null;
        if (Configuration != null) {
            retVal = Configuration.colors(GetAppNamePrefix() + name, usage);
        }
        if (retVal == null) {
            retVal = DefaultColor(usage);
        }
        return retVal;
    }

    /**
     * Given a name, determine its the associated color.  Based on
     * the name alone.  At this point in the hierarchy.
     * @param name The name to get.
     * @param usage Determine the typical use of this color.
     * @param a_default The default to be used if no value exists.
     * @return The color.
     */
    static public Color Colors(String name, String usage, Color a_default)
    {
        Color retVal = null;
        if (Configuration != null) {
            retVal = Configuration.colors(GetAppNamePrefix() + name, usage);
        }
        if (retVal == null) {
            retVal = a_default;
        }
        return retVal;
    }

    /**
     * Get the default size for a font.
     * @param name Used to indicate the font about to be used.
     * @return The default font.
     */
    static public Font DefaultFont(String name)
    {
        // An unknown size name falls back to the small font.
        Font retVal = DefaultSmallFont;
        if (name.equals(FontBig)) {
            retVal = DefaultBigFont;
        } else if (name.equals(FontBold)) {
            retVal = DefaultBoldFont;
        } else if (name.equals(FontNormal)) {
            retVal = DefaultNormalFont;
        }
        return retVal;
    }

    /**
     * Given a name, determine its font. Based on the name alone.  At
     * this point in the hierarchy.
     * @param name The name to get.
     * @return The font.
     */
    static public Font Fonts(String name)
    {
        return Fonts(name, FontNormal);
    }

    /**
     * Given a name, determine its font. Based on the name alone.  At
     * this point in the hierarchy.
     * @param name The name to get.
     * @param size Used to indicate the font about to be used.
     * @return The font.
     */
    static public Font Fonts(String name, String size)
    {
        Font retVal = null;
        if (Configuration != null) {
            retVal = Configuration.fonts(GetAppNamePrefix() + name, size);
        }
        if (retVal == null) {
            retVal = DefaultFont(size);
        }
        return retVal;
    }

    /**
     * Is the flag's associated value "true"?
     * @param name The name to lookup.
     * @return true if flags name maps to "true".
     */
    static public boolean IsTrue(String name)
    {
        return IsTrue(name, false);
    }

    /**
     * Is the flag's associated value "true"?
     * @param name The flag name
     * @param default_bool The default value to be used when nothing is found
     * @return true if flags name maps to "true".
     */
    static public boolean IsTrue(String name, boolean default_bool)
    {
        if (Configuration != null) {
            return Configuration.isTrue(GetAppNamePrefix() + name, default_bool);
        } else {
            return default_bool;
        }
    }

    /**
     * Obtain an integer value of the flag.
     * @param name The flag name
     * @param default_int The default value to be used when nothing is found
     * @return The integer value the flag name maps to.
     */
    static public int IntValue(String name, int default_int)
    {
        if (Configuration != null) {
            return Configuration.intValue(GetAppNamePrefix() + name, default_int);
        } else {
            return default_int;
        }
    }

    /**
     * Get this string value for the name or return the default.
     * Note, this works differently then the other private values.
     * @param name The flag name
     * @param default_value The default value to be used when nothing
     * found
     * @return The string value the flag name maps to.
     */
    static public String StringValue(String name, String default_value)
    {
        if (Configuration != null) {
            return Configuration.stringValue(GetAppNamePrefix() + name, default_value);
        } else {
            return default_value;
        }
    }


    /**
     * Get the label associated with this value.  Works, at the moment,
     * differently then the other custom values.
     * @param name the name of the label
     * @return a string associated with the label.
     */
    static public String Labels(String name)
    {
        if (Configuration != null) {
            return Configuration.labels(GetAppNamePrefix() + name);
        } else {
            // Without configuration the text after the last dot becomes the label, e.g.
            // "Menu.File" gives "File".
            return SubstringAfter(name); // Use trailing label.
        }
    }

    /**
     * Set up the configuration.  If there is no configuration file
     * then only a warning is logged.
     * @param config_file_name File for the custom configuration
     */
    static public void SetConfiguration(String config_file_name)
    {
        // A missing file keeps any configuration loaded earlier, while a load failure clears it.
        File config_file = new File(config_file_name);
        if (config_file.exists() && config_file.isFile()) {
            try {
                Configuration = new Custom(config_file);
            } catch (Throwable t) {
                Logger.LogError(t);
                Configuration = null;
            }
        } else {
            Logger.LogWarning("Configuration file not found: " + config_file_name);
        }
    }

    /** My configuration. */
    static private Custom Configuration = null;

    /** Want a very big font. */
    static public final Font DefaultBigFont    
        = new Font("Dialog", Font.BOLD, 16);

    /** Want a bold font. */
    static public final Font DefaultBoldFont   
        = new Font("Dialog", Font.BOLD, 14);

    /** Want a normal font. */
    static public final Font DefaultNormalFont 
        = new Font("Dialog", Font.PLAIN, 14);

    /** Want a small font. */
    static public final Font DefaultSmallFont  
        = new Font("Dialog", Font.PLAIN, 12);

    private Properties props = new Properties();
    /**
     * Read in the config file.  If there are problems, unfortunately the
     * constructor must throw them for properties.
     * @param config_file The name of the file to load
     */
    public Custom(File config_file) throws Throwable
    {
        // The stream is closed whether or not the load succeeds.
        FileInputStream stream = new FileInputStream(config_file);
        try {
            props.load(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * From the name of the component, determine the color.
     * @param name The component name
     * @param usage The usage of the color
     * @return The proper color.
     */
    public Color colors(String name, String usage)
    {
       int adjustment = 0;

        Color retVal = null;
        String colorString = 
            findValue(name, usage, "Color." + usage);
        if (colorString != null) {
            // Trailing '+' and '-' make the color brighter or darker.
            for (int ixLast = colorString.length() - 1; ixLast > 0; ixLast--) {
                char c = colorString.charAt(ixLast);
                if (c == '+') {
                    adjustment++;
                } else if (c == '-') {
                    adjustment--;
                } else {
                    break;
                }
                colorString = colorString.substring(0, ixLast);
            }
            // Color.getColor reads a system property of this name as an integer colour, so such a
            // property takes precedence over the built-in names below.
            retVal = Color.getColor(colorString);
            if (retVal == null) {
                // Check a list of color names.
                if (colorString.equalsIgnoreCase("black")) {
                    retVal = Color.black;
                } else if (colorString.equalsIgnoreCase("blue")) {
                    retVal = Color.blue;
                } else if (colorString.equalsIgnoreCase("cyan")) {
                    retVal = Color.cyan;
                } else if (colorString.equalsIgnoreCase("darkGray")) {
                    retVal = Color.darkGray;
                } else if (colorString.equalsIgnoreCase("gray")) {
                    retVal = Color.gray;
                } else if (colorString.equalsIgnoreCase("grey")) {
                    retVal = Color.gray;
                } else if (colorString.equalsIgnoreCase("green")) {
                    retVal = Color.green;
                } else if (colorString.equalsIgnoreCase("lightGray")) {
                    retVal = Color.lightGray;
                } else if (colorString.equalsIgnoreCase("magenta")) {
                    retVal = Color.magenta;
                } else if (colorString.equalsIgnoreCase("orange")) {
                    retVal = Color.orange;
                } else if (colorString.equalsIgnoreCase("pink")) {
                    retVal = Color.pink;
                } else if (colorString.equalsIgnoreCase("red")) {
                    retVal = Color.red;
                } else if (colorString.equalsIgnoreCase("white")) {
                    retVal = Color.white;
                } else if (colorString.equalsIgnoreCase("yellow")) {
                    retVal = Color.yellow;
                } else if (colorString.equalsIgnoreCase("emerald")) {
                    retVal = new Color(0xC0DCC0);
                } else if (colorString.equalsIgnoreCase("purple")) {
                    retVal = new Color(0xAE1AB0);
                }
            }
            // Adjustments apply only to colours found by property or by name. A colour decoded
            // below is used as is, so "#FF0000+" yields plain red.
            if (retVal != null) {
                for ( ;adjustment > 0; adjustment--) {
                    retVal = retVal.brighter();
                }
                for ( ;adjustment < 0; adjustment++) {
                    retVal = retVal.darker();
                }
            }
            if (retVal == null) {
                try {
                    // Accepts numeric forms such as "#FF0000" or "0xFF0000". On failure, null is
                    // returned so the caller's default applies.
                    retVal = Color.decode(colorString);
                } catch (Throwable t) {
                    retVal = null;
                    Logger.LogWarning(
                    "Unable to map " + colorString + 
                    " to a color for " + name);
                    Logger.LogWarning(t);
                }
            }
        }
        return retVal;
    }

    /**
     * From the name of the component, determine the font.
     * @param name The component name
     * @param size The size as a name
     * @return The proper font.
     */
    public Font fonts(String name, String size)
    {
        Font retVal = null;
        // Tries "<name>.font" along each shorter dotted prefix of name, then the global key
        // "Font.<size>", e.g. "App.button.font", "App.font", "Font.Bold".
        String fontString = findValue(name, "font", "Font." + size);
        if (fontString != null) {
            retVal = Font.decode(fontString);
        }
        return retVal;
    }

    /**
     * Determine if the name maps to a Boolean value "true".
     * @param name Name to be checked.
     * @return true if name maps to a value labeled "true".
     */
    public boolean isTrue(String name)
    {
        return isTrue(name, false);
    }

    /**
     * Determine if the name maps to a Boolean value "true".
     * @param name Name to be checked.
     * @param default_bool The default value to be used when nothing is found
     * @return true if name maps to a value labeled "true".
     */
    public boolean isTrue(String name, boolean default_bool)
    {
        boolean retVal = default_bool;
        // The name is split at its last dot: "App.panel.debug" tries "App.panel.debug", then
        // "App.debug". A name with no dot finds nothing and yields the default.
        String nameString = SubstringBefore(name);
        String postfix = SubstringAfter(name);
        String valString = findValue(nameString, postfix);
        if (valString != null) {
            // Only on, true or yes, in any case, count as true. Any other value found gives false,
            // not the default.
            retVal = (valString.equalsIgnoreCase("on") ||
            valString.equalsIgnoreCase("true") ||
            valString.equalsIgnoreCase("yes"));
        }
        return retVal;
    }

    /**
     * Determine the integer value the name maps to.
     * @param name Name to be checked.
     * @param default_int The default value to be used when nothing is found
     * @return The integer value, or the default.
     */
    public int intValue(String name, int default_int)
    {
        int retVal = default_int;
        String nameString = SubstringBefore(name);
        String postfix = SubstringAfter(name);
        String valString = findValue(nameString, postfix);
        if (valString != null) {
            try {
                retVal = Integer.parseInt(valString);
            } catch (Throwable t) {
                // A NumberFormatException is expected for bad text and is not logged as a
                // throwable; any other throwable is.
                if (!(t instanceof NumberFormatException)) {
                    Logger.LogWarning(t);
                }
                retVal = default_int;
                Logger.LogWarning(
                    "Unable to map " + valString + 
                    " to an integer value for " + name);
            }
        }
        return retVal;
    }

    /**
     * Given a name strip of the subnames until all that is left is a
     * single substring value.
     * @param name Name to start with
     * @param postfix Property postfix
     * @return A value String or null.
     */
    public String findValue(String name, String postfix)
    {
        return findValue(name, postfix, null);
    }

    /**
     * Given a name strip of the subnames until all that is left is a
     * single substring value.
     * @param name Name to start with
     * @param postfix Property postfix
     * @param postfixAlternate Alternate property name
     * @return A value String or null.
     */
    public String findValue(String name, String postfix, String postfixAlternate)
    {
        String valString = null;
        String nameString;
        // Walks from the longest prefix to shorter ones, so "App.panel.ok" with postfix "fg" tries
        // "App.panel.ok.fg", "App.panel.fg", then "App.fg". It stops when no dot remains. The
        // alternate key is used only if none of these matched.
        for (nameString = name; nameString != null; nameString = SubstringBefore(nameString)) {
            valString = props.getProperty(nameString + "." + postfix);
            if (valString != null) {
                break;
            }
        }
        if (valString == null && postfixAlternate != null) {
            valString = props.getProperty(postfixAlternate);
        }
        return valString;
    }

    /**
     * Get this string value for the name or return the default.
     * Note, this works differently then the other private values.
     * @param name The flag name
     * @param default_value The default value to be used when nothing
     * found
    */
    public String stringValue(String name, String default_value)
    {
        // Tries the full key, then only its last segment ("App.title", then "title"), with no walk
        // through middle prefixes.
        String retVal = props.getProperty(name);
        if (retVal == null) {
            name = SubstringAfter(name);
            retVal = props.getProperty(name);
            if (retVal == null) {
                retVal = default_value;
            }
        }
        return retVal;
    }

    /**
     * Get the label associated with this value.  Works, at the moment,
     * differently then the other custom values.
     * @param name The name to get.
     * @return The associated value.
     */
    public String labels(String name)
    {
        String retVal = props.getProperty(name);
        if (retVal == null) {
            // The last segment serves both as a second key and, if that key is absent, as the
            // label itself.
            retVal = SubstringAfter(name);
            String addCheck = props.getProperty(retVal);
            if (addCheck != null) {
                retVal = addCheck;
            }
        }
        return retVal;
    }

    /**
     * Drop the substring of str that precedes the final "." in the string.
     * @param str String whose substring after the "." is desired.
     * @return Substring after final ".".
     */
    public static String SubstringAfter(String str)
    {
        return SubstringAfter(str, '.');
    }

    /**
     * Drop the substring of str that precedes the final "." in the string.
     * @param str String whose substring after the "." is desired.
     * @param ch Character to search for.
     * @return Substring after final ".".
     */
    public static String SubstringAfter(String str, int ch)
    {
        String retVal = str;
        int ix_of = str.lastIndexOf(ch);
        if (ix_of >= 0) {
            retVal = str.substring(ix_of + 1);
        }
        return retVal;
    }

    /**
     * Drop the substring of str that follows the final "." in the string.
     * @param str String whose substring before the "." is desired.
     * @return Substring before final ".".
     */
    public static String SubstringBefore(String str)
    {
        return SubstringBefore(str, '.');
    }

    /**
     * Drop the substring of str that follows the final "." in the string.
     * @param str String whose substring before the "." is desired.
     * @param ch Character to search for.
     * @return Substring before final ".".
     */
    public static String SubstringBefore(String str, int ch)
    {
        // Returns null when the separator is absent; this null ends the loop in findValue.
        String retVal = null;
        int ix_of = str.lastIndexOf(ch);
        if (ix_of >= 0) {
            retVal = str.substring(0, ix_of);
        }
        return retVal;
    }
}
