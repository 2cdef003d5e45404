/*
 * Shared base for the web controllers. It offers typed reads of request attributes that earlier
 * request handling must have set (auth, admin, user and tenant contexts and the API request), plus
 * cookie, path and access-token helpers. It also checks that a request's host belongs to the root
 * or a given tenant, guards on Workspace configuration, and decides whether virtual apps are
 * hidden on phones. Subclasses inherit the injected toggles and feature-customization services.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.RequestNotSupportedException;
import com.vmware.endusercatalog.api.service.impl.FeatureCustomizationsService;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class BaseController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseController.class);

    protected static final String VISIBILITY_URI_KEY = "appVisibility";
    protected static final String THINAPP_DEVICE_REQUESTS_URL_KEY = "device-activation-requests";
    protected static final String FAVORITES_URL_KEY = "favorites";
    protected static final String RESET_DESKTOP_URL_KEY = "reset-desktop";
    protected static final String SET_APP_PASSWORD_URL_KEY = "set-app-password";
    protected static final String INSTALL_URL_KEY = "install";

    protected static final String APPLICATION_HAL_JSON = "application/hal+json";
    protected static final String USER_AGENT = "User-Agent";

    public static final String DISPLAY_MODE_KEY = "displayMode";
    public static final String DISPLAY_MODE_PHONE = "phone";
    /**
     * Null stands for no display mode; shouldExcludeVirtualApps then treats the request as not in
     * phone mode.
     */
    public static final String NO_DISPLAY_MODE = null;

    @Autowired
    protected TogglesService togglesService;

    @Autowired
    protected FeatureCustomizationsService featureCustomizationsService;

    /**
     * The property is optional; without it Spring injects an empty string.
     */
    @Value("${euc.workspace.root.url:}")
    protected String rootTenantUrl;

    /**
     * Each accessor casts a named request attribute, yielding null when it was never set and
     * ClassCastException if it holds another type.
     */
    protected AuthContext getAuthContext(HttpServletRequest request) {
        return (AuthContext) request.getAttribute("AUTH_CONTEXT");
    }

    protected UserContext getAdminUserContext(HttpServletRequest request) {
        return (UserContext) request.getAttribute("ADMIN_CONSOLE_CONTEXT");
    }

    protected UserContext getUserContext(HttpServletRequest request) {
        return (UserContext) request.getAttribute("USER_CATALOG_CONTEXT");
    }

    protected Optional<UserContext> getUserContextOpt(HttpServletRequest request) {
        return Optional.ofNullable(getUserContext(request));
    }

    protected TenantAdapters getTenantContext(HttpServletRequest request) {
        return (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");
    }

    protected ApiRequest getApiRequest(HttpServletRequest request) {
        return (ApiRequest) request.getAttribute("API_REQUEST");
    }

    /**
     * A null or empty cookie array gives an empty Optional; names match ignoring case, and the
     * first match wins.
     */
    protected Optional<Cookie> getCookie(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null && cookies.length > 0) {
            return Arrays.stream(cookies).filter(cookie -> cookieName.equalsIgnoreCase(cookie.getName())).findFirst();
        }

        return Optional.empty();
    }

    /**
     * Takes everything after the last slash, e.g. "/services/api/apps/abc" gives "abc"; a trailing
     * slash gives an empty string.
     */
    protected String getAppIdFromPath(HttpServletRequest request) {
        String requestUri = request.getRequestURI();

        return requestUri.substring(requestUri.lastIndexOf('/') + 1);
    }

    /**
     * An existing user context means the caller is already resolved, so this returns empty.
     * Otherwise the HZN cookie is required, and AccessTokenNotFoundException is thrown without it,
     * so a non-empty result always holds the cookie value.
     */
    protected Optional<String> getAccessTokenCookieOpt(HttpServletRequest request) {
        Optional<UserContext> userContextOpt = getUserContextOpt(request);

        if (userContextOpt.isPresent()) {
            return Optional.empty();
        }

        Optional<String> accessTokenCookieValue = WebUtils.getCookieValue(request, "HZN");
        if (!accessTokenCookieValue.isPresent()) {
            throw new AccessTokenNotFoundException();
        }
        return accessTokenCookieValue;
    }

    protected void validateTenant(HttpServletRequest request) {
        validateTenant(request, rootTenantUrl);
    }

    /**
     * Passes when the host of the request's base URL equals the host of rootTenantUrl, or starts
     * with tenant plus a dot. For example, tenant "acme" accepts "acme.example.com" but not
     * "acmecorp.example.com". The root comparison always uses the field, not the tenant argument.
     * An unparsable URI throws ConfigOperationNotAllowedException with the cause; an empty host or
     * no match throws it without one.
     */
    protected void validateTenant(HttpServletRequest request, String tenant) {
        ApiRequest apiRequest = getApiRequest(request);
        try {
            URI requestUri = new URI(apiRequest.getBaseUrl());
            URI rootTenantUri = new URI(rootTenantUrl);
            String host = requestUri.getHost();

            if (StringUtils.hasText(host)) {
                if (host.equals(rootTenantUri.getHost())) {
                    return;
                } else {
                    if (host.startsWith(tenant + ".")) {
                        return;
                    }
                }
            }
        } catch (URISyntaxException e) {
            throw new ConfigOperationNotAllowedException(e);
        }

        throw new ConfigOperationNotAllowedException();
    }

    /**
     * Logs before throwing so the refused request leaves a server-side trace.
     */
    protected void ensureWorkspaceConfigured(TenantAdapters tenantAdapters) {
        if (!tenantAdapters.isWorkspaceConfigured()) {
            LOGGER.error("Request cannot be processed since Workspace is not configured.");
            throw new RequestNotSupportedException();
        }
    }

    /**
     * All five conditions must hold, and they short-circuit in order: the tenant toggle, the
     * tenant's feature customization, a Hub app user agent, and display mode exactly "phone",
     * case-sensitive. A null display mode therefore never excludes apps.
     */
    protected boolean shouldExcludeVirtualApps(HttpServletRequest request, String displayMode) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        UserContext userContext = getUserContext(request);
        return isHideVirtualAppsOnMobileFeatureToggleEnabled(tenantAdapters)
               && featureCustomizationsService.isFeatureEnabled(tenantAdapters,
                FeatureCustomizationType.HIDE_VIRTUAL_APPS_ON_MOBILE)
               && UserAgentResolver.isHubApp(userContext.getUserAgent())
               && StringUtils.hasText(displayMode)
               && DISPLAY_MODE_PHONE.equals(displayMode);
    }

    protected boolean isHideVirtualAppsOnMobileFeatureToggleEnabled(TenantAdapters tenantAdapters) {
        return togglesService.isFeatureEnabled(tenantAdapters.getTenantId(),
                FeatureType.HIDE_VIRTUAL_APPS_ON_MOBILE);
    }

    /**
     * Needs the user context attribute to be set.
     */
    protected boolean isHubApp(HttpServletRequest request) {
        return getUserContext(request).isHubApp();
    }
}
