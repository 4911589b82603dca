/*
 * Reads users and groups from an LDAP directory and reconciles them with the records held by the
 * user and group repositories. It inserts missing records, updates changed ones, disables stored
 * LDAP-sourced records the directory no longer returns, and adds or removes membership links.
 * syncronizeUsers and syncronizeGroups drive full passes: each runs a directory search, upserts
 * every result against one findAll snapshot, then walks the stored LDAP-sourced records. The two
 * per-user entry points only upsert the given groups and link the user, and
 * synchroniseExistingUser also drops stale LDAP group links. Search bases, filters, the member
 * attribute and per-field defaults come from PropertyCache, while modes, the search account and
 * the super user name come from GlobalConfig.
 */
package com.jalvilia.rapiddeploy.service.security.sync.impl;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.security.sync.LdapSynchronizer;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.LDAPUtils;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

@Named("ldapSynchronizer")
public class LdapSynchronizerImpl implements LdapSynchronizer {

    private static final Log log = LogFactory.getLog(LdapSynchronizerImpl.class);

    @Inject
    protected GlobalConfig globalConfig;

    @Inject
    protected UserDetailRepository userDetailRepository;

    @Inject
    private GroupRepository groupRepository;

    /**
     * Upserts each given group and then links the user to every given group it is not yet in. A
     * null or empty collection skips both steps, so the user ends up with no links.
     */
    @Override
    public void synchroniseNewUser(UserDetail ldapUser, Collection<Group> ldapGroups) throws NamingException {
        if(log.isDebugEnabled()){
            log.debug("synchroniseNewUser");
        }
        if(CollectionUtils.isNotEmpty(ldapGroups)){
            // The snapshot is loaded once so each group lookup in insertOrUpdateGroup is an
            // in-memory scan rather than a query.
            List<Group> allGroups = groupRepository.findAll();
            for(Group ldapGroup: ldapGroups){
                insertOrUpdateGroup(ldapGroup, allGroups);
            }
            // Runs after the upsert loop so that every named group already exists in the
            // repository when addUserToGroups loads it by name.
            addUserToGroups(ldapUser, ldapGroups);
        }
    }

    /**
     * Unlike synchroniseNewUser, membership reconciliation runs even when ldapGroups is empty. An
     * empty collection therefore removes the user from every LDAP-sourced group it belongs to.
     */
    @Override
    public void synchroniseExistingUser(UserDetail dbUser, Collection<Group> ldapGroups) throws NamingException {
        if(log.isDebugEnabled()){
            log.debug("synchroniseExistingUser");
        }
        if(CollectionUtils.isNotEmpty(ldapGroups)){
            List<Group> allGroups = groupRepository.findAll();
            for(Group ldapGroup: ldapGroups){
                insertOrUpdateGroup(ldapGroup, allGroups);
            }
        }
        syncronizeUserGroups(dbUser, ldapGroups);
    }

    /**
     * Runs in two phases. First every directory user is inserted or updated against a snapshot of
     * all stored users. Then each stored LDAP-sourced user is matched by exact username against
     * the directory result: unmatched ones are disabled, and matched ones get their group links
     * reconciled when user-group-members mode is on.
     */
    @Override
    public void syncronizeUsers() throws NamingException {
        if(log.isDebugEnabled()){
            log.debug("syncronizeUsers");
        }

        // The flag decides whether each returned user also carries the groups named by its member
        // attribute; those groups are what the reconciliation below uses.
        List<UserDetail> ldapUsers = findUsers(globalConfig.isLdapSyncUserGroupMembersMode());
        List<UserDetail> allUsers = userDetailRepository.findAll();
        for(UserDetail ldapUser: ldapUsers){
            insertOrUpdateUser(ldapUser, allUsers);
        }

        // Queried after the upsert phase so that it reflects the inserts and updates made there.
        List<UserDetail> dbLdapUsers = userDetailRepository.findUserDetailsBySourceType(SourceType.LDAP);
        for(UserDetail user: dbLdapUsers){
            UserDetail foundUser = null;
            for(UserDetail ldapUser: ldapUsers){
                // Usernames are compared case-sensitively here, while group names elsewhere use
                // equalsIgnoreCase.
                if(user.getUsername().equals(ldapUser.getUsername())){
                    foundUser = ldapUser;
                    break;
                }
            }
            if(foundUser==null){
                disableUser(user);
            }else{
                if(globalConfig.isLdapSyncUserGroupMembersMode()){
                    // The stored user is reloaded by name and paired with the groups read from its
                    // directory entry, which are the groups kept on the ldapUser object.
                    syncronizeUserGroups(userDetailRepository.loadUserDetailByUsername(user.getUsername(), true), foundUser.getGroups());
                }
            }
        }
    }

    /**
     * Binds with the configured search principal and runs the configured user filter under each
     * base DN. It builds one UserDetail per result that has attributes. When includeGroupMembers
     * is true, each member attribute value is treated as a DN whose entry becomes a Group added to
     * that user.
     */
    private List<UserDetail> findUsers(boolean includeGroupMembers) throws NamingException {
        if(log.isDebugEnabled()){
            log.debug("findUsers");
        }
        InitialDirContext idc = null;
        try {
            idc = LDAPUtils.createInitialDirContext(globalConfig.getLdapSecuritySearchPrincipal(),
                                                    globalConfig.getLdapSecuritySearchCredentials(), globalConfig);
            List<UserDetail> users = new ArrayList<>();
            String searchDNs = PropertyCache.getProperty("ldap.sync.users.search.dn");
            String filter = PropertyCache.getProperty("ldap.sync.users.search.filter");

            // The property holds base DNs separated by a pipe; results from all bases are appended
            // to one list without removing duplicates.
            for (String searchDN : searchDNs.split("\\|")) {
                NamingEnumeration<SearchResult> results = LDAPUtils.search(idc, searchDN, filter);
                while (results.hasMoreElements()) {
                    SearchResult result = results.nextElement();
                    Attributes attributes = result.getAttributes();
                    if (attributes != null) {
                        UserDetail ldapUser = UserDetail.createUserDetailFromLDAPEntry(attributes);
                        if(includeGroupMembers){
                            String memberAttribute = PropertyCache.getProperty("ldap.sync.members.attribute");
                            Attribute attribute =attributes.get(memberAttribute);
                            if(attribute!=null){
                                Enumeration<?> members = attribute.getAll();
                                while(members!=null && members.hasMoreElements()){
                                    Object member = members.nextElement();
                                    // A member DN that cannot be read is logged and skipped, so
                                    // one bad reference does not abort the whole search.
                                    try{
                                        Attributes memmberAttributes = idc.getAttributes(member.toString());
                                        Group ldapGroup = Group.createGroupFromLDAPEntry(memmberAttributes);
                                        ldapUser.addGroup(ldapGroup);
                                    }catch (javax.naming.NamingException e){
                                        log.error(e.getMessage());
                                    }
                                }
                            }
                        }
                        users.add(ldapUser);
                    }
                }
            }
            return users;
        } finally {
            if (idc != null) {
                try {
                    idc.close();
                } catch (javax.naming.NamingException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Only an enabled, LDAP-sourced user that is not the configured super user is disabled and
     * saved. Any other user is left unchanged, so repeated passes do not rewrite users that are
     * already disabled.
     */
    private void disableUser(UserDetail user) {
        if(log.isDebugEnabled()){
            log.debug("disableUser");
        }
        if (user.isEnabled() && user.getSourceType().equals(SourceType.LDAP) && !user.getUsername()
                .equals(globalConfig.getSuperUserName())) {
                user.setEnabled(false);
                if(log.isDebugEnabled()){
                 log.debug("Disabling User from LDAP: " + user.getUsername());
            }
            userDetailRepository.save(user);
        }
    }

    /**
     * Finds the stored user by exact username with a linear scan of the snapshot. A match is
     * refreshed through updateUser; otherwise the directory object itself is inserted.
     */
    private void insertOrUpdateUser(UserDetail ldapUser, Collection<UserDetail> allUsers) {
        if(log.isDebugEnabled()){
            log.debug("insertOrUpdateUser");
        }
        UserDetail foundUser = null;
        for(UserDetail user: allUsers){
            if(user.getUsername().equals(ldapUser.getUsername())){
                foundUser = user;
                break;
            }
        }
        if(foundUser!=null){
            updateUser(foundUser, ldapUser);
        }else{
            if(log.isDebugEnabled() && ldapUser!=null){
                log.debug("Adding User from LDAP: " + ldapUser.getUsername());
            }
            // Insert without group links, then restore the LDAP groups on the object
            Set<Group> groups = ldapUser.getGroups();
            ldapUser.setGroups(new HashSet<>());
            userDetailRepository.insert(ldapUser);
            // The restored set is what syncronizeUsers later passes to syncronizeUserGroups as
            // foundUser.getGroups() for this user, so dropping it would leave the new user without
            // memberships.
            ldapUser.setGroups(groups);
        }
    }

    /**
     * Adds links before removing them; the removal step only considers LDAP-sourced groups, so
     * memberships in locally created groups stay.
     */
    private void syncronizeUserGroups(UserDetail user, Collection<Group> ldapGroups) {
        if(log.isDebugEnabled()){
            log.debug("syncronizeUserGroups");
        }
        addUserToGroups(user, ldapGroups);
        deleteUserToGroups(user, ldapGroups);
    }

    /**
     * For each directory group not already among the user's groups by exact name, it loads the
     * stored group, refreshes it through updateGroup, adds the user and saves. A group absent from
     * the repository raises EmptyResultDataAccessException and is silently skipped.
     */
    private void addUserToGroups(UserDetail user, Collection<Group> userLdapGroups) {
        if(log.isDebugEnabled()){
            log.debug("addUserToGroups");
        }
        for(Group userLdapGroup : userLdapGroups){
            boolean found = false;
            for(Group group : user.getGroups()){
                // Case-sensitive comparison, while insertOrUpdateGroup matches group names
                // case-insensitively.
                if(group.getName().equals(userLdapGroup.getName())){
                    found = true;
                    break;
                }
            }
			if(!found){
				try{
				Group dbGroup = groupRepository.loadGroupByName(userLdapGroup.getName(),true);
				// updateGroup re-enables the group and marks it LDAP-sourced when needed, so a
				// disabled group becomes active again when a user is linked to it.
				updateGroup(dbGroup, userLdapGroup);
                    if(log.isDebugEnabled()){
                        log.debug("Adding Group ["+dbGroup.getName()+"] from LDAP User [ " + user.getUsername() + "]");
                    }
				dbGroup.addUser(user);
				groupRepository.save(dbGroup);
	        	}catch(EmptyResultDataAccessException ex){
	        	}
	        }
		}
    }

    /**
     * Collects the names of the user's LDAP-sourced groups that are missing from the directory
     * list. It then unlinks the user from each stored group by name in a second loop, so no group
     * changes while user.getGroups() is being iterated.
     */
    private void deleteUserToGroups(UserDetail user, Collection<Group> userLdapGroups) {
        if(log.isDebugEnabled()){
            log.debug("deleteUserToGroups");
        }
        List<String> groupsToDelete = new ArrayList<>();
        for(Group group : user.getGroups()){
            // Only LDAP-sourced groups are candidates for removal; memberships of other source
            // types are never touched here.
            if(group.getSourceType().equals(SourceType.LDAP)){
                boolean found = false;
                for(Group userLdapGroup : userLdapGroups){
                    if(group.getName().equals(userLdapGroup.getName())){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    groupsToDelete.add(group.getName());
                }
            }
        }
        for(String groupName: groupsToDelete){
            try{
                Group dbGroup = groupRepository.loadGroupByName(groupName,true);
                if(log.isDebugEnabled()){
                    log.debug("Removing Group ["+dbGroup.getName()+"] from LDAP User [ " + user.getUsername() + "]");
                }
                dbGroup.deleteUser(user);
                groupRepository.save(dbGroup);
            }catch(EmptyResultDataAccessException ex){}
        }
    }

    /**
     * The configured super user is never modified. Otherwise it copies first name, last name,
     * description and email where hasChanged says so, re-enables a disabled user, and forces the
     * LDAP source type. Example: stored first name "Ann" with a directory value equal to the
     * configured first-name default keeps "Ann".
     */
    private void updateUser(UserDetail user, UserDetail ldapUser) {
        if(log.isDebugEnabled()){
            log.debug("updateUser");
        }
        if (!user.getUsername().equals(globalConfig.getSuperUserName())) {
            boolean updated = false;
            if(hasChanged(user.getFirstname(), ldapUser.getFirstname(), "ldap.sync.users.firstname.default")){
                user.setFirstname(ldapUser.getFirstname());
                updated = true;
            }
            if(hasChanged(user.getLastname(), ldapUser.getLastname(), "ldap.sync.users.lastname.default")){
                user.setLastname(ldapUser.getLastname());
                updated = true;
            }
            if(hasChanged(user.getDescription(), ldapUser.getDescription(), "ldap.sync.users.desc.default")){
                user.setDescription(ldapUser.getDescription());
                updated = true;
            }

            if(hasChanged(user.getEmail(), ldapUser.getEmail(), "ldap.sync.users.email.default")){
                user.setEmail(ldapUser.getEmail());
                updated = true;
            }
            if (!user.isEnabled()) {
                if(log.isDebugEnabled()){
                    log.debug("Enabling User from LDAP: " + user);
                }
                user.setEnabled(true);
                updated = true;
            }
            // A user seen in the directory becomes LDAP-sourced, which is what later makes it
            // eligible for disableUser and for removal in deleteGroupToUsers.
            if(!user.getSourceType().equals(ldapUser.getSourceType())){
                user.setSourceType(SourceType.LDAP);
                updated = true;
            }

            // Saving only when a field changed avoids a repository write for every unchanged user
            // on each pass.
            if(updated){
                if(log.isDebugEnabled()){
                    log.debug("Updating User from LDAP: " + user);
                }
                userDetailRepository.save(user);
            }
        }
    }


    /**
     * Mirrors syncronizeUsers for groups, but matches names case-insensitively. When
     * group-user-members mode is on, it also runs a user search without group expansion, and only
     * users returned there are kept as members of each group.
     */
    @Override
    public void syncronizeGroups() throws NamingException {
        if(log.isDebugEnabled()){
            log.debug("syncronizeGroups");
        }
        List<Group> ldapGroups = findGroups(globalConfig.isLdapSyncGroupUserMembersMode());
        List<Group> allGroups = groupRepository.findAll();
        List<UserDetail> ldapUsers= new ArrayList<>();
        if(globalConfig.isLdapSyncGroupUserMembersMode()){
            // ldapUsers stays empty when the mode is off; it is only read inside the branch
            // guarded by the same flag.
            ldapUsers.addAll(findUsers(false));
        }
        for(Group ldapGroup: ldapGroups){
            insertOrUpdateGroup(ldapGroup, allGroups);
        }
        List<Group> dbLdapGroups = groupRepository.findGroupsBySourceType(SourceType.LDAP);
        for(Group group: dbLdapGroups){
            Group foundGroup = null;
            for(Group ldapGroup: ldapGroups){
                if(group.getName().equalsIgnoreCase(ldapGroup.getName())){
                    foundGroup = ldapGroup;
                    break;
                }
            }
            if(foundGroup==null){
                disableGroup(group);
            }else{
                if(globalConfig.isLdapSyncGroupUserMembersMode()){
                // foundGroup.getUsers() holds the members read by addUsers, while the reloaded
                // stored group supplies the current links.
                syncronizeGroupUsers(groupRepository.loadGroupByName(group.getName(), true), foundGroup.getUsers(), ldapUsers);
                }
            }
        }
    }

    /**
     * Same search and close pattern as findUsers, but with the group base DNs and filter. Member
     * expansion is delegated to addUsers when includeUserMembers is true.
     */
    private List<Group> findGroups(boolean includeUserMembers) throws NamingException {
        if(log.isDebugEnabled()){
            log.debug("findGroups");
        }
        InitialDirContext idc = null;
        try {
            idc = LDAPUtils.createInitialDirContext(globalConfig.getLdapSecuritySearchPrincipal(),
                                                    globalConfig.getLdapSecuritySearchCredentials(), globalConfig);
            List<Group> groups = new ArrayList<>();
            String searchDNs = PropertyCache.getProperty("ldap.sync.groups.search.dn");
            String filter = PropertyCache.getProperty("ldap.sync.groups.search.filter");

            for (String searchDN : searchDNs.split("\\|")) {
                NamingEnumeration<SearchResult> results = LDAPUtils.search(idc, searchDN, filter);
                while (results.hasMoreElements()) {
                    SearchResult result = results.nextElement();
                    Attributes attributes = result.getAttributes();
                    if (attributes != null) {
                        Group ldapGroup = Group.createGroupFromLDAPEntry(attributes);
                        if(includeUserMembers){
                            addUsers(idc, attributes, ldapGroup);
                        }
                        groups.add(ldapGroup);
                    }
                }
            }
            return groups;
        } finally {
            if (idc != null) {
                try {
                    idc.close();
                } catch (javax.naming.NamingException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Starts each top-level group with a fresh visited set, so a user reachable from several
     * groups is added to each of them.
     */
    private void addUsers(InitialDirContext idc, Attributes attributes, Group ldapGroup) throws NamingException {
        addUsers(idc, attributes, ldapGroup, new HashSet<>());
    }

    /**
     * Each value of the configured member attribute is a DN. With nested groups disabled, every DN
     * is read as a user entry. With it enabled, the DN is searched with the group filter: a match
     * is a nested group whose members are expanded into the same ldapGroup, and no match means a
     * user.
     */
    private void addUsers(InitialDirContext idc, Attributes attributes, Group ldapGroup, Set<String> visitedMembers) throws NamingException {
        String memberAttribute = PropertyCache.getProperty("ldap.sync.members.attribute");
        Attribute attribute = attributes.get(memberAttribute);
        if(attribute!=null){
            Enumeration<?> members = attribute.getAll();
            while(members!=null && members.hasMoreElements()){
                Object member = members.nextElement();
                if(globalConfig.isLdapSyncGroupsNestedEnabled()){
                    // Set.add returns false for a DN already seen, so a repeated DN or a cycle of
                    // nested groups is skipped and the recursion ends.
                    if(!visitedMembers.add(member.toString())){
                        continue;
                    }
                    // A member matching the group filter is a nested group: collect its members recursively
                    String nestedGroupfilter = PropertyCache.getProperty("ldap.sync.groups.search.filter");
                    // The member DN itself is used as the search base, so any match is judged by
                    // the group filter, not by the DN's form.
                    NamingEnumeration<SearchResult> nestedResults = LDAPUtils.search(idc, member.toString(), nestedGroupfilter);
                    if(nestedResults!=null && nestedResults.hasMoreElements()){
                        while (nestedResults.hasMoreElements()) {
                            SearchResult nestedResult = nestedResults.nextElement();
                            if(nestedResult!=null && nestedResult.getAttributes()!=null){
                                addUsers(idc, nestedResult.getAttributes(), ldapGroup, visitedMembers);
                            }
                        }
                    }else{
                        addUser(idc, ldapGroup,  member.toString());
                    }
                }else{
                    addUser(idc, ldapGroup,  member.toString());
                }
            }
        }
    }

    /**
     * Reads the entry at the DN and adds it to the group as a user without checking it against the
     * user filter. An unreadable DN is logged and skipped.
     */
    private void addUser(InitialDirContext idc, Group ldapGroup,  String userDN) {
        try{
            Attributes memmberAttributes = idc.getAttributes(userDN);
            UserDetail ldapUser = UserDetail.createUserDetailFromLDAPEntry(memmberAttributes);
            ldapGroup.addUser(ldapUser);
        }catch (javax.naming.NamingException e){
            log.error(e.getMessage());
        }
    }

    /**
     * Only an enabled, LDAP-sourced group is disabled and saved; unlike disableUser there is no
     * super-user exception.
     */
    private void disableGroup(Group group) {
        if(log.isDebugEnabled()){
            log.debug("disableGroup");
        }
        if (group.isEnabled() && group.getSourceType().equals(SourceType.LDAP)) {
                group.setEnabled(false);
                if(log.isDebugEnabled()){
                    log.debug("Disabling Group from LDAP: " + group.getName());
            }
            groupRepository.save(group);
        }
    }

    /**
     * Matches by case-insensitive name, so a directory group "Admins" updates a stored "admins"
     * instead of inserting a second record.
     */
    private void insertOrUpdateGroup(Group ldapGroup, List<Group> allGroups) {
        if(log.isDebugEnabled()){
            log.debug("insertOrUpdateGroup");
        }
        Group foundGroup = null;
        for(Group group: allGroups){
            if(group.getName().equalsIgnoreCase(ldapGroup.getName())){
                foundGroup = group;
                break;
            }
        }
        if(foundGroup!=null){
            updateGroup(foundGroup, ldapGroup);
        }else{
            if(log.isDebugEnabled() && ldapGroup!=null){
                log.debug("Adding Group from LDAP: " + ldapGroup.getName());
            }
            // Insert without user links, then restore the LDAP users on the object
            Set<UserDetail> users = ldapGroup.getUsers();
            ldapGroup.setUsers(new HashSet<>());
            groupRepository.insert(ldapGroup);
            // The restored set is what syncronizeGroups later passes as foundGroup.getUsers(), so
            // dropping it would leave the new group's members unsynchronised.
            ldapGroup.setUsers(users);
        }
    }

    /**
     * Order matters: cleaning first means the add and delete steps only see members the user
     * search also returned. Example: directory members {a, b} with a user search returning only a
     * leaves {a}, so an LDAP-sourced link to b is removed.
     */
    private void syncronizeGroupUsers(Group group, Collection<UserDetail> groupLdapUsers,  List<UserDetail> ldapUsers) {
        if(log.isDebugEnabled()){
            log.debug("syncronizeGroupUsers");
        }

        cleanGroupLdapUsers(groupLdapUsers, ldapUsers);
        addGroupToUsers(group, groupLdapUsers);
        deleteGroupToUsers(group, groupLdapUsers);
    }

    /**
     * Removes entries from groupLdapUsers in place through the iterator, so the collection passed
     * in must support removal and is changed for the caller too.
     */
    private void cleanGroupLdapUsers(Collection<UserDetail> groupLdapUsers, List<UserDetail> ldapUsers) {
        if(log.isDebugEnabled()){
            log.debug("cleanGroupLdapUsers");
        }
        Iterator<UserDetail> iterator =  groupLdapUsers.iterator();
        while(iterator.hasNext()){
            boolean found = false;
            UserDetail groupLdapUser = iterator.next();
            for(UserDetail ldapUser: ldapUsers){
                if(ldapUser.getUsername().equals(groupLdapUser.getUsername())){
                    found = true;
                    break;
                }
            }
            if(!found){
                iterator.remove();
            }
        }

    }

    /**
     * For each remaining member not linked by exact username, it loads the stored user, refreshes
     * and re-enables it through updateUser, links it, and saves the group. Users missing from the
     * repository are skipped by catching both not-found exceptions.
     */
    private void addGroupToUsers(Group group, Collection<UserDetail> groupLdapUsers) {
        if(log.isDebugEnabled()){
            log.debug("addGroupToUsers");
        }
        for(UserDetail groupLdapUser : groupLdapUsers){
            boolean found = false;
            for(UserDetail user : group.getUsers()){
                if(user.getUsername().equals(groupLdapUser.getUsername())){
                    found = true;
                    break;
                }
            }
            if(!found){
                try{
                UserDetail dbUser = userDetailRepository.loadUserDetailByUsername(groupLdapUser.getUsername(), true);
                updateUser(dbUser, groupLdapUser);
                    if(log.isDebugEnabled()){
                        log.debug("Adding User [ " + dbUser.getUsername() + "] from LDAP Group [" + group.getName()+"]");
                    }
                    group.addUser(dbUser);
                    // The group is saved once per added user rather than once at the end.
                    groupRepository.save(group);
                }catch(EmptyResultDataAccessException | org.springframework.security.core.userdetails.UsernameNotFoundException ex){
                }

            }
        }
    }

    /**
     * Collects LDAP-sourced linked users absent from the directory members, then unlinks each
     * after reloading it by username. Users of other source types keep their links, and users no
     * longer stored are skipped.
     */
    private void deleteGroupToUsers(Group group, Collection<UserDetail> groupLdapUsers) {
        if(log.isDebugEnabled()){
            log.debug("deleteGroupToUsers");
        }
        List<String> usersToDelete = new ArrayList<>();
        for(UserDetail user : group.getUsers()){
            if(user.getSourceType().equals(SourceType.LDAP)) {
                boolean found = false;
                for(UserDetail groupLdapUser : groupLdapUsers){
                    if(user.getUsername().equals(groupLdapUser.getUsername())){
                        found = true;
                        break;
                    }
                }
                if(!found){
                    usersToDelete.add(user.getUsername());
                }
            }
        }

        for(String username: usersToDelete){
            try{
                UserDetail dbUser = userDetailRepository.loadUserDetailByUsername(username, true);
                if(log.isDebugEnabled()){
                    log.debug("Removing User [ " + dbUser.getUsername() + "] from LDAP Group [" + group.getName()+"]");
                }
                group.deleteUser(dbUser);
                groupRepository.save(group);
            }catch(EmptyResultDataAccessException ex){}
        }

    }

    /**
     * Description is the only copied field, guarded by its own default key. A disabled group is
     * re-enabled, the source type is forced to LDAP, and the group is saved only when something
     * changed.
     */
    private void updateGroup(Group group, Group ldapGroup) {
        if(log.isDebugEnabled()){
            log.debug("updateGroup");
        }
        boolean updated = false;
        if(hasChanged(group.getDescription(), ldapGroup.getDescription(), "ldap.sync.groups.desc.default")){
            group.setDescription(ldapGroup.getDescription());
            updated = true;
        }
        if (!group.isEnabled()) {
            group.setEnabled(true);
            updated = true;
        }
        if(!group.getSourceType().equals(ldapGroup.getSourceType())){
            group.setSourceType(SourceType.LDAP);
            updated = true;
        }
        if(updated){
            if(log.isDebugEnabled()){
                 log.debug("Updating Group from LDAP: " + group.getName());
            }
            groupRepository.save(group);
        }

    }

    /**
     * Returns true when a non-null old value meets a null new value, when a null old value meets a
     * non-null new one, or when both differ and the new value is not the configured default.
     * Example: old "Dev", new null gives true; old "Dev", new equal to the default gives false;
     * old null, new equal to the default gives true.
     */
    private boolean hasChanged(String oldValue, String newValue, String defaultValueKey) {
        if(log.isDebugEnabled()){
            log.debug("hasChanged");
        }
        String defaultValue = PropertyCache.getProperty(defaultValueKey);
        if (oldValue != null) {
            if (newValue == null) {
                return true;
            } else {
                // A configured default value never overwrites an existing value
                if(newValue.equals(defaultValue)){
                    return false;
                }
                if (!oldValue.equals(newValue)) {
                    return true;
                }
            }
        } else {
            if (newValue != null) {
                return true;
            }
        }
        return false;
    }

}
