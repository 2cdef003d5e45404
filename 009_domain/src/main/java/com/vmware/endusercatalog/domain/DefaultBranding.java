/*
 * Wraps the user portal used as default branding, built through a Lombok builder that Jackson also
 * uses when reading JSON.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * Brand class
 *
 */
@Getter
@Builder
@JsonDeserialize(builder = DefaultBranding.DefaultBrandingBuilder.class)
public class DefaultBranding implements Serializable {

    private static final long serialVersionUID = -1594251813719426733L;
    /**
     * Lombok adds a null check here, so build() throws NullPointerException if userPortal was
     * never set; on output Jackson drops the field when it counts as empty.
     */
    @NonNull
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final UserPortal userPortal;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DefaultBrandingBuilder {
    }

}
