/*
 * Maintains a project's data dictionary: reading its entries and targets, replacing its entry set,
 * discovering missing tokens, merging values from external dictionary resources and exporting
 * entries to a new dictionary resource. Writes go through updateEntries, which loads the
 * dictionary file and diffs it against the caller's collection inside a configuration-management
 * operation started and completed by the project's CM handler. updateProjectEntries chains the two
 * halves: discoverResourceEntries merges external values into the in-memory entries and collects
 * targets, then updateEntries persists the result. The discovery methods change the caller's
 * collection in place and never write the file themselves. Most public methods report problems as
 * Message lists instead of throwing.
 */
package com.jalvilia.rapiddeploy.service.dictionary.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicFieldHelper;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.dictionary.DataDictionaryService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered under the name "dataDictionaryService" for injection; the only fields are the
 * injected collaborators, so calls share no mutable state through this object.
 */
@Named("dataDictionaryService")
public class DataDictionaryServiceImpl implements DataDictionaryService {

    private static final Log log = LogFactory.getLog(DataDictionaryServiceImpl.class);

    /**
     * Passed as the comment to every startCmOperation, checkin and completeCmOperation call on the
     * dictionary file.
     */
    private static final String DEFAULT_CM_COMMENT = "RapidDeploy";

    /**
     * Resolves project names to Project objects for every name-based overload.
     */
    @Inject
    private ProjectRepository projectRepository;
    /**
     * Supplies the project's resource list, which is filtered down to Dictionary-format resources.
     */
    @Inject
    private ProjectService projectService;
    /**
     * Global resource list and resource creation, used only when exporting entries to a new
     * resource.
     */
    @Inject
    private ResourceService resourceService;
    /**
     * Supplies the date part of the exported dictionary file name.
     */
    @Inject
    private GlobalConfig globalConfig;

    /**
     * Looks the project up by name and delegates to the Project overload.
     */
    @Override
    public Collection<DictionaryEntry> retrieveAllEntries(String projectName) {
        Project project = projectRepository.loadProjectByName(projectName);
        return retrieveAllEntries(project);
    }

    /**
     * Reads through getDictionaryQuietly and returns the dictionary's getEntries result as is;
     * updateProjectEntries changes that collection in place before passing it to updateEntries.
     */
    @Override
    public Collection<DictionaryEntry> retrieveAllEntries(Project project) {
        DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(project);
        return dictionary.getEntries();
    }

    /**
     * Returns the dictionary's getTargets result; updateProjectEntries copies it into a HashSet
     * before adding to it.
     */
    @Override
    public Collection<String> retrieveAllTargets(Project project) {
        DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(project);
        return dictionary.getTargets();
    }

    @Override
    public Collection<String> retrieveAllTargets(String projectName) {
        return retrieveAllTargets(projectRepository.loadProjectByName(projectName));
    }

    /**
     * Single lookup by key in the dictionary of the named project.
     */
    @Override
    public DictionaryEntry retrieveEntry(String projectName, String key) {
        Project project = projectRepository.loadProjectByName(projectName);
        DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(project);
        return dictionary.getEntry(key);
    }

    /**
     * Passes null targets, so the orphan-target pruning step inside the private overload is
     * skipped.
     */
    @Override
    public List<Message> updateEntries(String projectName, Collection<DictionaryEntry> entries) {
        return updateEntries(projectName, entries, null);
    }

    /**
     * Treats entries as the complete new content: keys present in both are updated when their
     * serialized forms differ, new keys are added after validation, and dictionary keys absent
     * from entries are deleted. The first failing add, update or delete returns the messages at
     * once, leaving the file unwritten. The file is written and checked in only when something
     * changed; the CM operation is completed on every path once it has started.
     */
    private List<Message> updateEntries(String projectName,
                                        Collection<DictionaryEntry> entries,
                                        Collection<String> targets) {
        List<Message> msgs = new ArrayList<>();
        // Only null is rejected; an empty collection passes and makes every existing entry a
        // deletion candidate.
        if (entries == null) {
            msgs.add(new Message(Severity.ERROR, "Update Data Dictionary Entries", "ERROR: Dictionary Entries are Empty!"));
            return msgs;
        }
        Project project = projectRepository.loadProjectByName(projectName);
        boolean updated = false;
        File dictFile = null;
        IPluginScm handler = null;
        // Set true only after startCmOperation returns, so the finally block completes an
        // operation only when one was actually started.
        boolean cmStarted = false;
        try {
            dictFile = ProjectFilesHelper.getDictionaryFile(project);
            handler = CmHandlerFactory.getCmType(project);
            handler.startCmOperation(dictFile, DEFAULT_CM_COMMENT);
            cmStarted = true;
            DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
            // Registering the project name counts as a change, so the file is written even when no
            // entry differs.
            if (dictionary.hasNotProject(projectName)) {
                dictionary.addProject(projectName);
                updated = true;
            }
            // Existing keys are compared with XMLUtils.similar on their toString forms, so an
            // entry whose serialized form is judged similar triggers no update.
            for (DictionaryEntry newEntry : entries) {
                DictionaryEntry oldEntry = dictionary.getEntry(newEntry.getKey());
                if (oldEntry != null) {
                    if (!XMLUtils.similar(newEntry.toString(), oldEntry.toString())) {
                        if (!updateEntry(dictionary, newEntry, msgs)) {
                            // The dictionary may already be partly changed in memory here, but
                            // returning skips writeFile, so the file keeps its earlier content.
                            return msgs;
                        } else {
                            updated = true;
                        }
                    }
                } else {
                    if (!addEntry(dictionary, newEntry, msgs)) {
                        return msgs;
                    }
                    updated = true;
                }
            }
            // Deletions are collected first and applied afterwards because removing from
            // dictionary.getEntries() while iterating it would change the collection being looped
            // over. Entries added above carry keys from the incoming collection, so they are never
            // selected here.
            List<DictionaryEntry> entriesToDelete = new ArrayList<>();
            for (DictionaryEntry oldEntry : dictionary.getEntries()) {
                boolean found = false;
                for (DictionaryEntry newEntry : entries) {
                    // Keys match by exact, case-sensitive equality; each dictionary entry is
                    // checked against every incoming entry.
                    if (newEntry.getKey().equals(oldEntry.getKey())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    entriesToDelete.add(oldEntry);
                    updated = true;
                }
            }
            for (DictionaryEntry entryToDelete : entriesToDelete) {
                if (!deleteEntry(dictionary, entryToDelete, msgs)) {
                    return msgs;
                }
            }
            // Strips from each entry every resource id not in targets. Example: an entry with
            // resource ids {dev, prod} and targets {dev} loses prod, and updated becomes true.
            if (targets != null) {
                for (DictionaryEntry entry : dictionary.getEntries()) {
                    Set<String> orphanTargets = entry.getResourceIds();
                    orphanTargets.removeAll(targets);
                    if (CollectionUtils.isNotEmpty(orphanTargets)) {
                        updated = true;
                        for (String orphanTarget : orphanTargets) {
                            entry.removeResource(orphanTarget);
                        }
                    }
                }
            }
            // With nothing changed, no file write, no check-in and no INFO message happen; the
            // finally block still completes the CM operation.
            if (updated) {
                dictionary.writeFile();
                if (handler != null) {
                    handler.checkin(dictFile, DEFAULT_CM_COMMENT);
                    handler.completeCmOperation(dictFile, DEFAULT_CM_COMMENT);
                    // Cleared after completion so the finally block does not complete the same
                    // operation a second time.
                    cmStarted = false;
                }
                msgs.add(new Message(Severity.INFO, "Update Data Dictionary Entries", "INFO: Entries were updated successfully."));
            }
        } catch (Exception e) {
            // The error is logged and returned as a message; the finally block still completes any
            // started CM operation.
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Update Data Dictionary Entries", "ERROR: " + e.getMessage(), e));
        } finally {
            if (cmStarted) {
                try {
                    // A failure while completing is only logged, so it cannot replace the messages
                    // already collected.
                    handler.completeCmOperation(dictFile, DEFAULT_CM_COMMENT);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return msgs;
    }

    /**
     * Validates a new key before adding it: non-blank, at most 1000 characters, starting with the
     * configured start delimiter and ending with the configured end delimiter. Checks run in that
     * order, so a 1001-character key is reported for length before its delimiters are looked at.
     * Returns false with one error message on the first failing check.
     */
    private boolean addEntry(DataDictionary dictionary,
                             DictionaryEntry newEntry,
                             List<Message> msgs) {
        if (StringUtils.isBlank(newEntry.getKey())) {
            msgs.add(new Message(Severity.ERROR, "Add Dictionary Entry", "ERROR: Entry Key is required!"));
            return false;
        }
        if (StringUtils.length(newEntry.getKey()) > 1000) {
            msgs.add(new Message(Severity.ERROR, "Add Dictionary Entry", "ERROR: Key Length greater than 1000."));
            return false;
        }
        // Delimiters are read from PropertyCache on every call, so a change to these properties
        // affects the next validation.
        String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
        String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
        if (!newEntry.getKey().startsWith(startDelimiter)) {
            msgs.add(new Message(Severity.ERROR, "Add Dictionary Entry", "ERROR: Key does not start with " + startDelimiter));
            return false;
        }
        if (!newEntry.getKey().endsWith(endDelimiter)) {
            msgs.add(new Message(Severity.ERROR, "Add Dictionary Entry", "ERROR: Key does not ends with " + endDelimiter));
            return false;
        }
        // A null result from the dictionary signals that the add failed.
        DictionaryEntry addedEntry = dictionary.addEntry(newEntry.getKey(),
                newEntry.getBaseValue(),
                newEntry.getExternalValue(),
                newEntry.getType(),
                newEntry.isEncrypted(),
                newEntry.isExternal(),
                newEntry.getHelpText(),
                newEntry.getResources());
        if (addedEntry == null) {
            msgs.add(new Message(Severity.ERROR,
                    "Add Dictionary Entry",
                    "ERROR: Entry [" + newEntry.getKey() + "] addition failed."));
            return false;
        }
        return true;
    }


    /**
     * Only a blank key is rejected here; length and delimiters are not checked again because the
     * key already matched an existing dictionary entry. A false return from dictionary.updateEntry
     * becomes an error message.
     */
    private boolean updateEntry(DataDictionary dictionary,
                                DictionaryEntry entry,
                                List<Message> msgs) {
        if (StringUtils.isBlank(entry.getKey())) {
            msgs.add(new Message(Severity.ERROR, "Update Dictionary Entry", "ERROR: Entry Key is required!"));
            return false;
        }
        if (dictionary.updateEntry(entry.getKey(),
                entry.getBaseValue(),
                entry.getExternalValue(),
                entry.getType(),
                entry.isEncrypted(),
                entry.isExternal(),
                entry.getHelpText(),
                entry.getResources())) {
            return true;
        } else {
            msgs.add(new Message(Severity.ERROR,
                    "Update Dictionary Entry",
                    "ERROR: Entry [" + entry.getKey() + "] update failed."));
        }
        return false;
    }

    /**
     * Removes the entry by key; a false return from dictionary.removeEntry becomes an error
     * message and stops the caller's deletion loop.
     */
    private boolean deleteEntry(DataDictionary dictionary,
                                DictionaryEntry entry,
                                List<Message> msgs) {
        if (StringUtils.isBlank(entry.getKey())) {
            msgs.add(new Message(Severity.ERROR, "Update Dictionary Entry", "ERROR: Entry Key is required!"));
            return false;
        }
        if (dictionary.removeEntry(entry.getKey())) {
            return true;
        } else {
            msgs.add(new Message(Severity.ERROR,
                    "Delete Dictionary Entry",
                    "ERROR: Entry [" + entry.getKey() + "] deletion failed."));
        }
        return false;
    }

    /**
     * Wraps project loading in the same error handling, so a failure to load the project also
     * comes back as a message.
     */
    @Override
    public List<Message> discoverEntries(String projectName,
                                         Collection<DictionaryEntry> dictionaryEntries,
                                         boolean showDetails) {
        List<Message> msgs = new ArrayList<>();
        try {
            Project project = projectRepository.loadProjectByName(projectName);
            msgs.addAll(discoverEntries(project, dictionaryEntries, showDetails));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Discover Dictionary Entries", "ERROR: " + e.getMessage(), e));
        }
        return msgs;
    }

    /**
     * Adds to dictionaryEntries, in place, every token found in project files or inside entry
     * values that has no entry yet, each as an empty STRING entry. Resource entries are merged
     * first so that keys supplied by external dictionaries already exist and are not recreated as
     * blank entries. showDetails switches from one message per new token to one per file or entry,
     * and adds found and not-found reports for existing entries. Nothing is written to disk.
     */
    @Override
    public List<Message> discoverEntries(Project project,
                                         Collection<DictionaryEntry> dictionaryEntries,
                                         boolean showDetails) {
        List<Message> msgs = new ArrayList<>();
        try {
            if (dictionaryEntries == null) {
                msgs.add(new Message(Severity.ERROR, "Discover Dictionary Entries", "ERROR: Dictionary Entries are Empty!"));
                return msgs;
            }
            msgs.addAll(discoverResourceEntries(project, dictionaryEntries));
            // Keyed by token; each value holds the relative paths of the project files containing
            // that token.
            Map<String, Set<String>> allFilesTokens = ProjectFilesHelper.getAllTokensInAllFiles(project);
            boolean updated = false;
            for (Map.Entry<String, Set<String>> fileTokenEntry : allFilesTokens.entrySet()) {
                DictionaryEntry dictionaryEntry = lookUpDictionaryEntry(fileTokenEntry.getKey(), dictionaryEntries);
                if (dictionaryEntry == null) {
                    updated = true;
                    // Appending to the entry collection is allowed here because the loop walks the
                    // token map, not that collection.
                    dictionaryEntries.add(new DictionaryEntry(fileTokenEntry.getKey(), new String(), EntryType.STRING, false, null));
                    if (!showDetails) {
                        msgs.add(new Message(Severity.INFO, "Discovered Dictionary Entry: ", "INFO: New [" + fileTokenEntry.getKey() + "] FOUND in 1 or more Project Files."));
                    } else {
                        for (String relativePath : fileTokenEntry.getValue()) {
                            msgs.add(new Message(Severity.INFO, "Discovered Dictionary Entry: ", "INFO: New [" + fileTokenEntry.getKey() + "] FOUND in Project File [" + relativePath + "]."));
                        }
                    }
                } else {
                    if (showDetails) {
                        for (String relativePath : fileTokenEntry.getValue()) {
                            msgs.add(new Message(Severity.INFO, (dictionaryEntry.isExternal() ? "External" : "Project") + " Dictionary Entry: ", "INFO: [" + fileTokenEntry.getKey() + "] FOUND in Project File [" + relativePath + "]."));
                        }
                    }
                }
            }
            // Computed from the collection after file discovery, so tokens inside values of
            // entries merged from resources are included.
            Map<String, Set<String>> allDictionaryTokens = ProjectFilesHelper.getAllTokensInDictionaryEntries(dictionaryEntries);
            // The call comes before || so it always runs; written the other way round, a true
            // updated would skip discovery inside entry values.
            updated = discoverDictionaryEntries(dictionaryEntries, allDictionaryTokens, showDetails, msgs) || updated;
            if (!updated) {
                msgs.add(new Message(Severity.INFO, "Dictionary Entries Discovering:", "INFO: All tokens were found in the dictionary."));
            }
            // Example: an entry whose key appears neither in any project file nor in any entry
            // value gets one WARN message.
            if (showDetails) {
                Set<String> allTokens = new HashSet<>();
                allFilesTokens.keySet().stream().forEach(key -> allTokens.add(key));
                allDictionaryTokens.keySet().stream().forEach(key -> allTokens.add(key));
                for (DictionaryEntry dictionaryEntry : dictionaryEntries) {
                    if (!allTokens.contains(dictionaryEntry.getKey())) {
                        msgs.add(new Message(Severity.WARNING, (dictionaryEntry.isExternal() ? "External" : "Project") + " Dictionary Entry: ", "WARN: [" + dictionaryEntry.getKey() + "] NOT FOUND in any Project File or Data Dictionary Entry."));
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Discover Dictionary Entries", "ERROR: " + e.getMessage(), e));
        }
        return msgs;
    }

    /**
     * Runs only the discovery of tokens inside entry values, without details, and reports INFO
     * when no entry was added.
     */
    @Override
    public List<Message> discoverDictionaryEntries(Collection<DictionaryEntry> dictionaryEntries) {
        List<Message> msgs = new ArrayList<>();
        Map<String, Set<String>> allDictionaryTokens = ProjectFilesHelper.getAllTokensInDictionaryEntries(dictionaryEntries);
        if (!discoverDictionaryEntries(dictionaryEntries, allDictionaryTokens, false, msgs)) {
            msgs.add(new Message(Severity.INFO, "Dictionary Entries Discovering:", "INFO: All tokens were found in the dictionary."));
        }
        return msgs;
    }

    /**
     * For each token found inside entry values (mapped to the keys of the entries containing it),
     * adds an empty STRING entry when no entry has that key yet. Returns true if any entry was
     * added. Nothing runs for a null or empty collection. The token map is built before this call,
     * so tokens are not looked for inside the entries added here.
     */
    private boolean discoverDictionaryEntries(Collection<DictionaryEntry> dictionaryEntries,
                                              Map<String, Set<String>> allDictionaryTokens,
                                              boolean showDetails,
                                              List<Message> msgs) {
        boolean updated = false;
        if (CollectionUtils.isNotEmpty(dictionaryEntries)) {
            for (Map.Entry<String, Set<String>> dictionaryTokenEntry : allDictionaryTokens.entrySet()) {
                DictionaryEntry dictionaryEntry = lookUpDictionaryEntry(dictionaryTokenEntry.getKey(), dictionaryEntries);
                if (dictionaryEntry == null) {
                    updated = true;
                    dictionaryEntries.add(new DictionaryEntry(dictionaryTokenEntry.getKey(), new String(), EntryType.STRING, false, null));
                    if (!showDetails) {
                        msgs.add(new Message(Severity.INFO, "Discovered Dictionary Entry: ", "INFO: New [" + dictionaryTokenEntry.getKey() + "] FOUND in 1 or more Dictionary Entries."));
                    } else {
                        for (String entryKey : dictionaryTokenEntry.getValue()) {
                            msgs.add(new Message(Severity.INFO, "Discovered Dictionary Entry: ", "INFO: New [" + dictionaryTokenEntry.getKey() + "] FOUND in Dictionary Entry [" + entryKey + "]."));
                        }
                    }
                } else {
                    if (showDetails) {
                        for (String entryKey : dictionaryTokenEntry.getValue()) {
                            msgs.add(new Message(Severity.INFO, (dictionaryEntry.isExternal() ? "External" : "Project") + " Dictionary Entry: ", "INFO: [" + dictionaryTokenEntry.getKey() + "] FOUND in Dictionary Entry [" + entryKey + "]."));
                        }
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Linear scan with exact, case-sensitive key matching; returns the first match, or null for a
     * missing key or a null or empty collection.
     */
    private DictionaryEntry lookUpDictionaryEntry(String key,
                                                  Collection<DictionaryEntry> entries) {
        if (CollectionUtils.isNotEmpty(entries)) {
            for (DictionaryEntry entry : entries) {
                if (entry.getKey().equals(key)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Keeps only Dictionary-format resources from the project's resource list and delegates; any
     * exception becomes an error message.
     */
    @Override
    public List<Message> updateProjectEntries(Project project) {
        List<Message> msgs = new ArrayList<>();
        try {
            Collection<Resource> dictionaryResources = new ArrayList<>();
            ResourceList projectResources = projectService.getResourceList(project);
            for (Resource projectResource : projectResources.getResources()) {
                if (projectResource.getResourceFormat().equals(ResourceFormat.Dictionary)) {
                    dictionaryResources.add(projectResource);
                }
            }
            msgs.addAll(updateProjectEntries(project, dictionaryResources));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Resources Dictionary Entries Discovering", "ERROR: " + e.getMessage(), e));
        }
        return msgs;
    }

    /**
     * Loads the current entries and targets, lets resource discovery change the entries and add
     * the external dictionaries' targets, then persists through updateEntries, which prunes
     * resource ids not among those targets. Targets are copied into a HashSet because discovery
     * adds to them. Exceptions from loading the entries or targets reach the caller, since this
     * overload does not catch them.
     */
    @Override
    public List<Message> updateProjectEntries(Project project, Collection<Resource> resources) {
        List<Message> msgs = new ArrayList<>();
        Collection<DictionaryEntry> entries = retrieveAllEntries(project);
        Set<String> targets = new HashSet<>(retrieveAllTargets(project));
        msgs.addAll(discoverResourceEntries(entries, targets, resources));
        msgs.addAll(updateEntries(project.getName(), entries, targets));
        return msgs;
    }

    /**
     * Passes null targets, so the targets of external dictionaries are not collected; the
     * project's Dictionary-format resources are looked up here.
     */
    @Override
    public List<Message> discoverResourceEntries(Project project,
                                                 Collection<DictionaryEntry> dictionaryEntries) {
        List<Message> msgs = new ArrayList<>();
        try {
            if (dictionaryEntries == null) {
                msgs.add(new Message(Severity.ERROR, "Resources Dictionary Entries Discovering", "ERROR: Dictionary entries are EMPTY!"));
                return msgs;
            }
            msgs.addAll(discoverResourceEntries(dictionaryEntries, null, getDictionaryResources(project)));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Resources Dictionary Entries Discovering", "ERROR: " + e.getMessage(), e));
        }
        return msgs;
    }

    /**
     * Merges every loaded external dictionary into dictionaryEntries and then clears external data
     * no longer supplied. The cleanup sets start with every entry holding an external value and
     * every resource id holding a target-level external value; anything still present in a loaded
     * dictionary is taken out, and what remains is stripped by cleanUpResourceEntries. A resource
     * that fails to load removes nothing from these sets, so values that only it supplied are
     * stripped too. processedExternalEntries is shared across resources, so the first resource
     * supplying an entry wins.
     */
    private List<Message> discoverResourceEntries(Collection<DictionaryEntry> dictionaryEntries,
                                                  Collection<String> dictionaryTargets,
                                                  Collection<Resource> dictionaryResources) {
        List<Message> msgs = new ArrayList<>();
        Collection<DictionaryEntry> processedExternalEntries = new HashSet<>();
        Collection<DictionaryEntry> externalEntries = loadDictionaryExternalEntries(dictionaryEntries);
        Collection<String> externalResourceIds = loadDictionaryExternalResourceIds(dictionaryEntries);
        if (CollectionUtils.isNotEmpty(dictionaryResources)) {
            for (Resource resource : dictionaryResources) {
                if (resource.getResourceFormat().equals(ResourceFormat.Dictionary)) {
                    DataDictionary externalDictionary = loadDataDictionaryFromResource(resource, msgs);
                    if (externalDictionary != null) {
                        if (dictionaryTargets != null) {
                            // Only done when the caller passed a target collection; the public
                            // overload passes null.
                            dictionaryTargets.addAll(externalDictionary.getTargets());
                        }
                        if (CollectionUtils.isNotEmpty(externalDictionary.getEntries())) {
                            for (DictionaryEntry externalEntry : externalDictionary.getEntries()) {
                                // Removal uses DictionaryEntry.equals between the external entry
                                // and the project's entries.
                                externalEntries.remove(externalEntry);
                                externalResourceIds.removeAll(externalEntry.getResourceIds());
                            }
                        }
                        msgs.addAll(updateDictionaryEntries(resource, dictionaryEntries, externalDictionary, processedExternalEntries));
                    }
                }
            }
            msgs.addAll(cleanUpResourceEntries(dictionaryEntries, externalEntries, externalResourceIds));
            // The INFO message appears only when no other message of any severity was produced.
            if (msgs.isEmpty()) {
                msgs.add(new Message(Severity.INFO, "Resources Dictionary Entries Discovering", "INFO: All resources entries were found in the dictionary."));
            }
        } else if (CollectionUtils.isNotEmpty(externalEntries)) {
            // no dictionary resources left: drop the external values still held by the project
            msgs.addAll(cleanUpResourceEntries(dictionaryEntries, externalEntries, externalResourceIds));
        } else {
            msgs.add(new Message(Severity.INFO, "Resources Dictionary Entries Discovering", "INFO: No dictionary resources to process."));
        }
        return msgs;
    }

    /**
     * Same Dictionary-format filter as updateProjectEntries(Project), used by the public
     * discoverResourceEntries.
     */
    private Collection<Resource> getDictionaryResources(Project project) {
        Collection<Resource> result = new ArrayList<>();
        ResourceList resourceList = projectService.getResourceList(project);
        for (Resource resource : resourceList.getResources()) {
            if (resource.getResourceFormat().equals(ResourceFormat.Dictionary)) {
                result.add(resource);
            }
        }
        return result;
    }

    /**
     * Applies one external dictionary to the project entries. Keys must start and end with the
     * configured delimiters, compared case-sensitively. A matching project entry keeps its base
     * value and external flag but takes the external value, help text, type and encryption from
     * the resource; its per-target external values are rebuilt from the resource. An entry with no
     * match is added as external with a null base value. Messages report each added or changed
     * entry, each conflict and each invalid key.
     */
    private List<Message> updateDictionaryEntries(Resource projectResource,
                                                  Collection<DictionaryEntry> dictionaryEntries,
                                                  DataDictionary externalDictionary,
                                                  Collection<DictionaryEntry> processedExternalEntries) {
        List<Message> msgs = new ArrayList<>();
        if (externalDictionary != null && dictionaryEntries != null) {
            String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
            String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
            for (DictionaryEntry externalEntry : externalDictionary.getEntries()) {
                // Strings.CS returns false for a null key, so such an entry is reported as invalid
                // rather than throwing.
                if (Strings.CS.startsWith(externalEntry.getKey(), startDelimiter) && Strings.CS.endsWith(externalEntry.getKey(), endDelimiter)) {
                    if (!processedExternalEntries.contains(externalEntry)) { // an earlier dictionary resource already supplied this entry
                        processedExternalEntries.add(externalEntry);
                        boolean found = false;
                        for (DictionaryEntry dictionaryEntry : dictionaryEntries) {
                            if (externalEntry.equals(dictionaryEntry)) {
                                found = true;
                                // Snapshot taken before any change so the similarity check below
                                // can tell whether this resource changed anything.
                                DictionaryEntry originalEntry = (DictionaryEntry) DeepCopy.copyQuietly(dictionaryEntry);
                                // The external dictionary holds its value as the entry's plain
                                // value, so it is compared with the project entry's external
                                // value.
                                if (!Strings.CS.equals(dictionaryEntry.getExternalValue(), externalEntry.getValue()) ||
                                        !Strings.CS.equals(dictionaryEntry.getHelpText(), externalEntry.getHelpText()) ||
                                        !dictionaryEntry.getType().equals(externalEntry.getType()) ||
                                        dictionaryEntry.isEncrypted() != externalEntry.isEncrypted()) {
                                    dictionaryEntry.update(externalEntry.getKey(), dictionaryEntry.getBaseValue(), externalEntry.getValue(), externalEntry.getType(), externalEntry.isEncrypted(), dictionaryEntry.isExternal(), externalEntry.getHelpText());

                                }
                                // Example: base value null, external value present and flag false
                                // becomes flag true, because the value now comes only from the
                                // resource.
                                if (!dictionaryEntry.isExternal() && dictionaryEntry.getExternalValue() != null && dictionaryEntry.getBaseValue() == null) {
                                    dictionaryEntry.setExternal(true);
                                }
                                // Clearing before the values are reapplied below means targets
                                // that the resource no longer lists lose their external values.
                                if (CollectionUtils.isNotEmpty(dictionaryEntry.getResourceIds())) { // remove external values found at target level.
                                    for (String id : dictionaryEntry.getResourceIds()) {
                                        dictionaryEntry.removeExternalValue(id);
                                    }
                                }
                                if (CollectionUtils.isNotEmpty(externalEntry.getResourceIds())) {
                                    for (String id : externalEntry.getResourceIds()) {
                                        String externalValue = externalEntry.getValue(id);
                                        EntryResource dictionaryResource = dictionaryEntry.getResource(id);
                                        // An existing target resource only gets its external value
                                        // replaced; a target new to this entry also gets its
                                        // external flag set.
                                        if (dictionaryResource != null) {
                                            dictionaryResource.setExternalValue(externalValue);
                                        } else {
                                            dictionaryEntry.setExternalValue(externalValue, id);
                                            dictionaryEntry.setExternal(true, id);
                                        }
                                    }
                                }
                                if (!originalEntry.similar(dictionaryEntry)) {
                                    msgs.add(new Message(Severity.INFO, "Resources Dictionary Entries Discovering", "INFO: Resource entry key [" + dictionaryEntry.getKey() + "] was updated from dictionary resource [" + projectResource.getName() + "]."));
                                }
                                break;
                            }
                        }
                        if (!found) {
                            // Null base value and external flag true mark the entry as wholly
                            // supplied by the resource.
                            DictionaryEntry newExternalEntry = new DictionaryEntry(externalEntry.getKey(), null, externalEntry.getValue(), externalEntry.getType(), externalEntry.isEncrypted(), true, externalEntry.getHelpText());
                            if (CollectionUtils.isNotEmpty(externalEntry.getResourceIds())) {
                                for (String id : externalEntry.getResourceIds()) {
                                    newExternalEntry.setExternalValue(externalEntry.getValue(id), id);
                                    newExternalEntry.setExternal(true, id);
                                }
                            }
                            dictionaryEntries.add(newExternalEntry);
                            msgs.add(new Message(Severity.INFO, "Resources Dictionary Entries Discovering", "INFO: Resource entry key [" + newExternalEntry.getKey() + "] was added from dictionary resource [" + projectResource.getName() + "]."));
                        }
                    } else {
                        msgs.add(new Message(Severity.WARNING, "Resources Dictionary Entries Discovering", "WARN: Resource entry key [" + externalEntry.getKey() + "] from dictionary resource [" + projectResource.getName() + "] has conflict with another dictionary resource and it will be ignored."));
                    }
                } else {
                    msgs.add(new Message(Severity.ERROR, "Resources Dictionary Entries Discovering", "ERROR: Resource entry key [" + externalEntry.getKey() + "] from dictionary resource [" + projectResource.getName() + "] is invalid."));
                }
            }
        }
        return msgs;
    }

    /**
     * First removes target-level external values for every leftover resource id across all
     * entries, with one message per entry that actually had one. Then, for each leftover entry,
     * clears the external value of the first project entry with the same key and deletes that
     * entry only when it has no base value and no resources. The message for the second step is
     * added whether the entry was deleted or only had its external value cleared.
     */
    private List<Message> cleanUpResourceEntries(Collection<DictionaryEntry> dictionaryEntries,
                                                 Collection<DictionaryEntry> resourceEntriesToRemove,
                                                 Collection<String> resourceIdsToRemove) {
        List<Message> msgs = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(dictionaryEntries)) {
            if (CollectionUtils.isNotEmpty(resourceIdsToRemove)) {
                for (String resourceId : resourceIdsToRemove) {
                    for (DictionaryEntry dictionaryEntry : dictionaryEntries) {
                        if (dictionaryEntry.removeExternalValue(resourceId)) {
                            msgs.add(new Message(Severity.INFO, "Resources Dictionary Entries Discovering", "INFO: Target resource [" + resourceId + "] from  entry [" + dictionaryEntry.getKey() + "] was removed from project data dictionary."));
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(resourceEntriesToRemove)) {
                for (DictionaryEntry entryToRemove : resourceEntriesToRemove) {
                    // Removal goes through the iterator so the collection can shrink while it is
                    // being walked.
                    Iterator<DictionaryEntry> iterator = dictionaryEntries.iterator();
                    while (iterator.hasNext()) {
                        DictionaryEntry dictionaryEntry = iterator.next();
                        if (dictionaryEntry.getKey().equals(entryToRemove.getKey())) {
                            dictionaryEntry.removeExternalValue();
                            if (dictionaryEntry.getBaseValue() == null && CollectionUtils.isEmpty(dictionaryEntry.getResources())) {
                                iterator.remove();
                            }
                            msgs.add(new Message(Severity.INFO, "Resources Dictionary Entries Discovering", "INFO: Resource entry [" + dictionaryEntry.getKey() + "] was removed from project data dictionary."));
                            break;
                        }
                    }
                }
            }
        }
        return msgs;
    }


    /**
     * Collects the entries whose external value is non-null; these are the candidates for cleanup
     * in discoverResourceEntries.
     */
    private Collection<DictionaryEntry> loadDictionaryExternalEntries(Collection<DictionaryEntry> dictionaryEntries) {
        Collection<DictionaryEntry> entryKeys = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(dictionaryEntries)) {
            for (DictionaryEntry entry : dictionaryEntries) {
                if (entry.getExternalValue() != null) {
                    entryKeys.add(entry);
                }
            }
        }
        return entryKeys;
    }

    /**
     * Collects, into a set, the ids of target resources holding an external value, so an id used
     * by several entries appears once.
     */
    private Collection<String> loadDictionaryExternalResourceIds(Collection<DictionaryEntry> dictionaryEntries) {
        Collection<String> resourceIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(dictionaryEntries)) {
            for (DictionaryEntry entry : dictionaryEntries) {
                if (CollectionUtils.isNotEmpty(entry.getResources())) {
                    for (EntryResource resource : entry.getResources()) {
                        if (resource.getExternalValue() != null) {
                            resourceIds.add(resource.getId());
                        }
                    }
                }
            }
        }
        return resourceIds;
    }

    /**
     * Reads the dictionary through the resource's plugin, and only when that plugin's manager is a
     * DataDictionaryManager. Returns null with an error message when no plugin is found, the
     * manager is of another type, read returns null or an exception occurs; callers skip the
     * resource on null.
     */
    private DataDictionary loadDataDictionaryFromResource(Resource resource, List<Message> msgs) {
        DataDictionary externalDictionary = null;
        try {
            IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
            if (resourcePlugin != null) {
                ResourceManager<?> resourceManager = resourcePlugin.getResourceManager();
                if (resourceManager instanceof DataDictionaryManager) {
                    externalDictionary = ((DataDictionaryManager) resourceManager).read();
                }
            }
            if (externalDictionary == null) {
                msgs.add(new Message(Severity.ERROR, "Resources Dictionary Entries Discovering", "ERROR: Resource [" + resource.getName() + "] data dictionary could not be loaded."));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Resources Dictionary Entries Discovering", "ERROR: Resource [" + resource.getName() + "] data dictionary could not be loaded. " + e.getMessage()));
        }
        return externalDictionary;
    }

    /**
     * Creates a new Dictionary resource named resourceName and writes the given entries into a new
     * file under the libraries folder of the MV home, named resourceName, date and
     * "_data-dictionary.xml". Checks run before anything is created: non-blank name, non-null
     * entries, the file must stay inside the libraries folder, the name must not already exist and
     * the plugin must expose a "path" field. The resource is registered before the file is
     * written. Each entry is written with its getValue result, type, encryption and help text.
     */
    @Override
    public List<Message> exportToResource(String resourceName, Collection<DictionaryEntry> dictionaryEntries) {
        List<Message> msgs = new ArrayList<>();
        try {
            if (StringUtils.isBlank(resourceName)) {
                msgs.add(new Message(Severity.ERROR, "Promote Data Dictionary Entries", "ERROR: resource name is blank!."));
                return msgs;
            }
            if (dictionaryEntries == null) {
                msgs.add(new Message(Severity.ERROR, "Promote Data Dictionary Entries", "ERROR: Dictionary Entries are Empty!"));
                return msgs;
            }
            File librariesDir = new File(FilenameUtils.separatorsToSystem(OsUtils.getMvHome() + File.separator + "libraries"));
            File dictionaryResourceFile = new File(FilenameUtils.separatorsToSystem(OsUtils.getMvHome() + File.separator + "libraries" + File.separator + resourceName + "_" + globalConfig.createDateForLogName() + "_data-dictionary.xml"));
            // Example: the name "../x" gives libraries/../x_<date>_data-dictionary.xml, which
            // resolves to the MV home itself, not inside libraries, so it is rejected.
            if (!isInsideFolder(librariesDir, dictionaryResourceFile)) {
                msgs.add(new Message(Severity.ERROR, "Promote Data Dictionary Entries", "ERROR: resource name [" + resourceName + "] is invalid."));
                return msgs;
            }
            ResourceList resourceList = resourceService.getResourceList();
            // Duplicate check is by exact name against the global resource list.
            if (resourceList.getResourceNames().contains(resourceName)) {
                msgs.add(new Message(Severity.ERROR, "Promote Data Dictionary Entries", "ERROR: resource [" + resourceName + "] already exist!."));
                return msgs;
            }
            Resource newResource = new Resource();
            newResource.setName(resourceName);
            newResource.setDescription("Promoted " + ResourceFormat.Dictionary.getLabel() + " Resource from Project.");
            // The file name resourceName.xml is appended to whatever path the new Resource starts
            // with.
            newResource.setPath(newResource.getPath() + OsUtils.getFileSep() + resourceName + ".xml");
            newResource.setResourceFormat(ResourceFormat.Dictionary);
            IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(newResource);
            Collection<DynamicField> result = DynamicFieldHelper.findDynamicFields(resourcePlugin.getPluginData(), "path");
            // The non-empty check guarantees findFirst below returns a value.
            if (CollectionUtils.isEmpty(result)) {
                msgs.add(new Message(Severity.ERROR, "Promote Data Dictionary Entries", "ERROR: Path field not found on plugin [" + resourcePlugin.getPluginName() + "]."));
                return msgs;
            }
            // The first "path" field receives the absolute path of the file written below.
            result.stream().findFirst().get().setFieldValue(dictionaryResourceFile.getAbsolutePath());
            msgs.addAll(resourceService.createResource(resourceList, newResource, true, true));
            if (dictionaryResourceFile.getParentFile() != null) {
                // The result of mkdirs is not checked; a directory that cannot be created shows up
                // as a failure in writeFile, which the catch turns into a message.
                dictionaryResourceFile.getParentFile().mkdirs();
            }
            DataDictionary dictionary = new DataDictionary(dictionaryResourceFile.getAbsolutePath());
            for (DictionaryEntry entry : dictionaryEntries) {
                dictionary.addEntry(entry.getKey(), entry.getValue(), entry.getType(), entry.isEncrypted(), entry.getHelpText());
            }
            dictionary.writeFile();
            msgs.add(new Message(Severity.INFO, "Promote Data Dictionary Entries", "INFO: Entries were promoted successfully."));

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Promote Data Dictionary Entries", "ERROR: " + e.getMessage(), e));
        }
        return msgs;
    }

    /**
     * Canonical forms resolve "." and ".." and links before comparing. Path.startsWith matches
     * whole name elements, so libraries2/x is not inside libraries, and the folder itself does not
     * count as inside. A canonicalization IOException reaches exportToResource's catch.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        Path base = folder.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return !target.equals(base) && target.startsWith(base);
    }
}
