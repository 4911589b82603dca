package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the given suffix (e.g. ".jar"), ignoring case.
 */
public class FileListFilter implements FileFilter {

    private final String suffix;

    public FileListFilter(String suffix) {
        // Lowercased once so accept only lowercases the name. A null suffix throws
        // NullPointerException. Directories are never accepted.
        this.suffix = suffix.toLowerCase();
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(suffix);
    }
}
