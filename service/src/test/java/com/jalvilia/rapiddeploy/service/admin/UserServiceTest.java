/*
 * Exercises the user service: creating users, updating them, moving them between groups, changing
 * passwords, deleting and restoring. Results are checked through the service's lookups, its XML
 * export and real sign-ins through ServerContext. Users come from the SecurityFixtures helpers,
 * whose accounts sign in with the password "secret". A group's roles show up as authorities of a
 * signed-in member. Deletes are refused for the super user, for the signed-in user and for a user
 * who owns a project.
 */
package com.jalvilia.rapiddeploy.service.admin;

import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.assertOk;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.bean;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createGroup;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createGroupWithGlobalRole;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlUser;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;

class UserServiceTest {

    private final UserService userService = bean(UserService.class);

    /**
     * Returns the names of the groups a user belongs to, in the order the group service returns
     * them.
     */
    private List<String> groupNames(String username) {
        return bean(GroupService.class).getGroupsByUserName(username, false, false).stream().map(Group::getName).toList();
    }

    @Test
    void createsAUserInAGroupWhoCanSignIn() {
        // usrTeam carries the role usrRole, which later becomes an authority of its member at
        // sign-in.
        createGroup("usrTeam", List.of(), List.of("usrRole"));
        createUser("usrAnn", "usrTeam");
        // Creates a user straight from a UserDetail rather than through the fixture. Its group set
        // holds the loaded usrTeam, so it joins the same group as usrAnn.
        assertOk(userService.createUser(new UserDetail("usrBea", null, true, SourceType.RD,
                new HashSet<>(Set.of(bean(GroupService.class).loadGroupByName("usrTeam", false))), "Bea", "B", null, null, "pw")));
        assertTrue(userService.listUsers().containsAll(List.of("usrAnn", "usrBea")));
        // Both members of usrTeam come back, in the order usrAnn then usrBea.
        assertEquals(List.of("usrAnn", "usrBea"), userService.getUsersBySecurityGroup("usrTeam", true).stream().map(UserDetail::getUsername).toList());
        // Creating a user whose username already exists reports an error.
        assertTrue(Message.hasAnyError(userService.createUser(userService.loadUserDetailByUsername("usrAnn", false), List.of())));

        // Signing in with the fixture password loads the user's group roles, so usrRole appears
        // among the authorities.
        ServerContext.signIn("usrAnn", "secret");
        assertTrue(SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
                .anyMatch(a -> a.getAuthority().equals("usrRole")));
    }

    @Test
    void updatesAUserMovesItBetweenGroupsAndExportsIt() {
        createGroup("usrGroupA", List.of(), List.of());
        createGroup("usrGroupB", List.of(), List.of());
        // The UserDetail returned by the fixture is edited and passed back whole, so updateUser
        // replaces its password, its first name and its group set.
        UserDetail bob = createUser("usrBob");
        bob.setPassword("changed");
        bob.setFirstname("Robert");
        bob.setGroups(new HashSet<>(Set.of(bean(GroupService.class).loadGroupByName("usrGroupA", false))));
        assertOk(userService.updateUser(bob));
        UserDetail stored = userService.loadUserDetailByUsername("usrBob", true);
        assertEquals("Robert", stored.getFirstname());
        assertEquals(List.of("usrGroupA"), groupNames("usrBob"));

        // A null password on update keeps the stored one, as the sign-in with "changed" at the end
        // of this test shows.
        stored.setPassword(null);
        stored.setLastname("Builder");
        // The list of names passed here replaces the user's groups, moving it from usrGroupA to
        // usrGroupB.
        assertOk(userService.updateUser(stored, List.of("usrGroupB")));
        assertEquals(List.of("usrGroupB"), groupNames("usrBob"));
        assertEquals("Builder", userService.loadUserDetailByUsername("usrBob", false).getLastname());

        // addUserToGroup and deleteUserFromGroup each change one membership, bringing the user
        // back to usrGroupA alone.
        assertOk(userService.addUserToGroup("usrBob", "usrGroupA"));
        assertOk(userService.deleteUserFromGroup("usrBob", "usrGroupB"));
        assertEquals(List.of("usrGroupA"), groupNames("usrBob"));
        // The XML export lists the user's fields and names its groups.
        String xml = userService.loadUserAsXML("usrBob");
        assertTrue(xml.contains("<lastname>Builder</lastname>") && xml.contains("<name>usrGroupA</name>"), xml);

        // updateUserPreferences stores the page size, which a fresh load reads back as 42.
        stored.setPageSize(42);
        userService.updateUserPreferences(stored);
        assertEquals(42, userService.loadUserDetailByUsername("usrBob", false).getPageSize());
        ServerContext.signIn("usrBob", "changed");
    }

    @Test
    void letsTheSignedInUserChangeItsPassword() {
        // The test grants SECURITY_USER_EDIT before the signed-in user changes its own password.
        createGroupWithGlobalRole("usrEditors", "SECURITY_USER_EDIT");
        createUser("usrCarl", "usrEditors");
        ServerContext.signIn("usrCarl", "secret");
        // changePasswd checks the old password against the stored one. A wrong one reports an
        // error and leaves the password unchanged, which is why the next call still succeeds with
        // "secret".
        assertTrue(Message.hasAnyError(userService.changePasswd("wrong", "new")));
        assertOk(userService.changePasswd("secret", "new"));
        // After the change, Spring Security rejects the old password and the new one signs in.
        assertThrows(BadCredentialsException.class, () -> ServerContext.signIn("usrCarl", "secret"));
        ServerContext.signIn("usrCarl", "new");
    }

    @Test
    void deletesUsersButNeverTheSuperUserOrTheSignedInOne() {
        createGroupWithGlobalRole("usrDeleters", "SECURITY_USER_DELETE");
        createUser("usrEve", "usrDeleters");
        // Takes the name of whoever is signed in when the test starts, treated here as the super
        // user that may be neither deleted nor disabled.
        String superUser = SecurityContextHolder.getContext().getAuthentication().getName();
        assertTrue(Message.hasAnyError(userService.deleteUser(superUser)));
        UserDetail disabled = userService.loadUserDetailByUsername(superUser, false);
        disabled.setEnabled(false);
        // Disabling that user through updateUser is refused, and a fresh load still shows it
        // enabled.
        assertTrue(Message.hasAnyError(userService.updateUser(disabled)));
        assertTrue(userService.loadUserDetailByUsername(superUser, false).isEnabled());
        // Deleting an unknown username reports an error.
        assertTrue(Message.hasAnyError(userService.deleteUser("usrNobody")));

        // Even with the delete role, a signed-in user may not delete itself. Once the super user
        // is signed in again, the same delete succeeds.
        ServerContext.signIn("usrEve", "secret");
        assertTrue(Message.hasAnyError(userService.deleteUser("usrEve")));
        ServerContext.signInAsSuperUser();
        assertOk(userService.deleteUser("usrEve"));
        assertFalse(userService.listUsers().contains("usrEve"));
    }

    @Test
    void updatingWithGroupsStoresAPasswordItCanSignInWithAndARefusedDeleteKeepsTheGroups() {
        createGroup("usrKeep", List.of(), List.of());
        UserDetail fay = createUser("usrFay", "usrKeep");
        fay.setPassword("renewed");
        // updateUser with a group list also stores the new password, as the sign-in that follows
        // shows.
        assertOk(userService.updateUser(fay, List.of("usrKeep")));
        ServerContext.signIn("usrFay", "renewed");

        // The super user performs the delete. The project inserted straight into the repository
        // makes usrFay its owner.
        ServerContext.signInAsSuperUser();
        Project owned = new Project();
        owned.setName("usrFayProject");
        owned.setOwner(userService.loadUserDetailByUsername("usrFay", false));
        bean(ProjectRepository.class).insert(owned);
        try {
            // The delete is refused because of the owned project, and the user keeps usrKeep, so
            // the refused delete changes no membership.
            assertTrue(Message.hasAnyError(userService.deleteUser("usrFay")));
            assertEquals(List.of("usrKeep"), groupNames("usrFay"));
        } finally {
            // Removes the project even if an assertion fails, so it does not stay in the shared
            // store.
            bean(ProjectRepository.class).delete(owned);
        }
    }

    @Test
    void restoresABackedUpUserOverItsLaterChanges() {
        UserDetail saved = createUser("usrDan");
        // The backup is taken while the password is still the fixture's "secret" and the user is
        // enabled.
        XmlUser backup = new XmlUser(userService.loadUserDetailByUsername("usrDan", false));
        saved.setPassword("later");
        saved.setEnabled(false);
        assertOk(userService.updateUser(saved));
        List<Message> msgs = new ArrayList<>();
        // restoreUser reports through the log's message list. Its first message says the existing
        // user was updated, and signing in with "secret" then works again.
        userService.restoreUser(backup, new MessageListLog("Restore", msgs));
        assertEquals("SUCCESS: The user [usrDan] has been updated.", msgs.get(0).getDetail());
        ServerContext.signIn("usrDan", "secret");
    }
}
