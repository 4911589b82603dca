package com.jalvilia.rapiddeploy.plugins.transport.local;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.log.JobFileLog;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.deploy.commands.AbstractCommandList;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.progress.FileTransferProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.TaskProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a deployment job on this machine: stages the job's orchestration, dictionary, log settings and package in
 * the server's build store and runs the deployment runtime (setting deployment.class) there in a new Java process
 * with the task jars in place on its class path. Its output is written to the job's log as it comes.
 */
public class LocalDeploymentCommand extends AbstractCommandList implements JobCommand, Runnable {

    private static final Log log = LogFactory.getLog(LocalDeploymentCommand.class);

    private static final String EXECUTED_TASK_STRING = PropertyCache.getProperty("deployment.log.executed_task.string");
    private static final String QUOTE = "\"";

    private final LocalTransportHandler transport;
    private final DeploymentJobHandler job;
    private final DeploymentJobRequest jobRequest;
    private final Project project;
    private final Server server;
    private final Environment environment;
    private final DeploymentPackage deploymentPackage;
    private final File logFile;
    private final List<SubjectDeploymentLifeCycle> subscribers = new CopyOnWriteArrayList<>();
    private final ProgressMonitor progressMonitor = new ProgressMonitor();
    private final List<File> stagedFiles = new ArrayList<>();
    private Thread executionThread;

    LocalDeploymentCommand(LocalTransportHandler transport, DeploymentJobHandler job) throws CommandInvocationException {
        String logFileName = null;
        try {
            this.transport = transport;
            this.job = job;
            this.jobRequest = job.getJobRequest();
            this.project = job.getProject();
            this.environment = job.getEnvironment();
            this.server = environment.getServer();
            this.deploymentPackage = job.getJobPackage();
            logFileName = StringUtils.isNotBlank(jobRequest.getLogfile()) ? jobRequest.getLogfile()
                    : ProjectFilesHelper.constructJobLogFilePath(project, server, job.getGlobalConfig());
            this.logFile = new File(logFileName);
            if (StringUtils.isBlank(server.getBuildStore())) {
                throw new CommandInvocationException("The server [" + server.getDisplayname() + "] has no build store.");
            }
            StringBuilder header = new StringBuilder();
            header.append("Initiating RapidDeploy Deployment (local transport, this machine) at: ")
                    .append(Calendar.getInstance().getTime());
            header.append("\n\n------------------------------------\n");
            header.append("Project:     ").append(project.getName()).append("\n");
            header.append("Target:      ").append(getTargetName()).append("\n");
            header.append("Host:        ").append(jobRequest.getServerHostName()).append("\n");
            header.append("User:        ").append(jobRequest.getUserName()).append("\n");
            header.append("Version:     ").append(jobRequest.getVersion()).append("\n");
            header.append("------------------------------------\n");
            FileServices.addContents(logFile, header.toString());
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(logFileName, e);
        }
    }

    @Override
    public void begin() {
        executionThread = new Thread(this, "LocalDeployment-JOBID_" + jobRequest.getId());
        executionThread.start();
    }

    /** The deployment runtime does not halt on a task: there is nothing to resume. */
    @Override
    public void resume() {
        log.info("Job ID[" + jobRequest.getId() + "] has no halted task to resume.");
    }

    @Override
    public void cancel() {
        progressMonitor.lock();
        if (executionThread != null) {
            // interrupting the thread ends the deployment process
            executionThread.interrupt();
            try {
                executionThread.join(6000);
            } catch (InterruptedException e) {
                log.warn(e.getMessage());
            }
        }
    }

    @Override
    public File logFile() {
        return logFile;
    }

    @Override
    public void addSubscriber(SubjectDeploymentLifeCycle subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    @Override
    public void removeSubscriber(SubjectDeploymentLifeCycle subscriber) {
        subscribers.remove(subscriber);
    }

    @Override
    public ProgressMonitor progressMonitor() {
        return progressMonitor;
    }

    @Override
    public void run() {
        JobStatus status;
        try {
            String command = prepare();
            progressMonitor.set(20);
            LocalScriptRunner.getInstance(new DeploymentOutputLog()).run(command, true, transport.getEnvironmentVariables(),
                    DeploymentCommandHelper.getRemoteBuildStorePath(server));
            progressMonitor.completed();
            FileServices.addContents(logFile, "\n\nEnd Deployment at: " + new Date() + " - Completed Successfully.\n");
            status = JobStatus.COMPLETED;
        } catch (InterruptedException | ProgressLockedException e) {
            status = logError("Deployment Cancelled.", null, JobStatus.CANCELLED);
        } catch (IOException e) {
            status = logError("Deployment Execution Error (details follow):", e, JobStatus.FAILED);
        } catch (Throwable e) {
            status = logError("Deployment Execution Fatal Error (details follow):", e, JobStatus.UNEXECUTABLE);
        } finally {
            for (File staged : stagedFiles) {
                FileUtils.deleteQuietly(staged);
            }
        }
        for (SubjectDeploymentLifeCycle subscriber : subscribers) {
            subscriber.executionFinished(status);
        }
    }

    /**
     * Stages the job's files in the build store (its lock file first) and gives the command that runs the
     * deployment there.
     */
    private String prepare() throws Exception {
        File buildStore = new File(DeploymentCommandHelper.getRemoteBuildStorePath(server));
        FileUtils.forceMkdir(buildStore);
        File lockFile = new File(DeploymentCommandHelper.getRemoteJobLockFilePath(job, this));
        FileUtils.touch(lockFile);
        stagedFiles.add(lockFile);
        addLogLine("Build store: " + buildStore.getAbsolutePath());

        File orchestration = stage(populateDictionaryFile(project, server, environment, jobRequest.getApplicationName(),
                deploymentPackage, jobRequest.getBatchDefinition(), jobRequest.getDataDictionary(), jobRequest.getId()),
                ProjectFilesHelper.getOrchestrationFile(project).getName(), true, true);
        File dictionary = stage(prepareDictionaryFile(project, jobRequest.getDataDictionary(), logFile),
                ProjectFilesHelper.getDictionaryFile(project).getName(), true, true);
        File log4j = null;
        File packageFile = null;
        Set<String> classpath = new LinkedHashSet<>();
        for (ProgressMonitor monitor : job.getProgressMonitors()) {
            if (!(monitor instanceof FileTransferProgressMonitor)) {
                continue;
            }
            FileTransferProgressMonitor transfer = (FileTransferProgressMonitor) monitor;
            if ("PACKAGE".equals(transfer.getType())) {
                packageFile = stage(transfer.getFile(), transfer.getFile().getName(), false, false);
            } else if ("LOG4J".equals(transfer.getType())) {
                if (transfer.getFile().isFile()) {
                    log4j = stage(transfer.getFile(), AbstractCommandList.LOG4J_FILE, true, false);
                }
            } else if ("DICTIONARY".equals(transfer.getType())) {
                addLogLine("Dictionary of the job: " + dictionary);
            } else if ("ORCHESTRATION".equals(transfer.getType())) {
                addLogLine("Orchestration of the job: " + orchestration);
            } else {
                // task jars and their dependencies are used where they are
                classpath.add(transfer.getFile().getAbsolutePath());
                for (File dependency : transfer.getDependencies()) {
                    classpath.add(dependency.getAbsolutePath());
                }
                addLogLine("Task jar: " + transfer.getFile());
            }
            transfer.completed();
        }
        classpath.addAll(getRuntimeClasspath());

        StringBuilder command = new StringBuilder(getJava(server, true, transport.getJavaHome(), QUOTE));
        command.append(" -D").append(PropertyCache.MV_HOME).append('=').append(quote(PropertyCache.getHome()));
        if (log4j != null) {
            command.append(" -Dlog4j.configuration=").append(quote(log4j.toURI().toString()));
        }
        command.append(" -cp ").append(quote(StringUtils.join(classpath, File.pathSeparator)));
        command.append(' ').append(MAIN_CLASS);
        command.append(' ').append(quote(orchestration.getAbsolutePath()));
        command.append(' ').append(quote(getTargetName()));
        if (packageFile != null) {
            command.append(' ').append(quote(packageFile.getAbsolutePath()));
        }
        return command.toString();
    }

    /**
     * Copies the file to the build store (under a name of this job when {@code tempName}), deleting the source
     * when it is a temporary file of this job. A file already there is used as it is.
     */
    private File stage(File source, String name, boolean tempName, boolean deleteSource) throws IOException {
        File staged = new File(DeploymentCommandHelper.getRemoteFilePath(server, name, tempName, this));
        if (staged.getCanonicalFile().equals(source.getCanonicalFile())) {
            return staged;
        }
        FileUtils.copyFile(source, staged);
        stagedFiles.add(staged);
        if (deleteSource) {
            FileUtils.deleteQuietly(source);
        }
        addLogLine("File Transfer, Starting file copy: " + source + " to " + staged);
        return staged;
    }

    /**
     * @return the class path of this server: the jars of the class loaders of this plugin and the JVM's class path
     */
    private static Set<String> getRuntimeClasspath() throws URISyntaxException {
        Set<String> classpath = new LinkedHashSet<>();
        for (ClassLoader loader = LocalDeploymentCommand.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    if ("file".equals(url.getProtocol())) {
                        classpath.add(new File(url.toURI()).getAbsolutePath());
                    }
                }
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (StringUtils.isNotBlank(entry)) {
                classpath.add(new File(entry).getAbsolutePath());
            }
        }
        return classpath;
    }

    private String getTargetName() {
        return ProjectFilesHelper.constructTargetName(jobRequest.getServerDisplayName(), jobRequest.getEnvironmentName(),
                jobRequest.getApplicationName());
    }

    private static String quote(String value) {
        return QUOTE + value + QUOTE;
    }

    private void addLogLine(String line) throws IOException {
        FileServices.addContents(logFile, line + "\n");
    }

    private JobStatus logError(String title, Throwable e, JobStatus status) {
        log.error("Local deployment of job ID[" + jobRequest.getId() + "]: " + title, e);
        try {
            FileServices.addContents(logFile, "\n" + title + "\n" + (e != null ? ExceptionHelper.stack2string(e) : "") + "\n");
        } catch (IOException ioe) {
            log.error(ioe.getMessage(), ioe);
        }
        return status;
    }

    /**
     * Writes the output of the deployment process to the job's log; a line telling that a task ran completes
     * that task's progress.
     */
    private class DeploymentOutputLog extends JobFileLog {

        private static final long serialVersionUID = 1L;

        DeploymentOutputLog() {
            super(logFile);
        }

        @Override
        public void info(Object message) {
            super.info(message);
            String line = String.valueOf(message);
            if (!Strings.CS.startsWith(line, EXECUTED_TASK_STRING)) {
                return;
            }
            String taskName = line.substring(EXECUTED_TASK_STRING.length()).trim();
            List<ProgressMonitor> monitors = job.getProgressMonitors();
            long tasks = monitors.stream().filter(m -> m instanceof TaskProgressMonitor).count();
            for (ProgressMonitor monitor : monitors) {
                if (monitor instanceof TaskProgressMonitor && taskName.equals(((TaskProgressMonitor) monitor).getName())
                        && monitor.progress() < ProgressMonitor.MAX_VALUE) {
                    monitor.completed();
                    progressMonitor.increase(70f / tasks);
                    break;
                }
            }
        }
    }
}
