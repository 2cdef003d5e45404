/*
 * Renders or redirects for failed UI requests from two entry points. One is the UI error path,
 * reached with attributes set by UiApplicationExceptionResolver; the other is the generic error
 * path, where each attribute may be absent. Both collect a status code, a JSON error string and
 * the exception's canonical class name, then getErrorPage sends 401 to handleUnauthorizedError and
 * everything else to handleGenericError. Depending on the user agent and the exception, the
 * unauthorized path clears session cookies and redirects to a native logout URI or the UI root, or
 * falls back to the generic page. handleGenericError fills the model for the "customError" view
 * with the error object, localized texts and a logout path.
 */
package com.vmware.endusercatalog.ui.web;

import com.google.common.base.Predicates;
import com.vmware.endusercatalog.auth.DeviceRecordNotFoundException;
import com.vmware.endusercatalog.auth.DeviceStateInvalidException;
import com.vmware.endusercatalog.auth.MdmAuthUnhandledException;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.auth.UserMismatchException;
import com.vmware.endusercatalog.domain.NativeClientUri;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;
import com.vmware.endusercatalog.workspace.ExternalUserIdNotFoundException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@Api(tags = {"ui"})
public class UiErrorController implements ErrorController {

	@SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(UiErrorController.class);
    // Path given when deleting the EUC_XSRF_TOKEN cookie; a browser only drops a cookie when the
    // deletion names the path it was set with.
    private static final String EUC_XSRF_COOKIE_PATH = "/catalog-portal";
    private static final boolean INCLUDE_QUERY_PARAM = true;
    // Same attribute name as UiUrls.REQUEST_CONTEXT, under which the UiRequest is read.
    private static final String REQUEST_CONTEXT = "UI_REQUEST";

    private static final String HOST = "Host";
    private static final String REFERER = "Referer";

    // Falls back, through a SpEL type reference, to UrlUtils.SCHEME_FROM_REQUEST when
    // euc.urlScheme is unset; urlPort does the same with PORT_FROM_REQUEST. Both only feed the
    // redirect to the UI root.
    @Value("${euc.urlScheme:#{T(com.vmware.endusercatalog.utils.UrlUtils).SCHEME_FROM_REQUEST}}")
    private String urlScheme;
    @Value("${euc.urlPort:#{T(com.vmware.endusercatalog.utils.UrlUtils).PORT_FROM_REQUEST}}")
    private Integer urlPort;

    @Autowired
    private Messages messages;

    @RequestMapping(UiUrls.UI_ERROR_URI)
    @ApiOperation(value = "sendError", notes = "")
    public String sendError(
        HttpServletRequest request,
        HttpServletResponse response,
        Map<String, Object> model) {

        // Unboxing needs the status attribute present; resolveException sets it on every call
        // before returning this path as the view name.
        final int errorCode = (int) request.getAttribute("javax.servlet.error.status_code");
        // The message is already the JSON object string built by the resolver and is passed on
        // unchanged.
        final String errorMessage = (String) request.getAttribute("javax.servlet.error.message");
        LOGGER.error("Error status code: {}, error message: {}", errorCode, errorMessage);
        // Only a Class value yields a name; anything else becomes "", which matches none of the
        // exception checks below.
        final String exClass =
            request.getAttribute("javax.servlet.error.exception_type") instanceof Class
            ? ((Class) request.getAttribute("javax.servlet.error.exception_type")).getCanonicalName()
            : "";
        return getErrorPage(request, response, model, errorCode, errorMessage, exClass);
    }

    @RequestMapping(UiUrls.UNHANDLED_ERROR)
    @ApiOperation(value = "sendUnhandledError", notes = "")
    public String sendUnhandledError(
        HttpServletRequest request,
        HttpServletResponse response,
        Map<String, Object> model) {

        // -1 marks a missing status so handleGenericError leaves the response status untouched; a
        // missing message becomes "".
        final int errorCode =
            (request.getAttribute("javax.servlet.error.status_code") == null) ? -1
            : (int) request.getAttribute("javax.servlet.error.status_code");
        final String errorMessage =
            (request.getAttribute("javax.servlet.error.message") == null) ? ""
            : (String) request.getAttribute("javax.servlet.error.message");
        final String exClass =
            request.getAttribute("javax.servlet.error.exception_type") instanceof Class
            ? ((Class) request.getAttribute("javax.servlet.error.exception_type")).getCanonicalName()
            : "";

        // Builds the same code/message shape the resolver produces, escaping the message. For
        // example, status 500 and message a"b give {"code":"500", "message":"a\"b"}. The code is
        // quoted, so a missing status appears as "-1".
        final String errorObj = "{\"code\":\"" + errorCode + "\", \"message\":\""
            + org.apache.commons.lang3.StringEscapeUtils.escapeJson(errorMessage)
            + "\"}";
        return getErrorPage(request, response, model, errorCode, errorObj, exClass);
    }

    private boolean isErrorTypeUnauthorized(int errCd) { return (errCd == HttpStatus.UNAUTHORIZED.value()); }

    @Override
    public String getErrorPath() {
        return null;
    }

    private String getErrorPage(HttpServletRequest request, HttpServletResponse response,
        Map<String, Object> model,
        int errorCode, String errorMessage, String exClass) {
        // The original exception is read from the standard servlet attribute only for logging; it
        // is null when absent or not an Exception.
        Exception exp =
            request.getAttribute("javax.servlet.error.exception") instanceof Exception
            ? (Exception) request.getAttribute("javax.servlet.error.exception") : null;
        // Resolved from the User-Agent header together with the AWJADE cookie; the two flags
        // derived from it below steer native-app handling.
        String userAgent = UserAgentResolver
            .resolveUserAgent(request.getHeader(HttpHeaders.USER_AGENT),
                WebUtils.getCookie(request, "AWJADE"));
        LOGGER.error("Error reported is {} {}", errorCode, errorMessage, exp);
        LOGGER.error("The client user agent is : {}, the host is : {}, the referer is {}", userAgent,
            request.getHeader(HOST),
            request.getHeader(REFERER));
        boolean isAWJade = UserAgentResolver.isNativeApp(userAgent);
        boolean garnetAndAbove = UserAgentResolver.isGarnetAndAbove(userAgent);

        // Only 401 passes the filter and goes to handleUnauthorizedError. Its result, even "",
        // keeps the Optional non-empty, so the generic handler is skipped. Any other code, for
        // example 500, empties the Optional, and orElseGet renders the generic page.
        final String errorPage = Optional.of(errorCode)
            .filter(this::isErrorTypeUnauthorized)
            .map(errCd -> handleUnauthorizedError(request, response, model, isAWJade,
                garnetAndAbove,
                exClass, errCd, errorMessage))
            .orElseGet(() -> handleGenericError(request, response, model, isAWJade, garnetAndAbove,
                exClass, errorCode, errorMessage));

        // The "" returned after a redirect becomes null, so no view name is returned for a
        // response that was already redirected.
        return (StringUtils.hasText(errorPage)) ? errorPage : null;
    }

    // Clients for which isGarnetAndAbove holds get the V2 logout URI, others V1; the invalid-token
    // variant below follows the same rule.
    private static NativeClientUri retrieveServerInitiatedLogoutPath(boolean garnetAndAbove) {
        return (garnetAndAbove ? NativeClientUri.AWJADE_V2_LOGOUT_AS_SERVER_INITIATED :
            NativeClientUri.AWJADE_V1_LOGOUT_AS_SERVER_INITIATED);
    }

    private static NativeClientUri retrieveInvalidAccessTokenLogoutPath(boolean garnetAndAbove) {
        return (garnetAndAbove ? NativeClientUri.AWJADE_V2_LOGOUT_AS_INVALID_ACCESS_TOKEN :
            NativeClientUri.AWJADE_V1_LOGOUT_AS_INVALID_ACCESS_TOKEN);
    }

    private String handleUnauthorizedError(
        HttpServletRequest request, HttpServletResponse response,
        Map<String, Object> model,
        boolean isAWJade, boolean garnetAndAbove, String excpClass,
        int errorCode, String errorMessage) {
        // Request id for the redirect failure report; it is null when no UiRequest was stored on
        // the request.
        final String uiRequestId = Objects.nonNull(request.getAttribute(REQUEST_CONTEXT)) ? ((UiRequest) request.getAttribute(REQUEST_CONTEXT)).getRequestId() : null;
        // For the native app, the catalog context and XSRF cookies are cleared first. Then the
        // five specific exceptions redirect to the server-initiated logout, and every other 401
        // redirects to the invalid-access-token logout. Both return "", since the response is
        // already redirected.
        if (isAWJade) {
            WebUtils.markCookiesForDeletion(request, response, "USER_CATALOG_CONTEXT");
            WebUtils.markCookiesForDeletionWithPath(request, response, EUC_XSRF_COOKIE_PATH, "EUC_XSRF_TOKEN");
            return Optional.ofNullable(excpClass)
                .filter(this::isSpecificUnauthError)
                .map(excepClass -> { //For the specific unauthorized errors
                    sendRedirect(response, retrieveServerInitiatedLogoutPath(garnetAndAbove).getName(), uiRequestId);
                    return "";
                })
                .orElseGet(() -> { //For rest of the unauthorized errors
                    sendRedirect(response, retrieveInvalidAccessTokenLogoutPath(garnetAndAbove).getName(), uiRequestId);
                    return "";
                });
        } else {
            // For browsers, the five specific exceptions render the generic page with an
            // exception-specific message and keep cookies. Other 401s clear the catalog context,
            // HZN and XSRF cookies. Unless the error is an UnauthorizedAccessException in MDM-only
            // mode, they then redirect to the /ui URL built from the configured scheme and port.
            // An empty class name from a missing attribute falls into the second group.
            return Optional.ofNullable(excpClass)
                .filter(this::isSpecificUnauthError)
                .map(excpClsNm -> handleGenericError(request, response, model, isAWJade,
                    garnetAndAbove, excpClsNm, errorCode, errorMessage))
                .orElseGet(() -> { //For rest of the unauthorized errors
                    WebUtils.markCookiesForDeletion(request, response, "USER_CATALOG_CONTEXT", "HZN");
                    WebUtils.markCookiesForDeletionWithPath(request, response, EUC_XSRF_COOKIE_PATH,
                        "EUC_XSRF_TOKEN");
                    // isMdmOnlyMode is evaluated first, so the USER_TENANT_CONTEXT attribute has
                    // to hold a TenantAdapters for every 401 that reaches this check.
                    if (isMdmOnlyUnauthorizedAccessError(request, excpClass)) {
                        return handleGenericError(request, response, model, isAWJade,
                            garnetAndAbove, excpClass, errorCode, errorMessage);
                    } else {
                        sendRedirect(response, UrlUtils.buildUrlWithBaseAndPath(request, "/ui", urlScheme, urlPort,
                            INCLUDE_QUERY_PARAM), uiRequestId);
                        return "";
                    }
                });
        }
    }

    private boolean isMdmOnlyMode(HttpServletRequest request) {
        return ((TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT"))
            .isMdmOnlyMode();
    }

    // Matching is by exact canonical name, so a subclass of UnauthorizedAccessException does not
    // match; the same holds for the five checks below.
    private boolean isUnauthorizedAccessError(String exceptionClass) {
        return (Objects.nonNull(exceptionClass) && exceptionClass
            .equals(UnauthorizedAccessException.class.getCanonicalName()));
    }

    private boolean isMdmOnlyUnauthorizedAccessError(HttpServletRequest request,
        String exceptionClass) {
        return isMdmOnlyMode(request) && isUnauthorizedAccessError(exceptionClass);
    }

    // True when the name equals any one of the five listed exception classes; Guava's or stops at
    // the first match.
    private boolean isSpecificUnauthError(String exceptionClass) {
        return Predicates.<String>or(exceptionCls -> isDeviceRecordNotFoundError(exceptionCls),
            exceptionCls -> isUserMismatchError(exceptionCls),
            exceptionCls -> isMdmAuthUnhandledError(exceptionCls),
            exceptionCls -> isDeviceStateInvalidError(exceptionCls),
            exceptionCls -> isExternalUserIdNotFoundError(exceptionCls))
            .apply(exceptionClass);
    }

    private boolean isExternalUserIdNotFoundError(String exceptionClass) {
        return (Objects.nonNull(exceptionClass)
            &&
            exceptionClass.equals(ExternalUserIdNotFoundException.class.getCanonicalName()));
    }

    private boolean isDeviceRecordNotFoundError(String exceptionClass) {
        return (Objects.nonNull(exceptionClass)
            &&
            exceptionClass.equals(DeviceRecordNotFoundException.class.getCanonicalName()));
    }

    private boolean isUserMismatchError(String exceptionClass) {
        return (Objects.nonNull(exceptionClass)
            && exceptionClass.equals(UserMismatchException.class.getCanonicalName()));
    }

    private boolean isMdmAuthUnhandledError(String exceptionClass) {
        return (Objects.nonNull(exceptionClass)
            && exceptionClass
            .equals(MdmAuthUnhandledException.class.getCanonicalName()));
    }

    private boolean isDeviceStateInvalidError(String exceptionClass) {
        return (Objects.nonNull(exceptionClass)
            && exceptionClass
            .equals(DeviceStateInvalidException.class.getCanonicalName()));
    }

    // Localizes a fixed heading and a message chosen by exception class in the request's locale.
    // It sets the status unless that is the -1 sentinel and fills the model read by the
    // "customError" view. Its logout path is the native server-initiated logout URI for the native
    // app and the UI logout URL otherwise.
    private String handleGenericError(HttpServletRequest request,
        HttpServletResponse response, Map<String, Object> model,
        boolean isAWJade, boolean garnetAndAbove,
        String excpClass, int errorCode, String errorMessage) {
        // Casting null to Object[] passes a null argument array instead of an array holding one
        // null.
        final String localizedMessageHeader = messages.getLocalizedErrorMessage("errorPage.errorHeading",
            request.getLocale(), (Object[]) null);
        final String localizedMessage = messages.getLocalizedErrorMessage(getLocalizedMessageKey(excpClass),
            request.getLocale(), (Object[]) null);

        if (errorCode != -1) {
            response.setStatus(errorCode);
        }
        // errorObj carries the JSON error string as received, not the localized text.
        model.put("errorObj", errorMessage);
        model.put("messageHeader", localizedMessageHeader);
        model.put("genericErrorMsg", localizedMessage);
        model.put("contextPath", request.getContextPath());
        // Native-app cookies are cleared here too, because non-401 errors reach this method
        // directly, not through handleUnauthorizedError.
        if (isAWJade) {
            WebUtils.markCookiesForDeletion(request, response, "USER_CATALOG_CONTEXT");
            WebUtils.markCookiesForDeletionWithPath(request, response, EUC_XSRF_COOKIE_PATH, "EUC_XSRF_TOKEN");
            model.put("logoutPath", retrieveServerInitiatedLogoutPath(garnetAndAbove).getName());
        } else {
            // For example, context path "/catalog-portal" gives "/catalog-portal/ui/logout". A
            // non-blank query string is decoded, re-encoded by UrlUtils and appended after '?'.
            StringBuilder logoutUrl = new StringBuilder(request.getContextPath())
                .append(UiUrls.UI_URI).append(UiUrls.LOGOUT_URI);
            String queryStr = request.getQueryString();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(queryStr)) {
                queryStr = UrlUtils.encodeQuery(UrlUtils.decode(queryStr));
                logoutUrl.append('?').append(queryStr);
            }
            model.put("logoutPath", logoutUrl.toString());
        }
        return "customError";
    }

    /**
     * Redirects the response to the given path.
     *
     * @param response the response to redirect
     * @param path the URL to redirect to
     * @param uiRequestId the id of the UI request, used if the redirect fails
     */
    private void sendRedirect(HttpServletResponse response, String path, String uiRequestId) {
        // The IOException is wrapped in UIGenericException; since this method declares no throws
        // clause, that exception is unchecked, so the Optional lambdas can call it.
        try {
            response.sendRedirect(path);
        } catch (IOException ex) {
            throw new UIGenericException(ex, uiRequestId);
        }
    }

    // Three of the five specific unauthorized exceptions have their own key.
    // DeviceRecordNotFoundException, ExternalUserIdNotFoundException and any other class get the
    // contact-admin message.
    private String getLocalizedMessageKey(String exceptionClass) {
        if (isUserMismatchError(exceptionClass)) {
            return "errorpage.device.registered.another.user";
        } else if (isMdmAuthUnhandledError(exceptionClass)) {
            return "errorpage.invalid.mdm.comm.error";
        } else if (isDeviceStateInvalidError(exceptionClass)) {
            return "errorpage.device.state.invalid";
        } else {
            return "errorPage.errorMessage.contactAdmin";
        }
    }
}
