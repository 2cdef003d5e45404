/*
 * Handles the per-user event REST API, with separate mappings for an older hal+json media type and
 * for versioned vendor media types. Every call resolves the user, and for listing also the tenant,
 * from the request through BaseController helpers, then hands off to EventService.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EventService;
import com.vmware.endusercatalog.api.web.resources.EventResource;
import com.vmware.endusercatalog.domain.EventContext;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Entry point for the events that are sent by the client.
 *
 * We receive events and also expose an API to fetch and delete them.
 */
@RestController
@RequestMapping(value = "/services/api/events")
@Api(tags = {"events"})
public class EventsController extends BaseController {

    // Media type returned by the versioned list endpoint.
    private static final String EVENTS_API_GET_RESPONSE_MEDIA_TYPE =
            "application/vnd.vmware.catalog.user.event-get-all-v1-hal+json";
    // Media type of the confirmation returned after a versioned create.
    private static final String EVENTS_API_CREATE_RESPONSE_MEDIA_TYPE =
            "application/vnd.vmware.catalog.user.event-create-confirmation-v1-hal+json";
    // Request media type the versioned create consumes. Spring matches on this type to tell it
    // apart from addEventOld.
    private static final String EVENTS_API_CREATE_REQUEST_MEDIA_TYPE =
            "application/vnd.vmware.catalog.user.event-create-v1+json";
    // Legacy media type, used both to consume old-style event posts and to produce old-style event
    // lists.
    private static final String OLD_EVENTS_MEDIA_TYPE =
            "application/hal+json";

    @Autowired
    private EventService eventService;


    // Legacy create: it discards the id returned by the service and answers with a bare 201 and no
    // body.
    @RequestMapping(consumes = OLD_EVENTS_MEDIA_TYPE, method = RequestMethod.POST)
    @ApiOperation("addEventOld")
    public void addEventOld(@RequestBody EventContext eventContext,
                                              HttpServletRequest request, HttpServletResponse response) {
        eventService.addEvent(eventContext, getUserContext(request));
        response.setStatus(HttpStatus.CREATED.value());
    }


    @RequestMapping(method = RequestMethod.GET, produces = OLD_EVENTS_MEDIA_TYPE)
    @ResponseBody
    @ApiOperation(value = "getEventsOld", notes = " ", response = List.class)
    public List<EventContext> getEventsOld(HttpServletRequest request) {
        // Differs from getEvents only by passing false instead of true as the service's third
        // argument.
        return eventService.getEvents(getTenantContext(request), getUserContext(request), false);
    }


    @RequestMapping(method = RequestMethod.POST,
            consumes = EVENTS_API_CREATE_REQUEST_MEDIA_TYPE, produces = EVENTS_API_CREATE_RESPONSE_MEDIA_TYPE)
    @ApiOperation(value = "addEvent", notes = " ", response = ResponseEntity.class)
    public ResponseEntity<EventResource> addEvent(@RequestBody EventContext eventContext,
                                                                     HttpServletRequest request) {
        // The id returned by the service is wrapped in a resource together with the API request,
        // and sent back with 201.
        String eventId = eventService.addEvent(eventContext, getUserContext(request));
        EventResource eventResource = new EventResource(eventId, getApiRequest(request));
        return new ResponseEntity<>(eventResource, HttpStatus.CREATED);
    }

    @RequestMapping(method = RequestMethod.GET,
            produces = EVENTS_API_GET_RESPONSE_MEDIA_TYPE)
    @ApiOperation(value = "getEvents", notes = " ", response = List.class)
    public List<EventContext> getEvents(HttpServletRequest request) {
        return eventService.getEvents(getTenantContext(request), getUserContext(request), true);
    }

    @RequestMapping(method = RequestMethod.DELETE)
    @ApiOperation(value = "deleteEvents", notes = " ")
    public void deleteEvents(HttpServletRequest request, HttpServletResponse response) {
        // Deletes all of the current user's events and answers 204.
        eventService.deleteEvents(getUserContext(request));
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/{eventId}")
    @ApiOperation(value = "deleteEvent", notes = " ")
    public void deleteEvent(@PathVariable("eventId") String eventId,
                            HttpServletRequest request, HttpServletResponse response) {
        // Deletes a single event by id, scoped to the current user, and answers 204.
        eventService.deleteEvent(eventId, getUserContext(request));
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }
}
