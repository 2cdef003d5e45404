package com.vmware.endusercatalog.auth.interceptor;

import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.UserAgentResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * This interceptor replaces the tenant adapters in the request with MDM only tenant adapters when
 * a hub app request is authenticated through the MDM adapter and the tenant has both the MDM and
 * workspace adapters configured.
 */
public class AuthTypeBasedTenantAdaptersInterceptor extends HandlerInterceptorAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER =
      LoggerFactory.getLogger(AuthTypeBasedTenantAdaptersInterceptor.class);

  private final TogglesService togglesService;

  /**
   * Initializes {@code AuthTypeBasedTenantAdaptersInterceptor}.
   *
   * @param togglesService Toggles service for toggles evaluation.
   */
  public AuthTypeBasedTenantAdaptersInterceptor(TogglesService togglesService) {
    this.togglesService = togglesService;
  }

  /**
   * Sets MDM only tenant adapters into the request for hub app requests authenticated through MDM.
   *
   * @param request the request for handling.
   * @return always true.
   */
  @Override
  public boolean preHandle(
      HttpServletRequest request, HttpServletResponse response, Object handler) {

    // This attribute must already be set, because it is dereferenced below without a null check.
    TenantAdapters tenantAdapters = (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");
    // Reads the attribute set by AuthAdapterTypePopulationInterceptor. If that was never set, this
    // is null and no replacement happens.
    AdapterType authType = getAuthType(request);

    // All three conditions must hold: a hub app with the toggle on, both MDM and workspace
    // configured, and MDM as the resolved auth type. Otherwise the tenant adapters are left
    // untouched.
    if (replaceTenantAdapters(request, tenantAdapters, authType)) {
      TenantAdapters mdmOnlyAdapters = TenantAdapters.convertToMdmOnlyTenantAdapters(tenantAdapters);
      LOGGER.info(
          "Setting tenant adapters suitable for auth type {} for tenant {}.",
          AdapterType.MDM,
          tenantAdapters.getTenantId());

      // Replaces the attribute for the rest of the request, so later readers see only the MDM
      // adapters.
      request.setAttribute("USER_TENANT_CONTEXT", mdmOnlyAdapters);
    }
    return true;
  }

  private boolean replaceTenantAdapters(
      HttpServletRequest request, TenantAdapters tenantAdapters, AdapterType authType) {
    // Short-circuit order means the toggle service is consulted for every hub app request, but
    // never for other requests.
    return isHubApp(request, tenantAdapters)
        && bothAdaptersConfigured(tenantAdapters)
        && isMdmAuthAdapterType(authType);
  }

  private boolean isMdmAuthAdapterType(AdapterType authType) {
    return AdapterType.MDM == authType;
  }

  private boolean bothAdaptersConfigured(TenantAdapters tenantAdapters) {
    return tenantAdapters.isMdmConfigured() && tenantAdapters.isWorkspaceConfigured();
  }

  private boolean isHubApp(HttpServletRequest request, TenantAdapters tenantAdapters) {
    return UserAgentResolver.isHubApp(request) && isHubAppSupported(tenantAdapters.getTenantId());
  }

  private boolean isHubAppSupported(String tenantId) {
    return togglesService.isFeatureEnabled(tenantId, FeatureType.HUB_UI);
  }

  private AdapterType getAuthType(HttpServletRequest request) {
    return (AdapterType) request.getAttribute("AUTH_ADAPTER_TYPE");
  }
}
