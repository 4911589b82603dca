package com.jalvilia.rapiddeploy.utilities.progress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Progress of the transfer of a file to a target (a plugin jar with its dependencies, the dictionary, the package...).
 */
public class FileTransferProgressMonitor extends ProgressMonitor {

    private final File file;
    private final List<File> dependencies;
    private final String type;

    public FileTransferProgressMonitor(File file, String type) {
        // A file sent on its own has no dependencies; the three-argument constructor turns the
        // null into an empty list.
        this(file, null, type);
    }

    public FileTransferProgressMonitor(File file, List<File> dependencies, String type) {
        this.file = file;
        // A null list becomes an empty one, so getDependencies never returns null and callers can
        // iterate without a check.
        this.dependencies = dependencies != null ? dependencies : new ArrayList<File>();
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public List<File> getDependencies() {
        return dependencies;
    }

    public String getType() {
        return type;
    }
}
