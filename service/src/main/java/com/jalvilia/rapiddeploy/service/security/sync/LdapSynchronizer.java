/*
 * Declares four synchronisation operations that may throw NamingException: two take a user and a
 * group collection, and two take no arguments. The type-level Transactional annotation with
 * REQUIRED propagation makes each call join the caller's transaction or start a new one.
 */
package com.jalvilia.rapiddeploy.service.security.sync;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.util.Collection;

import javax.naming.NamingException;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.REQUIRED)
public interface LdapSynchronizer {

    public void synchroniseNewUser(UserDetail ldapUser, Collection<Group> ldapGroups) throws NamingException;
    public void synchroniseExistingUser(UserDetail dbUser, Collection<Group> ldapGroups) throws NamingException;
    public void syncronizeUsers() throws NamingException;
    public void syncronizeGroups() throws NamingException;

}
