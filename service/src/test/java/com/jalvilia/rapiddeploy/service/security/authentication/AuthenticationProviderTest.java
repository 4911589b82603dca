/*
 * Checks that each sign-in provider accepts the right password, refuses a wrong one and leaves the
 * stored user, with its source type and groups, as expected. The database test uses the
 * application's own AuthenticationManager bean. The LDAP tests wrap one freshly created provider
 * each in a ProviderManager. They run against one in-memory directory that is shared by every test
 * and lives from the first test to the last. Users are only looked at after sign-in, through the
 * user and group services.
 */
package com.jalvilia.rapiddeploy.service.security.authentication;

import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.assertOk;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.bean;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.security.LdapDirectory;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/** The sign-in providers: the configured database one, and the LDAP ones against an in-memory directory. */
class AuthenticationProviderTest {

    /**
     * Shared by all tests in the class. Each test that adds entries uses uids and group names no
     * other test uses, so the tests do not depend on their run order.
     */
    private static LdapDirectory ldap;

    @BeforeAll
    static void startLdap() throws Exception {
        // Four people and two groups. ldapLee is the only member of ldapDeployers and ldapTom the
        // only member of ldapTesters. ldapRdUser and ldapAdam belong to no group.
        ldap = new LdapDirectory();
        for (String uid : List.of("ldapLee", "ldapTom", "ldapRdUser", "ldapAdam")) {
            ldap.addPerson(uid);
        }
        ldap.addGroup("ldapDeployers", "ldapLee");
        ldap.addGroup("ldapTesters", "ldapTom");
    }

    @AfterAll
    static void stopLdap() {
        ldap.stop();
    }

    private static AuthenticationManager manager(Class<?> providerClass) {
        // Each call creates a new provider through the bean factory, so the provider gets its
        // dependencies injected. The ProviderManager holds just that provider, so a result comes
        // from it alone.
        return new ProviderManager((AuthenticationProvider) ServerContext.get().getAutowireCapableBeanFactory().createBean(providerClass));
    }

    private static String signIn(AuthenticationManager manager, String username, String password) {
        return manager.authenticate(new UsernamePasswordAuthenticationToken(username, password)).getName();
    }

    private static UserDetail stored(String username) {
        return bean(UserService.class).loadUserDetailByUsername(username, true);
    }

    private static List<String> groupNames(String username) {
        return bean(GroupService.class).getGroupsByUserName(username, false, false).stream().map(Group::getName).toList();
    }

    @Test
    void theDatabaseProviderChecksTheStoredPassword() {
        AuthenticationManager manager = bean(AuthenticationManager.class);
        UserDetail user = createUser("ldapDbOnly");
        // The user is saved as LDAP on purpose, so the test can show what a database sign-in makes
        // of that source type.
        user.setSourceType(SourceType.LDAP);
        assertOk(bean(UserService.class).updateUser(user));
        assertEquals("ldapDbOnly", signIn(manager, "ldapDbOnly", "secret"));
        // After a successful database sign-in, the stored user is expected back as RD, although it
        // was saved as LDAP above.
        assertEquals(SourceType.RD, stored("ldapDbOnly").getSourceType());
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapDbOnly", "wrong"));
        // An unknown user may fail with any AuthenticationException, not only
        // BadCredentialsException.
        assertThrows(AuthenticationException.class, () -> signIn(manager, "ldapNoSuchUser", "secret"));
    }

    @Test
    void theLdapProviderAddsANewUserWithItsLdapGroups() {
        AuthenticationManager manager = manager(LdapAuthenticationProviderImpl.class);
        assertEquals("ldapLee", signIn(manager, "ldapLee", "secret"));
        UserDetail lee = stored("ldapLee");
        assertEquals(SourceType.LDAP, lee.getSourceType());
        // The last name is expected to be ldapLeeSn, taken from the directory entry.
        assertEquals("ldapLeeSn", lee.getLastname());
        assertEquals(List.of("ldapDeployers"), groupNames("ldapLee"));
        // The group is created from the directory along with the user, and it is stored as LDAP as
        // well.
        assertEquals(SourceType.LDAP, bean(GroupService.class).loadGroupByName("ldapDeployers", false).getSourceType());

        // A second sign-in finds the user already stored and must still succeed.
        assertEquals("ldapLee", signIn(manager, "ldapLee", "secret"));
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapLee", "wrong"));
        // mvadmin is not in the directory, yet the LDAP provider is expected to accept it with its
        // stored password.
        assertEquals("mvadmin", signIn(manager, "mvadmin", "mvadmin"));
    }

    @Test
    void theTwoStepsProviderFindsTheUserThenTurnsAnRdUserIntoAnLdapOne() {
        // The user is stored as a database user before its first LDAP sign-in, so the provider
        // meets an existing RD user.
        createUser("ldapRdUser");
        AuthenticationManager manager = manager(TwoStepsLdapAuthenticationProviderImpl.class);
        assertEquals("ldapRdUser", signIn(manager, "ldapRdUser", "secret"));
        assertEquals(SourceType.LDAP, stored("ldapRdUser").getSourceType());
        assertEquals("ldapTom", signIn(manager, "ldapTom", "secret"));
        assertEquals(List.of("ldapTesters"), groupNames("ldapTom"));
        // A uid missing from the directory fails as bad credentials, not with a broader exception.
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapNobody", "secret"));
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapTom", "wrong"));
    }

    @Test
    void theActiveDirectoryProviderOnlyBinds() {
        AuthenticationManager manager = manager(ActiveDirectoryAuthenticationProviderImpl.class);
        assertEquals("ldapAdam", signIn(manager, "ldapAdam", "secret"));
        // The provider only checks the password by binding, yet the user is still stored, with
        // source type LDAP.
        assertEquals(SourceType.LDAP, stored("ldapAdam").getSourceType());
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapAdam", "wrong"));
    }

    @Test
    void theLdapProvidersFollowCyclicNestedGroups() throws Exception {
        ldap.addPerson("ldapCyril");
        ldap.addPerson("ldapCyrus");
        ldap.addGroup("ldapCycleA", "ldapCyril");
        ldap.addGroup("ldapCycleB", "ldapCyrus");
        // The two groups are members of each other, so following nested groups leads back to where
        // it started. The test expects sign-in to finish all the same.
        ldap.addMember("cn=ldapCycleA," + LdapDirectory.GROUPS, "cn=ldapCycleB," + LdapDirectory.GROUPS);
        ldap.addMember("cn=ldapCycleB," + LdapDirectory.GROUPS, "cn=ldapCycleA," + LdapDirectory.GROUPS);
        // The setting applies to everything that reads it, not just this test. The finally block
        // switches it back, so the other tests keep plain group lookups.
        LdapDirectory.setting("ldap.security.search.member.nested.groups.enabled", "true");
        try {
            assertEquals("ldapCyril", signIn(manager(LdapAuthenticationProviderImpl.class), "ldapCyril", "secret"));
            assertEquals("ldapCyrus", signIn(manager(TwoStepsLdapAuthenticationProviderImpl.class), "ldapCyrus", "secret"));
        } finally {
            LdapDirectory.setting("ldap.security.search.member.nested.groups.enabled", "false");
        }
        // Sets are compared because the order in which groups are returned is not fixed. Each user
        // is expected in both groups of the cycle.
        assertEquals(Set.of("ldapCycleA", "ldapCycleB"), Set.copyOf(groupNames("ldapCyril")));
        assertEquals(Set.of("ldapCycleA", "ldapCycleB"), Set.copyOf(groupNames("ldapCyrus")));
    }
}
