/*
 * Declares each permission once as a constant whose id is its own constant name. All of them are
 * then listed, in declaration order, in one unmodifiable list. getAll hands out a fresh modifiable
 * copy, so a caller can add to it or remove from it without touching the shared list or other
 * callers' copies. Because permissions compare by id, a permission read from XML with the same id
 * equals its constant.
 */
package com.jalvilia.rapiddeploy.domain.security.xml;

import com.jalvilia.rapiddeploy.domain.security.xml.Permission.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every permission the services check, and the list a new security document starts with.
 */
public final class Permissions {

    /**
     * Deployment jobs check both the project and the environment type, so a role grants them only
     * for its own projects and environment types.
     */
    public static final Permission JOB_RUN_DEPLOYMENT = new Permission("JOB_RUN_DEPLOYMENT", "Run Deployment Job", Category.JOB, true, true);
    public static final Permission JOB_RERUN_DEPLOYMENT = new Permission("JOB_RERUN_DEPLOYMENT", "Re-run Deployment Job", Category.JOB, true, true);
    /**
     * Promotion and scheduling check the project only, not the environment type.
     */
    public static final Permission JOB_RUN_PROMOTION = new Permission("JOB_RUN_PROMOTION", "Run Promotion Job", Category.JOB, true, false);
    public static final Permission JOB_SCHEDULE_PROJ_JOB = new Permission("JOB_SCHEDULE_PROJ_JOB", "Schedule Project Job", Category.JOB, true, false);
    /**
     * These job actions, like most of the permissions below, set neither flag, so a role grants
     * them everywhere. No permission sets checkType without also setting checkProject.
     */
    public static final Permission JOB_RESCHEDULE = new Permission("JOB_RESCHEDULE", "Reschedule Job", Category.JOB, false, false);
    public static final Permission JOB_CANCEL = new Permission("JOB_CANCEL", "Cancel Job", Category.JOB, false, false);
    public static final Permission JOB_RESUME = new Permission("JOB_RESUME", "Resume Job", Category.JOB, false, false);
    public static final Permission JOB_SKIP = new Permission("JOB_SKIP", "Skip Job Step", Category.JOB, false, false);
    /**
     * Adding a project checks no project, and neither do creating project files or uploading a
     * project.
     */
    public static final Permission PROJECT_ADD = new Permission("PROJECT_ADD", "Add Project", Category.PROJECT, false, false);
    /**
     * From here to PROJECT_PKG_DELETE, every action except PROJECT_CREATE_FILES and PROJECT_UPLOAD
     * is checked against the role's projects only.
     */
    public static final Permission PROJECT_COPY = new Permission("PROJECT_COPY", "Copy Project", Category.PROJECT, true, false);
    public static final Permission PROJECT_CREATE_FILES = new Permission("PROJECT_CREATE_FILES", "Create Project Files", Category.PROJECT, false, false);
    public static final Permission PROJECT_SAVE_CHANGES = new Permission("PROJECT_SAVE_CHANGES", "Save Project Changes", Category.PROJECT, true, false);
    public static final Permission PROJECT_RSRCS_EDIT = new Permission("PROJECT_RSRCS_EDIT", "Edit Project Resources", Category.PROJECT, true, false);
    public static final Permission PROJECT_DELETE = new Permission("PROJECT_DELETE", "Delete Project", Category.PROJECT, true, false);
    public static final Permission PROJECT_IMPORT = new Permission("PROJECT_IMPORT", "Import Project", Category.PROJECT, true, false);
    public static final Permission PROJECT_DOWNLOAD = new Permission("PROJECT_DOWNLOAD", "Download Project", Category.PROJECT, true, false);
    public static final Permission PROJECT_UPLOAD = new Permission("PROJECT_UPLOAD", "Upload Project", Category.PROJECT, false, false);
    public static final Permission PROJECT_SCM = new Permission("PROJECT_SCM", "Project Source Control", Category.PROJECT, true, false);
    public static final Permission PROJECT_PKG_ADD = new Permission("PROJECT_PKG_ADD", "Add Deployment Package", Category.PROJECT, true, false);
    public static final Permission PROJECT_PKG_EDIT = new Permission("PROJECT_PKG_EDIT", "Edit Deployment Package", Category.PROJECT, true, false);
    public static final Permission PROJECT_PKG_DELETE = new Permission("PROJECT_PKG_DELETE", "Delete Deployment Package", Category.PROJECT, true, false);
    /**
     * Target actions check both the project and the environment type, as deployment jobs do.
     */
    public static final Permission PROJECT_ENV_CREATE = new Permission("PROJECT_ENV_CREATE", "Create Project Target", Category.PROJECT, true, true);
    public static final Permission PROJECT_ENV_COPY = new Permission("PROJECT_ENV_COPY", "Copy Project Target", Category.PROJECT, true, true);
    public static final Permission PROJECT_ENV_EDIT = new Permission("PROJECT_ENV_EDIT", "Edit Project Target", Category.PROJECT, true, true);
    public static final Permission PROJECT_ENV_REQ_CHANGES = new Permission("PROJECT_ENV_REQ_CHANGES", "Request Project Target Changes", Category.PROJECT, true, true);
    public static final Permission PROJECT_ENV_DELETE = new Permission("PROJECT_ENV_DELETE", "Delete Project Target", Category.PROJECT, true, true);
    public static final Permission PROJECT_ENV_PROMOTE = new Permission("PROJECT_ENV_PROMOTE", "Promote Project Target", Category.PROJECT, true, true);
    /**
     * Every server, environment, snapshot and library permission sets neither flag.
     */
    public static final Permission RESOURCES_SVR_ADD = new Permission("RESOURCES_SVR_ADD", "Add Server", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_SVR_EDIT = new Permission("RESOURCES_SVR_EDIT", "Edit Server", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_SVR_ENABLE = new Permission("RESOURCES_SVR_ENABLE", "Enable/Disable Server", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_SVR_DELETE = new Permission("RESOURCES_SVR_DELETE", "Delete Server", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_SVR_DISCOVER = new Permission("RESOURCES_SVR_DISCOVER", "Discover Server", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_ENV_ADD = new Permission("RESOURCES_ENV_ADD", "Add Environment", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_ENV_EDIT = new Permission("RESOURCES_ENV_EDIT", "Edit Environment", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_ENV_ENABLE = new Permission("RESOURCES_ENV_ENABLE", "Enable/Disable Environment", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_ENV_DELETE = new Permission("RESOURCES_ENV_DELETE", "Delete Environment", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_ENV_EXPORT = new Permission("RESOURCES_ENV_EXPORT", "Export Environment", Category.RESOURCES, false, false);
    /**
     * Setting an environment's type is not scoped by type itself.
     */
    public static final Permission RESOURCES_ENV_TYPE = new Permission("RESOURCES_ENV_TYPE", "Set Environment Type", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_SNAPSHOT_DELETE = new Permission("RESOURCES_SNAPSHOT_DELETE", "Delete Snapshot", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_LIB_ADD = new Permission("RESOURCES_LIB_ADD", "Add Library Resource", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_LIB_EDIT = new Permission("RESOURCES_LIB_EDIT", "Edit Library Resource", Category.RESOURCES, false, false);
    public static final Permission RESOURCES_LIB_DELETE = new Permission("RESOURCES_LIB_DELETE", "Delete Library Resource", Category.RESOURCES, false, false);
    /**
     * Every security permission sets neither flag, so it applies across all projects and
     * environment types.
     */
    public static final Permission SECURITY_USER_ADD = new Permission("SECURITY_USER_ADD", "Add User", Category.SECURITY, false, false);
    public static final Permission SECURITY_USER_EDIT = new Permission("SECURITY_USER_EDIT", "Edit User", Category.SECURITY, false, false);
    public static final Permission SECURITY_USER_CHG_PWD = new Permission("SECURITY_USER_CHG_PWD", "Change User Password", Category.SECURITY, false, false);
    public static final Permission SECURITY_USER_DELETE = new Permission("SECURITY_USER_DELETE", "Delete User", Category.SECURITY, false, false);
    public static final Permission SECURITY_USER_ASSIGN = new Permission("SECURITY_USER_ASSIGN", "Assign Users", Category.SECURITY, false, false);
    public static final Permission SECURITY_GROUP_ADD = new Permission("SECURITY_GROUP_ADD", "Add Group", Category.SECURITY, false, false);
    public static final Permission SECURITY_GROUP_EDIT = new Permission("SECURITY_GROUP_EDIT", "Edit Group", Category.SECURITY, false, false);
    public static final Permission SECURITY_GROUP_DELETE = new Permission("SECURITY_GROUP_DELETE", "Delete Group", Category.SECURITY, false, false);
    public static final Permission SECURITY_GROUP_ASSIGN = new Permission("SECURITY_GROUP_ASSIGN", "Assign Groups", Category.SECURITY, false, false);
    public static final Permission SECURITY_ROLE_ADD = new Permission("SECURITY_ROLE_ADD", "Add Role", Category.SECURITY, false, false);
    public static final Permission SECURITY_ROLE_EDIT = new Permission("SECURITY_ROLE_EDIT", "Edit Role", Category.SECURITY, false, false);
    public static final Permission SECURITY_ROLE_DELETE = new Permission("SECURITY_ROLE_DELETE", "Delete Role", Category.SECURITY, false, false);
    public static final Permission SECURITY_PROJ_GROUP_ADD = new Permission("SECURITY_PROJ_GROUP_ADD", "Add Project Group", Category.SECURITY, false, false);
    public static final Permission SECURITY_PROJ_GROUP_EDIT = new Permission("SECURITY_PROJ_GROUP_EDIT", "Edit Project Group", Category.SECURITY, false, false);
    public static final Permission SECURITY_PROJ_GROUP_DELETE = new Permission("SECURITY_PROJ_GROUP_DELETE", "Delete Project Group", Category.SECURITY, false, false);
    public static final Permission SECURITY_PROJ_GROUP_ASSIGN = new Permission("SECURITY_PROJ_GROUP_ASSIGN", "Assign Project Groups", Category.SECURITY, false, false);
    public static final Permission SECURITY_ENV_TYPE_ADD = new Permission("SECURITY_ENV_TYPE_ADD", "Add Environment Type", Category.SECURITY, false, false);
    public static final Permission SECURITY_ENV_TYPE_EDIT = new Permission("SECURITY_ENV_TYPE_EDIT", "Edit Environment Type", Category.SECURITY, false, false);
    public static final Permission SECURITY_ENV_TYPE_DELETE = new Permission("SECURITY_ENV_TYPE_DELETE", "Delete Environment Type", Category.SECURITY, false, false);
    /**
     * The miscellaneous permissions are also unscoped.
     */
    public static final Permission MISC_ADMIN_INFO_VIEW = new Permission("MISC_ADMIN_INFO_VIEW", "View Administration Information", Category.MISC, false, false);
    public static final Permission MISC_PLUGIN = new Permission("MISC_PLUGIN", "Run Plugin Job", Category.MISC, false, false);

    /**
     * Holds all 63 constants above in declaration order. Eight of them check both project and
     * type, twelve check the project only, and the other 43 check neither. A new constant must
     * also be added here, or getAll will not return it.
     */
    private static final List<Permission> ALL = Collections.unmodifiableList(Arrays.asList(
            JOB_RUN_DEPLOYMENT, JOB_RERUN_DEPLOYMENT, JOB_RUN_PROMOTION, JOB_SCHEDULE_PROJ_JOB,
            JOB_RESCHEDULE, JOB_CANCEL, JOB_RESUME, JOB_SKIP,
            PROJECT_ADD, PROJECT_COPY, PROJECT_CREATE_FILES, PROJECT_SAVE_CHANGES,
            PROJECT_RSRCS_EDIT, PROJECT_DELETE, PROJECT_IMPORT, PROJECT_DOWNLOAD,
            PROJECT_UPLOAD, PROJECT_SCM, PROJECT_PKG_ADD, PROJECT_PKG_EDIT,
            PROJECT_PKG_DELETE, PROJECT_ENV_CREATE, PROJECT_ENV_COPY, PROJECT_ENV_EDIT,
            PROJECT_ENV_REQ_CHANGES, PROJECT_ENV_DELETE, PROJECT_ENV_PROMOTE, RESOURCES_SVR_ADD,
            RESOURCES_SVR_EDIT, RESOURCES_SVR_ENABLE, RESOURCES_SVR_DELETE, RESOURCES_SVR_DISCOVER,
            RESOURCES_ENV_ADD, RESOURCES_ENV_EDIT, RESOURCES_ENV_ENABLE, RESOURCES_ENV_DELETE,
            RESOURCES_ENV_EXPORT, RESOURCES_ENV_TYPE, RESOURCES_SNAPSHOT_DELETE, RESOURCES_LIB_ADD,
            RESOURCES_LIB_EDIT, RESOURCES_LIB_DELETE, SECURITY_USER_ADD, SECURITY_USER_EDIT,
            SECURITY_USER_CHG_PWD, SECURITY_USER_DELETE, SECURITY_USER_ASSIGN, SECURITY_GROUP_ADD,
            SECURITY_GROUP_EDIT, SECURITY_GROUP_DELETE, SECURITY_GROUP_ASSIGN, SECURITY_ROLE_ADD,
            SECURITY_ROLE_EDIT, SECURITY_ROLE_DELETE, SECURITY_PROJ_GROUP_ADD, SECURITY_PROJ_GROUP_EDIT,
            SECURITY_PROJ_GROUP_DELETE, SECURITY_PROJ_GROUP_ASSIGN, SECURITY_ENV_TYPE_ADD, SECURITY_ENV_TYPE_EDIT,
            SECURITY_ENV_TYPE_DELETE, MISC_ADMIN_INFO_VIEW, MISC_PLUGIN));

    /**
     * Only the static members are used.
     */
    private Permissions() {
    }

    /**
     * A new list holding every permission.
     */
    public static List<Permission> getAll() {
        // Copies the list, so callers may change the result; the Permission objects inside are the
        // shared constants.
        return new ArrayList<>(ALL);
    }
}
