/*
 * Checked business exception for XML-to-object conversion errors that carries only a message and
 * adds a class-name prefix in toString.
 */
package com.jalvilia.rapiddeploy.exceptions;

/**
 *
 * The exception class for XMLToObjectConverter
 *
 */
public class XMLToObjectException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -6502573215952730675L;

    public XMLToObjectException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The message "e" prints as "XMLToObjectException [RapidDeployBusinessException
        // [com.jalvilia.rapiddeploy.exceptions.XMLToObjectException: e]]".
        return "XMLToObjectException [" + super.toString() + "]";
    }

}
