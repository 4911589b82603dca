/*
 * Persists, as a JPA entity, one target configuration change that is waiting for approval. It
 * records the kind of change, the project, installation and component it touches, and the
 * serialized change body with the name of its class. The type field tells which of the two change
 * shapes the XML holds, and environmentClass names the class to read it back into. The approval is
 * not stored with the row: it lives only in memory and is set by the caller.
 */
package com.jalvilia.rapiddeploy.domain.deploy.environment;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;

/**
 * A change of a target configuration (an edition or a promotion) waiting for approval.
 * The change itself is kept as XML (a {@link TargetChangeRequest} or a
 * {@link PromoteEnvironmentConfig}), with the name of its class.
 */
@Entity
public class EnvConfigPendingChange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated by the database on insert (IDENTITY), so it stays null until the entity is
     * persisted. There is no setter for it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored by constant name (EDIT or PROMOTE), so renaming a constant breaks existing rows,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private EnvConfigPendingChangeType envConfigPendingChangeType;

    /**
     * Many pending changes can point to the same project, installation or component.
     */
    @ManyToOne
    private Project project;

    @ManyToOne
    private Environment environment;

    @ManyToOne
    private DeploymentComponent deploymentComponent;

    /**
     * Class name of the object serialized in environmentConfiguration. Reading the XML back
     * depends on this name matching that content.
     */
    private String environmentClass;

    /**
     * Large object column holding the serialized change. The length of 1048576 is the size given
     * to schema generation.
     */
    @Lob
    @Column(length = 1048576)
    private String environmentConfiguration;

    /**
     * The column holds at most 4000 characters.
     */
    @Column(length = 4000)
    private String note;

    /** The approval request of this change, when loaded with it. */
    @Transient
    private Approval approval;

    public Long getId() {
        return id;
    }

    public EnvConfigPendingChangeType getEnvConfigPendingChangeType() {
        return envConfigPendingChangeType;
    }

    public void setEnvConfigPendingChangeType(EnvConfigPendingChangeType envConfigPendingChangeType) {
        this.envConfigPendingChangeType = envConfigPendingChangeType;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public DeploymentComponent getDeploymentComponent() {
        return deploymentComponent;
    }

    public void setDeploymentComponent(DeploymentComponent deploymentComponent) {
        this.deploymentComponent = deploymentComponent;
    }

    public String getEnvironmentClass() {
        return environmentClass;
    }

    public void setEnvironmentClass(String environmentClass) {
        this.environmentClass = environmentClass;
    }

    public String getEnvironmentConfiguration() {
        return environmentConfiguration;
    }

    public void setEnvironmentConfiguration(String environmentConfiguration) {
        this.environmentConfiguration = environmentConfiguration;
    }


    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Approval getApproval() {
        return approval;
    }

    public void setApproval(Approval approval) {
        this.approval = approval;
    }
}
