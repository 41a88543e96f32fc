package com.lorsalix.util.expression;

/**
 * Error handling function.
 */
public interface YYErrorInterface {
    /** RCS version string. */
    String version_string = "$Id: YYErrorInterface.java,v 1.3 2007/02/08 00:21:48 mwfong Exp $";

    /**
     * report a parsing error.
     * @param anError message to display in case of an error
     */
    void yyerror(String anError);
}
