/*
 * Holds a list of configuration change notices, mapped to and from the JSON key notifications.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DefaultConfigChangeNotifications {

    @JsonProperty("notifications")
    private List<DefaultConfigChangeNotification> defaultConfigChangeNotifications;

    /**
     * The private no-arg constructor lets Jackson create an instance before filling the field.
     */
    private DefaultConfigChangeNotifications() {};

    /**
     * Stores the list passed in, not a copy, so later changes to it show through the getter; null
     * is kept as is.
     */
    public DefaultConfigChangeNotifications(List<DefaultConfigChangeNotification> defaultConfigChangeNotifications) {
        this.defaultConfigChangeNotifications = defaultConfigChangeNotifications;
    }

    public List<DefaultConfigChangeNotification> getDefaultConfigChangeNotificationList() {
        return this.defaultConfigChangeNotifications;
    }
}
