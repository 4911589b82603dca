/*
 * Contract for artifact plugins that build, list, fetch, promote and delete a project's deployment
 * packages, with a local repository beside a promotion store. Promotion and deleting all project
 * archives each come with a boolean can... query beside them.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * An artifact repository plugin: stores the deployment packages of a project.
 */
public interface IPluginArtifact extends IPluginFunction {

    void mkDirs();

    String getArchiveIdentifier();

    String getLocalRepositoryRoot();

    String getLocalPromotionStore();

    void setToPromotionStore();

    /**
     * Builds the archive from the package, user, resources and files and returns it; progress goes
     * to the given commons-logging Log, which a RapidDeployLog can be, and failures surface as
     * RapidDeployBusinessException.
     */
    File createArchive(DeploymentPackage deploymentPackage, UserDetail user, Set<Resource> resources,
            List<File> selectedFiles, String path, Collection<String> sourceFiles, Log log)
            throws RapidDeployBusinessException;

    List<DeploymentPackage> listDeploymentPackages(boolean fromPromotionStore);

    String downloadArchive(DeploymentPackage deploymentPackage);

    String getDeploymentPackagePath(DeploymentPackage deploymentPackage, boolean inPromotionStore);

    boolean canPromoteArchive();

    void promoteArchive(DeploymentPackage deploymentPackage);

    boolean deleteArchive(DeploymentPackage deploymentPackage);

    boolean canDeleteProjectArchives();

    boolean deleteProjectArchives();
}
