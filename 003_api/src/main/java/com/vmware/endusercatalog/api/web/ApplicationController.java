/*
 * Serves the API root and a download-link lookup. getApi gathers the tenant's notification-service
 * URL, its feature toggles and the dev-mode flag into an ApiResource. getAppDownloadLink fetches a
 * link from the ESR service, but only for a tenant whose MDM adapter attributes exist and report
 * macOS promo-banner support. In every other case it throws EsrDownloadUriNotFoundException.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EsrService;
import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.api.web.resources.ApiResource;
import com.vmware.endusercatalog.api.web.resources.DownloadResource;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApplicationController extends BaseController {

  /**
   * Read from the euc.dev.mode property, defaulting to false when the property is absent, and
   * passed into the root resource.
   */
  @Value("${euc.dev.mode:false}")
  private boolean devMode;

  @Autowired private EsrService esrService;

  @Autowired private InAppNotificationService inAppNotificationService;

  /**
   * Root of the API; togglesService is inherited, and the toggles are looked up by the tenant id.
   */
  @RequestMapping(value = "/services/api", method = RequestMethod.GET, produces = "application/hal+json")
  @ApiOperation(value = "getApi", notes = "", response = ApiResource.class)
  public ApiResource getApi(HttpServletRequest request) {
    TenantAdapters tenantAdapters = getTenantContext(request);
    String notificationServiceURL = inAppNotificationService.getNotificationServiceURL(tenantAdapters);
    return new ApiResource(getApiRequest(request), tenantAdapters, togglesService.getToggles(tenantAdapters.getTenantId()), devMode, notificationServiceURL);
  }

  @RequestMapping(value = "/services/api/apps/downloads", method = RequestMethod.GET, produces = "application/hal+json")
  @ApiOperation(value = "getAppDownloadLink", notes = "", response = DownloadResource.class)
  public DownloadResource getAppDownloadLink(HttpServletRequest request,
                                             @ApiParam @RequestParam("appId") String appId,
                                             @ApiParam @RequestParam("deviceType") DevicePlatformType deviceType,
                                             @ApiParam @RequestParam("deviceOem") String deviceOem,
                                             @ApiParam @RequestParam("osVersion") String osVersion,
                                             @ApiParam @RequestParam(value = "appVersion", required = false) Optional<String> appVersion) {
    TenantAdapters tenantAdapters = getTenantContext(request);
    // A tenant with no MDM attributes fails here with the same exception as a tenant without
    // promo-banner support, so a client sees one not-found outcome for both cases.
    MdmAdapterAttributes mdmAdapterAttributes = tenantAdapters
        .getAdapterAttributes(AdapterType.MDM, false)
        .map(MdmAdapterAttributes.class::cast)
        .orElseThrow(() -> new EsrDownloadUriNotFoundException(appId, appVersion, deviceType, deviceOem, osVersion));
    if (mdmAdapterAttributes.isMacOsPromoBannerSupported()) {
      // The user context and the API request are read only on this branch, after the tenant check
      // passes.
      UserContext userContext = getUserContext(request);
      ApiRequest apiRequest = getApiRequest(request);
      return new DownloadResource(apiRequest,
                                  esrService.getAppDownloadLink(userContext, appId, deviceType, deviceOem, osVersion, appVersion));
    } else {
      throw new EsrDownloadUriNotFoundException(appId, appVersion, deviceType, deviceOem, osVersion);
    }
  }
}
