/*
 * Mutable tree node holding what was read from a configuration file: a node name, keyed entries,
 * child nodes and a flat property list. Children are added one at a time, or whole lists are
 * swapped through the setters. toString walks the whole tree recursively.
 */
package com.jalvilia.rapiddeploy.domain.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

/**
 * The content of a python configuration file: its plain properties, and a tree of nodes
 * (one per array variable and nesting level) holding the array entries.
 */
public class ConfigurationData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The name of this level in the tree.
     */
    private String node;
    /**
     * Keyed entries at this level; each key maps to a list of properties.
     */
    private List<EnvironmentPropertyHashMapEntryType> configuration = new ArrayList<>();
    /**
     * Child nodes. Each child is itself a ConfigurationData, which makes the tree recursive.
     */
    private List<ConfigurationData> configurationData = new ArrayList<>();
    /**
     * Properties at this level that have no key.
     */
    private List<EnvironmentProperty> configurationList = new ArrayList<>();

    /**
     * Appends with no duplicate check. The list must be non-null, which holds unless a setter
     * stored null.
     */
    public void addConfigurationData(ConfigurationData child) {
        configurationData.add(child);
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    /**
     * The live list is returned, so callers can edit it in place.
     */
    public List<EnvironmentPropertyHashMapEntryType> getConfiguration() {
        return configuration;
    }

    /**
     * The list is stored as given, so a null here is kept.
     */
    public void setConfiguration(List<EnvironmentPropertyHashMapEntryType> configuration) {
        this.configuration = configuration;
    }

    public List<ConfigurationData> getConfigurationData() {
        return configurationData;
    }

    public void setConfigurationData(List<ConfigurationData> configurationData) {
        this.configurationData = configurationData;
    }

    public List<EnvironmentProperty> getConfigurationList() {
        return configurationList;
    }

    public void setConfigurationList(List<EnvironmentProperty> configurationList) {
        this.configurationList = configurationList;
    }

    @Override
    public String toString() {
        // Children are printed through their own toString, so deep trees produce long output.
        return "ConfigurationData [node=" + node + ", configuration=" + configuration + ", configurationData="
                + configurationData + ", configurationList=" + configurationList + "]";
    }
}
