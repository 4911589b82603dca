package com.jalvilia.rapiddeploy.repository.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jakarta.inject.Named;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.dao.EmptyResultDataAccessException;

import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;

/**
 * The security document (roles, permissions, project groups, environment types), kept as an XML file in the home
 * folder. The file is read once and again when it changes; every load hands out its own copy, and every save writes
 * the file. Without a file, loads give the default document.
 */
@Named("securityRepository")
public class SecurityRepository {

    /**
     * The cached document is never handed out; callers get clones of it. It stays valid while the
     * path, modification time and length of the file all match the values below.
     */
    private Security cached;
    private String cachedPath;
    private long cachedModified;
    private long cachedLength;

    /**
     * @return the security document of the file, or null when there is no file yet
     */
    public synchronized Security checkSecurity() {
        // Gives null only when the file is missing. loadSecurity would instead hand out the
        // default document, which this method can't tell apart from a stored one.
        return new File(Security.getSecurityFilePath()).isFile() ? loadSecurity() : null;
    }

    /**
     * @return a copy of the security document (the default one when there is no file yet)
     */
    public synchronized Security loadSecurity() {
        String path = Security.getSecurityFilePath();
        File file = new File(path);
        // With no file, each call builds a new default document and nothing is cached.
        if (!file.isFile()) {
            Security security = Security.getDefault();
            security.setFilePath(path);
            return security;
        }
        // Length is checked as well as time, so a rewrite that keeps the same modification time is
        // still reread.
        if (cached == null || !path.equals(cachedPath) || file.lastModified() != cachedModified
                || file.length() != cachedLength) {
            cached = Security.readFile(path);
            cachedPath = path;
            cachedModified = file.lastModified();
            cachedLength = file.length();
        }
        // A deep copy made by serialization, so a caller's edits never reach the cache until
        // saved. Security must stay Serializable.
        Security copy = SerializationUtils.clone(cached);
        copy.setFilePath(path);
        return copy;
    }

    public List<Permission> findAllPermissions() {
        return loadSecurity().getPermissions();
    }

    public List<Role> findRoles(boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
        return findRoles(loadSecurity(), fetchPermissions, fetchEnvTypes, fetchProjectGroups);
    }

    /**
     * @return the roles of the document, with the permission, environment type and project group objects they name
     *         filled in as asked
     */
    public List<Role> findRoles(Security security, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
        // The list is new, but the Role objects are those of the document, and fill changes them
        // in place.
        List<Role> roles = new ArrayList<>(security.getRoles());
        for (Role role : roles) {
            fill(security, role, fetchPermissions, fetchEnvTypes, fetchProjectGroups);
        }
        return roles;
    }

    public Role loadRole(String name, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
        return loadRole(loadSecurity(), name, fetchPermissions, fetchEnvTypes, fetchProjectGroups);
    }

    /**
     * @throws EmptyResultDataAccessException when the document has no such role
     */
    public Role loadRole(Security security, String name, boolean fetchPermissions, boolean fetchEnvTypes,
            boolean fetchProjectGroups) {
        // The role returned is the one inside the given document, so filling it changes that
        // document's role.
        Role role = security.getRole(name);
        if (role == null) {
            throw new EmptyResultDataAccessException("Role [" + name + "] not found.", 1);
        }
        fill(security, role, fetchPermissions, fetchEnvTypes, fetchProjectGroups);
        return role;
    }

    /**
     * Adds the role, or replaces the one of the same name, and writes the document.
     */
    public synchronized void saveRole(Role role) {
        // Each save loads a fresh copy, changes it and writes the whole file. Saves share the
        // monitor with loadSecurity, so two saves on this bean don't lose each other's change.
        Security security = loadSecurity();
        replace(security.getRoles(), role, r -> r.getName().equals(role.getName()));
        write(security);
    }

    public synchronized void deleteRole(Role role) {
        Security security = loadSecurity();
        // Removes every role of that name. Deleting a name that isn't there still rewrites the
        // file.
        security.getRoles().removeIf(r -> r.getName().equals(role.getName()));
        write(security);
    }

    public List<EnvType> findEnvTypes() {
        return findEnvTypes(loadSecurity());
    }

    public List<EnvType> findEnvTypes(Security security) {
        return security.getEnvTypes();
    }

    public EnvType loadEnvType(String name) {
        return loadEnvType(loadSecurity(), name);
    }

    /**
     * @param name null for an installation without a type: the default one
     * @throws EmptyResultDataAccessException when the document has no such environment type
     */
    public EnvType loadEnvType(Security security, String name) {
        for (EnvType envType : security.getEnvTypes()) {
            // A null name looks up the default type's name; the not-found message still shows
            // null.
            if (envType.getName().equals(name != null ? name : EnvType.DEFAULT.getName())) {
                return envType;
            }
        }
        throw new EmptyResultDataAccessException("Environment type [" + name + "] not found.", 1);
    }

    public synchronized void saveEnvType(EnvType envType) {
        Security security = loadSecurity();
        replace(security.getEnvTypes(), envType, t -> t.getName().equals(envType.getName()));
        write(security);
    }

    /**
     * Deletes the environment type, and its name from the roles limited to it.
     */
    public synchronized void deleteEnvType(EnvType envType) {
        Security security = loadSecurity();
        security.getEnvTypes().removeIf(t -> t.getName().equals(envType.getName()));
        // Role limits naming the deleted type are dropped, so no role names a type that no longer
        // exists.
        for (Role role : security.getRoles()) {
            role.getEnvTypeNames().remove(envType.getName());
        }
        write(security);
    }

    public List<ProjectGroup> findProjGroups() {
        return findProjGroups(loadSecurity());
    }

    public List<ProjectGroup> findProjGroups(Security security) {
        return security.getProjectGroups();
    }

    /**
     * @return the project groups holding that project
     */
    public List<ProjectGroup> findProjGroups(String projectName) {
        // A project in several groups gives all of them, in document order. An unknown project
        // gives an empty list.
        List<ProjectGroup> projectGroups = new ArrayList<>();
        for (ProjectGroup projectGroup : findProjGroups()) {
            if (projectGroup.getProjects().contains(projectName)) {
                projectGroups.add(projectGroup);
            }
        }
        return projectGroups;
    }

    public ProjectGroup loadProjGroup(String name) {
        return loadProjGroup(loadSecurity(), name);
    }

    /**
     * @throws EmptyResultDataAccessException when the document has no such project group
     */
    public ProjectGroup loadProjGroup(Security security, String name) {
        for (ProjectGroup projectGroup : security.getProjectGroups()) {
            if (projectGroup.getName().equals(name)) {
                return projectGroup;
            }
        }
        throw new EmptyResultDataAccessException("Project group [" + name + "] not found.", 1);
    }

    public synchronized void saveProjGroup(ProjectGroup projectGroup) {
        Security security = loadSecurity();
        replace(security.getProjectGroups(), projectGroup, g -> g.getName().equals(projectGroup.getName()));
        write(security);
    }

    /**
     * Deletes the project group, and its name from the roles limited to it.
     */
    public synchronized void deleteProjGroup(ProjectGroup projectGroup) {
        Security security = loadSecurity();
        security.getProjectGroups().removeIf(g -> g.getName().equals(projectGroup.getName()));
        // Role limits naming the deleted group are dropped, as for environment types.
        for (Role role : security.getRoles()) {
            role.getProjectGroupNames().remove(projectGroup.getName());
        }
        write(security);
    }

    /**
     * Only the first element of that name is replaced, and it keeps its position. A new name is
     * appended at the end.
     */
    private static <E> void replace(List<E> elements, E element, Predicate<E> sameName) {
        for (int i = 0; i < elements.size(); i++) {
            if (sameName.test(elements.get(i))) {
                elements.set(i, element);
                return;
            }
        }
        elements.add(element);
    }

    private void write(Security security) {
        security.writeFile();
        // Forces a reread even if the new file has the same time and length as the old.
        cached = null;
    }

    /**
     * Fills in the objects the role names, from the document.
     */
    private static void fill(Security security, Role role, boolean fetchPermissions, boolean fetchEnvTypes,
            boolean fetchProjectGroups) {
        // Each list is cleared first, so filling the same role twice adds nothing twice. The
        // filled lists follow document order, not the role's own order. Ids or names with no
        // matching object are left out.
        if (fetchPermissions) {
            role.getPermissions().clear();
            for (Permission permission : security.getPermissions()) {
                if (role.getPermissionIds().contains(permission.getId())) {
                    role.getPermissions().add(permission);
                }
            }
        }
        if (fetchEnvTypes) {
            role.getEnvTypes().clear();
            for (EnvType envType : security.getEnvTypes()) {
                if (role.getEnvTypeNames().contains(envType.getName())) {
                    role.getEnvTypes().add(envType);
                }
            }
        }
        if (fetchProjectGroups) {
            role.getProjectGroups().clear();
            for (ProjectGroup projectGroup : security.getProjectGroups()) {
                if (role.getProjectGroupNames().contains(projectGroup.getName())) {
                    role.getProjectGroups().add(projectGroup);
                }
            }
        }
    }
}
