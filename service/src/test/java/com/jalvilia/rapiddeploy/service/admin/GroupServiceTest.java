/*
 * Exercises the group service against the shared server context. Each test signs in as the super
 * user, creates groups, users and environment types through the service and the fixture helpers,
 * then reads them back through the service's lookups. Groups are tied to environment types as
 * deployment and configuration approvers, so deleting a group must also clear it from those types.
 * A pending approval blocks both the delete and changes to the type. All names start with "grp".
 */
package com.jalvilia.rapiddeploy.service.admin;

import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.assertOk;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.bean;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlGroup;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GroupServiceTest {

    private final GroupService groupService = bean(GroupService.class);
    private final SecurityService security = bean(SecurityService.class);

    /**
     * The group and environment type calls run as the super user, signed in afresh before each
     * test because a test can leave another user signed in.
     */
    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
    }

    /**
     * Collects the usernames of a group's members into a TreeSet, so the comparison with Set.of
     * ignores the order in which the service returns them. The group is loaded with the flag set
     * to true before its users are read.
     */
    private Set<String> userNames(String groupName) {
        Set<String> names = new TreeSet<>();
        groupService.loadGroupByName(groupName, true).getUsers().forEach(u -> names.add(u.getUsername()));
        return names;
    }

    @Test
    void createsAGroupThatApprovesAnEnvironmentTypeThenDeletesIt() {
        createUser("grpGina");
        // Creates the environment type that the group then names in both of its approval lists.
        assertOk(security.createEnvType("grpLive", true, List.of(), null, null, null));
        // The last two lists name the environment types the group approves deployments and
        // configurations for. Here both are grpLive, which the two approval lookups below confirm.
        assertOk(groupService.createGroup("grpApprovers", null, true, List.of("grpGina"), List.of("grpRole"), List.of("grpLive"), List.of("grpLive")));
        Group group = groupService.loadGroupByName("grpApprovers", true);
        assertEquals(List.of("grpRole"), group.getRoleNames());
        assertEquals(Set.of("grpGina"), userNames("grpApprovers"));
        // Each lookup, whether by role, by member or by environment type, must find exactly this
        // one group.
        assertEquals(List.of(group), groupService.findAllByRoleName("grpRole"));
        assertEquals(List.of(group), groupService.getGroupsByUserName("grpGina", false, true));
        assertEquals(List.of(group), groupService.loadDeploymentApprovalGroups(security.loadEnvType("grpLive", false)));
        assertEquals(List.of(group), groupService.loadConfigurationApprovalGroups(security.loadEnvType("grpLive", false)));
        // A second group with a name already in use is refused with an error message.
        assertTrue(Message.hasAnyError(groupService.createGroup("grpApprovers", null, true, null, null, null, null)));

        // Deleting the group also removes it from both approval sets of grpLive, which is checked
        // on a freshly loaded environment type.
        assertOk(groupService.deleteGroup("grpApprovers"));
        assertFalse(groupService.listGroups().contains("grpApprovers"));
        assertTrue(security.loadEnvType("grpLive", false).getDeploymentApprovalGroups().isEmpty());
        assertTrue(security.loadEnvType("grpLive", false).getConfigurationApprovalGroups().isEmpty());
        // A second delete of the same name reports an error because the group no longer exists.
        assertTrue(Message.hasAnyError(groupService.deleteGroup("grpApprovers")));
    }

    @Test
    void updatesAGroupItsUsersAndRolesAndExportsItAsXml() {
        createUser("grpHal");
        createUser("grpIda");
        // The group starts with one member and role grpRoleA. The update below replaces the
        // description, the enabled flag, the members and the roles in one call.
        assertOk(groupService.createGroup("grpTeam", null, true, List.of("grpHal"), List.of("grpRoleA"), null, null));
        assertOk(groupService.updateGroup("grpTeam", "the team", false, List.of("grpHal", "grpIda"), List.of("grpRoleB"), null, null));
        Group group = groupService.loadGroupByName("grpTeam", true);
        assertEquals("the team", group.getDescription());
        assertFalse(group.isEnabled());
        assertEquals(Set.of("grpHal", "grpIda"), userNames("grpTeam"));

        // Adding grpRoleC and then removing grpRoleB leaves only grpRoleC, which also shows that
        // the update dropped grpRoleA.
        assertOk(groupService.addRolesToGroup("grpTeam", List.of("grpRoleC")));
        assertOk(groupService.removeRolesFromGroup("grpTeam", List.of("grpRoleB")));
        assertEquals(List.of("grpRoleC"), groupService.loadGroupByName("grpTeam", false).getRoleNames());
        // Removing a member and adding it back round-trips the member set.
        assertOk(groupService.removeUsersFromGroup("grpTeam", List.of("grpHal")));
        assertEquals(Set.of("grpIda"), userNames("grpTeam"));
        assertOk(groupService.addUsersToGroup("grpTeam", List.of("grpHal")));
        assertEquals(Set.of("grpHal", "grpIda"), userNames("grpTeam"));
        // Updating a group that does not exist reports an error.
        assertTrue(Message.hasAnyError(groupService.updateGroup("grpNoSuch", null, true, null, null, null, null)));

        // The XML export nests each member's details, such as the first name and the email the
        // createUser fixture gives a user, beside the role names.
        String xml = groupService.loadGroupByNameAsXML("grpTeam");
        assertTrue(xml.contains("<roleName>grpRoleC</roleName>") && xml.contains("<firstname>First</firstname>")
                && xml.contains("<email>grpIda@localhost</email>"), xml);
    }

    @Test
    void keepsTheApproversOfPendingApprovals() {
        assertOk(security.createEnvType("grpGated", true, List.of(), null, null, null));
        // The group approves deployments for grpGated only.
        assertOk(groupService.createGroup("grpGatekeepers", null, true, List.of(), List.of(), List.of("grpGated"), null));
        // This pending deployment approval for grpGated, inserted straight into the repository, is
        // what ties the group to live work in this test.
        bean(ApprovalRepository.class).insert(DeploymentApproval.createApprovalRequest(createUser("grpKim"), "please",
                security.loadEnvType("grpGated", false), 991, "grpProj", "node", "env", null, "1.0"));

        // While the approval is pending, the group cannot be deleted and the environment type can
        // neither be updated with empty lists nor deleted. Its deployment approval set stays
        // unchanged.
        assertTrue(Message.hasAnyError(groupService.deleteGroup("grpGatekeepers")));
        assertTrue(Message.hasAnyError(security.updateEnvType("grpGated", true, List.of(), null, List.of(), null)));
        assertEquals(Set.of("grpGatekeepers"), security.loadEnvType("grpGated", false).getDeploymentApprovalGroups());
        assertTrue(Message.hasAnyError(security.deleteEnvType("grpGated")));
    }

    @Test
    void restoresABackedUpGroupOverItsLaterChanges() {
        createUser("grpLen");
        createUser("grpMo");
        assertOk(groupService.createGroup("grpSaved", "saved", true, List.of("grpLen"), List.of("grpRoleS"), null, null));
        // XmlGroup snapshots the group, members included, before the update changes every field.
        XmlGroup backup = new XmlGroup(groupService.loadGroupByName("grpSaved", true));
        assertOk(groupService.updateGroup("grpSaved", "later", false, List.of("grpMo"), List.of("grpRoleL"), null, null));
        // restoreGroup writes the snapshot back over the current group and reports its messages
        // through the MessageListLog.
        groupService.restoreGroup(backup, new MessageListLog("Restore", new ArrayList<>()));
        Group restored = groupService.loadGroupByName("grpSaved", true);
        assertEquals("saved", restored.getDescription());
        assertEquals(List.of("grpRoleS"), restored.getRoleNames());
        // After the restore, the description, roles and members match the snapshot again, and
        // grpMo is no longer a member.
        assertEquals(Set.of("grpLen"), userNames("grpSaved"));
    }
}
