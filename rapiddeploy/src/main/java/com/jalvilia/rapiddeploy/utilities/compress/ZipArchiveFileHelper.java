package com.jalvilia.rapiddeploy.utilities.compress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveInputStream;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

/**
 * Zip archives: packing folders, adding files, reading entries and unpacking.
 */
public final class ZipArchiveFileHelper {

    /**
     * No instances; every method is static.
     */
    private ZipArchiveFileHelper() {
    }

    /**
     * Zips the folder contents into the zip file; entries start with the folder name if includeBaseFolder,
     * and empty folders are kept if includeEmptyFolders.
     */
    public static void zipFolder(String folder, String zipFile, boolean includeBaseFolder, boolean includeEmptyFolders)
            throws IOException {
        // The new file stream passes to the overload below, which is documented to close it.
        zipFolder(folder, new FileOutputStream(zipFile), includeBaseFolder, includeEmptyFolders);
    }

    /** As {@link #zipFolder(String, String, boolean, boolean)}, into the stream, which is closed. */
    public static void zipFolder(String folder, OutputStream out, boolean includeBaseFolder, boolean includeEmptyFolders)
            throws IOException {
        // The folder is made absolute so that getParentFile below finds a parent. new
        // File("dist").getParentFile() is null, but for /work/dist it is /work.
        File folderFile = new File(folder).getAbsoluteFile();
        List<File> files = new ArrayList<>();
        if (includeBaseFolder) {
            files.add(folderFile);
        }
        // && binds tighter than ||, so plain files are always added. A folder is added only when
        // empty folders are wanted and it is empty; a non-empty folder reaches the zip through the
        // files inside it.
        for (File file : FileServices.listFiles(folderFile, null, null)) {
            if (!file.isDirectory() || includeEmptyFolders && isEmpty(file)) {
                files.add(file);
            }
        }
        File base = includeBaseFolder && folderFile.getParentFile() != null ? folderFile.getParentFile() : folderFile;
        GenericArchiveFileHelper.create(out, GenericArchiveFileHelper.ZIP, files, base, null, false);
    }

    /**
     * A folder that cannot be listed (list() gives null) counts as empty.
     */
    private static boolean isEmpty(File directory) {
        String[] children = directory.list();
        return children == null || children.length == 0;
    }

    /** Adds the files (folders with their contents) under the path (null: the root) of the zip. */
    public static void addFilesToZip(File zipFile, List<File> files, String path) throws IOException {
        GenericArchiveFileHelper.addFiles(zipFile, zipFile, GenericArchiveFileHelper.ZIP, files, path);
    }

    /**
     * The files go to the root of the zip, which is rewritten in place.
     */
    public static void addFilesToExistingZip(File zipFile, File[] files) throws IOException {
        addFilesToZip(zipFile, Arrays.asList(files), null);
    }

    /** Writes a new zip holding the entries of the source zip and the files, at its root. */
    public static void addFilesToNewZip(File sourceZip, File targetZip, File[] files) throws IOException {
        // The source zip is only read.
        GenericArchiveFileHelper.addFiles(sourceZip, targetZip, GenericArchiveFileHelper.ZIP, Arrays.asList(files), null);
    }

    /** The text of the entry, or null when the zip has no such entry. */
    public static String readZipEntry(File zipFile, String entryName) throws IOException {
        return GenericArchiveFileHelper.readEntry(zipFile, GenericArchiveFileHelper.ZIP, entryName);
    }

    /** The content of the entry, or null when there is no such entry; the zip stream is closed. */
    public static InputStream readEntryFromZipFile(InputStream zipStream, String entryName) throws IOException {
        // The entry is copied into memory before the archive stream closes, so the returned stream
        // stays readable after this method returns.
        try (ArchiveInputStream<?> in = GenericArchiveFileHelper.openInput(zipStream, GenericArchiveFileHelper.ZIP)) {
            byte[] content = GenericArchiveFileHelper.readArchiveEntry(in, entryName);
            return content == null ? null : new ByteArrayInputStream(content);
        }
    }

    public static void unZipFile(String zipFile, String directory) throws IOException {
        // The file stream opened here is closed by the overload it is passed to.
        unZipFile(new FileInputStream(zipFile), directory);
    }

    /** Unpacks the zip stream into the directory, then closes the stream. */
    public static void unZipFile(InputStream zipStream, String directory) throws IOException {
        unZipFile(zipStream, directory, true);
    }

    /** As above; without overwrite, files already there are kept and the answer is false. */
    public static boolean unZipFile(InputStream zipStream, String directory, boolean overwrite) throws IOException {
        // The caller's stream is closed here even when extraction fails.
        try (InputStream in = zipStream) {
            return GenericArchiveFileHelper.extract(in, GenericArchiveFileHelper.ZIP, new File(directory), null, null, overwrite);
        }
    }
}
