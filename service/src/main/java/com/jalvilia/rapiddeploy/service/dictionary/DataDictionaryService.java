/*
 * Declares data dictionary operations: reading entries and targets by target name, project or key
 * name, and updating, discovering and exporting entries. The changing operations report their
 * outcome as lists of Message, and the transaction rules are declared here for the implementing
 * beans.
 */
package com.jalvilia.rapiddeploy.service.dictionary;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * SUPPORTS makes each method join a running transaction if there is one and otherwise run without
 * one. noRollbackFor Exception keeps a thrown Exception or subclass from rolling that transaction
 * back.
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface DataDictionaryService extends RapidDeployService {

    Collection<DictionaryEntry> retrieveAllEntries(final String target);

    Collection<DictionaryEntry> retrieveAllEntries(final Project project);

    Collection<String> retrieveAllTargets(final Project project);

    Collection<String> retrieveAllTargets(final String keyName);

    DictionaryEntry retrieveEntry(final String target, final String keyName);

    /**
     * REQUIRED starts a transaction when none is running, so updates are committed together.
     * Spring uses this method-level annotation in place of the interface one, so the noRollbackFor
     * setting does not apply here, and runtime exceptions roll back.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> updateEntries(final String target, final Collection<DictionaryEntry> entries);

    List<Message> discoverEntries(final String target, final Collection<DictionaryEntry> entries, boolean overwrite);

    List<Message> discoverEntries(final Project proj, final Collection<DictionaryEntry> entries, boolean overwrite);

    List<Message> discoverDictionaryEntries(final Collection<DictionaryEntry> entries);

    List<Message> updateProjectEntries(final Project project);

    List<Message> updateProjectEntries(final Project project, final Collection<Resource> resources);

    List<Message> discoverResourceEntries(final Project project, final Collection<DictionaryEntry> entries);

    List<Message> exportToResource(final String target, final Collection<DictionaryEntry> entries);
}
