/*
 * Opens JNDI directory contexts against the LDAP server named in the GlobalConfig settings and
 * runs subtree searches on them. It also checks whether text parses as a distinguished name. A
 * caller first binds with createInitialDirContext and then passes that context to search. Closing
 * the context and the returned enumeration is left to the caller.
 */
package com.jalvilia.rapiddeploy.utilities.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JNDI access to the LDAP server the {@link GlobalConfig} LDAP settings name.
 */
public final class LDAPUtils {

    private static final Log log = LogFactory.getLog(LDAPUtils.class);

    private LDAPUtils() {
    }

    /** Binds to the configured LDAP server as the given principal. */
    public static InitialDirContext createInitialDirContext(String principal, String credentials, GlobalConfig globalConfig)
            throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, globalConfig.getLdapInitialContextFactory());
        env.put(Context.PROVIDER_URL, globalConfig.getLdapProviderUrl());
        env.put(Context.SECURITY_AUTHENTICATION, globalConfig.getLdapSecurityAuthentication());
        // Principal and credentials are added only when given, because Hashtable throws
        // NullPointerException on a null value; leaving both null lets a bind without them go
        // ahead.
        if (principal != null) {
            env.put(Context.SECURITY_PRINCIPAL, principal);
        }
        if (credentials != null) {
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }
        if (log.isDebugEnabled()) {
            // Only the URL and principal are logged; the credentials never appear in the message.
            log.debug("Binding to " + globalConfig.getLdapProviderUrl() + " as " + principal);
        }
        return new InitialDirContext(env);
    }

    /** Searches the subtree under the base DN; result names are relative to it. */
    public static NamingEnumeration<SearchResult> search(InitialDirContext context, String baseDN, String filter)
            throws NamingException {
        SearchControls controls = new SearchControls();
        // Subtree scope covers the base entry and every level below it; the other SearchControls
        // fields keep their defaults.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return context.search(baseDN, filter, controls);
    }

    public static boolean isValidDN(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        try {
            // LdapName needs a list of type=value parts. For example "cn=admin,dc=example,dc=com"
            // gives true, while "admin" throws InvalidNameException and gives false.
            return !new LdapName(name).isEmpty();
        } catch (NamingException | IllegalArgumentException e) {
            return false;
        }
    }
}
