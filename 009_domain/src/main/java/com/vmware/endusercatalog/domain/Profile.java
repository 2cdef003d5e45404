/*
 * Immutable view of an app profile holding its type, subtype, key, name, description, icon URL and
 * install status and message, assembled through the nested fluent Builder. Callers chain setters
 * on a Builder and call build; the constructor copies each builder field once, so later setter
 * calls on that builder leave profiles already built unchanged.
 */
package com.vmware.endusercatalog.domain;

public class Profile {

    private final AppType type;
    private final AppSubType subType;
    private final AppKey appKey;
    private final String name;
    private final String description;
    private final String iconUrl;
    private final InstallStatus installStatus;
    private final String installMessage;

    /**
     * Copies every builder field without checks, so any field the builder never set stays null;
     * being public, it gives the same result as calling build on that builder.
     */
    public Profile(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.appKey = builder.appKey;
        this.subType = builder.subType;
        this.description = builder.description;
        this.iconUrl = builder.iconUrl;
        this.installStatus = builder.installStatus;
        this.installMessage = builder.installMessage;
    }

    public AppType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public InstallStatus getInstallStatus() {
        return installStatus;
    }

    public String getInstallMessage() {
        return installMessage;
    }

    public String getDescription() {
        return description;
    }

    public AppSubType getSubType() {
        return subType;
    }

    public AppKey getAppKey() {
        return appKey;
    }

    /**
     * Mutable fluent builder: each setter stores its argument and returns this same instance for
     * chaining, and one builder may be reused to build several profiles.
     */
    public static class Builder {

        AppType type;
        AppSubType subType;
        AppKey appKey;
        String name;
        String description;
        String iconUrl;
        InstallStatus installStatus;
        String installMessage;

        public Builder setType(AppType type) {
            this.type = type;
            return this;
        }

        public Builder setSubType(AppSubType subType) {
            this.subType = subType;
            return this;
        }

        public Builder setAppKey(AppKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public Builder setInstallStatus(InstallStatus installStatus) {
            this.installStatus = installStatus;
            return this;
        }

        public Builder setInstallMessage(String installMessage) {
            this.installMessage = installMessage;
            return this;
        }

        /**
         * Returns a new Profile on each call, so two calls give distinct objects holding the same
         * field references.
         */
        public Profile build() {
            return new Profile(this);
        }
    }
}
