package com.jalvilia.rapiddeploy.domain.snapshot;

/**
 * An environment snapshot record: its files are kept under {@link #getFilePath()} (or in a zip beside it).
 */
public interface ISnapshot {

    /**
     * Null until the record has been stored.
     */
    Integer getId();

    String getFilePath();
}
