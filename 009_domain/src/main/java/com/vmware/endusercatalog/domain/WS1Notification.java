/*
 * Models a notification with id, tenant, user, device, creator, timestamp and action strings plus
 * one nested WS1NotificationCard, created either by Jackson from a JsonNode tree or by the
 * hand-written Builder. The JsonNode constructor reads snake_case keys, passes each through
 * getTextValueFromJsonNode so that empty text and the text "null" become Java null, and hands the
 * card subtree to WS1NotificationCard's own JsonNode constructor. The getters carry the same
 * snake_case names for serialization, and the class-level NON_EMPTY omits null and empty values.
 * isEmptyWS1NewAppNotification looks through the card body for a new-entitlements field with no
 * content.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.util.StringUtils;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WS1Notification implements Serializable {

    private static final long serialVersionUID = 4458143728849967809L;

    /**
     * Body field type that isEmptyWS1NewAppNotification looks for.
     */
    public static final String NOTIFICATION_BODY_FIELD_TYPE_NEW_ENTITLEMENTS = "WS1_NEW_ENTITLEMENTS";

    private String id;
    private String tenantId;
    private String userId;
    private String deviceId;
    private String creatorId;
    private String createdAt;
    private String updatedAt;
    private String readAt;
    private String lastActionId;

    private WS1NotificationCard notificationCard;

    /**
     * Jackson passes the whole JSON object here. A key that is absent leaves its field null, and a
     * null or JSON-null root gives an object whose fields are all null.
     */
    @JsonCreator
    public WS1Notification(JsonNode rootNode) {
        if (rootNode == null || rootNode.isNull()) {
            return;
        }

        // The key "id" matches the unannotated getId, and every other key below matches its
        // getter's @JsonProperty name, so serialized output reads back into the same fields.
        Optional.ofNullable(rootNode.get("id")).ifPresent(valNode -> this.id = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("tenant_id")).ifPresent(valNode -> this.tenantId = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("user_id")).ifPresent(valNode -> this.userId = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("device_id")).ifPresent(valNode -> this.deviceId = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("creator_id")).ifPresent(valNode -> this.creatorId = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("created_at")).ifPresent(valNode -> this.createdAt = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("updated_at")).ifPresent(valNode -> this.updatedAt = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("read_at")).ifPresent(valNode -> this.readAt = getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("last_action_id")).ifPresent(valNode -> this.lastActionId = getTextValueFromJsonNode(valNode));

        // WS1NotificationCard checks its own id format, so a card with a malformed id throws
        // IllegalArgumentException and the whole notification fails to deserialize.
        Optional.ofNullable(rootNode.get("notification_card"))
                .ifPresent(cardNode -> this.notificationCard = new WS1NotificationCard(cardNode));
    }

    /**
     * Copies every builder value as is. The only check rejects a null builder with
     * IllegalArgumentException.
     */
    public WS1Notification(Builder builder) {
        Preconditions.checkArgument(builder != null, "Builder cannot be null");

        this.id = builder.id;
        this.tenantId = builder.tenantId;
        this.userId = builder.userId;
        this.deviceId = builder.deviceId;
        this.creatorId = builder.creatorId;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
        this.readAt = builder.readAt;
        this.lastActionId = builder.lastActionId;

        this.notificationCard = builder.notificationCard;
    }

    public String getId() {
        return id;
    }

    @JsonProperty("tenant_id")
    public String getTenantId() {
        return tenantId;
    }

    @JsonProperty("user_id")
    public String getUserId() {
        return userId;
    }

    @JsonProperty("device_id")
    public String getDeviceId() {
        return deviceId;
    }

    @JsonProperty("creator_id")
    public String getCreatorId() {
        return creatorId;
    }

    @JsonProperty("created_at")
    public String getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("updated_at")
    public String getUpdatedAt() {
        return updatedAt;
    }

    @JsonProperty("read_at")
    public String getReadAt() {
        return readAt;
    }

    @JsonProperty("last_action_id")
    public String getLastActionId() {
        return lastActionId;
    }

    /**
     * Lazily stores an empty card, so this getter never returns null and callers can chain into
     * it. Jackson serialization reads through this getter, so a missing card is created at that
     * point as well.
     */
    @JsonProperty("notification_card")
    public WS1NotificationCard getNotificationCard() {
        if (notificationCard == null) {
            notificationCard = new WS1NotificationCard();
        }
        return notificationCard;
    }

    /**
     * Mutable builder: each with* method stores one value and returns this for chaining, and
     * build() passes the builder to the copying constructor.
     */
    public static class Builder {

        private String id;
        private String tenantId;
        private String userId;
        private String deviceId;
        private String creatorId;
        private String createdAt;
        private String updatedAt;
        private String readAt;
        private String lastActionId;

        private WS1NotificationCard notificationCard;

        public Builder() {

        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder withCreatorId(String creatorId) {
            this.creatorId = creatorId;
            return this;
        }

        public Builder withCreatedAt(String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder withUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder withReadAt(String readAt) {
            this.readAt = readAt;
            return this;
        }

        public Builder withLastActionId(String lastActionId) {
            this.lastActionId = lastActionId;
            return this;
        }

        public Builder withNotificationCard(WS1NotificationCard notificationCard) {
            this.notificationCard = notificationCard;
            return this;
        }

        public WS1Notification build() {
            return new WS1Notification(this);
        }
    }

    /**
     * asText() returns "null" for a JSON null and an empty string for objects and arrays, so both
     * become Java null. A real string "null" is dropped too, while a number node such as 42 yields
     * "42".
     */
    public static String getTextValueFromJsonNode(JsonNode node) {
        if (node == null) {

            return null;
        }

        String val = node.asText();
        if (StringUtils.isEmpty(val) || "null".equals(val)) {

            return null;
        }

        return val;
    }

    /**
     * Returns null for a missing or non-array node. Otherwise each element is converted by
     * getTextValueFromJsonNode, so elements may be null: ["a", null, ""] gives [a, null, null].
     */
    public static List<String> getTextArrayFromJsonNode(JsonNode node) {
        if (Objects.isNull(node) || !node.isArray()) {
            return null;
        }

        List<String> values = new ArrayList<>();

        for (JsonNode childNode : node) {

            values.add(getTextValueFromJsonNode(childNode));
        }

        if (StringUtils.isEmpty(values)) {
            return null;
        }

        return values;
    }

    @JsonIgnore
    public boolean isEmptyWS1NewAppNotification() {

        List<WS1NotificationCardBodyField> bodyFields = getNotificationCard().getBody().getFields();

        if (bodyFields != null && !bodyFields.isEmpty()) {

            Optional<WS1NotificationCardBodyField> fieldOptional = bodyFields.stream()
                    .filter(bodyField -> NOTIFICATION_BODY_FIELD_TYPE_NEW_ENTITLEMENTS.equals(bodyField.getType()))
                    .findFirst();

            if (fieldOptional.isPresent()) {
                List<Object> content = fieldOptional.get().getContent();
                if (content == null || content.isEmpty()) {
                    return true;
                }
            }

            return false;

        }

        return false;
    }

}
