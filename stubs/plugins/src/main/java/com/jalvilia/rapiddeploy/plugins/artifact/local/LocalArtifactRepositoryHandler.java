/*
 * STAND-IN for a real artifact repository plugin (see README.md, "Stand-ins (stubs/)").
 * A real artifact repository plugin keeps a project's deployment packages in a repository product (Nexus,
 * Artifactory and the like); none can be had here. This one keeps them in folders of this machine: the packages
 * are archives really built (jar, war, ear, zip or tar, by the base class) into <repositoryDirectory>/<project>,
 * listed and deleted there, "downloaded" as the path of their file, and promoted by copying them to the local
 * promotion store <promotionDirectory>/<project> (both folders by default under the home folder).
 */
package com.jalvilia.rapiddeploy.plugins.artifact.local;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.artifactrepository.AbstractArtifactRepositoryHandler;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.logging.Log;

/**
 * Local artifact repository stand-in: deployment packages are archive files in local folders.
 */
public class LocalArtifactRepositoryHandler extends AbstractArtifactRepositoryHandler<LocalArtifactRepositoryData> {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_NAME = "Local Artifact Repository (v1.0.0)";

    private LocalArtifactRepositoryData data;

    /** true once set to the promotion store: downloads are then taken from it */
    private boolean promotionStore;

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.artifact;
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    @Override
    public void init(Project project) {
        data = init(project, LocalArtifactRepositoryData.class);
    }

    @Override
    public void mkDirs() {
        for (String folder : new String[] { getLocalRepositoryRoot(), getLocalPromotionStore() }) {
            File directory = new File(folder);
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new RapidDeployException("The directory [" + folder + "] could not be created.");
            }
        }
    }

    /**
     * @return the project name: the package files of the project start with it
     */
    @Override
    public String getArchiveIdentifier() {
        return getProject().getName();
    }

    @Override
    public String getLocalRepositoryRoot() {
        return projectFolder(data.getRepositoryDirectory());
    }

    @Override
    public String getLocalPromotionStore() {
        return projectFolder(data.getPromotionDirectory());
    }

    @Override
    public void setToPromotionStore() {
        promotionStore = true;
    }

    @Override
    public File createArchive(DeploymentPackage deploymentPackage, UserDetail user, Set<Resource> resources,
            List<File> selectedFiles, String path, Collection<String> sourceFiles, Log cLog) throws RapidDeployBusinessException {
        mkDirs();
        File archive = new File(getDeploymentPackagePath(deploymentPackage, false));
        if (archive.exists()) {
            throw new RapidDeployBusinessException("The package [" + archive + "] already exists.");
        }
        createArchiveFile(deploymentPackage, user, resources, selectedFiles, archive, path, sourceFiles, cLog);
        deploymentPackage.setPackageFile(archive.getAbsolutePath());
        return archive;
    }

    /**
     * @return the packages of the project in the repository (or the promotion store): its archive files whose
     *         names start with the archive identifier
     */
    @Override
    public List<DeploymentPackage> listDeploymentPackages(boolean fromPromotionStore) {
        List<DeploymentPackage> packages = new ArrayList<>();
        File[] files = new File(fromPromotionStore ? getLocalPromotionStore() : getLocalRepositoryRoot()).listFiles();
        if (files != null) {
            for (File file : files) {
                String extension = FilenameUtils.getExtension(file.getName());
                if (file.isFile() && file.getName().startsWith(getArchiveIdentifier()) && EnumUtils.isValidEnum(ArchiveType.class, extension)) {
                    DeploymentPackage deploymentPackage = new DeploymentPackage(FilenameUtils.getBaseName(file.getName()),
                            ArchiveType.valueOf(extension), fromPromotionStore);
                    deploymentPackage.setPackageFile(file.getAbsolutePath());
                    packages.add(deploymentPackage);
                }
            }
        }
        return updatePackagesInfo(packages, fromPromotionStore);
    }

    /**
     * @return the path of the package file (from the promotion store once set to it), null when there is none
     */
    @Override
    public String downloadArchive(DeploymentPackage deploymentPackage) {
        File archive = new File(getDeploymentPackagePath(deploymentPackage, promotionStore || deploymentPackage.isFromPromotionStore()));
        return archive.isFile() ? archive.getAbsolutePath() : null;
    }

    @Override
    public String getDeploymentPackagePath(DeploymentPackage deploymentPackage, boolean inPromotionStore) {
        return (inPromotionStore ? getLocalPromotionStore() : getLocalRepositoryRoot()) + File.separator
                + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType();
    }

    /** Copies the package file from the repository to the promotion store. */
    @Override
    public void promoteArchive(DeploymentPackage deploymentPackage) {
        File source = new File(getDeploymentPackagePath(deploymentPackage, false));
        File target = new File(getDeploymentPackagePath(deploymentPackage, true));
        try {
            FileUtils.forceMkdirParent(target);
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RapidDeployException("The package [" + source + "] could not be promoted to [" + target + "].", e);
        }
    }

    @Override
    public boolean deleteArchive(DeploymentPackage deploymentPackage) {
        File archive = new File(getDeploymentPackagePath(deploymentPackage, deploymentPackage.isFromPromotionStore()));
        if (!archive.isFile() || !archive.delete()) {
            return false;
        }
        deletePackageInfo(deploymentPackage);
        return true;
    }

    @Override
    public boolean canDeleteProjectArchives() {
        return true;
    }

    @Override
    public boolean deleteProjectArchives() {
        File repository = new File(getLocalRepositoryRoot());
        File promoted = new File(getLocalPromotionStore());
        FileUtils.deleteQuietly(repository);
        FileUtils.deleteQuietly(promoted);
        return !repository.exists() && !promoted.exists();
    }

    private String projectFolder(String directory) {
        File folder = new File(OsUtils.replaceEnvironmentVariables(directory), getProject().getName());
        return FilenameUtils.separatorsToUnix(folder.getAbsolutePath());
    }
}
