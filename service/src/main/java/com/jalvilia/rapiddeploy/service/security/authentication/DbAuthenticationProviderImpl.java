/*
 * Loads a user from the repository, compares the presented password with the stored one through
 * RapidDeployPasswordEncoder, and on success marks the record as RD-sourced. Spring's
 * AbstractUserDetailsAuthenticationProvider calls retrieveUser first and
 * additionalAuthenticationChecks afterwards. The directory subclasses override both and call back
 * into them for the super user. Repository saves run inside the REQUIRED transaction.
 */
package com.jalvilia.rapiddeploy.service.security.authentication;

import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.utilities.crypto.RapidDeployPasswordEncoder;

import jakarta.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.REQUIRED)
public class DbAuthenticationProviderImpl extends AbstractUserDetailsAuthenticationProvider
{
	private static final Log log = LogFactory.getLog(DbAuthenticationProviderImpl.class);

	/**
	 * Protected so the subclasses can save, create and reload users with the same repository.
	 */
	@Inject
	protected UserDetailRepository userDetailRepository;

	@Override
	protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException
	{
		// Authenticate the user
		if(authentication.getCredentials() == null)
		{
			if(log.isDebugEnabled()) log.debug("Bad credentials -> Credentials are EMPTY!");
			// A null password and a wrong password produce the same message, so the caller cannot
			// tell them apart.
			throw new BadCredentialsException(messages.getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials", "Bad credentials"));
		}
		String presentedPassword = authentication.getCredentials().toString();
		boolean passwordsMatch = RapidDeployPasswordEncoder.matches(userDetails, presentedPassword);
		if(!passwordsMatch)
		{
			if(log.isDebugEnabled()) log.debug("Bad credentials -> Credentials DOES NOT match!");
			throw new BadCredentialsException(messages.getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials", "Bad credentials"));
		}
		// Only UserDetail carries a source type; other UserDetails implementations skip the
		// update.
		if(userDetails instanceof UserDetail)
		{
			try
			{
				UserDetail user = (UserDetail) userDetails;
				// A record marked LDAP that passes this local check is switched back to RD; in the
				// directory subclasses, only the super user reaches here.
				if(!user.getSourceType().equals(SourceType.RD))
				{
					user.setSourceType(SourceType.RD);
					userDetailRepository.save(user);
				}
			}
			catch(Exception e)
			{
				// A failed save is only logged; the password already matched, so the login still
				// succeeds.
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException
	{
		UserDetail loadedUser = null;
		try
		{		
			loadedUser = userDetailRepository.loadUserDetailByUsername(username, true);
		}
		catch(UsernameNotFoundException ex)
		{
			if(log.isDebugEnabled()) log.debug("Username [" + username + "] NOT FOUND!");
			// Rethrown unchanged so the directory subclasses can catch it to create users, and
			// Spring's parent class can handle it as usual.
			throw ex;
		}
		catch(DataAccessException e)
		{
			log.error(e.getMessage(), e);
			throw new AuthenticationServiceException(e.getMessage(), e);
		}
		if(loadedUser == null)
		{
			log.warn("UserDetailsService returned null, which is an interface contract violation");
			throw new AuthenticationServiceException("Authentication failed.");
		}
		return loadedUser;
	}
}
