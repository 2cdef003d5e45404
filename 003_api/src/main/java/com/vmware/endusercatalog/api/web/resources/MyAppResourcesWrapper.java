/*
 * Top-level app-list response: the MyAppResource collection is flattened into the JSON next to the
 * load flag, launch preferences, device info and the bookmark-order flag. The wrapper adds no
 * links of its own, and its getLinks is hidden from JSON.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;

import java.util.List;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.core.Relation;

@Relation("myappslist")
public class MyAppResourcesWrapper extends BaseWebResource {

    /**
     * Passed in by the caller and written as allEntitlementsLoaded through
     * isAllEntitlementsLoaded.
     */
    private final boolean areAllEntitlementsLoaded;

    /**
     * Unwrapped, so the collection's own content and links appear at this object's top level.
     */
    @JsonUnwrapped
    private final Resources<MyAppResource> myAppResourceList;

    private final TenantCustomizations launchPreferences;

    /**
     * Device info is left out of the JSON when it is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final DeviceInfo deviceInfo;
    
    private final boolean isBookmarkOrderSet;

    /**
     * Stores all five values as given; none is checked.
     */
    public MyAppResourcesWrapper(Resources<MyAppResource> appResourceList, boolean areAllEntitlementsLoaded, TenantCustomizations launchPrefs, DeviceInfo deviceInfo, boolean isBookmarkOrderSet) {
        this.myAppResourceList = appResourceList;
        this.areAllEntitlementsLoaded = areAllEntitlementsLoaded;
        this.launchPreferences = launchPrefs;
        this.deviceInfo = deviceInfo;
        this.isBookmarkOrderSet = isBookmarkOrderSet;
    }

    public boolean isAllEntitlementsLoaded() {
        return areAllEntitlementsLoaded;
    }

    public Resources<MyAppResource> getEntitlementResourceList() {
        return myAppResourceList;
    }

    public TenantCustomizations getLaunchPreferences() {
        return launchPreferences;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
    
    /**
     * Written as bookmarkOrderSet, the getter name without its "is" prefix.
     */
    public boolean isBookmarkOrderSet() {
        return isBookmarkOrderSet;
    }

    /**
     * JsonIgnore keeps this wrapper's own link list out of the JSON; the unwrapped collection is
     * serialized separately and is not affected by this override.
     */
    @Override
    @JsonIgnore
    public List<Link> getLinks() {
        return super.getLinks();
    }

}
