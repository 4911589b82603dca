/*
 * Describes one security role as its fields bind it to XML: the name and the global flag are
 * attributes, help is an element, and the permission ids, project group names and environment type
 * names are each wrapped in a list element. Only those names are written. The three object lists
 * are transient and stay empty until other code fills them from the matching names. A role is
 * equal to another role only by name.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * A security role: the permissions it grants, and (unless global) the project groups and environment types it is
 * limited to. The document keeps names; the permission, project group and environment type objects are filled in
 * from the document when the role is loaded.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Role implements Serializable {

    private static final long serialVersionUID = 5093307497264573218L;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private boolean global;

    @XmlElement
    private String help;

    /**
     * Sorted sets keep the written names in natural order with no duplicates, and a TreeSet with
     * natural ordering rejects a null name with a NullPointerException.
     */
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private Set<String> permissionIds = new TreeSet<>();

    @XmlElementWrapper(name = "projectGroups")
    @XmlElement(name = "projectGroup")
    private Set<String> projectGroupNames = new TreeSet<>();

    @XmlElementWrapper(name = "envTypes")
    @XmlElement(name = "envType")
    private Set<String> envTypeNames = new TreeSet<>();

    /**
     * Never written to or read from XML, and the name-set setters below do not touch these lists.
     */
    @XmlTransient
    private List<Permission> permissions = new ArrayList<>();

    @XmlTransient
    private List<ProjectGroup> projectGroups = new ArrayList<>();

    @XmlTransient
    private List<EnvType> envTypes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public Set<String> getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(Set<String> permissionIds) {
        // The given set is kept as is, not copied, so its ordering and any later changes the
        // caller makes carry over; null becomes an empty sorted set.
        this.permissionIds = permissionIds != null ? permissionIds : new TreeSet<>();
    }

    public Set<String> getProjectGroupNames() {
        return projectGroupNames;
    }

    public void setProjectGroupNames(Set<String> projectGroupNames) {
        this.projectGroupNames = projectGroupNames != null ? projectGroupNames : new TreeSet<>();
    }

    public Set<String> getEnvTypeNames() {
        return envTypeNames;
    }

    public void setEnvTypeNames(Set<String> envTypeNames) {
        this.envTypeNames = envTypeNames != null ? envTypeNames : new TreeSet<>();
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public List<ProjectGroup> getProjectGroups() {
        return projectGroups;
    }

    public List<EnvType> getEnvTypes() {
        return envTypes;
    }

    @Override
    public boolean equals(Object obj) {
        // A role without a name is equal to no role and hashes to 0.
        return obj instanceof Role && name != null && name.equals(((Role) obj).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Role [name=" + name + ", global=" + global + ", permissionIds=" + permissionIds + ", projectGroupNames="
                + projectGroupNames + ", envTypeNames=" + envTypeNames + "]";
    }
}
