/*
 * Stand-in for com.horstmann.format.Format, outside code that no registry serves.
 * A small working replacement holding only the members this project calls: a printf-style
 * format of one conversion (flags, width, precision, d i o x X c e E f g G s) with text
 * around it, applied to one value. The work is handed to java.util.Formatter.
 */
package com.horstmann.format;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Format
{
    private static final Pattern SPEC = Pattern.compile("%([-+ 0#,]*)(\\d*)(?:\\.(\\d+))?([diouxXcCeEfgGsS])");

    private final String prefix;
    private final String suffix;
    private final String flags;
    private final String width;
    private final String precision;
    private final char conversion;

    /** @param fmt a format such as "%7.2f" or "id=%05d;" with one conversion */
    public Format(String fmt)
    {
        Matcher m = SPEC.matcher(fmt);
        if (!m.find())
            throw new IllegalArgumentException("no conversion in format: " + fmt);
        prefix = fmt.substring(0, m.start()).replace("%%", "%");
        suffix = fmt.substring(m.end()).replace("%%", "%");
        flags = m.group(1);
        width = m.group(2);
        precision = m.group(3);
        conversion = m.group(4).charAt(0);
    }

    private String apply(char conv, boolean withPrecision, Object value)
    {
        String spec = "%" + flags + width + (withPrecision && precision != null ? "." + precision : "") + conv;
        return prefix + String.format(Locale.US, spec, value) + suffix;
    }

    public String format(long value)
    {
        switch (conversion) {
          case 'd': case 'i': case 'u': return apply('d', false, value);
          case 'o': case 'x': case 'X': return apply(conversion, false, value);
          case 'c': case 'C': return apply('c', false, (char)value);
          case 's': case 'S': return apply('s', true, Long.toString(value));
          default:            return format((double)value);
        }
    }

    public String format(double value)
    {
        switch (conversion) {
          case 'e': case 'E': case 'f': case 'g': case 'G': return apply(conversion, true, value);
          case 's': case 'S': return apply('s', true, Double.toString(value));
          default:            return format((long)value);
        }
    }

    public String format(String value)
    {
        if (conversion == 's' || conversion == 'S')
            return apply('s', true, value);
        if (conversion == 'c' || conversion == 'C')
            return apply('c', false, value.length() > 0 ? value.charAt(0) : ' ');
        try {
            return format(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return format(Double.parseDouble(value.trim()));
        }
    }
}
