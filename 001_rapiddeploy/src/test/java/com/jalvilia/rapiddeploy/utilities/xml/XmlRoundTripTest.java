package com.jalvilia.rapiddeploy.utilities.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;

class XmlRoundTripTest {

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Plan {
        String name;
        List<String> steps = new ArrayList<>();
    }

    @Test
    void objectWrittenToFileReadsBackEqual(@TempDir Path tmp) throws Exception {
        Plan plan = new Plan();
        plan.name = "nightly";
        plan.steps.add("build");
        plan.steps.add("deploy");
        File file = tmp.resolve("plan.xml").toFile();
        ObjectToXMLFileWriter.objectToXml(plan, file);
        plan.name = "weekly";
        ObjectToXMLFileWriter.objectToXml(plan, file, true, null, true);

        Plan read = XMLFileToObjectReader.xmlToObject(Plan.class, file);
        assertEquals("weekly", read.name);
        assertEquals(List.of("build", "deploy"), read.steps);
        // the previous version was kept in the backup folder
        assertEquals(1, tmp.resolve("plan").toFile().list().length);
        assertTrue(XMLUtils.identical(ObjectToXMLFileWriter.objectToXml(read, false), ObjectToXMLFileWriter.objectToXml(plan)));
    }

    @Test
    void unreadableXmlGivesNullOrError() {
        assertNull(XMLFileToObjectReader.xmlToObject(Plan.class, "<plan><name>x</nam></plan>"));
        assertThrows(XMLToObjectException.class,
                () -> XMLFileToObjectReader.xmlToObject(Plan.class, "<plan><name>x</nam></plan>", true));
    }
}
