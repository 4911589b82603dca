package com.jalvilia.rapiddeploy.service.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArcNode;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.jobplan.PlanRuns;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DeploymentPackageServiceTest {

    private final DeploymentPackageService packageService = ServerContext.get().getBean(DeploymentPackageService.class);

    /** Requests the package creation job and waits for it to finish. */
    private JobStatus createPackage(String projectName, DeploymentPackage deploymentPackage) throws InterruptedException {
        return awaitJob(packageService.createDeploymentPackage(projectName, deploymentPackage));
    }

    private static JobStatus awaitJob(List<Message> msgs) throws InterruptedException {
        return PlanRuns.finished(PlanRuns.jobId(PlanRuns.ok(msgs)));
    }

    @Test
    void createsAPackageByAJobThenListsFetchesAndDeletesIt() throws Exception {
        Project project = LocalProjects.create("DpsCreate");
        FileUtils.writeStringToFile(new File(CmHandlerFactory.getCmType(project).getRoot(), "config/app.properties"), "port=8080",
                StandardCharsets.UTF_8);

        DeploymentPackage request = new DeploymentPackage(null, ArchiveType.jar, false);
        request.setComment("first build");
        assertEquals(JobStatus.COMPLETED, createPackage("DpsCreate", request));
        assertEquals(List.of("DpsCreate-0.0.1"), packageService.listDeploymentPackageNames("DpsCreate", false));

        DeploymentPackage built = packageService.fetchLatestDeploymentPackage("DpsCreate", null, null);
        assertNotNull(built.getPackageFile());
        try (JarFile jar = new JarFile(built.getPackageFile())) {
            assertNotNull(jar.getEntry("config/app.properties"));
            assertNotNull(jar.getEntry("orchestration.xml"));
            assertEquals("DpsCreate", jar.getManifest().getMainAttributes().getValue("Project-Name"));
            assertEquals("mvadmin", jar.getManifest().getMainAttributes().getValue("Built-By"));
            assertEquals("first build", jar.getManifest().getMainAttributes().getValue("Implementation-Description"));
        }
        assertEquals("DpsCreate-0.0.2", packageService.getNewDeploymentPackage("DpsCreate").getPackagename());

        List<Message> msgs = packageService.deleteDeploymentPackage("DpsCreate", built);
        assertFalse(Message.hasAnyError(msgs));
        assertFalse(new File(built.getPackageFile()).exists());
        assertTrue(packageService.listDeploymentPackageNames("DpsCreate", false).isEmpty());
    }

    @Test
    void refusesToBuildAPackageThatExistsAndKeepsIt() throws Exception {
        LocalProjects.create("DpsTwice");
        assertEquals(JobStatus.COMPLETED, createPackage("DpsTwice", new DeploymentPackage("DpsTwice-1.0", ArchiveType.zip, false)));
        File built = new File(packageService.fetchLatestDeploymentPackage("DpsTwice", null, null).getPackageFile());
        long size = built.length();

        assertEquals(JobStatus.UNEXECUTABLE, createPackage("DpsTwice", new DeploymentPackage("DpsTwice-1.0", ArchiveType.zip, false)));
        assertEquals(size, built.length());
        assertEquals(List.of("DpsTwice-1.0"), packageService.listDeploymentPackageNames("DpsTwice", false));
    }

    @Test
    void promotesAPackageToThePromotionStoreByAJob() throws Exception {
        Project project = LocalProjects.create("DpsPromote");
        assertEquals(JobStatus.COMPLETED, createPackage("DpsPromote", new DeploymentPackage("DpsPromote-2.0", ArchiveType.tar, false)));
        JobService jobService = ServerContext.get().getBean(JobService.class);
        assertEquals(JobStatus.COMPLETED, awaitJob(jobService.requestPackagePromotion("DpsPromote", "DpsPromote-2.0")));
        assertEquals(List.of("DpsPromote-2.0"), packageService.listDeploymentPackageNames("DpsPromote", true));
        File promotionStore = new File(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project).getLocalPromotionStore());
        assertTrue(new File(promotionStore, "DpsPromote-2.0.tar").isFile());
        assertTrue(new File(promotionStore, "orchestration.xml").isFile());
    }

    /** A project whose packages NAME-1.0 and NAME-1.1 deploy to SERVER.web.app, an installation of this machine. */
    private static void deployable(String name, String server) throws Exception {
        LocalTargets.store(server);
        LocalTargets.createInstallation(server, "web");
        FixtureProjects.store(name, server + ".web.app", "hi", new File(PropertyCache.getHome(), name + ".txt"), name + "-1.0");
        File built = new File(ServerContext.get().getBean(DeploymentPackageService.class).fetchLatestDeploymentPackage(name, null, null).getPackageFile());
        Files.copy(built.toPath(), new File(built.getParentFile(), name + "-1.1.zip").toPath());
    }

    private static JobRequest deploy(String project, String server, String version) throws Exception {
        List<Message> msgs = ServerContext.get().getBean(JobService.class).requestDeployment(project, server, "web", "app", version, false);
        JobRequest job = LocalTargets.waitForEnd(Integer.valueOf(msgs.stream()
                .filter(m -> "Deployment Job ID".equals(m.getSummary())).findFirst().get().getDetail()));
        assertEquals(JobStatus.COMPLETED, job.getStatus());
        return job;
    }

    @Test
    void fetchesPackagesTheLatestAndFormerDeployedOnesTheirLatePropertiesAndInformationAndShowsTheDeployedVersions() throws Exception {
        deployable("DpsDep", "DpsD-srv");
        assertEquals(List.of("DpsDep-1.0", "DpsDep-1.1"), packageService.fetchDeploymentPackages("DpsDep", "DpsD-srv", "web").stream()
                .map(Message::getDetail).sorted().toList());
        assertThrows(PackageNoFoundException.class, () -> packageService.fetchDeploymentPackage("DpsDep", "DpsD-srv.web", "DpsDep-9.9"));
        // the package holds all values of its target; another target takes the base value or, without one, a value at deployment
        assertTrue(packageService.loadLateProperties("DpsDep", "DpsD-srv.web.app", "DpsDep-1.0").isEmpty());
        assertEquals("@@OUTPUT@@", packageService.loadLatePropertiesFromLatestPackage("DpsDep", "DpsD-srv.batch.app").get(0).getKey());

        String target = "DpsD-srv.web.app";
        assertThrows(PackageNoFoundException.class, () -> packageService.fetchLatestSuccessfulDeployedPackage("DpsDep", target, false));
        JobRequest first = deploy("DpsDep", "DpsD-srv", "DpsDep-1.0");
        assertThrows(PackageNoFoundException.class, () -> packageService.fetchLatestFormerSuccessfulDeployedPackage("DpsDep", target, false));
        JobRequest second = deploy("DpsDep", "DpsD-srv", "DpsDep-1.1");
        assertTrue(packageService.fetchLatestSuccessfulDeployedPackage("DpsDep", target, false).getPackageFile().endsWith("DpsDep-1.1.zip"));
        assertEquals("DpsDep-1.0", packageService.fetchLatestFormerSuccessfulDeployedPackage("DpsDep", target, false).getPackagename());

        ViewNode versions = packageService.buildVersionsTreeView("Versions", List.of(first, second), new ViewFilter());
        ViewNode host = versions.getChild("DpsDep-1.1").getChild("app").getChild("web").getChild("DpsD-srv").getChild("localhost");
        assertTrue(host.getDescription().contains("requested by mvadmin"), host.getDescription());

        DeploymentPackage latest = packageService.fetchDeploymentPackage("DpsDep", "DpsD-srv.web", "DpsDep-1.1");
        latest.getPackageInfo("DpsDep").setLastJobStatus(JobStatus.FAILED);
        assertFalse(Message.hasAnyError(packageService.updateDeploymentPackageInfo("DpsDep", latest)));
        assertEquals(JobStatus.FAILED, packageService.fetchDeploymentPackage("DpsDep", target, "DpsDep-1.1").getPackageInfo("DpsDep").getLastJobStatus());
    }

    @Test
    void showsTheVersionsAPlanDeploysTogetherAsDependencies() throws Exception {
        deployable("DpsArcA", "DpsA-srv");
        deployable("DpsArcB", "DpsB-srv");
        String job = "<orchestrationJob><projectName>%s</projectName><version>%s-1.%s</version><targetName>%s.web.app</targetName></orchestrationJob>";
        Integer pipeline = PlanRuns.run("DpsArcPlan", "<step><jobs>" + String.format(job, "DpsArcA", "DpsArcA", 1, "DpsA-srv")
                + String.format(job, "DpsArcB", "DpsArcB", 0, "DpsB-srv") + "</jobs></step>");
        assertEquals(JobStatus.COMPLETED, PlanRuns.finished(pipeline), PlanRuns.log(pipeline));

        List<JobRequest> deployments = ServerContext.get().getBean(JobRequestRepository.class).findParentJobs(pipeline);
        for (ArcNode[] arcs : List.of(packageService.buildDeployedDependenciesArcView(deployments), packageService.buildExpectedDependenciesArcView())) {
            ArcNode a = Arrays.stream(arcs).filter(n -> n.getName().equals("DpsArcA|DpsArcA-1.1")).findFirst().get();
            assertEquals(List.of("DpsArcB|DpsArcB-1.0"), a.getImports());
        }
    }

    @Test
    void buildsANewPackageAtOnceForAPipeline() throws Exception {
        LocalProjects.create("DpsNew");
        List<Message> msgs = new ArrayList<>();
        DeploymentPackage built = packageService.createNewDeploymentPackage("DpsNew",
                ServerContext.get().getBean(UserDetailRepository.class).loadUserDetailByUsername("mvadmin", false), new MessageListLog("New", msgs), true);
        assertFalse(Message.hasAnyError(msgs), String.valueOf(msgs));
        assertEquals(List.of(built.getPackagename()), packageService.listDeploymentPackageNames("DpsNew", false));
    }
}
