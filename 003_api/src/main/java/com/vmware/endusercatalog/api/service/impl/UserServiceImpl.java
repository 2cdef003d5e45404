/*
 * Serves user lookups for a tenant through the Workspace and MDM adapters and keeps, per caller, a
 * short list of recently viewed user ids in the persistence engine. getUser fetches a user and
 * then records the id through processRecentVisitedUserList. That list is stored as JSON in
 * oldest-to-newest order, keyed by tenant id and the caller's getGreenBoxUserId value. searchUsers
 * either runs a text search through Workspace or, in visited-users mode, reads the stored list
 * back and returns the matching users newest first. The current user is taken from Workspace when
 * its attributes and an access token exist, and from MDM otherwise.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.RequestNotSupportedException;
import com.vmware.endusercatalog.api.service.UserService;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserList;
import com.vmware.endusercatalog.domain.UserOrgHierarchy;
import com.vmware.endusercatalog.domain.UserSearchCriteria;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class UserServiceImpl  implements UserService {

    /**
     * When the stored list already holds this many ids and the new id is not among them, the
     * oldest id is dropped before the new one is appended.
     */
    private static final int VISITED_USER_LIST_MAX_SIZE = 6;

    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    @Autowired
    @Qualifier("mdmAdapter")
    private ResourceAdapter mdmAdapter;

    /**
     * Holds the visited-user lists in the USER_SEARCH_DATA bucket, keyed by tenant id and the
     * caller's GreenBox user id, for both reading and writing.
     */
    @Autowired
    PersistenceEngine persistenceEngine;

    @Override
    public User getUserCurrent(final UserContext userContext,
                               final TenantAdapters tenantAdapters)  {

        final AdapterAttributes mdmConnectAttributes  = tenantAdapters.getConnectionAttributesFor(AdapterType.MDM);
        final AdapterAttributes wsConnectAttributes  = tenantAdapters.getConnectionAttributesFor(AdapterType.WORKSPACE);
        final String accessToken = userContext.getAccessToken();

        // Workspace is used only when its attributes are non-null and the access token has text.
        // Because map turns a null result into an empty Optional, a null user from Workspace also
        // falls through to the MDM call.
        return  Optional.ofNullable(wsConnectAttributes)
                .filter(wsAttributes -> StringUtils.hasText(accessToken))
                .map(wsCon -> workspaceAdapter.getUserData(userContext, wsConnectAttributes))
                .orElseGet(() -> mdmAdapter.getUserData(userContext, mdmConnectAttributes));
    }

    @Override
    public User getUser(UserContext userContext, TenantAdapters tenantAdapters, String userId)   {
        final AdapterAttributes wsConnectAttributes = tenantAdapters.getConnectionAttributesFor(AdapterType.WORKSPACE);
        // The user is fetched before the visit is recorded, so if the fetch throws, the visited
        // list is not written.
        final User user = workspaceAdapter.getUser(userContext, wsConnectAttributes, userId);
        processRecentVisitedUserList(userContext, tenantAdapters, userId);
        return user;
    }

    /**
     * Moves userId to the tail of the list, or appends it there, and always returns TRUE. For
     * example, stored [a,b,c,d,e,f] plus a visit to g drops a and gives [b,c,d,e,f,g]; a visit to
     * b on [a,b,c] gives [a,c,b].
     */
    public Boolean processRecentVisitedUserList(UserContext userContext, TenantAdapters tenantAdapters, String userId){
        List<String> dbList = getVisitedUserIdListFromDB(userContext, tenantAdapters);
        LinkedList<String> idList = new LinkedList<>(dbList);
        // Removing an existing entry first keeps each id only once, and it means a revisit to a
        // full list of six does not evict the oldest id.
        if(idList.contains(userId)){
            idList.remove(userId);
        }
        if(idList.size() >= VISITED_USER_LIST_MAX_SIZE){
            idList.removeFirst();
        }
        idList.add(userId);
        // The whole list is serialized and handed to add under the same bucket and keys that
        // getVisitedUserIdListFromDB reads.
        PersistenceDataHolder dataHolder = new PersistenceDataHolder(JsonUtils.convertToJson(idList),1L);
        persistenceEngine.add(BucketType.USER_SEARCH_DATA, tenantAdapters.getTenantId(), userContext.getGreenBoxUserId(), dataHolder);
        return Boolean.TRUE;
    }

    @Override
    public UserList searchUsers(final UserContext userContext,
                                final TenantAdapters tenantAdapters,
                                final UserSearchCriteria userSearchCriteria)  {

        // Exactly one mode must be chosen: visited-users with no filter text, or filter text with
        // visited-users off. Both set, or neither, throws RequestNotSupportedException.
        if (!isUserSearchCriteriaValid(userSearchCriteria)) {
            throw new RequestNotSupportedException();
        }

        final AdapterAttributes wsConnectAttributes = tenantAdapters.getConnectionAttributesFor(AdapterType.WORKSPACE);

        if (userSearchCriteria.isVisitedUsers()) {
            return getVisitedUsers(userContext, tenantAdapters, wsConnectAttributes);
        } else {
            return workspaceAdapter.searchUsers(userContext, wsConnectAttributes, userSearchCriteria);
        }

    }

    private boolean isUserSearchCriteriaValid(UserSearchCriteria userSearchCriteria) {
        boolean isVisitedUsers = userSearchCriteria.isVisitedUsers();
        String userFilter = userSearchCriteria.getUserFilter();
        boolean filterHasText = StringUtils.hasText(userFilter);
        return (
                (isVisitedUsers && !filterHasText)
          || (!isVisitedUsers && filterHasText)
        );
    }

    @Override
    public UserOrgHierarchy getUserOrgHierarchy(UserContext userContext, TenantAdapters tenantAdapters, String userId)   {

        final AdapterAttributes wsConnectAttributes = tenantAdapters.getConnectionAttributesFor(AdapterType.WORKSPACE);
        return workspaceAdapter.getUserOrgHierarchy(userContext, wsConnectAttributes, userId);
    }

    private UserList getVisitedUsers(final UserContext userContext,
                                     final TenantAdapters tenantAdapters,
                                     final AdapterAttributes wsConnectAttributes) {

        final UserList.Builder responseBuilder = new UserList.Builder();
        // The stored ids are in oldest-first order.
        final List<String> recentVisitedUserIdsFromDB = getVisitedUserIdListFromDB(userContext, tenantAdapters);

        final LinkedList<User> userList = new LinkedList<>();
        if (!recentVisitedUserIdsFromDB.isEmpty()) {
            // Details are fetched in one batch and then reordered by walking the ids from the end,
            // which gives newest first. Ids with no matching user are skipped, so totalResults can
            // be below the stored count. For example, stored [a,b,c] with details returned only
            // for a and c yields [c,a] and a total of 2.
            final List<User> userDetailList = workspaceAdapter.getRecentlyVisitedUserDetails(userContext, wsConnectAttributes, recentVisitedUserIdsFromDB);
            for (int i = recentVisitedUserIdsFromDB.size()-1; i >= 0; i--) {
                final String userId = recentVisitedUserIdsFromDB.get(i);
                userDetailList.stream()
                        .filter(user -> userId.equals(user.getId()))
                        .findFirst()
                        .ifPresent(userList::add);
            }
        }

        responseBuilder.users(userList);
        responseBuilder.totalResults(userList.size());
        return responseBuilder.build();
    }

    private List<String> getVisitedUserIdListFromDB(final UserContext userContext,
                                                    final TenantAdapters tenantAdapters) {
        // With no stored entry the result is an empty list, so getVisitedUsers returns zero users
        // and processRecentVisitedUserList starts a new list.
        return persistenceEngine.get(BucketType.USER_SEARCH_DATA, tenantAdapters.getTenantId(), userContext.getGreenBoxUserId())
                .map(dataHolder -> JsonUtils.convertFromJsonToList(dataHolder.getData(), List.class, String.class))
                .orElseGet(Collections::emptyList);
    }

}
