package com.jalvilia.rapiddeploy.repository.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.dao.EmptyResultDataAccessException;

import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;

class SecurityRepositoryTest {

    @Test
    void theDocumentIsSavedToItsFileAndEachLoadIsACopy(@TempDir Path home) {
        String previousHome = System.getProperty("MV_HOME");
        System.setProperty("MV_HOME", home.toString());
        try {
            SecurityRepository repository = new SecurityRepository();
            assertNull(repository.checkSecurity());
            assertNotNull(repository.loadSecurity().getRole(Security.ADMINISTRATOR_ROLE));

            repository.saveEnvType(new EnvType("PROD", true));
            Role role = new Role();
            role.setName("Deployer");
            role.getPermissionIds().add(Permissions.JOB_RUN_DEPLOYMENT.getId());
            role.getEnvTypeNames().add("PROD");
            repository.saveRole(role);
            assertNotNull(repository.checkSecurity());

            Role loaded = repository.loadRole("Deployer", true, true, false);
            assertEquals(Permissions.JOB_RUN_DEPLOYMENT.getId(), loaded.getPermissions().get(0).getId());
            assertEquals("PROD", loaded.getEnvTypes().get(0).getName());
            loaded.getPermissionIds().clear();
            assertEquals(1, repository.loadRole("Deployer", false, false, false).getPermissionIds().size());

            repository.deleteEnvType(repository.loadEnvType("PROD"));
            assertThrows(EmptyResultDataAccessException.class, () -> repository.loadEnvType("PROD"));
            assertTrue(repository.loadRole("Deployer", false, false, false).getEnvTypeNames().isEmpty());
        } finally {
            if (previousHome == null) {
                System.clearProperty("MV_HOME");
            } else {
                System.setProperty("MV_HOME", previousHome);
            }
        }
    }
}
