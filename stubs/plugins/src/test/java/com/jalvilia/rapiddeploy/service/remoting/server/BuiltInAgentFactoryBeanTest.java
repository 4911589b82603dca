package com.jalvilia.rapiddeploy.service.remoting.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;

import org.junit.jupiter.api.Test;

class BuiltInAgentFactoryBeanTest {

    /** The tests' settings leave the agent off: it is set as agent.enabled, agent.port and agent.transport would. */
    @Test
    void theStartWithTheAgentEnabledRegistersTheBuiltInServer() throws Exception {
        BuiltInAgentFactoryBean factory = ServerContext.get().getBean(BuiltInAgentFactoryBean.class);
        factory.getAgent().setEnabled(true);
        factory.getAgent().setPort("7010");
        factory.getAgent().setTransport("socket");
        factory.afterPropertiesSet();
        assertTrue(factory.isAutoStartup());
        factory.start();
        assertTrue(factory.getAgent().isRunning());
        Server server = ServerContext.get().getBean(ServerRepository.class)
                .findByName("localhost_" + OsType.getCurrentOsType().name().toLowerCase());
        assertEquals("localhost", server.getHostname());
        assertEquals(LocalTransportHandler.PLUGIN_NAME, server.getSelectedTransportPluginName());
        factory.destroy();
        assertTrue(!factory.getAgent().isRunning());
    }
}
