package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GroupServiceTest {

    private GroupService groupService;
    private SecurityService securityService;

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
        groupService = ServerContext.get().getBean(GroupService.class);
        securityService = ServerContext.get().getBean(SecurityService.class);
    }

    private static void assertOk(List<Message> msgs) {
        assertFalse(Message.hasAnyError(msgs), msgs.toString());
    }

    private void createUser(String name) {
        assertOk(ServerContext.get().getBean(UserService.class).createUser(new UserDetail(name, null, true, SourceType.RD,
                new HashSet<>(), "Gina", "Groups", "a member", name + "@localhost", "secret")));
    }

    private Set<String> userNames(String groupName) {
        Set<String> names = new TreeSet<>();
        groupService.loadGroupByName(groupName, true).getUsers().forEach(u -> names.add(u.getUsername()));
        return names;
    }

    @Test
    void createsAGroupOfUsersAndRolesThatApprovesAnEnvironmentType() {
        createUser("grpGina");
        assertOk(securityService.createEnvType("grpLive", true, List.of(), null, null, null));
        assertOk(groupService.createGroup("grpApprovers", "approve live", true, List.of("grpGina"), List.of("grpRole"),
                List.of("grpLive"), List.of()));

        Group group = groupService.loadGroupByName("grpApprovers", true);
        assertEquals("approve live", group.getDescription());
        assertEquals(List.of("grpRole"), group.getRoleNames());
        assertEquals(Set.of("grpGina"), userNames("grpApprovers"));
        assertTrue(groupService.listGroups().contains("grpApprovers"));
        assertEquals(List.of(group), groupService.findAllByRoleName("grpRole"));
        assertEquals(List.of(group), groupService.getGroupsByUserName("grpGina", false, true));
        EnvType live = securityService.loadEnvType("grpLive", false);
        assertEquals(Set.of("grpApprovers"), live.getDeploymentApprovalGroups());
        assertEquals(List.of(group), groupService.loadDeploymentApprovalGroups(live));
        assertTrue(groupService.loadConfigurationApprovalGroups(live).isEmpty());

        assertTrue(Message.hasAnyError(groupService.createGroup("grpApprovers", null, true, null, null, null, null)));
    }

    @Test
    void updatesAGroupAndItsUsersAndRoles() {
        createUser("grpHal");
        createUser("grpIda");
        assertOk(groupService.createGroup("grpTeam", null, true, List.of("grpHal"), List.of("grpRoleA"), null, null));

        assertOk(groupService.updateGroup("grpTeam", "the team", false, List.of("grpHal", "grpIda"), List.of("grpRoleB"), null, null));
        Group group = groupService.loadGroupByName("grpTeam", true);
        assertEquals("the team", group.getDescription());
        assertFalse(group.isEnabled());
        assertEquals(List.of("grpRoleB"), group.getRoleNames());
        assertEquals(Set.of("grpHal", "grpIda"), userNames("grpTeam"));

        assertOk(groupService.addRolesToGroup("grpTeam", List.of("grpRoleC")));
        assertOk(groupService.removeRolesFromGroup("grpTeam", List.of("grpRoleB")));
        assertEquals(List.of("grpRoleC"), groupService.loadGroupByName("grpTeam", false).getRoleNames());
        assertOk(groupService.removeUsersFromGroup("grpTeam", List.of("grpHal")));
        assertEquals(Set.of("grpIda"), userNames("grpTeam"));
        assertOk(groupService.addUsersToGroup("grpTeam", List.of("grpHal")));
        assertEquals(Set.of("grpHal", "grpIda"), userNames("grpTeam"));

        assertTrue(Message.hasAnyError(groupService.updateGroup("grpNoSuch", null, true, null, null, null, null)));
    }

    @Test
    void exportsAGroupAsXml() {
        createUser("grpJo");
        assertOk(groupService.createGroup("grpXml", "exported", true, List.of("grpJo"), List.of("grpXmlRole"), null, null));
        String xml = groupService.loadGroupByNameAsXML("grpXml");
        assertTrue(xml.contains("grpXml") && xml.contains("grpXmlRole") && xml.contains("grpJo"), xml);
        assertTrue(xml.contains("<firstname>Gina</firstname>") && xml.contains("<email>grpJo@localhost</email>"), xml);
    }

    @Test
    void deletesAGroupAndItsApprovals() {
        assertOk(securityService.createEnvType("grpGone", false, List.of(), null, null, null));
        assertOk(groupService.createGroup("grpOld", null, true, List.of(), List.of("grpOldRole"), List.of("grpGone"), List.of("grpGone")));
        assertOk(groupService.deleteGroup("grpOld"));
        assertFalse(groupService.listGroups().contains("grpOld"));
        assertTrue(securityService.loadEnvType("grpGone", false).getDeploymentApprovalGroups().isEmpty());
        assertTrue(securityService.loadEnvType("grpGone", false).getConfigurationApprovalGroups().isEmpty());
        assertTrue(Message.hasAnyError(groupService.deleteGroup("grpOld")));
    }

    @Test
    void keepsTheApproversOfPendingApprovals() {
        createUser("grpKim");
        assertOk(securityService.createEnvType("grpGated", true, List.of(), null, null, null));
        assertOk(groupService.createGroup("grpGatekeepers", null, true, List.of(), List.of(), List.of("grpGated"), null));
        ServerContext.get().getBean(ApprovalRepository.class).insert(DeploymentApproval.createApprovalRequest(
                ServerContext.get().getBean(UserService.class).loadUserDetailByUsername("grpKim", false), "please",
                securityService.loadEnvType("grpGated", false), 991, "grpProj", "node", "env", null, "1.0"));

        assertTrue(Message.hasAnyError(groupService.deleteGroup("grpGatekeepers")));
        assertTrue(Message.hasAnyError(securityService.updateEnvType("grpGated", true, List.of(), null, List.of(), null)));
        assertEquals(Set.of("grpGatekeepers"), securityService.loadEnvType("grpGated", false).getDeploymentApprovalGroups());
        assertTrue(Message.hasAnyError(securityService.deleteEnvType("grpGated")));
    }
}
