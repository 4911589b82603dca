package com.jalvilia.rapiddeploy.repository.snapshot;

public class SnapshotNoDataRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData> {
}
