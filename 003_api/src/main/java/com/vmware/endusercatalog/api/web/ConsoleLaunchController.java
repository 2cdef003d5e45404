/*
 * Launches and ends admin console sessions. A launch POST reads the origination URL,
 * authentication URL, credentials, app info and admin details JSON from the request and checks
 * each; credentials come from the CREDENTIALS parameter, or from the HZN cookie when that
 * parameter is blank. ConsoleLaunchService then creates a user context, and its session id is
 * stored in the HttpOnly ADMIN_CONSOLE_CONTEXT cookie. The handled outcomes other than bad input
 * end in a 302 to the admin console path, with an error code or redirect URL added for known
 * failures, plus ORIGINATION_URL and CONSOLE_LAUNCH_SOURCE cookies. Logout reads those cookies
 * back, evicts the cached session and deletes them.
 */
package com.vmware.endusercatalog.api.web;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.impl.ConsoleLaunchService;
import com.vmware.endusercatalog.domain.AdapterConfigurationNotFoundException;
import com.vmware.endusercatalog.domain.AdminDetails;
import com.vmware.endusercatalog.domain.ConsoleLaunchData;
import com.vmware.endusercatalog.localization.MsgKey;
import com.vmware.endusercatalog.mdm.InvalidAccessTokenException;
import com.vmware.endusercatalog.mdm.exception.MdmApiForbiddenException;
import com.vmware.endusercatalog.mdm.exception.MdmInvalidGroupException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.FeatureToggleOperationNotSupportedException;
import com.vmware.endusercatalog.utils.AdminConsoleLaunchUtils;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.SerializerException;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "console")
public class ConsoleLaunchController extends BaseController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleLaunchController.class);

    /**
     * Null rather than an empty string, so getCredentialsFromCookie yields null when no HZN cookie
     * is present.
     */
    private static final String NO_CREDENTIALS_IN_COOKIE = null;
    /**
     * CREDENTIALS, AUTHENTICATION_URL, WSO_APP_INFO and WSO_ADMIN_DETAILS name request parameters;
     * AUTHENTICATION_URL and CONSOLE_LAUNCH_SOURCE also name cookies.
     */
    public static final String CREDENTIALS = "CREDENTIALS";
    public static final String AUTHENTICATION_URL = "AUTHENTICATION_URL";
    public static final String WSO_APP_INFO = "WSO_APP_INFO";
    public static final String WSO_ADMIN_DETAILS = "WSO_ADMIN_DETAILS";
    public static final String ADMIN_CONSOLE_PATH = "/admin-console";
    public static final String ERROR_MESSAGE_CODE = "?errorMessageCode=";
    public static final String CONSOLE_LAUNCH_SOURCE = "CONSOLE_LAUNCH_SOURCE";

    /**
     * The two values getConsoleLaunchSource can return, written to the CONSOLE_LAUNCH_SOURCE
     * cookie.
     */
    private static final String IS_IDM_SOURCE = "idm";
    private static final String IS_UEM_SOURCE = "mdm";

    /**
     * Lifetime in seconds of every cookie this controller sets; the default 28800 is 8 hours.
     */
    @Value("${euc.cookie.maxAge:28800}")
    private int cookieMaxAge;

    /**
     * Prefix of every launch redirect Location; with the default, the plain target is
     * /catalog-portal/admin-console.
     */
    @Value("${server.contextPath:/catalog-portal}")
    private String serverContextPath;

    @Autowired
    private ConsoleLaunchService consoleLaunchService;

    @RequestMapping(value = "/services/console/api/launch", method = RequestMethod.POST)
    @ApiOperation(value = "launchConsole", notes = "Launch console", response = ResponseEntity.class)
    public ResponseEntity<String> launchConsole(HttpServletRequest request, HttpServletResponse response)
            throws URISyntaxException {

        // Resolved before the try, so a failure here is not caught by any of the handlers below.
        TenantAdapters tenantAdapters = getTenantContext(request);
        // Declared outside the try so the catch blocks can put whatever was read before the
        // failure into the redirect and cookies; either value may still be null there.
        String originationUrl = null;
        String consoleLaunchSource = null;
        try {
            // The source is computed first, so it is set in every catch block even when later
            // parameter checks fail.
            consoleLaunchSource = getConsoleLaunchSource(request);
            originationUrl = getOriginationUrl(request);
            String authenticationUrl = getAuthenticationUrl(request);
            // All parameter checks run before the service call, so missing input throws
            // IllegalArgumentException before any session is created.
            ConsoleLaunchData consoleLaunchData = getConsoleLaunchData(request, originationUrl, authenticationUrl);
            String sessionId = consoleLaunchService.createUserContext(request, tenantAdapters, consoleLaunchData);
            // Only the session id cookie is HttpOnly; the other cookies stay readable by page
            // scripts.
            setCookie(response, "ADMIN_CONSOLE_CONTEXT", sessionId, true);
            setCookie(response, AUTHENTICATION_URL, authenticationUrl);
            // createResponseEntity adds this cookie again with the same value, so a successful
            // launch sends it twice.
            setCookie(response, CONSOLE_LAUNCH_SOURCE, consoleLaunchSource);
        } catch (FeatureToggleOperationNotSupportedException | IllegalArgumentException | SerializerException ex) {
            LOGGER.error("Console launch failed with the exception : ", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        } catch (InvalidAccessTokenException | MdmApiForbiddenException | MdmInvalidGroupException e) {
            LOGGER.error(e.getMessage(), e);
            // The error code is the MsgKey value on the thrown exception's class; for example, a
            // class annotated with key a.b leads to ?errorMessageCode=a.b.
            return createResponseEntityWithErrorMessageCode(e.getClass().getAnnotation(MsgKey.class).value(),
                originationUrl, response, consoleLaunchSource);
        } catch (AdapterConfigurationNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            // A missing adapter configuration sends the admin to the console with a redirectUrl
            // derived from the origination URL instead of an error code.
            return createResponseEntityWithRedirectUrl(originationUrl, response, consoleLaunchSource);
        }
        // On success the redirect carries no query string; the origination URL travels only in its
        // cookie.
        return createResponseEntityWithOriginationUrl(originationUrl, response, consoleLaunchSource);
    }

    @RequestMapping(value = "/services/console/api/logout", method = RequestMethod.GET)
    @ApiOperation(value = "logout from console", notes = "Log out from Hub Console", response = ResponseEntity.class)
    public ResponseEntity<String> logoutConsole(HttpServletRequest request, HttpServletResponse response) throws URISyntaxException {
        // Logout takes the origination URL from the cookie written at launch, not from a request
        // parameter.
        String originationUrl = getOriginationUrlFromRequest(request);
        String sessionId = getAdminContextFromRequest(request);
        // Without a session cookie nothing is evicted, but the cookies are still cleared and the
        // response is still sent.
        if (!StringUtils.isEmpty(sessionId)) {
            consoleLaunchService.removeUserFromCacheSession(sessionId);
        }
        // Path "/" matches the path setCookie uses, which a browser needs in order to treat these
        // as the same cookies.
        WebUtils.markCookiesForDeletionWithPath(request, response,
                "/", "ADMIN_CONSOLE_CONTEXT", "ORIGINATION_URL", AUTHENTICATION_URL, CONSOLE_LAUNCH_SOURCE);
        HttpHeaders httpHeaders = new HttpHeaders();
        // Sends a 302 back to the origination URL when launch recorded one, otherwise a 204 with
        // no Location.
        if (!StringUtils.isEmpty(originationUrl)) {
            httpHeaders.setLocation(new URI(originationUrl));
            return new ResponseEntity<>(httpHeaders, HttpStatus.FOUND);
        } else {
            return new ResponseEntity<>(httpHeaders, HttpStatus.NO_CONTENT);
        }
    }

    /**
     * For example, no CREDENTIALS parameter and an HZN cookie of abc gives idm, while a non-empty
     * parameter gives mdm whatever the cookie holds. This uses isEmpty where getCredentials uses
     * hasText, so a whitespace-only parameter gives mdm here even though the cookie then supplies
     * the credentials.
     */
    private String getConsoleLaunchSource(HttpServletRequest request) {
        String credentials = request.getParameter(CREDENTIALS);
        if (StringUtils.isEmpty(credentials) && !StringUtils.isEmpty(getCredentialsFromCookie(request))) {
            return IS_IDM_SOURCE;
        }
        return IS_UEM_SOURCE;
    }

    private ResponseEntity<String> createResponseEntityWithErrorMessageCode(String errorMessageCode,
                                                                            String originationUrl,
                                                                            HttpServletResponse response,
                                                                            String consoleLaunchSource)
            throws URISyntaxException {
        // With the default context path and key k, the location is
        // /catalog-portal/admin-console?errorMessageCode=k. The key is appended unencoded, so
        // characters illegal in a URI make this throw URISyntaxException out of launchConsole.
        URI location = new URI(new StringBuilder().append(serverContextPath).append(ADMIN_CONSOLE_PATH)
                .append(ERROR_MESSAGE_CODE).append(errorMessageCode).toString());
        return createResponseEntity(response, originationUrl, location, consoleLaunchSource);
    }

    private ResponseEntity<String> createResponseEntityWithRedirectUrl(String originationUrl,
                                                                       HttpServletResponse response,
                                                                       String consoleLaunchSource)
            throws URISyntaxException {
        // The value from AdminConsoleLaunchUtils is appended unencoded, with the same
        // URISyntaxException risk as the error-code variant.
        URI location = new URI(new StringBuilder().append(serverContextPath).append(ADMIN_CONSOLE_PATH)
                .append("?redirectUrl=")
                .append(AdminConsoleLaunchUtils.getAirwatchConsoleIdmIntegrationUrl(originationUrl)).toString());
        return createResponseEntity(response, originationUrl, location, consoleLaunchSource);
    }

    private ResponseEntity<String> createResponseEntityWithOriginationUrl(String originationUrl,
                                                                          HttpServletResponse response,
                                                                          String consoleLaunchSource)
            throws URISyntaxException {
        // Despite the method name, this target holds no origination URL; createResponseEntity
        // stores that in a cookie instead.
        URI location = new URI(serverContextPath + ADMIN_CONSOLE_PATH);
        return createResponseEntity(response, originationUrl, location, consoleLaunchSource);
    }

    /**
     * Shared tail of every launch redirect: it records the origination URL and launch source in
     * cookies so logout can read them back, then returns 302 to the given location.
     */
    private ResponseEntity<String> createResponseEntity(HttpServletResponse response,
                                                        String originationUrl,
                                                        URI location,
                                                        String consoleLaunchSource) {
        HttpHeaders headers = new HttpHeaders();
        setCookie(response, "ORIGINATION_URL", originationUrl);
        setCookie(response, CONSOLE_LAUNCH_SOURCE, consoleLaunchSource);
        headers.setLocation(location);
        return new ResponseEntity<>(headers, HttpStatus.FOUND);
    }

    /**
     * Both cookie readers return null rather than an empty Optional, which the StringUtils.isEmpty
     * checks in logoutConsole expect.
     */
    private String getOriginationUrlFromRequest(HttpServletRequest request) {
        Optional<String> originationUrlOpt = WebUtils.getCookieValue(request, "ORIGINATION_URL");
        return originationUrlOpt.orElse(null);
    }

    private String getAdminContextFromRequest(HttpServletRequest request) {
        Optional<String> adminContextOpt = WebUtils.getCookieValue(request, "ADMIN_CONSOLE_CONTEXT");
        return adminContextOpt.orElse(null);
    }

    /**
     * hasText rejects null, empty and whitespace-only values, so a missing parameter throws
     * IllegalArgumentException, which launchConsole answers with 400.
     */
    private String getOriginationUrl(HttpServletRequest request) {
        String originationUrl = request.getParameter("ORIGINATION_URL");
        Preconditions.checkArgument(StringUtils.hasText(originationUrl), "Origination url can't be null.");
        return originationUrl;
    }

    private String getAuthenticationUrl(HttpServletRequest request) {
        String authenticationUrl = request.getParameter(AUTHENTICATION_URL);
        Preconditions.checkArgument(StringUtils.hasText(authenticationUrl), "Authentication url can't be null.");
        return authenticationUrl;
    }

    /**
     * Checks run in the order credentials, app info, admin details JSON, then user name, so the
     * first missing item decides the error message.
     */
    private ConsoleLaunchData getConsoleLaunchData(HttpServletRequest request, String originationUrl, String authenticationUrl) {
        String credentials = getCredentials(request);
        String appInfo = request.getParameter(WSO_APP_INFO);
        String adminDetailsJson = request.getParameter(WSO_ADMIN_DETAILS);
        Preconditions.checkArgument(StringUtils.hasText(credentials), "Credentials can't be null.");
        Preconditions.checkArgument(StringUtils.hasText(appInfo), "App info can't be null.");

        // Parsing happens only after the cheaper string checks pass; SerializerException is among
        // the exceptions launchConsole maps to 400.
        AdminDetails adminDetails = getAdminDetails(adminDetailsJson);
        // JSON that parses but yields no admin details or a blank user name is rejected as well.
        Preconditions.checkArgument(Objects.nonNull(adminDetails) && StringUtils.hasText(adminDetails.getUserName()),
                "Admin user name is mandatory");

        return ConsoleLaunchData.builder()
                .credentials(credentials)
                .originationUrl(originationUrl)
                .authenticationUrl(authenticationUrl)
                .appInfo(appInfo)
                .adminDetails(adminDetails)
                .build();
    }

    private AdminDetails getAdminDetails(String adminDetailsJson) {
        Preconditions.checkArgument(StringUtils.hasText(adminDetailsJson), "Admin details can't be null or empty json.");

        return JsonUtils.convertFromJson(adminDetailsJson, AdminDetails.class);
    }

    /**
     * A non-blank parameter always wins over the cookie.
     */
    private String getCredentials(HttpServletRequest request) {
        String credentials = request.getParameter(CREDENTIALS);
        if (StringUtils.hasText(credentials)) {
            return credentials;
        }
        // credentials param will be null for IDM initiated tenants during console launch
        return getCredentialsFromCookie(request);
    }

    /**
     * getCookie is inherited and returns an Optional; without an HZN cookie the result is null.
     */
    private String getCredentialsFromCookie(HttpServletRequest request) {
        return getCookie(request, "HZN")
                .map(Cookie::getValue)
                .orElse(NO_CREDENTIALS_IN_COOKIE);
    }

    /**
     * Used for every cookie except the session id, with HttpOnly off.
     */
    private void setCookie(HttpServletResponse response, String cookieName, String cookieValue) {
        setCookie(response, cookieName, cookieValue, false);
    }

    /**
     * Every cookie is Secure, so browsers return it only over HTTPS, and uses path "/" with the
     * configured max age; a null value is passed to the Cookie constructor unchanged.
     */
    private void setCookie(HttpServletResponse response, String cookieName, String cookieValue, boolean httpOnly) {
        Cookie cookie = new Cookie(cookieName, cookieValue);
        cookie.setHttpOnly(httpOnly);
        cookie.setSecure(true);
        cookie.setPath("/");
        cookie.setMaxAge(cookieMaxAge);
        response.addCookie(cookie);
    }
}
