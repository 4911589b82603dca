package com.jalvilia.rapiddeploy.service.approval;

import static com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType.*;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.environment.ProjectEnvironmentDiscoveryService;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.security.SecurityFixtures;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Dictionary value changes of a target whose environment type requires configuration approval. */
class ConfigurationApprovalTest {

    private final ApprovalService approvals = bean(ApprovalService.class);
    private final EnvConfigPendingChange change = new EnvConfigPendingChange();
    private UserDetail approver;

    /** Target P.env.app of project P (@@GREETING@@ hi), its environment type P approved by group P (user P). */
    void target(String p) throws Exception {
        SecurityFixtures.createGroup(p, List.of(), List.of());
        approver = SecurityFixtures.createUser(p, p);
        FixtureProjects.store(p, p + ".env.app", "hi", new File(PropertyCache.getHome(), p + ".txt"), "1");
        EnvironmentValidationService validation = bean(EnvironmentValidationService.class);
        Project project = validation.validateProject(p, true);
        ok(bean(ProjectEnvironmentDiscoveryService.class).discoverByProject(project, true));
        Integer id = validation.validateEnvironment("env", p, false).getId();
        ok(bean(SecurityService.class).createEnvType(p, false, List.of(id), null, null, List.of(p)));
        change.setProject(project);
        change.setEnvironment(validation.validateEnvironment("env", p, false));
        change.setDeploymentComponent(validation.validateApplication("app", change.getEnvironment()));
    }

    List<Approval> request(EnvConfigPendingChangeType type, Object configuration) throws ApprovalException {
        change.setEnvConfigPendingChangeType(type);
        change.setEnvironmentClass(configuration.getClass().getName());
        change.setEnvironmentConfiguration(ObjectToXMLFileWriter.objectToXml(configuration));
        return approvals.requestApproval(change, "mvadmin");
    }

    String greeting(String p) {
        return ProjectFilesHelper.loadDictionaryQuietly(change.getProject()).getEntry("@@GREETING@@").getValue(p + ".env.app");
    }

    @Test
    void anEditionIsAppliedOnceAnApproverOfTheEnvironmentTypeApprovesIt() throws Exception {
        target("caEdit");
        TargetChangeRequest edition = new TargetChangeRequest();
        edition.setServerName("caEdit");
        edition.setEnvironmentName("env");
        edition.setApplicationName("app");
        edition.getDataDictionaryProperties().add(new EnvironmentProperty("@@GREETING@@", "howdy"));
        Approval approval = request(EDIT, edition).get(0);
        assertEquals(change.getId(), approvals.loadPendingChange(approval).getId());
        assertEquals(change.getId(), approvals.findPendingChangesByProjectName("caEdit").get(0).getId());
        assertTrue(approvals.isUserConfigurationChangeApprover(approver, change));

        edition.setProject(change.getProject());
        approvals.approve("caEdit", change, edition, "fine");
        assertEquals("howdy", greeting("caEdit"));
        assertTrue(approvals.loadApproval(change).isApproved());
        assertTrue(approvals.findPendingChangesByProjectName("caEdit").isEmpty());
    }

    @Test
    void aPromotionIsDroppedUnappliedWhenRejectedOrWithdrawnAndNeedsApprovalGroups() throws Exception {
        target("caProm");
        PromoteEnvironmentConfig promotion = new PromoteEnvironmentConfig();
        promotion.setSelectedEnvList(new String[] { "caProm.env.app" });
        promotion.setSelectedDataDictionaryList(new EnvironmentProperty[] { new EnvironmentProperty("@@GREETING@@", "bye") });
        // stored as one change per environment type of its targets
        EnvConfigPendingChange rejected = approvals.loadPendingChange(request(PROMOTE, promotion).get(0));
        assertFalse(approvals.isUserConfigurationChangeApprover(SecurityFixtures.createUser("caOther"), rejected));
        approvals.reject("caProm", rejected, "no");
        assertTrue(approvals.loadApproval(rejected).isRejected());
        assertThrows(ApprovalException.class, () -> approvals.approve("caProm", rejected, promotion, "after all"));

        EnvConfigPendingChange withdrawn = approvals.loadPendingChange(request(PROMOTE, promotion).get(0));
        approvals.deleteApprovalRequest(withdrawn);
        assertNull(approvals.loadApproval(withdrawn));
        assertTrue(approvals.findPendingChangesByProjectName("caProm").isEmpty());
        assertEquals("hi", greeting("caProm"));
        ok(bean(SecurityService.class).updateEnvType("caProm", false, List.of(), null, null, List.of()));
        assertThrows(ApprovalException.class, () -> request(PROMOTE, promotion));
    }
}
