/*
 * Persists one role name given to one group as its own row. Each row has a generated id and
 * carries the group's name in the shared GROUP_NAME column. Equality uses the group and role
 * names, not the id. As a result, a new instance equals a stored one with the same names, and the
 * hash code does not change when the id is assigned.
 */
package com.jalvilia.rapiddeploy.domain.security;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * The name of a security role given to a group (the role itself lives in the security document).
 */
@Entity
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupRole implements Serializable {

    private static final long serialVersionUID = -8213372722575632918L;

    /**
     * Generated by the database on insert and left out of XML, so roles read from XML arrive
     * without an id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @XmlTransient
    private Long id;

    /**
     * This field writes the column that Group's role link joins on, because that link neither
     * inserts nor updates the column.
     */
    @Column(name = Group.GROUP_NAME_COLUMN)
    private String groupName;

    @Column(nullable = false)
    private String roleName;

    /**
     * Only for JPA and JAXB; code builds roles with both names.
     */
    protected GroupRole() {
    }

    public GroupRole(String groupName, String roleName) {
        this.groupName = groupName;
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GroupRole)) {
            return false;
        }
        GroupRole other = (GroupRole) obj;
        return Objects.equals(groupName, other.groupName) && Objects.equals(roleName, other.roleName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName, roleName);
    }

    @Override
    public String toString() {
        return "GroupRole [groupName=" + groupName + ", roleName=" + roleName + "]";
    }
}
