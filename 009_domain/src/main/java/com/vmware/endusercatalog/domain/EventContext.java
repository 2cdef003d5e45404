/*
 * Builds an immutable event description from a JSON object that holds an action, a string map of
 * event data and an optional id. The constructor takes the whole root node, so Jackson hands over
 * the raw tree and no per-field binding happens.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.util.StringUtils;

public class EventContext implements Serializable {
    private static final long serialVersionUID = -2876222831613314251L;

    private final EventType action;
    private final Map<String, String> eventData;
    private final String eventId;

    @JsonCreator
    public EventContext(JsonNode rootNode) {
        Preconditions.checkArgument(Objects.nonNull(rootNode), "Root node can't be null.");
        // A null root or a missing action field throws IllegalArgumentException before any field
        // is set.
        Preconditions.checkArgument(Objects.nonNull(rootNode.get("action")), "Action value can't be null.");
        // valueOf needs the exact constant name; for example "INSTALL" works, but "install" throws
        // IllegalArgumentException.
        this.action = EventType.valueOf(rootNode.get("action").asText());
        this.eventData = JsonUtils.convertJsonNodeToMap(rootNode.get("eventData"), String.class, String.class);

        // When the eventId field is absent, a random UUID is generated. For example,
        // {"action":"INSTALL"} gets a new UUID on every parse.
        if (StringUtils.isEmpty(rootNode.get("eventId"))) {
            this.eventId = UUID.randomUUID().toString();
        } else {
            this.eventId = rootNode.get("eventId").asText();
        }
    }

    public EventType getAction() {
        return action;
    }

    public Map<String, String> getEventData() {
        return eventData;
    }

    /**
     * Ignored so the derived value is not written back as JSON. It returns null when there is no
     * event data or no appId key.
     */
    @JsonIgnore
    public String getAppId() {
        if (Objects.nonNull(this.eventData)) {
            return this.eventData.get("appId");
        }

        return null;
    }


    public String getEventId() {
        return eventId;
    }
}
