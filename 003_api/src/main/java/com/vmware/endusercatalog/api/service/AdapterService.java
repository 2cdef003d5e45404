/*
 * Declares the lookups over a tenant's adapters: adapter details keyed by adapter type, either
 * scoped to a user context or not, which adapter type is configured as the identity provider, and
 * the configured admin resource adapters keyed by type.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.adapters.AdminResourceAdapter;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.Map;

public interface AdapterService {
    
    public Map<AdapterType, AdapterDetails> getAdapterDetails(UserContext userContext, TenantAdapters tenantAdapters);
    
    public Map<AdapterType, AdapterDetails> getAdapterDetails(TenantAdapters tenantAdapters);
    
    public AdapterType getAdapterConfiguredAsIdp(TenantAdapters tenantAdapters);
    
    public Map<AdapterType, AdminResourceAdapter> getConfiguredAdminAdaptersMap(TenantAdapters tenantAdapters);
    
}
