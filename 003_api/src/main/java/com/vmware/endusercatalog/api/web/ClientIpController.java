/*
 * Returns client IP resolution info for the calling user and tenant. The user and tenant contexts
 * are pulled from the request and passed to WorkspaceService, and its ClientIpResponse is wrapped
 * in a ClientIpInfo served under a vendor media type.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.ClientIpInfo;
import com.vmware.endusercatalog.domain.ClientIpResponse;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/clientipresolutioninfo")
@Api(tags = "")
public class ClientIpController extends BaseController {
    /**
     * Vendor media type; a request must accept it for this handler to be selected.
     */
    private static final String CLIENT_IP_RESPONSE_TYPE =
        "application/vnd.vmware.catalog.clientipresolutionconfig+json";

    @Autowired
    private WorkspaceService workspaceService;

    @RequestMapping(
        produces = CLIENT_IP_RESPONSE_TYPE,
        method = RequestMethod.GET
    )
    @ApiOperation(
        value = "getClientIpInfo",
        notes = "",
        response = ClientIpInfo.class)
    public ClientIpInfo getClientIpInfo(HttpServletRequest request) {

        // Both contexts come from inherited BaseController helpers and are resolved fresh for each
        // request.
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);
        ClientIpResponse resource = workspaceService.getClientIpInfo(userContext, tenantAdapters);

        // The wrapper is built from the service response alone; no ApiRequest is passed to it.
        return new ClientIpInfo(resource);
    }
}
