/*
 * Exercises the security service: roles, project groups, environment types, what an ordinary user
 * is authorized for, backup and restore, and the security a signed-in user carries. Each test
 * starts signed in as the super user and creates its own data, all named with a sec prefix; tests
 * that act as another user sign in as that user only after their setup. Most calls answer error
 * messages rather than throwing, so refusals are checked with Message.hasAnyError, while lacking
 * rights and missing records show up as exceptions. Backup and restore run as jobs, which
 * waitForJob follows until they end.
 */
package com.jalvilia.rapiddeploy.service.security;

import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.assertOk;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.jobplan.PlanRuns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

class SecurityServiceTest {

    private final SecurityService security = bean(SecurityService.class);

    /**
     * Needed before every test since several tests end signed in as an ordinary user, whose rights
     * would not allow the next test's setup.
     */
    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
    }

    @Test
    void createsUpdatesAndDeletesARole() {
        assertOk(security.createRole("secRole", false, "deploys", List.of("JOB_RUN_DEPLOYMENT"), null, null, null));
        // The new permission list replaces the single one given at creation, as the size of 2
        // below shows, and the role gains the DEFAULT environment type.
        assertOk(security.updateRole("secRole", null, null, List.of("JOB_RUN_DEPLOYMENT", "JOB_CANCEL"), null, null, List.of("DEFAULT")));
        Role role = security.loadRole("secRole", true, true, false, false);
        assertEquals(2, role.getPermissions().size());
        assertEquals(List.of(EnvType.DEFAULT), role.getEnvTypes());
        assertTrue(security.findRolesByPermission("JOB_CANCEL", false, false, false, false).contains(role));
        assertTrue(security.findRolesByEnvTypep("DEFAULT", false, false, false, false).contains(role));
        // The permissions of the first stored role all belong to the set of known permissions.
        assertTrue(security.findAllPermissions().containsAll(security.findAllRoles(true, false, false, false).get(0).getPermissions()));

        // A second role of an existing name is refused with an error message, and once the role is
        // deleted a second delete is refused the same way.
        assertTrue(Message.hasAnyError(security.createRole("secRole", true, null, null, null, null, null)));
        assertOk(security.deleteRole("secRole"));
        assertFalse(security.findAllRoleNames(false).contains("secRole"));
        assertTrue(Message.hasAnyError(security.deleteRole("secRole")));
    }

    @Test
    void keepsProjectGroupsAndTheirProjects() {
        assertOk(security.createRole("secPgRole", false, null, List.of("PROJECT_DELETE"), null, null, null));
        assertOk(security.createProjectGroup("secPg", List.of("secProjA"), List.of("secPgRole")));
        assertOk(security.addProjectsToProjectGroup("secPg", List.of("secProjB")));
        // Adding B and then removing A leaves B as the only project of the group.
        assertOk(security.removeProjectsFromProjectGroup("secPg", List.of("secProjA")));
        assertEquals(Set.of("secProjB"), security.loadProjGroup("secPg", false).getProjects());
        assertEquals(List.of("secPgRole"), security.findRolesByProjectGroup("secPg", false, false, false, false).stream().map(Role::getName).toList());

        // The update replaces the project list with C and, by its empty role list, unbinds
        // secPgRole, as the empty result below shows.
        assertOk(security.updateProjectGroup("secPg", List.of("secProjC"), List.of()));
        assertEquals(Set.of("secProjC"), security.loadProjGroup("secPg", false).getProjects());
        assertTrue(security.findRolesByProjectGroup("secPg", false, false, false, false).isEmpty());
        assertTrue(Message.hasAnyError(security.createProjectGroup("secPg", null, null)));
        assertOk(security.deleteProjectGroup("secPg"));
        // A deleted project group is not an error message on load but Spring's
        // EmptyResultDataAccessException.
        assertThrows(EmptyResultDataAccessException.class, () -> security.loadProjGroup("secPg", false));
    }

    @Test
    void keepsEnvironmentTypesTheirEnvironmentsAndApprovalGroups() {
        // The server and environment go straight into the repositories so that the environment
        // type can be given a real environment id.
        Server server = new Server("secServer");
        server.setHostname("localhost");
        bean(ServerRepository.class).insert(server);
        Environment environment = new Environment("secEnv", server);
        environment.setEnvType(EnvType.DEFAULT);
        EnvironmentRepository environments = bean(EnvironmentRepository.class);
        environments.insert(environment);
        List<Integer> ids = List.of(environment.getId());

        assertOk(security.createRole("secLiveRole", false, null, List.of("JOB_RUN_DEPLOYMENT"), null, null, null));
        assertOk(security.createEnvType("secLive", true, ids, List.of("secLiveRole"), List.of("secApprovers"), null));
        // Even though this update passes an empty environment list, the environment still names
        // secLive as its type afterwards, and the configuration approval group is added here.
        assertOk(security.updateEnvType("secLive", true, List.of(), null, List.of("secApprovers"), List.of("secChangers")));
        EnvType live = security.loadEnvType("secLive", false);
        assertEquals("secLive", environments.loadEnvironmentById(environment.getId()).getEnvTypeName());
        assertEquals(Set.of("secLive"), security.loadRole("secLiveRole", false, false, false, false).getEnvTypeNames());
        assertEquals(List.of(live), security.findEnvTypesByDeploymentApprovalGroup("secApprovers", false));
        assertEquals(List.of(live), security.findEnvTypesByConfigurationApprovalGroup("secChangers", false));

        // Deleting secLive is refused at first and succeeds only after its environment is moved
        // back to DEFAULT on the next lines, so their order matters; deleting DEFAULT itself is
        // refused.
        assertTrue(Message.hasAnyError(security.deleteEnvType("secLive")));
        assertTrue(Message.hasAnyError(security.deleteEnvType(EnvType.DEFAULT.getName())));
        assertOk(security.updateEnvType(EnvType.DEFAULT.getName(), false, ids, null, null, null));
        assertOk(security.deleteEnvType("secLive"));
        assertFalse(security.findAllEnvTypes(false).contains(live));
        // Deleting the environment type also takes it off the role that was bound to it.
        assertTrue(security.loadRole("secLiveRole", false, false, false, false).getEnvTypeNames().isEmpty());
    }

    @Test
    void grantsOnlyWhatTheRolesOfTheUsersGroupsGrant() {
        SecurityFixtures.createUser("secUser");
        assertOk(security.createProjectGroup("secOwnPg", List.of("secOwnProj"), null));
        SecurityFixtures.createGroup("secDeployers", List.of("secUser"), List.of());
        // Binds the role to the user's group, to the one project group and to the DEFAULT type,
        // which together decide the checks below.
        assertOk(security.createRole("secDeployer", false, null, List.of("JOB_RUN_DEPLOYMENT", "SECURITY_USER_EDIT"),
                List.of("secDeployers"), List.of("secOwnPg"), List.of("DEFAULT")));

        assertEquals(List.of("secDeployer"), roleNames(security.findRolesBySecurityGroup("secDeployers", false, false, false, false)));
        // From here on every call runs as secUser.
        ServerContext.signIn("secUser", "secret");
        // Granted only for a project of the bound project group in the DEFAULT type: another
        // project or the PROD type is refused.
        assertTrue(security.isCurrentUserAuthorized("secOwnProj", "DEFAULT", Permissions.JOB_RUN_DEPLOYMENT));
        assertFalse(security.isCurrentUserAuthorized("otherProj", "DEFAULT", Permissions.JOB_RUN_DEPLOYMENT));
        assertFalse(security.isCurrentUserAuthorized("secOwnProj", "PROD", Permissions.JOB_RUN_DEPLOYMENT));
        // The check without project and environment type succeeds for the permission that the role
        // also grants.
        assertTrue(security.isCurrentUserAuthorized(Permissions.SECURITY_USER_EDIT));
        // Unlike the error messages above, a call beyond the user's rights throws, and the message
        // names the user.
        UnauthorizedUserException refused = assertThrows(UnauthorizedUserException.class,
                () -> security.createRole("secMine", true, null, null, null, null, null));
        assertTrue(refused.getMessage().contains("secUser"), refused.getMessage());
        assertThrows(UnauthorizedUserException.class, () -> security.getRapidDeployProperties());
    }

    @Test
    void backsUpAndRestoresTheUsersGroupsAndSecurity(@TempDir File backups) throws Exception {
        SecurityFixtures.createUser("secSaved");
        assertOk(security.createRole("secSavedRole", true, null, List.of("JOB_CANCEL"), null, null, null));
        SecurityFixtures.createGroup("secSavedGroup", List.of("secSaved"), List.of("secSavedRole"));
        // The super user's detail is passed as the user the backup and restore jobs run for.
        UserDetail superUser = security.loadCurrentUser();

        waitForJob(security.doBackup(superUser, backups.getAbsolutePath()));
        // The test takes the first entry that the backup wrote under the temporary directory and
        // expects rd-backup.xml inside it.
        File folder = backups.listFiles()[0];
        String xml = Files.readString(new File(folder, "rd-backup.xml").toPath());
        assertTrue(xml.contains("secSaved") && xml.contains("secSavedRole"), xml);

        // Deletes the group, user and role, so that only the restore can bring back the membership
        // and the role's permission checked below.
        assertOk(bean(GroupService.class).deleteGroup("secSavedGroup"));
        assertOk(bean(UserService.class).deleteUser("secSaved"));
        assertOk(security.deleteRole("secSavedRole"));
        waitForJob(security.doRestore(superUser, folder.getAbsolutePath()));
        assertTrue(security.hasRole("secSaved", "secSavedRole"));
        assertTrue(security.hasPermission("secSaved", "JOB_CANCEL"));

        // The parent directory holds the backup folder, not rd-backup.xml itself, so restoring
        // from it answers an error.
        assertTrue(Message.hasAnyError(security.doRestore(superUser, backups.getAbsolutePath())));
        UserDetail saved = bean(UserService.class).loadUserDetailByUsername("secSaved", false);
        // The restored user, having no rights to run a backup, gets an exception.
        assertThrows(UnauthorizedUserException.class, () -> security.doBackup(saved, backups.getAbsolutePath()));
        // Signs in as the restored user with the password it was created with.
        ServerContext.signIn("secSaved", "secret");
    }

    /**
     * Asserts that starting the job gave no error, takes the job id from the last message and
     * waits until it ends, expecting COMPLETED.
     */
    private static void waitForJob(List<Message> msgs) throws InterruptedException {
        assertEquals(JobStatus.COMPLETED, PlanRuns.finished(PlanRuns.jobId(PlanRuns.ok(msgs))));
    }

    private static List<String> roleNames(Collection<Role> roles) {
        return roles.stream().map(Role::getName).toList();
    }

    @Test
    void aSignedInUserGetsTheRightsOfItsNewGroupOnceItsSecurityIsReloaded() {
        SecurityFixtures.createUser("secLate");
        ServerContext.signIn("secLate", "secret");
        // Keeps this user's authentication from before its group and role existed.
        Authentication late = SecurityContextHolder.getContext().getAuthentication();
        assertFalse(roleNames(security.getCurrentUserSecurity().getRoles()).contains("secLateRole"));
        SecurityFixtures.createGroup("secLateGroup", List.of("secLate"), List.of());
        assertOk(security.createRole("secLateRole", true, null, List.of("JOB_CANCEL"), List.of("secLateGroup"), null, null));
        UserDetail stored = bean(UserService.class).loadUserDetailByUsername("secLate", true);
        // Checks made for the stored user detail see the new role at once.
        assertTrue(security.isUserAuthorized(stored, (String) null, null, "JOB_CANCEL"));
        assertTrue(roleNames(security.getSecurity(stored).getRoles()).contains("secLateRole"));

        // SecurityFixtures.createGroup signed in as the super user meanwhile, so the saved
        // authentication is put back; it still lacks JOB_CANCEL until reloadCurrentUserSecurity
        // refreshes it.
        SecurityContextHolder.getContext().setAuthentication(late);
        assertFalse(security.isCurrentUserAuthorized(Permissions.JOB_CANCEL));
        security.reloadCurrentUserSecurity();
        assertTrue(security.isCurrentUserAuthorized(Permissions.JOB_CANCEL));
    }

    @Test
    void restoresABackedUpSecurityDocumentForTheSignedInUserAtOnce() {
        // A null user gives the whole security document, saved here before secAfter exists.
        Security saved = security.getSecurity(null);
        assertOk(security.createRole("secAfter", true, null, List.of("JOB_CANCEL"), null, null, null));
        assertTrue(security.findAllRoleNames(true).contains("secAfter"));
        // Restoring the saved document drops secAfter from both role name lists, whichever flag is
        // passed.
        security.restoreSecurity(saved, new MessageListLog("Restore", new ArrayList<>()));
        assertFalse(security.findAllRoleNames(true).contains("secAfter"));
        assertFalse(security.findAllRoleNames(false).contains("secAfter"));
    }
}
