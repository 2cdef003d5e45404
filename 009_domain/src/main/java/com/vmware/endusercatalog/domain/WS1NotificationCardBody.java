/*
 * Holds a card body's description and its ordered list of fields, parsed from JSON or made with
 * the Builder. Each field element is handed to WS1NotificationCardBodyField in array order. fields
 * is non-null on every path: its initializer runs before the constructor's early return, and the
 * Builder's list also starts empty.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WS1NotificationCardBody implements Serializable {

    private static final long serialVersionUID = -7215710584539137064L;

    private String description;
    private List<WS1NotificationCardBodyField> fields = new ArrayList<>();

    /**
     * Package-private; leaves description null and fields as the empty initializer list.
     */
    WS1NotificationCardBody() {
    }

    @JsonCreator
    public WS1NotificationCardBody(JsonNode rootNode) {
        // Returning here still leaves fields non-null, because the field initializer has already
        // run.
        if (rootNode == null || rootNode.isNull()) {
            return;
        }
        Optional.ofNullable(rootNode.get("description")).ifPresent(
                valNode -> this.description = WS1Notification.getTextValueFromJsonNode(valNode));
        this.fields = new ArrayList<>();
        Optional.ofNullable(rootNode.get("fields")).ifPresent(valNode -> {
            // Optional drops a missing key; this check catches "fields": null, which leaves the
            // list empty.
            if (valNode != null && !valNode.isNull()) {
                // A non-array value here throws ClassCastException.
                ArrayNode fieldsArrayNode = (ArrayNode) valNode;
                fieldsArrayNode.forEach(fieldNode -> this.fields.add(new WS1NotificationCardBodyField(fieldNode)));
            }
        });
    }

    public WS1NotificationCardBody(Builder builder) {
        this.description = builder.description;
        // Shares the builder's list, so later withField calls on that builder also change this
        // body.
        this.fields = builder.fields;
    }

    public List<WS1NotificationCardBodyField> getFields() {
        return fields;
    }

    public String getDescription() {
        return description;
    }

    public static class Builder {
        private String description;
        private List<WS1NotificationCardBodyField> fields = new ArrayList<>();

        public Builder() {
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * A null field is skipped and nothing else happens; fields are kept in call order.
         */
        public Builder withField(WS1NotificationCardBodyField field) {
            if (field == null) {
                return this;
            }

            if (this.fields == null) {
                this.fields = new ArrayList<>();
            }
            this.fields.add(field);
            return this;
        }

        public WS1NotificationCardBody build() {
            return new WS1NotificationCardBody(this);
        }
    }
}
