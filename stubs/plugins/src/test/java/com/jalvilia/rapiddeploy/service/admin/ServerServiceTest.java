package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.deploy.EnvironmentPropertyService;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerServiceTest {

    private ServerService serverService;

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
        serverService = ServerContext.get().getBean(ServerService.class);
    }

    @Test
    void createServerIsRefusedByTheLicence() {
        List<Message> msgs = serverService.createServer(LocalTargets.newServer("SST-new"));
        assertTrue(Message.hasAnyError(msgs));
        assertEquals("Invalid License", msgs.get(0).getSummary());
        assertFalse(serverService.validatebyName("SST-new", false));
        LocalTargets.store("SST-active");
        assertTrue(Message.hasAnyError(serverService.reduceActiveNodes()));
        assertTrue(serverService.loadServerByDisplayname("SST-active", false, false).isEnabled());
    }

    @Test
    void updatesEnablesAndDisablesAServer() {
        LocalTargets.store("SST-upd");
        Server server = serverService.loadServerByDisplayname("SST-upd", false, false);
        server.setVersion("v2");
        List<Message> msgs = serverService.updateServer(server);
        assertFalse(Message.hasAnyError(msgs));
        assertEquals("v2", serverService.loadServerByDisplayname("SST-upd", false, false).getVersion());

        assertFalse(Message.hasAnyError(serverService.enableDisableServer("SST-upd")));
        assertFalse(serverService.loadServerByDisplayname("SST-upd", false, false).isEnabled());
        // enabling adds a node: refused by the licence stand-in
        msgs = serverService.enableDisableServer("SST-upd");
        assertEquals("Invalid License", msgs.get(0).getSummary());
        assertFalse(serverService.loadServerByDisplayname("SST-upd", false, false).isEnabled());
    }

    @Test
    void discoversThisMachineThroughTheLocalTransport() {
        LocalTargets.store("SST-disc");
        Server server = serverService.loadServerByDisplayname("SST-disc", true, false);
        assertTrue(server.getTransportHandler() instanceof LocalTransportHandler);
        List<Message> msgs = serverService.discoverServer(server);
        assertFalse(Message.hasAnyError(msgs));
        Server discovered = serverService.loadServerByDisplayname("SST-disc", false, false);
        assertEquals(OsType.getCurrentOsType().toString(), discovered.getProduct());
        assertTrue(discovered.getVersion().startsWith(System.getProperty("os.name")), discovered.getVersion());
    }

    @Test
    void exportsDeletesAndImportsAServer() {
        Server server = LocalTargets.store("SST-exp");
        String xml = ObjectToXMLFileWriter.objectToXml(new XmlServer(server));
        assertFalse(Message.hasAnyError(serverService.deleteServer("SST-exp")));
        assertFalse(serverService.validatebyName("SST-exp", false));

        List<Message> msgs = new ArrayList<>();
        serverService.restoreServer(XMLFileToObjectReader.xmlToObject(XmlServer.class, xml), msgs);
        assertFalse(Message.hasAnyError(msgs));
        Server restored = serverService.loadServerByDisplayname("SST-exp", true, false);
        assertEquals(server.getBuildStore(), restored.getBuildStore());
        assertEquals(LocalTransportHandler.PLUGIN_NAME, restored.getSelectedTransportPluginName());
        assertNotNull(restored.getTransportHandler());
        // a restored server adds a node: the licence stand-in keeps it disabled
        assertFalse(restored.isEnabled());
        assertFalse(Message.hasAnyError(serverService.deleteServer("SST-exp")));
    }

    @Test
    void refusesADuplicateNameAndAMissingServer() {
        LocalTargets.store("SST-dup");
        List<Message> msgs = serverService.createServer(LocalTargets.newServer("SST-dup"));
        assertEquals("Name Conflict", msgs.get(0).getSummary());
        assertTrue(Message.hasAnyError(serverService.deleteServer("SST-missing")));
        Server missing = LocalTargets.newServer("SST-missing");
        assertTrue(Message.hasAnyError(serverService.updateServer(missing)));
    }

    @Test
    void anEnvironmentVariableOfAServerIsSetForTheCommandsOnItsHostUntilDeleted() throws Exception {
        EnvironmentProperty property = new EnvironmentProperty("SST_GREETING", "hello");
        property.setServer(LocalTargets.store("SST-var"));
        EnvironmentPropertyService propertyService = ServerContext.get().getBean(EnvironmentPropertyService.class);
        propertyService.insertProperty(property);
        assertEquals("hello", propertyService.findById(property.getId()).getValue());
        assertEquals("hello", TransportHandlerFactory.getTransportImpl(serverService.loadServerByDisplayname("SST-var", true, false))
                .executeCommandOnTarget("localhost", null, OsUtils.isWindows() ? "echo %SST_GREETING%" : "echo $SST_GREETING").trim());
        propertyService.deleteProperty(property);
        assertTrue(serverService.loadServerByDisplayname("SST-var", false, false).getEnvironmentProperties().isEmpty());
    }

    private static List<String> names(List<Server> servers) {
        return servers.stream().map(Server::getDisplayname).toList();
    }

    @Test
    void showsTheInfrastructureAndAServerWithItsInstallations() {
        LocalTargets.createInstallation(LocalTargets.store("SST-tree").getDisplayname(), "SST-inst");
        ServerContext.get().getBean(ServerRepository.class).insert(LocalTargets.newServer("SST-off"));
        assertTrue(names(serverService.findInfrastructure()).containsAll(List.of("SST-tree", "SST-off")));
        assertEquals(List.of("SST-tree"), names(serverService.findByNames(true, List.of("SST-tree", "SST-off"))));

        Environment installation = serverService.loadServerObjectTreeByDisplayName("SST-tree").getEnvironments().iterator().next();
        assertEquals("SST-inst", installation.getName());
        assertNull(installation.getServer());
        assertNotNull(ServerContext.get().getBean(EnvironmentService.class).loadEnvironmentByDisplayNameAndServerName("SST-inst", "SST-tree"));
    }

    @Test
    void updatesAFieldOfAServersTransportPlugin() {
        LocalTargets.store("SST-plug");
        Set<DynamicField> names = Set.of(new DynamicField("localHostnames", "sst-plug"));
        assertFalse(Message.hasAnyError(serverService.updateServerPlugin("SST-plug", ResourceFormat.Transport, names)));
        Server server = serverService.loadServerByDisplayname("SST-plug", true, false);
        assertEquals("sst-plug", ((LocalTransportHandler) server.getTransportHandler()).getPluginData().getFields().get(0).getFieldValue());
        assertTrue(serverService.updateServerPlugin("SST-plug", ResourceFormat.Library, names).isEmpty());
    }
}
