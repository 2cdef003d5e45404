/*
 * Serializable immutable holder of a string-to-string map called images. It is built by the Lombok
 * builder, and Jackson deserializes through that same builder while skipping unknown JSON
 * properties.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
@JsonDeserialize(builder = UserPortal.UserPortalBuilder.class)
public class UserPortal implements Serializable {

    private static final long serialVersionUID = 2758649215914374823L;

    /**
     * Lombok puts a null check for this field into the constructor that build() calls, so building
     * without images, or with null, throws NullPointerException.
     */
    @NonNull
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Map<String, String> images;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserPortalBuilder {
    }

}
