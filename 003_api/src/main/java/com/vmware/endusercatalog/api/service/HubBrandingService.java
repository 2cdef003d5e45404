/*
 * Declares hub branding read, write and delete operations with default bodies that throw
 * UnsupportedOperationException, so an implementation overrides only what it supports.
 * HubBrandingAspect adds caching around getBranding, addBranding, updateBranding and
 * deleteBranding on any implementation, but getBrandingForCatalogQuietly matches none of its
 * pointcuts.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.repositories.TenantAdapters;

public interface HubBrandingService {

    default HubBrandingDetails getBranding(TenantAdapters tenantAdapters) {
        throw new UnsupportedOperationException();
    }

    default void deleteBranding(TenantAdapters tAdapters) {
        throw new UnsupportedOperationException();
    }

    default void addBranding(TenantAdapters tenantAdapters, HubBrandingDetails hubBrandingDetails) {
        throw new UnsupportedOperationException();
    }

    default void updateBranding(TenantAdapters tenantAdapters, HubBrandingDetails hubBrandingDetails) {
        throw new UnsupportedOperationException();
    }

    default HubBrandingDetails getBrandingForCatalogQuietly(TenantAdapters tenantAdapters) {
        throw new UnsupportedOperationException();
    }
}
