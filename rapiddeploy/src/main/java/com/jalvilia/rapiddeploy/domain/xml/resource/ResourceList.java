package com.jalvilia.rapiddeploy.domain.xml.resource;

import com.jalvilia.rapiddeploy.domain.xml.XmlDocuments;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A list of resources kept in a file: the server's library (resources.xml in the home folder) or a project's resource.xml.
 */
@XmlRootElement(name = "resources")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceList implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "resources.xml";

    /**
     * A TreeSet ordered by Resource.compareTo, so resources stay sorted by name and a second one
     * of the same name is refused. A resource renamed while in the set may no longer be found by
     * remove.
     */
    @XmlElement(name = "resource")
    private Set<Resource> resources = new TreeSet<>();

    /**
     * Not written to the file.
     */
    @XmlTransient
    private String filePath;

    /** The server's resource library. */
    public ResourceList() {
        this(OsUtils.getMvHome() + File.separator + FILE_NAME);
    }

    public ResourceList(String filePath) {
        this.filePath = filePath;
    }

    /** The server's resource library: empty while it has never been written. */
    public static ResourceList load() {
        ResourceList library = new ResourceList();
        // When the library has never been written, this gives an empty list that carries the
        // library path, so writeFile creates the file.
        return new File(library.getFilePath()).exists() ? load(library.getFilePath()) : library;
    }

    public static ResourceList load(String filePath) {
        ResourceList list = XmlDocuments.read(ResourceList.class, new File(filePath));
        // JAXB builds the list with the no-arg constructor, which sets the library path. This puts
        // back the path actually read, so writeFile writes to the same file.
        list.filePath = filePath;
        return list;
    }

    public String getFilePath() {
        return filePath;
    }

    public void writeFile() {
        XmlDocuments.write(this, new File(filePath));
    }

    public Set<Resource> getResources() {
        return resources;
    }

    public List<String> getResourceNames() {
        List<String> names = new ArrayList<>();
        for (Resource resource : resources) {
            names.add(resource.getName());
        }
        return names;
    }

    public Resource getResourceByName(String name) {
        for (Resource resource : resources) {
            // A null argument never matches.
            if (resource.getName().equals(name)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Builds a new sorted set; scopes match by server name only.
     */
    public Set<Resource> getResourcesBy(ServerResourceScope scope) {
        Set<Resource> result = new TreeSet<>();
        for (Resource resource : resources) {
            if (resource.getServerResourceScopes().contains(scope)) {
                result.add(resource);
            }
        }
        return result;
    }

    /** Adds the resource unless one of the same name is already there. */
    public boolean addResource(Resource resource) {
        // A null resource is refused without touching the set.
        return resource != null && resources.add(resource);
    }

    /** Puts the resource in place of the one of the same name; false when there is none. */
    public boolean replaceResource(Resource resource) {
        // remove finds the old entry by name, and the new object then takes its place. When no
        // resource has that name, nothing is added.
        return resources.remove(resource) && resources.add(resource);
    }

    public boolean removeResource(Resource resource) {
        return resources.remove(resource);
    }
}
