package com.jalvilia.rapiddeploy.service.security.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.security.LdapDirectory;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The LDAP synchronization the timer runs (groups bring their members: ldap.sync.group.user.members.mode). */
class LdapSynchronizerTest {

    private static LdapDirectory ldap;

    private final LdapSynchronizer synchronizer = ServerContext.get().getBean(LdapSynchronizer.class);
    private final UserService userService = ServerContext.get().getBean(UserService.class);
    private final GroupService groupService = ServerContext.get().getBean(GroupService.class);

    @BeforeAll
    static void startLdap() throws Exception {
        ldap = new LdapDirectory();
        ldap.addPerson("syncAnn", "Ann", "Sync");
        ldap.addPerson("syncBen", "Ben", "Sync");
    }

    @AfterAll
    static void stopLdap() {
        ldap.stop();
    }

    private Group group(String name) {
        return groupService.loadGroupByName(name, true);
    }

    private Set<String> members(String groupName) {
        Set<String> names = new TreeSet<>();
        group(groupName).getUsers().forEach(u -> names.add(u.getUsername()));
        return names;
    }

    @Test
    void addsTheLdapUsersAndDisablesTheOnesGoneFromLdap() throws Exception {
        ldap.addPerson("syncGone", "Gus", "Gone");
        synchronizer.syncronizeUsers();
        UserDetail ann = userService.loadUserDetailByUsername("syncAnn", false);
        assertEquals(SourceType.LDAP, ann.getSourceType());
        assertEquals("Sync", ann.getLastname());
        assertTrue(userService.loadUserDetailByUsername("syncGone", false).isEnabled());

        ldap.delete("uid=syncGone," + LdapDirectory.PEOPLE);
        synchronizer.syncronizeUsers();
        assertFalse(userService.loadUserDetailByUsername("syncGone", false).isEnabled());
        assertTrue(userService.loadUserDetailByUsername("syncAnn", false).isEnabled());
    }

    @Test
    void addsTheLdapGroupsWithTheirMembersAndFollowsTheirChanges() throws Exception {
        ldap.addGroup("syncTeam", "syncAnn");
        ldap.addGroup("syncOld", "syncBen");
        synchronizer.syncronizeUsers();
        synchronizer.syncronizeGroups();
        assertEquals(SourceType.LDAP, group("syncTeam").getSourceType());
        assertEquals("syncTeam from LDAP", group("syncTeam").getDescription());
        assertEquals(Set.of("syncAnn"), members("syncTeam"));
        assertTrue(group("syncOld").isEnabled());

        ldap.replaceMembers("syncTeam", "syncBen");
        ldap.delete("cn=syncOld," + LdapDirectory.GROUPS);
        synchronizer.syncronizeGroups();
        assertEquals(Set.of("syncBen"), members("syncTeam"));
        assertFalse(group("syncOld").isEnabled());
    }
}
