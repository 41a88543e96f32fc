package com.lorsalix.util;

import java.util.Map;

/**
A HealthMonitorOutputSpec that collects thread field values.
*/
public class HealthMonitorOutputSpecThreads
extends HealthMonitorOutputSpecBase
{
    /** Class version string. */
    public static final String version_string = "$Id: HealthMonitorOutputSpecThreads.java,v 1.6 2007/11/27 19:28:22 maintainer Exp $";

    /** Field name for Utilities.ThreadCount(); */
    public static final String FieldNameCount = "count";

    /**
    Field name for a field or method in an instance of com.lorsalix.util.LoggerThread.
    */
    public static final String FieldNameLoggerField = "logger";

    /**
    Default field name for a field or method in an instance of com.lorsalix.util.LoggerThread.
    */
    public static final String DefaultLoggerFieldName = "started";

    /** Default field name. */
    public static final String DefaultFieldName = FieldNameCount;



    /** Thread parameters. */
    protected String group = null;

    /** Thread parameters. */
    protected String regexp = null;

    /** Logger class. */
    protected Class logger_class = LoggerThread.class;

    /** Logger field or method. */
    protected Object logger_field = DefaultLoggerFieldName;



    /** Default constructor. */
    public HealthMonitorOutputSpecThreads() {
        // Defaults to the "count" field.
        super(DefaultFieldName);
    }

    /** Constructor from parameters. */
    public HealthMonitorOutputSpecThreads(Map args) {
        this();
        set_params(args);
    }



    /**
    "group" thread group selector.
    "regexp" regular expression.
    "logger_class" a class (or class alias) for a LoggerThread.
    "logger_field" a field or method that identifies the data.
    */
    public void set_param(String name, Object value) {
        if (name.equals("group")) {
            group = (value == null) ? null : value.toString();
        } else if (name.equals("logger_class")) {
            set_logger_class(value);
        } else if (name.equals("logger_field")) {
            // Stored as given, so it may be a non-string. The label shows it through its toString.
            logger_field = value;
        } else if (name.equals("regexp")) {
            regexp = (value == null) ? null : value.toString();
        } else {
            super.set_param(name, value);
        }
    }

    /**
    Returns a human-readable representation of the parameters.
    */
    public String get_params() {
        String ret_val = super.get_params();
        if (group != null) {
            ret_val = ret_val + " group=\"" + group + "\"";
        }
        if (logger_class != null) {
            ret_val = ret_val + " logger_class=" + logger_class.getName();
        }
        if (logger_field != null) {
            ret_val = ret_val + " logger_field=" + logger_field;
        }
        if (regexp != null) {
            ret_val = ret_val + " regexp=\"" + regexp + "\"";
        }
        return ret_val;
    }

    /**
    Sets the logger class from either a class or an alias.
    */
    public void set_logger_class(Object value) {
        Class candidate = null;
        if (value instanceof Class) {
            candidate = (Class) value;
        } else {
            // A null value throws NullPointerException here.
            candidate = HealthMonitor.ClassFromMap(value.toString());
            if (candidate == null) {
                logWarning("Unknown class or class alias: " + value);
            }
        }
        // An unknown alias resets the class to LoggerThread. A known class that does not extend
        // LoggerThread leaves the previous class unchanged.
        if (candidate == null) {
            logger_class = LoggerThread.class;
        } else if (LoggerThread.class.isAssignableFrom(candidate)) {
            logger_class = candidate;
        } else {
            logWarning("Class does not extend LoggerThread: " +
                candidate.getName());
        }
    }



    /**
    Returns the label to use for this output value.
    */
    public String get_health_field_label() {
        String ret_val = field_label;
        if (ret_val == null) {
            // Built from the parameters when no label is set. For example, group "main" with field
            // "count" gives "thread group=main count", and the default logger field gives "thread
            // started".
            ret_val = "thread ";
            if (group != null) {
                ret_val = ret_val + "group=" + group + " ";
            }
            if (regexp != null) {
                ret_val = ret_val + "regexp=\"" + regexp + "\" ";
            }
            if (FieldNameLoggerField.equalsIgnoreCase(field_name)) {
                // The class is named only when it differs from the default.
                if (logger_class != LoggerThread.class) {
                    ret_val = ret_val + "class=" + logger_class.getName() + " ";
                }
                ret_val = ret_val + logger_field;
            } else {
                ret_val = ret_val + field_name;
            }
        }
        return ret_val;
    }

    /**
    Returns the current value for this output object.
    */
    public Object get_health_field() {
        Object ret_val = empty_status;
        if (field_name.equalsIgnoreCase(FieldNameCount)) {
            ret_val = new Integer(Utilities.ThreadCount(group, regexp));
        } else if (field_name.equalsIgnoreCase(FieldNameLoggerField)) {
            ret_val = LoggerThread.GetField(group, regexp, logger_class,
                logger_field);
            // A null result shows the configured placeholder instead.
            if (ret_val == null) ret_val = empty_status;
        } else {
            logWarning("Unknown health monitor field: " + field_name);
        }
        return ret_val;
    }
}
