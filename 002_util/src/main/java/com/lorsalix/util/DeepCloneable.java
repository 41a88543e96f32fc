package com.lorsalix.util;

import java.util.Map;

/**
 * Implementations may throw any Exception, so callers must handle Exception.
 */
public interface
DeepCloneable {

    /*** version string for this interface ***/
    public static final String version_string =
    "$Id: DeepCloneable.java,v 1.6 2007/04/27 16:15:50 tbaker Exp $";


    /*** primary interface method ***/
    public Object deep_clone(Map object_map)
    throws Exception;
}
