package com.lorsalix.emerald.message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/** EMERALD Alert reporting interface. 
 *  Use this interface for Alert reporting.
 */
public class EmeraldReport extends EmeraldInterface
        implements EmeraldAlertFields, EmeraldMessageFieldTypes {

        public static final String version_string = "$Id: EmeraldReport.java,v 2.5 2008/09/16 22:14:08 devuser Exp $";

        /** list of dynamic signature field specifications 
         *  Format of dynamicSigList:
         *  - each entry is an EmeraldMessageField
         *  - entry.value is EmeraldMessageField[]
         *  EmeraldMessageField[].[..]:
         *  - [0]: name: class
         *    type: int
         *  - [1]: name: signature
         *    type: long
         *  - [2]: name: description
         *    type: string
         *  - [3]: name: shortname
         *    type: string
         *  - [4]: name: code_name
         *    type: string
         *  - [5]: name: observer_location
         *    type: string
         *  - [6]: name: observer_name
         *    type: string
         *  - [7]: name: observer_start
         *    type: timestamp
         *  - [8]: name: observer_ID
         *    type: long
         */
        protected Vector dynamicSigList = new Vector();

        /** Default alert reporting port */
        static public final int DefaultAlertPort = 31415;

        /**
         * Set once in _addAlertTemplates and never changed afterwards in this class.
         */
        private Long observer_id;
        private EmeraldTimeStamp observer_start;
        private EmeraldIPAddr observer_address;
        private String observer_location;

        /** Create an EMERALD Report interface */
        public EmeraldReport() {
                // A null time server is passed on unchanged to the superclass.
                this("EmeraldReport",null);
        }

        /** Create an EMERALD Report interface */
        public EmeraldReport(String interfaceName) {
                this(interfaceName,null);
        }
        
        /** Create an EMERALD Report interface */
        public EmeraldReport(String interfaceName, EmeraldTimeServer timeServer) {
                // The superclass must be set up first, because template registration uses its
                // registry and clock.
                super(interfaceName, timeServer);
                
                this._addAlertTemplates();
        }

        /** Add a connection to an EMERALD Alert Processor
         *  Allows sending of alert data to this host on the
         *  default alert port (31415).
         *  @param serverName name of the server host 
         *         to which alerts should be sent.
         */
        synchronized public void addConnection(String serverName)
            throws EmeraldException {
                // Sends to the default alert port 31415.
                this.addConnection(serverName, DefaultAlertPort);
        }

        /** Is the given signature a dynamic signature?
         *  Implementation note: is bit 31 (0x80000000) set? 
         */
        public static boolean IsDynamicSignature(long signature) {
                // The L suffix matters here. An int literal 0x80000000 is negative and would
                // sign-extend to 0xFFFFFFFF80000000, which would make the test also require the
                // upper 32 bits. With a long mask only bit 31 is tested: 0x80000001 is dynamic and
                // 0x7FFFFFFF is not.
                final long DynamicSignatureMask = 0x80000000L;
                return ((signature & DynamicSignatureMask) ==
                                DynamicSignatureMask);
        }

        /** Register a signature that is based on this Observer's 
         *  internal state.
         *  @param incidentSig Signature code for the dynamic signature.
         *                     This must be a dynamic signature.
         *                     See the <code>IsDynamicSignature</code>
         *                     method.
         *  @param observerName name of the observer reporting this event
         *  @param incidentClass classification (int) of the incident
	 *		   associated with the dynamic signature
         *  @param longName the long/code name for the dynamic signature
         *	description: the description of the incident signature
	 *  @param shortName the short name for the dynamic signature
         *  @throws EmeraldException if sigCode is not a dynamic signature.
         */
        synchronized public void registerDynamicSignature(long incidentSig, 
        			String observerName,
                                int incidentClass,
                                String longName,
                                String shortName,
                                String description)
            throws EmeraldException {

                // Only values with bit 31 set can be registered. Any other value throws before the
                // list is touched.
                if ( !IsDynamicSignature(incidentSig) ) {
                        throw new EmeraldException(
                            "EMERALD exception: " +
                            "Attempt to register non-dynamic signature: " +
                            incidentSig);
                }

                // check to see if the is an entry with the same signature
                EmeraldMessageField emf = this.findDynSigEntry(incidentSig, observerName);
                // Entries are keyed by both signature and observer name. Registering the same pair
                // again replaces the old entry, and the new one goes to the end of the list.
                if ( emf != null ) {
                        dynamicSigList.remove(emf);
                }
                // The observer location, start time and ID are copied into the entry from this
                // instance's fields when it is registered.
                emf = this.makeDynSigEntry(new Integer(incidentClass),
                                new Long(incidentSig),
                                description,
                                shortName,
                                longName,
                                observerName);
                dynamicSigList.add(emf);
        }

        /** Modify a field in a previously-registered Dynamic Signature.
	 *  The list of previously-registered Dynamic Signatures is
	 *  maintained internally by the EmeraldReport class.  Any
	 *  individual dynamic signature can be modified via this function.
	 *  @param signature signature code of the dynamic signature
	 *         to modify.
	 *  @param observerName name of the OBSERVER that owns the
	 *         dynamic signature.
	 *  @return true if a dynamic signature was located and modified;
	 *          false otherwise.
	 */
         synchronized public boolean modifyRegsiteredDynamicSig(long signature,
         			String observerName,
				String subfieldName, Object fieldValue)
         	throws EmeraldException {
         	
         	boolean retVal = false;
         	// Returns false when no entry matches signature and observerName, or when
         	// setDynamicSig rejects the change. The entry is changed in place inside
         	// dynamicSigList.
         	EmeraldMessageField emf = this.findDynSigEntry(signature, 
         								observerName);
         	if ( emf != null ) {
         		retVal = this.setDynamicSig(emf, 
					subfieldName, fieldValue);
       		}
            return retVal;
	}
		
        /**
         * Create an Alert message for the given dynamic signature.
         * Only dynamic signatures corresponding to previously-registered
         * dynamic signatures are accepted by this method.  Only valid alert 
         * thread IDs are accepted by this method.
         * @param threadID Thread ID to use for the EMERALD Alert message.
         *        This must be a positive long value.
         *        Trying to generate a report with threadID &lt;= zero
         *        (ie, zero or negative value) will result in an 
         *        EmeraldException.
         * @param incidentSig Dynamic signature for which the alert should
         *        be generated.  This must also correspond to a preregistered
         *        dynamic signature (see the registerDynamicSignature method).
         * @param observerName name of the observer reporting this event
         * @return an EmeraldMessage that corresponds to an alert for 
         *         the dynamic signature specified by the signature,
         *         or null if no such dynamic signature is registered.
         */
        synchronized public EmeraldMessage getAlertMessage(long threadID,
        			 long incidentSig,
                                String observerName)
                throws EmeraldException {

                // The signature lookup comes before the threadID check, so an unregistered
                // signature returns null even when threadID is zero or negative.
                EmeraldMessageField dyn_emf = this.findDynSigEntry(incidentSig,
                								observerName);
                // return null if unable to locate corresponding dynamic signature
                if ( dyn_emf == null )
                        return null;

                // Zero and negative thread IDs are rejected, but only once the signature has been
                // found.
                if ( threadID <= 0 ) {
                        throw new EmeraldException(
                            "Invalid threadID: " + 
                            threadID + 
                            ", must have positive value.");
                }
                
                EmeraldMessage message = this.getAlertMessage();
                if ( message != null ) {
                        Long longTID = new Long(threadID);

                        // get the class from the input dynSig EMF;
                        Object classValue =
                            dyn_emf.getSubFieldValue("class");

                        // The signature is taken from the argument, not the entry. The lookup
                        // already required the two to be equal.
                        Object sigValue = new Long(incidentSig);

                        Object description = dyn_emf.getSubFieldValue("description");

                        message.setField("alert_thread_ID",longTID);
                        // Class and description come from the registered entry, so changes made
                        // through modifyRegsiteredDynamicSig show up in later alerts.
                        message.setField("incident_class",classValue);
                        message.setField("incident_signature", sigValue);
                        message.setField("incident_description",description);
                        message.setField("observer_name", observerName);

                        // The list carries only the one registered entry that matched, not the
                        // whole dynamicSigList.
                        EmeraldMessageField[] dSigList = new EmeraldMessageField[1];
                        dSigList[0] = dyn_emf;
                        message.setField("dynamic_sig_list",dSigList);
                }
                return message;
        }

        /**
         * Add the local (observer) source IP address to the source IP address
         * array of the received message.
         * Make sure that the message was set up by EmeraldReport (i.e., it
         * has field source_IParray of the IP address type).  If so, then
         * add an EmeraldIPAddr object representing the local Observer's IP 
         * address to the list of source addresses.
         * @param message EMERALD message associated with the EMERALD alert
         *        (e.g., typically set up by getAlertMessage).  
         * @return true if the Observer's address was added, false otherwise.
         */
        synchronized public boolean addSourceLocal(EmeraldMessage message) {
                return addIPFieldLocal(message, "source_IParray");
        }

        /**
         * Add the local (observer) target IP address to the target IP address
         * array of the received message.
         * Make sure that the message was set up by EmeraldReport (i.e., it
         * has field target_IParray of the IP address type).  If so, then
         * add an EmeraldIPAddr object representing the local Observer's IP 
         * address to the list of target addresses.
         * @param message EMERALD message associated with the EMERALD alert
         *        (e.g., typically set up by getAlertMessage).  
         * @return true if the Observer's address was added, false otherwise.
         */
        synchronized public boolean addTargetLocal(EmeraldMessage message) {
                return addIPFieldLocal(message, "target_IParray");
        }

        public synchronized boolean addIPFieldLocal(EmeraldMessage message,
                        String fieldName) {

                boolean retVal = false;
                // observer_address is null when the local address could not be resolved in the
                // constructor. In that case this always returns false and message is not read.
                if ( this.observer_address != null ) {
                        EmeraldMessageField emf = message.findField(fieldName);
                        // Type 22 is the IP-address array type that the 602 template gives
                        // source_IParray and target_IParray. A missing field or a field of another
                        // type returns false.
                        if ( emf != null && emf.fType == eTypeIPAddrArray ) {
                                try {
                                        emf.addFieldElement(this.observer_address);
                                        retVal = true;
                                } catch ( Throwable t ) {
                                        this.logError(t);
                                }
                        }
                }
                return retVal;
        }

        /**
         * Create a generic Alert message (message type 602) with the
         * alert start and generation times set to the current time.
         * Note that this alert does <i>not</i> contain any dynamic signatures.
         * If you need to report observer-specific dynamic signatures, then use the
         * method getAlertMessage(long,long,String).
         */
        synchronized public EmeraldMessage getAlertMessage()
            throws EmeraldException {
                EmeraldMessage message = getMessage(602L, -1);
                if ( message != null ) {
                        // One timestamp is read and used for both fields, so alert_start and
                        // alert_gen_time are exactly equal.
                        EmeraldTimeStamp curTime = this.getCurrentTime();
                        message.setField("alert_start",curTime);
                        message.setField("alert_gen_time",curTime);
                }
                return message;
        }

        /**
         * Set a field in the alert template, so that it applies to
         * all alerts.  This is useful if you are
         * reporting a host-centric Alert (for example) and all
         * messages sent by your observer originate from or are
         * destined to one host.
         */
        synchronized public boolean setAlertTemplateField(String assignName,
                        Object value)
            throws EmeraldException {
                // This changes only the 602 alert template. Messages 700 and 200306 are not
                // affected.
                return setTemplateField(602L, -1,
                                assignName, eTypeUnknown, value);
        }

        /** Set a dynamic signature field. 
	 *  Sets the first entry in the dynamic signature list.
	 *  Equivalent to setDynamicSig(message,0,sigName,value);
         *  @param message EMERALD message containing the dynamic signature
         *         list
         *  @param sigName name of the field to set.  The possible values
         *         are "class", "signature", "shortname", "description",
         *         "code_name", "observer_location", "observer_name", 
         *         "observer_start", and "observer_ID".
         *  @param value value to assign to the field sigName.
         *  @return true if value was assigned; false otherwise
         */
        synchronized public boolean setDynamicSig(EmeraldMessage message,
                           String sigName,
                           Object value)
            throws EmeraldException {
            	// Shortcut for index 0, with the same rules as the indexed overload. That includes
            	// creating the first entry when the list is null.
            	return this.setDynamicSig(message,0,sigName,value); 
            }
            
        /**
         * Set a dynamic signature field.
	 *  @param message EMERALD message containing the dynamic signature
         *         list
         *  @param index index into the dynamic signature list for
	 *         the field to set (0 denotes the first entry).
         *  @param sigName name of the field to set.  The possible values
         *         are "class", "signature", "shortname", "description",
         *         "code_name", "observer_location", "observer_name", 
         *         "observer_start", and "observer_ID".
         *  @param value value to assign to the field sigName.
         *  @return true if value was assigned; false otherwise.
	 *  If the index is out-of-bounds then the return value will be false.      
	 *  <P>NOTE: if index = 0 and the existing dynamic signature list
	 *  is null, a default 0th-entry entry is added automatically.
         */
        synchronized public boolean setDynamicSig(EmeraldMessage message,
                           int index,
                           String sigName,
                           Object value) 
            throws EmeraldException {
            	
            boolean retVal = false;
            EmeraldMessageField emf = message.findField("dynamic_sig_list");
            // Requires the message to have a dynamic_sig_list of type 12. This is true of 602
            // messages built from the 102-field template, but not the 97-field one. A negative
            // index returns false.
            if ( index >= 0 && emf != null && emf.fType == eTypeFieldArray ) {
            	
            	// A null list can only be started at index 0. That creates a Vector holding one
            	// new "dynamic_sig" entry. For any other index with a null list, the method
            	// returns false.
            	if ( emf.value == null ) {
            		// add an entry if index == 0
            		if ( index == 0 ) {
            			Vector emf_vector = new Vector();
            			emf.value = emf_vector;
            			// note: _newEMFA call invoked so that name
            			// is properly assigned.
            			EmeraldMessageField sub_field = 
            				_newEMFA("dynamic_sig",null); 
            			emf_vector.add(sub_field);
            			retVal = this.setDynamicSig(sub_field,sigName,value);
            		}
            	} else {
	            	// The list may be an array, as set by getAlertMessage, or a Vector, as set
	            	// above.
	            	Object curVal = emf.value;
	            	if ( curVal instanceof EmeraldMessageField[] ) {
	            		EmeraldMessageField[] emf_array = 
					(EmeraldMessageField[]) curVal;
				// Existing arrays and Vectors are never extended here. An index at or past the end
				// returns false.
				if ( index < emf_array.length ) {
					retVal = this.setDynamicSig(emf_array[index], 
								sigName, value);
	            		}
	            	} else if ( curVal instanceof Vector ) {
	            		Vector emf_vector = (Vector) curVal;
	            		if ( index < emf_vector.size() ) {
	            			EmeraldMessageField sub_field =
	            				(EmeraldMessageField) emf_vector.get(index);
	            			retVal = this.setDynamicSig(sub_field, 
								sigName, value);
	            		}
	            	}
            	}
            }
            return retVal;
        }

        /**
         * Set a dynamic signature field.
	 * @param dyn_sig EmeraldMessageField named dynamic_sig
	 *        which needs to have a field named sigName set 
         *  @param sigName name of the field to set.  The possible values
         *         are "class", "signature", "shortname", "description",
         *         "code_name", "observer_location", "observer_name", 
         *         "observer_start", and "observer_ID".
         *  @param value value to assign to the field sigName.
	 *  @return true if the value was assigned; false otherwise.      
         */
        synchronized public boolean setDynamicSig(EmeraldMessageField dyn_sig,
                           String    sigName,
                           Object    value)
            throws EmeraldException {
            
            boolean retVal = false;
            if ( dyn_sig != null && sigName != null ) {
	            // update field value
	            if ( "dynamic_sig".equals(dyn_sig.name) &&
	            	 dyn_sig.fType == eTypeFieldArray ) {
	            	 	
            		 EmeraldMessageField toSet = null;
	            	 if ( dyn_sig.value == null ) {
	            	 	// initialize the sub-EMF list to be a vector if it is null 
	            	 	dyn_sig.value = new Vector();
	            	 }
	            		
	            	 // Only an array or a Vector is handled. With any other value type toSet stays
	            	 // null and the method returns false without changing anything.
	            	 Object curVal = dyn_sig.value;
		    	 // locate the appropriate field to set: if it exists, 
		    	 // then use that location; otherwise, create one
		    	 if ( curVal instanceof EmeraldMessageField[] ) {
		    	 	// The array case reuses the first null slot if there is one. Otherwise it
		    	 	// grows by one: a full 9-entry array becomes 10 entries, with the new
		    	 	// sub-field at index 9.
		    	 	EmeraldMessageField[] emf_array = 
		    	 		(EmeraldMessageField[]) curVal;
		    	 	int nullIndex = -1;
		    	 	// The first sub-field whose name matches wins, and later duplicates are left
		    	 	// alone. The first null slot is remembered so it can be reused.
		    	 	for (int i = 0 ; i < emf_array.length ; i++ ) {
		    	 		if ( emf_array[i] == null ) {
		    	 			if ( nullIndex < 0 ) {
		    	 				nullIndex = i;
		    	 			}
		    	 		} else {
		    	 			if ( sigName.equals(emf_array[i].name) ) {
		    	 				toSet = emf_array[i];
		    	 				break;
		    	 			}
		    	 		}
		    	 	}
		    	 	// No sub-field matched, so a new one is created with the type chosen from
		    	 	// sigName.
		    	 	if ( toSet == null ) {
		    	 		// need to create a new sub-field to set the value
		    	 		toSet = this._newDynSigEMF(sigName);
		    	 		if ( nullIndex < 0 ) {
		    	 			nullIndex = emf_array.length;
		    	 			EmeraldMessageField[] emf_array2 = 
		    	 					new EmeraldMessageField[emf_array.length + 1];
		    	 			for ( int i = 0 ; i < emf_array.length ; i++ ) {
		    	 				emf_array2[i] = emf_array[i];
		    	 			}
		    	 			emf_array = emf_array2;
		    	 			// The grown array replaces dyn_sig.value, so anyone holding the old
		    	 			// array will not see the new sub-field.
		    	 			dyn_sig.value = emf_array2;
		    	 		}
		    	 		emf_array[nullIndex] = toSet;
		    	 	}
		    	 } else if ( curVal instanceof Vector ) {
		    	 	Vector emf_vector = (Vector) curVal;
		    	 	int nullIndex = -1;
		    	 	for (int i = 0 ; i < emf_vector.size() ; i++ ) {
		    	 		EmeraldMessageField sub_field =
		    	 			(EmeraldMessageField) emf_vector.get(i);
		    	 		if ( sub_field == null ) {
		    	 			if ( nullIndex < 0 ) {
		    	 				nullIndex = i;
		    	 			}
		    	 		} else {
		    	 			if ( sigName.equals(sub_field.name) ) {
		    	 				toSet = sub_field;
		    	 				break;
		    	 			}
	            	 	}
		    	 	}
		    	 	// In the Vector case, the first null slot is reused before appending at the
		    	 	// end.
		    	 	if ( toSet == null ) {
		    	 		// need to create a new sub-field to set the value
		    	 		toSet = this._newDynSigEMF(sigName);
		    	 		if ( nullIndex < 0 ) {
		    	 			emf_vector.add(toSet);
		    	 		} else {
		    	 			emf_vector.set(nullIndex, toSet);
		    	 		}
		    	 	}
		    	 } 
		    	// attempt to set the value
		    	 if ( toSet != null ) {
		    	 	// Once a matching or newly added sub-field is found, the value is set on it in
		    	 	// place.
		    	 	toSet.setValue(value);
		    	 	retVal = true;
		    	 }
		    }
            }
            return retVal;
	}
	
        /** 
         * Locate a dynamic signature classification entry within the
         * dynamicSigList list.  This searches based on the
         * signature and observerName.
         * @param signature a non-negative long value that defines the signature
         *                  code for the input dynamic signature classification
         * @param observerName the name of the observer reporting this event
         * @return EmeraldMessageField for the specified signature.
         *         If not found, returns null.
         */
        synchronized private EmeraldMessageField findDynSigEntry(long signature, String observerName) {
                EmeraldMessageField retVal = null;
                EmeraldMessageField cur;
                // This is a linear scan that returns the first match. Entries missing a signature
                // or an observer_name never match, and a null observerName never matches either.
                for ( int i = 0 ; i < dynamicSigList.size() ; i++ ) {
                        cur = (EmeraldMessageField) dynamicSigList.get(i);
                        Number curSig = cur.getSubFieldNumber("signature");
                        String curObs = cur.getSubFieldString("observer_name");
                        if ( curSig != null && 
                             curObs != null && 
                             curSig.longValue() == signature && 
                             curObs.equals(observerName) ) {
                                retVal = cur;
                                break;
                        }
                }
                return retVal;
        }


        /** 
         * Make an EmeraldMessageField that corresponds to a
         * dynamic signature classification table entry.  Uses the
         * this.observer_location, this.observer_id, and this.observer_start values.
         * @param incidentClass the incident classification for the dynamic signature
         * @param incidentSig signature code associated with the incident classification.
         *            This value must be a dynamic signature (see IsDynamicSignature).
         * @param description description of the incident signature
	 *  @param shortName the short name for the dynamic signature
         *          (single word).  Should not have white space.
         * @param longName long/code name for the dynamic signature.  
         * @param observerName name of the observer reporting this event
         * @return a "dynamic_sig" field holding the array of sub-fields
         */
        synchronized private EmeraldMessageField makeDynSigEntry(Integer incidentClass,
                        Long incidentSig,
                        String description,
                        String shortName,
                        String longName,
                        String observerName)
            throws EmeraldException {
                // Fills in observer location, start time and ID from the values set in
                // _addAlertTemplates.
                return makeDynSigEntry(incidentClass,
                                incidentSig,
                                description,
                                shortName,
                                longName,
                                this.observer_location,
                                observerName,
                                this.observer_start,
                                this.observer_id);
        }


        /**
         * Make an EmeraldMessageField that corresponds to a
         * dynamic signature classification table entry.
         * @param incidentClass the classification for the dynamic signature
         * @param incidentSig signature code associated with the incident classification.
         *            This value must be a dynamic signature (see IsDynamicSignature).
         * @param description description of the incident signature
	 *  @param shortName the short name for the dynamic signature
	 *  (single word) should not have white space.
         * @param longName long/code name for the dynamic signature.
         * @param observerLocation the name of the host on which the observer reporting this event is executing
         * @param observerName the name of the observer reporting this event
         * @param observerStart the start time for the observer reporting this event
         * @param observerID the instance ID (hashCode) for the observer reporting this event
         * @return a "dynamic_sig" field holding the array of sub-fields
         */
        synchronized private EmeraldMessageField makeDynSigEntry(Integer incidentClass,
                        Long incidentSig,
                        String description,
                        String shortName,
                        String longName,
                        String observerLocation,
                        String observerName,
                        EmeraldTimeStamp observerStart,
                        Long observerID)
            throws EmeraldException {
                EmeraldMessageField retVal;

                // The nine sub-fields are in the order given in the dynamicSigList comment. Their
                // type codes match the template types: class is 5 like incident_class, and
                // signature is 6 like incident_signature.
                EmeraldMessageField dSig[] = new EmeraldMessageField[9];
                dSig[0] = _newDynSigEMF("class",incidentClass);
                dSig[1] = _newDynSigEMF("signature",incidentSig);
                dSig[2] = _newDynSigEMF("description",description);
                dSig[3] = _newDynSigEMF("shortname",shortName);
                dSig[4] = _newDynSigEMF("code_name",longName);
                dSig[5] = _newDynSigEMF("observer_location",observerLocation);
                dSig[6] = _newDynSigEMF("observer_name",observerName);
                dSig[7] = _newDynSigEMF("observer_start",observerStart);
                dSig[8] = _newDynSigEMF("observer_ID",observerID);
                // create the EmeraldMessageField version of the array
                retVal = _newEMFA("dynamic_sig",dSig);
                return retVal;
        }

        synchronized private EmeraldMessageField _newEMFA(String name, Object value)
            throws EmeraldException {
                // Type 12 is the list type that both setDynamicSig overloads check for.
                return new EmeraldMessageField(name, eTypeFieldArray, value);
        }

        synchronized private EmeraldMessageField _newDynSigEMF(String name,
                        Object value)
            throws EmeraldException {
                EmeraldMessageField retVal = _newDynSigEMF(name);
                // setValue can throw EmeraldException, for example when the value does not suit
                // the type chosen from the name. That exception passes to the caller.
                retVal.setValue(value);
                return retVal;
        }

        synchronized private EmeraldMessageField _newDynSigEMF(String name) {
                EmeraldMessageField retVal = new EmeraldMessageField();
                retVal.name = name;
                // Type codes here line up with the template types: 13 for strings, 9 for
                // timestamps, 6 for longs, 5 for the class code and 12 for lists. A name not
                // listed here gets no fType assigned by this method. name must not be null.
                if ( name.equals("dynamic_sig") ) {
                        retVal.fType = eTypeFieldArray;
                } else if ( name.equals("class") ) {
                        retVal.fType = eTypeUshort;
                } else if ( name.equals("signature") ) {
                        retVal.fType = eTypeUlong;
                } else if ( name.equals("description") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("shortname") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("code_name") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("native_Signature_Code") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("observer_location") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("observer_name") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("observer_start") ) {
                        retVal.fType = eTypeTimeStamp;
                } else if ( name.equals("observer_ID") ) {
                        retVal.fType = eTypeUlong;
                } else if ( name.equals("vulnerable_OS") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("vulnerable_Arch") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("bound_svc_list") ) {
                        retVal.fType = eTypeCharArray;
                } else if ( name.equals("cluster") ) {
                        retVal.fType = eTypeCharArray;
                }
                return retVal;
        }

        /**
         * Add standard templates for Alerts and Observer Alive message.
         */
        synchronized private void _addAlertTemplates() {
                // Templates go into this instance's registry each time an EmeraldReport is built.
                // This runs inside the constructor, so subclass fields are not yet set here.
                EmeraldReport.register_templates(
                                this.get_registry()
                                );
                // Keep the observer ID non-negative: a negative hash code
                // is mapped to 0x7FFFFFFF - hashCode.
                long id = this.hashCode();
                if ( id < 0 ) {
                		id = 0x7FFFFFFF - id;
                 }
                // These values are fixed for the life of the instance and are copied into every
                // dynamic signature registered later.
                observer_id = new Long(id);
                observer_start = getCurrentTime();
                // If the host lookup fails, location falls back to "localhost" and there is no
                // address. If only the EmeraldIPAddr step fails, location keeps the canonical host
                // name.
                try {
                        InetAddress local_addr =
                            InetAddress.getLocalHost();
                        observer_location = local_addr.getCanonicalHostName();
                        observer_address = new EmeraldIPAddr(local_addr);
                } catch ( UnknownHostException e ) {
                	logError(e);
                        observer_location = "localhost";
                        observer_address = null;
                } catch ( EmeraldException ee ) {
                	logError(ee);
                        observer_address = null;
                }
                // The alert (602) and observer alive (700) templates get the same observer id,
                // start time and location. This keeps both message kinds consistent for one
                // instance. The 200306 template gets none of them here.
                setTemplateField(602L,
                                "observer_type",EA_OB_TYPE_OTHER);
                setTemplateField(602L,
                                "observer_id",observer_id);
                setTemplateField(602L,
                                "observer_stream",EA_OB_STREAM_UNKNOWN);
                setTemplateField(602L,
                                "observer_start",observer_start);
                setTemplateField(602L,
                                "observer_location",observer_location);
                setTemplateField(602L,
                                "outcome_generic",EA_OUTCOME_UNKNOWN);

                // add observer alive
                setTemplateField(700L,
                                "observer_type",EA_OB_TYPE_OTHER);
                setTemplateField(700L,
                                "observer_id",observer_id);
                setTemplateField(700L,
                                "observer_stream",EA_OB_STREAM_UNKNOWN);
                setTemplateField(700L,
                                "observer_location",observer_location);
                setTemplateField(700L,
                                "observer_start",observer_start);

        }

	/**
	 * Registers EmeraldReport templates.
         * <P>The default registry is used.
	 */
        public static void register_templates() {
		// Registers into the global registry. Instances register into their own registry in
		// _addAlertTemplates.
		register_templates(EmeraldTemplateRegistry.GlobalRegistry);
	}
	
	/**
	 * Registers EmeraldReport templates.
         * @param registry the template registry to which the
         *               templates will be added.
	 */
	public static void register_templates(EmeraldTemplateRegistry registry) {
                // Each count equals the number of addEMF calls made for it. The base list has 97
                // fields, the numFields > 97 block adds four more to reach 101, and
                // anonymized_fields brings it to 102. Adding or removing a field means updating
                // these counts to match.
                _add602Template(registry,97);
                _add602Template(registry,101);
                _add602Template(registry,102);
		_add700Template(registry);
		_add200306Template(registry);
	}
	
	
        /**
         * Add Alerts template.
         * @param numFields specifies the number of field to include
         *                in the templates.  The dynamic signature list and
         *                TCP sequence number fields are only included when
         *                numFields is greater than 97, and the anonymized
         *                fields only when it is greater than 101.
         */
        static private void _add602Template(EmeraldTemplateRegistry registry,int numFields) {
                EmeraldTemplate template;
                template = new EmeraldTemplate(numFields);
                template.messageID = 602L;
                try {
                        template.addEMF("alert_report_ID", eTypeUlong);
                        template.addEMF("alert_thread_ID", eTypeUlong);
                        template.addEMF("alert_count", eTypeUlong);
                        template.addEMF("alert_gen_time", eTypeTimeStamp);
                        template.addEMF("alert_start", eTypeTimeStamp);
                        template.addEMF("alert_end", eTypeTimeStamp);
                        template.addEMF("alert_model_confidence", 
        				eTypeUchar);
                        template.addEMF("alert_anomaly_score", eTypeUchar);
                        template.addEMF("incident_class", eTypeUshort);
                        template.addEMF("incident_signature", eTypeUlong);
                        template.addEMF("incident_description", eTypeCharArray);
                        template.addEMF("observer_type", eTypeUshort);
                        template.addEMF("observer_id", eTypeUlong);
                        template.addEMF("observer_stream", eTypeUlong);
                        template.addEMF("observer_name", eTypeCharArray);
                        template.addEMF("observer_start", eTypeTimeStamp);
                        template.addEMF("observer_version", eTypeUlong);
                        template.addEMF("observer_location", eTypeCharArray);
                        template.addEMF("observer_src_file", eTypeMsgStringArray);
                        template.addEMF("observer_IPprotocol", eTypeUcharArray);
                        template.addEMF("source_IParray", eTypeIPAddrArray);
                        template.addEMF("source_username", eTypeMsgStringArray);
                        template.addEMF("source_ruid", eTypeLongArray);
                        template.addEMF("source_euid", eTypeLongArray);
                        template.addEMF("source_auid", eTypeLongArray);
                        template.addEMF("source_pid", eTypeLongArray);
                        template.addEMF("source_sid", eTypeLongArray);
                        template.addEMF("source_TCPportarray", eTypeUshortArray);
                        template.addEMF("source_TCPport_hitarray",eTypeUshortArray);
                        template.addEMF("source_UDPportarray", eTypeUshortArray);
                        template.addEMF("source_UDPport_hitarray",eTypeUshortArray);
                        template.addEMF("source_sender_email", eTypeMsgStringArray);
                        template.addEMF("source_event_name", eTypeMsgStringArray);
                        template.addEMF("source_etherarray", eTypeEthernetAddrArray);
                        template.addEMF("target_IParray", eTypeIPAddrArray);
                        template.addEMF("target_username", eTypeMsgStringArray);
                        template.addEMF("target_ruid", eTypeLongArray);
                        template.addEMF("target_euid", eTypeLongArray);
                        template.addEMF("target_auid", eTypeLongArray);
                        template.addEMF("target_TCPportarray", eTypeUshortArray);
                        template.addEMF("target_TCPport_hitarray",eTypeUshortArray);
                        template.addEMF("target_UDPportarray", eTypeUshortArray);
                        template.addEMF("target_UDPport_hitarray",eTypeUshortArray);
                        template.addEMF("target_recipient_email", eTypeMsgStringArray);
                        template.addEMF("target_etherarray", eTypeEthernetAddrArray);
                        template.addEMF("outcome_generic", eTypeLong);
                        template.addEMF("outcome_system_code", eTypeLong);
                        template.addEMF("command", eTypeMsgStringArray);
                        template.addEMF("command_arguments", eTypeMsgStringArray);
                        template.addEMF("command_parent", eTypeMsgStringArray);
                        template.addEMF("command_server_repl", eTypeMsgStringArray);
                        template.addEMF("command_history", eTypeMsgStringArray);
                        template.addEMF("resource_targetname", eTypeMsgStringArray);
                        template.addEMF("resource_owner", eTypeMsgStringArray);
                        template.addEMF("resource_owner_uid", eTypeLongArray);
                        template.addEMF("resource_owner_group", eTypeLongArray);
                        template.addEMF("recommendation", eTypeCharArray);
                        template.addEMF("recommendation_directives", eTypeMsgStringArray);
                        template.addEMF("correlated_alert_priority", eTypeUchar);
                        template.addEMF("correlated_alert_relevance", eTypeUchar);
                        template.addEMF("correlated_alert_rank", eTypeUchar);
                        template.addEMF("correlated_activity_measure", eTypeFloat);
                        template.addEMF("correlated_merge_policy", eTypeMsgStringArray);
                        template.addEMF("correlated_merge_count", eTypeUlong);
                        template.addEMF("correlated_thread_id_list", eTypeUlongArray);
                        template.addEMF("correlated_gen_time_list", eTypeTimeStampArray);
                        template.addEMF("correlated_observer_id_list", eTypeUlongArray);
                        template.addEMF("correlated_observer_location_list", eTypeMsgStringArray);
                        template.addEMF("correlated_observer_name_list", eTypeMsgStringArray);
                        template.addEMF("correlated_observer_start_list", eTypeTimeStampArray);
                        template.addEMF("correlated_alert_model_confidence_min", eTypeFloat);
                        template.addEMF("correlated_alert_model_confidence_max", eTypeFloat);
                        template.addEMF("correlated_alert_model_confidence_avg", eTypeFloat);
                        template.addEMF("correlated_alert_model_confidence_std", eTypeFloat);
                        template.addEMF("correlated_alert_anomaly_score_min", eTypeFloat);
                        template.addEMF("correlated_alert_anomaly_score_max", eTypeFloat);
                        template.addEMF("correlated_alert_anomaly_score_avg", eTypeFloat);
                        template.addEMF("correlated_alert_anomaly_score_std", eTypeFloat);
                        template.addEMF("correlated_alert_priority_min", eTypeFloat);
                        template.addEMF("correlated_alert_priority_max", eTypeFloat);
                        template.addEMF("correlated_alert_priority_avg", eTypeFloat);
                        template.addEMF("correlated_alert_priority_std", eTypeFloat);
                        template.addEMF("correlated_alert_outcome_min", eTypeFloat);
                        template.addEMF("correlated_alert_outcome_max", eTypeFloat);
                        template.addEMF("correlated_alert_outcome_avg", eTypeFloat);
                        template.addEMF("correlated_alert_outcome_std", eTypeFloat);
                        template.addEMF("correlated_alert_relevance_min", eTypeFloat);
                        template.addEMF("correlated_alert_relevance_max", eTypeFloat);
                        template.addEMF("correlated_alert_relevance_avg", eTypeFloat);
                        template.addEMF("correlated_alert_relevance_std", eTypeFloat);
                        template.addEMF("correlated_alert_rank_min", eTypeFloat);
                        template.addEMF("correlated_alert_rank_max", eTypeFloat);
                        template.addEMF("correlated_alert_rank_avg", eTypeFloat);
                        template.addEMF("correlated_alert_rank_std", eTypeFloat);
                        template.addEMF("correlated_probability_array", eTypeFloatArray);
                        template.addEMF("correlated_incident_class_list", 
        				eTypeUshortArray);
                        template.addEMF("correlated_incident_signature_list", 
        				eTypeUlongArray);
                        // The larger variants keep the 97 base fields in the same order and only
                        // append after them, so the three 602 templates share a common prefix.
                        if ( numFields > 97 ) {
                            template.addEMF("correlated_observer_signature_list",
        				eTypeLongArray);
                            template.addEMF("dynamic_sig_list", eTypeFieldArray);
                            template.addEMF("source_TCPseq_number", eTypeUlongArray);
                            template.addEMF("target_TCPseq_number", eTypeUlongArray);
                        }
                        if ( numFields > 101 ) {
                            template.addEMF("anonymized_fields", eTypeFieldArray);
                        }
                        template.done();
                        registry.addTemplate(template);
                } catch ( Throwable t ) {
                        LogError(EmeraldReport.class,t);
                }
        }

        /**
         * Add Observer Alive template.
         */
        static private void _add700Template(EmeraldTemplateRegistry registry) {
                EmeraldTemplate template;
                // 16 matches the number of addEMF calls below.
                template = new EmeraldTemplate(16);
                template.messageID = 700L;
                try {
                        template.addEMF("observer_type", eTypeUshort);
                        template.addEMF("observer_id", eTypeUlong);
                        template.addEMF("observer_stream", eTypeUlong);
                        template.addEMF("observer_name", eTypeCharArray);
                        template.addEMF("observer_version", eTypeUlong);
                        template.addEMF("observer_location", eTypeCharArray);
                        template.addEMF("observer_src_file", eTypeMsgStringArray);
                        template.addEMF("observer_IPprotocol", eTypeUcharArray);
                        template.addEMF("observer_report_ID", eTypeUlong);
                        template.addEMF("observer_event_count", eTypeUlong);
                        template.addEMF("observer_start", eTypeTimeStamp);
                        template.addEMF("observer_time", eTypeTimeStamp);
                        template.addEMF("observer_status", eTypeUchar);
                        template.addEMF("observer_interval_secs", eTypeUlong);
                        template.addEMF("observer_message", eTypeCharArray);
                        template.addEMF("observer_app_config", eTypeFieldArray);
                        template.done();
                        registry.addTemplate(template);
                } catch ( Throwable t ) {
                        LogError(EmeraldReport.class,t);
                }
        }
        
        /**
         * Add the message 200306 template (alert with compromised IP addresses).
         */
        static private void _add200306Template(EmeraldTemplateRegistry registry) {
                EmeraldTemplate template;
                // 11 matches the number of addEMF calls below.
                template = new EmeraldTemplate(11);
                template.messageID = 200306L;
                try {
			template.addEMF("alert_thread_ID", eTypeUlong);
			template.addEMF("alert_gen_time", eTypeTimeStamp);
			template.addEMF("alert_start", eTypeTimeStamp);
			template.addEMF("alert_end", eTypeTimeStamp);
			template.addEMF("incident_class", eTypeUshort);
			template.addEMF("incident_signature", eTypeUlong);
                        template.addEMF("observer_id", eTypeUlong);
                        template.addEMF("observer_name", eTypeCharArray);
                        template.addEMF("observer_start", eTypeTimeStamp);
                        template.addEMF("observer_location", eTypeCharArray);
			template.addEMF("compromised_IParray", eTypeIPAddrArray);
                        template.done();
                        registry.addTemplate(template);
                } catch ( Throwable t ) {
                        LogError(EmeraldReport.class,t);
                }
        }
        
}
