/*
 * REST endpoints for a user's in-app notification cards: list, add, fetch, mark read or unread one
 * at a time or in bulk, and delete. Every handler first resolves the user and tenant from the
 * servlet request and passes both, plus its own arguments, to InAppNotificationService. Single
 * notifications are wrapped in InAppNotificationResource using the request's base URL. The list
 * and bulk results are wrapped with the full ApiRequest. Deletion replies with an empty 204.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.api.web.resources.InAppNotificationResource;
import com.vmware.endusercatalog.api.web.resources.InAppNotificationsResource;
import com.vmware.endusercatalog.api.web.resources.NotificationIdsByStatusResource;
import com.vmware.endusercatalog.domain.NotificationReadStatus;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.WS1Notification;
import com.vmware.endusercatalog.domain.WS1NotificationCard;
import com.vmware.endusercatalog.domain.WS1NotificationReadState;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/actioncards/notifications")
@Api(tags = {"notification"})
/**
 * End points for managing the beacon and notifications for In-App Notifications
 */
public class ActionCardNotificationController extends BaseController {

    // One constant names the path variable, so the URI template and each @PathVariable stay
    // matched.
    private static final String NOTIFICATION_ID = "notificationId";
    // Expands to "/{notificationId}", the suffix for the per-notification GET, PATCH and DELETE
    // mappings.
    private static final String NOTIFICATION_ID_URI = "/{" + NOTIFICATION_ID + "}";
    @Autowired
    InAppNotificationService inAppNotificationService;

    /**
     * get a list of in-app notifications
     *
     * @param request      servlet request
     * @param readStateStr state of the read- Mark
     * @return a list of in-app notifications
     */
    @ApiOperation(value = "getInAppNotifications", notes = "get Notifications",
            response = InAppNotificationsResource.class)
    @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
    public InAppNotificationsResource getInAppNotifications(HttpServletRequest request,
                                                            @ApiParam
                                                            @RequestParam(value = "readState", required = false)
                                                                    String readStateStr) {
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);
        // Defaults to ANY, so a missing, empty or whitespace-only readState returns notifications
        // in every read state.
        WS1NotificationReadState readState = WS1NotificationReadState.ANY;
        if (StringUtils.hasText(readStateStr)) {
            // Enum valueOf is exact and case-sensitive. A value that matches no
            // WS1NotificationReadState constant throws IllegalArgumentException instead of falling
            // back to ANY.
            readState = WS1NotificationReadState.valueOf(readStateStr);
        }
        List<WS1Notification> inAppNotificationList =
                inAppNotificationService.getNotifications(userContext, tenantAdapters, readState);
        // The base URL is read once and shared by every item resource, so each card's links use
        // the same host for the whole list.
        String baseUrl = getApiRequest(request).getBaseUrl();
        List<InAppNotificationResource> inAppNotificationResourceList =
                inAppNotificationList.stream().map(notification -> new InAppNotificationResource(notification, baseUrl)).collect(Collectors.toList());
        // The collection wrapper takes the whole ApiRequest rather than only its base URL.
        return new InAppNotificationsResource(inAppNotificationResourceList, getApiRequest(request));
    }

    /**
     * add a new in-app notification.
     *
     * @param workspaceOneNotificationCard the notification card to add
     * @param request                      servlet request
     * @return the wrapper for notification
     */
    @ApiOperation(value = "addInAppNotification", notes = "Add Notification",
            response = InAppNotificationsResource.class)
    @RequestMapping(consumes = "application/json",
            produces = "application/hal+json", method = RequestMethod.POST)
    public InAppNotificationResource addInAppNotification(
            @ApiParam @RequestBody WS1NotificationCard workspaceOneNotificationCard,
            HttpServletRequest request) {
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);

        // The service turns the posted card into a stored notification for this user and tenant.
        // The response wraps what the service returns, not the request body.
        WS1Notification notification = inAppNotificationService.addWS1Notification(userContext, tenantAdapters,
                workspaceOneNotificationCard);
        return new InAppNotificationResource(notification, getApiRequest(request).getBaseUrl());
    }

    /**
     * get a in-app notification.
     *
     * @param notificationId the id of the notification
     * @param request        servlet request
     * @return the wrapper for notification
     */
    @ApiOperation(value = "getInAppNotification", notes = "Get Notification",
            response = InAppNotificationsResource.class)
    @RequestMapping(value = NOTIFICATION_ID_URI, produces = "application/hal+json", method = RequestMethod.GET)
    public InAppNotificationResource getInAppNotification(
            @ApiParam @PathVariable(NOTIFICATION_ID) String notificationId,
            HttpServletRequest request) {
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);
        // The lookup is scoped to the resolved user and tenant. What happens for an unknown id
        // depends on the service.
        WS1Notification notification = inAppNotificationService.getWS1Notification(userContext, tenantAdapters,
                notificationId);
        return new InAppNotificationResource(notification, getApiRequest(request).getBaseUrl());
    }

    /**
     * Mark Read or Unread.
     *
     * @param notificationId the id of the notification
     * @param read           true to mark the notification as read , false otherwise
     * @param request        servlet request
     * @return the wrapper for notification
     */
    @ApiOperation(value = "changeInAppNotificationReadState", notes = "Mark Notification read or unread",
            response = InAppNotificationsResource.class)
    @RequestMapping(value = NOTIFICATION_ID_URI, produces = "application/hal+json", method = RequestMethod.PATCH)
    public InAppNotificationResource changeInAppNotificationReadState(
            @ApiParam @PathVariable(NOTIFICATION_ID) String notificationId,
            @ApiParam @RequestParam("read") boolean read,
            @RequestParam(value = "actionId", required = false) String actionId,
            HttpServletRequest request) {
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);
        // read picks the target state and is required. actionId is optional and reaches the
        // service as null when the client leaves it out.
        WS1Notification notification = inAppNotificationService.markWS1NotificationAsReadOrUnread(userContext, tenantAdapters,
                notificationId, read, actionId);
        return new InAppNotificationResource(notification, getApiRequest(request).getBaseUrl());

    }

    /**
     * Delete Notification.
     *
     * @param notificationId the id of the notification
     * @param servletRequest servlet request
     */
    @ApiOperation(value = "deleteInAppNotification", notes = "Delete Notification",
            response = InAppNotificationsResource.class)
    @RequestMapping(value = NOTIFICATION_ID_URI, method = RequestMethod.DELETE)
    public void deleteInAppNotification(
            @ApiParam @PathVariable(NOTIFICATION_ID) String notificationId,
            HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        UserContext userContext = getUserContext(servletRequest);
        TenantAdapters tenantAdapters = getTenantContext(servletRequest);
        // The service call runs before the status is set, so an exception it throws replaces the
        // 204 with that exception's error response.
        inAppNotificationService.deleteWS1Notification(userContext, tenantAdapters, notificationId);
        // Sets 204 explicitly because the handler is void and would otherwise answer 200.
        servletResponse.setStatus(HttpStatus.NO_CONTENT.value());
    }


    /**
     * Mark all notifications as Read or Unread in bulk.
     *
     * @param read                     true to mark the notification as read , false otherwise
     * @param notificationIds the ids of the notifications
     * @param request                  servlet request
     * @return NotificationIdsByStatus state
     */
    @ApiOperation(value = "bulkMarkNotificationsAsRead", notes = "Bulk Read Notifications",
            response = NotificationIdsByStatusResource.class)
    @RequestMapping(consumes = "application/json",
            produces = "application/json", method = RequestMethod.PATCH)
    public NotificationIdsByStatusResource bulkReadInAppNotifications(
            @ApiParam @RequestParam("read") boolean read,
            @ApiParam @RequestBody List<String> notificationIds,
            HttpServletRequest request) {
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);
        // The service groups the submitted ids by NotificationReadStatus, so the client can see
        // which ids fell into which outcome rather than getting one pass or fail for the whole
        // batch.
        Map<NotificationReadStatus, List<String>> notificationIdsByStatusMap =
                inAppNotificationService.bulkMarkNotificationsAsReadOrUnread(userContext, tenantAdapters,
                        notificationIds, read);
        // Mapped on the collection path with PATCH, distinct from the per-id PATCH above; the ids
        // travel in the JSON body and the target state in the read parameter.
        return new NotificationIdsByStatusResource(notificationIdsByStatusMap, getApiRequest(request));
    }

}
