/*
 * Origin of a user or group; the LDAP factories set LDAP.
 */
package com.jalvilia.rapiddeploy.domain.security;

public enum SourceType {
    LDAP, RD
}
