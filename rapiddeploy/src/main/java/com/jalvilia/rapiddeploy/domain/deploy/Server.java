/*
 * Stores a target server as a JPA entity keyed by its display name. It holds a free-text host name
 * field that can list several hosts, its selected transport and cloud provider plugins, a plugin
 * data set, and the installations and properties that point back at it. updateXmlfromPlugin is the
 * path that writes a plugin's data: it rewrites the data set XML through PluginDataSets, then
 * records the selection and keeps the plugin as the live handler. The selection getters fall back
 * to the data set's active entry when blank, and clearServerHandlers drops only the live handlers.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;

/**
 * A target server, known by its display name. It may stand for several host names
 * (kept as one text, separated by commas, semicolons or white space), and reaches them
 * through its selected transport (and cloud provider) plugin.
 */
@Entity
public class Server extends SelectableNode {

    private static final long serialVersionUID = 1L;

    /**
     * The display name is the primary key, and Environment's server_displayname join column refers
     * to it.
     */
    @Id
    private String displayname;

    /**
     * May list several hosts in one string; getHostnames splits it.
     */
    private String hostname;

    private boolean serverEnabled;

    private String product;

    private String version;

    private String buildStore;

    private String selectedTransportPluginName;

    /**
     * Unlike the plugin names, the resource names have no fallback and are returned as stored.
     */
    private String selectedTransportResourceName;

    private String selectedCloudProviderPluginName;

    private String selectedCloudProviderResourceName;

    /**
     * Saved and deleted with the server, and an old data set is removed when replaced.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "pluginDataSet_id")
    private PluginDataSet pluginDataSet;

    /**
     * Deleting the server deletes its installations, and through Environment's own cascade their
     * deployment components; installations load eagerly with the server.
     */
    @OneToMany(mappedBy = "server", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<Environment> environments = new HashSet<>();

    /**
     * Persisted here through the property's server field, whereas Environment keeps a set of the
     * same type only in memory.
     */
    @OneToMany(mappedBy = "server", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<EnvironmentProperty> environmentProperties = new HashSet<>();

    /**
     * Kept out of the database and of Java serialisation; set by updateXmlfromPlugin or the
     * setter, and cleared by clearServerHandlers.
     */
    @Transient
    private transient IPluginFunction transportHandler;

    @Transient
    private transient IPluginFunction cloudProviderHandler;

    public Server() {
    }

    public Server(String displayname) {
        // Passes null where Environment passes its server.
        super(displayname, null);
        this.displayname = displayname;
    }

    /**
     * @param targetName a target name: server.installation[.application]
     * @return the server display name part of it
     */
    public static String parseDisplayName(String targetName) {
        if (targetName == null) {
            return null;
        }
        // Takes everything before the first dot: "srv.inst.app" gives "srv", and a name with no
        // dot comes back whole.
        return StringUtils.substringBefore(targetName, ".");
    }

    /**
     * @return the host names this server stands for, in the order given
     */
    public List<String> getHostnames() {
        List<String> hostnames = new ArrayList<>();
        if (StringUtils.isNotBlank(hostname)) {
            // Trimming first stops a leading space from making an empty first item; separators are
            // runs of commas, semicolons or white space, so " a, b;a  c " gives [a, b, c].
            for (String name : hostname.trim().split("[,;\\s]+")) {
                // A leading comma still yields an empty first part, which this skips; a duplicate
                // keeps its first position.
                if (StringUtils.isNotBlank(name) && !hostnames.contains(name)) {
                    hostnames.add(name);
                }
            }
        }
        // A new list on each call, empty when the field is blank, so changes to it never reach the
        // field.
        return hostnames;
    }

    /**
     * Keeps the data of an initialised transport or cloud provider plugin as the server's active
     * plugin of that type, selects it and keeps it as the server's handler.
     */
    public void updateXmlfromPlugin(IPluginFunction plugin) {
        // Must come first: it creates the data set when missing, marks every other plugin of the
        // same type inactive, sets this one active with its current data and version, and writes
        // the XML back.
        pluginDataSet = PluginDataSets.update(pluginDataSet, plugin);
        // Only transport and cloud provider plugins change the selection and handler; a plugin of
        // another type only updates the data set.
        if (plugin.getPluginType() == PluginType.transport) {
            selectedTransportPluginName = plugin.getPluginName();
            transportHandler = plugin;
        } else if (plugin.getPluginType() == PluginType.cloudProvider) {
            selectedCloudProviderPluginName = plugin.getPluginName();
            cloudProviderHandler = plugin;
        }
    }

    /**
     * @return the data kept for a plugin in the server's plugin data set, or null
     */
    public PluginData getPluginDataFromXml(String pluginName, PluginType pluginType, String pluginVersion,
            boolean activeOnly) {
        return PluginDataSets.getPluginData(pluginDataSet, pluginName, pluginType, pluginVersion, activeOnly);
    }

    /**
     * Forgets the plugin handlers, so they are looked up and initialised again on next use.
     */
    public void clearServerHandlers() {
        // The selected names and plugin data set stay, so the selection survives the reset.
        transportHandler = null;
        cloudProviderHandler = null;
    }

    @Override
    public String getSelectableNodeName() {
        String name = super.getSelectableNodeName();
        // Falls back to the display name when SelectableNode gives null.
        return name != null ? name : displayname;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public boolean getServerEnabled() {
        return serverEnabled;
    }

    /**
     * Same field as getServerEnabled.
     */
    public boolean isEnabled() {
        return serverEnabled;
    }

    public void setServerEnabled(boolean serverEnabled) {
        this.serverEnabled = serverEnabled;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildStore() {
        return buildStore;
    }

    public void setBuildStore(String buildStore) {
        this.buildStore = buildStore;
    }

    /**
     * @return the selected transport plugin, else the active one of the plugin data set
     */
    public String getSelectedTransportPluginName() {
        // A blank selection falls back to the first active transport entry in the data set, or
        // null when there is none; updateXmlfromPlugin sets both to the same name.
        if (StringUtils.isBlank(selectedTransportPluginName)) {
            return PluginDataSets.getActivePluginName(pluginDataSet, PluginType.transport);
        }
        return selectedTransportPluginName;
    }

    public void setSelectedTransportPluginName(String selectedTransportPluginName) {
        this.selectedTransportPluginName = selectedTransportPluginName;
    }

    public String getSelectedTransportResourceName() {
        return selectedTransportResourceName;
    }

    public void setSelectedTransportResourceName(String selectedTransportResourceName) {
        this.selectedTransportResourceName = selectedTransportResourceName;
    }

    /**
     * @return the selected cloud provider plugin, else the active one of the plugin data set
     */
    public String getSelectedCloudProviderPluginName() {
        // Same fallback for the cloudProvider type.
        if (StringUtils.isBlank(selectedCloudProviderPluginName)) {
            return PluginDataSets.getActivePluginName(pluginDataSet, PluginType.cloudProvider);
        }
        return selectedCloudProviderPluginName;
    }

    public void setSelectedCloudProviderPluginName(String selectedCloudProviderPluginName) {
        this.selectedCloudProviderPluginName = selectedCloudProviderPluginName;
    }

    public String getSelectedCloudProviderResourceName() {
        return selectedCloudProviderResourceName;
    }

    public void setSelectedCloudProviderResourceName(String selectedCloudProviderResourceName) {
        this.selectedCloudProviderResourceName = selectedCloudProviderResourceName;
    }

    public PluginDataSet getPluginDataSet() {
        return pluginDataSet;
    }

    public void setPluginDataSet(PluginDataSet pluginDataSet) {
        this.pluginDataSet = pluginDataSet;
    }

    public Set<Environment> getEnvironments() {
        return environments;
    }

    public void setEnvironments(Set<Environment> environments) {
        this.environments = environments;
    }

    public Set<EnvironmentProperty> getEnvironmentProperties() {
        return environmentProperties;
    }

    public void setEnvironmentProperties(Set<EnvironmentProperty> environmentProperties) {
        this.environmentProperties = environmentProperties;
    }

    public IPluginFunction getTransportHandler() {
        return transportHandler;
    }

    public void setTransportHandler(IPluginFunction transportHandler) {
        this.transportHandler = transportHandler;
    }

    public IPluginFunction getCloudProviderHandler() {
        return cloudProviderHandler;
    }

    public void setCloudProviderHandler(IPluginFunction cloudProviderHandler) {
        this.cloudProviderHandler = cloudProviderHandler;
    }
}
