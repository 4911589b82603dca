package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PromoteJobRequest;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPromoter;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for promote jobs. The project and deployment package are looked up lazily and cached for
 * the life of this handler, so later changes to them are not seen.
 */
public class PromoteJobHandler extends JobHandler<PromoteJobRequest> {


  private static final long serialVersionUID = -422936838966084826L;
  private static final Log log = LogFactory.getLog(PromoteJobHandler.class);

  private Project project;
  private DeploymentPackage deploymentPackage;


  public PromoteJobHandler(PromoteJobRequest jobRequest) {
    super(jobRequest);
  }

  @Override
  protected JobCommand createCommand() throws JobHandlerException {
    try {
      // if the command has the deployment package then assigned to the job package name
      // in order to detect the promote version
      if (getDeploymentPackage() != null) {
        // This runs before the promoter is built, so the package name is already on the request
        // when the command reads it.
        getJobRequest().setJobPackageName(getDeploymentPackage().toStringSerialised());
      }

      return new DeploymentPromoter(this);
    } catch (CommandInvocationException e) {

      // The invocation message becomes the log file only when none is recorded yet, so a log path
      // set earlier is never overwritten.
      if (e.getMessage() != null && StringUtils.isBlank(getJobRequest().getLogfile())) {
        getJobRequest().setLogfile(e.getMessage());
      }

      // Unwrap the cause so the job reports the underlying error rather than the invocation
      // wrapper.
      if (e.getCause() != null) {
        throw new JobHandlerException(e.getCause().getMessage(), e.getCause());
      } else {
        throw new JobHandlerException(e.getMessage(), e);
      }

    } catch (RapidDeployBusinessException e) {
      throw new JobHandlerException(e.getMessage(), e);
    }
  }

  @Override
  protected void finishJob(JobStatus status, String userName) {
    // The base call runs first because the child handling below reads the status from the job
    // request rather than the status argument.
    super.finishJob(status, userName);

    try {
      // find all children ops that are waiting( JobStatus.BATCHED)
      // and start them if SUCCESS otherwise set all to CANCELLED
      Collection<JobRequest> nextJobRequests =
          getJobService().retrieveJobsByParent(getJobRequestId());

      if (CollectionUtils.isNotEmpty(nextJobRequests)) {

        for (JobRequest nextJobRequest : nextJobRequests) {
          // validate job is of family Deploy
          if (!(nextJobRequest instanceof DeploymentJobRequest)
              && !(nextJobRequest instanceof PromoteJobRequest)) {
            // Children of any other type are left as they are.
            continue;
          }

          // validate job is batched
          if (!nextJobRequest.getStatus().isBatched()) {
            // Children that already left BATCHED are not touched, so a second finish cannot start
            // or cancel them again.
            continue;
          }

          // inherit context jobData variables to next jobs
          nextJobRequest.getJobData().setVariables(getJobRequest().getJobData().getVariables());
          JobHandler<?> nextJobHandler = getJobHandlerFactory().create(nextJobRequest);

          // cancel the next ops if fail and does not continue on error
          if (getJobRequest().getStatus().isCancelled()
              || (getJobRequest().getStatus().isFinishedWithError()
                  && !getJobRequest().isContinueOnFailure())) {
            nextJobHandler.cancel(userName);
          }

          // and start them if finished SUCCESS, or with error when continuing on failure
          if (getJobRequest().getStatus().isCompleted()
              || (getJobRequest().getStatus().isFinishedWithError()
                  && getJobRequest().isContinueOnFailure())) {
            try {
              // A failure here is recorded on that child only, and the loop goes on with the
              // remaining children.
              nextJobHandler.requestOrScheduleOrStart();
            } catch (Throwable e) {
              // when starting that next operation throw an error (unexpected error)
              // the operation should finish with error and notify
              nextJobHandler.handleUnexpectedError(e);
            }
          }
        }
      }

    } catch (Throwable e) {
      // Errors while handling children are only logged, so they never undo or fail the finish of
      // this job.
      log.error(e.getMessage(), e);
    }
  }

  @Override
  public void request() throws JobHandlerException {
    try {
      // Set only when absent, so a request made again keeps its first date.
      if (getJobRequest().getRequestDate() == null) {
        getJobRequest().setRequestDate(new Date());
      }

      // if there is a parent job, a linked operation, check if it has to await to pass to queue
      if (getJobRequest().getParentJobId() != null) {
        // Only a deployment or promote parent holds this job back; any other parent type lets it
        // queue at once.
        JobRequest parentJobRequest = getJobService().loadRequest(getJobRequest().getParentJobId());
        // it have to wait until the parent one achieve its end
        if (parentJobRequest instanceof DeploymentJobRequest
            || parentJobRequest instanceof PromoteJobRequest) {
          if (!parentJobRequest.getStatus().isFinished()) {
            // The job is saved as BATCHED and super.request() is skipped. The parent's finishJob
            // later starts or cancels it.
            saveJob(getJobRequest().changeStatus(JobStatus.BATCHED));
            return;
          }
        }
      }

      // This is reached when there is no parent, the parent is of another type, or the parent has
      // already finished.
      super.request();
    } catch (Throwable e) {
      // throw an Exception of JobHandlerException as an error handled type
      throw new JobHandlerException("Unexpected ERROR, " + e.getMessage(), e);
    }
  }

  public Project getProject() {
    // Loaded once; a null result is looked up again on the next call.
    if (project == null) {
      project =
          getProjectService()
              .loadProjectByName(getJobRequest().getProjectName(), false, false, false);
    }

    return project;
  }

  public DeploymentPackage getDeploymentPackage() throws PackageNoFoundException {
    if (deploymentPackage == null) {
      // The package is chosen by project and request version only. A null result is not cached, so
      // it is fetched again on the next call.
      deploymentPackage =
          getDeploymentPackageService()
              .fetchDeploymentPackage(
                  getProject(),
                  null,
                  null,
                  getJobRequest().getVersion());
    }

    return deploymentPackage;
  }

  @Override
  protected String getLogFileName() throws JobHandlerException {
    // The log path is resolved once and saved. It falls back to the project job log path when
    // there is no command or the command has no log file.
    if (StringUtils.isBlank(getJobRequest().getLogfile())) {
      JobCommand command = getCommand(false);
      if (command != null && command.logFile() != null) {
        getJobRequest().setLogfile(command.logFile().getAbsolutePath());
      } else {
        getJobRequest()
            .setLogfile(
                ProjectFilesHelper.constructJobLogFilePath(
                    getProject(), null, getGlobalConfig()));
      }
      saveJob(false);
    }
    return getJobRequest().getLogfile();
  }
}
