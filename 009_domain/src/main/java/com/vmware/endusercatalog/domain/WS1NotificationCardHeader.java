/*
 * Card header with a title and a list of subtitle lines, built from JSON or with the Builder.
 * Turning the subtitle node into strings is left to WS1Notification.getTextArrayFromJsonNode.
 * Unlike the body's fields, subtitle has no default, so it stays null whenever the key or the
 * builder call is missing, and NON_EMPTY then omits it on output.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WS1NotificationCardHeader implements Serializable {

    private static final long serialVersionUID = -3693684645942274107L;

    private String title;
    private List<String> subtitle;

    /**
     * Package-private; leaves both title and subtitle null.
     */
    WS1NotificationCardHeader() {
    }

    @JsonCreator
    public WS1NotificationCardHeader(JsonNode rootNode) {
        if (rootNode == null || rootNode.isNull()) {
            return;
        }
        Optional.ofNullable(rootNode.get("title")).ifPresent(valNode -> this.title =
                WS1Notification.getTextValueFromJsonNode(valNode));
        Optional.ofNullable(rootNode.get("subtitle")).ifPresent(valNode -> this.subtitle =
                WS1Notification.getTextArrayFromJsonNode(valNode));
    }

    /**
     * The subtitle list is kept by reference, so changes the caller makes to it later show through
     * getSubtitle.
     */
    public WS1NotificationCardHeader(Builder builder) {
        this.title = builder.title;
        this.subtitle = builder.subtitle;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getSubtitle() {
        return subtitle;
    }

    public static class Builder {
        private String title;
        private List<String> subtitle;

        public Builder() {
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The list is stored as given, null included; there is no copy or validation.
         */
        public Builder withSubtitle(List<String> subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public WS1NotificationCardHeader build() {
            return new WS1NotificationCardHeader(this);
        }
    }
}
