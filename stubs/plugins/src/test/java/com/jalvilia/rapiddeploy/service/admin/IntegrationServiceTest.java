package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.plugins.integration.local.LocalIntegrationHandler;
import com.jalvilia.rapiddeploy.repository.plugin.PluginDataSetRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.integration.IntegrationHandlerFactory;

import org.junit.jupiter.api.Test;

class IntegrationServiceTest {

    private final IntegrationService integrationService = ServerContext.get().getBean(IntegrationService.class);

    private static LocalIntegrationHandler load() {
        return (LocalIntegrationHandler) IntegrationHandlerFactory.loadIntegrationPlugin(LocalIntegrationHandler.PLUGIN_NAME, "1.0.0");
    }

    private static String url(LocalIntegrationHandler integration) {
        return integration.getPluginData().getFields().get(0).getFieldValue();
    }

    @Test
    void savesAnIntegrationsDataAndLoadsThePluginWithIt() {
        ServerContext.signInAsSuperUser();
        assertNull(integrationService.loadPluginData(LocalIntegrationHandler.PLUGIN_NAME, "1.0.0"));
        LocalIntegrationHandler integration = load();

        PluginData data = integration.getPluginData();
        data.setFieldValue("url", "http://127.0.0.1:9090/tool");
        integrationService.savePluginData(data);
        data.setFieldValue("url", "http://127.0.0.1:9091/tool");
        integrationService.savePluginData(data);

        assertEquals("http://127.0.0.1:9091/tool",
                integrationService.loadPluginData(LocalIntegrationHandler.PLUGIN_NAME, "1.0.0").getFields().get(0).getFieldValue());
        assertEquals("http://127.0.0.1:9091/tool", url(load()));
        assertEquals(1, ServerContext.get().getBean(PluginDataSetRepository.class).queryForStringList(
                "select d.pluginVersion from PluginDataSet d where d.pluginName = ?1", "Local Integration").size());
        assertNull(integrationService.loadPluginData(LocalIntegrationHandler.PLUGIN_NAME, "0.9.0"));
    }
}
