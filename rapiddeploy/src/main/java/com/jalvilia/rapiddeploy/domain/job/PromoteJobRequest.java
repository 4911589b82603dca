/*
 * Promotion job kind stored under PROMOTION, with project and version kept in the inherited
 * fields. jobPackageName is its only own field, and it is set after construction rather than by
 * the constructor.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * Promotes a package version of a project to the promotion store.
 */
@Entity
@DiscriminatorValue("PROMOTION")
public class PromoteJobRequest extends JobRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setJobPackageName is called; the column holds up to 1024 characters.
     */
    @Column(length = 1024)
    private String jobPackageName;

    protected PromoteJobRequest() {
    }

    public PromoteJobRequest(String projectName, String version, String userName) {
        super(userName);
        setProjectName(projectName);
        setVersion(version);
    }

    @Override
    public String getJobType() {
        return "Promotion";
    }

    @Override
    public String getDescription() {
        return "Promotion of project [" + getProjectName() + "] version [" + getVersion() + "]";
    }

    public String getJobPackageName() {
        return jobPackageName;
    }

    public void setJobPackageName(String jobPackageName) {
        this.jobPackageName = jobPackageName;
    }
}
