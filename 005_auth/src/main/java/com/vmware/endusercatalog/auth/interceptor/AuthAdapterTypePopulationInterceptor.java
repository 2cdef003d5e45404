/*
 * For hub app requests from tenants whose HUB_UI toggle is on, it picks the authentication adapter
 * that applies. It stores that adapter as the AUTH_ADAPTER_TYPE request attribute and on any auth
 * or user context already held in the request. The choice follows a fixed priority: MDM-only
 * tenants or the auth tokens endpoint force MDM, and workspace-only tenants force WORKSPACE. After
 * that come an auth context with an idp parameter or a token probe, then an adapter already set in
 * the user context, and finally a token probe. The token probe tries each registered
 * authentication service against the HZN cookie and takes the first one that accepts it.
 */
package com.vmware.endusercatalog.auth.interceptor;

import com.vmware.endusercatalog.auth.AuthAdapterTypeNotFoundException;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.token.AuthTokenValidationParams;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * This interceptor will iterate through auth services and determine the eligible auth adapter type
 * for the incoming request. If eligible, the same will be populated to request attribute and will
 * be used in later parts of flow.
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public class AuthAdapterTypePopulationInterceptor extends HandlerInterceptorAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER =
      LoggerFactory.getLogger(AuthAdapterTypePopulationInterceptor.class);

  /**
   * Flag passed to getAdapterAttributes when loading the MDM attributes for token validation.
   */
  private static final boolean REQUIRED = true;
  /**
   * Null marker returned whenever no adapter can be determined; populateAuthAdapter ignores it,
   * while verifyAuthAdapterType turns it into an exception.
   */
  private static final AdapterType AUTH_ADAPTER_NOT_FOUND = null;

  /**
   * Iteration order of this map's key set decides which adapter wins when a token is valid for
   * more than one service.
   */
  private final Map<AdapterType, AuthenticationService> authServices;
  private final TogglesService togglesService;

  /**
   * Initializes {@code AuthAdapterTypePopulationInterceptor}.
   *
   * @param authServices Authentication service map to validate the token.
   * @param togglesService Toggles service for toggles evaluation.
   */
  public AuthAdapterTypePopulationInterceptor(
      Map<AdapterType, AuthenticationService> authServices, TogglesService togglesService) {
    this.authServices = authServices;
    this.togglesService = togglesService;
  }

  @Override
  public boolean preHandle(
      HttpServletRequest request, HttpServletResponse response, Object handler) {
    // Non-hub requests, and hub requests from tenants without the HUB_UI feature, pass through
    // with no attribute written.
    if (isHubApp(request)) {
      AdapterType authAdapter = getAuthAdapter(request);
      populateAuthAdapter(request, authAdapter);
    }
    // Always continues the chain; an unresolved adapter only leaves attributes unset, except on
    // the auth-context path, where verifyAuthAdapterType throws.
    return true;
  }

  private AdapterType getAuthAdapter(HttpServletRequest request) {
    // Order matters: tenant mode wins over anything in the request. For example, a request ending
    // in /services/api/authTokens gets MDM even for a tenant with both adapters, because
    // isMdmOnlyMode also checks the URI.
    if (isMdmOnlyMode(request)) {
      return AdapterType.MDM;
    } else if (isWorkspaceOnlyMode(request)) {
      return AdapterType.WORKSPACE;
    } else if (isAuthContextPresent(request)) {
      return findAuthAdapterFromAuthContext(request);
    } else if (isAuthAdapterSetInUserContext(request)) {
      return getAuthAdapterSetInUserContext(request);
    } else {
      return findAuthAdapterFromAuthToken(request);
    }
  }

  /**
   * With an auth context present, an explicit idp parameter takes precedence over probing the
   * token; either way, a null result raises AuthAdapterTypeNotFoundException.
   */
  private AdapterType findAuthAdapterFromAuthContext(HttpServletRequest request) {
    AuthContext authContext = getAuthContext(request);
    String identityProvider = request.getParameter("idp");
    AdapterType authAdapter;

    if (StringUtils.hasText(identityProvider)) {
      authAdapter = getAuthAdapterFromIDP(authContext, identityProvider);
    } else {
      authAdapter = findAuthAdapterFromAuthToken(request);
    }

    verifyAuthAdapterType(authAdapter, authContext);
    return authAdapter;
  }

  private AdapterType getAuthAdapterSetInUserContext(HttpServletRequest request) {
    UserContext userContext = getUserContext(request);
    AdapterType authAdapter = userContext.getAuthAdapter();

    LOGGER.info(
        "Auth adapter type {} is found applicable for request with device id {} and "
            + "device type {} of tenant {}.",
        authAdapter,
        userContext.getDeviceUdid(),
        userContext.getDeviceType(),
        userContext.getTenantCode());

    return authAdapter;
  }

  private AdapterType getAuthAdapterFromIDP(AuthContext authContext, String identityProvider) {
    try {
      // Matches enum names case-insensitively using Locale.US, so idp=mdm becomes MDM regardless
      // of the server's default locale; an unknown name is logged and yields null.
      return AdapterType.valueOf(identityProvider.toUpperCase(Locale.US));
    } catch (IllegalArgumentException e) {
      LOGGER.error(
          "Unsupported identity provider {} found for the request with device id {} and device "
              + "type {} of tenant {}.",
          identityProvider,
          authContext.getDeviceId(),
          authContext.getDeviceType(),
          authContext.getTenantCode(),
          e);
    }

    return AUTH_ADAPTER_NOT_FOUND;
  }

  private AdapterType findAuthAdapterFromAuthToken(HttpServletRequest request) {
    TenantAdapters tenantAdapters = getTenantAdapters(request);
    // A missing cookie and a cookie with a blank value are both treated as no token.
    Optional<Cookie> authCookie = WebUtils.getCookie(request, "HZN");

    if (authCookie.isPresent() && StringUtils.hasText(authCookie.get().getValue())) {
      return findAuthAdapterFromAuthToken(
          authCookie.get().getValue(), tenantAdapters, WebUtils.getBaseUrl(request));
    } else {
      LOGGER.warn(
          "Authorization token not found in the request for tenant {}. Cannot find auth "
              + "adapter applicable for the request.",
          tenantAdapters.getTenantId());
    }

    return AUTH_ADAPTER_NOT_FOUND;
  }

  private AdapterType findAuthAdapterFromAuthToken(
      String authToken, TenantAdapters tenantAdapters, String requestBaseUrl) {
    // Returns the first adapter whose service accepts the token, or null when none does.
    for (AdapterType authAdapter : authServices.keySet()) {
      if (isValidToken(authToken, tenantAdapters, authAdapter, requestBaseUrl)) {
        LOGGER.info(
            "{} auth adapter is found applicable for the request of tenant {}.",
            authAdapter,
            tenantAdapters.getTenantId());
        return authAdapter;
      }
    }

    LOGGER.info(
        "No auth adapter is found applicable for the request of tenant {}.",
        tenantAdapters.getTenantId());
    return AUTH_ADAPTER_NOT_FOUND;
  }

  @SuppressWarnings("PMD.AvoidCatchingGenericException")
  private boolean isValidToken(
      String authToken,
      TenantAdapters tenantAdapters,
      AdapterType authAdapter,
      String requestBaseUrl) {
    boolean isValidToken = false;

    // Any exception from parameter preparation or validation is logged and counted as an invalid
    // token, so one failing service does not stop the loop from trying the rest.
    try {
      AuthenticationService authService = authServices.get(authAdapter);
      AuthTokenValidationParams params =
          prepareTokenValidationParams(authToken, tenantAdapters, authAdapter, requestBaseUrl);

      isValidToken = authService.isValidToken(params);
    } catch (Exception e) {
      LOGGER.warn(
          "Authorization Token received in the request is not a valid for auth adapter type {} "
              + "configured for tenant {}.",
          authAdapter,
          tenantAdapters.getTenantId(),
          e);
    }

    return isValidToken;
  }

  private AuthTokenValidationParams prepareTokenValidationParams(
      String authToken, TenantAdapters tenantAdapters, AdapterType authAdapter,
      String requestBaseUrl) {

    AuthTokenValidationParams params = new AuthTokenValidationParams();
    params.setToken(authToken);

    // Only MDM validation receives the tenant's MDM public key and the request base URL; other
    // adapters get just the token.
    if (AdapterType.MDM == authAdapter) {
      MdmAdapterAttributes mdmAttrs =
          (MdmAdapterAttributes)
              tenantAdapters.getAdapterAttributes(AdapterType.MDM, REQUIRED).get();
      params.setPublicKey(mdmAttrs.getPublicKey());
      params.setRequestBaseUrl(requestBaseUrl);
    }

    return params;
  }

  private void populateAuthAdapter(HttpServletRequest request, AdapterType authAdapter) {

    // A null adapter leaves the request, the auth context and the user context unchanged.
    if (Objects.isNull(authAdapter)) {
      return;
    }

    // Writes the same adapter to the request attribute and to both contexts when they exist, so
    // later readers of any of them see one consistent choice.
    request.setAttribute("AUTH_ADAPTER_TYPE", authAdapter);
    if (isAuthContextPresent(request)) {
      getAuthContext(request).setAuthAdapter(authAdapter);
    }

    if (isUserContextPresent(request)) {
      getUserContext(request).setAuthAdapter(authAdapter);
    }
  }

  private boolean isHubApp(HttpServletRequest request) {
    TenantAdapters tenantAdapters = getTenantAdapters(request);
    // Both the user-agent check and the per-tenant HUB_UI toggle must pass.
    return UserAgentResolver.isHubApp(request) && isHubAppSupported(tenantAdapters.getTenantId());
  }

  private boolean isHubAppSupported(String tenantId) {
    return togglesService.isFeatureEnabled(tenantId, FeatureType.HUB_UI);
  }

  private void verifyAuthAdapterType(AdapterType authAdapter, AuthContext authContext) {
    if (Objects.isNull(authAdapter)) {
      LOGGER.error(
          "Could not find auth adapter applicable for device id {} and device type {} of tenant {}.",
          authContext.getDeviceId(),
          authContext.getDeviceType(),
          authContext.getTenantCode());

      throw new AuthAdapterTypeNotFoundException(
          authContext.getDeviceId(), authContext.getDeviceType(), authContext.getTenantCode());
    }

    LOGGER.info(
        "Auth adapter type {} will be applied to request with device id {} and device type {} "
            + "of tenant {}.",
        authAdapter,
        authContext.getDeviceId(),
        authContext.getDeviceType(),
        authContext.getTenantCode());
  }

  private boolean isWorkspaceOnlyMode(HttpServletRequest request) {
    return getTenantAdapters(request).isWorkspaceOnlyMode();
  }

  private boolean isMdmOnlyMode(HttpServletRequest request) {
    TenantAdapters tenantAdapters = getTenantAdapters(request);
    return tenantAdapters.isMdmOnlyMode() || isGBAuthTokensRequest(request);
  }

  private boolean isGBAuthTokensRequest(HttpServletRequest request) {
    String requestUri = request.getRequestURI();
    // Suffix match, so any path prefix before /services/api/authTokens also counts; getRequestURI
    // excludes the query string.
    return StringUtils.hasText(requestUri) && requestUri.endsWith("/services/api/authTokens");
  }

  private boolean isAuthAdapterSetInUserContext(HttpServletRequest request) {
    return isUserContextPresent(request)
        && Objects.nonNull(getUserContext(request).getAuthAdapter());
  }

  private boolean isAuthContextPresent(HttpServletRequest request) {
    return Objects.nonNull(getAuthContext(request));
  }

  private boolean isUserContextPresent(HttpServletRequest request) {
    return Objects.nonNull(getUserContext(request));
  }

  private TenantAdapters getTenantAdapters(HttpServletRequest request) {
    // Callers dereference this result directly, so the attribute must already be set when this
    // interceptor runs.
    return (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");
  }

  private UserContext getUserContext(HttpServletRequest request) {
    return (UserContext) request.getAttribute("USER_CATALOG_CONTEXT");
  }

  private AuthContext getAuthContext(HttpServletRequest request) {
    return (AuthContext) request.getAttribute("AUTH_CONTEXT");
  }
}
