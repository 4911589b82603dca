package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin data kept for a server, project or resource (the XML of a PluginDataSet or of a plugin data resource).
 */
@XmlRootElement(name = "projectPlugins")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectPlugins implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry is written as a projectPlugin element with no wrapper. The list starts empty, but
     * setProjectPlugins(null) leaves it null.
     */
    @XmlElement(name = "projectPlugin")
    private List<ProjectPlugin> projectPlugins = new ArrayList<>();

    public List<ProjectPlugin> getProjectPlugins() {
        return projectPlugins;
    }

    public void setProjectPlugins(List<ProjectPlugin> projectPlugins) {
        this.projectPlugins = projectPlugins;
    }
}
