package com.lorsalix.util;

/**
* Marker interface of classes that may stand in where a certificate is expected.
 *
**/
public interface DummyCertificate
{
}
