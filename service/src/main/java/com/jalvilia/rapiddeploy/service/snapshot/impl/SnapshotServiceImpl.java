/*
 * Moves snapshots between an on-disk path and a zip beside it, and stores snapshot records through
 * two repositories. compactSnapshot archives the file or directory at the snapshot's file path
 * into filePath + ".zip". expandSnapshot reverses this, and restoreSingleFileSnapshot turns a
 * one-file archive back into a plain file. deleteSnapshot removes the record and both disk forms.
 * findById, insertSnapshot and updateSnapshot choose the full or no-data repository from a flag or
 * from the object's runtime type.
 */
package com.jalvilia.rapiddeploy.service.snapshot.impl;

import com.jalvilia.rapiddeploy.domain.snapshot.ISnapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotNoDataRepository;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotService;
import com.jalvilia.rapiddeploy.utilities.compress.JarArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("snapshotService")
public class SnapshotServiceImpl extends AbstractService implements SnapshotService {

    private static final Log log = LogFactory.getLog(SnapshotServiceImpl.class);

    @Inject
    private SnapshotRepository snapshotRepository;

    @Inject
    private SnapshotNoDataRepository snapshotNoDataRepository;

    @Override
    public File compactSnapshot(ISnapshot snapshot, boolean deleteSource) throws FileNotFoundException, ArchiveException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("compactSnapshot");
        }
        // The zip always sits next to the snapshot path: /data/snap/42 compacts to
        // /data/snap/42.zip, and expandSnapshot and deleteSnapshot rely on the same naming.
        File snapshotFilePath = new File(snapshot.getFilePath());
        File zipFile = new File(snapshot.getFilePath() + ".zip");
        if (snapshotFilePath.exists()) {
            if (snapshotFilePath.isDirectory()) {
                List<File> snapshotFiles = Arrays.asList(FileServices.listFiles(snapshotFilePath, "**/*", null));
                if (!snapshotFiles.isEmpty()) {
                    // An existing zip is kept and returned as is: it is not rebuilt and the source
                    // is not deleted.
                    if (!zipFile.exists()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Compacting snapshot path [" + snapshot.getFilePath() + "] to ["
                                    + zipFile.getAbsolutePath() + "] snapshot file.");
                        }
                        // The snapshot directory is passed as the base path for the archive
                        // entries.
                        JarArchiveFileHelper.createNewJar(zipFile, snapshotFiles, snapshotFilePath);
                        if (deleteSource) {
                            // The source is removed only after createNewJar returns; if it throws,
                            // nothing is deleted.
                            FileServices.delete(snapshotFilePath);
                            if (log.isDebugEnabled()) {
                                log.debug("Snapshot path deleted.");
                            }
                        }
                    } else if (log.isDebugEnabled()) {
                        log.debug("Snapshot file [" + zipFile.getAbsolutePath()
                                + "] already exist. Snapshot is not compacted. Returned existing zip file.");
                    }
                    return zipFile;
                }
            } else {
                // A plain file is archived on its own with its parent directory as the base. On
                // expansion this yields a directory holding that one file, which
                // restoreSingleFileSnapshot undoes.
                List<File> snapshotFiles = new ArrayList<File>();
                snapshotFiles.add(snapshotFilePath);
                if (!snapshotFiles.isEmpty()) {
                    if (!zipFile.exists()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Compacting snapshot path [" + snapshot.getFilePath() + "] to ["
                                    + zipFile.getAbsolutePath() + "] snapshot file.");
                        }
                        JarArchiveFileHelper.createNewJar(zipFile, snapshotFiles, snapshotFilePath.getParent());
                        if (deleteSource) {
                            FileServices.delete(snapshotFilePath);
                            if (log.isDebugEnabled()) {
                                log.debug("Snapshot path deleted.");
                            }
                        }
                    } else if (log.isDebugEnabled()) {
                        log.debug("Snapshot file [" + zipFile.getAbsolutePath()
                                + "] already exist. Snapshot is not compacted. Returned existing zip file.");
                    }
                    return zipFile;
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("No file(s) found at the snapshot file path [" + snapshotFilePath
                    + "]. Snapshot is not compacted. Returning NULL.");
        }
        // Reached when the path is missing or is an empty directory, so callers must handle a null
        // result.
        return null;
    }

    @Override
    public void expandSnapshot(ISnapshot snapshot, boolean deleteSource) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("expandSnapshot");
        }
        File snapshotFile = new File(snapshot.getFilePath());
        File zipFile = new File(snapshot.getFilePath() + ".zip");
        // Expansion happens only when the snapshot path is absent; an existing path is left
        // untouched and the zip is not read.
        if (!snapshotFile.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Expanding snapshot File [" + zipFile.getAbsolutePath() + "] to [" + snapshot.getFilePath()
                        + "] snapshot path.");
            }
            // The target is always created as a directory, even for a snapshot that was a single
            // file; restoreSingleFileSnapshot converts it back afterwards.
            FileServices.createDirectory(snapshotFile);
            FileServices.expandFile(zipFile, snapshotFile, "zip");
            restoreSingleFileSnapshot(snapshotFile);
        } else if (log.isDebugEnabled()) {
            log.debug("Snapshot path [" + snapshotFile.getAbsolutePath() + "] already exist.");
        }
        // The zip is deleted whenever deleteSource is set, including when the path already existed
        // and nothing was expanded.
        if (deleteSource) {
            FileServices.delete(zipFile);
            log.debug("Snapshot file deleted.");
        }
    }

    /**
     * Undoes the wrapping directory left by expanding a one-file snapshot. Example: expanding
     * /snap/42.zip yields directory /snap/42 holding file 42. The file is renamed to
     * /snap/42.expanding, the now empty directory is removed, and the file is renamed back to
     * /snap/42. Any other content, such as several entries, a subdirectory or a differently named
     * file, is left as expanded.
     */
    private static void restoreSingleFileSnapshot(File snapshotFile) throws IOException {
        File[] expanded = snapshotFile.listFiles();
        if (expanded == null || expanded.length != 1 || !expanded[0].isFile()
                || !expanded[0].getName().equals(snapshotFile.getName())) {
            return;
        }
        File tempFile = new File(snapshotFile.getAbsolutePath() + ".expanding");
        // The three steps run in order and stop at the first one that fails, which is reported as
        // an IOException.
        if (!expanded[0].renameTo(tempFile) || !snapshotFile.delete() || !tempFile.renameTo(snapshotFile)) {
            throw new IOException("Unable to restore snapshot file [" + snapshotFile.getAbsolutePath() + "].");
        }
    }

    /**
     * This method deletes the snapshot record together with its snapshot path and zip file.
     */
    @Override
    public void deleteSnapshot(ISnapshot snapshot) {
        if (log.isDebugEnabled()) {
            log.debug("deleteSnapshot");
        }
        // The record is deleted first, by id, through the no-data repository; the path and the zip
        // are removed afterwards.
        snapshotNoDataRepository.deleteById(snapshot.getId());
        File snapshotPath = new File(snapshot.getFilePath());
        // Built from the absolute path, this still resolves to the same zip that compactSnapshot
        // writes.
        File snapshotFile = new File(snapshotPath.getAbsolutePath() + ".zip");
        FileServices.delete(snapshotPath, false);
        FileServices.delete(snapshotFile, false);
    }

    @Override
    public ISnapshot findById(Integer id, boolean noData) {
        // noData selects the no-data repository, which returns the SnapshotNoData form instead of
        // the full Snapshot.
        if (noData) {
            return snapshotNoDataRepository.findById(id);
        }
        return snapshotRepository.findById(id);
    }

    @Override
    public void insertSnapshot(ISnapshot snapshot) {
        // SnapshotNoData is tested first, so an object matching both types goes to the no-data
        // repository. An ISnapshot of any other type is ignored without error.
        if (snapshot instanceof SnapshotNoData) {
            snapshotNoDataRepository.insert((SnapshotNoData) snapshot);
        } else if (snapshot instanceof Snapshot) {
            snapshotRepository.insert((Snapshot) snapshot);
        }
    }

    @Override
    public void updateSnapshot(ISnapshot snapshot) {
        // Uses the same type dispatch as insertSnapshot, but calls save instead of insert.
        if (snapshot instanceof SnapshotNoData) {
            snapshotNoDataRepository.save((SnapshotNoData) snapshot);
        } else if (snapshot instanceof Snapshot) {
            snapshotRepository.save((Snapshot) snapshot);
        }
    }
}
