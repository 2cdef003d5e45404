/*
 * Gathers the branding sections into one immutable, Serializable value: names and images, sign-in
 * screen, portal, desktop experience, and an overall customized flag. It follows the same pattern
 * as BrandNameAndImages: a nested Builder serves both callers and Jackson deserialization, and
 * unknown JSON properties are ignored. Each section is optional, and any that is null is left out
 * of serialized JSON.
 */
package com.vmware.endusercatalog.domain.brand;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.io.Serializable;

@JsonDeserialize(builder = BrandingDetails.Builder.class)
public class BrandingDetails implements Serializable {

    private static final long serialVersionUID = -8359746544249766920L;
    private final BrandNameAndImages brandNameAndImages;
    private final SignInScreenBranding signInScreenBranding;
    private final PortalBranding portalBranding;
    private final DesktopExperience desktopExperience;
    /**
     * A Boolean wrapper allows three states, and null means not set and is omitted from JSON;
     * BrandNameAndImages uses a primitive flag instead.
     */
    private final Boolean customized;

    /**
     * A null builder is rejected with IllegalArgumentException; nested sections are stored as
     * given.
     */
    public BrandingDetails(Builder builder) {
        Preconditions.checkArgument(builder != null, "Builder cannot be null");
        this.brandNameAndImages = builder.brandNameAndImages;
        this.signInScreenBranding = builder.signInScreenBranding;
        this.portalBranding = builder.portalBranding;
        this.desktopExperience = builder.desktopExperience;
        this.customized = builder.customized;
    }

    /**
     * An unset section produces no key, so JSON output can hold any subset of the four sections.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BrandNameAndImages getBrandNameAndImages() {
        return brandNameAndImages;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public SignInScreenBranding getSignInScreenBranding() {
        return signInScreenBranding;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public PortalBranding getPortalBranding() {
        return portalBranding;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public DesktopExperience getDesktopExperience() {
        return desktopExperience;
    }

    /**
     * Jackson's default detection treats is-prefixed getters as properties only for primitive
     * boolean, so without this name the Boolean value would not be serialized.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("customized")
    public Boolean isCustomized() {
        return customized;
    }

    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "with")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        private BrandNameAndImages brandNameAndImages;
        private SignInScreenBranding signInScreenBranding;
        private PortalBranding portalBranding;
        private DesktopExperience desktopExperience;
        private Boolean customized;

        public Builder withBrandNameAndImages(BrandNameAndImages brandNameAndImages) {
            this.brandNameAndImages = brandNameAndImages;
            return this;
        }

        public Builder withSignInScreenBranding(SignInScreenBranding signInScreenBranding) {
            this.signInScreenBranding = signInScreenBranding;
            return this;
        }

        public Builder withPortalBranding(PortalBranding portalBranding) {
            this.portalBranding = portalBranding;
            return this;
        }

        public Builder withDesktopExperience(DesktopExperience desktopExperience) {
            this.desktopExperience = desktopExperience;
            return this;
        }

        /**
         * Passing null keeps the flag unset, which leaves customized out of the serialized JSON.
         */
        public Builder withCustomized(Boolean customized) {
            this.customized = customized;
            return this;
        }

        public BrandingDetails build() {
            return new BrandingDetails(this);
        }
    }
}
