/*
 * Returns a user's profiles by handing the tenant's MDM connection attributes and the user context
 * to the adapter qualified as "mdmAdapter".
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.ProfileService;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.Profile;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProfileServiceImpl implements ProfileService{
    @Autowired
    @Qualifier("mdmAdapter")
    private ResourceAdapter mdmAdapter;

	@Override
	public List<Profile> getProfile(UserContext userContext, TenantAdapters tenantAdapters) {
        // The adapter's list is returned as is, with no filtering or caching here; tenantAdapters
        // must be non-null.
        return mdmAdapter.getProfiles(tenantAdapters.getConnectionAttributesFor(AdapterType.MDM), userContext);
	}
}
