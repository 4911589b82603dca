package com.jalvilia.rapiddeploy.service.security;

import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Properties;

/**
 * An in-memory LDAP directory where the test settings point: people (password "secret") under {@link #PEOPLE}, groups
 * of names under {@link #GROUPS}, the search principal cn=admin (password "admin").
 */
public final class LdapDirectory {

    public static final String PEOPLE = "ou=people," + ServerContext.LDAP_BASE;
    public static final String GROUPS = "ou=groups," + ServerContext.LDAP_BASE;

    private final InMemoryDirectoryServer server;

    public LdapDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ServerContext.LDAP_BASE);
        // The admin credential is a bind credential only, not an entry in the tree.
        config.addAdditionalBindCredentials("cn=admin," + ServerContext.LDAP_BASE, "admin");
        // Listens on loopback at the port from ServerContext, which is where the test settings
        // point.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), ServerContext.ldapPort(), null));
        server = new InMemoryDirectoryServer(config);
        // The base entry is added before the two units, since an entry needs its parent to exist.
        server.add("dn: " + ServerContext.LDAP_BASE, "objectClass: domain", "dc: rd");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups");
        server.startListening();
    }

    public void addPerson(String uid) throws Exception {
        server.add("dn: uid=" + uid + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid, "givenName: Given",
                "sn: " + uid + "Sn", "mail: " + uid + "@localhost", "userPassword: secret");
    }

    public void addGroup(String cn, String memberUid) throws Exception {
        server.add("dn: cn=" + cn + "," + GROUPS, "objectClass: groupOfNames", "cn: " + cn, "description: " + cn + " from LDAP",
                "member: uid=" + memberUid + "," + PEOPLE);
    }

    public void setMember(String cn, String memberUid) throws Exception {
        // "replace" drops every former member, leaving only the given one.
        server.modify("dn: cn=" + cn + "," + GROUPS, "changetype: modify", "replace: member", "member: uid=" + memberUid + "," + PEOPLE);
    }

    /** Adds a member DN to an entry, once per entry (on a person: its group, as read in the user group members mode). */
    public void addMember(String dn, String memberDn) throws Exception {
        // extensibleObject allows "member" on an entry whose class lacks it, and "-" separates the
        // two changes. Adding the same objectClass twice fails, hence once per entry.
        server.modify("dn: " + dn, "changetype: modify", "add: objectClass", "objectClass: extensibleObject", "-", "add: member",
                "member: " + memberDn);
    }

    /** Sets a server setting in the loaded settings and returns its former value. */
    public static String setting(String key, String value) throws Exception {
        Field field = PropertyCache.class.getDeclaredField("properties");
        field.setAccessible(true);
        // Reading a key first makes the cache load its settings before their Properties object is
        // changed.
        PropertyCache.getProperty(key);
        // setProperty returns the former value, or null if the key was not set, so a caller can
        // put it back.
        return (String) ((Properties) field.get(null)).setProperty(key, value);
    }

    public void delete(String dn) throws Exception {
        server.delete(dn);
    }

    public void stop() {
        // true also closes open client connections.
        server.shutDown(true);
    }
}
