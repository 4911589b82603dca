/*
 * Persists one audit entry as a JPA entity. The public constructor stamps the current time and
 * takes the user, the kind of change, its status and the object's type, name and details; the
 * database assigns the id on insert. No setter is present, so the shown code changes no field
 * after construction.
 */
package com.jalvilia.rapiddeploy.domain.event;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * An audit event: who did what (create, update, delete) to which object, and when.
 */
@Entity
public class EventRecord implements Serializable {

    private static final long serialVersionUID = -6386557437981183604L;

    public enum Type {
        CREATE, UPDATE, DELETE
    }

    public enum Status {
        COMPLETED
    }

    /**
     * IDENTITY generation leaves id null until the row is inserted, so getId and toString show
     * null for an unsaved record.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date eventDate;

    private String userName;

    /**
     * Stored by constant name, so renaming a Type or Status constant stops rows holding the old
     * name from loading.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Type type;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Status status;

    private String objectType;

    private String objectName;

    /**
     * Lob lets details exceed an ordinary string column; toString leaves them out.
     */
    @Lob
    private String details;

    /**
     * For JPA only; it leaves the non-null columns unset.
     */
    protected EventRecord() {
    }

    public EventRecord(String userName, Type type, Status status, String objectType, String objectName, String details) {
        // Taken from the clock of the machine that builds the record, not from the database.
        this.eventDate = new Date();
        this.userName = userName;
        this.type = type;
        this.status = status;
        this.objectType = objectType;
        this.objectName = objectName;
        this.details = details;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "EventRecord [id=" + id + ", eventDate=" + eventDate + ", userName=" + userName + ", type=" + type
                + ", status=" + status + ", objectType=" + objectType + ", objectName=" + objectName + "]";
    }
}
