/*
 * Handles GET /services/api/user/passwordpolicies. It reads the user and tenant context, runs
 * ensureWorkspaceConfigured, asks UserPasswordManagementService for the password policies and
 * wraps the answer in a PasswordPolicyResource.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.impl.UserPasswordManagementService;
import com.vmware.endusercatalog.api.web.resources.PasswordPolicyResource;
import com.vmware.endusercatalog.domain.PasswordPolicyResponse;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/user/passwordpolicies")
@Api(tags = "")
public class PasswordPolicyController extends BaseController {

  /**
   * Vendor-specific media type used in produces, so the client's Accept header must allow it, or a
   * wildcard, for Spring to route the request here. It is public so other code can name the same
   * type.
   */
  public static final String RESPONSE_MEDIA_TYPE = "application/vnd.vmware.catalog.passwordpolicy-v1+json";

  @Autowired
  private UserPasswordManagementService userPwdMgmtService;

  /**
   * @param request
   * @return PasswordPolicyResource Lists existing policies.
   */
  @RequestMapping(produces = RESPONSE_MEDIA_TYPE, method = RequestMethod.GET)
  @ApiOperation(value = "getPasswordPolicies", notes = "",
  response = PasswordPolicyResource.class)
  public PasswordPolicyResource getPasswordPolicies(final HttpServletRequest request) {
    final UserContext userContext = getUserContext(request);
    final TenantAdapters tenantAdapters = getTenantContext(request);
    // Runs after the tenant is resolved and before the policy lookup, the same order the password
    // change endpoint uses.
    ensureWorkspaceConfigured(tenantAdapters);
    final PasswordPolicyResponse resource = userPwdMgmtService.getPasswordPolicies(userContext,
        tenantAdapters);
    return new PasswordPolicyResource(resource);
  }
}
