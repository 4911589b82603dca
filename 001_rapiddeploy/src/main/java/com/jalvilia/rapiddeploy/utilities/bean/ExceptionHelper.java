package com.jalvilia.rapiddeploy.utilities.bean;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for job logs.
 */
public class ExceptionHelper {

    /**
     * The full stack trace of the throwable (with its causes) as text.
     */
    public static String stack2string(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
