/*
 * Repository bean for SnapshotNoData entities; all persistence behaviour comes from JpaBase, bound
 * to the entity class by the constructor, and an empty lookup result doesn't roll back the
 * surrounding transaction.
 */
package com.jalvilia.rapiddeploy.repository.snapshot;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The environment snapshot records, read and written without their data.
 */
@Named("snapshotNoDataRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class SnapshotNoDataRepository extends JpaBase<SnapshotNoData> {

    public SnapshotNoDataRepository() {
        super(SnapshotNoData.class);
    }
}
