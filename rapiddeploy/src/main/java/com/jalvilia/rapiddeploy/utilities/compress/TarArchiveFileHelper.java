package com.jalvilia.rapiddeploy.utilities.compress;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

/**
 * Tar archives: creating from a folder, adding files and reading entries.
 */
public final class TarArchiveFileHelper {

    /**
     * No instances; every method is static.
     */
    private TarArchiveFileHelper() {
    }

    /** Creates the tar from the files of the base folder matching the Ant patterns. */
    public static void createNewTar(File tarFile, File baseDir, String includes, String excludes) throws IOException {
        // Unlike the jar helper, the base folder is passed as given, not made absolute.
        GenericArchiveFileHelper.create(tarFile, GenericArchiveFileHelper.TAR,
                Arrays.asList(FileServices.listFiles(baseDir, includes, excludes)), baseDir, null, true);
    }

    /** Adds the files (folders with their contents) under the path (null: the root) of the tar. */
    public static void addFilesToTar(File tarFile, List<File> files, String path) throws IOException {
        // The tar is both source and target, so it is rewritten in place.
        GenericArchiveFileHelper.addFiles(tarFile, tarFile, GenericArchiveFileHelper.TAR, files, path);
    }

    /** Writes a new tar holding the entries of the source tar and the files, at its root. */
    public static void addFilesToNewTar(File sourceTar, File targetTar, File[] files) throws IOException {
        // The source tar is only read. A null path puts the files at the root of the new tar.
        GenericArchiveFileHelper.addFiles(sourceTar, targetTar, GenericArchiveFileHelper.TAR, Arrays.asList(files), null);
    }

    /** The text of the entry, or null when the tar has no such entry. */
    public static String readTarEntry(File tarFile, String entryName) throws IOException {
        return GenericArchiveFileHelper.readEntry(tarFile, GenericArchiveFileHelper.TAR, entryName);
    }
}
