package com.jalvilia.rapiddeploy.domain.snapshot;

public interface ISnapshot {
}
