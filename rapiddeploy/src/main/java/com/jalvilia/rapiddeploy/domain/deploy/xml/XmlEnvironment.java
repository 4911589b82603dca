/*
 * Copies an installation into a flat JAXB element named environment for export, reading the
 * entity's fields one by one. There are only getters, so the fields are filled either by the copy
 * constructor or by JAXB through field access.
 */
package com.jalvilia.rapiddeploy.domain.deploy.xml;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;

/**
 * An installation, as exported with its server (project export, backup).
 */
@XmlRootElement(name = "environment")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlEnvironment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String version;
    private String owner;
    private String type;
    private boolean live;
    private String snapshotsPath;
    private boolean enabled;
    private String pluginData;

    /**
     * The no-argument constructor lets JAXB create the object when reading XML.
     */
    public XmlEnvironment() {
    }

    public XmlEnvironment(Environment environment) {
        this.name = environment.getName();
        this.version = environment.getVersion();
        this.owner = environment.getOwner();
        // Only the name of the type is exported, not the type object.
        this.type = environment.getEnvTypeName();
        this.snapshotsPath = environment.getSnapshotsPath();
        this.enabled = environment.isEnabled();
        // live is false when the installation has no type, instead of failing on the null type.
        this.live = environment.getEnvType() != null && environment.getEnvType().isLive();
        // Without a plugin data set the field stays null, and JAXB then leaves the element out.
        this.pluginData = environment.getPluginDataSet() != null ? environment.getPluginDataSet().getPluginData() : null;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getOwner() {
        return owner;
    }

    public String getType() {
        return type;
    }

    public boolean isLive() {
        return live;
    }

    public String getSnapshotsPath() {
        return snapshotsPath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPluginData() {
        return pluginData;
    }
}
