/*
 * Value object carrying a severity, a summary and an optional detail and exception, all fixed at
 * construction; only the input field can be set afterwards. The shorter constructors delegate to
 * the four-argument one, the Throwable variant copying the exception's message into the detail.
 * hasAnyError scans a list for ERROR or FATAL entries, and toString joins the parts that are
 * present into one line.
 */
package com.jalvilia.rapiddeploy.domain;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A message returned by the services: severity, summary, optional detail, exception and input field.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = -3466013476585412839L;

    private final Severity severity;

    private final String summary;

    private final String detail;

    private final Throwable exception;

    /**
     * The only mutable field: it stays null unless setField is called, and toString then shows it
     * in brackets after the summary.
     */
    private String field;

    public Message(Severity severity, String summary) {
        this(severity, summary, null, null);
    }

    public Message(Severity severity, String summary, String detail) {
        this(severity, summary, detail, null);
    }

    public Message(Severity severity, String summary, Throwable exception) {
        // The exception is dereferenced before delegation, so passing a null Throwable here throws
        // NullPointerException.
        this(severity, summary, exception.getMessage(), exception);
    }

    public Message(Severity severity, String summary, String detail, Throwable exception) {
        this.severity = severity;
        this.summary = summary;
        this.detail = detail;
        this.exception = exception;
    }

    /**
     * Returns at the first error or fatal message found. A null list, an empty list and null
     * elements all count as no error.
     */
    public static boolean hasAnyError(List<Message> msgs) {
        if (msgs != null) {
            for (Message msg : msgs) {
                if (msg != null && msg.isError()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isError() {
        // Only ERROR and FATAL count; WARNING, INFO and OK do not.
        return severity == Severity.ERROR || severity == Severity.FATAL;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetail() {
        return detail;
    }

    public Throwable getException() {
        return exception;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With severity ERROR, summary "Save failed", field "port" and detail "Port in use", the
        // result is "ERROR - Save failed [port] - Port in use".
        sb.append(severity).append(" - ").append(summary);
        if (field != null) {
            sb.append(" [").append(field).append("]");
        }
        // A null, empty or whitespace-only detail adds nothing.
        if (StringUtils.isNotBlank(detail)) {
            sb.append(" - ").append(detail);
        }
        if (exception != null) {
            sb.append(" - ").append(exception.getMessage());
        }
        return sb.toString();
    }
}
