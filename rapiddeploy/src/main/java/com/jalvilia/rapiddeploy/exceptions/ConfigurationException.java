package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for Job Configurations.
 *
 */
public class ConfigurationException extends RapidDeployBusinessException {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 8901249784696766976L;

    /**
     * Constructor.
     *
     * @param errorDescription
     *            The error description.
     */
    public ConfigurationException(String errorDescription) {
        // The description becomes the message, so getErrorDescription returns it.
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // For the message "bad", toString gives "ConfigurationException
        // [RapidDeployBusinessException [<class name>: bad]]".
        return "ConfigurationException [" + super.toString() + "]";
    }

}
