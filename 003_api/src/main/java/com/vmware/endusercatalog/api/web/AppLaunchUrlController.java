/*
 * Exposes two PUT endpoints that return launch URLs for an app, and both take the user's password
 * from an AppLaunchUrlRequestDetails body sent as HAL JSON. The first asks the workspace service
 * for View launch URLs via SAML and wraps the returned map in an AppLaunchUrlResource. The second
 * hands the request to the service's virtual-app launch call and returns that call's
 * ResponseEntity unchanged.
 */
package com.vmware.endusercatalog.api.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.AppLaunchUrlResource;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppLaunchUrlRequestDetails;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "app")
public class AppLaunchUrlController extends BaseController {

  /**
   * Used for both produces and consumes on each endpoint, so a client must send this content type
   * as well as accept it.
   */
  private static final String HAL_JSON_MEDIA_TYPE = "application/hal+json";

  @Autowired private WorkspaceService workspaceService;

  /**
   * A PUT whose body carries the user's password; the app id from the path is turned into an
   * AppKey before the service call.
   */
  @RequestMapping(
    value = "/services/api/appLaunchUrl/{appId}",
    produces = HAL_JSON_MEDIA_TYPE,
    consumes = HAL_JSON_MEDIA_TYPE,
    method = RequestMethod.PUT
  )
  @ApiOperation(
    value = "getLaunchUrls",
    notes = "",
    response = AppLaunchUrlResource.class
  )
  public AppLaunchUrlResource getLaunchUrls(
      @ApiParam @PathVariable("appId") String appId,
      @ApiParam @RequestBody AppLaunchUrlRequestDetails reqDetails,
      HttpServletRequest request) {

    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);

    Map<String, String> launchUrls =
        workspaceService.getViewLaunchUrlWithSAML(
            userContext,
            tenantAdapters,
            AppKey.createAppKey(appId),
            reqDetails.getUserPassword());

    return new AppLaunchUrlResource(launchUrls);
  }

  /**
   * Unlike the first endpoint, this one rejects a null body with IllegalArgumentException through
   * the precondition. The response status and body are whatever the service's ResponseEntity
   * holds.
   */
  @RequestMapping(
    value = "/services/api/launchurls/{appId}",
    produces = HAL_JSON_MEDIA_TYPE,
    consumes = HAL_JSON_MEDIA_TYPE,
    method = RequestMethod.PUT
  )
  @ApiOperation(
    value = "getLaunchUrlsV2",
    notes = "",
    response = ResponseEntity.class
  )
  public ResponseEntity<JsonNode> getLaunchUrlsV2(
      @ApiParam @PathVariable("appId") String appId,
      @ApiParam @RequestBody AppLaunchUrlRequestDetails reqDetails,
      HttpServletRequest request) {

    Preconditions.checkArgument(
        reqDetails != null, "AppLaunchUrlRequestDetails is null.");

    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);

    return workspaceService.getLaunchUrlForVirtualApp(
        userContext,
        tenantAdapters,
        AppKey.createAppKey(appId),
        reqDetails.getUserPassword());
  }
}
