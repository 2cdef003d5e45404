/*
 * Exposes the REST endpoints that create, check and end a user's catalog session, which is
 * identified by an euc token. Before creating or checking a session, each call goes through
 * authenticateIfCallerIsValid. That method checks the caller against the tenant's workspace
 * adapter when the tenant has one, and against the MDM adapter when it does not. Logout works in
 * two stages: it first drops or trims the stored user context named by the USER_CATALOG_CONTEXT
 * cookie, then picks a response by client type. Browsers get a redirect to the workspace logout
 * page or a plain 200, and native apps get a callback redirect or a plain 200.
 */
package com.vmware.endusercatalog.api.web;

import com.google.common.base.Predicates;
import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.web.resources.AuthenticationResource;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.EucAuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.NativeClientUri;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "auth")
public class EucAuthenticationController extends BaseController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EucAuthenticationController.class);
    /**
     * Media type produced by the POST that creates the catalog context.
     */
    private static final String AUTH_API_REQUEST_VERSION_1 = "application/hal+json";
    /**
     * Appended to the workspace adapter URL to build the browser logout redirect.
     */
    private static final String WORKSPACE_LOGOUT_URI_PART = "/SAAS/auth/logout";

    @Autowired
    private EucAuthenticationService eucAuthenticationService;

    @Autowired
    private EntitlementService entitlementService;
    /**
     * Used both to resolve a user name from the caller's access token and to end the workspace
     * session on browser logout.
     */
    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService wsAuthenticationService;

    /**
     * Fallback authenticator, used only when the tenant has no workspace adapter.
     */
    @Autowired
    @Qualifier("mdmAuthService")
    private AuthenticationService mdmAuthenticationService;


    /**
     * Returns 200 with an empty body when the token names a valid existing context for this auth
     * context, and 404 otherwise. The caller is validated first, so an invalid caller fails before
     * any lookup happens.
     */
    @RequestMapping(value = "/services/auth/eucTokens/{eucToken}",
            method = RequestMethod.HEAD)
    @ApiOperation(value = "checkIfUserCatalogContextExist",
            notes = "",
            response = ResponseEntity.class)
    public ResponseEntity<String> checkIfUserCatalogContextExist(HttpServletRequest request,
                                                                 @PathVariable("eucToken") String eucToken) {
        authenticateIfCallerIsValid(request);

        if(eucAuthenticationService.isExistingUserContextValid(getAuthContext(request), eucToken)) {
            return ResponseEntity.ok().body(null);
        }
        return ResponseEntity.notFound().build();
    }

    @RequestMapping(value = "/services/auth/eucTokens", method = RequestMethod.POST,
            produces = AUTH_API_REQUEST_VERSION_1)
    @ApiOperation(value = "createUserCatalogContext",
            notes = "",
            response = ResponseEntity.class)
    public ResponseEntity<AuthenticationResource> createUserCatalogContext(HttpServletRequest request)
            throws URISyntaxException {

        // since this is an auth operation, performing validation of the caller
        authenticateIfCallerIsValid(request);

        ApiRequest apiRequest = getApiRequest(request);
        AuthContext authContext = getAuthContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);

        // The context already attached to the request, if any, is passed to the service so it can
        // be reused. It also decides the response status below.
        Optional<UserContext> oldUserContextOpt = getUserContextOpt(request);

        final UserContext newUserContext =
                eucAuthenticationService.getUserCatalogContext(tenantAdapters, authContext, oldUserContextOpt);

        AuthenticationResource authenticationResource = new AuthenticationResource(newUserContext, apiRequest);
        HttpHeaders responseHttpHeaders = new HttpHeaders();
        // The Location header points at the HEAD endpoint above for the returned token, for
        // example baseUrl + "/services/auth/eucTokens/abc".
        responseHttpHeaders.setLocation(new URI(apiRequest.getBaseUrl() + "/services/auth/eucTokens" + "/" +
                authenticationResource.getEucToken()));

        // When the old context has the same session id as the one the service returned, the
        // context was reused and the answer is 200 with no Location header. In every other case,
        // including no old context at all, the answer is 201 with the Location header.
        return oldUserContextOpt
                .filter(oldUserContext -> oldUserContext.getSessionId().equals(newUserContext.getSessionId()))
                .map(userContextFromCache -> new ResponseEntity<>(authenticationResource, HttpStatus.OK))
                .orElseGet(() -> new ResponseEntity<>(authenticationResource, responseHttpHeaders, HttpStatus.CREATED));
    }

    @RequestMapping(value = "/services/auth/logout", method = RequestMethod.GET)
    @ApiOperation(value = "doLogout", notes = "")
    public void doLogout(HttpServletRequest request, HttpServletResponse response,
                         @ApiParam @RequestParam(value = "unEnroll", required = false, defaultValue = "false") boolean unEnroll)
            throws IOException {

        ApiRequest apiRequest = getApiRequest(request);
        // Only browsers and agents accepted by isGarnet21AndAbove have their stored context
        // removed and the cookie expired. Other clients keep the context, and only their cached
        // entitlements are cleared.
        getCookie(request, "USER_CATALOG_CONTEXT").ifPresent(userContextCookie -> {
            if (isUserContextRemovable(apiRequest.getUserAgent()) ) {
                final String eucToken = userContextCookie.getValue();
                eucAuthenticationService.removeUserCatalogContext(eucToken);
                WebUtils.markCookiesForDeletionWithPath(request, response, "/",
                        "USER_CATALOG_CONTEXT");
            } else if (Objects.nonNull(getUserContext(request))) {
                entitlementService.removeCachedEntitlements(getUserContext(request));
            }
        });

        // Browser logout ends in a redirect to the workspace logout page when the tenant has a
        // workspace adapter, otherwise in a plain 200. Non-browser
        // clients get either a native callback redirect or a plain 200.
        if (UserAgentResolver.isBrowser(apiRequest.getUserAgent())) {

            // These attributes are read straight from the request rather than through the
            // BaseController helpers used elsewhere in this class.
            TenantAdapters tenantAdapters = (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");
            AuthContext authContext = (AuthContext) request.getAttribute("AUTH_CONTEXT");
            String greenboxHostName = request.getServerName();
            Optional<WorkspaceAdapterAttributes> wsAdapterAttributesOpt =
                    tenantAdapters.getAttributesOptional(WorkspaceAdapterAttributes.class);
            // A tenant without a workspace adapter has no external session to end, so the browser
            // simply gets 200.
            if (!wsAdapterAttributesOpt.isPresent()) {
                response.setStatus(HttpStatus.OK.value());
                return;
            }
            WorkspaceAdapterAttributes wsAdapterAttributes = wsAdapterAttributesOpt.get();
            String workspaceHostName = getHostname(wsAdapterAttributes.getUrl());

            // The HZN cookie is expired only when this server's host differs from the workspace
            // host. A malformed workspace URL yields an empty hostname, which never matches, so
            // the cookie is then expired.
            if (!greenboxHostName.equalsIgnoreCase(workspaceHostName)) {
                WebUtils.markCookiesForDeletionWithPath(request, response, "/", "HZN");
            }
            // The workspace session is ended server-side only when the request carries an
            // authorization token.
            if (Objects.nonNull(authContext)) {
                if (Objects.nonNull(authContext.getAuthorizationToken())) {
                    wsAuthenticationService.logout(authContext, wsAdapterAttributes);
                }
            }
            handleWorkspaceLogout(response, wsAdapterAttributes);

        } else {
            if (unEnroll) {
                boolean unenrollCallback;
                String userAgentHeader = request.getHeader(HttpHeaders.USER_AGENT);
                Optional<Cookie> awjadeCookie = getCookie(request, "AWJADE");
                // iOS and Android apps get the MDM unenroll callback URI, and any other
                // non-browser client asking to unenroll gets the no-popup logout URI.
                unenrollCallback =
                        UserAgentResolver.isIosApp(UserAgentResolver.resolveUserAgent(userAgentHeader, awjadeCookie)) ||
                                UserAgentResolver.isAndroidApp(UserAgentResolver.resolveUserAgent(userAgentHeader,
                                        awjadeCookie));

                sendRedirect(response, retrieveNativeCallbackUri(unenrollCallback).getName());
            } else {
                response.setStatus(HttpStatus.OK.value());
            }
        }
    }

    private String getHostname(final String url) {
        String hostname = "";
        try {
            URL u = new URL(url);
            hostname = u.getHost();
        } catch (MalformedURLException e) {
            LOGGER.error("Not a valid workspace url: {}", url);
        }
        return hostname;
    }

    /**
     * True when the agent is a browser or satisfies isGarnet21AndAbove.
     */
    private boolean isUserContextRemovable(String userAgent) {

        return Predicates.or((agent) -> UserAgentResolver.isBrowser(((String) agent)),
                (agent) -> UserAgentResolver.isGarnet21AndAbove(((String) agent)))
                .apply(userAgent);
    }

    /**
     * For workspace tenants, a null user name resolved from the access token raises
     * UnauthorizedAccessException with the tenant code, device id and device type. Otherwise the
     * MDM service authenticates against the tenant's MDM attributes, passing true as its third
     * argument.
     */
    private void authenticateIfCallerIsValid(final HttpServletRequest request) {
        AuthContext authContext = getAuthContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);
        Optional<WorkspaceAdapterAttributes> workspaceTenantAdapters = tenantAdapters.getAttributesOptional(WorkspaceAdapterAttributes.class);
        if (workspaceTenantAdapters.isPresent()) {
            final String userName =
                    wsAuthenticationService.getUserNameFromAccessToken(authContext.getAuthorizationToken(),
                            workspaceTenantAdapters.get());
            if (Objects.isNull(userName)) {
                throw new UnauthorizedAccessException(AdapterType.WORKSPACE,
                        authContext.getTenantCode(), authContext.getDeviceId(),
                        authContext.getDeviceType());
            }
        } else {
            mdmAuthenticationService.authenticate(
                    authContext,
                    tenantAdapters.getAttributes(MdmAdapterAttributes.class),
                    true);
        }
    }
    
    private void handleWorkspaceLogout(HttpServletResponse response, AdapterAttributes wsAdapterAttributes)
            throws IOException {
        final StringBuilder workspaceLogoutUrl = new StringBuilder(wsAdapterAttributes.getUrl())
                .append(WORKSPACE_LOGOUT_URI_PART);
        response.sendRedirect(workspaceLogoutUrl.toString());
    }

    /**
     * Unlike handleWorkspaceLogout, this wraps an IOException in the unchecked
     * UriRedirectException.
     */
    private void sendRedirect(HttpServletResponse response, String path) {
        try {
            response.sendRedirect(path);
        } catch (IOException ex) {
            throw new UriRedirectException(ex);
        }
    }

    /**
     * Chooses the native callback, either MDM unenroll for app clients or a logout without a
     * popup.
     */
    private static NativeClientUri retrieveNativeCallbackUri(boolean unenrollCallback) {
        return unenrollCallback ? NativeClientUri.AWJADE_MDM_UNENROLL : NativeClientUri.AWJADE_V2_LOGOUT_NO_POPUP;
    }
}
