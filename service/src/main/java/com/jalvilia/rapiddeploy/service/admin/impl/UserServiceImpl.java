/*
 * Manages user accounts for the admin screens: creating, updating and deleting users, managing
 * their group memberships, changing passwords, storing preferences, and exporting or restoring a
 * user as XML. Each mutating admin method first calls checkCurrentUserAuthorization with a
 * specific permission, then works through the user, group and project repositories. Results go
 * back as a list of Message objects rather than exceptions. Group membership is always written
 * from the group side: a group is loaded, the user is added to or removed from it, and the group
 * is saved. After membership or user changes, the current user's security is reloaded.
 */
package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlUser;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Registered under the name "userService". Through AbstractLazyModelService it also serves as a
 * lazy model over UserDetail entities, using the repository returned by getEntityRepository.
 */
@Named("userService")
public class UserServiceImpl extends AbstractLazyModelService<UserDetail> implements UserService {

    /**
     * Static logger for debug output. restoreUser's parameter named log shadows it inside that
     * method.
     */
    private static final Log log = LogFactory.getLog( UserServiceImpl.class );
    
    /**
     * Main store for users. It also encodes passwords, changes passwords and deletes role
     * associations.
     */
    @Inject
    private UserDetailRepository userDetailRepository;
    
    /**
     * Used to look up groups by name and to save or change memberships from the group side.
     */
    @Inject
    private GroupRepository groupRepository;
    
    /**
     * Consulted only by deleteUser, to find projects the user owns.
     */
    @Inject
    private ProjectRepository projectRepository;
    
    /**
     * Sends the account-creation notice from both createUser overloads.
     */
    @Inject
    private EmailService emailService;
    
    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#createUser(com.jalvilia.rapiddeploy.domain.security.UserDetail)
     */
    @Override
    public List<Message> createUser( UserDetail userDetail ) {

        // The permission check runs before anything else. Whatever it throws is outside the try
        // and is not turned into a message.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_ADD );

        // Collects the email notification results followed by the success or warning line.
        List<Message> msgs = new ArrayList<>();

        try {
            // Kept so the unencoded value can be passed to the notification after encoding.
            String rawPassword = userDetail.getRawPassword();
            // the raw password is set on the user before encoding it
            userDetail.setPassword(rawPassword);
        	// The encoder also receives the user object, so the encoding may depend on its other
        	// fields.
        	String encodedPassword = userDetailRepository.encodePassword( userDetail.getRawPassword(), userDetail );

            // Create the new user as a separate object
            UserDetail newUserDetail = new UserDetail(userDetail.getUsername(), encodedPassword, true, userDetail.getSourceType(), null,
            		userDetail.getFirstname(), userDetail.getLastname(), userDetail.getDescription(), userDetail.getEmail(), userDetail.getRawPassword() );

            // Save the user and the new groups
            // Note that we manually "replay" the group assignments after having inserted the user
            Set<Group> groups = userDetail.getGroups();
            // The new user is inserted with an empty group set. Each membership is then added
            // through its group below, after the user exists.
            newUserDetail.setGroups(new HashSet<Group>());
            // A duplicate username surfaces as UniqueNameException. That skips the group loop and
            // the email and yields only the warning message.
            userDetailRepository.insertUser(newUserDetail);
            // Each requested group is reloaded by name, so only its name is taken from the
            // incoming Group objects.
            for (Group group : groups) {
                // The reloaded group replaces the loop variable and is the instance that gets the
                // user added and is saved.
                group = groupRepository.loadGroupByName( group.getName(), true);
                group.addUser(newUserDetail);
                groupRepository.save(group);
            }
            
            // notify user of new account
            msgs.addAll(emailService.notifyAccountCreation(userDetail, rawPassword, encodedPassword));
            
            // Added after the email messages, so it is the last entry in the list.
            msgs.add( new Message( Severity.INFO, "Create User",
                                   "SUCCESS: The user [" + userDetail.getUsername()
                                           + "] has been created." ) );
        }

        catch ( UniqueNameException e ) {
            // A duplicate name is reported as WARNING in this overload. The name-list overload
            // reports it as ERROR.
            msgs.add( new Message( Severity.WARNING, "Create User",
                                   "WARNING: The user: " + userDetail.getUsername()
                                           + " already exists." ) );
        }

        // The list is never empty: it holds either the success entry or the warning.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#createUser(com.jalvilia.rapiddeploy.domain.security.UserDetail, java.util.List)
     */
    @Override
    public List<Message> createUser( UserDetail userDetail, List<String> enabledGroups ) {

        // Same flow as the single-argument overload, but groups come as plain names instead of
        // Group objects.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_ADD );

        // Holds the notification messages followed by one outcome message.
        List<Message> msgs = new ArrayList<>();

        // Only UniqueNameException is caught. Other failures, such as a group name that cannot be
        // loaded, propagate to the caller.
        try {
            // Raw value captured before encoding so the notification receives both forms.
            String rawPassword = userDetail.getRawPassword();
            // the raw password is set on the user before encoding it
            userDetail.setPassword(rawPassword);
        	// The encoded value becomes the stored password of the new user object built next.
        	String encodedPassword = userDetailRepository.encodePassword( userDetail.getRawPassword(), userDetail );

            // Create the new user as a separate object
            UserDetail newUserDetail = new UserDetail(userDetail.getUsername(), encodedPassword, true, userDetail.getSourceType(), null, 
            		userDetail.getFirstname(), userDetail.getLastname(), userDetail.getDescription(), userDetail.getEmail(), userDetail.getRawPassword() );

            // Save the user and the new groups
            // Note that we manually "replay" the group assignments after having inserted the user
            userDetailRepository.insertUser(newUserDetail);
            // enabledGroups is iterated directly, so a null list fails here, after the user has
            // already been inserted.
            for (String groupName : enabledGroups) {
                // Each name is resolved to a persisted group, which then takes the new user and is
                // saved.
                Group group = groupRepository.loadGroupByName( groupName, true);
                group.addUser(newUserDetail);
                groupRepository.save(group);
            }

            // notify user of new account
            msgs.addAll(emailService.notifyAccountCreation(userDetail, rawPassword, encodedPassword));
            
            // Same success text as the other overload.
            msgs.add( new Message( Severity.INFO, "Create User",
                                   "SUCCESS: The user [" + userDetail.getUsername()
                                           + "] has been created." ) );
        }

        catch ( UniqueNameException e ) {
            // Reported as ERROR here, unlike the WARNING used by createUser(UserDetail).
            msgs.add( new Message( Severity.ERROR, "Create User",
                                   "ERROR: The user: " + userDetail.getUsername()
                                           + " already exists." ) );
        }
        
        // Returns the collected messages.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#updateUser(com.jalvilia.rapiddeploy.domain.security.UserDetail)
     */
    @Override
    public List<Message> updateUser( UserDetail userDetail ) {

        // Password changes later also require SECURITY_USER_CHG_PWD.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_EDIT );
        // Receives exactly one outcome message; the super-user branch adds an error and saves
        // nothing.
        List<Message> msgs = new ArrayList<>();

        // Disabling a super user is refused. The incoming object is flipped back to enabled so the
        // caller's copy shows the real state, and nothing is persisted.
        if ( !userDetail.isEnabled() && isSuperUser( userDetail.getUsername() ) ) {
            // Only the passed object is changed; the stored user is untouched in this branch.
            userDetail.setEnabled( true );
            // Returned as the only message; no update and no security reload happen.
            msgs.add( new Message( Severity.ERROR, "Update User",
                                   "ERROR: The user [" + userDetail.getUsername() + "] is a super user and cannot be disabled." ) );
        }
        
        else {

            // A missing source type defaults to RD before the attributes are copied onto the
            // stored user.
            if ( userDetail.getSourceType() == null ) {
                // Default source type for users without one.
                userDetail.setSourceType( SourceType.RD );
            }

            // Update the user
            UserDetail user = loadUserDetailByUsername(userDetail.getUsername(), false);
            // The password is replaced only when a value was given and encoding it does not
            // reproduce the stored hash. Example: a form that sends back the stored hash itself
            // enters this branch, but the inner equality check then skips the change.
            if ( userDetail.getPassword() != null && !userDetailRepository.encodePassword( userDetail.getPassword(), user ).equals( user.getPassword() ) ) {
                // leave password unchanged if it is null, or hashed password equals given password
                if ( !user.getPassword().equals( userDetail.getPassword() ) ) {
                    // if user changed password check if is authorized to do it
                    checkCurrentUserAuthorization( Permissions.SECURITY_USER_CHG_PWD );
                    // The persisted user gets the newly encoded password. The incoming object
                    // keeps the value it was given.
                    user.setPassword(userDetailRepository.encodePassword( userDetail.getPassword(), user ) );
                }
            }
            
            else {
                // Reached when no password was supplied or it encodes to the stored hash.
                if ( log.isDebugEnabled() ) {
                    // Debug only; no state changes on this path.
                    log.debug( "Password has not been changed" );
                }
            }

            // update users groups
            Collection<Group> groups = userDetail.getGroups();
            // The requested groups are captured above before the incoming object's set is emptied.
            // The sync below works from the captured collection.
            userDetail.setGroups(new HashSet<Group>());
            // The user's memberships as currently persisted are the baseline for the name-by-name
            // comparison.
            Collection<Group> currentGroups = groupRepository.findGroupsByUserName(userDetail.getUsername(), true, false);
            // isNotEmpty is false for null or empty, so an empty selection leaves every existing
            // membership as it is rather than removing them all.
            if (CollectionUtils.isNotEmpty(groups)) {
                // Pass one removes the user from any current group whose name is absent from the
                // request. Example: current {A,B}, requested {B,C} removes A.
                for (Group currentGroup: currentGroups) {
                    // first delete groups that are no longer required
                    boolean found = false;
                    // Groups are matched by name, not by object identity.
                    for (Group group: groups) {
                        if (group.getName().equals(currentGroup.getName())) {
                            found = true;
                            break;
                        }
                    }
                    // Only unmatched groups are changed and saved; matched ones are left alone.
                    if (!found) {
                        currentGroup.deleteUser(userDetail);
                        groupRepository.save(currentGroup);
                    }
                }
                // Pass two adds the user to requested groups not yet held. In the {A,B} to {B,C}
                // example this adds C.
                for (Group group: groups) {
                    // now add groups that we didn't have before
                    boolean found = false;
                    for (Group currentGroup: currentGroups) {
                        if (group.getName().equals(currentGroup.getName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // The requested group is reloaded by name so the persisted instance is
                        // modified and saved.
                        group = groupRepository.loadGroupByName(group.getName(), true);
                        group.addUser(userDetail);
                        groupRepository.save(group);
                    }
                }
            }

            // update any other scalar attributes - but no collections
            UserDetail.modifyBasicUserAttributes(user, userDetail);
            // Saves the loaded user, which carries any new password and the copied basic
            // attributes.
            userDetailRepository.updateUser(user);

            // Refreshes the current user's security data, since the edited user may be the one
            // logged in or share its groups.
            super.reloadCurrentUserSecurity();

            // Single success message for the normal path.
            msgs.add( new Message( Severity.INFO, "Update User",
                                   "SUCCESS: The user [" + userDetail.getUsername()
                                           + "] has been updated." ) );
        }
        
        // Holds either the super-user error or the success message.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#updateUser(com.jalvilia.rapiddeploy.domain.security.UserDetail, java.util.List)
     */
    @Override
    public List<Message> updateUser( UserDetail userDetail, List<String> enabledGroups ) {

        // Same guard as the other overload; group membership here is given as names.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_EDIT );
        // Receives exactly one outcome message.
        List<Message> msgs = new ArrayList<>();

        // Same super-user rule: the flag is forced back on and nothing is saved.
        if ( !userDetail.isEnabled() && isSuperUser( userDetail.getUsername() ) ) {
            // Only the caller's object is re-enabled.
            userDetail.setEnabled( true );
            // The error is the only message returned on this path.
            msgs.add( new Message( Severity.ERROR, "Update User",
                                   "ERROR: The user [" + userDetail.getUsername() + "] is a super user and cannot be disabled." ) );
        }
        
        else {

            // Defaults a missing source type to RD before the object itself is persisted.
            if ( userDetail.getSourceType() == null ) {
                // Default source type.
                userDetail.setSourceType( SourceType.RD );
            }

            // leave password unchanged if it is null
            UserDetail user = loadUserDetailByUsername(userDetail.getUsername(), false);
            // A null password means keep the stored hash, copied onto the object that will be
            // saved.
            if ( userDetail.getPassword() == null ) {
                // The incoming object is saved directly below, so the hash must be copied onto it
                // here.
                userDetail.setPassword( user.getPassword() );
            }
            
            else {
                // if user changed password check if is authorized to do it
                if ( !user.getPassword().equals( userDetail.getPassword() ) ) {
                    // Only an actual change needs the extra password permission; sending back the
                    // stored hash unchanged does not.
                    checkCurrentUserAuthorization( Permissions.SECURITY_USER_CHG_PWD );
                    // The incoming object is saved as a whole, so its password field must hold the
                    // encoded value before updateUser.
                    userDetail.setPassword( userDetailRepository.encodePassword( userDetail.getPassword(), user ) );
                }
            }

            // Update the user
            // Note that we manually "replay" the group assignments after having changed the user
            userDetailRepository.updateUser( userDetail );
            // A null list leaves memberships untouched, while an empty list removes the user from
            // all current groups.
            if (enabledGroups != null) {

                // delete groups which are not still required
                List<String> currentGroupNames = groupRepository.findGroupNamesByUserName(userDetail.getUsername());
                // Current minus requested is the set to leave. Example: current [dev, ops],
                // requested [ops, qa] gives [dev].
                List<String> deletedGroupNames = new ArrayList<>( currentGroupNames );
                // removeAll drops every occurrence of each requested name.
                deletedGroupNames.removeAll( enabledGroups );
                // Each removal is done by group name through the repository.
                for (String deletedGroupName : deletedGroupNames) {
                    groupRepository.deleteUserFromGroup(userDetail, deletedGroupName);
                }
                
                // add groups which have not been added yet
                List<String> addedGroupNames = new ArrayList<>( enabledGroups );
                // Computed from the membership list read before the removals above, which do not
                // affect this difference.
                addedGroupNames.removeAll( currentGroupNames );
                for (String addedGroupName : addedGroupNames) {
                    // Joins by name through the repository rather than loading and saving the
                    // group here.
                    groupRepository.addUserToGroup(userDetail, addedGroupName);
                }
            }

            // Reloads the current user's security after the user and membership changes.
            super.reloadCurrentUserSecurity();
            
            // Success message once the update and group sync have run.
            msgs.add( new Message( Severity.INFO, "Update User",
                                   "SUCCESS: The user [" + userDetail.getUsername()
                                           + "] has been updated." ) );
        }

        // Returns the single outcome message.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#deleteUser(java.lang.String)
     */
    @Override
    public List<Message> deleteUser( String userNameToDelete ) {

        // Requires the delete permission before any lookups.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_DELETE );
        // Receives exactly one outcome message.
        List<Message> msgs = new ArrayList<>();

        // Covers the lookups whose UsernameNotFoundException is turned into an error message
        // below.
        try {

            // Get the current user. Can't delete the user that is currently logged in
            UserDetail currentUser = loadCurrentUser();
            // Super users are checked first, so they are refused even when they are the logged-in
            // user.
            if ( isSuperUser( userNameToDelete ) ) {
                // Nothing is deleted in this branch.
                msgs.add( new Message( Severity.ERROR, "Delete User",
                                       "ERROR: The user [" + userNameToDelete + "] is a super user and cannot be deleted." ) );
            }
            
            // don't allow deletion of current user
            else if ( currentUser.getUsername().equals( userNameToDelete ) ) {
                // A user cannot delete their own account.
                msgs.add( new Message( Severity.ERROR, "Delete User",
                                       "ERROR: The user [" + userNameToDelete + "] is a currently logged in and cannot be deleted." ) );
            }
            
            // delete user's privileges and then the user itself. Any owned projects should be reassigned first
            else {

                // Loads the user with groups. An unknown name ends up in the
                // UsernameNotFoundException handler.
                UserDetail userToDelete = userDetailRepository.loadUserDetailByUsername( userNameToDelete, true);
                // Owned projects block deletion; the user must be replaced as owner first.
                List<Project> projects = projectRepository.findByOwner(userToDelete);
                // isNotEmpty also treats a null result as no projects.
                if (CollectionUtils.isNotEmpty(projects)) {
                    // Several owned projects are listed together in one message.
                    if (projects.size() > 1) {
                        // Collects names as "Alpha, Beta, " with a trailing separator.
                        StringBuffer projNames = new StringBuffer();
                        for (Project project: projects) {
                            // Every name is followed by ", ", including the last.
                            projNames.append(project.getName()).append(", ");
                        }
                        // substring drops the final two characters. Example: "Alpha, Beta, "
                        // becomes "Alpha, Beta".
                        msgs.add( new Message( Severity.ERROR, "Delete User",
                                               "ERROR: The user [" + userNameToDelete + "] is the owner of these projects ["
                                               + projNames.substring(0, projNames.length()-2) 
                                               + "] and cannot be deleted until the projects have been reassigned a different owner." ) );
                    }
                    else {
                        // A single owned project is named on its own with singular wording.
                        msgs.add( new Message( Severity.ERROR, "Delete User",
                                               "ERROR: The user [" + userNameToDelete + "] is the owner of this project [" + projects.get(0).getName()
                                               + "] and cannot be deleted until the project has been reassigned a different owner." ) );
                    }
                } 
                
                else {
                	// delete role associations
                    userDetailRepository.deleteAllUserRoles( userNameToDelete );
                    // The user is loaded again after the role rows are removed, so deleteUser
                    // receives a freshly loaded instance rather than the one read earlier.
                    userToDelete = userDetailRepository.loadUserDetailByUsername( userNameToDelete, true);

                    // delete user
                    userDetailRepository.deleteUser( userToDelete );
                
                    // Reported only when the roles and the user have both been deleted.
                    msgs.add( new Message( Severity.INFO, "Delete User",
                                           "SUCCESS: The user [" + userNameToDelete + "] has been deleted." ) );
                }
            }
        }

        catch ( UsernameNotFoundException ae ) {
            // Unknown usernames are reported as an error message instead of propagating.
            msgs.add( new Message( Severity.ERROR, "Delete User",
                                   "UsernameNotFoundException - The user: "
                                           + userNameToDelete + " does not exist." ) );
        }

        // Holds exactly one message from whichever branch ran.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#addUserToGroup(java.lang.String, java.lang.String)
     */
    @Override
    public List<Message> addUserToGroup( String userNameToAdd, String groupName ) {

        // The same assign permission guards both adding and removing memberships.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_ASSIGN );
        // Receives only the success message; failures propagate as exceptions.
        List<Message> msgs = new ArrayList<>();

        // Add user to group
        UserDetail userToAdd = userDetailRepository.loadUserDetailByUsername( userNameToAdd, true);
        // Membership is written through the group repository by group name.
        groupRepository.addUserToGroup( userToAdd, groupName );

        // Reloads the current user's security after the membership change.
        super.reloadCurrentUserSecurity(); 

        // No duplicate or missing-group check is made here; the message always reports success if
        // no exception occurred.
        msgs.add( new Message( Severity.INFO, "Add User To Group",
                               "SUCCESS: The user [" + userNameToAdd
                                       + "] has been added to the group [" + groupName + "]." ) );
        // Returns the single success message.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#deleteUserFromGroup(java.lang.String, java.lang.String)
     */
    @Override
    public List<Message> deleteUserFromGroup( String userNameToDelete, String groupName ) {

        // Same permission as addUserToGroup.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_ASSIGN );
        // Receives only the success message.
        List<Message> msgs = new ArrayList<>();

        // Loads the user, with groups, whose membership is removed.
        UserDetail userToDelete = userDetailRepository.loadUserDetailByUsername( userNameToDelete, true);

        // Unlike addUserToGroup, no security reload follows this removal.
        groupRepository.deleteUserFromGroup( userToDelete, groupName );

        // Success is reported whenever the repository call returns without throwing.
        msgs.add( new Message( Severity.INFO, "Delete User From Group",
                               "SUCCESS: The user [" + userNameToDelete
                                       + "] has been deleted from the group [" + groupName + "]." ) );

        // Returns the single success message.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#loadUserDetailByUsername(java.lang.String, boolean)
     */
    @Override
    public UserDetail loadUserDetailByUsername(String username, boolean fetchGroups) {
    	// Plain delegation. fetchGroups is passed through so callers choose whether groups are
    	// loaded.
    	return userDetailRepository.loadUserDetailByUsername(username, fetchGroups);
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#findAll()
     */
    @Override
    public List<UserDetail> findAll() {
        // Delegates to the repository with no permission check.
        return userDetailRepository.findAll();
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#changePasswd(java.lang.String, java.lang.String)
     */
    @Override
    public List<Message> changePasswd( String oldPassword, String newPassword ) {

        // Checked before the try, so a failure here is not turned into a message.
        checkCurrentUserAuthorization( Permissions.SECURITY_USER_EDIT );
        // Receives one outcome message.
        List<Message> msgs = new ArrayList<>();

        try {
            // Re-authenticates with the old password and then stores the new one.
            changePassword( oldPassword, newPassword );

            // Success only when changePassword returned normally.
            msgs.add( new Message( Severity.INFO, "Change password", "SUCCESS: The password has been changed." ) );
        }

        catch ( Exception e ) {
            // Any exception, including a failed re-authentication, becomes this one generic error
            // message.
            msgs.add( new Message( Severity.ERROR, "Change password",
                                   "ERROR: Cannot change password due to authorisation problem" ) );
        }

        // Returns the single outcome message.
        return msgs;
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#changePassword(java.lang.String, java.lang.String)
     */
    @Override
    public void changePassword( String oldPassword, String newPassword )
                                 throws AuthenticationException {

        // Password changes apply to the logged-in user only.
        UserDetail currentUser = loadCurrentUser();
        // Without a current user, AccessDeniedException is thrown before any authentication or
        // change.
        if ( currentUser == null ) {
            // Message for a missing current user.
            throw new AccessDeniedException( "Can't change password as no Authentication object found in context for current user." );
        }

        // The manager comes from the base class and may be absent.
        AuthenticationManager authenticationManager = getAuthenticationManager();
        // With a manager, the old password is verified first. A rejected credential throws
        // AuthenticationException, so the change below is skipped.
        if ( authenticationManager != null ) {
            // Debug trace naming the user being re-authenticated.
            log.debug( "Reauthenticating user '" + currentUser.getUsername()
                    + "' for password change request." );

            // If an authentication manager has been set, re-authenticate the user with the
            // supplied password.
            authenticationManager.authenticate( new UsernamePasswordAuthenticationToken( currentUser.getUsername(), oldPassword ) );
        }

        else {
            // Without a manager the old password is not verified here before the repository call.
            log.debug( "No authentication manager set. Password won't be re-checked." );
        }

        // Both passwords are handed to the repository, which performs the change.
        userDetailRepository.changePassword( oldPassword, newPassword );
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#listUsers()
     */
    @Override
    public List<String> listUsers() {
        // Returns usernames only, without loading full user objects.
        return userDetailRepository.findAllUserNames();
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#loadUserAsXML(java.lang.String)
     */
    @Override
	public String loadUserAsXML(String userName) {
		// Groups are fetched so their names can be written out.
		UserDetail user = loadUserDetailByUsername(userName, true);
        
        // serialise the user's groups by name only, replacing them with bare copies
        Set<Group> userGroups = new HashSet<Group>();
        // Each group is replaced by a fresh Group carrying only its name, so the XML lists group
        // names without other group data.
        for (Group group: user.getGroups()) {
        	// New instance holding only the name.
        	Group grp = new Group();
        	// Only the name is carried into the copy.
        	grp.setName(group.getName());
        	// A HashSet relies on Group's equality, which the copies share with whatever Group
        	// defines.
        	userGroups.add(grp);
        }
		// The loaded user now holds the name-only copies, and this object is what gets serialised.
		user.setGroups(userGroups);

        // The second argument is passed through to the XML writer unchanged.
        String xmlUser = ObjectToXMLFileWriter.objectToXml(user, true);
		
		// Returns the XML text of the user.
		return xmlUser;
	}

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#encodePassword(java.lang.String, com.jalvilia.rapiddeploy.domain.security.UserDetail)
     */
    @Override
    public String encodePassword(String rawPassword, UserDetail userDetail) {
    	// Delegates to the repository encoder, which receives the user as well as the raw value.
    	return userDetailRepository.encodePassword(rawPassword, userDetail);
   		
    }
    
    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#getUsersBySecurityGroup(java.lang.String, boolean)
     */
    @Override
    public List<UserDetail> getUsersBySecurityGroup(String groupName, boolean checkIsEnabled) {
    	// checkIsEnabled is passed through to the repository query.
    	return userDetailRepository.findUserDetailsInUserGroup(groupName, checkIsEnabled);
    }
	
    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#countAllUsers()
     */
    @Override
    public Long countAllUsers() {
        // Count from the repository, boxed as a Long.
        return userDetailRepository.countAll();
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#updateUserPreferences(com.jalvilia.rapiddeploy.domain.security.UserDetail)
     */
    @Override
    public void updateUserPreferences(UserDetail contextUser) {
        //Always load the current user again
        UserDetail persistedUser = userDetailRepository.loadUserDetailByUsername(contextUser.getUsername(), false);
        //update user preferences
        persistedUser.setDateFormat(contextUser.getDateFormat());
        // Only these ten preference fields are copied; all other stored fields keep their
        // persisted values.
        persistedUser.setTutorialVersion(contextUser.getTutorialVersion());
        // Copied from the context user like the other preferences.
        persistedUser.setFieldsetPosition(contextUser.getFieldsetPosition());
        // Copied from the context user.
        persistedUser.setFieldsetWidth(contextUser.getFieldsetWidth());
        // Copied from the context user.
        persistedUser.setAutoRefreshInterval(contextUser.getAutoRefreshInterval());
        // Copied from the context user.
        persistedUser.setLocale(contextUser.getLocale());
        // Copied from the context user.
        persistedUser.setLayoutName(contextUser.getLayoutName());
        // Copied from the context user.
        persistedUser.setThemeName(contextUser.getThemeName());
        // Copied from the context user.
        persistedUser.setPageSize(contextUser.getPageSize());
        // Last preference copied before saving.
        persistedUser.setTableFilterDelay(contextUser.getTableFilterDelay());
        // Saves the freshly loaded entity, not the context user passed in.
        userDetailRepository.save(persistedUser);
    }

    /**
     * @see com.jalvilia.rapiddeploy.service.AbstractLazyModelService#getEntityRepository()
     */
    @Override
    protected JpaBase<UserDetail> getEntityRepository() {
    	// Supplies the repository the lazy model base class queries; the cast assumes the
    	// repository is a JpaBase of UserDetail.
    	return (JpaBase<UserDetail>) userDetailRepository;
    }
    
    /**
     * @see com.jalvilia.rapiddeploy.service.admin.UserService#restoreUser(com.jalvilia.rapiddeploy.domain.security.xml.XmlUser, com.jalvilia.rapiddeploy.domain.log.RapidDeployLog)
     */	
	@Override
	public void restoreUser(XmlUser xmlUser, RapidDeployLog log) {
        // Updates an existing user from XML. Any exception on this path, including a failed
        // lookup, falls through to creating the user instead.
        try {
    		// Loaded without groups; only scalar fields are restored.
    		UserDetail loadedUserDetail = loadUserDetailByUsername(xmlUser.getUsername(), false);
    		// The XML password is stored as given, without encoding.
    		loadedUserDetail.setPassword(xmlUser.getPassword());
    		// Enabled flag restored from the XML.
    		loadedUserDetail.setEnabled(xmlUser.isEnabled());
    		// Source type restored from the XML.
    		loadedUserDetail.setSourceType(xmlUser.getSourceType());
    		// First name restored from the XML.
    		loadedUserDetail.setFirstname(xmlUser.getFirstname());
    		// Last name restored from the XML.
    		loadedUserDetail.setLastname(xmlUser.getLastname());
    		// Email restored from the XML.
    		loadedUserDetail.setEmail(xmlUser.getEmail());
    		// Description restored from the XML.
    		loadedUserDetail.setDescription(xmlUser.getDescription());
    		// Persists the restored fields. The log parameter here is the restore log, not the
    		// class logger.
    		userDetailRepository.save(loadedUserDetail);
            // Records the update in the restore log passed in.
            log.logMessage( new Message( Severity.INFO, "Update User",
                                   "SUCCESS: The user [" + xmlUser.getUsername()
                                           + "] has been updated." ) );
		} 
		catch (Exception e) {
			// The new user starts with an empty group set, and the XML password is used for both
			// password arguments.
			UserDetail newUserDetail = new UserDetail(xmlUser.getUsername(), xmlUser.getPassword(), xmlUser.isEnabled(), xmlUser.getSourceType(), new HashSet<Group>(),
					xmlUser.getFirstname(), xmlUser.getLastname(), xmlUser.getDescription(), xmlUser.getEmail(), xmlUser.getPassword());
			// Uses insert rather than insertUser as the create methods do.
			userDetailRepository.insert(newUserDetail);
            // Records the creation in the restore log.
            log.logMessage( new Message( Severity.INFO, "Create User",
                                   "SUCCESS: The user [" + xmlUser.getUsername()
                                           + "] has been created." ) );
		}
	}

}
