/*
 * Declares the field-type names that the tokenizer also accepts for the char and char-array field
 * types.
 */
package com.lorsalix.emerald.message;

public interface EmeraldTokenizerConstants
{
    public static final String version_string =
        "$Id: EmeraldTokenizerConstants.java,v 2.1 2007/06/06 21:02:43 jdoe Exp $";
        
    /**
     * Both names are matched ignoring case, and schar must stay lowercase because it is also
     * checked as a prefix of lowercased type strings.
     */
    public static final String
        PTok_Schar              = "schar",
        PTok_ScharArray         = "ScharArray";

}
