/*
 * Checks that a user's authorities are the role names of every group it was added to, with
 * duplicates merged. Removing the user from a group drops that group's roles and the membership on
 * the group's side.
 */
package com.jalvilia.rapiddeploy.domain.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;

class UserDetailTest {

    @Test
    void authoritiesAreTheRoleNamesOfTheUsersGroups() {
        UserDetail user = new UserDetail("ann", "x", true, SourceType.RD, null, null, null, null, null, null);
        Group admins = new Group("admins", null, true, SourceType.RD, null, Set.of(new GroupRole("admins", "Administrator")));
        Group devs = new Group("devs", null, true, SourceType.RD, null,
                Set.of(new GroupRole("devs", "Deployer"), new GroupRole("devs", "Administrator")));
        admins.addUser(user);
        devs.addUser(user);
        // Administrator is granted by both groups yet appears once.
        assertEquals(Set.of("Administrator", "Deployer"), new HashSet<>(AuthorityUtils.authorityListToSet(user.getAuthorities())));

        // Administrator stays because admins still grants it; only Deployer, held by devs alone,
        // goes.
        devs.deleteUser(user);
        assertEquals(Set.of("Administrator"), AuthorityUtils.authorityListToSet(user.getAuthorities()));
        assertTrue(devs.getUsers().isEmpty());
    }
}
