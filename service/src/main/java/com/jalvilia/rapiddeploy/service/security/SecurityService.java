/*
 * Declares the security service contract: permission checks against a project and environment,
 * license and system information, telemetry consent, administration of roles, project groups and
 * environment types, and backup and restore. Callers pass projects, environments and permissions
 * either as domain objects or by name, and check either an explicit UserDetail or the current
 * user. Read methods run inside whatever transaction the caller has, while the create, update,
 * delete and restore methods require one.
 */
package com.jalvilia.rapiddeploy.service.security;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation=Propagation.SUPPORTS, noRollbackFor=Exception.class)
public interface SecurityService extends RapidDeployService
{
	// Authentication and Authorization
	
	public boolean isCurrentUserAuthorized(Project project, Environment environment, Permission permission);
	
	/**
	 * Same check as the overload above, with the permission given by name instead of as a
	 * Permission object.
	 */
	public boolean isCurrentUserAuthorized(Project project, Environment environment, String permissionName);
	
	/**
	 * Checks an explicit user instead of the current one.
	 */
	public boolean isUserAuthorized(UserDetail currentUser,
			Project project, Environment environment, Permission permission);
	
	/**
	 * Takes the project and environment by name rather than as domain objects.
	 */
	public boolean isCurrentUserAuthorized(String projectName, String environmentName, Permission permission);
	
	public boolean isCurrentUserAuthorized(String projectName, String environmentName, String permissionName);
	
	/**
	 * Permission-only check with no project or environment argument; the next overload takes the
	 * permission by name.
	 */
	public boolean isCurrentUserAuthorized(Permission permission);
	
	public boolean isCurrentUserAuthorized(String permissionName);
	
	public boolean isUserAuthorized(UserDetail currentUser,
			String projectName, String environmentName, Permission permission);
	
	public boolean isUserAuthorized(UserDetail currentUser,
			Project project, Environment environment, String permissionName);
	
	/**
	 * With the three overloads above, covers every pairing of object or name for project,
	 * environment and permission against an explicit user, matching the current-user variants.
	 */
	public boolean isUserAuthorized(UserDetail currentUser,
			String projectName, String environmentName, String permissionName);
	
	/**
	 * Returns the xml-package Security model, the same type that restoreSecurity accepts;
	 * getSecurity does the same for a given user.
	 */
	public Security getCurrentUserSecurity();
	
	public Security getSecurity(UserDetail currentUser);
	
	public UserDetail loadCurrentUser();
	
	/**
	 * checkLicense, destroyLicense and submitLicense all declare throws Exception, so callers must
	 * handle any checked failure.
	 */
	public void checkLicense() throws Exception;
	
	public boolean isCommunityLicense();
	
	public boolean isJalviLiaCloudLicense();
	
	public void destroyLicense() throws Exception;
	
	public void submitLicense(String name, String email, String licenseText) throws Exception;
	
	/**
	 * Both license info methods take a Locale and return EnvironmentProperty entries.
	 */
	public List<EnvironmentProperty> getLicenseContactInfo(Locale locale) throws Exception;
	
	public List<EnvironmentProperty> getLicenseInfo(Locale locale) throws Exception;
	
	public List<EnvironmentProperty> getSystemInfo(Map<String, String> headers, String remoteUser);
	
	/**
	 * Adds a Date parameter named beginOfUser to the overload above.
	 */
	public List<EnvironmentProperty> getSystemInfo(Map<String, String> headers, String remoteUser, Date beginOfUser);

	/**
	 * Both release methods take the request headers map; only hasNewReleaseAvailable also takes a
	 * reference date.
	 */
	public boolean hasNewReleaseAvailable(Map<String, String> headers, Date beginOfTime);

	public Date findReleaseDate(Map<String, String> headers);

	public List<EnvironmentProperty> getRapidDeployProperties();
	
	public File getSystemLogFile();
	
	/**
	 * hasPermission works from a role name, whereas hasRole pairs a user name with a role name.
	 */
	public boolean hasPermission(String roleName, String permissionName);
	
	public boolean hasRole(String userName, String roleName);
	
	/**
	 * The four boolean flags keep the same order in every role lookup below: permissions, security
	 * groups, project groups, env types.
	 */
	public Role loadRole(String roleName, boolean loadPermissions, boolean loadSecurityGroups, 
			boolean loadProjectGroups, boolean loadEnvTypes);
	
	public List<Role> findAllRoles(boolean loadPermissions, boolean loadSecurityGroups, 
			boolean loadProjectGroups, boolean loadEnvTypes);
	
	/**
	 * Takes a single roleEnabled flag and none of the four load flags.
	 */
	public List<String> findAllRoleNames(boolean roleEnabled);
	
	public List<Role> findRolesBySecurityGroup(String ldapGroup, boolean loadPermissions, boolean loadSecurityGroups, 
			boolean loadProjectGroups, boolean loadEnvTypes);
	
	public List<Role> findRolesByProjectGroup(String projectGroup, boolean loadPermissions, boolean loadSecurityGroups, 
			boolean loadProjectGroups, boolean loadEnvTypes);
	
	public List<Role> findRolesByEnvTypep(String envType, boolean loadPermissions, boolean loadSecurityGroups, 
			boolean loadProjectGroups, boolean loadEnvTypes);
	
	public List<Role> findRolesByPermission(String permission, boolean loadPermissions, boolean loadSecurityGroups, 
			boolean loadProjectGroups, boolean loadEnvTypes);
	
	public List<Permission> findAllPermissions();
	
	public List<ProjectGroup> findAllProjectGroups(boolean loadProjects);
	
	public List<EnvType> findAllEnvTypes(boolean loadDetails);
	
	public List<EnvType> findEnvTypesByDeploymentApprovalGroup(String approvalGroup, boolean loadDetails);
	
	public List<EnvType> findEnvTypesByConfigurationApprovalGroup(String approvalGroup, boolean loadDetails);
	
	/**
	 * REQUIRED starts a new transaction when none is active and joins the caller's otherwise, so
	 * each mutation below runs in one.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> createRole(String roleName, boolean roleEnabled, String roleDescription,
			List<String> rolePermissions, List<String> roleProjectGroups, List<String> roleEnvTypes,
			List<String> roleSecurityGroups);
	
	/**
	 * Unlike createRole, roleEnabled is a Boolean here, so a caller may pass null.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> updateRole(String roleName, Boolean roleEnabled, String roleDescription,
			List<String> rolePermissions, List<String> roleProjectGroups, List<String> roleEnvTypes,
			List<String> roleSecurityGroups);
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> deleteRole(String roleName);
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> createProjectGroup(String groupName, List<String> projectNames, List<String> userNames);
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> updateProjectGroup(String groupName, List<String> projectNames, List<String> userNames);
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> deleteProjectGroup(String groupName);

	/**
	 * Create and update take the same parameters; the order is passed as a list of integers.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> createEnvType(String envTypeName, boolean envTypeEnabled, List<Integer> envTypeOrder,
			List<String> envTypePermissions, List<String> deployGroups, List<String> configGroups);

	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> updateEnvType(String envTypeName, boolean envTypeEnabled, List<Integer> envTypeOrder,
			List<String> envTypePermissions, List<String> deployGroups, List<String> configGroups);
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> deleteEnvType(String envTypeName);

	/**
	 * Plain reads with no method-level override, so they run under SUPPORTS.
	 */
	public EnvType loadEnvType(String envTypeName, boolean loadDetails);
	
	public ProjectGroup loadProjGroup(String groupName, boolean loadProjects);
	
	/**
	 * Both membership changes take the group name plus a list of project names.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> addProjectsToProjectGroup(String groupName, List<String> projectNames);
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> removeProjectsFromProjectGroup(String groupName, List<String> projectNames);
	
	/**
	 * Has no transactional override, so it runs under the interface's SUPPORTS setting.
	 */
	public void reloadCurrentUserSecurity();
	
	public List<Object> getLicenseShortInfo() throws Exception;
	
	public List<Object> getLicenseExpirationInfo() throws Exception;
	
	/**
	 * The pending and rejected checks take the request headers, while isTelemetryAccepted takes
	 * none.
	 */
	public boolean isTelemetryPending(Map<String, String> headers);
	
	public boolean isTelemetryAccepted();
	
	public boolean isTelemetryRejected(Map<String, String> headers);
	
	/**
	 * acceptTelemetry, rejectTelemetry and pushTelemetryData all declare throws Exception.
	 */
	public void acceptTelemetry() throws Exception;
	
	public void rejectTelemetry(Map<String, String> headers) throws Exception;
	
	public void pushTelemetryData() throws Exception;

	public List<Message> doBackup(UserDetail currentUser, String remoteHost) throws RapidDeployException;
	
	@Transactional(propagation = Propagation.REQUIRED)
	public List<Message> doRestore(UserDetail currentUser, String remoteHost) throws RapidDeployException;

	/**
	 * Takes a Security object and a RapidDeployLog, declares no checked exception and keeps the
	 * interface's SUPPORTS setting.
	 */
	public void restoreSecurity(Security security, RapidDeployLog pushInfoLog);
}
