package com.jalvilia.rapiddeploy.service.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.security.LdapDirectory;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/** The sign-in providers: the database one (the configured one) and the LDAP ones against an in-memory directory. */
class AuthenticationProviderTest {

    private static LdapDirectory ldap;

    @BeforeAll
    static void startLdap() throws Exception {
        ldap = new LdapDirectory();
        ldap.addPerson("ldapLee", "Lee", "Ldap");
        ldap.addPerson("ldapTom", "Tom", "Two");
        ldap.addPerson("ldapRdUser", "Rd", "User");
        ldap.addPerson("ldapAdam", "Adam", "Ad");
        ldap.addGroup("ldapDeployers", "ldapLee", "ldapTom");
    }

    @AfterAll
    static void stopLdap() {
        ldap.stop();
    }

    private static AuthenticationManager manager(Class<?> providerClass) {
        return new ProviderManager((org.springframework.security.authentication.AuthenticationProvider)
                ServerContext.get().getAutowireCapableBeanFactory().createBean(providerClass));
    }

    private static Authentication signIn(AuthenticationManager manager, String username, String password) {
        return manager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
    }

    private static UserDetail stored(String username) {
        return ServerContext.get().getBean(UserService.class).loadUserDetailByUsername(username, true);
    }

    private static List<String> groupNames(String username) {
        return ServerContext.get().getBean(GroupService.class).getGroupsByUserName(username, false, false).stream()
                .map(Group::getName).toList();
    }

    @Test
    void theDatabaseProviderChecksTheStoredPassword() {
        AuthenticationManager manager = ServerContext.get().getBean("authenticationManager", AuthenticationManager.class);
        ServerContext.signInAsSuperUser();
        List<Message> msgs = ServerContext.get().getBean(UserService.class).createUser(new UserDetail("ldapDbOnly", null, true,
                SourceType.LDAP, new HashSet<>(), "Db", "Only", null, null, "secret"));
        assertFalse(Message.hasAnyError(msgs), msgs.toString());
        assertEquals("ldapDbOnly", signIn(manager, "ldapDbOnly", "secret").getName());
        assertEquals(SourceType.RD, stored("ldapDbOnly").getSourceType());
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapDbOnly", "wrong"));
        assertThrows(AuthenticationException.class, () -> signIn(manager, "ldapNoSuchUser", "secret"));
    }

    @Test
    void theLdapProviderAddsANewUserWithItsLdapGroups() {
        AuthenticationManager manager = manager(LdapAuthenticationProviderImpl.class);
        assertEquals("ldapLee", signIn(manager, "ldapLee", "secret").getName());
        UserDetail lee = stored("ldapLee");
        assertEquals(SourceType.LDAP, lee.getSourceType());
        assertEquals("Lee", lee.getFirstname());
        assertEquals("ldapLee@localhost", lee.getEmail());
        assertEquals(List.of("ldapDeployers"), groupNames("ldapLee"));
        assertEquals(SourceType.LDAP, ServerContext.get().getBean(GroupService.class).loadGroupByName("ldapDeployers", false).getSourceType());

        assertEquals("ldapLee", signIn(manager, "ldapLee", "secret").getName());
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapLee", "wrong"));
        assertEquals("mvadmin", signIn(manager, "mvadmin", "mvadmin").getName());
    }

    @Test
    void theTwoStepsProviderFindsTheUserThenTurnsAnRdUserIntoAnLdapOne() {
        ServerContext.signInAsSuperUser();
        List<Message> msgs = ServerContext.get().getBean(UserService.class).createUser(new UserDetail("ldapRdUser", null, true,
                SourceType.RD, new HashSet<>(), "Rd", "User", null, null, "dbPassword"));
        assertFalse(Message.hasAnyError(msgs), msgs.toString());

        AuthenticationManager manager = manager(TwoStepsLdapAuthenticationProviderImpl.class);
        assertEquals("ldapRdUser", signIn(manager, "ldapRdUser", "secret").getName());
        assertEquals(SourceType.LDAP, stored("ldapRdUser").getSourceType());
        assertEquals("ldapTom", signIn(manager, "ldapTom", "secret").getName());
        assertEquals(List.of("ldapDeployers"), groupNames("ldapTom"));
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapNobody", "secret"));
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapTom", "wrong"));
    }

    @Test
    void theActiveDirectoryProviderOnlyBinds() {
        AuthenticationManager manager = manager(ActiveDirectoryAuthenticationProviderImpl.class);
        assertEquals("ldapAdam", signIn(manager, "ldapAdam", "secret").getName());
        assertEquals(SourceType.LDAP, stored("ldapAdam").getSourceType());
        assertThrows(BadCredentialsException.class, () -> signIn(manager, "ldapAdam", "wrong"));
    }
}
