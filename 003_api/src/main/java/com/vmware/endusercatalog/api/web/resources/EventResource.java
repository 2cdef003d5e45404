/*
 * Returns an event id as a web resource that carries a self link for the request. It also carries
 * a second link built from the request's base URL, the id and "events".
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

public class EventResource extends BaseWebResource {

    private final String eventId;

    public EventResource(String eventId, ApiRequest apiRequest) {
        this.eventId = eventId;
        this.addSelfLink(apiRequest);
        this.add(createRelativeEventLink(apiRequest.getBaseUrl(), eventId, "events"));
    }

    public String getEventId() {
        return this.eventId;
    }
}
