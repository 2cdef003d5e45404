/*
 * Serves the tenant configuration endpoints that read, delete, provision and patch a tenant's
 * adapter settings through CatalogRepository. Each handler calls validateTenant before touching
 * the repository; the default GET reaches it by delegating to the v2 GET. The write handlers set
 * the HTTP status themselves. Provisioning also seeds default feature customizations when the
 * V2_HUB toggle is on.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.FeatureCustomization;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.FeatureCustomizations;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.repositories.TenantConfigNotFoundException;
import com.vmware.endusercatalog.repositories.TenantIdMismatchException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/config/tenants")
@Api(tags = "tenant")
public class TenantController extends BaseController {
  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(TenantController.class);
  private static final String TENANT_ID = "tenantId";
  private static final String TENANT_ID_URI = "/{" + TENANT_ID + "}";
  /**
   * These vendor media types decide which handler Spring dispatches to. POST must send the add-v2
   * type and PATCH the update-v2 type. A GET whose Accept header matches details-v2 goes to
   * getTenantDetailsV2 instead of the default GET.
   */
  public static final String TENANT_REQUEST_API_VERSION_2 =
      "application/vnd.vmware.catalog.tenants-add-v2+json";
  public static final String TENANT_REQUEST_API_PATCH_VERSION_2 =
      "application/vnd.vmware.catalog.tenants-update-v2+json";
  public static final String TENANT_RESPONSE_API_VERSION_2 =
      "application/vnd.vmware.catalog.tenants-details-v2+json";

  @Autowired private CatalogRepository catalogRepository;

  @RequestMapping(value = TENANT_ID_URI, method = RequestMethod.GET)
  @ResponseBody
  @ApiOperation(
      value = "getTenantDetailsDefault",
      notes =
          "To get tenant access details for different configured products of VMWare, When "
              + "AREA51 toggle is disabled for the tenant, this API version can be used to get "
              + "tenant details. If MDM product access credentials are configured, then the "
              + "authentication is BASIC type.",
      response = TenantAdapters.class)
  public TenantAdapters getTenantDetailsDefault(
      @ApiParam @PathVariable(TENANT_ID) String tenantId, HttpServletRequest request) {
    // Always passes refreshCache=false, so the default GET never clears the cache. A caller that
    // needs a fresh read must use the details-v2 media type with refreshCache=true.
    return getTenantDetailsV2(tenantId, false, request);
  }

  @RequestMapping(
      value = TENANT_ID_URI,
      method = RequestMethod.GET,
      produces = TENANT_RESPONSE_API_VERSION_2)
  @ResponseBody
  @ApiOperation(
      value = "getTenantDetailsV2",
      notes =
          "This API version can be used to get tenant details. If MDM product access credentials "
              + "are configured, then the authentication is CMS type.",
      response = TenantAdapters.class)
  public TenantAdapters getTenantDetailsV2(
      @ApiParam @PathVariable(TENANT_ID) String tenantId,
      @RequestParam(value = "refreshCache", required = false, defaultValue = "false")
          boolean refreshCache,
      HttpServletRequest request) {

    // The tenant check runs before the cache is cleared, so clearing happens only for a request
    // that got past it.
    validateTenant(request, tenantId);
    // With refreshCache=true, this tenant's cached adapters are dropped first, so the lookup below
    // cannot answer from the dropped entry.
    if (refreshCache) {
      catalogRepository.clearTenantAdaptersCache(tenantId);
    }
    // An empty Optional becomes TenantConfigNotFoundException rather than a null body.
    return catalogRepository
        .getTenant(tenantId)
        .orElseThrow(() -> new TenantConfigNotFoundException(tenantId));
  }

  @RequestMapping(value = TENANT_ID_URI, method = RequestMethod.DELETE)
  @ApiOperation(
      value = "deleteTenant",
      notes = "To delete  MDM API/Workspace API access details of tenant")
  public void deleteTenant(
      @ApiParam @PathVariable(TENANT_ID) String tenantId,
      @ApiParam @RequestParam(value = "type", required = false) String adapterType,
      HttpServletResponse response,
      HttpServletRequest request) {

    validateTenant(request, tenantId);

    LOGGER.debug("Delete request for tenant Id {} with adapter type {}", tenantId, adapterType);

    // When there is no type parameter, every adapter of the tenant is removed; when there is one,
    // only that adapter type is removed.
    if (adapterType == null) {
      catalogRepository.deleteAllAdapters(tenantId);
    } else {
      try {
        // The type is upper-cased with Locale.US before AdapterType.valueOf, so a lower-case value
        // matches the upper-case constant and a default locale such as Turkish cannot change the
        // letters. A value that names no constant makes valueOf throw IllegalArgumentException,
        // which this catch does not handle.
        catalogRepository.deleteTenantAdapter(
            tenantId, AdapterType.valueOf(adapterType.toUpperCase(Locale.US)));
      } catch (TenantConfigNotFoundException e) {
        LOGGER.debug("Tenant {} not found to remove {} adapter specific details.", tenantId, adapterType);
      }
    }
    // Both branches end with 204 No Content.
    response.setStatus(HttpStatus.NO_CONTENT.value());
  }

  @RequestMapping(
      method = RequestMethod.POST,
      consumes = TENANT_REQUEST_API_VERSION_2)
  @ApiOperation(
      value = "addTenantV2",
      notes = "To provision both MDM and Workspace adapters")
  public void addTenantV2(
      @ApiParam @RequestBody TenantAdapters tenantAdapters,
      HttpServletResponse response,
      HttpServletRequest request) {
    validateTenant(request);
    // The adapters are stored first, and the defaults are then keyed by the tenant id taken from
    // the request body.
    catalogRepository.addTenantAdapters(tenantAdapters);
    configureTenantDefaults(tenantAdapters.getTenantId());
    // Provisioning answers 200, not 201 or 204.
    response.setStatus(HttpStatus.OK.value());
  }

  @RequestMapping(
      value = TENANT_ID_URI,
      method = RequestMethod.PATCH,
      consumes = TENANT_REQUEST_API_PATCH_VERSION_2)
  @ApiOperation(value = "updateTenant", notes = "Update Tenant")
  public void updateTenant(
      @ApiParam @PathVariable(TENANT_ID) String tenantId,
      @ApiParam @RequestBody TenantAdapters tenantAdapters,
      HttpServletResponse response,
      HttpServletRequest request) {
    validateTenant(request, tenantId);
    // The path id and the body id must match, otherwise TenantIdMismatchException is thrown before
    // anything is written. A body with a null tenant id also fails this equals check, because the
    // path id is never null here.
    if (!tenantId.equals(tenantAdapters.getTenantId())) {
      throw new TenantIdMismatchException(tenantId, tenantAdapters.getTenantId());
    }
    catalogRepository.updateTenantAdapters(tenantAdapters);
    response.setStatus(HttpStatus.NO_CONTENT.value());
  }

  /**
   * The V2_HUB toggle is checked against the fixed key "systemToggleTenant", not against the new
   * tenant's id. togglesService and featureCustomizationsService are inherited from
   * BaseController.
   */
  private void configureTenantDefaults(String tenantId) {
    if (togglesService.isFeatureEnabled("systemToggleTenant", FeatureType.V2_HUB)) {
      featureCustomizationsService.addFeatureCustomizations(
          tenantId, getDefaultFeatureCustomizations());
    }
  }

  /**
   * Builds a single entry: HUB_BROWSER enabled, with configuration {"configurable": "false"}. The
   * value is the string that Boolean.FALSE.toString() produces, not a boolean. Both maps come from
   * Collections.singletonMap and are immutable.
   */
  private FeatureCustomizations getDefaultFeatureCustomizations() {
    FeatureCustomization featureCustomization =
        FeatureCustomization.builder()
            .enabled(true)
            .configuration(
                Collections.singletonMap(
                    "configurable",
                    Boolean.FALSE.toString()))
            .build();
    return new FeatureCustomizations.Builder()
        .featureCustomizationMap(
            Collections.singletonMap(FeatureCustomizationType.HUB_BROWSER, featureCustomization))
        .build();
  }
}
