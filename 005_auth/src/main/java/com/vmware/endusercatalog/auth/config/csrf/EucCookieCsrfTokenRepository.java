package com.vmware.endusercatalog.auth.config.csrf;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.DefaultCsrfToken;
import org.springframework.util.StringUtils;
import org.springframework.web.util.WebUtils;

/**
 * Keeps the CSRF token in a cookie, as Spring Security's CookieCsrfTokenRepository does: the
 * client echoes the cookie's value in the X-XSRF-TOKEN header (or the _csrf parameter) of every
 * state-changing request. It also lists the paths the CSRF check is skipped for, which
 * SecurityConfig passes to Spring Security.
 */
public class EucCookieCsrfTokenRepository implements CsrfTokenRepository {

  /**
   * Path prefixes whose whole subtree skips the CSRF check; SecurityConfig appends "/**".
   * "/services/config" is the operator API, called server to server with a bearer token and no
   * cookies.
   */
  public static final List<String> EXCLUDE_CSRF_FOR_MATCHING_PATTERN = List.of("/services/config");

  /**
   * Exact paths that skip the CSRF check, because their callers cannot hold the token cookie:
   * <ul>
   * <li>the end-user sign-in, called by native clients first and by the UI server itself
   * (UIController) with only the HZN cookie;</li>
   * <li>the MDM-mode token issue and the device registration, called by the native Hub app before
   * it has a catalog session;</li>
   * <li>the admin console launch, a form posted from the MDM or identity console's own site.</li>
   * </ul>
   */
  public static final List<String> EXCLUDE_CSRF_FOR_SPECIFIC_URI = List.of(
      "/services/auth/eucTokens",
      "/services/api/authTokens",
      "/services/api/devices/register",
      "/services/console/api/launch");

  private static final String DEFAULT_CSRF_COOKIE_NAME = "XSRF-TOKEN";
  private static final String CSRF_HEADER_NAME = "X-XSRF-TOKEN";
  private static final String CSRF_PARAMETER_NAME = "_csrf";

  private String cookieName = DEFAULT_CSRF_COOKIE_NAME;
  private boolean cookieHttpOnly = true;

  /**
   * Creates a repository whose cookie can be read by the page's scripts, so that they can send
   * the token back in the header.
   */
  public static EucCookieCsrfTokenRepository withHttpOnlyFalse() {
    EucCookieCsrfTokenRepository repository = new EucCookieCsrfTokenRepository();
    repository.cookieHttpOnly = false;
    return repository;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  @Override
  public CsrfToken generateToken(HttpServletRequest request) {
    return new DefaultCsrfToken(CSRF_HEADER_NAME, CSRF_PARAMETER_NAME, UUID.randomUUID().toString());
  }

  /**
   * A null token clears the cookie. The cookie lives for the browser session, on the context
   * path (e.g. "/catalog-portal", or "/" without one), and is secure on secure requests.
   */
  @Override
  public void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response) {
    Cookie cookie = new Cookie(cookieName, token == null ? "" : token.getToken());
    cookie.setSecure(request.isSecure());
    String contextPath = request.getContextPath();
    cookie.setPath(StringUtils.hasLength(contextPath) ? contextPath : "/");
    cookie.setMaxAge(token == null ? 0 : -1);
    cookie.setHttpOnly(cookieHttpOnly);
    response.addCookie(cookie);
  }

  @Override
  public CsrfToken loadToken(HttpServletRequest request) {
    Cookie cookie = WebUtils.getCookie(request, cookieName);
    if (cookie == null || !StringUtils.hasLength(cookie.getValue())) {
      return null;
    }
    return new DefaultCsrfToken(CSRF_HEADER_NAME, CSRF_PARAMETER_NAME, cookie.getValue());
  }
}
