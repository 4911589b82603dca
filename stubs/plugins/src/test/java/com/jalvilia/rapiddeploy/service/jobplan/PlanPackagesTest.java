package com.jalvilia.rapiddeploy.service.jobplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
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
}
