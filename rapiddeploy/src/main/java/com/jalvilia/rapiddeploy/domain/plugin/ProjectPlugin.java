/*
 * Stored settings of one plugin for its owner, with its type, version and active flag around its
 * PluginData. JAXB binds fields directly, so classname, which has no getter here, still goes to
 * and comes from XML.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

/**
 * The data of one plugin kept for a server, project or resource, and whether it is the active one of its type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    private String classname;
    private String pluginName;
    /**
     * Holds a PluginType constant, written to XML by its lower-case name.
     */
    private PluginType pluginType;
    private String pluginVersion;
    /**
     * False by default, so XML without an active value unmarshals as inactive.
     */
    private boolean active;
    /**
     * Null until set or unmarshalled from a data element.
     */
    private PluginData data;

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public PluginData getData() {
        return data;
    }

    public void setData(PluginData data) {
        this.data = data;
    }
}
