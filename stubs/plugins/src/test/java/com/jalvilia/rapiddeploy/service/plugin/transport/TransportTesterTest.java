package com.jalvilia.rapiddeploy.service.plugin.transport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;

import java.io.File;

import org.junit.jupiter.api.Test;

class TransportTesterTest {

    @Test
    void acceptsTheLocalTransportWhoseConnectionTestReachesThisMachineOnly() throws Exception {
        TransportTester.testBean(LocalTransportHandler.class);
        assertFalse(Message.hasAnyError(new LocalTransportHandler().testConnection("127.0.0.1")));
        assertTrue(Message.hasAnyError(new LocalTransportHandler().testConnection("elsewhere.invalid")));
    }

    /** A transport with a float setting and a File one (File has no no-argument constructor). */
    public static class TimedTransport extends LocalTransportHandler {
        private static final long serialVersionUID = 1L;
        private float timeout;
        private File keyFile;

        public float getTimeout() {
            return timeout;
        }

        public void setTimeout(float timeout) {
            this.timeout = timeout;
        }

        public File getKeyFile() {
            return keyFile;
        }

        public void setKeyFile(File keyFile) {
            this.keyFile = keyFile;
        }
    }

    @Test
    void acceptsATransportWithAFloatAndAFileSetting() throws Exception {
        TransportTester.testBean(TimedTransport.class);
    }
}
