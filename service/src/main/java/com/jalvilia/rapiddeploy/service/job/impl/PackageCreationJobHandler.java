/*
 * Runs a deployment package creation job. The caller first sets a project, a package and a user on
 * the handler. createCommand then builds a DeploymentPackageCreator that is given this handler and
 * can read those values back through the getters. Construction failures are turned into
 * JobHandlerException. The log file comes from the command or, failing that, from a project job
 * log path.
 */
package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.PackageCreationJobRequest;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageCreator;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;

import org.apache.commons.lang3.StringUtils;

public class PackageCreationJobHandler extends JobHandler<PackageCreationJobRequest> {

    private static final long serialVersionUID = -422936838966084826L;
    /**
     * Project, user and package are each null until their setter runs, and all three are required
     * before createCommand.
     */
    private Project project;
    private UserDetail userDetail;
    private DeploymentPackage deploymentPackage;

    public PackageCreationJobHandler(PackageCreationJobRequest jobRequest) {
        super(jobRequest);
    }

    @Override
    protected JobCommand createCommand() throws JobHandlerException {
        try {

            // The checks run in the order project, package, user, so only the first missing value
            // is reported.
            if (project == null) {
                throw new JobHandlerException("Project is not already set.");
            }
            if (deploymentPackage == null) {
                throw new JobHandlerException("Package is not already set.");
            }
            if (userDetail == null) {
                throw new JobHandlerException("User is not already set.");
            }
            return new DeploymentPackageCreator(this);
        } catch (CommandInvocationException e) {
            // When construction fails with a message and no log file is set yet, that message is
            // stored as the request's log file.
            if (e.getMessage() != null && StringUtils.isBlank(getJobRequest().getLogfile())) {
                getJobRequest().setLogfile(e.getMessage());
            }
            // The cause, when present, is unwrapped so the JobHandlerException carries the
            // underlying error and its message instead of the wrapper.
            if (e.getCause() != null) {
                throw new JobHandlerException(e.getCause().getMessage(), e.getCause());
            } else {
                throw new JobHandlerException(e.getMessage(), e);
            }
        } catch (RapidDeployBusinessException e) {
            // Other business errors raised while building the creator are wrapped with their own
            // message.
            throw new JobHandlerException(e.getMessage(), e);
        }
    }

    /**
     * @param project the project to set
     */
    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * @return the project
     */
    public Project getProject() {
        return project;
    }

    /**
     * @param userDetail the userDetail to set
     */
    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }

    /**
     * @return the userDetail
     */
    public UserDetail getUserDetail() {
        return userDetail;
    }

    /**
     * @param deploymentPackage the deploymentPackage to set
     */
    public void setDeploymentPackage(DeploymentPackage deploymentPackage) {
        this.deploymentPackage = deploymentPackage;
    }

    /**
     * @return the deploymentPackage
     */
    public DeploymentPackage getDeploymentPackage() {
        return deploymentPackage;
    }

    @Override
    protected String getLogFileName() throws JobHandlerException {
        if (org.apache.commons.lang3.StringUtils.isBlank(getJobRequest().getLogfile())) {
            JobCommand command = getCommand(false);
            // The command's own log file wins. Otherwise the path is built from the project and
            // the global config, with null passed as the second argument.
            if (command != null && command.logFile() != null) {
                getJobRequest().setLogfile(command.logFile().getAbsolutePath());
            } else {
                getJobRequest().setLogfile(ProjectFilesHelper.constructJobLogFilePath(getProject(), null, getGlobalConfig()));
            }
            // Saving keeps the chosen path on the request, so this block runs only while the log
            // file is still blank.
            saveJob(false);
        }
        return getJobRequest().getLogfile();
    }
}
