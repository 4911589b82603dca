package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.XmlUser;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.util.List;

import org.springframework.security.core.AuthenticationException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * API to Access {@link UserDetail} data
 * 
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = { Exception.class })
public interface UserService extends RapidDeployService, LazyModelService<UserDetail> {
	/**
	 * Create User
	 * 
	 * @param userDetail
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> createUser(UserDetail userDetail);

	/**
	 * Create User and attach Groups
	 * @param userDetail The user that we're creating/updating
	 * @param groupNames List of groups to associate
	 */
	@Transactional(propagation = Propagation.REQUIRED)
    List<Message> createUser(UserDetail userDetail, List<String> groupNames);

	/**
	 * Update User
	 * 
	 * @param userDetail
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> updateUser(UserDetail userDetail);

	/**
	 * Update User and groups
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> updateUser(UserDetail userDetail, List<String> groupNames);

	/**
	 * Delete User and detach Groups
	 * 
	 * @param username
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> deleteUser(String username);

	/**
	 * Add User to a Group
	 * 
	 * @param username
	 * @param groupName
     * @return List
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> addUserToGroup(String username, String groupName);

	/**
	 * Delete User from a Group
	 * 
	 * @param username
	 * @param groupName
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> deleteUserFromGroup(String username, String groupName);

	/**
	 * Load User UserDetail
	 * 
	 * @param username
	 * @param groups
     *
     * @return UserDetail
	 */
	UserDetail loadUserDetailByUsername(String username, boolean groups);

	// Runs under SUPPORTS; loadUserDetailByUsername is the form that lets the caller choose
	// whether groups are loaded.
	List<UserDetail> findAll();

	/**
	 * User change UserDetail authentication password
	 *
	 * @param username
	 * @param password
     */
	@Transactional(propagation = Propagation.REQUIRED)
	void changePassword(String username, String password) throws AuthenticationException;
	/**
	 * User change UserDetail authentication password
	 * 
	 * @param username
	 * @param password
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> changePasswd(String username, String password);

	/**
	 * List User by User UserDetail
	 */
	List<String> listUsers();

	// Returns the user serialized as an XML string rather than a UserDetail.
	String loadUserAsXML(String username);
	// Takes the UserDetail as well as the raw password, so callers must supply the user the
	// password belongs to. Runs under SUPPORTS.
	String encodePassword(String password, UserDetail userDetail);

	/**
	 * Get the Users for a specific Group
	 * @param name required, must match group name then filters users
	 * @param level optional (defaults to false) determines whether to go UP a level or not.
	 * @return List
	 */
	List<UserDetail> getUsersBySecurityGroup(String name, boolean level);

	/**
	 * Count all users
	 */
	Long countAllUsers();

	/**
	 * Update ONLY the preferences for a user
	 * @param user the user object
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	void updateUserPreferences(UserDetail user);

	/**
	 * merge in and enable.
	 * @param xmlUser
	 * @param log
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	void restoreUser(XmlUser xmlUser, RapidDeployLog log);
}
