/*
 * Checks that a Server keeps the plugin data of each transport plugin handed to
 * updateXmlfromPlugin, and that it can read that data back as a selected plugin.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;

class ServerPluginDataTest {

    /**
     * Builds an IPluginFunction as a dynamic proxy that answers only name, type, version and data,
     * each set here. Every other method returns null. The data holds one field, "port".
     */
    private static IPluginFunction transport(String name, String version, String port) {
        PluginData data = new PluginData();
        data.setName(name);
        data.setFieldValue("port", port);
        return (IPluginFunction) Proxy.newProxyInstance(IPluginFunction.class.getClassLoader(),
                new Class<?>[] { IPluginFunction.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getPluginName" -> name;
                    case "getPluginType" -> PluginType.transport;
                    case "getPluginVersion" -> version;
                    case "getPluginData" -> data;
                    default -> null;
                });
    }

    @Test
    void pluginDataKeptByTheServerReadsBackAndSelectsThePlugin() {
        Server server = new Server("web");
        server.updateXmlfromPlugin(transport("Local (1.0)", "1.0", "8080"));
        IPluginFunction ssh = transport("SSH (2.0)", "2.0", "22");
        server.updateXmlfromPlugin(ssh);
        // Clearing the selected name means the selection must come from the stored plugins. The
        // assertions show that it falls on "SSH (2.0)", the plugin added last.
        server.setSelectedTransportPluginName(null);

        assertEquals("SSH (2.0)", server.getSelectedTransportPluginName());
        assertSame(ssh, server.getTransportHandler());
        // The stored data reads back with the port that was set, "22".
        assertEquals("22", server.getPluginDataFromXml("SSH (2.0)", PluginType.transport, "2.0", true)
                .getFields().get(0).getFieldValue());
        // With the last argument true, the plugin that is not selected gives null. With false, the
        // data stored for it (port 8080) is still returned.
        assertNull(server.getPluginDataFromXml("Local (1.0)", PluginType.transport, "1.0", true));
        assertEquals("8080", server.getPluginDataFromXml("Local (1.0)", PluginType.transport, "1.0", false)
                .getFields().get(0).getFieldValue());
    }
}
