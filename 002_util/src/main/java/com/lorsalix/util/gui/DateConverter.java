package com.lorsalix.util.gui;

import com.lorsalix.util.Logger;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class permits the easy translate to or from Dates in a lenient
 * manner.  It simply adds all the formats for the current
 * locale when it is initialized.
 */
public class DateConverter {
    /** RCS version string. */
    public final static String RCS_id =
            "$Id: DateConverter.java,v 1.2 2007/02/08 00:21:48 mwfong Exp $";

    /**
     * Formats are tried in insertion order, and the first successful parse wins.
     */
    private Vector formats = new Vector();
    private DateFormat out_format = null;
    /**
     * Read once per instance, so later configuration changes do not affect an existing converter.
     */
    private boolean verbose = Custom.IsTrue("DateConverter.verbose");

    /**
     * Simply convert based on the addFormats.
     */
    public DateConverter() {
        // Without configuration, Labels returns the text after the last dot, "locale", which
        // addFormats treats as the default locale.
        addFormats(Custom.Labels("DateConverter.locale"));
    }

    /**
     * Token toString method to be replaced if necessary.  If null
     * return an empty string.
     */
    public synchronized String toString(Date dt) {
        String retVal = "";
        if (dt != null) {
            // out_format is the first format ever added; formatting a non-null date requires that
            // at least one format was added.
            retVal = out_format.format(dt);
        }
        return retVal;
    }

    /**
     * Attempt to translate the date from its possible formats.
     * Attempt every possible format.
     * @param newText Incoming text.
     * @return the newly formatted date.
     */
    public synchronized Date decode(String newText) {
        Date retVal = null;
        if (newText != null) {
            newText = newText.trim();
        }
        if (newText != null && newText.length() > 0) {
            ParsePosition ppfail = null;
            FormatParams fmtfail = null;
            int ixfail = -1;
            for (int i = 0; i < formats.size(); i++) {
                FormatParams fp = (FormatParams) formats.elementAt(i);
                // A fresh position per attempt, since a parse attempt updates the position it is
                // given.
                ParsePosition pp = new ParsePosition(0);
                // This form of parse does not need to consume the whole text, so trailing
                // characters after a parsable date are ignored.
                retVal = fp.format.parse(newText, pp);
                if (retVal != null) {
                    break;
                }
                // Hold onto which ParsePosition error index was the highest
                // matched against the string.
                if (ppfail == null || ppfail.getErrorIndex() < pp.getErrorIndex()) {
                    ppfail = pp;
                    fmtfail = fp;
                    ixfail = i;
                }
            }
            if (retVal == null) {
                String errText = "Date translation failed: \"" + newText + "\".";
                if (verbose) {
                    Logger.LogError(errText);
                    Logger.LogError("Tried " + formats.size() + " different formats.");
                    if (ppfail != null) {
                        int startPos = ppfail.getIndex();
                        int errPos = ppfail.getErrorIndex();
                        Logger.LogError("ParsePosition index:       " + startPos);
                        Logger.LogError("ParsePosition error index: " + errPos);
                        if (startPos != errPos) {
                            Logger.LogError("Parsed string: \"" + newText.substring(startPos, errPos) + "\".");
                        }
                    }
                    if (fmtfail != null) {
                        if (ixfail >= 0) {
                            Logger.LogError("Best match index: " + ixfail);
                        }
                        Logger.LogError(fmtfail.toString());
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Simply class to hold the date information.  Keep trach of
     * everything you know.
     */
    private class FormatParams {
        public DateFormat format;
        public Locale locale;
        public String dateStyle;
        public String timeStyle;
        public String reportToString;

        // Simple methods.
        public FormatParams(DateFormat formatIn) {
            this(formatIn, null, null, null);
        }

        // Full constructor
        public FormatParams(
                DateFormat formatIn, Locale localeIn, String dateStyleIn, String timeStyleIn) {
            format = formatIn;
            locale = localeIn;
            dateStyle = dateStyleIn;
            timeStyle = timeStyleIn;
            reportToString = null;
        }

        public synchronized String toString() {
            // Built once and cached; locale or styles merged later by addFormat do not show up in
            // it.
            if (reportToString == null) {
                reportToString = "DateFormat ( ";
                if (format instanceof SimpleDateFormat) {
                    SimpleDateFormat sdf = (SimpleDateFormat) format;
                    reportToString += nameValueString("pattern", sdf.toPattern());
                }
                if (dateStyle != null) {
                    reportToString += "dateStyle=" + dateStyle + " ";
                }
                if (timeStyle != null) {
                    reportToString += "timeStyle=" + timeStyle + " ";
                }
                if (locale != null) {
                    reportToString +=
                            nameValueString("language", locale.getDisplayLanguage())
                                    + nameValueString("country", locale.getDisplayCountry())
                                    + nameValueString("variant", locale.getDisplayVariant());
                }
                TimeZone tz = format.getTimeZone();
                if (tz != null) {
                    reportToString += nameValueString("tz", tz.getDisplayName());
                }
                if (format.isLenient()) {
                    reportToString += "isLenient ";
                }
                reportToString += ")";
            }
            return reportToString;
        }

        private String nameValueString(String name, String value) {
            String retVal = "";
            if (value != null && value.length() > 0) {
                retVal = name + "=\"" + value + "\" ";
            }
            return retVal;
        }
    }

    /**
     * Simplest to use form.  Simply add the DateFormat to the list
     * of formats.
     */
    public synchronized void addFormat(DateFormat format) {
        addFormat(format, null, null, null);
    }

    /**
     * Simply set the lenient form for all of these and add it to the
     * list.
     */
    public synchronized void addFormat(
            DateFormat format, Locale locale, String dateStyle, String timeStyle) {
        if (format != null) {
            int num = formats.size();
            for (int i = 0; i < num; i++) {
                FormatParams fp = (FormatParams) formats.elementAt(i);
                // Matching is by identity: the same DateFormat instance only fills in fields that
                // are still null, while equal but distinct instances are both added.
                if (fp.format == format) {
                    // Potentially adding more information as duplicates.
                    if (locale != null && fp.locale == null) {
                        fp.locale = locale;
                    }
                    if (dateStyle != null && fp.dateStyle == null) {
                        fp.dateStyle = dateStyle;
                    }
                    if (timeStyle != null && fp.timeStyle == null) {
                        fp.timeStyle = timeStyle;
                    }
                    return;
                }
            }
            FormatParams fp = new FormatParams(format, locale, dateStyle, timeStyle);
            // Sets leniency on the caller's object itself, and only when it is newly added.
            format.setLenient(true);
            formats.add(fp);
            if (out_format == null) {
                this.out_format = format;
            }
        }
    }

    /**
     * Take a set of standard locales and styles and eventually
     * add them onto our list of formats to try out.  This is
     * the most likely place we going to be left with so many
     * possibilities?
     * @param localeString locale to add, as "language[,country[,variant]]".
     */
    public synchronized void addFormats(String localeString) {
        Locale locale = Locale.getDefault();
        // Null or "locale" means the default locale. Otherwise the text is split on its first two
        // commas, so "en,US,X,Y" gives language "en", country "US" and variant "X,Y".
        if (localeString != null && !localeString.equals("locale")) {
            int ixcc = localeString.indexOf(',');
            if (ixcc < 0) {
                locale = new Locale(localeString);
            } else {
                String language = localeString.substring(0, ixcc);
                String country = localeString.substring(ixcc + 1);
                ixcc = country.indexOf(',');
                if (ixcc < 0) {
                    locale = new Locale(language, country);
                } else {
                    String variant = country.substring(ixcc + 1);
                    country = country.substring(0, ixcc);
                    locale = new Locale(language, country, variant);
                }
            }
        }
        // 4 x 4 = 16 formats, with Full date styles first. Full/Full is therefore tried first and
        // becomes the output format, unless a format was added before.
        for (int di = 0; di < Styles.length; di++) {
            for (int ti = 0; ti < Styles.length; ti++) {
                DateFormat fmt = DateFormat.getDateTimeInstance(Styles[di], Styles[ti], locale);
                addFormat(fmt, locale, StyleNames[di], StyleNames[ti]);
            }
        }
    }

    /** Static access and hide static DateConverter availability. */
    public static DateConverter DefaultConverter = null;

    /** Hide static DateConverter availability. */
    public static Object block = new Object();

    /** Easy direct access to translate to a Date. */
    static public Date Decode(String text) {
        // Created lazily on first use of either static method.
        synchronized (block) {
            if (DefaultConverter == null) {
                DefaultConverter = new DateConverter();
            }
        }
        return DefaultConverter.decode(text);
    }

    /** Easy direct access to translate to a String. */
    static public String ToString(Date date) {
        synchronized (block) {
            if (DefaultConverter == null) {
                DefaultConverter = new DateConverter();
            }
        }
        return DefaultConverter.toString(date);
    }

    /** Date and time styles tried for each locale. */
    private static final int[] Styles = {
            DateFormat.FULL,
            DateFormat.LONG,
            DateFormat.MEDIUM,
            DateFormat.SHORT
    };

    /** Names of the entries in Styles. */
    private static final String[] StyleNames = {"Full", "Long", "Medium", "Short"};
}
