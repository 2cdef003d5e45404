/*
 * Declares a single lookup that returns the list of profiles for a user within a tenant.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.Profile;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;

/**
 * Profile services
 */
public interface ProfileService {

    List<Profile> getProfile(UserContext userContext,
                             TenantAdapters tenantAdapters);
}
