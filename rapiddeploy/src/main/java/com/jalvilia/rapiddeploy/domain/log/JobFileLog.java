/*
 * Appends each message to a file as a line of local time, severity, and the summary and detail
 * when they are not blank, followed by the exception's stack trace when there is one. A failed
 * write is logged through commons-logging and not thrown.
 */
package com.jalvilia.rapiddeploy.domain.log;

import com.jalvilia.rapiddeploy.domain.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A log that appends each message as a time-stamped line to a job's log file.
 */
public class JobFileLog extends RapidDeployLog {

    private static final long serialVersionUID = -4711531914744398335L;

    private static final Log log = LogFactory.getLog(JobFileLog.class);

    private final File file;

    public JobFileLog(File file) {
        // No summary: messages built by the inherited Log methods carry a null summary, which
        // logMessage then skips as blank.
        super(null);
        this.file = file;
    }

    @Override
    public synchronized void logMessage(Message msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        sb.append(" - ").append(msg.getSeverity());
        if (StringUtils.isNotBlank(msg.getSummary())) {
            sb.append(" - ").append(msg.getSummary());
        }
        if (StringUtils.isNotBlank(msg.getDetail())) {
            sb.append(" - ").append(msg.getDetail());
        }
        sb.append("\n");
        if (msg.getException() != null) {
            sb.append(ExceptionUtils.getStackTrace(msg.getException())).append("\n");
        }
        try {
            // The last argument appends to the file, creating it if needed.
            FileUtils.writeStringToFile(file, sb.toString(), Charset.defaultCharset(), true);
        } catch (IOException e) {
            log.error("Unable to write to log file [" + file + "]: " + sb, e);
        }
    }
}
