package com.jalvilia.rapiddeploy.domain.xml.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.xml.XmlDocuments;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The packages-info.xml file of a project root: the {@link PackageInfo} of each package, per project.
 */
@XmlRootElement(name = "packagesInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageInfoList implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "packages-info.xml";

    @XmlElement(name = "packageInfo")
    private List<PackageInfo> packagesInfo = new ArrayList<>();

    /**
     * Not written to the file; load sets it after reading, and the no-argument constructor leaves
     * it null.
     */
    @XmlTransient
    private String rootPath;

    PackageInfoList() {
    }

    public PackageInfoList(String rootPath) {
        this.rootPath = rootPath;
    }

    /** Writes an empty packages-info.xml under the root path and returns it. */
    public static PackageInfoList createNew(String rootPath) {
        PackageInfoList list = new PackageInfoList(rootPath);
        list.writeFile();
        return list;
    }

    public static PackageInfoList load(String rootPath) {
        PackageInfoList list = XmlDocuments.read(PackageInfoList.class, new File(rootPath, FILE_NAME));
        // The root path is not in the file, so it is set after reading; getFilePath and writeFile
        // need it.
        list.rootPath = rootPath;
        return list;
    }

    public String getFilePath() {
        // With a null root path, File falls back to the bare file name, relative to the working
        // folder.
        return new File(rootPath, FILE_NAME).getPath();
    }

    public void writeFile() {
        XmlDocuments.write(this, new File(getFilePath()));
    }

    public List<PackageInfo> getPackagesInfo() {
        return packagesInfo;
    }

    private PackageInfo find(String packageName, String projectName) {
        for (PackageInfo info : packagesInfo) {
            // An info belongs to a package and project pair; the same package may have one info
            // per project.
            if (Objects.equals(info.getPackageName(), packageName) && Objects.equals(info.getProjectName(), projectName)) {
                return info;
            }
        }
        return null;
    }

    /** Records the package's info for the project; true when the list changed. */
    public boolean setPackageInfo(DeploymentPackage deploymentPackage, String projectName) {
        String packageName = deploymentPackage.getPackagename();
        PackageInfo info = deploymentPackage.getPackageInfo(projectName);
        PackageInfo stored = find(packageName, projectName);
        if (stored == null) {
            // Stored as a copy, so later changes to the package's own info reach the list only
            // through another call.
            packagesInfo.add(new PackageInfo(packageName, projectName, info));
            return true;
        }
        // False when nothing changed, so the file content stays as it was.
        if (stored.sameJob(info)) {
            return false;
        }
        stored.copyJob(info);
        return true;
    }

    public boolean removePackageInfo(DeploymentPackage deploymentPackage, String projectName) {
        PackageInfo stored = find(deploymentPackage.getPackagename(), projectName);
        // False when the package has no info for the project.
        return stored != null && packagesInfo.remove(stored);
    }

    /**
     * Gives the package the stored info of the project; false when none is stored. The promotion folder flag only
     * tells where the package was listed.
     */
    public boolean lookUpInfo(DeploymentPackage deploymentPackage, String projectName, boolean promotionDir) {
        PackageInfo stored = find(deploymentPackage.getPackagename(), projectName);
        if (stored == null) {
            return false;
        }
        // Overwrites the job fields of the package's info in place; its names are kept.
        deploymentPackage.getPackageInfo(projectName).copyJob(stored);
        return true;
    }

    /**
     * Drops the project's infos of packages that are no longer in the store; a listing of the promotion folder holds
     * only part of the packages and drops nothing. True when the list changed.
     */
    public boolean cleanUpInfo(Collection<DeploymentPackage> deploymentPackages, String projectName, boolean promotionDir) {
        if (promotionDir) {
            return false;
        }
        // Matching is by package name only.
        Set<String> names = new HashSet<>();
        for (DeploymentPackage deploymentPackage : deploymentPackages) {
            names.add(deploymentPackage.getPackagename());
        }
        // Only this project's infos can go. Example: the store holds A and B and the project has
        // infos for A and C; C is dropped, A is kept, other projects are untouched. An empty
        // collection drops every info of the project.
        return packagesInfo.removeIf(info -> Objects.equals(info.getProjectName(), projectName)
                && !names.contains(info.getPackageName()));
    }
}
