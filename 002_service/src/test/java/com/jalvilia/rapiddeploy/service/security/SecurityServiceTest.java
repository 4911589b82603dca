package com.jalvilia.rapiddeploy.service.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.job.JobService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.dao.EmptyResultDataAccessException;

class SecurityServiceTest {

    private SecurityService securityService;

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
        securityService = ServerContext.get().getBean(SecurityService.class);
    }

    private static void assertOk(List<Message> msgs) {
        assertFalse(Message.hasAnyError(msgs), msgs.toString());
    }

    @Test
    void createsUpdatesAndDeletesARole() {
        assertOk(securityService.createRole("secRole", false, "deploys", List.of("JOB_RUN_DEPLOYMENT"), null, null, null));
        assertTrue(securityService.hasPermission("mvadmin", "JOB_RUN_DEPLOYMENT"));
        assertOk(securityService.updateRole("secRole", null, null, List.of("JOB_RUN_DEPLOYMENT", "JOB_CANCEL"), null, null, List.of("DEFAULT")));
        Role role = securityService.loadRole("secRole", true, true, false, false);
        assertEquals(2, role.getPermissions().size());
        assertEquals("DEFAULT", role.getEnvTypes().get(0).getName());
        assertTrue(securityService.findRolesByPermission("JOB_CANCEL", false, false, false, false).contains(role));
        assertTrue(securityService.findRolesByEnvTypep("DEFAULT", false, false, false, false).contains(role));

        assertTrue(Message.hasAnyError(securityService.createRole("secRole", true, null, null, null, null, null)));
        assertOk(securityService.deleteRole("secRole"));
        assertFalse(securityService.findAllRoleNames(false).contains("secRole"));
        assertTrue(Message.hasAnyError(securityService.deleteRole("secRole")));
    }

    @Test
    void keepsProjectGroupsAndTheirProjects() {
        assertOk(securityService.createRole("secPgRole", false, null, List.of("PROJECT_DELETE"), null, null, null));
        assertOk(securityService.createProjectGroup("secPg", List.of("secProjA"), List.of("secPgRole")));
        assertOk(securityService.addProjectsToProjectGroup("secPg", List.of("secProjB")));
        assertOk(securityService.removeProjectsFromProjectGroup("secPg", List.of("secProjA")));
        ProjectGroup group = securityService.loadProjGroup("secPg", false);
        assertEquals(Set.of("secProjB"), group.getProjects());
        assertTrue(securityService.findRolesByProjectGroup("secPg", false, false, false, false).stream()
                .anyMatch(r -> r.getName().equals("secPgRole")));

        assertOk(securityService.updateProjectGroup("secPg", List.of("secProjC"), List.of()));
        assertEquals(Set.of("secProjC"), securityService.loadProjGroup("secPg", false).getProjects());
        assertTrue(securityService.findRolesByProjectGroup("secPg", false, false, false, false).isEmpty());
        assertTrue(Message.hasAnyError(securityService.createProjectGroup("secPg", null, null)));
        assertOk(securityService.deleteProjectGroup("secPg"));
        assertThrows(EmptyResultDataAccessException.class, () -> securityService.loadProjGroup("secPg", false));
    }

    @Test
    void keepsEnvironmentTypesTheirEnvironmentsAndApprovalGroups() {
        Server server = new Server("secServer");
        server.setHostname("localhost");
        ServerContext.get().getBean(ServerRepository.class).insert(server);
        EnvironmentRepository environments = ServerContext.get().getBean(EnvironmentRepository.class);
        Environment environment = new Environment("secEnv", server);
        environment.setEnvType(EnvType.DEFAULT);
        environments.insert(environment);
        List<Integer> environmentIds = List.of(environment.getId());

        assertOk(securityService.createRole("secLiveRole", false, null, List.of("JOB_RUN_DEPLOYMENT"), null, null, null));
        assertOk(securityService.createEnvType("secLive", true, environmentIds, List.of("secLiveRole"), List.of("secApprovers"), null));
        assertEquals("secLive", environments.loadEnvironmentById(environment.getId()).getEnvTypeName());
        assertEquals(Set.of("secLive"), securityService.loadRole("secLiveRole", false, false, false, false).getEnvTypeNames());
        assertTrue(Message.hasAnyError(securityService.deleteEnvType("secLive")));
        assertOk(securityService.updateEnvType(EnvType.DEFAULT.getName(), false, environmentIds, null, null, null));
        assertEquals(EnvType.DEFAULT.getName(), environments.loadEnvironmentById(environment.getId()).getEnvTypeName());
        assertOk(securityService.updateEnvType("secLive", true, List.of(), null, List.of("secApprovers"), List.of("secChangers")));
        EnvType envType = securityService.loadEnvType("secLive", false);
        assertTrue(envType.isLive() && envType.isRequiresDeploymentApproval());
        assertEquals(List.of(envType), securityService.findEnvTypesByConfigurationApprovalGroup("secChangers", false));
        assertEquals(List.of(envType), securityService.findEnvTypesByDeploymentApprovalGroup("secApprovers", false));

        assertTrue(Message.hasAnyError(securityService.deleteEnvType(EnvType.DEFAULT.getName())));
        assertOk(securityService.deleteEnvType("secLive"));
        assertFalse(securityService.findAllEnvTypes(false).contains(envType));
        assertTrue(securityService.loadRole("secLiveRole", false, false, false, false).getEnvTypeNames().isEmpty());
    }

    @Test
    void grantsOnlyWhatTheRolesOfTheUsersGroupsGrant() {
        assertOk(ServerContext.get().getBean(UserService.class).createUser(new UserDetail("secUser", null, true, SourceType.RD,
                new HashSet<>(), "Sec", "User", null, null, "secret")));
        assertOk(securityService.createProjectGroup("secOwnPg", List.of("secOwnProj"), null));
        assertOk(ServerContext.get().getBean(GroupService.class).createGroup("secDeployers", null, true, List.of("secUser"), List.of(), null, null));
        assertOk(securityService.createRole("secDeployer", false, null, List.of("JOB_RUN_DEPLOYMENT", "SECURITY_USER_EDIT"),
                List.of("secDeployers"), List.of("secOwnPg"), List.of("DEFAULT")));

        ServerContext.signIn("secUser", "secret");
        assertTrue(securityService.isCurrentUserAuthorized("secOwnProj", "DEFAULT", Permissions.JOB_RUN_DEPLOYMENT));
        assertFalse(securityService.isCurrentUserAuthorized("otherProj", "DEFAULT", Permissions.JOB_RUN_DEPLOYMENT));
        assertFalse(securityService.isCurrentUserAuthorized("secOwnProj", "PROD", Permissions.JOB_RUN_DEPLOYMENT));
        assertTrue(securityService.isCurrentUserAuthorized(Permissions.SECURITY_USER_EDIT));
        UnauthorizedUserException refused = assertThrows(UnauthorizedUserException.class,
                () -> securityService.createRole("secMine", true, null, null, null, null, null));
        assertTrue(refused.getMessage().contains("secUser"), refused.getMessage());
        assertThrows(UnauthorizedUserException.class, () -> securityService.getRapidDeployProperties());
    }

    @Test
    void showsTheSettingsWithoutPasswords() {
        assertTrue(securityService.getRapidDeployProperties().stream()
                .noneMatch(p -> p.getKey().contains("password")));
        assertTrue(securityService.getRapidDeployProperties().stream()
                .anyMatch(p -> p.getKey().equals("rapiddeploy.superuser.name")));
    }

    @Test
    void backsUpAndRestoresTheUsersGroupsAndSecurity(@TempDir File backups) throws Exception {
        UserService userService = ServerContext.get().getBean(UserService.class);
        assertOk(userService.createUser(new UserDetail("secSaved", null, true, SourceType.RD, new HashSet<>(), "Saved", "User", null, null, "pw")));
        assertOk(securityService.createRole("secSavedRole", true, null, List.of("JOB_CANCEL"), null, null, null));
        GroupService groupService = ServerContext.get().getBean(GroupService.class);
        assertOk(groupService.createGroup("secSavedGroup", null, true, List.of("secSaved"), List.of("secSavedRole"), null, null));
        UserDetail superUser = securityService.loadCurrentUser();

        waitForJob(securityService.doBackup(superUser, backups.getAbsolutePath()));
        File[] folders = backups.listFiles();
        assertEquals(1, folders.length);
        String xml = Files.readString(new File(folders[0], "rd-backup.xml").toPath());
        assertTrue(xml.contains("secSaved") && xml.contains("secSavedRole"), xml);

        assertOk(groupService.deleteGroup("secSavedGroup"));
        assertOk(userService.deleteUser("secSaved"));
        assertOk(securityService.deleteRole("secSavedRole"));
        waitForJob(securityService.doRestore(superUser, folders[0].getAbsolutePath()));
        assertEquals("Saved", userService.loadUserDetailByUsername("secSaved", false).getFirstname());
        assertEquals(List.of("secSavedRole"), groupService.loadGroupByName("secSavedGroup", false).getRoleNames());
        assertTrue(securityService.hasRole("secSaved", "secSavedRole"));
        assertTrue(securityService.hasPermission("secSaved", "JOB_CANCEL"));

        assertTrue(Message.hasAnyError(securityService.doRestore(superUser, backups.getAbsolutePath())));
        assertThrows(UnauthorizedUserException.class, () -> securityService.doBackup(userService.loadUserDetailByUsername("secSaved", false),
                backups.getAbsolutePath()));
        ServerContext.signIn("secSaved", "pw");
    }

    private static void waitForJob(List<Message> msgs) throws InterruptedException {
        assertOk(msgs);
        Matcher matcher = Pattern.compile("Job Id \\[(\\d+)\\]").matcher(msgs.get(0).getDetail());
        assertTrue(matcher.find(), msgs.toString());
        JobService jobService = ServerContext.get().getBean(JobService.class);
        Integer jobId = Integer.valueOf(matcher.group(1));
        for (int i = 0; i < 300 && !jobService.loadRequest(jobId).getStatus().isFinished(); i++) {
            Thread.sleep(100);
        }
        assertEquals(JobStatus.COMPLETED, jobService.loadRequest(jobId).getStatus());
    }
}
