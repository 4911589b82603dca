/*
 * Creates users, groups and global roles through the services while signed in as the super user,
 * asserting that no error message comes back. Each helper signs in again itself, so a test may
 * call it whoever it is signed in as. createGroupWithGlobalRole first makes an empty group, then a
 * global role named after it plus "Role" that grants the permissions and is bound to that group.
 */
package com.jalvilia.rapiddeploy.service.security;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;

import java.util.HashSet;
import java.util.List;

/** Users, groups and roles made through the services, as the super user, for the security tests. */
public final class SecurityFixtures {

    private SecurityFixtures() {
    }

    public static <T> T bean(Class<T> type) {
        return ServerContext.get().getBean(type);
    }

    public static void assertOk(List<Message> msgs) {
        assertFalse(Message.hasAnyError(msgs), String.valueOf(msgs));
    }

    /** A user (password "secret", e-mail name@localhost) in the given groups. */
    public static UserDetail createUser(String name, String... groups) {
        ServerContext.signInAsSuperUser();
        assertOk(bean(UserService.class).createUser(new UserDetail(name, null, true, SourceType.RD, new HashSet<>(), "First", "Last",
                null, name + "@localhost", "secret"), List.of(groups)));
        // Answers the user as loaded back from the service, not the detail object that was passed
        // in.
        return bean(UserService.class).loadUserDetailByUsername(name, true);
    }

    public static void createGroup(String name, List<String> users, List<String> roles) {
        ServerContext.signInAsSuperUser();
        assertOk(bean(GroupService.class).createGroup(name, null, true, users, roles, null, null));
    }

    /** A group holding a global role that grants the permissions. */
    public static void createGroupWithGlobalRole(String name, String... permissionIds) {
        createGroup(name, List.of(), List.of());
        // The arguments mark the role global, give no description and bind it to the group of the
        // same name, so that group's members get the permissions.
        assertOk(bean(SecurityService.class).createRole(name + "Role", true, null, List.of(permissionIds), List.of(name), null, null));
    }
}
