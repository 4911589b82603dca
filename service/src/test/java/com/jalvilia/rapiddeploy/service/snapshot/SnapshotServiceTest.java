/*
 * Runs snapshots through the snapshot service: storing one that points at a temporary folder,
 * reading it back with and without its data, zipping its files away and restoring them, and
 * deleting it. The second test zips and restores a single file without storing a record. The first
 * test builds on itself step by step: the view without data loaded after the insert is the object
 * passed to update, compact, expand and delete.
 */
package com.jalvilia.rapiddeploy.service.snapshot;

import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.bean;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.snapshot.ISnapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;

class SnapshotServiceTest {

    @Test
    void storesCompactsExpandsAndDeletesASnapshot() throws Exception {
        SnapshotService snapshotService = bean(SnapshotService.class);
        File folder = Files.createTempDirectory("ssSnapshot").toFile();
        File file = new File(folder, "conf/app.properties");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "port=8080\n");
        Snapshot snapshot = new Snapshot("ssSnapshot", folder.getAbsolutePath(), "<snapshot/>");
        snapshotService.insertSnapshot(snapshot);
        // With the flag set to true, the lookup returns a SnapshotNoData view without the stored
        // data. With false, it returns a Snapshot that carries the data.
        ISnapshot noData = snapshotService.findById(snapshot.getId(), true);
        assertTrue(noData instanceof SnapshotNoData);
        assertEquals("<snapshot/>", ((Snapshot) snapshotService.findById(snapshot.getId(), false)).getData());
        // The count filters on the name only, so this relies on no other stored snapshot being
        // named ssSnapshot.
        assertEquals(1L, bean(SnapshotNoDataService.class).countAllByLazyDataModelParams(Map.of("name", "ssSnapshot"), null, null, null));

        // saved again through its view without data, the record keeps its data
        snapshotService.updateSnapshot(noData);
        assertEquals("<snapshot/>", ((Snapshot) snapshotService.findById(snapshot.getId(), false)).getData());

        // The call returns an existing zip file, and the snapshot's folder is removed.
        File zip = snapshotService.compactSnapshot(noData, true);
        assertTrue(zip.isFile());
        assertFalse(folder.exists());
        // The file comes back with the same content, and the zip is removed.
        snapshotService.expandSnapshot(noData, true);
        assertEquals("port=8080\n", Files.readString(file.toPath()));
        assertFalse(zip.exists());

        // The folder restored above is removed as well, and the record is gone, so a later lookup
        // throws EmptyResultDataAccessException.
        snapshotService.deleteSnapshot(noData);
        assertFalse(folder.exists());
        assertThrows(EmptyResultDataAccessException.class, () -> snapshotService.findById(snapshot.getId(), true));
    }

    @Test
    void compactsAndExpandsASingleFileSnapshotBackToItsFile() throws Exception {
        SnapshotService snapshotService = bean(SnapshotService.class);
        File file = new File(Files.createTempDirectory("ssSingle").toFile(), "server.xml");
        Files.writeString(file.toPath(), "<server/>");
        Snapshot snapshot = new Snapshot("ssSingle", file.getAbsolutePath(), "<snapshot/>");
        // The snapshot was never inserted, so zipping and restoring here work from its path alone.
        assertTrue(snapshotService.compactSnapshot(snapshot, true).isFile());
        assertFalse(file.exists());
        snapshotService.expandSnapshot(snapshot, true);
        assertEquals("<server/>", Files.readString(file.toPath()));
    }
}
