/*
 * Creates, schedules, controls and lists jobs for deployments, package promotions and plugin
 * installations, and reports most outcomes as lists of Message objects instead of throwing. Each
 * request path checks the caller's permission, validates the project, target, blackout window and
 * schedule, builds a JobRequest subtype, wraps it in a handler from JobHandlerFactory and calls
 * request(). Pipelines are a linked chain of AbstractJob entries: requestJob and retryJob follow
 * getNextJob and store the IDs of the requests they create on each entry, so the next entry can
 * take the first ID as its parent. Cancel, resume, skip, approve and reject act on a handler built
 * around the loaded request, which comes from the in-memory JobManager when the installation is
 * not clustered. Rerun and rollback build fresh deployment requests from stored ones after a set
 * of eligibility checks.
 */
package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.ProjectDeploymentStatus;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobCronEvent;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequestStartDateComparator;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PluginJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PromoteJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobManager;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * The base type is parameterised with JobRequest and reaches the job table through
 * getEntityRepository at the bottom of this class.
 */
@Named("jobService")
public class JobServiceImpl extends AbstractLazyModelService<JobRequest> implements JobService {

    private static final Log log = LogFactory.getLog(JobServiceImpl.class);
    /**
     * Summary text given to each message that lists a child job ID of a pipeline in
     * displayJobDetails; callers can pick those messages out of the list by comparing their
     * summary with this constant.
     */
    protected static final String INTERNAL_JOB_ID_SELECTOR = "Internal Job ID";
    /**
     * Turns any JobRequest subtype into its handler. Every request, cancel, resume, skip, approve,
     * reject and reschedule in this class goes through a handler made here, and several paths cast
     * the result to the concrete handler type that matches the request they passed.
     */
    @Inject
    private JobHandlerFactory jobHandlerFactory;
    @Inject
    private JobRequestRepository jobRequestRepository;
    @Inject
    private SecurityRepository securityRepository;
    @Inject
    private SecurityService securityService;
    @Inject
    private GroupRepository groupRepository;
    @Inject
    private ServerRepository serverRepository;
    @Inject
    private EnvironmentRepository environmentRepository;
    @Inject
    private DeploymentPackageService deploymentPackageService;
    @Inject
    private EnvironmentValidationService environmentValidationService;
    @Inject
    private ProjectService projectService;
    @Inject
    private BlackoutService blackoutService;
    /**
     * Holds job requests in memory; it is consulted instead of the database only when the global
     * config says the installation is not clustered.
     */
    @Inject
    private JobManager jobManager;

    /**
     * Requires the plugin permission, then builds a PluginJobRequest under the given user's name
     * for the registry's name and version, hands it to a PluginJobHandler and requests it. A
     * JobHandlerException becomes a single ERROR message, and success adds one INFO message with
     * the new job ID and description, so a normal return always carries exactly one message.
     */
    public List<Message> requestPluginInstallation(String hostName, UserDetail user, PluginRegistry pluginRegistry, OperationType type) {
        if (log.isDebugEnabled()) log.debug("requestPluginInstallation");

        checkCurrentUserAuthorization(Permissions.MISC_PLUGIN);

        List<Message> msgs = new ArrayList<Message>();

        try {
            PluginJobRequest jobRequest = new PluginJobRequest(hostName, user.getUsername(), type, pluginRegistry.getName(),
                                                               pluginRegistry.getVersionAsString());
            // The cast relies on the factory returning a PluginJobHandler for a PluginJobRequest;
            // any other handler type would throw ClassCastException, which is not caught here.
            PluginJobHandler job = (PluginJobHandler) jobHandlerFactory.create(jobRequest);
            // The user and registry are set on the handler before request(), so they are in place
            // when the job is requested.
            job.setUser(user);
            job.setPluginRegistry(pluginRegistry);
            job.request();

            if (log.isDebugEnabled())
                log.debug("Job Requested for Plugin [" + pluginRegistry.getName() + "(" + pluginRegistry.getVersion() + ")" +
                          "], Operation: [" + type + "], Job ID: " + job.getJobRequestId());

            msgs.add(new Message(Severity.INFO, "Plugin Installation Request", "INFO: Job Id [" + job.getJobRequestId() +
                                                                              "] has been requested: " + job.getJobRequest().getDescription()));
        } catch (JobHandlerException e) {
            log.error("Plugin Installation Request Failed, Msg: " + e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Plugin Installation Request", "FAILURE: " + e.getMessage()));
        }

        return msgs;
    }

    /**
     * Checks the promotion permission for the project only, with no environment type, then
     * promotes as the current user with no parent job. The created request is dropped, so the
     * outcome is reported only through the returned messages.
     */
    public List<Message> requestPackagePromotion(String projectName, String version) {
        checkCurrentUserAuthorization(Permissions.JOB_RUN_PROMOTION, projectName, null);

        List<Message> msgs = new ArrayList<Message>();

        requestPackagePromotion(loadCurrentUser().getUsername(), projectName, version, null, msgs);

        return msgs;
    }

    /**
     * Promotes one pipeline entry and then requests the rest of the chain. The parent is the
     * pipeline request's ID unless the previous entry produced requests, in which case the first
     * of its IDs is used: a previous entry with IDs [41, 42] gives parent 41. The new request's ID
     * is appended to this entry's list only when a request was actually created.
     */
    private List<Message> requestPackagePromotion(PipelineJobRequest pipelineJobRequest, PromotionJob promotionJob) {
        List<Message> msgs = new ArrayList<Message>();
        Integer parentJobId = pipelineJobRequest.getId();
        AbstractJob previousJob = promotionJob.getPreviousJob();

        if (previousJob != null && CollectionUtils.isNotEmpty(previousJob.getJobIds()))
            parentJobId = previousJob.getJobIds().get(0);

        PromoteJobRequest jobRequest = requestPackagePromotion(pipelineJobRequest.getUserName(), promotionJob.getProjectName(),
                                                               promotionJob.getVersion(), parentJobId, msgs);

        if (jobRequest != null && jobRequest.getId() != null) {
            promotionJob.getJobIds().add(jobRequest.getId());
        }

        // The next entry is requested even when this promotion returned null; this entry's ID list
        // then stays empty, so the next entry falls back to the pipeline request's ID as its
        // parent.
        if (promotionJob.hasNextJob())
            msgs.addAll(requestJob(pipelineJobRequest, promotionJob.getNextJob()));

        return msgs;
    }

    /**
     * Validates the project, builds a PromoteJobRequest with the given parent, and refuses it when
     * failed packages are not allowed globally and the package's last job status for this project
     * is failed. Returns the created request, or null after adding an ERROR for any refusal,
     * missing package or JobHandlerException.
     */
    private PromoteJobRequest requestPackagePromotion(String userName, String projectName, String version, Integer parentJobId,
                                                      List<Message> msgs) {
        if (log.isDebugEnabled()) log.debug("requestDeploymentPromotion");

        // Every caller in this class passes a list; a null one is replaced so the method still
        // runs, but its messages then never reach the caller.
        if (msgs == null) msgs = new ArrayList<Message>();

        if (!validateProjectTarget(projectName, msgs)) {
            return null;
        }

        try {
            PromoteJobRequest jobRequest = new PromoteJobRequest(projectName, version, userName);
            jobRequest.setParentJobId(parentJobId);
            PromoteJobHandler job = (PromoteJobHandler) jobHandlerFactory.create(jobRequest);

            try {
                // The global flag is tested first, so when failed packages are allowed the package
                // is never fetched and PackageNoFoundException cannot arise here.
                if (!getGlobalConfig().isFailedPackageAllowed() &&
                    job.getDeploymentPackage().getPackageInfo(projectName).getLastJobStatus().isFailed()) {
                    msgs.add(new Message(Severity.ERROR, "Error on Package Promotion",
                                         "Job Package has failed last execution time and cannot be promoted."));
                    return null;
                }
            } catch (PackageNoFoundException e) {
                msgs.add(new Message(Severity.ERROR, "Error on Package Promotion", "ERROR: " + e.getMessage()));
                return null;
            }

            // request() runs only after all checks have passed, so a refused promotion leaves
            // nothing queued.
            job.request();

            if (log.isDebugEnabled()) log.debug("Job Requested: Package Promotion, Job ID: " + job.getJobRequestId());

            msgs.add(new Message(Severity.INFO, "Package Promotion Request", "INFO: Job Id [" + job.getJobRequestId() +
                                                                             "] has been requested: " + job.getJobRequest().getDescription()));

            return jobRequest;
        } catch (JobHandlerException e) {
            log.error("Promotion Request Failed, Msg: " + e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Package Promotion Request", "FAILURE: " + e.getMessage()));
            return null;
        }
    }

    /**
     * Deploys to every hostname of the server behind the named environment, one request per
     * hostname, all reporting into the same message list. A failure for one hostname adds an ERROR
     * and the loop carries on with the next; the created requests themselves are dropped.
     */
    public List<Message> requestDeployment(String projectName, String serverName, String environmentName, String applicationName,
                                           String version, boolean latestConfig) {

        List<Message> msgs = new ArrayList<Message>();

        // The environment is loaded before the permission check because the check needs its
        // environment type name.
        Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverName);
        checkCurrentUserAuthorization(Permissions.JOB_RUN_DEPLOYMENT, projectName, environment.getEnvTypeName());

        // For a server with two hostnames this loop issues two separate deployment requests, and
        // each one is validated on its own.
        List<String> serverHostnames = ServerHostnameHelper.getHostnames(environment.getServer(), false);
        for (String hostname : serverHostnames) {
            log.info(hostname + " this is hostname to be deployed to");
            requestDeployment(loadCurrentUser().getUsername(), projectName, serverName, hostname, environmentName,
                              environment.getEnvTypeName(), applicationName,
                              version, null, false, false, null, false, false, null, null, null,
                              null, null, msgs, false, null, null, latestConfig);
        }

        return msgs;
    }

    /**
     * Same per-hostname deployment as requestDeployment, but each request also receives jobCron. A
     * cron with a start date additionally needs the project scheduling permission. A null jobCron
     * skips both that permission and the cron validation; the blackout check then runs against the
     * current time and no schedule fields are set on the requests.
     */
    public List<Message> scheduleDeployment(String projectName, String serverName, String environmentName, String applicationName,
                                            String version, JobCron jobCron, boolean latestConfig) {

        List<Message> msgs = new ArrayList<Message>();

        Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverName);
        checkCurrentUserAuthorization(Permissions.JOB_RUN_DEPLOYMENT, projectName, environment.getEnvTypeName());

        if (jobCron != null && jobCron.getStartsOnDate() != null) {
            checkCurrentUserAuthorization(Permissions.JOB_SCHEDULE_PROJ_JOB, projectName, null);    // only project permission is used for scheduling
        }

        for (String hostname : ServerHostnameHelper.getHostnames(environment.getServer(), false)) {
            requestDeployment(loadCurrentUser().getUsername(), projectName, serverName, hostname, environmentName,
                              environment.getEnvTypeName(), applicationName,
                              version, null, false, false, null, false, false, jobCron, null, null,
                              null, null, msgs, false, null, null, latestConfig);
        }

        return msgs;
    }

    /**
     * Re-requests what failed in a pipeline entry and then moves along the chain. If the entry has
     * no recorded IDs, or any recorded ID no longer loads, the entry and everything after it are
     * requested afresh through requestJob. Otherwise each recorded request that either failed
     * without continue-on-failure or was cancelled is requested again for the same hostname and
     * parent, and its ID is replaced in place. Example: IDs [10, 11], where 10 completed and 11
     * was cancelled, re-requests only 11.
     */
    public List<Message> retryJob(PipelineJobRequest pipelineJobRequest, AbstractJob job) {
        boolean requestJobs = false;

        if (CollectionUtils.isNotEmpty(job.getJobIds())) {
            for (Integer jobId : job.getJobIds()) {
                try {
                    // The loaded request is not used; the call only tests that the row still
                    // exists, and the catch treats EmptyResultDataAccessException as the sign that
                    // it is gone.
                    loadRequest(jobId);
                } catch (EmptyResultDataAccessException e) {
                    requestJobs = true;
                    break;
                }
            }
        } else {
            requestJobs = true;
        }

        if (requestJobs) return requestJob(pipelineJobRequest, job);

        boolean retried = false;
        List<Message> msgs = new ArrayList<Message>();
        // A ListIterator is used so that set() can put a retried ID in the same position, which
        // keeps the entry's ID order and with it the parent that the next entry takes from the
        // first ID.
        ListIterator<Integer> iterator = job.getJobIds().listIterator();

        while (iterator.hasNext()) {
            JobRequest executedJobRequest = loadRequest(iterator.next());
            JobStatus executedJobStatus = executedJobRequest.getStatus();
            JobRequest retriedJobRequest = null;

            // Errors on requests flagged continue-on-failure are left alone because the pipeline
            // was allowed to carry on past them; cancelled requests are retried whatever that flag
            // says.
            if ((executedJobStatus.isFinishedWithError() && !executedJobRequest.isContinueOnFailure()) ||
                executedJobStatus.isCancelled()) {
                if (job instanceof OrchestrationJob) {
                    OrchestrationJob orchestrationJob = (OrchestrationJob) job;

                    // The environment is reloaded only for its type name; the hostname comes from
                    // the executed request, so only that host is deployed again and not every host
                    // of the server.
                    Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(orchestrationJob.getEnvironmentName(), orchestrationJob.getServerName());

                    retriedJobRequest = requestDeployment(pipelineJobRequest.getUserName(), orchestrationJob.getProjectName(),
                                                          orchestrationJob.getServerName(),
                                                          JobRequest.getServerHostName(executedJobRequest), orchestrationJob.getEnvironmentName(),
                                                          environment.getEnvTypeName(),
                                                          orchestrationJob.getApplicationName(), orchestrationJob.getVersion(),
                                                          executedJobRequest.getParentJobId(), orchestrationJob.isContinueOnFailure(),
                                                          orchestrationJob.isManualExecution(), orchestrationJob.getManualTimeout(),
                                                          orchestrationJob.isContinueOnTimeout(), false, null,
                                                          orchestrationJob.getLateProperties(), orchestrationJob.getCredentials(),
                                                          pipelineJobRequest.getJobVariables(), pipelineJobRequest.getNote(), msgs, false, null, null, false);
                    // retried is set whether or not the new request was created, so after any
                    // retry attempt the downstream entries are requested afresh instead of being
                    // retried.
                    retried = true;
                }

                // A promotion entry is promoted again with the parent of the executed request; a
                // promotion carries no hostname.
                if (job instanceof PromotionJob) {
                    PromotionJob promotionJob = (PromotionJob) job;

                    retriedJobRequest = requestPackagePromotion(pipelineJobRequest.getUserName(), promotionJob.getProjectName(),
                                                                promotionJob.getVersion(), executedJobRequest.getParentJobId(), msgs);
                    retried = true;
                }

                // Only a created request replaces the old ID and clears the entry's failure
                // pipeline ID; when the retry was refused, the old ID and the failure marker both
                // stay as they were.
                if (retriedJobRequest != null) {
                    // if job was retriggerred it no longer has a failure, so the pipeline has not failed
                    job.setFailurePipelineId(null);
                    iterator.set(retriedJobRequest.getId());
                }
            }
        }

        // After a retry here, later entries depend on the new results, so they are requested from
        // scratch; when nothing was retried, the walk continues with retryJob on the next entry.
        if (job.hasNextJob()) {
            if (retried) msgs.addAll(requestJob(pipelineJobRequest, job.getNextJob()));
            else msgs.addAll(retryJob(pipelineJobRequest, job.getNextJob()));
        }

        return msgs;
    }

    /**
     * Requests one pipeline entry and, through the type-specific workers, every entry after it.
     * Orchestration entries become deployments and promotion entries become promotions. An entry
     * of any other type adds nothing, and the chain stops there because only the workers follow
     * getNextJob.
     */
    public List<Message> requestJob(PipelineJobRequest pipelineJobRequest, AbstractJob job) {
        List<Message> msgs = new ArrayList<Message>();

        // The ID list is cleared first because the workers append to it; without this, IDs from an
        // earlier run would remain and the next entry could pick a stale parent.
        job.getJobIds().clear();

        if (job instanceof OrchestrationJob) msgs.addAll(requestDeployment(pipelineJobRequest, (OrchestrationJob) job));
        if (job instanceof PromotionJob) msgs.addAll(requestPackagePromotion(pipelineJobRequest, (PromotionJob) job));

        return msgs;
    }

    /**
     * Deploys one orchestration entry to each hostname of its environment's server, using the
     * pipeline's user and variables and the entry's own settings, then requests the next entry.
     * IDs are appended in hostname order, so the next entry's parent is the request for the first
     * hostname that succeeded.
     */
    private List<Message> requestDeployment(PipelineJobRequest pipelineJobRequest, OrchestrationJob orchestrationJob) {
        List<Message> msgs = new ArrayList<Message>();

        Environment environment =
                environmentRepository.loadEnvironmentByDisplayNameAndServerName(orchestrationJob.getEnvironmentName(), orchestrationJob.getServerName());

        List<String> serverHostnames = ServerHostnameHelper.getHostnames(environment.getServer(), false);

        // The entry's own note is used when it has text; a blank or null entry note falls back to
        // the pipeline's note.
        String jobNote = StringUtils.isNotBlank(orchestrationJob.getNote()) ? orchestrationJob.getNote() : pipelineJobRequest.getNote();
        Integer parentJobId = pipelineJobRequest.getId();
        AbstractJob previousJob = orchestrationJob.getPreviousJob();

        // Same parent rule as for promotion entries: a previous entry with IDs [41, 42] makes 41
        // the parent of every deployment here; otherwise the pipeline request's ID is used.
        if (previousJob != null && CollectionUtils.isNotEmpty(previousJob.getJobIds()))
            parentJobId = previousJob.getJobIds().get(0);

        for (String hostname : serverHostnames) {
            JobRequest jobRequest = requestDeployment(pipelineJobRequest.getUserName(), orchestrationJob.getProjectName(), orchestrationJob.getServerName(),
                                                      hostname, orchestrationJob.getEnvironmentName(), environment.getEnvTypeName(),
                                                      orchestrationJob.getApplicationName(), orchestrationJob.getVersion(), parentJobId,
                                                      orchestrationJob.isContinueOnFailure(), orchestrationJob.isManualExecution(),
                                                      orchestrationJob.getManualTimeout(), orchestrationJob.isContinueOnTimeout(), false, null,
                                                      orchestrationJob.getLateProperties(), orchestrationJob.getCredentials(),
                                                      pipelineJobRequest.getJobVariables(), jobNote, msgs, false, null, null, false);

            // A refused request leaves no ID behind, so a host that failed can never become the
            // next entry's parent.
            if (jobRequest != null && jobRequest.getId() != null) {
                orchestrationJob.getJobIds().add(jobRequest.getId());
            }
        }

        if (orchestrationJob.hasNextJob())
            msgs.addAll(requestJob(pipelineJobRequest, orchestrationJob.getNextJob()));

        return msgs;
    }

    /**
     * Public single-target deployment. Checks the deployment permission for the project and
     * environment type, then deploys as the current user with the caller's flags and with no
     * schedule, job variables, stored orchestration or dictionary. Returns the created request, or
     * null with the reason in msgs. Because no cron is passed, the blackout check uses the current
     * time.
     */
    public JobRequest requestDeployment(String projectName,
                                        String serverDisplayName,
                                        String serverHostName,
                                        String environmentName,
                                        String applicationName,
                                        String version,
                                        Integer parentJobId,
                                        boolean continueOnFailure, boolean manualExecution, Integer manualTimeout, boolean continueOnTimeout,
                                        boolean allowFailedPkg, boolean latestConfig, List<EnvironmentProperty> lateProperties,
                                        TransportCredentials credentials, String note, List<Message> msgs,
                                        boolean returnLogFile) {

        Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayName);
        checkCurrentUserAuthorization(Permissions.JOB_RUN_DEPLOYMENT, projectName, environment.getEnvTypeName());
        return requestDeployment(loadCurrentUser().getUsername(), projectName, serverDisplayName, serverHostName, environmentName,
                                 environment.getEnvTypeName(), applicationName,
                                 version, parentJobId, continueOnFailure, manualExecution, manualTimeout, continueOnTimeout,
                                 allowFailedPkg, null, lateProperties, credentials, null, note,
                                 msgs, returnLogFile, null, null, latestConfig);
    }

    /**
     * Core deployment path shared by every deployment entry point. Validations run in a fixed
     * order, and the first failure adds an ERROR and returns null. It then resolves the package,
     * orchestration and dictionary, applies late properties, builds and configures a
     * DeploymentJobRequest, checks the failed-package rule and requests the job. Any exception
     * inside the try becomes one FAILURE message and a null result.
     */
    private DeploymentJobRequest requestDeployment(String userName, String projectName, String serverDisplayName,
                                                   String serverHostName, String environmentName, String envTypeName,
                                                   String applicationName,
                                                   String version, Integer parentJobId, boolean continueOnFailure,
                                                   boolean manualExecution, Integer manualTimeout, boolean continueOnTimeout,
                                                   boolean allowFailedPkg, JobCron jobCron, List<EnvironmentProperty> lateProperties,
                                                   TransportCredentials credentials,
                                                   Set<JobVariable> variables,
                                                   String note,
                                                   List<Message> msgs, Boolean returnLogFile,
                                                   BatchDefinition batchDefinition, DataDictionary dataDictionary, boolean latestConfig) {

        if (log.isDebugEnabled()) log.debug("requestDeployment");

        // All callers in this class supply a list; the replacement only stops a null from causing
        // a failure.
        if (msgs == null) msgs = new ArrayList<Message>();

        String summary = "Deployment Request";

        // Order: project, then server, hostname, environment and the latest-config rule, then
        // blackout, then the cron. Blackout is checked before the cron's own validity, so a cron
        // that clashes with a blackout is reported as a blackout error.
        if (!validateProjectTarget(projectName, msgs)) return null;
        if (!validateTarget(serverDisplayName, serverHostName, environmentName, applicationName, latestConfig, msgs)) return null;
        if (!validateBlackout(jobCron, projectName, envTypeName, summary, msgs)) return null;
        // validateJobCron reports a null cron as an error, so it is called only when a cron was
        // given; a null cron means an unscheduled request.
        if (jobCron != null && !validateJobCron(jobCron, summary, msgs)) return null;

        try {
            Project project = projectService.loadProjectByName(projectName, true, false, false);
            DeploymentPackage deploymentPackage = null;

            // With no version, the latest package for the project and server is used. If fetching
            // it throws RapidDeployException, a new package is built as the current user and its
            // log is written into msgs. An error found by hasAnyErrorMessage ends the request;
            // otherwise msgs is emptied and the new package is fetched again by its name.
            if (StringUtils.isBlank(version)) {
                try {
                    deploymentPackage = deploymentPackageService.fetchLatestDeploymentPackage(projectName, serverDisplayName, null);
                } catch (RapidDeployException e) {
                    deploymentPackage = deploymentPackageService.createNewDeploymentPackage(projectName, loadCurrentUser(), new MessageListLog(summary, msgs), false);

                    if (hasAnyErrorMessage(msgs)) return null;

                    msgs.clear();
                    deploymentPackage = deploymentPackageService.fetchDeploymentPackage(project, serverDisplayName, null, deploymentPackage.getPackagename());
                }
            } else {
                deploymentPackage = deploymentPackageService.fetchDeploymentPackage(project, serverDisplayName, null, version);
            }

            // Only a rerun passes in a stored orchestration. Otherwise latest-config requests take
            // the project's current orchestration and all others read it from the package. A null
            // result ends the request with an ERROR naming the package.
            if (batchDefinition == null) {
                if (latestConfig) {
                    batchDefinition = project.getOrchestration().getBatchDefinition();
                } else {
                    batchDefinition = ProjectFilesHelper.getBatchDefinitionFromPackage(project, deploymentPackage);
                }

                if (batchDefinition == null) {
                    msgs.add(new Message(Severity.ERROR, "Error on Job Package",
                                         "Orchestration definition cannot be read from Job Package [" + deploymentPackage + "]."));
                    return null;
                }
            }

            // check for target on the dictionary
            String targetName = ProjectFilesHelper.constructTargetName(serverDisplayName, environmentName, applicationName);

            // The dictionary is chosen the same way: latest config reads the project's current
            // dictionary, otherwise the package's copy is used and must exist. In both cases the
            // target name built from the server, environment and application names must be
            // present. A dictionary passed in by a rerun is used as it is, without this target
            // check.
            if (dataDictionary == null) {
                if (latestConfig) {
                    dataDictionary = ProjectFilesHelper.getDictionaryQuietly(project);

                    if (dataDictionary.hasNotTarget(targetName)) {
                        msgs.add(new Message(Severity.ERROR, "Error on Job Package", "Target [" + targetName + "] not found in latest configuration."));
                        return null;
                    }
                } else {
                    dataDictionary = ProjectFilesHelper.getDictionaryFromPackage(deploymentPackage);

                    if (dataDictionary == null) {
                        msgs.add(new Message(Severity.ERROR, "Error on Job Package",
                                             "Data Dictionary cannot be read from Job Package [" + deploymentPackage + "]."));
                        return null;
                    }

                    if (dataDictionary.hasNotTarget(targetName)) {
                        msgs.add(new Message(Severity.ERROR, "Error on Job Package", "Target [" + targetName + "] not found in Job Package [" + deploymentPackage + "]."));
                        return null;
                    }
                }
            }

            // check for late injected properties
            if (lateProperties != null && !lateProperties.isEmpty()) {
                // Late properties with blank values are skipped, and keys missing from the
                // dictionary are ignored without a message. The rest overwrite the entry's value
                // for this target only, which changes the dictionary object that goes into the
                // request.
                for (EnvironmentProperty environmentProperty : lateProperties) {
                    if (StringUtils.isNotBlank(environmentProperty.getValue())) {
                        DictionaryEntry entry = dataDictionary.getEntry(environmentProperty.getKey());

                        if (entry != null) {
                            entry.setValue(environmentProperty.getValue(), targetName);
                        }
                    }
                }
            }

            // create the request for deployment
            DeploymentJobRequest jobRequest;

            // A given hostname is used directly; otherwise the server is looked up and its first
            // hostname is used. An empty hostname list makes get(0) throw, and the generic catch
            // turns that into a FAILURE message.
            if (StringUtils.isNotBlank(serverHostName)) {
                jobRequest = new DeploymentJobRequest(projectName, serverDisplayName, serverHostName,
                                                      environmentName, envTypeName, applicationName, version, userName,
                                                      batchDefinition, dataDictionary, variables, latestConfig);
            } else {
                Server server = serverRepository.findByName(serverDisplayName);
                List<String> hostnames = ServerHostnameHelper.getHostnames(server, false);
                String firstHostName = hostnames.get(0);

                jobRequest = new DeploymentJobRequest(projectName, serverDisplayName, firstHostName,
                                                      environmentName, envTypeName, applicationName, version, userName,
                                                      batchDefinition, dataDictionary, variables, latestConfig);
            }

            // A request made without a version records the resolved package's name. Rerun passes
            // this version back, so the package is then fetched by that name instead of taking the
            // latest.
            if (StringUtils.isBlank(jobRequest.getVersion()))
                jobRequest.setVersion(deploymentPackage.getPackagename());

            jobRequest.setParentJobId(parentJobId);
            jobRequest.setContinueOnFailure(continueOnFailure);
            jobRequest.setManualExecution(manualExecution);
            jobRequest.setManualTimeout(manualTimeout);
            jobRequest.setContinueOnTimeout(continueOnTimeout);
            jobRequest.setNote(note);

            // A cron that gets this far has passed validateJobCron and so has a start date; the
            // schedule fields are therefore set whenever a cron was supplied.
            if (jobCron != null && jobCron.getStartsOnDate() != null) {
                jobRequest.setScheduledDate(jobCron.getStartsOnDate());
                jobRequest.setCronValue(jobCron.getCronValue());
                jobRequest.setCronEndDate(jobCron.getEndsOnDate());
            }

            jobRequest.setTransportCredentials(credentials);

            // The cast expects the factory to return a DeploymentJobHandler for a
            // DeploymentJobRequest.
            DeploymentJobHandler job = (DeploymentJobHandler) jobHandlerFactory.create(jobRequest);

            // The request is refused only when all three hold: the global config forbids failed
            // packages, the caller did not allow one, and the package's last job status for this
            // project is failed. Every call inside this class passes false for allowFailedPkg;
            // only the public single-target method forwards a caller's value.
            if (!getGlobalConfig().isFailedPackageAllowed() && BooleanUtils.isFalse(allowFailedPkg) &&
                job.getJobPackage().getPackageInfo(projectName).getLastJobStatus().isFailed()) {
                msgs.add(new Message(Severity.ERROR, "Error on Job Package", "Job Package has failed last execution time."));
                return null;
            }

            job.request();

            if (log.isDebugEnabled()) log.debug("Job Requested: Deployment Job ID: " + job.getJobRequestId());

            msgs.add(new Message(Severity.INFO, summary, "INFO: Job Id [" + job.getJobRequestId() + "] has been requested: " +
                                                         job.getJobRequest().getDescription()));

            // With returnLogFile true this call can block for about two minutes while it polls for
            // the log file path.
            populateJobDetails(msgs, "Deployment", job.getJobRequestId(), job.getJobRequest().getStatus(),
                               job.getJobRequest().getUserName(), job.getJobRequest().getRequestDateAsString(),
                               job.getJobRequest().getScheduledDateAsString(), projectName, serverDisplayName, serverHostName,
                               environmentName, applicationName, version, job.getJobRequest().getLogfile(), returnLogFile);
            return jobRequest;
        } catch (JobHandlerException e) {
            log.error("Deployment Request Failed, Msg: " + e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, summary, "FAILURE: " + e.getMessage()));
            return null;
        } catch (PackageNoFoundException e) {
            log.error("Deployment Request Failed, Msg: " + e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, summary, "FAILURE: " + e.getMessage()));
            return null;
        } catch (Exception e) {
            // The generic catch also turns runtime failures, such as a failed cast or an empty
            // hostname list, into the same FAILURE message and a null result.
            log.error("Deployment Request Failed, Msg: " + e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, summary, "FAILURE: " + e.getMessage()));
            return null;
        }
    }

    /**
     * Any exception from project validation, whatever its type, becomes an ERROR message carrying
     * the exception's text and a false result.
     */
    private boolean validateProjectTarget(String projectName, List<Message> msgs) {
        try {
            // project validation
            environmentValidationService.validateProject(projectName, true);
            return true;
        } catch (Exception e) {
            msgs.add(new Message(Severity.ERROR, "Error on Project", e.getMessage()));
            return false;
        }
    }

    /**
     * The server must pass validation, must have hostnames and must list the requested hostname.
     * The environment must pass validation for that server, and latest config is refused for live
     * environment types. Example: a server with hostnames h1 and h2 rejects a request for h3. Any
     * exception from these validations becomes an ERROR with its text.
     */
    private boolean validateTarget(String serverDisplayName, String serverHostName, String environmentName, String applicationName,
                                   boolean latestConfig, List<Message> msgs) {
        try {
            // server validation
            Server server = environmentValidationService.validateServer(serverDisplayName, true);
            List<String> hostnames = ServerHostnameHelper.getHostnames(server, false);

            if (CollectionUtils.isEmpty(hostnames) || !hostnames.contains(serverHostName)) {
                msgs.add(new Message(Severity.ERROR, "Error on Target", "Hostname [" + serverHostName + "] is not found on server [" + serverDisplayName + "]"));
                return false;
            }

            Environment environment = environmentValidationService.validateEnvironment(environmentName, serverDisplayName, true);

            if (latestConfig && environment.getEnvType().isLive()) {
                msgs.add(new Message(Severity.ERROR, "Error on Target", "Latest Configuration is not supported for Live Environmen."));
                return false;
            }

            return true;

        } catch (Exception e) {
            msgs.add(new Message(Severity.ERROR, "Error on Target", e.getMessage()));
            return false;
        }
    }

    /**
     * Appends one INFO message per job field, each labelled with the job type as a prefix. ID,
     * status and user are always added, and String.valueOf turns a null ID or status into the text
     * null. Dates, names and version are added only when not blank. The environment name is
     * labelled as the installation name and the application name as the configuration name.
     */
    private void populateJobDetails(List<Message> msgs, String jobType, Integer jobId, JobStatus jobStatus,
                                    String userName, String requestDate, String scheduleDate,
                                    String projectName, String serverDisplayName,
                                    String serverHosName, String environmentName, String applicationName,
                                    String version, String logFilePath, Boolean waitForLogFile) {

        if (log.isDebugEnabled()) log.debug("populateJobDetails");

        msgs.add(new Message(Severity.INFO, jobType + " Job ID", String.valueOf(jobId)));
        msgs.add(new Message(Severity.INFO, jobType + " Job Status", String.valueOf(jobStatus)));
        msgs.add(new Message(Severity.INFO, jobType + " Job User Name", userName));

        if (StringUtils.isNotBlank(requestDate))
            msgs.add(new Message(Severity.INFO, jobType + " Job Requested Date", requestDate));

        if (StringUtils.isNotBlank(scheduleDate))
            msgs.add(new Message(Severity.INFO, jobType + " Job Scheduled Date", scheduleDate));

        // When waiting is asked for, the repository is read at once and then about once a second
        // until the log file is set, for at most 120 reads, about two minutes. A missing row or an
        // interrupt ends the wait early. Example: a log file that appears by the third read stops
        // the loop after roughly three seconds.
        if (BooleanUtils.isTrue(waitForLogFile)) {
            int index = 0;
            JobRequest jobRequest = null;
            do {
                try {
                    jobRequest = jobRequestRepository.findById(jobId);
                    index++;
                    Thread.sleep(1000);
                } catch (EmptyResultDataAccessException e) {
                    break;
                } catch (InterruptedException e) {
                    break;
                }
            } while (jobRequest.getLogfile() == null && index < 120);  //wait maximum 2 mins.

            // The polled path replaces the one passed in only when it has text; otherwise the
            // original argument is kept.
            if (jobRequest != null && StringUtils.isNotBlank(jobRequest.getLogfile())) {
                logFilePath = jobRequest.getLogfile();
            }
        }

        // Separators are turned into forward slashes before the path is reported. When no path is
        // known and waiting was asked for, an explanatory message takes the path's place.
        if (StringUtils.isNotBlank(logFilePath)) {
            msgs.add(new Message(Severity.INFO, jobType + " Job File Path", FilenameUtils.separatorsToUnix(logFilePath)));
        } else if (waitForLogFile != null && waitForLogFile)
            msgs.add(new Message(Severity.INFO, jobType + " Job File Path",
                                 "The job has taken too long to start.  The log file has not been created yet for this job, normally because the job state is NOT started or future job. The log file is not set until the job is running."));

        if (StringUtils.isNotBlank(projectName))
            msgs.add(new Message(Severity.INFO, jobType + " Job Project Name", projectName));

        if (StringUtils.isNotBlank(serverDisplayName))
            msgs.add(new Message(Severity.INFO, jobType + " Job Server Display Name", serverDisplayName));

        if (StringUtils.isNotBlank(serverHosName))
            msgs.add(new Message(Severity.INFO, jobType + " Job Server Host Name", serverHosName));

        if (StringUtils.isNotBlank(environmentName))
            msgs.add(new Message(Severity.INFO, jobType + " Job Installation Name", environmentName));

        if (StringUtils.isNotBlank(applicationName))
            msgs.add(new Message(Severity.INFO, jobType + " Job Configuration Name", applicationName));

        if (StringUtils.isNotBlank(version))
            msgs.add(new Message(Severity.INFO, jobType + " Job Version", version));
    }

    /**
     * Opens the job's log file and returns the stream, which the caller then owns and must close.
     * Null is returned with an ERROR message when the job is missing, has no log file set, the
     * file cannot be read, or opening fails; only success adds an INFO message.
     */
    public InputStream retrieveJobLogStream(List<Message> msgs, Integer id) {
        if (log.isDebugEnabled()) log.debug("retrieveJobLogStream");

        InputStream jobLogIS = null;
        JobRequest request = jobRequestRepository.findById(id, true);

        if (request != null) {
            if (StringUtils.isNotBlank(request.getLogfile())) {
                if (new File(request.getLogfile()).canRead()) {
                    // canRead is checked first, yet FileNotFoundException can still occur if the
                    // file changes between that check and the open; it is reported as a not-found
                    // error.
                    try {
                        jobLogIS = new FileInputStream(new File(request.getLogfile()));
                        msgs.add(new Message(Severity.INFO, "Retrieve Job Log", "INFO, Log File of Job ID [" + id + "] was retrieved succesfully."));
                    } catch (FileNotFoundException e) {
                        msgs.add(new Message(Severity.ERROR, "Retrieve Job Log", "ERROR, Log File [" + request.getLogfile() + "] not found."));
                    }
                } else {
                    msgs.add(new Message(Severity.ERROR, "Retrieve Job Log", "ERROR, Log File [" + request.getLogfile() + "] does not extis."));
                }
            } else {
                msgs.add(new Message(Severity.ERROR, "Retrieve Job Log", "ERROR, Log File is not set."));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, "Retrieve Job Log", "ERROR, Job not found by ID [" + id + "]"));
        }

        return jobLogIS;
    }

    /**
     * Needs the reschedule permission. The cron is validated before the ID is looked at, so a bad
     * cron is reported even when the ID is null. The job's project and environment type are
     * checked for blackout conflicts over the new schedule. The schedule fields are then written
     * onto the handler's request before reschedule() runs, so the handler sees the new values.
     */
    @Override
    public List<Message> rescheduleJob(Integer id, JobCron jobCron) {

        if (log.isDebugEnabled()) log.debug("rescheduleJob");

        checkCurrentUserAuthorization(Permissions.JOB_RESCHEDULE);

        List<Message> msgs = new ArrayList<Message>();

        String summary = "Reschedule Job";

        if (validateJobCron(jobCron, summary, msgs)) {
            if (id != null) {
                JobRequest jobRequest = jobRequestRepository.findById(id, true);

                if (jobRequest != null) {
                    if (!validateBlackout(jobCron, JobRequest.getProjectName(jobRequest), JobRequest.getEnvTypeName(jobRequest), summary, msgs)) {
                        // A blackout conflict returns at once, before any handler is made, so the
                        // stored schedule is left unchanged.
                        return msgs;
                    }

                    // The handler wraps the request loaded from the database, not one held by the
                    // JobManager.
                    JobHandler<?> job = jobHandlerFactory.create(jobRequest);

                    // rescheduling JobRequest
                    job.getJobRequest().setScheduledDate(jobCron.getStartsOnDate());
                    job.getJobRequest().setCronValue(jobCron.getCronValue());
                    job.getJobRequest().setCronEndDate(jobCron.getEndsOnDate());

                    try {
                        job.reschedule();
                        msgs.add(new Message(Severity.INFO, summary, "INFO, Job ID [" + id + "] was rescheduled succesfully."));
                    } catch (JobHandlerException e) {
                        msgs.add(new Message(Severity.ERROR, summary, "ERROR, " + e.getMessage()));
                    }
                } else {
                    msgs.add(new Message(Severity.ERROR, summary, "ERROR, Job not found by ID [" + id + "]"));
                }
            } else {
                msgs.add(new Message(Severity.ERROR, summary, "ERROR, Job ID is EMPTY"));
            }
        }

        return msgs;
    }

    /**
     * Checks a schedule and adds one ERROR for the first problem found. Now is taken as one minute
     * ago, which gives a minute of grace. A one-off schedule must not start before that point. A
     * repeating one may start in the past, but an end date, if set, must not come before the start
     * or the grace point, and a weekly one needs at least one day.
     */
    private boolean validateJobCron(JobCron jobCron, String summary, List<Message> msgs) {
        Calendar startsOn = Calendar.getInstance();

        if (jobCron != null) {
            if (jobCron.getStartsOnDate() == null) {
                msgs.add(new Message(Severity.ERROR, summary, "Error on start date time, value can not be empty."));
                return false;
            } else {
                // Example: at 10:00, a one-off start of 9:59:30 is accepted and one of 9:58 is
                // rejected.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.MINUTE, -1);

                startsOn.setTime(jobCron.getStartsOnDate());

                if (jobCron.getRepeatType() != JobCron.DOES_NOT_REPEAT) {
                    if (jobCron.getEndsOnDate() != null) {
                        if (jobCron.getEndsOnDate().before(startsOn.getTime())) {
                            msgs.add(new Message(Severity.ERROR, summary, "Error on End date time, value must be after start date."));
                            return false;
                        }

                        if (jobCron.getEndsOnDate().before(now.getTime())) {
                            msgs.add(new Message(Severity.ERROR, summary, "Error on End date time, value must be set in future time."));
                            return false;
                        }

                    }

                    // a weekly repeat requires at least one day of the week
                    if (jobCron.getRepeatType() == JobCron.WEEKLY && jobCron.getRepeatsOn().isEmpty()) {
                        msgs.add(new Message(Severity.ERROR, summary, "Error on day of week selection, at least one day of week must be selected."));
                        return false;
                    }
                } else {
                    if (startsOn.getTime().before(now.getTime())) {
                        msgs.add(new Message(Severity.ERROR, summary, "Error on start date time, value must be set in future time."));
                        return false;
                    }
                }
            }

            return true;

        } else {
            msgs.add(new Message(Severity.ERROR, summary, "Job Cron is not defined."));
            return false;
        }
    }

    /**
     * With a cron, the whole schedule is checked for overlap with a blackout period of the project
     * and environment type; without one, only the current instant is checked. A returned period
     * means the job is blocked, and its description goes into the ERROR message.
     */
    private boolean validateBlackout(JobCron jobCron, String projectName, String envTypeName, String summary, List<Message> msgs) {
        if (jobCron != null) {
            BlackoutPeriod blackoutPeriod = blackoutService.hasBlackoutConflic(jobCron, projectName, envTypeName);

            if (blackoutPeriod != null) {
                msgs.add(new Message(Severity.ERROR, summary,
                                     "ERROR, Scheduled job has conflic with blackout period ( " + blackoutPeriod.getDescription() + ")."));
                return false;
            }
        } else {
            BlackoutPeriod blackoutPeriod = blackoutService.isBlackoutTime(new Date(), projectName, envTypeName);

            if (blackoutPeriod != null) {
                msgs.add(new Message(Severity.ERROR, summary,
                                     "ERROR, It is blackout time ( " + blackoutPeriod.getDescription() +
                                     "), Job Execution is not allowed."));
                return false;
            }
        }

        return true;
    }

    /**
     * Needs the cancel permission. The request is loaded through loadManagedRequest, so when the
     * installation is not clustered the handler wraps the instance held by the JobManager.
     * cancel() receives the userName passed in, not the current user.
     */
    public List<Message> cancelJob(String userName, Integer id) {
        if (log.isDebugEnabled()) log.debug("cancelJob");

        checkCurrentUserAuthorization(Permissions.JOB_CANCEL);

        List<Message> msgs = new ArrayList<Message>();

        if (id != null) {
            JobRequest jobRequest = loadManagedRequest(id);

            if (jobRequest != null) {
                JobHandler<?> job = jobHandlerFactory.create(jobRequest);

                try {
                    job.cancel(userName);
                    msgs.add(new Message(Severity.INFO, "Cancel Job", "INFO, Job ID [" + id + "] was cancelled succesfully."));
                } catch (JobHandlerException e) {
                    msgs.add(new Message(Severity.ERROR, "Cancel Job", "ERROR, " + e.getMessage()));
                }
            } else {
                msgs.add(new Message(Severity.ERROR, "Cancel Job", "ERROR, Job not found by ID [" + id + "]"));
            }

        } else {
            msgs.add(new Message(Severity.ERROR, "Cancel Job", "ERROR, Job ID is EMPTY"));
        }

        return msgs;
    }

    /**
     * Reruns a deployment job as the current user. Only a DeploymentJobRequest that passes the
     * full isJobReRunnable checks is requested again. It reuses the stored target, version, flags,
     * orchestration, dictionary and latest-config choice, with no parent, schedule, credentials,
     * variables or note. Every other path adds a message and returns null.
     */
    @Override
    public JobRequest rerunDeployment(List<Message> msgs, Integer id) {
        UserDetail userDetails = loadCurrentUser();

        if (log.isDebugEnabled()) log.debug("rerunJob");

        if (msgs == null) msgs = new ArrayList<Message>();

        if (id != null) {
            JobRequest jobRequest = jobRequestRepository.findById(id, true);

            if (jobRequest != null) {
                if (jobRequest instanceof DeploymentJobRequest) {
                    DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) jobRequest;

                    // The permission is checked for the loaded user against the stored project and
                    // environment type before any eligibility check runs.
                    checkUserAuthorization(userDetails, Permissions.JOB_RERUN_DEPLOYMENT, deploymentJobRequest.getProjectName(),
                                           deploymentJobRequest.getEnvTypeName());

                    DeploymentJobHandler job = (DeploymentJobHandler) jobHandlerFactory.create(deploymentJobRequest);

                    // quick is false, so the blackout, server, transport, environment and package
                    // checks all run.
                    if (isJobReRunnable(msgs, deploymentJobRequest, userDetails, false)) {
                        // Need to load Server name to generate new Hostname
                        if (StringUtils.isBlank(job.getJobRequest().getServerHostName())) {
                            Environment environment =
                                    environmentRepository.loadEnvironmentByDisplayNameAndServerName(job.getJobRequest().getEnvironmentName(),
                                                                                                   job.getJobRequest().getServerDisplayName());
                            // A request without a hostname gets the first hostname of its
                            // environment's server, and its environment type is refreshed from
                            // that same environment; requests that have a hostname keep their
                            // stored type.
                            job.getJobRequest().setServerHostName(ServerHostnameHelper.getHostnames(environment.getServer(), false).get(0));
                            job.getJobRequest().setEnvTypeName(environment.getEnvTypeName());
                        }

                        // Passing the stored orchestration and dictionary makes requestDeployment
                        // skip reading them from the package or project, so the rerun uses what
                        // the old request carried. A non-blank stored version makes the package be
                        // fetched by that version.
                        return requestDeployment(userDetails.getUsername(), job.getJobRequest().getProjectName(),
                                                 job.getJobRequest().getServerDisplayName(),
                                                 job.getJobRequest().getServerHostName(), job.getJobRequest().getEnvironmentName(),
                                                 job.getJobRequest().getEnvTypeName(), job.getJobRequest().getApplicationName(),
                                                 job.getJobRequest().getVersion(), null,
                                                 job.getJobRequest().isContinueOnFailure(), job.getJobRequest().isManualExecution(),
                                                 job.getJobRequest().getManualTimeout(), job.getJobRequest().isContinueOnTimeout(),
                                                 false, null, null, null, null, null,
                                                 msgs, false, deploymentJobRequest.getBatchDefinition(), deploymentJobRequest.getDataDictionary(), deploymentJobRequest.isLatestConfig());
                    }
                } else {
                    if (log.isDebugEnabled())
                        log.debug("WARN, " + jobRequest.getJobType() + " Jobs CANNOT be RERUN");
                    msgs.add(new Message(Severity.WARNING, "Rerun Job", "WARN, Only Deployment Jobs can be RERUN"));
                }
            } else {
                if (log.isDebugEnabled()) log.debug("ERROR, Job not found by ID [" + id + "]");
                msgs.add(new Message(Severity.ERROR, "Rerun Job", "ERROR, Job not found by ID [" + id + "]"));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, "Rerun Job", "ERROR, Job ID is EMPTY"));
        }

        return null;
    }

    /**
     * Rolls back by redeploying the most recent earlier completed deployment of the same target
     * whose version differs. Completed deployments for the job's project, server, hostname,
     * environment and application are sorted, and the walk starts at this job's position and moves
     * toward earlier entries. Example: completed versions [v1, v2, v2] with this job last skips
     * the other v2 and picks v1. The chosen request must pass isJobRollbackable; every other path
     * returns null with a message.
     */
    public JobRequest rollbackJob(List<Message> msgs, Integer id, Boolean returnLogFile) { //NOSONAR
        if (log.isDebugEnabled()) log.debug("rollbackJob");

        if (msgs == null) msgs = new ArrayList<Message>();

        if (id != null) {
            try {
                JobRequest jobRequest = jobRequestRepository.findById(id, true);

                JobRequest rollbackRequest = null;
                if (jobRequest != null) {
                    List<JobRequest> jobRequests = new ArrayList<JobRequest>(
                            jobRequestRepository.findAllDeploymentsByStatus(
                                    JobRequest.getProjectName(jobRequest),
                                    JobRequest.getServerDisplayName(jobRequest),
                                    JobRequest.getServerHostName(jobRequest),
                                    JobRequest.getEnvironmentName(jobRequest),
                                    JobRequest.getApplicationName(jobRequest),
                                    JobStatus.COMPLETED));
                    // The backwards walk treats lower positions as earlier deployments, so it
                    // depends on this ordering by start date.
                    Collections.sort(jobRequests, new JobRequestStartDateComparator());

                    // When this job is not in the list, indexOf gives -1 and listIterator throws
                    // IndexOutOfBoundsException, which the catch below reports as having no
                    // previous successful deployment.
                    ListIterator<JobRequest> listIterator = jobRequests.listIterator(jobRequests.indexOf(jobRequest));
                    while (listIterator.hasPrevious()) {
                        JobRequest previuosjobRequest = listIterator.previous();
                        if (!JobRequest.getVersion(previuosjobRequest).equals(JobRequest.getVersion(jobRequest))) {
                            rollbackRequest = previuosjobRequest;
                            break;
                        }
                    }

                    if (rollbackRequest != null) {
                        log.info("Found previous job to roll back " + JobRequest.getVersion(rollbackRequest) + " wiht ID " + rollbackRequest.getId());

                        if (rollbackRequest instanceof DeploymentJobRequest) {
                            DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) rollbackRequest;

                            // The permission is checked against the earlier request's project and
                            // environment type, which are those of the target being rolled back.
                            checkCurrentUserAuthorization(Permissions.JOB_RERUN_DEPLOYMENT, deploymentJobRequest.getProjectName(),
                                                          deploymentJobRequest.getEnvTypeName());

                            DeploymentJobHandler job = (DeploymentJobHandler) jobHandlerFactory.create(deploymentJobRequest);

                            // Eligibility is checked on the earlier request, so it too must be a
                            // completed deployment; quick is false, so the environment, server,
                            // transport and package are checked as well.
                            if (isJobRollbackable(msgs, deploymentJobRequest, false)) {
                                return requestDeployment(loadCurrentUser().getUsername(), job.getJobRequest().getProjectName(),
                                                         job.getJobRequest().getServerDisplayName(),
                                                         job.getJobRequest().getServerHostName(), job.getJobRequest().getEnvironmentName(),
                                                         job.getJobRequest().getEnvTypeName(),
                                                         job.getJobRequest().getApplicationName(), job.getJobRequest().getVersion(), null,
                                                         job.getJobRequest().isContinueOnFailure(),
                                                         job.getJobRequest().isManualExecution(), job.getJobRequest().getManualTimeout(),
                                                         job.getJobRequest().isContinueOnTimeout(),
                                                         false, null, null, null, null,
                                                         null, msgs, false, null, null, false);
                            }
                        } else {
                            if (log.isDebugEnabled()) log.debug("WARN: " + jobRequest.getJobType() + " Jobs CANNOT be rolled back");
                            msgs.add(new Message(Severity.WARNING, "Roll back Job", "WARNING: Only Deployment Jobs can be rolled back"));
                        }
                    } else {
                        if (log.isDebugEnabled()) log.debug("ERROR: Roll back job not FOUND.");
                        msgs.add(new Message(Severity.WARNING, "Roll back Job", "ERROR: Roll back job not FOUND."));
                    }
                } else {
                    if (log.isDebugEnabled()) log.debug("ERROR: Job not found by ID [" + id + "]");
                    msgs.add(new Message(Severity.ERROR, "Roll back Job", "ERROR: Job not found by ID [" + id + "]"));
                }
            } catch (IndexOutOfBoundsException iobe) {
                log.warn("Job [" + id + "] project doesn't have any previous successful deployment.");
                msgs.add(new Message(Severity.WARNING, "Roll back Job", "Job [" + id + "] project doesn't have any previous successful deployment."));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, "Roll back Job", "ERROR, Job ID is EMPTY"));
        }

        return null;
    }

    /**
     * Full eligibility check for the current user, with quick off.
     */
    public boolean isJobReRunnable(List<Message> msgs, JobRequest jobRequest) {
        return isJobReRunnable(msgs, jobRequest, false);
    }

    /**
     * quick true skips the blackout, server, transport, environment and package checks and keeps
     * only the type, status, permission, injection and live checks.
     */
    public boolean isJobReRunnable(List<Message> msgs, JobRequest jobRequest, boolean quick) {
        return isJobReRunnable(msgs, jobRequest, loadCurrentUser(), quick);
    }

    /**
     * Decides whether the given user may rerun a job, adding one ERROR for the first reason they
     * may not. The request must be a deployment that was not rejected, the user must hold the
     * rerun permission for its project and environment type, the version must not end in
     * _INJECTED, and the environment type must not be live. Without quick it also requires no
     * current blackout, an enabled server with a resolvable transport, an enabled installation not
     * needing approval, and a package whose last job passed unless failed packages are allowed.
     */
    private boolean isJobReRunnable(List<Message> msgs, JobRequest jobRequest, UserDetail userDetail, boolean quick) {
        if (msgs == null) msgs = new ArrayList<Message>();

        if (jobRequest instanceof DeploymentJobRequest && !jobRequest.getStatus().isRejected()) {
            DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) jobRequest;

            boolean isApplicationJobRequestor = isUserAuthorized(userDetail, deploymentJobRequest.getProjectName(),
                                                                 deploymentJobRequest.getEnvTypeName(), Permissions.JOB_RERUN_DEPLOYMENT);

            if (!isApplicationJobRequestor) {
                msgs.add(new Message(Severity.ERROR, "Re-run job failure", "The user is not allowed to re run this job."));
                return false;
            }

            EnvType type = securityRepository.loadEnvType(getCurrentUserSecurity(), deploymentJobRequest.getEnvTypeName());

            // A version with the _INJECTED suffix marks a late-injection package, and such a job
            // is never rerun.
            if (deploymentJobRequest.getVersion() != null && deploymentJobRequest.getVersion().endsWith("_INJECTED")) {
                msgs.add(new Message(Severity.ERROR, "Re-run job failure",
                                     "The previous deployment job was a late injection deployment package."));
                return false;
            }

            if (type.isLive()) {
                msgs.add(new Message(Severity.ERROR, "Re-run job failure", "The previous deployment job cannot be re-run in LIVE environments."));
                return false;
            }

            if (!quick) {
                Date date = new Date();
                BlackoutPeriod blackoutPeriod = blackoutService.isBlackoutTime(date, deploymentJobRequest.getProjectName(), deploymentJobRequest.getEnvTypeName());

                if (blackoutPeriod != null) {
                    msgs.add(new Message(Severity.ERROR, "Re-run job failure", "ERROR, It is blackout time ( " +
                                                                               blackoutPeriod.getDescription() + "), Job Execution is not allowed."));
                    return false;
                }

                // The handler resolves the server, environment and package; a missing one surfaces
                // as EmptyResultDataAccessException and is reported by name.
                DeploymentJobHandler job = (DeploymentJobHandler) jobHandlerFactory.create(deploymentJobRequest);

                try {
                    Server server = job.getServer();

                    if (server != null && !server.getServerEnabled()) {
                        msgs.add(new Message(Severity.ERROR, "Re-run job failure",
                                             "The previous deployment job cannot be re-run in to disabled servers."));
                        return false;
                    }

                    try {
                        // The returned transport is discarded; the call only checks that one can
                        // be resolved for the server, and a RapidDeployException carries the
                        // reason when it cannot.
                        TransportHandlerFactory.getTransportImpl(server);
                    } catch (RapidDeployException e) {
                        msgs.add(new Message(Severity.ERROR, "Re-run job failure", e.getMessage()));
                        return false;
                    }
                } catch (EmptyResultDataAccessException e) {
                    msgs.add(new Message(Severity.ERROR, "Re-run job failure", "Server [" + deploymentJobRequest.getServerDisplayName() + "] not found."));
                    return false;
                }

                try {
                    Environment environment = job.getEnvironment();

                    if (!environment.getEnvironmentEnabled()) {
                        msgs.add(new Message(Severity.ERROR, "Re-run job failure",
                                             "The previous deployment job cannot be re-run in to disabled installations."));
                        return false;
                    }

                    if (environment.getEnvType().isRequiresDeploymentApproval()) {
                        msgs.add(new Message(Severity.ERROR, "Re-run job failure",
                                             "The previous deployment job cannot be re-run in to installations requiring approval."));
                        return false;
                    }
                } catch (EmptyResultDataAccessException e) {
                    msgs.add(new Message(Severity.ERROR, "Re-run job failure",
                                         "Installation [" + deploymentJobRequest.getEnvironmentName() + "] not found."));
                    return false;
                }

                try {
                    DeploymentPackage deploymentPackage = job.getJobPackage();

                    // Same failed-package rule as a new deployment, but here the message asks for
                    // a new job instead.
                    if (!getGlobalConfig().isFailedPackageAllowed() &&
                        deploymentPackage.getPackageInfo(job.getProjectName()).getLastJobStatus().isFailed()) {
                        msgs.add(new Message(Severity.ERROR, "Re-run job failure", "Job Package has failed last execution time. " +
                                                                                   "Please create a new job to run this again."));
                        return false;
                    }
                } catch (EmptyResultDataAccessException e) {
                    msgs.add(new Message(Severity.ERROR, "Re-run job failure", "Project [" + deploymentJobRequest.getProjectName() + "] not found."));
                    return false;
                } catch (PackageNoFoundException e) {
                    msgs.add(new Message(Severity.ERROR, "Re-run job failure", e.getMessage()));
                    return false;
                }
            }

            return true;
        } else {
            if (!(jobRequest instanceof DeploymentJobRequest))
                msgs.add(new Message(Severity.ERROR, "Re-run job failure", "The previous job is not a deployment job."));
            else if (jobRequest.getStatus().isRejected())
                msgs.add(new Message(Severity.ERROR, "Re-run job failure", "The previous job was not authorised to deploy."));
            else if (jobRequest.getStatus().isUnexecutable())
                msgs.add(new Message(Severity.ERROR, "Re-run job failure", "The previous job was unexecutable."));
        }

        return false;
    }

    /**
     * Decides whether a job may be rolled back, reporting the first reason as a WARNING instead of
     * an ERROR. The job must be COMPLETED, must be a deployment that was neither rejected nor
     * unexecutable, must be within the current user's rerun permission, and must not have a
     * late-injection version. Without quick it also needs an enabled installation not requiring
     * approval, an enabled server with a resolvable transport, and a package that still exists.
     * There is no live or blackout test here.
     */
    public boolean isJobRollbackable(List<Message> msgs, JobRequest jobRequest, boolean quick) {
        if (msgs == null) msgs = new ArrayList<Message>();

        // This test runs first, so any request that did not complete gets this warning even when
        // it is not a deployment.
        if (!jobRequest.getStatus().equals(JobStatus.COMPLETED)) {
            msgs.add(new Message(Severity.WARNING, "Roll back job failure",
                                 "Only successful deployments can be rolled back."));
            return false;
        }
        if (jobRequest instanceof DeploymentJobRequest && !jobRequest.getStatus().isRejected() &&
            !jobRequest.getStatus().isUnexecutable()) {
            DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) jobRequest;

            boolean isApplicationJobRequestor = isCurrentUserAuthorized(deploymentJobRequest.getProjectName(),
                                                                        deploymentJobRequest.getEnvTypeName(), Permissions.JOB_RERUN_DEPLOYMENT);

            if (!isApplicationJobRequestor) {
                msgs.add(new Message(Severity.WARNING, "Roll back job failure", "The user is not allowed to roll back this job."));
                return false;
            }

            if (deploymentJobRequest.getVersion() != null && deploymentJobRequest.getVersion().endsWith("_INJECTED")) {
                msgs.add(new Message(Severity.WARNING, "Roll back job failure",
                                     "The previous deployment job was a late injection deployment package."));
                return false;
            }

            if (!quick) {
                DeploymentJobHandler job = (DeploymentJobHandler) jobHandlerFactory.create(deploymentJobRequest);
                Environment environment = job.getEnvironment();

                if (!environment.getEnvironmentEnabled()) {
                    msgs.add(new Message(Severity.WARNING, "Roll back job failure",
                                         "The previous deployment job cannot be rolled back into disabled installations."));
                    return false;
                }

                if (environment.getEnvType().isRequiresDeploymentApproval()) {
                    msgs.add(new Message(Severity.WARNING, "Roll back job failure",
                                         "The previous deployment job cannot be rolled back into installations requiring approval."));
                    return false;
                }

                // The environment is checked before the server here, the reverse of the rerun
                // order, so when both are disabled the installation message is the one reported.
                Server server = job.getServer();

                if (server != null && !server.getServerEnabled()) {
                    msgs.add(new Message(Severity.WARNING, "Roll back job failure",
                                         "The previous deployment job cannot be rolled back into disabled servers."));
                    return false;
                }

                try {
                    TransportHandlerFactory.getTransportImpl(server);
                } catch (RapidDeployException e) {
                    msgs.add(new Message(Severity.WARNING, "Roll back job failure", e.getMessage()));
                    return false;
                }

                try {
                    // The package name is read only so that a missing package throws
                    // PackageNoFoundException.
                    job.getJobPackage().getPackagename();
                } catch (PackageNoFoundException e) {
                    msgs.add(new Message(Severity.WARNING, "Roll back job failure", e.getMessage()));
                    return false;
                }
            }

            return true;
        } else {
            if (!(jobRequest instanceof DeploymentJobRequest))
                msgs.add(new Message(Severity.WARNING, "Roll back job failure", "The previous job is not a deployment job."));
            else if (jobRequest.getStatus().isRejected())
                msgs.add(new Message(Severity.WARNING, "Roll back job failure", "The previous job was not authorised to deploy."));
            else if (jobRequest.getStatus().isUnexecutable())
                msgs.add(new Message(Severity.WARNING, "Roll back job failure", "The previous job was unexecutable."));
        }

        return false;
    }

    /**
     * Needs the resume permission. Loads the managed request so that, when not clustered, the
     * handler works on the JobManager's instance, and reports the outcome of resume() as one
     * message.
     */
    public List<Message> resumeJob(Integer id) {
        if (log.isDebugEnabled()) log.debug("resumeJob");

        checkCurrentUserAuthorization(Permissions.JOB_RESUME);

        List<Message> msgs = new ArrayList<Message>();

        if (id != null) {
            JobRequest jobRequest = loadManagedRequest(id);

            if (jobRequest != null) {
                JobHandler<?> job = jobHandlerFactory.create(jobRequest);

                try {
                    job.resume();
                    msgs.add(new Message(Severity.INFO, "Resume Job", "INFO, Job ID [" + id + "] was resumed succesfully."));
                } catch (JobHandlerException e) {
                    msgs.add(new Message(Severity.ERROR, "Resume Job", "ERROR, " + e.getMessage()));
                }
            } else {
                msgs.add(new Message(Severity.ERROR, "Resume Job", "ERROR, Job not found by ID [" + id + "]"));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, "Resume Job", "ERROR, Job ID is EMPTY"));
        }

        return msgs;
    }

    /**
     * Same pattern as resumeJob, using the skip permission and skip().
     */
    @Override
    public List<Message> skipJob(Integer id) {
        if (log.isDebugEnabled()) log.debug("skipJob");

        checkCurrentUserAuthorization(Permissions.JOB_SKIP);

        List<Message> msgs = new ArrayList<Message>();

        if (id != null) {
            JobRequest jobRequest = loadManagedRequest(id);

            if (jobRequest != null) {
                JobHandler<?> job = jobHandlerFactory.create(jobRequest);

                try {
                    job.skip();
                    msgs.add(new Message(Severity.INFO, "Skip Job", "INFO, Job ID [" + id + "] was skipped succesfully."));
                } catch (JobHandlerException e) {
                    msgs.add(new Message(Severity.ERROR, "Skip Job", "ERROR, " + e.getMessage()));
                }
            } else {
                msgs.add(new Message(Severity.ERROR, "Skip Job", "ERROR, Job not found by ID [" + id + "]"));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, "Skip Job", "ERROR, Job ID is EMPTY"));
        }

        return msgs;
    }

    /**
     * Approves a job as the named user. No permission is checked through
     * checkCurrentUserAuthorization; instead, for deployment jobs the user must belong to an
     * approval group of the job's environment type, while other job types go straight to
     * approve(). A false result from approve() is reported as a partial approval, still as INFO.
     */
    public List<Message> approveJob(Integer id, String userName, String reason) {
        if (log.isDebugEnabled()) log.debug("approveJob");

        List<Message> msgs = new ArrayList<Message>();

        if (id != null) {
            JobRequest jobRequest = loadManagedRequest(id);

            if (jobRequest != null) {
                JobHandler<?> job = jobHandlerFactory.create(jobRequest);

                try {
                    if (jobRequest instanceof DeploymentJobRequest) {
                        DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) jobRequest;

                        // The group check uses the userName argument, not the logged-in user.
                        if (!hasDeploymentApprovalGroup(userName, deploymentJobRequest.getEnvTypeName())) {
                            msgs.add(new Message(Severity.ERROR, "Job Approval", "ERROR, User [" + userName + "] is not allowed to approve deployments for [" +
                                                                                 deploymentJobRequest.getEnvTypeName() + "] Environments."));
                            return msgs;
                        }
                    }

                    // Only a JobHandlerException from approve() is turned into an ERROR; a true or
                    // false result is reported as success or partial approval.
                    if (job.approve(userName, reason)) {
                        msgs.add(new Message(Severity.INFO, "Job Approval", "INFO, Job ID [" + id + "] was approved succesfully."));
                    } else {
                        msgs.add(new Message(Severity.INFO, "Job Approval", "INFO, Job ID [" + id + "] was partially approved."));
                    }
                } catch (JobHandlerException e) {
                    msgs.add(new Message(Severity.ERROR, "Job Approval", "ERROR, " + e.getMessage()));
                }
            } else {
                msgs.add(new Message(Severity.ERROR, "Job Approval", "ERROR, Job not found by ID [" + id + "]"));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, "Job Approval", "ERROR, Job ID is EMPTY"));
        }

        return msgs;
    }

    /**
     * Works like approveJob: for deployment jobs the named user must be in an approval group of
     * the environment type before reject() is called.
     */
    public List<Message> rejectJob(Integer id, String userName, String reason) {
        if (log.isDebugEnabled()) log.debug("rejectJob");

        List<Message> msgs = new ArrayList<Message>();

        if (id != null) {
            JobRequest jobRequest = loadManagedRequest(id);

            if (jobRequest != null) {
                JobHandler<?> job = jobHandlerFactory.create(jobRequest);

                try {
                    if (jobRequest instanceof DeploymentJobRequest) {
                        DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) jobRequest;

                        if (!hasDeploymentApprovalGroup(userName, deploymentJobRequest.getEnvTypeName())) {
                            msgs.add(new Message(Severity.ERROR, "Job Rejection", "ERROR, User [" + userName + "] is not allowed to reject deployments for [" +
                                                                                  deploymentJobRequest.getEnvTypeName() + "] Environments."));
                            return msgs;
                        }
                    }

                    job.reject(userName, reason);
                    msgs.add(new Message(Severity.INFO, "Job Rejection", "INFO, Job ID [" + id + "] was rejected succesfully."));
                } catch (JobHandlerException e) {
                    msgs.add(new Message(Severity.ERROR, "Job Rejection", "ERROR, " + e.getMessage()));
                }
            } else {
                msgs.add(new Message(Severity.ERROR, "Job Rejection", "ERROR, Job not found by ID [" + id + "]"));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, "Job Rejection", "ERROR, Job ID is EMPTY"));
        }

        return msgs;
    }

    /**
     * A clustered installation reads jobs with queued statuses from the database; otherwise the
     * requests held by the local JobManager are returned.
     */
    public Collection<JobRequest> listAllCurrentJobs() {
        if (getGlobalConfig().isRapidDeployClustered())
            return jobRequestRepository.findAllByStatus(JobStatus.getAllForQueuedJobs());
        else
            return jobManager.getAllJobRequests();
    }

    /**
     * Returns every scheduled request whatever its type; each filter below runs this same query
     * again.
     */
    @Override
    public Collection<JobRequest> listAllScheduledJobs() {
        return jobRequestRepository.findAllScheduledJobs();
    }

    /**
     * Keeps only deployment requests from the scheduled jobs.
     */
    @Override
    public Collection<JobRequest> listAllDeploymentScheduledJobs() {
        ArrayList<JobRequest> deploymetJobRequests = new ArrayList<JobRequest>();
        for (JobRequest jobRequest : jobRequestRepository.findAllScheduledJobs()) {
            if (jobRequest instanceof DeploymentJobRequest)
                deploymetJobRequests.add(jobRequest);
        }
        return deploymetJobRequests;
    }

    /**
     * Keeps only pipeline requests from the scheduled jobs.
     */
    @Override
    public Collection<JobRequest> listAllPipelineScheduledJobs() {
        ArrayList<JobRequest> deploymetJobRequests = new ArrayList<JobRequest>();
        for (JobRequest jobRequest : jobRequestRepository.findAllScheduledJobs()) {
            if (jobRequest instanceof PipelineJobRequest)
                deploymetJobRequests.add(jobRequest);
        }
        return deploymetJobRequests;
    }

    /**
     * Keeps scheduled requests that are neither deployments nor pipelines, so the three filtered
     * lists together hold each scheduled job exactly once.
     */
    @Override
    public Collection<JobRequest> listAllOtherScheduledJobs() {
        ArrayList<JobRequest> otherJobRequests = new ArrayList<JobRequest>();
        for (JobRequest jobRequest : jobRequestRepository.findAllScheduledJobs()) {
            if (!(jobRequest instanceof DeploymentJobRequest) && !(jobRequest instanceof PipelineJobRequest))
                otherJobRequests.add(jobRequest);
        }
        return otherJobRequests;
    }

    public Collection<JobRequest> listCurrentRunningJobs() {
        return jobRequestRepository.findAllByStatus(JobStatus.getAllForRunningJobs());
    }

    /**
     * The halted statuses come from JobStatus; hasCurrentUserHaltedJobs builds on this list.
     */
    public Collection<JobRequest> listCurrentHaltedJobs() {
        return jobRequestRepository.findAllByStatus(JobStatus.getAllForHaltedJobs());
    }

    /**
     * Collects earlier deployments of a target across every hostname of the named server. With a
     * blank name or no server found, one query runs with null server and hostname. Results go into
     * a TreeSet ordered by request date and then ID, which also merges a request returned by more
     * than one hostname query.
     */
    public Collection<JobRequest> listPreviousJobs(String projectName, String serverName, String envName, String appName) {
        Collection<JobRequest> jobRequests = new TreeSet<JobRequest>(new Comparator<JobRequest>() {
            public int compare(JobRequest arg0, JobRequest arg1) {
                // The ID tie-break keeps two requests made at the same instant, since a TreeSet
                // drops any element that compares equal to one already present.
                int result = arg0.getRequestDate().compareTo(arg1.getRequestDate());
                return result != 0 ? result : arg0.getId().compareTo(arg1.getId());
            }
        });

        Server server = null;

        if (StringUtils.isNotBlank(serverName)) {
            server = serverRepository.findById(serverName, true);
        }

        if (server != null) {
            for (String hostname : ServerHostnameHelper.getHostnames(server, false)) {
                jobRequests.addAll(jobRequestRepository.findAllDeploymentsByStatus(projectName, serverName, hostname, envName, appName,
                                                                                   JobStatus.getAllForPreviousJobs()));
            }
        } else {
            jobRequests.addAll(jobRequestRepository.findAllDeploymentsByStatus(projectName, null, null, envName, appName,
                                                                               JobStatus.getAllForPreviousJobs()));
        }

        return jobRequests;
    }

    /**
     * Same merge and ordering as listPreviousJobs, but for requests whose status is one of the
     * queued statuses.
     */
    public Collection<JobRequest> listCurrentJobs(String projectName, String serverName, String envName, String appName) {
        Collection<JobRequest> jobRequests = new TreeSet<JobRequest>(new Comparator<JobRequest>() {
            public int compare(JobRequest arg0, JobRequest arg1) {
                int result = arg0.getRequestDate().compareTo(arg1.getRequestDate());
                return result != 0 ? result : arg0.getId().compareTo(arg1.getId());
            }
        });

        Server server = null;

        if (StringUtils.isNotBlank(serverName)) {
            server = serverRepository.findById(serverName, true);
        }

        if (server != null) {
            for (String hostname : ServerHostnameHelper.getHostnames(server, false)) {
                jobRequests.addAll(jobRequestRepository.findAllDeploymentsByStatus(projectName, serverName, hostname, envName, appName,
                                                                                   JobStatus.getAllForQueuedJobs()));
            }
        } else {
            jobRequests.addAll(jobRequestRepository.findAllDeploymentsByStatus(projectName, null, null, envName, appName,
                                                                               JobStatus.getAllForQueuedJobs()));
        }

        return jobRequests;
    }

    /**
     * Builds the detail messages for any job type by mapping its fields into the deployment-shaped
     * slots of populateJobDetails. A plugin job reports its host name as the server, its operation
     * type as the installation and its plugin name as the configuration. Any exception becomes one
     * ERROR message.
     */
    public List<Message> displayJobDetails(Integer id) {
        List<Message> msgs = new ArrayList<Message>();

        try {
            JobRequest jobRequest = jobRequestRepository.findById(id);

            String projectName = null;
            String serverDisplayName = null;
            String serverHostName = null;
            String environmentName = null;
            String applicationName = null;
            String version = null;

            if (jobRequest instanceof DeploymentJobRequest) {
                DeploymentJobRequest deploymentJobRequest = (DeploymentJobRequest) jobRequest;
                projectName = deploymentJobRequest.getProjectName();
                serverDisplayName = deploymentJobRequest.getServerDisplayName();
                serverHostName = deploymentJobRequest.getServerHostName();
                environmentName = deploymentJobRequest.getEnvironmentName();
                applicationName = deploymentJobRequest.getApplicationName();
                version = deploymentJobRequest.getVersion();
            }
            if (jobRequest instanceof PluginJobRequest) {
                PluginJobRequest pluginJobRequest = (PluginJobRequest) jobRequest;
                serverDisplayName = pluginJobRequest.getHostName();
                environmentName = String.valueOf(pluginJobRequest.getOperationType());
                applicationName = pluginJobRequest.getPluginName();
                version = pluginJobRequest.getPluginVersion();
            }
            if (jobRequest instanceof PromoteJobRequest) {
                PromoteJobRequest promoteJobRequest = (PromoteJobRequest) jobRequest;
                projectName = promoteJobRequest.getProjectName();
                version = promoteJobRequest.getVersion();
            }

            // For a pipeline, one message per child job ID, tagged with INTERNAL_JOB_ID_SELECTOR,
            // is added before the general details, in step order and then job order.
            if (jobRequest instanceof PipelineJobRequest) {
                PipelineJobRequest request = (PipelineJobRequest) jobRequest;

                for (PipelineStep step : request.getPipeline().getSteps()) {
                    for (AbstractJob job : step.getAllJobs()) {
                        for (Integer newJobId : job.getJobIds()) {
                            msgs.add(new Message(Severity.INFO, INTERNAL_JOB_ID_SELECTOR, String.valueOf(newJobId)));
                        }
                    }
                }
            }

            // false means the log file is never waited for here; the stored path is reported as it
            // is.
            populateJobDetails(msgs, jobRequest.getJobType(), jobRequest.getId(), jobRequest.getStatus(),
                               jobRequest.getUserName(), jobRequest.getRequestDateAsString(),
                               jobRequest.getScheduledDateAsString(), projectName, serverDisplayName, serverHostName,
                               environmentName, applicationName, version, jobRequest.getLogfile(), false);
        } catch (Exception e) {
            log.error("Display Job Details Request Failed", e);
            msgs.add(new Message(Severity.ERROR, "Display Job Details Request Failed", "FAILURE: " + "The job with id [" + id.toString() + "]" +
                                                                                       " display details request failed.", e));
        }

        return msgs;
    }

    /**
     * True when any of the user's groups has exactly the name of one of the environment type's
     * deployment approval groups; String.equals makes the comparison case-sensitive. A user with
     * no groups is never allowed.
     */
    private boolean hasDeploymentApprovalGroup(String userName, String envTypeName) {
        List<Group> userGroups = groupRepository.findGroupsByUserName(userName, false, true);

        EnvType envType = securityRepository.loadEnvType(getCurrentUserSecurity(), envTypeName);

        for (Group group : userGroups) {
            for (String groupName : envType.getDeploymentApprovalGroups()) {
                if (group.getName().equals(groupName))
                    return true;
            }
        }

        return false;
    }

    /**
     * Passes a helper with max results set to -1, while countByCriteria uses a helper with its
     * default settings.
     */
    public List<JobRequest> listByCriteria(DeploymentJobRequest criteria) {
        JpaSelectHelper helper = new JpaSelectHelper();
        helper.setMaxResults(-1);
        return jobRequestRepository.listByCriteria(criteria, helper);
    }

    public Long countByCriteria(DeploymentJobRequest criteria) {
        return jobRequestRepository.countByCriteria(criteria, new JpaSelectHelper());
    }

    public List<ProjectDeploymentStatus> getStatusByProject(DeploymentJobRequest criteria) {
        return jobRequestRepository.getStatusByProject(criteria);
    }

    /**
     * The raw cast requires the repository to be a JpaBase at runtime; otherwise a
     * ClassCastException is thrown.
     */
    @Override
    protected JpaBase<JobRequest> getEntityRepository() {
        return (JpaBase) jobRequestRepository;
    }

    /**
     * Always reads the database and never the JobManager, which is why retryJob uses it to test
     * whether a row still exists.
     */
    public JobRequest loadRequest(Integer jobId) {
        return jobRequestRepository.findById(jobId);
    }

    /**
     * When not clustered, the JobManager's in-memory request is preferred, so control operations
     * act on the instance it holds; a miss there, or a clustered installation, falls back to the
     * database.
     */
    public JobRequest loadManagedRequest(Integer jobId) {
        if (!getGlobalConfig().isRapidDeployClustered()) {
            JobRequest request = jobManager.getJobRequest(jobId);
            if (request != null) {
                return request;
            }
        }

        return jobRequestRepository.findById(jobId, true);
    }

    public JobStatus loadJobStatus(Integer jobId) {
        return jobRequestRepository.findJobStatus(jobId);
    }

    /**
     * A null parent ID returns an empty list without querying.
     */
    public Collection<JobRequest> retrieveJobsByParent(Integer parentJobId) {
        if (parentJobId != null) {
            return jobRequestRepository.findParentJobs(parentJobId);
        } else {
            return new ArrayList<JobRequest>();
        }
    }

    /**
     * Asks the repository for the latest completed deployment jobs per target for one project.
     */
    public Collection<JobRequest> listDeploymentJobsForTargetsVisualization(String projectName) {
        return jobRequestRepository.listLatestDeployedTargetJobsByProject(projectName, JobStatus.COMPLETED);
    }

    /**
     * Same as the per-project listing, but across all projects.
     */
    @Override
    public Collection<JobRequest> listAllLatestDeployedTargetJobs() {
        return jobRequestRepository.listAllLatestDeployedTargetJobs(JobStatus.COMPLETED);
    }

    /**
     * True when any halted job was requested by the current user, or names an auth user that has
     * not yet authorised (no auth date) and is a group containing the current user. The auth user
     * name is looked up as a group name; any failure in that lookup is ignored and the next job is
     * checked.
     */
    public boolean hasCurrentUserHaltedJobs() {
        Collection<JobRequest> haltedRequests = listCurrentHaltedJobs();
        String currentUserName = loadCurrentUser().getUsername();

        for (JobRequest haltedRequest : haltedRequests) {
            if (haltedRequest.getUserName().equals(currentUserName)) {
                return true;
            } else if (StringUtils.isNotBlank(haltedRequest.getAuthUserName()) && haltedRequest.getAuthDate() == null) {
                try {
                    // The auth user name is treated as a group name here; a group found this way
                    // grants access to each of its users.
                    Group group = groupRepository.loadGroupByName(haltedRequest.getAuthUserName(), true);

                    for (UserDetail user : group.getUsers()) {
                        if (user.getUsername().equals(currentUserName))
                            return true;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return false;
    }

    /**
     * Persists a request. With an ID, the stored row is loaded, every property of the given
     * request is copied onto it and it is saved; a missing row is only logged, so nothing is
     * written. Without an ID the request is inserted. A null request is ignored.
     */
    public void saveJobRequest(JobRequest request, boolean audit) {
        if (request != null) {
            if (request.getId() != null) {
                try {
                    JobRequest persistedRequest = jobRequestRepository.findById(request.getId());
                    // Spring's copyProperties copies from the first argument to the second, so the
                    // given request's values overwrite the stored entity.
                    BeanUtils.copyProperties(request, persistedRequest);
                    jobRequestRepository.save(persistedRequest, audit);
                } catch (EmptyResultDataAccessException e) {
                    log.error(e.getMessage(), e);
                }
            } else {
                jobRequestRepository.insert(request, audit);
            }
        }
    }

    /**
     * Finds the first scheduled job with a run time inside a blackout entry's periods, or returns
     * null. The horizon is the entry's recurrence end, or two years from now when it has none. A
     * job is considered only when the entry's project group is blank or names a group containing
     * the job's project, and when its environment type is blank or equal to the job's.
     */
    public JobRequest hasScheduledJobConflict(BlackoutEntry blackoutEntry) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 2);
        Date twoYearsFromNow = cal.getTime();
        Date toDate = (blackoutEntry.getRecurrenceEndDate() != null) ? blackoutEntry.getRecurrenceEndDate() : twoYearsFromNow;
        List<ProjectGroup> allProjectGroups = securityService.findAllProjectGroups(true);

        Collection<JobRequest> jobRequests = jobRequestRepository.findAllScheduledJobs();

        for (JobRequest jobRequest : jobRequests) {
            String projectName = JobRequest.getProjectName(jobRequest);
            String envTypeName = JobRequest.getEnvTypeName(jobRequest);
            // If the entry names a project group that matches no existing group, projectGroupOk
            // stays false and no job is considered.
            boolean projectGroupOk = StringUtils.isBlank(blackoutEntry.getProjectGroup()); // if no project group, then all projects apply
            if (!projectGroupOk) {
                for (ProjectGroup projectGroup : allProjectGroups) {
                    if (projectGroup.getName().equals(blackoutEntry.getProjectGroup())) {
                        projectGroupOk = projectGroup.getProjects().contains(projectName); // if contains project name, then it applies
                        break;
                    }
                }
            }
            // Strings.CS.equals is case-sensitive and null-safe, so a job without an environment
            // type matches only an entry with a blank type.
            boolean envTypeOk = StringUtils.isBlank(blackoutEntry.getEnvType())
                                || Strings.CS.equals(envTypeName, blackoutEntry.getEnvType());
            if (projectGroupOk && envTypeOk) {
                JobCron jobCron = new JobCron(jobRequest);
                // A job whose schedule starts after the blackout's recurrence has ended cannot
                // meet it and is skipped.
                if (blackoutEntry.getRecurrenceEndDate() != null && blackoutEntry.getRecurrenceEndDate().before(jobCron.getStartsOnDate())) {
                    continue;
                }
                Collection<BlackoutPeriod> periods = blackoutEntry.getBlackoutPeriods(blackoutEntry.getStartDate(), toDate);
                // An event conflicts when its start lies within a period, with both ends included:
                // for a period from 1:00 to 3:00, events starting at 1:00 or 3:00 conflict and one
                // at 3:01 does not. The first conflict found is returned, in the order the
                // scheduled-jobs query gave.
                for (JobCronEvent jobCronEvent : jobCron.getEvents(toDate, 30, 12)) {
                    for (BlackoutPeriod period : periods) {
                        if (!jobCronEvent.getStartDate().before(period.getStartDate()) && !jobCronEvent.getStartDate().after(period.getEndDate())) {
                            return jobRequest;
                        }
                    }
                }
            }
        }

        return null;
    }

}
