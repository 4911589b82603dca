/*
 * JPA entity tying a project, an environment and a DeployableComponent together as one target. It
 * extends SelectableNode, passing it the application name and environment. It overrides the node
 * name to fall back to the linked component's name when the inherited name is null.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;

/**
 * A target: an application (deployable component) of a project deployed on an installation.
 */
@Entity
public class DeploymentComponent extends SelectableNode {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * All three links are many-to-one, so one project, environment or component can be shared by
     * many targets.
     */
    @ManyToOne
    private Project project;

    @ManyToOne
    private Environment environment;

    @ManyToOne
    private DeployableComponent deployableComponent;

    /**
     * No-argument constructor used by JPA.
     */
    public DeploymentComponent() {
    }

    public DeploymentComponent(String applicationName, Environment environment) {
        super(applicationName, environment);
        // The environment is also kept in this entity's own mapped field, which getEnvironment
        // returns.
        this.environment = environment;
    }

    @Override
    public String getSelectableNodeName() {
        // If the inherited name is null and the linked component is named "shop", the result is
        // "shop". If both are null, the result is null.
        String nodeName = super.getSelectableNodeName();
        if (nodeName == null && deployableComponent != null) {
            return deployableComponent.getName();
        }
        return nodeName;
    }

    public Integer getId() {
        return id;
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

    public DeployableComponent getDeployableComponent() {
        return deployableComponent;
    }

    public void setDeployableComponent(DeployableComponent deployableComponent) {
        this.deployableComponent = deployableComponent;
    }
}
