/*
 * Packs a HATEOAS collection of entitlement resources with status values for one response. The
 * status values cover loading state, bookmark order, profiles, user-id mismatch, auth error,
 * device info and database-load failure. Everything is set once in the constructor and then only
 * read through getters. The inherited links are hidden from the JSON output.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;

import java.util.List;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.core.Relation;

/**
 * Wrapper class to hold the entitlements list to be sent in the response.
 *
 */

@Relation(value = "entitlementslist")
public class EntitlementResourcesWrapper extends BaseWebResource {

    private final boolean areAllEntitlementsLoaded;
    /**
     * Boxed Boolean, unlike the other flags, so it may be null.
     */
    private final Boolean allProfilesLoaded;
    private final boolean isBookmarkOrderSet;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final DeviceInfo deviceInfo;

    private final boolean isUserIdMismatch;
    private final boolean isLoadFromDbFailed;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final AuthErrorType authErrorType;

    @JsonUnwrapped
    private final Resources<?> entitlementResourceList;


    /**
     * Argument order differs from field order. Because booleans sit next to each other, a call
     * that swaps areAllEntitlementsLoaded and isBookmarkOrderSet still compiles.
     */
    public EntitlementResourcesWrapper(Resources<?> entitlementResourceList, boolean areAllEntitlementsLoaded, boolean isBookmarkOrderSet, Boolean allProfilesLoaded, boolean isUserIdMismatch, AuthErrorType authErrorType, DeviceInfo deviceInfo, boolean isLoadFromDbFailed) {
        this.entitlementResourceList = entitlementResourceList;
        this.areAllEntitlementsLoaded = areAllEntitlementsLoaded;
        this.isBookmarkOrderSet = isBookmarkOrderSet;
        this.allProfilesLoaded = allProfilesLoaded;
        this.isUserIdMismatch = isUserIdMismatch;
        this.authErrorType = authErrorType;
        this.deviceInfo = deviceInfo;
        this.isLoadFromDbFailed = isLoadFromDbFailed;
    }

    /**
     * The getter is named isAllEntitlementsLoaded, so the JSON property is allEntitlementsLoaded,
     * without the "are" of the field name.
     */
    public boolean isAllEntitlementsLoaded() {
        return areAllEntitlementsLoaded;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isAllProfilesLoaded() {
        return allProfilesLoaded;
    }

    public boolean isBookmarkOrderSet() {
        return isBookmarkOrderSet;
    }

    public boolean isUserIdMismatch() {
        return isUserIdMismatch;
    }

    public Resources<?> getEntitlementResourceList() {
        return entitlementResourceList;
    }

    public AuthErrorType getAuthErrorType() {
        return authErrorType;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isLoadFromDbFailed() {
        return isLoadFromDbFailed;
    }

    /**
     *  Links are not serialized for this wrapper.
     */
    @JsonIgnore
    @Override
    public List<Link> getLinks() {
        // Returns the inherited links unchanged, so Java code can still read them even though JSON
        // output skips them.
        return super.getLinks();
    }

}
