/*
 * Builds the summary data a client loads at start-up: per-app-type counts of entitled and
 * launchable apps, tenant customizations, the adapter type acting as identity provider and, when
 * present, a password-vault root response and MDM enrollment settings and device info. Two GET
 * endpoints both delegate to one private method and differ only in the flags and parameters they
 * pass. That method reads the tenant adapters and user context from the request through inherited
 * helpers. It then makes two entitlement lookups with different search filters and pairs their
 * counts type by type in the returned resource.
 */
package com.vmware.endusercatalog.api.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.api.service.AdapterService;
import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.service.EntitlementsCacheService;
import com.vmware.endusercatalog.api.service.EnvironmentSettingsService;
import com.vmware.endusercatalog.api.service.TenantCustomizationsService;
import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.AppInfo;
import com.vmware.endusercatalog.api.web.resources.AppTypeInfo;
import com.vmware.endusercatalog.api.web.resources.EnvironmentDataResource;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.TenantCustomizationsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler in this controller is stateless; all per-request data comes from the request or
 * from the autowired services.
 */
@RestController
@Api(tags = {""})
@SuppressWarnings({"LineLength", "checkstyle:linelength", "PMD.ShortClassName"})
public class EnvironmentSettingsController extends BaseController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentSettingsController.class);

    @Autowired
    private EntitlementService entitlementService;

    @Autowired
    private EntitlementsCacheService entitlementsCacheService;

    @Autowired
    private EnvironmentSettingsService environmentSettingsService;

    @Autowired
    private TenantCustomizationsService tenantCustomizationsService;

    @Autowired
    private WorkspaceService workspaceService;

    @Autowired
    private AdapterService adapterService;

    // Legacy endpoint: deviceType is mandatory, an absent excludeThinAppsInLauncher binds as
    // false, the inherited NO_DISPLAY_MODE is passed as display mode, and the entitlements cache
    // is never cleared here.
    @Deprecated
    @RequestMapping(value = "/services/api/environmentSettings", produces = "application/hal+json", method = RequestMethod.GET)
    @ApiOperation(
            value = "getEnvironmentSettings",
            notes = "Get Environment Settings",
            response = EnvironmentDataResource.class
    )
    public EnvironmentDataResource getEnvironmentSettings(
            @ApiParam @RequestParam(value = "excludeThinAppsInLauncher", required = false) boolean excludeThinAppsInLauncher,
            @ApiParam @RequestParam(value = "groupId", required = false) String groupIdParam,
            @ApiParam @RequestParam(value = "deviceType", required = true) String deviceTypeParam,
            @ApiParam @RequestParam(value = "userName", required = false) String userNameParam,
            HttpServletRequest request) {
        // Logged at warn level on every call, so each use of this endpoint shows up in the logs.
        LOGGER.warn("../api/environmentSettings REST API is deprecated, this API will be removed soon");

        return getEnvironmentData(excludeThinAppsInLauncher, groupIdParam, deviceTypeParam, userNameParam,
                NO_DISPLAY_MODE, true, false, request);
    }

    // Passes null group, device type and user name and isEnvironmentSettings false, so the MDM
    // branch is skipped and enrollment settings and device info are always null in this response.
    @RequestMapping(value = "/services/api/bootstrap", produces = "application/hal+json", method = RequestMethod.GET)
    @ApiOperation(
            value = "getBootstrapData",
            notes = "Get Bootstrap Data",
            response = EnvironmentDataResource.class
    )
    public EnvironmentDataResource getBootstrapData(
            @ApiParam @RequestParam(value = "excludeThinAppsInLauncher", required = false) boolean excludeThinAppsInLauncher,
            @ApiParam @RequestParam(value = "clearEntitlementsCache", required = false) boolean clearEntitlementsCache,
            @ApiParam @RequestParam(value = "displayMode", required = false) String displayMode,
            HttpServletRequest request) {

        return getEnvironmentData(excludeThinAppsInLauncher, null, null, null, displayMode,
                false, clearEntitlementsCache, request);
    }

    // Fetches entitled counts with the thin-app-package filter and launchable counts with the
    // launcher filter, then joins them with MDM, customization, password-vault and
    // identity-provider data into one resource.
    private EnvironmentDataResource getEnvironmentData(boolean excludeThinAppsInLauncher, String groupIdParam, String deviceTypeParam,
                                                       String userNameParam, String displayMode, boolean isEnvironmentSettings,
                                                       boolean clearEntitlementsCache, HttpServletRequest request) {

        // Launcher filter: only installed, launchable and visible apps count toward the launchable
        // numbers.
        SearchFilter.Builder entitlementsSearchFilterBuilder = new SearchFilter.Builder()
                .withInstalledApps()
                .withLaunchableApps()
                .withVisibleApps();

        // Thin apps are added to the launcher filter only when the caller did not ask to exclude
        // them.
        if (!excludeThinAppsInLauncher) {
            entitlementsSearchFilterBuilder.withThinApps();
        }

        // This filter drives the first entitlement lookup, whose counts become the entitled side
        // of every app type.
        SearchFilter.Builder pvAppsSearchFilterBuilder = new SearchFilter.Builder()
                .withThinAppPackages();

        // The virtual-app exclusion goes on both filters, so the entitled and launchable counts
        // leave out the same category.
        if (shouldExcludeVirtualApps(request, displayMode)) {
            entitlementsSearchFilterBuilder.withExcludeVirtualApps();
            pvAppsSearchFilterBuilder.withExcludeVirtualApps();
        }

        TenantAdapters tenantAdapters = getTenantContext(request);

        UserContext userContext = getUserContext(request);

        // The removal runs before both entitlement lookups below, so neither lookup happens until
        // the cached entitlements have been removed.
        if (clearEntitlementsCache) {
            entitlementsCacheService.removeCachedEntitlements(userContext);
        }

        UserEntitlementsWrapper userEntitlementsWrapper =
                entitlementService.getEntitlements(userContext, tenantAdapters, pvAppsSearchFilterBuilder.build());

        ResponseEntity<JsonNode> pvRootResponse = null;

        // The password-vault root API is called only when at least one PV app is entitled;
        // otherwise null is passed into the resource.
        if (userEntitlementsWrapper.getNumOfPVApps() > 0) {
            pvRootResponse = workspaceService.getPasswordVaultRootApi(getUserContext(request), tenantAdapters);
        }

        EnrollmentSettings enrollmentSettings = null;

        DeviceInfo deviceInfo = null;

        Optional<AdapterAttributes> mdmAdapterAttributesOptional = tenantAdapters.getAdapterAttributes(AdapterType.MDM, false);

        // Enrollment and device data are gathered only for the legacy endpoint and only when the
        // tenant has an MDM adapter.
        if (isEnvironmentSettings && mdmAdapterAttributesOptional.isPresent()) {
            String userName = userNameParam;
            String groupId = groupIdParam;

            // isBlank treats null, empty and whitespace-only values alike, so any of them falls
            // back to the authenticated user's name or group from the user context.
            if (StringUtil.isBlank(userName)) {
                userName = getUserContext(request).getAuthenticatedUserName();
            }

            if (StringUtil.isBlank(groupId)) {
                groupId = getUserContext(request).getGroupId();
            }

            // Enrollment settings are skipped if either value is still null after the fallback.
            // The device type is upper-cased before the enum lookup, so "android" is looked up as
            // "ANDROID"; a name with no matching constant makes valueOf throw
            // IllegalArgumentException.
            if (groupId != null && userName != null) {
                enrollmentSettings = environmentSettingsService.getEnrollmentSettings(
                        mdmAdapterAttributesOptional.get(), userContext, groupId,
                        DeviceType.valueOf(deviceTypeParam.toUpperCase()), userName, getApiRequest(request).getUserAgent());
            }

            // Device info is fetched even when enrollment settings were skipped.
            deviceInfo = environmentSettingsService.getDeviceInfo(mdmAdapterAttributesOptional.get(), userContext);
        }

        TenantCustomizationsWrapper tenantCustomizationsWrapper =
                tenantCustomizationsService.getTenantCustomizationDetails(getUserContext(request), tenantAdapters, false,
                        request.getHeader("User-Agent"));
        // Second lookup with the launcher filter; its counts become the launchable side of each
        // app type.
        UserEntitlementsWrapper launcherAppsWrapper =
                entitlementService.getEntitlements(getUserContext(request), tenantAdapters, entitlementsSearchFilterBuilder.build());

        AdapterType idpAdapterType = adapterService.getAdapterConfiguredAsIdp(tenantAdapters);

        // Each app type pairs the count from the first lookup with the count from the second; for
        // example, 5 web apps from the first and 3 from the second give entitled 5 and launchable
        // 3. Bookmarked and native apps take both numbers from the first lookup, so their two
        // counts are always equal.
        return new EnvironmentDataResource(enrollmentSettings, deviceInfo, new AppInfo.Builder()
                .setWebapps(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfWebApps())
                        .setLaunchableCount(launcherAppsWrapper.getNumOfWebApps())
                        .build())
                .setViewResources(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfViewResources())
                        .setLaunchableCount(launcherAppsWrapper.getNumOfViewResources())
                        .build())
                .setDaasResources(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfDaaSResources())
                        .setLaunchableCount(launcherAppsWrapper.getNumOfDaaSResources())
                        .build())
                .setCitrixResources(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfCitrixResources())
                        .setLaunchableCount(launcherAppsWrapper.getNumOfCitrixResources())
                        .build())
                .setThinapps(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfThinApps())
                        .setLaunchableCount(launcherAppsWrapper.getNumOfThinApps())
                        .build())
                .setPvapps(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfPVApps())
                        .setLaunchableCount(launcherAppsWrapper.getNumOfPVApps())
                        .build())
                .setNonPvAnyapps(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfNonPVAnyApps())
                        .setLaunchableCount(launcherAppsWrapper.getNumOfNonPVAnyApps())
                        .build())
                .setBookmarkedapps(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfBookmarkedEntitlements())
                        .setLaunchableCount(userEntitlementsWrapper.getNumOfBookmarkedEntitlements())
                        .build())
                .setNativeApps(new AppTypeInfo.Builder()
                        .setEntitledCount(userEntitlementsWrapper.getNumOfNativeApps())
                        .setLaunchableCount(userEntitlementsWrapper.getNumOfNativeApps())
                        .build())
                .build(), tenantCustomizationsWrapper, pvRootResponse, idpAdapterType);
    }

}
