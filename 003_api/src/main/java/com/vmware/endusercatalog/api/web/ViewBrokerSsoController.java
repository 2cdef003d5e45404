/*
 * Exposes one GET endpoint that returns the view-broker SSO entries for the current user, tenant
 * and client address, versioned through a vendor media type. The handler resolves the user and
 * tenant context through inherited BaseController helpers. It passes them, with the caller's
 * address, to ViewBrokerSsoService and wraps the returned list in a ViewBrokerSsoResource.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.impl.ViewBrokerSsoService;
import com.vmware.endusercatalog.api.web.resources.ViewBrokerSsoResource;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.ViewBrokerSso;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/view-broker-sso")
@Api(tags = "")
public class ViewBrokerSsoController extends BaseController {
    /**
     * The v1 media type is the only one mapped here; a request whose Accept header does not allow
     * it is not routed to this handler.
     */
    public static final String VIEW_BROKER_SSO_RESPONSE_API_VERSION_1 = "application/vnd.vmware.catalog.view-broker-sso-v1-hal+json";

    @Autowired
    private ViewBrokerSsoService viewBrokerSsoService;

    @RequestMapping(method = RequestMethod.GET, produces = VIEW_BROKER_SSO_RESPONSE_API_VERSION_1)
    @ApiOperation(value = "getViewBrokerSsoResourceV1", response = ViewBrokerSsoResource.class)
    public ViewBrokerSsoResource getViewBrokerSsoResourceV1(HttpServletRequest request) {
        final UserContext userContext = getUserContext(request);
        final TenantAdapters tenantAdapters = getTenantContext(request);
        // getRemoteAddr gives the address of the immediate peer, so behind a proxy or load
        // balancer this is the proxy's address, not the end client's.
        final String clientIpAddress = request.getRemoteAddr();

        final List<ViewBrokerSso> viewBrokerSsos = viewBrokerSsoService
                .getViewBrokerSso(userContext, tenantAdapters, clientIpAddress);

        return new ViewBrokerSsoResource(viewBrokerSsos, getApiRequest(request));
    }
}
