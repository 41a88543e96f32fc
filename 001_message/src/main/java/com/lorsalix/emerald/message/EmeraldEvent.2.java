package com.lorsalix.emerald.message;

/**
 * Base for events with a fixed event ID and field count. Every instance registers its templates
 * while it is being constructed.
 */
public abstract class EmeraldEvent extends EmeraldInterface
implements EmeraldMessageFieldTypes
{
    public static final String version_string = "$Id: EmeraldEvent.java,v 2.3 2007/08/29 23:34:40 rroe Exp $";
    
    public EmeraldEvent(String interfaceName)
    {
	this(interfaceName, null);
    }

    public EmeraldEvent(String interfaceName, EmeraldTimeServer timeServer)
    {
	super(interfaceName, timeServer);
	// This calls an abstract method from the constructor, so subclass fields are not yet
	// initialized when register_templates runs.
	register_templates(get_registry());
    }

    synchronized public EmeraldMessage getMessage() throws EmeraldException
    {
	return getMessage(eventID(), numFields());
    }

    public boolean setTemplateField(String fieldName, byte fieldType,
				    Object fieldValue)
    {
	return super.setTemplateField(eventID(), numFields(), 
				      fieldName, fieldType, fieldValue);
    }

    synchronized public boolean setEventTemplateField(String fieldName, 
						      Object fieldValue)
    throws EmeraldException
    {
	// Passes (byte) -1 as the field type, where setTemplateField takes the type from the caller.
	return super.setTemplateField(eventID(), numFields(), 
				      fieldName, (byte) -1, fieldValue);
    }

    public void register_templates()
    {
	// Uses the global registry, not the one from get_registry().
	register_templates(EmeraldTemplateRegistry.GlobalRegistry);
    }

    abstract protected int eventID();

    abstract protected int numFields();

    abstract public void register_templates(EmeraldTemplateRegistry registry);
}
