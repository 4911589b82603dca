/*
 * Shared archive engine behind the zip, jar and tar helpers. Each operation opens a
 * commons-compress stream chosen by format name, and newEntry builds entries so that Unix modes
 * and timestamps carry across formats. Names are normalized to forward slashes, without a leading
 * "./" or "/", before they are compared or matched. Reading scans entries until a name matches,
 * and extraction checks that every target stays under the destination. Adding files rewrites the
 * whole archive, through a temporary file beside it when source and target are the same file.
 */
package com.jalvilia.rapiddeploy.utilities.compress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * Reads, creates, extends and unpacks zip, jar and tar archives (commons-compress). Entry names use '/'.
 */
public final class GenericArchiveFileHelper {

    /**
     * Format names returned by format and accepted by the other methods; anything other than tar
     * or jar is handled as zip.
     */
    public static final String ZIP = "zip";
    public static final String JAR = "jar";
    public static final String TAR = "tar";

    private static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";

    private GenericArchiveFileHelper() {
    }

    /** The archive format of an archive type or extension: tar, jar (also war, ear) or zip. */
    public static String format(String archiveType) {
        // Matching is case-insensitive; null or any unlisted type, such as "tgz", falls through to
        // zip.
        String type = archiveType == null ? "" : archiveType.toLowerCase();
        switch (type) {
            case TAR:
                return TAR;
            case JAR:
            case "war":
            case "ear":
                return JAR;
            default:
                return ZIP;
        }
    }

    /** The content of the named entry, or null when the archive has no such entry. */
    public static byte[] readArchiveEntry(ArchiveInputStream<?> in, String entryName) throws IOException {
        // Both names are normalized, so "./conf/app.xml" finds an entry stored as "conf/app.xml".
        // The stream is left after the returned entry and is not closed.
        String wanted = normalize(entryName);
        ArchiveEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (!entry.isDirectory() && normalize(entry.getName()).equals(wanted)) {
                // Reads only to the end of the current entry, because the archive stream reports
                // the entry's end as end of data.
                return IOUtils.toByteArray(in);
            }
        }
        return null;
    }

    static String readEntry(File archive, String format, String entryName) throws IOException {
        try (ArchiveInputStream<?> in = openInput(new FileInputStream(archive), format)) {
            byte[] content = readArchiveEntry(in, entryName);
            // Decodes with the platform default charset, not UTF-8.
            return content == null ? null : new String(content, Charset.defaultCharset());
        }
    }

    /** Unpacks the entries matching the Ant patterns (null: all) into the directory. */
    public static boolean extract(InputStream source, String format, File directory, String includes, String excludes,
            boolean overwrite) throws IOException {
        boolean all = true;
        // The trailing separator stops a sibling such as "/data/out2" from passing the prefix test
        // for "/data/out".
        String root = directory.getCanonicalPath() + File.separator;
        // The stream is not closed here; the caller owns it.
        ArchiveInputStream<?> in = openInput(source, format);
        ArchiveEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            String name = normalize(entry.getName());
            // Entries skipped here still advance the stream; getNextEntry discards their content.
            if (name.isEmpty() || !matches(name, includes, excludes)) {
                continue;
            }
            File target = new File(directory, name);
            // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" throws
            // and stops the whole extraction.
            if (!target.getCanonicalPath().startsWith(root)) {
                throw new IOException("Archive entry [" + name + "] is outside of " + directory);
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target.toPath());
            } else if (!overwrite && target.exists()) {
                all = false;
            } else {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // 0100 is the owner-execute bit; when it is set, the file is made executable for
                // everyone. Entries without a Unix mode give 0 and keep the default permissions.
                if ((unixMode(entry) & 0100) != 0) {
                    target.setExecutable(true, false);
                }
            }
        }
        return all;
    }

    /** Creates the archive from the files, named relative to the base directory; a manifest goes first. */
    public static void create(File archive, String format, List<File> files, File baseDir, Manifest manifest,
            boolean largeFiles) throws IOException {
        // A bare file name has no parent, so no folder is created for it.
        if (archive.getParentFile() != null) {
            Files.createDirectories(archive.getParentFile().toPath());
        }
        create(new FileOutputStream(archive), format, files, baseDir, manifest, largeFiles);
    }

    /** As {@link #create(File, String, List, File, Manifest, boolean)}, into the stream, which is closed. */
    static void create(OutputStream target, String format, List<File> files, File baseDir, Manifest manifest,
            boolean largeFiles) throws IOException {
        // try-with-resources closes the archive stream, and with it the target, even on failure.
        try (ArchiveOutputStream<ArchiveEntry> out = openOutput(target, format, largeFiles)) {
            if (manifest != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The writer must be closed before the size is read so the manifest text is
                // flushed into the buffer.
                try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8))) {
                    manifest.write(writer);
                }
                // The directory entry and the manifest go first, so readers that stream the jar
                // meet the manifest before any other entry.
                out.putArchiveEntry(newEntry(format, "META-INF/", 0, System.currentTimeMillis(), 0));
                out.closeArchiveEntry();
                // The size is known before the data is written, which a tar header needs.
                out.putArchiveEntry(newEntry(format, MANIFEST_NAME, bytes.size(), System.currentTimeMillis(), 0));
                bytes.writeTo(out);
                out.closeArchiveEntry();
            }
            for (File file : files) {
                // Names are relative to baseDir with "/" separators; a file equal to baseDir gives
                // an empty name and is skipped.
                String name = baseDir.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
                // When a manifest was written, files that would duplicate it or the META-INF
                // directory entry are dropped.
                if (name.isEmpty() || manifest != null && (name.equals(MANIFEST_NAME) || name.equals("META-INF"))) {
                    continue;
                }
                // Not recursive: a directory in the list becomes a bare entry, so callers list
                // every file they want, as from a directory walk.
                putFile(out, format, file, name, false);
            }
            out.finish();
        }
    }

    /**
     * Writes into target the entries of source and the files (directories with their contents) under the
     * path (null: the root); entries of source that the files replace are left out. Source may be target.
     */
    static void addFiles(File source, File target, String format, List<File> files, String path) throws IOException {
        // Path "lib" becomes the prefix "lib/", so a.jar is stored as "lib/a.jar"; null or empty
        // keeps the root.
        String prefix = path == null ? "" : normalize(path);
        if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        // Holds the names the new files will take, with directories ending in "/", so old entries
        // with those names are dropped instead of duplicated.
        Set<String> added = new HashSet<>();
        for (File file : files) {
            collectNames(file, prefix + file.getName(), added);
        }
        // Reading and writing one file at once would corrupt it, so in that case the output goes
        // to a temporary file in the target's folder and is moved over the target afterwards.
        File output = source.getCanonicalFile().equals(target.getCanonicalFile())
                ? File.createTempFile(target.getName(), ".tmp", target.getAbsoluteFile().getParentFile())
                : target;
        try {
            try (ArchiveInputStream<?> in = openInput(new FileInputStream(source), format);
                    ArchiveOutputStream<ArchiveEntry> out = openOutput(new FileOutputStream(output), format, false)) {
                ArchiveEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    String name = normalize(entry.getName());
                    if (name.isEmpty() || added.contains(name)) {
                        continue;
                    }
                    // Tar entries are reused as read, keeping owner and mode; zip entries are
                    // rebuilt from name, time and mode only.
                    if (entry instanceof TarArchiveEntry) {
                        out.putArchiveEntry(entry);
                    } else {
                        // The size is used only for tar, so a zip entry of unknown size (-1) does
                        // no harm here.
                        out.putArchiveEntry(newEntry(format, entry.getName(), entry.getSize(),
                                entry.getLastModifiedDate().getTime(), unixMode(entry)));
                    }
                    // Directory entries carry no data.
                    if (!entry.isDirectory()) {
                        IOUtils.copy(in, out);
                    }
                    out.closeArchiveEntry();
                }
                for (File file : files) {
                    putFile(out, format, file, prefix + file.getName(), true);
                }
                out.finish();
            }
            // Reached only after the output is finished and closed, so the moved file is complete.
            if (output != target) {
                Files.move(output.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move this finds nothing to delete; after a failure it removes the
            // partial output and leaves the original archive as it was.
            if (output != target) {
                Files.deleteIfExists(output.toPath());
            }
        }
    }

    /**
     * Mirrors the names putFile writes in recursive mode, so the skip set matches the new entries
     * exactly.
     */
    private static void collectNames(File file, String name, Set<String> names) {
        if (file.isDirectory()) {
            names.add(name + "/");
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectNames(child, name + "/" + child.getName(), names);
                }
            }
        } else {
            names.add(name);
        }
    }

    private static void putFile(ArchiveOutputStream<ArchiveEntry> out, String format, File file, String name,
            boolean recursive) throws IOException {
        // Only the execute flag comes from the file; the other permission bits are fixed, as 0755
        // or 0644.
        int mode = file.canExecute() ? 0755 : 0644;
        if (file.isDirectory()) {
            out.putArchiveEntry(newEntry(format, name + "/", 0, file.lastModified(), 0755));
            out.closeArchiveEntry();
            // Without recursion, or when the directory can't be listed, only the directory entry
            // itself is written.
            File[] children = recursive ? file.listFiles() : null;
            if (children != null) {
                for (File child : children) {
                    putFile(out, format, child, name + "/" + child.getName(), true);
                }
            }
        } else {
            out.putArchiveEntry(newEntry(format, name, file.length(), file.lastModified(), mode));
            Files.copy(file.toPath(), out);
            out.closeArchiveEntry();
        }
    }

    private static ArchiveEntry newEntry(String format, String name, long size, long time, int mode) {
        // Tar needs the size in the header before the data; directory names ending in "/" keep
        // size 0.
        if (TAR.equals(format)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            if (!entry.isDirectory()) {
                entry.setSize(size);
            }
            entry.setModTime(time);
            if (mode != 0) {
                // Keeps the type bits of the tar default mode and swaps in only the permission
                // bits; for example, 0755 on a file gives 0100644 & ~0777 | 0755 = 0100755.
                entry.setMode((entry.isDirectory() ? TarArchiveEntry.DEFAULT_DIR_MODE : TarArchiveEntry.DEFAULT_FILE_MODE)
                        & ~0777 | mode & 0777);
            }
            return entry;
        }
        ZipArchiveEntry entry = JAR.equals(format) ? new JarArchiveEntry(name) : new ZipArchiveEntry(name);
        entry.setTime(time);
        if (mode != 0) {
            // Adds the Unix file-type bits to the permissions: 040000 for a directory and 0100000
            // for a regular file, so 0644 on "a.txt" gives 0100644.
            entry.setUnixMode((name.endsWith("/") ? 040000 : 0100000) | mode & 0777);
        }
        return entry;
    }

    /**
     * Returns the full mode, type bits included; callers mask what they need. Zip entries without
     * Unix data and other entry types give 0.
     */
    private static int unixMode(ArchiveEntry entry) {
        if (entry instanceof TarArchiveEntry) {
            return ((TarArchiveEntry) entry).getMode();
        }
        if (entry instanceof ZipArchiveEntry) {
            return ((ZipArchiveEntry) entry).getUnixMode();
        }
        return 0;
    }

    static ArchiveInputStream<?> openInput(InputStream in, String format) {
        if (TAR.equals(format)) {
            return new TarArchiveInputStream(in);
        }
        // Reads names as UTF-8, honours Unicode extra fields and accepts stored entries with data
        // descriptors.
        return new ZipArchiveInputStream(in, StandardCharsets.UTF_8.name(), true, true);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static ArchiveOutputStream<ArchiveEntry> openOutput(OutputStream target, String format, boolean largeFiles) {
        if (TAR.equals(format)) {
            TarArchiveOutputStream out = new TarArchiveOutputStream(target);
            // The POSIX extensions let tar store names over 100 characters, and numbers too big
            // for the classic header, instead of failing.
            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            return (ArchiveOutputStream) out;
        }
        ZipArchiveOutputStream out = JAR.equals(format) ? new JarArchiveOutputStream(target) : new ZipArchiveOutputStream(target);
        // Always writes Zip64 records for every entry; AsNeeded adds them only where a size or
        // offset requires them.
        out.setUseZip64(largeFiles ? Zip64Mode.Always : Zip64Mode.AsNeeded);
        return (ArchiveOutputStream) out;
    }

    private static boolean matches(String name, String includes, String excludes) {
        // Null or blank includes select everything, and null or blank excludes drop nothing; an
        // exclude match wins over an include match.
        return (includes == null || includes.isBlank() || anyMatch(name, includes)) && (excludes == null
                || excludes.isBlank() || !anyMatch(name, excludes));
    }

    private static boolean anyMatch(String name, String patterns) {
        for (String pattern : patterns.split("\\s*,\\s*")) {
            if (SelectorUtils.matchPath(pattern, name)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String name) {
        String result = name.replace('\\', '/');
        // Strips repeated leading "./" and "/", so "/./a" and ".//a" both become "a".
        while (result.startsWith("./") || result.startsWith("/")) {
            result = result.startsWith("./") ? result.substring(2) : result.substring(1);
        }
        return result;
    }
}
