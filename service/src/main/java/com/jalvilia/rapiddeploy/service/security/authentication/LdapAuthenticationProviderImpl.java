/*
 * Like the Active Directory variant, this authenticates by binding as the user, but it also reads
 * the user's directory attributes and resolves group membership. Control runs from retrieveUser to
 * authenticateAgainstLdap, which binds and may require membership, then to the database lookup.
 * After that, the user's record is converted or created and its groups added, or an existing LDAP
 * user's groups are refreshed through LdapSynchronizer. Group searches use a separate search
 * account, cover each configured base and may follow nested groups, tracking visited DNs to stop
 * loops. Configuration values are cached on first use.
 */
package com.jalvilia.rapiddeploy.service.security.authentication;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.security.sync.LdapSynchronizer;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.LDAPUtils;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class LdapAuthenticationProviderImpl extends DbAuthenticationProviderImpl
{
	private static final Log log = LogFactory.getLog(LdapAuthenticationProviderImpl.class);

	@Inject
	private LdapSynchronizer ldapSynchronizer;

	@Inject
	private GlobalConfig globalConfig;

	private Boolean isLDAPConfigured;

	private String searchPrincipal;

	private String searchCredentials;

	@Override
	protected final UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException
	{
		UserDetail ldapUser = null;

		if(globalConfig.getSuperUserName().equals(username))
		{
			// It's admin super user
			return super.retrieveUser(username, authentication);
		}

		if(isLDAPConfigured())
		{
			// Null when the principal is not accepted as a DN by LDAPUtils.isValidDN; a new user
			// is then created from null attributes.
			Attributes attributes = authenticateAgainstLdap(username, authentication.getCredentials());

			try
			{
				ldapUser = (UserDetail) super.retrieveUser(username, authentication);

				if(!ldapUser.getSourceType().equals(SourceType.LDAP))
				{
					try
					{
						// if not an LDAP user, transform it into a LDAP user
						if(log.isDebugEnabled()) log.debug("User [" + username + "] found but is NOT LDAP type. Updating user source.");
						ldapUser.setSourceType(SourceType.LDAP);
						userDetailRepository.save(ldapUser);
						
						// Add Existing LDAP Groups
                    	if(globalConfig.isAuthenticationAddUserGroups())
                    	{
                    		// Runs only when a record switches to LDAP; later logins find it
                    		// LDAP-typed and take the update branch instead.
                    		addUserGroupsFromLDAP(username, ldapUser);
                    	}
					}
					catch(Exception e)
					{
						log.error(e.getMessage(), e);
						throw new AuthenticationServiceException(e.getMessage(), e);
					}
				}
				else
				{
					// Update LDAP Groups on an EXISTING LDAP USER
					if(globalConfig.isAuthenticationUpdateUserGroups())
					{
						try
						{
							// A failed group refresh fails the whole login as
							// AuthenticationServiceException.
							updateUserGroupsFromLDAP(username, ldapUser);
						}
						catch(Exception e)
						{
							log.error(e.getMessage(), e);
							throw new AuthenticationServiceException(e.getMessage(), e);
						}
					}
				}
			}
			catch(UsernameNotFoundException ex)
			{
				if(log.isDebugEnabled()) log.debug("User [" + username + "] NOT FOUND.");
				if(!globalConfig.isAuthenticationAddNewUser())
				{
					log.warn("User [" + username + "] does not exist.");
					throw new AuthenticationServiceException("Invalid User.");
				}
				
            	try
				{
                	if(log.isDebugEnabled()) log.debug("Adding new LDAP user.");
					// The attributes read during the bind fill the new record's fields.
					ldapUser = UserDetail.createUserDetailFromLDAPEntry(username, attributes);
					userDetailRepository.createDefaultUser(ldapUser);
					
					// A group lookup failure here lands in the catch below and fails the login
					// after createDefaultUser has already run.
					if(globalConfig.isAuthenticationAddUserGroups())
                	{
                		// Add Existing LDAP Groups
                		addUserGroupsFromLDAP(username, ldapUser);
                	}
					
					// Once created, check again that the user exist as is enabled
					ldapUser = userDetailRepository.loadUserDetailByUsername(username, true);
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
					throw new AuthenticationServiceException(e.getMessage(), e);
				}
			}
			catch(DataAccessException e)
			{
				log.error(e.getMessage(), e);
				throw new AuthenticationServiceException(e.getMessage(), e);
			}
			
			if(ldapUser == null)
			{
				log.warn("UserDetailsService returned null, which is an interface contract violation");
				throw new AuthenticationServiceException("Authentication failed.");
			}

			return ldapUser;
		}
		else
		{
			log.warn("Invalid LDAP server configuration, please check the LDAP settings: " + toString());
			throw new AuthenticationServiceException("Authentication failed.");
		}
	}

	@Override
	protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException
	{
		// Non-super users get no local password comparison, because the bind in
		// authenticateAgainstLdap already proved their password.
		if(globalConfig.getSuperUserName().equals(userDetails.getUsername()))
		{
			// It's admin super user
			super.additionalAuthenticationChecks(userDetails, authentication);
		}
	}

	private void updateUserGroupsFromLDAP(String username, UserDetail ldapUser) throws NamingException
	{
		if(log.isDebugEnabled()) log.debug("Updating existing LDAP user groups.");
		Set<Group> ldapGroups = searchGroupsMembership(username);
		// Unlike addUserGroupsFromLDAP, an empty set is still passed on; only null, from an
		// invalid user DN, skips synchronisation.
		if(ldapGroups != null)
		{
			ldapSynchronizer.synchroniseExistingUser(ldapUser, ldapGroups);
		}
	}

	private void addUserGroupsFromLDAP(String username, UserDetail ldapUser) throws NamingException
	{
		if(log.isDebugEnabled()) log.debug("Adding existing LDAP user groups.");
		Set<Group> ldapGroups = searchGroupsMembership(username);
		// Null and empty both skip synchronisation for a new user.
		if(CollectionUtils.isNotEmpty(ldapGroups))
		{
			ldapSynchronizer.synchroniseNewUser(ldapUser, ldapGroups);
		}
	}
	
	/**
	 * Binds to the LDAP with the given principal and credentials and, when the principal is a valid DN, retrieves its attributes.
	 * It will not check that it belong to a group.
	 */
	private Attributes lookupUserAttributes(String securityPrincipal, Object credentials) throws NamingException
	{
		InitialDirContext idc = null;
		try
		{
			if(log.isDebugEnabled()) log.debug("Security Principal: " + securityPrincipal);

			// A failed bind throws javax.naming.AuthenticationException out to
			// authenticateAgainstLdap, where it becomes BadCredentialsException.
			idc = LDAPUtils.createInitialDirContext(securityPrincipal, credentials.toString(), globalConfig);
			
			if(LDAPUtils.isValidDN(securityPrincipal))
			{
				return idc.getAttributes(securityPrincipal);
			}
			else
			{
				return null;
			}
		}
		finally
		{
			if(idc != null)
			{
				try
				{
					idc.close();
				}
				catch(Exception e)
				{
					log.warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * It will validate the authentication using credentials and LDAP, optionally checking group membership.
	 */
	protected Attributes authenticateAgainstLdap(String username, Object credentials)
	{
		InitialDirContext idc = null;
		try
		{
			if(StringUtils.isEmpty(username))
			{
				if(log.isDebugEnabled()) log.debug("Username is EMPTY!");
				throw new javax.naming.AuthenticationException("Username is EMPTY!");
			}
			if((credentials == null) || StringUtils.isEmpty(credentials.toString()))
			{
				if(log.isDebugEnabled()) log.debug("Credentials are EMPTY!");
				throw new javax.naming.AuthenticationException("Credentials are EMPTY!");
			}

			if(log.isDebugEnabled()) log.debug("Authentication Allow Only Members: " + globalConfig.isAuthenticationAllowOnlyMembers());

			// The bind uses the user's own credentials, so the password is checked before
			// membership.
			Attributes attributes = lookupUserAttributes(String.format(globalConfig.getLdapSecurityPrincipalPattern(), username), credentials);
			
			// Membership is checked with the search account, not the user's bind. A non-member
			// with the right password is rejected.
			if(globalConfig.isAuthenticationAllowOnlyMembers() && !checkMembership(username))
			{
				if(log.isDebugEnabled()) log.debug("User membership validation failed for user (" + username + ").");
				// BadCredentialsException is not a NamingException, so it passes the catch blocks
				// below unchanged.
				throw new BadCredentialsException("User membership validation failed for user (" + username + ").");
			}
			
			return attributes;
		}
		catch(CommunicationException e)
		{
			log.error(e.getMessage(), e);
			throw new AuthenticationServiceException("Could not connect to LDAP server, please check the LDAP settings: " + toString(), e);
		}
		catch(javax.naming.AuthenticationException e)
		{
			throw new BadCredentialsException("Authentication for user (" + username + ") failed");
		}
		catch(NamingException e)
		{
			log.error(e.getMessage(), e);
			throw new BadCredentialsException("Generic Error on user authentication (" + username + ") operation.");
		}
		finally
		{
			if(idc != null)
			{
				try
				{
					idc.close();
				}
				catch(Exception e)
				{
					log.warn(e.getMessage(), e);
				}
			}
		}
	}

	private boolean checkMembership(String username) throws NamingException
	{
		// Null (invalid DN) and an empty set both count as not a member.
		return CollectionUtils.isNotEmpty(searchGroupsMembership(username));
	}

	/**
	 * Connects with the search principal and searches whether the user belongs to any of the configured LDAP groups.
	 */
	private Set<Group> searchGroupsMembership(String username) throws NamingException
	{
		if(log.isDebugEnabled()) log.debug("Usename: " + username);

		// Uses the same pattern as the bind principal, so the DN searched for is exactly the
		// principal the user bound as.
		String userDN = String.format(globalConfig.getLdapSecurityPrincipalPattern(), username);
		// A pipe-separated list of search bases; "ou=groups,dc=x|ou=teams,dc=x" gives two
		// searches.
		String searchDNs = globalConfig.getLdapSecuritySearchMemberDN();

		if(log.isDebugEnabled())
		{
			log.debug("User DN: " + userDN);
			log.debug("Search DNs: " + searchDNs);
			log.debug("Search Principal: " + getSearchPrincipal());
		}

		InitialDirContext idc = null;
		
		// Returns null before opening any connection; callers treat null as "no groups known".
		if(!LDAPUtils.isValidDN(userDN))
		{
			return null;
		}

		try
		{
			Set<Group> groups = new HashSet<Group>();
			// With a blank search principal no search runs and an empty set is returned, which
			// rejects every user when only members are allowed.
			if(StringUtils.isNotBlank(username) && StringUtils.isNotBlank(getSearchPrincipal()))
			{
				idc = LDAPUtils.createInitialDirContext(getSearchPrincipal(), getSearchCredentials(), globalConfig);

				if(log.isDebugEnabled()) log.debug("Initial Directory Context: " + idc);
				
				// The split takes a regex, so the pipe must be escaped. All bases share one
				// context and one result set.
				for(String searchDN : searchDNs.split("\\|"))
				{
					searchGroupsMembership(searchDN, userDN, idc, groups);
				}
			}

			if(log.isDebugEnabled()) log.debug("Groups Found: " + Arrays.toString(groups.toArray()));

			return groups;
		}
		finally
		{
			if(idc != null)
			{
				try
				{
					idc.close();
				}
				catch(Exception e)
				{
					log.warn(e.getMessage(), e);
				}
			}
		}
	}

	private void searchGroupsMembership(String searchDN, String entryDN, InitialDirContext idc, Set<Group> groups) throws NamingException
	{
		// Seeded with the starting DN so a group chain that leads back to it stops. A fresh set is
		// used for each search base.
		Set<String> visited = new HashSet<String>();
		visited.add(entryDN);
		searchGroupsMembership(searchDN, entryDN, idc, groups, visited);
	}

	private void searchGroupsMembership(String searchDN, String entryDN, InitialDirContext idc, Set<Group> groups, Set<String> visited) throws NamingException
	{
		if(log.isDebugEnabled())
		{
			log.debug("searchDN: " + searchDN);
			log.debug("entryDN: " + entryDN);
		}

		// With a pattern such as "(member=%s)", the DN "cn=a(b),dc=x" becomes
		// "(member=cn=a\28b\29,dc=x)", so the DN cannot change the filter's structure.
		String filter = String.format(globalConfig.getLdapSecuritySearchMemberFilterPattern(), escapeFilterValue(entryDN));

		if(log.isDebugEnabled()) log.debug("filter: " + filter);

		NamingEnumeration<SearchResult> results = LDAPUtils.search(idc, searchDN, filter);

		if(results != null)
		{
			while(results.hasMoreElements())
			{
				SearchResult result = results.nextElement();

				if(result != null)
				{
					// Recursive search in case of nested groups support
					if(globalConfig.isLdapSecuritySearchMemberNestedGroupsEnabled())
					{
						// The result name is relative to the search base, so appending the base
						// gives the full group DN. For example, "cn=devs" under "ou=groups,dc=x"
						// gives "cn=devs, ou=groups,dc=x". LdapName throws if the joined string is
						// not a valid name.
						String nestedDN = new LdapName(result.getName() + ", " + searchDN).toString();
						// add returns false for a DN already seen, which stops loops such as group
						// A in B and B in A.
						if(visited.add(nestedDN))
						{
							// Nested groups are searched only within the same base, and before the
							// current group is added.
							searchGroupsMembership(searchDN, nestedDN, idc, groups, visited);
						}
					}

					Attributes attributes = result.getAttributes();

					if(log.isDebugEnabled()) log.debug("Attributes: " + attributes);

					if(attributes != null)
					{
						// Every matching entry, direct or nested, is added to the shared set.
						groups.add(Group.createGroupFromLDAPEntry(attributes));
					}
				}
			}
		}
	}

	// Escapes a value for use inside an LDAP search filter (RFC 4515)
	private static String escapeFilterValue(String value)
	{
		// Each of the five special characters becomes a backslash plus its two-digit hex code.
		// Other characters are copied, and an empty value gives an empty result.
		StringBuilder escaped = new StringBuilder(value.length());
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private boolean isLDAPConfigured()
	{
		if(isLDAPConfigured == null)
		{
			// All four settings must be non-blank; for example, a blank principal pattern yields
			// FALSE and only the super user can log in.
			isLDAPConfigured = (StringUtils.isNotBlank(globalConfig.getLdapInitialContextFactory()) && StringUtils.isNotBlank(globalConfig.getLdapProviderUrl()) && StringUtils
					.isNotBlank(globalConfig.getLdapSecurityAuthentication())) && StringUtils.isNotBlank(globalConfig.getLdapSecurityPrincipalPattern()) ? Boolean.TRUE : Boolean.FALSE;
		}
		return isLDAPConfigured;
	}

	/**
	 * Lazily cached; a null configuration value is re-read on every call.
	 */
	public String getSearchPrincipal()
	{
		if(searchPrincipal == null)
		{
			searchPrincipal = globalConfig.getLdapSecuritySearchPrincipal();
		}

		return searchPrincipal;
	}

	public String getSearchCredentials()
	{
		if(searchCredentials == null)
		{
			searchCredentials = globalConfig.getLdapSecuritySearchCredentials();
		}

		return searchCredentials;
	}

	@Override
	public String toString()
	{
		// Lists the four settings isLDAPConfigured checks and is used in configuration warnings
		// and connection errors.
		return "LDAPAuthenticationProviderImpl " + 
				"[initialContextFactory=" + globalConfig.getLdapInitialContextFactory() 	+ 
				", providerUrl=" + globalConfig.getLdapProviderUrl() 						+ 
				", securityAuthentication=" + globalConfig.getLdapSecurityAuthentication() 	+ 
				", securityPrincipalPattern=" + globalConfig.getLdapSecurityPrincipalPattern() + "]";
	}
}
