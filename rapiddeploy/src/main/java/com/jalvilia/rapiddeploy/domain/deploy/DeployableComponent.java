/*
 * JPA entity for an application name, with the set of DeploymentComponents that point to it. The
 * name is unique and required, so each application has one row.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

/**
 * An application, known by its name, and its deployments (project + installation).
 */
@Entity
public class DeployableComponent implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * The database enforces uniqueness, so saving a second component with an existing name fails.
     */
    @Column(unique = true, nullable = false)
    private String name;

    /**
     * The inverse side: the link is stored by DeploymentComponent.deployableComponent, so adding
     * to this set alone does not persist it.
     */
    @OneToMany(mappedBy = "deployableComponent")
    private Set<DeploymentComponent> deploymentComponent = new HashSet<>();

    /**
     * No-argument constructor used by JPA.
     */
    public DeployableComponent() {
    }

    public DeployableComponent(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<DeploymentComponent> getDeploymentComponent() {
        return deploymentComponent;
    }

    public void setDeploymentComponent(Set<DeploymentComponent> deploymentComponent) {
        // The given set replaces the current one, with no copy and no null check.
        this.deploymentComponent = deploymentComponent;
    }
}
