package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;

class UserServiceTest {

    private UserService userService;
    private GroupService groupService;

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
        userService = ServerContext.get().getBean(UserService.class);
        groupService = ServerContext.get().getBean(GroupService.class);
    }

    private static UserDetail user(String name, String password) {
        return new UserDetail(name, null, true, SourceType.RD, new HashSet<>(), "First", "Last", "a deployer", name + "@localhost", password);
    }

    private static void assertOk(List<Message> msgs) {
        assertFalse(Message.hasAnyError(msgs), msgs.toString());
    }

    @Test
    void createsAUserInGroupsWhoCanSignIn() {
        assertOk(groupService.createGroup("usrTeam", null, true, List.of(), List.of("usrRole"), null, null));
        assertOk(userService.createUser(user("usrAnn", "secret"), List.of("usrTeam")));
        assertTrue(userService.listUsers().contains("usrAnn"));
        assertEquals(List.of("usrAnn"), userService.getUsersBySecurityGroup("usrTeam", true).stream().map(UserDetail::getUsername).toList());
        assertTrue(Message.hasAnyError(userService.createUser(user("usrAnn", "other"), List.of())));

        ServerContext.signIn("usrAnn", "secret");
        assertEquals("usrAnn", SecurityContextHolder.getContext().getAuthentication().getName());
        assertTrue(SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
                .anyMatch(a -> a.getAuthority().equals("usrRole")));
    }

    @Test
    void updatesAUserAndMovesItBetweenGroups() {
        assertOk(groupService.createGroup("usrGroupA", null, true, List.of(), List.of(), null, null));
        assertOk(groupService.createGroup("usrGroupB", null, true, List.of(), List.of(), null, null));
        assertOk(userService.createUser(user("usrBob", "secret")));

        UserDetail bob = user("usrBob", null);
        bob.setPassword("changed");
        bob.setFirstname("Robert");
        bob.setGroups(new HashSet<>(Set.of(new Group("usrGroupA", null, true, SourceType.RD, null, null))));
        assertOk(userService.updateUser(bob));
        UserDetail stored = userService.loadUserDetailByUsername("usrBob", true);
        assertEquals("Robert", stored.getFirstname());
        assertEquals(userService.encodePassword("changed", stored), stored.getPassword());
        assertEquals(List.of("usrGroupA"), groupNames("usrBob"));

        stored.setPassword(null);
        stored.setLastname("Builder");
        assertOk(userService.updateUser(stored, List.of("usrGroupB")));
        assertEquals(List.of("usrGroupB"), groupNames("usrBob"));
        assertEquals("Builder", userService.loadUserDetailByUsername("usrBob", false).getLastname());

        assertOk(userService.addUserToGroup("usrBob", "usrGroupA"));
        assertOk(userService.deleteUserFromGroup("usrBob", "usrGroupB"));
        assertEquals(List.of("usrGroupA"), groupNames("usrBob"));
        ServerContext.signIn("usrBob", "changed");
    }

    private List<String> groupNames(String username) {
        return groupService.getGroupsByUserName(username, false, false).stream().map(Group::getName).toList();
    }

    @Test
    void letsTheSignedInUserChangeItsPassword() {
        assertOk(groupService.createGroup("usrEditors", null, true, List.of(), List.of(), null, null));
        assertOk(ServerContext.get().getBean(SecurityService.class).createRole("usrEditor", true, null, List.of("SECURITY_USER_EDIT"),
                List.of("usrEditors"), null, null));
        assertOk(userService.createUser(user("usrCarl", "old"), List.of("usrEditors")));

        ServerContext.signIn("usrCarl", "old");
        assertTrue(Message.hasAnyError(userService.changePasswd("wrong", "new")));
        assertOk(userService.changePasswd("old", "new"));
        assertThrows(BadCredentialsException.class, () -> ServerContext.signIn("usrCarl", "old"));
        ServerContext.signIn("usrCarl", "new");
    }

    @Test
    void exportsAUserAsXmlAndKeepsItsPreferences() {
        assertOk(groupService.createGroup("usrXmlGroup", null, true, List.of(), List.of(), null, null));
        assertOk(userService.createUser(user("usrDan", "secret"), List.of("usrXmlGroup")));
        String xml = userService.loadUserAsXML("usrDan");
        assertTrue(xml.contains("usrDan") && xml.contains("usrXmlGroup") && xml.contains("usrDan@localhost"), xml);

        UserDetail dan = userService.loadUserDetailByUsername("usrDan", false);
        dan.setPageSize(42);
        dan.setLocale("fr");
        userService.updateUserPreferences(dan);
        assertEquals(42, userService.loadUserDetailByUsername("usrDan", false).getPageSize());
    }

    @Test
    void deletesUsersButNeverTheSuperUserOrTheSignedInOne() {
        String superUser = SecurityContextHolder.getContext().getAuthentication().getName();
        assertTrue(Message.hasAnyError(userService.deleteUser(superUser)));
        UserDetail disabled = userService.loadUserDetailByUsername(superUser, false);
        disabled.setEnabled(false);
        assertTrue(Message.hasAnyError(userService.updateUser(disabled)));
        assertTrue(userService.loadUserDetailByUsername(superUser, false).isEnabled());
        assertTrue(Message.hasAnyError(userService.deleteUser("usrNobody")));

        assertOk(groupService.createGroup("usrDeleters", null, true, List.of(), List.of(), null, null));
        assertOk(ServerContext.get().getBean(SecurityService.class).createRole("usrDeleter", true, null, List.of("SECURITY_USER_DELETE"),
                List.of("usrDeleters"), null, null));
        assertOk(userService.createUser(user("usrEve", "secret"), List.of("usrDeleters")));
        ServerContext.signIn("usrEve", "secret");
        assertTrue(Message.hasAnyError(userService.deleteUser("usrEve")));
        ServerContext.signInAsSuperUser();
        assertOk(userService.deleteUser("usrEve"));
        assertFalse(userService.listUsers().contains("usrEve"));
    }
}
