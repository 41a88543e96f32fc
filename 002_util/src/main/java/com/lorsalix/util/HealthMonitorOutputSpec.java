package com.lorsalix.util;

/**
A HealthMonitorOutputSpec represents a specific piece of data which should
be recorded in a HealthMonitor and the HealthMonitor implementation should
treat it as an opaque entity.
*/
public interface HealthMonitorOutputSpec {
    /** Class version string. */
    public static final String version_string = "$Id: HealthMonitorOutputSpec.java,v 1.3 2007/04/27 16:15:51 maintainer Exp $";

    /**
    Returns the name to use for this output value.
    */
    public String get_health_field_name();

    /**
    Returns the label to use for this output value.
    */
    public String get_health_field_label();

    /**
    Returns the current value for this output object.
    */
    public Object get_health_field();
}
