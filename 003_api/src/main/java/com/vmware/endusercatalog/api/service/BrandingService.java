/*
 * Reads a tenant's branding details, which may be absent, refreshes that tenant's branding cache,
 * and uploads a default branding with a hosted flag.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.DefaultBranding;
import com.vmware.endusercatalog.domain.brand.BrandingDetails;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.Optional;

public interface BrandingService {
	Optional<BrandingDetails> getBrandingDetails(TenantAdapters tenantAdapters);

	void refreshCache(TenantAdapters tenantAdapters);
    void uploadDefault(DefaultBranding defaultBranding, boolean hosted);

}
