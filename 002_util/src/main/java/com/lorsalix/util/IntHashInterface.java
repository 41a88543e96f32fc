package com.lorsalix.util;

/**
* Interface for 32-bit hash code generator classes, the twin of LongHashInterface.
 *
**/
public interface IntHashInterface
{
    /**
    * Function which generates a magic cookie given a seed value.
    * @param nSeed a seed value
    * @return the value of the generated magic cookie
    **/
    public int hashCode(int nSeed);

}
