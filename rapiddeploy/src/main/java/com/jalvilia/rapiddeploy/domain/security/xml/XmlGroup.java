/*
 * Holds a flat copy of a group for an XML backup. The constructor builds it from a live group, and
 * the getters hand the values back. Users are kept by username and roles by name, each as a
 * repeated element with no wrapper, so the group keeps its links to users and roles only as names.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A group as kept in a backup: its users and roles by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlGroup implements Serializable {

    private static final long serialVersionUID = 6627851960188185170L;

    @XmlAttribute
    private String name;

    /**
     * Under field access, an unannotated field is written as a child element rather than an
     * attribute.
     */
    private String description;

    @XmlAttribute
    private boolean enabled;

    @XmlAttribute
    private SourceType sourceType;

    @XmlElement(name = "user")
    private List<String> userNames = new ArrayList<>();

    @XmlElement(name = "role")
    private List<String> roleNames = new ArrayList<>();

    /**
     * Kept for the XML binding, which needs a no-argument constructor to create instances while
     * reading.
     */
    protected XmlGroup() {
    }

    public XmlGroup(Group group) {
        this.name = group.getName();
        this.description = group.getDescription();
        this.enabled = group.isEnabled();
        this.sourceType = group.getSourceType();
        // Users are reduced to their usernames, in the order the group returns them.
        for (UserDetail user : group.getUsers()) {
            userNames.add(user.getUsername());
        }
        roleNames.addAll(group.getRoleNames());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public List<String> getRoleNames() {
        return roleNames;
    }
}
