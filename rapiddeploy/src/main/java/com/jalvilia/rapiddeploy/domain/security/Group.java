/*
 * Persists a security group with JPA and maps it to XML with JAXB; groups are keyed and compared
 * by name. The group owns the link to its users: its users set writes the GROUP_USERS join table,
 * and UserDetail only mirrors that set. For this reason addUser and deleteUser update both sides
 * in memory. The group's role names are GroupRole rows that share the group's name column, and
 * they are saved and removed with the group. The LDAP factory and getAttributeValue turn directory
 * attributes into groups, and UserDetail uses the same helper to build users.
 */
package com.jalvilia.rapiddeploy.domain.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * A security group: its users, and the names of the security roles it grants them.
 */
@Entity
@Table(name = "RD_GROUP")
@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
public class Group implements Serializable {

    private static final long serialVersionUID = 4702380925325478925L;

    /**
     * Used by the primary key, both join tables and GroupRole's groupName column, so all of these
     * mappings name one column.
     */
    static final String GROUP_NAME_COLUMN = "GROUP_NAME";

    /**
     * Primary key and the only input of equals and hashCode; changing it while the group is in a
     * hash set makes the set lose track of it.
     */
    @Id
    @Column(name = GROUP_NAME_COLUMN)
    private String name;

    private String description;

    private boolean enabled;

    /**
     * Stored as the constant's name, so reordering SourceType leaves stored rows intact but
     * renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private SourceType sourceType;

    /**
     * This is the owning side of the user link: JPA writes GROUP_USERS rows from this set only,
     * because UserDetail.groups is mapped by it. The set is loaded lazily, on first access.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "GROUP_USERS", joinColumns = @JoinColumn(name = GROUP_NAME_COLUMN),
            inverseJoinColumns = @JoinColumn(name = UserDetail.USERNAME_COLUMN))
    @XmlElement(name = "user")
    private Set<UserDetail> users = new HashSet<>();

    /**
     * Roles are loaded with the group, saved and deleted with it, and a role removed from the set
     * is deleted as an orphan. This link neither inserts nor updates the join column, so each
     * row's group name comes from GroupRole.groupName and must match this group's name.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = GROUP_NAME_COLUMN, insertable = false, updatable = false)
    @XmlElement(name = "role")
    private Set<GroupRole> roles = new HashSet<>();

    /** The projects linked to the group by earlier versions; project groups now live in the security document. */
    @ElementCollection
    @CollectionTable(name = "GROUP_PROJECTS", joinColumns = @JoinColumn(name = GROUP_NAME_COLUMN))
    @Column(name = "PROJECT_NAME")
    @XmlTransient
    private Set<String> projectNames = new HashSet<>();

    /**
     * Needed by JPA and JAXB, which create the group first and then fill its fields.
     */
    public Group() {
    }

    /**
     * Users and roles go through their setters, so null gives an empty set. The users set is kept
     * by reference, while the roles are copied into the mapped set. No user's own groups set is
     * updated.
     */
    public Group(String name, String description, boolean enabled, SourceType sourceType, Set<UserDetail> users,
            Set<GroupRole> roles) {
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.sourceType = sourceType;
        setUsers(users);
        setRoles(roles);
    }

    /**
     * A group read from an LDAP group entry: its name is the entry's common name (cn).
     */
    public static Group createGroupFromLDAPEntry(Attributes attributes) throws NamingException {
        Group group = new Group();
        // Null when the entry has no cn, and the group then has no key until a name is set.
        group.setName(getAttributeValue(attributes, "cn"));
        group.setDescription(getAttributeValue(attributes, "description"));
        // Groups read from LDAP are always enabled and marked as LDAP.
        group.setEnabled(true);
        group.setSourceType(SourceType.LDAP);
        return group;
    }

    /**
     * Tries the ids in order and returns the first attribute that has a non-null value, as text.
     * For example, with ids uid, sAMAccountName, cn and an entry holding only cn=ops, it returns
     * ops. A multi-valued attribute yields only its first value. Returns null when attributes is
     * null or no id matches. It is package-private so that UserDetail can share it.
     */
    static String getAttributeValue(Attributes attributes, String... attributeIds) throws NamingException {
        if (attributes != null) {
            for (String attributeId : attributeIds) {
                Attribute attribute = attributes.get(attributeId);
                if (attribute != null && attribute.get() != null) {
                    return attribute.get().toString();
                }
            }
        }
        return null;
    }

    /**
     * Adds the user to this set, which is what JPA stores, and adds this group to the user's set
     * so the in-memory user sees the change at once. A user with an equal username is not added
     * twice.
     */
    public void addUser(UserDetail user) {
        users.add(user);
        user.getGroups().add(this);
    }

    /**
     * Matches by username and by group name rather than by instance, so a detached copy of the
     * user or group is removed too. The user's side changes only in memory.
     */
    public void deleteUser(UserDetail user) {
        users.removeIf(u -> u.getUsername().equals(user.getUsername()));
        user.getGroups().removeIf(g -> name.equals(g.getName()));
    }

    /**
     * Exact, case-sensitive match against the role names; a new list is built on each call.
     */
    public boolean hasRole(String roleName) {
        return getRoleNames().contains(roleName);
    }

    /**
     * The order follows the hash set, so it can differ between calls and between loads.
     */
    public List<String> getRoleNames() {
        List<String> roleNames = new ArrayList<>();
        for (GroupRole role : roles) {
            roleNames.add(role.getRoleName());
        }
        return roleNames;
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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public Set<UserDetail> getUsers() {
        return users;
    }

    /**
     * Keeps the given set itself, not a copy; null becomes a new empty set.
     */
    public void setUsers(Set<UserDetail> users) {
        this.users = users != null ? users : new HashSet<>();
    }

    public Set<GroupRole> getRoles() {
        return roles;
    }

    /**
     * Passing the mapped set itself does nothing, because clearing first would empty the argument
     * too and leave the group with no roles. Null clears every role, and orphan removal then
     * deletes those rows.
     */
    public void setRoles(Set<GroupRole> roles) {
        if (roles == null) {
            this.roles.clear();
        } else if (roles != this.roles) {
            // keep the mapped collection: orphan removal deletes the roles left out
            this.roles.clear();
            this.roles.addAll(roles);
        }
    }

    /**
     * There is no setter, so project names change only through this set.
     */
    public Set<String> getProjectNames() {
        return projectNames;
    }

    /**
     * Equal by name only; a group with a null name equals nothing but itself, and its hash code is
     * 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Group)) {
            return false;
        }
        return name != null && name.equals(((Group) obj).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Leaves out the lazily loaded users.
        return "Group [name=" + name + ", enabled=" + enabled + ", sourceType=" + sourceType + ", roles=" + getRoleNames() + "]";
    }
}
