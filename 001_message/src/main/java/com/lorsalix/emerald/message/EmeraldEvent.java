/*
 * Abstract base for event messages: each subclass supplies an event id and a field count, and
 * every message or template-field call here passes those two values on to the inherited methods.
 * Construction registers the subclass's templates into the instance's registry right after the
 * superclass is set up.
 */
package com.lorsalix.emerald.message;

abstract public class EmeraldEvent 
  extends EmeraldInterface 
  implements EmeraldMessageFieldTypes
{
  public final static String version_string = "$Id: EmeraldEvent.java,v 2.3 2007/08/29 23:34:40 asmith Exp $";

  public EmeraldEvent(String dir) {
    this(dir, null);
  }
  
  public EmeraldEvent(String dir, EmeraldTimeServer time) {
    // register_templates runs inside this constructor, so a subclass override executes before that
    // subclass's own field initializers.
    super(dir, time);
    register_templates(get_registry());
  }
  
  synchronized public EmeraldMessage getMessage() throws EmeraldException{
    return(getMessage(eventID(), numFields()));
  }
  
  public boolean setTemplateField(String name,
				  byte data_type,
				  Object value) {
    return(super.setTemplateField(eventID(), numFields(), 
				  name, data_type, value));
  }

  synchronized public boolean setEventTemplateField (String name, Object value) throws EmeraldException{
    return(super.setTemplateField(eventID(), numFields(),
				  name, eTypeUnknown, value));
  }
  
  public void register_templates() {
    register_templates(EmeraldTemplateRegistry.GlobalRegistry);
  }
  abstract public void register_templates(EmeraldTemplateRegistry reg);

  abstract protected int eventID();
  abstract protected int numFields();
}
