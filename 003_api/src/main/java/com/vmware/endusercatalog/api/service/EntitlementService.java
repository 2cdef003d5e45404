/*
 * Contract for the entitlement operations the API layer runs for a user: listing and filtering
 * entitled apps and categories, app details, installing, favoriting, visibility and bookmark
 * ordering. Nearly every method takes the caller's UserContext together with the tenant's
 * TenantAdapters. EntitlementAspect matches getEntitlements, getAppDetails and installApplication
 * by exact signature to log their results, so renaming them or changing their parameter lists
 * silently stops that logging.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.api.web.resources.AppActivationFailed;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.EntitlementsCatalogCategory;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallAppDetailsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceRequest;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface EntitlementService {
    /**
     * The returned wrapper also reports whether all entitlements were loaded and carries device
     * info; the logging aspect reads both.
     */
    UserEntitlementsWrapper getEntitlements(UserContext userContext, TenantAdapters tenantAdapters, SearchFilter filter);

    List<UserEntitlement> getBookmarkedEntitlements(UserContext userContext, TenantAdapters tenantAdapters, boolean excludeThinApps);

    List<UserEntitlement> getEntitledNewApps(UserContext userContext, TenantAdapters tenantAdapters, boolean excludeThinApps);

    List<UserEntitlement> getEntitlementsByCategoryName(
            final String categoryName, UserContext userContext, TenantAdapters tenantAdapters, boolean excludeThinApps);

    List<EntitlementsCatalogCategory> getEntitledCategoriesWithAppIds(UserContext userContext, TenantAdapters tenantAdapters, boolean excludeThinApps);

    /**
     * The two-argument form takes no filter; the overload below narrows the categories by a
     * SearchFilter.
     */
    Set<AppCategory> getEntitledCategories(UserContext userContext, TenantAdapters tenantAdapters);

    Set<AppCategory> getEntitledCategories(UserContext userContext, TenantAdapters tenantAdapters, SearchFilter searchFilter);

    Set<AppCategory> getInstalledApplicationsCategories(UserContext userContext, TenantAdapters tenantAdapters, boolean excludeThinapps);

    AppDetails getAppDetails(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey);

    /**
     * The last argument is bound as deviceId by EntitlementAspect's pointcut; changing its type
     * breaks that match.
     */
    InstallAppDetails installApplication(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, String thinAppActivationDeviceId);

    /**
     * Batch form returning one InstallAppDetailsWrapper list for all the given app keys.
     */
    List<InstallAppDetailsWrapper> installApplications(
            UserContext userContext, TenantAdapters tenantAdapters, List<AppKey> appKeys, boolean postDirectEnrollmentAction);

    void visitForFavorite(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, boolean favorite);

    void setAppVisibility(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, boolean visible);

    void markAppDisplayStatus(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, AppDisplayStatus displayStatus);

    InstallAppDetails acceptEula(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, String eulaContentId);

    Optional<List<ThinappDeviceRequest>> getThinappDeviceRequests(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey);

    /**
     * Takes only the user context, with no tenant adapters.
     */
    void removeCachedEntitlements(final UserContext userContext);

    void reorderBookmarks(final UserContext userContext, final TenantAdapters tenantAdapters, final List<String> reorderedBookmarkIds);

    List<UserEntitlement> getAppsInThinappPackage(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey);

    List<AppActivationFailed> setFavoriteStatus(
            UserContext userContext, TenantAdapters tenantAdapters, List<String> appIds, boolean favorite
    );

    /**
     * Depends only on the tenant's adapters, not on any user.
     */
    boolean isNewAppsFeatureSupported(TenantAdapters tenantAdapters);
}
