/*
 * Declares the in-app notification operations for a user within a tenant: listing by read state,
 * creating, updating, fetching, marking read or unread singly or in bulk, deleting, and clearing
 * the beacon. It also exposes per-tenant lookups for the notification service URL and for whether
 * notifications are enabled for a tenant or for a user context. Each call that creates, reads,
 * changes or deletes a notification takes both the user context and the tenant adapters.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.NotificationReadStatus;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.WS1Notification;
import com.vmware.endusercatalog.domain.WS1NotificationCard;
import com.vmware.endusercatalog.domain.WS1NotificationReadState;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;
import java.util.Map;

/**
 * In-app notification service
 */
public interface InAppNotificationService {

    /**
     * readState chooses which notifications are returned according to their read state.
     */
    List<WS1Notification> getNotifications(UserContext userContext, TenantAdapters tenantAdapters, WS1NotificationReadState readState);

    WS1Notification addWS1Notification(UserContext userContext, TenantAdapters tenantAdapters, WS1NotificationCard notificationCard);

    WS1Notification updateWS1Notification(UserContext userContext, TenantAdapters tenantAdapters, String notificationId, WS1NotificationCard notificationCard);

    WS1Notification getWS1Notification(UserContext userContext, TenantAdapters tenantAdapters, String notificationId);

    /**
     * read true marks the notification read, and false marks it unread.
     */
    WS1Notification markWS1NotificationAsReadOrUnread(UserContext userContext, TenantAdapters tenantAdapters, String notificationId, boolean read, String actionId);

    void clearBeacon(UserContext userContext, TenantAdapters tenantAdapters);

    void deleteWS1Notification(UserContext userContext, TenantAdapters tenantAdapters, String notificationId);

    String getNotificationServiceURL(TenantAdapters tenantAdapters);

    boolean isNotificationEnabledForTenant(TenantAdapters tenantAdapters);

    /**
     * Unlike isNotificationEnabledForTenant, this check also receives the user context, so its
     * answer is given for that particular user.
     */
    boolean isNotificationEnabledForContext(TenantAdapters tenantAdapters, UserContext userContext);

    /**
     * Applies read to every given id. The map groups those ids by their
     * NotificationReadStatus.
     */
    Map<NotificationReadStatus, List<String>> bulkMarkNotificationsAsReadOrUnread(UserContext userContext, TenantAdapters tenantAdapters,
                                                                                   List<String> notificationIds, boolean read);
}
