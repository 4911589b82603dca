/*
 * Gives deployment services shared login, license, authorization and auditing behaviour, with
 * collaborators fetched by bean name from AppContext on each call. Login checks the license node
 * limit, authenticates through Spring Security and stores the result in SecurityContextHolder.
 * Later calls read the current user from that holder through loadCurrentUser. The UserDetail
 * principal doubles as a per-user cache: checkLicense stores the active node count on it, and
 * getSecurity stores the loaded Security model, which isAuthorized then walks for every group
 * role. reloadCurrentUserSecurity replaces the cached groups and Security, so authorization checks
 * made afterwards see repository changes.
 */
package com.jalvilia.rapiddeploy.service;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.AllowedNodesLicenseException;
import com.jalvilia.rapiddeploy.exceptions.LicenseException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.license.LicenseManager;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.event.EventRecordRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public abstract class AbstractService implements RapidDeployService {

    /**
     * Shared by every subclass; used for debug traces of authorization decisions and for failures
     * swallowed by canAddNewNodes and auditEvent.
     */
    private static final Log log = LogFactory.getLog(AbstractService.class);

    /**
     * Order matters: the license is checked before credentials, so a node-limit breach blocks any
     * login. The authentication is stored in the context before the enabled check because
     * loadCurrentUser reads the principal from there.
     */
    protected void login(String userName, String password) throws AuthenticationException {
        try {
            // Runs before authentication, so loadCurrentUser here yields whatever principal is
            // already in the context, or the default user detail when there is none.
            checkLicense();
        } catch (AllowedNodesLicenseException | LicenseException e) {
            // Known license failures keep their own message; any other failure is reported with a
            // generic text, and in both cases the cause is chained.
            throw new AuthenticationServiceException(((RapidDeployBusinessException) e).getMessage(), e);
        } catch (Exception e) {
            throw new AuthenticationServiceException("Invalid License.", e);
        }

        // check username and password
        Authentication request = new UsernamePasswordAuthenticationToken(userName, password);
        // A failed credential check throws an AuthenticationException from the manager, which
        // leaves this method before the context is touched.
        Authentication result = getAuthenticationManager().authenticate(request);
        SecurityContextHolder.getContext().setAuthentication(result);

        // check if user is enabled
        if (!loadCurrentUser().isEnabled()) {
            // Thrown after the authentication has already been placed in the context.
            throw new UsernameNotFoundException(
                    "The user with the username: " + userName + " has had their account disabled.");
        }
    }

    protected void logout() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Concatenates all the Messages in the supplied List of Messages returning a delimited String containing output for
     * each Message.
     * 
     * @param msgs List of Messages to process
     * @return Delimited String of Message-ToString results
     */
    protected String convertMessagesToString(List<Message> msgs) {
        // A null or empty list yields an empty string; otherwise every message is followed by a
        // newline, so messages A and B give "A\nB\n".
        StringBuffer buf = new StringBuffer();
        if (msgs != null) {
            if (!msgs.isEmpty()) {
                for (Message message : msgs) {
                    buf.append(message.toString()).append("\n");
                }
            }
        }
        return buf.toString();
    }

    /**
     * Returns the principal only when it is a UserDetail; an absent authentication or any other
     * principal type falls through to a default user detail built with false.
     */
    protected UserDetail loadCurrentUser() {
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            Object principle = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            if (principle instanceof UserDetail) {
                return (UserDetail) principle;
            }
        }
        return UserDetail.createDefaultUserDetail(false);
    }
    
    /**
     * Compares the string form of the license LimitCode with a fixed code; this relies on the
     * license result containing a LimitCode entry, since toString is called on it directly.
     */
    protected boolean isCommunityLicense() throws Exception{
    	String communityCode = "000000";
    	return getLimitCode().toString().equals(communityCode);
    }
    
    protected boolean isJalviLiaCloudLicense() throws Exception{
    	String jalviliaCloudCode = "010101";
    	return getLimitCode().toString().equals(jalviliaCloudCode);
    }

    /**
     * A null AllowedNodes means no limit is enforced. The active node count is fetched once and
     * then reused from the user, so with allowed "5" an active count of 5 passes and 6 throws
     * AllowedNodesLicenseException(5, 6). NumberUtils.toInt turns an unparsable limit into 0.
     */
    protected void checkLicense() throws Exception {
        Object allowedNodesObj = getAllowedNodes();
        UserDetail user = loadCurrentUser();
        // the active node count is computed only once per user
        if (user.getActiveNodes() == null) {
            user.setActiveNodes(getServerRepository().countAllActiveNodes());
        }
        if(allowedNodesObj != null){
            int allowedNodes = NumberUtils.toInt(allowedNodesObj.toString());
            if (user.getActiveNodes() > allowedNodes) {
                throw new AllowedNodesLicenseException(allowedNodes, user.getActiveNodes());
            }        	
        }
    }

    protected Object getLimitCode() throws Exception {
        // Every call runs the license check again, and the result is cast unchecked to a map of
        // license attributes.
        Map<Object, Object> result = (Map<Object, Object>) LicenseManager.getInstance().check();
        return result.get("LimitCode");
    }

    protected Object getAllowedNodes() throws Exception {
        Map<Object, Object> result = (Map<Object, Object>) LicenseManager.getInstance().check();
        return result.get("AllowedNodes");
    }

    /**
     * Unlike checkLicense, this counts active nodes fresh and adds the new server's hostnames.
     * With allowed 10 and 8 active, two hostnames give 10 <= 10 and the method returns true, while
     * three give false. No limit returns true, and any exception is logged as fatal and answered
     * with false.
     */
    protected boolean canAddNewNodes(Server newServer) {
        try {
            Object allowedNodesObj = getAllowedNodes();
            if (allowedNodesObj == null) {
                return true;
            }
            int allowedNodes = NumberUtils.toInt(allowedNodesObj.toString());
            int activeNodes = getServerRepository().countAllActiveNodes();
            return (newServer.getHostnames().size() + activeNodes) <= allowedNodes;
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Stops at the first error message; the list must not be null, because the enhanced for loop
     * dereferences it.
     */
    protected boolean hasAnyErrorMessage(List<Message> msgs) {
        for (Message message : msgs) {
            if (message.isError()) {
                return true;
            }
        }
        return false;
    }

    protected Security getCurrentUserSecurity() {
        return getSecurity(loadCurrentUser());
    }

    /**
     * A user's Security is loaded once and then kept on that user; a null user gets a fresh load
     * each time with nothing cached.
     */
    protected Security getSecurity(UserDetail user) {
        if (user != null) {
            if (user.getSecurity() == null) {
                user.setSecurity(getSecurityRepository().loadSecurity());
            }
            return user.getSecurity();
        }
        return getSecurityRepository().loadSecurity();
    }

    /**
     * Performs the check without project or environment-type scope; a null user is reported as
     * anonymousUser in the exception text.
     */
    protected void checkUserAuthorization(UserDetail userDetail, Permission permission) {
        if (!isUserAuthorized(userDetail, permission)) {
            if (userDetail == null) {
                throw new UnauthorizedUserException("User [anonymousUser] is not authorized for Permission ["
                        + permission.getName() + "(" + permission.getCategory().getName() + ")]");
            } else {
                throw new UnauthorizedUserException("User [" + userDetail.getUsername()
                        + "] is not authorized for Permission [" + permission.getName() + "("
                        + permission.getCategory().getName() + ")]");
            }
        }
    }

    /**
     * The project and environment-type parts are added to the message only when those names are
     * non-null, even though the authorization check treats blank names as absent.
     */
    protected void checkUserAuthorization(UserDetail userDetail, Permission permission, String projectName,
            String envTypeName) {
        if (!isUserAuthorized(userDetail, projectName, envTypeName, permission)) {
            StringBuilder sb = new StringBuilder();
            sb.append("User [" + (userDetail != null ? userDetail.getUsername() : "anonymousUser")
                    + "] is not authorized for [" + permission.getName() + "("
                    + permission.getCategory().getName() + ")]");
            if (projectName != null) {
                sb.append(" Project: [" + projectName + "]");
            }
            if (envTypeName != null) {
                sb.append(" EnvType: [" + envTypeName + "]");
            }
            throw new UnauthorizedUserException(sb.toString());
        }
    }

    /**
     * Scope-free variant for the logged-in user; the null branch is taken only if loadCurrentUser
     * yields null.
     */
    protected void checkCurrentUserAuthorization(Permission permission) {
        if (!isCurrentUserAuthorized(permission)) {
            UserDetail user = loadCurrentUser();
            if (user == null) {
                throw new UnauthorizedUserException("User [anonymousUser] is not authorized for Permission ["
                        + permission.getName() + "(" + permission.getCategory().getName() + ")]");
            } else {
                throw new UnauthorizedUserException("User [" + user.getUsername() + "] is not authorized for Permission ["
                        + permission.getName() + "(" + permission.getCategory().getName() + ")]");
            }
        }
    }

    /**
     * Unlike the variant above, this one has no null guard and calls getUsername on the loaded
     * user directly.
     */
    protected void checkCurrentUserAuthorization(Permission permission, String projectName, String envTypeName) {
        if (!isCurrentUserAuthorized(projectName, envTypeName, permission)) {
            StringBuilder sb = new StringBuilder();
            UserDetail user = loadCurrentUser();
            sb.append(
                    "User [" + user.getUsername() + "] is not authorized for [" + permission.getName() + "("
                            + permission.getCategory().getName() + ")]");
            if (projectName != null) {
                sb.append(" Project: [" + projectName + "]");
            }
            if (envTypeName != null) {
                sb.append(" EnvType: [" + envTypeName + "]");
            }
            throw new UnauthorizedUserException(sb.toString());
        }
    }

    /**
     * These four wrappers only resolve the user and pass the permission id to isAuthorized; the
     * unscoped ones send null project and environment-type names.
     */
    protected boolean isCurrentUserAuthorized(Permission permission) {
        return isAuthorized(loadCurrentUser(), null, null, permission.getId());
    }

    protected boolean isUserAuthorized(UserDetail userDetail, String projectName, String envTypeName, Permission permission){
        return isAuthorized(userDetail, projectName, envTypeName, permission.getId());
    }

    protected boolean isUserAuthorized(UserDetail userDetail, Permission permission) {
        return isAuthorized(userDetail, null, null, permission.getId());
    }

    protected boolean isCurrentUserAuthorized(String projectName, String envTypeName, Permission permission) {
        return isAuthorized(loadCurrentUser(), projectName, envTypeName, permission.getId());
    }

    /**
     * A null user or a blank permissionId is always denied, and the configured super user is
     * always granted. Otherwise each role of each group is tried in turn. A role whose Security
     * entry holds the permission either grants outright when global, or must pass both the project
     * check and the environment-type check. A role that fails keeps the search going; denial is
     * returned only after every role is exhausted.
     */
    protected boolean isAuthorized(UserDetail user, String projectName, String envTypeName, String permissionId) {
        if (log.isDebugEnabled()) {
            log.debug("checkPermission");
        }
        if (user != null) {
            if (isSuperUser(user.getUsername())) {
                if (log.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder("SUPER USER GRANTED");
                    sb.append(": ").append("User: ").append((user != null ? user.getUsername() : "null"));
                    sb.append(", ").append("Proj: ").append(projectName);
                    sb.append(", ").append("EnvType: ").append(envTypeName);
                    sb.append(", ").append("Permission: ").append(permissionId);
                    log.debug(sb.toString());
                }
                return true;
            }
            if (StringUtils.isNotBlank(permissionId)) {
                for (Group group : user.getGroups()) {
                    for (GroupRole groupRole : group.getRoles()) {
                        // Called for each role, but after the first call it returns the Security
                        // cached on the user.
                        Security security = getSecurity(user);
                        Permission permission = security.getPermission(groupRole.getRoleName(), permissionId);
                        if (permission != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("Permission [" + permissionId + "] matches on Group [" + group.getName()
                                        + "] and Role [" + groupRole.getRoleName() + "].");
                            }
                            // Passes false, followed by flags saying whether an environment-type
                            // name and a project name were supplied.
                            Role role = getSecurityRepository().loadRole(
                                    security, groupRole.getRoleName(), false, 
                                    StringUtils.isNotBlank(envTypeName),
                                    StringUtils.isNotBlank(projectName));
                            if (role.isGlobal()) {
                                if (log.isDebugEnabled()) {
                                    StringBuilder sb = new StringBuilder(
                                            "ROLE (Global) [" + role.getName() + "] GRANTED");
                                    sb.append(": ").append("User: ").append((user != null ? user.getUsername() : "null"));
                                    sb.append(", ").append("Proj: ").append(projectName);
                                    sb.append(", ").append("EnvType: ").append(envTypeName);
                                    sb.append(", ").append("Permission: ").append(permissionId);
                                    log.debug(sb.toString());
                                }
                                return true;
                            } else if (checkProjectGroup(role, permission, projectName)) {
                                if (checkEnvType(role, permission, envTypeName)) {
                                    if (log.isDebugEnabled()) {
                                        StringBuilder sb = new StringBuilder("ROLE [" + role.getName() + "] GRANTED");
                                        sb.append(": ").append("User: ").append((user != null ? user.getUsername() : "null"));
                                        sb.append(", ").append("Proj: ").append(projectName);
                                        sb.append(", ").append("EnvType: ").append(envTypeName);
                                        sb.append(", ").append("Permission: ").append(permissionId);
                                        log.debug(sb.toString());
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("DENIED");
            sb.append(": ").append("User: ").append((user != null ? user.getUsername() : "null"));
            sb.append(", ").append("Proj: ").append(projectName);
            sb.append(", ").append("EnvType: ").append(envTypeName);
            sb.append(", ").append("Permission: ").append(permissionId);
            log.debug(sb.toString());
        }
        return false;
    }

    /**
     * Applies only when the permission asks for a project check; otherwise it passes. A blank
     * project name then fails, and a name passes only on an exact, case-sensitive match in any of
     * the role's project groups, so "web" matches a group listing "web" but not "Web".
     */
    private boolean checkProjectGroup(Role role, Permission permission, String projectName) {
        if (permission.isCheckProject()) {
            if (StringUtils.isNotBlank(projectName)) {
                for (ProjectGroup projectGroup : role.getProjectGroups()) {
                    for (String project : projectGroup.getProjects()) {
                        if (project.equals(projectName)) {
                            if (log.isDebugEnabled()) {
                                log.debug("Project [" + project + "] matches on Group [" + projectGroup.getName() + "].");
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Mirrors checkProjectGroup for environment types: it passes unless the permission asks for a
     * type check, in which case the name must be non-blank and equal one of the role's environment
     * types.
     */
    private boolean checkEnvType(Role role, Permission permission, String envTypeName) {
        if (permission.isCheckType()) {
            if (StringUtils.isNotBlank(envTypeName)) {
                for (EnvType envType : role.getEnvTypes()) {
                    if (envType.getName().equals(envTypeName)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Environment [" + envTypeName + "] matches.");
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A null name is never the super user; otherwise it must equal the configured super user name
     * exactly.
     */
    protected boolean isSuperUser(String userName) {
        return ((userName != null) && (getGlobalConfig().getSuperUserName().equals(userName)));
    }

    /**
     * Replaces the groups and Security cached on the current user so later checks use fresh data;
     * the cached active node count is left untouched.
     */
    protected void reloadCurrentUserSecurity() {
        UserDetail user = loadCurrentUser();
        user.setGroups(
                new HashSet<>(getGroupRepository().findGroupsByUserName(user.getUsername(), Boolean.TRUE, Boolean.FALSE)));
        user.setSecurity(getSecurityRepository().loadSecurity());
    }

    /**
     * Beans are looked up by name on every call rather than held in fields.
     */
    protected AuthenticationManager getAuthenticationManager() {
        return AppContext.get().getBean("authenticationManager", AuthenticationManager.class);
    }

    protected GlobalConfig getGlobalConfig() {
        return AppContext.get().getBean("globalConfig", GlobalConfig.class);
    }

    private ServerRepository getServerRepository() {
        return AppContext.get().getBean("serverRepository", ServerRepository.class);
    }

    private SecurityRepository getSecurityRepository() {
        return AppContext.get().getBean("securityRepository", SecurityRepository.class);
    }

    private EnvironmentRepository getEnvironmentRepository() {
        return AppContext.get().getBean("environmentRepository", EnvironmentRepository.class);
    }

    private EventRecordRepository getEventRecordRepository() {
        return AppContext.get().getBean("eventRecordRepository", EventRecordRepository.class);
    }

    private GroupRepository getGroupRepository() {
        return AppContext.get().getBean("groupRepository", GroupRepository.class);
    }

    /**
     * An environment that matches no row maps to the default environment type's name instead of
     * throwing.
     */
    protected String getEnvTypeName(String environmentName, String serverName) {
        try {
            return getEnvironmentRepository().loadEnvironmentByDisplayNameAndServerName(environmentName, serverName).getEnvTypeName();
        } catch (EmptyResultDataAccessException e) {
            return EnvType.DEFAULT.getName();
        }
    }

    /**
     * Either an unknown environment name or an unknown environment type ends in EnvType.DEFAULT.
     */
    protected EnvType getEnvType(String environmentName, String serverName) {
        try {
            return getSecurityRepository().loadEnvType(getCurrentUserSecurity(), getEnvTypeName(environmentName, serverName));
        } catch (EmptyResultDataAccessException e) {
            return EnvType.DEFAULT;
        }

    }

    /**
     * An audit failure never propagates: it is logged, and when a message list is given a warning
     * carrying the exception text is appended to it.
     */
    protected void auditEvent(Object o, EventRecord.Type type, EventRecord.Status status, List<Message> msgs) {
        try {
            getEventRecordRepository().insertEventRecord(o, type, status);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (msgs != null) {
                msgs.add(new Message(Severity.WARNING, "Audit Event Record", "WARN: " + e.getMessage()));
            }
        }
    }
}
