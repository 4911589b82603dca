/*
 * JPA entity for one stored job plan. The plan's structure is not mapped to columns; it is held as
 * a single text value that callers write and parse, so the database sees it only as text.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

/**
 * A stored job plan: its name, the user or group it belongs to (security name), and its plan data
 * (the XML of a {@link JobPlanData}).
 */
@Entity
public class JobPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert through an identity column, so it stays null on a new
     * instance until that instance is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(nullable = false)
    private String name;

    @Column(length = 1024)
    private String description;

    private String securityName;

    @Lob
    private String planData;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getPlanData() {
        return planData;
    }

    public void setPlanData(String planData) {
        this.planData = planData;
    }
}
