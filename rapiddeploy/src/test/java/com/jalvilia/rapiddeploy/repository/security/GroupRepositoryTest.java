/*
 * Checks group membership and roles on the shared database. A user is added to an enabled group
 * and a disabled one, and groups are looked up by user name with and without disabled ones. The
 * enabled group's roles are then replaced, and the user is removed from it.
 */
package com.jalvilia.rapiddeploy.repository.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.repository.JpaTestBase;

class GroupRepositoryTest extends JpaTestBase {

    @Test
    void groupsOfAUserAreFoundByItsNameAndRolesAreReplaced() throws Exception {
        GroupRepository groups = bean(GroupRepository.class);
        UserDetailRepository users = bean(UserDetailRepository.class);
        users.insertUser(new UserDetail("grp-user", null, true, SourceType.RD, null, null, null, null, null, null));
        groups.insertGroup(new Group("grp-dev", null, true, SourceType.RD, null,
                new HashSet<>(Arrays.asList(new GroupRole("grp-dev", "Deployer")))));
        // Disabled and without roles, so it shows up only when disabled groups are included.
        groups.insertGroup(new Group("grp-old", null, false, SourceType.RD, null, null));
        groups.addUserToGroup(users.loadUserDetailByUsername("grp-user", true), "grp-dev");
        groups.addUserToGroup(users.loadUserDetailByUsername("grp-user", true), "grp-old");

        // This flag combination leaves out the disabled grp-old; the next call, with the flags
        // swapped, includes it.
        assertEquals(Arrays.asList("grp-dev"), names(groups.findGroupsByUserName("grp-user", false, true)));
        List<Group> all = groups.findGroupsByUserName("grp-user", true, false);
        assertEquals(Arrays.asList("grp-dev", "grp-old"), names(all));
        // The group's users are reachable from the returned group.
        assertEquals("grp-user", all.get(0).getUsers().iterator().next().getUsername());
        // the groups and their roles come with the user, to be walked outside the transaction
        assertEquals("[Deployer]", users.loadUserDetailByUsername("grp-user", false).getAuthorities().toString());

        Group dev = groups.loadGroupByName("grp-dev", false);
        // updateRoles replaces the whole role set, so Deployer is gone afterwards rather than kept
        // beside the new roles.
        bean(GroupRoleRepository.class).updateRoles(dev, Arrays.asList("Auditor", "Viewer"));
        assertEquals(new TreeSet<>(Arrays.asList("Auditor", "Viewer")),
                new TreeSet<>(groups.loadGroupByName("grp-dev", false).getRoleNames()));
        // No group holds Deployer any more.
        assertTrue(groups.findGroupsByRoleName("Deployer").isEmpty());
        assertEquals(Arrays.asList("grp-dev"), names(groups.findGroupsByRoleName("Viewer")));

        groups.deleteUserFromGroup(users.loadUserDetailByUsername("grp-user", true), "grp-dev");
        // Only grp-old remains, returned as a plain name.
        assertEquals(Arrays.asList("grp-old"), groups.findGroupNamesByUserName("grp-user"));
    }

    private static List<String> names(List<Group> groups) {
        List<String> names = new ArrayList<>();
        for (Group group : groups) {
            names.add(group.getName());
        }
        return names;
    }
}
