package com.jalvilia.rapiddeploy.service.security;

import com.jalvilia.rapiddeploy.service.ServerContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;

import java.net.InetAddress;

/**
 * An in-memory LDAP directory on 127.0.0.1 where the test settings point: people under ou=people (password
 * "secret"), groups of names under ou=groups, the search principal cn=admin (password "admin").
 */
public final class LdapDirectory {

    public static final String PEOPLE = "ou=people," + ServerContext.LDAP_BASE;
    public static final String GROUPS = "ou=groups," + ServerContext.LDAP_BASE;

    private final InMemoryDirectoryServer server;

    public LdapDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ServerContext.LDAP_BASE);
        config.addAdditionalBindCredentials("cn=admin," + ServerContext.LDAP_BASE, "admin");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                ServerContext.ldapPort(), null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: " + ServerContext.LDAP_BASE, "objectClass: domain", "dc: rd");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups");
        server.startListening();
    }

    public void addPerson(String uid, String givenName, String sn) throws Exception {
        server.add("dn: uid=" + uid + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + givenName + " " + sn,
                "givenName: " + givenName, "sn: " + sn, "mail: " + uid + "@localhost", "userPassword: secret");
    }

    public void addGroup(String cn, String... memberUids) throws Exception {
        String[] ldif = new String[memberUids.length + 4];
        ldif[0] = "dn: cn=" + cn + "," + GROUPS;
        ldif[1] = "objectClass: groupOfNames";
        ldif[2] = "cn: " + cn;
        ldif[3] = "description: " + cn + " from LDAP";
        for (int i = 0; i < memberUids.length; i++) {
            ldif[i + 4] = "member: uid=" + memberUids[i] + "," + PEOPLE;
        }
        server.add(ldif);
    }

    public void replaceMembers(String cn, String... memberUids) throws Exception {
        String[] ldif = new String[memberUids.length + 3];
        ldif[0] = "dn: cn=" + cn + "," + GROUPS;
        ldif[1] = "changetype: modify";
        ldif[2] = "replace: member";
        for (int i = 0; i < memberUids.length; i++) {
            ldif[i + 3] = "member: uid=" + memberUids[i] + "," + PEOPLE;
        }
        server.modify(ldif);
    }

    public void delete(String dn) throws LDAPException {
        server.delete(dn);
    }

    public void stop() {
        server.shutDown(true);
    }
}
