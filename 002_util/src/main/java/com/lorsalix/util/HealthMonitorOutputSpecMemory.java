package com.lorsalix.util;

import java.util.Map;

/**
A HealthMonitorOutputSpec that collects memory field values.
*/
public class HealthMonitorOutputSpecMemory
extends HealthMonitorOutputSpecBase
{
    /** Class version string. */
    public static final String version_string = "$Id: HealthMonitorOutputSpecMemory.java,v 1.5 2007/11/27 19:28:22 maintainer Exp $";

    /** Field name for JVMActualMemory(). */
    public static final String FieldNameActual = "actual";

    /** Field name for JVMFreeMemory(false, false). */
    public static final String FieldNameFree = "free";

    /** Field name for JVMMaxMemory(). */
    public static final String FieldNameMaximum = "maximum";

    /** Field name for the JVMTotalMemory(). */
    public static final String FieldNameTotal = "total";

    /** Default field name. */
    public static final String DefaultFieldName = FieldNameActual;



    /** Default constructor. */
    public HealthMonitorOutputSpecMemory() {
        // Defaults to the "actual" field.
        super(DefaultFieldName);
    }

    /** Constructor from parameters. */
    public HealthMonitorOutputSpecMemory(Map args) {
        this();
        set_params(args);
    }



    /**
    Returns the current value for this output object.
    */
    public Object get_health_field() {
        Object ret_val = empty_status;
        // Matching ignores case, so the default spec's "Memory(name=Total)" selects "total". An
        // unknown name logs a warning on every call and yields empty_status.
        if (field_name.equalsIgnoreCase(FieldNameActual)) {
            ret_val = new Long(Utilities.JVMActualMemory());
        } else if (field_name.equalsIgnoreCase(FieldNameFree)) {
            ret_val = new Long(Utilities.JVMFreeMemory(false, false));
        } else if (field_name.equalsIgnoreCase(FieldNameMaximum)) {
            ret_val = new Long(Utilities.JVMMaxMemory());
        } else if (field_name.equalsIgnoreCase(FieldNameTotal)) {
            ret_val = new Long(Utilities.JVMTotalMemory());
        } else {
            logWarning("Unknown health monitor field: " + field_name);
        }
        return ret_val;
    }
}
