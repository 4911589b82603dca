/*
 * Declares the service contract for deployment packages. It covers fetching packages by request,
 * project, environment, package or version tokens; creating, deleting and updating them; loading
 * environment properties for a package version; and building tree and arc views of versions and
 * dependencies. The type-level setting lets each method join a caller's transaction or run without
 * one, and no Exception marks that transaction for rollback.
 */
package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArcNode;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles the management of {@link DeploymentPackage} instances and
 * creation/deletion of the zipped component {@link DeploymentPackage}.
 *
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = { Exception.class })
public interface DeploymentPackageService extends RapidDeployService {

	public List<DeploymentPackage> fetchDeploymentPackages(DeploymentRequest deploymentRequest);

	public List<Message> fetchDeploymentPackages(String user, String token, String projectNameOrId);

	public List<String> listDeploymentPackageNames(String user, boolean ignoreVersions);

	// Callers must handle the checked PackageNoFoundException declared on this and the other
	// package lookups.
	public DeploymentPackage fetchDeploymentPackage(Project project, String environmentToken,
													String packageNameOrId, String versionNameOrId) throws PackageNoFoundException;

	public DeploymentPackage fetchDeploymentPackage(String projectToken, String packageToken,
			String version) throws PackageNoFoundException;

	public DeploymentPackage fetchLatestDeploymentPackage(String user, String projectToken, String packageToken)
			throws PackageNoFoundException;

	public DeploymentPackage fetchLatestDeploymentPackage(String projectToken,
			String packageToken) throws PackageNoFoundException;

	// A method-level @Transactional takes precedence over the type-level one. This call therefore
	// starts a transaction if none is active and uses Spring's default rollback rules instead of
	// noRollbackFor.
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> createDeploymentPackage(String user, DeploymentPackage deploymentPackage);

	// Same transaction rule as createDeploymentPackage: REQUIRED propagation with default rollback
	// rules.
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> deleteDeploymentPackage(String username,
			DeploymentPackage deploymentPackage);

	// Unlike create and delete, this keeps the type-level SUPPORTS setting, so it runs in a
	// transaction only if the caller already has one.
	public List<Message> updateDeploymentPackageInfo(String username,
			DeploymentPackage deploymentPackage);

	public List<EnvironmentProperty> loadLateProperties(String unitNameOrId,
			String packageName, String versionName) throws PackageNoFoundException;

	public List<EnvironmentProperty> loadLatePropertiesFromLatestPackage(
			String productNameOrId, String unitNameOrId)
			throws PackageNoFoundException;

	// Two overloads, one taking a Project and one a String; both declare plain Exception, so
	// callers cannot narrow what they catch.
	public DeploymentPackage getNewDeploymentPackage(Project project) throws Exception;

	public DeploymentPackage getNewDeploymentPackage(String product) throws Exception;

	public ViewNode buildVersionsTreeView(String filterType, Collection<JobRequest> jobRequests, ViewFilter productFilter);

	public ArcNode[] buildDeployedDependenciesArcView(Collection<JobRequest> jobRequests);

	public ArcNode[] buildExpectedDependenciesArcView();

	public DeploymentPackage createNewDeploymentPackage(String versionName, UserDetail userDetail, RapidDeployLog log, boolean isFileScanEnabled) throws Exception;

    public DeploymentPackage fetchLatestSuccessfulDeployedPackage(String projectTokenOrName, String environmentTokenOrName, boolean loadPackageFiles) throws PackageNoFoundException;

    public DeploymentPackage fetchLatestFormerSuccessfulDeployedPackage(String projectTokenOrName, String environmentTokenOrName, boolean loadPackageFiles) throws PackageNoFoundException;
}
