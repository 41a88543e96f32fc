/*
 * Holds, as behaviourless constants, the names, counts, message identifier and coded values for
 * network event messages. String constants name the top-level and alert-detail fields, the nested
 * endpoint structures (sources, destinations, address and port groups with their masking variants)
 * and the de-identification properties. Numeric constants give the codes grouped beside them for
 * time sanitization, IP protocol, outcome and address or port anonymization. A class implementing
 * the interface can use every name unqualified.
 */
package com.lorsalix.emerald.message;

public interface EmeraldNetEventFields {

	public static final String version_string = "$Id: EmeraldNetEventFields.java,v 2.1 2007/02/08 21:53:36 jdoe Exp $";

	// Network Event message fields
	public static final int NetEventID     = 1349020012;
	// 16 top level fields, 26 total recursive
	public static final int NetEventNumFields     =  16;
	/**
	 * NetEventNumFields agrees with the names listed below: seven under Top level fields and nine
	 * under Alert details, sixteen in all.
	 */
	public static final int NetEventOBENumFields = 26;

	// Top level fields
	public static final String ENEF_author_id		= "author_id";
	public static final String ENEF_policy_id		= "policy_id";
	public static final String ENEF_observer_id		= "observer_id";
	public static final String ENEF_observer_name	= "observer_name";
	public static final String ENEF_alert_report_ID	= "alert_report_ID";
	public static final String ENEF_alert_count		= "alert_count";
	public static final String ENEF_time_sanitization_flag="time_sanitization_flag";
	// Alert details
	public static final String ENEF_alert_gen_time	= "alert_gen_time";
	public static final String ENEF_alert_start		= "alert_start";
	public static final String ENEF_alert_end		= "alert_end";
	public static final String ENEF_event_id		= "event_id";
	public static final String ENEF_IP_protocol		= "IP_protocol";
	public static final String ENEF_endpoints		= "endpoints";
		public static final String ENEF_outcome			= "outcome";
		public static final String ENEF_correlated_merge_policy = "correlated_merge_policy";
		public static final String ENEF_auxiliary		= "auxiliary";

	public static final String ENEF_sources			= "sources";
	public static final String ENEF_destinations	= "destinations";
	public static final String ENEF_address_group	= "address_group";
	public static final String ENEF_port_group		= "port_group";
		public static final String ENEF_hit_count		= "hit_count";
	public static final String ENEF_address			= "address";
	public static final String ENEF_SHA1			= "SHA1";
	public static final String ENEF_HMAC			= "HMAC";
	public static final String ENEF_PPRE			= "PPRE";
	public static final String ENEF_masked			= "masked";
	public static final String ENEF_removed			= "removed";
	public static final String ENEF_replaced		= "replaced";
	public static final String ENEF_oct_repl		= "oct_repl";
	public static final String ENEF_ports			= "ports";
	public static final String ENEF_port			= "port";
	public static final String ENEF_collapsed		= "collapsed";

	// Values
	public static final Integer ENEF_time_sanitization_none = new Integer(0);
	/**
	 * The time sanitization codes run 0 to 3. Each is a distinct object made with new Integer, so
	 * compare them with equals, since == against another Integer holding the same number can be
	 * false.
	 */
	public static final Integer ENEF_time_sanitization_SHA1 = new Integer(1);
	public static final Integer ENEF_time_sanitization_RND1  = new Integer(2);
	public static final Integer ENEF_time_sanitization_RND60 = new Integer(3);

	/**
	 * Each protocol code is a one-byte array, so matching one needs Arrays.equals, because == or
	 * equals on arrays compares identity.
	 */
	public static final byte[] ENEF_protocol_ICMP = {0x01};
	public static final byte[] ENEF_protocol_TCP  = {0x06};
	public static final byte[] ENEF_protocol_UDP = {0x11};

	/**
	 * Outcome codes run 0 to 6, with the four Failed_ variants taking 3 through 6, and like the
	 * other Integer values they need equals, not ==.
	 */
	public static final Integer ENEF_outcome_Success               = new Integer(0);
	public static final Integer ENEF_outcome_Pending               = new Integer(1);
	public static final Integer ENEF_outcome_Unknown               = new Integer(2);
	public static final Integer ENEF_outcome_Failed_unknown        = new Integer(3);
	public static final Integer ENEF_outcome_Failed_server_err     = new Integer(4);
	public static final Integer ENEF_outcome_Failed_server_reject  = new Integer(5);
	public static final Integer ENEF_outcome_Failed_client_error   = new Integer(6);

	/**
	 * ENEF_replaced_value shares the number 0 with the none and Success codes, so a bare 0 only
	 * has meaning next to the field it came from.
	 */
	public static final Integer ENEF_replaced_value = new Integer(0);
	
	// De-identification properties
	public static final String ENEF_source_addr_anon_flag		= "source_addr_anon_flag";
	/**
	 * Twelve names follow: an anon_flag, array and hit_array triple for each of source address,
	 * source port, destination address and destination port.
	 */
	public static final String ENEF_source_addr_array			= "source_addr_array";
	public static final String ENEF_source_addr_hit_array		= "source_addr_hit_array";
	public static final String ENEF_source_port_anon_flag		= "source_port_anon_flag";
	public static final String ENEF_source_port_array			= "source_port_array";
	public static final String ENEF_source_port_hit_array		= "source_port_hit_array";
	public static final String ENEF_dest_addr_anon_flag			= "dest_addr_anon_flag";
	public static final String ENEF_dest_addr_array				= "dest_addr_array";
	public static final String ENEF_dest_addr_hit_array			= "dest_addr_hit_array";
	public static final String ENEF_dest_port_anon_flag			= "dest_port_anon_flag";
	public static final String ENEF_dest_port_array				= "dest_port_array";
	public static final String ENEF_dest_port_hit_array			= "dest_port_hit_array";
	
	/**
	 * Address anonymization codes are primitive bytes 0x00 to 0x05 and compare with ==, unlike the
	 * boxed port codes below.
	 */
	public static final byte ENEF_addr_anon_none			= 0x00;
	public static final byte ENEF_addr_anon_SHA1			= 0x01;
	public static final byte ENEF_addr_anon_HMAC			= 0x02;
	public static final byte ENEF_addr_anon_PPRE			= 0x03;
	public static final byte ENEF_addr_anon_RND24			= 0x04;
	public static final byte ENEF_addr_anon_RND16			= 0x05;
	
	/**
	 * Port anonymization codes are Byte objects built with new Byte, so only equals reliably
	 * matches them.
	 */
	public static final Byte ENEF_port_anon_none			= new Byte((byte)0);
	public static final Byte ENEF_port_anon_RND1K			= new Byte((byte)1);
}
