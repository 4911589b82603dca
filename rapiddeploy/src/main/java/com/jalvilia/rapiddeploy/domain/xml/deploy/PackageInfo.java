package com.jalvilia.rapiddeploy.domain.xml.deploy;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.Objects;

/**
 * What a project last did with a deployment package: the last job's id, status and error message. A package no job
 * has run on yet reports the COMPLETED status of the build that made it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String packageName;
    private String projectName;
    private String lastJobId;
    /**
     * A package with no job recorded reads as COMPLETED, not null.
     */
    private JobStatus lastJobStatus = JobStatus.COMPLETED;
    private String lastJobErrorMsg;

    /**
     * Needed by JAXB to read the file; leaves both names null.
     */
    public PackageInfo() {
    }

    public PackageInfo(String packageName, String projectName) {
        this.packageName = packageName;
        this.projectName = projectName;
    }

    /**
     * Copies the job fields, so the new info shares no object with the given one.
     */
    PackageInfo(String packageName, String projectName, PackageInfo from) {
        this(packageName, projectName);
        copyJob(from);
    }

    /** Takes the last job's id, status and error message of the given info. */
    void copyJob(PackageInfo from) {
        this.lastJobId = from.lastJobId;
        this.lastJobStatus = from.lastJobStatus;
        this.lastJobErrorMsg = from.lastJobErrorMsg;
    }

    /**
     * Compares only the job fields; the package and project names are matched by the caller
     * beforehand.
     */
    boolean sameJob(PackageInfo other) {
        return Objects.equals(lastJobId, other.lastJobId) && lastJobStatus == other.lastJobStatus
                && Objects.equals(lastJobErrorMsg, other.lastJobErrorMsg);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setLastJobId(String lastJobId) {
        this.lastJobId = lastJobId;
    }

    public JobStatus getLastJobStatus() {
        return lastJobStatus;
    }

    public void setLastJobStatus(JobStatus lastJobStatus) {
        this.lastJobStatus = lastJobStatus;
    }

    public void setLastJobErrorMsg(String lastJobErrorMsg) {
        this.lastJobErrorMsg = lastJobErrorMsg;
    }
}
