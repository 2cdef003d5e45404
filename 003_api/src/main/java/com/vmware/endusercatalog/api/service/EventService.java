/*
 * Declares the event operations a service must provide: adding and validating an event for a user,
 * listing events for a tenant, and deleting one or all of a user's events.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.EventContext;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;

/**
 * Events services
 */
public interface EventService {
    String addEvent(EventContext eventContext, UserContext userContext);

    boolean isValid(EventContext eventContext);

    List<EventContext> getEvents(TenantAdapters tenantAdapters, UserContext userContext, boolean isNewApiRequest);

    void deleteEvents(UserContext userContext);

    void deleteEvent(String eventId, UserContext userContext);
}
