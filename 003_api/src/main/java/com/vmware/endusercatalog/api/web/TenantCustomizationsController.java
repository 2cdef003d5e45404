/*
 * Handles tenant customization traffic through four endpoints. A user-facing GET returns the
 * current tenant's customizations. Two messaging endpoints receive configuration-change
 * notifications, and an admin DELETE evicts one tenant's customization cache. The notification
 * handlers validate the request, read the message body with TenantCustomizationsUtil using a fixed
 * TypeReference, and pass any non-null result to TenantCustomizationsService. The class has no
 * class-level path, so each handler maps its full URL.
 */
package com.vmware.endusercatalog.api.web;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.endusercatalog.api.service.TenantCustomizationsService;
import com.vmware.endusercatalog.api.web.resources.TenantCustomizationsResource;
import com.vmware.endusercatalog.domain.DefaultConfigChangeNotifications;
import com.vmware.endusercatalog.domain.TenantConfigChangeNotifications;
import com.vmware.endusercatalog.domain.TenantConfigChangeNotificationsMessage;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.TenantCustomizationsWrapper;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.repositories.TenantConfigNotFoundException;
import com.vmware.endusercatalog.workspace.TenantCustomizationsUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "tenant")
public class TenantCustomizationsController extends BaseController {

  private static final String TENANT_ID = "tenantId";
  /**
   * Both notification endpoints accept only this messaging media type; requests with any other
   * Content-Type are not mapped to them.
   */
  private static final String MESSAGING_REQUEST_MEDIA_TYPE =
      "application/vnd.vmware.horizon.manager.messaging.message+json";

  /**
   * TypeReference is an anonymous subclass that captures the generic type. Holding one static
   * instance per target type avoids building a new one for each message.
   */
  public static final TypeReference<TenantConfigChangeNotifications>
      TENANT_CONFIG_CHANGE_NOTIFICATIONS_TYPE_REFERENCE =
          new TypeReference<TenantConfigChangeNotifications>() {};

  public static final TypeReference<DefaultConfigChangeNotifications>
      DEFAULT_CONFIG_CHANGE_NOTIFICATIONS_TYPE_REFERENCE =
          new TypeReference<DefaultConfigChangeNotifications>() {};

  @Autowired private TenantCustomizationsService tenantCustomizationsService;
  @Autowired private TenantCustomizationsUtil tenantCustomizationsUtil;
  @Autowired private CatalogRepository catalogRepository;

  @RequestMapping(
      value = "/services/api/tenantCustomizations",
      produces = MediaTypes.HAL_JSON_VALUE,
      method = RequestMethod.GET)
  @ApiOperation(
      value = "getTenantCustomizations",
      notes = "Gives the customizations for current tenant",
      response = TenantCustomizations.class)
  public TenantCustomizationsResource getTenantCustomizations(
      HttpServletRequest request,
      @ApiParam(value = "Refreshes cache")
          @RequestParam(value = "refreshCache", required = false, defaultValue = "false")
          boolean refreshCache) {
    // The user context, the tenant adapters, the refresh flag and the raw User-Agent header all go
    // to the service in one call. getHeader returns null when the client sends no User-Agent.
    TenantAdapters tenantAdapters = getTenantContext(request);
    TenantCustomizationsWrapper tenantCustomizationsWrapper =
        tenantCustomizationsService.getTenantCustomizationDetails(
            getUserContext(request),
            tenantAdapters,
            refreshCache,
            request.getHeader(HttpHeaders.USER_AGENT));
    return new TenantCustomizationsResource(tenantCustomizationsWrapper, getApiRequest(request));
  }

  @RequestMapping(
      value = "/services/config/tenantConfig/notifications",
      method = RequestMethod.POST,
      consumes = MESSAGING_REQUEST_MEDIA_TYPE)
  @ApiOperation(
      value = "handleTenantConfigurationChangeNotifications",
      notes = "Notify tenant configuration changes")
  public void handleTenantConfigurationChangeNotifications(
      HttpServletResponse response,
      HttpServletRequest request,
      @ApiParam @RequestBody
          TenantConfigChangeNotificationsMessage tenantConfigChangeNotificationsMessage) {

    // validateTenant is called without an id here, unlike the cache DELETE, because these URLs
    // carry no tenant id.
    validateTenant(request);

    // The message body is read separately from its envelope and turned into
    // TenantConfigChangeNotifications using the typed reference.
    TenantConfigChangeNotifications tenantConfigChangeNotifications =
        tenantCustomizationsUtil.readNotifications(
            tenantConfigChangeNotificationsMessage.getBody(),
            TENANT_CONFIG_CHANGE_NOTIFICATIONS_TYPE_REFERENCE);

    // A null result skips the service call but still answers 200, so a body that reads as nothing
    // is acknowledged rather than rejected.
    if (tenantConfigChangeNotifications != null) {

      tenantCustomizationsService.handleTenantConfigurationChangeNotifications(
          tenantConfigChangeNotifications);
    }
    response.setStatus(HttpStatus.OK.value());
  }

  @RequestMapping(
      value = "/services/config/tenantConfig/defaults/notifications",
      method = RequestMethod.POST,
      consumes = MESSAGING_REQUEST_MEDIA_TYPE)
  @ApiOperation(
      value = "handleOperatorDefaultConfigurationChangeNotifications",
      notes = "Notify defaults configuration changes from operator")
  public void handleOperatorDefaultsConfigurationChangeNotifications(
      HttpServletResponse response,
      HttpServletRequest request,
      @ApiParam @RequestBody
          TenantConfigChangeNotificationsMessage defaultConfigChangeNotificationsMessage) {
    validateTenant(request);

    // Follows the same flow as the tenant handler, but the body is read as
    // DefaultConfigChangeNotifications and routed to the operator-defaults handler.
    DefaultConfigChangeNotifications defaultConfigChangeNotifications =
        tenantCustomizationsUtil.readNotifications(
            defaultConfigChangeNotificationsMessage.getBody(),
            DEFAULT_CONFIG_CHANGE_NOTIFICATIONS_TYPE_REFERENCE);

    if (defaultConfigChangeNotifications != null) {

      tenantCustomizationsService.handleOperatorDefaultConfigurationChangeNotifications(
          defaultConfigChangeNotifications);
    }
    response.setStatus(HttpStatus.OK.value());
  }

  @RequestMapping(
      value = "/services/config/tenantCustomizations/{tenantId}/cache",
      method = RequestMethod.DELETE)
  @ApiOperation(
      value = "deleteTenantCustomizationsCache",
      notes = "Deletes the tenant customizations cache for given tenant",
      response = TenantCustomizations.class)
  public void deleteTenantCustomizationsCache(
      HttpServletResponse response,
      HttpServletRequest request,
      @ApiParam(value = "Tenant Id") @PathVariable(TENANT_ID) String tenantId) {
    // The caller check comes first, then the existence check, so the cache is cleared only for a
    // tenant that CatalogRepository knows. An unknown id fails with TenantConfigNotFoundException
    // instead of a silent 204.
    validateTenant(request, tenantId);
    checkTenantAvailability(tenantId);
    tenantCustomizationsService.clearTenantCustomizationsCache(tenantId);
    // A successful clear answers 204 with no body.
    response.setStatus(HttpStatus.NO_CONTENT.value());
  }

  /**
   * Throws TenantConfigNotFoundException when getTenant returns an empty Optional; the adapters it
   * finds are not otherwise used.
   */
  private void checkTenantAvailability(String tenantId) {
    Optional<TenantAdapters> tenantAdaptersOptional = this.catalogRepository.getTenant(tenantId);
    if (!tenantAdaptersOptional.isPresent()) {
      throw new TenantConfigNotFoundException(tenantId);
    }
  }
}
