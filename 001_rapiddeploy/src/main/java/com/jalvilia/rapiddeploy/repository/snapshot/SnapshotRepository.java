package com.jalvilia.rapiddeploy.repository.snapshot;

public class SnapshotRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.snapshot.Snapshot> {
}
