/*
 * Describes one environment type of the security document as JAXB XML. The name and live flag are
 * attributes, and each approval list is a wrapper element of group names. Both lists are TreeSets,
 * so the names stay unique and sorted, and the setters turn null into an empty set. Types are
 * equal by name only. isRequiresDeploymentApproval is derived from the deployment list alone.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

/**
 * An environment type of the security document: whether it is live, and the security groups that must approve
 * deployments to it and configuration changes of it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnvType implements Serializable {

    private static final long serialVersionUID = -7167649802522011738L;

    /** The type of the environments that have no other. */
    public static final EnvType DEFAULT = new EnvType("DEFAULT", false);

    @XmlAttribute
    private String name;

    @XmlAttribute
    private boolean live;

    /**
     * Written as a deploymentApprovalGroups element holding one group element per name.
     */
    @XmlElementWrapper(name = "deploymentApprovalGroups")
    @XmlElement(name = "group")
    private Set<String> deploymentApprovalGroups = new TreeSet<>();

    @XmlElementWrapper(name = "configurationApprovalGroups")
    @XmlElement(name = "group")
    private Set<String> configurationApprovalGroups = new TreeSet<>();

    public EnvType() {
    }

    public EnvType(String name, boolean live) {
        this.name = name;
        this.live = live;
    }

    /**
     * True as soon as one deployment approval group is listed; configuration approval groups play
     * no part.
     */
    public boolean isRequiresDeploymentApproval() {
        return !deploymentApprovalGroups.isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public Set<String> getDeploymentApprovalGroups() {
        return deploymentApprovalGroups;
    }

    /**
     * A non-null set is kept as given, so a set that is not sorted keeps its own order; null
     * becomes an empty TreeSet.
     */
    public void setDeploymentApprovalGroups(Set<String> deploymentApprovalGroups) {
        this.deploymentApprovalGroups = deploymentApprovalGroups != null ? deploymentApprovalGroups : new TreeSet<>();
    }

    public Set<String> getConfigurationApprovalGroups() {
        return configurationApprovalGroups;
    }

    public void setConfigurationApprovalGroups(Set<String> configurationApprovalGroups) {
        this.configurationApprovalGroups = configurationApprovalGroups != null ? configurationApprovalGroups : new TreeSet<>();
    }

    /**
     * Equal by name alone; the live flag and the approval groups are ignored, in line with
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof EnvType && name != null && name.equals(((EnvType) obj).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "EnvType [name=" + name + ", live=" + live + ", deploymentApprovalGroups=" + deploymentApprovalGroups
                + ", configurationApprovalGroups=" + configurationApprovalGroups + "]";
    }
}
