/*
 * Declares nothing but a version string; all other members come from ObjectParamCtrl.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ObjectParamCtrl;

public interface EmeraldParamCtrl
	extends ObjectParamCtrl {

	public static final String version_string = "$Id: EmeraldParamCtrl.java,v 2.2 2007/02/08 21:53:36 jdoe Exp $";
}
