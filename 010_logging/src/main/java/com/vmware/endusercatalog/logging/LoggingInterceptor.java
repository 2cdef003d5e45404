package com.vmware.endusercatalog.logging;

import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.TenantResolutionFailedException;
import com.vmware.endusercatalog.domain.UserContext;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * This interceptor adds entries to the MDC context so that the relevant information can be associated with every
 * log message that goes through it.
 */
public class LoggingInterceptor extends HandlerInterceptorAdapter {

    /**
     * The API request.
     */
    public static final String API_REQUEST_CONTEXT = "API_REQUEST";

    /**
     * The UI request.
     */
    private static final String UI_REQUEST_CONTEXT = "UI_REQUEST";

    /**
     * The correlation id.
     */
    private static final String CORRELATION_ID = "correlation_id";

    /**
     * The tenant id.
     */
    public static final String TENANT_ID = "tenant_id";

    /**
     * The username.
     */
    public static final String USERNAME = "username";

    /**
     * The device id.
     */
    public static final String DEVICE_ID = "device_id";

    /**
     * The client ip.
     */
    public static final String CLIENT_IP = "client_ip";

    /**
     * Pre-handle the request to add entries to the log context.
     */
    @Override
    public boolean preHandle(final HttpServletRequest request,
                             final HttpServletResponse response,
                             final Object handler) {
        // Request and user context can be null. e.g. Auth Request

        Optional<?> optionalUiRequest =
            Optional.ofNullable(request.getAttribute(UI_REQUEST_CONTEXT));
        // Attribute names here must match the names the contexts are stored under; an absent
        // attribute just skips that source.
        Optional<?> optionalUserContext =
            Optional.ofNullable(request.getAttribute("USER_CATALOG_CONTEXT"));
        Optional<?> optionalAuthContext =
            Optional.ofNullable(request.getAttribute("AUTH_CONTEXT"));

        // A UI request takes precedence over an API request. A non-null attribute that is not an
        // EucRequest fails the cast.
        EucRequest eucRequest;
        if (optionalUiRequest.isPresent()) {
            eucRequest = (EucRequest) optionalUiRequest.get();
        } else {
            eucRequest = (EucRequest) request.getAttribute(API_REQUEST_CONTEXT);
        }

        // With neither request attribute, no correlation id is put.
        if (Objects.nonNull(eucRequest)) {
            MDC.put(CORRELATION_ID, eucRequest.getRequestId());
        }
        // The client ip is put for every request, authenticated or not.
        MDC.put(CLIENT_IP, getRemoteAddressFromRequest(request));

        // Tenant, user and device come from the first available source: user context, then auth
        // context, then only the tenant from the "tenantCode" parameter or the server name.
        if (optionalUserContext.isPresent()) {
            UserContext userContext = (UserContext) optionalUserContext.get();
            MDC.put(TENANT_ID, userContext.getTenantCode());
            MDC.put(USERNAME, userContext.getAuthenticatedUserName());
            MDC.put(DEVICE_ID, userContext.getDeviceUdid());
        } else if (optionalAuthContext.isPresent()) {
            AuthContext authContext = (AuthContext) optionalAuthContext.get();
            MDC.put(TENANT_ID, authContext.getTenantCode());
            MDC.put(USERNAME, authContext.getAuthenticatedUserName());
            MDC.put(DEVICE_ID, authContext.getDeviceId());
        } else {
            if (StringUtils.hasText(request.getParameter("tenantCode"))) {
                MDC.put(TENANT_ID, request.getParameter("tenantCode"));
            } else {
                try {
                    MDC.put(TENANT_ID, AuthContext.resolveTenant(request.getServerName()));
                } catch (TenantResolutionFailedException e) {
                    // A tenant that cannot be resolved leaves the tenant id unset and does not
                    // block the request.
                    return true;
                }
            }
        }

        // Always true: this interceptor never stops request handling.
        return true;
    }


    /**
     * Helper method. Returns the client address, taken from the "X-Forwarded-For" header when
     * present, otherwise from the request's remote address.
     *
     * The header can hold a comma separated list of addresses if the client passed through
     * multiple proxies; only the first (left-most) entry is used.
     *
     * @param request
     *            The request object.
     */

    String getRemoteAddressFromRequest(@Nonnull final HttpServletRequest request) {

        // Get X-Forwarded-For header that may hold a comma separated list of addresses
        Optional<String> xffHeader = Optional.ofNullable(request.getHeader("X-Forwarded-For"));

        // Fall back to the address of the immediate peer
        String remoteAddress = xffHeader.orElseGet(request::getRemoteAddr);

        // if we have a comma separated list, we are only interested in the first.
        if (org.apache.commons.lang3.StringUtils.contains(remoteAddress, ",")) {
            remoteAddress = org.apache.commons.lang3.StringUtils.split(remoteAddress, ",")[0];
        }

        // Trims spaces left around a list entry or the header value.
        return remoteAddress.trim();
    }
}
