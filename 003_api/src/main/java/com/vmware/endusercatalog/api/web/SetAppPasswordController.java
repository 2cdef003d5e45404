/*
 * Sets a password for one app on behalf of the calling user through a PUT endpoint. It reads the
 * user and tenant context from the request, turns the path id into an AppKey, and hands all four
 * values to WorkspaceService. The response is then built from the request details alone.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.SetAppPasswordResource;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.MediaTypes;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/setAppPassword")
@Api(tags = "")
public class SetAppPasswordController extends BaseController {

  /**
   * Injected by Spring. It does the actual password update, so this controller holds no app or
   * credential logic of its own.
   */
  @Autowired private WorkspaceService workspaceService;

  @RequestMapping(value = "/{appId}", produces = MediaTypes.HAL_JSON_VALUE, method = RequestMethod.PUT)
  @ApiOperation(
      value = "setAppPassword",
      notes = "setAppPasswords",
      response = SetAppPasswordResource.class)
  public SetAppPasswordResource setAppPassword(
      @ApiParam @PathVariable("appId") String appId,
      @ApiParam @RequestParam("password") String password,
      HttpServletRequest request) {

    // The user context and the tenant adapters both come from the same request and are passed
    // together, so the service sees both the caller and that tenant's configured adapters.
    UserContext userContext = getUserContext(request);
    TenantAdapters adapters = getTenantContext(request);

    AppKey appKey = AppKey.createAppKey(appId);
    // The password arrives as a request parameter and is passed on exactly as received; this
    // method does not check or trim it.
    workspaceService.setAppPassword(userContext, adapters, appKey, password);

    // Any value returned by setAppPassword is not used; the resource carries only the API request
    // details.
    return new SetAppPasswordResource(getApiRequest(request));
  }
}
