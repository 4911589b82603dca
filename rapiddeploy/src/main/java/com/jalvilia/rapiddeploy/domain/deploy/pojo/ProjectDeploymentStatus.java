/*
 * Holds a read-only record of one deployment result: the project, the target named by node,
 * installation and application, the version, the job status and its date. All fields are final and
 * set in the single constructor, and there are no setters.
 */
package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import java.io.Serializable;
import java.util.Date;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;

/**
 * The last deployment of a project on one target: the version deployed, the job status and date.
 */
public class ProjectDeploymentStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String projectName;
    private final String nodeName;
    private final String environmentName;
    private final String applicationName;
    private final String version;
    private final JobStatus status;
    private final Date date;

    /**
     * The arguments are stored as given, with no null checks, so any field may be null.
     */
    public ProjectDeploymentStatus(String projectName, String nodeName, String environmentName,
            String applicationName, String version, JobStatus status, Date date) {
        this.projectName = projectName;
        this.nodeName = nodeName;
        this.environmentName = environmentName;
        this.applicationName = applicationName;
        this.version = version;
        this.status = status;
        this.date = date;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getVersion() {
        return version;
    }

    public JobStatus getStatus() {
        return status;
    }

    public Date getDate() {
        return date;
    }
}
