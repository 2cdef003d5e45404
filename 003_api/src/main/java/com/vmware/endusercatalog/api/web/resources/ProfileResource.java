/*
 * JSON view of a Profile: each getter reads the profile, and Jackson builds the properties from
 * the getters. The icon URL can be read in Java but is kept out of the JSON.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.Profile;

import org.springframework.hateoas.core.Relation;

/**
 * Rel names used when this resource is embedded in a Spring HATEOAS collection: "profile" for one
 * item, "profiles" for many.
 */
@Relation(value = "profile", collectionRelation = "profiles")
public class ProfileResource extends BaseWebResource {

    private final Profile profile;

    public ProfileResource(Profile profile) {
        this.profile = profile;
    }

    public String getName() {
        return profile.getName();
    }

    public AppType getType() {
        return profile.getType();
    }

    public AppSubType getSubType() {
        return profile.getSubType();
    }

    public String getDescription() {
        return profile.getDescription();
    }

    public String getInstallMessage() {
        return profile.getInstallMessage();
    }

    /**
     * Written as the status constant's name; the status must be non-null.
     */
    public String getInstallStatus() {
        return profile.getInstallStatus().name();
    }

    /**
     * The app id comes from the profile's app key, so that key must be non-null.
     */
    public String getAppId() {
        return profile.getAppKey().getAppId();
    }

    /**
     * JsonIgnore excludes the icon URL from the JSON while leaving the getter callable.
     */
    @JsonIgnore
    public String getIconUrl() {
        return profile.getIconUrl();
    }
}
