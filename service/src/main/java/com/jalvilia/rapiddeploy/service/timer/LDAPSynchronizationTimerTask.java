/*
 * Runs LDAP synchronization from a timer, reading GlobalConfig flags on every run to decide
 * whether LdapSynchronizer syncs users, groups or both, and in what order. Users and groups are
 * handled in two blocks, each catching NamingException on its own, so a failure in the first block
 * still lets the second run.
 */
package com.jalvilia.rapiddeploy.service.timer;

import com.jalvilia.rapiddeploy.service.security.sync.LdapSynchronizer;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("ldapSynchronizationTimerTask")
public class LDAPSynchronizationTimerTask extends JalviLiaTimerTask {

	private static final Log log = LogFactory.getLog(LDAPSynchronizationTimerTask.class);

	@Inject
	private GlobalConfig globalConfig;

	@Inject
	private LdapSynchronizer ldapSynchronizer;

	public LDAPSynchronizationTimerTask() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvilia.rapiddeploy.service.timer.JalviLiaTimerTask#process()
	 */
	@Override
	public void process() {
		if (log.isDebugEnabled()) {
			log.debug("process");
		}

		// With users and groups both enabled, the membership modes only set the order. With the
		// user-group-members mode on, groups sync first, then users. With only the
		// group-user-members mode on, users sync first, in the second block. With neither mode on,
		// users sync, then groups. In each case every pass runs once.
		if (globalConfig.isLdapSyncUsersEnabled()) {
			try {
				if (globalConfig.isLdapSyncUserGroupMembersMode() && globalConfig.isLdapSyncGroupsEnabled()) {
					ldapSynchronizer.syncronizeGroups();
				}

				if (!globalConfig.isLdapSyncGroupUserMembersMode() || !globalConfig.isLdapSyncGroupsEnabled()) {
					ldapSynchronizer.syncronizeUsers();
				}
			} catch (NamingException e) {
				log.error(e.getMessage(), e);
			}
		}

		if (globalConfig.isLdapSyncGroupsEnabled()) {
			try {
				if (globalConfig.isLdapSyncGroupUserMembersMode() && globalConfig.isLdapSyncUsersEnabled()) {
					ldapSynchronizer.syncronizeUsers();
				}

				if (!globalConfig.isLdapSyncUserGroupMembersMode() || !globalConfig.isLdapSyncUsersEnabled()) {
					ldapSynchronizer.syncronizeGroups();
				}
			} catch (NamingException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

}
