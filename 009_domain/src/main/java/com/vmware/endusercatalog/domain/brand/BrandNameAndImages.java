/*
 * Holds immutable brand settings: logo and favicon URLs, company and brand names, onboarding
 * button colours, and whether the brand name was customized. Instances are made only through the
 * nested Builder. Jackson also deserializes JSON through that Builder, matching with-prefixed
 * methods and skipping unknown properties. On serialization the getters leave out null strings but
 * always write the customized flag. The class is Serializable, so it can also move through Java
 * serialization.
 */
package com.vmware.endusercatalog.domain.brand;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.io.Serializable;

@JsonDeserialize(builder = BrandNameAndImages.Builder.class)
public class BrandNameAndImages implements Serializable {

    /**
     * A fixed ID keeps earlier serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -4471935875819760515L;
    private final String logoUrl;
    private final String companyName;
    private final String favIconUrl;
    private final String brandName;
    private final String onboardScreensBtnForegroundColor;
    private final String onboardScreensBtnBackgroundColor;
    /**
     * Being primitive, this is false whenever the builder never set it, including JSON that lacks
     * the property.
     */
    private final boolean brandNameCustomized;

    /**
     * A null builder fails Guava's checkArgument with IllegalArgumentException. Values are copied
     * into final fields, so later builder calls do not change this instance.
     */
    public BrandNameAndImages(Builder builder) {
        Preconditions.checkArgument(builder != null, "Builder cannot be null");
        this.logoUrl = builder.logoUrl;
        this.favIconUrl = builder.favIconUrl;
        this.companyName = builder.companyName;
        this.brandName = builder.brandName;
        this.onboardScreensBtnForegroundColor = builder.onboardScreensBtnForegroundColor;
        this.onboardScreensBtnBackgroundColor = builder.onboardScreensBtnBackgroundColor;
        this.brandNameCustomized = builder.brandNameCustomized;
    }

    /**
     * NON_NULL drops the property from output when null; an unset logo URL produces no logoUrl key
     * at all.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getLogoUrl() {
        return logoUrl;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getFavIconUrl() {
        return favIconUrl;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getBrandName() {
        return brandName;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getCompanyName() {
        return companyName;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getOnboardScreensBtnForegroundColor() {
        return onboardScreensBtnForegroundColor;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getOnboardScreensBtnBackgroundColor() {
        return onboardScreensBtnBackgroundColor;
    }

    @JsonInclude
    public boolean isBrandNameCustomized() {
        return brandNameCustomized;
    }

    /**
     * The with prefix maps a JSON property such as favIconUrl to withFavIconUrl. ignoreUnknown
     * lets input with extra properties deserialize without error.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "with")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        /**
         * These package-private fields are read directly by the outer constructor.
         */
        String logoUrl;
        String companyName;
        String favIconUrl;
        String brandName;
        String onboardScreensBtnForegroundColor;
        String onboardScreensBtnBackgroundColor;
        boolean brandNameCustomized;

        public Builder withLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
            return this;
        }

        public Builder withCompanyName(String companyName) {
            this.companyName = companyName;
            return this;
        }

        public Builder withFavIconUrl(String favIconUrl) {
            this.favIconUrl = favIconUrl;
            return this;
        }

        public Builder withBrandName(String brandName) {
            this.brandName = brandName;
            return this;
        }

        public Builder withOnboardScreensBtnForegroundColor(String onboardScreensBtnForegroundColor) {
            this.onboardScreensBtnForegroundColor = onboardScreensBtnForegroundColor;
            return this;
        }

        public Builder withOnboardScreensBtnBackgroundColor(String onboardScreensBtnBackgroundColor) {
            this.onboardScreensBtnBackgroundColor = onboardScreensBtnBackgroundColor;
            return this;
        }

        public Builder withBrandNameCustomized(boolean brandNameCustomized) {
            this.brandNameCustomized = brandNameCustomized;
            return this;
        }

        /**
         * Each call makes a new instance from the current builder values, so one builder can
         * produce several objects.
         */
        public BrandNameAndImages build() {
            return new BrandNameAndImages(this);
        }
    }
}
