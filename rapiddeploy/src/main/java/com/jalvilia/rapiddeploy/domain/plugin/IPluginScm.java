/*
 * Contract for source control plugins working on a project's files. Per-file operations take a
 * comment and may throw any Exception, while most project-wide ones throw RapidDeployException.
 * Each optional project-wide action, such as copying, manual update, commit, resynchronising or
 * deleting files, has a boolean can... query beside it.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.Collection;

/**
 * A source control plugin: keeps the files of a project.
 */
public interface IPluginScm extends IPluginFunction {

    String getRoot();

    String getMetaFilesSetExcludes();

    String getRevisionNumber() throws Exception;

    void createDirectories() throws RapidDeployException;

    void createDefaultProjectFiles() throws RapidDeployException;

    Collection<String> listSources() throws RapidDeployException;

    void startCmOperation(File file, String comment) throws Exception;

    void completeCmOperation(File file, String comment) throws Exception;

    void checkout(File file, String comment) throws Exception;

    void checkin(File file, String comment) throws Exception;

    void createFile(File file, String comment) throws Exception;

    /**
     * Unlike the other per-file calls, this one returns a boolean.
     */
    boolean makeDirectory(File directory, String comment) throws Exception;

    void updateLocalCopy(File file, String comment) throws Exception;

    boolean canCopyProject();

    void copyProject(Project sourceProject, boolean createDirectoriesAndFiles, String comment) throws RapidDeployException;

    boolean canManuallyUpdateFromScm();

    void updateFromScm() throws RapidDeployException;

    boolean canManuallyCommitToScm();

    void commitToScm() throws RapidDeployException;

    boolean canManuallyResynchronise();

    void resynchronise() throws RapidDeployException;

    boolean canDeleteProjectFiles();

    /**
     * Declares no exception and reports the outcome as a boolean.
     */
    boolean deleteProjectFiles();
}
