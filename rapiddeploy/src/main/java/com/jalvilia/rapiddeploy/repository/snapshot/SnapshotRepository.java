package com.jalvilia.rapiddeploy.repository.snapshot;

import java.util.Date;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The environment snapshot records, with their data.
 */
@Named("snapshotRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class SnapshotRepository extends JpaBase<Snapshot> {

    public SnapshotRepository() {
        super(Snapshot.class);
    }

    /**
     * Deletes the snapshot records taken before that date (their files stay).
     *
     * @return the number of records deleted
     */
    public int purgeSnapshots(Date date) {
        // A bulk JPQL delete skips the persistence context, so snapshots already loaded stay in
        // memory. A snapshot taken exactly at the date is kept.
        return entityManager.createQuery("delete from Snapshot s where s.snapshotDate < :date").setParameter("date", date)
                .executeUpdate();
    }
}
