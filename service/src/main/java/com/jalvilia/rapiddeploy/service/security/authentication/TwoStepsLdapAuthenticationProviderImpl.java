/*
 * Authenticates users against an LDAP directory in two steps, then reconciles them with locally
 * stored user records. retrieveUser sends the configured super-user to the database-backed parent.
 * Everyone else needs the LDAP settings to be present. They are found by a search bound as the
 * search principal, then bound again with their own DN and password to read their attributes. The
 * local record is then loaded and, depending on configuration flags, switched to the LDAP source,
 * created from the LDAP attributes, or has its groups synchronised. additionalAuthenticationChecks
 * skips the password comparison for non-super-users because the LDAP bind already made it.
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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Authentication provider supporting two step LDAP authentication. First step will identify the
 * user in LDAP by their userName and authenticate them there, then it will look them up in RapidDeploy
 * tables. Users existing in RapidDeploy tables but of a source other than LDAP are switched to the
 * LDAP source.
 *
 */
@Transactional(propagation=Propagation.REQUIRED)
public class TwoStepsLdapAuthenticationProviderImpl extends DbAuthenticationProviderImpl {

	private static final Log log = LogFactory.getLog(TwoStepsLdapAuthenticationProviderImpl.class);

	@Inject
	private LdapSynchronizer ldapSynchronizer;

    @Inject
    private GlobalConfig globalConfig;

    /**
     * Starts as null until isLDAPConfigured first runs, then keeps that answer for the life of the
     * instance, so later configuration changes are not seen.
     */
    private Boolean isLDAPConfigured;
	
	/**
	 * Loaded from GlobalConfig on the first getter call and reused afterwards; a null
	 * configuration value is simply read again on the next call.
	 */
	private String searchPrincipal;

	private String searchCredentials;

	/**
	 * Attempts to avoid LDAP authentication for a super-user first. If the user is not a RapidDeploy
	 * super-user, look it up in both the RD Database and LDAP. Depending on flags on RD configuration
	 * the user information will be added to RD DB if not present.
	 */
	   @Override
	   protected final UserDetails retrieveUser( String username, UsernamePasswordAuthenticationToken authentication ) throws AuthenticationException {
		      
		   Attributes ldapAttributes = null;
		   UserDetail userDetail = null;

		   //If the authentication corresponds to the RapidDeploy superuser then use standard authentication
		   if(globalConfig.getSuperUserName().equals(username)){
			  // The super-user never reaches LDAP; its password is compared later, in
			  // additionalAuthenticationChecks.
			  return super.retrieveUser( username, authentication );
		   }

		   if( !isLDAPConfigured() ) {
		         log.warn( "Invalid LDAP server configuration, please check the LDAP settings: " + this.toString() );
		         throw new AuthenticationServiceException("Authentication failed.");
		   }
		   
		      // Runs before the local lookup, so a failed bind throws before any local record is
		      // read or changed. The attributes returned are used only when a new local user is
		      // built from them.
		      ldapAttributes = authenticateAgainstLdap(username, authentication.getCredentials());
		      
		      try {
			         // The cast relies on the parent returning the domain UserDetail type.
			         userDetail = (UserDetail)super.retrieveUser(username, authentication);
			         if(!userDetail.getSourceType().equals( SourceType.LDAP)){
		                  try {
		                      if(log.isDebugEnabled()){
		                         log.debug("User [" + username + "] found but is NOT LDAP type. Updating user source.");
		                      }
		                      // The source is switched and saved before groups are added; any
		                      // failure in this block becomes an AuthenticationServiceException,
		                      // not bad credentials.
		                      userDetail.setSourceType(SourceType.LDAP);
		                      userDetailRepository.save( userDetail );
		                      if(globalConfig.isAuthenticationAddUserGroups()){
		                         addUserGroupsFromLDAP(username, userDetail);
		                      }
		                  } catch (Exception e) {
		                     log.error(e.getMessage(), e);
		                     throw new AuthenticationServiceException(e.getMessage(), e);
		                  }
			         } else{
	                     if(globalConfig.isAuthenticationUpdateUserGroups()){
	                        try {
	                           updateUserGroupsFromLDAP(username, userDetail);
	                        } catch (Exception e) {
	                           log.error(e.getMessage(), e);
	                           throw new AuthenticationServiceException(e.getMessage(), e);
	                        }
	                     }
			         }
		      } catch ( UsernameNotFoundException ex ) {
		    	  if (log.isDebugEnabled()) {
		    		  log.debug("User [" + username + "] NOT FOUND.");
		    	  }
		         // No local record exists here. Without the add-new-user flag the login fails even
		         // though LDAP accepted the password.
		         if( globalConfig.isAuthenticationAddNewUser() ) {
		            try {
		            	if (log.isDebugEnabled()) {
		            		log.debug("Adding new LDAP user.");
		            	}
					userDetail = UserDetail.createUserDetailFromLDAPEntry(username, ldapAttributes);

		               userDetailRepository.createDefaultUser(userDetail);
		               if(globalConfig.isAuthenticationAddUserGroups()){
		                  addUserGroupsFromLDAP(username, userDetail);
		               }

		               // Reloads the user from the repository after creation and group
		               // synchronisation, so the object returned is the stored one rather than the
		               // one built from LDAP attributes.
		               userDetail = userDetailRepository.loadUserDetailByUsername(username, true);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					throw new AuthenticationServiceException(e.getMessage(), e);
				}
		         } else {
			         log.warn( "User [" + username + "] does not exist." );
			         throw new AuthenticationServiceException("Invalid User.");
		         }
		      } catch ( DataAccessException e ) {
				log.error(e.getMessage(), e);
		    	  throw new AuthenticationServiceException(e.getMessage(), e);
		      }

		      // Only reachable if the parent lookup returns null without throwing.
		      if (userDetail == null) {
		         log.warn( "UserDetailsService returned null, which is an interface contract violation" );
		         throw new AuthenticationServiceException("Authentication failed.");
		      }

		      return userDetail;
	   }


	/**
	 * For non-super-users this passes with no check, so it depends on retrieveUser having already
	 * bound to LDAP as them.
	 */
	@Override
	protected void additionalAuthenticationChecks( UserDetails userDetails, UsernamePasswordAuthenticationToken authentication ) throws AuthenticationException {
		      /*
		       * Only the super-user is checked against the database; LDAP users were already
		       * authenticated while retrieving them.
		       */
		      if(globalConfig.getSuperUserName().equals(userDetails.getUsername()) ){
		    	  super.additionalAuthenticationChecks(userDetails, authentication);
		      }
	}

	/**
	 * Resolves the DN with a fresh search, collects the groups and passes them to
	 * synchroniseExistingUser. If no DN is found, the group set is empty.
	 */
	private void updateUserGroupsFromLDAP(String username, UserDetail userDetail) throws NamingException{
		if (log.isDebugEnabled()){
			log.debug("Updating existing LDAP user groups.");
		}
       String userDN = searchUserDN(username);
       Set<Group> ldapGroups = searchGroupsMembership(userDN);
       ldapSynchronizer.synchroniseExistingUser(userDetail, ldapGroups);

	}
	
    /**
     * Same steps as the update path, but hands the groups to synchroniseNewUser. It is used both
     * for brand-new users and for users just switched from another source.
     */
    private void addUserGroupsFromLDAP(String username, UserDetail userDetail) throws NamingException{
	       if (log.isDebugEnabled()){
	          log.debug("Adding existing LDAP user groups.");
	       }
	       String userDN = searchUserDN(username);
	       Set<Group> ldapGroups = searchGroupsMembership(userDN);
	       ldapSynchronizer.synchroniseNewUser(userDetail, ldapGroups);
	}

	/**
	 * This method returns the full name of the first matching LDAP object or, if not found, an
	 * empty String.
	 * 
	 * @param username
	 * @return full name (with DN) of matching object, or empty string
	 * @throws NamingException if the LDAP search fails.
	 */
    private String searchUserDN(String username) throws NamingException {    	

       String searchDNs = globalConfig.getLdapSecuritySearchUserDN();
       // The filter pattern is a String.format template. For example, pattern "(uid=%s)" with
       // username "a*b" gives "(uid=a\2ab)".
       String filter = String.format(globalConfig.getLdapSecuritySearchUserFilterPattern(), escapeFilterValue(username));

       if(log.isDebugEnabled()){
	      log.debug("searchDNs: " + searchDNs);
	      log.debug("filter: " + filter);
       }

       InitialDirContext idc = null;
       try {               
	         // Without a search principal no search runs and the method returns "" straight away.
	         if (StringUtils.isNotBlank(getSearchPrincipal())) {
	        	    idc = LDAPUtils.createInitialDirContext(getSearchPrincipal(), getSearchCredentials(), globalConfig);
	               /*
	                * LDAP Search DNs allows identifying one or several LDAP search areas. Several areas are separated by |.
	                */
	                for (String searchDN : searchDNs.split("\\|") ) {
			           // Each base is trimmed before searching. The first non-null result in the
			           // first base that yields one wins; later results and bases are never
			           // examined.
			           NamingEnumeration<SearchResult> results = LDAPUtils.search(idc, searchDN.trim(), filter);
			            while ( results.hasMoreElements() ){
		                    SearchResult result = results.nextElement();
		                    if(result != null){
			                    // The result name is relative to the search base, so the base is
			                    // appended. For example, "uid=user1" under
			                    // "ou=people,dc=example,dc=com" becomes "uid=user1,
			                    // ou=people,dc=example,dc=com".
			                    LdapName dn = new LdapName(result.getName() + ", " + searchDN);
		                      if(log.isDebugEnabled()){
		                         log.debug("User DN Result: " + dn.toString());
		                      }
		                    return dn.toString();
		                    }
		                }
	            }
			}
	        if(log.isDebugEnabled()){
	           log.debug("No User DN Result.");
	        }
            // An empty string means not found; authenticateAgainstLdap turns a blank DN into a
            // BadCredentialsException.
            return "";
       } finally {
           // The finally block closes the context on every exit, including the early return inside
           // the loop. Close failures are only logged, so they cannot replace the result or the
           // original exception.
           if (idc != null) {
               try {
                  idc.close();
               } catch (Exception ignore) { log.warn(ignore.getMessage(), ignore); } 
            }
       }
    }

    /*
     * Escapes the LDAP filter special characters of a value (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
       // Null is returned unchanged, and String.format then inserts the text "null" into the
       // filter.
       if (value == null) {
          return null;
       }
       // Works in a single pass, one character at a time, so the backslashes it adds are never
       // escaped again; every other character is copied unchanged.
       StringBuilder sb = new StringBuilder(value.length());
       for (char c : value.toCharArray()) {
          switch (c) {
             case '\\': sb.append("\\5c"); break;
             case '*': sb.append("\\2a"); break;
             case '(': sb.append("\\28"); break;
             case ')': sb.append("\\29"); break;
             case '\0': sb.append("\\00"); break;
             default: sb.append(c);
          }
       }
       return sb.toString();
    }


    /*
     * Authenticates the user against LDAP
     */
    private Attributes lookupUserAttributes(String securityPrincipal, Object credentials) throws NamingException {    	
       
       // The context is opened as the user's own DN with their password, so opening it acts as the
       // password check. The attributes are then read from that same entry.
       InitialDirContext idc = null;
       try {
          if(log.isDebugEnabled()){
          log.debug("Security Principal: " + securityPrincipal);
          }

          // Credentials are known to be non-null here because authenticateAgainstLdap rejects null
          // first.
          idc = LDAPUtils.createInitialDirContext(securityPrincipal, credentials.toString(), globalConfig);
          return idc.getAttributes(securityPrincipal);
       } finally {
           if (idc != null) {
               try {
            	   idc.close();
               } catch (Exception ignore) { log.warn(ignore.getMessage(), ignore); } 
            }
       }
   }

   private Attributes authenticateAgainstLdap( String username, Object credentials ) {
      // A null or empty password is rejected before any LDAP call is made.
      if (credentials == null || StringUtils.isEmpty(credentials.toString())) {
         throw new BadCredentialsException("Authentication for user (" + username + ") failed");
      }
      try {
      String userDN = searchUserDN(username);
      // The attribute lookup runs before the blank-DN check below, so any exception it raises is
      // mapped by the catch clauses rather than reported as "User entry not found".
      Attributes attributes = lookupUserAttributes(userDN, credentials);

      if (StringUtils.isNotBlank(userDN)) {
          if(log.isDebugEnabled()){
          log.debug("Authentication Allow Only Members: " + globalConfig.isAuthenticationAllowOnlyMembers());
          }
          // With allow-only-members on, a user who belongs to no group under the member search
          // bases is refused even with a correct password.
          if (globalConfig.isAuthenticationAllowOnlyMembers()) {
             if (!checkMembership(userDN)) {
                if(log.isDebugEnabled()){
                log.debug("User membership validation failed for user DN (" + userDN + ").");
                }
                throw new BadCredentialsException("User membership validation failed for user (" + username + ").");
             }
          }
          return attributes;
      } else {
          throw new BadCredentialsException("User entry not found (" + username +").");
      }
      } catch (CommunicationException e) {
			log.error(e.getMessage(), e);
         throw new AuthenticationServiceException("Could not connect to LDAP server, please check the LDAP settings: " + this.toString(), e);
	    } catch (javax.naming.AuthenticationException e) {
		    throw new BadCredentialsException("Authentication for user (" + username + ") failed");
		} catch (NamingException e) {
			log.error(e.getMessage(), e);
			throw new BadCredentialsException("Generic Error on user authentication (" + username + ") operation.");
		}
   }


   /**
    * Membership means at least one group was found, including nested groups when that option is
    * on.
    */
   private boolean checkMembership( String userDN ) throws NamingException {
      Set<Group> groups;
      groups = searchGroupsMembership(userDN);
      return !CollectionUtils.isEmpty( groups );
   }


   private Set<Group> searchGroupsMembership( String userDN ) throws NamingException {
    	if(log.isDebugEnabled()){
        	log.debug("Usename: " + userDN);
    	}

        String searchDNs = globalConfig.getLdapSecuritySearchMemberDN();
                
        InitialDirContext idc = null;
        try {
           Set<Group> groups = new HashSet<Group>();
           // A blank DN or a missing search principal yields an empty set without contacting LDAP.
           if (StringUtils.isNotBlank(userDN) && StringUtils.isNotBlank(getSearchPrincipal())) {
              idc = LDAPUtils.createInitialDirContext(getSearchPrincipal(), getSearchCredentials(), globalConfig);
              if(log.isDebugEnabled()){
              log.debug("Initial Directory Context: " + idc);
              }

              /*
               * LDAP Search DNs allows identifying one or several LDAP search areas. Several areas are separated by |.
               */
              for (String searchDN : searchDNs.split("\\|")) {
            	  // Every base adds to the same set, so the result is the union over all
            	  // configured bases.
            	  searchGroupsMembership(searchDN, userDN, idc, groups);
              }
           } 
           if(log.isDebugEnabled()){
           log.debug("Groups Found: " + Arrays.toString(groups.toArray()));
           }
           return groups;
        } finally {
           if (idc != null) {
               try {
                  idc.close();
               } catch (Exception ignore) { log.warn(ignore.getMessage(), ignore); } 
            }
        }
   }
   

   private void searchGroupsMembership( String searchDN, String entryDN, InitialDirContext idc, Set<Group> groups ) throws NamingException {
       // Each base starts with a new visited set, so loop protection does not carry across bases.
       searchGroupsMembership(searchDN, entryDN, idc, groups, new HashSet<LdapName>());
   }

   private void searchGroupsMembership( String searchDN, String entryDN, InitialDirContext idc, Set<Group> groups, Set<LdapName> visitedDNs ) throws NamingException {
       if(log.isDebugEnabled()){
          log.debug("searchDN: " + searchDN);
          log.debug("entryDN: " + entryDN);
       }

       // The entry DN is the user on the first call and a group's own DN on nested calls, so
       // groups that contain groups are found.
       String filter = String.format(globalConfig.getLdapSecuritySearchMemberFilterPattern(), escapeFilterValue(entryDN));
       if(log.isDebugEnabled()){
          log.debug("filter: " + filter);
       }
       // A null result from the search is tolerated and simply adds no groups.
       NamingEnumeration<SearchResult> results =  LDAPUtils.search(idc, searchDN, filter );
       if (results != null) {
          while ( results.hasMoreElements() ) {
              SearchResult result = results.nextElement();
              if(result != null){
            	  if (globalConfig.isLdapSecuritySearchMemberNestedGroupsEnabled()) {
                     // The group's full DN is built the same way as in searchUserDN and is
                     // searched as a member itself before its own attributes are added.
                     LdapName dn = new LdapName(result.getName() + ", " + searchDN);
                     // add returns false for a DN already seen, which stops loops such as group A
                     // inside group B inside group A.
                     if (visitedDNs.add(dn)) {
                        searchGroupsMembership(searchDN, dn.toString(), idc, groups, visitedDNs);
                     }
            	  }
                  Attributes attributes = result.getAttributes();
                  if(log.isDebugEnabled()){
                     log.debug("Attributes: " + attributes);
                  }
                  if(attributes != null){
                     // The group is added whether or not nested groups are enabled; results with
                     // no attributes are skipped.
                     groups.add(Group.createGroupFromLDAPEntry(attributes));
                  }
              }
          }
       }
   }
   
   private boolean isLDAPConfigured() {

	  if( isLDAPConfigured == null ) {
		  // All six settings must be non-blank. The member-search settings are not part of this
		  // check.
		  isLDAPConfigured = StringUtils.isNotBlank( globalConfig.getLdapInitialContextFactory() ) &&
                    StringUtils.isNotBlank(globalConfig.getLdapProviderUrl()) &&
                    StringUtils.isNotBlank(globalConfig.getLdapSecurityAuthentication()) &&
                    StringUtils.isNotBlank(getSearchPrincipal()) &&
                    StringUtils.isNotBlank(globalConfig.getLdapSecuritySearchUserDN()) &&
                    StringUtils.isNotBlank(globalConfig.getLdapSecuritySearchUserFilterPattern()) ? Boolean.TRUE: Boolean.FALSE;
      }

      return isLDAPConfigured;
   }

   /**
    * Public so toString and callers see the same cached value that is used for binding.
    */
   public String getSearchPrincipal() {
	   if (searchPrincipal == null) {
		   searchPrincipal = globalConfig.getLdapSecuritySearchPrincipal();
	   }
	   return searchPrincipal;
   }


   public String getSearchCredentials() {
	   if (searchCredentials == null) {
		   searchCredentials = globalConfig.getLdapSecuritySearchCredentials();
	   }
	   return searchCredentials;
   }
   
   
   @Override
   public String toString() {
      // The search credentials appear only as asterisks when set. This text goes into log and
      // exception messages.
      return "TwoStepsLDAPAuthenticationProviderImpl [initialContextFactory="
            + globalConfig.getLdapInitialContextFactory() + ", providerUrl=" + globalConfig.getLdapProviderUrl()
            + ", securityAuthentication=" + globalConfig.getLdapSecurityAuthentication() + 
             ", securitySearchPricipal=" + getSearchPrincipal() +
             ", securitySearchCredentials=" + (getSearchCredentials() == null ? null : "********") +
             ", securitySearchUserDN=" + globalConfig.getLdapSecuritySearchUserDN() +
            ", securitySearchUserFilterPattern=" + globalConfig.getLdapSecuritySearchUserFilterPattern() + "]";
   }
}
