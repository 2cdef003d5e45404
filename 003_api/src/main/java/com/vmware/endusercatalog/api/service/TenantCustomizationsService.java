/*
 * Declares reading tenant customization details for a user and client user agent, handling change
 * notifications for tenant configuration and for operator default configuration, and clearing one
 * tenant's customizations cache by tenant id.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.DefaultConfigChangeNotifications;
import com.vmware.endusercatalog.domain.TenantConfigChangeNotifications;
import com.vmware.endusercatalog.domain.TenantCustomizationsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

/**
 * Services related to the EUC tenant customizations.
 */
public interface TenantCustomizationsService {

    /**
     * refreshCache is the caller's request to refresh the cached customizations rather than accept
     * what is cached.
     */
    TenantCustomizationsWrapper getTenantCustomizationDetails(UserContext userContext, TenantAdapters tenantAdapters, boolean refreshCache, String userAgent);

    void handleTenantConfigurationChangeNotifications(TenantConfigChangeNotifications tenantConfigChangeNotifications);

    void handleOperatorDefaultConfigurationChangeNotifications(DefaultConfigChangeNotifications defaultConfigChangeNotifications);

    void clearTenantCustomizationsCache(String tenantId);

}
