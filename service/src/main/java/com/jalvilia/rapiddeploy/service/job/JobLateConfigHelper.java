/*
 * Finds and fills in "late" configuration, meaning entries in a package's data-dictionary.xml that
 * have no value for a given deployment target. The loadLateProperties overloads read a dictionary
 * either from the job package's downloaded archive or from the project's own dictionary, and
 * return the entries whose value for the target is blank. validateLateProperties runs the
 * archive-based variant and reports false as soon as a returned property has a blank value.
 * createLateConfigPackage writes supplied values into an expanded copy of the dictionary and
 * builds a new archive of the same type from the original plus that dictionary. It then registers
 * the new archive as a package of the project. Target names come from
 * ProjectFilesHelper.constructTargetName of host name, environment name and application name.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfoList;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.dictionary.DataDictionaryService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.compress.JarArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.compress.TarArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobLateConfigHelper {
    /**
     * Appended to the name of every package built by createLateConfigPackage, so package "web"
     * becomes "web-<currentTimeMillis>_INJECTED".
     */
    public static final String SUFFIX_LATE_CFG = "_INJECTED";
    private static final Log log = LogFactory.getLog(JobLateConfigHelper.class);

    /**
     * Downloads jobPackage and applies lateProperties to its dictionary for the environment and
     * application target. It returns a new DeploymentPackage for the rewritten archive, which sits
     * in the handler's local repository root. The environment's host name and name are read to
     * build the target.
     */
    public static DeploymentPackage createLateConfigPackage(Project project, Environment environment, String applicationName, DeploymentPackage jobPackage, List<EnvironmentProperty> lateProperties) throws Exception {
        IPluginArtifact              repositoryHandler          = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
        boolean                      isLive                     = (environment != null) && environment.getEnvType().isLive();
        // For a live environment whose handler supports promotion, the handler is switched to its
        // promotion store before the download below.
        if (isLive && repositoryHandler.canPromoteArchive()) {
            repositoryHandler.setToPromotionStore();
        }

        File                  archiveFile                = new File(repositoryHandler.downloadArchive(jobPackage));
        // The millisecond timestamp keeps successive injected packages of the same source package
        // apart, because each call produces a new name.
        String                newArchiveFileAsString     = jobPackage.getPackagename() + "-" + System.currentTimeMillis() + SUFFIX_LATE_CFG;
        File                  newArchiveFile             = new File(repositoryHandler.getLocalRepositoryRoot() + File.separator + newArchiveFileAsString + "." + jobPackage.getArchiveType());

        // Clears any file already at the target path so the archive helpers below start from
        // nothing.
        if (newArchiveFile.exists()) {
            newArchiveFile.delete();
        }

        // The random UUID gives each call its own scratch directory, even when the same package is
        // processed more than once at a time.
        String                tempExpandedPackagePath    = OsUtils.getTmpDir() + UUID.randomUUID() + "_" + jobPackage.getPackagename();
        try {
            if (log.isDebugEnabled()) {
                log.debug("New Temp Expanded Package Path: " + tempExpandedPackagePath);
            }
            if (log.isDebugEnabled()) {
                log.debug("Creating New Temp Expanded Package Path: " + tempExpandedPackagePath);
            }
            FileServices.createDirectory(new File(tempExpandedPackagePath));
            if (log.isDebugEnabled()) {
                log.debug("Expanding Package on new Path: " + tempExpandedPackagePath);
            }
            // Expands the downloaded archive into the scratch directory, passing the dictionary's
            // entry name to FileServices.expandFile.
            FileServices.expandFile(archiveFile, new File(tempExpandedPackagePath), jobPackage.getArchiveType().toString(), "data-dictionary.xml", null);

            File dict = new File(FilenameUtils.separatorsToSystem(tempExpandedPackagePath + OsUtils.getFileSep() + "data-dictionary.xml"));
            String target                = ProjectFilesHelper.constructTargetName(environment.getHostname(), environment.getName(), applicationName);
            // Without an expanded dictionary, nothing is rewritten and no new archive is written,
            // but a package record pointing at newArchiveFile is still created and registered
            // below.
            if (dict.exists()) {
                DataDictionary dctionary                = ProjectFilesHelper.getDictionary(tempExpandedPackagePath);
                for (EnvironmentProperty newEnvironmentProperty : lateProperties) {
                    // Only keys that already exist in the dictionary are updated, and only for
                    // this target; properties with unknown keys are silently skipped.
                    DictionaryEntry entry  = dctionary.getEntry(newEnvironmentProperty.getKey());
                    if (entry != null) {
                        entry.setValue(newEnvironmentProperty.getValue(), target);
                    }
                }
                // Persists the edited entries before the dict file is copied into the new archive.
                dctionary.writeFile();
                // Each helper copies the original archive into newArchiveFile and adds the
                // rewritten dictionary. Any other archive type writes no new file.
                switch (jobPackage.getArchiveType()) {
                    case tar:
                        TarArchiveFileHelper.addFilesToNewTar(archiveFile, newArchiveFile, new File[] {dict});
                        break;
                    case jar:
                        JarArchiveFileHelper.addFilesToNewJar(archiveFile, newArchiveFile, new File[] {dict});
                        break;
                    case zip:
                        ZipArchiveFileHelper.addFilesToNewZip(archiveFile, newArchiveFile, new File[] {dict});
                        break;
                    default:
//                           do nothing                            
                }
            }
            
        } finally {
            // Runs on success and on failure, removing the scratch directory; the downloaded
            // archive itself is left in place.
            if (StringUtils.isNotBlank(tempExpandedPackagePath)) {
                File tempExpandedPackagePathFile = new File(tempExpandedPackagePath);
                if (tempExpandedPackagePathFile != null && tempExpandedPackagePathFile.exists()) {
                    FileServices.delete(tempExpandedPackagePathFile);
                    if (log.isDebugEnabled()) {
                        log.debug("Deleting New Temp Expanded Package Path: " + tempExpandedPackagePath);
                    }
                }
            }
        }

        // The record keeps the name without an extension and holds the absolute path of the new
        // archive. The project's package list is saved only when setPackageInfo reports a change.
        DeploymentPackage newJobPackage = new DeploymentPackage();
        newJobPackage.setPackagename(newArchiveFileAsString);
        newJobPackage.setArchiveType(jobPackage.getArchiveType());
        newJobPackage.setPackageFile(newArchiveFile.getAbsolutePath());
        PackageInfoList packageInfoList = ProjectFilesHelper.getPackagesInfo(project);
        if (packageInfoList.setPackageInfo(newJobPackage, project.getName())) {
            ProjectFilesHelper.updatePackagesInfoList(project, packageInfoList);
        }

        return newJobPackage;
    }
    
    /**
     * Builds the target name from the environment's host and name plus the application, then
     * delegates to the archive-based overload.
     */
    public static List<EnvironmentProperty> loadLateProperties(Project project, Environment environment, String applicationName, DeploymentPackage jobPackage) throws IOException {
        String target                = ProjectFilesHelper.constructTargetName(environment.getHostname(), environment.getName(), applicationName);
        return loadLateProperties(project, target, jobPackage);
    }
    
    /**
     * Reads data-dictionary.xml straight out of the downloaded archive without expanding it. The
     * result is an empty list when the project or package is null, when no repository handler is
     * found, when the archive type is not tar, jar or zip, or when the dictionary entry is blank.
     */
    public static List<EnvironmentProperty> loadLateProperties(Project project, String targetName, DeploymentPackage jobPackage) throws IOException {

        if (log.isDebugEnabled()) {
            log.debug("loadLateDeploymentProperties");
        }

        List<EnvironmentProperty>     lateProperties     = new ArrayList<>();

        if (jobPackage == null || project == null) {
            return lateProperties;
        }

        IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
        if (repositoryHandler != null) {
            String                fullyQualifiedPackageName  = repositoryHandler.downloadArchive(jobPackage);
            String                contents                   = null;
            switch (jobPackage.getArchiveType()) {
                case tar:
                    contents = TarArchiveFileHelper.readTarEntry(new File(fullyQualifiedPackageName), "data-dictionary.xml");
                    break;
                case jar:
                    contents = JarArchiveFileHelper.readJarEntry(new File(fullyQualifiedPackageName), "data-dictionary.xml");
                    break;
                case zip:
                    contents = ZipArchiveFileHelper.readZipEntry(new File(fullyQualifiedPackageName), "data-dictionary.xml");
                    break;
                default:
                    //do nothing
            }

            if (StringUtils.isNotBlank(contents)) {
                DataDictionary               dictionary             = ProjectFilesHelper.getDictionary(contents.getBytes());
                // An entry counts as late when it has no non-blank value for targetName. For
                // example, an entry with a value only for target A is returned when B is asked
                // for.
                for (DictionaryEntry entry  : dictionary.getEntries()) {
                    String value   = entry.getValue(targetName);
                    if (StringUtils.isBlank(value)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Dictionary data for late configuration: " + entry.getKey());
                        }
                        lateProperties.add(entry.toProperty(targetName));
                    }
                }
            }
        }
        return lateProperties;
    }
    
    /**
     * Uses the project's own dictionary instead of a package archive, under the same blank-value
     * rule as the archive-based overload.
     */
    public static List<EnvironmentProperty> loadLateProperties(Project project, String targetName) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("loadLateDeploymentProperties");
        }
        List<EnvironmentProperty>     lateProperties     = new ArrayList<>();
        DataDictionary                dictionary         = ProjectFilesHelper.getDictionaryQuietly(project);
        // Receives the entry list before the scan, so whatever discoverResourceEntries does to
        // those entries shows up in the loop below.
        getDataDictionaryService().discoverResourceEntries(project, dictionary.getEntries());
        for (DictionaryEntry entry  : dictionary.getEntries()) {
            String value   = entry.getValue(targetName);
            if (StringUtils.isBlank(value)) {
                if (log.isDebugEnabled()) {
                    log.debug("Dictionary data for late configuration: " + entry.getKey());
                }
                lateProperties.add(entry.toProperty(targetName));
            }
        }

        return lateProperties;
    }

    /**
     * Returns true when there are no late properties or all of them have values, and false at the
     * first blank value. Null elements are skipped.
     */
    public static boolean validateLateProperties(Project project, Environment environment, String applicationName, DeploymentPackage jobPackage) throws IOException {

        if (log.isDebugEnabled()) {
            log.debug("validateLateDeploymentProperties");
        }
        List<EnvironmentProperty> lateProperties = loadLateProperties(project, environment, applicationName, jobPackage);
        if (lateProperties != null && !lateProperties.isEmpty()) {
            for (EnvironmentProperty environmentProperty : lateProperties) {
                if (environmentProperty != null && StringUtils.isBlank(environmentProperty.getValue())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Looks up the service bean by name in the application context on every call.
     */
    private static DataDictionaryService getDataDictionaryService() {
        return AppContext.get().getBean("dataDictionaryService",DataDictionaryService.class);
    }
}
