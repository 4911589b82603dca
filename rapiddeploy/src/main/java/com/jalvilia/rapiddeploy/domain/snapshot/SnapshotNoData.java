package com.jalvilia.rapiddeploy.domain.snapshot;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A snapshot record read or written without its data column.
 */
@Entity
@Table(name = SnapshotBase.TABLE_NAME)
public class SnapshotNoData extends SnapshotBase {

    private static final long serialVersionUID = -2953617719316398712L;

    /**
     * Only JPA builds these. It maps the SNAPSHOT table without the data column.
     */
    protected SnapshotNoData() {
    }
}
