/*
 * Lists the categories the calling user is entitled to and returns them as a HAL collection with a
 * self link. The categories are filtered by a SearchFilter assembled from the request. Two
 * inherited checks decide the filter flags: whether virtual apps are excluded, judged with the
 * optional displayMode parameter, and whether the request comes from the hub app.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.web.resources.BaseWebResource;
import com.vmware.endusercatalog.api.web.resources.CategoryResource;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resources;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/categories")
@Api(tags = "")
public class CategoriesController extends BaseController {
    @Autowired
    private EntitlementService entitlementService;

    @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
    @ApiOperation(value = "getEntitledCategories", notes = "", response = Resources.class)
    public Resources<CategoryResource> getEntitledCategories(@ApiParam @RequestParam(value = "displayMode", required = false) String displayMode,
                                                             HttpServletRequest request) {
        ApiRequest apiRequest = getApiRequest(request);
        // Each flag is added only when its check passes; when neither passes, the built filter
        // carries no exclusions.
        SearchFilter.Builder searchFilterBuilder = new SearchFilter.Builder();
        // displayMode is optional and is handed on as null when absent; the inherited check
        // decides what that means.
        if (shouldExcludeVirtualApps(request, displayMode)) {
            searchFilterBuilder.withExcludeVirtualApps();
        }

        if (isHubApp(request)) {
            searchFilterBuilder.withHideHubApp();
        }

        // Each entitled category becomes a CategoryResource sharing the same ApiRequest, with the
        // boolean argument fixed to true for every item.
        List<CategoryResource> catalogResources = entitlementService.getEntitledCategories(getUserContext(request),
            getTenantContext(request), searchFilterBuilder.build()).stream()
            .map(category -> new CategoryResource(category, apiRequest, true))
            .collect(Collectors.toList());

        // The collection's self link is built from the same ApiRequest as the items.
        return new Resources<>(catalogResources, BaseWebResource.createSelfLink(apiRequest));
    }
}
