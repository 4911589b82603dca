package com.jalvilia.rapiddeploy.exceptions;

import java.text.MessageFormat;

/**
 * The exception class for invalid software licenses.
 *
 */
public class LicenseException extends RapidDeployBusinessException {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = -8194266023204109158L;

    private final int code;

    /**
     * Constructor.
     *
     * @param code
     *            The license error code.
     */
    public LicenseException(int code) {
        // MessageFormat groups digits, so code 12345 shows as "12,345" under an English locale.
        super(MessageFormat.format("Invalid Software License (Error code [{0}]). Please contact the software provider.", code));
        // The raw code stays available through getCode, apart from the formatted message.
        this.code = code;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }


}
