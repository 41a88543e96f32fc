package com.lorsalix.util;

/**
* Allows an object instantiated by ObjectParams to change its 
* behaviour given the intentions of the creator;
**/
public abstract interface ObjectParamCtrl {
    final String version_string =
        "$Id: ObjectParamCtrl.java,v 1.4 2007/04/27 16:15:53 rroe Exp $";

    /**
     * Called through ObjectParsing.SetParams when ObjectParser finds no usable one-argument
     * constructor.
     */
    public abstract void set_param(String name, Object value)
            throws Exception
    ;
}
