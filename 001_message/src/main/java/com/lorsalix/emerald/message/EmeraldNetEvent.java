/*
 * Builds network-event messages and defines the two layouts they can take. getMessage takes the
 * message built by the parent event class and stamps its alert start and generation times.
 * register_templates adds two templates to a registry under the same NetEventID: a full layout
 * whose endpoints field nests sources and destinations, and an OBE layout that spreads addresses,
 * ports and hit counts over flat arrays. The two layouts differ in field count and field set.
 */
package com.lorsalix.emerald.message;

/**
   An EmeraldEvent for network events. Registers the NetEvent and the
   NetEvent OBE templates.
*/
public class EmeraldNetEvent
  extends EmeraldEvent
  implements EmeraldNetEventFields,
             EmeraldMessageFieldTypes
{
  //---------------------------------------------------------//
  //                         CONSTANTS                       //
  //---------------------------------------------------------//

  public static final String version_string =
    "$Id: EmeraldNetEvent.java,v 2.3 2007/02/08 21:53:36 devuser Exp $";

  //---------------------------------------------------------//
  //                         CONSTRUCTOR                     //
  //---------------------------------------------------------//

  public EmeraldNetEvent() { super("EmeraldNetEvent"); }

  public EmeraldNetEvent(String interfaceName) { super(interfaceName); }

  public EmeraldNetEvent(String interfaceName, EmeraldTimeServer timeServer)
  {
    super(interfaceName, timeServer);
  }

  //-------------------------------------------------------//
  //                     PUBLIC MEMBER FUNCTIONS           //
  //-------------------------------------------------------//

  /**
     Returns the message with its alert start and generation times set to the current time.
  */
  public synchronized EmeraldMessage getMessage() throws EmeraldException
  {
    EmeraldMessage message = super.getMessage();
    // The parent may return null; in that case no fields are set and null is returned unchanged.
    if( message != null )
    {
      // The time is read once and written to both fields, so alert_start and alert_gen_time always
      // hold the same value.
      EmeraldTimeStamp curTime = getCurrentTime();
      
      message.setField("alert_start", curTime);
      message.setField("alert_gen_time", curTime);
    }
    return message;
  }


  //-------------------------------------------------------//
  //                     PROTECTED MEMBER FUNCTIONS          //
  //-------------------------------------------------------//

  /**
   * allow subclasses to define the template id.
   */
  protected int eventID()
    { return NetEventID; }

  /**
   * return the number of fields in the template
   */
  protected int numFields()
    { return NetEventNumFields; }

  public void register_templates(EmeraldTemplateRegistry registry)
  {
    // Each helper catches and logs its own errors, so a failure while building the full template
    // does not stop the OBE template from being registered.
    _addNetEventTemplate(registry);

    _addNetEventOBETemplate(registry);
  }

  //-------------------------------------------------------//
  //                     HELPER FUNCTIONS          //
  //-------------------------------------------------------//

  private static void _addNetEventTemplate(EmeraldTemplateRegistry registry)
  {
    // Add netevent template.
    EmeraldMessageField endpoints[] = new EmeraldMessageField[2];

    // These two fields describe the elements of the endpoints field array added below; they are
    // not top-level fields of the template.
    endpoints[0] = new EmeraldMessageField("sources", eTypeFieldArray);
    endpoints[1] = new EmeraldMessageField("destinations", eTypeFieldArray);

    // Sixteen fields are added below, ending with auxiliary.
    EmeraldTemplate template = new EmeraldTemplate(NetEventNumFields);

    // The OBE template is given this same ID, so the two templates share one message ID.
    template.messageID = NetEventID;

    try
    {
      template.addEMF( "author_id", eTypeUcharArray );
      template.addEMF( "policy_id", eTypeUcharArray );
      template.addEMF( "observer_id", eTypeUlong );
      template.addEMF( "observer_name", eTypeCharArray );
      template.addEMF( "alert_report_ID", eTypeUlong );
      template.addEMF( "alert_count", eTypeUlong );
      template.addEMF( "time_sanitization_flag", eTypeUlong );
      template.addEMF( "alert_gen_time", eTypeTimeStamp );
      template.addEMF( "alert_start", eTypeTimeStamp );
      template.addEMF( "alert_end", eTypeTimeStamp );
      template.addEMF( "event_id", eTypeCharArray );
      template.addEMF( "IP_protocol", eTypeUcharArray );
      template.addEMF( "endpoints", eTypeFieldArray, endpoints );
      template.addEMF( "outcome", eTypeLong );
      template.addEMF( "correlated_merge_policy", eTypeMsgStringArray );
      template.addEMF( "auxiliary", eTypeFieldArray );

      // done() follows the last field and precedes registration. Any Throwable from adding fields,
      // done() or addTemplate skips registration and is logged, so the registry then lacks this
      // template.
      template.done();
      registry.addTemplate( template );
    }
    catch( Throwable t )
    {
      // The helper is static, so the error is logged against the class rather than an instance.
      LogError( EmeraldNetEvent.class, t );
    }
  }

  /**
   * Twenty-six fields are added here. There is no policy_id, event_id is an unsigned long rather
   * than a char array, and the nested endpoints field is replaced by flat arrays.
   */
  private static void _addNetEventOBETemplate(EmeraldTemplateRegistry registry)
  {
    // Add netevent OBE template.
    EmeraldTemplate template = new EmeraldTemplate(NetEventOBENumFields);

    template.messageID = NetEventID;

    try
    {
      template.addEMF( "author_id", eTypeUcharArray );
      template.addEMF( "observer_id", eTypeUlong );
      template.addEMF( "observer_name", eTypeCharArray );
      template.addEMF( "alert_report_ID", eTypeUlong );
      template.addEMF( "alert_count", eTypeUlong );
      template.addEMF( "time_sanitization_flag", eTypeUlong );
      template.addEMF( "alert_gen_time", eTypeTimeStamp );
      template.addEMF( "alert_start", eTypeTimeStamp );
      template.addEMF( "alert_end", eTypeTimeStamp );
      template.addEMF( "event_id", eTypeUlong );
      template.addEMF( "IP_protocol", eTypeUcharArray );
      // Each side has an address group and a port group of three fields each: an anonymization
      // flag, the values, and a ushort hit-count array. The address flag is a uchar array, while
      // the port flag is a single uchar.
      template.addEMF( "source_addr_anon_flag", eTypeUcharArray );
      template.addEMF( "source_addr_array", eTypeMsgStringArray );
      template.addEMF( "source_addr_hit_array", eTypeUshortArray );
      template.addEMF( "source_port_anon_flag", eTypeUchar );
      template.addEMF( "source_port_array", eTypeUshortArray );
      template.addEMF( "source_port_hit_array", eTypeUshortArray );
      template.addEMF( "dest_addr_anon_flag", eTypeUcharArray );
      template.addEMF( "dest_addr_array", eTypeMsgStringArray );
      template.addEMF( "dest_addr_hit_array", eTypeUshortArray );
      template.addEMF( "dest_port_anon_flag", eTypeUchar );
      template.addEMF( "dest_port_array", eTypeUshortArray );
      template.addEMF( "dest_port_hit_array", eTypeUshortArray );
      template.addEMF( "outcome", eTypeLong );
      template.addEMF( "correlated_merge_policy", eTypeMsgStringArray );
      template.addEMF( "auxiliary", eTypeFieldArray );

      template.done();
      registry.addTemplate( template );
    }
    catch( Throwable t )
    {
      LogError( EmeraldNetEvent.class, t );
    }
  }
}
