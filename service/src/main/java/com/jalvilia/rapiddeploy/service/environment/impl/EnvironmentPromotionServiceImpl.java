/*
 * Sets one key in a project's data dictionary for a single target built from server, installation
 * and application names. Both public methods follow the same steps. They validate the project,
 * which must be enabled, and load the installation. They check that the current user holds the
 * promote permission for that project and environment type. Then updateProperties adds or
 * overwrites the key in the target's property list. They differ in persistence. One passes the
 * list to TargetService.mergeTargetDataDictionary and wraps every failure in RapidDeployException.
 * The other checks the dictionary file out of the project's SCM handler, merges, checks it back
 * in, and lets exceptions propagate.
 */
package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.CloneException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentPromotionService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.validation.TargetService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Named("environmentPromotionService")
public class EnvironmentPromotionServiceImpl extends AbstractService implements
                                                                    EnvironmentPromotionService {
    @Inject
    private EnvironmentValidationService environmentValidationService;
    @Inject
    private EnvironmentRepository environmentRepository;
    @Inject
    private TargetService targetService;

    /**
     * Every exception, including RapidDeployException from validation or authorization, is
     * rewrapped with an "ERROR: " prefix.
     */
    @Override
    public List<Message> createOrUpdateDataDictionaryVariable(String projectName, String serverName,
            String environmentName, String applicationName, String key, String value,
            boolean encrypt) {
        List<Message> msgs = new ArrayList<Message>();
        try {
            Project project = environmentValidationService.validateProject(projectName, true);
            // Loaded directly from the repository rather than through validateEnvironment. Only
            // its environment type name is used, for authorization.
            Environment environment = environmentRepository
                                                            .loadEnvironmentByDisplayNameAndServerName(environmentName,
                                                                                                      serverName,
                                                                                                      false);
            String targetName = ProjectFilesHelper.constructTargetName(serverName, environmentName,
                                                                       applicationName);

            // Authorization runs before the dictionary is loaded or changed, so a refused user
            // leaves it untouched.
            checkCurrentUserAuthorization(Permissions.PROJECT_ENV_PROMOTE,
                                          projectName,
                                          environment.getEnvTypeName());

            DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
            // This list is changed in place by updateProperties and then handed on whole for
            // merging.
            List<EnvironmentProperty> dictionaryProperties = dictionary.getProperties(targetName);
            boolean isUpdate = updateProperties(key, value, encrypt, dictionaryProperties);
            targetService.mergeTargetDataDictionary(targetName, project, dictionaryProperties);

            if (isUpdate) {
                // Encrypted values are shown as asterisks, so the supplied value is not echoed in
                // the message.
                msgs.add(new Message(Severity.INFO,
                                     "createOrUpdateDataDictionaryVariable",
                                     "SUCCESS: The data dictionary variable [" + key +
                                             "] has been updated to [" +
                                             (encrypt ? "********" : value) + "]."));
            } else {
                msgs.add(new Message(Severity.INFO,
                                     "createOrUpdateDataDictionaryVariable",
                                     "SUCCESS: The data dictionary variable [" + key +
                                             "] has been created with value [" +
                                             (encrypt ? "********" : value) + "]."));
            }

            return msgs;
        } catch (Exception e) {
            throw new RapidDeployException("ERROR: " + e.getMessage(), e);
        }
    }

    /**
     * Overwrites the value and password flag of the first property whose key equals key
     * (case-sensitive) and returns true. Otherwise it appends a new property and returns false.
     * With only "db.url" present, setting "db.user" with encrypt true appends a PASSWORD-format
     * entry and returns false.
     */
    private boolean updateProperties(String key, String value, boolean encrypt,
            List<EnvironmentProperty> props) {
        for (EnvironmentProperty environmentProperty : props) {
            if (environmentProperty.getKey().equals(key)) {
                environmentProperty.setValue(value);
                environmentProperty.setPasswordFormat(encrypt);
                return true;
            }
        }

        props.add(new EnvironmentProperty(key, value, encrypt ? EnvironmentProperty.ValueFormat.PASSWORD
                : EnvironmentProperty.ValueFormat.PLAIN_TEXT));
        return false;
    }

    /**
     * Exceptions are not wrapped here. If the dictionary file does not exist after checkout,
     * nothing is merged or checked in and an empty list is returned, although the in-memory
     * property list was already changed.
     */
    @Override
    public List<Message> createOrUpdateDataDictionaryVariableNoSCM(String projectName,
            String serverName, String environmentName, String applicationName, String key,
            String value, boolean encrypt) throws CloneException, Exception {
        List<Message> msgs = new ArrayList<Message>();
        Project project = environmentValidationService.validateProject(projectName, true);
        Environment environment = environmentRepository
                                                        .loadEnvironmentByDisplayNameAndServerName(environmentName,
                                                                                                  serverName,
                                                                                                  false);

        String targetName = ProjectFilesHelper.constructTargetName(serverName, environmentName,
                                                                   applicationName);

        checkCurrentUserAuthorization(Permissions.PROJECT_ENV_PROMOTE,
                                      projectName,
                                      environment.getEnvTypeName());

        DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
        List<EnvironmentProperty> dictionaryProperties = dictionary.getProperties(targetName);
        boolean isUpdate = updateProperties(key, value, encrypt, dictionaryProperties);
        File dictFile = ProjectFilesHelper.getDictionaryFile(project);
        // CmHandlerFactory picks the SCM handler for this project. Both checkout and checkin pass
        // it the same comment string.
        IPluginScm handler = CmHandlerFactory.getCmType(project);

        handler.checkout(dictFile, "via_RapidDeploy");
        if (dictFile.exists()) {
            // Receives the already changed dictionary and property list. Checkin runs only if this
            // merge returns without an exception.
            targetService.mergeTargetDataDictionaryNoSCM(dictionary, targetName,
                                                         dictionaryProperties);
            handler.checkin(dictFile, "via_RapidDeploy");

            if (isUpdate) {
                msgs.add(new Message(Severity.INFO,
                                     "createOrUpdateDataDictionaryVariable",
                                     "SUCCESS: The data dictionary variable [" + key +
                                             "] has been updated to [" +
                                             (encrypt ? "********" : value) + "]."));
            } else {
                msgs.add(new Message(Severity.INFO,
                                     "createOrUpdateDataDictionaryVariable",
                                     "SUCCESS: The data dictionary variable [" + key +
                                             "] has been created with value [" +
                                             (encrypt ? "********" : value) + "]."));
            }
        }

        // Holds exactly one INFO message when the file existed, otherwise none.
        return msgs;

    }
}
