/*
 * Runs a configured shell command on every hostname of a named server through the server's plugin
 * transport and judges the outcome from the command output. For the duration of the call, DEBUG
 * logging of the com.jalvilia logger is copied into the job's log file through an appender that
 * only accepts events from the running thread. The static counter and saved settings are shared by
 * all concurrent runners, so createLogger and removeAppender must be paired: the first runner
 * saves the logger's level and additivity and the last one to finish restores them.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.CommandRunStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class CommandRunStepActionRunner extends AbstractStepActionRunner {
    private static final long serialVersionUID = -108024606878423990L;

    private final CommandRunStepAction commandRunStepAction;

    /**
     * Guards loggerUsers, savedLevel and savedAdditivity, which are shared by every runner in the
     * JVM because they describe the one shared logger.
     */
    private static final Object LOGGER_LOCK = new Object();
    private static int loggerUsers = 0;
    private static Level savedLevel;
    private static boolean savedAdditivity = true;
    
    public CommandRunStepActionRunner(final CommandRunStepAction stepAction, final PipelineJobRequest jobRequest, final JobLogWriter jobLogWriter) {
        super(jobRequest, jobLogWriter);
        this.commandRunStepAction = stepAction;
    }

    @Override
    public void execute() throws CommandExecutionException, CommandSkipException {
        String threadName = Thread.currentThread().getName();
        Logger jalviliaLogger = null;
        Appender appender = null;
        FileOutputStream fos = null;
        String commandOutput = null;
        try {
            // The log file is opened in append mode so the captured logging lands after what the
            // log writer has already written.
            fos = new FileOutputStream(getJobLogWriter().logFile(), true);
            appender = createAppender(threadName, fos);
            jalviliaLogger = createLogger(appender, "com.jalvilia");
            Server server = getServerService().loadServerByDisplayname(commandRunStepAction.getServerName(), true, false);
            if (server == null) {
                throw new CommandExecutionException("Unable to find server [" + commandRunStepAction.getServerName() + "] in the system.");
            }
            String commandToRun = commandRunStepAction.getCommandAndArgs().trim();
            // On Windows the command is passed to cmd /c; elsewhere it is wrapped in single quotes
            // for sh -c with each embedded quote rewritten as '\'' so it closes, escapes and
            // reopens, e.g. echo 'hi' becomes /bin/sh -c 'echo '\''hi'\'''.
            if (OsType.WINDOWS.toString().equals(server.getProduct())) {
                commandToRun = "cmd /c " + commandToRun;
            } else {
                commandToRun = "/bin/sh -c '" + commandToRun.replace("'", "'\\''") + "'";
            }
            for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
                getJobLogWriter().logMessage("Running command [" + commandToRun + "] on hostname [" + hostname + "]");
                // A server whose transport handler is not an IPluginTransport only gets the
                // hostname logged and no command is run.
                if (server.getTransportHandler() != null && server.getTransportHandler() instanceof IPluginTransport) {
                    IPluginTransport transportHandler = (IPluginTransport) server.getTransportHandler();
                    commandOutput = transportHandler.executeCommandOnTarget(hostname, new ArrayList<>(), commandToRun);
                    getJobLogWriter().logMessage("---- REMOTE COMMAND OUTPUT ----");
                    getJobLogWriter().logMessage(commandOutput);
                    getJobLogWriter().logMessage("-------------------------------");
                    // Output checks are case-insensitive and run in the order skip, error,
                    // success; the first match throws and leaves the remaining hostnames
                    // unvisited.
                    String skipString = commandRunStepAction.getSkipString();
                    if (StringUtils.isNotBlank(skipString) && StringUtils.isNotBlank(commandOutput) && commandOutput.toLowerCase().contains(skipString.toLowerCase())) {
                        throw new CommandSkipException("Skip string [" + skipString + "] found in the command or script output.");
                    }
                    String errorString = commandRunStepAction.getErrorString();
                    if (StringUtils.isNotBlank(errorString) && StringUtils.isNotBlank(commandOutput) && commandOutput.toLowerCase().contains(errorString.toLowerCase())) {
                        throw new CommandExecutionException("Error string [" + errorString + "] found in the command or script output.");
                    }
                    String successString = commandRunStepAction.getSuccessString();
                    // A configured success string fails the step when the output is blank, whereas
                    // blank output never triggers the skip or error strings.
                    if (StringUtils.isNotBlank(successString) && (StringUtils.isBlank(commandOutput) || !commandOutput.toLowerCase().contains(successString.toLowerCase()))) {
                        throw new CommandExecutionException("Success string [" + successString + "] not found in the command or script output.");
                    }
                }
            }
        } catch (CommandExecutionException | CommandSkipException e) {
            throw  e;
        } catch(Throwable e) {
            throw new CommandExecutionException(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fos);
            removeAppender(jalviliaLogger, appender);
        }
    }

    /**
     * Decrements the user count under the lock and restores the saved level and additivity only
     * when it reaches zero. For example, with two overlapping runs the count goes 1, 2, then 1
     * when the first ends, leaving DEBUG in place, and 0 when the second ends, restoring the
     * original settings.
     */
    private void removeAppender(Logger logger, Appender appender) {
        if (logger != null && appender != null) {
            synchronized (LOGGER_LOCK) {
                logger.removeAppender(appender);
                if (--loggerUsers == 0) {
                    logger.setLevel(savedLevel);
                    logger.setAdditivity(savedAdditivity);
                }
            }
        }
    }

    /**
     * Only the first concurrent user records the logger's current settings, so later users do not
     * save the DEBUG level set by an earlier one; turning additivity off keeps these events from
     * also reaching the parent loggers while the step runs.
     */
    private Logger createLogger(Appender appender, String name) {
        Logger logger = Logger.getLogger(name);
        if (logger != null) {
            synchronized (LOGGER_LOCK) {
                if (loggerUsers++ == 0) {
                    savedLevel = logger.getLevel();
                    savedAdditivity = logger.getAdditivity();
                }
                logger.addAppender(appender);
                logger.setLevel(Level.DEBUG);
                logger.setAdditivity(false);
            }
        }
        return logger;
    }

    /**
     * The filter compares thread names, so only events logged by the thread that started this step
     * reach this job's file, even while other runners share the same logger.
     */
    private Appender createAppender(final String threadName, FileOutputStream fos) {
        Appender appender = new WriterAppender(new PatternLayout("%d [%t] %-5p %c - %m%n"), fos);
        appender.addFilter(new Filter() {
            @Override
            public int decide(LoggingEvent event) {
                if (event.getThreadName().equals(threadName)) {
                    return Filter.ACCEPT;
                }
                return Filter.DENY;
            }
        });
        return appender;
    }

    private ServerService getServerService() {
        return AppContext.get().getBean("serverService", ServerService.class);
    }
    
}
