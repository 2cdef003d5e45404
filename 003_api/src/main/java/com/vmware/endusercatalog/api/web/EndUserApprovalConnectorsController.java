/*
 * Returns the approval connectors an end user can see. The GET handler resolves tenant and user
 * context and checks prerequisites. It then asks ApprovalNotificationService for the connectors
 * and wraps them with the ApiRequest. The checks run in a fixed order: the user's access token
 * must have text and be accepted by the qualified authentication service, then the tenant must
 * have mobile flows configured. Failing either check throws before the service is called.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.web.resources.EndUserApprovalConnectorsResource;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.mobileflows.domain.EndUserApprovalConnector;
import com.vmware.endusercatalog.mobileflows.exceptions.MobileFlowsNotConfiguredException;
import com.vmware.endusercatalog.mobileflows.service.ApprovalNotificationService;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/actioncards/notifications/approvals/connectors")
@Api(tags = {""})
public class EndUserApprovalConnectorsController extends BaseController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EndUserApprovalConnectorsController.class);

    @Autowired
    private ApprovalNotificationService approvalNotificationService;

    // The qualifier selects the AuthenticationService bean named wsAuthService; because the field
    // is required, startup fails if no bean has that name.
    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService workspaceAuthService;

    @RequestMapping(method = RequestMethod.GET, produces = "application/vnd.vmware.hubservices.enduser.approval.connectors+json")
    @ApiOperation(value = "getApprovalConnectorsForEndUser", notes = "This API can be used to get approval connectors for end user."
                                                                     )
    public EndUserApprovalConnectorsResource getApprovalConnectorsForEndUser(HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        UserContext context = getUserContext(request);

        validatePrerequisites(tenantAdapters, context.getAccessToken());

        List<EndUserApprovalConnector> approvalConnectors = approvalNotificationService.getApprovalConnectorsForEndUser(tenantAdapters, context);

        return new EndUserApprovalConnectorsResource(approvalConnectors, getApiRequest(request));
    }

    private void validatePrerequisites(TenantAdapters tenantAdapters, String accessToken) {
        // Authorization is tested first, so a bad token gets UnauthorizedAccessException even when
        // mobile flows are also unconfigured for the tenant.
        if (!isAuthorized(accessToken)) {
            throw new UnauthorizedAccessException();
        }

        if (!tenantAdapters.isMobileFlowsConfigured()) {
            // The exception carries the tenant id, so the failure names which tenant lacks the
            // configuration.
            throw new MobileFlowsNotConfiguredException(tenantAdapters.getTenantId());
        }
    }

    private boolean isAuthorized(String accessToken) {
        // hasText is false for a null, empty or whitespace-only token. Because && short-circuits,
        // the auth service is only asked about tokens with text; for example, a token of two
        // spaces returns false without calling isValidToken.
        return StringUtils.hasText(accessToken)
               && workspaceAuthService.isValidToken(accessToken);
    }

}
