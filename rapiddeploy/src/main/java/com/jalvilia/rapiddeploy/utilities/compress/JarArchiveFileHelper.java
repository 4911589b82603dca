package com.jalvilia.rapiddeploy.utilities.compress;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Jar archives: creating from files, adding files and reading entries.
 */
public final class JarArchiveFileHelper {

    /**
     * No instances; every method is static.
     */
    private JarArchiveFileHelper() {
    }

    /** Creates the jar from the files, entries named relative to the base folder. */
    public static void createNewJar(File jarFile, List<File> files, File baseDir) throws IOException {
        // The base folder is handed on in absolute form, whatever form the caller gave.
        GenericArchiveFileHelper.create(jarFile, GenericArchiveFileHelper.JAR, files, baseDir.getAbsoluteFile(), null, true);
    }

    /**
     * A relative path string resolves against the working directory when the other overload makes
     * it absolute.
     */
    public static void createNewJar(File jarFile, List<File> files, String baseDir) throws IOException {
        createNewJar(jarFile, files, new File(baseDir));
    }

    /** Adds the files (folders with their contents) under the path (null: the root) of the jar. */
    public static void addFilesToJar(File jarFile, List<File> files, String path) throws IOException {
        // The jar is both source and target, so it is rewritten in place.
        GenericArchiveFileHelper.addFiles(jarFile, jarFile, GenericArchiveFileHelper.JAR, files, path);
    }

    /** Writes a new jar holding the entries of the source jar and the files, at its root. */
    public static void addFilesToNewJar(File sourceJar, File targetJar, File[] files) throws IOException {
        // The source jar is only read. A null path puts the files at the root of the new jar.
        GenericArchiveFileHelper.addFiles(sourceJar, targetJar, GenericArchiveFileHelper.JAR, Arrays.asList(files), null);
    }

    /** The text of the entry, or null when the jar has no such entry. */
    public static String readJarEntry(File jarFile, String entryName) throws IOException {
        return GenericArchiveFileHelper.readEntry(jarFile, GenericArchiveFileHelper.JAR, entryName);
    }
}
