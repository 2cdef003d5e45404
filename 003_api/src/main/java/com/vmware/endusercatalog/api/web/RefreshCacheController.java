/*
 * Handles GET /services/api/refresh. It clears the caller's cached entitlements and, unless
 * clearCacheOnly is set, fetches all entitlements again with an empty SearchFilter. In both cases
 * the response is a RefreshCacheResource built from the API request, and the fetched entitlements
 * are not returned.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.service.EntitlementsCacheService;
import com.vmware.endusercatalog.api.web.resources.RefreshCacheResource;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/refresh")
@Api(tags = "")
public class RefreshCacheController extends BaseController {

  @Autowired
  private EntitlementsCacheService entitlementsCacheService;

  @Autowired
  private EntitlementService entitlementService;

  /**
   * Refresh Cache
   *
   * @param clearCacheOnly  when true, the cached entitlements are only cleared; otherwise they are
   *                        cleared and then fetched again
   * @param request
   * @return refresh cache resource
   */
  @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "refreshCache", notes = "Refresh Cache",
      response = RefreshCacheResource.class)
  public RefreshCacheResource refreshCache(@ApiParam
  @RequestParam(value = "clearCacheOnly", required = false) boolean clearCacheOnly,
      HttpServletRequest request) {
    final UserContext userContext = getUserContext(request);
    // The parameter is a primitive boolean with required set to false, so an absent value is bound
    // as false and the full refresh path runs.
    if (clearCacheOnly) {
      entitlementsCacheService.removeCachedEntitlements(userContext);
    } else {
      // Tenant context is needed only for the fetch, so it is resolved only on this path.
      final TenantAdapters tenantAdapters = getTenantContext(request);
      entitlementsCacheService.removeCachedEntitlements(userContext);
      // Clearing happens first, so this unfiltered fetch runs against an emptied cache. Its return
      // value is discarded.
      entitlementService.getEntitlements(userContext, tenantAdapters, new SearchFilter.Builder()
          .build());
    }
    return new RefreshCacheResource(getApiRequest(request));
  }
}
