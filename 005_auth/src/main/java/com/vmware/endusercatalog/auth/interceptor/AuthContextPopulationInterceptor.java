/*
 * Builds an AuthContext from each request, stores it as the AUTH_CONTEXT request attribute and
 * always lets the request continue. In dev mode the tenant code comes from the tenantCode
 * parameter; otherwise it is resolved from the server name. Device id and type come from request
 * parameters. The token, the revoked flag, the base URL, the locale and the user agent come from
 * cookies, headers and the request itself.
 */
package com.vmware.endusercatalog.auth.interceptor;

import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/** This interceptor is used to populate the auth context in request. */
public class AuthContextPopulationInterceptor extends HandlerInterceptorAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER =
      LoggerFactory.getLogger(AuthContextPopulationInterceptor.class);

  private final boolean devMode;

  /**
   * Initializes {@code AuthContextPopulationInterceptor}.
   *
   * @param devMode Whether this interceptor is for dev mode. This is important because tenant code
   *     value mapping differs for dev mode.
   */
  public AuthContextPopulationInterceptor(boolean devMode) {
    this.devMode = devMode;
  }

  @Override
  public boolean preHandle(
      HttpServletRequest request, HttpServletResponse response, Object handler) {
    AuthContext.Builder authContextBuilder = new AuthContext.Builder();

    // In dev mode the tenant is taken directly from a request parameter, so no host-based
    // resolution takes place.
    if (devMode) {
      authContextBuilder.withTenantCode(request.getParameter("tenantCode"));
    } else {
      LOGGER.debug("host header value: {}", request.getHeader("Host"));
      authContextBuilder.withResolveTenantCode(request.getServerName());
    }

    authContextBuilder
        .withDeviceId(request.getParameter("deviceUdid"))
        .withDeviceType(request.getParameter("deviceType"));

    // The token is set only when the HZN cookie is found; otherwise the builder keeps its own
    // default.
    WebUtils.getCookieValue(request, "HZN").ifPresent(authContextBuilder::withAuthorizationToken);
    authContextBuilder.withBaseUrl(WebUtils.getBaseUrl(request));

    // With the header absent, the revoked flag keeps the builder default; any value other than a
    // case-insensitive true parses to false.
    Optional.ofNullable(request.getHeader("Horizon-Revoked"))
        .map(Boolean::parseBoolean)
        .ifPresent(authContextBuilder::withAuthorizationTokenRevoked);

    // The user agent is resolved from the User-Agent header together with the optional AWJADE
    // cookie.
    authContextBuilder
        .withLocale(request.getLocale())
        .withUserAgent(
            UserAgentResolver.resolveUserAgent(
                request.getHeader("User-Agent"), WebUtils.getCookie(request, "AWJADE")));

    AuthContext authContext = authContextBuilder.build();
    request.setAttribute("AUTH_CONTEXT", authContext);

    return true;
  }
}
