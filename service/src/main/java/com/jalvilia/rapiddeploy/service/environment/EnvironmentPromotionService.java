/*
 * Declares the transactional operations that create or update a single data dictionary variable
 * for one deployment target, which is named by project, server, installation and application. At
 * interface level, calls join a caller's transaction without starting one, and no exception marks
 * it for rollback. Both methods override this and require a transaction.
 */
package com.jalvilia.rapiddeploy.service.environment;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.exceptions.CloneException;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Interface supporting the promotion of application resources between
 * environments.
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface EnvironmentPromotionService extends RapidDeployService {

    /**
     * Returns INFO messages that say whether the key was created or updated.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> createOrUpdateDataDictionaryVariable(String projectName, String serverName,
            String environmentName, String applicationName, String key, String value, boolean encrypt);

    /**
     * Does the same change, but writes the dictionary file through the project's SCM handler. Its
     * checked exceptions reach the caller.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> createOrUpdateDataDictionaryVariableNoSCM(String projectName, String serverName,
            String environmentName, String applicationName, String key, String value, boolean encrypt)
            throws CloneException, Exception;
}
