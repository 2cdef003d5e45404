/*
 * Holds the colors for the body area of hub branding, plus a flag marking it as the default
 * branding. Instances are built only through the Lombok builder, which Jackson also uses when
 * reading JSON. The fields have getters but no setters, so a value is fixed once it is built.
 */
package com.vmware.endusercatalog.domain.brand.hub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

@JsonDeserialize(builder = BodyBranding.Builder.class)
@ToString
public class BodyBranding implements Serializable {
    private static final long serialVersionUID = 8815564535381644291L;

    @Getter
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String interactiveColor;
    @Getter
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String backgroundColor;
    /**
     * This field has no NON_EMPTY rule, so it is written to JSON even when false.
     */
    @Getter
    private boolean defaultBodyBranding;
    @Getter
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String typeAndIconColor;

    @lombok.Builder(builderClassName = "Builder")
    @SuppressFBWarnings(justification = "generated code")
    BodyBranding(String interactiveColor, String backgroundColor, boolean defaultBodyBranding, String typeAndIconColor) {
        this.interactiveColor = interactiveColor;
        this.backgroundColor = backgroundColor;
        this.defaultBodyBranding = defaultBodyBranding;
        this.typeAndIconColor = typeAndIconColor;
    }

    /**
     * Jackson calls the unprefixed Lombok builder methods, such as interactiveColor(...), and
     * skips JSON keys that match no field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String interactiveColor;
        private String backgroundColor;
        private boolean defaultBodyBranding;
        private String typeAndIconColor;
    }
}
