/*
 * Holds a list of notification resources. When built from a request, it also carries one self link
 * without the request's query string.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.api.web.ApiRequest;

import java.util.ArrayList;
import java.util.List;

public class InAppNotificationsResource extends BaseWebResource {
    private List<InAppNotificationResource> userNotifications;

    /**
     * Starts with an empty list, which the NON_EMPTY rule below leaves out of the JSON.
     */
    public InAppNotificationsResource() {
        userNotifications = new ArrayList<>();
    }

    public InAppNotificationsResource(List<InAppNotificationResource> inAppNotificationList, ApiRequest apiRequest) {
        userNotifications = inAppNotificationList;
        // The self link leaves out the request's query parameters.
        add(createSelfLinkWithoutQueryParameters(apiRequest));
    }

    /**
     * The property is omitted when the list is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<InAppNotificationResource> getUserNotifications() {
        return userNotifications;
    }
}
