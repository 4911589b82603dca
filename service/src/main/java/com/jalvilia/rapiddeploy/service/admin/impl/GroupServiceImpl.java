/*
 * Manages security groups: creating, updating and deleting them, changing their roles and users,
 * exporting one as XML, and restoring one from an XmlGroup. Each public mutating method checks a
 * permission for the current user, loads or builds a Group, rebuilds its role and user sets from
 * name lists, persists it, then updates the environment types' approval-group lists through
 * updateEnvTypes and refreshes the current user's security. Known failures, such as a duplicate or
 * missing name, come back as ERROR messages in the returned list rather than as exceptions. The
 * add and remove helpers for roles and users work out the complete new name lists from the stored
 * group and pass them to updateGroup.
 */
package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlGroup;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRoleRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;

@Named("groupService")
public class GroupServiceImpl extends AbstractLazyModelService<Group> implements GroupService {

	@Inject
	private GroupRepository groupRepository;
	@Inject
	private GroupRoleRepository groupRoleRepository;
	@Inject
	private UserDetailRepository userDetailRepository;
	@Inject
	private ApprovalRepository approvalRepository;
	/**
	 * Reads and saves the EnvType records whose deployment and configuration approval-group name
	 * lists updateEnvTypes edits.
	 */
	@Inject
	private SecurityRepository securityRepository;

	/**
	 * The delegate takes users before roles, so the two lists swap places in this call.
	 */
	@Override
	public List<Message> createGroup(Group group, List<String> enabledRoles, List<String> enabledUsers, List<String> enabledDeploymentApprovalEnvTypes, List<String> enabledConfigurationApprovalEnvTypes) {
		return createGroup(group.getName(), group.getDescription(), group.isEnabled(), enabledUsers, enabledRoles, enabledDeploymentApprovalEnvTypes, enabledConfigurationApprovalEnvTypes);
	}

	@Override
	public List<Message> createGroup(String name, String description, boolean enabled, List<String> enabledUsers, List<String> enabledRoles, List<String> enabledDeploymentApprovalEnvTypes, List<String> enabledConfigurationApprovalEnvTypes) {
		checkCurrentUserAuthorization(Permissions.SECURITY_GROUP_ADD);

		List<Message> msgs = new ArrayList<>();
		try {
			// New groups made here always get source type RD; restored groups take theirs from the
			// XML instead.
			Group newGroup = new Group(name, description, enabled, SourceType.RD, null, null);
			// Roles and users are set on the new entity before insertGroup so they are stored with
			// it; a null list leaves that set as the constructor left it.
			addGroupRoles(newGroup, enabledRoles);
			updateGroupUsers(newGroup, enabledUsers);
			// A name already in use surfaces as UniqueNameException and becomes the ERROR message
			// in the catch below, so no env types are changed.
			groupRepository.insertGroup(newGroup);
			// Runs after the insert so the group name exists; null lists leave every environment
			// type untouched.
			msgs.addAll(updateEnvTypes(newGroup, enabledDeploymentApprovalEnvTypes, enabledConfigurationApprovalEnvTypes));
			super.reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Create Group", "SUCCESS: The group: " + name + " has been created."));

		} catch (UniqueNameException e) {
			msgs.add(new Message(Severity.ERROR, "Create Group", "ERROR: The group: " + name + " already exists."));
		}
		return msgs;
	}

	@Override
	public List<Message> deleteGroup(String groupNameToDelete) {
		checkCurrentUserAuthorization(Permissions.SECURITY_GROUP_DELETE);

		List<Message> msgs = new ArrayList<>();
		try {
			// Any pending deployment, configuration or pipeline approval tied to this group name
			// stops the deletion, and nothing is changed.
			if (CollectionUtils.isNotEmpty(approvalRepository.findPendingApprovalsBySecurityGroupName(groupNameToDelete, new ApprovalType[] { ApprovalType.deployment, ApprovalType.configuration, ApprovalType.pipeline }))) {
				msgs.add(new Message(Severity.ERROR, "Delete Group", "Operation can not be done due to the group [" + groupNameToDelete + "] has pending approval decisions."));
				return msgs;
			}
			
			// Project links are removed by name before the group is loaded, so this step runs even
			// if the load below then finds no such group.
			groupRepository.deleteProjectGroups(groupNameToDelete);

			// Users are not fetched because the group is only being deleted; a missing name throws
			// EmptyResultDataAccessException, handled below.
			Group groupToDelete = groupRepository.loadGroupByName(groupNameToDelete, false);
			groupRepository.delete(groupToDelete);
			// Empty lists, not null, make updateEnvTypes remove this group's name from every
			// deployment and configuration approval list that holds it.
			msgs.addAll(updateEnvTypes(groupToDelete, new ArrayList<>(), new ArrayList<>()));
			super.reloadCurrentUserSecurity();
			msgs.add(new Message(Severity.INFO, "Delete Group", "SUCCESS: The group: " + groupNameToDelete + " has been deleted."));
		} catch (org.springframework.dao.EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Delete Group", "The group: " + groupNameToDelete + " does not exist."));
		}
		return msgs;
	}

	@Override
	public List<Message> updateGroup(Group group, List<String> enabledRoles, List<String> enabledUsers, List<String> enabledDeploymentApprovalEnvTypes, List<String> enabledConfigurationApprovalEnvTypes) {
		return updateGroup(group.getName(), group.getDescription(), group.isEnabled(), enabledUsers, enabledRoles, enabledDeploymentApprovalEnvTypes, enabledConfigurationApprovalEnvTypes);
	}

	@Override
	public List<Message> updateGroup(String name, String description, boolean enabled, List<String> enabledUsers, List<String> enabledRoles, List<String> enabledDeploymentApprovalEnvTypes, List<String> enabledConfigurationApprovalEnvTypes) {
		checkCurrentUserAuthorization(Permissions.SECURITY_GROUP_EDIT);

		List<Message> msgs = new ArrayList<>();
		try {
			Group group = groupRepository.loadGroupByName(name, true);
			group.setDescription(description);
			group.setEnabled(enabled);
			// A null list keeps the current users, while an empty list removes them all.
			updateGroupUsers(group, enabledUsers);
			groupRoleRepository.updateRoles(group, enabledRoles);
			groupRepository.save(group);
			// The role and user helpers pass null for both lists here, which skips env type
			// changes entirely.
			msgs.addAll(updateEnvTypes(group, enabledDeploymentApprovalEnvTypes, enabledConfigurationApprovalEnvTypes));
			super.reloadCurrentUserSecurity();

			msgs.add(new Message(Severity.INFO, "Update Group", "SUCCESS: The group: " + name + " has been updated with the following:\n"
					+ "Roles [" + StringUtils.join(enabledRoles, ", ") + "]\n"
					+ "Users [" + StringUtils.join(enabledUsers, ", ") + "]."));

		} catch (org.springframework.dao.EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Update Group", "ERROR: The group: " + name + " does not exist."));
		}

		return msgs;
	}

	@Override
	public Group loadGroupByName(String groupName, boolean fetchUsers) {
		return groupRepository.loadGroupByName(groupName, fetchUsers);
	}

	/**
	 * Replaces the group's whole role set with one GroupRole per trimmed name, keyed by the
	 * group's name; a null list changes nothing.
	 */
	private void addGroupRoles(Group group, List<String> enabledRoles) {
		if (enabledRoles != null) {
			Set<GroupRole> roles = new HashSet<>();
			for (String enabledRole : enabledRoles) {
				roles.add(new GroupRole(group.getName(), enabledRole.trim()));
			}
			group.setRoles(roles);
		}
	}

	/**
	 * Replaces the group's users with one loaded UserDetail per trimmed username; an empty list
	 * clears the set, and null leaves it as is.
	 */
	private void updateGroupUsers(Group group, List<String> enabledUsers) {
		if (enabledUsers != null) {
			Set<UserDetail> users = new HashSet<>();
			for (String enabledUser : enabledUsers) {
				users.add(userDetailRepository.loadUserDetailByUsername(enabledUser.trim(), true));
			}
			group.setUsers(users);
		}

	}

	@Override
	public List<String> listGroups() {
		return (groupRepository.findAllGroups());
	}

	@Override
	public List<Message> addRolesToGroup(String groupName, List<String> rolesToAdd) {
		return updateRoles(groupName, rolesToAdd, true);
	}

	@Override
	public List<Message> removeRolesFromGroup(String groupName, List<String> rolesToRemove) {
		return updateRoles(groupName, rolesToRemove, false);
	}

	/**
	 * Example: a group with roles A and B and a remove call for [B] gives enabledRoles [A], while
	 * the user list is rebuilt unchanged from the stored group.
	 */
	private List<Message> updateRoles(String groupName, List<String> roles, boolean isAdd) {
		checkCurrentUserAuthorization(Permissions.SECURITY_GROUP_EDIT);

		List<Message> msgs = new ArrayList<>();
		Group group = loadGroupByName(groupName, true);
		List<String> enabledRoles = getGroupRoleNames(roles, group, isAdd);
		List<String> enabledUsers = getUserNames(null, group, true);
		// Nulls for the env type lists keep approval settings as they are; updateGroup also
		// repeats the edit-permission check.
		msgs.addAll(updateGroup(group, enabledRoles, enabledUsers, null, null));

		// The extra success message is added only when updateGroup reported no error.
		if (!hasAnyErrorMessage(msgs)) {
			if (isAdd) {
				msgs.add(new Message(Severity.INFO, "Add Roles To Group", "SUCCESS: The group: " + group.getName() + " has been updated, by adding the following roles [" + StringUtils.join(roles, ", ") + "]."));
			} else {
				msgs.add(new Message(Severity.INFO, "Remove Roles From Group", "SUCCESS: The group: " + group.getName() + " has been updated, by removing with the following roles [" + StringUtils.join(roles, ", ") + "]."));
			}
		}
		return msgs;
	}

	@Override
	public List<Message> addUsersToGroup(String groupName, List<String> usersToAdd) {
		return updateUsers(groupName, usersToAdd, true);
	}

	@Override
	public List<Message> removeUsersFromGroup(String groupName, List<String> usersToRemove) {
		return updateUsers(groupName, usersToRemove, false);
	}

	private List<Message> updateUsers(String groupName, List<String> users, boolean isAdd) {
		// Needs the assign permission here and the edit permission again inside updateGroup.
		checkCurrentUserAuthorization(Permissions.SECURITY_GROUP_ASSIGN);

		List<Message> msgs = new ArrayList<>();
		Group group = loadGroupByName(groupName, true);
		List<String> enabledRoles = getGroupRoleNames(null, group, true);
		List<String> enabledUsers = getUserNames(users, group, isAdd);
		msgs.addAll(updateGroup(group, enabledRoles, enabledUsers, null, null));

		if (!hasAnyErrorMessage(msgs)) {
			if (isAdd) {
				msgs.add(new Message(Severity.INFO, "Add Users To Group", "SUCCESS: The group: " + group.getName() + " has been updated, by adding the following users [" + StringUtils.join(users, ", ") + "]."));
			} else {
				msgs.add(new Message(Severity.INFO, "Remove Users From Group", "SUCCESS: The group: " + group.getName() + " has been updated, by removing with the following users [" + StringUtils.join(users, ", ") + "]."));
			}
		}
		return msgs;
	}

	/**
	 * Builds the group's resulting role names; with isAdd false, roles must be non-null because
	 * every stored role is compared against it.
	 */
	private List<String> getGroupRoleNames(List<String> roles, Group group, boolean isAdd) {
		Set<String> roleNames = new HashSet<>();

		if (group != null && group.getRoles() != null) {
			for (GroupRole groupRole : group.getRoles()) {
				boolean isDeleteRole = false;
				if (!isAdd) {
					for (String role : roles) {
						// Removal compares trimmed input with stored names, so " B " removes role
						// B.
						if (role.trim().equals(groupRole.getRoleName())) {
							isDeleteRole = true;
							break;
						}
					}
				}

				if (!isDeleteRole) {
					roleNames.add(groupRole.getRoleName());
				}
			}

			// Added names go in as given, without trimming, and only when the group and its role
			// set exist.
			if (roles != null && !roles.isEmpty() && isAdd) {
				roleNames.addAll(roles);
			}
		}

		// The order follows the HashSet, so it is arbitrary, and the list is fixed-size.
		return Arrays.asList(roleNames.toArray(new String[0]));
	}

	/**
	 * The user counterpart of getGroupRoleNames: for example, stored users u1 and u2 with a remove
	 * call for [u2] give [u1], and an add call for [u3] gives u1, u2 and u3 in any order.
	 */
	private List<String> getUserNames(List<String> users, Group group, boolean isAdd) {
		Set<String> userNames = new HashSet<>();

		if (group != null && group.getUsers() != null) {
			for (UserDetail userDetail : group.getUsers()) {
				boolean isDeleteUser = false;
				if (!isAdd) {
					// users must be non-null when removing, because it is iterated once for each
					// stored user.
					for (String user : users) {
						if (user.trim().equals(userDetail.getUsername())) {
							isDeleteUser = true;
							break;
						}
					}
				}

				if (!isDeleteUser) {
					userNames.add(userDetail.getUsername());
				}
			}

			if (users != null && !users.isEmpty() && isAdd) {
				userNames.addAll(users);
			}
		}

		return Arrays.asList(userNames.toArray(new String[0]));
	}

	@Override
	public String loadGroupByNameAsXML(String groupName) {
		Group group = loadGroupByName(groupName, true);
		Set<UserDetail> grpUsers = new HashSet<>();
		for (UserDetail user : group.getUsers()) {
			// Each member is replaced by a copy that keeps only the username, source type, first
			// and last name, description and email, filling the other constructor slots with null
			// or true.
			grpUsers.add(new UserDetail(user.getUsername(), null, true, user.getSourceType(), null, user.getFirstname(), user.getLastname(), user.getDescription(), user.getEmail(), null));
		}
		group.setUsers(grpUsers);
		
		Set<GroupRole> grpRoles = new HashSet<>();
		for (GroupRole role : group.getRoles()) {
			// Role copies carry no group name, only the role name.
			grpRoles.add(new GroupRole((String) null, role.getRoleName()));
		}
		group.setRoles(grpRoles);
		
		// The loaded group's own user and role sets have been replaced before it is turned into
		// XML.
		return ObjectToXMLFileWriter.objectToXml(group, true);
	}

	@Override
	public List<Group> getGroupsByUserName(String username, boolean fetchUsers, boolean checkIsEnabled) {
		return groupRepository.findGroupsByUserName(username, fetchUsers, checkIsEnabled);
	}

	@Override
	public List<Group> findAll() {
		return groupRepository.findAll();
	}

	@Override
	public List<Group> loadDeploymentApprovalGroups(EnvType envType) {
		// A null envType gives null, not an empty list.
		return envType != null ? findGroupsByName(envType.getDeploymentApprovalGroups()) : null;
	}

	@Override
	public List<Group> loadConfigurationApprovalGroups(EnvType envType) {
		return envType != null ? findGroupsByName(envType.getConfigurationApprovalGroups()) : null;
	}

	/**
	 * Loads every group only when names are given and keeps those whose name exactly matches one;
	 * a null or empty collection gives an empty list, and unknown names are simply left out.
	 */
	private List<Group> findGroupsByName(Collection<String> groupNames) {
		List<Group> groups = CollectionUtils.isNotEmpty(groupNames) ? groupRepository.findAll() : new ArrayList<>();
		Iterator<Group> iterator = groups.iterator();
		while (iterator.hasNext()) {
			Group group = iterator.next();
			boolean found = false;
			for (String groupName : groupNames ) {
				if (group.getName().equals(groupName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				iterator.remove();
			}
		}
		return groups;
	}
	
	/**
	 * Makes each env type's approval lists match the given env type names: for group G with
	 * deployment list [PROD], G is added to PROD's deployment approvers and removed from DEV's; a
	 * null list leaves that kind of approval alone.
	 */
	private List<Message> updateEnvTypes(Group group, List<String> enabledDeploymentApprovalEnvTypes, List<String> enabledConfigurationApprovalEnvTypes) {
		List<Message> msgs = new ArrayList<>();
		if (enabledDeploymentApprovalEnvTypes != null || enabledConfigurationApprovalEnvTypes != null) {
			// Env types are changed in memory first; only those with a change reach the
			// pending-approval checks and the save.
			List<EnvType> envTypes = securityRepository.findEnvTypes();
			for (EnvType envType : envTypes) {
				boolean deploymentChanged = false;
				boolean configChanged = false;
				if (enabledDeploymentApprovalEnvTypes != null) {
					if (!envType.getDeploymentApprovalGroups().contains(group.getName()) && enabledDeploymentApprovalEnvTypes.contains(envType.getName())) {
						envType.getDeploymentApprovalGroups().add(group.getName());
						deploymentChanged = true;
					} 
					if (envType.getDeploymentApprovalGroups().contains(group.getName()) && !enabledDeploymentApprovalEnvTypes.contains(envType.getName())) {
						envType.getDeploymentApprovalGroups().remove(group.getName());
						deploymentChanged = true;
					}
				}
				if (enabledConfigurationApprovalEnvTypes != null) {
					if (!envType.getConfigurationApprovalGroups().contains(group.getName()) && enabledConfigurationApprovalEnvTypes.contains(envType.getName())) {
						envType.getConfigurationApprovalGroups().add(group.getName());
						configChanged = true;
					} 
					if (envType.getConfigurationApprovalGroups().contains(group.getName()) && !enabledConfigurationApprovalEnvTypes.contains(envType.getName())) {
						envType.getConfigurationApprovalGroups().remove(group.getName());
						configChanged = true;
					}
				}
				if (deploymentChanged || configChanged) {
					if (deploymentChanged) {
						// Deployment changes are refused while the group has pending deployment or
						// pipeline approvals.
						if (CollectionUtils.isNotEmpty(approvalRepository.findPendingApprovalsBySecurityGroupName(group.getName(), new ApprovalType[] { ApprovalType.deployment, ApprovalType.pipeline }))) {
							msgs.add(new Message(Severity.WARNING, "Update Approval Environments", "Operation can not be done due to the group [" + group.getName() + "] has pending approval decisions."));
							// Skips the save and the configuration check for this env type only,
							// and moves on to the next one.
							continue;
						}
					}
					if (configChanged) {
						// Configuration changes are refused while the group has pending
						// configuration approvals.
						if (CollectionUtils.isNotEmpty(approvalRepository.findPendingApprovalsBySecurityGroupName(group.getName(), new ApprovalType[] { ApprovalType.configuration }))) {
							msgs.add(new Message(Severity.WARNING, "Update Approval Environments", "Operation can not be done due to the group [" + group.getName() + "] has pending approval decisions."));
							continue;
						}
					}
					securityRepository.saveEnvType(envType);
					msgs.add(new Message(Severity.INFO, "Update Approval Environments", "SUCCESS: The environment: " + envType.getName() + " has been updated."));
				}
			}
		}
		return msgs;
	}

	@Override
	public List<Group> findAllByRoleName(String roleName) {
		return groupRepository.findGroupsByRoleName(roleName);
	}

	@Override
	protected JpaBase<Group> getEntityRepository() {
		// The raw cast hands the group repository to the lazy model base class as its JpaBase.
		return (JpaBase) groupRepository;
	}

	@Override
	public void restoreGroup(XmlGroup xmlGroup, RapidDeployLog log) {
		try {
			// Updates the group if it exists; any exception on this path, not only a missing
			// group, leads to the create branch below.
			Group loadedGroup = groupRepository.loadGroupByName(xmlGroup.getName(), true);
			loadedGroup.setDescription(xmlGroup.getDescription());
			loadedGroup.setEnabled(xmlGroup.isEnabled());
			updateGroupUsers(loadedGroup, xmlGroup.getUserNames());
			// Roles are replaced through the role repository here, as updateGroup does, while the
			// create branch builds them with addGroupRoles.
			groupRoleRepository.updateRoles(loadedGroup, xmlGroup.getRoleNames());
			groupRepository.save(loadedGroup);
			
			log.logMessage(new Message(Severity.INFO, "Update Group", "SUCCESS: The group: " + xmlGroup.getName() + " has been updated with the following:\n"
					+ "Roles [" + StringUtils.join(xmlGroup.getRoleNames(), ", ") + "]\n"
					+ "Users [" + StringUtils.join(xmlGroup.getUserNames(), ", ") + "]."));
			
		} catch (Exception e) {
			// Creates the group with the source type from the XML, skipping permission checks, env
			// type updates and the security reload.
			Group newGroup = new Group(xmlGroup.getName(), xmlGroup.getDescription(), xmlGroup.isEnabled(), xmlGroup.getSourceType(), null, null);
			addGroupRoles(newGroup, xmlGroup.getRoleNames());
			updateGroupUsers(newGroup, xmlGroup.getUserNames());
			groupRepository.insert(newGroup);
			log.logMessage(new Message(Severity.INFO, "Create Group", "SUCCESS: The group: " + xmlGroup.getName() + " has been created."));
	
		}
	}
}
