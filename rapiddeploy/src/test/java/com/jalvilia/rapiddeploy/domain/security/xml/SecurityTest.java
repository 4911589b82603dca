/*
 * Checks the built-in security document: the administrator role is global and resolves every known
 * permission, and the default environment type is present. A permission is returned for a role
 * only when that role lists its id, and null otherwise.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class SecurityTest {

    @Test
    void defaultDocumentGivesTheGlobalAdministratorRoleEveryPermission() {
        Security security = Security.getDefault();
        assertTrue(security.getRole(Security.ADMINISTRATOR_ROLE).isGlobal());
        for (Permission permission : Permissions.getAll()) {
            assertEquals(permission, security.getPermission(Security.ADMINISTRATOR_ROLE, permission.getId()));
        }
        assertTrue(security.getEnvTypes().contains(EnvType.DEFAULT));
        // An unknown role name yields null rather than an exception.
        assertNull(security.getPermission("unknown", Permissions.JOB_CANCEL.getId()));
    }

    @Test
    void permissionIsGrantedOnlyByARoleHoldingIt() {
        Security security = Security.getDefault();
        Role role = new Role();
        role.setName("deployer");
        // The new role holds one permission id, and adding it to the roles list is enough for
        // lookups to see it.
        role.setPermissionIds(new TreeSet<>(java.util.List.of(Permissions.JOB_RUN_DEPLOYMENT.getId())));
        security.getRoles().add(role);
        assertNotNull(security.getPermission("deployer", Permissions.JOB_RUN_DEPLOYMENT.getId()));
        // JOB_CANCEL is not among the role's ids.
        assertNull(security.getPermission("deployer", Permissions.JOB_CANCEL.getId()));
    }
}
