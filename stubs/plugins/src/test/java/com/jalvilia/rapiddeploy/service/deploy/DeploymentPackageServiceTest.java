package com.jalvilia.rapiddeploy.service.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DeploymentPackageServiceTest {

    private final DeploymentPackageService packageService = ServerContext.get().getBean(DeploymentPackageService.class);

    /** Requests the package creation job and waits for it to finish. */
    private JobStatus createPackage(String projectName, DeploymentPackage deploymentPackage) throws InterruptedException {
        return awaitJob(packageService.createDeploymentPackage(projectName, deploymentPackage));
    }

    private static JobStatus awaitJob(List<Message> msgs) throws InterruptedException {
        msgs.forEach(System.out::println);
        assertFalse(Message.hasAnyError(msgs));
        Matcher jobId = Pattern.compile("Job Id \\[(\\d+)\\]").matcher(msgs.get(msgs.size() - 1).getDetail());
        assertTrue(jobId.find());
        JobService jobService = ServerContext.get().getBean(JobService.class);
        for (int i = 0; i < 300 && !jobService.loadJobStatus(Integer.valueOf(jobId.group(1))).isFinished(); i++) {
            Thread.sleep(100);
        }
        return jobService.loadJobStatus(Integer.valueOf(jobId.group(1)));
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
        }
        assertEquals("DpsCreate-0.0.2", packageService.getNewDeploymentPackage("DpsCreate").getPackagename());

        List<Message> msgs = packageService.deleteDeploymentPackage("DpsCreate", built);
        msgs.forEach(System.out::println);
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
}
