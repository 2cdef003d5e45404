package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.cacheable.catalog.UserEntitlementsCacheData;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

/**
 * Interface that defines service methods for cache management of Entitlements and its related data.
 */
public interface EntitlementsCacheService {
    /**
     * Retrieves cached entitlements data for the given user context user and tenant adapters.
     *
     * @param userContext    The user context containing the necessary identifiers.
     * @param tenantAdapters The tenant adapter information.
     * @return The cached entitlements data.
     */
    UserEntitlementsCacheData getCachedEntitlements(final UserContext userContext, final TenantAdapters tenantAdapters);

    /**
     * Removes cached entitlements data for the given user context.
     *
     * @param userContext The user context containing the necessary identifiers.
     */
    void removeCachedEntitlements(final UserContext userContext);

    /**
     * Removes cached entitlements data for the given cache user ID.
     *
     * @param cacheUserId The cache user ID.
     */
    void removeCachedEntitlements(final String cacheUserId);

    /**
     * Stores entitlements data in the cache for the given user context and entitlements data.
     *
     * @param userContext      The user context containing the necessary identifiers.
     * @param entitlementsData The entitlements data to be stored in the cache.
     */
    void storeEntitlementsInCache(final UserContext userContext, final UserEntitlementsCacheData entitlementsData);
}
