package com.jalvilia.rapiddeploy.utilities.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.Manifest;

import com.jalvilia.rapiddeploy.utilities.compress.GenericArchiveFileHelper;

/**
 * File operations of the server: reading, writing, copying, listing, deleting and (un)packing files.
 * Text is read and written in the platform charset.
 */
public final class FileServices {

    private static final Log log = LogFactory.getLog(FileServices.class);

    private FileServices() {
    }

    /** The text of the file; a read failure is an UncheckedIOException. */
    public static String readFileAsString(File file) {
        try {
            // Read failures become unchecked, so contains also throws UncheckedIOException despite
            // declaring IOException.
            return FileUtils.readFileToString(file, Charset.defaultCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ArrayList<String> readFile(String path) throws IOException {
        return new ArrayList<>(FileUtils.readLines(new File(path), Charset.defaultCharset()));
    }

    public static boolean contains(File file, String text) throws IOException {
        return readFileAsString(file).contains(text);
    }

    /** Creates (or replaces) the file with the given contents, creating its parent directories. */
    public static void createFile(File file, String contents) throws IOException {
        FileUtils.writeStringToFile(file, contents, Charset.defaultCharset());
    }

    /** Creates an empty file (and its parent directories) and sets its permissions. */
    public static void createFile(File file, boolean readable, boolean writable, boolean executable, boolean ownerOnly)
            throws IOException {
        // touch creates parent directories and leaves the contents of an existing file as they
        // are.
        FileUtils.touch(file);
        // Each permission applies to the owner only when ownerOnly, otherwise to everybody. The
        // boolean results are not checked.
        file.setReadable(readable, ownerOnly);
        file.setWritable(writable, ownerOnly);
        file.setExecutable(executable, ownerOnly);
    }

    public static void setContents(File file, String contents) throws IOException {
        // Replaces the whole contents, as createFile does.
        createFile(file, contents);
    }

    public static void addContents(File file, String contents) throws IOException {
        // Appends, creating the file and its parents when missing.
        FileUtils.writeStringToFile(file, contents, Charset.defaultCharset(), true);
    }

    public static void writeToFile(ArrayList<String> lines, File file) throws IOException {
        // Each line, the last included, ends with the platform line separator.
        FileUtils.writeLines(file, Charset.defaultCharset().name(), lines);
    }

    /** Writes the stream to the file, then closes the stream. */
    public static void writeStreamToFile(File file, InputStream in) throws IOException {
        // The stream is closed and parent directories are created.
        FileUtils.copyInputStreamToFile(in, file);
    }

    /** Copies the stream into the file, then closes the stream; an existing file is replaced only if overwrite. */
    public static void copy(InputStream in, File file, boolean overwrite) throws IOException {
        try {
            // The stream is closed in finally, even when the file already exists and nothing is
            // copied.
            if (file.exists() && !overwrite) {
                throw new IOException("File [" + file.getAbsolutePath() + "] already exists.");
            }
            FileUtils.copyInputStreamToFile(in, file);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /** Copies a file or a directory tree. */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            FileUtils.copyDirectory(source, target);
        } else {
            FileUtils.copyFile(source, target);
        }
    }

    /** Keeps a copy of the file beside it, named file.yyyyMMddHHmmssSSS.bak. */
    public static File backup(File file) throws IOException {
        // The timestamp has millisecond precision; two backups within one millisecond share a name
        // and the second replaces the first.
        File backupFile = new File(file.getAbsolutePath() + "." + createDateForFileName() + ".bak");
        // A directory is backed up as a whole tree.
        copy(file, backupFile);
        log.info("Backed up [" + file.getAbsolutePath() + "] to [" + backupFile.getAbsolutePath() + "]");
        return backupFile;
    }

    /** Reads the whole stream in the platform charset, then closes it. */
    public static String streamToString(InputStream in) throws IOException {
        try {
            return IOUtils.toString(in, Charset.defaultCharset());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static InputStream stringToStream(String text) {
        // Encoded in the platform charset to match streamToString and readFileAsString.
        return new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
    }

    /** Writes the text into the stream, then closes it. */
    public static void stringToStream(String text, OutputStream out) throws IOException {
        try {
            IOUtils.write(text, out, Charset.defaultCharset());
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static Object readObject(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    public static String getSHA1CheckSum(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Read in 8 KB chunks so large files are never held in memory whole. The result is 40
            // lowercase hex characters.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file is taken as text when its first 8 KB hold no NUL byte; a read failure is an UncheckedIOException. */
    public static boolean isTextFile(File file) {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            // IOUtils.read keeps reading until the buffer is full or the stream ends, unlike a
            // single read call. An empty file counts as text.
            int read = IOUtils.read(in, buffer);
            for (int i = 0; i < read; i++) {
                if (buffer[i] == 0) {
                    return false;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    public static void createDirectory(File directory) throws IOException {
        FileUtils.forceMkdir(directory);
    }

    public static File createTempDirectory() throws IOException {
        return Files.createTempDirectory("rapiddeploy").toFile();
    }

    public static String createDateForFileName() {
        // A new SimpleDateFormat each call because the class is not thread-safe. The result is
        // always 17 digits.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /** location/RapidDeploy_name_date.log; the location directory is created. */
    public static String createLogFileName(String location, String name) {
        File directory = new File(location);
        // A failed mkdirs is only logged. The name is still returned, so writing the log may fail
        // later.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            log.warn("Could not create the log directory " + directory.getAbsolutePath());
        }
        // Location "logs" and name "deploy" give <absolute path>/logs/RapidDeploy_deploy_<17
        // digits>.log.
        return FilenameUtils.separatorsToSystem(directory.getAbsolutePath() + File.separator + "RapidDeploy_" + name + "_"
                + createDateForFileName() + ".log");
    }

    public static boolean delete(File file) {
        return delete(file, false);
    }

    /** Deletes a file or directory tree; what cannot be deleted now is deleted at JVM exit if deleteOnExit. */
    public static boolean delete(File file, boolean deleteOnExit) {
        // A null or absent file counts as deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        // deleteQuietly removes directories with their contents and never throws.
        if (FileUtils.deleteQuietly(file)) {
            return true;
        }
        log.warn("Could not delete [" + file.getAbsolutePath() + "]");
        if (deleteOnExit) {
            try {
                FileUtils.forceDeleteOnExit(file);
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Files and directories under the directory matching the Ant patterns (comma separated; no
     * includes means all). An empty array when the directory does not exist.
     */
    public static File[] listFiles(File directory, String includes, String excludes) {
        if (directory == null || !directory.isDirectory()) {
            return new File[0];
        }
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(directory);
        if (includes != null && !includes.isBlank()) {
            scanner.setIncludes(includes.split("\\s*,\\s*"));
        }
        if (excludes != null && !excludes.isBlank()) {
            scanner.setExcludes(excludes.split("\\s*,\\s*"));
        }
        scanner.scan();
        List<File> files = new ArrayList<>();
        for (String name : scanner.getIncludedDirectories()) {
            // The base directory is reported as the empty name and skipped, so only what lies
            // under it is returned.
            if (!name.isEmpty()) {
                files.add(new File(directory, name));
            }
        }
        // Directories come first, then files.
        for (String name : scanner.getIncludedFiles()) {
            files.add(new File(directory, name));
        }
        return files.toArray(new File[0]);
    }

    /** Files of the directory accepted by the filter, descending into subdirectories if recursive. */
    public static Collection<File> listFiles(File directory, FileFilter filter, boolean recursive) {
        List<File> result = new ArrayList<>();
        // listFiles returns null for a non-directory or on an I/O error, treated as empty. Sorting
        // gives a stable order by path.
        File[] children = directory.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (filter.accept(child)) {
                    result.add(child);
                }
                // Directories are descended whether or not the filter accepts them. A null
                // directory throws NullPointerException.
                if (recursive && child.isDirectory()) {
                    result.addAll(listFiles(child, filter, true));
                }
            }
        }
        return result;
    }

    /** Adds the file to the list kept under the package path. */
    public static void addResourcesToMap(File file, Map<String, List<File>> map, String packagePath) {
        // The list for a package path is created on first use.
        map.computeIfAbsent(packagePath, k -> new ArrayList<>()).add(file);
    }

    /**
     * Unpacks the archive (type from its extension: tar, else zip/jar/war/ear) into the directory; a failure
     * is an UncheckedIOException.
     */
    public static void expandFile(File archive, File directory) {
        try {
            // The extension is the text after the last dot: "app.war" gives "war", "app.tar.gz"
            // gives "gz".
            expandFile(archive, directory, FilenameUtils.getExtension(archive.getName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void expandFile(File archive, File directory, String archiveType) throws IOException {
        expandFile(archive, directory, archiveType, null, null);
    }

    /** Unpacks the archive entries matching the Ant patterns into the directory. */
    public static void expandFile(File archive, File directory, String archiveType, String includes, String excludes)
            throws IOException {
        try (InputStream in = new FileInputStream(archive)) {
            GenericArchiveFileHelper.extract(in, GenericArchiveFileHelper.format(archiveType), directory, includes, excludes, true);
        }
    }

    /** Packs the directory contents (minus the excludes) into an archive of the given type. */
    public static void compressFile(File directory, File archive, String archiveType, Manifest manifest, String excludes,
            boolean supportLargeFiles) throws IOException {
        // Null includes means everything under the directory, both directories and files, minus
        // the excludes.
        List<File> files = Arrays.asList(listFiles(directory, null, excludes));
        GenericArchiveFileHelper.create(archive, GenericArchiveFileHelper.format(archiveType), files, directory, manifest,
                supportLargeFiles);
    }
}
