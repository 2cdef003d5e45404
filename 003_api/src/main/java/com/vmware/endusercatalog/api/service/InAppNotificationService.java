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

    List<WS1Notification> getNotifications(UserContext userContext, TenantAdapters tAdapters, WS1NotificationReadState readState);

    WS1Notification addWS1Notification(UserContext userContext, TenantAdapters tAdapters, WS1NotificationCard card);

    WS1Notification updateWS1Notification(UserContext context, TenantAdapters adapters, String ws1NotificationId, WS1NotificationCard ws1NotificationCard);

    WS1Notification getWS1Notification(UserContext userContext, TenantAdapters tAdapters, String ws1NotificationId);

    /**
     * markAsRead true marks the notification read, and false marks it unread.
     */
    WS1Notification markWS1NotificationAsReadOrUnread(UserContext context, TenantAdapters adapters, String ws1NotificationId, boolean markAsRead, String source);

    void clearBeacon(UserContext userContext, TenantAdapters tAdapters);

    void deleteWS1Notification(UserContext userContext, TenantAdapters tAdapters, String ws1NotificationId);

    String getNotificationServiceURL(TenantAdapters adapters);

    /**
     * Checks the tenant only. isNotificationEnabledForContext also takes the user context into
     * account.
     */
    boolean isNotificationEnabledForTenant(TenantAdapters tAdapters);

    boolean isNotificationEnabledForContext(TenantAdapters tAdapters, UserContext userContext);

    /**
     * Applies markAsRead to every given id. The map groups those ids by their
     * NotificationReadStatus.
     */
    Map<NotificationReadStatus, List<String>> bulkMarkNotificationsAsReadOrUnread(UserContext context, TenantAdapters tenantAdapters,
                                                                                   List<String> notificationIds, boolean markAsRead);
}
