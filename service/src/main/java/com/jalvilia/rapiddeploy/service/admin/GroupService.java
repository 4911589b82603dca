package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlGroup;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * API to handle {@link Group} data
 *
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = {Exception.class})
public interface GroupService extends RapidDeployService, LazyModelService<Group> {
    /**
     * Create Group
     * @param group The actual group object
     * @param pipelineGroupNames The deployment groups
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> createGroup(Group group, List<String> pipelineGroupNames, List<String> roleNames, List<String> userNames, List<String> environmentTypeNames);
    /**
     * Create Group
     *
     * @param name
     * @param description
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> createGroup(String name, String description, boolean enabled,
                              List<String> pipelineGroupIds, List<String> roleNames, List<String> userNames, List<String> environmentTypeNames);

    /**
     * Delete Group and detach Roles
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> deleteGroup(String name);

    /**
     * Update Group
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> updateGroup(Group group, List<String> pipelineGroupNames, List<String> roleNames, List<String> userNames, List<String> environmentTypeNames);

    /**
     * Update Group
     * @param name The name of the group
     * @param description The description of the group
     * @param enabled Identifies the group as enabled or disabled.
     * @param pipelineGroupIds Identifies the matching pipeline groups
     * @param roleNames Identifies the matching security roles
     * @param userNames A list of user names to associate with the group
     * @param environmentTypeNames A list of environment type names to associate with the groups
     * @return The messages from the methods.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> updateGroup(String name, String description, boolean enabled,
                              List<String> pipelineGroupIds, List<String> roleNames, List<String> userNames, List<String> environmentTypeNames);

    /**
     * Load Group details and object tree.
     */
    Group loadGroupByName(String name, boolean eager);

    /**
     * Search for a group by name
     * @param name Matching Name of the group in the SecurityContext
     * @return XML String
     */
    String loadGroupByNameAsXML(String name);

    /**
     * List Groups by group name
     *
     * @return List
     */
    List<String> listGroups();

    /**
     * Attaches {@link SecurityRole} objects to a current {@link Group}
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> addRolesToGroup(String name, List<String> models);

    /**
     * Detach {@link SecurityRole} objects to a current {@link Group}
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> removeRolesFromGroup(String name, List<String> username);

    /**
     * Add {@link User} objects to a current {@link Group}
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> addUsersToGroup(String name, List<String> models);

    /**
     * Remove {@link User} objects from a current {@link Group}
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> removeUsersFromGroup(String name, List<String> models);

    /**
     * Find the groups of a user.
     * @param username required Used to filter groups
     * @param requiredLevel optional (defaults to false)
     * @param usersOnly Indicates whether only processing the group of users (true) or if more groups (false)
     * @return The groups of the user
     */
    List<Group> getGroupsByUserName(String username, boolean requiredLevel, boolean usersOnly);

    /**
     * Load Group details
     *
     * @return List
     */
    List<Group> findAll();

    /**
     * Return a list of deployment approval groups!  Optionally, scoped to the {@link EnvType}
     * @param type
     */
    List<Group> loadDeploymentApprovalGroups(EnvType type);

    /**
     * Return a list of configuration approval groups!  Optionally, scoped to the {@link EnvType}
     * @param type
     */
    List<Group> loadConfigurationApprovalGroups(EnvType type);

    // No transactional override, so this lookup by role name runs under the interface's SUPPORTS
    // setting.
    List<Group> findAllByRoleName(String roleName);

    // REQUIRED replaces the interface-level noRollbackFor, so a RuntimeException rolls the restore
    // back. It returns nothing, so the outcome is reported only through the RapidDeployLog.
    @Transactional(propagation = Propagation.REQUIRED)
    void restoreGroup(XmlGroup item, RapidDeployLog rapidDeployLog);
}
