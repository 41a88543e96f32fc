package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.util.Vector;

/**
 * Base class to keep a set of EmeraldMessage templates, looked up by
 * messageID and number of fields.
 */
public class EmeraldTemplateRegistry {

    /** Version identification string. */
    public static final String version_string =
        "$Id: EmeraldTemplateRegistry.java,v 2.5 2007/06/13 22:15:03 devuser Exp $";

    /** The global template registry. */
    public static EmeraldTemplateRegistry GlobalRegistry = new EmeraldTemplateRegistry();

    /**
     * Public method to access the default global template registry. Searches
     * for a template based on messageID, and numFields. If the numFields
     * is < 0, then fields are not compared, and the template with the most
     * fields, or first template matching the messageID, is returned.
     *
     * @param messageID to search for
     * @param numFields to match
     * @return template that matches, or null
     */
    public static EmeraldMessage FindTemplate(long messageID, int numFields) {
        // The global registry is shared by every caller of these static methods.
        return GlobalRegistry.findTemplate(messageID, numFields);
    }

    /**
     * Public method to access the default global template registry. Searches
     * for all templates based on messageID.
     *
     * @param messageID to search for
     * @return vector of EmeraldMessage templates with messageID (empty if none)
     */
    public static Vector FindAllTemplates(long messageID) {
        return GlobalRegistry.findAllTemplates(messageID);
    }

    /**
     * Public method to access the default global template registry. Searches
     * for all templates based on messageID.
     *
     * @param messageID to search for
     * @return int[] of numField values in template with messageID, or null
     */
    public static int[] FindTemplateNumFields(long messageID) {
        return GlobalRegistry.findTemplateNumFields(messageID);
    }

    /**
     * Public method to access the default global template registry. Searches
     * for all templates based on messageID, and returns as a comma separated
     * list of numField values, or NULL if no templates are found.
     *
     * @param messageID to search for
     * @return String of numField values in template with messageID, or null
     */
    public static String FindTemplateList(long messageID) {
        return GlobalRegistry.findTemplateList(messageID);
    }

    /**
     * Public method to find the complete template list - the registry's list
     * followed by the global list.
     *
     * @param registry to search first, may be null
     * @param messageID to search for - no field count.
     * @return String of numField values in template with messageID, or null
     */
    public static String FindCompleteTemplateList(EmeraldTemplateRegistry registry, long messageID) {
        String list = null;
        if (registry != null) {
            // Local counts come first, then global ones. For example, local "3" and global "3,5"
            // give "3,3,5"; duplicates are kept. Null only when neither has a template.
            list = registry.findTemplateList(messageID);
        }

        if (list == null) {
            list = FindTemplateList(messageID);
        } else {
            String addList = FindTemplateList(messageID);
            if (addList != null) {
                list = list + "," + addList;
            }
        }
        return list;
    }


    /**
     * Public method to access the default global template registry. Adds
     * the specified template to the global registry.
     *
     * @param template to add
     */
    public static void AddTemplate(EmeraldMessage template) {
        GlobalRegistry.addTemplate(template);
    }

    /** Local storage for the set of message templates. */
    private Vector registry;

    /**
     * Vanilla constructor method.
     */
    public EmeraldTemplateRegistry() {
        registry = new Vector();
    }

    /**
     * Get the number of templates in the system
     *
     * @return size of template vector
     */
    synchronized public int size() {
        return registry.size();
    }
    /**
     * Get the nth template in the system
     *
     * @return nth template
     */
    synchronized public EmeraldMessage get(int index) {
        return (EmeraldMessage)registry.get(index);
    }

    /**
     * Searches for a template based on messageID, and numFields. If numFields
     * is < 0, then fields are not compared, and the template with the most
     * fields, or first template matching the messageID, is returned.
     *
     * @param messageID to search for
     * @param numFields to match
     * @return found template, or null
     */
    synchronized public EmeraldMessage findTemplate(long messageID, int numFields) {
        EmeraldMessage found = null;
        int num = registry.size();
        for (int i = 0; i < num; i++) {
            EmeraldMessage template = (EmeraldMessage)registry.get(i);
            if (template.messageID == messageID) {
                if (numFields < 0) {
                    // For a negative numFields, the first template with the largest field count
                    // wins; later ties do not replace it.
                    if ((found == null) || (found.fields == null) || (found.fields.length < template.fields.length)) {
                        found = template;
                    }
                } else if (numFields == template.fields.length) {
                    found = template;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Searches for all templates based on messageID, and returns a vector of
     * all messages that match.
     *
     * @param messageID to search for
     * @return vector of candidate templates
     */
    synchronized public Vector findAllTemplates(long messageID) {
        int num = registry.size();
        Vector retVal = new Vector();
        for (int i = 0; i < num; i++) {
            EmeraldMessage template = (EmeraldMessage)registry.get(i);
            if (template.messageID == messageID) {
                retVal.add(template);
            }
        }
        return retVal;
    }

    /**
     * Searches for a template based on messageID, and returns an int[] of the
     * field lengths of that object
     *
     * @param messageID to search for, and field lengths
     * @return int[] of all lengths found, or null
     */
    synchronized public int[] findTemplateNumFields(long messageID) {
        int[] retVal = null;
        Vector list = findAllTemplates(messageID);
        int num = list.size();
        if (num > 0) {
            retVal = new int[num];
            for (int i = 0; i < num; i++) {
                EmeraldMessage template = (EmeraldMessage)list.get(i);
                // A template with null fields counts as 0.
                retVal[i] = (template.fields == null ? 0 : template.fields.length);
            }
        }
        return retVal;
    }

    /**
     * Searches for a template based on messageID, and returns a String list of the
     * field lengths of that object
     *
     * @param messageID to search for, and field lengths
     * @return String list, or null
     */
    synchronized public String findTemplateList(long messageID) {
        // Counts {3, 5} give "3,5". Null rather than "" when nothing matches.
        int[] list = findTemplateNumFields(messageID);
        String retVal = null;
        if ((list != null) && (list.length > 0)) {
            retVal = Integer.toString(list[0]);
            for (int i = 1; i < list.length; i++) {
                retVal = retVal + "," + Integer.toString(list[i]);
            }
        }
        return retVal;
    }

    /**
     * Search for a specific template first locally, and then globally for finding
     * a template based on messageID, and numFields
     *
     * @param messageID to search for
     * @param numFields to match
     * @return template that matches, or null
     */
    synchronized public EmeraldMessage templateSearch(long messageID, int numFields) {
        EmeraldMessage retVal = findTemplate(messageID, numFields);
        // The global registry is used only when this registry has no match and is not itself
        // global.
        if ((retVal == null) && (this != GlobalRegistry)) {
            retVal = GlobalRegistry.findTemplate(messageID, numFields);
        }
        return retVal;
    }

    /**
     * Looks up the <code>EmeraldMessage</code> in the current instances registry first.
     * If not found, then looks up the <code>EmeraldMessage</code> in the Emerald
     * Global registry, and returns a deep copy of the template found.
     *
     * @return copy of the EmeraldMessage found, or null
     * @exception EmeraldException if the template could not be copied.
     */
    synchronized public EmeraldMessage getMessage(long messageID, int numFields) throws EmeraldException {
        EmeraldMessage retVal = null;
        EmeraldMessage template = templateSearch(messageID, numFields);
        if (template != null) {
            // Returns deepCopy() of the template, not the registered object.
            retVal = template.deepCopy();
        }
        return retVal;
    }

    /**
     * Public method to add a message template to the registry.
     *
     * @param template to add
     */
    synchronized public boolean addTemplate(EmeraldMessage template) {
        // A template is identified by messageID plus field count. Returns true only if the
        // registry changed.
        boolean ret_val = false;
        if (template != null) {
            int num = registry.size();
            for(int i = 0; i < num; i++) {
                EmeraldMessage reg_template = (EmeraldMessage)registry.get(i);
                // The same instance already registered: nothing changes and false is returned.
                if (reg_template == template) {
                    template = null;
                    break;
                }
                if ((reg_template.messageID == template.messageID) && (reg_template.fields.length == template.fields.length)) {
                    // Replacing in place keeps the template's position, which decides ties in
                    // findTemplate.
                    registry.set(i,template);
                    template = null;
                    ret_val = true;
                    break;
                }
            }

            if (template != null) {
                registry.add(template);
                ret_val = true;
            }
        }
        return ret_val;
    }

    /**
     * Calls setField() to update a template if a matching template is found.
     *
     * @param messageID id field for template
     * @param fieldName for field to set
     * @param fieldValue to set, or null if deletion is desired
     */
    synchronized public boolean setTemplateField(long messageID, String fieldName, Object fieldValue) {
        // -1 selects the template with the most fields and passes -1 as the field type.
        return setTemplateField(messageID, -1, fieldName, EmeraldMessageFieldTypes.eTypeUnknown, fieldValue);
    }
    /**
     * Calls setField() to update a template if a matching template is found.
     *
     * @param messageID id field for template
     * @param numFields to look for, -1 = most
     * @param fieldName for field to set
     * @param fieldType,  -1 = allow any type
     * @param fieldValue to set, or null if deletion is desired
     */
    synchronized public boolean setTemplateField(long messageID, int numFields, String fieldName, byte fieldType, Object fieldValue) {
        boolean retVal = false;
        EmeraldMessage template = findTemplate(messageID, numFields);
        if (template != null) {
            try {
                // Changes the registered template itself, so later getMessage copies see the
                // change. An EmeraldException is logged and gives false.
                retVal = template.setField(fieldName, fieldType, fieldValue);
            } catch (EmeraldException e) {
                Logger.LogInformative("Unable to set template field name=" + fieldName + " type=" + fieldType + " value=" + fieldValue);
                Logger.LogInformative(e);
            }
        }
        return retVal;
    }
}
