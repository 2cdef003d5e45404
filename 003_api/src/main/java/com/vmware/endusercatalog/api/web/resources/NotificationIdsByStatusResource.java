/*
 * Serializes a map from NotificationReadStatus to lists of notification ids, with a self link from
 * the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.NotificationReadStatus;

import java.util.List;
import java.util.Map;

public class NotificationIdsByStatusResource extends BaseWebResource {

    /**
     * The property is omitted from the JSON when the map is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<NotificationReadStatus, List<String>> notificationIdsByStatus;

    /**
     * Leaves the map null, so the property is absent and no self link is added.
     */
    public NotificationIdsByStatusResource() {
    }

    public NotificationIdsByStatusResource(Map<NotificationReadStatus, List<String>> notificationIdsByStatus, ApiRequest apiRequest) {
        this.notificationIdsByStatus = notificationIdsByStatus;
        add(createSelfLink(apiRequest));
    }

    public Map<NotificationReadStatus, List<String>> getNotificationIdsByStatus() {
        return notificationIdsByStatus;
    }
}
