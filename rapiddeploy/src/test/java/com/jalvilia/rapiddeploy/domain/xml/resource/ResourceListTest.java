/*
 * Checks that a resource list written to XML and loaded back serialises to the same XML. Resource
 * names come back in order, and a second resource with an existing name is rejected. Project and
 * server scopes survive the round trip.
 */
package com.jalvilia.rapiddeploy.domain.xml.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceListTest {

    @TempDir
    Path dir;

    /**
     * Appends name.xml to the path a new resource starts with and sets the LocalFile type.
     */
    private static Resource resource(String name, ResourceFormat format) {
        Resource resource = new Resource();
        resource.setName(name);
        resource.setPath(resource.getPath() + File.separator + name + ".xml");
        resource.setResourceFormat(format);
        resource.setResourceType("LocalFile");
        return resource;
    }

    @Test
    void fileReadsBackTheSame() {
        String path = new File(dir.toFile(), "resource.xml").getPath();
        ResourceList list = new ResourceList(path);
        Resource dict = resource("dict", ResourceFormat.Dictionary);
        dict.addProjectScope("P1");
        Resource ssh = resource("ssh", ResourceFormat.Transport);
        ssh.addServerScope("server1");
        assertTrue(list.addResource(ssh));
        assertTrue(list.addResource(dict));
        // A resource named dict is already present, so this one is refused even with a different
        // format.
        assertFalse(list.addResource(resource("dict", ResourceFormat.Library)));
        list.writeFile();

        ResourceList loaded = ResourceList.load(path);
        assertEquals(ObjectToXMLFileWriter.objectToXml(list), ObjectToXMLFileWriter.objectToXml(loaded));
        // dict comes before ssh although ssh was added first.
        assertEquals(List.of("dict", "ssh"), loaded.getResourceNames());
        assertEquals(List.of("P1"), loaded.getResourceByName("dict").getProjectReferencesAsString());
        // Only ssh carries the server1 scope.
        assertEquals(1, loaded.getResourcesBy(new ServerResourceScope("server1")).size());
    }
}
