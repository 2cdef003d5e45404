/*
 * Establishes the user session before UI handlers run. preHandle reads AUTH_CONTEXT and the tenant
 * adapters in USER_TENANT_CONTEXT, then asks EucAuthenticationService for a user context, passing
 * along any existing one. It stores the context as USER_CATALOG_CONTEXT and writes a cookie when
 * the session id changes. When no context can be made, native apps get UnauthorizedAccessException
 * and browsers are redirected to the Workspace authorize endpoint, with /ui/oauth/verify as
 * redirect_uri and the original URL as state. Unaccepted admin terms redirect to the Workspace
 * terms page.
 */
package com.vmware.endusercatalog.ui.web.interceptors;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.AdminTermsNotAcceptedException;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.EucAuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.auth.UserCatalogContextNotCreatedException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Http interceptor that performs the following tasks.
 * 1. Obtains the {@link UserContext} for the incoming request, reusing an existing one if present, stores it as a
 *    request attribute and sets a user context cookie when the session changes.
 * 2. Throws an unauthorized access error for native apps if no user context could be created.
 * 3. Otherwise redirects to the oauth endpoint of the authentication server if no user context could be created.
 * 4. Redirects to terms and conditions to be accepted if the user has not accepted the terms set by admin.
 */
public class AuthenticationInterceptor extends HandlerInterceptorAdapter {

  /**
   * Taken from the WORKSPACE entry of the constructor's map; it supplies the authorize URI path.
   */
  private final AuthenticationService wsAuthenticationService;
  /**
   * Upper bound, in seconds, on the user context cookie's lifetime.
   */
  private final int cookieMaxAge;
  private final EucAuthenticationService eucAuthenticationService;
  private final boolean devMode;
  private final String urlScheme;
  private final Integer urlPort;

  /**
   * Spring bean constructor.
   */
  public AuthenticationInterceptor(final Map<AdapterType, AuthenticationService> authenticationServices,
                                   final EucAuthenticationService eucAuthenticationService,
                                   final int cookieMaxAge, final boolean devMode, final String urlScheme,
                                   final Integer urlPort) {
    Preconditions.checkArgument(authenticationServices != null,
        "Auth services can't be null.");
    // Zero is rejected as well as negative values; each check throws IllegalArgumentException at
    // construction.
    Preconditions.checkArgument(cookieMaxAge > 0,
        "Cookie max age can't be negative.");
    Preconditions.checkArgument(eucAuthenticationService != null,
        "Euc authentication service can't be null.");

    // Only the WORKSPACE entry is kept; any other map entries are ignored.
    this.wsAuthenticationService = authenticationServices.get(AdapterType.WORKSPACE);
    Preconditions.checkArgument(wsAuthenticationService != null,
        "Workspace auth service can't be null.");
    this.cookieMaxAge = cookieMaxAge;
    this.eucAuthenticationService = eucAuthenticationService;
    this.devMode = devMode;
    this.urlScheme = urlScheme;
    this.urlPort = urlPort;
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                           final Object handler) {
    final AuthContext authContext =
        (AuthContext) request.getAttribute("AUTH_CONTEXT");
    final TenantAdapters tenantAdapters =
        (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");

    // Set to false whenever a redirect or exception ends the request, so the handler does not run.
    boolean goForward = true;
    try {
      final Optional<UserContext> existingUserContext =
          Optional.ofNullable((UserContext) request.getAttribute("USER_CATALOG_CONTEXT"));

      // Both exceptions caught below come from this call or from getCookieAge.
      final UserContext userContext =
          eucAuthenticationService.getUserCatalogContext(tenantAdapters, authContext, existingUserContext);

      // A cookie is written only for a new session id, so repeat requests with the same session
      // send no Set-Cookie.
      if (isUserContextCookieCreationNeeded(existingUserContext, userContext)) {
        Cookie cookie = new Cookie("USER_CATALOG_CONTEXT", userContext.getSessionId());
        // Not HttpOnly, so page scripts can read the session id; Secure still limits it to HTTPS.
        cookie.setHttpOnly(false);
        cookie.setSecure(true);
        cookie.setPath("/");
        // getCookieAge throws UserCatalogContextNotCreatedException for an already expired
        // context, which the catch below handles like a missing context, so the attribute is never
        // set.
        cookie.setMaxAge(getCookieAge(userContext, authContext).intValue());
        response.addCookie(cookie);
      }
      // Stored even when no cookie is written, so handlers always see the current context.
      request.setAttribute("USER_CATALOG_CONTEXT", userContext);

    } catch (UserCatalogContextNotCreatedException ex) {
      goForward = false;
      // Native clients cannot follow a browser login redirect, so they get an exception instead.
      if (UserAgentResolver.isNativeApp(authContext.getUserAgent())) {
        throw new UnauthorizedAccessException(ex, AdapterType.WORKSPACE,
            authContext.getTenantCode(), authContext.getDeviceId(), authContext.getDeviceType());
      } else {
        redirectUnauthorizedAndUnManagedDeviceToAuthServer(request, tenantAdapters, response,
            authContext);
      }
    } catch (AdminTermsNotAcceptedException ex) {
      goForward = false;
      redirectToTermsNotAccepted(tenantAdapters, response);
    }

    return goForward;
  }

  // If no existing user context present, make sure that a new cookie is always created
  boolean isUserContextCookieCreationNeeded(final Optional<UserContext> existingUserContext,
                                            final UserContext newUserContext) {
    // Example: existing "a" and new "a" gives false, existing "a" and new "b" gives true, and no
    // existing context gives true.
    return existingUserContext.map(context -> !context.getSessionId().equals(newUserContext.getSessionId()))
        .orElse(Boolean.TRUE);
  }

  private Long getCookieAge(final UserContext userContext, final AuthContext authContext) {
    // Compared against epoch seconds, so the expiry must use that unit. Example: expiry 1000, now
    // 400 and cookieMaxAge 300 give a difference of 600 and return 300; at now 1000 the difference
    // is 0 and this throws.
    Long difference = userContext.getExpiryTime() - currentTimeInSeconds();
    if (difference <= 0) {
      throw new UserCatalogContextNotCreatedException(authContext.getTenantCode(),
          authContext.getDeviceId(), authContext.getDeviceType());
    }
    // The cap is an int, so the result always fits the intValue() call at the caller.
    return Long.min(difference, cookieMaxAge);
  }

  //------  COMMON UTILITY METHODS ---------

  private Long currentTimeInSeconds() {
    return Instant.now().getEpochSecond();
  }

  private void redirectToTermsNotAccepted(final TenantAdapters tenantAdapters,
                                          final HttpServletResponse response) {
    // Unwrapped with get() and cast, so the tenant must have Workspace attributes of type
    // WorkspaceAdapterAttributes.
    final Optional<AdapterAttributes> wsAdapterAttributes =
        tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, true);
    final WorkspaceAdapterAttributes workspaceAdapterAttributes =
        (WorkspaceAdapterAttributes) wsAdapterAttributes.get();
    try {
      final String redirectUrl = new StringBuilder(workspaceAdapterAttributes.getUrl())
          .append("/SAAS/admin/terms").toString();
      response.sendRedirect(redirectUrl);
    } catch (IOException e) {
      // preHandle declares no checked exceptions, so the IOException is rethrown unchecked.
      throw new UncheckedIOException(e);
    }
  }

  private void redirectUnauthorizedAndUnManagedDeviceToAuthServer(final HttpServletRequest request,
                                                                 final TenantAdapters tenantAdapters,
                                                                 final HttpServletResponse response,
                                                                 final AuthContext authContext) {
    final Optional<AdapterAttributes> wsAdapterAttributes =
        tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, true);

    String workspaceRedirectUrl =
        buildOauth2RedirectUrl(request, (WorkspaceAdapterAttributes) wsAdapterAttributes.get(), authContext);
    try {
      // Asks WebUtils to expire the EUC_XSRF_TOKEN cookie scoped to /catalog-portal before the
      // browser leaves for the auth server.
      WebUtils.markCookiesForDeletionWithPath(request, response, "/catalog-portal",
        new String[]{"EUC_XSRF_TOKEN"});
      response.sendRedirect(workspaceRedirectUrl);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String buildOauth2RedirectUrl(final HttpServletRequest request,
                                        final WorkspaceAdapterAttributes workspaceConnectAttributes,
                                        final AuthContext authContext) {
    // The authorize path from the service is appended directly to the adapter's base URL.
    final String authorizeUrl = workspaceConnectAttributes.getUrl() +
        wsAuthenticationService.getAuthServerAuthorizeUri();

    try {
      URIBuilder uriBuilder = new URIBuilder(authorizeUrl);
      // Standard authorization-code request parameters, with the adapter's access id as the client
      // id.
      uriBuilder.addParameter("response_type", "code")
          .addParameter("client_id", workspaceConnectAttributes.getAccessId());

      String redirectUrl;

      // The tenantCode parameter must match what the verification controller adds when it rebuilds
      // this URL, or the token exchange's redirect_uri will differ.
      if (devMode) {
        List<NameValuePair> redirectUriParams = new ArrayList<>();
        redirectUriParams.add(new BasicNameValuePair("tenantCode", authContext.getTenantCode()));
        redirectUrl = UrlUtils.buildUrlWithBaseAndPath(request,
            "/ui/oauth/verify", urlScheme, urlPort, redirectUriParams);
      } else {
        redirectUrl = UrlUtils.buildUrlWithBaseAndPath(request,
            "/ui/oauth/verify", urlScheme, urlPort);
      }

      uriBuilder.addParameter("redirect_uri", redirectUrl);

      URIBuilder stateBuilder = new URIBuilder(getOriginalRequestUrl(request));

      // Overriding the scheme keeps the state consistent with the controller's scheme check when
      // the server sits behind a different external scheme.
      if (urlScheme != null) {
        stateBuilder.setScheme(urlScheme);
      }

      if (urlPort != null) {
        stateBuilder.setPort(urlPort);
      }

      uriBuilder.addParameter("state", stateBuilder.build().toString());

      return uriBuilder.build().toString();
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private String getOriginalRequestUrl(final HttpServletRequest request) {
    // getRequestURL omits the query string, so it is appended here to keep the full original
    // address.
    final StringBuilder requestURL = new StringBuilder(request.getRequestURL());
    final String queryString = request.getQueryString();
    if (queryString == null) {
      return requestURL.toString();
    } else {
      return requestURL.append('?').append(queryString).toString();
    }
  }
}
