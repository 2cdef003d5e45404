/*
 * Describes one input that an action asks the user for, parsed from JSON or assembled with the
 * Builder. Both paths require a non-empty id and label, but they check at different times. The
 * JSON constructor checks once, after reading all keys. The Builder checks inside withId and
 * withLabel only, so build() accepts an id or label that was never set. Missing length bounds stay
 * 0.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.util.StringUtils;

public class WS1NotificationCardActionUserInput implements Serializable {

    private static final long serialVersionUID = -8768534928325114445L;

    private String id;
    private String label;
    private String format;
    private int minLength;
    private int maxLength;

    @JsonCreator
    public WS1NotificationCardActionUserInput(JsonNode rootNode) {
        if (rootNode == null || rootNode.isNull()) {
            return;
        }

        // id and label start null, so the checks below fail when either key is absent, not just
        // when its value is empty.
        this.id = null;
        this.label = null;
        Optional.ofNullable(rootNode.get("id")).ifPresent(valNode -> this.id = WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("label")).ifPresent(valNode -> this.label = WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("format")).ifPresent(valNode -> this.format = WS1Notification.getTextValueFromJsonNode(valNode));
        // asInt(0) parses numeric text ("5" gives 5) and falls back to 0 for anything else, e.g.
        // "abc" or an object.
        Optional.ofNullable(rootNode.get("min_length")).ifPresent(valNode -> this.minLength = valNode.asInt(0));
        Optional.ofNullable(rootNode.get("max_length")).ifPresent(valNode -> this.maxLength = valNode.asInt(0));

        // StringUtils.isEmpty treats both null and "" as empty, so {"id": ""} fails with
        // IllegalArgumentException despite the "null" wording, while a blank "  " passes.
        Preconditions.checkArgument(!StringUtils.isEmpty(this.id), "id can't be null.");
        Preconditions.checkArgument(!StringUtils.isEmpty(this.label), "label can't be null.");
    }

    /**
     * Copies builder values without validation, so the invariant holds only if withId and
     * withLabel were called.
     */
    public WS1NotificationCardActionUserInput(Builder builder) {
        this.id = builder.id;
        this.label = builder.label;
        this.format = builder.format;
        this.minLength = builder.minLength;
        this.maxLength = builder.maxLength;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The format is left out of the output when null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getFormat() {
        return format;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("min_length")
    public int getMinLength() {
        return minLength;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("max_length")
    public int getMaxLength() {
        return maxLength;
    }

    public static class Builder {
        private String id;
        private String label;
        private String format;
        private int minLength;
        private int maxLength;

        public Builder() {
        }

        /**
         * Passing null or "" throws at once; never calling this leaves id null.
         */
        public Builder withId(String id) {
            Preconditions.checkArgument(!StringUtils.isEmpty(id), "id can't be null.");
            this.id = id;
            return this;
        }

        public Builder withLabel(String label) {
            Preconditions.checkArgument(!StringUtils.isEmpty(label), "label can't be null.");
            this.label = label;
            return this;
        }

        public Builder withFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder withMinLength(int minLength) {
            this.minLength = minLength;
            return this;
        }

        public Builder withMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public WS1NotificationCardActionUserInput build() {
            return new WS1NotificationCardActionUserInput(this);
        }
    }
}
