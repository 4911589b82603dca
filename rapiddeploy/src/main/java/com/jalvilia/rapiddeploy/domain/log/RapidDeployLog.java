/*
 * Routes everything into the single abstract logMessage, whose subclasses choose where messages
 * go. The commons-logging methods for info, warn, error and fatal wrap their argument in a Message
 * with the matching severity and this log's summary. Debug and trace calls are discarded and
 * report their levels as disabled, so plugins that check the level first skip building that text.
 */
package com.jalvilia.rapiddeploy.domain.log;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * A log that long-running operations (restore, import, package creation) report their messages to. It is also a
 * commons-logging {@link Log} for the plugins: it keeps info and above, and drops debug and trace.
 */
public abstract class RapidDeployLog implements Log, Serializable {

    private static final long serialVersionUID = 2754123097751446716L;

    /**
     * Fixed summary of every Message built from a commons-logging call; may be null, as JobFileLog
     * passes.
     */
    private final String summary;

    protected RapidDeployLog(String summary) {
        this.summary = summary;
    }

    public abstract void logMessage(Message msg);

    /**
     * A null list is ignored; messages go to logMessage one by one in list order.
     */
    public void logMessages(List<Message> msgs) {
        if (msgs != null) {
            for (Message msg : msgs) {
                logMessage(msg);
            }
        }
    }

    private void log(Severity severity, Object message, Throwable t) {
        // String.valueOf turns a null message into the text "null", so a null argument still logs
        // a line.
        logMessage(new Message(severity, summary, String.valueOf(message), t));
    }

    @Override
    public void info(Object message) {
        log(Severity.INFO, message, null);
    }

    @Override
    public void info(Object message, Throwable t) {
        log(Severity.INFO, message, t);
    }

    @Override
    public void warn(Object message) {
        log(Severity.WARNING, message, null);
    }

    @Override
    public void warn(Object message, Throwable t) {
        log(Severity.WARNING, message, t);
    }

    @Override
    public void error(Object message) {
        log(Severity.ERROR, message, null);
    }

    @Override
    public void error(Object message, Throwable t) {
        log(Severity.ERROR, message, t);
    }

    @Override
    public void fatal(Object message) {
        log(Severity.FATAL, message, null);
    }

    @Override
    public void fatal(Object message, Throwable t) {
        log(Severity.FATAL, message, t);
    }

    /**
     * Discarded, consistent with isDebugEnabled returning false.
     */
    @Override
    public void debug(Object message) {
    }

    @Override
    public void debug(Object message, Throwable t) {
    }

    @Override
    public void trace(Object message) {
    }

    @Override
    public void trace(Object message, Throwable t) {
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public boolean isFatalEnabled() {
        return true;
    }
}
