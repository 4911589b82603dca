/*
 * Maps a group's stored role names to role objects. Reading looks the group up by its name and
 * builds one Role per name, with only the name set. Writing rebuilds the group's GroupRole set
 * from a list of names, then merges the group so the change is stored in the surrounding
 * transaction.
 */
package com.jalvilia.rapiddeploy.repository.security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The security role names given to the groups.
 */
@Named("groupRoleRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class GroupRoleRepository extends JpaBase<GroupRole> {

    public GroupRoleRepository() {
        super(GroupRole.class);
    }

    /**
     * @return the roles (by name only) the group grants
     * @throws EmptyResultDataAccessException when there is no such group
     */
    public List<Role> findRolesBySecurityGroup(String groupName) {
        // The group name is the key, and find returns null when nothing matches, so the absence is
        // checked here.
        Group group = entityManager.find(Group.class, groupName);
        if (group == null) {
            throw new EmptyResultDataAccessException("Group [" + groupName + "] not found.", 1);
        }
        List<Role> roles = new ArrayList<>();
        for (String roleName : group.getRoleNames()) {
            Role role = new Role();
            role.setName(roleName);
            roles.add(role);
        }
        return roles;
    }

    /**
     * Makes the group grant exactly those roles, and stores it; the given group object gets the stored roles.
     */
    public void updateRoles(Group group, List<String> roleNames) {
        Set<GroupRole> roles = new HashSet<>();
        if (roleNames != null) {
            // The LinkedHashSet drops duplicate names, so [admin, deploy, admin] gives two roles;
            // a null list leaves an empty set and removes every role.
            for (String roleName : new LinkedHashSet<>(roleNames)) {
                GroupRole role = null;
                // A name the group already grants keeps its existing GroupRole object; only new
                // names get a new GroupRole.
                for (GroupRole existing : group.getRoles()) {
                    if (existing.getRoleName().equals(roleName)) {
                        role = existing;
                        break;
                    }
                }
                roles.add(role != null ? role : new GroupRole(group.getName(), roleName));
            }
        }
        group.setRoles(roles);
        Group stored = entityManager.merge(group);
        // Merge returns another object when the group was detached, for example after
        // GroupRepository.insert. Its roles are copied back so the caller's object holds the
        // stored ones.
        if (stored != group) {
            group.setRoles(stored.getRoles());
        }
    }
}
