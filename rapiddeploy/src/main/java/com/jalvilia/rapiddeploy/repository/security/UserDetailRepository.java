package com.jalvilia.rapiddeploy.repository.security;

import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.utilities.crypto.RapidDeployPasswordEncoder;

/**
 * The users, known by their user names; their groups (with the role names) are always loaded with them.
 */
@Named("userDetailRepository")
@Transactional(noRollbackFor = { EmptyResultDataAccessException.class, UsernameNotFoundException.class })
public class UserDetailRepository extends JpaBase<UserDetail> {

    // The class-level noRollbackFor lets callers catch a not-found error without the surrounding
    // transaction being marked for rollback.
    public UserDetailRepository() {
        super(UserDetail.class);
    }

    /**
     * @return the hash stored for that raw password of the user
     */
    public String encodePassword(String rawPassword, UserDetail user) {
        return RapidDeployPasswordEncoder.encode(rawPassword, user);
    }

    /**
     * @param fetchGroups whether the groups are loaded (they always are, with their roles)
     * @throws UsernameNotFoundException when there is no such user
     */
    public UserDetail loadUserDetailByUsername(String username, boolean fetchGroups) {
        // A null name is reported as not found; EntityManager.find would throw
        // IllegalArgumentException for a null key.
        UserDetail user = username != null ? entityManager.find(UserDetail.class, username) : null;
        if (user == null) {
            throw new UsernameNotFoundException("User [" + username + "] not found.");
        }
        if (fetchGroups) {
            initializeCollections(user);
        }
        return user;
    }

    /**
     * Stores a new user.
     *
     * @throws UniqueNameException when a user of that name exists
     */
    public void insertUser(UserDetail user) throws UniqueNameException {
        // Checks first, so a duplicate name gives UniqueNameException instead of a persistence
        // error at flush. A null user name skips the check.
        if (user.getUsername() != null && entityManager.find(UserDetail.class, user.getUsername()) != null) {
            throw new UniqueNameException("The user [" + user.getUsername() + "] already exists.");
        }
        insert(user);
    }

    /**
     * Stores a user met for the first time at sign-in (e.g. from LDAP), enabled, in no group.
     */
    public void createDefaultUser(UserDetail user) {
        user.setEnabled(true);
        if (user.getSourceType() == null) {
            user.setSourceType(SourceType.RD);
        }
        // Whatever groups the object brought along are dropped, so a new sign-in user gets no
        // roles until it is put in a group.
        user.getGroups().clear();
        insert(user);
    }

    public UserDetail updateUser(UserDetail user) {
        return save(user);
    }

    /**
     * Stores the new password of the signed-in user (the old one was checked by signing in again).
     */
    public void changePassword(String oldPassword, String newPassword) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            throw new AccessDeniedException("Can't change password as no Authentication object found in context for current user.");
        }
        // The user is loaded as a managed entity, so the new hash is stored at commit without an
        // explicit save.
        UserDetail user = loadUserDetailByUsername(authentication.getName(), false);
        user.setPassword(encodePassword(newPassword, user));
        // If the session holds another object for the user, it gets the same hash, so the
        // signed-in principal matches the store.
        if (authentication.getPrincipal() instanceof UserDetail && authentication.getPrincipal() != user) {
            ((UserDetail) authentication.getPrincipal()).setPassword(user.getPassword());
        }
    }

    /**
     * Takes the user out of all its groups (its roles come from them).
     */
    public void deleteAllUserRoles(String username) {
        // The user is removed from both sides of the membership, so the groups and the user agree
        // within this transaction.
        for (Group group : entityManager.createQuery("select g from Group g join g.users u where u.username = :user",
                Group.class).setParameter("user", username).getResultList()) {
            group.getUsers().removeIf(u -> username.equals(u.getUsername()));
        }
        UserDetail user = entityManager.find(UserDetail.class, username);
        if (user != null) {
            user.getGroups().clear();
        }
    }

    /**
     * Deletes the user, out of its groups.
     */
    public void deleteUser(UserDetail user) {
        // Memberships go first, so no group still refers to the user when it is deleted.
        deleteAllUserRoles(user.getUsername());
        delete(user);
    }

    @Override
    public List<UserDetail> findAll() {
        return entityManager.createQuery("select u from UserDetail u order by u.username", UserDetail.class).getResultList();
    }

    public List<String> findAllUserNames() {
        return entityManager.createQuery("select u.username from UserDetail u order by u.username", String.class)
                .getResultList();
    }

    /**
     * @param checkIsEnabled whether only the enabled users count
     * @return the users of that group
     */
    public List<UserDetail> findUserDetailsInUserGroup(String groupName, boolean checkIsEnabled) {
        // Only fixed text is appended. The group name is bound as a parameter.
        return entityManager.createQuery("select u from Group g join g.users u where g.name = :group"
                + (checkIsEnabled ? " and u.enabled = true" : "") + " order by u.username", UserDetail.class)
                .setParameter("group", groupName).getResultList();
    }

    public List<UserDetail> findUserDetailsBySourceType(SourceType sourceType) {
        return entityManager.createQuery("select u from UserDetail u where u.sourceType = :source order by u.username",
                UserDetail.class).setParameter("source", sourceType).getResultList();
    }
}
