/*
 * Serves the end user UI its customizations: feature customizations, composite catalog
 * customizations, and a hub landing view. The landing view merges catalog customizations, optional
 * entitlements and entitled categories. Each handler resolves tenant and user context through
 * inherited helpers, calls services, and wraps the results in a resource together with the
 * ApiRequest. The feature handler relies on the inherited featureCustomizationsService, and the
 * landing handler uses the inherited getGenericEntitlementResourceList. The landing handler is the
 * only one that combines results from more than one service.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.service.impl.CatalogCustomizationsService;
import com.vmware.endusercatalog.api.service.impl.EndUserUICatalogCustomizationsService;
import com.vmware.endusercatalog.api.service.impl.EndUserUIFeatureCustomizationsTransformationUtils;
import com.vmware.endusercatalog.api.web.resources.CatalogCustomizationsResource;
import com.vmware.endusercatalog.api.web.resources.CategoryAppsResource;
import com.vmware.endusercatalog.api.web.resources.CompositeCatalogCustomizationsResource;
import com.vmware.endusercatalog.api.web.resources.EndUserUICatalogCustomizationsResource;
import com.vmware.endusercatalog.api.web.resources.EndUserUICustomizationsBaseController;
import com.vmware.endusercatalog.api.web.resources.EndUserUIFeatureCustomizationsResource;
import com.vmware.endusercatalog.api.web.resources.GenericEntitlementResource;
import com.vmware.endusercatalog.domain.CompositeCatalogCustomizations;
import com.vmware.endusercatalog.domain.EndUserUICatalogCustomizations;
import com.vmware.endusercatalog.domain.EndUserUIFeatureCustomizations;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "endUserUICustomizations")
public class EndUserUICustomizationsController extends EndUserUICustomizationsBaseController {

    @Autowired
    private CatalogCustomizationsService catalogCustomizationsService;

    @Autowired
    private EndUserUICatalogCustomizationsService endUserUICatalogCustomizationsService;

    @Autowired
    private EntitlementService entitlementService;

    @RequestMapping(value = "/services/api/featureCustomizations",
            produces = "application/vnd.vmware.catalog.customizations.feature.endUserUI+json",
            method = RequestMethod.GET)
    @ApiOperation(value = "getFeatureCustomizations", notes = "Get feature customizations for end users",
            response = EndUserUIFeatureCustomizationsResource.class)
    public EndUserUIFeatureCustomizationsResource getFeatureCustomizations(HttpServletRequest request, @ApiParam("Whether to refresh featureCustomizations cache")
        @RequestParam(value = "refreshCache", required = false, defaultValue = "false") boolean refreshCache) {
        // The service gets the raw User-Agent header rather than the value held by ApiRequest.
        // refreshCache is false when the parameter is absent.
        TenantAdapters tenantAdapters = getTenantContext(request);
        EndUserUIFeatureCustomizations endUserUIFeatureCustomizations =
                featureCustomizationsService.getFeatureCustomizationsForEndUserUI(tenantAdapters, getUserContext(request),
                        request.getHeader("User-Agent"), refreshCache);

        // The service result goes through a static transformation into its wrapper form before it
        // becomes the resource.
        return new EndUserUIFeatureCustomizationsResource(
                EndUserUIFeatureCustomizationsTransformationUtils.transformToEndUserFeatureCustomizationsWrapper(endUserUIFeatureCustomizations),
                getApiRequest(request));
    }

    @RequestMapping(value = "/services/api/catalogCustomizations", produces = "application/vnd.vmware.catalog.customizations.catalog.composite+json", method = RequestMethod.GET)
    @ApiOperation(value = "getCompositeCatalogCustomizations", notes = "Get composite catalog customizations",
            response = CatalogCustomizationsResource.class)
    public CompositeCatalogCustomizationsResource getCompositeCatalogCustomizations(@Nonnull HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);

        // This endpoint always passes null as the third argument to the service.
        CompositeCatalogCustomizations compositeCatalogCustomizations = catalogCustomizationsService.getCompositeCatalogCustomizationsForLoginUser(
                tenantAdapters, getUserContext(request), null);

        return new CompositeCatalogCustomizationsResource(compositeCatalogCustomizations, getApiRequest(request));
    }

    @RequestMapping(value = "/services/api/hubLanding", produces = "application/vnd.vmware.catalog.enduser.customizations+json", method = RequestMethod.GET)
    @ApiOperation(value = "Get endUser catalog customizations admin/user set",
            response = EndUserUICatalogCustomizationsResource.class)
    public EndUserUICatalogCustomizationsResource getEndUserUICatalogCustomizations(@Nonnull HttpServletRequest request,
            @ApiParam("Whether to refresh entitlements cache") @RequestParam(value = "refreshCache", required = false) boolean refreshCache,
            @ApiParam("Whether to exclude ThinApps") @RequestParam(value = "excludeThinApps", required = false) boolean excludeThinApps,
            @ApiParam("Whether to include all entitlements & details") @RequestParam(value = "includeEntitlements", required = false) boolean includeEntitlements) {
        // The three flags above have no defaultValue, but as primitive booleans a missing
        // parameter binds to false, so a bare request behaves as if all three were false.
        ApiRequest apiRequest = getApiRequest(request);
        // excludeThinApps is passed both here and to the category lookup below, so both calls see
        // the same flag.
        EndUserUICatalogCustomizations endUserUICatalogCustomizations =
                endUserUICatalogCustomizationsService.consolidateCatalogCustomizationsForLoginUser(getTenantContext(request),
                        getUserContext(request), refreshCache, excludeThinApps);
        // Stays null unless includeEntitlements is true, and that null is passed to the resource
        // as is. When the flag is set, the map is built from the user entitlement map the
        // consolidation returned.
        Map<String, GenericEntitlementResource> entitlementResources = null;
        if (includeEntitlements) {
            entitlementResources = getGenericEntitlementResourceList(endUserUICatalogCustomizations.getUserEntitlementMap(), apiRequest);
        }
        // Tenant and user context are looked up again here, in user-then-tenant argument order.
        // Each entitled category becomes a CategoryAppsResource keyed by its name.
        // Collectors.toMap has no merge function here, so two categories with the same name throw
        // IllegalStateException and fail the whole request.
        Map<String, CategoryAppsResource> categoryAppsResourceMap = entitlementService.getEntitledCategoriesWithAppIds(
                getUserContext(request), getTenantContext(request), excludeThinApps).stream()
                .map(entitlementsCatalogCategory -> new CategoryAppsResource(entitlementsCatalogCategory, apiRequest))
                .collect(Collectors.toMap(CategoryAppsResource::getName, Function.identity()));

        // The resource receives the optional entitlements, the category map, and the flags and
        // details of the consolidated customizations, in the order the constructor expects.
        return new EndUserUICatalogCustomizationsResource(entitlementResources, categoryAppsResourceMap,
                endUserUICatalogCustomizations.getCatalogCustomizationList(), endUserUICatalogCustomizations.isAreAllEntitlementsLoaded(),
        endUserUICatalogCustomizations.isBookmarkOrderSet(), endUserUICatalogCustomizations.isAreAllProfilesLoaded(),
        endUserUICatalogCustomizations.isUserIdMismatch(), endUserUICatalogCustomizations.getAuthErrorType(),
        endUserUICatalogCustomizations.getDeviceInfo(), endUserUICatalogCustomizations.isLoadFromDbFailed(), apiRequest);

    }
}
