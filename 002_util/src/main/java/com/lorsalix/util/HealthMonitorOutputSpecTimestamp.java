/*
 * Produces one timestamp-related health value, chosen by field_name: the current time, the moment
 * this class was initialized, or the milliseconds elapsed since that moment. set_param sends
 * "format" and "time_zone" to their setters and passes every other name to the base class.
 * get_health_field reads field_name, format and time_zone each time it is called. The default
 * formatter is one static object shared by every instance that keeps it, and get_health_field
 * changes that object's time zone on every non-elapsed call.
 */
package com.lorsalix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class HealthMonitorOutputSpecTimestamp extends HealthMonitorOutputSpecBase	{
	public static final String version_string =
		"$Id: HealthMonitorOutputSpecTimestamp.java,v 1.4 2007/11/27 19:28:22 jsample Exp $";

	/**
	 * Shared by all instances that never call set_format, so a setTimeZone call made for one
	 * instance also affects the output of the others.
	 */
	public static final DateFormat DefaultDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

	public static final TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");

	/**
	 * Set once, when the class is initialized; "started" and "elapsed" measure from then, not from
	 * when an instance is built.
	 */
	public static final Date JVMStartDate= new Date();

	public static final String FieldNameNow = "date";
	public static final String FieldNameStarted = "started";
	public static final String FieldNameElapsed = "elapsed";
	
	public static final String DefaultFieldName = FieldNameNow;

	/**
	 * When null, get_health_field returns a raw Date or Long instead of a String.
	 */
	protected DateFormat format = DefaultDateFormat;
	protected TimeZone time_zone = TimeZone.getDefault();

	public HealthMonitorOutputSpecTimestamp()	{
		super(DefaultFieldName);
	}
	/**
	 * Starts with the "date" field and the default format, then applies args through the inherited
	 * set_params.
	 */
	public HealthMonitorOutputSpecTimestamp(Map args)	{
		this();
		set_params(args);
	}

	/**
	 * Parameter names match case-sensitively here, while field names in get_health_field match
	 * ignoring case.
	 */
	public void set_param(String name, Object value)	{
		if (name.equals("format"))	{
			set_format(value);
		} else if (name.equals("time_zone"))	{
			set_time_zone(value);
		} else	{
			super.set_param(name, value);
		}
	}

	/**
	 * Reports only the format, not the time zone; a SimpleDateFormat shows its pattern, for
	 * example format="yyyy/MM/dd HH:mm:ss z".
	 */
	public String get_params()	{
		String ret_val = super.get_params();
		if (format != null)	{
			if (format instanceof SimpleDateFormat)	{
				ret_val += " format=\"" + ((SimpleDateFormat) format).toPattern() + "\"";
			} else	{
				ret_val += " format=\"" + format + "\"";
			}
		}
		return ret_val;
	}

	/**
	 * Any value that is not a DateFormat is used as a pattern through toString; a null value
	 * throws NullPointerException and a bad pattern throws IllegalArgumentException.
	 */
	public void set_format(Object value)	{
		if (value instanceof DateFormat)	{
			format = (DateFormat) value;
		} else	{
			format = new SimpleDateFormat(value.toString());
		}
	}

	/**
	 * TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a mistyped zone falls
	 * back to GMT without an error.
	 */
	public void set_time_zone(Object value)	{
		if (value instanceof TimeZone)	{
			time_zone = (TimeZone) value;
		} else	{
			time_zone = TimeZone.getTimeZone(value.toString());
		}
	}

	public Object get_health_field()	{
		Object ret_val = null;

		// With the default format, elapsed is a Long in milliseconds; with any other format the
		// uptime is treated as a Date in UTC, so 90000 ms with "HH:mm:ss" gives "00:01:30".
		if (FieldNameElapsed.equalsIgnoreCase(field_name))	{
			long uptime = System.currentTimeMillis() - JVMStartDate.getTime();
			// This compares references, so a separately built format with the same pattern still
			// counts as custom.
			if ((format != null) && (format != DefaultDateFormat))	{
				// time stamp formats won't show up for this, for example,
				// because they give dates involving months, days, etc, rather
				// than units appropriate to times, like minutes, hours...
				format.setTimeZone(UTCTimeZone);
				ret_val = format.format(new Date(uptime));
			} else	{
				ret_val = new Long(uptime);
			}
		} else	{
			Date timestamp = null;
			if (FieldNameStarted.equalsIgnoreCase(field_name))	{
				timestamp = JVMStartDate;
			} else	{
				// An unknown field name logs a warning and then reports the current time.
				timestamp = new Date();
				if (!FieldNameNow.equalsIgnoreCase(field_name))	{
					logWarning("Unknown timestamp field: \"" + field_name + "\" - using default.");
				}
			}
			if (format != null)	{
				// time_zone applies only to "date" and "started"; elapsed forces UTC so that zero
				// uptime shows as midnight.
				if (time_zone != null)	{
					format.setTimeZone(time_zone);
				}
				ret_val = format.format(timestamp);
			} else	{
				ret_val = timestamp;
			}
		}

		return ret_val;
	}
}
