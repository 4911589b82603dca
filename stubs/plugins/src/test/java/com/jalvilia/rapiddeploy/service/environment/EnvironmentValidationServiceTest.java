package com.jalvilia.rapiddeploy.service.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;

import org.junit.jupiter.api.Test;

class EnvironmentValidationServiceTest {

    @Test
    void validatesAProjectAndATarget() throws Exception {
        FixtureProjects.store("EVS-project", "EVS-srv.web.app", "hi", new File(PropertyCache.getHome(), "EVS.txt"), "1.0");
        LocalTargets.store("EVS-srv");
        LocalTargets.createInstallation("EVS-srv", "web");
        EnvironmentValidationService validation = ServerContext.get().getBean(EnvironmentValidationService.class);

        Project project = validation.validateProject("EVS-project", true);
        assertEquals(2, project.getOrchestration().getBatchDefinition().getMvTasks().getTask().size());
        assertTrue(project.getDataDictionary().hasTarget("EVS-srv.web.app"));
        assertEquals("EVS-srv", validation.validateServer("EVS-srv", true).getDisplayname());
        Environment environment = validation.validateEnvironment("web", "EVS-srv", true);
        assertNotNull(environment.getEnvType());
    }

    @Test
    void refusesMissingOrDisabledProjectsServersAndInstallations() {
        LocalTargets.store("EVS-off");
        LocalTargets.createInstallation("EVS-off", "web");
        ServerContext.get().getBean(ServerService.class).enableDisableServer("EVS-off");
        EnvironmentValidationService validation = ServerContext.get().getBean(EnvironmentValidationService.class);

        assertThrows(RapidDeployException.class, () -> validation.validateProject("EVS-none", true));
        assertThrows(RapidDeployException.class, () -> validation.validateServer("EVS-off", true));
        assertEquals("EVS-off", validation.validateServer("EVS-off", false).getDisplayname());
        assertThrows(RapidDeployException.class, () -> validation.validateEnvironment("none", "EVS-off", false));
        Environment environment = validation.validateEnvironment("web", "EVS-off", false);
        assertThrows(RapidDeployException.class, () -> validation.validateApplication("none", environment));
    }
}
