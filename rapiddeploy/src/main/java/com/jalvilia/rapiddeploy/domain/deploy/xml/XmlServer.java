/*
 * Maps a server to the 'server' element of an XML export, with JAXB reading and writing its
 * fields. The constructor copies the server's own values, keeps only the data string of its plugin
 * data set, and turns each environment property into an XmlEnvironmentProperty written under the
 * 'properties' wrapper. Environments and resources start empty and are not filled here; the
 * getters return the live lists, so entries added to them are what gets written.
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

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

/**
 * A server with its installations and resources, as exported (project export, backup).
 */
@XmlRootElement(name = "server")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlServer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayname;
    private String hostname;
    private String product;
    private String version;
    private String buildStore;
    private boolean enabled;
    private String pluginData;

    /**
     * Keeps the properties in the order the server's collection yields them, with duplicate keys
     * copied as they are.
     */
    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<XmlEnvironmentProperty> properties = new ArrayList<>();

    @XmlElementWrapper(name = "environments")
    @XmlElement(name = "environment")
    private List<XmlEnvironment> environments = new ArrayList<>();

    @XmlElementWrapper(name = "resources")
    @XmlElement(name = "resource")
    private List<XmlResource> resources = new ArrayList<>();

    public XmlServer() {
    }

    public XmlServer(Server server) {
        this.displayname = server.getDisplayname();
        this.hostname = server.getHostname();
        this.product = server.getProduct();
        this.version = server.getVersion();
        this.buildStore = server.getBuildStore();
        this.enabled = server.isEnabled();
        // Null when the server has no plugin data set, so the element is left out of the XML.
        this.pluginData = server.getPluginDataSet() != null ? server.getPluginDataSet().getPluginData() : null;
        // A null property collection leaves the list empty instead of throwing.
        if (server.getEnvironmentProperties() != null) {
            for (EnvironmentProperty property : server.getEnvironmentProperties()) {
                properties.add(new XmlEnvironmentProperty(property));
            }
        }
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getHostname() {
        return hostname;
    }

    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildStore() {
        return buildStore;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPluginData() {
        return pluginData;
    }

    public List<XmlEnvironmentProperty> getProperties() {
        return properties;
    }

    public List<XmlEnvironment> getEnvironments() {
        return environments;
    }

    public List<XmlResource> getResources() {
        return resources;
    }
}
