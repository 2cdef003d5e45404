/*
 * Holds the colors, logo, company name and image and pattern URLs for a sign-in screen as one
 * immutable, serializable value with JSON support. Values reach the nested Builder through its
 * with-methods or through Jackson, which the class-level deserializer annotation sends there.
 * build() hands the builder to the constructor, which copies the nine strings. Null values are
 * left out of written JSON, and the getter and with-method names line up, so that output reads
 * back into the same values.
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
 * Customization applied to the sign-in screen
 */
@JsonDeserialize(builder = SignInScreenBranding.Builder.class)
public class SignInScreenBranding implements Serializable {

    /**
     * Part of the Java serialization format; keep it when changing fields compatibly, or older
     * serialized forms stop loading.
     */
    private static final long serialVersionUID = -6681130981435981229L;

    private final String backgroundColor;
    private final String mastheadBackgroundColor;
    private final String backgroundHighlightUrl;
    private final String backgroundPatternUrl;
    private final String mastheadPatternUrl;
    private final String backgroundImageUrl;
    private final String logoUrl;
    private final String companyNameUrl;
    private final String companyName;

    /**
     * Rejects a null builder with an IllegalArgumentException. Strings are immutable, so copying
     * the references is enough to keep later builder changes from reaching this instance.
     */
    public SignInScreenBranding(final Builder builder) {

        Preconditions.checkArgument(builder != null, "Builder cannot be null");

        this.backgroundColor = builder.backgroundColor;
        this.mastheadBackgroundColor = builder.mastheadBackgroundColor;
        this.backgroundHighlightUrl = builder.backgroundHighlightUrl;
        this.backgroundPatternUrl = builder.backgroundPatternUrl;
        this.mastheadPatternUrl = builder.mastheadPatternUrl;
        this.backgroundImageUrl = builder.backgroundImageUrl;
        this.logoUrl = builder.logoUrl;
        this.companyNameUrl = builder.companyNameUrl;
        this.companyName = builder.companyName;
    }

    /**
     * Because every getter here uses NON_NULL, a branding built from an empty builder writes as an
     * empty JSON object.
     */
    @JsonInclude(NON_NULL)
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getMastheadBackgroundColor() {
        return mastheadBackgroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getLogoUrl() {
        return logoUrl;
    }

    @JsonInclude(NON_NULL)
    public String getCompanyNameUrl() {
        return companyNameUrl;
    }

    @JsonInclude(NON_NULL)
    public String getCompanyName() {
        return companyName;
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
    public String getMastheadPatternUrl() {
        return mastheadPatternUrl;
    }

    @JsonInclude(NON_NULL)
    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    /**
     * Unknown JSON properties are ignored; each known one, such as logoUrl, goes to the matching
     * with-method before build() runs.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "with")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        /**
         * Every field starts as null and is read directly by the enclosing constructor.
         */
        String backgroundColor;
        String mastheadBackgroundColor;
        String backgroundHighlightUrl;
        String backgroundPatternUrl;
        String mastheadPatternUrl;
        String backgroundImageUrl;
        String logoUrl;
        String companyNameUrl;
        String companyName;

        public Builder withBackgroundColor(final String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder withMastheadBackgroundColor(final String mastheadBackgroundColor) {
            this.mastheadBackgroundColor = mastheadBackgroundColor;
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

        public Builder withMastheadPatternUrl(final String mastheadPatternUrl) {
            this.mastheadPatternUrl = mastheadPatternUrl;
            return this;
        }

        public Builder withBackgroundImageUrl(final String backgroundImageUrl) {
            this.backgroundImageUrl = backgroundImageUrl;
            return this;
        }

        public Builder withLogoUrl(final String logoUrl) {
            this.logoUrl = logoUrl;
            return this;
        }

        public Builder withCompanyNameUrl(final String companyNameUrl) {
            this.companyNameUrl = companyNameUrl;
            return this;
        }

        public Builder withCompanyName(final String companyName) {
            this.companyName = companyName;
            return this;
        }

        /**
         * May be called repeatedly; each call yields a separate instance holding the values set so
         * far.
         */
        public SignInScreenBranding build() {
            return new SignInScreenBranding(this);
        }
    }
}
