/*
 * Models a notification card: an id in 8-4-4-4-12 hex form, name, importance, dates, image and
 * template links, header, body and a list of actions. It is built either by Jackson from a
 * JsonNode, where each nested object goes to its own type's JsonNode constructor, or by the
 * Builder. Both paths validate the id through checkIdPattern, which throws
 * IllegalArgumentException for a non-empty mismatch. getHeader and getBody lazily create empty
 * parts, so callers such as WS1Notification can chain calls without null checks.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WS1NotificationCard implements Serializable {

    /**
     * Hyphenated hex groups of 8, 4, 4, 4 and 12 characters in either letter case, such as
     * 123e4567-e89b-12d3-a456-426614174000.
     */
    private static final Pattern ID_PATTERN = Pattern
            .compile("^[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}$");

    private static final long serialVersionUID = 3834326169868111809L;

    private String id;
    private Integer importance;
    private String name;
    private WS1NotificationLink image;
    private String creationDate;
    private String expirationDate;
    private WS1NotificationLink template;
    private WS1NotificationCardHeader header;
    private WS1NotificationCardBody body;
    /**
     * Starts empty so that the no-arg and JsonNode paths give a non-null list. The Builder
     * constructor overwrites it with null when withAction was never called.
     */
    private List<WS1NotificationCardAction> actions = new ArrayList<>();

    /**
     * Package-private, used by WS1Notification.getNotificationCard to supply an empty card.
     */
    WS1NotificationCard() {

    }

    @JsonCreator
    public WS1NotificationCard(JsonNode rootNode) {
        // Returning early leaves actions as the initial empty list and every other field null.
        if (rootNode == null || rootNode.isNull()) return;

        // The id is normalized first, so empty text or "null" becomes null and skips the pattern
        // check. Any other mismatch throws IllegalArgumentException out of this constructor.
        Optional.ofNullable(rootNode.get("id"))
                .ifPresent(
                        valNode -> {
                            String idval = WS1Notification.getTextValueFromJsonNode(valNode);
                            checkIdPattern(idval);
                            this.id = idval;
                        });

        Optional.ofNullable(rootNode.get("creation_date")).ifPresent(valNode -> this.creationDate = WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("expiration_date")).ifPresent(valNode -> this.expirationDate = WS1Notification.getTextValueFromJsonNode(valNode));
        // asInt() gives 0 for a JSON null or non-numeric text, so importance is 0 rather than null
        // whenever the key is present.
        Optional.ofNullable(rootNode.get("importance")).ifPresent(valNode -> this.importance = valNode.asInt());
        Optional.ofNullable(rootNode.get("image")).ifPresent(linkNode -> this.image = new WS1NotificationLink(linkNode));
        Optional.ofNullable(rootNode.get("name")).ifPresent(valNode -> this.name = WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("template")).ifPresent(linkNode -> this.template = new WS1NotificationLink(linkNode));
        Optional.ofNullable(rootNode.get("header")).ifPresent(headerNode -> this.header = new WS1NotificationCardHeader(headerNode));
        Optional.ofNullable(rootNode.get("body")).ifPresent(bodyNode -> this.body = new WS1NotificationCardBody(bodyNode));

        // Resetting here gives each parse a fresh list that the loop below fills in input order.
        actions = new ArrayList<>();
        // A JSON null is skipped. Any other value is cast to an array, so an object or scalar here
        // throws ClassCastException.
        Optional.ofNullable(rootNode.get("actions")).ifPresent(
                valNode -> {
                    if (valNode == null || valNode.isNull()) return;

                    ArrayNode actionsArrayNode = (ArrayNode) valNode;

                    actionsArrayNode.forEach(actionNode -> {
                        this.actions.add(new WS1NotificationCardAction(actionNode));
                    });
                });
    }

    /**
     * No id check here: withId has already validated it before build().
     */
    public WS1NotificationCard(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.image = builder.image;
        this.creationDate = builder.creationDate;
        this.expirationDate = builder.expirationDate;
        this.importance = builder.importance;
        this.template = builder.template;
        this.header = builder.header;
        this.body = builder.body;
        this.actions = builder.actions;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getImportance() {
        return importance;
    }

    public WS1NotificationLink getImage() {
        return image;
    }

    @JsonProperty("creation_date")
    public String getCreationDate() {
        return creationDate;
    }

    @JsonProperty("expiration_date")
    public String getExpirationDate() {
        return expirationDate;
    }

    public WS1NotificationLink getTemplate() {
        return template;
    }

    /**
     * Lazily stores an empty header so the getter never returns null. Serialization calls it too,
     * which creates the header then.
     */
    public WS1NotificationCardHeader getHeader() {
        if (header == null) {
            header = new WS1NotificationCardHeader();
        }
        return header;
    }

    public WS1NotificationCardBody getBody() {
        if (body == null) {
            body = new WS1NotificationCardBody();
        }
        return body;
    }

    public List<WS1NotificationCardAction> getActions() {
        return actions;
    }

    public static class Builder {

        private String id;
        private String name;
        private Integer importance;
        private WS1NotificationLink image;
        private String creationDate;
        private String expirationDate;
        private WS1NotificationLink template;
        private WS1NotificationCardHeader header;
        private WS1NotificationCardBody body;
        private List<WS1NotificationCardAction> actions;

        public Builder() {

        }

        public Builder withId(String id) {
            checkIdPattern(id);
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withImportance(Integer importance) {
            this.importance = importance;
            return this;
        }

        public Builder withImage(WS1NotificationLink image) {
            this.image = image;
            return this;
        }

        public Builder withCreationDate(String creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public Builder withExpirationDate(String expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder withTemplate(WS1NotificationLink link) {
            this.template = link;
            return this;
        }

        public Builder withHeader(WS1NotificationCardHeader header) {
            this.header = header;
            return this;
        }

        public Builder withBody(WS1NotificationCardBody body) {
            this.body = body;
            return this;
        }

        /**
         * Null actions are ignored, and the list is created on the first non-null action. With no
         * actions, build() receives a null list.
         */
        public Builder withAction(WS1NotificationCardAction action) {
            if (action == null) {
                return this;
            }

            if (this.actions == null) {
                this.actions = new ArrayList<>();
            }

            this.actions.add(action);

            return this;
        }

        public WS1NotificationCard build() {
            return new WS1NotificationCard(this);
        }

    }

    /**
     * Null or empty ids pass. Otherwise a mismatch, such as "abc" or a 36-character id containing
     * "g", throws IllegalArgumentException.
     */
    public static void checkIdPattern(String id) {
        if (StringUtils.isEmpty(id)) return;

        Matcher matcher = ID_PATTERN.matcher(id);

        Preconditions
                .checkArgument(matcher.matches(),
                        "id doesn't match the pattern ^[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}$");
    }
}
