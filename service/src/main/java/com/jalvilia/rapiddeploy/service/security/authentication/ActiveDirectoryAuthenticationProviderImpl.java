/*
 * Authenticates every login except the configured super user by binding to the directory with a
 * principal built from the configured pattern, then loads the matching local user record and marks
 * it as LDAP-sourced, or creates one when allowed. The super user skips the directory and goes
 * through the parent's database lookup and password check. retrieveUser binds before touching the
 * database, so a wrong password fails before any record is saved. For everyone else,
 * additionalAuthenticationChecks does nothing, so the directory bind is the only password check.
 * Configuration values are read from GlobalConfig on first use and cached.
 */
package com.jalvilia.rapiddeploy.service.security.authentication;

import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.LDAPUtils;

import jakarta.inject.Inject;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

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

public class ActiveDirectoryAuthenticationProviderImpl extends DbAuthenticationProviderImpl
{
	private static final Log log = LogFactory.getLog(ActiveDirectoryAuthenticationProviderImpl.class);

	@Inject
	private GlobalConfig globalConfig;

	/**
	 * Null until the first isLDAPConfigured call, then fixed to TRUE or FALSE, so later
	 * configuration changes are not seen by this instance.
	 */
	private Boolean isLDAPConfigured;

	/**
	 * Cached on first getSearchPrincipal call; a null configuration value leaves it null and is
	 * re-read on each call.
	 */
	private String searchPrincipal;

	private String searchCredentials;

	@Override
	protected final UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException
	{
		UserDetail ldapUser = null;

		// This check comes before isLDAPConfigured, so the super user can still log in when the
		// directory settings are missing.
		if(globalConfig.getSuperUserName().equals(username))
		{
			// It's admin super user
			return super.retrieveUser(username, authentication);
		}

		if(isLDAPConfigured())
		{
			// Throws BadCredentialsException or AuthenticationServiceException on failure, so
			// reaching the next line means the directory accepted the password.
			authenticateAgainstLdap(username, authentication.getCredentials());

			try
			{
				ldapUser = (UserDetail) super.retrieveUser(username, authentication);

				// An existing record from another source is converted in place; a failed save
				// turns into AuthenticationServiceException and the login fails.
				if(!ldapUser.getSourceType().equals(SourceType.LDAP))
				{
					try
					{
						// if not an LDAP user, transform it into a LDAP user
						if(log.isDebugEnabled()) log.debug("User [" + username + "] found but is NOT LDAP type. Updating user source.");
						ldapUser.setSourceType(SourceType.LDAP);
						userDetailRepository.save(ldapUser);
					}
					catch(Exception e)
					{
						log.error(e.getMessage(), e);
						throw new AuthenticationServiceException(e.getMessage(), e);
					}
				}
			}
			catch(UsernameNotFoundException ex)
			{
				if(log.isDebugEnabled()) log.debug("User [" + username + "] NOT FOUND.");
				// With auto-creation off, an unknown user is rejected even though the directory
				// bind just succeeded.
				if(!globalConfig.isAuthenticationAddNewUser())
				{
					log.warn("User [" + username + "] does not exist.");
					throw new AuthenticationServiceException("Invalid User.");
				}
				
            	try
				{
                	if(log.isDebugEnabled()) log.debug("Adding new LDAP user.");
					// This provider does not read the directory entry, so the new record is built
					// from the username with null attributes.
					ldapUser = UserDetail.createUserDetailFromLDAPEntry(username, null);
					userDetailRepository.createDefaultUser(ldapUser);
					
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
			// toString lists the four settings that isLDAPConfigured requires, which shows which
			// one is blank.
			log.warn("Invalid LDAP server configuration, please check the LDAP settings: " + toString());
			throw new AuthenticationServiceException("Authentication failed.");
		}
	}

	@Override
	protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException
	{
		// Non-super users get no local password comparison here, because their password was
		// already proven by the bind in retrieveUser.
		if(globalConfig.getSuperUserName().equals(userDetails.getUsername()))
		{
			// It's admin super user
			super.additionalAuthenticationChecks(userDetails, authentication);
		}
	}

	/**
	 * It will simply validate the authentication using credentials and LDAP.
	 */
	protected void authenticateAgainstLdap(String username, Object credentials)
	{
		InitialDirContext idc = null;
		try
		{
			// Empty username or credentials raise javax.naming.AuthenticationException so they map
			// to BadCredentialsException below; an empty password could otherwise produce an
			// unauthenticated bind that some servers accept.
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

			String securityPrincipal = String.format(globalConfig.getLdapSecurityPrincipalPattern(), username);

			if(log.isDebugEnabled()) log.debug("Security Principal: " + securityPrincipal);
			// The context only proves that the bind worked and is closed in the finally block.
			idc = LDAPUtils.createInitialDirContext(securityPrincipal, credentials.toString(), globalConfig);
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

	private boolean isLDAPConfigured()
	{
		if(isLDAPConfigured == null)
		{
			// All four settings must be non-blank; a blank provider URL, for instance, yields
			// FALSE and every non-super-user login fails.
			isLDAPConfigured = (StringUtils.isNotBlank(globalConfig.getLdapInitialContextFactory()) && StringUtils.isNotBlank(globalConfig.getLdapProviderUrl()) && StringUtils
					.isNotBlank(globalConfig.getLdapSecurityAuthentication())) && StringUtils.isNotBlank(globalConfig.getLdapSecurityPrincipalPattern()) ? Boolean.TRUE : Boolean.FALSE;
		}
		return isLDAPConfigured;
	}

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
		return "ActiveDirectoryAuthenticationProviderImpl " + 
				"[initialContextFactory=" + globalConfig.getLdapInitialContextFactory() 	+ 
				", providerUrl=" + globalConfig.getLdapProviderUrl() 						+ 
				", securityAuthentication=" + globalConfig.getLdapSecurityAuthentication() 	+ 
				", securityPrincipalPattern=" + globalConfig.getLdapSecurityPrincipalPattern() + "]";
	}
}
