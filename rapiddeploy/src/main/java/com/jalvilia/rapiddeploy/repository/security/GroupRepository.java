package com.jalvilia.rapiddeploy.repository.security;

import java.util.ArrayList;
import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The security groups, known by their names, with their users and role names.
 */
@Named("groupRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class GroupRepository extends JpaBase<Group> {

    public GroupRepository() {
        super(Group.class);
    }

    /**
     * Stores a new group.
     *
     * @throws UniqueNameException when a group of that name exists
     */
    public void insertGroup(Group group) throws UniqueNameException {
        // A group's name is its id. A duplicate is reported as UniqueNameException before
        // persisting, and a null name skips the check.
        if (group.getName() != null && entityManager.find(Group.class, group.getName()) != null) {
            throw new UniqueNameException("The group [" + group.getName() + "] already exists.");
        }
        insert(group);
    }

    /**
     * Stores a new group as it is now; the object is not kept in step afterwards (the LDAP synchronization puts the
     * members read from LDAP back on it once stored).
     */
    @Override
    public void insert(Group group) {
        entityManager.persist(group);
        // The flush comes before detach because detaching a newly persisted entity would drop its
        // pending insert. It also makes constraint errors appear within this call.
        entityManager.flush();
        // Once detached, later changes to this object are not written unless it is merged.
        entityManager.detach(group);
    }

    /**
     * @param fetchUsers whether its users are loaded too
     * @throws EmptyResultDataAccessException when there is no such group
     */
    public Group loadGroupByName(String name, boolean fetchUsers) {
        Group group = findById(name);
        if (fetchUsers) {
            initializeCollections(group);
        }
        return group;
    }

    @Override
    public List<Group> findAll() {
        return entityManager.createQuery("select g from Group g order by g.name", Group.class).getResultList();
    }

    public List<String> findAllGroups() {
        return entityManager.createQuery("select g.name from Group g order by g.name", String.class).getResultList();
    }

    /**
     * @return the groups granting that role
     */
    public List<Group> findGroupsByRoleName(String roleName) {
        // distinct stops a group from appearing more than once if its role rows repeat in the
        // join.
        return entityManager.createQuery("select distinct g from Group g join g.roles r where r.roleName = :role"
                + " order by g.name", Group.class).setParameter("role", roleName).getResultList();
    }

    /**
     * @param fetchUsers whether the users of the groups are loaded too
     * @param checkIsEnabled whether only the enabled groups count
     * @return the groups of that user
     */
    public List<Group> findGroupsByUserName(String username, boolean fetchUsers, boolean checkIsEnabled) {
        List<Group> groups = entityManager.createQuery("select distinct g from Group g join g.users u where u.username = :user"
                + (checkIsEnabled ? " and g.enabled = true" : "") + " order by g.name", Group.class)
                .setParameter("user", username).getResultList();
        if (fetchUsers) {
            for (Group group : groups) {
                initializeCollections(group);
            }
        }
        return groups;
    }

    public List<String> findGroupNamesByUserName(String username) {
        // Unlike findGroupsByUserName with checkIsEnabled set, this includes disabled groups.
        return entityManager.createQuery("select g.name from Group g join g.users u where u.username = :user order by g.name",
                String.class).setParameter("user", username).getResultList();
    }

    public List<Group> findGroupsBySourceType(SourceType sourceType) {
        return entityManager.createQuery("select g from Group g where g.sourceType = :source order by g.name", Group.class)
                .setParameter("source", sourceType).getResultList();
    }

    /**
     * @return the names of the projects linked to the group by earlier versions
     */
    public List<String> findProjectNames(String groupName) {
        // This returns a copy, so changing the result never alters the managed collection written
        // at commit.
        return new ArrayList<>(findById(groupName).getProjectNames());
    }

    /**
     * Forgets the projects linked to the group by earlier versions.
     *
     * @throws EmptyResultDataAccessException when there is no such group
     */
    public void deleteProjectGroups(String groupName) {
        // Clearing the managed collection is enough, because the change is written when the
        // transaction commits.
        findById(groupName).getProjectNames().clear();
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such group or user
     */
    public void addUserToGroup(UserDetail user, String groupName) {
        Group group = loadGroupByName(groupName, true);
        // The managed user is linked rather than the caller's instance, which may be detached.
        group.addUser(managed(user));
        // This keeps the caller's user object in step with the group, and the contains check
        // avoids adding the group twice.
        if (!user.getGroups().contains(group)) {
            user.getGroups().add(group);
        }
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such group or user
     */
    public void deleteUserFromGroup(UserDetail user, String groupName) {
        Group group = loadGroupByName(groupName, true);
        group.deleteUser(managed(user));
        // Removal is by name, because the caller's groups may be different instances from the one
        // loaded here.
        user.getGroups().removeIf(g -> groupName.equals(g.getName()));
    }

    private UserDetail managed(UserDetail user) {
        UserDetail managed = entityManager.find(UserDetail.class, user.getUsername());
        if (managed == null) {
            // A missing user raises the same exception as a missing group. The class's
            // noRollbackFor lets it propagate without rolling back the transaction.
            throw new EmptyResultDataAccessException("User [" + user.getUsername() + "] not found.", 1);
        }
        return managed;
    }
}
