package com.jalvilia.rapiddeploy.service.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.util.ArrayList;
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
        assertFalse(Message.hasAnyError(msgs));

        // the new server is reached through the default transport; the licence stand-in keeps it disabled
        Server server = ServerContext.get().getBean(ServerService.class).loadServerByDisplayname("PED-srv", false, false);
        assertEquals(LocalTransportHandler.PLUGIN_NAME, server.getSelectedTransportPluginName());
        assertFalse(server.isEnabled());
        Environment environment = validation.validateEnvironment("web", "PED-srv", false);
        DeploymentComponent configuration = validation.validateApplication("shop", environment);
        assertEquals("PED-project", configuration.getProject().getName());
    }

    @Test
    void addsATargetOfAProjectOnAKnownServerAndDiscoversTheTargetsOfEveryProject() throws Exception {
        LocalTargets.store("PES-srv");
        FixtureProjects.store("PES-project", "PES-srv.web.shop", "hi", new File(PropertyCache.getHome(), "PES.txt"), "PES-project-1.0");
        FixtureProjects.store("PEC-project", "PEC-srv.web.shop", "hi", new File(PropertyCache.getHome(), "PEC.txt"), "1.0");
        ServerContext.signInAsSuperUser();
        EnvironmentValidationService validation = ServerContext.get().getBean(EnvironmentValidationService.class);
        ProjectEnvironmentDiscoveryService discovery = ServerContext.get().getBean(ProjectEnvironmentDiscoveryService.class);
        Project project = validation.validateProject("PES-project", true);
        List<Message> msgs = new ArrayList<>();
        discovery.discoverSingleTarget("PES-srv.batch.job", project, msgs);
        assertEquals(List.of("Successfully created a new Installation [PES-srv.batch].", "PES-srv.batch.job"),
                msgs.stream().map(Message::getDetail).toList());
        assertEquals("PES-project", validation.validateApplication("job", validation.validateEnvironment("batch", "PES-srv", false))
                .getProject().getName());
        assertTrue(ProjectFilesHelper.loadDictionaryQuietly(project).getTargets().contains("PES-srv.batch.job"));

        discovery.discoverByConfiguration();
        assertEquals("PEC-project", validation.validateApplication("shop", validation.validateEnvironment("web", "PEC-srv", false))
                .getProject().getName());
        // the discovered installation has no type name: it is of the default type, and is accepted for deployment
        assertEquals(EnvType.DEFAULT.getName(), validation.validateEnvironment("web", "PES-srv", true).getEnvType().getName());
        List<Message> requested = ServerContext.get().getBean(JobService.class)
                .requestDeployment("PES-project", "PES-srv", "web", "shop", "PES-project-1.0", false);
        assertFalse(Message.hasAnyError(requested), requested.toString());
        assertEquals(JobStatus.COMPLETED, LocalTargets.waitForEnd(Integer.valueOf(requested.stream()
                .filter(m -> "Deployment Job ID".equals(m.getSummary())).findFirst().get().getDetail())).getStatus());
    }
}
