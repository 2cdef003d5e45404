/*
 * Immutable challenge holding a type and a response. Jackson creates it from the JSON keys type
 * and response through the annotated constructor.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

public class Challenges {

    private final String type;
    private final String response;

    @JsonCreator
    public Challenges(@JsonProperty("type") String type,
                             @JsonProperty("response") String response) {

        // Guava's checkArgument throws IllegalArgumentException when either key is missing or
        // null, so neither getter returns null. An empty string still passes.
        Preconditions.checkArgument(type != null, "type is null.");
        Preconditions.checkArgument(response != null, "response is null.");
        this.type = type;
        this.response = response;
    }

    public String getType() {
        return type;
    }

    public String getResponse() {
        return response;
    }
}
