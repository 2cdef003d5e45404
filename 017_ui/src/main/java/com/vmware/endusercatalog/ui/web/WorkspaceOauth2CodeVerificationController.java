/*
 * Completes the Workspace OAuth2 authorization-code flow. A callback with a "code" parameter takes
 * the tenant's adapters from a request attribute and rebuilds the redirect URL that the authorize
 * request used. It then exchanges the code for a token through the Workspace authentication
 * service and stores the access token in a cookie. Finally it redirects to the "state" URL when
 * that URL's scheme and host match this server, and to "/ui" otherwise. A callback with an "error"
 * parameter only logs and throws.
 */
package com.vmware.endusercatalog.ui.web;

import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.OAuth2Token;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@Api(tags = "auth")
public class WorkspaceOauth2CodeVerificationController {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER =
      LoggerFactory.getLogger(WorkspaceOauth2CodeVerificationController.class);

  /**
   * Defaults to false; when true, a tenantCode query parameter is added to every URL this
   * controller builds.
   */
  @Value("${euc.dev.mode:false}")
  private boolean devMode;

  /**
   * When the property is unset, the default comes from a UrlUtils constant; the same value feeds
   * URL building and the scheme check on the state URL.
   */
  @Value("${euc.urlScheme:#{T(com.vmware.endusercatalog.utils.UrlUtils).SCHEME_FROM_REQUEST}}")
  private String urlScheme;

  @Value("${euc.urlPort:#{T(com.vmware.endusercatalog.utils.UrlUtils).PORT_FROM_REQUEST}}")
  private Integer urlPort;

  /**
   * The qualifier picks the Workspace implementation, so the code is always exchanged against the
   * Workspace server.
   */
  @Autowired
  @Qualifier("wsAuthService")
  private AuthenticationService workspaceAuthenticationService;

  /**
   * obtain oauth2 code after oauth was performed with success.
   */
  @RequestMapping(value = "/ui/oauth/verify", method = RequestMethod.GET, params = "code")
  @ApiOperation(value = "authorizeSuccess", notes = "")
  public void authorizeSuccess(final HttpServletRequest request,
                               final HttpServletResponse response, @ApiParam @RequestParam String code,
                               @ApiParam @RequestParam String state) throws IOException {

    LOGGER.debug("Received authorization code for {}", state);

    // UiTenantAdaptersInterceptor stores this attribute; the handler dereferences it directly, so
    // it must have run first.
    final TenantAdapters tenantAdapters =
        (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");

    // This Optional is unwrapped with get() below, so a tenant without Workspace attributes fails
    // with NoSuchElementException at the token exchange.
    Optional<AdapterAttributes> wsAdapterAttributes =
        tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, true);
    String tenantCode = tenantAdapters.getTenantId();

    // Stays null outside dev mode; in dev mode it holds one pair, for example tenantCode=t1.
    List<NameValuePair> devModeUriParams = null;
    if (devMode) {
      devModeUriParams = new ArrayList<>();
      devModeUriParams.add(new BasicNameValuePair("tenantCode", tenantCode));
    }

    // Must equal the redirect_uri that AuthenticationInterceptor put in the authorize request
    // (same path, scheme, port and dev-mode parameter), because OAuth2 requires an identical
    // redirect_uri when the code is exchanged.
    String redirectUrl = UrlUtils.buildUrlWithBaseAndPath(request, "/ui/oauth/verify",
        urlScheme, urlPort, devModeUriParams);

    OAuth2Token oauth2Token = workspaceAuthenticationService
        .verifyAuthCodeAndObtainAccessToken(code, wsAdapterAttributes.get(), tenantCode, redirectUrl);

    Cookie accessTokenCookie =
        buildAccessTokenCookie("HZN", oauth2Token.getAccessToken());

    // The state carries the URL the user first requested, as built by AuthenticationInterceptor.
    String destUrl;
    try {
      URL stateurl = new URL(state);
      if (urlScheme.equals(stateurl.getProtocol()) &&
          stateurl.getHost().equalsIgnoreCase(request.getServerName())) {
        destUrl = state;
      } else {
        LOGGER.error("Received invalid redirection URL, redirecting to default landing page");
        destUrl = UrlUtils.buildUrlWithBaseAndPath(request, "/ui",
            urlScheme, urlPort, devModeUriParams);
      }
    } catch (MalformedURLException ex) {
      LOGGER.error("Received invalid redirection URL, redirecting to default landing page");
      destUrl = UrlUtils.buildUrlWithBaseAndPath(request, "/ui",
          urlScheme, urlPort, devModeUriParams);
    }

    // The cookie is added before sendRedirect because headers can no longer be added once the
    // redirect commits the response.
    response.addCookie(accessTokenCookie);

    response.sendRedirect(destUrl);
  }

  /**
   * obtain oauth2 code and unsuccessful oauth error.
   */
  @RequestMapping(value = "/ui/oauth/verify", method = RequestMethod.GET, params = "error")
  @ApiOperation(value = "authorizeError", notes = "")
  public void authorizeError(@ApiParam @RequestParam String error,
                             @ApiParam @RequestParam(name = "error_description") String errorDescription,
                             @ApiParam @RequestParam(defaultValue = "/admin/") String state) {

    // The state defaults to "/admin/" when absent and is only logged and passed to the exception.
    LOGGER.debug("Failed to obtain authorization code due to {}:{} received for {}", error,
        errorDescription, state);

    throw new AuthorizationCodeFailedRetrievalException(error, state);
  }

  /**
   * Initializes an access token cookie.
   *
   * @param name a cookie name.
   * @param value an access token.
   * @return The access token cookie.
   */
  private Cookie buildAccessTokenCookie(final String name, final String value) {
    // HttpOnly hides the token from page scripts, Secure limits it to HTTPS, and path "/" sends it
    // with every request to the host; with no max age set it lasts for the browser session.
    final Cookie cookie = new Cookie(name, value);
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    cookie.setPath("/");
    return cookie;
  }
}
