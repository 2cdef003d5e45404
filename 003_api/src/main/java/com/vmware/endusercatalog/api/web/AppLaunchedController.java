/*
 * Records that a user launched an app. A POST with the app id sets that app's display status to
 * LAUNCHED through the entitlement service and answers with an AppDisplayStatusResource built from
 * the request.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.web.resources.AppDisplayStatusResource;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/appLaunched")
@Api(tags = "app")
public class AppLaunchedController extends BaseController {

  @Autowired private EntitlementService entitlementService;

  @RequestMapping(
    value = "/{appId}",
    produces = "application/hal+json",
    method = RequestMethod.POST
  )
  @ApiOperation(
    value = "markAppLaunched",
    notes = "",
    response = AppDisplayStatusResource.class
  )
  public AppDisplayStatusResource markAppLaunched(
      @ApiParam @PathVariable("appId") String appId, HttpServletRequest request) {
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);

    // Each call writes LAUNCHED without checking the current status, so a second POST for the same
    // app repeats the same call.
    entitlementService.markAppDisplayStatus(
        userContext,
        tenantAdapters,
        AppKey.createAppKey(appId),
        AppDisplayStatus.LAUNCHED);

    // The response carries no status value; it is built from the request alone.
    return new AppDisplayStatusResource(getApiRequest(request));
  }
}
