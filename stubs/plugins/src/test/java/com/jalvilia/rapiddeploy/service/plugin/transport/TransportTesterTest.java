package com.jalvilia.rapiddeploy.service.plugin.transport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;

import org.junit.jupiter.api.Test;

class TransportTesterTest {

    @Test
    void acceptsTheLocalTransportWhoseConnectionTestReachesThisMachineOnly() throws Exception {
        TransportTester.testBean(LocalTransportHandler.class);
        assertFalse(Message.hasAnyError(new LocalTransportHandler().testConnection("127.0.0.1")));
        assertTrue(Message.hasAnyError(new LocalTransportHandler().testConnection("elsewhere.invalid")));
    }
}
