/*
 * Exposes only the message text of a user announcement as a web resource with a self link from the
 * request; the announcement object itself is not kept.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.UserAnnouncement;

public class UserAnnouncementResource extends BaseWebResource {

    private final String message;

    public UserAnnouncementResource(UserAnnouncement userAnnouncement, ApiRequest apiRequest) {
        message = userAnnouncement.getMessage();
        addSelfLink(apiRequest);
    }

    public String getMessage() {
        return message;
    }
}
