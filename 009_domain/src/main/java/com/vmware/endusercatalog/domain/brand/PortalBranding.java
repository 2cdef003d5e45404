/*
 * Holds the colors, lettering effect, image and pattern URLs and transparency values for an apps
 * portal as one immutable, serializable value that Jackson reads and writes as JSON. Input goes
 * through the nested Builder, either by direct with-calls or by Jackson, which the class-level
 * annotation points at the builder. build() passes the builder to the constructor, which copies
 * every field once. Each getter leaves its property out of the JSON when the value is null, and
 * the getter names match the with-method names, so written JSON reads back into the same values.
 */
package com.vmware.endusercatalog.domain.brand;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

/**
 * Branding information to display the apps portal
 */
@JsonDeserialize(builder = PortalBranding.Builder.class)
public class PortalBranding implements Serializable {

    /**
     * Part of the Java serialization format for stored instances; keep it when changing fields
     * compatibly, otherwise earlier serialized forms stop loading.
     */
    private static final long serialVersionUID = -1990613584491135172L;

    private final String mastheadBackgroundColor;
    private final String mastheadForegroundColor;
    private final String backgroundColor;
    private final String foregroundColor;
    private final String letteringEffect;
    private final String backgroundHighlightUrl;
    private final String backgroundPatternUrl;
    private final String backgroundImageUrl;
    private final String appIconBackgroundColor;
    /**
     * Declared as Integer rather than int, so an unset value stays null and is omitted from JSON
     * instead of being written as 0.
     */
    private final Integer appIconBackgroundTransparency;
    private final Integer toolbarTransparency;
    private final String appIconPrimaryColor;

    /**
     * Can also be called directly with a Builder; a null one fails the Guava precondition with an
     * IllegalArgumentException. Every field is an immutable String or Integer, so assigning the
     * references alone keeps later builder changes from reaching this instance.
     */
    public PortalBranding(final Builder builder) {

        Preconditions.checkArgument(builder != null, "Builder cannot be null");

        this.mastheadBackgroundColor = builder.mastheadBackgroundColor;
        this.mastheadForegroundColor = builder.mastheadForegroundColor;
        this.backgroundColor = builder.backgroundColor;
        this.foregroundColor = builder.foregroundColor;
        this.letteringEffect = builder.letteringEffect;
        this.backgroundHighlightUrl = builder.backgroundHighlightUrl;
        this.backgroundPatternUrl = builder.backgroundPatternUrl;
        this.backgroundImageUrl = builder.backgroundImageUrl;
        this.appIconBackgroundColor = builder.appIconBackgroundColor;
        this.appIconBackgroundTransparency = builder.appIconBackgroundTransparency;
        this.toolbarTransparency = builder.toolbarTransparency;
        this.appIconPrimaryColor = builder.appIconPrimaryColor;
    }

    /**
     * Every getter here uses NON_NULL, so a portal branding built with nothing set serializes as
     * an empty JSON object.
     */
    @JsonInclude(NON_NULL)
    public String getMastheadBackgroundColor() {
        return mastheadBackgroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getMastheadForegroundColor() {
        return mastheadForegroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getForegroundColor() {
        return foregroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getLetteringEffect() {
        return letteringEffect;
    }

    @JsonInclude(NON_NULL)
    public String getBackgroundHighlightUrl() {
        return backgroundHighlightUrl;
    }

    @JsonInclude(NON_NULL)
    public String getBackgroundPatternUrl() {
        return backgroundPatternUrl;
    }

    @JsonInclude(NON_NULL)
    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    @JsonInclude(NON_NULL)
    public String getAppIconBackgroundColor() {
        return appIconBackgroundColor;
    }

    @JsonInclude(NON_NULL)
    public Integer getAppIconBackgroundTransparency() {
        return appIconBackgroundTransparency;
    }

    @JsonInclude(NON_NULL)
    public Integer getToolbarTransparency() {
        return toolbarTransparency;
    }

    @JsonInclude(NON_NULL)
    public String getAppIconPrimaryColor() {
        return appIconPrimaryColor;
    }

    /**
     * Jackson maps each JSON property, for example toolbarTransparency, to the with-method with
     * the same name after the prefix and then calls build(). Properties with no matching method
     * are ignored instead of failing the read.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "with")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        /**
         * Package-private fields that the enclosing constructor reads directly; none has an
         * initializer, so each starts as null.
         */
        String mastheadBackgroundColor;
        String mastheadForegroundColor;
        String backgroundColor;
        String letteringEffect;
        String foregroundColor;
        String backgroundHighlightUrl;
        String backgroundPatternUrl;
        String backgroundImageUrl;
        String appIconBackgroundColor;
        Integer appIconBackgroundTransparency;
        Integer toolbarTransparency;
        String appIconPrimaryColor;

        public Builder withMastheadBackgroundColor(final String mastheadBackgroundColor) {
            this.mastheadBackgroundColor = mastheadBackgroundColor;
            return this;
        }

        public Builder withMastheadForegroundColor(final String mastheadForegroundColor) {
            this.mastheadForegroundColor = mastheadForegroundColor;
            return this;
        }

        public Builder withBackgroundColor(final String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder withLetteringEffect(final String letteringEffect) {
            this.letteringEffect = letteringEffect;
            return this;
        }

        public Builder withForegroundColor(final String foregroundColor) {
            this.foregroundColor = foregroundColor;
            return this;
        }

        public Builder withBackgroundHighlightUrl(final String backgroundHighlightUrl) {
            this.backgroundHighlightUrl = backgroundHighlightUrl;
            return this;
        }

        public Builder withBackgroundPatternUrl(final String backgroundPatternUrl) {
            this.backgroundPatternUrl = backgroundPatternUrl;
            return this;
        }

        public Builder withBackgroundImageUrl(final String backgroundImageUrl) {
            this.backgroundImageUrl = backgroundImageUrl;
            return this;
        }

        public Builder withAppIconBackgroundColor(final String appIconBackgroundColor) {
            this.appIconBackgroundColor = appIconBackgroundColor;
            return this;
        }

        public Builder withAppIconBackgroundTransparency(final Integer appIconBackgroundTransparency) {
            this.appIconBackgroundTransparency = appIconBackgroundTransparency;
            return this;
        }

        public Builder withToolbarTransparency(final Integer toolbarTransparency) {
            this.toolbarTransparency = toolbarTransparency;
            return this;
        }

        public Builder withAppIconPrimaryColor(final String appIconPrimaryColor) {
            this.appIconPrimaryColor = appIconPrimaryColor;
            return this;
        }

        /**
         * Each call returns a new instance from the current values, so later with-calls on the
         * same builder do not change instances already built.
         */
        public PortalBranding build() {
            return new PortalBranding(this);
        }
    }
}
