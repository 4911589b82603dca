/*
 * Stores a deployment project as a JPA entity keyed by its name, holding its settings, owner,
 * selected plugin names, plugin data set, and the components and pending configuration changes
 * that point back to it. Many fields are marked Transient and are neither stored nor loaded with
 * the row. The three plugin handlers are also Java transient, so they are dropped when the object
 * is serialised. The selected plugin getters fall back, whenever the selection is blank, to the
 * active entry of the matching type in the plugin data set, read through PluginDataSets.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.blueprint.BlueprintData;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfoList;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;

/**
 * A deployment project, known by its name. The database keeps its settings, selected plugins
 * and targets; its classpath, orchestration, dictionary, resources, packages info and blueprint
 * data live in the project files and are loaded by the services at run time.
 */
@Entity
public class Project implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The name is the primary key, so the components and pending changes refer to the project by
     * it.
     */
    @Id
    private String name;

    /**
     * Column sized for descriptions of up to 4000 characters.
     */
    @Column(length = 4000)
    private String description;

    /**
     * Many projects can share one owner; the link is stored in the owner_username column.
     */
    @ManyToOne
    @JoinColumn(name = "owner_username")
    private UserDetail owner;

    private String logDirectory;

    private boolean enabled;

    private String orchestrationFileName;

    /**
     * The three selection fields may stay blank: their getters then fall back to the active plugin
     * of the matching type in pluginDataSet, so clearing a selection brings that fallback back.
     */
    private String selectedScmPluginName;

    private String selectedArtifactPluginName;

    private String selectedMigrationPluginName;

    /**
     * Saved and deleted with the project; replacing it deletes the old data set row through orphan
     * removal.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "pluginDataSet_id")
    private PluginDataSet pluginDataSet;

    /**
     * Deleting the project deletes its components; unlike the sets in Environment and Server, this
     * one keeps the default lazy fetch, so it is loaded only when first read.
     */
    @OneToMany(mappedBy = "project", cascade = CascadeType.REMOVE)
    private Set<DeploymentComponent> deploymentComponents = new HashSet<>();

    /**
     * Pending configuration changes are deleted with the project and, like the components, loaded
     * lazily.
     */
    @OneToMany(mappedBy = "project", cascade = CascadeType.REMOVE)
    private Set<EnvConfigPendingChange> envConfigPendingChange = new HashSet<>();

    /**
     * Not stored, and left null until set, unlike the persisted sets, which start empty.
     */
    @Transient
    private List<String> propertyFiles;

    @Transient
    private Classpath classpath;

    @Transient
    private Orchestration orchestration;

    @Transient
    private DataDictionary dataDictionary;

    @Transient
    private ResourceList resourceList;

    @Transient
    private PackageInfoList packagesInfo;

    @Transient
    private BlueprintData blueprintData;

    /**
     * Kept out of both the database and Java serialisation, so a deserialised project has no
     * handlers until they are set again.
     */
    @Transient
    private transient IPluginScm scmHandler;

    @Transient
    private transient IPluginArtifact artifactHandler;

    @Transient
    private transient IPluginProjectMigration migrationHandler;

    /**
     * @return the data kept for a plugin in the project's plugin data set, or null
     */
    public PluginData getPluginDataFromXml(String pluginName, PluginType pluginType, String pluginVersion,
            boolean activeOnly) {
        // A null data set, no matching entry, or an entry without data all give null; a null
        // version matches any version and the first match wins.
        return PluginDataSets.getPluginData(pluginDataSet, pluginName, pluginType, pluginVersion, activeOnly);
    }

    /**
     * Forgets the plugin handlers, so they are looked up and initialised again on next use.
     */
    public void clearProjectHandlers() {
        // Only the cached handlers go; the selected names and the plugin data set stay, so the
        // selections survive.
        scmHandler = null;
        artifactHandler = null;
        migrationHandler = null;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public UserDetail getOwner() {
        return owner;
    }

    public void setOwner(UserDetail owner) {
        this.owner = owner;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getOrchestrationFileName() {
        return orchestrationFileName;
    }

    public void setOrchestrationFileName(String orchestrationFileName) {
        this.orchestrationFileName = orchestrationFileName;
    }

    /**
     * @return the selected SCM plugin, else the active one of the plugin data set
     */
    public String getSelectedScmPluginName() {
        // isBlank covers null, empty and spaces. With the field empty and a data set holding an
        // inactive scm entry "a" and an active one "b", this returns "b"; with no active entry or
        // no data set it returns null.
        if (StringUtils.isBlank(selectedScmPluginName)) {
            return PluginDataSets.getActivePluginName(pluginDataSet, PluginType.scm);
        }
        return selectedScmPluginName;
    }

    public void setSelectedScmPluginName(String selectedScmPluginName) {
        this.selectedScmPluginName = selectedScmPluginName;
    }

    /**
     * @return the selected artifact repository plugin, else the active one of the plugin data set
     */
    public String getSelectedArtifactPluginName() {
        // Same fallback for the artifact type; a non-blank selection is returned even when that
        // plugin is absent from the data set.
        if (StringUtils.isBlank(selectedArtifactPluginName)) {
            return PluginDataSets.getActivePluginName(pluginDataSet, PluginType.artifact);
        }
        return selectedArtifactPluginName;
    }

    public void setSelectedArtifactPluginName(String selectedArtifactPluginName) {
        this.selectedArtifactPluginName = selectedArtifactPluginName;
    }

    /**
     * @return the selected project migration plugin, else the active one of the plugin data set
     */
    public String getSelectedMigrationPluginName() {
        // Same fallback for the projectMigration type.
        if (StringUtils.isBlank(selectedMigrationPluginName)) {
            return PluginDataSets.getActivePluginName(pluginDataSet, PluginType.projectMigration);
        }
        return selectedMigrationPluginName;
    }

    public void setSelectedMigrationPluginName(String selectedMigrationPluginName) {
        this.selectedMigrationPluginName = selectedMigrationPluginName;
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

    public Set<EnvConfigPendingChange> getEnvConfigPendingChange() {
        return envConfigPendingChange;
    }

    public void setEnvConfigPendingChange(Set<EnvConfigPendingChange> envConfigPendingChange) {
        this.envConfigPendingChange = envConfigPendingChange;
    }

    public List<String> getPropertyFiles() {
        // Returns the list held, which may be null.
        return propertyFiles;
    }

    public void setPropertyFiles(List<String> propertyFiles) {
        this.propertyFiles = propertyFiles;
    }

    public Classpath getClasspath() {
        return classpath;
    }

    public void setClasspath(Classpath classpath) {
        this.classpath = classpath;
    }

    public Orchestration getOrchestration() {
        return orchestration;
    }

    public void setOrchestration(Orchestration orchestration) {
        this.orchestration = orchestration;
    }

    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    public void setDataDictionary(DataDictionary dataDictionary) {
        this.dataDictionary = dataDictionary;
    }

    public ResourceList getResourceList() {
        return resourceList;
    }

    public void setResourceList(ResourceList resourceList) {
        this.resourceList = resourceList;
    }

    public PackageInfoList getPackagesInfo() {
        return packagesInfo;
    }

    public void setPackagesInfo(PackageInfoList packagesInfo) {
        this.packagesInfo = packagesInfo;
    }

    public BlueprintData getBlueprintData() {
        return blueprintData;
    }

    public void setBlueprintData(BlueprintData blueprintData) {
        this.blueprintData = blueprintData;
    }

    public IPluginScm getScmHandler() {
        return scmHandler;
    }

    /**
     * Set by callers; nothing in this class creates a handler, and clearProjectHandlers resets all
     * three.
     */
    public void setScmHandler(IPluginScm scmHandler) {
        this.scmHandler = scmHandler;
    }

    public IPluginArtifact getArtifactHandler() {
        return artifactHandler;
    }

    public void setArtifactHandler(IPluginArtifact artifactHandler) {
        this.artifactHandler = artifactHandler;
    }

    public IPluginProjectMigration getMigrationHandler() {
        return migrationHandler;
    }

    public void setMigrationHandler(IPluginProjectMigration migrationHandler) {
        this.migrationHandler = migrationHandler;
    }
}
