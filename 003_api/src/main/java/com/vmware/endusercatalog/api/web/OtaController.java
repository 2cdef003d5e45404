/*
 * Serves GET /services/api/ota by passing the required url parameter to WorkspaceService, together
 * with the user and tenant context taken from the request, and returning the resulting OTA object
 * as the response body.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.domain.OTA;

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
@RequestMapping("/services/api/ota")
@Api(tags = "ota")
public class OtaController extends BaseController {

  /**
   * Injected by field with package-private visibility, so classes in this package can assign it
   * directly.
   */
  @Autowired
  WorkspaceService workspaceService;

  /**
   * Get the OTA payload from the workspace for the given url.
   * 
   * @param url the url of the OTA payload
   * @return the OTA domain object
   */
  @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "getOTA", notes = "",
  response = OTA.class)
  public OTA getOTA(@ApiParam @RequestParam(value = "url", required = true) String url,
    HttpServletRequest request) {
    // Both contexts are read from the request before the call, and the result is returned as is,
    // with no links added.
    return workspaceService.obtainOTAFromWorkspace(getUserContext(request), getTenantContext(request), url);
  }
}
