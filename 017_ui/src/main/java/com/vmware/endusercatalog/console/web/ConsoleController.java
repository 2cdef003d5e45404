package com.vmware.endusercatalog.console.web;

import com.vmware.endusercatalog.ui.web.UiUrls;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Serves the admin console page, where the API's console launch redirects a launched admin, and
 * the UI's logout. Its templates are loaded from "/templates/" next to this class.
 */
@Controller
@Api(tags = "console")
public class ConsoleController {

  /**
   * Must equal the path the API's ConsoleLaunchController redirects to after a launch.
   */
  private static final String ADMIN_CONSOLE_URI = "/admin-console";
  private static final String ADMIN_CONSOLE_VIEW_NAME = "admin-console";
  private static final String API_LOGOUT_URI = "/services/auth/logout";

  /**
   * Renders the "admin-console" view. The launch adds errorMessageCode, the message key of a
   * failed launch, or redirectUrl, the MDM console's identity integration page for a tenant with
   * no adapter configured; both are passed to the view as given and are absent otherwise.
   */
  @RequestMapping(value = ADMIN_CONSOLE_URI, method = RequestMethod.GET)
  @ApiOperation(value = "adminConsole", notes = "", response = String.class)
  public String adminConsole(@RequestParam(value = "errorMessageCode", required = false) String errorMessageCode,
      @RequestParam(value = "redirectUrl", required = false) String redirectUrl,
      Map<String, Object> model) {
    model.put("errorMessageCode", errorMessageCode);
    model.put("redirectUrl", redirectUrl);
    return ADMIN_CONSOLE_VIEW_NAME;
  }

  /**
   * Logs the end user out through the API's logout, on the same host and context path, which ends
   * the user's session and redirects further. "/ui/logout" is the link of the UI error page. The
   * query string is passed on, e.g. "?tenantCode=acme" in dev mode.
   */
  @RequestMapping(value = {UiUrls.LOGOUT_URI, UiUrls.UI_URI + UiUrls.LOGOUT_URI}, method = RequestMethod.GET)
  @ApiOperation(value = "logout", notes = "")
  public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
    StringBuilder logoutUrl = new StringBuilder(request.getContextPath()).append(API_LOGOUT_URI);
    String queryString = request.getQueryString();
    if (queryString != null) {
      logoutUrl.append('?').append(queryString);
    }
    response.sendRedirect(logoutUrl.toString());
  }
}
