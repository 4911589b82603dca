/*
 * Contract for editing per-target values in a project's data dictionary, promoting selected
 * properties and resources to targets, and building the deployment tree view. Under the
 * interface-level setting, methods join a transaction when one exists and run without one
 * otherwise, and no Exception type causes a rollback.
 */
package com.jalvilia.rapiddeploy.service.validation;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = { Exception.class })
public interface TargetService extends RapidDeployService {

	// Method-level settings replace the interface-level ones, so a transaction is started here if
	// none exists and the noRollbackFor setting does not apply.
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> promoteChanges(PromoteEnvironmentConfig pect) throws RapidDeployException;

	// The variants taking a project wrap the change in SCM start and complete calls; the NoSCM
	// variants edit and write the dictionary they are given.
	void saveTargetDataDictionary(String targetName, Project project, List<EnvironmentProperty> newProperties) throws Exception;

	void saveTargetDataDictionaryNoSCM(DataDictionary dd, String targetName, List<EnvironmentProperty> newProperties);

	void mergeTargetDataDictionary(String targetName, Project project, List<EnvironmentProperty> newProperties) throws Exception;

	void mergeTargetDataDictionaryNoSCM(DataDictionary dd, String targetName, List<EnvironmentProperty> newProperties);

	ViewNode buildTargetsTreeView(String name, Collection<JobRequest> jobRequests, ViewFilter filter);

}
