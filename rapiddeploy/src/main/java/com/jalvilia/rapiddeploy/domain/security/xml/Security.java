package com.jalvilia.rapiddeploy.domain.security.xml;

import com.jalvilia.rapiddeploy.domain.xml.XmlDocuments;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The security document, kept as an XML file in the home folder: the roles, the permissions, the project groups
 * and the environment types.
 */
@XmlRootElement(name = "security")
@XmlAccessorType(XmlAccessType.FIELD)
public class Security implements Serializable {

    private static final long serialVersionUID = -2730962665519325593L;

    private static final Log log = LogFactory.getLog(Security.class);

    /** The global role of a new document, granting every permission. */
    public static final String ADMINISTRATOR_ROLE = "Administrator";

    /**
     * Relative to the home folder. The separator follows the platform, for example
     * security\security.xml on Windows.
     */
    private static final String SECURITY_FILE = "security" + File.separator + "security.xml";

    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private List<Role> roles = new ArrayList<>();

    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private List<Permission> permissions = new ArrayList<>();

    @XmlElementWrapper(name = "projectGroups")
    @XmlElement(name = "projectGroup")
    private List<ProjectGroup> projectGroups = new ArrayList<>();

    @XmlElementWrapper(name = "envTypes")
    @XmlElement(name = "envType")
    private List<EnvType> envTypes = new ArrayList<>();

    /**
     * Not in the XML. It is set by readFile or by the first writeFile.
     */
    @XmlTransient
    private String filePath;

    /**
     * A new document: every permission, the DEFAULT environment type, and a global administrator role granting
     * every permission.
     */
    public static Security getDefault() {
        Security security = new Security();
        // Must run before the loop below, which grants the administrator every id found here.
        security.permissions.addAll(Permissions.getAll());
        Role admin = new Role();
        admin.setName(ADMINISTRATOR_ROLE);
        admin.setGlobal(true);
        admin.setHelp("Every permission on every project and environment.");
        for (Permission permission : security.permissions) {
            admin.getPermissionIds().add(permission.getId());
        }
        security.roles.add(admin);
        // A new instance with DEFAULT's name and live flag, so the document does not hold the
        // shared DEFAULT object itself.
        security.envTypes.add(new EnvType(EnvType.DEFAULT.getName(), EnvType.DEFAULT.isLive()));
        return security;
    }

    /**
     * The path of the security file: security/security.xml under the home folder (the MV_HOME system property).
     */
    public static String getSecurityFilePath() {
        return new File(OsUtils.getMvHome(), SECURITY_FILE).getAbsolutePath();
    }

    /**
     * Reads a security document from its file; the document remembers the path for {@link #writeFile()}.
     */
    public static Security readFile(String filePath) {
        Security security = XmlDocuments.read(Security.class, new File(filePath));
        // The path is transient, so it must be set after reading for writeFile to return to the
        // same file.
        security.setFilePath(filePath);
        return security;
    }

    /**
     * Writes this document to its file path (the default security file path when none is set).
     */
    public void writeFile() {
        if (filePath == null) {
            // Kept once chosen, so later writes go to the same file.
            filePath = getSecurityFilePath();
        }
        XmlDocuments.write(this, new File(filePath));
        if (log.isDebugEnabled()) {
            log.debug("Security file written: " + filePath);
        }
    }

    public Role getRole(String roleName) {
        for (Role role : roles) {
            // Roles without a name are skipped, and a null roleName finds nothing. With duplicate
            // names the first role wins.
            if (role.getName() != null && role.getName().equals(roleName)) {
                return role;
            }
        }
        return null;
    }

    /**
     * The permission of the given id when the named role grants it, otherwise null.
     */
    public Permission getPermission(String roleName, String permissionId) {
        Role role = getRole(roleName);
        // Null both when the role is unknown and when it does not grant the id. The permission
        // list is searched only after the grant is confirmed.
        if (role == null || !role.getPermissionIds().contains(permissionId)) {
            return null;
        }
        for (Permission permission : permissions) {
            if (permission.getId().equals(permissionId)) {
                return permission;
            }
        }
        return null;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles != null ? roles : new ArrayList<>();
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public List<ProjectGroup> getProjectGroups() {
        return projectGroups;
    }

    public void setProjectGroups(List<ProjectGroup> projectGroups) {
        this.projectGroups = projectGroups != null ? projectGroups : new ArrayList<>();
    }

    public List<EnvType> getEnvTypes() {
        return envTypes;
    }

    public void setEnvTypes(List<EnvType> envTypes) {
        this.envTypes = envTypes != null ? envTypes : new ArrayList<>();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
