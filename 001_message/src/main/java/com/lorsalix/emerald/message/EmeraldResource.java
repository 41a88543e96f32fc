/*
 * Keeps a map of application values under arbitrary object keys, inherited logging aside; reads
 * and writes both lock the map so threads sharing one resource see each other's updates.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.util.HashMap;
import java.util.Map;

/** Emerald Application Resource */
public class EmeraldResource
extends Logger
{
public static final String version_string =
	"$Id: EmeraldResource.java,v 2.4 2007/02/08 22:10:45 jdoe Exp $";

/**
 * A missing key and a key stored with a null value both read back as null from get_app_data.
 */
protected Map application_data = new HashMap();

public Object get_app_data(Object key) {
	synchronized (application_data) {
		return application_data.get(key);
	}
}
public void set_app_data(Object key,Object value) {
	synchronized (application_data) {
		application_data.put(key, value);
	}
}

}
