/*
 * Declares the job operations of the service layer: requesting, scheduling, cancelling, rerunning,
 * rolling back, approving, rejecting and listing deployment and pipeline job requests. Most
 * actions report their outcome as a list of Message objects, while a few return a JobRequest and
 * fill an errorMessages list that the caller passes in. Spring transaction annotations set the
 * behaviour: the interface-level setting covers every method without its own annotation, and an
 * annotated method replaces it.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.ProjectDeploymentStatus;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface JobService extends RapidDeployService, LazyModelService<JobRequest> {

    /**
     * Request a Package Promotion.
     *
     * @param sourcePackageName Source Package name to promote
     * @param destinationProjectName Target Project name
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> requestPackagePromotion(String sourcePackageName, String destinationProjectName);

    /**
     * Request a project deployment.
     *
     * @param project Project to deploy
     * @param version Version to deploy
     * @param env Environment to deploy
     * @param target Target to deploy
     * @param user User requesting the deployment
     * @param confirmedDeployedVersion Confirmed deployed version
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> requestDeployment(String project, String version, String env, String target, String user, boolean confirmedDeployedVersion);

    /**
     * The schedule variant of requestDeployment, with the timing given by the JobCron; REQUIRED
     * joins the caller's transaction or starts a new one.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> scheduleDeployment(String project, String version, String env, String target, String user, JobCron cron, boolean confirmedDeployedVersion);

    /**
     * REQUIRES_NEW suspends any caller transaction and commits on its own, so this call's work is
     * kept even if the calling transaction later rolls back.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    List<Message> requestJob(PipelineJobRequest pipelineJob, AbstractJob job);

    /**
     * Runs in its own new transaction, the same as requestJob.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    List<Message> retryJob(PipelineJobRequest pipelineJob, AbstractJob job);

    /**
     * This overload returns the JobRequest it creates and reports problems by adding to the
     * errorMessages argument, in the same way as rerunDeployment and rollbackJob.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    JobRequest requestDeployment(String project, String version, String env, String target, String user, String ciUrl, Integer pipelineId, boolean requiresApproval, boolean notifyDeployment,
            Integer timeoutMinutes, boolean rollbackOnFailure, boolean usePipelineExecutor, boolean async, List<EnvironmentProperty> parameters, TransportCredentials deployFromCredentials,
            String notes, List<Message> errorMessages, boolean confirmedDeployedVersion);

    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> requestPluginInstallation(String localUser, UserDetail securityUser, PluginRegistry pluginRegistry, OperationType installOperation);

    /**
     * Has no method-level annotation, so it runs under the interface-level SUPPORTS setting.
     */
    InputStream retrieveJobLogStream(List<Message> errorMessages, Integer jobRequestId);

    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> rescheduleJob(Integer jobId, JobCron jobCron);

    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> cancelJob(String user, Integer jobId);

    @Transactional(propagation = Propagation.REQUIRED)
    JobRequest rerunDeployment(List<Message> errorMessages, Integer jobId);

    @Transactional(propagation = Propagation.REQUIRED)
    JobRequest rollbackJob(List<Message> errorMessages, Integer jobId, Boolean replaceConfig);

    /**
     * The overload below adds an isReRun flag; both take an errorMessages list along with
     * returning a boolean.
     */
    boolean isJobReRunnable(List<Message> errorMessages, JobRequest jobRequest);

    boolean isJobReRunnable(List<Message> errorMessages, JobRequest jobRequest, boolean isReRun);

    boolean isJobRollbackable(List<Message> errorMessages, JobRequest jobRequest, boolean rollback);
    
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> resumeJob(Integer jobId);

    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> skipJob(Integer jobId);

    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> approveJob(Integer jobId, String approverName, String comments);

    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> rejectJob(Integer jobId, String approverName, String comments);

    /**
     * These query methods have no annotation of their own and run under the interface-level
     * SUPPORTS setting.
     */
    Collection<JobRequest> listAllCurrentJobs();

    Collection<JobRequest> listCurrentRunningJobs();

    Collection<JobRequest> listCurrentHaltedJobs();

    Collection<JobRequest> listPreviousJobs(String project, String env, String target, String user);

    Collection<JobRequest> listCurrentJobs(String project, String env, String target, String user);

    Collection<JobRequest> listAllScheduledJobs();

    Collection<JobRequest> listAllDeploymentScheduledJobs();
    
    Collection<JobRequest> listAllPipelineScheduledJobs();
    
    Collection<JobRequest> listAllOtherScheduledJobs();

    List<Message> displayJobDetails(Integer jobId);

    List<JobRequest> listByCriteria(DeploymentJobRequest deploymentJobRequest);

    Long countByCriteria(DeploymentJobRequest deploymentJobRequest);

    List<ProjectDeploymentStatus> getStatusByProject(DeploymentJobRequest deploymentJobRequest);

    JobRequest loadRequest(Integer jobId);

    JobRequest loadManagedRequest(Integer jobId);
    
    JobStatus loadJobStatus(Integer jobId);

    Collection<JobRequest> retrieveJobsByParent(Integer parentId);

    Collection<JobRequest> listDeploymentJobsForTargetsVisualization(String projectName);

    Collection<JobRequest> listAllLatestDeployedTargetJobs();
    
    boolean hasCurrentUserHaltedJobs();
    
    /**
     * Unlike the query methods around it, saving uses REQUIRED, so it joins the caller's
     * transaction or starts a new one.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    void saveJobRequest(JobRequest jobRequest, boolean polling);

    /**
     * Returns a JobRequest rather than a boolean for the given blackout entry.
     */
    JobRequest hasScheduledJobConflict(BlackoutEntry blackoutEntry);
}
