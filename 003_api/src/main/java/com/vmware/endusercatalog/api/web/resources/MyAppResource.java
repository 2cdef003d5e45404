/*
 * Read-only JSON view of a UserEntitlement: each getter forwards to the entitlement, and Jackson
 * names the properties from the getters. The launch and icon links are attached by
 * MyAppResourceAssembler, not here.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.UserEntitlement;

import java.util.Map;

import org.springframework.hateoas.core.Relation;

/**
 * Resource Object for {@link UserEntitlement}
 */

@Relation(value = "myapp", collectionRelation = "myapps")
public class MyAppResource extends BaseWebResource {

    /**
     * Every getter reads through this entitlement, so it must be non-null.
     */
    private final UserEntitlement myApp;

    public MyAppResource(UserEntitlement myApp) {
        this.myApp = myApp;
    }

    public String getName() {
        return myApp.getName();
    }

    public String getAppId() {
        return myApp.getAppId();
    }

    public AppType getType() {
        return myApp.getType();
    }

    public AppSubType getSubType() {
        return myApp.getSubType();
    }

    /**
     * Because the getter is named isFavorite, the JSON property is favorite even though the source
     * method is isFavoriteApp; likewise getFavoriteOrder reads getFavoriteAppOrder.
     */
    public boolean isFavorite() {
        return myApp.isFavoriteApp();
    }

    /**
     * A primitive int, so it is always written, including when it is zero.
     */
    public int getFavoriteOrder() {
        return myApp.getFavoriteAppOrder();
    }

    public AppDisplayStatus getDisplayStatus() {
        return myApp.getDisplayStatus();
    }

    /**
     * Serialized as a nested JSON object whose keys come from the entitlement.
     */
    public Map<String, Object> getOptionalAppInfo() {
        return myApp.getOptionalAppInfo();
    }

    public boolean isResetAllowed() {
        return myApp.isResetAllowed();
    }

    public boolean isUsePerAppPassword() {
        return myApp.isUsePerAppPassword();
    }

    public boolean isUseAirwatchBrowser() {
        return myApp.isUseAirwatchBrowser();
    }

    public String getVersionHash() {
        return myApp.getVersionHash();
    }

    public String getPackageFamilyName() {
        return myApp.getPackageFamilyName();
    }

}
