/*
 * Runs the LDAP synchronizer against a new in-memory directory in each test, then checks the
 * stored users, groups and memberships through the services. Memberships are only stored for users
 * that already exist. So the tests sync users before groups, or repeat a sync once both sides
 * exist. Settings that change the sync mode are switched on only around a single call and switched
 * off again in a finally block. Each directory is stopped in a finally block, so a failed check
 * does not leave it running.
 */
package com.jalvilia.rapiddeploy.service.security.sync;

import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.security.LdapDirectory;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The LDAP synchronization the timer runs: groups with their members (group user members mode), users. */
class LdapSynchronizerTest {

    /**
     * Instance fields, so each test instance looks up the beans once.
     */
    private final LdapSynchronizer synchronizer = bean(LdapSynchronizer.class);
    private final UserService userService = bean(UserService.class);

    private List<String> members(String groupName) {
        // The group is loaded with the flag set to true, and the test reads the usernames of its
        // members from getUsers.
        return bean(GroupService.class).loadGroupByName(groupName, true).getUsers().stream().map(UserDetail::getUsername).toList();
    }

    @Test
    void addsTheLdapUsersAndGroupsAndDisablesTheOnesGoneFromLdap() throws Exception {
        LdapDirectory ldap = new LdapDirectory();
        try {
            ldap.addPerson("syncAnn");
            ldap.addPerson("syncBen");
            ldap.addGroup("syncTeam", "syncAnn");
            ldap.addGroup("syncOld", "syncBen");
            synchronizer.syncronizeGroups();
            // Groups synced before any user exists come out with no members.
            assertEquals(List.of(), members("syncTeam"));
            synchronizer.syncronizeUsers();
            synchronizer.syncronizeGroups();
            UserDetail ann = userService.loadUserDetailByUsername("syncAnn", false);
            assertEquals(SourceType.LDAP, ann.getSourceType());
            assertEquals("syncAnnSn", ann.getLastname());
            Group team = bean(GroupService.class).loadGroupByName("syncTeam", false);
            assertEquals(SourceType.LDAP, team.getSourceType());
            // The description is expected to be the group name followed by " from LDAP".
            assertEquals("syncTeam from LDAP", team.getDescription());
            assertEquals(List.of("syncAnn"), members("syncTeam"));

            // syncTeam now lists syncBen instead of syncAnn. syncOld and syncAnn are then removed
            // from the directory.
            ldap.setMember("syncTeam", "syncBen");
            ldap.delete("cn=syncOld," + LdapDirectory.GROUPS);
            ldap.delete("uid=syncAnn," + LdapDirectory.PEOPLE);
            synchronizer.syncronizeUsers();
            synchronizer.syncronizeGroups();
            // Users and groups that are gone from the directory are expected to be disabled, not
            // deleted. The loads still find them.
            assertFalse(userService.loadUserDetailByUsername("syncAnn", false).isEnabled());
            assertTrue(userService.loadUserDetailByUsername("syncBen", false).isEnabled());
            assertEquals(List.of("syncBen"), members("syncTeam"));
            assertFalse(bean(GroupService.class).loadGroupByName("syncOld", false).isEnabled());
        } finally {
            ldap.stop();
        }
    }

    @Test
    void theUserGroupMembersModeAddsEachUserToItsOwnGroupsOnly() throws Exception {
        LdapDirectory ldap = new LdapDirectory();
        try {
            ldap.addPerson("umAnn");
            ldap.addPerson("umBen");
            ldap.addGroup("umTeam", "umAnn");
            ldap.addGroup("umOther", "umBen");
            // Each person entry is also given its own group as a member value. The user group
            // members mode is expected to read memberships from these user entries.
            ldap.addMember("uid=umAnn," + LdapDirectory.PEOPLE, "cn=umTeam," + LdapDirectory.GROUPS);
            ldap.addMember("uid=umBen," + LdapDirectory.PEOPLE, "cn=umOther," + LdapDirectory.GROUPS);
            synchronizer.syncronizeGroups();
            // Both syncs run first with the mode off, so the groups and users exist before the
            // sync in that mode.
            synchronizer.syncronizeUsers();
            LdapDirectory.setting("ldap.sync.user.group.members.mode", "true");
            try {
                synchronizer.syncronizeUsers();
            } finally {
                LdapDirectory.setting("ldap.sync.user.group.members.mode", "false");
            }
            // Each user ends up only in its own group, even though every group is known to the
            // database.
            assertEquals(List.of("umAnn"), members("umTeam"));
            assertEquals(List.of("umBen"), members("umOther"));
        } finally {
            ldap.stop();
        }
    }

    @Test
    void cyclicNestedGroupsSyncTheirMembers() throws Exception {
        LdapDirectory ldap = new LdapDirectory();
        try {
            ldap.addPerson("nestAnn");
            ldap.addPerson("nestBen");
            ldap.addGroup("nestA", "nestAnn");
            ldap.addGroup("nestB", "nestBen");
            // The two groups hold each other, which forms a cycle once nested groups are followed.
            ldap.addMember("cn=nestA," + LdapDirectory.GROUPS, "cn=nestB," + LdapDirectory.GROUPS);
            ldap.addMember("cn=nestB," + LdapDirectory.GROUPS, "cn=nestA," + LdapDirectory.GROUPS);
            synchronizer.syncronizeUsers();
            LdapDirectory.setting("ldap.sync.groups.nested.enabled", "true");
            try {
                // Only the group sync runs with nesting on. The users were stored beforehand, so
                // their memberships can be recorded.
                synchronizer.syncronizeGroups();
            } finally {
                LdapDirectory.setting("ldap.sync.groups.nested.enabled", "false");
            }
            // Through the cycle, each group is expected to gain the members of the other one.
            assertEquals(Set.of("nestAnn", "nestBen"), Set.copyOf(members("nestA")));
            assertEquals(Set.of("nestAnn", "nestBen"), Set.copyOf(members("nestB")));
        } finally {
            ldap.stop();
        }
    }
}
