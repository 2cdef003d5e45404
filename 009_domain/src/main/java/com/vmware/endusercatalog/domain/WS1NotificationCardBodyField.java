/*
 * One field in a card body: type and title text, a description, and a content list of arbitrary
 * JSON values. Instances come from JSON, from the Builder, or have their content replaced later
 * through setContent, the only setter in these classes. content is non-null on every path: the
 * initializer, the JSON constructor, the Builder's starting list, and setContent's swap of null
 * for an empty list.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WS1NotificationCardBodyField implements Serializable {

    private static final long serialVersionUID = -5293108127574049106L;

    private String type;
    private String title;

    private String description;
    /**
     * The initializer keeps content non-null even when the JSON constructor returns early on a
     * null root.
     */
    private List<Object> content = new ArrayList<>();

    @JsonCreator
    public WS1NotificationCardBodyField(JsonNode rootNode) {
        if (rootNode == null || rootNode.isNull()) {
            return;
        }
        Optional.ofNullable(rootNode.get("type")).ifPresent(
                valNode -> this.type = WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("title")).ifPresent(
                valNode -> this.title = WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("description")).ifPresent(
                valNode -> this.description = WS1Notification.getTextValueFromJsonNode(valNode));
        this.content = new ArrayList<>();
        // A missing key or "content": null leaves content empty; any value that is not an array
        // throws ClassCastException at the cast.
        Optional.ofNullable(rootNode.get("content")).ifPresent(valNode -> {
            if (valNode != null && !valNode.isNull()) {
                ArrayNode contentArrayNode = (ArrayNode) valNode;
                // Each element becomes JSON text and is read back as Object, so content holds
                // plain values rather than JsonNode instances, in array order.
                contentArrayNode.forEach(contentElem -> this.content.add(JsonUtils.convertFromJson(JsonUtils.convertToJson(contentElem), Object.class)));
            }
        });
    }

    /**
     * Shares the builder's list, so later withContent calls on that builder also change this
     * field.
     */
    public WS1NotificationCardBodyField(Builder builder) {
        this.type = builder.type;
        this.title = builder.title;
        this.description = builder.description;
        this.content = builder.content;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Object> getContent() {
        return content;
    }

    public void setContent(List<Object> contentObjs) {
        // Null becomes a new empty list so getContent never returns null; any other list is stored
        // by reference, not copied.
        this.content = Objects.isNull(contentObjs) ? new ArrayList<>() : contentObjs;
    }

    public static class Builder {

        private String type;
        private String title;

        private String description;
        private List<Object> content = new ArrayList<>();

        public Builder() {
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Appends one element per call and skips null. The builder's list starts non-null, so no
         * lazy creation is needed.
         */
        public Builder withContent(Object contentElem) {
            if (contentElem == null) {
                return this;
            }

            this.content.add(contentElem);
            return this;
        }

        public WS1NotificationCardBodyField build() {
            return new WS1NotificationCardBodyField(this);
        }
    }
}
