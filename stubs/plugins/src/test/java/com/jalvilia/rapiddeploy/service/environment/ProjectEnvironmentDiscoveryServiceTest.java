package com.jalvilia.rapiddeploy.service.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProjectEnvironmentDiscoveryServiceTest {

    @Test
    void createsTheServerInstallationAndConfigurationOfTheProjectsTargets() throws Exception {
        FixtureProjects.store("PED-project", "PED-srv.web.shop", "hi", new File(PropertyCache.getHome(), "PED.txt"), "1.0");
        ServerContext.signInAsSuperUser();
        EnvironmentValidationService validation = ServerContext.get().getBean(EnvironmentValidationService.class);
        Project project = validation.validateProject("PED-project", true);

        List<Message> msgs = ServerContext.get().getBean(ProjectEnvironmentDiscoveryService.class).discoverByProject(project, true);
        msgs.forEach(System.out::println);
        assertFalse(Message.hasAnyError(msgs));

        // the new server is reached through the default transport; the licence stand-in keeps it disabled
        Server server = ServerContext.get().getBean(ServerService.class).loadServerByDisplayname("PED-srv", false, false);
        assertEquals(LocalTransportHandler.PLUGIN_NAME, server.getSelectedTransportPluginName());
        assertFalse(server.isEnabled());
        Environment environment = validation.validateEnvironment("web", "PED-srv", false);
        DeploymentComponent configuration = validation.validateApplication("shop", environment);
        assertEquals("PED-project", configuration.getProject().getName());
    }
}
