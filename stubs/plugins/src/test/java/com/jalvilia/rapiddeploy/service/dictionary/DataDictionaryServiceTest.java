package com.jalvilia.rapiddeploy.service.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DataDictionaryServiceTest {

    private final DataDictionaryService dictionaryService = ServerContext.get().getBean(DataDictionaryService.class);

    @Test
    void discoversUpdatesAndRemovesTheEntriesOfAProject() throws Exception {
        Project project = LocalProjects.create("DdsEntries");
        FileUtils.writeStringToFile(new File(CmHandlerFactory.getCmType(project).getRoot(), "app.properties"),
                "port=@@PORT@@\nhost=@@HOST@@\n", StandardCharsets.UTF_8);

        List<DictionaryEntry> entries = new ArrayList<>();
        List<Message> msgs = dictionaryService.discoverEntries("DdsEntries", entries, false);
        assertFalse(Message.hasAnyError(msgs));
        assertEquals(Set.of("@@PORT@@", "@@HOST@@"), entries.stream().map(DictionaryEntry::getKey).collect(Collectors.toSet()));

        entries.forEach(entry -> entry.setValue(entry.getKey().equals("@@PORT@@") ? "8080" : "localhost"));
        msgs = dictionaryService.updateEntries("DdsEntries", entries);
        assertFalse(Message.hasAnyError(msgs));
        assertEquals("8080", dictionaryService.retrieveEntry("DdsEntries", "@@PORT@@").getBaseValue());
        assertEquals(2, dictionaryService.retrieveAllEntries("DdsEntries").size());

        entries.removeIf(entry -> entry.getKey().equals("@@HOST@@"));
        assertFalse(Message.hasAnyError(dictionaryService.updateEntries("DdsEntries", entries)));
        assertNull(dictionaryService.retrieveEntry("DdsEntries", "@@HOST@@"));
        assertEquals("8080", dictionaryService.retrieveEntry("DdsEntries", "@@PORT@@").getBaseValue());
    }

    @Test
    void refusesAKeyWithoutTheDelimiters() {
        LocalProjects.create("DdsBadKey");
        List<Message> msgs = dictionaryService.updateEntries("DdsBadKey",
                List.of(new DictionaryEntry("PORT", "8080", EntryType.STRING, false, null)));
        assertTrue(Message.hasAnyError(msgs));
        assertTrue(dictionaryService.retrieveAllEntries("DdsBadKey").isEmpty());
    }

    private static List<Message> ok(List<Message> msgs) {
        assertFalse(Message.hasAnyError(msgs), String.valueOf(msgs));
        return msgs;
    }

    @Test
    void discoversTheTokensInTheValuesOfEntriesAndListsTheTargets() {
        LocalProjects.create("DdsTokens");
        List<DictionaryEntry> entries = new ArrayList<>(List.of(new DictionaryEntry("@@URL@@", "http://@@HOST@@:@@PORT@@/", EntryType.STRING, false, null)));
        ok(dictionaryService.discoverDictionaryEntries(entries));
        assertEquals(Set.of("@@URL@@", "@@HOST@@", "@@PORT@@"), entries.stream().map(DictionaryEntry::getKey).collect(Collectors.toSet()));
        assertTrue(dictionaryService.discoverDictionaryEntries(entries).get(0).getDetail().contains("All tokens were found"));

        ok(ServerContext.get().getBean(ProjectService.class).createProjectEnvironment("DdsTokens", "DdsT-srv", "web", "app", List.of()));
        assertEquals(List.of("DdsT-srv.web.app"), List.copyOf(dictionaryService.retrieveAllTargets("DdsTokens")));
    }

    /** A dictionary exported to the resource library (the local data dictionary stand-in) gives its entries to the projects using it. */
    @Test
    void exportsEntriesToADictionaryResourceWhoseEntriesAProjectTakesAsExternalValues() {
        Project project = LocalProjects.create("DdsShared");
        ok(dictionaryService.exportToResource("DdsShared", List.of(new DictionaryEntry("@@DB@@", "jdbc:h2:mem:shared", EntryType.STRING, false, null))));
        assertTrue(dictionaryService.exportToResource("DdsShared", List.of()).get(0).getDetail().contains("already exist"));
        assertTrue(Message.hasAnyError(dictionaryService.exportToResource("../DdsOutside", List.of())));

        Resource reference = ServerContext.get().getBean(ResourceService.class).getResourceList().getResourceByName("DdsShared");
        assertEquals(ResourceFormat.Dictionary, reference.getResourceFormat());
        reference.addProjectScope("DdsShared");
        ServerContext.get().getBean(ProjectService.class).getResourceList(project).addResource(reference);
        ok(ServerContext.get().getBean(ProjectService.class).updateResourceFile(project));
        List<DictionaryEntry> entries = new ArrayList<>();
        ok(dictionaryService.discoverResourceEntries(project, entries));
        assertEquals("jdbc:h2:mem:shared", entries.get(0).getExternalValue());
        assertTrue(dictionaryService.retrieveAllEntries(project).isEmpty());

        ok(dictionaryService.updateProjectEntries(project));
        DictionaryEntry stored = dictionaryService.retrieveEntry("DdsShared", "@@DB@@");
        assertTrue(stored.isExternal());
        assertEquals("jdbc:h2:mem:shared", stored.getValue());
    }
}
