package com.jalvilia.rapiddeploy.domain.security.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityTest {

    @Test
    void defaultDocumentGivesTheGlobalAdministratorRoleEveryPermission() {
        Security security = Security.getDefault();
        assertTrue(security.getRole(Security.ADMINISTRATOR_ROLE).isGlobal());
        for (Permission permission : Permissions.getAll()) {
            assertEquals(permission, security.getPermission(Security.ADMINISTRATOR_ROLE, permission.getId()));
        }
        assertTrue(security.getEnvTypes().contains(EnvType.DEFAULT));
        assertNull(security.getPermission("unknown", Permissions.JOB_CANCEL.getId()));
    }

    @Test
    void permissionIsGrantedOnlyByARoleHoldingIt() {
        Security security = Security.getDefault();
        Role role = new Role();
        role.setName("deployer");
        role.setPermissionIds(new TreeSet<>(java.util.List.of(Permissions.JOB_RUN_DEPLOYMENT.getId())));
        security.getRoles().add(role);
        assertNotNull(security.getPermission("deployer", Permissions.JOB_RUN_DEPLOYMENT.getId()));
        assertNull(security.getPermission("deployer", Permissions.JOB_CANCEL.getId()));
    }

    @Test
    void fileRoundTrip(@TempDir Path dir) {
        Security security = Security.getDefault();
        ProjectGroup projectGroup = new ProjectGroup();
        projectGroup.setName("web");
        projectGroup.getProjects().add("shop");
        security.getProjectGroups().add(projectGroup);
        EnvType live = new EnvType("PROD", true);
        live.getDeploymentApprovalGroups().add("managers");
        security.getEnvTypes().add(live);
        security.getRole(Security.ADMINISTRATOR_ROLE).getProjectGroupNames().add("web");
        String path = new File(dir.toFile(), "security/security.xml").getPath();
        security.setFilePath(path);
        security.writeFile();

        Security read = Security.readFile(path);
        assertEquals(security.getRoles().toString(), read.getRoles().toString());
        assertEquals(security.getPermissions().size(), read.getPermissions().size());
        assertEquals(Permissions.PROJECT_ENV_EDIT.isCheckType(), read.getPermission(Security.ADMINISTRATOR_ROLE,
                Permissions.PROJECT_ENV_EDIT.getId()).isCheckType());
        assertEquals(security.getProjectGroups().toString(), read.getProjectGroups().toString());
        assertEquals(security.getEnvTypes().toString(), read.getEnvTypes().toString());
        assertTrue(read.getEnvTypes().get(1).isRequiresDeploymentApproval());
    }
}
