package com.jalvilia.rapiddeploy.domain.snapshot;

public class SnapshotNoData implements ISnapshot {
}
