package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;
import com.vmware.endusercatalog.domain.workspace.HostedGlobalClientDetails;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Services provided by repositories for storing application entities.
 */
public interface CatalogRepository {
    /**
     * Add tenant with multiple type of adapters in one go.
     *
     * @param tenantAdapters object with tenant and adapters configuration
     * @throws TenantIdMismatchException when tenant does not match
     */
    void addTenantAdapters(TenantAdapters tenantAdapters);

    /**
     * Update multiple types of adapters for an existing tenant.
     *
     * @param tenantAdapters tenant with multiple type of adapters
     * @throws TenantIdMismatchException when tenant does not match
     * @throws TenantConfigNotFoundException when tenant was not added before
     */
    void updateTenantAdapters(TenantAdapters tenantAdapters);

    /**
     * Delete adapters configuration of a tenant by adapter type.
     *
     * @param tenantId tenant ID
     * @param adapterType adapter type of adapter to delete
     * @throws TenantConfigNotFoundException when tenant does not exist
     */
    void deleteTenantAdapter(String tenantId, AdapterType adapterType);


    /**
     * Delete adapters configuration and catalog references for a tenant.
     *
     * @param tenantId tenant ID
     * @throws TenantConfigNotFoundException when tenant does not exist
     */
    void deleteAllAdapters(String tenantId);

    /**
     * Returns tenant with multiple adapters configuration.
     *
     * @param tenantId tenant ID
     * @return optionally multiple adapters configurations for the tenant or none if tenantId does not match
     */
    Optional<TenantAdapters> getTenant(String tenantId);

    /**
     * Clear tenant adapters from cache.
     *
     * @param tenantId tenant ID
     */
    void clearTenantAdaptersCache(String tenantId);


    /**
     * Save user preference if the specified application is marked as favorite/launched.
     *
     * @param userContext user context information. List of application entitlement
     * @throws IllegalArgumentException if the app isn't available to the user
     */
    void visitForFavorite(UserContext userContext, String appId, boolean favorite, AppType appType, boolean isThinApp);


    /**
     * Set the visibility of an application to the user in her My Apps page.
     *
     * @param userContext user information
     * @param appId id of the application
     * @param appVisibility if true the application is visible to the user. If false the
     *      application is hidden and will not be displayed when the user lists her apps.
     * @throws IllegalArgumentException if the specified appId does not match any application
     */
    void setAppVisibility(UserContext userContext, String appId, boolean appVisibility);

    /**
     * Set the visibility of an application to the user in her My Apps page or if it should be hidden.
     *
     * @param userContext user information
     * @param appId id of the application
     * @param appDisplayStatus the status of the app (visible, hidden, deleted).
     *      If appDisplayStatus is set to DELETED, then the application
     *      will not be displayed when the user lists her apps.
     * @throws IllegalArgumentException if the specified appId does not match any application
     */
    void markAppDisplayStatus(UserContext userContext, String appId, AppDisplayStatus appDisplayStatus);

    /**
     * Get the application preferences for a given user
     *
     * @param userContext user information
     * @return the application preferences of the user, if any.
     */
    Optional<AppPreferences> getMyAppsPreferences(UserContext userContext);

    /**
     * Stores application preferences for a given user
     *
     * @param userContext user information
     * @param appPreferences - key : app id, value - last launch and favorite status by the given user
     */
    void updateMyAppsPreferences(AppPreferences appPreferences, UserContext userContext);

    /**
     * Save the user context settings per user
     *
     * @param userContextSettings - the settings to save
     */
    void saveUserContextPref(UserContextSettings userContextSettings);

    /**
     * Get the user context settings per user
     *
     * @param tenantId - the tenantId which uniquely identify the customer
     * @param userId - the user logged in
     *
     * @return the user context settings, if any
     */
    Optional<UserContextSettings> getUserContextPref(String tenantId, String userId);

    /**
     * Adds a default PV Service URL to the Workspace adapter if PV Service URL
     * is not specified in the tenant configuration
     * @param adapters tenant adapter attributes
     * @param requestURI request URI from the tenant auth request
     * @param clientSecret global client secret
     * @return tenant adapter attributes with the default PV Service URL added
     */
    static TenantAdapters addDetailsToWorkspaceAdapter(TenantAdapters adapters,
                                                              String requestURI,
                                                              String clientSecret) {

        // With required set to false, a missing Workspace adapter gives an empty Optional instead
        // of an exception, and the adapters are returned unchanged.
        final Optional<AdapterAttributes> workspaceAttrsOptions = adapters
                .getAdapterAttributes(AdapterType.WORKSPACE, false);

        // Rebuilds the Workspace attributes only when the access ID or the secret is blank,
        // meaning null, empty or whitespace only.
        workspaceAttrsOptions.filter(ad -> {
                    // This assumes the WORKSPACE entry is a WorkspaceAdapterAttributes; any other
                    // type throws ClassCastException.
                    final WorkspaceAdapterAttributes workspaceAttributes = (WorkspaceAdapterAttributes) ad;
                    return StringUtils.isBlank(workspaceAttributes.getAccessId()) || StringUtils.isBlank(workspaceAttributes.getSecret());
                })
                .map(ad -> {
                    final  String workspaceTenant = ((WorkspaceAdapterAttributes) ad).getTenantName();
                    // The URL is derived from the tenant name of the existing Workspace adapter
                    // and the URI of the tenant auth request.
                    final String workspaceUrl = HostedGlobalClientDetails.deriveWorkspaceUrl(workspaceTenant, requestURI);
                    // The new attributes keep only the derived URL and the global client secret.
                    // Other fields of the old Workspace entry are not carried over.
                    final WorkspaceAdapterAttributes attrs = new WorkspaceAdapterAttributes(workspaceUrl, clientSecret);
                    attrs.setPvServiceUrl(attrs.getUrl());
                    // This replaces the entry stored under the new attributes' adapter type,
                    // mutating the caller's instance.
                    adapters.add(attrs);
                    return adapters;
                })
                .orElseGet(() -> {
                    workspaceAttrsOptions.ifPresent(ad -> {
                        final WorkspaceAdapterAttributes workspaceAdapterAttrs = (WorkspaceAdapterAttributes) ad;
                        // When not specified, the PV Service URL is set to the adapter's own URL.
                        if (StringUtils.isBlank(workspaceAdapterAttrs.getPvServiceUrl())) {
                            workspaceAdapterAttrs.setPvServiceUrl(workspaceAdapterAttrs.getUrl());
                        }
                    });

                    return adapters;
                });

        // Every branch mutates and returns the same instance that was passed in.
        return adapters;
    }
}
