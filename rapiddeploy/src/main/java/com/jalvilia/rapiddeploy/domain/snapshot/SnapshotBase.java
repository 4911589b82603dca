/*
 * Supplies the mapped columns and the ISnapshot getters that both snapshot entities inherit
 * without redeclaring them.
 */
package com.jalvilia.rapiddeploy.domain.snapshot;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * The columns shared by {@link Snapshot} and {@link SnapshotNoData}, two views of the one SNAPSHOT table.
 */
@MappedSuperclass
public abstract class SnapshotBase implements ISnapshot, Serializable {

    private static final long serialVersionUID = -1400563960305839011L;

    public static final String TABLE_NAME = "SNAPSHOT";

    /**
     * The database assigns the id on insert, so it is null until the record is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(nullable = false)
    private String name;

    @Column(length = 1024)
    private String filePath;

    @Temporal(TemporalType.TIMESTAMP)
    private Date snapshotDate;

    /**
     * Used by the persistence provider, which fills the fields from the row; nothing is set here.
     */
    protected SnapshotBase() {
    }

    protected SnapshotBase(String name, String filePath) {
        this.name = name;
        this.filePath = filePath;
        // The date records when this object was created, not when the row was inserted.
        this.snapshotDate = new Date();
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so the output tells a Snapshot apart from a SnapshotNoData.
        return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", filePath=" + filePath + ", snapshotDate="
                + snapshotDate + "]";
    }
}
