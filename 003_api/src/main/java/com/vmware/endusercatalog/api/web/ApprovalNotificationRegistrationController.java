/*
 * Exposes three HTTP endpoints that sign the current user up for approval notifications through
 * MobileFlowsService, either in general or for one connector, and remove that sign-up for one
 * connector. Each handler reads the tenant and user context from request attributes through
 * BaseController. It then calls validatePrerequisites, delegates to the service and answers 204 No
 * Content with no body. Validation runs before the service call, so a bad token or a tenant
 * without mobile flows ends the request with an exception before the service is reached.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.mobileflows.exceptions.MobileFlowsNotConfiguredException;
import com.vmware.endusercatalog.mobileflows.service.MobileFlowsService;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/actioncards/notifications/approvals/registration")
@Api(tags = "")
public class ApprovalNotificationRegistrationController extends BaseController {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApprovalNotificationRegistrationController.class);

    @Autowired
    private MobileFlowsService mobileFlowsService;
    /**
     * Of the AuthenticationService beans, the qualifier picks the one named "wsAuthService"; here
     * it only checks whether a token is valid.
     */
    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService workspaceAuthService;

    /**
     * POST on the base path registers for notifications in general, with no connector id.
     */
    @RequestMapping(method = RequestMethod.POST)
    @ApiOperation(value = "register",
            notes = "This API can be used to register for approval notifications via mobile flows service.")
    public void register(HttpServletRequest request, HttpServletResponse response) {
        final TenantAdapters tenantAdapters = getTenantContext(request);
        final UserContext context = getUserContext(request);

        // The access token comes from the user context set on the request, so that attribute must
        // be present for this call to work.
        validatePrerequisites(tenantAdapters, context.getAccessToken());

        mobileFlowsService.registerForNotifications(tenantAdapters, context);
        // The status is set only after the service returns; if validation or the service throws,
        // the exception decides the response instead.
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * Shares its path with the connector registration below, and the HTTP method selects the
     * handler: DELETE removes the user's registration for that connector.
     */
    @RequestMapping(value = "/connectors/{connectorId}", method = RequestMethod.DELETE)
    @ApiOperation(value = "deregister",
            notes = "This API can be used to deregister a user from receiving approval "
                  + "notifications from a connector.")
    public void deregister(HttpServletRequest request, HttpServletResponse response,
                         @ApiParam @PathVariable("connectorId") String connectorId) {
        final TenantAdapters tenantAdapters = getTenantContext(request);
        final UserContext context = getUserContext(request);

        validatePrerequisites(tenantAdapters, context.getAccessToken());

        mobileFlowsService.deregisterConnector(tenantAdapters, context, connectorId);
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * Overloads register, and the mapping keeps the two apart: this one takes a connector id from
     * the path and registers for only that connector.
     */
    @RequestMapping(value = "/connectors/{connectorId}", method = RequestMethod.POST)
    @ApiOperation(value = "register",
            notes = "This API can be used to register a user for approval notifications from a connector.")
    public void register(HttpServletRequest request, HttpServletResponse response,
                         @ApiParam @PathVariable("connectorId") String connectorId) {
        final TenantAdapters tenantAdapters = getTenantContext(request);
        final UserContext context = getUserContext(request);

        validatePrerequisites(tenantAdapters, context.getAccessToken());

        mobileFlowsService.registerConnector(tenantAdapters, context, connectorId);
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * Authorization is checked before configuration, so a caller with a bad token gets
     * UnauthorizedAccessException even when the tenant also lacks mobile flows.
     */
    private void validatePrerequisites(TenantAdapters tenantAdapters, String accessToken) {
        if (!isAuthorized(accessToken)) {
            throw new UnauthorizedAccessException();
        }

        if (!tenantAdapters.isMobileFlowsConfigured()) {
            throw new MobileFlowsNotConfiguredException(tenantAdapters.getTenantId());
        }
    }

    private boolean isAuthorized(final String accessToken) {
        // hasText short-circuits, so a null, empty or blank token is rejected without calling the
        // auth service.
        return StringUtils.hasText(accessToken) && workspaceAuthService.isValidToken(accessToken);
    }
}
