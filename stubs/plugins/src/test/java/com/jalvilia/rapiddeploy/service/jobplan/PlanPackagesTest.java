package com.jalvilia.rapiddeploy.service.jobplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The packages a job plan deploys, as the local artifact repository stand-in keeps them. */
class PlanPackagesTest {

    private static String job(String project, String version) {
        return "<orchestrationJob><projectName>" + project + "</projectName><version>" + version + "</version>"
                + "<targetName>PptServer.env.app</targetName></orchestrationJob>";
    }

    @Test
    void showsThePackageOfEachProjectOfEachPipeline() throws Exception {
        LocalTargets.createInstallation(LocalTargets.store("PptServer").getDisplayname(), "env");
        File output = new File(PropertyCache.getHome(), "ppt-output.txt");
        FixtureProjects.store("PptFixed", "PptServer.env.app", "hello", output, "PptFixed-1.0");
        FixtureProjects.store("PptLatest", "PptServer.env.app", "hello", output, "PptLatest-2.0");
        ServerContext.signInAsSuperUser();
        JobPlan plan = new JobPlan();
        plan.setName("PptPlan");
        JobPlanData data = XMLFileToObjectReader.xmlToObject(JobPlanData.class, "<jobPlanData><pipelines><pipeline><steps><step><jobs>"
                + job("PptFixed", "PptFixed-1.0") + job("PptLatest", "LATEST VERSION") + "</jobs></step><step><jobs>"
                + job("PptGone", "3.0") + "</jobs></step></steps></pipeline></pipelines></jobPlanData>");
        ViewNode tree = ServerContext.get().getBean(JobPlanService.class).buildArtifactDependencyTreeView(plan, data);
        List<ViewNode> projects = tree.getChildren().get(0).getChildren();
        assertEquals(List.of("PptFixed", "PptGone", "PptLatest"), projects.stream().map(ViewNode::getDescription).toList());
        assertEquals(List.of("PptFixed-1.0.zip", "3.0", "PptLatest-2.0.zip (LATEST)"),
                projects.stream().map(p -> p.getChildren().get(0).getDescription()).toList());
    }

    private static void deploy(String env, String version) throws Exception {
        List<Message> msgs = PlanRuns.ok(PlanRuns.jobs().requestDeployment("PprProject", "PprServer", env, "app", version, false));
        Integer jobId = Integer.valueOf(msgs.stream().filter(m -> "Deployment Job ID".equals(m.getSummary())).findFirst().get().getDetail());
        assertEquals(JobStatus.COMPLETED, PlanRuns.finished(jobId));
    }

    @Test
    void rollsBackEachTargetToThePackageLastDeployedOnIt() throws Exception {
        LocalTargets.createInstallation(LocalTargets.store("PprServer").getDisplayname(), "a");
        LocalTargets.createInstallation("PprServer", "b");
        File output = new File(PropertyCache.getHome(), "ppr-output.txt");
        FixtureProjects.store("PprProject", "PprServer.a.app", "hello", output, "PprProject-1");
        FixtureProjects.storePackage("PprProject", "PprServer.b.app", "hello", output, "PprProject-2");
        deploy("a", "PprProject-1");
        deploy("b", "PprProject-2");
        // (the late properties of a ROLLBACK job come from the latest package, whose dictionary lacks target a)
        String job = "<orchestrationJob><projectName>PprProject</projectName><version>ROLLBACK</version><targetName>PprServer.%s.app"
                + "</targetName><allowEmptyLateProperties>true</allowEmptyLateProperties></orchestrationJob>";
        Integer pipelineId = PlanRuns.run("PprPlan", "<step><jobs>" + String.format(job, "a") + String.format(job, "b") + "</jobs></step>");
        assertEquals(JobStatus.COMPLETED, PlanRuns.finished(pipelineId), PlanRuns.log(pipelineId));
        assertEquals(List.of("a PprProject-1", "b PprProject-2"), PlanRuns.jobs().retrieveJobsByParent(pipelineId).stream()
                .map(r -> JobRequest.getEnvironmentName(r) + " " + JobRequest.getVersion(r)).sorted().toList());
    }
}
