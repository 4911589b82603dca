/*
 * Holds a flat copy of a user for an XML backup: the constructor copies every field from a user
 * detail, and the getters hand the values back once the backup is read. The username, enabled flag
 * and source type are attributes. The password, names, email and description are unannotated
 * fields, so they become child elements.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A user as kept in a backup (its groups are kept on the groups).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlUser implements Serializable {

    private static final long serialVersionUID = 3180862093771934539L;

    @XmlAttribute
    private String username;

    private String password;

    @XmlAttribute
    private boolean enabled;

    @XmlAttribute
    private SourceType sourceType;

    private String firstname;

    private String lastname;

    private String email;

    private String description;

    /**
     * Kept for the XML binding, which creates an empty instance and fills its fields directly
     * while reading.
     */
    protected XmlUser() {
    }

    public XmlUser(UserDetail user) {
        this.username = user.getUsername();
        // The password is copied exactly as the user detail returns it; nothing here changes it.
        this.password = user.getPassword();
        this.enabled = user.isEnabled();
        this.sourceType = user.getSourceType();
        this.firstname = user.getFirstname();
        this.lastname = user.getLastname();
        this.email = user.getEmail();
        this.description = user.getDescription();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }
}
