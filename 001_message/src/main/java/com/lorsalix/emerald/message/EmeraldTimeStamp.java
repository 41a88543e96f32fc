package com.lorsalix.emerald.message;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A message timestamp: a Date in milliseconds that prints, and parses back, as
 * "yyyy-MM-dd HH:mm:ss.SSS Z" in the default time zone (see SetDefaultTimeZone).
 */
public class EmeraldTimeStamp extends Date {
  private static final long serialVersionUID = -4064431283655913412L;

  public static final String Format = "yyyy-MM-dd HH:mm:ss.SSS Z";

  private static TimeZone DefaultTimeZone = TimeZone.getDefault();

  public EmeraldTimeStamp(long millis) {
    super(millis);
  }

  /** Sets the time zone timestamps print in, e.g. "UTC" or "America/New_York". */
  public static synchronized void SetDefaultTimeZone(String zone) {
    DefaultTimeZone = TimeZone.getTimeZone(zone);
  }

  private static synchronized DateFormat Formatter() {
    DateFormat fmt = new SimpleDateFormat(Format, Locale.US);
    fmt.setTimeZone(DefaultTimeZone);
    return fmt;
  }

  public String toString() {
    return Formatter().format(this);
  }

  /**
   * A timestamp from a timestamp, a Date, a Number of milliseconds, or a String in this class's
   * toString form or of milliseconds; null when the value gives none.
   */
  public static EmeraldTimeStamp Convert(Object value) {
    if (value instanceof EmeraldTimeStamp)
      return (EmeraldTimeStamp) value;
    if (value instanceof Date)
      return new EmeraldTimeStamp(((Date) value).getTime());
    if (value instanceof Number)
      return new EmeraldTimeStamp(((Number) value).longValue());
    if (value == null)
      return null;
    String text = value.toString().trim();
    try {
      return new EmeraldTimeStamp(Formatter().parse(text).getTime());
    } catch (ParseException e) {
      try {
        return new EmeraldTimeStamp(Long.parseLong(text));
      } catch (NumberFormatException nfe) {
        return null;
      }
    }
  }
}
