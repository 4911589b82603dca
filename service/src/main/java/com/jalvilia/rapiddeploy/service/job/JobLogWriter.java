/*
 * Appends text to the one file given at construction, with every write going through
 * FileServices.addContents. logContent appends raw text and throws I/O errors. logContentQuietly
 * adds a newline and logs failures instead of throwing. logMessage prefixes a timestamp and
 * swallows any exception. logMessages formats each Message and passes it through logMessage.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes log files to a single location and name.
 */
public class JobLogWriter {
    /**
     * Read from the property cache once, when the class loads.
     */
    public static final String                 LOG4J_FILE        = PropertyCache.getProperty("deployment.log4j.filename");
    private static final Log                   log               = LogFactory.getLog(JobLogWriter.class);
    /**
     * Static, so every writer shares this one formatter.
     */
    private static                             SimpleDateFormat dateFormater      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final File                         fileToWriteTo;
    
    public JobLogWriter(String pipelineLogFileAsString) {
        this.fileToWriteTo = new File(pipelineLogFileAsString);
    }

    /**
     * Returns the same File as getFileToWriteTo.
     */
    public File logFile() {
        return this.fileToWriteTo;
    }
    
    /**
     * No newline is added, so callers must supply their own line breaks.
     */
    public void logContent(String content) throws FileNotFoundException, IOException {
        FileServices.addContents(fileToWriteTo, content);
    }
    
    public void logContentQuietly(String content) {
        try {
            FileServices.addContents(fileToWriteTo, content + "\n");
        }
        catch (FileNotFoundException e) {
           JobLogWriter.log.error(e.getMessage(),e);
        }
        catch (IOException e) {
           JobLogWriter.log.error(e.getMessage(),e);
        }
    }
    
    public void logMessage(String message) {
        try {            
            // Produces entries like "yyyy-MM-dd HH:mm:ss - Build started" followed by a newline.
            logContent(dateFormater.format(new Date()) + " - " + message + "\n");
        }
        catch (Exception e) {
           JobLogWriter.log.error(message, e);
        }
    }
    
    public void touchFileToWriteTo() throws IOException {
        // Creates an empty file if none exists, otherwise updates its modification time.
        FileUtils.touch(fileToWriteTo);
    }

    public File getFileToWriteTo() {
        return fileToWriteTo;
    }

    public void logMessages(List<Message> msgs) {
        if (CollectionUtils.isNotEmpty(msgs)) {
            for (Message msg  : msgs) {
                StringBuilder sb                       = new StringBuilder();
                // Builds "SEVERITY - summary", adds " - detail" when the detail is non-blank, then
                // appends exception message and stack-trace lines when an exception is attached.
                // Each message becomes its own timestamped entry.
                sb.append(msg.getSeverity().name()).append(" - ").append(msg.getSummary());
                if (StringUtils.isNotBlank(msg.getDetail())) {
                    sb.append(" - ").append(msg.getDetail());
                }
                if (null != msg.getException()) {
                    sb.append("\nException Msg: ").append(ExceptionUtils.getMessage(msg.getException()));
                    sb.append("\nException StackTrace:\n").append(ExceptionUtils.getStackTrace(msg.getException()));
                }
                logMessage(sb.toString());
            }
        }
    }
}
