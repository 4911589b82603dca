/*
 * The full server backup as one JAXB root element, rapidDeployBackup. Users, groups, resources,
 * job plans, servers and projects each sit in their own wrapper element, and the security settings
 * are a single child. Fields are bound directly, so getters and setters play no part in reading or
 * writing the XML; getters hand out the live lists and setters replace them.
 */
package com.jalvilia.rapiddeploy.domain.xml;

import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlProject;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlResource;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlUser;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole server backup (rd-backup.xml): users, groups, security, resources, job plans, servers and projects.
 */
@XmlRootElement(name = "rapidDeployBackup")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlRapidDeployBackup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Written as a users element holding one user element per item; the other lists follow the
     * same wrapper and item naming. Each list starts empty, so a file without the wrapper reads
     * back as an empty list, not null.
     */
    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user")
    private List<XmlUser> users = new ArrayList<>();

    @XmlElementWrapper(name = "groups")
    @XmlElement(name = "group")
    private List<XmlGroup> groups = new ArrayList<>();

    /**
     * Has no initializer: it is null until set or read, and a null value leaves the security
     * element out of the written file.
     */
    private Security security;

    @XmlElementWrapper(name = "resources")
    @XmlElement(name = "resource")
    private List<XmlResource> resources = new ArrayList<>();

    @XmlElementWrapper(name = "jobPlans")
    @XmlElement(name = "jobPlan")
    private List<XmlJobPlan> jobPlans = new ArrayList<>();

    @XmlElementWrapper(name = "servers")
    @XmlElement(name = "server")
    private List<XmlServer> servers = new ArrayList<>();

    @XmlElementWrapper(name = "projects")
    @XmlElement(name = "project")
    private List<XmlProject> projects = new ArrayList<>();

    public List<XmlUser> getUsers() {
        return users;
    }

    /**
     * Replaces the list reference; passing null here makes getUsers return null, unlike a freshly
     * built backup.
     */
    public void setUsers(List<XmlUser> users) {
        this.users = users;
    }

    public List<XmlGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<XmlGroup> groups) {
        this.groups = groups;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public List<XmlResource> getResources() {
        return resources;
    }

    public void setResources(List<XmlResource> resources) {
        this.resources = resources;
    }

    public List<XmlJobPlan> getJobPlans() {
        return jobPlans;
    }

    public void setJobPlans(List<XmlJobPlan> jobPlans) {
        this.jobPlans = jobPlans;
    }

    public List<XmlServer> getServers() {
        return servers;
    }

    public void setServers(List<XmlServer> servers) {
        this.servers = servers;
    }

    public List<XmlProject> getProjects() {
        return projects;
    }

    public void setProjects(List<XmlProject> projects) {
        this.projects = projects;
    }
}
