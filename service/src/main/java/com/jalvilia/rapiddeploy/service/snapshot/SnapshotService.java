/*
 * Defines snapshot operations: packing a snapshot's file path into a zip beside it, unpacking that
 * zip, and loading, inserting, updating and deleting snapshot records. Read and file methods use
 * SUPPORTS, so they join a transaction only if one is already open. The three write methods use
 * REQUIRED and start one when none exists. Exceptions do not mark a transaction for rollback.
 */
package com.jalvilia.rapiddeploy.service.snapshot;

import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.snapshot.ISnapshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.compress.archivers.ArchiveException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface SnapshotService extends RapidDeployService {

    /**
     * This method compacts a snapshot into a zip file.
     */
    File compactSnapshot(ISnapshot snapshot, boolean deleteSource) throws FileNotFoundException, ArchiveException, IOException;

    /**
     * This method expands a snapshot zip file.
     */
    void expandSnapshot(ISnapshot snapshot, boolean deleteSource) throws IOException;

    @Transactional(propagation = Propagation.REQUIRED)
    void deleteSnapshot(ISnapshot snapshot);

    ISnapshot findById(Integer id, boolean noData);

    @Transactional(propagation = Propagation.REQUIRED)
    void insertSnapshot(ISnapshot snapshot);

    @Transactional(propagation = Propagation.REQUIRED)
    void updateSnapshot(ISnapshot snapshot);
}
