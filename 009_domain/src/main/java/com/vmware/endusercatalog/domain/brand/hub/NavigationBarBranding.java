/*
 * Holds the background color, text and icon color, and icon of the hub navigation bar. Jackson
 * reads it through the Lombok builder, which ignores unknown keys. Getters, setters and toBuilder
 * allow later changes or copies, and the all-args constructor is package-private, so code in other
 * packages goes through the builder.
 */
package com.vmware.endusercatalog.domain.brand.hub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonDeserialize(builder = NavigationBarBranding.Builder.class)
@ToString
@Getter
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class NavigationBarBranding implements Serializable {
    private static final long serialVersionUID = -4605795086022198929L;

    // Each of the three strings is left out of written JSON when null or empty.
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String backgroundColor;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String typeAndIconColor;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String icon;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String backgroundColor;
        private String typeAndIconColor;
        private String icon;
    }
}
