/*
 * Gathers a user's entitlement resources, category resources and catalog customizations into one
 * response resource with a self link. The same response also carries flags for loading state,
 * bookmark order, user-id mismatch and database-load failure, plus the auth error and device info.
 * Lombok generates getters and toString for every field. The single constructor sets all ten
 * values from its eleven arguments and adds the link last, built from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.CatalogCustomization;
import com.vmware.endusercatalog.domain.EndUserUIFeatureCustomizations;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Composite resource composed of GenericEntitlementResources,
 * CategoryAppsResources and CatalogCustomizations.
 */
@JsonDeserialize(builder = EndUserUIFeatureCustomizations.Builder.class)
@Getter
@ToString
public class EndUserUICatalogCustomizationsResource extends BaseWebResource {

    public static final String END_USER_CATALOG_CUSTOMIZATIONS_MEDIA_TYPE =
        "application/vnd.vmware.catalog.enduser.customizations+json";

    private final boolean areAllEntitlementsLoaded;

    /**
     * Boxed Boolean, unlike the other flags, so it can hold null as well as true or false.
     */
    private final Boolean allProfilesLoaded;

    private final boolean isBookmarkOrderSet;

    private boolean loadFromDbFailed;

    /**
     * NON_EMPTY omits the device info from the JSON when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final DeviceInfo deviceInfo;

    private final boolean isUserIdMismatch;

    /**
     * NON_EMPTY omits the auth error type from the JSON when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final AuthErrorType authErrorType;

    @JsonUnwrapped
    private final Map<String, GenericEntitlementResource> entitlements;

    @JsonUnwrapped
    private final Map<String, CategoryAppsResource> categories;

    private List<CatalogCustomization> customizations;

    /**
     * All arguments are positional. Several booleans sit next to each other, so swapping
     * areAllEntitlementsLoaded, isBookmarkOrderSet or isUserIdMismatch still compiles but exposes
     * the wrong flags.
     */
    public EndUserUICatalogCustomizationsResource(Map<String, GenericEntitlementResource> entitlements,
                                                  Map<String, CategoryAppsResource> categories,
                                                  List<CatalogCustomization> customizations,
                                                  boolean areAllEntitlementsLoaded,
                                                  boolean isBookmarkOrderSet,
                                                  Boolean allProfilesLoaded,
                                                  boolean isUserIdMismatch,
                                                  AuthErrorType authErrorType,
                                                  DeviceInfo deviceInfo,
                                                  boolean loadFromDbFailed,
                                                  ApiRequest apiRequest) {

        this.allProfilesLoaded = allProfilesLoaded;
        this.entitlements = entitlements;
        this.categories = categories;
        this.customizations = customizations;
        this.areAllEntitlementsLoaded = areAllEntitlementsLoaded;
        this.isBookmarkOrderSet = isBookmarkOrderSet;
        this.isUserIdMismatch = isUserIdMismatch;
        this.authErrorType = authErrorType;
        this.deviceInfo = deviceInfo;
        this.loadFromDbFailed = loadFromDbFailed;
        this.add(createRelativeLink(apiRequest, "self"));
    }
}
