/*
 * Wraps a list of tenant config change notifications, stored as given and exposed in JSON under
 * the key notifications.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TenantConfigChangeNotifications {

    @JsonProperty("notifications")
    private List<TenantConfigChangeNotification> tenantConfigChangeNotifications;

    /**
     * Leaves the list null until Jackson fills it.
     */
    private TenantConfigChangeNotifications() {}

    public TenantConfigChangeNotifications(List<TenantConfigChangeNotification> tenantConfigChangeNotifications) {
        this.tenantConfigChangeNotifications = tenantConfigChangeNotifications;
    }

    public List<TenantConfigChangeNotification> getTenantConfigChangeNotifications() {
        return tenantConfigChangeNotifications;
    }
}
