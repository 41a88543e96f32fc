package com.lorsalix.util;

/**
* Interface for hash code generator classes.  These classes provide a unique magic cookie function.
 *
**/
public interface LongHashInterface
{
    /** A string representing this class */
    static final String version_string = "$Id:";

    /**
    * Function which generates a magic cookie given a seed value.
    * @param nSeed a seed value
    * @return the value of the generated magic cookie
    **/
    public long hashCode(long nSeed);

}
