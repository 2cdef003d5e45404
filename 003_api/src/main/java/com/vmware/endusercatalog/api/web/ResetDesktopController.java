/*
 * Handles PUT /services/api/resetDesktop/{appId}. It resolves the user and tenant context from the
 * request, builds an AppKey from the path variable alone and asks WorkspaceService to reset that
 * desktop. The response is a ResetDesktopResource made only from the API request, so it carries
 * nothing from the reset itself.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.ResetDesktopResource;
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
@RequestMapping("/services/api/resetDesktop")
@Api(tags = "")
public class ResetDesktopController extends BaseController {

  @Autowired
  private WorkspaceService workspaceService;

  /**
   * Reset Desktop
   * 
   * @param appId
   * @param request
   * @return reset desktop resource
   */
  @RequestMapping(value = "/{appId}", produces = "application/hal+json", method = RequestMethod.PUT)
  @ApiOperation(value = "resetDesktop", notes = "")
  public ResetDesktopResource resetDesktop(
      @ApiParam @PathVariable("appId") String appId,
      HttpServletRequest request) {
    final UserContext userContext = getUserContext(request);
    final TenantAdapters tenantAdapters = getTenantContext(request);
    // The single-argument createAppKey is used, so no app name is part of the key here.
    workspaceService.resetDesktop(userContext, tenantAdapters, AppKey.createAppKey(appId));
    return new ResetDesktopResource(getApiRequest(request));
  }
}
