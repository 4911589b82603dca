package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlEnvironment;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods without their own annotation run with SUPPORTS: they join a caller's transaction if one
 * is active and otherwise run with none. Because of noRollbackFor = Exception.class, an exception
 * thrown from such a method does not mark a surrounding transaction for rollback.
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = {Exception.class})
public interface EnvironmentService extends RapidDeployService, LazyModelService<Environment> {
    // A method-level @Transactional replaces the interface-level one rather than merging with it.
    // These REQUIRED methods therefore lose noRollbackFor and fall back to Spring's default: roll
    // back on RuntimeException or Error, commit on checked exceptions. They open a transaction
    // when none is active.
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> createEnvironment(Environment environment);
    /**
     * Update the Project Environment using the Environment object and various optional validations
     * @param environment The Environment object being saved
     * @return The resulting Messages from the update
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> updateEnvironment(Environment environment);
    // Name-only counterpart of getProjects below; both are keyed by the Environment object, not by
    // id or display name.
    List<String> getProjectNames(Environment environment);
    // Runs under SUPPORTS, so without a caller's transaction the returned projects are loaded
    // outside any transaction.
    List<Project> getProjects(Environment environment);
    /**
     * Delete a {@link Environment} PROJECT SPECIFIC
     *
     * @param envId
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> deleteEnvironment(Number envId);

    /**
     * Delete a {@link Environment} ENV SPECIFIC
     * Right now, FULL LIFECYCLE Wipeout of the Environment from the system
     * ! Meaning, not just removing it from a specific project ...
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> deleteEnvironment(String name, String serverName);
    // Single-flag form; the two-flag overload further down filters on availability and enabled
    // state separately.
    List<Environment> findAll(boolean all);
    /**
     * Load the {@link Environment} objects of a server
     */
    List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayName);
    // Form without loadServerPlugin; the overload further down lets the caller also request the
    // server plugin.
    List<Environment> loadEnvironmentsByEnvType(EnvType type);
    /**
     * Load a {@link Environment}
     */
    Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverName);

    /**
     * Load a {@link Environment}
     * if FullLoad is true, environments are loaded with their respective {@link Project}
     *
     * @param envId
     */
    Environment loadEnvironmentById(Number envId, boolean fullLoad);
    // Adds loadServerPlugin to the two-argument form, which does not let the caller choose it.
    Environment loadEnvironmentById(Number envId, boolean fullLoad, boolean loadServerPlugin);

    /**
     * Validate if the Environment name is unique
     */
    boolean validateByNameAndServerName(String environmentDisplayName, String serverName, boolean isNew);
    /**
     * Load all Environment names
     * @param serverDisplayName
     * @return List of Display names
     */
    List<String> loadEnvironmentsNamesByServerDisplayName(String serverDisplayName);

    /**
     * Check to ensure that the user is in the approval group, and that the environment is enabled for approvals.
     * @param project
     * @param userName
     * @param environmentDisplayName
     */
    boolean isUserAbleToEditProjectEnvironment(Project project, String userName, String environmentDisplayName);

    /**
     * Check to ensure that the user is in the approval group, and that the environment is enabled for approvals (to raise an approval)
     * @param project
     * @param userName
     * @param environmentDisplayName
     */
    boolean isUserAbleToRequestEditProjectEnvironment(Project project, String userName, String environmentDisplayName);

    /**
     * Check to ensure that the user is in the approval group, and that the environment is enabled for approvals.
     * @param project
     * @param userName
     * @param environmentDisplayName
     */
    boolean isUserAbleToRemoveProjectEnvironment(Project project, String userName, String environmentDisplayName);

    /**
     * Used to decide if we do elevated validation checks.
     * @param displayName The environment display name
     * @param serverName The server display name
     * @return True if configured and controlled by elevated security
     */
    boolean isLiveEnvironment(String displayName, String serverName);

    /**
     * Find the Environments of a server.
     * @param enabledOnly If true, will ONLY returned Enabled
     */
    List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayName, boolean enabledOnly);

    /**
     * Load a {@link Environment}
     */
    Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverName, boolean loadServerPlugin);

    /** Find all Available Environments.  ONLY if the Server is available and Enabled
     * @param availableOnly If true will ONLY return available
     * @param enabledOnly If true, will ONLY return enabled
     */
    List<Environment> findAll(boolean availableOnly, boolean enabledOnly);

    /**
     * Load the {@link Environment} objects of a type
     */
    List<Environment> loadEnvironmentsByEnvType(EnvType type, boolean loadServerPlugin);

    /**
     * Count all environments
     */
    Long countAllEnvironments();
    // An environment is identified by display name plus server name, as in
    // loadEnvironmentByDisplayNameAndServerName, so a display name alone can match several
    // environments.
    List<Environment> loadEnvironmentsByDisplayName(String displayName);

    // Parameterless form; findAll(availableOnly, enabledOnly) gives the caller control over both
    // filters.
    List<Environment> findAvailableEnvironments();

    // Matches on server display names, not on environment names.
    List<Environment> findEnabledByServerNames(List<String> serverNames);

    // Same listing as the overload below, looked up by project name and environment display name
    // instead of a loaded Environment.
    List<File> listEnvironmentSnapshots(String projectName, String environmentDisplayName);
    // Snapshots come back as File handles rather than domain objects.
    List<File> listEnvironmentSnapshots(Environment environment);


    // Not annotated REQUIRED, so this delete runs under SUPPORTS. Outside a caller's transaction
    // it has none, and inside one its exceptions do not cause a rollback.
    List<Message> deleteEnvironmentSnapshot(String projectName, String environmentDisplayName, String name);
    // Same deletion keyed by a loaded Environment; the transaction rules above apply here too.
    List<Message> deleteEnvironmentSnapshot(Environment environment, String name);
    // Builds the tree for the named view from the given job requests, narrowed by the filter.
    ViewNode buildEnvironmentsTreeView(String viewName, Collection<JobRequest> jobRequests, ViewFilter filter);

    // The two restore forms differ in how outcomes are reported: this one takes a RapidDeployLog,
    // the other a message list. Under REQUIRED, an unchecked exception rolls back the restore.
    @Transactional(propagation = Propagation.REQUIRED)
    Environment restoreEnvironment(XmlServer xmlServer, Server server, XmlEnvironment xmlEnvironment, RapidDeployLog rapidDeployLog);

    // Takes the message list as a parameter instead of returning one; the restored Environment is
    // the return value.
    @Transactional(propagation = Propagation.REQUIRED)
    Environment restoreEnvironment(XmlServer xmlServer, Server server, XmlEnvironment xmlEnvironment, List<Message> messages);

    /**
     * If a live environment, toggle to enabled or disabled.  Otherwise, update from the UI.
     * @param id The environment id.
     * @return List of log messages throughout the process (to display or record).
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> enableDisableEnvironment(Integer id);
}
