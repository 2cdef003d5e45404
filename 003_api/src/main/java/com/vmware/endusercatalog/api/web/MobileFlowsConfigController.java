/*
 * Lets console callers put, get and delete a tenant's mobile flows configuration under
 * /services/console/api/mobileflows/config. Every handler follows the same order: resolve the
 * tenant adapters, check the HUB_MOBILE_FLOWS_INTEGRATION toggle for that tenant id, then call
 * MobileFlowsConfigService. If the toggle is off, a FeatureToggleOperationNotSupportedException is
 * thrown before the service is touched. PUT and DELETE reply 204 with no body, while GET wraps the
 * configuration in a resource with request links.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.web.resources.MobileFlowsConfigResource;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.mobileflows.domain.MobileFlowsConfig;
import com.vmware.endusercatalog.mobileflows.service.MobileFlowsConfigService;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.FeatureToggleOperationNotSupportedException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/console/api/mobileflows/config")
@Api(tags = "MobileFlowsConfiguration")
public class MobileFlowsConfigController extends BaseController {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(MobileFlowsConfigController.class);

  /**
   * Holds all configuration persistence; the controller itself keeps no state between requests.
   */
  @Autowired
  private MobileFlowsConfigService mobileFlowsConfigService;

  /**
   * This API can be used to update mobile flows configuration for a tenant
   */
  @RequestMapping(consumes = "application/vnd.vmware.hubservices.mobileflows.config+json", method = RequestMethod.PUT)
  @ApiOperation(value = "updateMobileFlowsConfig", notes = "This API can be used to update mobile flows configuration for a tenant.")
  public void updateMobileFlowsConfig(@ApiParam(value = "Mobile flows configuration applicable for tenant") @RequestBody MobileFlowsConfig mobileFlowsConfig,
      HttpServletRequest request, HttpServletResponse response) {

    // Resolved first because the toggle check below needs this tenant's id.
    TenantAdapters tenantAdapters = getTenantContext(request);

    // Runs before the update, so a tenant without the feature cannot store a configuration.
    validatePrerequisites(tenantAdapters.getTenantId());

    mobileFlowsConfigService.updateMobileFlowsConfig(tenantAdapters, mobileFlowsConfig);
    // Set only after the service returns, so a failing update never reports 204.
    response.setStatus(HttpStatus.NO_CONTENT.value());
  }

  /**
   * This API can be used to get mobile flows configuration for a tenant
   */
  @RequestMapping(method = RequestMethod.GET, produces = "application/vnd.vmware.hubservices.mobileflows.config+json")
  @ResponseBody
  @ApiOperation(value = "getMobileFlowsConfig", notes = "This API can be used to get mobile flows configuration for a tenant.")
  public MobileFlowsConfigResource getMobileFlowsConfig(HttpServletRequest request) {

    TenantAdapters tenantAdapters = getTenantContext(request);

    // Reads are gated too, so a disabled tenant gets the exception instead of its stored
    // configuration.
    validatePrerequisites(tenantAdapters.getTenantId());

    MobileFlowsConfig mobileFlowsConfig = mobileFlowsConfigService.getMobileFlowsConfig(tenantAdapters);
    // The ApiRequest is passed along so the resource can build links relative to this request.
    return new MobileFlowsConfigResource(mobileFlowsConfig, getApiRequest(request));
  }

  /**
   * This API can be used to delete mobile flows configuration for a tenant
   */
  @RequestMapping(method = RequestMethod.DELETE)
  @ApiOperation(value = "deleteMobileFlowsConfig", notes = "This API can be used to delete mobile flows configuration for a tenant.")
  public void deleteMobileFlowsConfig(HttpServletRequest request,
      HttpServletResponse response) {

    TenantAdapters tenantAdapters = getTenantContext(request);

    // Deletion is gated like the other operations, so a configuration stored earlier cannot be
    // removed while the toggle is off.
    validatePrerequisites(tenantAdapters.getTenantId());

    mobileFlowsConfigService.deleteMobileFlowsConfig(tenantAdapters);
    response.setStatus(HttpStatus.NO_CONTENT.value());
  }

  /**
   * Shared guard for all three handlers; togglesService is inherited, since this class does not
   * declare it.
   */
  private void validatePrerequisites(String tenantId) {
    if (!togglesService.isFeatureEnabled(tenantId, FeatureType.HUB_MOBILE_FLOWS_INTEGRATION)) {
      // Throwing here aborts the handler, so no service call or status change happens afterwards.
      throw new FeatureToggleOperationNotSupportedException();
    }
  }
}
