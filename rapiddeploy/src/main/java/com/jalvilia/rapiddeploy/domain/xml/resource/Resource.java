/*
 * Describes one library resource in XML: name, description, plugin file path, plugin type, format,
 * and the lists of project and server scopes that reference it. Identity, ordering and the string
 * form all come from the name alone, so two resources with the same name are equal whatever else
 * differs. Scope lists are changed through add and remove methods that look up a scope by building
 * a new scope object and relying on its equality. The add methods reject blank names and repeats.
 * The plugin object is transient, so it is null after reading until setResourcePlugin is called.
 */
package com.jalvilia.rapiddeploy.domain.xml.resource;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A resource of the library: its plugin file (path), its plugin type and format, and the projects and servers that use it.
 */
@XmlRootElement(name = "resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class Resource implements Serializable, Comparable<Resource> {

    private static final long serialVersionUID = 1L;

    /** Folder of the resource files; a new resource's path starts here. */
    public static final String RESOURCES_FOLDER = "resources";

    private String name;
    private String description;
    private String path;
    private String resourceType;
    private ResourceFormat resourceFormat;

    @XmlElementWrapper(name = "projectResourceScopes")
    @XmlElement(name = "projectResourceScope")
    private List<ProjectResourceScope> projectResourceScopes = new ArrayList<>();

    @XmlElementWrapper(name = "serverResourceScopes")
    @XmlElement(name = "serverResourceScope")
    private List<ServerResourceScope> serverResourceScopes = new ArrayList<>();

    private transient IPluginResource resourcePlugin;

    public Resource() {
        // A new resource starts at the resources folder under OsUtils.getMvHome(), joined with the
        // platform separator; setPath replaces this.
        this.path = OsUtils.getMvHome() + File.separator + RESOURCES_FOLDER;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceFormat getResourceFormat() {
        return resourceFormat;
    }

    public void setResourceFormat(ResourceFormat resourceFormat) {
        this.resourceFormat = resourceFormat;
    }

    public IPluginResource getResourcePlugin() {
        return resourcePlugin;
    }

    public void setResourcePlugin(IPluginResource resourcePlugin) {
        this.resourcePlugin = resourcePlugin;
    }

    /** Where the files of a library resource go inside a deployment package. */
    public String getPackageRelativePath() {
        // Always joined with '/', whatever the platform; a null name gives resources/null.
        return RESOURCES_FOLDER + "/" + name;
    }

    public List<ProjectResourceScope> getProjectResourceScopes() {
        return projectResourceScopes;
    }

    public List<ServerResourceScope> getServerResourceScopes() {
        return serverResourceScopes;
    }

    public List<String> getProjectReferencesAsString() {
        // Drops repeated names but keeps the order in which they were first seen; repeats can
        // arrive when the list is filled from XML or edited through the getter.
        List<String> names = new ArrayList<>();
        for (ProjectResourceScope scope : projectResourceScopes) {
            if (!names.contains(scope.getProjectName())) {
                names.add(scope.getProjectName());
            }
        }
        return names;
    }

    public List<String> getServerReferencesAsString() {
        List<String> names = new ArrayList<>();
        for (ServerResourceScope scope : serverResourceScopes) {
            if (!names.contains(scope.getServerName())) {
                names.add(scope.getServerName());
            }
        }
        return names;
    }

    public boolean isReferencedByProject(String projectName) {
        // Matches through ProjectResourceScope equality, which compares names only.
        return projectResourceScopes.contains(new ProjectResourceScope(projectName));
    }

    public boolean addProjectScope(String projectName) {
        // Returns false for a blank name or a project already present, so this method stores each
        // name once.
        if (StringUtils.isBlank(projectName) || isReferencedByProject(projectName)) {
            return false;
        }
        return projectResourceScopes.add(new ProjectResourceScope(projectName));
    }

    public boolean removeProjectScope(String projectName) {
        // List.remove drops only the first matching scope, whereas removeAllProjectReferences
        // drops every match.
        return projectResourceScopes.remove(new ProjectResourceScope(projectName));
    }

    public boolean removeAllProjectReferences(String projectName) {
        return projectResourceScopes.removeIf(scope -> Objects.equals(scope.getProjectName(), projectName));
    }

    public boolean hasServerScope(String serverName) {
        return serverResourceScopes.contains(new ServerResourceScope(serverName));
    }

    public boolean addServerScope(String serverName) {
        // Same rule as addProjectScope: blank or already present names return false.
        if (StringUtils.isBlank(serverName) || hasServerScope(serverName)) {
            return false;
        }
        return serverResourceScopes.add(new ServerResourceScope(serverName));
    }

    public boolean removeServerScope(String serverName) {
        return serverResourceScopes.remove(new ServerResourceScope(serverName));
    }

    public boolean removeAllServerResourceScope(String serverName) {
        // Removes every scope whose server name matches, null included.
        return serverResourceScopes.removeIf(scope -> Objects.equals(scope.getServerName(), serverName));
    }

    @Override
    public int compareTo(Resource other) {
        // StringUtils.compare puts a null name before any other name and treats two nulls as
        // equal, so compareTo returns 0 exactly when equals is true.
        return StringUtils.compare(name, other.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Resource && Objects.equals(name, ((Resource) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
