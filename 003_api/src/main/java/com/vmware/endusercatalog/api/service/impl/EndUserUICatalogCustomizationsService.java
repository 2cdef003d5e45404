/*
 * Builds the end-user catalog customizations for a logged-in user. It optionally drops the user's
 * cached entitlements, then fetches entitlements with a filter that includes or leaves out ThinApp
 * packages, and keys them by app id. It loads the admin-defined customizations using that map,
 * then overwrites the values of the Favorites, NewApps, Recommended and Categories sections in
 * place from entitlement lookups. The same list is returned, together with status flags taken from
 * the entitlement wrapper. Cache removal has to come before the entitlement fetch, and the admin
 * list must be loaded before its sections can be filled.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.domain.CatalogCustomization;
import com.vmware.endusercatalog.domain.CatalogCustomizations;
import com.vmware.endusercatalog.domain.CustomizationEntityType;
import com.vmware.endusercatalog.domain.CustomizationValue;
import com.vmware.endusercatalog.domain.EndUserUICatalogCustomizations;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for making a call to get Admin populated catalog customizations and
 * also populated the user populated catalog customizations like Favourites,
 * Recommended, category and New app entitlements.
 */
@Service
public class EndUserUICatalogCustomizationsService {

    /**
     * Supplies the admin-defined customizations, and its static helper builds the
     * appId-to-entitlement map that they are resolved against.
     */
    @Autowired
    private final CatalogCustomizationsService catalogCustomizationsService;

    @Autowired
    private final EntitlementService entitlementService;

    /**
     * These four constants are compared with customization names in populateLandingPageEntities. A
     * name that differs in any way, case included, is left exactly as the admin defined it.
     */
    public static final String RECOMMENDED_CATEGORY = "Recommended";

    public static final String NEW_APPS_LABEL = "NewApps";

    public static final String FAVORITES_CATEGORY = "Favorites";

    public static final String CATEGORIES = "Categories";

    public EndUserUICatalogCustomizationsService(CatalogCustomizationsService catalogCustomizationsService,
                                                 EntitlementService entitlementService) {
        this.catalogCustomizationsService = catalogCustomizationsService;
        this.entitlementService = entitlementService;
    }

    /**
     * This is a main method which calls other dependent methods to get all
     * the necessary details.
     */
    public EndUserUICatalogCustomizations consolidateCatalogCustomizationsForLoginUser(
        @Nonnull TenantAdapters tenantAdapters,
        @Nonnull UserContext userContext,
        boolean refreshCache,
        boolean excludeThinapps) {

        // Removal runs before getEntitlements, so the fetch below cannot return the entries just
        // removed.
        if (refreshCache) {
            entitlementService.removeCachedEntitlements(userContext);
        }
        // The builder starts without the ThinApp option and gains it only when excludeThinapps is
        // false. The same flag is also passed to populateLandingPageEntities.
        SearchFilter.Builder sfb = new SearchFilter.Builder();
        if (!excludeThinapps) {
            sfb = sfb.withThinAppPackages();
        }
        //get the resources from the adapter or the cache.
        UserEntitlementsWrapper userEntitlementsWrapper = this.entitlementService
                .getEntitlements(userContext, tenantAdapters, sfb.build());

        //prepare a map key: appId and value : UserEntitlement.
        Map<String, UserEntitlement> userEntitlementMap = CatalogCustomizationsService.prepareUserEntitlementMap(
                userEntitlementsWrapper);

        //get the Admin-populated catalog customizations.
        CatalogCustomizations catalogCustomizations = catalogCustomizationsService
            .getCompositeCatalogCustomizationsForLoginUser(tenantAdapters, userContext, userEntitlementMap)
            .getCatalogCustomizations();

        // This list is changed in place by populateLandingPageEntities, so the instance put into
        // the result already carries the user-derived values.
        List<CatalogCustomization> adminPopulatedEndUserCatalogCustomizations = catalogCustomizations
            .getCatalogCustomizationList();

        // populate user-populated catalog customizations
        populateLandingPageEntities(adminPopulatedEndUserCatalogCustomizations, userContext, tenantAdapters,
            excludeThinapps);
        // loadFromDbFailed is true when either the entitlement wrapper or the admin customizations
        // report a failed DB load. The other status flags are copied from the wrapper as they are.
        return EndUserUICatalogCustomizations.builder()
            .catalogCustomizationList(adminPopulatedEndUserCatalogCustomizations)
            .userEntitlementMap(userEntitlementMap)
            .areAllProfilesLoaded(userEntitlementsWrapper.areAllProfilesLoaded())
            .authErrorType(userEntitlementsWrapper.getAuthErrorType())
            .areAllEntitlementsLoaded(userEntitlementsWrapper.areAllEntitlementsLoaded())
            .deviceInfo(userEntitlementsWrapper.getDeviceInfo())
            .isBookmarkOrderSet(userEntitlementsWrapper.isBookmarkOrderSet())
            .loadFromDbFailed(userEntitlementsWrapper.isLoadFromDbFailed() ||
                catalogCustomizations.isLoadFromDbFailed())
            .build();
    }

    /**
     * For each user populated customization (Favorites, New Apps, Recommended, Categories) sets the
     * customization values from the user's entitlements. Other customizations are left unchanged.
     */
    private void populateLandingPageEntities(List<CatalogCustomization> adminPopulatedEndUserCatalogCustomizations,
        UserContext userContext, TenantAdapters tenantAdapters, boolean excludeThinapps) {
        // Each matching section has its values replaced, not merged, so any admin-entered values
        // in those sections are dropped. The entitlement service is called once per matching
        // entry, so two entries with the same name trigger two lookups.
        adminPopulatedEndUserCatalogCustomizations.forEach(catalogCustomization -> {
            List<UserEntitlement> userEntitlementList;
            // A switch on a String throws NullPointerException for a null value, so every
            // customization here must have a non-null name.
            switch (catalogCustomization.getName()) {
                case FAVORITES_CATEGORY:
                    userEntitlementList = entitlementService
                        .getBookmarkedEntitlements(userContext, tenantAdapters, excludeThinapps);
                    catalogCustomization.setCustomizationValues(getEntitlementsAsCustomizationValues(userEntitlementList));
                    break;
                case NEW_APPS_LABEL:
                    userEntitlementList = entitlementService
                        .getEntitledNewApps(userContext, tenantAdapters, excludeThinapps);
                    catalogCustomization.setCustomizationValues(getEntitlementsAsCustomizationValues(userEntitlementList));
                    break;
                case RECOMMENDED_CATEGORY:
                    // Recommended has no dedicated lookup; it uses the generic by-category query,
                    // with the section name itself as the category name.
                    userEntitlementList = entitlementService.getEntitlementsByCategoryName(
                        RECOMMENDED_CATEGORY, userContext, tenantAdapters, excludeThinapps);
                    catalogCustomization.setCustomizationValues(getEntitlementsAsCustomizationValues(userEntitlementList));
                    break;
                case CATEGORIES:
                    // Unlike the other three sections, the category lookup takes no
                    // excludeThinapps flag.
                    Set<AppCategory> appCategories = entitlementService.getEntitledCategories(userContext, tenantAdapters);
                    catalogCustomization.setCustomizationValues(getCategoriesAsCustomizationValues(appCategories));
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * iterate over the entitlement list and convert each appId to a CustomizationValue.
     */
    private List<CustomizationValue> getEntitlementsAsCustomizationValues(
        List<UserEntitlement> userEntitlementList) {
        // Keeps the list order and any duplicates. For example, entitlements for apps a1 and a2
        // become two APPLICATION values with identifiers a1 and a2.
        return userEntitlementList.stream()
            .map(userEntitlement -> CustomizationValue.builder()
                .identifier(userEntitlement.getAppId())
                .customizationEntityType(CustomizationEntityType.APPLICATION).build())
            .collect(Collectors.toList());
    }

    /**
     * iterate over appCategory set and Convert to CustomizationValue.
     */
    private List<CustomizationValue> getCategoriesAsCustomizationValues(Set<AppCategory> appCategorySet) {
        // The identifier is the category name. The output order is whatever order the set iterates
        // in.
        return appCategorySet.stream()
            .map(appCategory -> CustomizationValue.builder()
                .identifier(appCategory.getCategoryName())
                .customizationEntityType(CustomizationEntityType.CATEGORY).build())
            .collect(Collectors.toList());
    }
}
