/*
 * Gives source-control plugins a shared way to build and fill a project's working directory,
 * wrapping each change in a startCmOperation ... completeCmOperation bracket around makeDirectory,
 * createFile, checkout and checkin hooks. createDirectories lays out the project root and optional
 * log directory, and createDefaultProjectFiles seeds the log4j, orchestration, data dictionary and
 * packages-info files, skipping any file that already exists. copyProject gets another project's
 * handler from CmHandlerFactory, lists its files relative to its root and copies those missing
 * here. The manual update, commit and resynchronise operations, project copying and project file
 * deletion are all off by default.
 */
package com.jalvilia.rapiddeploy.service.cm;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.XMLUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XmlFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCmHandler<T> extends AbstractPluginHandler<T> implements IPluginScm {

    private static final long serialVersionUID = -710792167430571835L;
    private static final Log log = LogFactory.getLog(AbstractCmHandler.class);
    /**
     * Passed as the comment to every CM hook call in this class, including those made during
     * copyProject.
     */
    protected static final String DEFAULT_CM_COMMENT = "RapidDeploy";

    /**
     * Each init overload shown here rejects its call; CmHandlerFactory sets up a CM handler with
     * init(project) instead.
     */
    public void init(Environment environment) {
        throw new RuntimeException("Cannot specify an environment for CM plugins");
    }

    @Override
    public void init() {
        throw new RuntimeException("Cannot specify nothing for CM plugins");
    }

    public void init(Project project, Environment environment) {
        throw new RuntimeException("Cannot specify a project and environment for CM plugins");
    }

    @Override
    public void init(Server server) {
        throw new RuntimeException("Cannot specify a server for CM plugins");
    }

    @Override
    public void init(Resource resource) {
        throw new RuntimeException("Cannot specify a resource for CM plugins");
    }

    /**
     * While this stays false, copyProject returns at once without touching anything.
     */
    @Override
    public boolean canCopyProject() {
        // Return true to allow copyProject to be called
        return false;
    }

    @Override
    public void copyProject(Project sourceProject, boolean createDirectoriesAndFiles,
            String comment) throws RapidDeployException {

        if (!canCopyProject()) {
            return;
        }

        if (!createDirectoriesAndFiles) {
            return;
        }

        // The factory resolves the source project's handler, initialising and caching it on that
        // project if needed.
        IPluginScm sourceScmHandler = CmHandlerFactory.getCmType(sourceProject);

        // Copying depends on the source's listSources and its private getSourceStream, so a source
        // handler of any other type is ignored without error.
        if (!(sourceScmHandler instanceof AbstractCmHandler<?>)) {
            return;
        }

        AbstractCmHandler<?> sourceCmHandler = (AbstractCmHandler<?>) sourceScmHandler;
        // createDirectories runs its own start/complete pair on the root before the copy's bracket
        // begins.
        createDirectories();

        File projectRoot = new File(FilenameUtils.separatorsToUnix(getRoot()));

        try {
            startCmOperation(projectRoot, DEFAULT_CM_COMMENT);
            // Each name is relative to the source root, e.g. "conf/app.xml" is copied to <this
            // root>/conf/app.xml unless that file already exists here.
            for (String sourceName : sourceCmHandler.listSources()) {
                addSourceFile(sourceName, sourceCmHandler);
            }
            completeCmOperation(projectRoot, DEFAULT_CM_COMMENT);
        } catch (Exception e) {
            // RapidDeployException passes through unchanged and anything else is wrapped; on
            // failure completeCmOperation is not reached.
            if (e instanceof RapidDeployException) {
                throw (RapidDeployException) e;
            }
            throw new RapidDeployException(e);
        }
    }

    @Override
    public boolean canManuallyUpdateFromScm() {
        // Return true to allow updateFromScm to be called
        return false;
    }

    /**
     * With the default false flag this returns silently, which lets listSources call it
     * unconditionally; it throws only when a subclass enables the flag without overriding this
     * method.
     */
    @Override
    public void updateFromScm() throws RapidDeployException {
        if (canManuallyUpdateFromScm()) {
            throw new RapidDeployException("This feature [updateFromScm] is not yet implemented in " + "the plugin: " + getPluginName() + ".");
        }
    }

    @Override
    public boolean canManuallyCommitToScm() {
        // Return true to allow commitToScm to be called
        return false;
    }

    @Override
    public void commitToScm() throws RapidDeployException {
        // Same pattern as updateFromScm: silent when disabled, throws when enabled but not
        // overridden.
        if (canManuallyCommitToScm()) {
            throw new RapidDeployException("This feature [commitToScm] is not yet implemented in the" + " plugin: " + getPluginName() + ".");
        }
    }

    @Override
    public boolean canManuallyResynchronise() {
        // Return true to allow resynchronise to be called
        return false;
    }

    @Override
    public void resynchronise() throws RapidDeployException {
        // Same pattern as updateFromScm: silent when disabled, throws when enabled but not
        // overridden.
        if (canManuallyResynchronise()) {
            throw new RapidDeployException("This feature [resynchronise] is not yet implemented in the"
                + " plugin: " + getPluginName() + ".");
        }
    }

    @Override
    public void createDirectories() throws RapidDeployException {

        try {

            Project project = getProject();

            File projectRoot = new File(FilenameUtils.separatorsToUnix(getRoot()));

            // Both directories are created inside one CM bracket opened on the project root; the
            // log directory is skipped when blank.
            startCmOperation(projectRoot, DEFAULT_CM_COMMENT);
            createNewDirectory(getRoot());
            if (StringUtils.isNotBlank(project.getLogDirectory())) {
                createNewDirectory(project.getLogDirectory());
            }
            completeCmOperation(projectRoot, DEFAULT_CM_COMMENT);
        } catch (Exception e) {
            if (e instanceof RapidDeployException) {
                throw (RapidDeployException) e;
            }
            log.error("Directory Creation failed for plugin", e);
            throw new RapidDeployException("Directory Creation failed for plugin", e);
        }

    }

    /**
     * Does nothing when the path already exists; otherwise the makeDirectory hook must return
     * true.
     */
    protected void createNewDirectory(String dirName) throws RapidDeployException {
        File directory = new File(dirName);

        if (!directory.exists()) {
            try {
                // The exception thrown for a false result is caught by the catch below, so callers
                // always receive the "SCM Error" wrapper.
                if (!makeDirectory(directory, DEFAULT_CM_COMMENT)) {
                    log.error("The directory: " + FilenameUtils.separatorsToUnix(directory.getAbsolutePath()) + " could not be created.");
                    throw new RapidDeployException("The directory: " + FilenameUtils.separatorsToUnix(directory.getAbsolutePath())
                        + " could not be created.");
                }
            } catch (Exception e) {
                log.error("SCM Error: The directory: " + FilenameUtils.separatorsToUnix(directory.getAbsolutePath())
                    + " could not be created.", e);
                throw new RapidDeployException("SCM Error: The directory: " + FilenameUtils.separatorsToUnix(directory.getAbsolutePath())
                    + " could not be created.", e);
            }
        }
    }

    /**
     * Files are created in this order; RapidDeployException is unchecked, so the first failure
     * stops the remaining files from being created.
     */
    @Override
    public void createDefaultProjectFiles() throws RapidDeployException {

        Project project = getProject();

        createLog4JFile(project);
        createOrchestrationFile(project);
        createDataDictionaryFile(project);
        createNewPackageInfoFile(project);
    }

    /**
     * Without an orchestration object the file is copied from the classpath resource named by the
     * project's orchestration file name; otherwise it is generated from the batch definition and
     * reformatted inside a CM bracket.
     */
    private void createOrchestrationFile(Project project) {

        File orchestrationFile = new File(FilenameUtils.separatorsToUnix(ProjectFilesHelper.getOrchestrationFilePath(project)));

        if (!orchestrationFile.exists()) {
            InputStream orchestrationStream = null;
            try {
                // open it up from the local resource
                if (project.getOrchestration() == null) {
                    orchestrationStream = this.getClass().getClassLoader().getResourceAsStream(project.getOrchestrationFileName());

                    if (log.isDebugEnabled()) {
                        log.debug("Orchestration Resource Stream: " + project.getOrchestrationFileName());
                    }

                    createNewFileFromInputStream(orchestrationStream, orchestrationFile);
                } else {
                    startCmOperation(orchestrationFile, DEFAULT_CM_COMMENT);
                    createFile(orchestrationFile, DEFAULT_CM_COMMENT);
                    checkout(orchestrationFile, DEFAULT_CM_COMMENT);
                    project.getOrchestration().getBatchDefinition().generateFile(orchestrationFile);
                    // The returned Message is discarded here, and formatXmlFile reports an
                    // IOException as a WARNING message instead of throwing, so a formatting
                    // failure does not stop checkin.
                    formatXmlFile(orchestrationFile);
                    checkin(orchestrationFile, DEFAULT_CM_COMMENT);
                    completeCmOperation(orchestrationFile, DEFAULT_CM_COMMENT);
                }
            } catch (Exception e) {
                log.error("Orchestration file creation failed: " + ExceptionHelper.stack2string(e));
                throw new RapidDeployException("Orchestration file creation failed.", e);
            } finally {
                // Both branches reach this; closeQuietly accepts the null stream left by the
                // generated branch.
                IOUtils.closeQuietly(orchestrationStream);
            }
        } else {
            log.info("Project orchestration file already exists, not creating a new version.");
        }
    }

    private void createDataDictionaryFile(Project project) {

        File dictionaryFile = ProjectFilesHelper.getDictionaryFile(project);

        if (!dictionaryFile.exists()) {
            try {
                // ProjectFilesHelper writes the dictionary content between the checkout and
                // checkin hooks.
                startCmOperation(dictionaryFile, DEFAULT_CM_COMMENT);
                checkout(dictionaryFile, DEFAULT_CM_COMMENT);
                ProjectFilesHelper.createNewDataDictionary(project);
                checkin(dictionaryFile, DEFAULT_CM_COMMENT);
                completeCmOperation(dictionaryFile, DEFAULT_CM_COMMENT);
            } catch (Exception e) {
                log.error("Data Dictionary file creation failed: " + ExceptionHelper.stack2string(e));
                throw new RapidDeployException("Data Dictionary file creation failed.", e);
            }
        } else {
            log.info("Project Data Dictionary file already exists, not creating a new version.");
        }
    }

    private void createNewPackageInfoFile(Project project) {
        File packageInfoListFile = ProjectFilesHelper.getPackagesInfoFile(project);

        if (!packageInfoListFile.exists()) {
            try {
                // ProjectFilesHelper writes the packages-info content between the checkout and
                // checkin hooks.
                startCmOperation(packageInfoListFile, DEFAULT_CM_COMMENT);
                checkout(packageInfoListFile, DEFAULT_CM_COMMENT);
                ProjectFilesHelper.createNewPackagesInfo(project);
                checkin(packageInfoListFile, DEFAULT_CM_COMMENT);
                completeCmOperation(packageInfoListFile, DEFAULT_CM_COMMENT);
            } catch (Exception e) {
                log.error("Packages Info  file creation failed: " + ExceptionHelper.stack2string(e));
                throw new RapidDeployException("Packages Info file creation failed.", e);
            }
        } else {
            log.info("Project Packages Info file already exists, not creating a new version.");
        }
    }

    /**
     * Reads the file in the platform default charset, converts it with XMLUtils, pretty-prints it
     * and writes it back in place with the same charset.
     */
    private Message formatXmlFile(File orchestrationFile) throws Exception {
        String unformattedXml;
        try {
            unformattedXml = org.apache.commons.io.FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset());
            unformattedXml = XMLUtils.convert(unformattedXml);
            org.apache.commons.io.FileUtils.writeStringToFile(orchestrationFile, XmlFormatter.format(unformattedXml),
                Charset.defaultCharset());
            return new Message(Severity.INFO, "Save Orchestration File", "Successfully saved orchestration file: "
                + FilenameUtils.separatorsToUnix(orchestrationFile.getAbsolutePath()));
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
            return new Message(Severity.WARNING, "Save Orchestration File", "Failed to save orchestration file: "
                + FilenameUtils.separatorsToUnix(orchestrationFile.getAbsolutePath()), ex);
        }
    }

    private void createLog4JFile(Project project) {
        File log4JFile = new File(ProjectFilesHelper.getLog4JFilePath(project));

        if (!log4JFile.exists()) {
            // The log4j file is always copied from this fixed classpath resource, not from project
            // data.
            InputStream log4jStream = this.getClass().getClassLoader().getResourceAsStream("default.project.log4j.properties");

            if (log.isDebugEnabled()) {
                log.debug("Log4j Stream: " + log4jStream.toString());
            }

            try {
                createNewFileFromInputStream(log4jStream, log4JFile);
            } catch (Exception e) {
                log.error("Log4JFile creation failed: " + ExceptionHelper.stack2string(e));
                throw new RapidDeployException("Log4JFile creation failed.", e);
            } finally {
                IOUtils.closeQuietly(log4jStream);
            }
        } else {
            log.info("Project Log4J file already exists, not creating a new version.");
        }
    }

    /**
     * Copies a stream into a new file through the CM hooks, closing the stream on every path.
     */
    private void createNewFileFromInputStream(InputStream inputStream, File file) throws IOException, Exception {
        if (log.isDebugEnabled()) {
            log.debug("createNewFileFromInputStream");
        }
        try {
            // Checked before startCmOperation, so an existing file opens no bracket that would
            // need completing.
            if (file.exists()) {
                return;
            }
            startCmOperation(file, DEFAULT_CM_COMMENT);

            if (!file.getParentFile().exists()) {
                // A missing parent is created through createNewDirectory, and so through the
                // makeDirectory hook.
                createNewDirectory(FilenameUtils.separatorsToUnix(file.getParent()));
            }
            // Re-checked after the start hook and parent creation; if the file exists by now, only
            // completeCmOperation runs.
            if (!file.exists()) {
                createFile(file, DEFAULT_CM_COMMENT);
                checkout(file, DEFAULT_CM_COMMENT);
                FileServices.copy(inputStream, file, true);
                checkin(file, DEFAULT_CM_COMMENT);
            }

            completeCmOperation(file, DEFAULT_CM_COMMENT);

        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Walks the working directory, excluding the plugin's meta files, and returns forward-slash
     * paths of files relative to the root. For example, <root>/scripts/run.sh gives
     * "scripts/run.sh" and directories are dropped.
     */
    @Override
    public Collection<String> listSources() throws RapidDeployException {
        try {
            List<String> sourceList = new ArrayList<>();

            updateFromScm();

            File wcFile = new File(getRoot());

            for (File sourceFile : FileServices.listFiles(wcFile, null, getMetaFilesSetExcludes())) {

                // Only a root-level packages-info.xml is skipped, since the whole relative path is
                // compared; "sub/packages-info.xml" is still listed.
                if (!StringUtils.equals(org.apache.tools.ant.util.FileUtils.getRelativePath(wcFile, sourceFile), "packages-info.xml")) {
                    if (!sourceFile.isDirectory()) {
                        sourceList.add(FilenameUtils.separatorsToUnix(org.apache.tools.ant.util.FileUtils.getRelativePath(wcFile, sourceFile)));
                    }
                }
            }
            return sourceList;
        } catch (Exception e) {
            if (e instanceof RapidDeployException) {
                throw (RapidDeployException) e;
            }
            throw new RapidDeployException(e);
        }
    }

    /**
     * Opens a file under this handler's root and leaves closing it to the caller; copyProject
     * calls this on the source project's handler, which Java allows because both objects share
     * this class.
     */
    private InputStream getSourceStream(String sourceName) throws RapidDeployException {
        try {
            return new FileInputStream(getRoot() + File.separator + sourceName);
        } catch (Exception e) {
            if (e instanceof RapidDeployException) {
                throw (RapidDeployException) e;
            }
            throw new RapidDeployException(e);
        }
    }

    /**
     * Copies one file from the source handler only if it is missing here, so files that already
     * exist are kept as they are.
     */
    private void addSourceFile(String sourceName, AbstractCmHandler<?> sourceCmHandler) throws RapidDeployException {

        InputStream sourceStream = null;
        File sourceFile = new File(getRoot() + File.separator + sourceName);

        if (log.isDebugEnabled()) {
            log.debug("Adding Source: " + sourceName);
        }
        try {
            if (!sourceFile.exists()) {

                if (sourceFile.getParentFile() != null) {
                    if (!sourceFile.getParentFile().exists()) {
                        // Parent directories are made with plain mkdirs, and the write below has
                        // no checkout or checkin, so copyProject's single start/complete pair is
                        // the only CM bracket around it.
                        sourceFile.getParentFile().mkdirs();
                    }
                }
                sourceStream = sourceCmHandler.getSourceStream(sourceName);
                try {
                    FileServices.writeStreamToFile(sourceFile, sourceStream);
                } finally {
                    IOUtils.closeQuietly(sourceStream);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e instanceof RapidDeployException) {
                throw (RapidDeployException) e;
            }
            throw new RapidDeployException(e);
        }
    }

    @Override
    public boolean canDeleteProjectFiles() {
        return false;
    }

    /**
     * Does nothing and reports false, matching canDeleteProjectFiles.
     */
    @Override
    public boolean deleteProjectFiles() {
        // Function not implemented in the default CM handler.
        return false;
    }
}
