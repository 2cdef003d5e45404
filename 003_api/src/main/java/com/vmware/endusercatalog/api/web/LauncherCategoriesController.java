/*
 * Serves GET /services/api/launcherCategories as HAL JSON. It lists the categories the entitlement
 * service derives from the caller's installed applications. The user and tenant contexts are
 * resolved from the request, and each returned category is mapped to a CategoryResource. The
 * collection is returned with a self link.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.web.resources.BaseWebResource;
import com.vmware.endusercatalog.api.web.resources.CategoryResource;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resources;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Launcher Categories Controller
 * 
 *
 */
@RestController
@RequestMapping(value = "/services/api/launcherCategories")
@Api(tags = "")
public class LauncherCategoriesController extends BaseController {

  /**
   * The only collaborator; all category data comes from this service.
   */
  @Autowired
  private EntitlementService entitlementService;

  /**
   * get only categories related to installed applications.
   */
  @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "getLauncherCategories", notes = "")
  public Resources<CategoryResource> getLauncherCategories(
      @ApiParam @RequestParam(value = "excludeThinApps", required = false) boolean excludeThinApps,
      HttpServletRequest request) {

    // Built once and reused for every category resource and for the self link, so all links share
    // one request base.
    ApiRequest apiRequest = getApiRequest(request);

    // Because excludeThinApps is a primitive boolean with required=false, Spring binds an absent
    // parameter as false, so a bare GET includes ThinApps. Service order is kept, and an empty
    // service list yields an empty collection.
    List<CategoryResource> catalogResources =
        entitlementService
            .getInstalledApplicationsCategories(getUserContext(request),
                getTenantContext(request), excludeThinApps)
            .stream().map(category -> new CategoryResource(category, apiRequest, false))
            .collect(Collectors.toList());

    // The only link on the collection itself is the self link; per-category links come from each
    // CategoryResource.
    return new Resources<>(catalogResources, new Link[] {BaseWebResource.createSelfLink(apiRequest)});
  }

}
