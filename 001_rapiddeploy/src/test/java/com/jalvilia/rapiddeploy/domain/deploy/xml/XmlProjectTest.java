package com.jalvilia.rapiddeploy.domain.deploy.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;

import jakarta.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;

class XmlProjectTest {

    @Test
    void exportedProjectReadsBack() throws Exception {
        Project project = new Project();
        project.setName("Billing");
        project.setDescription("Billing <app> & co");
        project.setLogDirectory("/var/log/rd");
        project.setOrchestrationFileName("deploy.xml");
        project.setEnabled(true);
        project.setPluginDataSet(new PluginDataSet());
        project.getPluginDataSet().setPluginData("<projectPlugins/>");

        Server server = new Server("web");
        server.setHostname("web1,web2");
        server.setProduct("LINUX");
        server.setServerEnabled(true);
        server.setEnvironmentProperties(new HashSet<>());
        server.getEnvironmentProperties().add(new EnvironmentProperty("JAVA_HOME", "/opt/java"));
        Environment env = new Environment("prod", server);
        env.setEnvType(new EnvType("LIVE", true));
        env.setEnabled(true);

        XmlProject xmlProject = new XmlProject(project);
        XmlServer xmlServer = new XmlServer(server);
        xmlServer.getEnvironments().add(new XmlEnvironment(env));
        xmlProject.getServers().add(xmlServer);

        JAXBContext context = JAXBContext.newInstance(XmlProject.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(xmlProject, xml);
        XmlProject read = (XmlProject) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

        assertEquals("Billing", read.getName());
        assertEquals("Billing <app> & co", read.getDescription());
        assertEquals("/var/log/rd", read.getLogDirectory());
        assertEquals("deploy.xml", read.getOrchestrationFileName());
        assertTrue(read.isEnabled());
        assertEquals("<projectPlugins/>", read.getPluginData());
        XmlServer readServer = read.getServers().get(0);
        assertEquals("web", readServer.getDisplayname());
        assertEquals("web1,web2", readServer.getHostname());
        assertTrue(readServer.isEnabled());
        assertEquals("JAVA_HOME", readServer.getProperties().get(0).getKey());
        assertEquals("/opt/java", readServer.getProperties().get(0).getValue());
        assertEquals("prod", readServer.getEnvironments().get(0).getName());
        assertEquals("LIVE", readServer.getEnvironments().get(0).getType());
        assertTrue(readServer.getEnvironments().get(0).isEnabled());
        assertTrue(readServer.getEnvironments().get(0).isLive());
    }
}
