package com.jalvilia.rapiddeploy.service.deploy.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.repository.deploy.environment.EnvConfigPendingChangeRepository;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * The target configuration changes waiting for approval, as the approval pages list and open them. A change is
 * stored by the configuration approval request (ApprovalService); here it is stored through its repository.
 */
class EnvConfigPendingChangeServiceTest {

    private final EnvConfigPendingChangeService changeService = ServerContext.get().getBean(EnvConfigPendingChangeService.class);

    @Test
    void listsAndLoadsTheChangesOfAProject() {
        Project project = LocalProjects.create("EcpcProject");
        PromoteEnvironmentConfig promotion = new PromoteEnvironmentConfig();
        promotion.setProjectName("EcpcProject");
        promotion.setSelectedEnvList(new String[] { "ecpcHost.ecpcProd.ecpcApp" });
        EnvConfigPendingChange change = new EnvConfigPendingChange();
        change.setEnvConfigPendingChangeType(EnvConfigPendingChangeType.PROMOTE);
        change.setProject(project);
        change.setEnvironmentConfiguration(ObjectToXMLFileWriter.objectToXml(promotion));
        change.setNote("promote the port");
        ServerContext.get().getBean(EnvConfigPendingChangeRepository.class).insert(change);

        Map<String, Object> filters = Map.of("project.name", "EcpcProject");
        List<EnvConfigPendingChange> page = changeService.retrieveByLazyDataModelParams(0, 10, "id", SortOrder.DESCENDING, filters,
                null, null, null);
        assertEquals(1, page.size());
        assertEquals(1L, changeService.countAllByLazyDataModelParams(filters, null, null, null));

        EnvConfigPendingChange loaded = changeService.loadChangeById(page.get(0).getId());
        assertEquals("EcpcProject", loaded.getProject().getName());
        assertEquals("promote the port", loaded.getNote());
        assertThrows(EmptyResultDataAccessException.class, () -> changeService.loadChangeById(-1L));
    }
}
