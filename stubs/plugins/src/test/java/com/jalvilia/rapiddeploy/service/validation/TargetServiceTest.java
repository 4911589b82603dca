package com.jalvilia.rapiddeploy.service.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The target values of a project's data dictionary: a target is named server.environment.application and
 * its values live in the project files, so no target host is needed.
 */
class TargetServiceTest {

    private static final String TARGET = "tsHost.tsEnv.tsApp";

    private final TargetService targetService = ServerContext.get().getBean(TargetService.class);

    private static DataDictionary dictionary(Project project) {
        return ProjectFilesHelper.loadDictionaryQuietly(project);
    }

    @Test
    void savesMergesAndPromotesTheValuesOfATarget() throws Exception {
        Project project = LocalProjects.create("TsValues");
        targetService.saveTargetDataDictionary(TARGET, project, List.of(new EnvironmentProperty("@@PORT@@", "8080"),
                new EnvironmentProperty("@@HOST@@", "web1")));
        assertEquals("8080", dictionary(project).getEntry("@@PORT@@").getValue(TARGET));
        assertEquals("web1", dictionary(project).getEntry("@@HOST@@").getValue(TARGET));

        // saving drops the target's values that are not given again; merging keeps them
        targetService.saveTargetDataDictionary(TARGET, project, List.of(new EnvironmentProperty("@@PORT@@", "8081")));
        assertNull(dictionary(project).getEntry("@@HOST@@").getResource(TARGET));
        targetService.mergeTargetDataDictionary(TARGET, project, List.of(new EnvironmentProperty("@@HOST@@", "web2")));
        assertEquals("8081", dictionary(project).getEntry("@@PORT@@").getValue(TARGET));
        assertEquals("web2", dictionary(project).getEntry("@@HOST@@").getValue(TARGET));

        PromoteEnvironmentConfig promotion = new PromoteEnvironmentConfig();
        promotion.setProjectName("TsValues");
        promotion.setSelectedEnvList(new String[] { "tsHost.tsProd.tsApp" });
        promotion.setSelectedDataDictionaryList(new EnvironmentProperty[] { new EnvironmentProperty("@@PORT@@", "9090") });
        List<Message> msgs = targetService.promoteChanges(promotion);
        assertFalse(Message.hasAnyError(msgs));
        assertEquals(1, msgs.size());
        assertEquals("9090", dictionary(project).getEntry("@@PORT@@").getValue("tsHost.tsProd.tsApp"));
        assertEquals("8081", dictionary(project).getEntry("@@PORT@@").getValue(TARGET));
    }

    @Test
    void aValueEqualToTheExternalValueOfTheTargetMarksItExternalInADictionaryKeptOutsideTheScm() throws Exception {
        String folder = Files.createTempDirectory("ts-dictionary").toString();
        DataDictionary dictionary = DataDictionary.createNew(folder);
        dictionary.addEntry("@@URL@@", "", EntryType.STRING, false, null).setExternalValue("http://shared", TARGET);
        targetService.saveTargetDataDictionaryNoSCM(dictionary, TARGET, List.of(new EnvironmentProperty("@@URL@@", "http://shared")));
        assertTrue(DataDictionary.load(folder).getEntry("@@URL@@").getResource(TARGET).isExternal());
        targetService.mergeTargetDataDictionaryNoSCM(DataDictionary.load(folder), TARGET, List.of(new EnvironmentProperty("@@URL@@", "http://own")));
        assertFalse(DataDictionary.load(folder).getEntry("@@URL@@").getResource(TARGET).isExternal());
    }

    @Test
    void theDefaultValueGivenAgainReplacesTheTargetsOwnValue() throws Exception {
        String folder = Files.createTempDirectory("ts-dictionary").toString();
        DataDictionary dictionary = DataDictionary.createNew(folder);
        dictionary.addEntry("@@PORT@@", "8080", EntryType.STRING, false, null).setValue("9090", TARGET);
        targetService.saveTargetDataDictionaryNoSCM(dictionary, TARGET, List.of(new EnvironmentProperty("@@PORT@@", "8080")));
        assertEquals("8080", DataDictionary.load(folder).getEntry("@@PORT@@").getValue(TARGET));
    }

    @Test
    void promotesAResourceNewToTheProjectIntoItsResourceFile() throws Exception {
        Project project = LocalProjects.create("TsRes");
        Resource resource = new Resource();
        resource.setName("tsLib");
        resource.setResourceType("Local File Library");
        resource.setResourceFormat(ResourceFormat.Library);
        PromoteEnvironmentConfig promotion = new PromoteEnvironmentConfig();
        promotion.setProjectName("TsRes");
        promotion.setSelectedEnvList(new String[] { "tsHost.tsProd.tsApp" });
        promotion.setSelectedResourcesList(new Resource[] { resource });
        assertEquals(1, targetService.promoteChanges(promotion).size());
        assertNotNull(ResourceList.load(ProjectFilesHelper.getResourcesFilePath(project)).getResourceByName("tsLib"));
    }

    @Test
    void buildsTheTreeOfTheApplicationsInstallationsServersAndProjectsOfTheTargets() {
        LocalProjects.create("TsTree");
        assertFalse(Message.hasAnyError(ServerContext.get().getBean(ProjectService.class).createProjectEnvironment("TsTree", "TsTree-srv", "web",
                "tsTreeApp", List.of())));
        ViewFilter filter = new ViewFilter();
        filter.setApplicationName("tsTreeApp");
        ViewNode tree = targetService.buildTargetsTreeView("Targets", List.of(new DeploymentJobRequest("TsTree", "TsTree-srv", "TsTree-srv",
                "web", "DEFAULT", "tsTreeApp", "TsTree-1.0", "mvadmin", null, null, null, false)), filter);
        assertEquals(1, tree.getChildren().size());
        ViewNode project = tree.getChild("tsTreeApp").getChild("web").getChild("TsTree-srv").getChild("TsTree-srv").getChild("TsTree");
        assertTrue(project.getChild("TsTree-1.0").getDescription().contains("Deployed by mvadmin"));
    }
}
