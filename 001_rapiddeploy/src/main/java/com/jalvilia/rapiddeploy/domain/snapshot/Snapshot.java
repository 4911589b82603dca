package com.jalvilia.rapiddeploy.domain.snapshot;

public class Snapshot implements ISnapshot {
}
