/*
 * Maps a project to the root element 'project' of its XML export, with JAXB reading and writing
 * the fields directly. The constructor copies the project's own values, reducing the owner to its
 * username and the plugin data set to its data string. The servers and resources lists start empty
 * and the constructor does not fill them; their getters return the live lists, so entries added
 * there are written inside the 'servers' and 'resources' wrapper elements.
 */
package com.jalvilia.rapiddeploy.domain.deploy.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import com.jalvilia.rapiddeploy.domain.deploy.Project;

/**
 * A project with the servers, installations and resources of its targets: the project.xml
 * of an exported project, and a project of a backup.
 */
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlProject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String owner;
    private String logDirectory;
    private String orchestrationFileName;
    private boolean enabled;
    private String pluginData;

    @XmlElementWrapper(name = "servers")
    @XmlElement(name = "server")
    private List<XmlServer> servers = new ArrayList<>();

    @XmlElementWrapper(name = "resources")
    @XmlElement(name = "resource")
    private List<XmlResource> resources = new ArrayList<>();

    public XmlProject() {
    }

    public XmlProject(Project project) {
        this.name = project.getName();
        this.description = project.getDescription();
        this.logDirectory = project.getLogDirectory();
        this.orchestrationFileName = project.getOrchestrationFileName();
        this.enabled = project.isEnabled();
        // A project without owner or plugin data set exports null for that value instead of
        // throwing, and JAXB then leaves the element out.
        this.owner = project.getOwner() != null ? project.getOwner().getUsername() : null;
        this.pluginData = project.getPluginDataSet() != null ? project.getPluginDataSet().getPluginData() : null;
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

    public String getOwner() {
        return owner;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public String getOrchestrationFileName() {
        return orchestrationFileName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPluginData() {
        return pluginData;
    }

    public List<XmlServer> getServers() {
        return servers;
    }

    public List<XmlResource> getResources() {
        return resources;
    }
}
