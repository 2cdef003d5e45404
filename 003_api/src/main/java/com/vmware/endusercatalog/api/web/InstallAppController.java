/*
 * Exposes POST endpoints under /services/api/activate that install one application, install a
 * batch of applications, or accept an application's EULA. Each handler first resolves the caller's
 * user context and tenant adapters from the request through inherited BaseController helpers. It
 * then hands them to EntitlementService and wraps the service result in a web resource. The
 * single-install and EULA endpoints answer with HAL JSON. The batch endpoint uses its own vendor
 * request and response types and replies with 202 Accepted.
 */
package com.vmware.endusercatalog.api.web;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.web.resources.InstallAppResource;
import com.vmware.endusercatalog.api.web.resources.InstallAppsResource;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.InstallAppDetailsWrapper;
import com.vmware.endusercatalog.domain.InstallApplication;
import com.vmware.endusercatalog.domain.InstallManagedApps;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Install Application Controller that supports both single & multiple application install request.
 * 
 */
@RestController
@RequestMapping(value = "/services/api/activate")
@Api(tags = "app")
public class InstallAppController extends BaseController {

  /**
   * Response type shared by the single-install and EULA endpoints, so both return the same
   * InstallAppResource shape.
   */
  private static final String INSTALL_APP_MEDIA_TYPE = "application/hal+json";

  /**
   * The batch endpoint declares this as its only consumed type, so a POST to the base path with
   * another Content-Type does not match that mapping.
   */
  private static final String INSTALL_APPS_REQUEST_MEDIA_TYPE = "application/vnd.vmware.catalog.apps-install-v1+json";
  /**
   * Produced type of the batch endpoint; a client's Accept header must allow it for the mapping to
   * be chosen.
   */
  private static final String INSTALL_APPS_RESPONSE_MEDIA_TYPE = "application/vnd.vmware.catalog.apps-install-confirmation-v1+json";

  @Autowired
  private EntitlementService entitlementService;

  /**
   * Install a single application.
   */
  @RequestMapping(value = "/{appId}", method = RequestMethod.POST, produces = INSTALL_APP_MEDIA_TYPE)
  @ApiOperation(value = "installApplication", notes = "Install single application", response = InstallAppResource.class)
  public InstallAppResource installApplication(@ApiParam @PathVariable("appId") String appId,
      @ApiParam @RequestBody(required = false) InstallApplication installApplication,
      HttpServletRequest request) {
    // Both contexts come from the request rather than from the body, so the install is always done
    // for the calling user and tenant.
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);
    // The body is optional, so the device id stays null when the POST carries no body and is
    // passed on as null.
    String thinappDeviceId = null;
    if (installApplication != null) {
      thinappDeviceId = installApplication.getThinappDeviceId();
    }

    // The raw path segment becomes an AppKey through createAppKey before it reaches the service,
    // and the service's result is wrapped for the response.
    return new InstallAppResource(entitlementService.installApplication(userContext, tenantAdapters,
        AppKey.createAppKey(appId), thinappDeviceId));
  }

  /**
   * Install given list of applications.
   * The postDirectEnrollmentAction flag is passed on to the entitlement service.
   */
  @RequestMapping(method = RequestMethod.POST, consumes = INSTALL_APPS_REQUEST_MEDIA_TYPE, produces = INSTALL_APPS_RESPONSE_MEDIA_TYPE)
  @ApiOperation(value = "installApplications", notes = "Install multiple applications", response = ResponseEntity.class)
  public ResponseEntity<InstallAppsResource> installApplications(HttpServletRequest request,
      @ApiParam @RequestBody InstallManagedApps installManagedApps,
      @ApiParam @RequestParam(value = "postDirectEnrollmentAction", required = true) boolean postDirectEnrollmentAction) {
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);
    // Each check throws a NullPointerException carrying its message before the service is called.
    // A missing body or context therefore fails here rather than inside the service.
    Preconditions.checkNotNull(userContext, "User Context is null!");
    Preconditions.checkNotNull(tenantAdapters, "Tenant adapters is null!");
    Preconditions.checkNotNull(installManagedApps, "InstallManagedApps is null!");
    // Only the app keys from the body are passed on, together with the required
    // postDirectEnrollmentAction flag, and one details wrapper per result comes back.
    List<InstallAppDetailsWrapper> appDetailsList = entitlementService.installApplications(userContext,
        tenantAdapters, installManagedApps.getAppKeys(), postDirectEnrollmentAction);
    // The resource is built with the ApiRequest for link building, and the 202 status tells the
    // client the batch request was accepted.
    return new ResponseEntity<>(new InstallAppsResource(getApiRequest(request), appDetailsList),
        HttpStatus.ACCEPTED);
  }

  /**
   * Accept the EULA of the given application.
   */
  @RequestMapping(value = "/{appId}/acceptEula/{eulaContentId}", method = RequestMethod.POST, produces = INSTALL_APP_MEDIA_TYPE)
  @ApiOperation(value = "acceptEula", notes = "Accept EULA API", response = InstallAppResource.class)
  public InstallAppResource acceptEula(@ApiParam @PathVariable("appId") String appId,
      @ApiParam @PathVariable("eulaContentId") String eulaContentId, HttpServletRequest request) {

    // Same context resolution as the install endpoints, so the EULA is accepted on behalf of the
    // calling user within its tenant.
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);

    // The eulaContentId path segment is passed through unchanged, while appId is converted to an
    // AppKey as in the single install.
    return new InstallAppResource(entitlementService.acceptEula(userContext, tenantAdapters,
        AppKey.createAppKey(appId), eulaContentId));
  }
}
