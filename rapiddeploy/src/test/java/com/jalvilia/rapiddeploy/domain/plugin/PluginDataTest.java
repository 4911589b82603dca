/*
 * Checks that PluginData field values survive a JAXB round trip inside ProjectPlugins, including
 * values in a section and a value set for a field that did not exist yet.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class PluginDataTest {

    /**
     * A new context is built from the object's runtime class, and the object is marshalled and
     * read back, so only what the XML mapping keeps survives.
     */
    private static <T> T roundTrip(T object) throws Exception {
        JAXBContext context = JAXBContext.newInstance(object.getClass());
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(object, xml);
        @SuppressWarnings("unchecked")
        T read = (T) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        return read;
    }

    @Test
    void fieldValuesSurviveTheXmlOfAServerPluginDataSet() throws Exception {
        PluginData data = new PluginData();
        data.setName("LocalTransport");
        data.setVersion("5.2.0");
        DynamicField host = new DynamicField("hostname", "");
        // The field type is set before the values, and the assertions show that it is kept through
        // setting the value and through the round trip.
        host.setType(DynamicField.Type.SECRET);
        data.getFields().add(host);
        PluginTemplateSection section = new PluginTemplateSection();
        section.getFields().add(new DynamicField("port", "22"));
        data.getSections().add(section);

        // hostname is a top-level field, port lives in a section, and timeout exists nowhere yet.
        data.setFieldValue("hostname", "127.0.0.1");
        data.setFieldValue("port", "2022");
        data.setFieldValue("timeout", "30");

        ProjectPlugin plugin = new ProjectPlugin();
        plugin.setPluginName("LocalTransport");
        plugin.setPluginType(PluginType.transport);
        plugin.setActive(true);
        plugin.setData(data);
        ProjectPlugins plugins = new ProjectPlugins();
        plugins.getProjectPlugins().add(plugin);

        ProjectPlugin read = roundTrip(plugins).getProjectPlugins().get(0);
        assertEquals(PluginType.transport, read.getPluginType());
        assertTrue(read.isActive());
        PluginData readData = read.getData();
        assertEquals("5.2.0", readData.getVersion());
        // Two top-level fields come back: hostname, then timeout. So setFieldValue adds a missing
        // name as a new top-level field, while port stays in its section.
        assertEquals(2, readData.getFields().size());
        assertEquals("127.0.0.1", readData.getFields().get(0).getFieldValue());
        assertEquals(DynamicField.Type.SECRET, readData.getFields().get(0).getType());
        assertEquals("30", readData.getFields().get(1).getFieldValue());
        // findDynamicFields also searches sections, so it finds port with the value set before the
        // round trip.
        assertEquals("2022", DynamicFieldHelper.findDynamicFields(readData, "port").iterator().next().getFieldValue());
    }
}
