/*
 * Serves two read-only terms-of-use endpoints for the calling user. One returns the terms
 * themselves; the other returns whether the user has accepted the latest ones. Both read the user
 * and tenant context from the request and call ensureWorkspaceConfigured on the adapters. Each
 * then asks WorkspaceService and wraps the answer together with the API request details.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.TermsOfUseAcceptanceStatusResource;
import com.vmware.endusercatalog.api.web.resources.TermsOfUseResource;
import com.vmware.endusercatalog.domain.TermsOfUseResponseWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.workspace.TermsOfUseAcceptanceStatus;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.MediaTypes;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/termsofuse")
@Api(tags = "")
public class TermsOfUseController extends BaseController {

  @Autowired private WorkspaceService workspaceService;

  @RequestMapping(
      produces = MediaTypes.HAL_JSON_VALUE,
      method = RequestMethod.GET)
  @ApiOperation(
      value = "getTermsOfUse",
      notes = "",
      response = TermsOfUseResource.class)
  public TermsOfUseResource getTermsOfUse(HttpServletRequest request) {

    UserContext userContext = getUserContext(request);
    TenantAdapters adapters = getTenantContext(request);

    // The Workspace check runs before the service call, in the same order as in
    // getTermsOfUseAcceptanceStatus, so both endpoints gate on it identically.
    ensureWorkspaceConfigured(adapters);

    TermsOfUseResponseWrapper termsOfUse = workspaceService.getTermsOfUse(userContext, adapters);
    return new TermsOfUseResource(termsOfUse, getApiRequest(request));
  }

  @RequestMapping(
      value = "/acceptanceStatus",
      produces = MediaTypes.HAL_JSON_VALUE,
      method = RequestMethod.GET)
  @ApiOperation(
      value = "getTermsOfUseAcceptanceStatus",
      notes =
          "This api returns if the user has accepted latest Terms of Use applicable "
              + "to the device or not.",
      response = TermsOfUseAcceptanceStatusResource.class)
  public TermsOfUseAcceptanceStatusResource getTermsOfUseAcceptanceStatus(
      HttpServletRequest request) {

    UserContext userContext = getUserContext(request);
    TenantAdapters adapters = getTenantContext(request);

    ensureWorkspaceConfigured(adapters);

    // Uses the same user and adapters as getTermsOfUse, but asks only for the acceptance status
    // rather than the terms' content.
    TermsOfUseAcceptanceStatus termsOfUseAcceptanceStatus =
        workspaceService.getTermsOfUseAcceptanceStatus(userContext, adapters);
    return new TermsOfUseAcceptanceStatusResource(
        termsOfUseAcceptanceStatus, getApiRequest(request));
  }
}
