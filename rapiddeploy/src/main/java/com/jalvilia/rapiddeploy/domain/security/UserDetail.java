/*
 * Persists a user with JPA, maps it to XML with JAXB and serves as the Spring Security principal;
 * users are keyed and compared by username. Group membership is the inverse side of Group.users
 * and is loaded eagerly. getAuthorities walks each group's roles on every call to turn role names
 * into authorities. Factories build users from LDAP entries and the user for nobody signed in, and
 * modifyBasicUserAttributes copies profile data between two instances. rawPassword, activeNodes
 * and security exist only in memory: they are neither stored nor written to XML.
 */
package com.jalvilia.rapiddeploy.domain.security;

import com.jalvilia.rapiddeploy.domain.security.xml.Security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Transient;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A RapidDeploy user and the Spring Security principal: its authorities are the role names of its groups.
 */
@Entity
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserDetail implements UserDetails {

    private static final long serialVersionUID = -1907385419436000871L;

    /**
     * Group's GROUP_USERS join table uses this name for its user column, so it must match the key
     * column here.
     */
    static final String USERNAME_COLUMN = "USERNAME";

    /** The name of the user that is not signed in. */
    private static final String ANONYMOUS_USERNAME = "anonymousUser";

    /**
     * Primary key and the only input of equals and hashCode.
     */
    @Id
    @Column(name = USERNAME_COLUMN)
    private String username;

    private String password;

    /**
     * Kept only in memory and out of XML; only the constructor sets it.
     */
    @Transient
    @XmlTransient
    private String rawPassword;

    private boolean enabled;

    @Enumerated(EnumType.STRING)
    private SourceType sourceType;

    /**
     * This is the inverse side: JPA stores membership only from Group.users, so a change made here
     * alone is not saved. Loaded eagerly so that getAuthorities can read the groups and their
     * roles once the user is loaded.
     */
    @ManyToMany(mappedBy = "users", fetch = FetchType.EAGER)
    @XmlElement(name = "group")
    private Set<Group> groups = new HashSet<>();

    private String firstname;

    private String lastname;

    private String description;

    private String email;

    private String dateFormat;

    private Integer tutorialVersion;

    private String fieldsetPosition;

    private Integer fieldsetWidth;

    private Integer autoRefreshInterval;

    private String locale;

    private String layoutName;

    private String themeName;

    private Integer pageSize;

    private Integer tableFilterDelay;

    /** Active nodes counted once per signed-in user for the licence check. */
    @Transient
    @XmlTransient
    private Integer activeNodes;

    /** The security document loaded for this signed-in user. */
    @Transient
    @XmlTransient
    private Security security;

    public UserDetail() {
    }

    /**
     * Groups go through setGroups, so null gives an empty set; the groups' own user sets are not
     * changed.
     */
    public UserDetail(String username, String password, boolean enabled, SourceType sourceType, Set<Group> groups,
            String firstname, String lastname, String description, String email, String rawPassword) {
        this.username = username;
        this.password = password;
        this.enabled = enabled;
        this.sourceType = sourceType;
        setGroups(groups);
        this.firstname = firstname;
        this.lastname = lastname;
        this.description = description;
        this.email = email;
        this.rawPassword = rawPassword;
    }

    /**
     * The user standing for nobody signed in: no groups, so no rights.
     */
    public static UserDetail createDefaultUserDetail(boolean enabled) {
        UserDetail user = new UserDetail();
        user.setUsername(ANONYMOUS_USERNAME);
        user.setEnabled(enabled);
        // No groups are set, so getAuthorities returns an empty set for this user.
        user.setSourceType(SourceType.RD);
        return user;
    }

    /**
     * A user read from an LDAP person entry: its user name is the entry's uid, sAMAccountName or cn.
     */
    public static UserDetail createUserDetailFromLDAPEntry(Attributes attributes) throws NamingException {
        // The user name is the first of uid, sAMAccountName and cn that the entry holds, or null
        // if it holds none.
        return createUserDetailFromLDAPEntry(Group.getAttributeValue(attributes, "uid", "sAMAccountName", "cn"), attributes);
    }

    /**
     * A user signed in through LDAP; the entry's attributes (if any) give its names, description and e-mail.
     */
    public static UserDetail createUserDetailFromLDAPEntry(String username, Attributes attributes) throws NamingException {
        // With null attributes every lookup returns null, so only the name, the enabled flag and
        // the LDAP source are set.
        UserDetail user = new UserDetail();
        user.setUsername(username);
        user.setEnabled(true);
        user.setSourceType(SourceType.LDAP);
        user.setFirstname(Group.getAttributeValue(attributes, "givenName"));
        user.setLastname(Group.getAttributeValue(attributes, "sn"));
        user.setDescription(Group.getAttributeValue(attributes, "description"));
        user.setEmail(Group.getAttributeValue(attributes, "mail"));
        return user;
    }

    /**
     * Copies the scalar attributes (not the user name, the password or the collections) from source to target.
     */
    public static void modifyBasicUserAttributes(UserDetail target, UserDetail source) {
        // Settings such as date format, locale and page size are not copied, and neither are the
        // in-memory fields.
        target.setEnabled(source.isEnabled());
        target.setSourceType(source.getSourceType());
        target.setFirstname(source.getFirstname());
        target.setLastname(source.getLastname());
        target.setDescription(source.getDescription());
        target.setEmail(source.getEmail());
    }

    /**
     * Changes only this side, which JPA does not store; Group.addUser updates both sides.
     */
    public void addGroup(Group group) {
        groups.add(group);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        Set<GrantedAuthority> authorities = new HashSet<>();
        for (Group group : groups) {
            for (GroupRole role : group.getRoles()) {
                authorities.add(new SimpleGrantedAuthority(role.getRoleName()));
            }
        }
        return authorities;
    }

    /**
     * Trims each name part, joins the parts with a space and trims the result. For username u1,
     * firstname ' Ann ' and lastname null, the result is 'u1 (Ann)'. When both parts are blank,
     * the result is just the username.
     */
    public String getUserAndName() {
        String name = StringUtils.trimToEmpty(StringUtils.trimToEmpty(firstname) + " " + StringUtils.trimToEmpty(lastname));
        return name.isEmpty() ? username : username + " (" + name + ")";
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRawPassword() {
        return rawPassword;
    }

    @Override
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

    public Set<Group> getGroups() {
        return groups;
    }

    /**
     * Keeps the given set itself, not a copy; null becomes a new empty set.
     */
    public void setGroups(Set<Group> groups) {
        this.groups = groups != null ? groups : new HashSet<>();
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Integer getTutorialVersion() {
        return tutorialVersion;
    }

    public void setTutorialVersion(Integer tutorialVersion) {
        this.tutorialVersion = tutorialVersion;
    }

    public String getFieldsetPosition() {
        return fieldsetPosition;
    }

    public void setFieldsetPosition(String fieldsetPosition) {
        this.fieldsetPosition = fieldsetPosition;
    }

    public Integer getFieldsetWidth() {
        return fieldsetWidth;
    }

    public void setFieldsetWidth(Integer fieldsetWidth) {
        this.fieldsetWidth = fieldsetWidth;
    }

    public Integer getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    public void setAutoRefreshInterval(Integer autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getTableFilterDelay() {
        return tableFilterDelay;
    }

    public void setTableFilterDelay(Integer tableFilterDelay) {
        this.tableFilterDelay = tableFilterDelay;
    }

    public Integer getActiveNodes() {
        return activeNodes;
    }

    public void setActiveNodes(Integer activeNodes) {
        this.activeNodes = activeNodes;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    /**
     * Equal by username only; a user with a null username equals nothing but itself, and its hash
     * code is 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserDetail)) {
            return false;
        }
        return username != null && username.equals(((UserDetail) obj).username);
    }

    @Override
    public int hashCode() {
        return username != null ? username.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Leaves out the groups and the password.
        return "UserDetail [username=" + username + ", enabled=" + enabled + ", sourceType=" + sourceType + "]";
    }
}
