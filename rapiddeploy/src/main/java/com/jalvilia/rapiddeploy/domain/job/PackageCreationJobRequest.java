/*
 * Package-creation job kind stored under PACKAGE_CREATION in the shared job table. The package
 * name goes into the inherited version field, and the archive type into its own column by enum
 * name, up to 16 characters.
 */
package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

/**
 * Builds a new deployment package (the version) of a project.
 */
@Entity
@DiscriminatorValue("PACKAGE_CREATION")
public class PackageCreationJobRequest extends JobRequest {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private ArchiveType archiveType;

    /**
     * For JPA loading only.
     */
    protected PackageCreationJobRequest() {
    }

    public PackageCreationJobRequest(String projectName, String packageName, ArchiveType archiveType, String userName) {
        super(userName);
        setProjectName(projectName);
        setVersion(packageName);
        this.archiveType = archiveType;
    }

    @Override
    public String getJobType() {
        return "Package Creation";
    }

    @Override
    public String getDescription() {
        // The " as <type>" suffix appears only when an archive type was given.
        return "Package creation of project [" + getProjectName() + "] version [" + getVersion() + "]"
                + (archiveType != null ? " as " + archiveType : "");
    }
}
