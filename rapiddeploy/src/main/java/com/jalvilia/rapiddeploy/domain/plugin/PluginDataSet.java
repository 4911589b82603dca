/*
 * JPA entity storing one plugin data XML document as a string beside a plugin name and version;
 * this class neither parses nor checks the XML.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.io.Serializable;

/**
 * The stored plugin data of a server, project or environment (ProjectPlugins XML),
 * or of an integration plugin (PluginData XML, found by plugin name and version).
 */
@Entity
public class PluginDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY: the database assigns the id on insert, so it is null for a new, unsaved entity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String pluginName;

    private String pluginVersion;

    /**
     * A large object column, so the XML is not bound by a normal string column length.
     */
    @Lob
    private String pluginData;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public String getPluginData() {
        return pluginData;
    }

    public void setPluginData(String pluginData) {
        this.pluginData = pluginData;
    }
}
