/*
 * STAND-IN for a real SCM plugin (see README.md, "Stand-ins (stubs/)").
 * A real SCM plugin keeps a project's files in Subversion, Git or the like and works on a checked-out copy;
 * no such plugin can be had here. This one keeps the files of each project in a plain folder of this machine,
 * <rootDirectory>/<project name> (by default under the home folder), where they are created, read and written
 * for real. There is no version control: checkout, checkin, update, start and complete work on that local
 * copy only and keep no history, and the revision number is the latest modification time of the files.
 */
package com.jalvilia.rapiddeploy.plugins.scm.local;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.cm.AbstractCmHandler;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Local SCM stand-in: the project files live in a local folder, without version control.
 */
public class LocalScmHandler extends AbstractCmHandler<LocalScmData> {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(LocalScmHandler.class);

    public static final String PLUGIN_NAME = "Local SCM (v1.0.0)";

    private LocalScmData data;

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.scm;
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    @Override
    public void init(Project project) {
        data = init(project, LocalScmData.class);
    }

    /**
     * @return the folder of the project's files
     */
    @Override
    public String getRoot() {
        File root = new File(OsUtils.replaceEnvironmentVariables(data.getRootDirectory()), getProject().getName());
        return FilenameUtils.separatorsToUnix(root.getAbsolutePath());
    }

    /**
     * @return none: a local folder holds no SCM meta files
     */
    @Override
    public String getMetaFilesSetExcludes() {
        return "";
    }

    /**
     * @return the latest modification time (milliseconds) of the project's files, 0 when there are none
     */
    @Override
    public String getRevisionNumber() {
        long latest = 0;
        File root = new File(getRoot());
        if (root.isDirectory()) {
            for (File file : FileUtils.listFilesAndDirs(root, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
                latest = Math.max(latest, file.lastModified());
            }
        }
        return String.valueOf(latest);
    }

    @Override
    public void startCmOperation(File file, String comment) {
        log.debug("Start (local copy, no SCM): " + file);
    }

    @Override
    public void completeCmOperation(File file, String comment) {
        log.debug("Complete (local copy, no SCM): " + file);
    }

    /** The local copy is the only copy: an existing file is made writable. */
    @Override
    public void checkout(File file, String comment) {
        if (file != null && file.exists() && !file.canWrite() && !file.setWritable(true)) {
            log.warn("Could not make writable: " + file);
        }
    }

    /** Nothing to record: the file written in the folder is the new content. */
    @Override
    public void checkin(File file, String comment) {
        log.debug("Checkin (local copy, no SCM): " + file);
    }

    @Override
    public void createFile(File file, String comment) throws IOException {
        FileUtils.touch(file);
    }

    @Override
    public boolean makeDirectory(File directory, String comment) {
        return directory.mkdirs() || directory.isDirectory();
    }

    /** The local copy is the only copy: nothing to update it from. */
    @Override
    public void updateLocalCopy(File file, String comment) {
        log.debug("Update (local copy, no SCM): " + (file != null ? file : getRoot()));
    }

    /** The default SCM: an imported project's files are restored into its folder, not fetched from an SCM. */
    @Override
    public boolean isDefaultSelected() {
        return true;
    }

    @Override
    public boolean canCopyProject() {
        return true;
    }

    @Override
    public boolean canDeleteProjectFiles() {
        return true;
    }

    @Override
    public boolean deleteProjectFiles() {
        File root = new File(getRoot());
        FileUtils.deleteQuietly(root);
        return !root.exists();
    }
}
