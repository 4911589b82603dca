package com.jalvilia.rapiddeploy.utilities.bean;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Turns exceptions into text for job logs.
 */
public class ExceptionHelper {

    /**
     * The full stack trace of the throwable (with its causes) as text.
     */
    public static String stack2string(Throwable throwable) {
        // Includes the "Caused by" sections of every cause.
        return ExceptionUtils.getStackTrace(throwable);
    }
}
