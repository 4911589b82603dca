/*
 * Runs one system job on its own thread: it backs up the server's users, groups, security
 * settings, resources, job plans, servers and projects into a timestamped folder, or restores them
 * from one. The constructor opens the job log file and writes a header. begin() then starts a
 * thread that executes run(), which picks backup or restore from the request's operation type.
 * Each section gets its own child of a shared ProgressMonitor. The outcome goes to the log file,
 * and a COMPLETED, CANCELLED, FAILED or UNEXECUTABLE status goes to every subscriber. cancel()
 * locks the monitor and interrupts that thread.
 */
package com.jalvilia.rapiddeploy.service.system;

import com.jalvilia.rapiddeploy.domain.control.SystemOperationType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlEnvironment;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlProject;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlResource;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.SystemJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.log.JobFileLog;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlUser;
import com.jalvilia.rapiddeploy.domain.xml.XmlRapidDeployBackup;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.impl.SystemJobHandler;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as the job's command, the thread body and its own lifecycle subject. The constructor
 * subscribes the instance to itself, so its empty lifecycle callbacks receive its own events.
 */
public class SystemCommand implements Runnable, JobCommand, SubjectDeploymentLifeCycle {

    /**
     * The backup writer and the restore reader both use this name, so the backup XML always sits
     * directly in the folder that restore is given.
     */
    public static final String RD_BACKUP_XML_FILENAME = "rd-backup.xml";

    // class logger
    private static final Log log = LogFactory.getLog(SystemCommand.class);
    /**
     * Job log file, fixed in the constructor. The header, the per-section JobFileLog entries and
     * the final success or error text are all appended to it.
     */
    private final File fileToWriteTo;
    /**
     * Stays null until begin() runs; cancel() checks for null, so cancelling a command that never
     * started only locks the monitor.
     */
    private Thread executionThread;
    /**
     * Carries the operation type, argument A (the backup target folder or the restore source
     * folder), the description, the user name and the optional log file path.
     */
    private final SystemJobRequest jobRequest;
    // poor man's pub/sub impl.
    private final List<SubjectDeploymentLifeCycle> subscribers = new ArrayList<>();
    /**
     * Root monitor. Backup and restore each split it into seven 12.5 sections (87.5 in total), and
     * each section splits again per item.
     */
    private final ProgressMonitor progressMonitor = new ProgressMonitor();

    /**
     * Both the request and the log file must be ready before begin() is called, because run()
     * appends to fileToWriteTo without checking it.
     */
    public SystemCommand(final SystemJobHandler job) throws CommandInvocationException,
        CommandExecutionException {

        String deploymentLogFileAsString = null;
        // Any failure while setting up the log is wrapped in CommandInvocationException with the
        // log path. FileNotFoundException must be caught before its superclass IOException, or
        // Java rejects the later catch as unreachable.
        try {
            if (log.isDebugEnabled()) {
                log.debug("Package is being created.");
            }
            this.jobRequest = job.getJobRequest();
            // A self-subscription. The contains() check in addSubscriber prevents a second copy if
            // callers add the same instance again.
            addSubscriber(this);

            // A non-blank log file in the request wins; otherwise the handler creates one. Blank
            // here means null, empty or whitespace, going by StringUtils.isNotBlank.
            deploymentLogFileAsString = StringUtils.isNotBlank(job.getJobRequest().getLogfile())
                ? job.getJobRequest().getLogfile()
                : job.createSystemJobLogFile();
            fileToWriteTo = new File(deploymentLogFileAsString);

            final StringBuffer buffer = new StringBuffer();
            buffer.append("Initiating RapidDeploy System Command at: ")
                .append(Calendar.getInstance().getTime())
                .append("\n\n------------------------------------\n");

            buffer.append("Job:  ")
                .append(jobRequest.getDescription())
                .append("\n");

            buffer.append("User: ")
                .append(jobRequest.getUserName())
                .append("\n");

            buffer.append("------------------------------------\n");

            // touch creates the file if it is missing, or updates its timestamp, before the header
            // is appended.
            FileUtils.touch(fileToWriteTo);
            FileServices.addContents(fileToWriteTo, buffer.toString());
        } catch (FileNotFoundException e) {
            log.error("Could not find log file: " + deploymentLogFileAsString);
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(deploymentLogFileAsString, e);
        } catch (IOException e) {
            log.error("Could not create log file: " + deploymentLogFileAsString);
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(deploymentLogFileAsString, e);
        } catch (RapidDeployException e) {
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(deploymentLogFileAsString, e);
        } catch (Throwable e) {
            // Non-IO failures such as a runtime exception from the handler are wrapped without
            // being logged here, unlike the branches above.
            throw new CommandInvocationException(deploymentLogFileAsString, e);
        }
    }

    @Override
    public void addSubscriber(final SubjectDeploymentLifeCycle subscriber) {
        // Null subscribers are ignored, so broadcastExecutionFinishedEvent never calls a method on
        // null.
        if (subscriber == null) {
            return;
        }

        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    @Override
    public void removeSubscriber(final SubjectDeploymentLifeCycle subscriber) {
        if (subscriber == null) {
            return;
        }

        // Removes only the first match; addSubscriber never stores duplicates, so that is the only
        // one.
        if (subscribers.contains(subscriber)) {
            subscribers.remove(subscriber);
        }
    }

    @Override
    public void cancel() {

        log.debug("Stopping thread");

        // lock the monitor so that no more steps are reported
        progressMonitor.lock();

        if (executionThread != null) {
            log.debug("Waiting for thread to stop.");
            executionThread.interrupt();
            try {
                // give 6 secs for thread to finish
                executionThread.join(6000);
            } catch (InterruptedException e) {
                log.warn(e.getMessage());
            }
        }
        log.debug("Stopped thread");
    }

    @Override
    public void begin() {
        // A new thread on each call, named after the job id; an id of 42 gives
        // "SystemCommand-JOBID_42".
        executionThread = new Thread(this, "SystemCommand-JOBID_"
            + jobRequest.getId());
        executionThread.start();
    }

    /**
     * Appends the message and stack trace to the job log, then tells subscribers the status. The
     * RuntimeException comes last, so subscribers are notified even though the thread then ends
     * abnormally. Write failures on the log are only logged through the class logger.
     */
    private void handleCommandException(final Throwable e, final JobStatus status,
                                        final StringBuffer msg) {
        log.error("Package Building Execution Error: " + e.toString());
        try {
            msg.append(ExceptionHelper.stack2string(e)).append("\n\n");

            FileServices.addContents(fileToWriteTo, msg.toString());
        } catch (FileNotFoundException e1) {
            log.error(e1.getMessage(), e1);
        } catch (IOException e1) {
            log.error(e1.getMessage(), e1);
        }
        broadcastExecutionFinishedEvent(status);
        throw new RuntimeException(e);
    }

    /**
     * Returns the same file the constructor created, which the whole run writes to.
     */
    @Override
    public File logFile() {
        return fileToWriteTo;
    }

    /**
     * Empty; this command is its own subscriber, so its own finish broadcast ends here with no
     * effect.
     */
    @Override
    public void executionFinished(final JobStatus status) {

    }

    @Override
    public void fileChanged(final String changes) {

    }

    @Override
    public void fileDeleted() {

    }

    @Override
    public void fileOpened() {

    }

    @Override
    public void readerClosed() {

    }

    /**
     * Goes through subscribers in the order they were added; the constructor makes this instance
     * the first.
     */
    void broadcastExecutionFinishedEvent(final JobStatus status) {
        log.debug("Execution finished");
        for (final SubjectDeploymentLifeCycle subject : subscribers) {
            subject.executionFinished(status);
        }
    }

    @Override
    public void run() {
        try {

            // Any other operation type does no work but still writes the success footer and
            // broadcasts COMPLETED. A null operation type throws inside the try and is reported as
            // UNEXECUTABLE.
            if (jobRequest.getOperationType().equals(SystemOperationType.BACKUP_RD)) {

                backupRapidDeploy(jobRequest.getArgumentA());

            } else if (jobRequest.getOperationType().equals(SystemOperationType.RESTORE_RD)) {

                restoreRapidDeploy(jobRequest.getArgumentA());

            }

            FileServices.addContents(fileToWriteTo, "\n\nEnd System Command at: "
                + new Date() + " - Completed Successfully.\n");
            // Marks the root monitor done only after the selected operation and the footer write
            // have both succeeded.
            progressMonitor.completed();
            broadcastExecutionFinishedEvent(JobStatus.COMPLETED);
        } catch (ProgressLockedException e) {
            final StringBuffer msg = new StringBuffer(
                "System Command Cancelled (details follow):\n\n");

            handleCommandException(
                new CommandTerminationException(
                    "System Command terminated by user."),
                JobStatus.CANCELLED, msg);
        } catch (RapidDeployException e) {
            final StringBuffer msg = new StringBuffer(
                "System Command Error (details follow):\n\n");
            handleCommandException(e, JobStatus.FAILED, msg);
        } catch (Throwable e) {
            final StringBuffer msg = new StringBuffer(
                "System Commandn Fatal Error (details follow):\n\n");
            handleCommandException(e, JobStatus.UNEXECUTABLE, msg);
        }
    }

    private void backupRapidDeploy(final String targetPath) {
        final JobFileLog jobLog = new JobFileLog(fileToWriteTo);
        // Each run writes into a new subfolder named with a 14-digit yyyyMMddHHmmss timestamp, so
        // successive backups to the same target path do not overwrite each other.
        final File targetFolder = new File(targetPath + File.separator + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }
        final File bkpFile = new File(targetFolder.getAbsolutePath() + File.separator + RD_BACKUP_XML_FILENAME);
        // Seven sections of 12.5 each; every section sets the matching field of rdBackup and
        // completes its own child monitor.
        float childPercentage = (float) 12.5;

        final XmlRapidDeployBackup rdBackup = new XmlRapidDeployBackup();
        rdBackup.setUsers(backupUsers(progressMonitor.createChild(childPercentage), jobLog));
        rdBackup.setGroups(backupGroups(progressMonitor.createChild(childPercentage), jobLog));
        rdBackup.setSecurity(backupSecurity(progressMonitor.createChild(childPercentage), jobLog));
        rdBackup.setResources(backupResources(progressMonitor.createChild(childPercentage), jobLog));
        rdBackup.setJobPlans(backupJobPlans(progressMonitor.createChild(childPercentage), jobLog));
        rdBackup.setServers(backupServers(progressMonitor.createChild(childPercentage), jobLog));
        // Projects are the only section that also writes files: one zip per project in
        // targetFolder, next to the XML.
        rdBackup.setProjects(backupProjects(targetFolder, progressMonitor.createChild(childPercentage), jobLog));

        try {
            // Because the folder is timestamped, this file exists already only if a run lands in
            // the same second. It is deleted first so the write starts from an empty file.
            if (bkpFile.exists()) {
                jobLog.info("Backup File [" + bkpFile.getAbsolutePath() + "] already exist.");
                if (FileUtils.deleteQuietly(bkpFile)) {
                    jobLog.info("Backup File [" + bkpFile.getAbsolutePath() + "] was removed.");
                }
            }

            // Serialises the whole backup to XML and replaces absolute paths with variables.
            // Restore reverses this with replaceVariablesToPaths, so both sides must use the same
            // helper pair. The file is written in the platform default charset.
            FileUtils.write(bkpFile, ProjectFilesHelper.replacePathsToVariables(ObjectToXMLFileWriter.objectToXml(rdBackup, true, null)), Charset.defaultCharset());
            jobLog.info("Backup File [" + bkpFile + "] was saved.");
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Walks every user from the user service and converts each one except the configured super
     * user to XmlUser. Each user gets an equal share of this section's progress.
     */
    private List<XmlUser> backupUsers(final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        try {
            final List<XmlUser> users = new ArrayList<XmlUser>();
            jobLog.info("Backing Up Users.");
            ProgressMonitor childMonitor;
            final List<UserDetail> userDetails = getUserService().findAll();
            if (CollectionUtils.isNotEmpty(userDetails)) {
                // The share is 100 divided by the count; 4 users give 25 each. It is computed only
                // when the list is non-empty, so there is no division by zero.
                final float childPercentage = 100f / userDetails.size();
                for (final UserDetail user : userDetails) {
                    childMonitor = progressMonitor.createChild(childPercentage);
                    // The super user is left out of the backup but still advances progress, so the
                    // shares still add up.
                    if (!isSuperUser(user.getUsername())) {
                        users.add(new XmlUser(user));
                        jobLog.info("User [" + user.getUsername() + "] was backed up.");
                    } else {
                        jobLog.info("Skiping super user [" + user.getUsername() + "].");
                    }
                    childMonitor.completed();
                }
                jobLog.info("Users were backed up.");
            } else {
                jobLog.info("There is no Users to backup.");
            }
            // Completed even when the list is empty, so an empty section still finishes its 12.5
            // share.
            progressMonitor.completed();
            return users;
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    private List<XmlGroup> backupGroups(final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        try {
            final List<XmlGroup> groups = new ArrayList<XmlGroup>();
            jobLog.info("Backing Up Groups.");

            ProgressMonitor childMonitor;
            final List<String> groupNames = getGroupService().listGroups();
            if (CollectionUtils.isNotEmpty(groupNames)) {
                final float childPercentage = 100f / groupNames.size();
                for (final String groupName : groupNames) {
                    childMonitor = progressMonitor.createChild(childPercentage);
                    // The group service lists only names, so each group is loaded again by name
                    // (with true) to build the XmlGroup.
                    groups.add(new XmlGroup(getGroupService().loadGroupByName(groupName, true)));
                    jobLog.info("Group [" + groupName + "] was backed up.");
                    childMonitor.completed();
                }
                jobLog.info("Groups were backed up.");
            } else {
                jobLog.info("There is no Groups to backup.");
            }
            progressMonitor.completed();
            return groups;
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    private Security backupSecurity(final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        try {
            jobLog.info("Backing Up Security.");
            // Takes the security settings as one object from getSecurity(null); there is no
            // per-item progress here.
            final Security security = getSecurityService().getSecurity(null);
            jobLog.info("Security was backed up.");
            progressMonitor.completed();
            return security;
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    private List<XmlResource> backupResources(final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        try {
            final List<XmlResource> resources = new ArrayList<XmlResource>();
            jobLog.info("Backing Up Resources.");
            ProgressMonitor childMonitor;
            final ResourceList resourceList = getResourceService().getResourceList();
            if (CollectionUtils.isNotEmpty(resourceList.getResources())) {
                final float childPercentage = 100f / resourceList.getResources().size();
                for (final Resource resource : resourceList.getResources()) {
                    childMonitor = progressMonitor.createChild(childPercentage);
                    // Each resource is stored together with the plugin implementation that
                    // ResourceHandlerFactory resolves for it.
                    resources.add(new XmlResource(resource, ResourceHandlerFactory.getResourcePluginImpl(resource)));
                    jobLog.info("Resource [" + resource.getName() + "] was backed up.");
                    childMonitor.completed();
                }
                jobLog.info("Resources were backed up.");
            } else {
                jobLog.info("There is no Resources to backup.");
            }
            progressMonitor.completed();
            return resources;
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    private List<XmlJobPlan> backupJobPlans(final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        try {
            jobLog.info("Backing Up Job Plans.");
            ProgressMonitor childMonitor;
            final List<XmlJobPlan> xmlJobPlans = new ArrayList<XmlJobPlan>();
            final Collection<JobPlan> jobPlans = getJobPlanService().findAll();
            if (CollectionUtils.isNotEmpty(jobPlans)) {
                final float childPercentage = 100f / jobPlans.size();
                for (final JobPlan jobPlan : jobPlans) {
                    childMonitor = progressMonitor.createChild(childPercentage);
                    // Stores each plan along with the data that fetchJobPlanData(plan, true)
                    // returns for it.
                    xmlJobPlans.add(new XmlJobPlan(jobPlan, getJobPlanService().fetchJobPlanData(jobPlan, true)));
                    jobLog.info("Job Plan [" + jobPlan.getName() + "] was backed up.");
                    childMonitor.completed();
                }
                jobLog.info("Job Plans were backed up.");
            } else {
                jobLog.info("There is no Job Plans to backup.");
            }
            progressMonitor.completed();
            return xmlJobPlans;
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    private List<XmlServer> backupServers(final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        try {
            final List<XmlServer> servers = new ArrayList<XmlServer>();
            jobLog.info("Backing Up Infrastructure.");
            ProgressMonitor childMonitor;
            final List<String> serverDisplayNames = getServerService().findAllServerDisplayNames();
            if (CollectionUtils.isNotEmpty(serverDisplayNames)) {
                final float childPercentage = 100f / serverDisplayNames.size();
                for (final String serverDisplayName : serverDisplayNames) {
                    childMonitor = progressMonitor.createChild(childPercentage);
                    // Loads the server by display name with both flags false. Its environments are
                    // then reloaded one by one by id (with true) and added to the XmlServer.
                    final Server server = getServerService().loadServerByDisplayname(serverDisplayName, false, false);
                    final XmlServer xmlServer = new XmlServer(server);
                    jobLog.info("Server [" + serverDisplayName + "] was backed up.");
                    // Environments are logged as "Installation [server. environment]". They have
                    // no progress share of their own; the server's child completes after all of
                    // them.
                    for (final Environment environment : server.getEnvironments()) {
                        xmlServer.getEnvironments().add(new XmlEnvironment(getEnvironmentService().loadEnvironmentById(environment.getId(), true)));
                        jobLog.info("Installation [" + serverDisplayName + ". " + environment.getName() + "] was backed up.");
                    }
                    servers.add(xmlServer);
                    childMonitor.completed();
                }
                jobLog.info("Infrastructure was backed up.");
            } else {
                jobLog.info("There is no Servers to backup.");
            }
            progressMonitor.completed();
            return servers;
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    private List<XmlProject> backupProjects(final File targetFolder, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        try {
            final List<XmlProject> projects = new ArrayList<XmlProject>();
            jobLog.info("Backing Up Projects.");
            ProgressMonitor childMonitor;
            final List<String> projectNames = getProjectService().findAllProjectNames();
            if (CollectionUtils.isNotEmpty(projectNames)) {
                final float childPercentage = 100f / projectNames.size();
                for (final String projectName : projectNames) {
                    // The project is loaded before its child monitor is created, so a load failure
                    // aborts the whole backup before any progress is shown for that project.
                    final Project project = getProjectService().loadProjectByName(projectName, false, true, false);
                    childMonitor = progressMonitor.createChild(childPercentage);
                    // The zip is named after project.getName(). Restore looks for
                    // xmlProject.getName() + ".zip" in the source folder, so these names must
                    // match.
                    final File projectBkpFile = new File(targetFolder.getAbsolutePath() + File.separator + project.getName() + ".zip");
                    if (projectBkpFile.exists()) {
                        jobLog.info("Project Backup File [" + projectBkpFile.getAbsolutePath() + "] already exist.");
                        if (FileUtils.deleteQuietly(projectBkpFile)) {
                            jobLog.info("Project Backup File [" + projectBkpFile.getAbsolutePath() + "] was removed.");
                        }
                    }
                    projects.add(getProjectService().getProjectBundle(project, null));
                    // About 15 of the project's share is recorded after the bundle metadata is
                    // captured; the rest is reached when the zip is written and completed() is
                    // called.
                    childMonitor.increase(15f);

                    jobLog.info("Creating Project Backup File [" + projectBkpFile + "].");
                    getProjectService().backupProject(project, projectBkpFile);
                    jobLog.info("Project Backup File [" + projectBkpFile + "] was created.");

                    jobLog.info("Project [" + projectName + " was backed up.");
                    childMonitor.completed();
                }
            } else {
                jobLog.info("There is no Projects to backup.");
            }
            progressMonitor.completed();
            return projects;
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Checks the source folder and the backup XML, parses it, then restores the sections in the
     * same order the backup wrote them. Each section receives a 12.5 child of the root monitor.
     */
    private void restoreRapidDeploy(final String sourcePath) {
        final JobFileLog jobLog = new JobFileLog(fileToWriteTo);
        final float childPercentage = (float) 12.5;
        try {
            final File sourceFolder = new File(sourcePath);

            // Checks run in order: missing or unreadable, then not a directory. Each raises a
            // RapidDeployException that the catch below rethrows unchanged.
            if (!sourceFolder.exists() || !sourceFolder.canRead()) {
                throw new RapidDeployException("ERROR: Source Path [" + sourcePath + "] does not exist or cannot be read.");
            } else if (!sourceFolder.isDirectory()) {
                throw new RapidDeployException("ERROR: Source Path [" + sourcePath + "] is not a directory.");
            }

            final File bkpFile = new File(sourcePath + File.separator + RD_BACKUP_XML_FILENAME);

            if (!bkpFile.exists()) {
                throw new RapidDeployException("ERROR: Backup File [" + bkpFile + "] does not exist.");
            } else if (!bkpFile.canRead()) {
                throw new RapidDeployException("ERROR: Backup File [" + bkpFile + "] cannot be read.");
            }

            // Reads the XML, turns path variables back into absolute paths, then unmarshals it
            // into the backup object.
            final XmlRapidDeployBackup rdBackup = XMLFileToObjectReader.xmlToObject(XmlRapidDeployBackup.class, ProjectFilesHelper.replaceVariablesToPaths(FileServices.streamToString(new FileInputStream(bkpFile))), true);
            restoreUsers(rdBackup.getUsers(), progressMonitor.createChild(childPercentage), jobLog);
            restoreGroups(rdBackup.getGroups(), progressMonitor.createChild(childPercentage), jobLog);
            restoreSecurity(rdBackup.getSecurity(), progressMonitor.createChild(childPercentage), jobLog);
            restoreResources(rdBackup.getResources(), progressMonitor.createChild(childPercentage), jobLog);
            restoreJobPlans(rdBackup.getJobPlans(), progressMonitor.createChild(childPercentage), jobLog);
            restoreServers(rdBackup.getServers(), progressMonitor.createChild(childPercentage), jobLog);
            // Projects go last and also need sourceFolder, because their zips are read from there.
            restoreProjects(sourceFolder, rdBackup.getProjects(), progressMonitor.createChild(childPercentage), jobLog);
        } catch (RapidDeployException e) {
            throw e;
        } catch (Throwable e) {
            jobLog.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Hands each user except the super user to the user service's restoreUser. A failure in any
     * user propagates and stops the rest of the restore.
     */
    private void restoreUsers(final List<XmlUser> xmlUsers, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        jobLog.info("Restoring Users.");
        ProgressMonitor childMonitor;
        // An empty or null list only logs a message; this section's monitor is not completed in
        // that branch.
        if (CollectionUtils.isNotEmpty(xmlUsers)) {
            final float childPercentage = 100f / xmlUsers.size();
            for (XmlUser xmlUser : xmlUsers) {
                childMonitor = progressMonitor.createChild(childPercentage);
                // Matches backupUsers: the configured super user is never restored, even if the
                // XML holds it.
                if (!isSuperUser(xmlUser.getUsername())) {
                    getUserService().restoreUser(xmlUser, jobLog);
                    jobLog.info("User [" + xmlUser.getUsername() + "] was processed.");
                } else {
                    jobLog.info("Skiping super user [" + xmlUser.getUsername() + "].");
                }
                childMonitor.completed();
            }
            jobLog.info("Users restore was processed.");
            progressMonitor.completed();
        } else {
            jobLog.info("There is no Users to restore.");
        }
    }

    private void restoreGroups(final List<XmlGroup> xmlGroups, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        jobLog.info("Restoring Groups.");
        ProgressMonitor childMonitor;
        if (CollectionUtils.isNotEmpty(xmlGroups)) {
            final float childPercentage = 100f / xmlGroups.size();
            for (XmlGroup xmlGroup : xmlGroups) {
                childMonitor = progressMonitor.createChild(childPercentage);
                // Each group is passed to restoreGroup with the job log. Failures propagate and
                // stop the restore.
                getGroupService().restoreGroup(xmlGroup, jobLog);
                jobLog.info("Group [" + xmlGroup.getName() + "] was processed.");
                childMonitor.completed();
            }
            jobLog.info("Groups restore was processed.");
            progressMonitor.completed();
        } else {
            jobLog.info("There is no Groups to restore.");
        }
    }

    private void restoreSecurity(final Security security, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        jobLog.info("Restoring Security.");
        // The security object from the XML is passed as it is, null included, to restoreSecurity.
        getSecurityService().restoreSecurity(security, jobLog);
        jobLog.info("Security restore was processed.");
        progressMonitor.completed();
    }

    private void restoreResources(final List<XmlResource> xmlResources, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        jobLog.info("Restoring Resources.");
        ProgressMonitor childMonitor;
        if (CollectionUtils.isNotEmpty(xmlResources)) {
            final float childPercentage = 100f / xmlResources.size();
            for (XmlResource xmlResource : xmlResources) {
                childMonitor = progressMonitor.createChild(childPercentage);
                // Resources are restored one at a time. A failure stops the restore, unlike
                // servers and projects below.
                getResourceService().restoreResource(xmlResource, jobLog);
                jobLog.info("Resource [" + xmlResource.getName() + "] was processed.");
                childMonitor.completed();
            }
            jobLog.info("Resources restore was processed.");
            progressMonitor.completed();
        } else {
            jobLog.info("There is no Resources to restore.");
        }
    }

    private void restoreJobPlans(final List<XmlJobPlan> xmlJobPlans, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        jobLog.info("Restoring Job Plans.");
        ProgressMonitor childMonitor;
        if (CollectionUtils.isNotEmpty(xmlJobPlans)) {
            final float childPercentage = 100f / xmlJobPlans.size();
            for (XmlJobPlan xmlJobPlan : xmlJobPlans) {
                childMonitor = progressMonitor.createChild(childPercentage);
                // Each job plan goes to restoreJobPlan. A failure propagates to
                // restoreRapidDeploy.
                getJobPlanService().restoreJobPlan(xmlJobPlan, jobLog);
                jobLog.info("Job Plan [" + xmlJobPlan.getName() + "] was processed.");
                childMonitor.completed();
            }
            jobLog.info("Job Plans restore was processed.");
            progressMonitor.completed();
        } else {
            jobLog.info("There is no Job Plans to restore.");
        }
    }

    private void restoreServers(final List<XmlServer> xmlServers, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        jobLog.info("Restoring Infrastructure.");
        ProgressMonitor childMonitor;
        if (CollectionUtils.isNotEmpty(xmlServers)) {
            final float childPercentage = 100f / xmlServers.size();
            for (XmlServer xmlServer : xmlServers) {
                childMonitor = progressMonitor.createChild(childPercentage);
                // Unlike the earlier sections, a failure on one server or its environments is only
                // logged and the loop moves on. The finally block still completes that server's
                // child monitor.
                try {
                    final Server server = getServerService().restoreServer(xmlServer, jobLog);
                    jobLog.info("Server [" + server.getDisplayname() + "] was processed.");
                    for (final XmlEnvironment xmlEnvironment : xmlServer.getEnvironments()) {
                        // Each environment is restored against the server object just returned,
                        // along with the XmlServer it came from.
                        final Environment environment = getEnvironmentService().restoreEnvironment(xmlServer, server, xmlEnvironment, jobLog);
                        jobLog.info("Installation [" + server.getDisplayname() + "." + environment.getName() + "] was processed.");
                    }
                } catch (Exception e) {
                    jobLog.error(e.getMessage(), e);
                } finally {
                    childMonitor.completed();
                }
                jobLog.info("Infrastructure restore was processed.");
            }
        } else {
            jobLog.info("There is no Infrastructure to restore.");
        }
    }

    private void restoreProjects(final File sourceFolder, final List<XmlProject> xmlProjects, final ProgressMonitor progressMonitor, final JobFileLog jobLog) {
        jobLog.info("Restoring Projects.");
        ProgressMonitor childMonitor;
        if (CollectionUtils.isNotEmpty(xmlProjects)) {
            final float childPercentage = 100f / xmlProjects.size();
            for (XmlProject xmlProject : xmlProjects) {
                childMonitor = progressMonitor.createChild(childPercentage);
                // The project zip is looked up under the name stored in the XML, with ".zip"
                // added, in the source folder.
                final File projectFile = new File(sourceFolder.getAbsolutePath() + File.separator + xmlProject.getName() + ".zip");
                try {
                    // A missing zip is logged as an error and that project is skipped. Import
                    // failures are also caught per project, so the remaining projects are still
                    // tried.
                    if (projectFile.exists()) {
                        getProjectService().importProject(xmlProject, new FileInputStream(projectFile), jobLog);
                        jobLog.info("Project [" + xmlProject.getName() + " was processed.");
                    } else {
                        jobLog.error("ERROR: Project [" + xmlProject.getName() + "] could not be restored due to project file [" + projectFile + "] does not exist.");
                    }
                } catch (Exception e) {
                    jobLog.error(e.getMessage(), e);
                } finally {
                    childMonitor.completed();
                }
                jobLog.info("Projects restore were processed.");
            }
        } else {
            jobLog.info("There is no Projects to restore.");
        }
    }

    @Override
    public ProgressMonitor progressMonitor() {
        return this.progressMonitor;
    }

    @Override
    public void resume() {
        //nothing to do here
    }

    private boolean isSuperUser(final String userName) {
        // A null name is never the super user. Otherwise it must equal the configured name
        // exactly, since String.equals is case-sensitive.
        return userName != null && getGlobalConfig().getSuperUserName().equals(userName);
    }

    private UserService getUserService() {
        // Each service getter looks up its Spring bean from AppContext by name and type on every
        // call; nothing is cached in this class.
        return AppContext.get().getBean("userService", UserService.class);
    }

    private GroupService getGroupService() {
        return AppContext.get().getBean("groupService", GroupService.class);
    }

    private SecurityService getSecurityService() {
        return AppContext.get().getBean("securityService", SecurityService.class);
    }

    private JobPlanService getJobPlanService() {
        return AppContext.get().getBean("jobPlanService", JobPlanService.class);
    }

    private ServerService getServerService() {
        return AppContext.get().getBean("serverService", ServerService.class);
    }

    private EnvironmentService getEnvironmentService() {
        return AppContext.get().getBean("environmentService", EnvironmentService.class);
    }

    private ResourceService getResourceService() {
        return AppContext.get().getBean("resourceService", ResourceService.class);
    }

    private ProjectService getProjectService() {
        return AppContext.get().getBean("projectService", ProjectService.class);
    }

    private GlobalConfig getGlobalConfig() {
        return AppContext.get().getBean("globalConfig", GlobalConfig.class);
    }
}
