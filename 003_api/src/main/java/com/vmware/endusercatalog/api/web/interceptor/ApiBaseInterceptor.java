/*
 * Shared base for the API interceptors. It holds the request-attribute lookups they use
 * (API_REQUEST, AUTH_CONTEXT, USER_CATALOG_CONTEXT) and the URL rules that decide whether a
 * request needs a user context or may be cached. isUserContextPopulationRequired combines nine
 * path and method tests, and if any one matches, no user context is needed. Some tests read the
 * raw request URI, which includes the context path, and use endsWith or contains. Others use the
 * path within the application and match it from its start.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.domain.UserContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.util.UrlPathHelper;

/**
 * {@link ApiBaseInterceptor} is the base class for the request processing interceptors
 */
public abstract class ApiBaseInterceptor
        extends HandlerInterceptorAdapter {

    protected static final String REQUEST_CONTEXT = "API_REQUEST";

    /**
     * Last path segments that mark an endpoint as needing no user context; filled once in the
     * static block below.
     */
    private static final Set<String> URI_END_PARTS = new HashSet<>();
    protected final UrlPathHelper urlPathHelper = new UrlPathHelper();

    /**
     * Methods for which /services/api/resources requests skip the user context; a POST there still
     * needs one.
     */
    private static final Set<HttpMethod> SUPPORTED_RESOURCE_REQUEST_METHODS = new HashSet<>(Arrays.asList(HttpMethod.GET,HttpMethod.OPTIONS,HttpMethod.HEAD));

    /**
     * Requires at least two characters, starting with a letter and ending with a letter or digit:
     * acme-1 matches, while a and acme- do not.
     */
    public static final String TENANT_NAME_PATTERN_STRING ="[a-zA-Z]+[a-zA-Z0-9\\-]*[a-zA-Z0-9]+";
    /**
     * Anchored at both ends and used with String.matches, so /services/api/tenants/acme/toggles
     * matches but any longer path under it does not.
     */
    private static final String TENANT_TOGGLE_URI_PATTERN ="^/services/api/tenants/"+TENANT_NAME_PATTERN_STRING+"/toggles$";

    static {
        URI_END_PARTS.add("api");
        URI_END_PARTS.add("branding");
        URI_END_PARTS.add("authUri");
        URI_END_PARTS.add("register");
    }

    protected boolean isUserContextPopulationRequired(HttpServletRequest request) {
        Predicate<HttpServletRequest> userContextRequiredPredicates = Predicates.not(Predicates.or(
                this::isSpecificApiEndpoints,
                this::isDeviceRegistrationDetailsUrl,
                this::isAuthTokensUri,
                this::isConsoleLaunchEndPoint,
                this::isAdapterDetailsUri,
                this::isUserToggleUriWithPatchMethod,
                this::isSystemToggleUriWithPatchOrGetMethod,
                this::isTenantToggleUriWithPatchOrGetMethod,
                this::isResourcesRequest));

        return userContextRequiredPredicates.apply(request);
    }

    private boolean isSpecificApiEndpoints(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        // split drops trailing empty strings: /services/api/branding gives the last part branding,
        // /services/api/ gives api, and / gives an empty array, which the length check handles.
        String[] uriParts = requestUri.split("/");
        return uriParts.length > 0 && URI_END_PARTS.contains(uriParts[uriParts.length - 1]);
    }

    private boolean isDeviceRegistrationDetailsUrl(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        // Boolean.valueOf is true only for the text true in any case, so an absent registDetails
        // value, or one such as yes, gives false.
        return requestUri.contains("/services/api/user/devices") && Optional.ofNullable(request.getParameter("registDetails")).map(Boolean::valueOf).orElse(Boolean.FALSE);
    }

    private boolean isResourcesRequest(HttpServletRequest request) {
        String requestUri = urlPathHelper.getPathWithinApplication(request);
        return StringUtils.startsWith(requestUri,"/services/api/resources") && isSupportedResourceRequestMethod(request);
    }

    /**
     * Only media resources may be cached; ApiRequestInterceptor adds no-cache headers to every
     * other response.
     */
    protected boolean isHttpCachingRequired(HttpServletRequest request) {
        String requestUri = urlPathHelper.getPathWithinApplication(request);
        return StringUtils.startsWith(requestUri,"/services/api/resources/media");
    }

    private boolean isUserToggleUriWithPatchMethod(HttpServletRequest request) {
        String requestUri = urlPathHelper.getPathWithinApplication(request);
        // PATCH only; a GET on this path still needs a user context.
        return "/services/api/toggles".equals(requestUri) && HttpMethod.PATCH == HttpMethod.valueOf(request.getMethod());
    }

    private boolean isSystemToggleUriWithPatchOrGetMethod(HttpServletRequest request) {
        String requestUri = urlPathHelper.getPathWithinApplication(request);
        if(!"/services/api/toggles/system".equals(requestUri)){
            return false;
        }
        HttpMethod httpMethod = HttpMethod.valueOf(request.getMethod());
        return HttpMethod.PATCH == httpMethod || HttpMethod.GET == httpMethod;
    }

    private boolean isTenantToggleUriWithPatchOrGetMethod(HttpServletRequest request) {
        String urlPath = urlPathHelper.getPathWithinApplication(request);
        if(!urlPath.matches(TENANT_TOGGLE_URI_PATTERN)){
            return false;
        }
        HttpMethod httpMethod = HttpMethod.valueOf(request.getMethod());
        return HttpMethod.PATCH == httpMethod || HttpMethod.GET == httpMethod;
    }

    private boolean isSupportedResourceRequestMethod(HttpServletRequest request) {
        HttpMethod httpMethod = HttpMethod.valueOf(request.getMethod());
        return SUPPORTED_RESOURCE_REQUEST_METHODS.contains(httpMethod);
    }

    private boolean isAdapterDetailsUri(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        // endsWith lets a context path prefix the URI, so /app/services/api/adapters also matches.
        return requestUri.endsWith("/services/api/adapters");
    }

    private boolean isAuthTokensUri(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        return requestUri.endsWith("/services/api/authTokens");
    }

    private boolean isConsoleLaunchEndPoint(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        return requestUri.endsWith("/services/console/api/launch");
    }


    /**
     * Returns the {@link ApiRequest} instance available in the {@link HttpServletRequest}
     *
     * @param request the current request
     * @return {@link ApiRequest}
     */
    protected ApiRequest getApiRequest(HttpServletRequest request) {
        return (ApiRequest) request.getAttribute(REQUEST_CONTEXT);
    }

    protected Optional<AuthContext> getAuthContext(HttpServletRequest request) {
        // Empty when no earlier step stored an AuthContext; ApiTenantAdaptersInterceptor falls
        // back to it in dev mode.
        return Optional.ofNullable((AuthContext) request.getAttribute("AUTH_CONTEXT"));
    }

    protected Optional<UserContext> getUserContext(HttpServletRequest request) {
        // Empty when no user context was stored; ApiTenantAdaptersInterceptor and
        // ApiRequestInterceptor read the same attribute directly.
        return Optional.ofNullable((UserContext) request.getAttribute("USER_CATALOG_CONTEXT"));
    }

}
