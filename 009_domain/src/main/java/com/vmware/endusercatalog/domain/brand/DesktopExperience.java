/*
 * Holds the colors, transparencies, captions, icon choice and keyed download links for a desktop
 * welcome screen and start screen as one immutable value that Jackson can read and write as JSON.
 * Values are set on the nested Builder, either through its with-methods or by Jackson; the
 * class-level deserializer annotation sends JSON input to the builder, and Jackson then calls
 * build(). build() hands the builder to the constructor, which copies each field once, and the
 * instance has no setters after that. On output, each getter's inclusion rule decides whether its
 * property appears. Getter names line up with the builder's with-names, so JSON written here reads
 * back into the same values.
 */
package com.vmware.endusercatalog.domain.brand;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

/**
 * Desktop experience branding information.
 */
@JsonDeserialize(builder = DesktopExperience.Builder.class)
public class DesktopExperience implements Serializable {

    /**
     * Kept fixed so that instances saved with Java serialization stay readable while the fields
     * change only in compatible ways. Changing this value makes earlier serialized forms fail to
     * load.
     */
    private static final long serialVersionUID = -1816190549912990926L;

    private final String welcomeScreenBackgroundColor;
    private final String welcomeScreenFontColor;
    private final String welcomeScreenButtonFontColor;
    private final boolean useLightIcons;
    private final String welcomeScreenUserWelcomeMessage;
    private final String welcomeScreenButtonColor;
    private final String startScreenLogoCaption;
    private final String startScreenBackgroundColor;
    private final String startScreenFontColor;
    private final Integer welcomeScreenBackgroundTransparency;
    private final Integer welcomeScreenFontTransparency;
    private final Integer startScreenBackgroundTransparency;
    private final Integer startScreenFontTransparency;
    private final boolean customized;
    /**
     * Always a HashMap owned by this instance and never null, because the constructor creates a
     * new map in both branches.
     */
    private final Map<String, String> windowsAppDownloadLinks;

    /**
     * Public, so a caller may pass a Builder directly instead of calling build(); both paths end
     * here. A null builder fails the Guava precondition with an IllegalArgumentException before
     * any field is read.
     */
    public DesktopExperience(final Builder builder) {

        Preconditions.checkArgument(builder != null, "Builder cannot be null");

        // String, Integer and boolean values are immutable, so plain assignment is enough for
        // them; only the map below needs its own copy.
        this.startScreenLogoCaption = builder.startScreenLogoCaption;
        this.welcomeScreenBackgroundColor = builder.welcomeScreenBackgroundColor;
        this.welcomeScreenFontColor = builder.welcomeScreenFontColor;
        this.welcomeScreenButtonFontColor = builder.welcomeScreenButtonFontColor;
        // Reads a private builder field, which the enclosing class may access because Builder is
        // nested inside it.
        this.useLightIcons = builder.useLightIcons;
        this.welcomeScreenUserWelcomeMessage = builder.welcomeScreenUserWelcomeMessage;
        this.welcomeScreenButtonColor = builder.welcomeScreenButtonColor;
        this.startScreenBackgroundColor = builder.startScreenBackgroundColor;
        this.startScreenFontColor = builder.startScreenFontColor;
        this.welcomeScreenBackgroundTransparency = builder.welcomeScreenBackgroundTransparency;
        this.welcomeScreenFontTransparency = builder.welcomeScreenFontTransparency;
        this.startScreenBackgroundTransparency = builder.startScreenBackgroundTransparency;
        this.startScreenFontTransparency = builder.startScreenFontTransparency;
        this.customized = builder.customized;
        // Copied so that later changes to the builder's map do not reach this instance. Without a
        // call to withWindowsAppDownloadLinks, or when JSON lacks windowsAppDownloadLinks, the
        // builder's field is null and an empty map is used instead.
        this.windowsAppDownloadLinks = builder.windowsAppDownloadLinks == null
                ? new HashMap<>()
                : new HashMap<>(builder.windowsAppDownloadLinks);
    }

    @JsonInclude(NON_NULL)
    public String getStartScreenLogoCaption() {
        return startScreenLogoCaption;
    }

    @JsonInclude(NON_NULL)
    public String getWelcomeScreenBackgroundColor() {
        return welcomeScreenBackgroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getWelcomeScreenFontColor() {
        return welcomeScreenFontColor;
    }

    @JsonInclude(NON_NULL)
    public String getWelcomeScreenButtonFontColor() {
        return welcomeScreenButtonFontColor;
    }

    @JsonInclude
    public boolean isUseLightIcons() {
        return this.useLightIcons;
    }

    @JsonInclude(NON_NULL)
    public String getWelcomeScreenUserWelcomeMessage() {
        return welcomeScreenUserWelcomeMessage;
    }

    @JsonInclude(NON_NULL)
    public String getWelcomeScreenButtonColor() {
        return welcomeScreenButtonColor;
    }

    @JsonInclude(NON_NULL)
    public String getStartScreenBackgroundColor() {
        return startScreenBackgroundColor;
    }

    @JsonInclude(NON_NULL)
    public String getStartScreenFontColor() {
        return startScreenFontColor;
    }

    /**
     * Returns null when the value was never set, and NON_NULL then leaves the property out of the
     * JSON instead of writing a number; the other transparency getters behave the same way.
     */
    @JsonInclude(NON_NULL)
    public Integer getWelcomeScreenBackgroundTransparency() {
        return welcomeScreenBackgroundTransparency;
    }

    @JsonInclude(NON_NULL)
    public Integer getWelcomeScreenFontTransparency() {
        return welcomeScreenFontTransparency;
    }

    @JsonInclude(NON_NULL)
    public Integer getStartScreenBackgroundTransparency() {
        return startScreenBackgroundTransparency;
    }

    @JsonInclude(NON_NULL)
    public Integer getStartScreenFontTransparency() {
        return startScreenFontTransparency;
    }

    @JsonInclude(NON_NULL)
    public boolean isCustomized() {
        return customized;
    }

    /**
     * This map is never null, so the property is always written, as an empty JSON object when no
     * links were given.
     */
    @JsonInclude(NON_NULL)
    public Map<String, String> getWindowsAppDownloadLinks() {
        return windowsAppDownloadLinks;
    }

    /**
     * Collects values before construction. The with-prefix and build method name tell Jackson to
     * turn each JSON property, for example welcomeScreenFontColor, into a call to
     * withWelcomeScreenFontColor and then call build(). Unknown properties are skipped instead of
     * failing the whole read.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "with")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        String startScreenLogoCaption;
        String welcomeScreenBackgroundColor;
        String welcomeScreenFontColor;
        private String welcomeScreenButtonFontColor;
        /**
         * Defaults to true, so a builder that never calls withUseLightIcons, or JSON that has no
         * useLightIcons property, yields true; customized, by contrast, defaults to false.
         */
        private boolean useLightIcons = true;
        String welcomeScreenUserWelcomeMessage;
        String welcomeScreenButtonColor;
        String startScreenBackgroundColor;
        String startScreenFontColor;
        Integer welcomeScreenBackgroundTransparency;
        Integer welcomeScreenFontTransparency;
        Integer startScreenBackgroundTransparency;
        Integer startScreenFontTransparency;
        boolean customized;
        /**
         * Stays null until withWindowsAppDownloadLinks is called; the constructor turns null into
         * an empty map.
         */
        Map<String, String> windowsAppDownloadLinks;

        public Builder withStartScreenLogoCaption(final String startScreenLogoCaption) {
            this.startScreenLogoCaption = startScreenLogoCaption;
            return this;
        }

        public Builder withWelcomeScreenBackgroundColor(final String welcomeScreenBackgroundColor) {
            this.welcomeScreenBackgroundColor = welcomeScreenBackgroundColor;
            return this;
        }

        public Builder withWelcomeScreenFontColor(final String welcomeScreenFontColor) {
            this.welcomeScreenFontColor = welcomeScreenFontColor;
            return this;
        }

        public Builder withWelcomeScreenButtonFontColor(final String welcomeScreenButtonFontColor) {
            this.welcomeScreenButtonFontColor = welcomeScreenButtonFontColor;
            return this;
        }

        public Builder withUseLightIcons(final boolean useLightIcons) {
            this.useLightIcons = useLightIcons;
            return this;
        }

        public Builder withWelcomeScreenUserWelcomeMessage(final String welcomeScreenUserWelcomeMessage) {
            this.welcomeScreenUserWelcomeMessage = welcomeScreenUserWelcomeMessage;
            return this;
        }

        public Builder withWelcomeScreenButtonColor(final String welcomeScreenButtonColor) {
            this.welcomeScreenButtonColor = welcomeScreenButtonColor;
            return this;
        }

        public Builder withStartScreenBackgroundColor(final String startScreenBackgroundColor) {
            this.startScreenBackgroundColor = startScreenBackgroundColor;
            return this;
        }

        public Builder withStartScreenFontColor(final String startScreenFontColor) {
            this.startScreenFontColor = startScreenFontColor;
            return this;
        }

        public Builder withWelcomeScreenBackgroundTransparency(final Integer welcomeScreenBackgroundTransparency) {
            this.welcomeScreenBackgroundTransparency = welcomeScreenBackgroundTransparency;
            return this;
        }

        public Builder withWelcomeScreenFontTransparency(final Integer welcomeScreenFontTransparency) {
            this.welcomeScreenFontTransparency = welcomeScreenFontTransparency;
            return this;
        }

        public Builder withStartScreenBackgroundTransparency(final Integer startScreenBackgroundTransparency) {
            this.startScreenBackgroundTransparency = startScreenBackgroundTransparency;
            return this;
        }

        public Builder withStartScreenFontTransparency(final Integer startScreenFontTransparency) {
            this.startScreenFontTransparency = startScreenFontTransparency;
            return this;
        }

        public Builder withCustomized(final boolean customized) {
            this.customized = customized;
            return this;
        }

        /**
         * Copies the given map, so later changes the caller makes to its own map do not reach the
         * builder. A null argument makes the HashMap copy constructor throw a
         * NullPointerException.
         */
        public Builder withWindowsAppDownloadLinks(final Map<String, String> windowsAppDownloadLinks) {
            this.windowsAppDownloadLinks = new HashMap<>(windowsAppDownloadLinks);
            return this;
        }

        /**
         * May be called more than once; each call makes a new instance from the builder's current
         * values, and the constructor's map copy keeps instances already built unaffected by later
         * with-calls.
         */
        public DesktopExperience build() {
            return new DesktopExperience(this);
        }
    }
}
