/*
 * Keeps a per-user list of pending events in the EVENTS cache bucket, keyed by the user's cache
 * id, and returns those whose action handler reports them ready. Every public method except
 * isValid locks the user's key for its whole cache read or write and unlocks in a finally block,
 * so an exception still releases the lock. The list is loaded through getEventsFromCache, changed
 * in memory, and written back whole with a fresh expiry. Handlers are looked up by the event's
 * action, with a no-op fallback for actions that have no entry.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.api.service.EventService;
import com.vmware.endusercatalog.api.web.EventHandler;
import com.vmware.endusercatalog.api.web.InvalidEventDetailsException;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.EventContext;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EventServiceImpl implements EventService {
    /**
     * Lifetime in seconds, 7200 by default; each write-back sets the expiry to now plus this
     * value, so a list only ages out after that long without a write.
     */
    @Value("${euc.events.cache.maxAge:7200}")
    private int cacheMaxAgeSeconds;
    @Autowired
    private CacheEngineClient cacheEngineClient;
    @Resource
    private Map<String, EventHandler> eventHandlerMap;

    /**
     * Fallback for actions with no mapped handler; it overrides nothing, so it gets EventHandler's
     * default isValidEvent and isEventReady.
     */
    static class DefaultEventHandler implements EventHandler {
        //NoOp
    }

    @Override
    public String addEvent(EventContext eventContext, UserContext userContext) {
        // Validation runs before locking, so a rejected event never touches the cache; the
        // exception carries the action's text.
        if(!isValid(eventContext)) {
            throw new InvalidEventDetailsException(eventContext.getAction().toString());
        }
        String cacheUserId = userContext.getCacheUserId();
        try {
            // Holding the lock across read and write keeps two concurrent adds for the same user
            // from overwriting each other's list.
            cacheEngineClient.lock(CacheBucketType.EVENTS, cacheUserId);
            List<EventContext> events = getEventsFromCache(cacheUserId);
            events.add(eventContext);
            // With the default 7200, an add at time T stamps the whole list to expire at T plus
            // two hours, in epoch milliseconds.
            long cacheExpiryTimeMills = Instant.now().plusSeconds(cacheMaxAgeSeconds).toEpochMilli();
            EucCacheValue eucCacheValue = new EucCacheValue.Builder()
                    .withCacheableData(events)
                    .withCacheExpiryTime(cacheExpiryTimeMills)
                    .build();
            cacheEngineClient.putData(CacheBucketType.EVENTS, cacheUserId, eucCacheValue);
            return eventContext.getEventId();
        } finally {
            cacheEngineClient.unlock(CacheBucketType.EVENTS, cacheUserId);
        }
    }

    @Override
    public List<EventContext> getEvents(TenantAdapters tenantAdapters, UserContext userContext, boolean isNewApiRequest) {
        String cacheUserId = userContext.getCacheUserId();
        try {
            cacheEngineClient.lock(CacheBucketType.EVENTS, cacheUserId);
            List<EventContext> cachedEvents = getEventsFromCache(cacheUserId);
            // The MDM connection attributes are fetched inside the filter, once per cached event.
            List<EventContext> readyEvents = cachedEvents.stream()
                    .filter(context -> isEventReady(context, tenantAdapters.getConnectionAttributesFor(AdapterType.MDM), userContext))
                    .collect(Collectors.toList());
            // Requests with isNewApiRequest false consume ready events, removing them from the
            // cache so each is returned once; new API requests only read and leave the list and
            // its expiry untouched.
            if(!isNewApiRequest) {
                cachedEvents.removeAll(readyEvents);
                // If every event was ready, an empty list is written back rather than the key
                // being removed.
                long cacheExpiryTimeMills = Instant.now().plusSeconds(cacheMaxAgeSeconds).toEpochMilli();
                EucCacheValue eucCacheValue = new EucCacheValue.Builder()
                        .withCacheableData(cachedEvents)
                        .withCacheExpiryTime(cacheExpiryTimeMills)
                        .build();
                cacheEngineClient.putData(CacheBucketType.EVENTS, cacheUserId, eucCacheValue);
            }
            return readyEvents;
        } finally {
            cacheEngineClient.unlock(CacheBucketType.EVENTS, cacheUserId);
        }
    }

    @Override
    public boolean isValid(EventContext eventContext) {
        // A fresh no-op handler is created on each lookup that misses.
        EventHandler eventHandler = eventHandlerMap.getOrDefault(eventContext.getAction(), new DefaultEventHandler());
        return eventHandler.isValidEvent(eventContext);
    }

    @Override
    public void deleteEvents(UserContext userContext) {
        String cacheUserId = userContext.getCacheUserId();
        try {
            cacheEngineClient.lock(CacheBucketType.EVENTS, cacheUserId);
            cacheEngineClient.removeData(CacheBucketType.EVENTS, cacheUserId);
        } finally {
            cacheEngineClient.unlock(CacheBucketType.EVENTS, cacheUserId);
        }
    }

    @Override
    public void deleteEvent(String eventId, UserContext userContext) {
        String cacheUserId = userContext.getCacheUserId();
        try {
            cacheEngineClient.lock(CacheBucketType.EVENTS, cacheUserId);
            List<EventContext> cachedEvents = getEventsFromCache(cacheUserId);
            // Ids match case-insensitively and only the first match is removed; with no match
            // nothing is written and the expiry stays as it was.
            cachedEvents.stream()
                    .filter(checkEventContextEqual(eventId))
                    .findFirst()
                    .ifPresent(removeEvent -> {
                        // Size is checked before removing: when the match is the last event, the
                        // whole key is deleted instead of storing an empty list.
                        if(cachedEvents.size() > 1) {
                            cachedEvents.remove(removeEvent);
                            long cacheExpiryTimeMills = Instant.now().plusSeconds(cacheMaxAgeSeconds).toEpochMilli();
                            EucCacheValue eucCacheValue = new EucCacheValue.Builder()
                                    .withCacheableData(cachedEvents)
                                    .withCacheExpiryTime(cacheExpiryTimeMills)
                                    .build();
                            cacheEngineClient.putData(CacheBucketType.EVENTS, cacheUserId, eucCacheValue);
                        } else {
                            cacheEngineClient.removeData(CacheBucketType.EVENTS, cacheUserId);
                        }
                    });

        } finally {
            cacheEngineClient.unlock(CacheBucketType.EVENTS, cacheUserId);
        }
    }

    private boolean isEventReady(EventContext eventContext, AdapterAttributes adapterAttributes, UserContext userContext) {
        EventHandler eventHandler = eventHandlerMap.getOrDefault(eventContext.getAction(), new DefaultEventHandler());
        return eventHandler.isEventReady(eventContext, adapterAttributes, userContext);
    }

    private Predicate<EventContext> checkEventContextEqual(String eventId) {
        return context -> context.getEventId().equalsIgnoreCase(eventId);
    }

    /**
     * Reads the cached bytes decoded and decompressed, treats them as UTF-8 JSON and parses a list
     * of EventContext; when the key is absent a new ArrayList is returned, so callers can add to
     * it.
     */
    private List<EventContext> getEventsFromCache(String cacheUserId) {
        Optional<EucCacheable> eucCacheable = cacheEngineClient.getData(CacheBucketType.EVENTS, cacheUserId);
        return eucCacheable.map(cache -> JsonUtils.convertFromJsonToList(new String(eucCacheable.get().getDecodedAndDecompressedCachedData(), StandardCharsets.UTF_8), List.class, EventContext.class))
                .orElseGet(ArrayList::new);
    }
}
