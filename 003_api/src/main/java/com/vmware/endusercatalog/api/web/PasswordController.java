/*
 * Handles PUT /services/api/user/password. It reads the user and tenant context from the request,
 * runs ensureWorkspaceConfigured on the tenant, passes the JSON request body to
 * UserPasswordManagementService, and maps the outcome to an HTTP status. The status set here is
 * only ever 204 or 400, and the returned PasswordChangeResource wraps the service result plus the
 * API request.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.impl.UserPasswordManagementService;
import com.vmware.endusercatalog.api.web.resources.PasswordChangeResource;
import com.vmware.endusercatalog.domain.PasswordChangeRequestDetails;
import com.vmware.endusercatalog.domain.PasswordChangeResponseWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/user/password")
@Api(tags = "")
public class PasswordController extends BaseController {

  @Autowired
  private UserPasswordManagementService userPwdMgmtService;

  /**
   * @param passwordChangeRequestDetails
   * @param request
   * @param response
   * @return PasswordChangeResource Trigger change password.
   */
  @RequestMapping(produces = "application/hal+json", consumes = "application/json",
      method = RequestMethod.PUT)
  @ApiOperation(value = "changePassword", notes = "Change Password API",
      response = PasswordChangeResource.class)
  public PasswordChangeResource changePassword(
      @ApiParam @RequestBody PasswordChangeRequestDetails passwordChangeRequestDetails,
      HttpServletRequest request, HttpServletResponse response) {
    final UserContext userContext = getUserContext(request);
    final TenantAdapters tenantAdapters = getTenantContext(request);
    // The workspace check comes after the tenant is resolved and before the password service is
    // called, so the service runs only once this check has returned.
    ensureWorkspaceConfigured(tenantAdapters);
    PasswordChangeResponseWrapper passwordChangeResponse =
        userPwdMgmtService.changePassword(userContext, tenantAdapters, passwordChangeRequestDetails);
    // Any 2xx status from the service becomes 204 No Content. Every other status, for example a
    // 500 or 401 from the service, is reported to the client as 400 Bad Request.
    if (passwordChangeResponse.getStatus().is2xxSuccessful()) {
      response.setStatus(HttpStatus.NO_CONTENT.value());
    } else {
      response.setStatus(HttpStatus.BAD_REQUEST.value());
    }
    // The resource is built from the same wrapper in both branches, so the body reflects the
    // service response whichever status was set.
    return new PasswordChangeResource(passwordChangeResponse, getApiRequest(request));
  }

}
