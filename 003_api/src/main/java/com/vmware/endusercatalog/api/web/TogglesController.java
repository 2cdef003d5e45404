/*
 * Serves REST endpoints that read, replace and delete feature toggles, either per tenant or
 * system-wide, and hands all storage to the inherited togglesService. Routes under
 * /services/config run the inherited validateTenant checks themselves. Their /services/api twins
 * first call verifyRootTenantAuthorization and then call the config method directly, so both
 * layers of checks apply. That root check needs two things: the HZN cookie token must be accepted
 * as an admin token for the tenant resolved from the request host, and that tenant code must be
 * the first host label of rootTenantUrl. Writes answer 204 with no body.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.web.console.AdminContextHelper;
import com.vmware.endusercatalog.api.web.resources.FeatureResource;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.repositories.TenantNotFoundException;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.hateoas.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = {"toggles"})
public class TogglesController extends BaseController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(TogglesController.class);

    // Content type that PATCH requests for tenant toggles must send; Spring rejects other bodies
    // before the method runs.
    public static final String FEATURE_TOGGLE_REQUEST_API_VERSION_1 = "application/vnd.vmware.catalog.tenant-toggle-v1+json";
    // Content type for PATCH on system toggles, kept apart from the tenant one so the two payloads
    // cannot be swapped.
    public static final String SYSTEM_TOGGLE_REQUEST_API_VERSION_1 = "application/vnd.vmware.catalog.toggle-system-v1+json";
    // Shared path-variable name, so every {tenantId} route binds the same segment.
    private static final String TENANT_ID = "tenantId";

    @Autowired
    private CatalogRepository catalogRepository;

    @Autowired
    private AdminContextHelper adminContextHelper;

    // Checks the HZN cookie token, both as a plain user token and as an admin token for a given
    // tenant.
    @Qualifier("wsAuthService")
    @Autowired
    AuthenticationService workspaceAuthService;

    @RequestMapping(value = "/services/api/toggles", method = RequestMethod.GET, produces = "application/hal+json")
    @ApiOperation(value = "getUserToggles", notes = "")
    public Resource<FeatureResource> getUserToggles(HttpServletRequest request) {

        // Looks for a user context first and then an admin context; a null here means the request
        // carried neither.
        UserContext userContext = getUserContextFromRequest(request);
        if (userContext == null) {
            LOGGER.info("User context is not loaded from request. Looking for valid user access token to retrieve user toggles.");
            // Without a context, a valid HZN token is enough, and the toggles returned are those
            // of the tenant resolved from the host name rather than a user's own toggles.
            if (isRequestContainsValidToken(request)) {
                String tenantCode = AuthContext.resolveTenant(request.getServerName());
                return new Resource(new FeatureResource(togglesService.getToggles(tenantCode), getApiRequest(request)));
            } else {
                // Thrown when there is no context and no valid token, including when the cookie is
                // absent.
                throw new UnauthorizedAccessException();
            }
        }
        // Toggles come from the context itself, not from togglesService.
        return new Resource(new FeatureResource(userContext.getToggles(), getApiRequest(request)));
    }

    @RequestMapping(value = "/services/api/toggles", method = RequestMethod.PATCH, consumes = FEATURE_TOGGLE_REQUEST_API_VERSION_1)
    @ApiOperation(value = "updateUserToggles", notes = "")
    public void updateUserToggles(@RequestBody List<FeatureInfo> featureInfos, HttpServletRequest request, HttpServletResponse response) {

        String tenantCode = AuthContext.resolveTenant(request.getServerName());
        // Only an admin of the tenant resolved from this host may write, and only to that tenant's
        // toggles.
        if (isRequestContainsValidAdminToken(request, tenantCode)) {
            // Calls the config-route method, so validateTenant and the existence check also run,
            // with the host's tenant code as the tenant id.
            updateTenantToggles(tenantCode, featureInfos, response, request);
        } else {
            throw new UnauthorizedAccessException();
        }
    }

    @RequestMapping(value = "/services/config/tenants/{tenantId}/toggles", method = RequestMethod.PATCH,
            consumes = FEATURE_TOGGLE_REQUEST_API_VERSION_1)
    @ApiOperation(value = "updateTenantToggles", notes = "")
    public void updateTenantToggles(@ApiParam @PathVariable(TENANT_ID) String tenantId,
                                    @ApiParam @RequestBody List<FeatureInfo> featureInfos, HttpServletResponse response,
                                    HttpServletRequest request) {
        // Runs before the repository lookup, so an unvalidated request never learns whether a
        // tenant exists.
        validateTenant(request, tenantId);
        // Stops with TenantNotFoundException before any toggle is written for an unknown tenant.
        verifyIfTenantExists(tenantId);
        togglesService.addOrUpdateToggles(tenantId, featureInfos);
        // 204 signals success with an empty body.
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

    @RequestMapping(value = "/services/api/tenants/{tenantId}/toggles", method = RequestMethod.PATCH,
            consumes = FEATURE_TOGGLE_REQUEST_API_VERSION_1)
    @ApiOperation(value = "updateTenantToggles", notes = "")
    public void updateTenantTogglesWithHzn(@ApiParam @PathVariable(TENANT_ID) String tenantId,
                                           @ApiParam @RequestBody List<FeatureInfo> featureInfos, HttpServletRequest request,
                                           HttpServletResponse response) {
        // Must pass before the shared path runs; a failure throws UnauthorizedAccessException and
        // nothing is written.
        verifyRootTenantAuthorization(request);
        updateTenantToggles(tenantId, featureInfos, response, request);
    }

    @RequestMapping(value = "/services/config/tenants/{tenantId}/toggles", method = RequestMethod.GET, produces = "application/hal+json")
    @ApiOperation(value = "getTenantToggles", notes = "")
    public Resource<FeatureResource> getTenantToggles(@ApiParam @PathVariable(TENANT_ID) String tenantId,
                                                      HttpServletRequest request) {
        validateTenant(request, tenantId);
        verifyIfTenantExists(tenantId);

        return new Resource(new FeatureResource(togglesService.getToggles(tenantId), getApiRequest(request)));
    }

    @RequestMapping(value = "/services/api/tenants/{tenantId}/toggles", method = RequestMethod.GET, produces = "application/hal+json")
    @ApiOperation(value = "getTenantToggles", notes = "")
    public Resource<FeatureResource> getTenantTogglesWithHzn(@ApiParam @PathVariable(TENANT_ID) String tenantId,
                                                             HttpServletRequest request) {
        verifyRootTenantAuthorization(request);
        // Reuses the config method, so tenant validation and the existence check still follow the
        // root check.
        return getTenantToggles(tenantId, request);
    }

    @RequestMapping(value = "/services/config/tenants/{tenantId}/toggles", method = RequestMethod.DELETE)
    @ApiOperation(value = "deleteTenantToggles", notes = "")
    public void deleteTenantToggles(@ApiParam @PathVariable(TENANT_ID) String tenantId, HttpServletResponse response, HttpServletRequest request) {
        validateTenant(request, tenantId);
        // Removes the tenant's toggles without first looking the tenant up in catalogRepository.
        togglesService.deleteToggles(tenantId);
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

    @RequestMapping(value = "/services/config/toggles/system", method = RequestMethod.GET, produces = "application/hal+json")
    @ApiOperation(value = "getSystemToggles", notes = "")
    public Resource<FeatureResource> getSystemToggles(HttpServletRequest request) {
        // Uses the overload that takes no tenant id, since system toggles belong to no tenant.
        validateTenant(request);
        return new Resource(new FeatureResource(togglesService.getSystemToggles(), getApiRequest(request)));
    }

    @RequestMapping(value = "/services/api/toggles/system", method = RequestMethod.GET, produces = "application/hal+json")
    @ApiOperation(value = "getSystemToggles", notes = "")
    public Resource<FeatureResource> getApiSystemToggles(HttpServletRequest request) {
        verifyRootTenantAuthorization(request);
        return getSystemToggles(request);
    }

    @RequestMapping(value = "/services/config/toggles/system", method = RequestMethod.PATCH,
            consumes = SYSTEM_TOGGLE_REQUEST_API_VERSION_1)
    @ApiOperation(value = "updateSystemToggles", notes = "")
    public void updateSystemToggles(@ApiParam @RequestBody List<FeatureInfo> featureInfos, HttpServletRequest request, HttpServletResponse response) {
        // Runs before the write, so a request that fails validation changes nothing.
        validateTenant(request);
        togglesService.addOrUpdateSystemToggles(featureInfos);
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

    @RequestMapping(value = "/services/api/toggles/system", method = RequestMethod.PATCH,
            consumes = SYSTEM_TOGGLE_REQUEST_API_VERSION_1)
    @ApiOperation(value = "updateSystemToggles", notes = "")
    public void updateApiSystemToggles(@ApiParam @RequestBody List<FeatureInfo> featureInfos,
                                            HttpServletRequest request, HttpServletResponse response) {
        verifyRootTenantAuthorization(request);
        updateSystemToggles(featureInfos, request, response);
    }

    @RequestMapping(value = "/services/config/toggles/system", method = RequestMethod.DELETE)
    @ApiOperation(value = "deleteSystemToggles", notes = "")
    public void deleteSystemToggles(HttpServletResponse response, HttpServletRequest request) {
        validateTenant(request);
        togglesService.deleteSystemToggles();
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

    // Shared guard for all /services/api tenant and system routes that act beyond a single tenant.
    private void verifyRootTenantAuthorization(HttpServletRequest request) {
        String tenantCode = AuthContext.resolveTenant(request.getServerName());
        if (!isRequestContainsValidRootTenantAdminToken(request, tenantCode)) {
            throw new UnauthorizedAccessException();
        }
    }

    private boolean isRequestContainsValidToken(HttpServletRequest request) {
        // A missing HZN cookie gives an empty Optional and so false, without calling the auth
        // service.
        Optional<String> accessTokenOpt = WebUtils.getCookieValue(request, "HZN");
        return accessTokenOpt.map(workspaceAuthService::isValidToken).orElse(Boolean.FALSE);
    }

    private boolean isRequestContainsValidAdminToken(HttpServletRequest request, String tenantCode) {
        Optional<String> accessTokenOpt = WebUtils.getCookieValue(request, "HZN");
        // The token must be valid as an admin of exactly tenantCode; an absent cookie yields
        // false.
        return accessTokenOpt.map(accessToken -> workspaceAuthService.isValidAdminToken(accessToken, tenantCode)).orElse(Boolean.FALSE);
    }

    private boolean isRequestContainsValidRootTenantAdminToken(HttpServletRequest request, String tenantCode) {
        final URI rootTenantUri;
        try {
            rootTenantUri = new URI(rootTenantUrl);
        } catch (URISyntaxException e) {
            // A malformed root URL is logged and treated as not authorized, so the caller throws
            // UnauthorizedAccessException instead of a parse error.
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        // The token is checked first; the host-prefix test runs only when the token is a valid
        // admin token. The trailing dot stops one tenant code from matching as a mere prefix of
        // another.
        return isRequestContainsValidAdminToken(request, tenantCode) && rootTenantUri.getHost().startsWith(tenantCode + ".");
    }

    private UserContext getUserContextFromRequest(HttpServletRequest request) {
        // The admin context is fetched only when no user context is present, and the result may
        // still be null.
        return Optional.ofNullable(getUserContext(request))
                .orElseGet(() -> adminContextHelper.getAdminContext(request));
    }

    private void verifyIfTenantExists(String tenantId) {
        // A tenant counts as existing when the catalog repository returns adapters for it.
        Optional<TenantAdapters> tenantAdaptersOptional = catalogRepository.getTenant(tenantId);
        if (!tenantAdaptersOptional.isPresent()) {
            throw new TenantNotFoundException(tenantId);
        }
    }
}
