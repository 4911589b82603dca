/*
 * Follows a job's deployment log on a background thread and hands each newly read chunk to its
 * subscribers. start() launches a Monitor that polls every 100 ms, retrying until the file exists
 * and then reading whatever has been appended since the previous pass. Each pass appends the text
 * to the shared buffer and broadcasts it through fileChanged. The constructor subscribes the
 * reader to itself, so its own executionFinished and fileDeleted callbacks call close(). close()
 * clears keepMonitoring and interrupts the thread, after which the loop ends and the stream is
 * closed. The subscribers list and keepMonitoring are touched both by callers and by the monitor
 * thread.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

 /**
 * Monitors a job's deployment log file and notifies subscribers of its changes.
 */


public class JobLogReader implements SubjectDeploymentLifeCycle, RapidDeployService {
    private static final Log                                log                    = LogFactory.getLog(JobLogReader.class);
    /**
     * Used only to name the monitoring thread.
     */
    private final Integer                                   jobId;
    private final String                                    filename;
    /**
     * Stays null until the file is found on disk; the monitor loop uses null to mean "not opened
     * yet".
     */
    private File                                            deploymentLog;
    private final List<SubjectDeploymentLifeCycle>          subscribers            = new ArrayList<>();
    /**
     * Cleared by close() or by an interrupt during the poll sleep; the loop checks it at the top
     * of each pass.
     */
    private boolean                                         keepMonitoring         = true;
    private Thread                                          monitoringThread;
    /**
     * Keeps every chunk read since start, not just the latest one.
     */
    private final StringBuffer                              buffer                 = new StringBuffer(2048);
    
    /**
     * Ignores null, and ignores subscribers already present by equals, so a subscriber is notified
     * at most once per event.
     */
    public void addSubscriber(SubjectDeploymentLifeCycle subscriber) {
        if (subscriber == null) {
            return;
        }
        if (!this.subscribers.contains(subscriber)) {
            this.subscribers.add(subscriber);
        }
    }

    public void removeSubscriber(SubjectDeploymentLifeCycle subscriber) {
        if (subscriber == null) {
            return;
        }
        if (this.subscribers.contains(subscriber)) {
            this.subscribers.remove(subscriber);
        }
    }
    
    class Monitor implements Runnable {

        @Override
        public void run() {
            InputStreamReader isr = null;
            try

            {
                while (JobLogReader.this.keepMonitoring)
                {
                    if (JobLogReader.this.deploymentLog == null)             // we have not yet opened it
                    {
                        // Retried on every pass until the file appears, so a log created after
                        // start() is still picked up.
                        if ((JobLogReader.this.deploymentLog = openDeploymentLogFile()) != null)
                        {
                            try
                            {
                                isr = new FileReader(JobLogReader.this.deploymentLog);
                                broadcastFileOpenedEvent();
                            } catch (FileNotFoundException fnfex)
                            {
                                // A file that disappears between the existence check and the open
                                // ends the thread with this exception; the finally block still
                                // runs.
                                throw new RuntimeException(fnfex);
                            }
                        }
                    }

                    if (isr != null)                                    // check to see if it has any output to send
                    {
                        StringBuffer sb = new StringBuffer(1024);
                        char[] cbuf = new char[1024];
                        int readCharacters = 0;
                        int totalreadCharacters = 0;
                        try
                        {
                            // Reads until the reader hits the current end of the file. The same
                            // reader is kept across passes, so if the file grows by 300
                            // characters, the next pass returns just those 300.
                            while ((readCharacters = isr.read(cbuf)) > 0)
                            {
                                sb.append(cbuf, 0, readCharacters);
                                totalreadCharacters += readCharacters;
                            }

                            buffer.append(sb);

                            // Idle polls that read nothing send no event.
                            if (totalreadCharacters > 0)
                            {
                                broadcastFileChangedEvent(sb.toString()); // send the output
                            }

                        } catch (IOException ex)
                        {
                            log.error("Error while trying to read from stream from file (" + JobLogReader.this.deploymentLog.getAbsolutePath() + ")", ex);
                        }
                    }
                    
                    try
                    {
                        Thread.sleep(100);
                    } catch (InterruptedException ex)
                    {
                        log.info("Log Monitor Interrupted, shutting down.");
                        JobLogReader.this.keepMonitoring = false;
                        broadcastReaderClosedEvent();
                    }
                }

            } finally
            {
                IOUtils.closeQuietly(isr);
            }
        }

    }
    void broadcastFileChangedEvent(String changes) {
        // The reader itself is among the subscribers, so its own fileChanged, fileOpened and
        // readerClosed handlers run too.
        for (SubjectDeploymentLifeCycle subject  : subscribers) {
            subject.fileChanged(changes);
        }
    }

    void broadcastFileOpenedEvent() {
        for (SubjectDeploymentLifeCycle subject  : subscribers) {
            subject.fileOpened();
        }
    }

    void broadcastReaderClosedEvent() {
        for (SubjectDeploymentLifeCycle subject  : subscribers) {
            subject.readerClosed();
        }
    }

    private File openDeploymentLogFile() {
        File file = new File(this.filename);
        if(!file.exists()) {
            log.debug("Deployment Log File (" + this.filename +  ") does not exist.");
            file = null;
        }
        else {
            log.debug("Deployment Log File (" + this.filename + ") found.");
        }
        return file;
    }

    public JobLogReader(Integer jobId, String filename) {
        this.jobId = jobId;
        this.filename = filename;
        // Self-subscription is what lets fileDeleted and executionFinished stop this reader.
        subscribers.add(this);
    }

  
    public void start() {
        // The thread is named after the job id so its log output can be tied to the job.
        this.monitoringThread = new Thread(new Monitor(), "LogReader-JobID_" + this.jobId);
        this.monitoringThread.start();
    }
    
    /**
     * Set flag to stop monitoring (keepMonitoring = false) and interrupt the monitoring thread.
     */
    public void close() {
        // If called before start(), only the flag is cleared, and a later start() would run a loop
        // that exits at once.
        this.keepMonitoring = false;
        if (monitoringThread != null && monitoringThread.isAlive()) {
            this.monitoringThread.interrupt();
        }
    }

    @Override
    public void fileChanged(String changes) {
    }

    @Override
    public void fileOpened() {
        log.debug("The file (" + deploymentLog + ") was opened");
    }

    @Override
    public void fileDeleted() {
        log.debug("The file (" + deploymentLog + ") was deleted");
        close();
    }

    @Override
    public void readerClosed() {
        log.debug("The file (" + deploymentLog + ") was closed");
    }

    @Override
    public void executionFinished(JobStatus status) {
        // Monitoring stops whatever the final status is.
        this.close();
    }
}
