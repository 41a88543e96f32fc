package com.lorsalix.emerald.message;

/** 
 *
 *  An EmeraldTemplate  object is a special message class for representing
 *  Emerald fields
 */

public class EmeraldTemplate extends EmeraldMessage {



    public static final String version_string =
	"$Id: EmeraldTemplate.java,v 2.1 2007/02/08 21:53:37 jdoe Exp $";


	/**
	 * Number of fields added so far, which is also the next free slot.
	 */
	private int lastDef = 0;

    /** 
     *  Create a template needing numFields elements
     */
    public EmeraldTemplate(int numFields) {
		super(numFields);
	}


    /** 
     *  Add an EmeraldMessageField to this template
     */
    synchronized
    public void addEMF (String keyName, byte fType) throws EmeraldException {
		// Fields fill the slots in call order.
		fields[next_index()] = new EmeraldMessageField (keyName, fType);
	}

    /** 
     *  Add an EmeraldMessageField to this template
     */
    synchronized
    public void addEMF (String keyName, byte fType, Object value)
    	throws EmeraldException {
		fields[next_index()] = new EmeraldMessageField (keyName, fType, value);
	}


    /** 
     *  Signal end of definition (throws an exception if not all fields
     *  were supplied)
     */
    synchronized
    public void done() throws EmeraldException {
		// Exactly fields.length additions are required.
		if (lastDef != fields.length) {
		  throw new EmeraldExceptionIndexError(
			  "Template not complete: " + lastDef + " out of " + fields.length + " supplied");
		}
	}

	/**
	 * Throws once every slot is filled, so an extra addEMF fails before writing anything.
	 */
	private synchronized int next_index () throws EmeraldException {
	// maintain a current template definition index
	if (lastDef >= fields.length) {
      throw new EmeraldExceptionIndexError( "Template index exceeds capacity: " + fields.length);
    }
    return lastDef++;
	}

}
