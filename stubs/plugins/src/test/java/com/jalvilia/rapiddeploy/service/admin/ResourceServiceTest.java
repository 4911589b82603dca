package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The resource library. Creating a resource needs the resource plugin of its type (a library of files, a shared
 * dictionary...), a separate product none of which is installed here: that is refused; the resources are then
 * put in the library file as an import leaves them, and looked up, checked and deleted through the service.
 */
class ResourceServiceTest {

    private final ResourceService resourceService = ServerContext.get().getBean(ResourceService.class);

    private static Resource resource(String name) {
        Resource resource = new Resource();
        resource.setName(name);
        resource.setDescription("resource " + name);
        resource.setResourceType("Local File Library");
        resource.setResourceFormat(ResourceFormat.Library);
        return resource;
    }

    @Test
    void refusesAnInvalidNameAndAResourceWhosePluginIsNotInstalled() throws Exception {
        ServerContext.signInAsSuperUser();
        ResourceList library = resourceService.getResourceList();
        assertThrows(ValidationException.class, () -> resourceService.createResource(library, resource("Rs.Bad"), true, true));
        List<Message> msgs = resourceService.createResource(library, resource("RsNoPlugin"), true, true);
        assertTrue(Message.hasAnyError(msgs));
        assertTrue(msgs.get(0).getDetail().contains("not found"));
        assertNull(resourceService.getResourceList().getResourceByName("RsNoPlugin"));
    }

    @Test
    void keepsValidProjectReferencesAndDeletesOnlyAnUnreferencedResource() {
        LocalProjects.create("RsProject");
        ResourceList library = resourceService.getResourceList();
        Resource used = resource("RsUsed");
        used.addProjectScope("RsProject");
        used.addProjectScope("RsGone");
        library.addResource(used);
        library.addResource(resource("RsFree"));
        library.writeFile();

        assertEquals(List.of("RsProject"), resourceService.validateProjectReferences(used, false));
        assertEquals(List.of("RsProject"), used.getProjectReferencesAsString());

        library = resourceService.getResourceList();
        assertTrue(Message.hasAnyError(resourceService.deleteResource(library, library.getResourceByName("RsUsed"))));
        List<Message> msgs = resourceService.deleteResource(library, library.getResourceByName("RsFree"));
        msgs.forEach(System.out::println);
        assertFalse(Message.hasAnyError(msgs));
        assertNull(resourceService.getResourceList().getResourceByName("RsFree"));
        assertNotNull(resourceService.getResourceList().getResourceByName("RsUsed"));
    }
}
