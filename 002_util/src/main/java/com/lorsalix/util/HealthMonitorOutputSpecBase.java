package com.lorsalix.util;

import java.util.Map;

/**
 * Base for health elements. It holds the field name, an optional label, and empty_status, which
 * HealthMonitor substitutes when get_health_field throws.
 */
public abstract class HealthMonitorOutputSpecBase
extends Logger
implements HealthMonitorOutputSpec, ObjectParamCtrl
{
    /** Class version string. */
    public static final String version_string = "$Id: HealthMonitorOutputSpecBase.java,v 1.5 2007/11/27 19:28:22 maintainer Exp $";

    /** Status to use if a piece of data is not available. */
    protected Object empty_status = null;

    /** Name of the information field. */
    protected String field_name;

    /** Label to use for the information field. */
    protected String field_label;



    /** Constructor with a default health field name. */
    protected HealthMonitorOutputSpecBase(String default_name) {
        this(default_name, null);
    }

    /** Constructor with a default health field name and label. */
    protected HealthMonitorOutputSpecBase(String default_name, String default_label) {
        this.field_name = default_name;
        // A null label makes get_health_field_label fall back to the name.
        this.field_label = default_label;
    }



    /**
    Extends ObjectParsing.SetParams(params, this)
    */
    public void set_params(Map params) {
        if (params != null) ObjectParsing.SetParams(params, this);
    }

    /**
    "empty" (empty_status)
    "label" (label) is an optional user-friendly label
    "name" (field_name)
    */
    public void set_param(String name, Object value) {
        if (name.equals("empty")) {
            // Stored unconverted, so the placeholder keeps whatever type the parameter parser
            // produced.
            empty_status = value;
        } else if (name.equals("label")) {
            field_label = (value == null) ? null : value.toString();
        } else if (name.equals("name")) {
            // Unlike "label", a null value here throws NullPointerException.
            field_name = value.toString();
        } else
            LogError(this, "Unrecognized parameter: " + name +
                " value: " + value);
    }

    /**
    Returns a human-readable representation. The format is:
    (class_name)(name=(field_name) empty=(empty_status))
    */
    public String toString() {
        return (getClass().getName() + "(" + get_params() + ")");
    }

    /**
    Returns the parameter list string for toString().
    */
    public String get_params() {
        // empty and label appear only when non-null, as in "name=total empty=0".
        String ret_val = "name=" + field_name;
        if (empty_status != null) ret_val += " empty=" + empty_status;
        if (field_label != null) {
            ret_val = ret_val + " label=\"" + field_label + "\"";
        }
        return ret_val;
    }



    /**
    Returns the name to use for this output value.
    */
    public String get_health_field_name() {
        return field_name;
    }

    /**
    Returns the label to use for this output value, falling back to the name.
    */
    public String get_health_field_label() {
        String ret_val = field_label;
        if (ret_val == null) ret_val = field_name;
        return ret_val;
    }

    /**
    Returns the current value for this output object.
    */
    public abstract Object get_health_field();
}
