/*
 * Maps the full snapshot row, including its large data column, onto the table it shares with the
 * lighter entity that leaves that column out.
 */
package com.jalvilia.rapiddeploy.domain.snapshot;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * A snapshot record with its data.
 */
@Entity
@Table(name = SnapshotBase.TABLE_NAME)
public class Snapshot extends SnapshotBase {

    private static final long serialVersionUID = 1832318573117733129L;

    /**
     * Lazy fetching asks the persistence provider to load the text only when it is read, and
     * providers may treat this only as a hint.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    private String data;

    protected Snapshot() {
    }

    public Snapshot(String name, String filePath, String data) {
        super(name, filePath);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
