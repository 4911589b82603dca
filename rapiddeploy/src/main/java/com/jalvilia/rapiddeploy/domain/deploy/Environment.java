/*
 * Models one installation on a server as a JPA entity, with a generated key, a link to its Server,
 * its own plugin data set and the deployment components that point back at it. Names are resolved
 * with fallbacks: the node name falls back to the stored name, and the host name is the attached
 * server's display name, else a loose value set by hand. Plugin lookups go through PluginDataSets
 * over the XML held in the data set. Plugin handlers live on the server, so clearing them here
 * clears them there.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;

/**
 * An installation (environment) on a server, of an environment type, where the applications
 * of projects are deployed. Its "hostname" is the display name of its server.
 */
@Entity
public class Environment extends SelectableNode {

    private static final long serialVersionUID = 1L;

    /**
     * The key comes from the database identity column, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    /**
     * The foreign key column holds the server's display name, which is the Server's primary key.
     */
    @ManyToOne
    @JoinColumn(name = "server_displayname")
    private Server server;

    /** The server display name, when no server object is attached. */
    @Transient
    private String hostname;

    private String version;

    private String owner;

    private String envTypeName;

    /**
     * Not stored: only envTypeName survives a reload, and setEnvType fills both.
     */
    @Transient
    private EnvType envType;

    private boolean environmentEnabled;

    private String snapshotsPath;

    /**
     * With cascade ALL and orphan removal, the data set is saved and deleted with the
     * installation, and replacing it through setPluginDataSet deletes the old row.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "pluginDataSet_id")
    private PluginDataSet pluginDataSet;

    /**
     * Deleting the installation deletes its components, and they are loaded together with it; the
     * link is owned by the component's environment field.
     */
    @OneToMany(mappedBy = "environment", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<DeploymentComponent> deploymentComponents = new HashSet<>();

    /**
     * Kept in memory only; unlike the server's set of the same type, nothing here is persisted.
     */
    @Transient
    private Set<EnvironmentProperty> environmentProperties = new HashSet<>();

    @Transient
    private Snapshot snapshot;

    public Environment() {
    }

    public Environment(String name, Server server) {
        // Passes the name and server to SelectableNode as well, and keeps the name here as the
        // persisted column.
        super(name, server);
        this.name = name;
        this.server = server;
    }

    /**
     * @param targetName a target name: server.installation[.application]
     * @return the installation name part of it, or null
     */
    public static String parseName(String targetName) {
        if (targetName == null) {
            return null;
        }
        // Splitting on dots drops trailing empty parts, so "srv." yields one part and therefore
        // null.
        String[] parts = targetName.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        // Two parts are server and installation, so "srv.inst" gives "inst".
        if (parts.length == 2) {
            return parts[1];
        }
        // With three or more parts the first is the server and the last the application, and
        // everything between is joined back: "srv.inst.app" gives "inst", "srv.a.b.app" gives
        // "a.b".
        return StringUtils.join(parts, '.', 1, parts.length - 1);
    }

    /**
     * @return the data kept for a plugin in the installation's plugin data set, or null
     */
    public PluginData getPluginDataFromXml(String pluginName, PluginType pluginType, String pluginVersion,
            boolean activeOnly) {
        // A null data set reads as an empty list and so gives null; a null version matches any
        // version, and the first matching entry with data wins.
        return PluginDataSets.getPluginData(pluginDataSet, pluginName, pluginType, pluginVersion, activeOnly);
    }

    /**
     * Environments keep no plugin handler of their own: this drops the attached server's ones,
     * so they are initialised again for this installation.
     */
    public void clearEnvironmentHandlers() {
        // Without a server there is nothing to clear; only the transport and cloud provider
        // handlers go, while the server's plugin data and selections stay.
        if (server != null) {
            server.clearServerHandlers();
        }
    }

    @Override
    public String getSelectableNodeName() {
        String nodeName = super.getSelectableNodeName();
        // Falls back to the stored installation name when SelectableNode gives null.
        return nodeName != null ? nodeName : name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    /**
     * @return the display name of the server of this installation
     */
    public String getHostname() {
        // An attached server always wins, so setHostname and setServerDisplayName only show
        // through while server is null.
        return server != null ? server.getDisplayname() : hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getServerDisplayName() {
        return getHostname();
    }

    public void setServerDisplayName(String serverDisplayName) {
        // Writes the same transient field as setHostname; neither changes the server link.
        this.hostname = serverDisplayName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getEnvTypeName() {
        return envTypeName;
    }

    public void setEnvTypeName(String envTypeName) {
        this.envTypeName = envTypeName;
    }

    public EnvType getEnvType() {
        return envType;
    }

    /**
     * Sets the environment type, and its name as the stored type name.
     */
    public void setEnvType(EnvType envType) {
        this.envType = envType;
        // A null type leaves the stored name as it was, so clearing the type does not clear
        // envTypeName.
        if (envType != null) {
            this.envTypeName = envType.getName();
        }
    }

    public boolean getEnvironmentEnabled() {
        return environmentEnabled;
    }

    public void setEnvironmentEnabled(boolean environmentEnabled) {
        this.environmentEnabled = environmentEnabled;
    }

    /**
     * Same field as getEnvironmentEnabled; both accessor pairs read and write environmentEnabled.
     */
    public boolean isEnabled() {
        return environmentEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.environmentEnabled = enabled;
    }

    public String getSnapshotsPath() {
        return snapshotsPath;
    }

    public void setSnapshotsPath(String snapshotsPath) {
        this.snapshotsPath = snapshotsPath;
    }

    public PluginDataSet getPluginDataSet() {
        return pluginDataSet;
    }

    public void setPluginDataSet(PluginDataSet pluginDataSet) {
        this.pluginDataSet = pluginDataSet;
    }

    public Set<DeploymentComponent> getDeploymentComponents() {
        return deploymentComponents;
    }

    public void setDeploymentComponents(Set<DeploymentComponent> deploymentComponents) {
        this.deploymentComponents = deploymentComponents;
    }

    public Set<EnvironmentProperty> getEnvironmentProperties() {
        // Returns the held set itself, so changes made through it change this installation's set.
        return environmentProperties;
    }

    public void setEnvironmentProperties(Set<EnvironmentProperty> environmentProperties) {
        this.environmentProperties = environmentProperties;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
    }
}
