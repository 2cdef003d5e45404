/*
 * Extends the default config change notification with a tenant name and an operator-default flag
 * that Jackson reads and writes under the JSON key default.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TenantConfigChangeNotification extends DefaultConfigChangeNotification {

    private String tenant;

    @JsonProperty("default")
    private boolean operatorDefault;

    /**
     * Private no-argument constructor for reflective creation such as Jackson deserialization.
     */
    private TenantConfigChangeNotification() {}

    public TenantConfigChangeNotification(String tenant) {
        this.tenant = tenant;
    }

    /**
     * Copies attribute, value and timestamp from the given notification while operatorDefault
     * stays false; a null argument throws NullPointerException.
     */
    public TenantConfigChangeNotification(String tenant,
                                          DefaultConfigChangeNotification defaultConfigChangeNotification) {

        this.tenant = tenant;
        this.setConfigAttribute(defaultConfigChangeNotification.getConfigAttribute());
        this.setConfigValue(defaultConfigChangeNotification.getConfigValue());
        this.setTimestamp(defaultConfigChangeNotification.getTimestamp());
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public boolean isOperatorDefault() {
        return this.operatorDefault;
    }

    public void setOperatorDefault(boolean operatorDefault) {
        this.operatorDefault = operatorDefault;
    }
}
