package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlEnvironment;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.security.SecurityFixtures;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EnvironmentServiceTest {

    private EnvironmentService environmentService;

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
        environmentService = ServerContext.get().getBean(EnvironmentService.class);
    }

    @Test
    void createsUpdatesDisablesAndDeletesAnInstallation() {
        LocalTargets.store("EST-srv");
        Environment environment = LocalTargets.createInstallation("EST-srv", "tomcat");
        assertEquals("mvadmin", environment.getOwner());
        assertTrue(environment.isEnabled());

        environment.setVersion("9.0");
        List<Message> msgs = environmentService.updateEnvironment(environment);
        assertFalse(Message.hasAnyError(msgs));
        assertEquals("9.0", environmentService.loadEnvironmentByDisplayNameAndServerName("tomcat", "EST-srv").getVersion());

        assertFalse(Message.hasAnyError(environmentService.enableDisableEnvironment(environment.getId())));
        assertFalse(environmentService.loadEnvironmentById(environment.getId(), false).isEnabled());

        msgs = environmentService.deleteEnvironment(environment.getId());
        assertFalse(Message.hasAnyError(msgs));
        assertFalse(environmentService.loadEnvironmentsNamesByServerDisplayName("EST-srv").contains("tomcat"));
    }

    @Test
    void anEditorWithoutTheExportPermissionUpdatesAnInstallation() {
        LocalTargets.store("EST-edit");
        Environment environment = LocalTargets.createInstallation("EST-edit", "nginx");
        SecurityFixtures.createGroupWithGlobalRole("EST-editors", "RESOURCES_ENV_EDIT");
        SecurityFixtures.createUser("estEditor", "EST-editors");
        ServerContext.signIn("estEditor", "secret");
        environment.setVersion("1.25");
        assertFalse(Message.hasAnyError(environmentService.updateEnvironment(environment)));
    }

    @Test
    void copiesAnInstallationToAnotherServer() {
        LocalTargets.store("EST-from");
        Server to = LocalTargets.store("EST-to");
        Environment source = LocalTargets.createInstallation("EST-from", "jboss");
        source.setVersion("7.4");
        assertFalse(Message.hasAnyError(environmentService.updateEnvironment(source)));

        List<Message> msgs = new ArrayList<>();
        environmentService.restoreEnvironment(new XmlServer(to), to, new XmlEnvironment(source), msgs);
        assertFalse(Message.hasAnyError(msgs));
        Environment copy = environmentService.loadEnvironmentByDisplayNameAndServerName("jboss", "EST-to");
        assertEquals("7.4", copy.getVersion());
        assertEquals(EnvType.DEFAULT.getName(), copy.getEnvTypeName());
        assertNotNull(environmentService.loadEnvironmentByDisplayNameAndServerName("jboss", "EST-from"));
    }

    @Test
    void buildsTheServerAndInstallationTreeViews() {
        LocalTargets.store("EST-tree");
        LocalTargets.createInstallation("EST-tree", "websphere");
        ViewFilter filter = new ViewFilter();
        filter.setServerDisplayName("EST-tree");
        ViewNode servers = ServerContext.get().getBean(ServerService.class).buildServersTreeView("Servers",
                new ArrayList<>(), filter);
        assertEquals(1, servers.getChildren().size());
        assertNotNull(servers.getChild("EST-tree").getChild("localhost").getChild("websphere"));

        DeploymentJobRequest deployment = new DeploymentJobRequest("EST-project", "EST-tree", "localhost", "websphere",
                "DEFAULT", "app", "1.2", "mvadmin", null, null, null, false);
        deployment.setRequestDate(new Date());
        ViewNode environments = environmentService.buildEnvironmentsTreeView("Installations",
                List.<JobRequest>of(deployment), new ViewFilter());
        ViewNode version = environments.getChild("websphere").getChild("1.2");
        assertTrue(version.getDescription().contains("Deployed by mvadmin"), version.getDescription());
    }

    @Test
    void refusesADuplicateAndAMissingInstallation() {
        Server server = LocalTargets.store("EST-dup");
        LocalTargets.createInstallation("EST-dup", "was");
        Environment duplicate = new Environment("was", server);
        duplicate.setEnvType(EnvType.DEFAULT);
        List<Message> msgs = environmentService.createEnvironment(duplicate);
        assertEquals("Name Conflict", msgs.get(0).getSummary());

        Environment missing = new Environment("none", server);
        missing.setEnvType(EnvType.DEFAULT);
        assertEquals(Severity.WARNING, environmentService.updateEnvironment(missing).get(0).getSeverity());
        assertEquals(Severity.WARNING, environmentService.deleteEnvironment(-1).get(0).getSeverity());
    }

    static List<String> names(List<Environment> environments) {
        return environments.stream().map(Environment::getName).toList();
    }

    @Test
    void listsAndDeletesTheSnapshotsOfAnInstallation() throws Exception {
        LocalTargets.store("EST-snap");
        Environment environment = LocalTargets.createInstallation("EST-snap", "web");
        File snapshots = new File(PropertyCache.getHome(), "EST-snapshots");
        environment.setSnapshotsPath(snapshots.getAbsolutePath());
        assertFalse(Message.hasAnyError(environmentService.updateEnvironment(environment)));
        // a snapshot of the installation: files compacted into a zip of the installation's snapshots folder
        File taken = new File(snapshots, "snap1/server.xml");
        taken.getParentFile().mkdirs();
        Files.writeString(taken.toPath(), "<server/>");
        Snapshot snapshot = new Snapshot("snap1", taken.getParent(), "<snapshot/>");
        ServerContext.get().getBean(SnapshotService.class).insertSnapshot(snapshot);
        ServerContext.get().getBean(SnapshotService.class).compactSnapshot(snapshot, true);
        assertEquals("snap1.zip", environmentService.listEnvironmentSnapshots("web", "EST-snap").get(0).getName());

        assertFalse(Message.hasAnyError(environmentService.deleteEnvironmentSnapshot("web", "EST-snap", "snap1.zip")));
        assertEquals("ERROR: Installation has no snapshots.",
                environmentService.deleteEnvironmentSnapshot(environment, "snap1.zip").get(0).getDetail());
    }

    @Test
    void findsInstallationsByServerTypeAndNameAndTellsWhatAUserMayDoWithAProjectsTarget() {
        LocalTargets.store("EST-q");
        Environment live = LocalTargets.createInstallation("EST-q", "EST-live");
        Environment test = LocalTargets.createInstallation("EST-q", "EST-test");
        SecurityService security = ServerContext.get().getBean(SecurityService.class);
        assertFalse(Message.hasAnyError(security.createEnvType("EST-type", true, List.of(live.getId()), null, null, null)));
        assertTrue(environmentService.isLiveEnvironment("EST-q", "EST-live"));
        assertFalse(environmentService.isLiveEnvironment("EST-q", "EST-test"));
        assertEquals(List.of("EST-live"), names(environmentService.loadEnvironmentsByEnvType(security.loadEnvType("EST-type", false))));
        assertEquals(List.of("EST-live", "EST-test"), names(environmentService.loadEnvironmentsByServerDisplayName("EST-q")));
        assertEquals("EST-q", environmentService.loadEnvironmentsByDisplayName("EST-test").get(0).getServer().getDisplayname());
        environmentService.enableDisableEnvironment(test.getId());
        assertTrue(names(environmentService.findAvailableEnvironments()).contains("EST-test"));

        SecurityFixtures.createGroupWithGlobalRole("EST-requesters", "PROJECT_ENV_REQ_CHANGES");
        SecurityFixtures.createUser("estRequester", "EST-requesters");
        Project project = new Project();
        project.setName("EST-project");
        ServerContext.signIn("estRequester", "secret");
        assertTrue(environmentService.isUserAbleToRequestEditProjectEnvironment(project, "EST-live", "EST-q"));
        assertFalse(environmentService.isUserAbleToEditProjectEnvironment(project, "EST-live", "EST-q"));
        assertFalse(environmentService.isUserAbleToRemoveProjectEnvironment(project, "EST-live", "EST-q"));
        assertFalse(environmentService.isUserAbleToRequestEditProjectEnvironment(project, "none", "EST-q"));
        ServerContext.signInAsSuperUser();
    }
}
