/*
 * Wraps one WS1Notification as a resource whose JSON holds the notification's fields at top level.
 * It also adds four links keyed by the notification's id: details, markRead, markUnread and
 * delete.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.domain.WS1Notification;

public class InAppNotificationResource extends BaseWebResource {
    @JsonUnwrapped
    private WS1Notification inAppNotification;

    /**
     * Leaves the notification null and adds no links.
     */
    public InAppNotificationResource() {
    }

    public InAppNotificationResource(WS1Notification inAppNotification, String baseUrl) {
        this.inAppNotification = inAppNotification;
        add(createRelativeNotificationDetailsLink(baseUrl, inAppNotification.getId(),
                "details"));
        add(createRelativeNotificationDetailsMarkReadLink(baseUrl, inAppNotification.getId(),
                "markRead"));
        add(createRelativeNotificationDetailsMarkUnreadLink(baseUrl, inAppNotification.getId(),
                "markUnread"));
        // Delete reuses the details link builder, so its URL matches the details link and only the
        // rel differs.
        add(createRelativeNotificationDetailsLink(baseUrl, inAppNotification.getId(),
                "delete"));
    }

    public WS1Notification getInAppNotification() {
        return inAppNotification;
    }
}
