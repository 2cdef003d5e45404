/*
 * Admin console endpoints that list catalog apps or catalog categories, each with an optional q
 * search term. Both build a search filter differing only in search type and load an
 * AppCatalogWrapper through AdminAppCatalogService. A per-tenant feature toggle,
 * END_USER_UI_RESILIENCY, chooses both which service method loads the catalog and which resource
 * constructor shapes the reply. With the toggle on, the whole wrapper and Messages go into the
 * resource; with it off, only the item list or category list is used.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.impl.AdminAppCatalogService;
import com.vmware.endusercatalog.api.web.resources.AppCatalogCategoryResource;
import com.vmware.endusercatalog.api.web.resources.AppCatalogItemResource;
import com.vmware.endusercatalog.domain.AppCatalogWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.AppCatalogSearchFilter;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.WebUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Apps management dashboard controller.
 */
@Api(tags = {"catalog"})
@RestController
public class AdminAppCatalogController extends BaseController {

    @Autowired
    AdminAppCatalogService adminAppCatalogService;

    // Used only on the resiliency path, where the resource is given Messages along with the whole
    // wrapper.
    @Autowired
    private Messages messages;

    /**
     * Get all the Apps
     *
     * @param searchBy         search term
     * @param httpServletRequest http request
     * @return AppCatalogItemResource
     */
    @GetMapping("/services/console/api/catalog/apps")
    @ApiOperation(value = "getCatalogApps", notes = "Get catalog Applications",
        response = AppCatalogItemResource.class)
    public AppCatalogItemResource getCatalogApps(
        @RequestParam(value = "q", required = false) String searchBy,
        HttpServletRequest httpServletRequest) {
        TenantAdapters tenantAdapters = getTenantContext(httpServletRequest);
        // The filter marks this as an app search; the categories endpoint differs only in passing
        // CATEGORY.
        AppCatalogWrapper appCatalogWrapper = getAppCatalogWrapper(
                httpServletRequest,
                tenantAdapters,
                buildCatalogSearchFilter(searchBy, AppCatalogSearchFilter.SEARCHTYPE.APP));
        // The toggle is looked up again here, separately from the lookup inside
        // getAppCatalogWrapper, so both lookups must agree for the wrapper and the resource shape
        // to match.
        if (isResiliencyToggleEnabled(tenantAdapters)) {
            return new AppCatalogItemResource(appCatalogWrapper, messages, getApiRequest(httpServletRequest));
        }
        // Without the toggle, the reply carries only the app item list from the wrapper.
        return new AppCatalogItemResource(appCatalogWrapper.getAppCatalogItemList(),
                getApiRequest(httpServletRequest));
    }

    /**
     * Get all the categories
     *
     * @param searchBy         search term
     * @param httpServletRequest http request
     * @return AppCatalogCategoryResource
     */
    @GetMapping("/services/console/api/catalog/categories")
    @ApiOperation(value = "getCatalogCategories", notes = "Get catalog Categories",
        response = AppCatalogCategoryResource.class)
    public AppCatalogCategoryResource getCatalogCategories(
        @RequestParam(value = "q", required = false) String searchBy,
        HttpServletRequest httpServletRequest) {
        TenantAdapters tenantAdapters = getTenantContext(httpServletRequest);
        AppCatalogWrapper appCatalogWrapper = getAppCatalogWrapper(
                httpServletRequest,
                tenantAdapters,
                buildCatalogSearchFilter(searchBy, AppCatalogSearchFilter.SEARCHTYPE.CATEGORY));
        if (isResiliencyToggleEnabled(tenantAdapters)) {
            return new AppCatalogCategoryResource(appCatalogWrapper, messages, getApiRequest(httpServletRequest));
        }
        // Without the toggle, the reply carries only the category list from the wrapper.
        return new AppCatalogCategoryResource(appCatalogWrapper.getCatalogCategories(),
                getApiRequest(httpServletRequest));
    }

    private AppCatalogWrapper getAppCatalogWrapper(
            HttpServletRequest request,
            TenantAdapters tenantAdapters,
            AppCatalogSearchFilter appCatalogSearchFilter) {
        // The admin user comes from the ADMIN_CONSOLE_CONTEXT request attribute, not from
        // getUserContext. If that attribute is absent, the cast yields null and null is passed to
        // the service.
        UserContext userContext = (UserContext) request.getAttribute("ADMIN_CONSOLE_CONTEXT");
        if (isResiliencyToggleEnabled(tenantAdapters)) {
             // With the toggle on, the variant that handles exceptions inside the service is used.
             return adminAppCatalogService.getAppCatalogWithExceptionHandling(
                 tenantAdapters,
                 userContext,
                 appCatalogSearchFilter);
        } else {
             // With the toggle off, the plain variant is used, so its exceptions reach the caller.
             return adminAppCatalogService.getAppCatalog(
                 tenantAdapters,
                 userContext,
                 appCatalogSearchFilter);
        }
    }

    private boolean isResiliencyToggleEnabled(TenantAdapters tenantAdapters) {
        // togglesService is inherited from BaseController. The check is per tenant id, so one
        // tenant can be on the resiliency path while another is not.
        return togglesService.isFeatureEnabled(
                tenantAdapters.getTenantId(),
                FeatureType.END_USER_UI_RESILIENCY);
    }

    private AppCatalogSearchFilter buildCatalogSearchFilter(
            String searchBy, AppCatalogSearchFilter.SEARCHTYPE searchType) {
        // Shared by both endpoints. q passes through WebUtils before it enters the filter, and the
        // search type fixes whether apps or categories are searched.
        return AppCatalogSearchFilter.builder()
                .searchBy(WebUtils.getTrimmedLowerCaseOptionalParamValue(searchBy))
                .searchType(searchType)
                .build();
    }
}
