package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfo;

/**
 * A deployment package of a project: its name (the version), archive type, the local file
 * once downloaded, the build details, and the last job info per project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeploymentPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String packagename;

    /**
     * A package made with the no-argument constructor is a jar.
     */
    private ArchiveType archiveType = ArchiveType.jar;

    /**
     * No setter exists, so outside XML reading this flag is fixed at construction.
     */
    private boolean fromPromotionStore;

    /**
     * Path of the downloaded local file; null until then.
     */
    private String packageFile;

    private String revisionNumber;

    private String comment;

    private boolean supportLargeFiles;

    /**
     * Not in the XML, so a package read back starts with no job info and getPackageInfo builds it
     * fresh.
     */
    @XmlTransient
    private Map<String, PackageInfo> packagesInfo = new HashMap<>();

    public DeploymentPackage() {
    }

    public DeploymentPackage(String packagename, ArchiveType archiveType, boolean fromPromotionStore) {
        this.packagename = packagename;
        this.archiveType = archiveType;
        this.fromPromotionStore = fromPromotionStore;
    }

    /**
     * @return the file name of the package: the one of its local file, else the package name with
     *         the archive type as extension
     */
    public String getPackageFileName() {
        // The local file's own name wins over the computed one, since the two may differ.
        if (packageFile != null) {
            return new File(packageFile).getName();
        }
        // For example, "1.2.0" with jar gives "1.2.0.jar", as long as ArchiveType prints its
        // constant name. A null package name gives "null.jar".
        return packagename + "." + archiveType;
    }

    /**
     * @return the last job info of this package for a project, created empty on first use
     */
    public PackageInfo getPackageInfo(String projectName) {
        // Keyed by project name. The new info is kept in the map, so changes made to the returned
        // object last for the next call.
        PackageInfo packageInfo = packagesInfo.get(projectName);
        if (packageInfo == null) {
            packageInfo = new PackageInfo(packagename, projectName);
            packagesInfo.put(projectName, packageInfo);
        }
        return packageInfo;
    }

    /**
     * @return the text that names this package in a job record: its package name
     */
    public String toStringSerialised() {
        return packagename;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public ArchiveType getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(ArchiveType archiveType) {
        this.archiveType = archiveType;
    }

    public boolean isFromPromotionStore() {
        return fromPromotionStore;
    }

    public String getPackageFile() {
        return packageFile;
    }

    public void setPackageFile(String packageFile) {
        this.packageFile = packageFile;
    }

    public String getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(String revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isSupportLargeFiles() {
        return supportLargeFiles;
    }

    public void setSupportLargeFiles(boolean supportLargeFiles) {
        this.supportLargeFiles = supportLargeFiles;
    }

    /**
     * The package name: packages are sorted by it (natural order).
     */
    @Override
    public String toString() {
        // Changing this changes how packages sort.
        return packagename;
    }
}
