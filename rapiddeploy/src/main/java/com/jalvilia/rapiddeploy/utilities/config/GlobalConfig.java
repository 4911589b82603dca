/*
 * Exposes the server settings as typed getters, injectable under the name globalConfig. Each
 * getter reads its key through PropertyCache at the moment it is called, so nothing is held here.
 * A reload there, for instance after MV_HOME changes, shows up on the next call. The plain string
 * getters give null for an absent key and the boolean getters give false. The two numeric getters
 * fall back to a fixed default.
 */
package com.jalvilia.rapiddeploy.utilities.config;

import java.text.SimpleDateFormat;
import java.util.Date;

import jakarta.inject.Named;

/**
 * The server-wide settings (bean "globalConfig"), read from {@link PropertyCache} on each call.
 */
@Named("globalConfig")
public class GlobalConfig {

    /**
     * Values come back already trimmed and with ${...} placeholders replaced by PropertyCache. The
     * result is null when neither properties file sets the key.
     */
    private static String get(String key) {
        return PropertyCache.getProperty(key);
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any letter case. An absent key, an empty value,
     * or a value such as "yes" or "1" all read as false.
     */
    private static boolean is(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /** The current time, formatted to be part of a log file name. */
    public String createDateForLogName() {
        // A missing or blank format falls back to a pattern of year, month, day, hour, minute,
        // second and milliseconds. A format that SimpleDateFormat cannot parse makes this call
        // throw IllegalArgumentException.
        String format = get("log.file.date.format");
        // A new SimpleDateFormat is built on each call because its instances keep mutable state
        // and must not be shared between threads.
        return new SimpleDateFormat(format != null && !format.isBlank() ? format : "yyyyMMdd_HHmmss_SSS").format(new Date());
    }

    public String getSuperUserName() {
        return get("rapiddeploy.superuser.name");
    }

    public boolean isRapidDeployClustered() {
        return is("rapiddeploy.clustered");
    }

    public int getMaxSimultaneousDeployments() {
        // Falls back to 5 when the setting is absent, blank or not a whole number. PropertyCache
        // parses the value as a Long and intValue narrows it to int.
        return PropertyCache.getPropertyAsNumber("rapiddeploy.max.simultaneous.deployments", 5).intValue();
    }

    public boolean isFailedPackageAllowed() {
        return is("rapiddeploy.failed.package.allowed");
    }

    public String getEmailRapidDeployUrl() {
        return get("email.rapiddeploy.url");
    }

    public String getEmailSenderAddress() {
        return get("email.sender.address");
    }

    public String getEmailSmtpHost() {
        return get("email.smtp.host");
    }

    public String getEmailSmtpPort() {
        return get("email.smtp.port");
    }

    public boolean isEmailSmtpStartTls() {
        return is("email.smtp.start.tls");
    }

    public String getEmailSmtpUsername() {
        return get("email.smtp.username");
    }

    /**
     * Returned exactly as stored in the properties file after placeholder resolution; no
     * decryption happens here.
     */
    public String getEmailSmtpPassword() {
        return get("email.smtp.password");
    }

    public String getDeploymentLogDirectory() {
        return get("deployment.log.directory");
    }

    public String getSnapshotDirectory() {
        return get("snapshot.directory");
    }

    public String getBuildStoreDirectory() {
        return get("buildstore.directory");
    }

    public String getBlueprintsDirectory() {
        return get("blueprints.directory");
    }

    public String getProxyHost() {
        return get("proxy.host");
    }

    public int getProxyPort() {
        // Gives 0 when the setting is absent, blank or not a whole number.
        return PropertyCache.getPropertyAsNumber("proxy.port", 0).intValue();
    }

    public String getProxyUser() {
        return get("proxy.user");
    }

    public String getProxyPassword() {
        return get("proxy.password");
    }

    public String getReleasesURL() {
        return get("releases.url");
    }

    public String getReleasesDateRegEx() {
        return get("releases.date.regex");
    }

    public String getReleasesDateFormat() {
        return get("releases.date.format");
    }

    public String getReleaseDownloadURL() {
        return get("releases.download.url");
    }

    public boolean isTelemetryEnabled() {
        return is("telemetry.enabled");
    }

    public String getTelemetryURL() {
        return get("telemetry.url");
    }

    public String getLdapInitialContextFactory() {
        return get("ldap.initial.context.factory");
    }

    /**
     * LDAPUtils.createInitialDirContext puts this, the factory and the authentication settings
     * into a Hashtable, which rejects null values. All three must therefore be set before any LDAP
     * bind.
     */
    public String getLdapProviderUrl() {
        return get("ldap.provider.url");
    }

    public String getLdapSecurityAuthentication() {
        return get("ldap.security.authentication");
    }

    public String getLdapSecurityPrincipalPattern() {
        return get("ldap.security.principal.pattern");
    }

    public String getLdapSecuritySearchPrincipal() {
        return get("ldap.security.search.principal");
    }

    public String getLdapSecuritySearchCredentials() {
        return get("ldap.security.search.credentials");
    }

    public String getLdapSecuritySearchUserDN() {
        return get("ldap.security.search.user.dn");
    }

    public String getLdapSecuritySearchUserFilterPattern() {
        return get("ldap.security.search.user.filter.pattern");
    }

    public String getLdapSecuritySearchMemberDN() {
        return get("ldap.security.search.member.dn");
    }

    public String getLdapSecuritySearchMemberFilterPattern() {
        return get("ldap.security.search.member.filter.pattern");
    }

    public boolean isLdapSecuritySearchMemberNestedGroupsEnabled() {
        return is("ldap.security.search.member.nested.groups.enabled");
    }

    public boolean isAuthenticationAddNewUser() {
        return is("authentication.add.new.user");
    }

    public boolean isAuthenticationAddUserGroups() {
        return is("authentication.add.user.groups");
    }

    public boolean isAuthenticationUpdateUserGroups() {
        return is("authentication.update.user.groups");
    }

    public boolean isAuthenticationAllowOnlyMembers() {
        return is("authentication.allow.only.members");
    }

    public boolean isLdapSyncUsersEnabled() {
        return is("ldap.sync.users.enabled");
    }

    public boolean isLdapSyncGroupsEnabled() {
        return is("ldap.sync.groups.enabled");
    }

    public boolean isLdapSyncGroupsNestedEnabled() {
        return is("ldap.sync.groups.nested.enabled");
    }

    public boolean isLdapSyncUserGroupMembersMode() {
        return is("ldap.sync.user.group.members.mode");
    }

    public boolean isLdapSyncGroupUserMembersMode() {
        return is("ldap.sync.group.user.members.mode");
    }
}
