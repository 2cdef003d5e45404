/*
 * Declares four user lookups: the current user, one user by id, a search by criteria, and a user's
 * org hierarchy. Each takes the caller's UserContext and the tenant's adapters.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserList;
import com.vmware.endusercatalog.domain.UserOrgHierarchy;
import com.vmware.endusercatalog.domain.UserSearchCriteria;
import com.vmware.endusercatalog.repositories.TenantAdapters;

public interface UserService {
  User getUserCurrent(UserContext userContext, TenantAdapters tenantAdapters);
  User getUser(UserContext userContext, TenantAdapters tenantAdapters, String userId);
  UserList searchUsers(UserContext userContext, TenantAdapters tenantAdapters, UserSearchCriteria searchCriteria);
  UserOrgHierarchy getUserOrgHierarchy(UserContext userContext, TenantAdapters tenantAdapters, String userId);
}
