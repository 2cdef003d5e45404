/*
 * Wraps a single href URI for a card action, parsed from a JSON object or set through the Builder.
 * The JSON path requires text containing at least one non-whitespace character, then parses it
 * with URI.create, which throws IllegalArgumentException on malformed syntax. A JSON object with
 * no href key, or a builder never given one, yields a link whose href is null.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.net.URI;
import java.util.Optional;

import org.springframework.util.StringUtils;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class WS1NotificationLink implements Serializable {

    private static final long serialVersionUID = 5718474190112788501L;

    private URI href;

    @JsonCreator
    public WS1NotificationLink(JsonNode rootNode) {
        if (rootNode == null || rootNode.isNull()) {
            return;
        }
        this.href = null;
        Optional.ofNullable(rootNode.get("href")).ifPresent(valNode -> {
            String hrefVal = WS1Notification.getTextValueFromJsonNode(valNode);
            // hasText rejects null, "" and all-whitespace text such as "  ", each with
            // IllegalArgumentException.
            Preconditions.checkArgument(StringUtils.hasText(hrefVal), "href can not be null or empty.");
            this.href = URI.create(hrefVal);
        });
    }

    public WS1NotificationLink(Builder builder) {
        this.href = builder.href;
    }

    public URI getHref() {
        return href;
    }

    public static class Builder {
        private URI href;

        public Builder() {
        }

        public Builder withHref(URI href) {
            // Null is rejected at call time; if withHref is never called, build() still succeeds
            // with a null href.
            Preconditions.checkArgument(href != null, "href can't be null.");
            this.href = href;
            return this;
        }

        public WS1NotificationLink build() {
            return new WS1NotificationLink(this);
        }
    }
}
